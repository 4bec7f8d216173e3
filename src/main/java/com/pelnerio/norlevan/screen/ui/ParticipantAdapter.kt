/*
 * Shows meeting participants in a list that can be sorted and filtered, using one of two row
 * layouts. ParticipantAdapter keeps the full roster in participants and a working subset in the
 * base class's items. applyFilter and refresh rebuild or trim that subset, and onItemsChanged
 * sorts it with ParticipantComparator. Each ParticipantViewHolder it creates is kept in holders so
 * release() can detach them; popup-style holders observe their participant and update their views
 * on the UI thread when it notifies them. Row controls forward taps to an MCUParticipantChecks
 * listener, most of them only when the meeting manager reports that the user is in the chairman
 * group.
 */
package com.pelnerio.norlevan.screen.ui

import app.ui.list.BindingViewHolder
import app.ui.list.ParticipantAdapterBase
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import app.binding.ContactItemBaseBinding
import app.binding.PopupMeetingParticipantRowBinding
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList
import com.pelnerio.norlevan.mcu.MCUParticipantChecks
import com.pelnerio.norlevan.mcu.MeetingManagerCenter
import app.notification.AppContext
import app.notification.NotificationEngine
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.Observable
import java.util.Observer
import org.norlevan.ngn.NgnProject
import org.norlevan.ngn.model.NgnContact
import org.norlevan.ngn.utils.AppLog
import org.norlevan.ngn.utils.StringUtil
import app.util.UiHelper

/**
 * alternateLayout picks ContactItemBaseBinding rows instead of PopupMeetingParticipantRowBinding
 * rows for every holder this adapter creates. meetingManager may be null; then no row treats the
 * user as admin, speaker control counts as unsupported, and only the participant's own flag can
 * give the expert badge.
 */
class ParticipantAdapter(
    activity: Activity,
    private val participants: MCUMeetingParticipantList,
    private val meetingManager: MeetingManagerCenter?,
    private val alternateLayout: Boolean,
) : ParticipantAdapterBase() {
    /**
     * Held weakly so the adapter does not keep the activity alive; release() clears it.
     */
    private val activityRef: WeakReference<Activity?> = WeakReference(activity)
    /**
     * Every holder created so far, kept only so release() can unbind them; each
     * onCreateBindingViewHolder call adds one and release() empties it.
     */
    private val holders = ArrayList<ParticipantViewHolder>()
    /**
     * Holders copy this once, when they are created, so a listener set later only reaches holders
     * created after that call.
     */
    private var listener: MCUParticipantChecks? = null
    /**
     * The lowercased filter from the last applyFilter call; it lets the next call tell whether the
     * new text only narrows the old one.
     */
    private var filterText = ""

    /**
     * Sorts items in place whenever the base class reports new items, and refresh() calls it
     * directly when the count has not changed. The cast assumes items holds only
     * MCUMeetingParticipant objects.
     */
    override fun onItemsChanged() {
        @Suppress("UNCHECKED_CAST")
        Collections.sort(items as MutableList<MCUMeetingParticipant>, ParticipantComparator())
    }

    /**
     * Lowercases the filter with the default locale and takes one of three paths while holding a
     * lock on items. For example, with previous filter "an", the new filter "ann" takes the
     * narrowing path and only drops rows; "a" does not start with "an", so the list is rebuilt
     * from participants.data. An empty filter resubmits the whole roster.
     */
    fun applyFilter(_filter: String) {
        val filter = _filter.lowercase(Locale.getDefault())
        synchronized(items) {
            if (filter.isEmpty()) {
                submitItems(participants.data)
            } else if (filterText.isNotEmpty() && filter.startsWith(filterText)) {
                // The new filter narrows the previous one, so only the current items need checking
                for (i in items.indices.reversed()) {
                    val p = items[i] as MCUMeetingParticipant
                    val contact = p.contact
                    // The display name is compared in lowercase, while userId is compared as
                    // stored against the lowercased filter, here and in the rebuild branch.
                    if (!contact.displayName.lowercase().contains(filter) && !contact.userId
                            .contains(filter)
                    ) {
                        // Walking the indices from the end means this removal leaves the indices
                        // still to be visited unchanged.
                        items.removeAt(i)
                    }
                }
                // Notified directly rather than through submitItems, because items was edited in
                // place.
                notifyDataSetChanged()
            } else {
                // The new filter is wider than the last one or unrelated to it, so rows removed
                // earlier could match again; the list starts over from the full roster.
                items.clear()
                for (item in participants.data) {
                    val p = item
                    val contact = p.contact
                    if (contact.userId.contains(filter) ||
                        contact.displayName.lowercase().contains(filter)
                    ) {
                        items.add(p)
                    }
                }
                notifyDataSetChanged()
            }
            // Stored after every branch, so an empty filter resets it and the next non-empty
            // filter always takes the rebuild path.
            filterText = filter
        }
    }

    override fun onCreateBindingViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ParticipantViewHolder {
        // The activity must still be held: once release() clears activityRef, the !! here throws.
        val activity = activityRef.get()!!
        val meetingManager = meetingManager
        val listener = listener
        val binding: ViewDataBinding
        if (!alternateLayout) {
            binding =
                PopupMeetingParticipantRowBinding.inflate(
                    LayoutInflater.from(
                        activityRef.get()!!,
                    ),
                    parent,
                    false,
                )
        } else {
            binding =
                ContactItemBaseBinding.inflate(
                    LayoutInflater.from(
                        activityRef
                            .get()!!,
                    ),
                    parent,
                    false,
                )
        }
        // The holder keeps meetingManager and the current listener for its whole lifetime.
        val holder = ParticipantViewHolder(activity, meetingManager, listener, binding)
        holders.add(holder)
        return holder
    }

    /**
     * A changed count means participants were added or removed, so the full roster is resubmitted;
     * otherwise only the order is refreshed by re-sorting. A filter that has shrunk items also
     * makes the sizes differ, so this call brings back the unfiltered roster.
     */
    fun refresh() {
        if (items.size != participants.data.size) {
            submitItems(participants.data)
        } else {
            onItemsChanged()
        }
        // Rows are redrawn even when only the sort ran.
        notifyDataSetChanged()
    }

    /**
     * Detaches every holder from its participant and drops the listener and the activity; after
     * this, onCreateBindingViewHolder can no longer get an activity.
     */
    fun release() {
        for (holder in holders) {
            holder.unbind()
        }
        holders.clear()
        listener = null
        activityRef.clear()
    }

    fun setListener(listener: MCUParticipantChecks?) {
        this.listener = listener
    }

    /**
     * Orders rows by status ascending, then by rank descending, then by display name ignoring
     * case. Names that start with Chinese are compared through their plain pinyin form.
     */
    private class ParticipantComparator : Comparator<MCUMeetingParticipant> {
        override fun compare(
            p1: MCUMeetingParticipant,
            p2: MCUMeetingParticipant,
        ): Int = compareParticipants(p1, p2)

        private fun compareParticipants(
            p1: MCUMeetingParticipant,
            p2: MCUMeetingParticipant,
        ): Int {
            // Status decides first; rank and name only break ties between equal statuses.
            var result = compareInts(p1.status, p2.status)
            if (result == 0) {
                // Higher rank comes first
                result =
                    rankOf(p2) - rankOf(p1)
                // Example: p1 is the everyone row (102) and p2 is an original chairman (10); 10 -
                // 102 = -92, so p1 sorts first. Ranks are small constants, so this subtraction
                // cannot overflow.
                if (result == 0) {
                    val name1 = p1.contact.displayName
                    val name2 = p2.contact.displayName
                    // Only names that start with Chinese are converted, so their pinyin key and a
                    // Latin name go through the same case-insensitive compareTo.
                    val sort1 =
                        if (StringUtil.startsWithChinese(name1)) {
                            StringUtil.toPinyinPlain(name1)
                        } else {
                            name1
                        }
                    val sort2 =
                        if (StringUtil.startsWithChinese(name2)) {
                            StringUtil.toPinyinPlain(name2)
                        } else {
                            name2
                        }
                    result = sort1.compareTo(sort2, true)
                }
            }
            return result
        }

        /**
         * Checked in this order, and the first match wins: the everyone and everyone-in-waiting
         * rows get 102, a participant with no userId 101, the local user (sipId equal to
         * userIdentity) 100, the original chairman 10, an expert 9, a banned participant 4, anyone
         * else 1. The special rows are found by comparing against localized strings from
         * AppContext.
         */
        private fun rankOf(participant: MCUMeetingParticipant): Int =
            if (participant.contact.displayName == AppContext.getContext().getString(R.string.str_everyone)
                || participant.contact.displayName == AppContext.getContext().getString(
                    R.string.str_everyone_in_waiting,
                )
            ) {
                102
            } else if (participant.contact.userId.isNullOrEmpty()) {
                101
            } else if (participant.contact.sipId == NotificationEngine.getInstance().userIdentity) {
                100
            } else if (participant.isOriginalChairman) {
                10
            } else if (participant.isExpert) {
                9
            } else if (participant.isBanned) {
                4
            } else {
                1
            }

        /**
         * Returns -1, 0 or 1 by comparison instead of subtraction, so the result cannot overflow
         * for any pair of status values.
         */
        private fun compareInts(
            x: Int,
            y: Int,
        ): Int =
            if (x < y) {
                -1
            } else if (x == y) {
                0
            } else {
                1
            }
    }

    /**
     * Binds one participant row. Popup rows also observe their participant and apply later changes
     * in update(); contact rows only get static fields and a single click handler.
     */
    class ParticipantViewHolder(
        activity: Activity,
        private val meetingManager: MeetingManagerCenter?,
        private val listener: MCUParticipantChecks?,
        private val binding: ViewDataBinding,
    ) : BindingViewHolder(
            binding,
        ),
        Observer {
        /**
         * Weak so a holder that outlives the screen does not keep the activity alive; once
         * unbind() clears it, bindParticipant, getStatus and update return early.
         */
        private val activityRef: WeakReference<Activity?> = WeakReference(activity)

        override fun bind(
            position: Int,
            data: Any,
        ) {
            // The base adapter passes items as Any; anything other than a participant fails this
            // cast.
            bindParticipant(position, data as MCUMeetingParticipant)
        }

        /**
         * Stops observing the participant found in itemView.tag, if there is one, then drops the
         * activity so later callbacks do nothing.
         */
        fun unbind() {
            val dataObj = itemView.tag
            if (dataObj != null && dataObj is MCUMeetingParticipant) {
                dataObj.deleteObserver(this)
            }
            activityRef.clear()
        }

        /**
         * Returns null once the activity is gone. Roles are tested in a fixed order, so an
         * original chairman who is also banned still reads as original chairman. A guest whose
         * sipId equals self gets the attending label instead of the guest label.
         */
        private fun getStatus(
            participant: MCUMeetingParticipant,
            self: String?,
        ): String? {
            val activity = activityRef.get() ?: return null
            val statusString: String?
            if (participant.isOriginalChairman) {
                statusString = activity.getString(R.string.participant_original_chairman)
            } else if (participant.isCurrentChairman) {
                statusString = activity.getString(R.string.participant_chairman)
            } else if (participant.isCoChairman) {
                statusString = activity.getString(R.string.participant_co_chairman)
            } else if (participant.isGuest) {
                val userId = participant.contact.sipId
                statusString =
                    if (self == userId) {
                        activity.getString(R.string.participant_attending)
                    } else {
                        activity.getString(R.string.participant_as_guest)
                    }
            } else if (participant.isBanned) {
                statusString = activity.getString(R.string.participant_blocked)
            } else if (participant.isJoined) {
                statusString = activity.getString(R.string.participant_attending)
            } else {
                statusString = activity.getString(R.string.participant_invited)
            }
            return statusString
        }

        /**
         * False whenever meetingManager is null. It is read on every access, so click handlers see
         * the chairman-group state at tap time, not at bind time.
         */
        private val isAdmin: Boolean
            get() = if (meetingManager == null) false else meetingManager.isInChairmanGroup

        fun bindParticipant(
            position: Int,
            participant: MCUMeetingParticipant,
        ) {
            // Nothing is bound once the activity has been released.
            val activity = activityRef.get() ?: return
            // Contact layout: only name, role text, avatar and a row click are set, and no
            // observer is registered for these rows.
            if (binding is ContactItemBaseBinding) {
                val contact = participant.contact
                val contactBinding = binding
                if (contact != null) {
                    contactBinding.secondaryIcon.setVisibility(View.GONE)
                    contactBinding.trailingView.setVisibility(View.GONE)
                    contactBinding.nameText.setText(contact.displayName)
                    // Shows the chairman or co-chairman label, or an empty string, so a recycled
                    // row never keeps a role text from its previous participant.
                    contactBinding.roleText.setText(if (participant.isCurrentChairman) {
                        activity
                            .getString(R.string.participant_chairman)
                    } else (if (participant.isCoChairman) {
                        activity
                            .getString(R.string.participant_co_chairman)
                    } else {
                        ""
                    }))

                    // The everyone row gets a fixed icon instead of a contact avatar.
                    if (contact.displayName == activity.getString(R.string.str_everyone)) {
                        contactBinding.avatar.setImageResource(R.drawable.action_main_start_conference)
                    } else {
                        UiHelper.setAvatarImage(activity, contact, contactBinding.avatar)
                    }
                    (contactBinding.infoView.parent as View).setOnClickListener { _: View? ->
                        if (listener != null) {
                            listener.isAudioOn(participant)
                        }
                    }
                }
            } else {
                // If the tag holds a participant, this holder stops observing it before observing
                // the new one, so a reused holder reacts to only one participant.
                var dataObj = itemView.tag
                if (dataObj != null) {
                    dataObj = dataObj as MCUMeetingParticipant
                    dataObj.deleteObserver(this)
                }
                participant.addObserver(this)

                val name = binding as PopupMeetingParticipantRowBinding
                val contact = participant.contact
                if (contact != null) {
                    name.nameText.setText(contact.displayName)
                }

                // Status icon: gray by default; a joined participant gets a platform icon, or
                // green when no platform flag is set; a banned participant gets red whatever else
                // is true.
                var tintColor = R.drawable.dot_gray
                if (participant.isJoined) {
                    tintColor = if (participant.isAndroidPlatform) {
                        R.drawable.android_icon_small
                    } else if (participant.isIosPlatform) {
                        R.drawable.ios_icon_small
                    } else if (participant.isWindowsPlatform) {
                        R.drawable.windows_icon_small
                    } else {
                        R.drawable.dot_green
                    }
                }

                tintColor =
                    if (participant.isBanned) {
                        R.drawable.dot_red
                    } else {

                        tintColor
                    }

                name.statusText.setCompoundDrawablesWithIntrinsicBounds(
                    activity
                        .resources
                        .getDrawable(tintColor),
                    null,
                    null,
                    null,
                )
                // self must be non-null here, because both branches assert it. In remote builds
                // the status label is followed by the contact's userId in parentheses.
                val self = NotificationEngine.getInstance().userIdentity
                if (NgnProject.isRemote) {
                    name.statusText.setText(getStatus(participant, self!!) + " (" + contact?.userId + ")")
                } else {
                    name.statusText.setText(getStatus(participant, self!!))
                }
                UiHelper.setAvatarImage(activity, contact, name.avatarImage)
                // The menu layout starts visible only for admins viewing a joined, non-H323
                // participant; the branches below set it again.
                name.menuLayout.setVisibility(if (isAdmin && participant.isJoined && participant.contact.type != NgnContact.Type.H323) View.VISIBLE else View.GONE)
                name.menuLayout.setVisibility(if (isAdmin && participant.isJoined && participant.contact.type != NgnContact.Type.H323) View.VISIBLE else View.GONE)
                // The raised-hand icon shows for any non-H323 participant with the flag, whether
                // or not the user is an admin.
                name.statusIcon.setVisibility(if (participant.isRaiseHand && participant.contact.type != NgnContact.Type.H323) View.VISIBLE else View.GONE)
                name.microphoneButton.setColors(
                    activity.getResources().getColor(R.color.app_main_color),
                    Color.RED,
                )

                // Camera, microphone and speaker controls appear only for joined, non-H323
                // participants; every other row hides all three.
                if (participant.isJoined && participant.contact.type != NgnContact.Type.H323) {
                    name.iconImage.setVisibility(View.VISIBLE)
                    name.iconImage.setImageResource(if (participant.isCameraOn) R.drawable.baseline_videocam_24 else R.drawable.baseline_videocam_off_24)
                    name.microphoneButton.setVisibility(View.VISIBLE)
                    name.microphoneButton.animateMicrophone(participant.isMicrophoneOn, false)

                    var isSupport = false
                    if (meetingManager != null) {
                        isSupport = meetingManager.isSupportSpeakerControl
                    }

                    // The speaker icon appears only when the meeting manager supports speaker
                    // control: main color when the participant may speak, red otherwise.
                    if (isSupport) {
                        name.muteIcon.setVisibility(View.VISIBLE)
                        if (participant.isAllowSpeaker) {
                            name.muteIcon.setImageResource(R.drawable.speaker_on)
                            name.muteIcon.setColorFilter(activity.getColor(R.color.app_main_color))
                        } else {
                            name.muteIcon.setImageResource(R.drawable.speaker_off)
                            name.muteIcon.setColorFilter(Color.RED)
                        }
                    } else {
                        name.muteIcon.setVisibility(View.GONE)
                    }
                    name.primaryButton.setVisibility(View.GONE)
                    // A pending microphone or camera request hides that control with INVISIBLE, so
                    // it keeps its space, and shows the menu layout in its place.
                    if (participant.isSendingMicrophoneRequest) {
                        name.microphoneButton.setVisibility(View.INVISIBLE)
                        name.menuLayout.setVisibility(View.VISIBLE)
                    } else {
                        name.menuLayout.setVisibility(View.GONE)
                    }

                    if (participant.isSendingCameraRequest) {
                        name.iconImage.setVisibility(View.INVISIBLE)
                        name.menuLayout.setVisibility(View.VISIBLE)
                    } else {
                        name.menuLayout.setVisibility(View.GONE)
                    }
                    // For joined rows this last assignment decides the menu layout: it shows while
                    // a microphone or camera request is pending, or, for admins, a kick request.
                    name.menuLayout.setVisibility(if (participant.isSendingMicrophoneRequest || participant.isSendingCameraRequest || (isAdmin && participant.isSendingKickRequest)) View.VISIBLE else View.GONE)
                } else {
                    name.microphoneButton.setVisibility(View.GONE)
                    name.iconImage.setVisibility(View.GONE)
                    name.muteIcon.setVisibility(View.GONE)
                    // Admin controls for participants who have not joined: a pending kick request
                    // shows the menu layout; otherwise a banned participant gets an unblock
                    // button, and anyone else gets an invite button unless they are in the waiting
                    // room.
                    if (isAdmin && !participant.isJoined) {
                        if (participant.isSendingKickRequest) {
                            name.primaryButton.setVisibility(View.INVISIBLE)
                            name.menuLayout.setVisibility(View.VISIBLE)
                        } else {
                            if (participant.isBanned) {
                                name.primaryButton.setText(R.string.participant_unblock)
                                name.primaryButton.setVisibility(View.VISIBLE)
                                name.menuLayout.setVisibility(View.GONE)
                            } else {
                                name.primaryButton.setText(R.string.participant_invite)
                                name.primaryButton.setVisibility(if (!participant.isInWaitingRoom) View.VISIBLE else View.GONE)
                                name.menuLayout.setVisibility(View.GONE)
                            }
                        }
                    } else {
                        name.primaryButton.setVisibility(View.GONE)
                        name.menuLayout.setVisibility(View.GONE)
                    }
                }
                // Shows one badge, picked in this order: original chairman, current chairman,
                // co-chairman, expert; a participant with none of these roles gets no badge. The
                // expert case also accepts the meeting manager's expert check on the contact's
                // userId.
                name.badgeImage.setVisibility(View.VISIBLE)
                if (participant.isOriginalChairman) {
                    name.badgeImage.setImageResource(R.drawable.host)
                } else if (participant.isCurrentChairman) {
                    name.badgeImage.setImageResource(R.drawable.ic_crown_small)
                } else if (participant.isCoChairman) {
                    name.badgeImage.setImageResource(R.drawable.co_chairman)
                } else if (participant.isExpert || (meetingManager != null && meetingManager.isExpert(contact.userId))) {
                    if (!participant.isExpert) {
                        AppLog.log("Mismatch expert data, so bad!!!")
                    }
                    name.badgeImage.setImageResource(R.drawable.expert)
                } else {
                    name.badgeImage.setVisibility(View.GONE)
                }
                // Each of these handlers reads isAdmin at tap time and ignores H323 contacts. When
                // the listener returns true, the tapped control is hidden and the menu layout
                // shown, posted to the UI thread.
                name.iconImage.setOnClickListener { _: View? ->
                    if (!isAdmin || participant.contact.type == NgnContact.Type.H323) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        if (listener.isSpeaking(participant)) {
                            activity.runOnUiThread {
                                name.iconImage.setVisibility(View.INVISIBLE)
                                name.menuLayout.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }
                name.microphoneButton.setOnClickListener { _: View? ->
                    if (!isAdmin || participant.contact.type == NgnContact.Type.H323) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        if (listener.isHost(participant)) {
                            activity.runOnUiThread {
                                name.microphoneButton.setVisibility(View.INVISIBLE)
                                name.menuLayout.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }
                name.muteIcon.setOnClickListener { _: View? ->
                    if (!isAdmin || participant.contact.type == NgnContact.Type.H323) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        listener.isVideoOn(participant)
                    }
                }
                name.statusIcon.setOnClickListener { v: View? ->
                    if (!isAdmin || participant.contact.type == NgnContact.Type.H323) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        if (listener.isPinned(participant)) {
                            activity.runOnUiThread { name.statusIcon.setVisibility(View.GONE) }
                        }
                    }
                }
                val btn = name.primaryButton

                // Not limited to non-H323 contacts. For a banned participant, a true result from
                // canMute hides the button and shows the menu layout; for anyone else,
                // removeParticipant is called directly.
                btn.setOnClickListener { _: View? ->
                    if (!isAdmin) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        if (participant.isBanned) {
                            if (listener.canMute(participant)) {
                                activity.runOnUiThread {
                                    btn.setVisibility(View.INVISIBLE)
                                    name.menuLayout.setVisibility(View.VISIBLE)
                                }
                            }
                        } else {
                            listener.removeParticipant(participant)
                        }
                    }
                }
                // The waiting-room buttons are shown only to admins and forward taps to isMuted
                // and canRemove.
                name.secondaryButton.setVisibility(if (participant.isInWaitingRoom && isAdmin) View.VISIBLE else View.GONE)
                name.tertiaryButton.setVisibility(if (participant.isInWaitingRoom && isAdmin) View.VISIBLE else View.GONE)
                name.secondaryButton.setOnClickListener { _: View? ->
                    if (!isAdmin || participant.contact.type == NgnContact.Type.H323) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        listener.isMuted(participant)
                    }
                }
                name.tertiaryButton.setOnClickListener { _: View? ->
                    if (!isAdmin || participant.contact.type == NgnContact.Type.H323) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        listener.canRemove(participant)
                    }
                }
                // A row tap reaches the listener only for joined participants, and the user does
                // not need to be an admin.
                name.rootLayout.setOnClickListener { _: View? ->
                    if (!participant.isJoined) {
                        return@setOnClickListener
                    }
                    if (listener != null) {
                        listener.isAudioOn(participant)
                    }
                }
            }
            // Applies pending data-binding changes now, so the row is drawn with this
            // participant's values straight away.
            binding.executePendingBindings()
        }

        /**
         * The work is posted with runOnUiThread, so the views change on the UI thread whichever
         * thread notified. arg must be a Bundle whose "type" picks the change, and a missing type
         * falls back to "noaction". The cast to the popup binding holds because only popup rows
         * register as observers.
         */
        override fun update(
            o: Observable?,
            arg: Any?,
        ) {
            val activity = activityRef.get() ?: return
            if (o is MCUMeetingParticipant) {
                activity.runOnUiThread {
                    val b = arg as Bundle
                    val type = b.getString("type", "noaction")
                    val stateCode =
                        b.getInt("stateCode")
                    val name = binding as PopupMeetingParticipantRowBinding
                    // stateCode as this block reads it: "camera" turns the camera on for 1;
                    // "microphone" turns the mic on for 1 or 3; "state" turns the camera on for 2
                    // or 3 and the mic on for 1 or 3, so 3 turns both on and 0 turns both off.
                    // "micro_volume" takes its level from "value" and uses 0 when it is absent.
                    when (type) {
                        "camera" -> {
                            name.iconImage.setImageResource(if (stateCode == 1) R.drawable.baseline_videocam_24 else R.drawable.baseline_videocam_off_24)
                            name.iconImage.setVisibility(
                                View.VISIBLE,
                            )
                            name.menuLayout.setVisibility(View.GONE)
                        }

                        "micro_volume" -> {
                            val volume = b.getInt("value", 0)
                            name.microphoneButton.setVolume(volume)
                        }

                        "microphone" -> {
                            name.microphoneButton.animateMicrophone(
                                stateCode == 3 || stateCode == 1,
                                false,
                            )
                            name.microphoneButton.setVisibility(View.VISIBLE)
                            name.menuLayout.setVisibility(View.GONE)
                        }

                        "state" -> {
                            name.iconImage.setImageResource(if (stateCode == 2 || stateCode == 3) R.drawable.baseline_videocam_24 else R.drawable.baseline_videocam_off_24)
                            name.iconImage.setVisibility(
                                View.VISIBLE,
                            )
                            name.menuLayout.setVisibility(View.GONE)
                            name.microphoneButton.animateMicrophone(
                                stateCode == 3 || stateCode == 1,
                                false,
                            )
                            name.microphoneButton.setVisibility(View.VISIBLE)
                            name.menuLayout.setVisibility(View.GONE)
                        }

                        "raise_hand" -> {
                            name.statusIcon.setVisibility(if (stateCode == 1) View.VISIBLE else View.GONE)
                        }

                        "noaction", "ban" -> {}
                    }
                }
            }
        }
    }
}
