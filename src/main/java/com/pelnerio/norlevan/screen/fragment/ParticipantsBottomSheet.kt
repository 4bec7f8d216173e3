/*
 * Binds the participants panel of a group call to live meeting state. initView fills in the list,
 * the title count, the role-dependent controls and every click handler. update receives Observable
 * notifications from the meeting manager, the call and the meeting, and moves the work onto the UI
 * thread. Two main-looper handlers hold delayed runnables that swap the lock and extend icons back
 * in after their progress bars; a POLICY or DURATION event cancels the pending runnable and
 * refreshes that view at once. The activity is held weakly, and each method that reads it returns
 * early once it is gone.
 */
package com.pelnerio.norlevan.screen.fragment

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import app.meeting.api.MeetingApi
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.mcu.MCUMeeting
import com.pelnerio.norlevan.mcu.MCUMeetingActions
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList
import com.pelnerio.norlevan.mcu.MCUParticipantChecks
import com.pelnerio.norlevan.mcu.MeetingManagerCenter
import com.pelnerio.norlevan.screen.ScreenGroupCall
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter
import app.conference.CallObservable
import app.binding.CallTimerView
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * Drives the participants bottom sheet of a group call: binds its views and
 * updates them when the meeting, the meeting manager or the call state changes.
 */
class ParticipantsBottomSheet(
    context: Activity,
    private val meeting: MCUMeeting,
    private val meetingManager: MeetingManagerCenter,
    private val participantList: MCUMeetingParticipantList,
    private val binding: CallTimerView
) : Observer {

    companion object

    // ------------------------------------------------------------------
    // Private state
    // ------------------------------------------------------------------
    private val contextRef: WeakReference<Activity?> = WeakReference(context)
    /**
     * Receives every click action. It is null until setListener runs, and each handler uses a safe
     * call, so clicks do nothing until then.
     */
    private var listener: MCUMeetingActions? = null
    /**
     * The two handlers and two runnables stay null until initView creates them. startDurationTimer
     * and stopDurationTimer dereference them with !!, so both must be called only after initView.
     */
    private var policyHandler: Handler? = null
    private var durationHandler: Handler? = null
    private var policyRunnable: Runnable? = null
    private var durationRunnable: Runnable? = null
    /**
     * Swaps the extend icon for its progress bar and schedules durationRunnable to swap it back
     * after 15000 ms. A DURATION event or stopDurationTimer cancels that runnable and restores the
     * icon sooner.
     */
    fun startDurationTimer() {
        binding.ivExtendIcon.visibility = View.INVISIBLE
        binding.pbExtendIcon.visibility = View.VISIBLE
        durationHandler!!.postDelayed(durationRunnable!!, 15000)
    }
    // ------------------------------------------------------------------
    // Adapter
    // ------------------------------------------------------------------
    /** The participant list adapter. */
    var adapter: ParticipantAdapter? = ParticipantAdapter(context, participantList, meetingManager, false)
        private set

    /**
     * Sets role-dependent visibility from the meeting manager as it stands now; later role changes
     * go through refreshRole and updateViewByRole. If the activity has already been collected,
     * nothing is bound at all.
     */
    fun initView(waitingRoomEnabled: Boolean) {
        Log.e("ParticipantsBottomSheet", "initView")
        val context: Activity? = contextRef.get(); if (context == null) {
            return
        }
        this.policyHandler = Handler(Looper.getMainLooper())
        this.durationHandler = Handler(Looper.getMainLooper())
        policyRunnable = Runnable { this.showPolicyView() }
        durationRunnable = Runnable { this.showDurationView() }
        // Filtering runs once per completed edit, with the whole field text, so clearing the field
        // passes an empty string to applyFilter.
        binding.searchBar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val adapter = adapter
                adapter?.applyFilter(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        binding.recyclerView.adapter = adapter
        // The format gets the joined count first, then the total list size; with 3 of 5
        // participants joined, the arguments are 3 and 5.
        binding.title.text = context.getString(
            R.string.meeting_participant_number,
            countJoinedParticipants(),
            participantList.size()
        )
        val iv_chairman: ImageView = binding.ivSetting
        // Only the chairman case sets the icon here; updateViewByRole sets it in both cases.
        if (meetingManager.isInChairmanGroup()) {
            iv_chairman.setImageResource(2131230831)
        }
        iv_chairman.setOnClickListener { view: View ->
            this.onChairmanToggleClick(iv_chairman, view)
        }
        val iv_hand: View = binding.viewHand
        var drawable_hand = context.getDrawable(2131231144)
        // mutate() gives this view its own drawable state, so the white filter does not spread to
        // other users of the same resource.
        drawable_hand = drawable_hand?.mutate()!!.apply {
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        iv_hand.background = drawable_hand
        iv_hand.setOnClickListener { view: View? ->
            this.onHandClick(iv_hand, view)
        }
        binding.btnInvite.setOnClickListener { view: View? ->
            this.onInviteClick(view)
        }
        if (!meetingManager.isInChairmanGroup()) {
            binding.scvMeetingSetting.visibility = View.INVISIBLE
        }
        val btn_lower_all_hands: View = binding.vgLowerHandAll
        btn_lower_all_hands.visibility = if (meetingManager.isInChairmanGroup()) View.VISIBLE else View.GONE
        btn_lower_all_hands.setOnClickListener { v: View? ->
            this.onLowerAllHandsClick(v)
        }
        val btn_refresh: View = binding.btnReclaimChairman
        // Shown only when the user was the original chairman and is not the current one. For
        // example, original true and current false gives VISIBLE; every other combination gives
        // GONE.
        btn_refresh.visibility =
            if (meetingManager.isCurrentChairman() || !meetingManager.isOriginalChairman()) View.GONE else View.VISIBLE
        btn_refresh.setOnClickListener { v: View? ->
            this.onRefreshClick(v)
        }
        val btn_camera: View = binding.btnActionAllCamera
        btn_camera.visibility = if (meetingManager.isInChairmanGroup()) View.VISIBLE else View.GONE
        btn_camera.setOnClickListener { v: View? ->
            this.onToggleCamerasClick(v)
        }
        val btn_mic: View = binding.btnActionAllMicrophone
        btn_mic.visibility = if (meetingManager.isInChairmanGroup()) View.VISIBLE else View.GONE
        btn_mic.setOnClickListener { v: View? ->
            this.onToggleMicrophonesClick(v)
        }

        // A policy value of 1 selects the locked text, and the lock icon below uses the same test;
        // any other value selects the unlocked variants.
        binding.tvMeetingPolicyDescription.setText(if (meeting.policy == 1) R.string.string_meeting_locked_des else R.string.string_meeting_unlocked_des)
        // The red tint is applied only when all cameras are closed; otherwise the layout's image
        // stays.
        if (meetingManager.isAllCamerasClosed()) {
            binding.ivCameraState.setImageDrawable(context.getDrawable(R.drawable.photo_camera)?.mutate()!!
                    .apply { setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP) })
        }
        binding.ivMuteAllMicrophone.setColors(
            context.getResources().getColor(R.color.app_main_color),
            Color.RED
        )
        // The microphone view is told "on" exactly when not every microphone is muted.
        binding.ivMuteAllMicrophone.setMicrophoneOn(java.lang.Boolean.valueOf(!meetingManager.isAllMicrophonesMuted()))
        binding.ivLockIcon.setImageResource(if (meeting.policy == 1) 2131231157 else 2131231280)
        binding.ivLowerHandAll.setOnClickListener { v: View? ->
            this.onUnmuteAllClick(v)
        }
        val mute_all: View = binding.vgRecordSetting
        // Unlike the rows above, these two rows depend on isSupportChairmanControl, not on the
        // user's role.
        mute_all.visibility = if (meetingManager.isSupportChairmanControl()) View.VISIBLE else View.GONE
        mute_all.setOnClickListener { v: View? ->
            this.onMuteAllClick(v)
        }
        val allow_all: View = binding.vgScreenshareSetting
        allow_all.visibility = if (meetingManager.isSupportChairmanControl()) View.VISIBLE else View.GONE
        allow_all.setOnClickListener { v: View? ->
            this.onAllowAllClick(v)
        }
        // waitingRoomEnabled picks the main colour and "enabled" text when true, red and
        // "disabled" text when false.
        binding.ivWaitingRoom.setImageDrawable(
            context.getDrawable(2131231286)?.mutate()!!
                .apply { 
                    setColorFilter(
                        if (waitingRoomEnabled) context.getColor(R.color.app_main_color) else Color.RED,
                        PorterDuff.Mode.SRC_ATOP
                    )
                })
        binding.tvWaitingRoom.setText(context.getString(if (waitingRoomEnabled) R.string.str_waiting_room_enabled else R.string.str_waiting_room_disabled))
        // The button appears only when the API version is at
        // least 61 and this user is the current chairman.
        binding.vgWaitingMeeting.setVisibility(if (!MeetingApi.isApiVersionAtLeast61() || !meetingManager.isCurrentChairman()) View.GONE else View.VISIBLE)
        binding.vgWaitingMeeting.setOnClickListener { v: View? ->
            this.onWaitingRoomClick(v)
        }
        binding.vgMeetingPolicy.setOnClickListener { v: View? ->
            this.onShowParticipantsClick(
                v
            )
        }
        binding.vgExtendMeetingDuration.setOnClickListener { v: View? ->
            this.onSwitchLayoutClick(
                v
            )
        }
        // Submitting the data comes last, after the adapter is attached and the search watcher is
        // registered.
        adapter!!.submitItems(participantList.data)
    }

    /**
     * Can be called off the main thread, because the recount and title update are posted to the
     * activity's UI thread.
     */
    fun refreshParticipantCount() {
        val context: Activity? = contextRef.get(); if (context == null) {
            return
        }
        context.runOnUiThread { this.updateParticipantCount(context) }
    }

    /**
     * Reapplies role-dependent visibility. Unlike initView, it sets the chairman icon in both
     * branches. When the user is outside the chairman group, it forces the list back into view, so
     * a former chairman is not left on the settings page.
     */
    private fun updateViewByRole() {
        Log.e("ParticipantsBottomSheet", "updateViewByRole " + meetingManager.isInChairmanGroup())
        val callTimerView: CallTimerView = binding
        val iv_chairman: ImageView = callTimerView.ivSetting
        if (meetingManager.isInChairmanGroup()) {
            iv_chairman.setImageResource(2131230831)
        } else {
            iv_chairman.setImageResource(2131231229)
        }
        callTimerView.vgLowerHandAll.setVisibility(if (meetingManager.isInChairmanGroup()) View.VISIBLE else View.GONE)
        callTimerView.btnActionAllCamera.setVisibility(if (meetingManager.isInChairmanGroup()) View.VISIBLE else View.GONE)
        callTimerView.btnActionAllMicrophone.setVisibility(if (meetingManager.isInChairmanGroup()) View.VISIBLE else View.GONE)
        callTimerView.btnReclaimChairman.setVisibility(if (meetingManager.isCurrentChairman() || !meetingManager.isOriginalChairman()) View.GONE else View.VISIBLE)
        if (!meetingManager.isInChairmanGroup()) {
            callTimerView.scvMeetingSetting.visibility = View.INVISIBLE
            callTimerView.recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Hands the checks object to the adapter, which must already exist.
     */
    fun setCommandReceiver(checks: MCUParticipantChecks?) {
        adapter!!.setListener(checks)
    }

    fun setTitleText(des: String) {
        binding.title.text = des
    }

    fun setSubtitleText(des: String) {
        binding.tvMeetingPolicyDescription.text = des
    }

    /**
     * Routes by observable type. Manager signals go to dispatchSignal, and the call observable
     * matters only for ROLE_CHANGED. Meeting events are keyed by "event". For the call and meeting
     * observables, obj is cast with as, so anything other than a Bundle throws ClassCastException.
     */
    override fun update(observable: Observable?, obj: Any?) {
        // Also skips work while the activity is finishing or destroyed, not only after it has been
        // collected.
        val activity: Activity? = contextRef.get(); if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return
        }
        if (observable is MeetingManagerCenter) {
            Log.e("ParticipantsBottomSheet", "@update observable is MeetingManagerCenter ")
            activity.runOnUiThread { this.dispatchSignal(obj, activity) }
        } else {
            if (observable is CallObservable) {
                // A missing STATE reads as null and simply fails the comparison below.
                val string = (obj as Bundle).getString("STATE")
                Log.e("ParticipantsBottomSheet", "@update observable is CallObservable $string")
                if ("ROLE_CHANGED" == string) {
                    activity.runOnUiThread { this.refreshRole() }
                    return
                }
                return
            }
            if (observable is MCUMeeting) {
                Log.e("ParticipantsBottomSheet", "@update observable is MCUMeeting ")
                val bundle = obj as Bundle
                // A missing key defaults to "", which the last branch treats as a request to
                // refresh everything.
                val key = bundle.getString("event", "")
                if ("POLICY" == key) {
                    val runnable = policyRunnable
                    if (runnable != null) {
                        val handler = policyHandler
                        handler?.removeCallbacks(runnable)
                    }
                    notifyState(key)
                    return
                }
                // Cancels the 15 s restore posted by startDurationTimer, because handleState
                // restores the extend icon itself.
                if ("DURATION" == key) {
                    val runnable = this.durationRunnable
                    if (runnable != null) {
                        val handler = durationHandler
                        handler?.removeCallbacks(runnable)
                    }
                    notifyState(key)
                    return
                }
                // An empty key refreshes both the duration and the policy views.
                if (TextUtils.isEmpty(key)) {
                    notifyState(key)
                }
            }
        }
    }

    fun setListener(listener: MCUMeetingActions?) {
        this.listener = listener
    }

    /**
     * For chairmen, returns the panel to the list page, as the second branch of
     * onChairmanToggleClick does. For anyone else, nothing changes.
     */
    fun resetChairmanViews() {
        if (meetingManager.isInChairmanGroup()) {
            binding.scvMeetingSetting.visibility = View.INVISIBLE
            binding.recyclerView.visibility = View.VISIBLE
            binding.ivSetting.setImageResource(2131230831)
        }
    }

    /**
     * Requires initView to have run. It cancels the delayed restore and restores the icon
     * immediately.
     */
    fun stopDurationTimer() {
        val runnable = durationRunnable
        val handler = durationHandler
        handler!!.removeCallbacks(runnable!!)
        binding.ivExtendIcon.visibility = View.VISIBLE
        binding.pbExtendIcon.visibility = View.GONE
    }

    /** Releases the adapter and clears the activity reference. */
    fun release() {
        adapter?.release()
        // After this, initView, refreshParticipantCount, update and notifyState all return early.
        contextRef.clear()
    }


    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------
    private fun dispatchSignal(obj: Any?, activity: Activity) {
        val bundle = obj as Bundle
        val type = bundle.getInt("event")
        val flag = bundle.getBoolean("flag")
        when (type) {
            1 -> updateCameraText()
            2 -> updateMicrophoneText()
            3 -> {
                val ignoreLock = bundle.getBoolean("ignoreLock")
                // The label offers the opposite action: an unlocked chat shows the lock text.
                binding.tvLockChatAction.setText(if (!meetingManager.isChatLocked) R.string.menu_lock_chat else R.string.menu_unlock_chat)
            }
            4 -> {
                // The signal is ignored if it arrives while this user is
                // outside the chairman group.
                if (meetingManager.isInChairmanGroup) updateLowerHandsState()
            }
            // A value of 1 gives the main colour and the enabled text. Any other value, including
            // a missing one read as 0, gives red and the disabled text, matching initView's
            // waitingRoomEnabled handling.
            8 -> {
                val value = bundle.getInt("value")
                val drawable = activity.getDrawable(2131231286)?.mutate()!!
                drawable.apply {
                    val color = if (value == 1) activity.getColor(R.color.app_main_color) else Color.RED
                    setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
                binding.ivWaitingRoom.setImageDrawable(drawable)
                binding.tvWaitingRoom.setText(activity.getString(if (value == 1) R.string.str_waiting_room_enabled else R.string.str_waiting_room_disabled))
            }
            // Re-enables the setting icon that onChairmanToggleClick makes unclickable after a
            // click from outside the chairman group.
            5   -> {
                if (!meetingManager.isInChairmanGroup) binding.ivSetting.isClickable = true
            }
        }
    }

    /**
     * Here the waiting-room row follows isCurrentChairman alone. Role views are then reapplied,
     * and the adapter is refreshed so the rows redraw.
     */
    private fun refreshRole() {
        binding.vgWaitingMeeting.visibility = if (meetingManager.isCurrentChairman) View.VISIBLE else View.GONE
        updateViewByRole()
        adapter!!.refresh()
    }

    /**
     * Does nothing without an activity; otherwise handleState runs on the UI thread.
     */
    private fun notifyState(s: String) {
        val activity: Activity? = contextRef.get();
        if (activity == null) {
            return
        } else {
            activity.runOnUiThread { this.handleState(s) }
        }
    }

    /**
     * DURATION restores the extend icon, and POLICY rereads meeting.policy and restores the lock
     * icon. A null or empty key posts both in turn, DURATION first. Any other non-empty key
     * changes nothing.
     */
    private fun handleState(key: String?) {
        if ("DURATION" == key) {
            binding.ivExtendIcon.visibility = View.VISIBLE
            binding.pbExtendIcon.visibility = View.GONE
        } else if ("POLICY" == key) {
            binding.ivLockIcon.setImageResource(if (meeting.policy == 1) 2131231157 else 2131231280)
            binding.tvMeetingPolicyDescription.setText(if (meeting.policy == 1) R.string.string_meeting_locked_des else R.string.string_meeting_unlocked_des)
            binding.ivLockIcon.visibility = View.VISIBLE
            binding.pbLockIcon.visibility = View.GONE
        } else if ("TIMESTAMP" != key && TextUtils.isEmpty(key)) {
            notifyState("DURATION")
            notifyState("POLICY")
        }
    }

    /**
     * The adapter is refreshed before the title is recounted, so the list and the count reflect
     * the same data.
     */
    private fun updateParticipantCount(activity: Activity) {
        adapter!!.refresh()
        binding.title.setText(activity.getString(
            R.string.meeting_participant_number,
            countJoinedParticipants(),
            participantList.size()
        ))
    }

    /** Counts joined participants and logs the result. */
    private fun countJoinedParticipants(): Int {
        // An empty list gives 0. With 2 of 4 entries joined, the loop returns 2.
        var count = 0
        // Holds the list's monitor while iterating, which excludes any other code that
        // synchronizes on the same object.
        synchronized(participantList) {
            for (p in participantList.data) {
                if (p.isJoined()) count++
            }
        }
        ScreenGroupCall.debugLog("MPA getJoinedParticipantCount > $count")
        return count
    }
    /**
     * Body of policyRunnable.
     */
    private fun showPolicyView() {
        binding.ivLockIcon.visibility = View.VISIBLE
        binding.pbLockIcon.visibility = View.GONE
    }
    /**
     * Body of durationRunnable, which runs 15000 ms after startDurationTimer unless cancelled.
     */
    private fun showDurationView() {
        binding.ivExtendIcon.visibility = View.VISIBLE
        binding.pbExtendIcon.visibility = View.GONE
    }
    /**
     * The label offers the opposite action: when not all cameras are closed, it shows the
     * close-all text.
     */
    private fun updateCameraText() {
        binding.btnActionAllCamera.setText(if (!meetingManager.isAllCamerasClosed) R.string.menu_close_all_cameras else R.string.menu_open_all_cameras)
    }
    /**
     * Reached only through signal code 4, and only for users in the chairman group.
     */
    private fun updateLowerHandsState() {
        binding.ivLowerHandAll.isEnabled = meetingManager.canLowerAllHands()
    }
    private fun updateMicrophoneText() {
        binding.btnActionAllMicrophone.setText(if (!meetingManager.isAllMicrophonesMuted) R.string.menu_mute_all_microphones else R.string.menu_unmute_all_microphones)
    }
    // ------------------------------------------------------------------
    // Internal click handlers
    // ------------------------------------------------------------------
    private fun onRefreshClick(view: View?) {
        listener?.switchLayout()
    }
    /**
     * If any camera is open, isAllCamerasClosed is false and true is passed; if all are closed,
     * false is passed.
     */
    private fun onToggleCamerasClick(view: View?) {
        listener?.setMicMuted(!meetingManager.isAllCamerasClosed())
    }
    /**
     * The argument is true unless every microphone is already muted.
     */
    private fun onToggleMicrophonesClick(view: View?) {
        listener?.setSpeakerOn(!meetingManager.isAllMicrophonesMuted())
    }
    /**
     * Wired to the row that is shown only when chairman control is supported.
     */
    private fun onMuteAllClick(view: View?) {
        listener?.showChat()
    }
    /**
     * Wired to ivLowerHandAll, whose enabled state updateLowerHandsState keeps in line with
     * canLowerAllHands.
     */
    private fun onUnmuteAllClick(view: View?) {
        listener?.setAudioVideo(true, false)
    }
    private fun onAllowAllClick(view: View?) {
        listener?.endMeeting()
    }
    /**
     * Wired to the waiting-room row, which is shown only to the current chairman.
     */
    private fun onWaitingRoomClick(view: View?) {
        listener?.hideParticipants()
    }
    private fun onInviteClick(view: View?) {
        // Passes the clicked view's id. onHandClick calls the same method with the hand view's id,
        // so the listener tells the two apart only by id.
        listener?.setLayout(view!!.id)
    }
    /**
     * The lock icon is swapped for its progress bar before the listener call. Either a POLICY
     * event through handleState or the delayed restorePanel brings it back, whichever comes first.
     * This delay is posted on the view, so removing policyRunnable does not cancel it.
     */
    private fun onShowParticipantsClick(view: View?) {
        binding.ivLockIcon.setVisibility(View.INVISIBLE)
        binding.pbLockIcon.setVisibility(View.VISIBLE)
        listener?.showParticipants()
        // Brings the policy icon back after a short delay.
        view?.postDelayed({ this.restorePanel() }, 7000)
    }
    private fun restorePanel() {
        binding.ivLockIcon.setVisibility(View.VISIBLE)
        binding.pbLockIcon.setVisibility(View.GONE)
    }
    /**
     * For chairmen, toggles between the list and the settings page, and the icon follows the page
     * shown. For others, it calls setAudioVideo(false, true) when the hand is not raised, then
     * blocks further clicks until signal code 5 re-enables them.
     */
    private fun onChairmanToggleClick(icon: ImageView, view: View?) {
        if (meetingManager.isInChairmanGroup) {
            if (binding.recyclerView.getVisibility() == View.VISIBLE) {
                binding.recyclerView.setVisibility(View.INVISIBLE)
                binding.scvMeetingSetting.setVisibility(View.VISIBLE)
                icon.setImageResource(2131231056)
            } else {
                binding.recyclerView.setVisibility(View.VISIBLE)
                binding.scvMeetingSetting.setVisibility(View.INVISIBLE)
                icon.setImageResource(2131230831)
            }
        } else {
            listener?.setAudioVideo(false, !meetingManager.isHandRaised())
            view?.isClickable = false
        }
    }
    /**
     * Uses the hand view's id rather than the clicked view's.
     */
    private fun onHandClick(icon: View, view: View?) {
        listener?.setLayout(icon.id)
    }
    /**
     * Wired to the extend-duration row.
     */
    private fun onSwitchLayoutClick(view: View?) {
        listener?.hangUp()
    }
    /**
     * Wired to the lower-hands row, which initView shows only to the chairman group.
     */
    private fun onLowerAllHandsClick(view: View?) {
        listener?.toggleCamera()
    }
}
