/*
 * Describes one file on the server as parsed from its JSON listing, plus a mutable download flag
 * and the URL of the server it came from.
 */
package app.databinding.shared

import org.json.JSONArray

data class RemoteFileInfo(
    val id: String,
    val name: String,
    val path: String,
    val mimeType: String,
    val size: Long,
    val isDeleted: Boolean,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String,
    val editors: JSONArray?,
    val viewers: JSONArray?,
    var isDownloading: Boolean = false,
    val server: String
)
