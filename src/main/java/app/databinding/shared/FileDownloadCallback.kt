/*
 * Adapts the download library's completion and error callbacks to a DownloadListener, logging the
 * error details and reporting the failure without a code.
 */
package app.databinding.shared

import listener.DownloadCallback
import com.androidnetworking.error.ANError
import org.norlevan.ngn.utils.AppLog
import app.databinding.shared.FileServiceManager.DownloadListener

class FileDownloadCallback(private val listener: DownloadListener) : DownloadCallback {
    override fun onError(e: ANError?) {
        AppLog.log("FileServiceManager @downloadFile onError ${e?.errorBody} ${e?.errorDetail} ${e?.errorCode}")
        listener.onError()
    }

    override fun onDownloadComplete() {
        AppLog.log("FileServiceManager @downloadFile onDownloadComplete")
        listener.onDownloadComplete()
    }
}
