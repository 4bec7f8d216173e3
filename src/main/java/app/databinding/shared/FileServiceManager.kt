/*
 * Holds the login state for one file server and sends authenticated requests to it. Construction
 * starts an asynchronous login, and its response sets the status code, the access token and an
 * empty cache list. Until that response arrives with status 201 and a token, each request method
 * reports an error at once. File listings are parsed by AllFilesCallback, memo lookups by
 * MemoFilesCallback, and downloads report through FileDownloadCallback.
 */
package app.databinding.shared

import listener.ApiCallback
import com.androidnetworking.error.ANError
import app.net.AppSetup
import app.notification.AppContext
import org.json.JSONObject
import org.norlevan.ngn.utils.AppLog
import java.io.File

class FileServiceManager(internal val server: String, username: String, password: String) {

    internal var cachedFiles: ArrayList<RemoteFileInfo>? = null
    /**
     * Starts at 400 so isAuthorized stays false until a login response arrives.
     */
    private var statusCode = 400
    var accessToken = ""

    init {
        login(username, password)
    }

    private fun login(username: String, password: String) {
        val loginUrl = "$server/auth/login"
        AppLog.log("FileServiceManager do login $loginUrl $username ")

        AppSetup.createQuery(loginUrl)
            .addBodyParameter("username", username)
            .addBodyParameter("password", password)
            .build()
            .getAsJSONObject(object : ApiCallback {
                override fun onError(e: ANError?) {
                    AppLog.log("FileServiceManager @login ${e?.errorDetail} ${e?.errorBody}")
                }

                override fun onResponse(response: JSONObject?) {
                    AppLog.log("FileServiceManager @login $response")
                    response?.let {
                        // The cache list is created for any non-null login response, even one
                        // whose status is not 201.
                        cachedFiles = ArrayList()
                        statusCode = it.optInt("status", 400)
                        accessToken = it.optString("access_token", "")
                    }
                }
            })
    }

    fun downloadFile(info: RemoteFileInfo, listener: DownloadListener) {
        if (!isAuthorized()) {
            listener.onError()
            return
        }
        AppLog.log("FileServiceManager @downloadFile")
        val storageDir = AppContext.storageDir()
        val targetDir = storageDir + "/${info.id}"
        // Both paths are resolved canonically, so an id or name containing ../ that leads outside
        // the storage directory is rejected before any request is made.
        if (!isInsideDir(storageDir + "/", File(targetDir, info.name))) {
            AppLog.log("FileServiceManager @downloadFile rejected target path for ${info.id}")
            listener.onError()
            return
        }
        val downloadUrl = "$server/data/download/${info.id}"
        AppSetup.createParams(downloadUrl, targetDir, info.name)
            .addHeaders("Authorization", "Bearer $accessToken")
            .build()
            .setDownloadProgressListener { bytesDownloaded: Long, totalBytes: Long ->
                listener.onProgress(bytesDownloaded, totalBytes)
            }
            .startDownload(FileDownloadCallback(listener))
    }

    fun getAllFiles(listener: FileListListener) {
        if (!isAuthorized()) {
            // -1 marks the unauthorized case, apart from 0 and the request error codes used by the
            // callbacks.
            listener.onError(-1)
            return
        }
        // The list is emptied before the request so the callback appends only the new listing; a
        // list handed to earlier listeners is emptied too, because it is the same object.
        cachedFiles?.clear()

        val allDataUrl = "$server/data/all"
        AppSetup.createKeyParams(allDataUrl)
            .addHeaders("Authorization", "Bearer $accessToken")
            .build()
            .getAsJSONArray(AllFilesCallback(listener, this))
    }

    fun getFileFromMemoId(memoId: String, listener: FileListListener) {
        if (!isAuthorized()) {
            listener.onError(-1)
            return
        }
        // Unlike getAllFiles, this leaves cachedFiles untouched, because MemoFilesCallback builds
        // its own list.
        val downloadUrl = "$server/data/$memoId"
        AppSetup.createKeyParams(downloadUrl)
            .addHeaders("Authorization", "Bearer $accessToken")
            .build()
            .getAsJSONArray(MemoFilesCallback(listener, this))
    }

    fun isAuthorized(): Boolean = statusCode == 201 && accessToken.isNotEmpty()

    private fun isInsideDir(baseDir: String, target: File): Boolean {
        val basePath = File(baseDir).canonicalPath
        // The trailing separator stops a sibling such as /store2/x from matching a base of /store.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.canonicalPath.startsWith(prefix)
    }

    interface FileListListener {
        fun onFilesLoaded(files: ArrayList<RemoteFileInfo>)
        fun onError(code: Int)
    }

    interface DownloadListener {
        fun onProgress(downloaded: Long, total: Long)
        fun onDownloadComplete()
        fun onError()
    }
}
