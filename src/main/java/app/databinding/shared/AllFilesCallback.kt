/*
 * Parses the JSON array returned for the full file listing into RemoteFileInfo entries. They are
 * appended to the manager's shared cachedFiles list, and that same list is passed to the listener.
 * Request errors reach the listener as their error code, or 0 when there is none.
 */
package app.databinding.shared

import callbacks.JsonArrayListener
import com.androidnetworking.error.ANError
import org.json.JSONArray
import org.norlevan.ngn.utils.AppLog
import app.databinding.shared.FileServiceManager.FileListListener

class AllFilesCallback(
    private val listener: FileListListener,
    private val manager: FileServiceManager
) : JsonArrayListener {
    override fun onError(e: ANError?) {
        AppLog.log("FileServiceManager @getAllFiles ${e?.errorBody}")
        // A null error or a missing code is reported as 0, the same code used when the response
        // itself is null.
        listener.onError(e?.errorCode ?: 0)
    }

    override fun onResponse(response: JSONArray?) {
        AppLog.log("FileServiceManager @getAllFiles $response")
        response?.let {
            for (i in 0 until it.length()) {
                val data = it.optJSONObject(i)

                // Results are only collected once a login has created the list. Without it, the
                // listener gets an error.
                if (manager.cachedFiles != null) {
                    val fileId = data.optString("_id")
                    val fileName = data.optString("name")
                    val filePath = data.optString("path")
                    val mimeType = data.optString("mimeType")
                    // Fields missing from an element fall back to empty strings, size 0 and
                    // isDeleted false, so an incomplete element is still added.
                    val fileSize = data.optLong("size", 0)
                    val isDeleted = data.optBoolean("isDeleted", false)
                    val createdBy = data.optString("createdBy")
                    val createdAt = data.optString("createdAt")
                    val updatedAt = data.optString("updatedAt")
                    val editors = data.optJSONArray("editors")
                    val viewers = data.optJSONArray("viewers")
                    // Each entry starts with isDownloading false and records the manager's server
                    // URL.
                    manager.cachedFiles?.add(
                        RemoteFileInfo(
                            fileId,
                            fileName,
                            filePath,
                            mimeType,
                            fileSize,
                            isDeleted,
                            createdBy,
                            createdAt,
                            updatedAt,
                            editors,
                            viewers,
                            false,
                            manager.server
                        )
                    )
                }
            }

            // The listener receives the manager's own list, not a copy, so the next getAllFiles
            // call empties it in place.
            manager.cachedFiles?.let { files -> listener.onFilesLoaded(files) } ?: listener.onError(0)
        } ?: listener.onError(0)
    }
}
