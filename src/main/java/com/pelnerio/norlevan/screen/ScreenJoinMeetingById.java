package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelnerio.facepro.R;

/**
 * Joins a meeting by its id and password: the meeting is looked up on the meeting server and, when
 * it is ongoing and the password matches, joined (BaseScreen.getMeetingInfoFromServer).
 */
public class ScreenJoinMeetingById extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_join_meeting_by_id);
        final EditText idView = findViewById(R.id.etMeetingId);
        final EditText passwordView = findViewById(R.id.etMeetingPassword);
        findViewById(R.id.btJoin).setOnClickListener(v -> {
            String meetingId = idView.getText().toString().trim();
            if (TextUtils.isEmpty(meetingId)) {
                idView.requestFocus();
                return;
            }
            String password = passwordView.getText().toString();
            if (isNetworkConnected()) {
                getMeetingInfoFromServer(meetingId, TextUtils.isEmpty(password) ? null : password, false);
            }
        });
    }
}
