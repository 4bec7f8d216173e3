/*
 * Receives system and SIP-stack broadcasts and routes each one by action to a handler. Boot and
 * connectivity changes trigger a silent re-login through reauthenticate. Incoming-call and invite
 * events drive the busy flag in MeetingStatusTracker and the engine's call state. Registration
 * events apply one-time settings migrations or start a background logout, while screen and push
 * events schedule unregistration or forward data to NotificationEngine. Every action except the
 * two push actions is dropped until the engine is started and a user has logged in before. The
 * instance keeps connected and lastNetworkKey across connectivity broadcasts, and the static
 * screenOff flag decides whether an incoming call takes the wake lock.
 */
package com.pelnerio.norlevan;

import app.databinding.shared.LoginManager;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.conference.CallSessionHandler;
import app.meeting.api.MeetingApi;
import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.util.AndroidUtils;
import app.util.AsyncTaskHelper;
import app.util.FontOverride;
import app.util.NetworkUtils;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.push.PushServiceManager;
import com.pelnerio.norlevan.screen.ActivityHelper;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.events.NgnTokenEventArgs;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;

import app.engine.SessionManager;

import app.prefs.IdentityStore;

/**
 * Instance fields last between broadcasts only while this same instance stays registered; a fresh
 * instance starts with connected false and lastNetworkKey null.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set true on SCREEN_OFF and false on SCREEN_ON. It is static, so every instance sees the same
     * value, and acquireWakeLock takes the lock only while it is true.
     */
    public static boolean screenOff;
    /**
     * True from a usable connectivity broadcast until a no-connectivity one. The delayed re-login
     * reads it 1500 ms later and gives up if it has turned false meanwhile.
     */
    private boolean connected = false;
    /**
     * Key of the network that last started a re-login. It is cleared on disconnect, so the next
     * connection, even to the same network, re-authenticates.
     */
    private String lastNetworkKey;
    /**
     * Creation time in milliseconds, printed in registration logs to tell instances apart.
     */
    public long startTime = System.currentTimeMillis();
    /**
     * Built once per instance. The flags turn the screen on when the lock is acquired and keep it
     * lit briefly after release.
     */
    private PowerManager.WakeLock wakeLock = ((PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "com.pelnerio.facepro:GlobalBroadcastReceiver");

    public GlobalBroadcastReceiver() {
        if (wakeLock == null) {
            AppLog.log("GlobalBroadcastReceiver get mWakeLock is null");
        }
    }

    /**
     * Joins type, subtype and extra info with underscores, e.g. MOBILE, LTE and apn give
     * MOBILE_LTE_apn; a null part becomes the text null through string concatenation. Two
     * broadcasts with equal keys count as the same network.
     */
    private static String networkKey(NetworkInfo info) {
        return info.getTypeName() + "_" + info.getSubtypeName() + "_" + info.getExtraInfo();
    }

    /**
     * Looks up the session by the invite's id and marks the user busy before handing it to
     * CallSessionHandler.receiveCall. If the call is not taken, it clears the busy flag again. It
     * returns true only when receiveCall confirms, which tells onReceive to keep the wake lock.
     */
    private boolean handleIncomingCall(final NgnInviteEventArgs args) {
        final AvCallSession avCallSession = AvCallSession.getSession(args.getSessionId());
        if (avCallSession != null) {
            MeetingStatusTracker.getInstance().setUserBusy(true);
            boolean confirmed = CallSessionHandler.receiveCall(avCallSession);
            if (confirmed) {
                AppLog.log("GLOBAL @handleIncomingCall OKKKKKKKK!");
                return true;
            } else {
                MeetingStatusTracker.getInstance().setUserBusy(false);
                AppLog.log("GLOBAL @handleIncomingCall failed!");
                return false;
            }
        } else {
            // With no session found, the busy flag is never touched.
            AppLog.log("GLOBAL @handleIncomingCall receive incoming call but not found session now!");
            return false;
        }
    }

    /**
     * Only end-of-call events matter here. TERMINATED and TERMWAIT clear the busy flag set in
     * handleIncomingCall; for audio or video calls they also reset the engine's call state and
     * tell the SIP service the call ended. Every other event type is only logged.
     */
    private void handleInviteEvent(final Intent intent) {

        NotificationEngine engine = NotificationEngine.getInstance();

        final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
        // Defaults to 0 when the sender put no code; any code other than 477 lets the call cleanup
        // below run.
        short sipCode = intent.getShortExtra("sipCode", (short) 0);
        NgnMediaType mediaType = args.getMediaType();

        AppLog.log("GLOBAL @handleInviteEvent " +
            "type=" + mediaType.name() + ", " +
            "type=" + (args.getEventType() == null ? "null" : args.getEventType().name())
        );

        switch (args.getEventType()) {
            case TERMINATED:
            case TERMWAIT: {
                MeetingStatusTracker.getInstance().setUserBusy(false);

                // With code 477, only the busy flag is cleared; the call state and the SIP
                // service's end-of-call handling are left as they are.
                if (NgnMediaType.isAudioVideoType(mediaType) && sipCode != 477) {
                    engine.resetCallState();
                    engine.getSipService().onCallEnded();
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * A successful registration flushes one queued push notification and runs pending settings
     * migrations. A replaced registration either goes to the active UI listener or to a background
     * logout.
     */
    private void handleRegistrationEvent(Context context, Intent intent) {
        NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
        NgnRegistrationEventTypes type = args.getEventType();

        AppLog.log("GLOBAL [" + startTime + "] @handleRegistrationEvent > " + type.name());

        switch (type) {
            case REGISTRATION_OK:
                // Drops any call notification and replays at most one queued push per successful
                // registration, passing the bundle's trustedTarget flag through.
                MeetingStatusTracker.getInstance().removeCallNotification();
                if (!MeetingStatusTracker.getInstance().isQueueEmpty()) {
                    Bundle bundle = MeetingStatusTracker.getInstance().pollNotification();
                    PushServiceManager.handlePushNotification(0, AppContext.getContext(), bundle, bundle.getBoolean("trustedTarget"), false);
                }

                // settings version
                String sv = NotificationEngine.getInstance().getSettings().getString("settings_version", "");
                // Each migration step is guarded on its own. A step runs only when the stored
                // marker sorts before that step's marker under case-insensitive string comparison,
                // so a store already at the newest marker skips the whole block and each step
                // applies once.
                if (sv.compareToIgnoreCase("20220325") < 0) {

                    IdentityStore store = NotificationEngine.getInstance().getSettings();
                    // The marker is set before the steps run; the inner checks still compare
                    // against the old value held in sv.
                    store.putString("settings_version", "20220325");

                    if (sv.compareToIgnoreCase("20211202") < 0) {
                        store.putBoolean("APPLY_DIFF_SYNC", true);
                    }
                    if (sv.compareToIgnoreCase("20220325") < 0) {
                        // Carries the old boolean TLS switch into the integer setting. If the
                        // switch was on, the new value becomes 1; otherwise any existing integer
                        // (default 0) is kept. The old switch is then turned off, so later reads
                        // can't copy it again.
                        boolean oldTlsSip = store.getBoolean("NETWORK_SIP_OVER_TLS", ConfigDefaults.DEFAULT_SIP_OVER_TLS);
                        int newTlsSip = store.getInt("NEW_NETWORK_SIP_OVER_TLS", 0);
                        store.putInt("NEW_NETWORK_SIP_OVER_TLS", (oldTlsSip) ? 1 : newTlsSip);

                        store.putBoolean("NETWORK_SIP_OVER_TLS", false);
                    }
                    if (sv.compareToIgnoreCase("20211027") < 0) {
                        store.putBoolean("ADJUST_CAMERA_BY_PARTICIPANT_COUNT", false);
                    }
                    // This step also needs the project to support low-latency audio. Otherwise the
                    // setting is left alone, and because the marker is already advanced, the step
                    // is not retried.
                    if (sv.compareToIgnoreCase("20210909") < 0 && NgnProject.supportsLowLatencyAudio()) {
                        store.putBoolean("AUDIO_LOW_LATENCY", ConfigDefaults.DEFAULT_AUDIO_LOW_LATENCY);
                    }
                    if (sv.compareToIgnoreCase("20210609") < 0) {
                        store.putBoolean("CONFIRM_WHEN_CHAIRMAN_ASKED_DEVICE", false);
                    }
                    if (sv.compareToIgnoreCase("20210422") < 0) {
                        store.putBoolean("SignedIn", true);
                    }
                    if (sv.compareToIgnoreCase("20201120") < 0) {
                        store.putString("MEDIA_BITRATE_MODE", ConfigDefaults.DEFAULT_BITRATE_MODE);
                        store.putBoolean("MEDIA_VIDEO_BITRATE", false);
                        store.putBoolean("MEDIA_QUALITY_SCALER", false);
                    }
                    if (sv.compareToIgnoreCase("20200423") < 0) {
                        store.putBoolean("HIDE_NON_VIDEO_PARTICIPANT", false);
                    }
                    // Persists the marker and all migrated values together.
                    store.commit();
                }
                break;
            case REGISTRATION_REPLACED:

                // An active listener is told the login was replaced and handles it itself;
                // otherwise AutoLogoutTask logs out, keeping its blocking wait off the main
                // thread.
                boolean visible = app.notification.SessionManager.getInstance().isListenerActive();
                AppLog.log("LOGIN__REPLACED GlobalBroadcastReceiver received signal, UI is active ? " + visible);
                if (visible) {
                    app.notification.SessionManager.getInstance().notifyLoginReplaced();
                } else {
                    AsyncTaskHelper.executeSerial(
                            new AutoLogoutTask(context),
                            new Void[0]
                    );
                }
                break;
            default:
                break;
        }
    }

    /**
     * A network counts as usable only when NetworkInfo is present, reports connected and is in the
     * CONNECTED state; null gives false.
     */
    private static boolean isNetworkReady(NetworkInfo info) {
        return info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Logs every NetworkInfo field for diagnosis, or an error when the broadcast carried none.
     */
    private void logNetworkInfo(NetworkInfo info) {

        if (info == null) {
            AppLog.log("GLOBAL-RECEIVER network-info null");
            AppLog.error("GLOBAL-RECEIVER network-info null");
            return;
        }
        String sto = "CONNECTED ? " + info.isConnected()
                + ", type: [" + info.getTypeName() + "](" + info.getType() + ")"
                + ", subtype= [" + info.getSubtypeName() + "](" + info.getSubtype() + ")"
                + ", extra: " + info.getExtraInfo()
                + ", state: " + info.getState().name()
                + ", detail=" + info.getDetailedState().name()
                + ", READY = " + isNetworkReady(info)
            ;
        AppLog.log("GLOBAL network-info: " + sto);
    }

    /**
     * Takes the wake lock for at most 5000 ms, and only while the screen is off and the lock isn't
     * held yet. The timeout frees the lock even if releaseWakeLock is never called.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            AppLog.log("global mWakeLock is null");
            return;
        }
        AppLog.log("" +
                "WAKELOCK GlobalBroadcastReceiver acquire" +
                ", run ? " + (!wakeLock.isHeld()) +
                ", " + screenOff
        );
        if (screenOff && !wakeLock.isHeld()) {
            wakeLock.acquire(5000L);
        }
    }

    /**
     * Releases only a held lock, so calling it after the 5000 ms timeout, or without a prior
     * acquire, does nothing.
     */
    public void releaseWakeLock() {
        if (wakeLock == null) {
            AppLog.log("GlobalBroadcastReceiver mWakeLock is null");
            return;
        }
        AppLog.log("" +
                "WAKELOCK GlobalBroadcastReceiver release" +
                ", run ? " + wakeLock.isHeld()
        );
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches by action string; each branch is independent and returns early on its own
        // guard conditions.
        String action = intent.getAction();
        AppLog.log("GLOBAL received action = "
                + action + ", time = " +
                intent.getLongExtra("time", 0L)
                + ", Process:" + NotificationEngine.getProcessName(context)
        );
        // Both gates let the two push actions through, so push delivery and push-service setup
        // still reach the engine before it starts or before any login.
        if (!NotificationEngine.getInstance().isStarted() &&
            !"com.pelnerio.facepro.ACTION_PUSH_SERVICE_CONNECTED".equals(action) &&
            !"com.pelnerio.facepro.ACTION_PUSH_NOTIFICATION_COME".equals(action)) {
            AppLog.log("Stop now because Engine is not started yet." + android.os.Process.myPid());
            return;
        }
        if (!NotificationEngine.wasLoggedIn() &&
            !"com.pelnerio.facepro.ACTION_PUSH_SERVICE_CONNECTED".equals(action) &&
            !"com.pelnerio.facepro.ACTION_PUSH_NOTIFICATION_COME".equals(action)) {
            AppLog.log("Stop now because user was not logged in before");
            return;
        }

        SessionManager engine = NotificationEngine.getInstance();

        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {

            SessionManager.instance();
            // Auto-start defaults to on when the setting is missing. A boot without network
            // returns early and leaves the engine stopped.
            if (engine.getSettings().getBoolean("GENERAL_LAUNCH_AT_STARTUP", true)) {
                if (!NetworkUtils.checkNetworkAvailable(context, false)) {
                    AppLog.log("GLOBAL ACTION_BOOT_COMPLETED but no internet");
                    return;
                }
                AppLog.log("GLOBAL ACTION_BOOT_COMPLETED now ready with Internet");

                // The engine is started before reauthenticate, which reads its settings and later
                // uses its SIP service.
                NotificationEngine.getInstance().start();
                reauthenticate(context);
            } else {
                AppLog.log("GLOBAL ACTION_BOOT_COMPLETED but auto start = false");
            }

        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {

            // The extras say whether connectivity was lost. A network reported as present but not
            // usable ends processing below without any notice.
            boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
            int networkType = intent.getIntExtra("networkType", 0);
            final NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);

            logNetworkInfo(ni);
            AppLog.log("GLOBAL: extraNoConnectivity = "
                    + noConnectivity + ", type=" + networkType + ", " + extraInfo
            );

            // nr records the outcome for the log: 1 for a new usable network, 2 for a loss.
            int nr = 1;
            if (!noConnectivity) {
                if (!isNetworkReady(ni)) {
                    AppLog.log("GLOBAL: received 'has network' but can not be used!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    return;
                } else {
                    // connected is set before the same-network check, so a repeat notice still
                    // counts as connected for a pending delayed re-login.
                    connected = true;
                    final String key = networkKey(ni);
                    // A key equal to the last one means a repeat broadcast for the network already
                    // in use, so neither a second re-login nor a NETWORK_CHANGED broadcast is
                    // sent.
                    if (lastNetworkKey != null &&
                        key.equals(lastNetworkKey)) {
                        AppLog.log("GLOBAL: Connected to the same network > " + key);
                        return;
                    } else {
                        // re-authenticate after a short delay if the network is still up
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.log("GLOBAL-RECEIVER network OK, start now after sleep 1500... ready ? " + connected);
                                // If a loss broadcast arrived during the 1500 ms, connected is
                                // false and the re-login is skipped. The next usable network takes
                                // this path again because the loss cleared lastNetworkKey.
                                if (!connected) {
                                    return;
                                }
                                reauthenticate(context);
                            }
                        }, 1500L);

                        // The key is stored at once, not when the delayed run fires, so further
                        // broadcasts for the same network within the delay are ignored.
                        lastNetworkKey = key;
                    }
                }
            } else {
                // On loss, the SIP service and IMService are told the network is gone. They hear
                // it is back only after reauthenticate succeeds, in onLoginSuccess.
                lastNetworkKey = null;
                connected = false;

                NotificationEngine.getInstance().getSipService().setNetworkAvailable(false);
                IMService.getInstance().onNetworkStateChanged(false);
                nr = 2;
            }

            AppLog.log("GLOBAL-RECEIVER network result code = " + nr);

            // Listeners in this process get NETWORK_CHANGED with the current connected flag after
            // every new network or loss.
            if (nr != 3) {
                Intent networkChanged = new Intent("com.pelnerio.facepro.NETWORK_CHANGED");
                networkChanged.putExtra("connected", connected);
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(networkChanged);
            }

        } else if (NgnApplication.getIncomingCallAction().equals(action)) {

            if (Build.VERSION.SDK_INT > 23) {
                try {
                    AlarmManager alarmManager =
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            0,
                            null
                    );
                } catch (Exception e) {
                }
            }

            // keep the device awake while the incoming call is handled
            acquireWakeLock();
            // If the call isn't taken, the lock is dropped at once; otherwise it stays until
            // releaseWakeLock is called or its 5000 ms timeout runs out.
            boolean ok = handleIncomingCall((NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_INVITE));
            if (!ok) {
                releaseWakeLock();;
            }
        } else if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {

            handleRegistrationEvent(context, intent);

        } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {

            handleInviteEvent(intent);
        } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
            screenOff = true;
            AppLog.log("ACTION_SCREEN OFF, allowSleepingWhenScreenOff=" + AppContext.allowSleepingWhenScreenOff());

            // Screen-off unregistration happens only when sleeping is allowed, no call is active
            // and no session is waiting to be reopened.
            if (!AppContext.allowSleepingWhenScreenOff()) {
                return;
            }
            if (CallSessionHandler.getActiveSession() != null ||
                !TextUtils.isEmpty(CallSessionHandler.reopenSessionId)) {
                return;
            }
            // detect if PUSH REGISTERED
            boolean ok = !TextUtils.isEmpty(engine.getSipService().getToken());

            AppLog.log("ACTION_SCREEN OFF, PUSH ok ? "
                    + ok + ", APP visible ? " + ActivityHelper.isAppInForeground(context)
            );

            // A non-empty SIP token means push is registered, and only then is the SIP
            // registration scheduled to be dropped; without a token it is kept.
            if (ok) {
                // unregister after the configured delay
                int sec = engine.getSettings().getInt("MISC_UNREGISTER_AFTER_SCREEN_OFF", 30);
                engine.getSipService().scheduleUnregister(sec * 1000);
            }
        } else if ("android.intent.action.SCREEN_ON".equals(action)) {
            AppLog.log("ACTION_SCREEN ON visible ? " + ActivityHelper.isAppInForeground(context));
            // Clearing screenOff stops acquireWakeLock from taking the lock while the screen is
            // on; a pending scheduled unregister is not cancelled here.
            screenOff = false;

        } else if (NgnTokenEventArgs.ACTION_TOKEN_EVENT.equals(action)) {

            // token events need no handling here

        } else if (NgnSipService.ACTION_SIP_MESSAGE.equals(action)) {
            final String message = intent.getStringExtra(NgnSipService.EXTRA_SIP_MESSAGE);
            // The raw SIP message text is passed to the engine unparsed.
            NotificationEngine.getInstance().handleSipMessage(message);

        } else if ("com.pelnerio.facepro.ACTION_PUSH_NOTIFICATION_COME".equals(action)) {

            // serviceId defaults to -1 and trusted to false when the sender leaves them out; the
            // message is forwarded even then.
            int serviceId = intent.getIntExtra("serviceId", -1);
            String message = intent.getStringExtra("message");
            boolean trusted = intent.getBooleanExtra("trusted", false);

            NotificationEngine.getInstance().onPushNotification(serviceId, context, message, trusted);
            PushServiceManager.logPush("1111:" + message);

        } else if ("com.pelnerio.facepro.ACTION_PUSH_SERVICE_CONNECTED".equals(action)) {

            int serviceId = intent.getIntExtra("serviceId", -1);
            String token = intent.getStringExtra("token");
            // A connect notice without a serviceId is ignored, so the engine never receives -1
            // here.
            if (serviceId == -1)
                return;

            NotificationEngine.getInstance().onPushServiceConnected(serviceId, token);
            PushServiceManager.logPush("2222:" + token);
        } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
            // The custom serif font is applied only when the project uses it and language_code
            // resolves to en for the new locale; any other language restores the default serif.
            if (NgnProject.usesCustomFont() && context.getString(R.string.language_code).equals("en")) {
                FontOverride.setCustomFont(AppContext.getContext(), "SERIF", "font/PorscheNextTT-Regular.ttf");
            } else {
                FontOverride.resetFont(AppContext.getContext(), "SERIF");
            }
        }
    }

    /**
     * Signs in again silently with the stored user, the value under OAUTH_PASS and the access
     * token. On success it marks the SIP service and IMService as online. The listener decides per
     * error code whether to record a logout code, follow a redirect or retry.
     */
    private void reauthenticate(Context context) {

        String username = NotificationEngine.getInstance().getSettings().getString("OAUTH_USER", "");
        String email = NotificationEngine.getInstance().getSettings().getString("OAUTH_PASS", "");
        String token = NotificationEngine.getInstance().getSettings().getString("IDENTITY_ACCESS_TOKEN", "");

        AppLog.log("GlobalBroadcastReceiver @authenticateAgain with " + username);

        final LoginManager loginManager = new LoginManager(context);
        loginManager.setListener(new LoginManager.LoginListener() {

            // The listener object is new for each reauthenticate call, so code 10001 is retried up
            // to 7 times per re-login; after that the error is only logged.
            final int maxRetries = 7;
            int retryCount = 0;

            @Override
            public void onError(int errorCode, Bundle bundle) {

                AppLog.log("GlobalBroadcastReceiver onAuthenticationFailed > " + errorCode);

                // These codes are saved as LOGOUT_CODE, and an active UI listener is told the
                // login was replaced; nothing else is tried.
                if (errorCode == 500 ||
                    errorCode == 2600 ||
                    errorCode == 9000) {

                    SessionManager.instance().saveInt("LOGOUT_CODE", errorCode, true);

                    if (app.notification.SessionManager.getInstance().isListenerActive()) {
                        app.notification.SessionManager.getInstance().notifyLoginReplaced();
                    }
                    return;
                } else if (errorCode == 2500) {

                    // The redirect target comes from the error bundle's url and name entries.
                    final String name = bundle.getString("url");
                    final String company = bundle.getString("name");
                    NotificationEngine.getInstance().handleRedirect(name, company);

                    return;
                } else if (errorCode == 100 || errorCode == 200 || errorCode == 300) {

                    // These codes are only logged; codes matched by no branch end the same way,
                    // after the log line at the top.
                    AppLog.log("GlobalBroadcastReceiver, so bad, why we encounter this error code??? " + errorCode);
                    return;
                } else if (errorCode == 10001) {
                    if (retryCount < maxRetries) {
                        retryCount++;
                        // Retries at once with the same LoginManager and credentials, with no
                        // delay between attempts.
                        loginManager.authenticate();
                    }
                    return;
                }
            }

            @Override
            public void onLoginSuccess() {
                NotificationEngine.getInstance().getSipService().setNetworkAvailable(true);
                IMService.getInstance().onNetworkStateChanged(true);
            }

            @Override
            public void onRegistrationOk() {}

            @Override
            public void onRegistrationFailed(int code) {}
        });
        // Credentials, device id and silent mode are set before authenticate is called last; the
        // retry path reuses them.
        loginManager.setCredentials(username, email, token);
        loginManager.setDeviceId(SessionManager.getDeviceId());
        loginManager.setSilent(true);
        loginManager.authenticate();
    }

    /**
     * Logs the user out after a replaced registration. It first does a server logout when the API
     * supports it, then unregisters SIP, waiting up to 10 seconds for that to finish, and finally
     * broadcasts ACTION_LOGIN_REPLACED_FINISHED.
     */
    private class AutoLogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Monitor that the background thread waits on and the unregistration receiver notifies.
         */
        Object logoutLock = new Object();
        private Context context;
        public AutoLogoutTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // A failed server logout ends the task with false and skips the SIP logout, though the
            // finished broadcast is still sent.
            if (MeetingApi.isApiAtLeast601()) {
                final LoginManager loginManager = new LoginManager(context);
                boolean ok = loginManager.logout();

                AppLog.log("LOGIN__REPLACED logout request ok ? " + ok);
                if (!ok) {
                    return false;
                }
            }

            // When SIP is not registered there is nothing to wait for, so the logged-out state is
            // applied directly.
            if (NotificationEngine.getInstance().getSipService().isRegistered()) {

                // wait for the unregistration to complete before finishing the logout
                BroadcastReceiver receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                        AppLog.log("AUTO LOGOUT signal: " + args.getEventType().name());
                        // Only UNREGISTRATION_OK ends the wait; other registration events are
                        // logged and the receiver stays registered.
                        if (args.getEventType() == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
                            NotificationEngine.getInstance().onLoggedOut();
                            // Unregistering inside onReceive stops it from firing on later
                            // registrations; notifyAll then wakes the waiting task.
                            context.unregisterReceiver(this);
                            synchronized (logoutLock) {
                                logoutLock.notifyAll();
                            }
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);

                final Context ctx = NgnApplication.getContext();
                // The receiver is registered before the logout starts, so it is already listening
                // when the unregistration event is sent.
                AndroidUtils.registerExportedReceiver(ctx, receiver, intentFilter);

                NotificationEngine.getInstance().getAccountManager().logout(ctx);

                // The wait ends on notifyAll or after 10 seconds, whichever comes first; either
                // way the task then returns true.
                synchronized (logoutLock) {
                    long start = System.currentTimeMillis();
                    try {
                        logoutLock.wait(10 * 1000); // 10 seconds
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppLog.log("AUTO LOGOUT finished in " + (System.currentTimeMillis() - start) + " milli-seconds");
                }
            } else {
                NotificationEngine.getInstance().onLoggedOut();
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the main thread and always sends the finished broadcast; the Boolean result
            // is not put into the intent.
            sendLoginReplacedFinished(result);
        }

        protected void sendLoginReplacedFinished(Boolean bl) {
            super.onPostExecute(bl);
            AppLog.log("Sending ... com.pelnerio.facepro.ACTION_LOGIN_REPLACED_FINISHED");
            // Sent as a global broadcast through sendBroadcast, not through the
            // LocalBroadcastManager used for NETWORK_CHANGED.
            Intent finished = new Intent("com.pelnerio.facepro.ACTION_LOGIN_REPLACED_FINISHED");
            AppContext.getContext().sendBroadcast(finished);
        }
    }

}
