/*
 * Shows a captured or chosen file so the user can accept it or go back, driven entirely by the
 * navigation arguments read in onViewCreated. The request code, file path, content uri and
 * view-only flag come from those arguments, and the path is taken from the uri when it is missing.
 * The file category then decides between video playback in showVideo and an image loaded into the
 * image viewer. Accept hands the path back to the host activity as RESULT_OK and finishes it,
 * while retake pops the navigation stack or cancels; view-only mode hides both buttons.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import app.binding.PreviewBinding
import com.pelnerio.facepro.R
import app.filebrowser.query.FileQueries
import image.glide2.ImageLoader
import java.io.File
import kotlinx.coroutines.launch
import media.MediaAdapter
import org.norlevan.ngn.utils.StringUtil
import app.util.getPathFromUri

class PreviewFragment : BaseFragment(R.layout.fragment_preview) {

    /**
     * On a successful completion the uri opens in an external viewer as mp4; on dismiss the
     * fragment goes back only when the result is true, but the uri's content is deleted in both
     * cases.
     */
    private val mediaAdapter: MediaAdapter = MediaAdapter(onCompleted = { result, uri ->
        if (result) {
            val view = Intent(Intent.ACTION_VIEW, uri)
            view.setDataAndType(uri, "video/mp4")
            startActivity(view)
        }
    }, onDismiss = { result, uri ->
        if (result) {
            onBackRequested()
        }
        requireContext().applicationContext.contentResolver.delete(uri, null, null)
    })

    override val logTag: String get() = PreviewFragment::class.java.simpleName

    override val mediaDirectory: String get() = "none"

    override val binding: PreviewBinding get() = bindingLazy.value

    /**
     * Inflated once, on first access to binding, using the fragment's layoutInflater.
     */
    private val bindingLazy: Lazy<PreviewBinding> = lazy {
        PreviewBinding.inflate(layoutInflater)
    }
    private var viewOnly = false
    private var filePath: String? = null
    private var _uri: Uri? = null

    /**
     * Does nothing when the view is gone; when the back stack has nothing to pop, the host
     * activity is finished as cancelled instead.
     */
    override fun onBackRequested() {
        view?.let { fragmentView ->
            if (!Navigation.findNavController(fragmentView).popBackStack()) {
                finishWithCancel()
            }
        }
    }

    /**
     * The single path is wrapped in a list under "camera_results", and the request code is echoed
     * back so the caller can match the result to its request.
     */
    override fun onWatermarkPhotoSaved(picPath: String) {
        val returnObjects = ArrayList<String>()
        returnObjects.add(picPath)
        val rc = requestCode
        logMessage("returnObjects $returnObjects $rc")
        val resultIntent = Intent()
        resultIntent.putExtra("KEY_REQUEST_CODE", requestCode)
        resultIntent.putStringArrayListExtra("camera_results", returnObjects)
        requireHostActivity().setResult(Activity.RESULT_OK, resultIntent)
        requireHostActivity().finish()
    }

    private fun onSaveClicked(path: String?, view: View) {
        // Relies on path being non-null, which onViewCreated ensures before it wires this handler
        // to the accept button.
        onWatermarkPhotoSaved(path!!)
    }

    private fun onCancelClicked(view: View) {
        onBackRequested()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            val bundleToString = StringUtil.bundleToString(bundle)
            logMessage(bundleToString)
        }
        if (bundle == null) {
            Toast.makeText(
                requireContext(),
                R.string.multimedia_process_can_not_get_file_path,
                Toast.LENGTH_SHORT
            ).show()
            finishWithCancel()
            return
        }
        requestCode = requireArguments().getInt("KEY_REQUEST_CODE", -1)
        // A missing key yields an empty string rather than null, so the empty check below covers
        // both cases.
        filePath = requireArguments().getString("filePath", "")
        val string: String = requireArguments().getString("argsUri", "")
        viewOnly = requireArguments().getBoolean("viewonly", false)
        _uri = Uri.parse(string)
        val isPermissionGranted = hasPermissions()
        if (isPermissionGranted) {
            var path: String? = filePath
            logMessage(
                "onViewCreated: viewOnly ? $viewOnly" +
                        " - filePath = $filePath" +
                        " - _uri = $string" +
                        " - path = $filePath"
            )
            // Falls back to resolving a path from the argument uri when no file path was passed.
            if (path.isNullOrEmpty()) {
                val uri = _uri
                path = if (uri == null) {
                    null
                } else {
                    uri.getPathFromUri(requireHostActivity())
                }
            }
            // Still empty after the fallback means there is nothing to show, so the screen toasts
            // and cancels.
            if (path.isNullOrEmpty()) {
                Toast.makeText(
                    requireContext(),
                    R.string.multimedia_process_can_not_get_file_path,
                    Toast.LENGTH_SHORT
                ).show()
                finishWithCancel()
                return
            }
            val file = File(path)
            // 1: video, 3: image, 5: unsupported; other types show nothing
            when (FileQueries.getFileCategory(file)) {
                1 -> {
                    // On Android 10 and above the argument uri is played directly; on older
                    // versions the path is scanned first and the uri returned by the scanner is
                    // played instead.
                    if (!TextUtils.isEmpty(_uri.toString()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        showVideo(_paramUriVideo = _uri)
                    } else {
                        MediaScannerConnection.scanFile(
                            context,
                            arrayOf(path),
                            null
                        ) { _, uri ->
                            lifecycleScope.launch {
                                showVideo(uri)
                            }
                        }
                    }
                }
                3 -> {
                    val frgImageView = binding.imageViewer
                    val imageLoader = ImageLoader.createGlideForView(frgImageView)
                    imageLoader.load(file).into(frgImageView)
                    frgImageView.isVisible = true
                }

                5 -> {
                    Toast.makeText(context, "File not supported", Toast.LENGTH_LONG).show()
                    finishWithCancel()
                    return
                }
            }
            // The accept button is only wired after a displayable path was found and permissions
            // were granted; retake below is wired either way.
            with(binding.btnAccept) {
                setOnClickListener {
                    onSaveClicked(path, it)
                }
                isVisible = !viewOnly
            }
        }

        with(binding.btnRetake) {
            setOnClickListener {
                onCancelClicked(it)
            }
            isVisible = !viewOnly
        }
    }

    /**
     * Returns without showing anything if the uri is null or no path can be resolved from it, so
     * the video group stays hidden in those cases.
     */
    private fun showVideo(_paramUriVideo: Uri?) {
        if (_paramUriVideo == null) {
            logMessage("showVideo: uri NULL")
        } else {
            logMessage("showVideo: $_paramUriVideo")
            val fileSize = getFileSize(_paramUriVideo)
            val getPathFromUri = _paramUriVideo.getPathFromUri(requireHostActivity())
            if (getPathFromUri == null) {
                return
            }
            Log.i(logTag, "FileSize: " + fileSize + "\n " + getPathFromUri)
            val controller = MediaController(requireContext())
            binding.vgVideo.isVisible = true
            val view = binding.videoViewer
            view.setVideoURI(_paramUriVideo)
            view.setMediaController(controller)
            view.requestFocus()
            view.start()
            // A timeout of zero keeps the controller visible until it is hidden explicitly.
            controller.show(0)
        }
    }

}
