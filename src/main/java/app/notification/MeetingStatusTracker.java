/*
 * Keeps process-wide push state in a lazily created single instance: pending push bundles, a busy
 * flag and the current user's id. Bundles are held by key in insertion order, so a push with the
 * same key replaces the earlier one. pollNotification hands them out oldest first, removing each
 * as it goes.
 */
package app.notification;

import android.os.Bundle;
import android.util.Log;

import com.pelnerio.norlevan.push.PushServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeetingStatusTracker {
    private static MeetingStatusTracker instance;
    /**
     * A LinkedHashMap keeps insertion order; putting an existing key replaces the bundle but keeps
     * its place.
     */
    private Map notifications = new LinkedHashMap();
    private boolean userBusy = false;
    private String currentUserId;

    public static MeetingStatusTracker getInstance() {
        if (instance == null) {
            instance = new MeetingStatusTracker();
        }

        return instance;
    }

    public static void logDebug(String msg) {
        Log.e("mypush", "MPM " + msg);
        PushServiceManager.logPush("PNS " + msg);
    }

    public boolean isQueueEmpty() {
        boolean empty;

        synchronized (notifications) {
            empty = notifications.isEmpty();
        }

        return empty;
    }

    public boolean isCurrentUser(String userId) {
        // userId must not be null; while no user is set, the answer is false.
        return userId.equals(currentUserId);
    }

    public boolean isUserBusy() {
        logDebug("isUserBusy > " + userBusy);
        return userBusy;
    }

    public Bundle pollNotification() {
        logDebug("nextNotification null ? " + notifications.isEmpty());

        if (notifications.isEmpty()) {
            return null;
        }

        // Takes the first value in insertion order. Removing it through values() drops the first
        // entry holding that bundle, which is this one.
        Bundle data = (Bundle) notifications.values().iterator().next();
        notifications.values().remove(data);
        return data;
    }

    /** Holds a push back: a "call" push under "call", an "mcc" one under "meeting_<mcc_id>_<mcc_event>". */
    public void addNotification(String type, Bundle data) {
        // If a bundle lacks mcc_id or mcc_event, getString gives null and the key contains "null".
        String key = "call".equalsIgnoreCase(type) ? "call" : "meeting_" + data.getString("mcc_id") + "_" + data.getString("mcc_event");

        synchronized (notifications) {
            logDebug("addNotification key = " + key);
            notifications.put(key, data);
        }
    }

    public void removeCallNotification() {
        synchronized (notifications) {
            logDebug("removeCallNotification old size = " + notifications.size());
            notifications.remove("call");
        }
    }

    public void removeMeetingNotification(String type, int meetingId) {
        String key = "meeting_" + type + "_" + meetingId;

        synchronized (notifications) {
            logDebug("removeMeetingNotification old size = " + notifications.size() + ", key = " + key + ", found ? " + notifications.containsKey(key));
            // Only an exact key match is removed; an absent key leaves the map unchanged.
            notifications.remove(key);
        }
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public void setUserBusy(boolean busy) {
        PushServiceManager.logPush("PNS setUserBusy > " + busy);
        logDebug("PNS setUserBusy > " + busy);
        userBusy = busy;
    }
}
