/*
 * Checks a server for a newer build of the app, shows the user what changed, downloads the APK,
 * verifies its signing certificates and hands it to the system installer. The single instance
 * comes from getInstance, which attaches the activity, coroutine scope, notification manager and
 * channel, so it has to run before any other call. Control runs checkUpdate, queryUpdateInfo,
 * showUpdateDialog, handleUpdateClick, requestPermissionThenDownload, startDownload, downloadFile,
 * and then the download callbacks, which open the installer or post a notification. Progress
 * appears either in a ProgressDialog or in an ongoing notification, chosen once by
 * useProgressDialog. Mutable fields such as downloading, needsInstall, apkFileName and downloadUrl
 * carry state between these steps and the network receiver.
 */
package com.pelnerio.norlevan.service

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.NotificationReceiver
import com.pelnerio.norlevan.screen.BaseScreen

import listener.DownloadCallback

import org.norlevan.ngn.NgnProject
import org.norlevan.ngn.utils.AppLog

import app.util.UiHelper
import app.util.AppLogger
import app.notification.AppContext
import app.notification.NotificationEngine
import app.notification.SessionManager
import app.meeting.api.MeetingApi
import app.net.AppSetup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale

import kotlin.math.pow

/**
 * The constructor is private, so an instance exists only through the companion's getInstance,
 * which creates one when needed and reattaches it to the given activity.
 */
class Updater private constructor() {
    private val packageName = AppContext.getContext().packageName
    private val currentVersionName = "4.7.52"
    private var downloadUrl: String = ""
    private var apkFileName: String = ""
    private val downloadDir = AppContext.getDataDir().absolutePath
    /**
     * Highest combined version code found among APKs already in downloadDir; scanDownloadedApks
     * resets it to -1 before each scan.
     */
    private var bestDownloadedVersion: Long = 0

    /**
     * Combined server version code; -1 until a check succeeds and 0 after a check that finds no
     * update.
     */
    private var latestVersionCode: Long = -1
    private var newVersionName: String? = null
    private var releaseNotes: String? = null
    private var fileSizeText: String? = null
    private var downloading = false
    /**
     * Set true when a verified APK has finished downloading, cleared when verification fails;
     * installApk keeps it true only while installs from unknown sources are off.
     */
    private var needsInstall = false
    @JvmField
    var laterChosen: Boolean = false // true once the user has answered the update dialog
    private var updateAvailable = false

    private var dialogVisible = false
    /**
     * Set by checkUpdate; decides whether outcomes are shown as dialogs or are left silent or
     * shown as a toast.
     */
    private var showResultDialog = true

    private var activityRef: WeakReference<Activity>? = null
    private var scope: CoroutineScope? = null

    private val resources = AppContext.getContext().resources
    private var listener: UpdateListener? = null

    /**
     * Fixed once per instance: true shows download progress in a modal ProgressDialog, false uses
     * the notification with the fixed id.
     */
    private val useProgressDialog: Boolean = NgnProject.isSgBuild
    private var progressDialog: ProgressDialog? = null
    private var updateDialog: Dialog? = null
    /**
     * After a scan, holds the older APKs of this package found on disk; the newest one is removed
     * from the list.
     */
    private val downloadedApks = LinkedList<File>()
    private var notificationManager: NotificationManager? = null

    // API 26- (Android 8.0-) 的旧版API
    private var compatBuilder: NotificationCompat.Builder? = null

    // API 26+ (Android 8.0+) 的新版API
    private var notificationBuilder: Notification.Builder? = null

    /**
     * Last percentage shown; updateNotificationProgress compares against it so an unchanged value
     * is not posted again.
     */
    private var progressPercent = 0

    /**
     * The channel id is derived from the package name so it stays unique to this app; it is only
     * registered on API 26 and above.
     */
    private val channelId = AppContext.getContext().packageName + "_updater"
    private val channelName = AppContext.getContext().getString(R.string.notification_channel_update_app_progress)

    private fun requestPermissionThenDownload() {
        // Counted as an answer to the dialog even before permission is granted.
        laterChosen = true

        when (val act = activity) {
            is BaseScreen -> {
                // The download starts only when requirePermissionOnUi returns true; when it
                // returns false, or when the activity is not a BaseScreen, nothing starts here.
                if (act.requirePermissionOnUi(12, null, null)) {
                    startDownload()
                }
            }
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            // Low importance with no sound keeps the frequent progress updates quiet.
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.enableVibration(true)
            channel.setSound(null, null)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Runs the request on the IO dispatcher and returns whatever the callbacks have written to
     * succeeded by the time startDownload returns; a thrown exception resets progress and the
     * downloading flag and gives false.
     */
    private suspend fun downloadFile(): Boolean = withContext(Dispatchers.IO) {
        var succeeded = false
        try {
            AppSetup.createParams(downloadUrl, downloadDir, apkFileName)
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener { bytesDownloaded, totalBytes ->
                    val p = (bytesDownloaded.toFloat() / totalBytes * 100).toInt()
                    // Progress arrives off the main thread, so UI updates are sent to Main through
                    // the attached scope; if no scope is attached, the update is dropped.
                    scope?.launch(Dispatchers.Main) {
                        updateNotificationProgress(p)
                    }
                }
                .startDownload(object : DownloadCallback {
                    // Also reached with null from onDownloadComplete when verification fails;
                    // dialog mode shows a toast naming the file, notification mode marks the
                    // notification as failed.
                    override fun onError(anError: ANError?) {
                        succeeded = false
                        downloading = false
                        if (useProgressDialog) {
                            try {
                                progressDialog!!.dismiss()
                            } catch (_: Exception) {
                            }
                            UiHelper.showToast(activity, resources.getString(R.string.download_file_x_fail, apkFileName), Toast.LENGTH_LONG)
                        } else {
                            showDownloadFailed()
                        }
                    }

                    override fun onDownloadComplete() {
                        val downloadedApk = File("${downloadDir}/$apkFileName")
                        // An APK whose package or signing certificates differ from the installed
                        // app is deleted and handled as a failed download, so it never reaches the
                        // installer.
                        if (!isSignedLikeThisApp(downloadedApk)) {
                            downloadedApk.delete()
                            needsInstall = false
                            onError(null)
                            return
                        }

                        succeeded = true
                        downloading = false
                        needsInstall = true

                        if (useProgressDialog)
                            try {
                                progressDialog!!.dismiss()
                            } catch (_: Exception) {
                            }

                        // Three outcomes: an active session opens the APK itself; dialog mode
                        // launches the installer at once; otherwise a tappable "download
                        // completed" notification is posted.
                        if (SessionManager.getInstance().isActive) {
                            val filePath = "${downloadDir}/$apkFileName"
                            SessionManager.getInstance().openDownloadedAppApk(filePath)

                            if (!useProgressDialog)
                                // In notification mode the progress notification is removed
                                // because the session takes over the install.
                                notificationManager?.cancel(19833905)
                        } else if (useProgressDialog) {
                            // Create intent to open the downloaded file
                            val filePath = "${downloadDir}/$apkFileName"
                            val installIntent = UiHelper.createOpenFileIntent(AppContext.getContext(), File(filePath))
                            val act = activityRef?.get()
                            AppLog.log("Downloaded new version but app is not in foreground: OK ? ${(act != null)}, and ${act != null && !NotificationEngine.isActivityFinished(act)}")
                            // The live activity is used when it still exists; otherwise the
                            // application context starts the intent.
                            if (act != null && !NotificationEngine.isActivityFinished(act)) {
                                act.startActivity(installIntent)
                            } else {
                                AppContext.getContext().startActivity(installIntent)
                            }
                        } else {
                            // Create intent for notification tap
                            val intent = Intent(AppContext.getContext(), NotificationReceiver::class.java)
                            intent.action = "com.pelnerio.norlevan.action.NOTIFICATION_CLICKED"
                            // A unique time-based data URI makes each intent distinct under
                            // Intent.filterEquals, so getBroadcast with request code 0 does not
                            // reuse a PendingIntent from an earlier download.
                            intent.data = Uri.parse("time://${System.currentTimeMillis()}")

                            // Package the update-related data
                            val bundle = Bundle()
                            // NotificationReceiver reads "action" and "apk_path" from these extras
                            // when the notification is tapped.
                            bundle.putInt("action", 14)
                            bundle.putString("apk_path", "${downloadDir}/$apkFileName")
                            intent.putExtras(bundle)

                            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, PendingIntent.FLAG_MUTABLE)
                            } else {
                                PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, 0)
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationBuilder!!.setContentIntent(pendingIntent)
                                notificationBuilder!!
                                    .setContentText(resources.getString(R.string.download_completed))
                                    .setProgress(0, 0, false).setAutoCancel(true)
                                notificationManager?.notify(19833905, notificationBuilder!!.build())
                            } else { // compatBuilder is only used below API 26
                                compatBuilder!!.setContentIntent(pendingIntent)
                                compatBuilder!!
                                    .setContentText(resources.getString(R.string.download_completed))
                                    .setProgress(0, 0, false).setAutoCancel(true)
                                notificationManager?.notify(19833905, compatBuilder!!.build())
                            }
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            succeeded = false
            progressPercent = 0
            downloading = false
        }
        succeeded
    }

    private fun scanDownloadedApks() {
        // Only files sharing the leading alphabetic words of the current APK name are scanned, for
        // example "app_release" for "app_release_4_7.apk".
        val versionPrefix = keepLeadingWords(apkFileName)
        val allDownloadedFiles =
            File(downloadDir).listFiles { _, name -> (name.lowercase(Locale.getDefault()).endsWith(".apk") && name.startsWith(versionPrefix)) }
        // Starting at -1 means the first matching APK with a code of 0 or more is treated as the
        // newest so far.
        bestDownloadedVersion = -1 // reset before scanning
        if (allDownloadedFiles != null && allDownloadedFiles.isNotEmpty()) {
            downloadedApks.clear()
            for (apkFile in allDownloadedFiles) {
                // Reads the package info of each archive; a file that does not parse as a package
                // is deleted from disk.
                val packageInfo = activity!!.packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                val packageName = packageInfo?.packageName
                if (packageName == null) { // not an apk
                    apkFile.delete()
                    continue
                }

                if (packageName.equals(this.packageName, ignoreCase = true)) {
                    val version = packageInfo.versionName
                    // Index 3 is the combined code (major<<24)+(minor<<16)+patch from
                    // parseVersionParts.
                    val versionCode = parseVersionParts(version ?: "")[3]
                    if (versionCode > bestDownloadedVersion) {
                        bestDownloadedVersion = versionCode
                        // Each new best goes to the back and anything else to the front. Codes 5,
                        // 3, 7 in that order give [3, 5, 7], and removeLast leaves [3, 5]; codes
                        // 3, 7, 5 give [5, 3, 7] and leave [5, 3].
                        downloadedApks.addLast(apkFile) // newer
                    } else
                        downloadedApks.addFirst(apkFile) // older ones go to the front
                }
            }
            if (downloadedApks.isNotEmpty())
                // Dropping the last entry, the highest version seen, leaves only older copies in
                // the list.
                downloadedApks.removeLast() //keep the lastest version
        }
    }

    // whether the archive belongs to this package and carries the same signing certificates as the installed app
    private fun isSignedLikeThisApp(apkFile: File): Boolean {
        return try {
            val pm = AppContext.getContext().packageManager
            // An archive that cannot be parsed, or that declares another package, fails
            // immediately.
            val archiveInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
            if (archiveInfo.packageName != packageName) return false
            val installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archiveInfo.signatures?.map { it.toCharsString() }?.toSet()
            val installedSigs = installedInfo.signatures?.map { it.toCharsString() }?.toSet()
            // The signing certificate sets must match exactly, and an archive without any
            // signatures is rejected; any exception also counts as a failure.
            !archiveSigs.isNullOrEmpty() && archiveSigs == installedSigs
        } catch (_: Exception) {
            false
        }
    }

    // whether installing from unknown sources is allowed
    private fun isUnknownSourcesEnabled(): Boolean {
        // Reads the global setting and treats a missing value as 0, meaning disabled.
        return Settings.Secure.getInt(activity.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0
    }

    private fun finishDownload(success: Boolean) {
        // A failed result leaves downloading as the callbacks set it; needsInstall follows the
        // result directly.
        if (success) downloading = false
        needsInstall = success
    }

    /**
     * Three results: null when there is no response, the response code is 0 or parsing fails;
     * false when the server reports the app is up to date; true after the version, notes, size,
     * URL and file name fields are filled.
     */
    private suspend fun queryUpdateInfo(): Boolean? = withContext(Dispatchers.IO) {
        // The running version string is split into three parts, which the destructuring assigns to
        // major, minor and patch for the query.
        val (major, minor, patch) = "4.7.52".split(".")
        val response = MeetingApi.checkAppVersion(NgnProject.getBuildSuffix(), major, minor, patch, resources.getString(R.string.language_code))

        if (response == null) return@withContext null

        return@withContext try {
            if (response.getInt("code") == 0) {
                null
            } else {
                if (response.getInt("uptodate") == 1)
                    false
                else {
                    try {
                        // The size is formatted in megabytes; a missing or non-numeric value shows
                        // the "unknown" text instead.
                        fileSizeText = UiHelper.formatSizeInMb(activity, response.getString("size").toLong())
                    } catch (_: Exception) {
                        fileSizeText = resources.getString(R.string.unknown)
                    }

                    releaseNotes = response.getString("changes")
                    // A non-numeric "ver" gives -1, which formatVersionCode renders as "0.0.-1".
                    latestVersionCode = response.getString("ver").toLongOrNull() ?: -1L
                    newVersionName = formatVersionCode(latestVersionCode)
                    downloadUrl = response.getString("url")
                    // The local file name is the last URL path segment; downloadFile, installApk
                    // and the receiver all rebuild the APK path from it.
                    apkFileName = downloadUrl.substringAfterLast("/")
                    true
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun updateNotificationProgress(p: Int) {
        // The listener fires for every chunk, so posting only when the integer percent changes
        // limits notification updates to about 100.
        if (p == progressPercent) return
        progressPercent = p
        if (useProgressDialog)
            progressDialog!!.setMessage(resources.getString(R.string.downloading_norlevan, progressPercent.toString() + "%"))
        else {
            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder!!.setProgress(100, progressPercent, false)
                notificationBuilder!!.setContentText(resources.getString(R.string.downloading) + progressPercent + "%")
                notification = notificationBuilder!!.build()
            } else {
                compatBuilder!!.setProgress(100, progressPercent, false)
                compatBuilder!!.setContentText(resources.getString(R.string.downloading) + progressPercent + "%")
                notification = compatBuilder!!.build()
            }
            // XOR toggles the vibrate bit: for the compat builder, which set DEFAULT_VIBRATE, it
            // clears the bit, while a notification built without it gets the bit set.
            notification.defaults = notification.defaults xor Notification.DEFAULT_VIBRATE
            notificationManager!!.notify(19833905, notification)
        }
    }

    /**
     * The updater field is lateinit, so it must be assigned before the first broadcast arrives, or
     * onReceive throws.
     */
    private class NetworkStateReceiver : BroadcastReceiver() {
        lateinit var updater: Updater

        override fun onReceive(context: Context, intent: Intent) {
            // The network info extra is read with non-null assertions, so a broadcast without it
            // throws.
            val networkInfo = intent.extras!!.getParcelable<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)!!
            val state = networkInfo.state

            // a suspended network is still connected; disconnected or unknown stops the download
            if (state == NetworkInfo.State.DISCONNECTED || state == NetworkInfo.State.UNKNOWN) {
                if (updater.isDownloading) {
                    updater.downloading = false
                    // Cancelling the scope stops the coroutine waiting on downloadFile; when the
                    // activity is a LifecycleOwner this is the activity's lifecycleScope.
                    updater.scope?.cancel()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        updater.notificationBuilder!!.setContentText(context.getString(R.string.string_update_fail)).setProgress(0, 0, false).setAutoCancel(true)
                        updater.notificationManager!!.notify(19833905, updater.notificationBuilder!!.build())
                    } else {
                        updater.compatBuilder!!.setContentText(context.getString(R.string.string_update_fail)).setProgress(0, 0, false).setAutoCancel(true)
                        updater.notificationManager!!.notify(19833905, updater.compatBuilder!!.build())
                    }

                    if (updater.showResultDialog) {
                        (updater.activity as BaseScreen).openDialog(R.string.notice, R.string.update_no_need, R.string.string_update_fail, null)
                    } else
                        Toast.makeText(context, R.string.string_update_fail, Toast.LENGTH_LONG).show()
                }

                // The partial or finished APK is deleted on every disconnect, even when no
                // download is running.
                val downloadedFile = File("${updater.downloadDir}/${updater.apkFileName}")
                if (downloadedFile.exists()) {
                    downloadedFile.delete()
                }
            }
        }
    }

    /**
     * onStart is called before the server query and onCheckFinished after it, and only if the
     * activity has not finished by then.
     */
    interface UpdateListener {
        fun onStart()

        fun onCheckFinished()
    }

    // shows the dialog describing the new version
    fun showUpdateDialog() {
        // avoid promoting again if it's still showing.
        if (dialogVisible) return

        // The details view is built only when a version name is known; otherwise the dialog shows
        // just the title and two buttons.
        val logsView = if (newVersionName != null) {
            val view = activity.layoutInflater?.inflate(R.layout.screen_new_application_version, null)
            view!!.findViewById<TextView>(R.id.current_version)!!.text = resources.getString(R.string.current_version_name, currentVersionName)
            view.findViewById<TextView>(R.id.new_version)!!.text = resources.getString(R.string.new_version_name, newVersionName)
            view.findViewById<TextView>(R.id.size)!!.text = fileSizeText
            view.findViewById<TextView>(R.id.logs)!!.text =
                if (releaseNotes != null) releaseNotes else AppContext.getContext().getString(R.string.unknown)
            view
        } else null

        val builder = AlertDialog.Builder(activity)
            .setTitle(resources.getString(com.pelnerio.facepro.R.string.app_name))
            .setPositiveButton(resources.getString(R.string.update_now)) { _, _ -> handleUpdateClick(null, 0) }
            .setNegativeButton(resources.getString(R.string.later)) { _, _ -> handleLaterClick(null, 0) }

        if (logsView != null)
            builder.setView(logsView)

        updateDialog = builder.create()
                                   .apply {
                                       // The show and dismiss listeners keep dialogVisible in
                                       // sync, which is what the guard above relies on; dismissing
                                       // also clears updateAvailable.
                                       setOnDismissListener { handleDismiss(null) }
                                       setOnShowListener { handleShow(null) }
                                   }
        // Showing a dialog on a finishing activity would fail, so it is skipped then and
        // dialogVisible stays false.
        if (!NotificationEngine.isActivityFinished(activity))
            updateDialog!!.show()
    }

    private fun handleUpdateClick(dialog: DialogInterface?,
                                  which: Int
    ) {
        // For store build
        if (NgnProject.isStoreBuild) {
            // Store builds open the store listing instead of downloading; if no app handles the
            // market scheme, the web listing is opened.
            try { // android_market
                val activity = activity ?: return
                activity.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=com.pelnerio.facepro".toUri()))
            } catch (anfe: ActivityNotFoundException) { // google play
                val activity = activity ?: return
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.pelnerio.facepro".toUri()))
            }

            return
        }


        // delete a previously downloaded file
        val file = File("${downloadDir}/$apkFileName")
        // Any earlier file with the same name is removed so that the download starts fresh.
        if (file.exists()) {
            file.delete()
        }

        // handle permissions
        requestPermissionThenDownload()
    }

    private fun handleLaterClick(dialog: DialogInterface?,
                                 which: Int) {
        laterChosen = true
    }

    private fun handleDismiss(dialog: DialogInterface?) {
        dialogVisible = false
        updateAvailable = false
    }

    private fun handleShow(dialog: DialogInterface?) {
        dialogVisible = true
    }

    // interfaces for outside
    fun checkUpdate(showResultDialog: Boolean) {
        // Each check starts with no answer recorded; the dialog buttons set the flag again.
        laterChosen = false // reset

        // query the server off the main thread
        scope?.launch {
            this@Updater.showResultDialog = showResultDialog

            listener?.onStart()

            val result = withContext(Dispatchers.IO) { queryUpdateInfo() }
            // Only a true result counts as available; null (failure) and false (up to date) both
            // clear the download fields below.
            updateAvailable = result == true
            if (isUpdateAvailable) {
                scanDownloadedApks()
            } else {
                latestVersionCode = 0
                downloadUrl = ""
                apkFileName = ""
            }

            // UI callbacks and dialogs are skipped once the activity is finishing.
            if (NotificationEngine.isActivityFinished(activity)) return@launch

            listener?.onCheckFinished()
            // Null shows the failure dialog, an available update shows the update dialog, and up
            // to date shows the "no need" dialog; both info dialogs appear only when
            // showResultDialog is set.
            if (result == null) {
                if (this@Updater.showResultDialog) {
                    (activity as? BaseScreen)?.openDialog(com.pelnerio.facepro.R.string.app_name, R.string.update_info_failed, R.string.string_close_dialog, null)
                }
            } else if (isUpdateAvailable) {
                this@Updater.showUpdateDialog()
            } else if (this@Updater.showResultDialog) {
                (activity as? BaseScreen)?.openDialog(com.pelnerio.facepro.R.string.app_name, R.string.update_no_need, R.string.string_close_dialog, null)
            }
        }
    }

    fun clearActivityRef() {
        // Clearing the weak reference makes the activity getter throw until attachActivity runs
        // again.
        activityRef?.clear()
        activityRef = null
    }

    fun dismissDialog() {
        try {
            if (updateDialog != null) {
                // The dialog may belong to a window that is already gone, so dismiss failures are
                // caught and printed.
                if (updateDialog!!.isShowing) updateDialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // starts downloading the new version
    fun startDownload() {
        // A download that is already running blocks a second one; the flag is cleared by the
        // callbacks, finishDownload, showDownloadFailed or the network receiver.
        if (downloading) return
        downloading = true
        progressPercent = 0 // reset
        // start the downloading
        if (useProgressDialog) {
            progressDialog = ProgressDialog(activity).apply {
                                                         setMessage(resources.getString(R.string.downloading_norlevan, ""))
                                                         // Not cancelable, so the dialog stays until a
                                                         // callback dismisses it.
                                                         setCancelable(false)
                                                     }
            progressDialog!!.show()
        } else {
            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above the builder needs the channel created in getInstance; below
                // that the compat builder is used with vibration defaults.
                notificationBuilder = Notification.Builder(activity, channelId)
                notificationBuilder!!.setContentTitle(resources.getString(com.pelnerio.facepro.R.string.app_name) + " " + newVersionName)
                    .setContentText(resources.getString(R.string.downloading))
                    .setTicker(String.format(resources.getString(R.string.downloading_norlevan), resources.getString(com.pelnerio.facepro.R.string.app_name)))
                    .setSmallIcon(R.drawable.ic_star_black_24dp)
                    .setAutoCancel(false).setProgress(100, 0, true).setWhen(0)
                notification = notificationBuilder!!.build()
            } else {
                compatBuilder = NotificationCompat.Builder(activity)
                compatBuilder!!.setContentTitle(resources.getString(com.pelnerio.facepro.R.string.app_name) + " " + newVersionName)
                    .setContentText(resources.getString(R.string.downloading))
                    .setTicker(String.format(resources.getString(R.string.downloading_norlevan), resources.getString(com.pelnerio.facepro.R.string.app_name)))
                    .setSmallIcon(R.drawable.ic_star_black_24dp)
                    .setAutoCancel(false).setProgress(100, 0, true).setWhen(0)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                notification = compatBuilder!!.build()
            }
            // FLAG_ONGOING_EVENT replaces all other flags, which keeps the notification from being
            // swiped away during the download.
            notification.flags = Notification.FLAG_ONGOING_EVENT
            notificationManager!!.notify(19833905, notification)

            UiHelper.showToast(activity, R.string.message_version_being_download, Toast.LENGTH_LONG)
        }

        scope?.launch {
            // downloadFile already switches to IO, so this wrapper only keeps the call off the
            // main thread; finishDownload then runs on the scope's dispatcher.
            val result = withContext(Dispatchers.IO) { downloadFile() }
            finishDownload(result)
        }
    }

    /**
     * Throws if no activity is attached or the activity has been collected, so every caller
     * depends on an earlier attachActivity.
     */
    val activity: Activity
        get() = activityRef!!.get()!!


    fun installApk() {
        // With unknown sources disabled the install stays pending, so callers can see via
        // isNeedsInstall that it has not gone through.
        needsInstall = !isUnknownSourcesEnabled()

        val apkFile = File("${downloadDir}/$apkFileName")
        // The file is checked again before installing, because it may have changed on disk since
        // the download finished.
        if (!isSignedLikeThisApp(apkFile)) {
            needsInstall = false
            return
        }

        val installIntent = UiHelper.createOpenFileIntent(activity, apkFile)
        try {
            // The request code lets the activity recognise the installer's result in
            // onActivityResult.
            activity?.startActivityForResult(installIntent, 101)
        } catch (t: ActivityNotFoundException) {
            // The paths are logged before rethrowing, so the crash report shows which file could
            // not be opened.
            AppLogger.logCrashMessage("Updater install apk > ${File("${downloadDir}/$apkFileName").absolutePath}, $downloadDir, $apkFileName")
            throw t
        }
    }

    val isNeedsInstall: Boolean
        get() = needsInstall

    val isDownloading: Boolean
        get() = downloading
    val isUpdateAvailable: Boolean
        get() = updateAvailable

    fun destroy() {
        // The receiver is unregistered through the activity, so this step has to run before
        // clearActivityRef clears the reference.
        unregisterNetworkReceiver()
        scope?.cancel()
        clearActivityRef()
        notificationManager = null
    }

    fun setListener(listener: UpdateListener?) {
        this.listener = listener
    }

    fun setDialogVisible(visible: Boolean) {
        dialogVisible = visible
    }

    fun attachActivity(mActivity: Activity) {
        activityRef = WeakReference(mActivity)
        if (mActivity is LifecycleOwner) {
            // A LifecycleOwner supplies lifecycleScope, so coroutines end with the activity;
            // otherwise a new main-thread scope is created with SupervisorJob, so one failed child
            // does not cancel the others.
            scope = mActivity.lifecycleScope
        } else {
            scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        }
    }

    private fun unregisterNetworkReceiver() {
        // Does nothing while no receiver is stored; unregister failures, including an activity
        // that is no longer attached, are swallowed.
        if (networkReceiver != null)
            try {
                activity.unregisterReceiver(networkReceiver)
            } catch (_: Exception) {
            }
    }

    fun showDownloadFailed() {
        downloading = false
        progressPercent = 0 // reset

        // The compat builder is checked first; with neither builder created (progress-dialog mode)
        // only the flags are reset.
        if (compatBuilder != null) {
            compatBuilder!!.setContentText(resources.getString(R.string.string_update_fail)).setProgress(0, 0, false).setAutoCancel(true)
            notificationManager!!.notify(19833905, compatBuilder!!.build())
        } else if (notificationBuilder != null) {
            notificationBuilder!!.setContentText(resources.getString(R.string.string_update_fail)).setProgress(0, 0, false).setAutoCancel(true)
            notificationManager!!.notify(19833905, notificationBuilder!!.build())
        }
    }

    private var networkReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Created eagerly; getInstance only builds a new one if this is ever null.
         */
        private var instance: Updater? = Updater()

        // To ensure singleton
        @JvmStatic
        fun getInstance(activity: Activity): Updater? {
            if (instance == null)
                instance = Updater()

            instance!!.attachActivity(activity)
            // Each call rebinds the notification manager and recreates the channel; creating a
            // channel that already exists is allowed.
            instance!!.notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            instance!!.createNotificationChannel()

            return instance
        }

        private fun formatVersionCode(versionCode: Long): String {
            // Major is stored in the bits above 24 and minor in bits 16 to 23: 16908291 is
            // 1*16777216 + 2*65536 + 3, giving "1.2.3".
            val majorShift = 2.0.pow(24.0).toInt().toLong()
            val major = (versionCode / majorShift).toInt()
            val minorShift = 2.0.pow(16.0).toInt().toLong()
            val minor = ((versionCode % majorShift) / minorShift).toInt()
            val patch = (versionCode % minorShift).toInt()
            return "$major.$minor.$patch"
        }

        private fun parseVersionParts(versionName: String): LongArray {
            return try {
                val major = versionName.substring(0, versionName.indexOf('.')).toLong()
                val r = versionName.substring(versionName.indexOf('.') + 1)
                val minor = r.substring(0, r.indexOf('.')).toLong()
                val n = r.substring(r.indexOf('.') + 1)
                // The patch number must be followed by a space, as in "1.2.3 beta", which gives
                // {1, 2, 3, 16908291}; a name such as "1.2.3" with no space throws and falls back
                // to {1, 0, 0, 0}, whose combined code is 0.
                val patch = n.substring(0, n.indexOf(' ')).toLong()
                longArrayOf(major, minor, patch, (major shl 24) + (minor shl 16) + patch)
            } catch (e: Exception) {
                longArrayOf(1, 0, 0, 0)
            }
        }

        private fun keepLeadingWords(s: String): String {
            // split with underscores, dropping trailing empty elements
            val words = s.split(Regex("_")).dropLastWhile { it.isEmpty() }.toTypedArray()
            val builder = StringBuilder()
            for (word in words) {
                // Words are kept while they are purely letters (the class also admits commas); the
                // first word with a digit or other character ends the prefix, so
                // "app_release_4_7.apk" yields "app_release".
                if (word.matches(Regex("[a-z,A-Z]+"))) {
                    if (builder.isEmpty())
                        builder.append(word)
                    else
                        builder.append('_').append(word)
                } else
                    break
            }
            return builder.toString()
        }
    }
}
