/*
 * Puts the picture path into the fragment's arguments, then navigates to the preview with them.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import com.pelnerio.facepro.R

fun navigateToPreview(fragment: CameraFragment, picPath: String?) {
    fragment.requireArguments().putString("filePath", picPath)
    fragment.navController.navigate(R.id.action_camera_to_preview, fragment.arguments)
}
