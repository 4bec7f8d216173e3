package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MeetingStartTask;

import org.norlevan.ngn.model.NgnContact;

import java.util.ArrayList;
import java.util.List;

import app.engine.SessionManager;
import app.settings.UserAccount;

/**
 * Creates a meeting, or saves an edited one, and starts it (MeetingStartTask: the meeting server
 * saves it, then an ongoing meeting is joined). Extras: "meeting" (an MCUMeeting to start from;
 * one with an id is edited), "title", "create_group" (the meeting gets a meeting group under the
 * title) and "show_participants" (the contact picker opens at once).
 */
public class ScreenMCUCreateNewMeeting_ChinaMobile extends BaseScreen {
    private static final int REQUEST_PICK_PARTICIPANTS = 1;

    private MCUMeeting meeting;
    private boolean editing;
    private EditText titleView;
    private TextView participantsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_mcu_create_meeting);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        meeting = (MCUMeeting) extras.getSerializable("meeting");
        if (meeting == null) {
            meeting = MCUMeeting.createStartNowMeeting();
        }
        editing = !TextUtils.isEmpty(meeting.getId());

        String title = extras.getString("title");
        if (TextUtils.isEmpty(title)) {
            title = meeting.getTitle();
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.meeting_default_topic, UserAccount.getInstance().getContact().getDisplayName());
        }
        titleView = findViewById(R.id.etSubject);
        titleView.setText(title);
        if (extras.getBoolean("create_group", false)) {
            meeting.setDorvoRiaName(title);
        }
        participantsView = findViewById(R.id.tvParticipants);
        showParticipants();

        findViewById(R.id.btAddParticipants).setOnClickListener(v -> pickParticipants());
        findViewById(R.id.btStart).setOnClickListener(v -> start());
        if (extras.getBoolean("show_participants", false)) {
            pickParticipants();
        }
    }

    private void pickParticipants() {
        Intent intent = ScreenContactPicker.createIntent(this, true);
        ArrayList<NgnContact> picked = new ArrayList<>();
        for (MCUMeetingParticipant participant : meeting.getParticipants().getData()) {
            if (participant.getContact() != null) {
                picked.add(participant.getContact());
            }
        }
        intent.putExtra(ScreenContactPicker.EXTRA_INIT_CONTACTS, picked);
        startActivityForResult(intent, REQUEST_PICK_PARTICIPANTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PARTICIPANTS || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> ids = data.getStringArrayListExtra(ScreenContactPicker.RESULT_SELECTED);
        if (ids == null) {
            return;
        }
        List<NgnContact> contacts = SessionManager.getInstance().getContactService().getContactsByIds(ids.toArray(new String[0]));
        for (NgnContact contact : contacts) {
            if (!meeting.getParticipants().isParticipantExisted(contact.getUserId())) {
                meeting.getParticipants().addParticipant(new MCUMeetingParticipant(contact));
            }
        }
        showParticipants();
    }

    private void showParticipants() {
        StringBuilder names = new StringBuilder();
        for (MCUMeetingParticipant participant : meeting.getParticipants().getData()) {
            if (participant.getContact() == null) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(participant.getContact().getDisplayName());
        }
        participantsView.setText(names);
    }

    private void start() {
        String title = titleView.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleView.requestFocus();
            return;
        }
        if (!isNetworkConnected()) {
            return;
        }
        meeting.setTitle(title);
        MeetingStartTask task = new MeetingStartTask(this);
        task.setEditing(editing);
        task.startWithMeeting(meeting);
    }
}
