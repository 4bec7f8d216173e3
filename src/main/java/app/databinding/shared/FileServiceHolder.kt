package app.databinding.shared

import app.notification.AppContext

object FileServiceHolder {
    /**
     * The empty server and credentials still start a login request, built from the relative URL
     * "/auth/login".
     */
    @JvmField
    var instance = FileServiceManager("", "", "")

    // Local path where downloadFile stores the file.
    fun RemoteFileInfo.localPathOf(): String {
        // Builds the same directory and name that downloadFile passes to the download, so the two
        // must change together.
        return "${AppContext.storageDir()}/$id/$name"
    }
}
