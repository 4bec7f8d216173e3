/*
 * Shows live details of a running conference in a bottom-sheet panel and keeps them current while
 * it is open. populate() fills the static meeting fields and click actions, then setupViews()
 * prepares the media section, registers a receiver for connection reports and asks the session for
 * stream info, and finally startTicker() starts a once-per-second loop on the main looper. The
 * ticker advances the meeting's elapsed time and shows it against durationText, which populate()
 * and update() both write. As an Observer, update() applies codec and resolution events, duration
 * changes and role changes. release() must be called to unregister the receiver, drop the activity
 * and stop the ticker.
 */
package com.pelnerio.norlevan.screen.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.mcu.MCUMeeting
import com.pelnerio.norlevan.mcu.MCUMeetingActions
import com.pelnerio.norlevan.mcu.MeetingManagerCenter
import com.pelnerio.norlevan.mcu.MeetingUtils
import org.norlevan.ngn.NgnProject
import org.norlevan.ngn.model.UserProfile
import org.norlevan.ngn.model.ClientConnectionBundle
import org.norlevan.ngn.model.NgnContact
import org.norlevan.ngn.services.impl.NgnSipService
import org.norlevan.ngn.sip.AvCallSession
import org.norlevan.ngn.utils.AppLog
import org.norlevan.ngn.utils.DateTimeUtils
import org.norlevan.ngn.utils.NgnStringUtils
import org.norlevan.ngn.utils.StringUtil
import app.binding.MeetingInfoPanelBinding
import app.conference.CallObservable
import app.notification.NotificationEngine
import app.settings.UserAccount
import app.util.AppLogger
import app.util.DateFormatter
import app.util.registerExportedReceiver
import app.util.UiHelper
import app.engine.SessionManager
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Observable
import java.util.Observer
import java.util.TimeZone

class MeetingInformationBottomSheet (
    activity: Activity,
    private val avSession: AvCallSession,
    val mMeeting: MCUMeeting,
    private val meetingManagerCenter: MeetingManagerCenter,
    val viewMeetingInfoBottomsheetBinding: MeetingInfoPanelBinding
) : Observer {
    /**
     * Held weakly so the panel does not keep the activity alive; once release() clears it,
     * populate() and setupViews() return early and the receiver skips UI updates.
     */
    private val activityRef: WeakReference<Activity?> = WeakReference<Activity?>(activity)
    private var handler: Handler? = null
    /**
     * Assigned in setupViews(); populate() calls setupViews() before startTicker(), and this order
     * matters because the ticker reads this property.
     */
    private lateinit var session: AvCallSession
    var listener: MCUMeetingActions? = null
    /**
     * Formatted total meeting length shown after the slash in the duration label; written by
     * populate() and again by update() when the meeting reports a DURATION event.
     */
    private var durationText: String = ""
    private var receiver: BroadcastReceiver? = null
    /**
     * Runs on the main looper and reposts itself every 1000 ms until release() removes it. Elapsed
     * seconds come from the meeting after each increase, so at 130000 ms the label reads the
     * formatted 130 s plus the total, and because 130 % 10 == 0 the session is asked for fresh
     * stream info; at 125 s it is not.
     */
    private val ticker = object : Runnable {
        public override fun run() {
            mMeeting.increasePassTime()
            val seconds: Long = mMeeting.passedTimeInMilliseconds / 1000
            val s = DateTimeUtils.formatDuration(seconds, true)
            viewMeetingInfoBottomsheetBinding.tvDuration.setText(s + " / " + durationText)
            // Refresh stream information every 10 seconds
            if (seconds.toInt() % 10 == 0) {
                session.fetchStreamInfo()
            }
            handler!!.postDelayed(this, 1000)
        }
    }

    /**
     * An SG build always hides the management panel; otherwise the panel is shown only while the
     * manager reports chairman-group membership, whatever role string triggered the call.
     */
    private fun updateChairmanVisibility() {
        if (NgnProject.isSgBuild) {
            viewMeetingInfoBottomsheetBinding.panelManagement.setVisibility(View.GONE)
        } else {
            viewMeetingInfoBottomsheetBinding.panelManagement.setVisibility(if (meetingManagerCenter.isInChairmanGroup()) View.VISIBLE else View.GONE)
        }
    }

    /**
     * A null or empty target, or the local user's own identity, resolves to the account's contact,
     * with its avatar URL set from the profile before return; any other id is looked up in the
     * contact service.
     */
    private fun resolveContact(target: String?): NgnContact {
        val contact: NgnContact
        if (TextUtils.isEmpty(target) || target == NotificationEngine.getInstance().getUserIdentity()) {
            val info: UserProfile = UserAccount.getInstance().accountInfo
            contact = UserAccount.getInstance().contact
            contact.setAvatarRemoteUrl(info.getAvatar())
        } else {
            contact = NotificationEngine.getInstance().getContactService()
                .getContactById(target)
        }
        return contact
    }

    private fun setupViews() {
        val activity: Activity? = activityRef.get()
        if (activity == null) return

        // Setup expandable media info panel
        val expandIcon: ImageView = viewMeetingInfoBottomsheetBinding.ivExpandMediaInfo
        // mutate() gives this view its own drawable state, so the colour filter does not tint
        // other drawables loaded from the same resource.
        var drawable: Drawable? = activity.getDrawable(R.drawable.expander_close_holo_light)
        drawable = drawable?.mutate()
        drawable!!.setColorFilter(
            activity.getResources().getColor(R.color.app_main_color),
            PorterDuff.Mode.SRC_ATOP
        )
        expandIcon.setImageDrawable(drawable)

        // Setup titles click events
        viewMeetingInfoBottomsheetBinding.vgMediaInfoTitle.setOnClickListener(View.OnClickListener { view ->
            if (viewMeetingInfoBottomsheetBinding.vgMediaInfoContent.getVisibility() != View.VISIBLE) {
                UiHelper.expandView(viewMeetingInfoBottomsheetBinding.vgMediaInfoContent)
                viewMeetingInfoBottomsheetBinding.ivExpandMediaInfo.setRotation(90f)
            } else {
                UiHelper.collapseView(viewMeetingInfoBottomsheetBinding.vgMediaInfoContent)
                viewMeetingInfoBottomsheetBinding.ivExpandMediaInfo.setRotation(0f)
            }
        })

        // Codec
        viewMeetingInfoBottomsheetBinding.tvCodec.setText(meetingManagerCenter.videoCodec)
        // Camera details make sense only during an active session, which is also why
        // showResolutions() returns early without one.
        viewMeetingInfoBottomsheetBinding.cameraInfoPanel.setVisibility(
            if (NotificationEngine.getInstance()
                    .hasActiveSession()
            ) View.VISIBLE else View.GONE
        )
        showResolutions(meetingManagerCenter.getCameraSizes())

        // Log upload
        viewMeetingInfoBottomsheetBinding.sendLog.setOnClickListener(View.OnClickListener { view ->
            view.setClickable(false)
            LogUploadTask(viewMeetingInfoBottomsheetBinding).execute()
        })

        // Speaker state
        val callBtn: View = viewMeetingInfoBottomsheetBinding.getSpeaker
        // Visibility is applied to the button's parent container, so the whole speaker row is
        // hidden when no session is active.
        val parentView = callBtn.getParent() as View
        parentView.setVisibility(
            if (NotificationEngine.getInstance()
                    .hasActiveSession()
            ) View.VISIBLE else View.GONE
        )
        callBtn.setOnClickListener(View.OnClickListener { v ->
            if (avSession != null) {
                if (avSession.isSpeakerOn()) {
                    UiHelper.showToast("Speaker loud!", 0)
                } else {
                    UiHelper.showToast("Speaker off!", 0)
                }
            } else {
                UiHelper.showToast("Unknown information!", 0)
            }
        })

        // fetch stream info
        session = avSession
        // Reads a serialized ClientConnectionBundle from the "bundle" extra; a missing extra, a
        // wrong type or a RuntimeException while reading it ends the call. Only a bundle with code
        // 0 updates the protocol label, posted to the UI thread because the broadcast may not
        // arrive there.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val bundle: ClientConnectionBundle = try {
                    intent.getSerializableExtra("bundle") as? ClientConnectionBundle
                } catch (e: RuntimeException) {
                    null
                } ?: return
                if (bundle.code == 0) {
                    val currentActivity: Activity? = activityRef.get()
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(Runnable {
                            viewMeetingInfoBottomsheetBinding.tvClientProtocol.setText(bundle.protocol + " " + bundle.candidateType)
                        })
                    }
                }
            }
        }
        val receiverActivity: Activity? = activityRef.get()
        if (receiverActivity != null) {
            // From API 33 a runtime receiver must declare its export state, so it is registered as
            // not exported; older releases use the project's registerExportedReceiver helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                receiverActivity.registerReceiver(
                    receiver as BroadcastReceiver,
                    IntentFilter(NgnSipService.KEY_MEDIA_REPORT_INFORMATION),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                receiverActivity.registerExportedReceiver(
                    receiver as BroadcastReceiver,
                    IntentFilter(NgnSipService.KEY_MEDIA_REPORT_INFORMATION)
                )
            }
        }
        // Asks for stream info once right away; after that the ticker asks again every 10 seconds.
        session.fetchStreamInfo()
    }

    /**
     * Entry point for showing the panel. Each call creates a new receiver and a new handler, and
     * release() only removes the ones stored last.
     */
    fun populate() {
        val activity: Activity? = activityRef.get()
        if (activity == null) return
        // Meeting info view
        val iconImage: ImageView = viewMeetingInfoBottomsheetBinding.ivConference
        var drawable: Drawable? =
            iconImage.getContext().getDrawable(R.drawable.ic_conference_26_white)

        // Conference
        drawable = drawable?.mutate()
        drawable!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        iconImage.setImageDrawable(drawable)
        iconImage.setOnClickListener(View.OnClickListener { view ->
            if (null != listener) {
                // The icon's view id is passed to the listener, which decides the layout change;
                // without a listener the tap does nothing.
                listener!!.setLayout(iconImage.getId())
            }
        })
        viewMeetingInfoBottomsheetBinding.ivHide.setOnClickListener(View.OnClickListener { view ->
            if (null != listener) {
                listener!!.setLayout(view.getId())
            }
        })

        // Basic
        viewMeetingInfoBottomsheetBinding.tvId.setText(mMeeting.id)
        viewMeetingInfoBottomsheetBinding.tvSubject.setText(mMeeting.title)
        val types = activity.resources.getStringArray(R.array.meeting_type_titles)
        val modeIdx: Int = mMeeting.extraModeIndex
        // The meeting's mode index picks a title from the string array, so an index outside the
        // array throws.
        viewMeetingInfoBottomsheetBinding.tvMeetingType.setText(types[modeIdx])

        // Creator
        val chairmanId: String = mMeeting.getChairmanId()
        val contact: NgnContact = resolveContact(chairmanId)
        viewMeetingInfoBottomsheetBinding.tvCreator.setText(contact.getDisplayName())

        // Start Time
        viewMeetingInfoBottomsheetBinding.tvStartTime.setText(DateFormatter.formatRelativeDateTime(mMeeting.date, true))

        // Copy url
        viewMeetingInfoBottomsheetBinding.vgCopyMeetingURL.setOnClickListener(View.OnClickListener { view ->
            val creatorName = UserAccount.getInstance().accountInfo.name
            val host = SessionManager.getServerHost()
            // The guest link is the encoded id joined with the encrypted password; for ESFP builds
            // "&v=facepro" is appended after encoding.
            val guestLink = StringUtil.encode(mMeeting.id + mMeeting.getEncryptedPassword())
            val link = if (NgnProject.isEsfp()) guestLink + "&v=facepro" else guestLink
            val finalHost =  if (host!!.startsWith("http")) host else "http://" + host


            val formattedEventTime = DateFormatter.formatDateTimeFlags(
                mMeeting.date.time,
                false,
                true,
                true
            )
            // Short, non-daylight name of the device's default zone, appended in parentheses to
            // the event time.
            val timeZoneName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)

            val meetingLength = MeetingUtils.formatDuration(
                activity,
                mMeeting.duration.toInt(),
                false
            )

            // The arguments are positional, so their order must match the placeholders in
            // meeting_invitation_message.
            val shareMessage = activity.getString(
                R.string.meeting_invitation_message,
                creatorName,
                activity.getString(R.string.app_name),
                mMeeting.title,
                mMeeting.id,
                mMeeting.password,
                finalHost,
                link,
                "$formattedEventTime ($timeZoneName)",
                meetingLength
            )
            val myClipboard =
                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val myClip = ClipData.newPlainText(
                activity.getString(R.string.string_invitation_url),
                shareMessage
            )
            myClipboard.setPrimaryClip(myClip)
            Toast.makeText(
                activity, activity.getString(R.string.message_copied_to_clipboard),
                Toast.LENGTH_SHORT
            ).show()
        })

        // Advance view
        setupViews()

        durationText = DateTimeUtils.formatDuration(mMeeting.getDuration().toLong(), true)
        startTicker()
    }

    fun startTicker() {
        // A new main-looper handler is created on each call, and posting the ticker runs its first
        // tick right away instead of after one second.
        handler = Handler(Looper.getMainLooper())
        handler!!.post(ticker)
    }

    /**
     * Row 0 holds widths and row 1 heights at matching indices; index 2 is never shown, so each
     * row needs at least six entries. With widths [1280,1280,0,960,640,640], the setting label
     * shows 1280 paired with the height at index 0.
     */
    fun showResolutions(sizes: Array<IntArray>?) {
        if (!NotificationEngine.getInstance().hasActiveSession()) return
        if (null != sizes) {
            viewMeetingInfoBottomsheetBinding.tvCameraSetting.setText(sizes[0][0].toString() + " x " + sizes[1][0])
            viewMeetingInfoBottomsheetBinding.tvCameraNegotiation.setText(sizes[0][1].toString() + " x " + sizes[1][1])
            viewMeetingInfoBottomsheetBinding.tvCameraRequested.setText(sizes[0][3].toString() + " x " + sizes[1][3])
            viewMeetingInfoBottomsheetBinding.tvCameraOutput.setText(sizes[0][4].toString() + " x " + sizes[1][4])
            viewMeetingInfoBottomsheetBinding.tvFrameOutput.setText(sizes[0][5].toString() + " x " + sizes[1][5])
        }
    }

    /**
     * Dispatches on the type of the observable; each source sends a Bundle whose keys are read
     * here.
     */
    override fun update(observable: Observable?, data: Any?) {
        if (observable is MeetingManagerCenter) {
            val bundle = data as Bundle
            val event = bundle.getInt("event")
            // Event 7 carries comma-separated width and height lists along with a refreshed codec
            // name.
            if (event == 7) {
                viewMeetingInfoBottomsheetBinding.tvCodec.setText(meetingManagerCenter.videoCodec)
                bundle.getString("resolution")
                val ws = bundle.getString("widths")!!.split(",").toTypedArray()
                // Each row is one shorter than the split width list, so the last piece is dropped:
                // "1280,960," splits into three pieces, the last one empty, which gives two ints
                // and avoids parsing "".
                val sizes = Array<IntArray>(2) { IntArray(ws.size - 1) }
                for (i in sizes[0].indices) {
                    sizes[0][i] = ws[i].toInt()
                }
                val heights = bundle.getString("heights")
                val hs =
                    heights!!.split(",").toTypedArray()
                for (i in sizes[1].indices) {
                    sizes[1][i] = hs[i].toInt()
                }
                showResolutions(sizes)
            }
        } else if (observable is MCUMeeting) {
            val bundle = data as Bundle
            val action = bundle.getString("event", "")
            // Only the cached text changes here; the new total appears on the ticker's next run.
            if ("DURATION" == action) {
                durationText = DateTimeUtils.formatDuration(mMeeting.getDuration().toLong(), true)
            }
        } else if (observable is CallObservable) {
            val bundle = data as Bundle
            val action = bundle.getString("STATE")
            // Both chairman and normal roles lead to the same refresh, because visibility is read
            // from the manager's chairman-group state; any other role value is ignored.
            if ("ROLE_CHANGED" == action) {
                val newRole = bundle.getString("NEW_ROLE")
                if ("co_chairman" == newRole || "chairman" == newRole) {
                    val activity = activityRef.get()
                    activity?.runOnUiThread { updateChairmanVisibility() }
                } else if ("normal" == newRole) {
                    val activity = activityRef.get()
                    activity?.runOnUiThread { updateChairmanVisibility() }
                }
            }
        }
    }

    /**
     * Unregisters the receiver only while the activity is still reachable, then clears the
     * reference and removes the pending ticker so the one-second loop stops.
     */
    public fun release() {
        if (null != receiver) {
            val activity: Activity? = activityRef.get()
            if (activity != null) {
                activity.unregisterReceiver(receiver)
            }
            receiver = null
        }
        activityRef.clear()
        handler?.removeCallbacks(ticker)
    }

    fun collapseCodecPanel() {
        // Hides the media section immediately, without the animation used by the title tap.
        viewMeetingInfoBottomsheetBinding.vgMediaInfoContent.setVisibility(View.GONE)
        viewMeetingInfoBottomsheetBinding.ivExpandMediaInfo.setRotation(0f)
    }

    /**
     * Zips the log folder on a background thread, then starts the upload from onPostExecute on the
     * main thread.
     */
    private class LogUploadTask(binding: MeetingInfoPanelBinding) :
        AsyncTask<Void?, Void?, String?>() {
        private val binding: MeetingInfoPanelBinding
        private var logName: String? = null
        private var logPath: String? = null

        init {
            this.binding = binding
        }

        public override fun doInBackground(vararg voids: Void?): String? {
            // The zip name is the current time formatted by the logger's file date format.
            val appLogFile: String? = AppLog.fileDateFormat.format(Date(System.currentTimeMillis()))
            logName = appLogFile
            logPath = AppLogger.zipLogFolder(appLogFile)
            return logPath
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null or empty path means zipping failed, so only an error is logged and no upload
            // is started.
            if (!TextUtils.isEmpty(logPath)) {
                AppLogger.uploadLog(logPath, LogUploadCallback(binding))
            } else {
                AppLog.error("HOME LOGGING can not collect log at folder > " + logName)
            }
        }

        /**
         * Turns upload progress into text on the send-log button.
         */
        private class LogUploadCallback(binding: MeetingInfoPanelBinding) :
            AppLogger.UploadCallback {
            private val binding: MeetingInfoPanelBinding

            init {
                this.binding = binding
            }

            override fun onUploadStarted() {
                AppLog.info("AppLogger 2 onStartUploading...")
                binding.sendLog.setText(R.string.str_uploading)
                binding.sendLog.setClickable(false)
            }

            override fun onUploadProgress(progress: Int) {
                binding.sendLog.setText(progress.toString() + "%")
                // Every progress value updates the button, but only multiples of 10 are logged, so
                // 37 is shown but not logged while 40 is both.
                if (progress % 10 == 0) {
                    AppLog.info("AppLogger 2 onUploadProgress..." + progress)
                }
            }

            override fun onUploadFinished(
                callback: AppLogger.UploadCallback,
                success: Boolean
            ) {
                AppLog.info("AppLogger 2 onEndUploading > " + success)
                // The label and clickability are restored whether or not the upload succeeded;
                // only the toast differs.
                binding.sendLog.setText(R.string.send_log)
                binding.sendLog.setClickable(true)
                if (success) {
                    UiHelper.showToast(R.string.uploading_ok, 0, false)
                } else {
                    UiHelper.showToast("Upload log failed!", 0, false)
                }
            }
        }
    }
}
