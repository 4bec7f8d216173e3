/*
 * Static helpers for meeting screens: a default topic, a readable duration, grouping meetings into
 * per-day sections with today and yesterday on top, date formatting, and flushing queued meeting
 * notices. Day keys are built and parsed with one shared yyyy/MM/dd formatter, and
 * groupMeetingsByDate relies on those keys both to merge meetings of the same day and to order the
 * days. The pending event list and the shared formatter are each locked while in use.
 */
package com.pelnerio.norlevan.mcu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelnerio.facepro.R;

import app.notification.NotificationEngine;
import app.util.DateFormatter;
import org.norlevan.ngn.utils.DateTimeUtils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class MeetingUtils {

    /**
     * flag true gives an empty topic; otherwise the localized template is filled with username.
     */
    public static String getDefaultTopic(Context ctx, String username, boolean flag) {
        if(!flag) {
            return String.format(ctx.getString(R.string.meeting_default_topic), username);
        } else {
            return "";
        }

    }

    public static String formatDuration(Context ctx, int seconds, boolean shortForm) {

        // Integer division already truncates, so floor changes nothing; for example 3725 seconds
        // gives 1 hour, 2 minutes and 5 seconds.
        int mHours = (int) Math.floor(seconds / 3600);
        int mMinutes = (int) Math.floor((seconds - mHours * 3600) / 60);
        int mSeconds = seconds - mHours * 3600 - mMinutes * 60;

        StringBuilder sb = new StringBuilder();
        Resources res = ctx.getResources();

        // Zero parts are skipped, so 0 seconds or a negative count yields an empty string and 3600
        // yields the hour part alone.
        if (mHours > 0) {
            if (shortForm) {
                sb.append(res.getString(R.string.text_hour_short, mHours));
            } else {
                sb.append(MessageFormat.format(res.getString(R.string.text_hour),
                        mHours));
            }
        }
        if (mMinutes > 0) {
            if (mHours > 0) {
                sb.append(" ");
            }
            if (shortForm) {
                sb.append(res.getString(R.string.text_minute_short, mMinutes));
            } else {
                sb.append(MessageFormat.format(res.getString(R.string.text_minute),
                        mMinutes));
            }
        }
        if (mSeconds > 0) {
            // A space is added only when an earlier part was written, so the result never starts
            // with one.
            if (mHours > 0 || mMinutes > 0) {
                sb.append(" ");
            }
            if (shortForm) {
                sb.append(res.getString(R.string.text_second_short, mSeconds));
            } else {
                sb.append(MessageFormat.format(res.getString(R.string.text_second),
                        mSeconds));
            }
        }
        return sb.toString();

    }
    /**
     * Fills next with lists of MCUMeeting and labels with matching titles, index for index,
     * inserting at the front so earlier contents of both lists end up after the new groups. items
     * must hold only MCUMeeting; an empty list adds nothing.
     */
    public static void groupMeetingsByDate(List items, List next, List labels) {
        Map map = new TreeMap();

        String today = DateFormatter.getTodayLabel();
        String yesterday = DateFormatter.getYesterdayLabel();
        // Sentinel that differs from real labels, so the first meeting opens a group.
        String lastLabel = "@_#_@";
        String dateStr;
        long t;
        List group = null;
        List todayGroup = null;
        List yesterdayGroup = null;

        // group items by date label
        Iterator itr = items.iterator();
        while (itr.hasNext()) {
            MCUMeeting meeting = (MCUMeeting) itr.next();

            // for title formatting
            t = meeting.getDate().getTime();

            // today
            if (DateTimeUtils.isToday(t)) {
                dateStr = today;
            } else if (DateTimeUtils.isYesterday(t)) {//yesterday
                dateStr = yesterday;
            } else {
                dateStr = formatTimestamp(t);
            }

            if (!dateStr.equalsIgnoreCase(lastLabel)) {
                if (group != null) {

                    map.put(lastLabel, group);

                }
                // Fetching any existing list means a day that reappears later in items is merged
                // into its earlier group instead of starting a second one.
                group = (List) map.get(dateStr);
                if (group == null) {
                    group = new ArrayList();
                }
            }
            group.add(meeting);
            lastLabel = dateStr;
        }
        if (group != null) {
            map.put(lastLabel, group);
        }

        if (map.isEmpty()) {
            return;
        }
        // other dates go first in reverse key order, then yesterday and today on top

        Iterator entryIterator = map.entrySet().iterator();
        Map.Entry entry;
        // TreeMap iterates keys in ascending text order and yyyy/MM/dd keys sort by date, so
        // pushing each at index 0 leaves the latest day first; today and yesterday are held back
        // and pushed last so they sit above it.
        while (entryIterator.hasNext()) {
            entry = (Map.Entry) entryIterator.next();

            if (((String) entry.getKey())
                    .equals(today)) {
                todayGroup = (List) entry.getValue();
            } else if (((String) entry
                    .getKey()).equals(yesterday)) {
                yesterdayGroup = (List) entry.getValue();
            } else {
                next.add(0, (List) entry.getValue());
                // Date groups get a label rebuilt from the key by toTimestamp, while today and
                // yesterday keep their own label strings.
                labels
                        .add(0, toTimestamp((String) entry.getKey()));
            }
        }
        if (yesterdayGroup != null) {
            next.add(0, yesterdayGroup);
            labels.add(0, yesterday);
        }
        if (todayGroup != null) {
            next.add(0, todayGroup);
            labels.add(0, today);
        }

    }

    // turns a "yyyy/MM/dd" key into a display label
    public static String toTimestamp(String key) {
        // The key must have three numeric parts separated by "/", or parsing throws; the time of
        // day stays at the current time, and the last argument tells the formatter whether the
        // year is the current one.
        String[] parts = key.split("/");
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int year = Integer.parseInt(parts[0]);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
        return DateFormatter.formatDate(calendar.getTimeInMillis(), currentYear == year);
    }

    public static String formatTimestamp(long t) {
        return formatDate(new Date(t));
    }
    /**
     * Shared by formatDate and parseDate; SimpleDateFormat is not thread-safe, so both lock on
     * this instance.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    public static String formatDate(Date date) {
        String res = null;
        synchronized(dateFormat) {
            res = dateFormat.format(date);
        }
        return res;
    }

    public static Date parseDate(String source) throws ParseException {
        Date res = null;
        synchronized(dateFormat) {
            res = dateFormat.parse(source);
        }
        return res;
    }
     /**
      * Builds a new formatter per call, so no lock is needed here.
      */
     public static String formatDateTime(Date date) {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(date);
    }


    private static List pendingMccEvents = new ArrayList();

    /**
     * Handles every queued Bundle under the list's lock and then empties the list, so each event
     * is processed once. Only "mcc" events matter: a new-meeting notice is shown when the user's
     * identity starts with the "to" value.
     */
    public static void flushMccEvents() {
        synchronized (pendingMccEvents) {
            Iterator itr = pendingMccEvents.iterator();
            while (itr.hasNext()) {
                Bundle bundle = (Bundle) itr.next();
                String type = bundle.getString("type");

                //mcc
                if (type.equalsIgnoreCase("mcc")) {

                    //extract mcc info
                    String mccID = bundle.getString("mcc_id");
                    String toUser = bundle.getString("to");
                    String myIdentity = NotificationEngine.getInstance().getUserIdentity();
                    try {
                        Integer.parseInt(bundle.getString("mcc_event"));
                    } catch (Exception e) {
                    }
                    //check the user
                    if (myIdentity.startsWith(toUser)) {
                        NotificationEngine.getInstance().showNewMeetingNotice(mccID);
                    }

                }

            }

            pendingMccEvents.clear();
        }
    }

    public static boolean verbose = false;

}
