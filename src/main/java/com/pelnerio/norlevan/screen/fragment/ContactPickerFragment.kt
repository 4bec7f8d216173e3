/*
 * Shows a list of meeting participants and lets the user pick one, sending that participant's
 * contact back to the host activity as its result. The host activity is stored on attach, the view
 * binding is made in onCreateView, and the participant list and adapter are built in
 * onViewCreated. The public list methods should therefore only run after the view exists. Each
 * change made through addParticipant, removeParticipant or syncParticipants is followed by
 * resubmitting the list's data to the adapter.
 */
package com.pelnerio.norlevan.screen.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.SelectContactViewBinding
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList
import com.pelnerio.norlevan.mcu.MCUParticipantChecks
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter
import org.norlevan.ngn.model.NgnContact

class ContactPickerFragment : Fragment() {
    private var binding: SelectContactViewBinding? = null
    /**
     * Set in onViewCreated; reading it earlier throws UninitializedPropertyAccessException, and
     * the same holds for mAdapter.
     */
    private lateinit var participantList: MCUMeetingParticipantList
    private lateinit var mAdapter: ParticipantAdapter
    private lateinit var activity: Activity

    private fun getBinding(): SelectContactViewBinding {
        // Throws NullPointerException if called before onCreateView has set the binding.
        return binding!!
    }

    /**
     * Puts the contact under the key select_contact in the result intent, marks the result
     * RESULT_OK, then finishes the host so its caller receives it.
     */
    private fun returnSelectedContact(contact: NgnContact) {
        val bundle = Bundle()
        bundle.putSerializable("select_contact", contact)
        val dataIntent = Intent()
        dataIntent.putExtras(bundle)
        getHostActivity().setResult(Activity.RESULT_OK, dataIntent)
        getHostActivity().finish()
    }

    fun addParticipant(participant: MCUMeetingParticipant) {
        participantList.addParticipant(participant)
        mAdapter.submitItems(participantList.getData())
    }

    /**
     * Scans the list in order and returns the first participant whose contact userId equals id, or
     * null when none matches or the list is empty.
     */
    fun findParticipantByUserId(id: String): MCUMeetingParticipant? {
        for (participant in participantList.getData()) {
            if (participant.contact.userId.equals(id)) {
                return participant
            }
        }
        return null
    }

    protected fun getHostActivity(): Activity {
        return activity
    }

    fun removeParticipant(participant: MCUMeetingParticipant) {
        // The adapter is refreshed only when the list reports a removed participant through a
        // non-null return.
        if (participantList.removeParticipantByNorlevanId(participant.contact.userId) != null) {
            mAdapter.submitItems(participantList.getData())
        }
    }

    protected fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Makes the list follow contacts. Participants whose userId is absent from contacts are
     * collected first and removed afterwards, so the list is not changed while it is iterated.
     * Every contact is then passed to addParticipant, including ones already present. For example,
     * with A and B listed and contacts B and C, A is removed and both B and C are added.
     */
    fun syncParticipants(contacts: List<NgnContact>) {
        val removeList: MutableList<MCUMeetingParticipant> = ArrayList()
        for (participant in participantList.getData()) {
            val mcuContact = participant.contact
            var removeContact = true
            for (contact in contacts) {
                if (contact.userId == mcuContact.userId) {
                    removeContact = false
                }
            }
            if (removeContact) removeList.add(participant)
        }

        // remove from list that is not in the contact list
        for (participant in removeList) {
            participantList.removeParticipantByNorlevanId(participant.contact.userId)
        }

        // add new contact
        for (contact in contacts) {
            participantList.addParticipant(MCUMeetingParticipant(contact))
        }

        // notice adapter
        mAdapter.submitItems(participantList.getData())
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Keeps the host for getHostActivity, which returnSelectedContact uses to set the result.
        setActivity(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = SelectContactViewBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    /**
     * Starts from the serialized list under init_participants when arguments exist, otherwise from
     * an empty list; a missing or differently typed value under that key fails the cast.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init participant list
        if (arguments != null) participantList =
            arguments!!.getSerializable("init_participants") as MCUMeetingParticipantList else participantList =
            MCUMeetingParticipantList()

        // init adapter
        mAdapter = ParticipantAdapter(getHostActivity(), participantList, null, true)
        // Of these checks only isAudioOn acts: when the adapter calls it for a participant, the
        // fragment returns that contact and finishes the host. Every other check returns false,
        // and removal does nothing.
        mAdapter.setListener(object : MCUParticipantChecks {
            override fun isAudioOn(participant: MCUMeetingParticipant?): Boolean {
                // A null participant throws NullPointerException here.
                val contact = participant!!.contact
                returnSelectedContact(contact)
                return true
            }

            override fun isVideoOn(participant: MCUMeetingParticipant?): Boolean {
                return false
            }

            override fun isHost(participant: MCUMeetingParticipant?): Boolean {
                return false
            }

            override fun removeParticipant(participant: MCUMeetingParticipant?) {
            }

            override fun isSpeaking(participant: MCUMeetingParticipant?): Boolean {
                return false
            }

            override fun isMuted(participant: MCUMeetingParticipant?): Boolean {
                return false
            }

            override fun isPinned(participant: MCUMeetingParticipant?): Boolean {
                return false
            }

            override fun canRemove(participant: MCUMeetingParticipant?): Boolean {
                return false
            }

            override fun canMute(participant: MCUMeetingParticipant?): Boolean {
                return false
            }
        })
        mAdapter.submitItems(participantList.getData())
        getBinding().recyclerView.adapter = mAdapter
    }
}
