package com.pelnerio.norlevan.screen.fragment.camerax

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.navigation.Navigation
import app.binding.FragmentCaptureBinding
import app.notification.NotificationEngine
import app.util.UiHelper
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.camerax.utils.SwipeGestureDetector
import com.pelnerio.norlevan.camerax.utils.contextExecutor
import com.pelnerio.norlevan.camerax.utils.toggleIconState
import java.io.File
import org.json.JSONObject
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import videoutils.aspectRatio
import videoutils.dimensionRatio
import videoutils.eventLabel
import org.norlevan.ngn.utils.DateTimeUtils
import org.norlevan.ngn.utils.StringUtil

class VideoFragmentNew : BaseFragment(R.layout.fragment_capture), ScaleGestureDetector.OnScaleGestureListener {

    private var hasLastMedia = false

    override val binding: FragmentCaptureBinding by lazy { FragmentCaptureBinding.inflate(layoutInflater) }
    override val mediaDirectory: String get() = outputDirectory
    override val logTag: String get() = VideoFragmentNew::class.java.simpleName
    override fun onBackRequested() {
        if (isRecording()) {
            stopRecording()
        } else {
            val view = view
            if (view != null && !Navigation.findNavController(view).popBackStack()) {
                finishWithCancel()
            }
        }
    }
    override fun onPermissionsGranted() {
        val vf: PreviewView = binding.previewView
        // Posting waits for the preview to be laid out and attached, so that its display id is
        // available.
        vf.post {
            onViewReady(vf)
        }
    }
    override fun onCameraChosen() {
        toggleCamera()
    }

    override fun onCameraSwitched() {
        unregisterUsbReceiver()
        lifecycleScope.launch {
            navController.navigate(R.id.action_video_to_external_camera, arguments)
        }
    }

    companion object

    data class CameraCapability(
        val camSelector: CameraSelector,
        val qualities: List<Quality>
    )

    enum class UiState {
        IDLE,       // Not recording, all UI controls are active.
        RECORDING,  // Camera is recording, only display Pause/Resume & Stop button.
        FINALIZED,  // Recording just completes, disable all RECORDING UI controls.
        RECOVERY
    }

    private val displayManager: DisplayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    private val recordingStatus = MutableLiveData<String>()
    internal val cameraCapabilities = mutableListOf<CameraCapability>()
    private val outputDirectory : String by lazy { OutputDirectoryInit() }

    private var recording: Recording? = null
    private lateinit var recordingState: VideoRecordEvent
    internal var cameraIndex = 0

    internal var ultraWideIndex = -1

    /** Cleared when the camera changes, so its qualities are read again. */
    internal var qualityInit = false

    internal var videoCapture: VideoCapture<Recorder>? = null
    internal var camera: Camera? = null
    internal var preview: Preview? = null
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * These properties are delegated to observers that take this fragment, so assigning one can
     * have side effects beyond storing the value. Assignments are made with that in mind.
     */
    internal var preferQuality: Quality by SelectedQualityProperty(Quality.FHD, this)
    internal var qualityIndex: Int by QualityIndexProperty(0, this)
    private var audioEnabled: Boolean by MicrophoneObserver(true, this)
    internal var useUltraWideLen: Boolean by UltraWideObserver(false, this)
    internal var isUsingBackCamera: Boolean by BackCameraObserver(true, this)
    private var flashMode: Int  by FlashModeObserver(ImageCapture.FLASH_MODE_OFF, this)
    private var currentZoom: Float  by ZoomRatioObserver(1F, this)
    internal var maxZoom: Float  by MaxZoomObserver(1F, this)
    internal var minZoom: Float  by MinZoomObserver(1F, this)
    private var latestOrientation: Int  by LatestOrientationProperty(0, this)

    private val orientationEventListener by lazy { OrientationListener(this, requireHostActivity()) }
    var baseZoomRatio = 1f
    internal var isZoomBoosted = false
    internal var isScaling = false

    private val mainThreadExecutor: Executor by lazy { ContextCompat.getMainExecutor(requireContext()) }
    private var displayId: Int = -1
    private var isDisplayListenerRegistered = false
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Only rotation changes on the display hosting the preview update the targets.
        // videoCapture may not be bound yet, hence the null check.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            logMessage(" onDisplayChanged: " + displayId + " " +  this@VideoFragmentNew.displayId)
            if (displayId == this@VideoFragmentNew.displayId) {
                logMessage(" Rotation changed: " +  view.display.rotation)
                this@VideoFragmentNew.preview?.setTargetRotation(view.display.rotation)
                videoCapture?.setTargetRotation(view.display.rotation)
            }
            Unit
        } ?: Unit

    }

    private var outputFile: File? = null
    private val captureListener = Consumer<VideoRecordEvent> { event ->
        onRecordEvent(event)
    }

    /**
     * Once the fragment reaches CREATED, this job lists the cameras and their qualities
     * (CameraSetupCoroutine). Both initCameraFragment() and initUIOrientation() await it and then
     * set it to null, so only the first waiter suspends and later calls go straight on.
     */
    private var cameraJob: Deferred<Unit>? = lifecycleScope.async {
        whenCreated {
            logMessage("onViewReady in viewStateJob")
            CameraSetupCoroutine(this@VideoFragmentNew).run()
        }
    }

    private var gridEnabled: Boolean = false
    private var    torchEnabled: Boolean = false
    private val constraintSet = ConstraintSet()
    private  var marginPx = 0

    private var isStopRequested : Boolean = false

    /** Opened by a remote start_recording: the recording starts once the camera is bound. */
    private var autoRecording = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoRecording = savedInstanceState == null && arguments?.getBoolean("auto_recording", false) == true
        if (autoRecording) {
            // The command's sender hears that the recording screen took it, as a check_ready is answered.
            NotificationEngine.getInstance().replyNormalMessage(requireArguments().getString("from"),
                JSONObject(requireArguments().getString("body")))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logMessage(" onConfigurationChanged: "+ requireHostActivity().resources.configuration.orientation)

        initUIOrientation()
        // When there is no active recording, the last-media button is restored, because it is
        // hidden or reused as pause while recording.
        if (recording == null || recordingState is VideoRecordEvent.Finalize) {
                        if (hasLastMedia) {
                            binding.flashAutoButton.setImageResource(R.drawable.ic_no_picture)
                            binding.flashAutoButton.visibility = View.VISIBLE
                        } else {
                            binding.flashAutoButton.visibility = View.GONE
                        }
                        binding.gridGroup.visibility = if (gridEnabled) View.VISIBLE else View.GONE
                    } else {
                        binding.gridGroup.visibility = if (gridEnabled) View.VISIBLE else View.GONE
                    }

    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The new ratio multiplies the pinch scale factor by the current zoom and is
                // clamped to the range 1..maxZoom. For example, a 1.5 pinch at 2x gives 3x, which
                // is capped if maxZoom is below 3. Pinching never goes under 1, even when minZoom
                // is 0.5.
                var zoomRatio = (detector.scaleFactor * currentZoom)
                if (zoomRatio < 1f) zoomRatio = 1f
                else if (zoomRatio > maxZoom) zoomRatio = maxZoom
                // Writing the same value is skipped, so the delegate is not fired again for
                // gestures that do not change the ratio.
                if (zoomRatio != currentZoom) currentZoom = zoomRatio
                return true

    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                isScaling = true
                return true

    }

    override fun onScaleEnd(detector: ScaleGestureDetector): Unit { this.isScaling = false }
    override fun onStart() {
        super.onStart()
        logMessage(" onStart ")

        // The flag guards only this path. initializeUI() and the attach listener also register the
        // same listener.
        if (!isDisplayListenerRegistered) {
                        displayManager.registerDisplayListener(displayListener, null)
                        isDisplayListenerRegistered = true
                    }
        orientationEventListener.enable()
    }

    override fun onStop() {
        super.onStop()
        logMessage(" onStop ")
        orientationEventListener.disable()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        logMessage(" onDestroyView")
        displayManager.unregisterDisplayListener(displayListener)

        // After the view is destroyed, the activity is left locked to sensor landscape in
        // full-screen mode, or left unlocked otherwise.
        if (isFullScreen()) {
            requireHostActivity().requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    requireHostActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            val bundleText = StringUtil.bundleToString(bundle)
            logMessage(bundleText)
        } else {
            Toast.makeText(requireContext(), R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show()
            finishWithCancel()
            return
        }
        // Both keys are read only after the null check above, so requireArguments() cannot throw
        // here.
        val forceLandscape = requireArguments().getBoolean("KEY_FORCE_LANDSCAPE", false)
        setFullScreen(forceLandscape)
        val requestCode = requireArguments().getInt("KEY_REQUEST_CODE", -1)
        this.requestCode = requestCode
        constraintSet.clone(binding.rootLayout)
        marginPx = UiHelper.dpToPx(requireContext(), 8f)
            if (hasPermissions()) {
                initCameraFragment()
                // defaultDisplay is deprecated from API 30. Activity.display is used there, and
                // rotation 0 is assumed when it is null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    latestOrientation = (requireHostActivity().windowManager.defaultDisplay.rotation)
                } else {
                    latestOrientation = (requireHostActivity().display?.rotation ?: 0)
                }
                logMessage(" onViewCreated " + latestOrientation)
                initUIOrientation()
            } else {
                binding.closeButton.setOnClickListener { onBackClick(it) }
            }
    }

    internal suspend fun bindCaptureUsecase() {
        val cameraProvider : ProcessCameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()

        cameraSelector = getCameraSelector(cameraIndex) ?: return
        val quality = preferQuality

        val selector = QualitySelector.from(quality)
        logMessage(" bindCaptureUsecase: " + latestOrientation)
        preview = Preview.Builder()
            .setTargetAspectRatio(quality.aspectRatio(quality))
            .setTargetRotation(latestOrientation)
            .build()
            .also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }
        val recorder = Recorder.Builder()
            .setAspectRatio(quality.aspectRatio(quality))
            .setTargetVideoEncodingBitRate(getTargetBitrate(quality).toInt())
            .setQualitySelector(selector)
            .build()
        val videoCapture = VideoCapture.withOutput(recorder)
        this.videoCapture = videoCapture
        videoCapture.setTargetRotation(latestOrientation)
        try {
            // Must unbind the use-cases before rebinding them.
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(
                viewLifecycleOwner,
                cameraSelector, videoCapture, preview,
            )

            // Torch and zoom are re-applied after every rebind, because a fresh binding starts
            // with the camera's defaults.
            camera!!.cameraControl.enableTorch(torchEnabled)

            camera!!.cameraControl.setZoomRatio(currentZoom)
            // maxZoom is read again on each bind, because it can differ after switching camera or
            // quality.
            maxZoom = camera!!.cameraInfo.zoomState.value!!.maxZoomRatio

            // On the back camera, when an ultra-wide index is known, minZoom is set to 0.5 instead
            // of the reported minimum.
            if (isUsingBackCamera && ultraWideIndex != -1  ) {
                minZoom = 0.5f
            } else {
                minZoom = camera!!.cameraInfo.zoomState.value!!.minZoomRatio
            }
            if (autoRecording) {
                autoRecording = false
                startRecording()
            }

        } catch (exc: Exception) {
            logException(logTag + " Use case binding failed", exc)
            showIdleStateFor("bindToLifecycle failed: $exc")
        }
        // Controls are re-enabled even when binding failed, after the failure path has reset the
        // indexes to their defaults.
        setControlsEnabled(true)

    }

    internal fun findCameraIndex(): Int {
        var index = -1

        // There is no break, so when several capabilities match, the last matching index wins. The
        // result is -1 when none match.
        cameraCapabilities.forEachIndexed { idx, cameraCapability ->
            if (isUsingBackCamera){
                if (cameraCapability.camSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                    index = idx

                }
            } else {
                if (cameraCapability.camSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
                    index = idx
                }
            }
        }
        logMessage(" getCameraIndexNOTUltraWide: " + index)

        return index
    }

    private fun showIdleStateFor(text: String) {
        setControlsEnabled(true)
        updateUI(UiState.IDLE, text)
        // A failed bind falls back to the first camera, the first quality and audio on.
        cameraIndex = 0
        qualityIndex = 0
        audioEnabled = true
    }

    private fun updateUI(status: UiState, text: String) {

        when (status) {
            UiState.IDLE -> {
                binding.captureButton.setImageResource(R.drawable.ic_start)
                binding.cameraButton.visibility = View.VISIBLE
                binding.tvResolution.visibility = View.VISIBLE
                binding.countDownText.visibility = View.GONE
                if (hasLastMedia) {
                    binding.flashAutoButton.setImageResource(R.drawable.ic_no_picture)
                    binding.flashAutoButton.visibility = View.VISIBLE
                } else {
                    binding.flashAutoButton.visibility = View.GONE
                }
            }

            UiState.RECORDING -> {
                binding.captureButton.setImageResource(R.drawable.ic_stop)
                binding.flashAutoButton.setImageResource(R.drawable.ic_pause)
                binding.cameraButton.visibility = View.INVISIBLE
                binding.tvResolution.isEnabled = false
                binding.btnMute.isEnabled = false
                binding.tvResolution.elevation = 0f
                binding.btnMute.elevation = 0f
                binding.captureButton.isEnabled = true
                binding.flashAutoButton.visibility = View.VISIBLE
                binding.countDownText.visibility = View.VISIBLE

            }

            UiState.FINALIZED -> {
                binding.captureButton.setImageResource(R.drawable.ic_start)
                binding.tvResolution.elevation = binding.btnFlash.elevation
                binding.btnMute.elevation = binding.btnFlash.elevation

                if (hasLastMedia) {
                    binding.flashAutoButton.setImageResource(R.drawable.ic_no_picture)
                    binding.flashAutoButton.visibility = View.VISIBLE
                } else {
                    binding.flashAutoButton.visibility = View.GONE
                }
                if (isUsingBackCamera && ultraWideIndex != -1) {
                    binding.zoomHalf.visibility = View.VISIBLE
                }
                binding.countDownText.visibility = View.GONE
                binding.cameraButton.visibility = View.VISIBLE

                setControlsEnabled(true)
            }

            else -> {
                logMessage(logTag + " Error: showUI($status) is not supported")
                return
            }
        }
        binding.countDownText.text = text
    }

    /**
     * Updates the recording UI and the recording status for a recorder event.
     */
    private fun handleRecordEvent(event: VideoRecordEvent) {
        // Status events never replace recordingState, so a periodic Status is labelled with the
        // last lifecycle event (Start, Pause, Resume or Finalize) instead of its own label.
        val state = if (event is VideoRecordEvent.Status) recordingState.eventLabel() else event.eventLabel()
        if (event !is VideoRecordEvent.Status) {
            if (event is VideoRecordEvent.Start) {
                UiHelper.lockOrientation(requireHostActivity())
                binding.countDownText.background =
                    requireHostActivity().resources.getDrawable(R.drawable.bg_app_button_highlight)
                updateUI(UiState.RECORDING, event.eventLabel())
            } else if (event is VideoRecordEvent.Finalize) {
                UiHelper.unlockOrientation(requireHostActivity())
                updateUI(UiState.FINALIZED, event.eventLabel())
            } else if (event is VideoRecordEvent.Pause) {
                binding.countDownText.background =
                    requireHostActivity().resources.getDrawable(R.drawable.bg_panel_gray)
                binding.flashAutoButton.setImageResource(R.drawable.ic_resume)
            } else if (event is VideoRecordEvent.Resume) {
                binding.countDownText.background =
                    requireHostActivity().resources.getDrawable(R.drawable.bg_app_button_highlight)
                binding.flashAutoButton.setImageResource(R.drawable.ic_pause)
            }
        }

        val stats = event.recordingStats
        val size = stats.numBytesRecorded / 1000
        val time = TimeUnit.NANOSECONDS.toSeconds(stats.recordedDurationNanos)
        var text = "$state: recorded ${size}KB, in ${time}second"
        if (event is VideoRecordEvent.Finalize) {
            text = "$text\nFile saved to: ${event.outputResults.outputUri}"
        }
        recordingStatus.value = DateTimeUtils.formatDuration(time)
        Log.i(logTag, "recording event: $text")
    }

    /**
     * start recording procedure
     */
    private fun startRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The file lands in the MediaStore under the relative path from getMediaDirectory().
            // That column exists only from API 29.
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, newVideoFileName())
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, mediaDirectory)
                put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis())
            }
            val mediaStoreOutput = MediaStoreOutputOptions.Builder(
                requireHostActivity().contentResolver,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ).setContentValues(contentValues).build()

            recording = (videoCapture!!.output as Recorder).prepareRecording(
                requireHostActivity(),
                mediaStoreOutput
            ).apply {
                if (audioEnabled) withAudioEnabled()
            }.start(mainThreadExecutor, captureListener)

        } else {
            // Below API 29, the recorder writes straight to a file created in the output
            // directory.
            outputFile = createOutputFile(videoExtension)
            recording = (videoCapture!!.output as Recorder).prepareRecording(
                requireHostActivity(),
                FileOutputOptions.Builder(outputFile!!).build()
            ).apply {
                if (audioEnabled) withAudioEnabled()
            }.start(mainThreadExecutor, captureListener)


        }
        Log.i(logTag, "Recording started")
    }

    /**
     * CaptureEvent listener.
     */
    private fun onRecordEvent(event: VideoRecordEvent) {

        // Only lifecycle events are stored, which is what lets isRecording() and onPauseClick()
        // treat recordingState as Start, Pause, Resume or Finalize. Storing a Status here would
        // hit the IllegalStateException branch in onPauseClick().
        if (event !is VideoRecordEvent.Status) {
            recordingState = event
        }
        handleRecordEvent(event)

        if (event is VideoRecordEvent.Finalize) {

            // isStopRequested is set only by stopRecording(), which is reached from the back
            // action and the close button. Such a stop finishes the screen instead of handing the
            // saved video on. A stop from the capture button leaves the flag false, so the saved
            // file is delivered.
            if (isStopRequested) {
                finishWithCancel()
                return
            }

            val savedUri = event.outputResults.outputUri

            logMessage(logTag + " Video recorded succeeded: $savedUri")
            // Broadcast the media save to the system gallery
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                requireHostActivity().sendBroadcast(
                    Intent(
                        "android.hardware.action.NEW_VIDEO",
                        savedUri
                    )
                )

            // The content branch is taken when the video went through MediaStore (API 29 and up).
            // The file branch is taken for FileOutputOptions on older releases. A URI with any
            // other scheme is logged but not handed on.
            if (savedUri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = false)) {
                lifecycleScope.launch {
                    onContentVideoFileSaved(savedUri, getReadableName(savedUri))
                }

            } else if (savedUri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = false)) {
                lifecycleScope.launch {
                    onFileSaved(savedUri)
                }
            }
        }
    }

    /**
     * to get the video params calculated based on the quality&bitrate
     * @param quality the [Quality] constant from the CameraX library
     * @return the target video encoding bitrate for the quality.
     */
    private fun getTargetBitrate(quality: Quality): Float {
        // Worked example for FHD: 1920 * 1080 * 30 * 0.065 = 4,043,520 bits per second, about 4
        // Mbps. For UHD the result is 3840 * 2160 * 30 * 0.04, about 9.95 Mbps. Any quality that
        // is not UHD, FHD or HD falls back to the 640x480 figures.
        val (w, h, fps) = when {
            quality == Quality.UHD -> Triple(3840, 2160, 30)  // 4K
            quality == Quality.FHD -> Triple(1920, 1080, 30)  // 1080p
            quality == Quality.HD -> Triple(1280, 720, 30)    // 720p
            else -> Triple(640, 480, 30)                      // 480p
        }

        // The coefficient shrinks as resolution grows, so bitrate rises more slowly than the pixel
        // count. For HD this gives 1280 * 720 * 30 * 0.075, about 2.07 Mbps. For the fallback it
        // gives 640 * 480 * 30 * 0.1, about 0.92 Mbps.
        val coefficient = when {
            quality == Quality.UHD -> 0.04f
            quality == Quality.FHD -> 0.065f
            quality == Quality.HD -> 0.075f
            else -> 0.1f
        }

        // The result is a Float and the caller truncates it with toInt(). Even the UHD figure
        // (about 9.95e6) is far below Int.MAX_VALUE, so it cannot overflow.
        return w * h * fps * coefficient
    }

    private fun toggleCamera() = binding.cameraButton.toggleIconState(
        isUsingBackCamera,
        180f,
        R.drawable.btn_switch_camera,
        R.drawable.btn_switch_camera
    ) { newState -> isUsingBackCamera = newState }

    private fun toggleFlash() = binding.btnFlash.toggleIconState(
        flashMode == ImageCapture.FLASH_MODE_ON,
        360f,
        R.drawable.ic_flash_off,
        R.drawable.ic_flash_on
    ) { newState ->
            torchEnabled = newState
            flashMode =
                if (newState) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
            camera?.cameraControl?.enableTorch(newState)
        }

    private fun getCameraSelector(idx: Int): CameraSelector? {
        if (cameraCapabilities.size == 0) {
            Log.i(logTag, "Error: This device does not have any camera, bailing out")
            finishWithCancel()
            return null
        }
        // The modulo wraps any non-negative idx onto the list.
        return (cameraCapabilities[idx % cameraCapabilities.size].camSelector)
    }

    private fun toggleGrid() = binding.btnGrid.toggleIconState(
        gridEnabled,
        180f,
        R.drawable.ic_grid_off,
        R.drawable.ic_grid_on
    ) { newState ->
            gridEnabled = newState
            NotificationEngine.getPreferences()
                .putBoolean("sPrefGridVideo", newState, true)
            binding.gridGroup.visibility = if (newState) View.VISIBLE else View.GONE
        }

    private fun toggleAudio() = run { audioEnabled = !audioEnabled }

    /**
     * This is false before the first event arrives, because recordingState is lateinit. That also
     * means it is false in the gap between start() and the Start event.
     */
    internal fun isRecording() = this::recordingState.isInitialized && recordingState !is VideoRecordEvent.Finalize

    private fun initCameraFragment() {
        if (requireHostActivity().isDestroyed || requireHostActivity().isFinishing) {
            return
        }

        initializeUI()
        this.viewLifecycleOwner.lifecycleScope.launch {
            cameraJob?.await()
            cameraJob = null

            bindCaptureUsecase()
        }

    }

    /**
     * This can run from onViewCreated, onViewReady and configuration changes. The lock serialises
     * the constraint edits, but the launched coroutine runs outside it.
     */
    @Synchronized
    private fun initUIOrientation() {
        logMessage(" initUIOrientation: " + latestOrientation + " " + requireHostActivity().resources.configuration.orientation)

        // Both layout functions edit the same shared constraintSet in place, cloned once from the
        // root layout. Each one must set or clear every constraint that the other one changes.
        if (requireHostActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitLayout()
        } else {
            applyLandscapeLayout()
        }

        viewLifecycleOwner.lifecycleScope.launch {

            cameraJob?.await()
            cameraJob = null

            // This reads capabilities by cameraIndex and qualityIndex after the await. It throws
            // if the index is past the end. It uses the list and indexes as they stand when the
            // coroutine resumes, not when it was launched.
            if (cameraCapabilities.isEmpty()) {
                finishWithCancel()
                return@launch
            }
            val quality = cameraCapabilities[this@VideoFragmentNew.cameraIndex].qualities[qualityIndex]

            with(binding.previewView) {
                val params = layoutParams as ConstraintLayout.LayoutParams
                // The preview's dimension ratio is flipped for portrait, so its box matches the
                // sensor aspect ratio for the chosen quality.
                params.dimensionRatio = quality.dimensionRatio(
                    quality, requireHostActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                layoutParams = params
            }
        }
    }

    private fun applyLandscapeLayout() {
        constraintSet.apply {
            clear(binding.switchExternalCameraButton.id, ConstraintSet.END)
            connect(
                binding.switchExternalCameraButton.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            connect(
                binding.switchExternalCameraButton.id,
                ConstraintSet.START,
                binding.recorderConfigBackground.id,
                ConstraintSet.END
            )

            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.END,
                binding.btnFlash.id,
                ConstraintSet.END
            )
            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )

            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(
                binding.flashOffButton.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.flashOffButton.id,
                ConstraintSet.END,
                binding.tvResolution.id,
                ConstraintSet.END
            )
            connect(
                binding.flashOffButton.id,
                ConstraintSet.START,
                binding.tvResolution.id,
                ConstraintSet.START
            )
            connect(
                binding.flashOffButton.id, ConstraintSet.TOP,
                binding.btnGrid.id, ConstraintSet.BOTTOM
            )
            connect(
                binding.btnGrid.id,
                ConstraintSet.BOTTOM,
                binding.flashOffButton.id,
                ConstraintSet.TOP
            )
            connect(binding.btnGrid.id, ConstraintSet.END,
                binding.tvResolution.id,
                ConstraintSet.END
            )
            connect(binding.btnGrid.id, ConstraintSet.START,
                binding.tvResolution.id,
                ConstraintSet.START
            )
            connect(binding.btnGrid.id, ConstraintSet.TOP,
                binding.tvResolution.id,
                ConstraintSet.BOTTOM
            )

            connect(
                binding.tvResolution.id,
                ConstraintSet.BOTTOM,
                binding.btnGrid.id,
                ConstraintSet.TOP
            )
            connect(
                binding.tvResolution.id,
                ConstraintSet.END,
                binding.btnFlash.id,
                ConstraintSet.END
            )
            connect(
                binding.tvResolution.id,
                ConstraintSet.START,
                binding.btnFlash.id,
                ConstraintSet.START
            )
            connect(
                binding.tvResolution.id,
                ConstraintSet.TOP,
                binding.btnFlash.id,
                ConstraintSet.BOTTOM
            )

            clear(binding.btnFlash.id, ConstraintSet.END)
            connect(
                binding.btnFlash.id,
                ConstraintSet.BOTTOM,
                binding.tvResolution.id,
                ConstraintSet.TOP
            )
            connect(
                binding.btnFlash.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(
                binding.btnFlash.id,
                ConstraintSet.TOP,
                binding.btnMute.id,
                ConstraintSet.BOTTOM
            )

            connect(
                binding.btnMute.id,
                ConstraintSet.BOTTOM,
                binding.btnFlash.id,
                ConstraintSet.TOP
            )
            connect(
                binding.btnMute.id,
                ConstraintSet.END,
                binding.btnFlash.id,
                ConstraintSet.END
            )
            connect(
                binding.btnMute.id,
                ConstraintSet.START,
                binding.btnFlash.id,
                ConstraintSet.START
            )
            connect(
                binding.btnMute.id,
                ConstraintSet.TOP,
                binding.closeButton.id,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.closeButton.id,
                ConstraintSet.BOTTOM,
                binding.btnMute.id,
                ConstraintSet.TOP
            )
            connect(
                binding.closeButton.id,
                ConstraintSet.END,
                binding.btnFlash.id,
                ConstraintSet.END
            )
            connect(
                binding.closeButton.id,
                ConstraintSet.START,
                binding.btnFlash.id,
                ConstraintSet.START
            )
            connect(
                binding.closeButton.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )


            connect(
                binding.timerOptionsLayout.id,
                ConstraintSet.END,
                binding.flashOptionsLayout.id,
                ConstraintSet.START
            )
            connect(
                binding.timerOptionsLayout.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.timerOptionsLayout.id,
                ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            clear(binding.timerOptionsLayout.id, ConstraintSet.START)
            binding.timerOptionsLayout.orientation = (LinearLayout.VERTICAL)


            connect(binding.countDownText.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(binding.countDownText.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(binding.countDownText.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            connect(
                binding.cameraActionBackground.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.cameraActionBackground.id, ConstraintSet.END, ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(
                binding.cameraActionBackground.id,
                ConstraintSet.START,
                binding.flashOptionsLayout.id,
                ConstraintSet.START
            )
            connect(
                binding.cameraActionBackground.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )


            connect(
                binding.cameraButton.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.cameraButton.id,
                ConstraintSet.END,
                binding.flashOptionsLayout.id,
                ConstraintSet.END
            )
            connect(
                binding.cameraButton.id,
                ConstraintSet.START,
                binding.flashOptionsLayout.id,
                ConstraintSet.START
            )
            connect(
                binding.cameraButton.id, ConstraintSet.TOP, binding.flashOptionsLayout.id,
                ConstraintSet.BOTTOM
            )

            connect(
                binding.flashOptionsLayout.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.flashOptionsLayout.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(
                binding.flashOptionsLayout.id,
                ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )

            clear(binding.flashOptionsLayout.id, ConstraintSet.START)

            connect(
                binding.flashAutoButton.id,
                ConstraintSet.BOTTOM,
                binding.flashOptionsLayout.id,
                ConstraintSet.TOP
            )
            connect(
                binding.flashAutoButton.id,
                ConstraintSet.END,
                binding.flashOptionsLayout.id,
                ConstraintSet.END
            )
            connect(
                binding.flashAutoButton.id,
                ConstraintSet.START,
                binding.flashOptionsLayout.id,
                ConstraintSet.START
            )
            connect(
                binding.flashAutoButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )

            applyTo(binding.rootLayout)
        }
    }

    private fun applyPortraitLayout() {
        constraintSet.apply {
            connect(binding.switchExternalCameraButton.id, ConstraintSet.TOP, binding.btnFlash.id, ConstraintSet.BOTTOM)
            connect(
                binding.switchExternalCameraButton.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            clear(binding.switchExternalCameraButton.id, ConstraintSet.START)

            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.BOTTOM,
                binding.btnFlash.id,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            connect(
                binding.recorderConfigBackground.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(
                binding.flashOffButton.id,
                ConstraintSet.BOTTOM,
                binding.btnFlash.id,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.flashOffButton.id,
                ConstraintSet.END,
                binding.btnGrid.id,
                ConstraintSet.START
            )
            connect(binding.flashOffButton.id, ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(binding.flashOffButton.id, ConstraintSet.TOP,
                binding.btnFlash.id,
                ConstraintSet.TOP
            )

            connect(binding.btnGrid.id, ConstraintSet.BOTTOM, binding.btnFlash.id, ConstraintSet.BOTTOM)
            connect(binding.btnGrid.id, ConstraintSet.END, binding.tvResolution.id, ConstraintSet.START)
            connect(binding.btnGrid.id, ConstraintSet.START, binding.flashOffButton.id, ConstraintSet.END)
            connect(binding.btnGrid.id, ConstraintSet.TOP, binding.btnFlash.id, ConstraintSet.TOP)

            connect(binding.tvResolution.id, ConstraintSet.BOTTOM, binding.btnFlash.id, ConstraintSet.BOTTOM)
            connect(binding.tvResolution.id, ConstraintSet.END, binding.btnFlash.id, ConstraintSet.START)
            connect(binding.tvResolution.id, ConstraintSet.START, binding.btnGrid.id, ConstraintSet.END)
            connect(binding.tvResolution.id, ConstraintSet.TOP, binding.btnFlash.id, ConstraintSet.TOP)

            clear(binding.btnFlash.id, ConstraintSet.BOTTOM)
            connect(
                binding.btnFlash.id,
                ConstraintSet.END,
                binding.btnMute.id,
                ConstraintSet.END
            )
            connect(binding.btnFlash.id, ConstraintSet.START, binding.tvResolution.id, ConstraintSet.END)
            connect(binding.btnFlash.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            connect(binding.btnMute.id, ConstraintSet.BOTTOM, binding.btnFlash.id, ConstraintSet.BOTTOM)
            connect(binding.btnMute.id, ConstraintSet.END, binding.closeButton.id, ConstraintSet.START)
            connect(binding.btnMute.id, ConstraintSet.START, binding.btnFlash.id, ConstraintSet.END)
            connect(binding.btnMute.id, ConstraintSet.TOP, binding.btnFlash.id, ConstraintSet.TOP)

            connect(binding.closeButton.id, ConstraintSet.TOP, binding.btnFlash.id, ConstraintSet.TOP)
            connect(binding.closeButton.id, ConstraintSet.BOTTOM, binding.btnFlash.id, ConstraintSet.BOTTOM)
            connect(binding.closeButton.id, ConstraintSet.START, binding.btnMute.id, ConstraintSet.END)
            connect(binding.closeButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            connect(
                binding.timerOptionsLayout.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(
                binding.timerOptionsLayout.id,
                ConstraintSet.BOTTOM,
                binding.flashOptionsLayout.id,
                ConstraintSet.TOP
            )
            connect(
                binding.timerOptionsLayout.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            clear(binding.timerOptionsLayout.id, ConstraintSet.TOP)
            binding.timerOptionsLayout.orientation = (LinearLayout.HORIZONTAL)
            connect(binding.countDownText.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(binding.countDownText.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(binding.countDownText.id, ConstraintSet.TOP, binding.btnFlash.id,ConstraintSet.BOTTOM)

            connect(
                binding.cameraActionBackground.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.cameraActionBackground.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(
                binding.cameraActionBackground.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(binding.cameraActionBackground.id, ConstraintSet.TOP, binding.flashOptionsLayout.id, ConstraintSet.TOP)

            connect(binding.cameraButton.id, ConstraintSet.BOTTOM, binding.flashOptionsLayout.id, ConstraintSet.BOTTOM)
            connect(binding.cameraButton.id, ConstraintSet.END, binding.flashOptionsLayout.id, ConstraintSet.START)
            connect(
                binding.cameraButton.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(binding.cameraButton.id, ConstraintSet.TOP, binding.flashOptionsLayout.id, ConstraintSet.TOP)
            connect(binding.flashOptionsLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(binding.flashOptionsLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(binding.flashOptionsLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            clear(binding.flashOptionsLayout.id, ConstraintSet.TOP)

            connect(
                binding.flashAutoButton.id, ConstraintSet.BOTTOM, binding.flashOptionsLayout.id,
                ConstraintSet.BOTTOM
            )
            connect(
                binding.flashAutoButton.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
            connect(binding.flashAutoButton.id, ConstraintSet.START, binding.flashOptionsLayout.id, ConstraintSet.END)
            connect(binding.flashAutoButton.id, ConstraintSet.TOP, binding.flashOptionsLayout.id, ConstraintSet.TOP)

            applyTo(binding.rootLayout)
        }

    }


    internal fun updateQualityLabel(quality: Quality) {

        with(binding.previewView) {
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = quality.dimensionRatio(
                quality, requireHostActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            layoutParams = params
        }

        // Unknown qualities are shown with the localised "unknown" string.
        binding.tvResolution.text =
                when (quality) {
                    Quality.UHD -> "UHD"
                    Quality.FHD -> "FHD"
                    Quality.HD -> "HD"
                    Quality.SD -> "SD"
                    else -> getString(R.string.unknown)
                }
    }

    private fun setControlsEnabled(enabled: Boolean) {
        arrayOf(binding.cameraButton, binding.captureButton, binding.tvResolution, binding.btnMute)
            .forEach { it.isEnabled = enabled }
        // Camera switching stays disabled with one or no capability. The quality button is
        // disabled when the current camera offers at most one quality. The size check guards the
        // index against an empty or short list.
        if (cameraCapabilities.size <= 1) binding.cameraButton.isEnabled = false
        if ((cameraCapabilities.size > cameraIndex) && cameraCapabilities[cameraIndex].qualities.size <= 1) {
            binding.tvResolution.isEnabled = false
        }
    }

    /** Sets up the listeners and the initial state of the capture controls and the preview. */
    private fun initializeUI() {
        NotificationEngine.getPreferences().let {
            gridEnabled = it.getBoolean("sPrefGridVideo", false)
        }

        // This registers again in addition to onStart() and the attach listener. Unregistering
        // happens on detach and in onDestroyView().
        displayManager.registerDisplayListener(displayListener, null)

        binding.closeButton.setOnClickListener { onRecordClick(it) }
        binding.switchExternalCameraButton.apply {
            setOnClickListener { onSwitchExternalClick(it) }
            visibility = View.GONE
        }
        binding.cameraButton.apply {
            setOnClickListener { onModeClick(it) }
            isEnabled = false
        }
        binding.btnGrid.apply {
            setOnClickListener { onGridClick(it) }
        }
        binding.gridGroup.visibility = if (gridEnabled) View.VISIBLE else View.GONE
        binding.btnFlash.apply {
            setOnClickListener { onFlashClick(it) }
        }
        binding.btnMute.apply {
            setOnClickListener { onAudioClick(it) }
            setVolume(100)
            isMicrophoneOn = true
            visibility = View.GONE
        }
        binding.zoomHalf.apply {
            setOnClickListener { onZoomResetClick(it) }
        }
        binding.zoomOne.apply {
            setOnClickListener { onZoomToggleClick(it) }
        }
        binding.zoomThree.apply {
            setOnClickListener { onZoomInClick(it) }
        }
        binding.zoomMax.apply {
            setOnClickListener { onMaxZoomClick(it) }
        }
        binding.tvResolution.apply {
            setOnClickListener { onQualityClick(it) }
            isEnabled = false
        }
        binding.captureButton.apply {
            setOnClickListener { onCaptureClick(it) }
            isEnabled = false
        }
        binding.flashAutoButton.apply {
            setOnClickListener { onPauseClick(it) }
            if (hasLastMedia) {
                setImageResource(R.drawable.ic_no_picture)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        binding.countDownText.background = requireHostActivity().resources.getDrawable(R.drawable.bg_app_button_highlight)
        recordingStatus.observe(viewLifecycleOwner) { binding.countDownText.text = it }
        recordingStatus.value = "idle"
        focusRing = binding.primaryPanel
        focusMarker = binding.secondaryPanel
        val scaleGestureDetector = ScaleGestureDetector(requireContext(), this)
        val swipeGestures = SwipeGestureDetector().apply {
            setOnSwipe({
                view?.let {
                    Navigation.findNavController(it).navigate(R.id.action_video_to_camera)
                }
            })
        }

        val gestureDetectorCompat = GestureDetector(requireContext(), swipeGestures)
        binding.previewView.apply {

            // Target rotation is synced when the preview attaches, because the display is null
            // before that.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {

                    logMessage(" Rotation onViewAttachedToWindow: " +  view.display.rotation)
                    videoCapture?.setTargetRotation(view.display.rotation)
                    displayManager.registerDisplayListener(displayListener, null)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    displayManager.unregisterDisplayListener(displayListener)
                }
            })
            setOnTouchListener { v, event ->
                onPreviewTouch(scaleGestureDetector, gestureDetectorCompat, this, v, event)
            }
        }


    }

    private suspend fun chooseExternal() {
        unregisterUsbReceiver()
        NavigateToExternalCameraCoroutine(this).run()
    }

    /** The display name MediaStore gives the recorded video. */
    private fun getReadableName(uri: Uri): String {
        requireContext().contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0) ?: ""
        }
        return uri.lastPathSegment ?: ""
    }

    /** A video recorded into MediaStore opens in the preview by its uri. */
    private suspend fun onContentVideoFileSaved(savedUri: Uri, name: String) {
        logMessage(" saved $name")
        SavedUriNavigation(this, savedUri).run()
    }

    /** A video recorded into a file opens in the preview by its path. */
    private suspend fun onFileSaved(savedUri: Uri) {
        FilePathNavigation(this, savedUri).run()
    }

    private fun onRecordClick(it: View) {
        if (!isRecording()) {
            finishWithCancel()
        } else {
            stopRecording()
        }
    }

    private fun stopRecording() {
        isStopRequested = true
        // The flag is set before stop() so that it is already true when the Finalize event arrives
        // on the main executor.
        recording?.stop()
        recording = null
    }

    private fun onSwitchExternalClick(it: View) {
        lifecycleScope.launch {
            chooseExternal()
        }
    }

    private fun onModeClick(view: View) {
        registerUsbReceiver()
        if (isUsbCameraConnected()) {
            showCameraMenu()
        } else {
            toggleCamera()
        }
    }

    private fun onGridClick(view: View) {
        toggleGrid()
    }

    private fun onFlashClick(view: View) {
        toggleFlash()
    }

    private fun onAudioClick(view: View) {
        toggleAudio()
    }

    private fun onZoomResetClick(view: View) {

        // Lens changes are applied only while idle. During a recording, only the zoom ratio
        // changes.
        if (isRecording() == false) {
            useUltraWideLen = true
        }
        currentZoom = 1f
    }

    private fun onZoomToggleClick(view: View) {
        // When not recording, leaving the ultra-wide lens is a lens switch. During a recording,
        // the lens cannot change, so the zoom is only reset to the base ratio.
        if (isUsingBackCamera == true) {
            if (useUltraWideLen == true && isRecording() == false) useUltraWideLen =
                false
            if (useUltraWideLen == true && isRecording() == true) {
                currentZoom = baseZoomRatio
            } else {
                currentZoom = 1f
            }
        } else {
            currentZoom = 1f
        }
    }

    private fun onZoomInClick(view: View) {
        if (isUsingBackCamera == true) {
            if (useUltraWideLen == true && isRecording() == false) useUltraWideLen =
                false
            if (useUltraWideLen == true && isRecording() == true) {
                isZoomBoosted = true
                // While recording with the ultra-wide lens, 3x is measured from baseZoomRatio.
                // Otherwise the target is 3x, capped at maxZoom.
                currentZoom = baseZoomRatio + 3f
            } else {
                currentZoom = if (maxZoom >= 3f) 3f else maxZoom
            }
        } else {
            currentZoom = if (maxZoom >= 3f) 3f else maxZoom
        }
    }

    private fun onMaxZoomClick(view: View) {
        if (isUsingBackCamera == true) {
            if (useUltraWideLen == true && isRecording() == false) useUltraWideLen =
                false
            currentZoom = maxZoom
        } else {
            currentZoom = maxZoom
        }
    }

    private fun onQualityClick(view: View) {
        // Each tap steps down one quality index and wraps from 0 to the last entry. With three
        // qualities the order is 0 → 2 → 1 → 0.
        qualityIndex = qualityIndex - 1
        if (qualityIndex < 0) {
            qualityIndex = cameraCapabilities[cameraIndex].qualities.size - 1
        }
        // Controls stay disabled until bindCaptureUsecase() finishes and turns them back on.
        setControlsEnabled(false)
        viewLifecycleOwner.lifecycleScope.launch {
            preferQuality = cameraCapabilities[cameraIndex].qualities[qualityIndex]
            updateQualityLabel(preferQuality)
            bindCaptureUsecase()
        }
    }

    private fun onCaptureClick(view: View) {

        if (isRecording()) {
            // This stop does not set isStopRequested, so the Finalize handler still passes the
            // saved video on.
            recording?.stop()
            recording = null
            return
        }
        setControlsEnabled(false)
        startRecording()

    }

    private fun onPauseClick(view: View) {

        // Pause and resume are chosen from the last lifecycle event. Any other stored event type
        // throws. Without an active recording, the button acts as the gallery shortcut instead.
        if (recording != null && recordingState !is VideoRecordEvent.Finalize) {
            when (recordingState) {
                is VideoRecordEvent.Start -> {
                    recording?.pause()
                }

                is VideoRecordEvent.Pause -> {
                    recording?.resume()
                }

                is VideoRecordEvent.Resume -> {
                    recording?.pause()
                }

                else -> throw IllegalStateException("recordingState in unknown state")
            }
            return
        }
        UiHelper.showToast("open galerry", 0, false)

    }

    private fun onPreviewTouch(
        scaleGestureDetector: ScaleGestureDetector,
        gestureDetectorCompat: GestureDetector,
        vf: PreviewView, v: View, event: MotionEvent
    ): Boolean {
        scaleGestureDetector.onTouchEvent(event)
        // Tap-to-focus runs only when the swipe detector did not consume the event, or when zoom
        // is disabled, a recording is running, or a pinch is in progress. It fires only on
        // ACTION_DOWN outside a pinch, so a pinch never triggers it.
        if (!isZoomEnabled() || isRecording() || isScaling || !gestureDetectorCompat.onTouchEvent(event)) {
            if (event.action == MotionEvent.ACTION_DOWN && !isScaling) {
                val point = vf.meteringPointFactory.createPoint(event.x, event.y)
                val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(5L, TimeUnit.SECONDS)
                    .build()
                // When there is no bound camera, the touch is reported as unhandled.
                val futureTap = camera?.cameraControl?.startFocusAndMetering(action) ?: return false
                Futures.addCallback(futureTap, TapToFocusCallback(this, event), requireContext().contextExecutor())
            }
            return true
        }
        return false
        }

    private fun onBackClick(view: View) {
        finishWithCancel()
    }

    private fun onViewReady(vf: PreviewView) {
        // A detached preview has no display. In that case initialisation is skipped entirely and
        // the display listener ignores every event, because no real display id is -1.
        displayId = vf.display?.displayId ?: -1
        logMessage(" onPermissionGranted: " + displayId)

        if (displayId != -1) {
            initCameraFragment()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                latestOrientation = (requireHostActivity().windowManager.defaultDisplay.rotation)
            } else {
                latestOrientation = (requireHostActivity().display?.rotation ?: 0)
            }
            logMessage(" onViewCreated " + latestOrientation)
            initUIOrientation()
        }
    }

    class OrientationListener(private val fragment: VideoFragmentNew, activity: Activity) :
        OrientationEventListener(activity) {

        override fun onOrientationChanged(orientation: Int) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN) return
            // Maps device tilt in degrees to a display rotation; for example 90 degrees falls in
            // 45..134 and gives ROTATION_270.
            val newRotation = when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }

            // Only a change of quadrant is logged and stored, so small tilts within a range do
            // nothing.
            if (newRotation == fragment.latestOrientation) {
                return
            }

            fragment.logMessage(" onOrientationChanged: $newRotation")
            fragment.latestOrientation = newRotation
        }
    }
}
