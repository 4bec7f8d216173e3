package media

import android.net.Uri

/**
 * Carries what to do with a recorded media item: onCompleted when it has been shown, onDismiss
 * when it is closed, each with whether the user accepted it and the item's uri.
 */
class MediaAdapter(
    val onCompleted: (Boolean, Uri) -> Unit,
    val onDismiss: (Boolean, Uri) -> Unit
)
