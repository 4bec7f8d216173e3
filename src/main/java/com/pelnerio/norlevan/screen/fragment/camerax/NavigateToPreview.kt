/*
 * Puts the file path into the fragment's own arguments under "filePath" and navigates to the
 * preview destination with that same bundle.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import com.pelnerio.facepro.R

internal fun navigateToPreview(fragment: CameraFragment, path: String) {

    (fragment.arguments!!).putString("filePath", path)
    fragment.navController.navigate(
        R.id.action_camera_to_preview,
        fragment.arguments
    )
}
