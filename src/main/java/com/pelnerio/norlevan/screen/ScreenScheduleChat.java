package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.Utils.ScheduleMessage;

import java.util.Calendar;

import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

import app.ar.ChatUtils;

/**
 * A message to a contact (extra "jid") that the chat server sends at a chosen time: it goes to the
 * server's service.sip as a scheduled set request and shows in the chat as scheduled (its end time
 * is the send time) until the server reports it sent.
 */
public class ScreenScheduleChat extends BaseScreen {

    public static void open(Activity activity, String jid) {
        activity.startActivity(new Intent(activity, ScreenScheduleChat.class).putExtra("jid", jid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_schedule_chat);
        final String jid = ChatUtils.withDefaultSuffix(getIntent().getStringExtra("jid"));
        final EditText text = findViewById(R.id.etMessage);
        final DatePicker date = findViewById(R.id.datePicker);
        final TimePicker time = findViewById(R.id.timePicker);
        findViewById(R.id.btnSchedule).setOnClickListener(v -> {
            String body = text.getText().toString().trim();
            Calendar when = Calendar.getInstance();
            when.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute(), 0);
            long now = ChatUtils.currentTime();
            if (TextUtils.isEmpty(body) || when.getTimeInMillis() <= now) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
                return;
            }
            schedule(jid, body, when.getTimeInMillis(), now);
            finish();
        });
    }

    static void schedule(String jid, String body, long when, long now) {
        ScheduleMessage message = new ScheduleMessage();
        message.setRecipient(jid);
        message.setTimestamp(String.valueOf(when));
        message.setBody(body);
        ChatUtils.trackScheduledMessage(message);

        NgnHistorySMSEvent event = new NgnHistorySMSEvent(jid, NgnHistoryEvent.StatusType.Outgoing);
        event.setSender(IMService.getCurrentUser());
        event.setContent(body);
        event.setImType(1);
        event.setUniqueId(message.getStanzaId());
        event.setStartTime(now);
        event.setEndTime(when);
        event.setSeen(true);
        ImHistoryManager.getInstance().addMessage(event);
        IMService.sendPacket(message);
    }
}
