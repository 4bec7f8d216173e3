/*
 * Shared base for the camera screens. It asks for camera, audio and media permissions, then calls
 * onPermissionsGranted so the subclass can start its camera. While the view exists it observes
 * CallObservable and closes the host activity when a matching conference ends or verification is
 * cancelled. It also keeps the latest value from the shared location LiveData for the watermark.
 * selectUltraWideLen ranks the Camera2 infos, measures lenses with getFieldOfView and turns the
 * field-of-view gap into a zoom limit with findMaxZoom. Other helpers create output files, animate
 * the focus ring, format zoom labels and send the result intent back to the caller.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.PointF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.usb.UsbDevice
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.viewbinding.ViewBinding
import app.conference.CallObservable
import app.notification.DialogHelper
import app.notification.NotificationEngine
import app.util.getPathFromUri
import app.util.WatermarkFactory
import com.google.android.material.snackbar.Snackbar
import com.jiangdg.usbcamera.UVCCameraHelper
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.maps.LocationInfo
import com.pelnerio.norlevan.screen.ui.LocationViewModel
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.roundToInt
import org.norlevan.ngn.NgnApplication
import org.norlevan.ngn.utils.AppLog
import permissions.PermissionUtils
import app.prefs.IdentityStore

/**
 * Subclasses supply binding, logTag, mediaDirectory and onBackRequested. binding must already be
 * usable when onCreateView returns binding.root. Field initializers hand this object to the
 * permission launcher and the USB listener during construction.
 */
@Suppress("LeakingThis")
abstract class BaseFragment(private val layoutId: Int) : Fragment(), Observer {
    /**
     * Set in onAttach. Any use before attach throws UninitializedPropertyAccessException, since it
     * is lateinit.
     */
    protected lateinit var activity: Activity

    private var locationViewModel: LocationViewModel? = null
    protected var isBusy = false
    /**
     * Holds the newest location seen in onViewCreated. applyWatermark passes it as is, so it may
     * still be null if no location has arrived yet.
     */
    private var locationInfo: LocationInfo? = null
    protected var watermarkText: String? = null

    internal var isCameraReady = false
    /**
     * Copied into both result intents under KEY_REQUEST_CODE. A null value is put into the extra
     * as null.
     */
    protected var requestCode: Int? = null
    protected var focusRing: FrameLayout? = null
    protected var focusMarker: ImageView? = null
    protected val zoomEnabled = false

    internal lateinit var navController: NavController

    /**
     * We need a helper to correctly handle external USB UVC cameras
     */
    internal var usbCameraHelper: UVCCameraHelper? = null

    // Track if USB receiver is registered to avoid double registration
    private var usbReceiverRegistered = false
    /**
     * Resolved on first access only, so the notification engine is not touched until a pref is
     * read or written.
     */
    protected val prefs: IdentityStore by lazy {
        NotificationEngine.getInstance().getIdentityStore()
    }

    private val photoNamePattern = "yyyyMMdd_HHmmss_SSS"
    protected val photoExtension = ".jpg"
    protected val videoExtension = ".mp4"

    /**
     * onViewCreated checks every entry, and all of them must be granted. On SDK 29+
     * ACCESS_MEDIA_LOCATION is added. The granular media read permissions replace
     * READ_EXTERNAL_STORAGE only when both the device SDK is 33+ and the target SDK is 30+.
     */
    private val requiredPermissions: MutableList<String> = mutableListOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    ).apply {
        if (Build.VERSION.SDK_INT >= 29)
            add(Manifest.permission.ACCESS_MEDIA_LOCATION)

        if (Build.VERSION.SDK_INT >= 33  && NgnApplication.getTargetSdk() >= 30) {
            add(Manifest.permission.READ_MEDIA_IMAGES)
            add(Manifest.permission.READ_MEDIA_VIDEO)
        } else
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    abstract val mediaDirectory : String

    abstract val binding: ViewBinding

    // Provide a log tag when creating a new instance of this class
    abstract val logTag: String

    // Callback when back is pressed
    abstract fun onBackRequested()

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment reaches CREATED. A single denied permission blocks onPermissionsGranted. The user
     * then gets an indefinite snackbar whose action opens the app settings.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.values.all { it }) {
                onPermissionsGranted()
            } else {
                view?.let { v ->
                    Snackbar.make(v, R.string.message_no_permissions, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.string_ok) {
                            PermissionUtils.openAppSettings(activity)
                        }.show()
                }
            }
        }

    open fun onPermissionsGranted() {
    }

    /**
     * Keeps the host activity in the lateinit field. Later steps use it for finishing, setting
     * results, window flags and the content resolver.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Tied to viewLifecycleOwner, so the callback is removed with the view. Because it is
        // created enabled, every back press while the view exists goes to onBackRequested instead
        // of the default pop.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackRequested()
            }
        })
        logMessage("onCreateView")
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addObserver at the end of onViewCreated, so no conference events reach a
        // fragment whose view is gone.
        CallObservable.getInstance().deleteObserver(this)
    }

    /**
     * Subscribe to the custom location provider
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the view is not inside a navigation host. Every subclass layout therefore has
        // to live under one.
        navController = Navigation.findNavController(view)

        // Scoped to the activity, so the fragment shares the LocationViewModel instance with
        // anything else using that activity's ViewModelProvider. Updates are observed with the
        // activity as owner and overwrite locationInfo on each emission.
        locationViewModel = ViewModelProvider(requireActivity()).get(LocationViewModel::class.java)
        locationViewModel?.locationData?.let { liveData ->
            // Use getViewLifecycleOwner() or requireActivity() as LifecycleOwner
            liveData.observe(requireActivity()) { data ->
                logMessage("$logTag location observe ${data.latitude} ${data.longitude} ${data.fullAdd}")
                locationInfo = data
            }

            // Set initial value if available
            locationInfo = liveData.value

            logMessage("$logTag location from value: ${locationInfo?.latitude} ${locationInfo?.longitude} ${locationInfo?.fullAdd}")
        }

        // Granted permissions start the camera right away. Otherwise the launcher callback either
        // calls onPermissionsGranted or shows the settings snackbar.
        if (hasPermissions()) {
            onPermissionsGranted()
        } else {
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }

        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        CallObservable.getInstance().addObserver(this)
    }

    private var anchorScreenId: String = ""
    /**
     * Ignores events from other observables and any null Bundle. anchorScreenId is re-read from
     * the arguments on each event and defaults to "". A null CONFERENCE_ID therefore never
     * matches. CONFERENCE_TERMINATED only closes the activity when the ids match ignoring case,
     * and it sets no result. CANCEL_VERIFICATION finishes with a cancel result whatever the id.
     */
    override fun update(observable: Observable?, data: Any?) {
        if (observable is CallObservable) {
            val currentState = data as Bundle? ?: return

            val state: String? = currentState.getString("STATE")
            val conferenceId = currentState.getString("CONFERENCE_ID")

            anchorScreenId = arguments?.getString("anchorScreenId", "") ?: ""

            if ("CONFERENCE_TERMINATED" == state && conferenceId.equals(
                    anchorScreenId,
                    ignoreCase = true
                )
            ) {
                activity.finish()
            } else if ("CANCEL_VERIFICATION" == state) {
                finishWithCancel()
            }
        }
    }

    fun requireHostActivity(): FragmentActivity = requireActivity()

    /**
     * True only when every entry in requiredPermissions is granted. One missing permission makes
     * it false.
     */
    protected fun hasPermissions() =
        requiredPermissions.all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Called when the first item of the camera menu is picked
     */
    protected open fun onCameraChosen() {

    }

    /**
     * Called when the second item of the camera menu is picked
     */
    protected open fun onCameraSwitched() {

    }

    /**
     * The dialog lists the entries of R.array.menu_camera_for_hq_photo. Indices other than 0 and 1
     * do nothing.
     */
    protected fun showCameraMenu() {
        val items = activity.resources.getStringArray(R.array.menu_camera_for_hq_photo)
        DialogHelper.createItemsDialog(
            requireContext(),
            0,
            getString(R.string.text_camera),
            items,
            { _, index: Int ->
                if (index == 0) {
                    onCameraChosen()
                }
                if (index == 1) {
                    onCameraSwitched()
                }
            },
            null,
            null
        )
    }

    internal open fun onWatermarkPhotoSaved(picPath: String) {

    }

    protected open fun onPhotoSaved(picPath: String) {

    }

    private var fullScreen = false
    private var watermarkEnabled = false

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    fun isFullScreen(): Boolean = fullScreen

    fun setWatermarkEnabled(enabled: Boolean) {
        watermarkEnabled = enabled
    }

    fun isWatermarkEnabled(): Boolean = watermarkEnabled

    /** Swiping between the photo and video cameras, and the zoom gestures that go with it. */
    protected fun isZoomEnabled(): Boolean = zoomEnabled

    /** Answers the caller with the picture or video at outputPath and closes the camera. */
    protected open fun finishWithResult(outputPath: String) {
        // The caller receives a one-element list under camera_results together with the request
        // code, then the activity closes with RESULT_OK.
        val intent = Intent()
        intent.putExtra("KEY_REQUEST_CODE", requestCode)
        intent.putStringArrayListExtra("camera_results", arrayListOf(outputPath))
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Sends RESULT_CANCELED with only the request code, then finishes the activity. The update
     * handler also ends up here.
     */
    protected fun finishWithCancel() {
        val intent = Intent()
        intent.putExtra("KEY_REQUEST_CODE", requestCode)
        activity.setResult(Activity.RESULT_CANCELED, intent)
        activity.finish()
    }

    /**
     * Rounds to the nearest whole degree. For example, 1.5708 rad gives 90 and 1.35 rad gives 77.
     */
    protected fun toDegrees(radians: Float): Int {
        return (radians * 180 / PI).roundToInt()
    }

    /**
     * Creates the output file for a photo or a video; on Android 10+ it is registered in MediaStore first
     */
    open fun createOutputFile(extension: String): File {
        // On SDK 29+ a MediaStore row is inserted first. Photos go to the external_primary images
        // collection and anything else to external video. The MIME type is chosen by comparing the
        // extension with photoExtension only.
        if (Build.VERSION.SDK_INT >= 29) {
            val fileName = newVideoFileName()

            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            contentValues.put(
                MediaStore.MediaColumns.MIME_TYPE,
                if (photoExtension == extension) "image/jpeg" else "video/mp4"
            )
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaDirectory)

            // some of these fields may not be available for the video
            contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis())

            val photoURI: Uri?
            if (photoExtension == extension) {
                photoURI = activity.contentResolver.insert(
                    MediaStore.Images.Media.getContentUri("external_primary"), contentValues
                )
            } else {
                photoURI = activity.contentResolver
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            }

            if (photoURI != null) {
                // Writes a single zero byte and closes the stream. The file behind the new row
                // then exists with one byte before its path is resolved and returned.
                activity.contentResolver.openOutputStream(photoURI).also {
                    it?.write(byteArrayOf(0))
                    it?.close()
                }

                // Get the real file path
                val targetPath = photoURI.getPathFromUri(activity)

                return File(targetPath)
            }
        }

        // Reached below SDK 29, or when the insert returned null. In that case mediaDirectory is
        // treated as a filesystem path and the name gets the extension appended.
        File(mediaDirectory).mkdirs()
        return File(mediaDirectory, newVideoFileName() + extension)
    }

    protected open fun registerUsbReceiver() {
        AppLog.logUsb("----------------------------------------------------- registerUsbReceiver ? $usbReceiverRegistered")
        // Returns at once while usbReceiverRegistered is true.
        if (usbReceiverRegistered)
            return

        // Any existing helper gets l0 called and the reference is cleared before a new
        // UVCCameraHelper is built. That way only one helper is held at a time.
        if (usbCameraHelper != null) {
            usbCameraHelper!!.l0()
            usbCameraHelper = null
        }
        usbCameraHelper = UVCCameraHelper()
        usbCameraHelper!!.r0(1)
        // The listener below is passed in here. It is already built, because field initializers
        // finish before any method can be called.
        usbCameraHelper!!.T(activity, null, usbDeviceListener)
        usbCameraHelper!!.k0()
    }

    protected open fun unregisterUsbReceiver() {
        AppLog.logUsb("----------------------------------------------------- unregisterUsbReceiver $usbReceiverRegistered")
        if (usbReceiverRegistered)
            return

        // Calls B0 and then l0 on the helper and clears the field. The listener's early-return
        // check sees that cleared field.
        if (usbCameraHelper != null) {
            usbCameraHelper!!.B0()
            usbCameraHelper!!.l0()
            usbCameraHelper = null
        }
    }

    protected fun getFacingName(facing: Int): String {
        return when (facing) {
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
            else -> "Unknown"
        }
    }

    // Check if USB camera is connected by checking available devices
    protected fun isUsbCameraConnected(): Boolean {
        val usbHelper = usbCameraHelper
        if (usbHelper != null) {
            // Only a positive R() result counts. With no helper the answer is false.
            return usbHelper.R() > 0
        }
        return false
    }

    /**
     * Only a lens with a stream configuration map and the BACKWARD_COMPATIBLE capability is
     * logged. Any exception is swallowed, including the one requireNotNull throws when
     * capabilities are missing. A bad lens therefore logs nothing and does not stop the caller.
     */
    protected fun logCameraLenses(camera2CameraInfo: Camera2CameraInfo) {
        try {
            // Get the human-readable facing name
            val facingName = camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_FACING)?.let {
                getFacingName(it)
            } ?: "null"

            val cameraCapabilities = requireNotNull(
                camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            )
            val isBackwardCompatible = cameraCapabilities.contains(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
            )

            val characteristics = camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (characteristics != null && isBackwardCompatible) {
                val fov = getFieldOfView(camera2CameraInfo)

                // Loop for max resolution
                val videoSizes = characteristics.getOutputSizes(MediaRecorder::class.java).asList()
                videoSizes.forEachIndexed { index, size ->
                    var fps = characteristics.getOutputMinFrameDuration(MediaRecorder::class.java, size) / 1e9

                    var fpsi : Int = if (fps > 0.0) (1 / fps).toInt() else 0
                    var fpss : String = if (fpsi > 0) fpsi.toString() else "N/A"

                    // Log with concatenated strings, numbering sizes from 1
                    logMessage("find len cameraid =  $facingName (" + camera2CameraInfo.cameraId + ") $size $fpss FPS -- ${index + 1} ${fov[0]}rad (" + toDegrees(fov[0]) + ") ${fov[1]}rad (" + toDegrees(fov[1]) + ")")
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Uses field of view = 2·atan(size / (2·focal)) with the first listed focal length. For
     * example, a 6.4 mm wide sensor at 4.0 mm gives 2·atan(0.8) ≈ 1.35 rad (77°). It throws when
     * either characteristic is absent. Result order is horizontal angle, then vertical angle.
     */
    protected fun getFieldOfView(camera2CameraInfo: Camera2CameraInfo): FloatArray {
        val characteristics = camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!
        val focalLengths = camera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!!
        val width = characteristics.width
        val height = characteristics.height
        val wideAngle = (2 * atan((width / (focalLengths[0] * 2)).toDouble())).toFloat()
        val tallAngle = (2 * atan((height / (focalLengths[0] * 2)).toDouble())).toFloat()
        logMessage("getWideAngle ${camera2CameraInfo.cameraId} ${toDegrees(wideAngle)} -- ${toDegrees(tallAngle)} -- $width -- $height -- ${focalLengths[0]} ")
        return floatArrayOf(wideAngle, tallAngle)
    }

    /**
     * Read only in selectUltraWideLen. When true, every lens is probed even if an ultra-wide id is
     * stored.
     */
    private var ultraWideProbeSkipped = false

    companion object {
        /** The camera infos of the camera that the index picks out of the cameras list. */
        @JvmStatic
        fun filterCamerasById(cameras: List<CameraItem>, index: Ref.IntRef, cameraInfos: List<CameraInfo>): MutableList<CameraInfo> =
            cameraInfos.filter { Camera2CameraInfo.from(it).cameraId == cameras[index.element].cameraId }.toMutableList()

        /**
         * Orders by the raw INFO_SUPPORTED_HARDWARE_LEVEL integer from high to low. Because the
         * arguments are swapped in compareValues, a camera with no level sorts after all others.
         */
        private class HardwareLevelComparator : Comparator<Camera2CameraInfo> {
            override fun compare(lhs: Camera2CameraInfo, rhs: Camera2CameraInfo): Int {
                // Arrange from most capable to least capable
                val lhsLevel = lhs.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                val rhsLevel = rhs.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                return compareValues(rhsLevel, lhsLevel)
            }
        }

        /**
         * Used as the camera filter of the ultra-wide selector. It keeps only the CameraInfo whose
         * id equals the id at ultraWideIndex in cam2Infos. The index is read each time the filter
         * runs.
         */
        private fun filterByCameraId(
            cam2Infos: List<Camera2CameraInfo>,
            ultraWideIndex: Ref.IntRef,
            cameraInfo: List<CameraInfo>
        ): MutableList<CameraInfo> {
            // get the list of CameraInfo objects that match the desired
            // ShortestFocalCamera2CameraInfo
            val filteredCameraInfo: MutableList<CameraInfo> = ArrayList()

            for (info in cameraInfo) {
                val camInfo = Camera2CameraInfo.from(info)
                if (camInfo.cameraId == cam2Infos.get(ultraWideIndex.element).cameraId) {
                    filteredCameraInfo.add(info)
                }
            }

            return filteredCameraInfo
        }
    }


    /**
     * Every callback only logs. d stops early when usbCameraHelper has been cleared, so a late
     * callback after unregistering does not dereference a null helper.
     */
    private val usbDeviceListener: UVCCameraHelper.f = object : UVCCameraHelper.f {
        override fun d(device: UsbDevice) {
            if (usbCameraHelper == null) {
                AppLog.logUsb("BaseScreen @onAttachDev: usb camera helper already released!")
                return
            }
            AppLog.logUsb("-----------------------------------------------------")
            AppLog.logUsb("-----------------------------------------------------")
            AppLog.logUsb("onAttachDev count = ${usbCameraHelper!!.R()}")
            logDeviceInfo(device)
        }

        private fun logDeviceInfo(target: UsbDevice) {
            // Concatenates the main UsbDevice fields, the result of UVCCameraHelper.I and the
            // version into one comma-separated line.
            val deviceLogMsg: String =
                target.deviceName + ", " + target.deviceClass + ", " + target.deviceId + ", " + target.productId + ", " + target.vendorId + ", " + target.interfaceCount +
                        ", " + target.manufacturerName + ", " + UVCCameraHelper.I(target) + ", " + target.configurationCount +
                        ", " + target.version
            AppLog.logUsb("DEVICE: $deviceLogMsg. Full info: ${target.toString()}\n\n")
        }

        override fun b(device: UsbDevice) {
            AppLog.logUsb("onDisConnectDev > externalCameraConnected = ")
        }

        override fun c(device: UsbDevice, res: Boolean) {
            AppLog.logUsb("onConnectDev > $res")
        }

        override fun a(device: UsbDevice) {
            // Do nothing here
        }

        override fun onCancel(device: UsbDevice) {
            AppLog.logUsb("onCancel > externalCameraProcessing ? ")
        }
    }

    /**
     * Finds the zoom at which the ultra-wide lens field of view shrinks to the target one
     */
    protected fun findMaxZoom(targetV: Float, ultraWideCamera2CameraInfo: Camera2CameraInfo): Float {
        // Uses the same field-of-view formula as getFieldOfView but divides by an extra zoom
        // factor. It throws when either characteristic is absent.
        val characteristics = ultraWideCamera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!
        val fLen = ultraWideCamera2CameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!!

        var iterationValue = 1.0f
        val step = 0.1.toFloat()
        val maxIterations = 50 // 5 times zoom
        val width = characteristics.width
        val height = characteristics.height
        var currentV = (2 * atan((width / (fLen[0] * 2)).toDouble())).toFloat()
        var secondV = (2 * atan((height / (fLen[0] * 2)).toDouble())).toFloat()

        logMessage("findMaxZoom4UltraWideLen $currentV -- $targetV ")
        // Raises zoom in 0.1 steps until the horizontal angle is no wider than targetV, capped
        // when the factor nears 5.0. For example, with width 6.4 and focal 2.0, a 1.2 rad target
        // still gives 1.216 rad at 2.3. It reaches 1.176 rad at 2.4 and stops there.
        while ((currentV > targetV) && (iterationValue < maxIterations.toFloat() / 10)) {
            iterationValue += step
            currentV = (2 * atan((width / (fLen[0] * 2 * iterationValue)).toDouble())).toFloat()
            secondV = (2 * atan((height / (fLen[0] * 2 * iterationValue)).toDouble())).toFloat()
            logMessage("findMaxZoom4UltraWideLen $currentV (" + toDegrees(currentV) + ") --$secondV (" + toDegrees(secondV) + ") -- $targetV(" + toDegrees(targetV) + ") -- $iterationValue ")
        }

        // Our max zoom ever
        val maxZoom = iterationValue - 0.2f
        return maxZoom
    }

    /**
     * A successful focus fades both views to alpha 0 over 500 ms. A failed one shrinks the marker
     * away and pulses the ring out to 1.36 scale. After a 1 s delay the ring then fades over 200
     * ms. The postDelayed hide also comes here with false.
     */
    open fun onFocusEnd(focused: Boolean) {
        logMessage("onFocusEnd $focused")
        if (focused) {
            animateView(focusRing, 1.0f, 0.0f, 500, 0, null)
            animateView(focusMarker, 1.0f, 0.0f, 500, 0, null)
        } else {
            animateView(focusMarker, 0.0f, 0.0f, 500, 0, null)
            animateView(focusRing, 1.36f, 1.0f, 500, 0, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    animateView(focusRing, 1.36f, 0.0f, 200, 1000, null)
                }
            })
        }
    }

    open fun onFocusStart(point: PointF) {
        logMessage("onFocusStart ${point.x} ${point.y}")

        // Reset state
        view?.removeCallbacks(hideFocusRunnable)

        // Reset focusRing
        focusRing?.let {
            it.clearAnimation()
            // Offsets by half the ring width on both axes, so the ring is taken as square. For
            // example, width 120 and a tap at (300, 500) give a translation of (240, 440). The
            // ring centres on the tap only when its layout position is the parent's origin.
            val focusRingPadding = (it.width)
            val x = point.x - focusRingPadding / 2
            val y = point.y - focusRingPadding / 2  // Use same padding for Y

            // Set initial position immediately
            it.translationX = x
            it.translationY = y
            it.scaleX = 1.36f
            it.scaleY = 1.36f
            it.alpha = 1.0f
        }

        // Reset focusMarker
        focusMarker?.let {
            it.clearAnimation()
            it.scaleX = 0.0f
            it.scaleY = 0.0f
            it.alpha = 1.0f
        }

        // Animate
        animateView(focusRing, 1.0f, 1.0f, 300, 0, null)
        // The two-second auto-hide is scheduled only after the marker finishes growing. It is
        // posted on the fragment view, so nothing is scheduled when the view is gone.
        animateView(focusMarker, 1.0f, 1.0f, 300, 0, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view?.postDelayed(hideFocusRunnable, 2000)
            }
        })
    }


    /**
     * Initialized at construction, so it already exists when onFocusStart first removes or posts
     * it.
     */
    private val hideFocusRunnable = Runnable { onFocusEnd(false) }

    /**
     * Photos get this VID_ prefix too, through createOutputFile. The pattern runs down to
     * milliseconds, so two calls in the same millisecond produce the same name.
     */
    protected fun newVideoFileName() : String {
        val sdf = SimpleDateFormat(photoNamePattern)
        return "VID_${sdf.format(System.currentTimeMillis())}"
    }

    internal fun formatZoom(z: Float): String {
        // Input = 8.0, Output = 8x
        var frac = z.toInt()
        // Keeps one decimal by truncation, not rounding. For example, 2.35 becomes 2 and 3, giving
        // "2.3x". Any tenths value below 1 drops the decimal, as in 8.04 giving "8x".
        var resultMinus = ((z - frac) * 10).toInt()

        return if (resultMinus < 1)
            String.format("%d", frac) + "x"
        else
            String.format("%d.%d", frac, resultMinus) + "x"
    }

    /**
     * Landscape width by height. Any other quality, such as SD, LOWEST or HIGHEST, falls to
     * 720x480.
     */
    protected fun getPreviewSize(quality: Quality): Size {
        return when (quality) {
            Quality.UHD -> Size(3840, 2160)
            Quality.FHD -> Size(1920, 1080)
            Quality.HD -> Size(1280, 720)
            else -> Size(720, 480)
        }
    }

    /**
     * Return Portrait Size of video resolution
     */
    protected fun getPortraitSize(quality: Quality) : Size {
        // The same sizes as getPreviewSize with width and height swapped, for portrait layouts.
        return when (quality) {
            Quality.UHD -> Size(2160, 3840)
            Quality.FHD -> Size(1080, 1920)
            Quality.HD -> Size(720, 1280)
            else -> Size(480, 720)
        }
    }

    protected fun getFileSize(contentUri: Uri): Long? {
        // Returns null when the resolver gives no cursor. Otherwise it reads the
        // OpenableColumns.SIZE value of the first row, and use closes the cursor after the read.
        val cursor: Cursor = requireContext().contentResolver.query(contentUri, null, null, null, null) ?: return null

        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

        cursor.moveToFirst()

        cursor.use {
            return it.getLong(sizeIndex)
        }
    }

    /**
     * A null view is skipped. The listener is always set, even to null. Since a view reuses one
     * ViewPropertyAnimator, passing null also removes a listener left by an earlier call.
     */
    protected fun animateView(view: View?, scale: Float, alpha: Float, duration: Long, delay: Long, listener: Animator.AnimatorListener?) {
        view?.animate()?.apply {
            scaleX(scale)
            scaleY(scale)
            this.alpha(alpha)
            setDuration(duration)
            setStartDelay(delay)
            setListener(listener)
            start()
        }
    }

    /**
     * A null cameraSelector means no ultra-wide lens was picked. In that case maxZoomRatio stays
     * 1.0.
     */
    data class LenInfo(val cameraSelector: CameraSelector?, val maxZoomRatio: Float)

    /**
     * Returns a selector for the widest eligible back lens and the zoom factor at which it matches
     * the current camera's horizontal angle. When a usable lens is found, its id is saved to
     * prefs, so later calls take the reuse branch.
     */
    fun selectUltraWideLen(provider: ProcessCameraProvider, cameraId: String, requestedLens : CameraSelector? = null): LenInfo {
        var ultraWideCameraSelector: CameraSelector? = null
        var targetCameraId = cameraId

        var cameraIndex = 0
        val sPrefUltraWideBackCameraId = prefs.getString("sPrefUltraWideBackCameraId", "")

        val cam2Infos =
            provider.availableCameraInfos.map { cameraInfo -> Camera2CameraInfo.from(cameraInfo) }.sortedWith(HardwareLevelComparator())

        /**
         * A requested lens that the provider has is bound to the activity lifecycle, just to learn
         * its Camera2 id. That id then replaces cameraId as the reference camera.
         */
        if (requestedLens != null && (provider.hasCamera(requestedLens))) {
            val camera = provider.bindToLifecycle(requireActivity(), requestedLens)
            val camInfo = Camera2CameraInfo.from(camera.cameraInfo)
            targetCameraId = camInfo.cameraId
        }

        var maxZoomFactor = 1.0f

        val ultraWideIndex = Ref.IntRef()
        ultraWideIndex.element = -1
        var ultraWideLensShort = 0.0f
        var currentFov: FloatArray? = null
        var shortestTele = ultraWideLensShort

        for (camInfo in cam2Infos) {
            val lensFacing = camInfo.getCameraCharacteristic(CameraCharacteristics.LENS_FACING)

            val isBackCamera = lensFacing == CameraCharacteristics.LENS_FACING_BACK
            val isCurrentCam = camInfo.cameraId == targetCameraId

            // Probe all lenses unless a stored ultra-wide camera id can be reused
            if (ultraWideProbeSkipped || sPrefUltraWideBackCameraId.isNullOrEmpty()) {
                logCameraLenses(camInfo)

                if (isCurrentCam) {
                    currentFov = getFieldOfView(camInfo)
                    ultraWideLensShort = currentFov[0]
                } else
                    if (isBackCamera) {
                        val fov = getFieldOfView(camInfo)
                        if (currentFov == null) {
                            ultraWideIndex.element = cameraIndex  // Store the ultra-wide camera's index
                            shortestTele = fov[0]
                        }
                        else
                            if (ultraWideIndex.element != -1) {
                                if(fov[0] > shortestTele)  {
                                    ultraWideIndex.element = cameraIndex
                                    shortestTele = fov[0]
                                }
                            } else {
                                if(fov[0] > ultraWideLensShort) {
                                    ultraWideIndex.element = cameraIndex  // Store the ultra-wide camera's index
                                    shortestTele = fov[0]
                                }
                            }
                    }
            } else {
                // Reuse the stored ultra-wide camera
                if (camInfo.cameraId == sPrefUltraWideBackCameraId) {
                    getFieldOfView(camInfo)
                    ultraWideIndex.element = cameraIndex
                }

                if (camInfo.cameraId == targetCameraId) {
                    val fromP = getFieldOfView(camInfo)
                    ultraWideLensShort = fromP[0]
                }
            }
            cameraIndex += 1
        }

        if(ultraWideIndex.element != -1)
            maxZoomFactor = findMaxZoom(ultraWideLensShort, cam2Infos[ultraWideIndex.element])

        // Create a CameraSelector for the desired Camera2CameraInfo
        if (cam2Infos.isNotEmpty() && ultraWideIndex.element != -1) {
            // The third putString argument is passed as true. The selector's filter keeps only the
            // CameraInfo with this same id.
            prefs.putString("sPrefUltraWideBackCameraId", cam2Infos.get(ultraWideIndex.element).cameraId, true)
            ultraWideCameraSelector = CameraSelector.Builder().addCameraFilter { cameraInfos ->
                filterByCameraId(cam2Infos, ultraWideIndex, cameraInfos)
            }.build()
        }

        return LenInfo(ultraWideCameraSelector, maxZoomFactor)
    }

    /**
     * Applies the watermark to the saved photo and reports the result
     */
    internal fun applyWatermark(file: File) {
        // Success routes by watermarkText: the WATERMARK_FOR_MESSAGE text goes to
        // onWatermarkPhotoSaved and anything else, null included, to onPhotoSaved. Failure always
        // calls onWatermarkPhotoSaved with an empty path, whatever the text.
        WatermarkFactory.getInstance().applyWatermarkAndSave(file, locationInfo, watermarkText, object: WatermarkFactory.WatermarkCallback {
            override fun onSuccess() {
                if ("WATERMARK_FOR_MESSAGE" != watermarkText)
                    onPhotoSaved(file.absolutePath)
                else
                    onWatermarkPhotoSaved(file.absolutePath)
            }

            override fun onFailure() {
                onWatermarkPhotoSaved("")
            }
        })
    }

    /**
     * Every camera log line is prefixed with logTag. Messages that already include logTag
     * therefore show it twice.
     */
    internal fun logMessage(msg: String) {
        AppLog.logCamera("$logTag $msg")
    }

    protected fun logException(msg: String, e: Throwable) {
        val stringWriter = StringWriter()
        // The stack trace is written right after the tag and message with no separator. Everything
        // goes out as one camera log entry.
        stringWriter.append("$logTag $msg")

        val printWriter = PrintWriter(stringWriter)
        e.printStackTrace(printWriter)
        val exceptionAsString: String = stringWriter.toString()
        AppLog.logCamera(exceptionAsString)
    }
}
