/*
 * Picks the video output directory path, always ending in a slash.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.os.Build
import android.os.Environment
import com.pelnerio.norlevan.NorleVan
import app.notification.AppContext
import org.norlevan.ngn.utils.AppLog
import java.util.Date

internal fun outputDirectoryPath(): String {
    // From Q on: Movies/app name/current date formatted by AppLog.dateFormat; before Q,
    // AppContext's movies path.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Environment.DIRECTORY_MOVIES + "/" + NorleVan.getAppName() + "/" + AppLog.dateFormat.format(
        Date(System.currentTimeMillis()),
    ) + "/"
    else AppContext.getMoviesPath() + "/"
}
