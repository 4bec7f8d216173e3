/*
 * Builds the folder path for saved pictures, always ending in a slash. On API 29 and above it is a
 * relative path: Pictures, then the app name, then the current date. Below that it is the
 * AppContext pictures directory.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.os.Build
import android.os.Environment

import app.notification.AppContext

import com.pelnerio.norlevan.NorleVan

import org.norlevan.ngn.utils.AppLog

import java.util.Date

object OutputDirectory : () -> String {

    override fun invoke(): String {
        return if (Build.VERSION.SDK_INT >= 29) {
            "${Environment.DIRECTORY_PICTURES}/${NorleVan.appName}/" +
                    "${AppLog.DATE_FORMAT.format(Date(System.currentTimeMillis()))}/"
        } else
            "${AppContext.picturesDirectory()}/"
    }
}
