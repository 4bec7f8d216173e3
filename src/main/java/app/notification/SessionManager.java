/*
 * Serves as the app-wide hub through which background code asks the foreground UI to react to
 * events: each open or notify method packs an event into a Bundle with an integer action code, the
 * current top activity name and the event's own fields, then hands it to the shared ManagerBase
 * observable. Screens take part by creating a UIObserverImpl, setting its UIObserver listener and
 * registering it with addUiObserver, and leave with removeObserver; the observer's update casts
 * the data to a Bundle and passes it to that listener. isListenerActive lets callers check first
 * whether any observer is registered and one of the app's screens is in front. A single eager
 * instance holds the observer set, and its log lines carry that instance's creation time.
 */
package app.notification;

import android.os.Bundle;

import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.mcu.MCUMeeting;

import java.util.Observable;
import java.util.Observer;

import app.util.AppLogger;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.ManagerBase;

public class SessionManager {

    /**
     * Creation time in milliseconds, set in the constructor and prefixed to every line written by
     * log.
     */
    private long createdAt = 0;

    /**
     * Created once when the class loads; getInstance returns this object.
     */
    private static SessionManager instance = new SessionManager();

    /**
     * Holds the registered observers; every add, remove, count and notify call in this class goes
     * through it.
     */
    private ManagerBase observable = new ManagerBase();

    private SessionManager() {
        createdAt = System.currentTimeMillis();
        log("GlobalUIObservable constructor!!!");
    }

    private void log(String msg) {
        AppLog.log(createdAt + " UI-Observable " + msg);
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * ob must not be null, since its name is read for the log line with the counts before and
     * after removal.
     */
    public void removeObserver(UIObserverImpl ob) {
        int oldCount = observable.countObservers();
        observable.deleteObserver(ob);
        log("deleteUIObserver > " + ob.name + ", old count = " + oldCount + ", new count = " + observable.countObservers());
    }

    /**
     * Returns false at once when no observer is registered; otherwise true only while NorleVan
     * reports the app in the foreground and the top activity name starts with the app's own
     * package prefix. Example: one observer registered but another package's activity on top gives
     * false.
     */
    public boolean isListenerActive() {
        log("isUIEventListenerActive event count => " + observable.countObservers());
        if (observable.countObservers() == 0) return false;
        String activityName = NotificationEngine.getTopActivityName();
        return (NorleVan.inForeground && activityName.startsWith("com.pelnerio.norlevan"));
    }

    /**
     * True only when a listener is active and NotificationEngine does not ask to avoid background
     * activity starts; e.g. an active listener with avoidance requested gives false.
     */
    public boolean isListenerActiveAndAllowStart() {
        boolean b1 = isListenerActive();
        boolean b2 = NotificationEngine.shouldAvoidBackgroundActivity();
        log("isUIEventListenerActiveAndAllowStartingActivity b1 = " + b1 + ", b2 = " + b2 + ", result = " + (b1 && !b2));
        return (b1 && !b2);
    }

    /**
     * Action 20 event with sender and body; like every event here, it records the top activity
     * name at the moment it is sent.
     */
    public void notifyIncomingCommand(String from, String body) {
        log("notifyIncomingNormalCommand from=" + from + ", body=" + body);
        Bundle e = new Bundle();
        e.putInt("action", 20);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("body", body);
        e.putString("from", from);
        observable.setChangedAndNotifyObservers(e);
    }

    public void notifyLoginReplaced() {
        log("LOGIN__REPLACED notifyLoginReplaced");
        Bundle e = new Bundle();
        e.putInt("action", 16);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        observable.setChangedAndNotifyObservers(e);
    }

    public void openChatScreen(String jid) {
        log("openChatScreen > " + jid);
        Bundle e = new Bundle();
        e.putInt("action", 4);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("jid", jid);
        observable.setChangedAndNotifyObservers(e);
    }

    public void openConferenceScreen(long sid) {
        log("openConferenceScreen > " + sid);
        Bundle e = new Bundle();
        e.putInt("action", 2);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putLong("session-id", sid);
        observable.setChangedAndNotifyObservers(e);
    }

    /**
     * Unlike openConferenceScreen, extra entries of the caller's bundle travel with the event; a
     * null bundle is replaced by a new one. The caller's bundle is changed in place, and any
     * action, topActivity or session-id entries it had are overwritten.
     */
    public void openConferenceScreenWith(long sid, Bundle data) {
        log("openConferenceScreen > " + sid + ", " + AppLogger.describeBundle("GlobalUIObservable", data));
        if (data == null) {
            data = new Bundle();
        }
        data.putInt("action", 2);
        data.putString("topActivity", NotificationEngine.getTopActivityName());
        data.putLong("session-id", sid);
        observable.setChangedAndNotifyObservers(data);
    }

    public void openContactInvitation(String tag) {
        log("openContactInvitation > " + tag);
        Bundle e = new Bundle();
        e.putInt("action", 11);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("tag", tag);
        observable.setChangedAndNotifyObservers(e);
    }

    public void openDownloadedAppApk(String apkPath) {
        log("openDownloadedAppApk > " + apkPath);
        Bundle e = new Bundle();
        e.putInt("action", 14);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("apk_path", apkPath);
        observable.setChangedAndNotifyObservers(e);
    }

    public void openDorvoRiaScreen(String jid) {
        log("openDorvoRiaScreen > " + jid);
        Bundle e = new Bundle();
        e.putInt("action", 15);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("jid", jid);
        observable.setChangedAndNotifyObservers(e);
    }

    /**
     * meeting must be non-null, since its id is read for logging and forwarding; the event itself
     * is built by openMeetingInvitationById.
     */
    public void openMeetingInvitation(MCUMeeting meeting, boolean ringtone) {
        log("openMeetingInvitation 1 > " + meeting.getId());
        openMeetingInvitationById(meeting.getId(), ringtone);
    }

    public void openMeetingInvitationById(String meetingId, boolean ringtone) {
        log("openMeetingInvitation 2 > " + meetingId);
        Bundle e = new Bundle();
        e.putInt("action", 9);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("meetingId", meetingId);
        e.putBoolean("ringtone", ringtone);
        observable.setChangedAndNotifyObservers(e);
    }

    public void openWorkOrderAssignment(String taskId, String taskTitle) {
        log("openWorkOrderAssignment > " + taskId + ", " + taskTitle);
        Bundle e = new Bundle();
        e.putInt("action", 12);
        e.putString("topActivity", NotificationEngine.getTopActivityName());
        e.putString("taskId", taskId);
        e.putString("taskTitle", taskTitle);
        observable.setChangedAndNotifyObservers(e);
    }

    /**
     * Registering is separate from setListener on the observer, and the listener has to be set
     * before the first event reaches it.
     */
    public void addUiObserver(UIObserverImpl ob) {
        int oldCount = observable.countObservers();
        observable.addObserver(ob);
        log("setUIObserver > " + ob.name + ", old count = " + oldCount + ", new count = " + observable.countObservers());
    }

    // ---- The names the receivers and screens use for the events above.

    public boolean isActive() {
        // The aliases below forward to the methods above without extra logic; endSession,
        // isForeground and the popup callbacks are the ones with their own bodies.
        return isListenerActive();
    }

    public boolean isUiReady() {
        return isListenerActive();
    }

    public boolean canStartActivityFromBackground() {
        return isListenerActiveAndAllowStart();
    }

    public void openMeeting(MCUMeeting meeting, boolean ringtone) {
        openMeetingInvitation(meeting, ringtone);
    }

    public void showMeeting(MCUMeeting meeting, boolean ringtone) {
        openMeetingInvitation(meeting, ringtone);
    }

    public void showWorkOrder(String taskId, String taskTitle) {
        openWorkOrderAssignment(taskId, taskTitle);
    }

    public void openSession(long sid, Bundle data) {
        openConferenceScreenWith(sid, data);
    }

    public void joinConference(long sid) {
        openConferenceScreen(sid);
    }

    /**
     * Returns nothing; it sends the same action 2 event as joinConference.
     */
    public void getSession(long sid) {
        openConferenceScreen(sid);
    }

    /** Hangs the call up. */
    public void endSession(long sid) {
        // Does nothing when no session is found under sid.
        AvCallSession session = AvCallSession.getSession(sid);
        if (session != null) {
            session.hangup();
        }
    }

    /** The app is in front (one of its screens is shown). */
    public boolean isForeground() {
        return NorleVan.inForeground;
    }

    /** A new version's apk has been downloaded: the screen in front offers to install it. */
    public void notifyApkDownloaded(String apkPath) {
        openDownloadedAppApk(apkPath);
    }

    public void callPeer(String jid) {
        openChatScreen(jid);
    }

    public void installApk(String apkPath) {
        openDownloadedAppApk(apkPath);
    }

    public void openTag(String tag) {
        openContactInvitation(tag);
    }

    /**
     * The engine tells when its incoming-call or meeting popup shows and hides.
     */
    public void onPopupShown() {
        // Both popup callbacks only write a log line and change no state.
        log("popup shown");
    }

    public void onPopupHidden() {
        log("popup hidden");
    }

    public static interface UIObserver {
        public void onBundle(Bundle data);
    }

    /**
     * Adapter between the observable and a screen's UIObserver; name only labels log lines.
     */
    public static class UIObserverImpl implements Observer {

        private UIObserver listener;
        public String name;

        public UIObserverImpl(String uiName) {
            name = uiName;
        }

        public void setListener(UIObserver o) {
            listener = o;
        }

        @Override
        public void update(Observable observable, Object data) {
            AppLog.log("UIObserver @update > " + name);
            // The listener is called without a null check, so setListener must run before any
            // event reaches this observer; data is cast to Bundle, which is what every event sent
            // by SessionManager carries.
            listener.onBundle((Bundle) (data));
        }
    }
}
