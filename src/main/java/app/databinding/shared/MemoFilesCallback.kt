/*
 * Parses the JSON array returned for one memo's files into a fresh list of RemoteFileInfo entries
 * and hands it to the listener, leaving the manager's cached list untouched. Request errors pass
 * on their error code, or 0 when none is available, and a null response is also reported as 0.
 */
package app.databinding.shared

import callbacks.JsonArrayListener
import com.androidnetworking.error.ANError
import org.json.JSONArray
import org.norlevan.ngn.utils.AppLog
import app.databinding.shared.FileServiceManager.FileListListener

class MemoFilesCallback(
    private val listener: FileListListener,
    private val manager: FileServiceManager
) : JsonArrayListener {
    override fun onError(e: ANError?) {
        AppLog.log("FileServiceManager @getFileFromMemoId ${e?.errorBody}")
        listener.onError(e?.errorCode ?: 0)
    }

    override fun onResponse(response: JSONArray?) {
        AppLog.log("FileServiceManager @getFileFromMemoId $response")

        response?.let {
            // A new list is made for each response, so the results of separate memo lookups never
            // share state.
            val files = arrayListOf<RemoteFileInfo>()

            for (i in 0 until it.length()) {
                val data = it.optJSONObject(i)
                val fileId = data.optString("_id")
                val fileName = data.optString("name")
                val filePath = data.optString("path")
                val mimeType = data.optString("mimeType")
                val fileSize = data.optLong("size", 0)
                val isDeleted = data.optBoolean("isDeleted", false)
                val createdBy = data.optString("createdBy")
                val createdAt = data.optString("createdAt")
                val updatedAt = data.optString("updatedAt")
                val editors = data.optJSONArray("editors")
                val viewers = data.optJSONArray("viewers")
                // Fields missing from an element fall back to empty strings, size 0 and isDeleted
                // false; isDownloading starts false and server comes from the manager.
                files.add(
                    RemoteFileInfo(
                        fileId, fileName, filePath, mimeType,
                        fileSize, isDeleted, createdBy, createdAt,
                        updatedAt, editors, viewers, false,
                        manager.server
                    )
                )
            }
            listener.onFilesLoaded(files)
        } ?: listener.onError(0)
    }
}
