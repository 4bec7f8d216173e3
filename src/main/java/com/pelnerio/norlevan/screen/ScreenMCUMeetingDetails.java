package com.pelnerio.norlevan.screen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MeetingStartTask;

import app.meeting.api.MeetingApi;
import app.util.AsyncTaskHelper;
import app.util.DateFormatter;
import app.util.UiHelper;

/**
 * A meeting's details from the meeting server (extra "meetingId"): title, id, time, duration and
 * participants. An ongoing meeting can be joined (MeetingStartTask); the chairman can cancel one
 * that has not ended. Extras "ringtone" and "view_manually" tell how the screen was opened.
 */
public class ScreenMCUMeetingDetails extends BaseScreen {
    private String meetingId;
    private MCUMeeting meeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_mcu_meeting_details);
        meetingId = getIntent().getStringExtra("meetingId");
        if (TextUtils.isEmpty(meetingId)) {
            finish();
            return;
        }
        findViewById(R.id.btJoin).setOnClickListener(v -> {
            if (meeting != null && isNetworkConnected()) {
                new MeetingStartTask(this).joinMeeting(meeting);
            }
        });
        findViewById(R.id.btCancelMeeting).setOnClickListener(v -> cancelMeeting());
        load();
    }

    private void load() {
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, MCUMeeting>() {
            @Override
            protected MCUMeeting doInBackground(Void... voids) {
                return MeetingApi.getMeetingInfo(meetingId);
            }

            @Override
            protected void onPostExecute(MCUMeeting result) {
                if (isFinishing()) {
                    return;
                }
                if (result == null) {
                    UiHelper.showToast(ScreenMCUMeetingDetails.this, getString(R.string.meeting_not_exists), Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                meeting = result;
                show(result);
            }
        }, new Void[0]);
    }

    private void show(MCUMeeting m) {
        ((TextView) findViewById(R.id.tvSubject)).setText(m.getTitle());
        ((TextView) findViewById(R.id.tvId)).setText(m.getId());
        ((TextView) findViewById(R.id.tvStartTime)).setText(
                m.getDate() != null ? DateFormatter.formatRelativeDateTime(m.getDate(), true) : "");
        ((TextView) findViewById(R.id.tvDuration)).setText(String.valueOf(m.getDuration() / 60));
        StringBuilder names = new StringBuilder();
        for (MCUMeetingParticipant participant : m.getParticipants().getData()) {
            if (participant.getContact() == null) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(participant.getContact().getDisplayName());
        }
        ((TextView) findViewById(R.id.tvParticipants)).setText(names);
        boolean ended = m.getStatus() == MCUMeeting.Status.History || m.getStatus() == MCUMeeting.Status.Cancelled;
        findViewById(R.id.btJoin).setVisibility(m.getStatus() == MCUMeeting.Status.Ongoing ? View.VISIBLE : View.GONE);
        findViewById(R.id.btCancelMeeting).setVisibility(m.amIChairman() && !ended ? View.VISIBLE : View.GONE);
    }

    private void cancelMeeting() {
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return MeetingApi.cancelMeeting(meetingId);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (isFinishing()) {
                    return;
                }
                if (Boolean.TRUE.equals(ok)) {
                    finish();
                } else {
                    UiHelper.showToast(ScreenMCUMeetingDetails.this, getString(R.string.mcu_meeting_error_request_failed), Toast.LENGTH_SHORT);
                }
            }
        }, new Void[0]);
    }
}
