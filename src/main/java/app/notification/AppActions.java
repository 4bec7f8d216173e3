/*
 * Starts and registers a NotificationEngine, sends a state broadcast, and holds a screen wake lock
 * for the app's call flow. Registering and enabling both start the engine when it is not ready,
 * then act on its alarm manager only if it became ready. The wake lock is taken only while
 * GlobalBroadcastReceiver.screenOff is set and the lock is not already held, and it times out on
 * its own after ten seconds. Most members after the divider forward to the ones before it.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pelnerio.norlevan.GlobalBroadcastReceiver;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.AppLog;

public class AppActions {
    private NotificationEngine sipEngine;
    private PowerManager.WakeLock wakeLock;
    public static final String stateEventAction = NgnApplication.getAppPackage() + ".ACTION_STATE_EVENT";
    /**
     * Same string as stateEventAction, so receivers registered under either name get the same
     * broadcasts.
     */
    public static final String ENGINE_STATE_ACTION = stateEventAction;

    public AppActions(NotificationEngine sipEngine) {
        this.sipEngine = sipEngine;

        // Screen wake lock that also turns the screen on and keeps it on briefly after release
        PowerManager powerManager = (PowerManager) AppContext.getAppContext().getSystemService("power");
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "com.pelnerio.facepro:MiddleManTaskController");

        // Every wake lock method checks for null again and only logs in that case.
        if (this.wakeLock == null) {
            AppLog.log("Middle get mWakeLock is null");
        }
    }

    public void broadcastStarted() {
        Intent broadcast = new Intent(stateEventAction);
        broadcast.putExtra("started", true);
        AppContext.getAppContext().sendBroadcast(broadcast);
    }

    public int logout(Context context) {
        AppLog.log("MMTC @logoutOfSipServer > " + context.getClass().getSimpleName());
        // Returns whatever the alarm manager's unregister returns.
        return sipEngine.getAlarmManager().unregister();
    }

    public void registerSipService(Context context, int delay) {
        if (!sipEngine.isEngineReady()) {
            sipEngine.startEngine();
        }

        AppLog.log("MMTC @registerSipService (" + delay + "), state: " + sipEngine.isEngineReady() + ". "
                + "context = " + (context == null ? "null" : context.getClass().getName()));

        // Readiness is checked again after the start attempt. If the engine is still not ready,
        // nothing is registered, though the log above still records the attempt.
        if (sipEngine.isEngineReady()) {
            sipEngine.getAlarmManager().register(delay);
        }
    }

    public void enableSip(Context context) {
        if (!sipEngine.isEngineReady()) {
            sipEngine.startEngine();
        }

        if (sipEngine.isEngineReady()) {
            sipEngine.getAlarmManager().setEnabled(true);
        }
    }
    public void releaseWakeLock() {
        if (this.wakeLock == null) {
            AppLog.log("Middle releaseWakeLock mWakeLock is null");
        } else {
            AppLog.log("WAKELOCK MMTC release run ? " + this.wakeLock.isHeld());

            // Releasing an unheld wake lock throws, so release runs only while the lock is held.
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
    }

    public void acquireWakeLock() {
        if (this.wakeLock == null) {
            AppLog.log("Middle mWakeLock is null");
        } else {
            boolean run = !this.wakeLock.isHeld();
            AppLog.log("WAKELOCK MMTC acquire run ? " + run + ", isReceivedScreenOffSignal = " + GlobalBroadcastReceiver.screenOff);

            if (GlobalBroadcastReceiver.screenOff && run) {
                // For example, with the screen reported off and the lock free, it is acquired for
                // 10000 ms and lets go by itself if releaseWakeLock is never called.
                this.wakeLock.acquire(10000L);
            }
        }
    }

    // ---- The names the engine, the login and the push handler use for the members above.

    /** Tells the splash screen, through ENGINE_STATE_ACTION, whether the engine started. */
    public void start() {
        // Receivers always get a "started" extra, either true or false.
        if (sipEngine.isStarted()) {
            broadcastStarted();
        } else {
            Intent broadcast = new Intent(stateEventAction);
            broadcast.putExtra("started", false);
            AppContext.getAppContext().sendBroadcast(broadcast);
        }
    }

    public void start(Context context, int delay) {
        registerSipService(context, delay);
    }

    public void acquireLock() {
        acquireWakeLock();
    }

    public void releaseLock() {
        releaseWakeLock();
    }

    /** Wakes the device so the incoming-call popup shows. */
    public void showPopup(Context context) {
        // The context is not used.
        acquireWakeLock();
    }

    /** The call screen shows: the incoming-call popup goes. */
    public void hide() {
        sipEngine.hideCallAnswerPopup();
    }
}
