/*
 * A singleton function object that returns the folder path, ending in a slash, for saved videos,
 * choosing the form by Android version.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.os.Build
import android.os.Environment

import com.pelnerio.norlevan.NorleVan

import org.norlevan.ngn.utils.AppLog

import app.notification.AppContext

import java.util.Date

object OutputDirectoryLambda  : () -> String {
    /** Movies/<app name>/<date>/ on API 29 and later, otherwise the legacy output path */
    override fun invoke(): String {
        // On API 29 and later the path starts from the Movies directory name rather than an
        // absolute path, and its date part comes from the current time on every call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Environment.DIRECTORY_MOVIES + "/" + NorleVan.getAppName() + "/" +
                    AppLog.folderDateFormat.format(
                        Date(
                            System.currentTimeMillis()
                        )) + "/"
        else AppContext.getMoviesPath() + "/"
    }
}
