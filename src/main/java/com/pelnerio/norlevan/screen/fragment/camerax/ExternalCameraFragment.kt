package com.pelnerio.norlevan.screen.fragment.camerax

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import app.binding.ExternalCameraBinding
import com.jiangdg.usbcamera.UVCCameraHelper
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.screen.ui.RecordingIndicator
import com.serenegiant.usb.common.AbstractUVCCameraHandler
import com.zenravo.ZenraVo
import java.io.File
import java.util.Timer
import kotlinx.coroutines.launch

/**
 * The USB (UVC) camera of the camera screen: with "capture" in its arguments it takes a picture, which gets
 * the watermark of the request like the device camera's; otherwise it records, showing the elapsed time.
 * With smart glasses connected, their camera view is shown behind and their recording indicator runs too.
 */
class ExternalCameraFragment : BaseFragment(R.layout.fragment_external_camera) {
    override val binding: ExternalCameraBinding by lazy { ExternalCameraBinding.inflate(layoutInflater) }

    override val logTag: String
        get() = ExternalCameraFragment::class.java.simpleName

    override val mediaDirectory: String by lazy { outputDirectoryPath() }

    internal var isPreviewFailed = false
    internal var retryCount = 0
    private var recording = false
    private var recordingTimer: Timer? = null
    private var previewFrameSink: RecordingIndicator? = null

    /** Gives the USB camera helper the view that shows the camera's frames. */
    internal val viewListener = object : UVCCameraHelper.g_2 {
        override fun a(): View = binding.externalCameraView

        override fun b(): View = binding.externalCameraView
    }

    private val captureListener = object : AbstractUVCCameraHandler.OnCaptureListener {
        override fun onCaptureResult(path: String) {
            lifecycleScope.launch { applyWatermark(File(path)) }
        }

        override fun onCaptureFailed(errorCode: Int, message: String) {
            lifecycleScope.launch { showStatus(message) }
        }
    }

    /** The USB camera's own events: its frame size once open, frames it could not decode, and its closing. */
    private val cameraEvents = object : AbstractUVCCameraHandler.OnUVCCameraEventListener {
        override fun onOpening(width: Int, height: Int) {}

        override fun onOpened(width: Int, height: Int) {
            lifecycleScope.launch { onUsbOpened(width, height) }
        }

        override fun onClosed(reason: Int) {}
    }

    private val previewResults = object : AbstractUVCCameraHandler.OnPreViewResultListener {
        override fun onPreviewResult(yuv: ByteArray, width: Int, height: Int) {}

        override fun onPreviewResultOnSecondScreen(yuv: ByteArray, width: Int, height: Int) {}

        override fun onImagePreviewResult(bitmap: Bitmap, temperature: Double, shouldRotate: Boolean) {}

        override fun onImagePreviewResult(yuv: ByteArray, width: Int, height: Int, temperature: Double) {}

        override fun onPreviewFrameDecodeFail(count: Int) {
            lifecycleScope.launch { onPreviewFrameDecodeFail() }
        }
    }

    private val cameraStates = object : AbstractUVCCameraHandler.CameraCallback {
        override fun onOpen() {}

        override fun onClose() {
            lifecycleScope.launch { usbCameraHelper?.let { onUsbClose(it) } }
        }

        override fun onStartPreview() {}

        override fun onStopPreview() {}

        override fun onStartRecording() {}

        override fun onStopRecording() {}

        override fun onError(e: Exception) {
            logDebug("USB camera error: ${e.message}")
        }
    }

    private val isCapture: Boolean
        get() = arguments?.getBoolean("capture", false) ?: false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requestCode = arguments?.getInt("KEY_REQUEST_CODE", -1)
        watermarkText = arguments?.getString("watermarktype")
        binding.tvTitle.setText(if (isCapture) R.string.text_camera else R.string.external_camera_record)
        binding.btnStartStop.setText(if (isCapture) R.string.external_camera_capture else R.string.external_camera_start)
        binding.btnBack.setOnClickListener { onBackRequested() }
        binding.btnSwitchInternalCamera.setOnClickListener { backToDeviceCamera() }
        binding.btnStartStop.setOnClickListener { onStartStopClick() }
    }

    override fun onPermissionsGranted() {
        registerUsbReceiver()
        if (isSelvoVelConnected()) {
            previewFrameSink = RecordingIndicator(requireActivity())
            showSelvoVelCameraView()
        }
        val helper = usbCameraHelper
        helper?.u0(cameraEvents)
        helper?.t0(previewResults)
        helper?.v0(cameraStates)
        if (helper != null && isUsbCameraConnected()) {
            isPreviewFailed = !helper.m0(helper.F())
        }
        updateStatus()
    }

    private fun updateStatus() {
        val open = usbCameraHelper?.W() == true
        showStatus(getString(if (open) R.string.external_camera_ready else R.string.external_camera_none))
        binding.btnStartStop.isEnabled = open
    }

    private fun showStatus(text: String) {
        binding.tvStatus.text = text
        logDebug(text)
    }

    private fun onStartStopClick() {
        val helper = usbCameraHelper ?: return
        if (!helper.W()) {
            updateStatus()
            return
        }
        if (isCapture) {
            helper.o(createOutputFile(photoExtension).absolutePath, captureListener)
        } else if (recording) {
            stopRecording()
        } else {
            startRecording()
        }
    }

    private fun startRecording() {
        recording = true
        binding.btnStartStop.setText(R.string.external_camera_stop)
        showBottomActionsFromFragment(0)
        recordingTimer = Timer().also { it.scheduleAtFixedRate(ShowBottomActionsTask(this), 1000, 1000) }
        previewFrameSink?.startTimer()
    }

    internal fun stopRecording() {
        if (!recording) {
            return
        }
        recording = false
        recordingTimer?.cancel()
        recordingTimer = null
        binding.btnStartStop.setText(R.string.external_camera_start)
        onStopRecording()
    }

    /** 0 while recording: the preview's actions hide; 1 when stopped: they show again. */
    internal fun showBottomActionsFromFragment(state: Int) {
        binding.groupPreviewActions.visibility = if (state == 0) View.GONE else View.VISIBLE
    }

    internal fun isSelvoVelConnected(): Boolean = ZenraVo.isConnected()

    internal fun getPreviewFrameSink(): RecordingIndicator? = previewFrameSink

    internal fun getCameraPreviewView(): View? = binding.cameraView

    internal fun logDebug(msg: String) = logMessage(msg)

    override fun onPhotoSaved(picPath: String) {
        finishWithResult(picPath)
    }

    override fun onWatermarkPhotoSaved(picPath: String) {
        if (picPath.isEmpty()) finishWithCancel() else finishWithResult(picPath)
    }

    private fun backToDeviceCamera() {
        stopRecording()
        if (!Navigation.findNavController(requireView()).popBackStack()) {
            finishWithCancel()
        }
    }

    override fun onBackRequested() {
        stopRecording()
        finishWithCancel()
    }

    override fun onDestroyView() {
        stopRecording()
        unregisterUsbReceiver()
        super.onDestroyView()
    }
}
