package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.Utils.ScheduleMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

import app.chat.EventDirection;

/**
 * The messages still waiting to be sent at their scheduled time; tapping one offers to cancel it
 * on the server.
 */
public class ScreenScheduledEventExplorer extends BaseScreen {

    /** Asks to cancel scheduled messages; on yes the server is told to drop them, then onConfirmed runs. */
    public static class CancelScheduleDialog {
        private final Context context;
        private final Set ids;
        private Runnable onConfirmed;

        public CancelScheduleDialog(Context context, Set ids) {
            this.context = context;
            this.ids = ids;
        }

        public void setOnConfirmed(Runnable onConfirmed) {
            this.onConfirmed = onConfirmed;
        }

        public void show() {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.cancel_scheduled_message)
                    .setPositiveButton(R.string.string_yes_dialog, (dialog, which) -> {
                        ScheduleMessage delete = new ScheduleMessage();
                        delete.setAction(ScheduleMessage.ActionType.Delete);
                        delete.setIds(TextUtils.join(",", ids));
                        IMService.sendPacket(delete);
                        if (onConfirmed != null) {
                            onConfirmed.run();
                        }
                    })
                    .setNegativeButton(R.string.string_no_dialog, null)
                    .show();
        }
    }

    private final List<NgnHistorySMSEvent> scheduled = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_simple_list);
        ((TextView) findViewById(R.id.tvHeader)).setText(R.string.meeting_schedule);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            final NgnHistorySMSEvent event = scheduled.get(position);
            Set ids = new java.util.TreeSet();
            ids.add(event.getUniqueId());
            CancelScheduleDialog dialog = new CancelScheduleDialog(this, ids);
            dialog.setOnConfirmed(() -> {
                ImHistoryManager.getInstance().cancelMessage(event.getUniqueId());
                refresh();
            });
            dialog.show();
        });
        refresh();
    }

    private void refresh() {
        scheduled.clear();
        adapter.clear();
        for (Object item : ImHistoryManager.getInstance().getAllEvents()) {
            NgnHistorySMSEvent event = (NgnHistorySMSEvent) item;
            if (EventDirection.isScheduled(event) && event.getStatus() == NgnHistoryEvent.StatusType.Outgoing
                    && event.getEndTime() > System.currentTimeMillis()) {
                scheduled.add(event);
                adapter.add(event.getContent());
            }
        }
    }
}
