/*
 * Runs a single-photo camera screen and hands the saved picture's path back to the host activity
 * as its result. It has two camera paths, chosen by the "ai_recognition" argument. The plain path
 * binds Preview and ImageCapture use cases through ProcessCameraProvider. The recognition path
 * drives a LifecycleCameraController whose ML Kit analyzer watches for QR codes, and it captures
 * only once one is seen. Both paths share currentZoom, flash mode, the timer choice and
 * captureInProgress. A capture runs takePicture (optional countdown), then capturePhoto, then
 * imageSavedCallback, then processSavedImage on an IO coroutine, and the result reaches
 * onPhotoSaved or onWatermarkPhotoSaved before finishWithResult. onViewCreated must call
 * setupListeners, which clones constraintSet, before applyConstraints lays out the controls for
 * the current orientation.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.hardware.display.DisplayManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.utils.futures.FutureCallback
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.video.Quality
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import camerautils.QualityUtils
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.camerax.enums.CameraTimer
import com.pelnerio.norlevan.camerax.utils.SwipeGestureDetector
import com.pelnerio.norlevan.camerax.utils.hideOptions
import com.pelnerio.norlevan.camerax.utils.mainExecutor
import com.pelnerio.norlevan.camerax.utils.showOptions
import com.pelnerio.norlevan.camerax.utils.toggleButton
import app.notification.DialogHelper
import app.notification.NotificationEngine
import app.binding.CameraFragmentBinding
import app.binding.DialogInputBinding
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Observable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.conference.CallObservable
import org.norlevan.ngn.NgnProject
import org.norlevan.ngn.utils.StringUtil
import app.util.getPathFromUri
import app.util.UiHelper
import app.util.WatermarkFactory

class CameraFragment : BaseFragment(R.layout.fragment_camera), ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Looked up from the host activity on first use, which is onStart or the viewFinder attach
     * listener, so it needs an attached activity by then.
     */
    private val displayManager: DisplayManager by lazy {
        requireHostActivity().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Used as the MediaStore RELATIVE_PATH for photos on Android Q and later.
     */
    override val mediaDirectory: String by lazy { Environment.DIRECTORY_DCIM }

    /**
     * Read from the "limitpicturesize" argument in onViewCreated; -1 when the argument is absent.
     */
    private var limitPictureSize = -1
    /**
     * The last QR value read in recognition mode, or empty when no code is in view. It is held
     * still while a capture runs, so the value returned as "qrcode_result" belongs to the picture
     * taken.
     */
    private var qrCodeValue: String = ""

    /**
     * Inflated once on first access and reused for the fragment's lifetime.
     */
    override val binding: CameraFragmentBinding by lazy { CameraFragmentBinding.inflate(layoutInflater) }

    /**
     * Stays -1 until onPreviewAttached reads the viewFinder's display. The plain camera path
     * starts only when it is set, and displayListener reacts only to this display.
     */
    private var displayId: Int = -1
    /**
     * The zoom ratio that selectUltraWideLen reports for the ultra wide lens; 1 until one is
     * found. onScale and updateZoomLabels use it as the boundary between the ultra wide and the
     * main lens.
     */
    private var ultraWideMaxZoom = 1F
    /**
     * Recomputed by updateCameraSelector whenever isUsingBackCamera or useUltraWideLen is
     * assigned.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Every assignment recomputes cameraSelector, even with an unchanged value, but it does not
     * restart the camera; toggleCamera calls startCamera itself.
     */
    private var isUsingBackCamera by Delegates.observable(true) { _, _, _ ->
        updateCameraSelector()
    }
    /**
     * Set from the "capturehqphoto" argument in onViewCreated.
     */
    private var isHQCapture by VideoQualityProperty(false, this)
    /**
     * Drives both the target resolution (updateAspectSize) and the preview's aspect ratio.
     * applyVideoQuality can replace it, and the change takes effect on the next plain-path bind.
     */
    private var aspectPhotoQuality: Quality = Quality.FHD
    /**
     * JPEG quality from 0 to 100, given to the ImageCapture builder and exposed through
     * getJpegQuality.
     */
    private val jpegQuality = 70
    /**
     * Restored from "sPrefFlashCamera" in onViewCreated. It is applied when ImageCapture is built
     * and again live by setFlashOptionState.
     */
    private var flashMode by FlashModeProperty(ImageCapture.FLASH_MODE_OFF, this)
    private var hasGrid by GridToggleProperty(false, this)
    private var hasHdr by HdrToggleProperty(false, this)
    /**
     * OFF captures at once. S3 and S10 count down, and CUSTOM counts down customTimerSeconds.
     * CUSTOM also makes the result return without a media scan (onPhotoSaved, scanSavedPhoto).
     */
    private var customTimer = CameraTimer.OFF
    /**
     * Holds a Surface.ROTATION_* constant, not degrees. It is seeded from the display in
     * onViewCreated, updated by orientationEventListener, and used as the target rotation for
     * preview and capture.
     */
    internal var latestOrientation by OrientationProperty(0, this)

    /**
     * Enabled in onStart and disabled in onStop, so rotation is tracked only while the fragment is
     * visible.
     */
    private val orientationEventListener by lazy {
        object : OrientationEventListener(requireHostActivity()) {
            override fun onOrientationChanged(orientation: Int) {
                // The sensor reports ORIENTATION_UNKNOWN when the device lies flat; returning here
                // keeps the last rotation instead of snapping to ROTATION_0.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }
                // Map the device angle to a surface rotation for captured images
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Only real changes are written. For example, a reading of 100 degrees maps to
                // ROTATION_270, while 20 or 350 map to ROTATION_0. Only imageCapture is updated
                // here; the preview's rotation follows displayListener.
                if (rotation != latestOrientation) {
                    latestOrientation = rotation
                    imageCapture?.targetRotation = rotation
                }
            }
        }
    }

    /**
     * Every assignment reselects the lens and restarts the camera. While on the back camera,
     * setting it true requires ultraWideSelector to be non-null, because updateCameraSelector
     * dereferences it with !!. onScale and onZoomResetClick check this before setting it.
     */
    private var useUltraWideLen by Delegates.observable(false) { _, _, _ ->
        updateCameraSelector()
        startCamera()
    }
    /**
     * The single place where zoom reaches the hardware. In recognition mode the ratio goes to the
     * controller, only once it exists; otherwise it goes to the bound camera, which may be null
     * before binding. The labels are then refreshed. This runs on every assignment, including an
     * unchanged value.
     */
    private var currentZoom by Delegates.observable(1F) { _, _, newValue ->
        if (aiRecognitionEnabled) {
            if (::cameraController.isInitialized) {
                cameraController.cameraControl?.setZoomRatio(newValue)
            }
        } else {
            camera?.cameraControl?.setZoomRatio(newValue)
        }
        updateZoomLabels(newValue)
    }
    /**
     * Upper zoom bound, used to clamp pinch zoom and the 3x and max buttons. It is refreshed from
     * each bound camera or zoom state.
     */
    private var maxZoom by ZoomLabelProperty(1F, this)
    /**
     * Lower zoom bound. bindCamera sets it to 0.5 when an ultra wide lens backs the back camera,
     * so the wide label reads as 0.5x.
     */
    private var minZoom by ZoomTextProperty(1F, this)

    /**
     * Registered on the controller's zoomState only in recognition mode, while the controller has
     * no cameraInfo yet.
     */
    private val zoomObserver =
        Observer<ZoomState> { state ->
            onZoomStateChanged(state)
        }

    /**
     * Only onDisplayChanged does any work. It is registered from onStart and from viewFinder
     * attachment, and unregistered on detach and in onDestroyView. The displayListenerRegistered
     * flag keeps it from being registered twice.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
        }

        override fun onDisplayChanged(displayId: Int) {
            // A display event can arrive after the view is gone; view?.let skips it then.
            view?.let { view ->
                logMessage(" onDisplayChanged: $displayId ${this@CameraFragment.displayId}")
                // Other displays are ignored. For this display, the new rotation is pushed to both
                // plain-path use cases, which are null in recognition mode.
                if (displayId == this@CameraFragment.displayId) {
                    logMessage(" Rotation changed: ${view.display.rotation}")
                    preview?.targetRotation = view.display.rotation
                    imageCapture?.targetRotation = view.display.rotation
                }
            }
        }

        override fun onDisplayRemoved(displayId: Int) {
        }
    }

    /**
     * One callback serves both capture paths, the controller's takePicture and
     * ImageCapture.takePicture, and both deliver on the main executor.
     */
    private val imageSavedCallback = object : ImageCapture.OnImageSavedCallback {
        override fun onError(exception: ImageCaptureException) {
            // Skips UI work when the activity is already closing. In that case captureInProgress
            // and the analyzer are left as they are.
            if (requireHostActivity().isFinishing) {
                return
            }
            val msg = " Photo capture failed: ${exception.message}"
            Toast.makeText(requireHostActivity(), msg, Toast.LENGTH_SHORT).show()
            logMessage(msg)
            exception.printStackTrace()
            // Nothing was taken, so a new capture may start, and the QR analysis that capturePhoto
            // stopped runs again.
            captureInProgress = false
            if (aiRecognitionEnabled) {
                setQrAnalyzer(binding.viewFinder)
            }
        }

        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
            if (requireHostActivity().isFinishing) {
                return
            }
            // savedUri is filled for MediaStore output. For file output the code falls back to
            // photoFile, which capturePhoto sets only on the pre-Q file branch.
            val savedUri = output.savedUri ?: Uri.fromFile(photoFile)
            logMessage(" Photo capture succeeded: $savedUri")
            // Implicit broadcasts will be ignored for devices running API level >= 24
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                requireHostActivity().sendBroadcast(Intent(android.hardware.Camera.ACTION_NEW_PICTURE, savedUri))
            }

            // A content URI from MediaStore output is resolved to a filesystem path through
            // getPathFromUri; a file URI is converted directly. Either way, the later steps
            // receive a plain path string.
            val filePath = if (savedUri.scheme?.startsWith("content") == true) {
                savedUri.getPathFromUri(requireHostActivity())
            } else {
                savedUri.toFile().absolutePath.toString()
            }
            // Cleared before post-processing starts, so a new capture can begin while the saved
            // image is still being processed. In recognition mode the analyzer stays cleared after
            // a successful capture, so no further QR frames arrive.
            captureInProgress = false

            try {
                // processSavedImage runs off the main thread with this fragment and the resolved
                // path. Its outcome continues through onPhotoSaved or onWatermarkPhotoSaved.
                lifecycleScope.launch(Dispatchers.IO) {
                    processSavedImage(this@CameraFragment, filePath)
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Serializes applyConstraints, so two calls cannot interleave edits to the shared
     * constraintSet.
     */
    private val lock = Any()

    /**
     * Assigned only on the pre-Q branch of capturePhoto, and read as the fallback URI in
     * onImageSaved.
     */
    private lateinit var photoFile: File
    /**
     * 8dp converted to pixels in setupListeners.
     */
    private var paddingPx: Int = 0
    /**
     * Cloned from cameraControls in setupListeners, then edited and reapplied on each
     * applyConstraints. It must be initialized before the first applyConstraints.
     */
    private lateinit var constraintSet: ConstraintSet
    /**
     * Set by bindCamera on the plain path. It stays null in recognition mode, which also turns off
     * tap-to-focus in onPreviewTouch.
     */
    internal var camera: Camera? = null
    internal var preview: Preview? = null
    private var cameraProvider: ProcessCameraProvider? = null
    internal var imageCapture: ImageCapture? = null
    /**
     * Created together with cameraController, limited to QR codes. onCaptureAnalyzed uses it as
     * the key into the analyzer result.
     */
    private lateinit var barcodeScanner: BarcodeScanner
    /**
     * Created on the first recognition-mode startCamera. Code that may run earlier checks
     * isInitialized first.
     */
    internal lateinit var cameraController: LifecycleCameraController
    /**
     * Read from the "ai_recognition" argument. It selects the controller path over the
     * ProcessCameraProvider path throughout the class.
     */
    internal var aiRecognitionEnabled = false
    /**
     * From "required_codes". When null or empty, any QR value is accepted; otherwise a scanned
     * value must be in the list.
     */
    private var requiredCodes: ArrayList<String>? = null
    /**
     * Looked up at most once, on the first back-camera bind. Once set, it enables the ultra wide
     * lens for pinch zoom and the wide button.
     */
    var ultraWideSelector: CameraSelector? = null
        private set
    /**
     * Computed by updateAspectSize right before the use cases are built.
     */
    internal lateinit var aspectPhotoSize: Size
    /**
     * Seconds for the CUSTOM timer. It comes from preferences, the dialog, or a countdown event in
     * update.
     */
    private var customTimerSeconds = 0
    /**
     * Set when a capture starts, either in takePicture's coroutine or just before a direct
     * capturePhoto. It is cleared in onImageSaved and onError. While true, it blocks the capture
     * button, auto-capture, countdown events, and changes to qrCodeValue.
     */
    private var captureInProgress = false
    /**
     * Ensures the saved zoom from "ZOOM_VALUE_SCAN_AI" is applied only once per fragment instance.
     */
    private var zoomRestored = false
    /**
     * True between onScaleBegin and onScaleEnd. While true, onPreviewTouch skips swipe detection,
     * so a pinch is not taken for a swipe.
     */
    internal var isScaling = false
    /**
     * The most recent controller zoom state. It is initialized only in recognition mode, so other
     * readers check isInitialized first.
     */
    private lateinit var mZoomState: ZoomState
    private var displayListenerRegistered = false
    /**
     * Inflated on first use and reused on later dialog openings.
     */
    var customTimerBinding: DialogInputBinding? = null
        private set
    /**
     * False until onPermissionsGranted. Before that, every startCamera call, including those from
     * config changes or lens switches, returns without doing anything.
     */
    private var viewReady = false

    override val logTag: String
        get() = CameraFragment::class.java.simpleName

    /**
     * On the first state, mZoomState is still uninitialized, so the saved zoom is restored before
     * the state is stored. The limits are reassigned only when they differ, and the labels always
     * follow the reported ratio.
     */
    private fun onZoomStateChanged(state: ZoomState) {
        if (!::mZoomState.isInitialized) {
            restoreZoom(state)
        }
        if (maxZoom != state.maxZoomRatio) {
            maxZoom = state.maxZoomRatio
        }
        if (minZoom != state.minZoomRatio) {
            minZoom = state.minZoomRatio
        }
        updateZoomLabels(state.zoomRatio)
        mZoomState = state
    }

    /**
     * Applies the saved ratio only if it lies within the camera's range. For example, a saved 2.5
     * with a range of 1 to 8 is applied, while a saved 0.5 with a minimum of 1 is ignored and the
     * current zoom stays.
     */
    private fun restoreZoom(state: ZoomState) {
        if (zoomRestored) {
            return
        }
        zoomRestored = true
        val savedZoom = NotificationEngine.getPreferences().getFloat("ZOOM_VALUE_SCAN_AI", 1F)
        if (savedZoom in state.minZoomRatio..state.maxZoomRatio) {
            currentZoom = savedZoom
        }
    }

    /**
     * Runs on the main executor once the provider future has completed, so get() returns without
     * blocking. An interrupt or execution error shows a toast and leaves the camera unbound. On
     * success, the preview's aspect ratio is set, Preview and ImageCapture are built with the
     * current size and rotation, and both are bound.
     */
    private fun onCameraProviderReady(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        viewFinder: PreviewView,
    ) {
        try {
            cameraProvider = cameraProviderFuture.get()
        } catch (e: InterruptedException) {
            Toast.makeText(requireHostActivity(), "Error starting camera", Toast.LENGTH_SHORT).show()
            return
        } catch (e: ExecutionException) {
            Toast.makeText(requireHostActivity(), "Error starting camera", Toast.LENGTH_SHORT).show()
            return
        }

        updateAspectSize()
        val cl = viewFinder.layoutParams as ConstraintLayout.LayoutParams
        val isPortrait = requireHostActivity().resources.configuration.orientation == ORIENTATION_PORTRAIT
        // The same quality is passed twice along with the portrait flag. The returned ratio
        // becomes the viewFinder's dimensionRatio, so the preview box matches the capture size.
        cl.dimensionRatio = QualityUtils.getAspectRatio(aspectPhotoQuality, aspectPhotoQuality, isPortrait)
        viewFinder.layoutParams = cl
        logMessage(" Preview rotation: $aspectPhotoSize $latestOrientation")
        val provider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val previewBuilder = Preview.Builder()
            .setTargetResolution(aspectPhotoSize)
            .setTargetRotation(latestOrientation)
        preview = previewBuilder.build().apply {
            setSurfaceProvider(viewFinder.surfaceProvider)
        }
        // MINIMIZE_LATENCY favours capture speed over image processing. The flash mode and
        // rotation captured here can later be changed live on the built ImageCapture.
        val imageCaptureBuilder = ImageCapture.Builder().apply {
            setTargetResolution(aspectPhotoSize)
            setJpegQuality(jpegQuality)
            setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            setFlashMode(flashMode)
            setTargetRotation(latestOrientation)
        }
        imageCapture = imageCaptureBuilder.build()
        bindCamera(provider, viewFinder)
    }

    /**
     * Runs from a post after permission is granted, so the view is laid out. A view not yet
     * attached to a display yields -1, and the plain camera then does not start here.
     */
    private fun onPreviewAttached(viewFinder: PreviewView) {
        val id = viewFinder.display?.displayId ?: -1
        displayId = id
        logMessage(" onPermissionGranted: $id")
        if (displayId != -1) {
            startCamera()
        }
    }

    /** Each frame goes to ML Kit's QR scanner, whose result onCaptureAnalyzed reads over the view. */
    private fun setQrAnalyzer(view: PreviewView) {
        // Analyzer and result both run on the main executor, so onCaptureAnalyzed can touch views
        // directly. View-referenced coordinates put barcode positions into PreviewView space,
        // where the overlay drawable is drawn.
        cameraController.setImageAnalysisAnalyzer(
            ContextCompat.getMainExecutor(requireHostActivity()),
            MlKitAnalyzer(
                listOf(barcodeScanner),
                CameraController.COORDINATE_SYSTEM_VIEW_REFERENCED,
                ContextCompat.getMainExecutor(requireHostActivity())
            ) { result: MlKitAnalyzer.Result? -> onCaptureAnalyzed(view, result) }
        )
    }

    /**
     * Recognition mode creates the controller and scanner once, then reapplies the selector and
     * zoom on every call and returns. The plain path requests the provider asynchronously and
     * binds in onCameraProviderReady. Both paths do nothing before viewReady or while the activity
     * is finishing or destroyed.
     */
    internal fun startCamera() {
        if (!viewReady) {
            return
        }
        if (requireHostActivity().isFinishing || requireHostActivity().isDestroyed) {
            return
        }
        val view = binding.viewFinder
        if (aiRecognitionEnabled) {
            if (!::cameraController.isInitialized) {
                cameraController = LifecycleCameraController(requireHostActivity())
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
                barcodeScanner = BarcodeScanning.getClient(options)
                setQrAnalyzer(view)
                // Bound to the fragment's own lifecycle, so the controller opens and closes the
                // camera with it.
                cameraController.bindToLifecycle(this)
                view.controller = cameraController
                focusRing = binding.focusRingView
                focusMarker = binding.focusMarkerView
            }
            cameraController.cameraSelector = cameraSelector
            // When the camera is already open, the exposure slider and zoom limits are set from
            // its info now. Otherwise zoom changes are observed; LiveData ignores a repeat observe
            // of the same observer and owner.
            if (cameraController.cameraInfo != null) {
                cameraController.cameraInfo?.let(::onCameraBinding)
            } else {
                cameraController.zoomState.observe(viewLifecycleOwner, zoomObserver)
            }
            logMessage(" startCamera #1 ${cameraController.cameraInfo} ${cameraController.zoomState.value?.maxZoomRatio} ${cameraController.zoomState.value?.minZoomRatio}")
            // Reapplies the zoom after a selector change. cameraControl is null until the camera
            // opens, and the zoom is then not applied here.
            cameraController.cameraControl?.setZoomRatio(currentZoom)
            return
        }
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireHostActivity())
        cameraProviderFuture.addListener(
            { onCameraProviderReady(cameraProviderFuture, view) },
            ContextCompat.getMainExecutor(requireHostActivity())
        )
    }

    /**
     * Configures the exposure slider from the camera's compensation range with integer steps. For
     * example, a range of -12 to 12 becomes slider values -12 to 12, starting at the current
     * index. It also copies the zoom limits from the current zoom state.
     */
    private fun onCameraBinding(cameraInfo: CameraInfo) {
        val exposureState = cameraInfo.exposureState
        val exposureMin = exposureState.exposureCompensationRange.lower
        val exposureMax = exposureState.exposureCompensationRange.upper
        binding.exposureSlider.apply {
            valueFrom = exposureMin.toFloat()
            valueTo = exposureMax.toFloat()
            stepSize = 1f
            value = exposureState.exposureCompensationIndex.toFloat()
            addOnChangeListener(::onExposureChanged)
        }
        maxZoom = cameraInfo.zoomState.value!!.maxZoomRatio
        minZoom = cameraInfo.zoomState.value!!.minZoomRatio
        logMessage(" startCamera $maxZoom $minZoom")
    }

    /**
     * Recognition-mode exposure. The slider value is truncated to the integer compensation index.
     */
    private fun onExposureChanged(
        slider: Slider,
        value: Float,
        fromUser: Boolean,
    ) {
        cameraController.cameraControl?.setExposureCompensationIndex(value.toInt())
    }

    /**
     * Releases every previously bound use case before binding the current selector to the view
     * lifecycle. Without this, switching lenses would try to bind a second camera. After binding
     * it sets up exposure, the ultra wide lookup, zoom limits, and the gesture handling. A binding
     * failure is logged, and the gestures are still installed.
     */
    private fun bindCamera(
        cameraProvider: ProcessCameraProvider,
        previewView: PreviewView,
    ) {
        try {
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector, imageCapture, preview)
            val localCamera = this.camera
            if (localCamera != null) {
                val exposureState = localCamera.cameraInfo.exposureState
                val exposureMin = exposureState.exposureCompensationRange.lower
                val exposureMax = exposureState.exposureCompensationRange.upper
                binding.exposureSlider.apply {
                    valueFrom = exposureMin.toFloat()
                    valueTo = exposureMax.toFloat()
                    stepSize = 1f
                    value = exposureState.exposureCompensationIndex.toFloat()
                    addOnChangeListener { slider, value, fromUser -> setExposure(localCamera, slider, value, fromUser) }
                }
                val camera2CameraInfo = Camera2CameraInfo.from(localCamera.cameraInfo)
                logCameraLenses(camera2CameraInfo)
                val cameraId = camera2CameraInfo.cameraId

                // The ultra wide search runs only on the back camera and only until a lens is
                // found. ultraWideMaxZoom takes the reported ratio even when no selector was
                // found.
                if (ultraWideSelector == null && isUsingBackCamera) {
                    val res = selectUltraWideLen(cameraProvider, cameraId)
                    res.cameraSelector?.let {
                        logMessage(" Selected new len:------------------------------------")
                        ultraWideSelector = it
                        minZoom = 0.5F
                    }
                    ultraWideMaxZoom = res.maxZoomRatio
                }

                logMessage(" bindToLifecycle: maxZoomOfUltraWide = $ultraWideMaxZoom currentZoom = $currentZoom")
                // Carries the current zoom over to the newly bound camera, for example after a
                // lens switch or a camera restart.
                localCamera.cameraControl.setZoomRatio(currentZoom)

                maxZoom = localCamera.cameraInfo.zoomState.value!!.maxZoomRatio
                // Reports 0.5 as the lower bound whenever an ultra wide lens is available on the
                // back camera, and otherwise the camera's own minimum.
                if (isUsingBackCamera && ultraWideSelector != null) {
                    minZoom = 0.5F
                } else {
                    minZoom = localCamera.cameraInfo.zoomState.value!!.minZoomRatio
                }
            }
        } catch (exc: Exception) {
            logException("Failed to bind use cases", exc)
        }
        // A right swipe on the preview navigates to the video screen.
        val gesturesListener = SwipeGestureDetector().apply {
            setSwipeCallback(right = {
                Navigation.findNavController(requireView()).navigate(R.id.action_camera_to_video)
            })
        }
        focusRing = binding.focusRingView
        focusMarker = binding.focusMarkerView
        // Each bind builds new detectors and replaces the preview's touch listener, so only the
        // latest bind's handlers stay active.
        var scaleGestureDetector = ScaleGestureDetector(requireHostActivity(), this)
        val gestureDetectorCompat = GestureDetector(requireHostActivity(), gesturesListener)
        previewView.setOnTouchListener { _: View?, event: MotionEvent ->
            onPreviewTouch(
                scaleGestureDetector,
                gestureDetectorCompat,
                previewView,
                event
            )
        }
    }

    /**
     * Every event goes to the pinch detector. Swipes are checked only when zoom is enabled and no
     * pinch is running, and a recognized swipe consumes the gesture by returning false. On
     * ACTION_DOWN, autofocus starts at the touched point and cancels itself after 5 seconds.
     * Without a bound camera (recognition mode or before binding) it returns false. Otherwise it
     * returns true, so the view keeps receiving the gesture's later events.
     */
    private fun onPreviewTouch(
        scaleGestureDetector: ScaleGestureDetector,
        gestureDetectorCompat: GestureDetector,
        viewFinder: PreviewView,
        event: MotionEvent,
    ): Boolean {
        scaleGestureDetector.onTouchEvent(event)
        if (isZoomEnabled() && !isScaling) {
            val gesturesResult = gestureDetectorCompat.onTouchEvent(event)
            if (gesturesResult) {
                return false
            }
        }
        if (event.action == MotionEvent.ACTION_DOWN) {

            val factory = viewFinder.meteringPointFactory
            val point = factory.createPoint(event.x, event.y)
            val action = FocusMeteringAction
                .Builder(point, FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(5, TimeUnit.SECONDS)
                .build()

            val focusMeteringFuture = camera?.cameraControl?.startFocusAndMetering(action)
                ?: return false
            // The focus result is delivered on the main thread to FocusMeteringCallback, along
            // with the touch event.
            Futures.addCallback(
                focusMeteringFuture,
                FocusMeteringCallback(this, event),
                requireHostActivity().mainExecutor()
            )
        }

        return true
    }

    /**
     * Plain-path exposure. It writes the truncated slider value to the camera captured when the
     * listener was added.
     */
    private fun setExposure(
        localCamera: Camera,
        slider: Slider,
        value: Float,
        fromUser: Boolean,
    ) {
        localCamera.cameraControl.setExposureCompensationIndex(value.toInt())
    }

    /**
     * Capture a photo
     */
    private fun capturePhoto() {
        // Only the plain path needs imageCapture; recognition mode captures through the
        // controller.
        if (!aiRecognitionEnabled && imageCapture == null) {
            throw IllegalStateException("Camera initialization failed.")
        }
        // Setup image capture metadata
        val metadata = ImageCapture.Metadata().apply {
            // Mirror image when using the front camera
            isReversedHorizontal = isFrontCamera()
        }

        // Create output options object which contains file + metadata
        val outputOptions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, the picture is inserted through MediaStore under mediaDirectory
                // with both dates set to now. Earlier versions write to a file from
                // createOutputFile, which becomes photoFile.
                val mediaDetails = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, newVideoFileName())
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, mediaDirectory)
                    put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                    put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis())
                }
                ImageCapture.OutputFileOptions.Builder(
                    requireHostActivity().contentResolver,
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    mediaDetails
                )
            } else {
                photoFile = createOutputFile(photoExtension)
                ImageCapture.OutputFileOptions.Builder(photoFile)
            }.setMetadata(metadata).build()

        // Setup image capture listener which is triggered after photo has
        // been taken
        if (aiRecognitionEnabled) {
            // Analysis stops before capture, so no further QR frames trigger captures. It is
            // restored only if the capture fails (onError).
            cameraController.clearImageAnalysisAnalyzer()
            cameraController.takePicture(outputOptions,
                requireHostActivity().mainExecutor, imageSavedCallback
            )
        } else {
            // The rotation is refreshed from latestOrientation immediately before capture, so the
            // picture matches the device's pose at the moment of the shot.
            val capture = imageCapture!!
            capture.targetRotation = latestOrientation
            capture.takePicture(outputOptions,
                requireHostActivity().mainExecutor(), imageSavedCallback
            )
        }
    }

    /**
     * Wires every control. It hides the external camera, gallery and HDR buttons. In recognition
     * mode, it restores the custom timer preference, which defaults to 3 seconds. It ends by
     * cloning constraintSet, which applyConstraints depends on.
     */
    private fun setupListeners() {
        binding.run {

            // Registers the display listener again when the preview reattaches, and removes it on
            // detach. The shared flag keeps this in step with onStart and onDestroyView.
            viewFinder.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (!displayListenerRegistered) {
                        displayManager.registerDisplayListener(displayListener, null)
                        displayListenerRegistered = true
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    if (displayListenerRegistered) {
                        displayManager.unregisterDisplayListener(displayListener)
                        displayListenerRegistered = false
                    }
                }
            })

            btnClose.setOnClickListener { onCloseClick() }

            btnExternalCamera.setOnClickListener { onExternalCameraClick() }
            btnExternalCamera.visibility = View.GONE

            // Zoom level buttons
            tvZoomWide.setOnClickListener { onZoomResetClick() }

            tvZoom1x.setOnClickListener { onZoomOneClick() }

            tvZoom3x.setOnClickListener { onZoomThreeClick() }

            tvZoomMax.setOnClickListener { onZoomMaxClick() }

            // Capture button
            btnTakePicture.setOnClickListener { onCaptureClick() }

            btnGallery.visibility = View.GONE
            btnSwitchCamera.setOnClickListener { onSwitchCameraClick() }

            // A saved value above zero preselects the CUSTOM timer. For example, with no saved
            // value the default of 3 shows "3s" in place of the timer icon. A value of 0 or less
            // keeps the icon.
            if (aiRecognitionEnabled) {
                val savedCustomTimerValue =
                    NotificationEngine.getPreferences().getInt("USE_CUSTOM_TIMER_WHEN_TAKING_PHOTO", 3)
                if (savedCustomTimerValue > 0) {
                    customTimerSeconds = savedCustomTimerValue
                    customTimer = CameraTimer.CUSTOM
                    btnTimerCustom.text = "${getString(R.string.str_custom)}($savedCustomTimerValue)"
                    tvTimerCustom.text = "${savedCustomTimerValue}s"
                    btnTimer.visibility = View.INVISIBLE
                    tvTimerCustom.visibility = View.VISIBLE
                    btnTimerCustom.visibility = View.VISIBLE
                } else {
                    btnTimer.visibility = View.VISIBLE
                    tvTimerCustom.visibility = View.INVISIBLE
                    btnTimerCustom.visibility = View.VISIBLE
                }
                btnTimerCustom.setOnClickListener { onCustomTimerClick() }
            }
            btnTimer.setOnClickListener { onTimerOptionsClick() }
            tvTimerCustom.setOnClickListener { onTimerOptionsClick() }

            btnGrid.setOnClickListener { toggleGrid() }

            btnFlash.setOnClickListener { showFlashOptions() }

            btnHdr.setOnClickListener { toggleHdr() }
            btnHdr.visibility = View.GONE

            btnTimerOff.setOnClickListener { onTimerOffClick() }
            btnTimer3.setOnClickListener { onTimer3Click() }
            btnTimer10.setOnClickListener { onTimer10Click() }

            btnFlashOff.setOnClickListener { selectFlashOption(ImageCapture.FLASH_MODE_OFF) }
            btnFlashOn.setOnClickListener { selectFlashOption(ImageCapture.FLASH_MODE_ON) }
            btnFlashAuto.setOnClickListener { selectFlashOption(ImageCapture.FLASH_MODE_AUTO) }

            btnExposure.setOnClickListener { toggleExposurePanel() }
        }
        constraintSet = ConstraintSet()
        constraintSet.clone(binding.cameraControls)
        paddingPx = UiHelper.dpToPx(requireHostActivity(), 8f)
    }

    /**
     * Shows or hides the exposure slider panel.
     */
    private fun toggleExposurePanel() {
        binding.exposurePanel.visibility = if (binding.exposurePanel.visibility == View.VISIBLE) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Only the first detected code is used. During a capture, a different value is ignored, so the
     * returned value matches the photo. A non-empty required list that lacks the value shows a
     * warning on every such frame. With auto-capture on, a saved timer of 0 captures at once, and
     * any other value starts takePicture's countdown. With no code in view, the overlay and touch
     * handling are cleared, and so is the value when no capture is running.
     */
    private fun onCaptureAnalyzed(
        previewView: PreviewView,
        result: MlKitAnalyzer.Result?,
    ) {
        val barcodes = result?.getValue(barcodeScanner)
        if (!barcodes.isNullOrEmpty() && barcodes.firstOrNull() != null) {
            val barcode = barcodes[0]
            val model = QrCodeViewModel(barcode)
            // QrCodeDrawable draws a square around the detected QR code.
            val drawable = QrCodeDrawable(model)
            if (captureInProgress && qrCodeValue != model.value) {
                return
            }
            qrCodeValue = model.value
            // While a code is in view, the preview's touches go to the model's callback, replacing
            // tap-to-focus and swipe handling.
            previewView.setOnTouchListener(model.qrCodeTouchCallback)
            previewView.overlay.clear()
            previewView.overlay.add(drawable)

            if (captureInProgress) {
                return
            }
            if (aiRecognitionEnabled && requiredCodes != null) {
                if (requiredCodes!!.size > 0 && requiredCodes?.contains(qrCodeValue) == false) {
                    UiHelper.showToast(R.string.warning_require_code_incorrect, Toast.LENGTH_SHORT, false)
                    return
                }
            }

            if (qrCodeValue.isNotEmpty() &&
                NotificationEngine.getPreferences().getBoolean("AUTO_TAKE_PHOTO_WHEN_QR_DETECTED", false)
            ) {
                if (captureInProgress) {
                    return
                }
                // The choice reads the saved preference, but takePicture counts down from
                // customTimer. For example, a saved 3 leads to takePicture, which then uses
                // whatever timer is currently selected.
                if (NotificationEngine.getPreferences().getInt("USE_CUSTOM_TIMER_WHEN_TAKING_PHOTO", 3) == 0) {
                    // Set before the direct capture, since here capturePhoto does not go through
                    // takePicture, which would set it.
                    captureInProgress = true
                    capturePhoto()
                } else {
                    takePicture()
                }
            }
        } else {
            previewView.overlay.clear()
            previewView.setOnTouchListener { _, _ -> false }
            if (!captureInProgress) {
                qrCodeValue = ""
            }
        }
    }

    /**
     * Portrait orientation uses getPortraitSize and anything else uses getPreviewSize, both for
     * the current quality.
     */
    private fun updateAspectSize() {
        aspectPhotoSize = if (requireHostActivity().resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            getPortraitSize(aspectPhotoQuality)
        } else {
            getPreviewSize(aspectPhotoQuality)
        }
    }

    /**
     * toggleButton animates the button through 180 degrees, swaps the icon, and passes the new
     * state to the callback, which persists it.
     */
    private fun toggleGrid() {
        binding.btnGrid.toggleButton(hasGrid, 180f, R.drawable.ic_grid_off, R.drawable.ic_grid_on) { enabled: Boolean ->
            hasGrid = enabled
            prefs.putBoolean("sPrefGridCamera", enabled)
        }
    }

    /**
     * Persists the new HDR state and restarts the camera. The button itself is hidden in
     * setupListeners.
     */
    private fun toggleHdr() {
        binding.btnHdr.toggleButton(hasHdr, 360f, R.drawable.ic_hdr_off, R.drawable.ic_hdr_on) { enabled ->
            hasHdr = enabled
            prefs.putBoolean("sPrefHDR", enabled)
            startCamera()
        }
    }

    private fun onCloseClick() {
        finishWithCancel()
    }

    /**
     * Marks the request as a capture in the current arguments and passes the same bundle to the
     * external camera screen.
     */
    private fun onExternalCameraClick() {
        requireArguments().putBoolean("capture", true)
        navController.navigate(R.id.action_camera_to_external_camera, arguments)
    }

    /**
     * With a USB camera present, a chooser menu leads to onCameraChosen or onCameraSwitched;
     * otherwise the built-in cameras swap directly.
     */
    private fun onSwitchCameraClick() {
        registerUsbReceiver()
        if (isUsbCameraConnected()) {
            showCameraMenu()
        } else {
            toggleCamera()
        }
    }

    override fun onCameraChosen() {
        toggleCamera()
    }

    /**
     * Stops listening for USB events before leaving for the external camera screen, carrying the
     * capture flag in the arguments.
     */
    override fun onCameraSwitched() {
        unregisterUsbReceiver()
        requireArguments().putBoolean("capture", true)
        navController.navigate(R.id.action_camera_to_external_camera, arguments)
    }

    /**
     * Back closes an open timer or flash panel first. Only with neither open does it cancel the
     * screen.
     */
    override fun onBackRequested() {
        if (binding.llTimerOptions.visibility == View.VISIBLE) {
            binding.llTimerOptions.hideOptions(binding.btnTimer)
        } else if (binding.llFlashOptions.visibility == View.VISIBLE) {
            binding.llFlashOptions.hideOptions(binding.btnFlash)
        } else {
            finishWithCancel()
        }
    }

    /**
     * Starts the camera from a post, so the preview has been laid out and knows its display when
     * onPreviewAttached reads it.
     */
    override fun onPermissionsGranted() {
        viewReady = true
        isCameraReady = true
        val viewFinder = binding.viewFinder
        viewFinder.post { onPreviewAttached(viewFinder) }
    }

    /** Re-draws the camera UI controls for landscape, called every time configuration changes. */
    private fun applyLandscapeConstraints() {
        val parentId = ConstraintSet.PARENT_ID
        with(binding) {
            // Capture button on the end side
            constraintSet.clear(btnTakePicture.id, ConstraintSet.START)
            constraintSet.connect(btnTakePicture.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(btnTakePicture.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(btnTakePicture.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Zoom options
            constraintSet.clear(llZoomOptions.id, ConstraintSet.START)
            constraintSet.connect(llZoomOptions.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(llZoomOptions.id, ConstraintSet.END, capturePanel.id, ConstraintSet.START)
            constraintSet.connect(llZoomOptions.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            llZoomOptions.orientation = LinearLayout.VERTICAL

            // Capture panel
            constraintSet.connect(capturePanel.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(capturePanel.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(capturePanel.id, ConstraintSet.START, btnTakePicture.id, ConstraintSet.START)
            constraintSet.connect(capturePanel.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Gallery button
            constraintSet.connect(btnGallery.id, ConstraintSet.BOTTOM, btnTakePicture.id, ConstraintSet.TOP)
            constraintSet.connect(btnGallery.id, ConstraintSet.END, btnTakePicture.id, ConstraintSet.END)
            constraintSet.connect(btnGallery.id, ConstraintSet.START, btnTakePicture.id, ConstraintSet.START)
            constraintSet.connect(btnGallery.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Switch camera button
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.END, btnTakePicture.id, ConstraintSet.END)
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.START, btnTakePicture.id, ConstraintSet.START)
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.TOP, btnTakePicture.id, ConstraintSet.BOTTOM)

            // External camera button
            constraintSet.clear(btnExternalCamera.id, ConstraintSet.END)
            constraintSet.connect(btnExternalCamera.id, ConstraintSet.START, optionsPanel.id, ConstraintSet.END)
            constraintSet.connect(btnExternalCamera.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Options panel
            constraintSet.connect(optionsPanel.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(optionsPanel.id, ConstraintSet.END, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(optionsPanel.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(optionsPanel.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Timer button
            constraintSet.connect(btnTimer.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(btnTimer.id, ConstraintSet.END, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnTimer.id, ConstraintSet.START, btnFlash.id, ConstraintSet.START)
            constraintSet.connect(btnTimer.id, ConstraintSet.TOP, btnGrid.id, ConstraintSet.BOTTOM)

            // Grid button
            constraintSet.connect(btnGrid.id, ConstraintSet.BOTTOM, btnTimer.id, ConstraintSet.TOP)
            constraintSet.connect(btnGrid.id, ConstraintSet.END, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnGrid.id, ConstraintSet.START, btnFlash.id, ConstraintSet.START)
            constraintSet.connect(btnGrid.id, ConstraintSet.TOP, btnFlash.id, ConstraintSet.BOTTOM)

            // Flash button
            constraintSet.connect(btnFlash.id, ConstraintSet.BOTTOM, btnGrid.id, ConstraintSet.TOP)
            constraintSet.clear(btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnFlash.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(btnFlash.id, ConstraintSet.TOP, btnHdr.id, ConstraintSet.BOTTOM)

            // HDR button
            constraintSet.connect(btnHdr.id, ConstraintSet.BOTTOM, btnFlash.id, ConstraintSet.TOP)
            constraintSet.connect(btnHdr.id, ConstraintSet.END, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnHdr.id, ConstraintSet.START, btnFlash.id, ConstraintSet.START)
            constraintSet.connect(btnHdr.id, ConstraintSet.TOP, btnExposure.id, ConstraintSet.BOTTOM)

            // Exposure button
            constraintSet.connect(btnExposure.id, ConstraintSet.BOTTOM, btnHdr.id, ConstraintSet.TOP)
            constraintSet.connect(btnExposure.id, ConstraintSet.END, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnExposure.id, ConstraintSet.START, btnFlash.id, ConstraintSet.START)
            constraintSet.connect(btnExposure.id, ConstraintSet.TOP, btnClose.id, ConstraintSet.BOTTOM)

            // Close button
            constraintSet.connect(btnClose.id, ConstraintSet.BOTTOM, btnExposure.id, ConstraintSet.TOP)
            constraintSet.connect(btnClose.id, ConstraintSet.END, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnClose.id, ConstraintSet.START, btnFlash.id, ConstraintSet.START)
            constraintSet.connect(btnClose.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Timer options panel
            constraintSet.connect(llTimerOptions.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.clear(llTimerOptions.id, ConstraintSet.END)
            constraintSet.connect(llTimerOptions.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(llTimerOptions.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraintSet.constrainWidth(llTimerOptions.id, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainHeight(llTimerOptions.id, ConstraintSet.MATCH_CONSTRAINT)
            llTimerOptions.orientation = LinearLayout.VERTICAL

            // In landscape each option button gets a fixed width of button_size_small and a zero
            // height. The portrait layout swaps these two values.
            btnTimerOff.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }
            btnTimer3.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }
            btnTimer10.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }
            btnTimerCustom.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }

            // Flash options panel
            constraintSet.clear(llFlashOptions.id, ConstraintSet.END)
            constraintSet.connect(llFlashOptions.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(llFlashOptions.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(llFlashOptions.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraintSet.constrainWidth(llFlashOptions.id, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainHeight(llFlashOptions.id, ConstraintSet.MATCH_CONSTRAINT)
            llFlashOptions.orientation = LinearLayout.VERTICAL

            btnFlashOff.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }
            btnFlashAuto.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }
            btnFlashOn.layoutParams.apply {
                width = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
                height = 0
            }

            // Exposure panel
            constraintSet.connect(exposurePanel.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(exposurePanel.id, ConstraintSet.END, capturePanel.id, ConstraintSet.START)
            constraintSet.connect(exposurePanel.id, ConstraintSet.START, optionsPanel.id, ConstraintSet.END)
            // The top anchor is cleared, so the exposure slider sits at the bottom between the
            // options and capture panels.
            constraintSet.clear(exposurePanel.id, ConstraintSet.TOP)
            constraintSet.constrainWidth(exposurePanel.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(exposurePanel.id, ConstraintSet.WRAP_CONTENT)
        }
    }

    /** Re-draws the camera UI controls for portrait, called every time configuration changes. */
    private fun applyPortraitConstraints() {
        val parentId = ConstraintSet.PARENT_ID
        with(binding) {
            // Zoom options above the capture button
            constraintSet.connect(llZoomOptions.id, ConstraintSet.BOTTOM, btnTakePicture.id, ConstraintSet.TOP)
            constraintSet.connect(llZoomOptions.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(llZoomOptions.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.clear(llZoomOptions.id, ConstraintSet.TOP)
            llZoomOptions.orientation = LinearLayout.HORIZONTAL

            // Capture panel
            constraintSet.connect(capturePanel.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(capturePanel.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(capturePanel.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(capturePanel.id, ConstraintSet.TOP, btnTakePicture.id, ConstraintSet.TOP)

            // Capture button
            constraintSet.connect(btnTakePicture.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(btnTakePicture.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(btnTakePicture.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.clear(btnTakePicture.id, ConstraintSet.TOP)

            // Gallery button
            constraintSet.connect(btnGallery.id, ConstraintSet.BOTTOM, btnTakePicture.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnGallery.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(btnGallery.id, ConstraintSet.START, btnTakePicture.id, ConstraintSet.END)
            constraintSet.connect(btnGallery.id, ConstraintSet.TOP, btnTakePicture.id, ConstraintSet.TOP)

            // Switch camera button
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.BOTTOM, btnTakePicture.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.END, btnTakePicture.id, ConstraintSet.START)
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(btnSwitchCamera.id, ConstraintSet.TOP, btnTakePicture.id, ConstraintSet.TOP)

            // External camera button
            constraintSet.connect(btnExternalCamera.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.clear(btnExternalCamera.id, ConstraintSet.START)
            constraintSet.connect(btnExternalCamera.id, ConstraintSet.TOP, optionsPanel.id, ConstraintSet.BOTTOM)

            // Options panel
            constraintSet.connect(optionsPanel.id, ConstraintSet.BOTTOM, btnFlash.id, ConstraintSet.BOTTOM)
            constraintSet.connect(optionsPanel.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(optionsPanel.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(optionsPanel.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)

            // Timer button
            constraintSet.clear(btnTimer.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnTimer.id, ConstraintSet.END, btnGrid.id, ConstraintSet.START)
            constraintSet.connect(btnTimer.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(btnTimer.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraintSet.setHorizontalBias(btnTimer.id, 0.5F)

            // Grid button
            constraintSet.clear(btnGrid.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnGrid.id, ConstraintSet.END, btnFlash.id, ConstraintSet.START)
            constraintSet.connect(btnGrid.id, ConstraintSet.START, btnTimer.id, ConstraintSet.END)
            constraintSet.connect(btnGrid.id, ConstraintSet.TOP, btnTimer.id, ConstraintSet.TOP)
            constraintSet.setHorizontalBias(btnGrid.id, 0.5F)

            // Flash button
            constraintSet.clear(btnFlash.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnFlash.id, ConstraintSet.END, btnHdr.id, ConstraintSet.START)
            constraintSet.connect(btnFlash.id, ConstraintSet.START, btnGrid.id, ConstraintSet.END)
            constraintSet.connect(btnFlash.id, ConstraintSet.TOP, btnGrid.id, ConstraintSet.TOP)
            constraintSet.setHorizontalBias(btnFlash.id, 0.5F)

            // HDR button
            constraintSet.clear(btnHdr.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnHdr.id, ConstraintSet.END, btnExposure.id, ConstraintSet.START)
            constraintSet.connect(btnHdr.id, ConstraintSet.START, btnFlash.id, ConstraintSet.END)
            constraintSet.connect(btnHdr.id, ConstraintSet.TOP, btnFlash.id, ConstraintSet.TOP)
            constraintSet.setHorizontalBias(btnHdr.id, 0.5F)

            // Exposure button
            constraintSet.clear(btnExposure.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnExposure.id, ConstraintSet.END, btnClose.id, ConstraintSet.START)
            constraintSet.connect(btnExposure.id, ConstraintSet.START, btnHdr.id, ConstraintSet.END)
            constraintSet.connect(btnExposure.id, ConstraintSet.TOP, btnFlash.id, ConstraintSet.TOP)
            constraintSet.setHorizontalBias(btnExposure.id, 0.5F)

            // Close button
            constraintSet.connect(btnClose.id, ConstraintSet.BOTTOM, btnFlash.id, ConstraintSet.BOTTOM)
            constraintSet.connect(btnClose.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(btnClose.id, ConstraintSet.START, btnExposure.id, ConstraintSet.END)
            constraintSet.connect(btnClose.id, ConstraintSet.TOP, btnFlash.id, ConstraintSet.TOP)
            constraintSet.setHorizontalBias(btnClose.id, 0.5F)

            // Timer options panel
            constraintSet.clear(llTimerOptions.id, ConstraintSet.BOTTOM)
            constraintSet.connect(llTimerOptions.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(llTimerOptions.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(llTimerOptions.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraintSet.constrainWidth(llTimerOptions.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(llTimerOptions.id, ConstraintSet.WRAP_CONTENT)
            llTimerOptions.orientation = LinearLayout.HORIZONTAL

            btnTimerOff.layoutParams.apply {
                width = 0
                height = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
            }
            btnTimer3.layoutParams.apply {
                width = 0
                height = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
            }
            btnTimer10.layoutParams.apply {
                width = 0
                height = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
            }
            btnTimerCustom.layoutParams.apply {
                width = 0
                height = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
            }

            // Flash options panel
            constraintSet.clear(llFlashOptions.id, ConstraintSet.BOTTOM)
            constraintSet.connect(llFlashOptions.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(llFlashOptions.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(llFlashOptions.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraintSet.constrainWidth(llFlashOptions.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(llFlashOptions.id, ConstraintSet.WRAP_CONTENT)
            llFlashOptions.orientation = LinearLayout.HORIZONTAL

            btnFlashOff.layoutParams.apply {
                width = 0
                height = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
            }
            btnFlashAuto.layoutParams.apply {
                width = 0
                height = requireHostActivity().resources.getDimension(R.dimen.button_size_small).toInt()
            }
            btnFlashOn.layoutParams.apply {
                width = 0
                height = resources.getDimension(R.dimen.button_size_small).toInt()
            }

            // Exposure panel
            constraintSet.connect(exposurePanel.id, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraintSet.connect(exposurePanel.id, ConstraintSet.END, parentId, ConstraintSet.END)
            constraintSet.connect(exposurePanel.id, ConstraintSet.START, parentId, ConstraintSet.START)
            constraintSet.connect(exposurePanel.id, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraintSet.constrainWidth(exposurePanel.id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(exposurePanel.id, ConstraintSet.MATCH_CONSTRAINT)
        }
    }

    /**
     * Chooses the portrait or landscape set from the current configuration and applies it to
     * cameraControls, holding lock for the whole edit. The set is cloned once and edited in place,
     * so each layout overwrites or clears the anchors the other one used.
     */
    internal fun applyConstraints() {
        synchronized(lock) {
            if (requireHostActivity().resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                applyPortraitConstraints()
            } else {
                applyLandscapeConstraints()
            }
            constraintSet.applyTo(binding.cameraControls)
        }
    }

    /**
     * With the CUSTOM timer, the result returns at once. Otherwise the file is media-scanned
     * first, and the result is sent from lifecycleScope, which runs on the main thread.
     */
    override fun onPhotoSaved(outputPath: String) {
        if (customTimer == CameraTimer.CUSTOM) {
            finishWithResult(outputPath)
            return
        }
        MediaScannerConnection.scanFile(context, arrayOf(outputPath), null) { _, _ ->
            lifecycleScope.launch {
                finishWithResult(outputPath)
            }
        }
    }

    /**
     * Returns RESULT_OK with the request code and a single-element path list, plus the QR value in
     * recognition mode, then closes the host activity.
     */
    override fun finishWithResult(outputPath: String) {
        val resultArray = ArrayList<String>()
        resultArray.add(outputPath)
        val result = Intent().apply {
            putExtra("KEY_REQUEST_CODE", requestCode)
            putStringArrayListExtra("camera_results", resultArray)
            if (aiRecognitionEnabled) {
                putExtra("qrcode_result", qrCodeValue)
            }
        }
        requireHostActivity().setResult(Activity.RESULT_OK, result)
        requireHostActivity().finish()
    }

    /**
     * Registers the display listener unless attachment already did, and starts rotation tracking.
     * onStop stops only the orientation listener.
     */
    override fun onStart() {
        super.onStart()
        logMessage(" onStart ")
        if (!displayListenerRegistered) {
            displayManager.registerDisplayListener(displayListener, null)
            displayListenerRegistered = true
        }
        orientationEventListener.enable()
    }

    override fun onStop() {
        super.onStop()
        logMessage(" onStop ")
        orientationEventListener.disable()
    }

    /**
     * Unregisters the display listener. It then resets the requested orientation to unspecified,
     * or to sensor landscape when in full-screen mode.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        logMessage(" onDestroyView")
        if (displayListenerRegistered) {
            displayManager.unregisterDisplayListener(displayListener)
            displayListenerRegistered = false
        }
        if (!isFullScreen()) {
            requireHostActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            requireHostActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * Without arguments the screen cancels at once. Otherwise it reads the request settings and
     * preferences into fields, wires the controls, seeds latestOrientation, and lays out the
     * controls. setupListeners must precede applyConstraints because it creates constraintSet.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            val bundleString = StringUtil.bundleToString(bundle)
            logMessage(bundleString)
        }
        if (arguments == null) {
            Toast.makeText(requireHostActivity(), R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show()
            finishWithCancel()
            return
        }
        setFullScreen(requireArguments().getBoolean("KEY_FORCE_LANDSCAPE", false))
        requestCode = requireArguments().getInt("KEY_REQUEST_CODE", -1)
        watermarkText = requireArguments().getString("watermarktype")
        val watermarkSetting = WatermarkFactory.getSettings(watermarkText)
        // The watermark is enabled only when the settings for the "watermarktype" argument enable
        // it and the build is not a CCS build.
        setWatermarkEnabled(
            watermarkSetting.optBoolean(
                "ENABLE_WATERMARK",
                false
            ) && !NgnProject.isCcsBuild()
        )
        logMessage(" onViewCreated $watermarkText ${isWatermarkEnabled()} $watermarkSetting ")
        if (requireArguments().getBoolean("facingfront", false)) {
            // Assigning false switches cameraSelector to the front camera before any camera start.
            isUsingBackCamera = false
        }
        isHQCapture = requireArguments().getBoolean("capturehqphoto", false)
        flashMode = prefs.getInt("sPrefFlashCamera", ImageCapture.FLASH_MODE_OFF)
        hasGrid = prefs.getBoolean("sPrefGridCamera", false)
        hasHdr = prefs.getBoolean("sPrefHDR", false)
        limitPictureSize = requireArguments().getInt("limitpicturesize", -1)
        aiRecognitionEnabled = requireArguments().getBoolean("ai_recognition", false)
        if (aiRecognitionEnabled) {
            requiredCodes = requireArguments().getStringArrayList("required_codes")
            logMessage("@onViewCreated Requires: $requiredCodes")
        }
        setupListeners()
        // Before Android R the rotation comes from the window manager's default display, and from
        // R on from the activity's display, with 0 when there is none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            latestOrientation = requireHostActivity().windowManager.defaultDisplay.rotation
        } else {
            val rotation: Int = requireHostActivity().display?.rotation ?: 0
            latestOrientation = rotation
        }
        logMessage(" onViewCreated $latestOrientation")
        applyConstraints()
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        isScaling = true
        return true
    }

    /**
     * Multiplies the current zoom by the pinch factor. Below 1x, the first pinch switches to an
     * available ultra wide lens at ultraWideMaxZoom; without one, the zoom is clamped to 1. Above
     * maxZoom it is clamped. On the ultra wide lens, reaching ultraWideMaxZoom returns to the main
     * lens at 1x. For example, with ultraWideMaxZoom 2, a zoom of 1.8 times 1.2 gives 2.16, which
     * switches back at 1x. bindCamera reapplies currentZoom after the asynchronous rebind.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        var newZoom = detector.scaleFactor * currentZoom
        if (newZoom < 1F) {
            if (ultraWideSelector != null && !useUltraWideLen) {
                useUltraWideLen = true
                currentZoom = ultraWideMaxZoom
                return true
            }
            newZoom = 1F
        } else if (newZoom > maxZoom) {
            newZoom = maxZoom
        }
        if (newZoom != currentZoom) {
            if (useUltraWideLen && newZoom >= ultraWideMaxZoom) {
                useUltraWideLen = false
                currentZoom = 1F
            } else {
                currentZoom = newZoom
            }
        }
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        isScaling = false
    }

    /**
     * Reacts to CallObservable countdown events. A bundle whose "STATE" is
     * "EVENT_COUNTDOWN_CAPTURE" starts a CUSTOM countdown of "KEY_VALUE" seconds, unless a capture
     * is already running.
     */
    override fun update(
        observable: Observable?,
        arg: Any?,
    ) {
        super.update(observable, arg)
        if (observable is CallObservable) {
            val state = arg as Bundle?
            if (state != null) {
                // Countdown timer
                if ("EVENT_COUNTDOWN_CAPTURE" == state.getString("STATE") && !captureInProgress) {
                    customTimerSeconds = state.getInt("KEY_VALUE")
                    Toast.makeText(requireHostActivity(),
                        requireHostActivity().getString(R.string.notify_countdown_started, customTimerSeconds),
                        Toast.LENGTH_SHORT).show()
                    customTimer = CameraTimer.CUSTOM
                    takePicture()
                }
            }
        }
    }

    private fun onZoomResetClick() {
        // On the back camera in non-AI mode, the wide button switches to the ultra wide lens, if
        // one was found. Without one the camera zooms out to its own minimum.
        if (!aiRecognitionEnabled && ultraWideSelector != null) {
            useUltraWideLen = true
        }
        logMessage("setOnClickListener $minZoom")
        // The controller's zoom state exists only in recognition mode; the plain path falls back
        // to minZoom, which is 0.5 when an ultra wide lens was found.
        if (::mZoomState.isInitialized) {
            currentZoom = mZoomState.minZoomRatio
        } else {
            currentZoom = minZoom
        }
    }

    /**
     * Leaves the ultra wide lens first, so 1x refers to the main back camera.
     */
    private fun onZoomOneClick() {
        if (isUsingBackCamera && useUltraWideLen) {
            useUltraWideLen = false
        }
        currentZoom = 1F
    }

    private fun onZoomThreeClick() {
        if (isUsingBackCamera && useUltraWideLen) {
            useUltraWideLen = false
        }
        // Caps at the camera's maximum; for example, a maxZoom of 2 gives 2 instead of 3.
        currentZoom = if (maxZoom >= 3F) 3F else maxZoom
    }

    private fun onZoomMaxClick() {
        if (isUsingBackCamera && useUltraWideLen) {
            useUltraWideLen = false
        }
        currentZoom = maxZoom
    }

    private fun onCustomTimerClick() {
        showCustomTimerDialog()
    }

    private fun onTimerOptionsClick() {
        showTimerOptions()
    }

    private fun onTimerOffClick() {
        selectTimer(CameraTimer.OFF)
    }

    private fun onTimer3Click() {
        selectTimer(CameraTimer.S3)
    }

    private fun onTimer10Click() {
        selectTimer(CameraTimer.S10)
    }

    /**
     * Highlights one of the four zoom labels and writes the live value into it. On the back
     * camera, the ultra wide lens or any zoom below 1 selects the wide label. For non-wide zooms:
     * 1 up to 3 selects 1x, 3 up to maxZoom selects 3x, and exactly maxZoom selects max. For
     * example, with maxZoom 2, a zoom of 2 falls in the first range and highlights 1x. A value in
     * none of the ranges, such as 0.8 on the front camera, highlights nothing.
     */
    private fun updateZoomLabels(zoom: Float) {
        var zoomValue = zoom
        val selectedId: Int
        if (isUsingBackCamera && (useUltraWideLen || zoomValue < 1F)) {
            selectedId = binding.tvZoomWide.id
            if (useUltraWideLen) {
                // Map the ultra wide lens zoom range onto the 0.5x..1x label
                val scaled = (zoomValue - 1F) / ((ultraWideMaxZoom - 1F) / 4) / 10
                zoomValue = BigDecimal(scaled.toDouble()).setScale(1, RoundingMode.UP).toFloat() + 0.5F
            }
            binding.tvZoomMax.text = formatZoom(maxZoom)
            binding.tvZoom3x.text = formatZoom(3F)
            binding.tvZoom1x.text = formatZoom(1F)
        } else {
            binding.tvZoomWide.text = formatZoom(0.5F)
            if (zoomValue >= 1F && zoomValue < 3F) {
                binding.tvZoom3x.text = formatZoom(if (maxZoom >= 3F) 3F else maxZoom)
                if (maxZoom > 3F) {
                    binding.tvZoomMax.text = formatZoom(maxZoom)
                }
                selectedId = binding.tvZoom1x.id
            } else if (zoomValue >= 3F && zoomValue < maxZoom) {
                binding.tvZoomMax.text = formatZoom(maxZoom)
                binding.tvZoom1x.text = formatZoom(1F)
                selectedId = binding.tvZoom3x.id
            } else if (zoomValue == maxZoom) {
                binding.tvZoom3x.text = formatZoom(3F)
                binding.tvZoom1x.text = formatZoom(1F)
                selectedId = binding.tvZoomMax.id
            } else {
                selectedId = -1
            }
        }
        val group: ViewGroup = binding.llZoomOptions
        // Every child of llZoomOptions is cast to TextView, so the layout must contain only
        // TextViews there.
        for (i in 0 until group.childCount) {
            val view = group.getChildAt(i) as TextView
            if (view.id == selectedId) {
                view.text = formatZoom(zoomValue)
                view.setBackgroundResource(R.drawable.bg_rounded_action_item_focused)
                view.setTextColor(requireHostActivity().resources.getColor(R.color.black))
            } else {
                view.setBackgroundResource(R.drawable.bg_rounded_action_item_1)
                view.setTextColor(requireHostActivity().resources.getColor(R.color.white))
            }
        }
    }

    /**
     * Runs on the main dispatcher. OFF captures at once. Other timers show a one-second countdown,
     * for example 3, 2, 1 for S3, then capture. A CUSTOM value of 0 or less skips the loop and
     * captures straight away. The coroutine belongs to lifecycleScope and is cancelled with the
     * fragment.
     */
    private fun takePicture(): Job {
        return lifecycleScope.launch(Dispatchers.Main) {
            // The flag is set at the start of the coroutine and is cleared in onImageSaved, or in
            // onError when the capture fails.
            captureInProgress = true
            val timerDuration: Int = when (customTimer) {
                CameraTimer.S3 -> 3
                CameraTimer.S10 -> 10
                CameraTimer.CUSTOM -> customTimerSeconds
                else -> {
                    binding.tvCountdown.text = ""
                    capturePhoto()
                    return@launch
                }
            }
            for (i in timerDuration downTo 1) {
                binding.tvCountdown.text = i.toString()
                delay(1000L)
            }
            binding.tvCountdown.text = ""
            capturePhoto()
        }
    }

    private fun showTimerOptions() {
        binding.llTimerOptions.showOptions(binding.btnTimer)
    }

    /**
     * Reuses one input binding. Its root is detached from any earlier dialog parent before reuse,
     * because a view can have only one parent. On OK, non-numeric text is logged and nothing
     * changes. Any number sets CUSTOM, but only a positive one updates the labels. The last
     * callback shows the seconds label or the timer icon depending on whether CUSTOM is selected,
     * then closes the timer panel.
     */
    private fun showCustomTimerDialog() {
        if (customTimerBinding == null) {
            customTimerBinding = DialogInputBinding.inflate(LayoutInflater.from(ContextThemeWrapper(this.requireActivity(), R.style.AppThemeMaterialComponents)))
            customTimerBinding!!.layout.setHint(R.string.str_custom_timer)
        } else {
            val root = customTimerBinding!!.root
            val parent = root.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(root)
            }
        }
        val value = customTimerSeconds
        customTimerBinding!!.value.inputType = InputType.TYPE_CLASS_NUMBER
        customTimerBinding!!.value.setText(value.toString())
        DialogHelper.createViewDialog(
            requireContext(),
            0,
            "",
            customTimerBinding!!.root,
            getString(R.string.string_ok),
            { _, _ ->
                try {
                    val seconds = customTimerBinding!!.value.text.toString().toInt()
                    if (seconds > 0) {
                        binding.tvTimerCustom.text = "${seconds}s"
                        binding.btnTimerCustom.text = "${getString(R.string.str_custom)}($seconds)"
                    }
                    customTimerSeconds = seconds
                    customTimer = CameraTimer.CUSTOM
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            },
            getString(R.string.string_cancel),
            null,
            null,
            {
                if (customTimer == CameraTimer.CUSTOM) {
                    binding.btnTimer.visibility = View.INVISIBLE
                    binding.tvTimerCustom.visibility = View.VISIBLE
                } else {
                    binding.btnTimer.visibility = View.VISIBLE
                    binding.tvTimerCustom.visibility = View.GONE
                }
                binding.llTimerOptions.hideOptions(binding.btnTimer)
            }
        )
    }

    /** The picture size limit of the request (limitpicturesize), in KB; -1 for none. */
    internal fun getMaxFileSizeKb(): Int = limitPictureSize

    /**
     * Exposes the fixed JPEG quality of 70 used for capture.
     */
    internal fun getJpegQuality(): Int = jpegQuality

    /** A saved picture that gets no watermark is handed on as it is. */
    internal fun handleCapturedPhoto(path: String) {
        scanSavedPhoto(path)
    }

    /**
     * An empty path counts as a failed watermark and cancels the screen.
     */
    override fun onWatermarkPhotoSaved(picPath: String) {
        if (picPath.isEmpty()) finishWithCancel() else scanSavedPhoto(picPath)
    }

    /** The ultra wide lens found for the back camera, if any: the wide zoom label shows while there is one. */
    internal fun hasZoomHinted(): CameraSelector? = ultraWideSelector

    /**
     * Only stores the quality; the next plain-path bind picks it up through updateAspectSize.
     */
    internal fun applyVideoQuality(quality: Quality) {
        aspectPhotoQuality = quality
    }

    /** Kept for the next start of the camera (restoreZoom). */
    internal fun storeZoomRatio(zoom: Float) {
        NotificationEngine.getPreferences().putFloat("ZOOM_VALUE_SCAN_AI", zoom, true)
    }

    /**
     * Skips the media scan for the "WATERMARK_FOR_MESSAGE" watermark or a CUSTOM timer. Otherwise
     * the result is sent only after the scanner finishes, and on the main thread.
     */
    private fun scanSavedPhoto(filePath: String) {
        if ("WATERMARK_FOR_MESSAGE" == watermarkText || customTimer == CameraTimer.CUSTOM) { // Do not scan manually
            finishWithResult(filePath)
        } else {
            MediaScannerConnection.scanFile(context, arrayOf(filePath), null) { _, _ ->
                lifecycleScope.launch {
                    finishWithResult(filePath)
                }
            }
        }
    }

    /**
     * The callback receives the new facing. Zoom resets to 1 before the restart, and startCamera
     * or bindCamera reapplies it to the new camera.
     */
    fun toggleCamera() {
        binding.btnSwitchCamera.toggleButton(
            isUsingBackCamera,
            180f,
            R.drawable.btn_switch_camera,
            R.drawable.btn_switch_camera
        ) { enabled ->
            isUsingBackCamera = enabled
            currentZoom = 1F
            startCamera()
        }
    }

    /**
     * Front always uses the default front camera. The back camera uses the ultra wide selector
     * while useUltraWideLen is true, and otherwise the default back camera.
     */
    private fun updateCameraSelector() {
        cameraSelector = if (isUsingBackCamera) {
            if (useUltraWideLen) {
                ultraWideSelector!!
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
        } else {
            CameraSelector.DEFAULT_FRONT_CAMERA
        }
    }

    /**
     * Compares against the same DEFAULT_FRONT_CAMERA instance that updateCameraSelector assigns.
     * capturePhoto uses the result to mirror front pictures.
     */
    private fun isFrontCamera(): Boolean {
        return cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA
    }

    /**
     * Ignored while a capture runs. In recognition mode, a photo is refused until a QR value has
     * been read.
     */
    private fun onCaptureClick() {
        if (!captureInProgress) {
            if (aiRecognitionEnabled) {
                if (qrCodeValue.isEmpty()) {
                    Toast.makeText(requireHostActivity(), getString(R.string.warning_qr_code_not_found), Toast.LENGTH_SHORT).show()
                    return
                }
            }
            takePicture()
        }
    }

    /**
     * The new mode is applied only after the flash panel's hide completes, inside its callback.
     */
    private fun selectFlashOption(flashMode: Int) {
        binding.llFlashOptions.hideOptions(binding.btnFlash) { setFlashOptionState(flashMode) }
    }

    /**
     * Applies the mode to whichever capture path is active, then persists it for the next opening.
     */
    private fun setFlashOptionState(flashMode: Int) {
        this.flashMode = flashMode
        if (aiRecognitionEnabled) {
            cameraController.imageCaptureFlashMode = this.flashMode
        } else {
            imageCapture?.flashMode = this.flashMode
        }
        prefs.putInt("sPrefFlashCamera", this.flashMode)
    }

    private fun showFlashOptions() {
        binding.llFlashOptions.showOptions(binding.btnFlash)
    }

    /**
     * Picking a fixed timer leaves CUSTOM mode: the icon comes back, the seconds label hides, and
     * the icon shows the chosen timer.
     */
    private fun selectTimer(timer: CameraTimer) {
        binding.llTimerOptions.hideOptions(binding.btnTimer) {
            binding.btnTimer.visibility = View.VISIBLE
            binding.tvTimerCustom.visibility = View.GONE
            customTimer = timer
            binding.btnTimer.setImageResource(
                when (timer) {
                    CameraTimer.S3 -> R.drawable.ic_timer_3
                    CameraTimer.S10 -> R.drawable.ic_timer_10
                    else -> R.drawable.ic_timer_off
                }
            )
        }
    }

    /**
     * Sends a local broadcast with action "capture_photo_ready" as soon as the fragment attaches.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        logMessage("onAttach")
        val intent = Intent("com.pelnerio.facepro.ACTION_OPENED_RECORD_MODULE")
        intent.putExtra("action", "capture_photo_ready")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }

    /**
     * Restarts the camera, so the plain path rebuilds its use cases with the new aspect size, and
     * re-lays out the controls for the new orientation.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        val newOrientation = config.orientation
        val display = view?.display?.rotation
        logMessage(" onConfigurationChanged $newOrientation $display")
        startCamera()
        applyConstraints()
    }

    companion object
}
