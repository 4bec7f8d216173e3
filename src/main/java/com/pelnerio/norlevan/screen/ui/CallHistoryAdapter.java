/*
 * Supplies a list of call history events to an Android list view, newest first, and draws each one
 * as a row with date, time, duration and a direction icon. The constructor keeps the caller's list
 * itself rather than a copy, or a new empty list when given null. addEvent inserts at the front,
 * or replaces the front entry, and then refreshes the view. getView reuses recycled rows through a
 * ViewHolder stored as the row's tag, and bind fills the holder from one event.
 */
package com.pelnerio.norlevan.screen.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MeetingUtils;

import app.notification.AppContext;
import app.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.utils.DateTimeUtils;

public class CallHistoryAdapter extends BaseAdapter {

    List events;
    private LayoutInflater inflater;

    public CallHistoryAdapter(List events){
        this.events=events==null?new ArrayList():events;
        this.inflater=LayoutInflater.from(AppContext.get());
    }

    public void addEvent(NgnHistoryEvent event, boolean isUpdate) {
        // An update replaces index 0, so the list must already hold at least one event; on an
        // empty list, set(0, …) throws IndexOutOfBoundsException.
        if (isUpdate)
            events.set(0, event);
        else
            events.add(0, event);

        notifyDataSetChanged();
    }

    public List getEvents() {
        return events;
    }

    @Override
    public NgnHistoryEvent getItem(int position) {
        return (NgnHistoryEvent) events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so every existing row's id shifts by one when an event
        // is inserted at the front.
        return position;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        // A new row is inflated only when nothing is recycled; a recycled row already carries its
        // holder in its tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_detail_call_history, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.bind((NgnHistoryEvent) events.get(position));
        return view;
    }

    private static class ViewHolder {
        private TextView timeView;
        private ImageView typeIcon;
        private TextView dateView;
        private TextView durationView;

        public ViewHolder(View view) {

            timeView = (TextView) view.findViewById(R.id.screen_detail_call_time);
            durationView = (TextView) view.findViewById(R.id.screen_detail_call_duration);
            dateView = (TextView) view.findViewById(R.id.screen_detail_call_date);
            typeIcon = (ImageView) view.findViewById(R.id.screen_detail_call_type);
        }

        public void bind(NgnHistoryEvent event) {
            dateView.setText(DateFormatter.formatSmartDateMillis(event.getStartTime()));
            timeView.setText(DateTimeUtils.formatTime(event.getStartTime(),false));

            // Both times are in milliseconds, so the duration is too.
            long duration = event.getEndTime() - event.getStartTime();
            // The duration is shown only for calls that are neither Missed nor Seen and that
            // lasted at least one second.
            if (event.getStatus() != NgnHistoryEvent.StatusType.Missed && event.getStatus() !=
                    NgnHistoryEvent.StatusType.Seen && duration >= 1000) {
                durationView.setVisibility(View.VISIBLE);
                // Adding 500 before dividing rounds to the nearest second: 2499 ms gives 2.999,
                // which truncates to 2; 2500 ms gives 3.0, which becomes 3.
                durationView.setText(MeetingUtils.formatDuration(AppContext.get(), (int) ((duration + 500) / 1000f), true));
            } else {
                durationView.setVisibility(View.GONE);
            }

            NgnHistoryEvent.StatusType status = event.getStatus();
            int iconRes;
            // Any status other than Incoming or Outgoing, Seen included, gets the missed-call
            // icon.
            if (status == NgnHistoryEvent.StatusType.Incoming)
                iconRes = R.drawable.call_incoming;
            else if (status == NgnHistoryEvent.StatusType.Outgoing)
                iconRes = R.drawable.call_out_going;
            else
                iconRes = R.drawable.call_missed;

            typeIcon.setImageResource(iconRes);

        }

    }
}
