/*
 * Small extension helpers for Android plumbing. One resolves a content Uri to a file path through
 * MediaStore. Two register context broadcast receivers, passing a flags argument only on API 33
 * (TIRAMISU) and later. The last sorts an SMS history list in place, putting system notifications
 * before other events and larger start times before smaller ones.
 */
@file:JvmName("AndroidUtils")

package app.util

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.util.Comparator
import org.norlevan.ngn.model.NgnHistorySMSEvent

/**
 * Queries the DATA column for this Uri and returns the first row's value. When the query yields no
 * cursor, or a RuntimeException is thrown, the Uri's own string form is returned instead. The
 * finally block closes the cursor on every path.
 */
fun Uri.getPathFromUri(context: Context): String {
    var cursor: Cursor? = null
    return try {
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
        cursor = context.contentResolver.query(this, projection, null, null, null)
        cursor?.let {
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(columnIndex)
        } ?: this@getPathFromUri.toString()
    } catch (e: RuntimeException) {
        e.printStackTrace()
        this@getPathFromUri.toString()
    } finally {
        cursor?.close()
    }
}
//only for context-registered broadcast receivers
@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.registerExportedReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
    // The three-argument overload with an exported flag exists only from TIRAMISU, so older
    // versions use the two-argument form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
        registerReceiver(receiver, filter)
    }
}

//only for context-registered broadcast receivers
fun Context.registerNotExportedReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
    // Same version split as registerExportedReceiver, but passes the flag value 4 on TIRAMISU and
    // later.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, 4)
    } else {
        registerReceiver(receiver, filter)
    }
}

fun ArrayList<NgnHistorySMSEvent>.sortHistoryEvents() = this.sortWith(object : Comparator<NgnHistorySMSEvent> {
    //system notifications first, then most recent first
    override fun compare(o1: NgnHistorySMSEvent, o2: NgnHistorySMSEvent): Int = compareHistoryEvents(o1, o2)

    // The order is inverted so the larger value sorts first: compareStartTimes(200, 100) gives -1,
    // and equal values give 0.
    private fun compareStartTimes(first: Long, second: Long): Int {
        return if (first > second) {
            -1
        } else {
            if (first == second) 0 else 1
        }
    }

    private fun compareHistoryEvents(o1: NgnHistorySMSEvent, o2: NgnHistorySMSEvent): Int {
        return if (o1.isSystemNotification && !o2.isSystemNotification) {
            -1
        } else if (!o1.isSystemNotification && o2.isSystemNotification) {
            1
        } else {
            compareStartTimes(o1.startTime, o2.startTime)
        }
    }
})
