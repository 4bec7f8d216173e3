/*
 * Keeps one SIP account registered on a native SIP stack and turns the stack's callbacks into
 * app-wide Intent broadcasts. Credentials read from settings become a LoginConfig, and
 * registerInternal builds or reuses an NgnSipStack and a RegistrationSession on a worker thread
 * started by doRegistrationWithLastCheck. Login, logout, network and power-saving calls each set
 * mActionCode and mMaxRetries first. When the registration dialog ends,
 * onRegistrationDialogTerminated and the 903 branch of MySipCallback read those fields to pick a
 * reconnect, a stack stop or nothing. Failed attempts are retried through
 * SipConnectionJobScheduler with a doubling delay, and the push token is stored in preferences and
 * sent as an X-Token header on REGISTER.
 */
package org.norlevan.ngn.services.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.OptionsEvent;
import org.doubango.tinyWRAP.OptionsSession;
import org.doubango.tinyWRAP.RegistrationEvent;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.sf_proxy_type_t;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.tsip_options_event_type_t;
import org.doubango.tinyWRAP.tsip_register_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.events.NgnTokenEventArgs;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.services.NTPNativeService;
import org.norlevan.ngn.services.SipConnectionJobScheduler;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.sip.NgnSipStack;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.LogUtil;
import org.norlevan.ngn.utils.NameFormatter;
import org.norlevan.ngn.utils.NgnStringUtils;
import org.webrtc.CallSessionFileRotatingLogSink;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.PeerConnectionFactory;

import app.prefs.IdentityStore;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import api.SipServiceApi;
import api.SipServiceControl;
import app.renvirix.RenviRixReporter;
import app.sip.SipAccount;
import debug.DebugLog;
import app.engine.SessionManager;
import sipsession.ImMessageSession;
import sipsession.KeepAliveSession;
import sipsession.LoginConfig;
import sipsession.RegistrationSession;

/**
 * Public entry points mostly hand slow work to short-lived threads. Synchronized methods lock the
 * service object, while mLock guards only deleting, releasing and disposing mRegSession and
 * mSipStack. Many reads of those two fields happen outside any lock, so methods copy the field
 * into a local before testing it for null.
 */
public class NgnSipService implements SipServiceApi, SipServiceControl, SipAccount {

    /**
     * Built from the package name so the action string belongs to this app. The invite callback
     * sends it for event code 823 with the extras "from", "code" and "phrase".
     */
    public static final String ACTION_DENY_INCOMING_REQUEST = NgnApplication.getContext()
            .getPackageName() + ".DENY_INCOMING_REQUEST";
    /**
     * Sent by broadcastPushServiceReplacedEvent, which puts the previous token type under
     * KEY_OLD_PUSH_SERVICE_NAME.
     */
    public static final String ACTION_PUSH_SERVICE_REPLACED = NgnApplication.getContext()
            .getPackageName() + ".PUSH_SERVICE_REPLACED";

    public static final String ACTION_NOTIFY_ICE_CONNECTION_STATE = NgnApplication.getContext()
            .getPackageName() + ".NOTIFY_ICE_CONNECTION_STATE";
    public static final String ACTION_NOTIFY_LOGGED_OUT = NgnApplication.getContext()
            .getPackageName() + ".NOTIFY_LOGGED_OUT";
    /** The names the screens use for the three actions above. */
    public static final String ACTION_CONNECTION_STATE = ACTION_NOTIFY_ICE_CONNECTION_STATE;
    public static final String NOTIFY_LOGGED_OUT_ACTION = ACTION_NOTIFY_LOGGED_OUT;
    /** A call refused because the line was busy (823): "from" names the caller. */
    public static final String ACTION_CALL_MISSED = ACTION_DENY_INCOMING_REQUEST;
    public static final String KEY_OLD_PUSH_SERVICE_NAME = NgnApplication.getContext()
            .getPackageName() + ".KEY_OLD_PUSH_SERVICE_NAME";

    public static final String KEY_MEDIA_REPORT_INFORMATION = NgnApplication.getContext()
            .getPackageName() + ".KEY_MEDIA_REPORT_INFORMATION";
    /** A SIP MESSAGE for the engine, its text in EXTRA_SIP_MESSAGE. */
    public static final String ACTION_SIP_MESSAGE = NgnApplication.getContext()
            .getPackageName() + ".SIP_MESSAGE";
    /**
     * Extra key for the message text sent with ACTION_SIP_MESSAGE.
     */
    public static final String EXTRA_SIP_MESSAGE = "message";
    /**
     * The map is static but is filled in every constructor, so each new instance writes the same
     * five keys with the same values 1 to 5 again. Its keys are the token-type tags that the
     * setXxxToken methods store.
     */
    private static final Map PUSH_SERVICE_TYPES = new TreeMap<>();

    /**
     * Created by runCoreLogger only when the log level is at least 3, and disposed by
     * releaseCoreLogger on logout. Its id is compared with AppLog.getLogId(), so a new log id
     * replaces the sink with a new file.
     */
    private CallSessionFileRotatingLogSink coreLogger;
    /**
     * Replaced in registerInternal and deleted in cleanEverything and login. MySipCallback keeps
     * its own copy of this session, set just before REGISTER is sent, and matches dialog events to
     * the registration by its id.
     */
    private RegistrationSession mRegSession;
    private NgnSipStack mSipStack;
    /**
     * A new callback is created together with each new stack. registerInternal sets the callback's
     * sipStack and regSession fields so the callbacks can find the current objects.
     */
    private MySipCallback mSipCallback;
    private LoginConfig mLoginConfig;
    private PowerManager.WakeLock wakeLock;
    private Runnable mRetryRunnable;

    /**
     * Call-ID of the current REGISTER dialog, taken from the connecting and connected events and
     * cleared when a terminating or terminated event carries the same Call-ID. OnOptionsEvent
     * compares an incoming X-Replace-ID against it.
     */
    private String mRegisteredCallId = null;

    /**
     * Created lazily by onNetworkStateChanged, startPowerSaving and login with new Handler(),
     * which binds to the calling thread's Looper. The same handler is then passed to every
     * jobScheduler call.
     */
    private Handler mHandler = null;

    /**
     * Set in doRegistrationWithLastCheck and cleared when its worker thread returns from
     * registerInternal. While it is true, later registration requests return without starting a
     * second thread.
     */
    private boolean mRegistering = false;

    private String mErrorMessage = "";

    /**
     * Retry delays in milliseconds. retryRegister doubles the delay after each scheduling, so
     * repeated calls give 2000, 4000, 8000, 10000, 10000 and so on.
     */
    final int RETRY_DELAY_MIN = 2000;
    final int RETRY_DELAY_MAX = 10000;
    int retryDelay = RETRY_DELAY_MIN;

    /**
     * Worker state: 1 while a registration thread runs, 2 after REGISTER was sent without a token
     * update, 4 after a failed attempt, and 0 when free. setSipHandlingCode stores 3 as 0.
     * isSipBusy counts only 1 to 3 as busy, so a failed state of 4 does not block a new attempt.
     */
    private int sipHandlingCode = 0;
    private int mState = 0;

    /**
     * Cached copies of the stored push token and its type tag. loadPushToken refreshes them from
     * preferences and savePushToken writes them back.
     */
    String pushToken = "";
    String pushTokenType = "";
    /**
     * Set when a new token is saved, and cleared once the X-Token header has been added and
     * REGISTER sent. doRegistrationWithLastCheck will re-register an already registered account
     * only while this is true.
     */
    AtomicBoolean tokenChanged = new AtomicBoolean(false);
    /**
     * Set by startPowerSaving when it schedules the delayed unregister. unregisterWhenSleep clears
     * it on every run, whether or not it unregisters, and cancelUnregisterSchedulerIfStarted
     * clears it when it cancels.
     */
    boolean unregisterScheduled = false;
    /**
     * Set by unregisterWhenSleep so that the resulting dialog termination does not trigger a
     * reconnect. Cleared again by connectIfDisconnected.
     */
    boolean powerSaving = false;

    /**
     * Counts down once per registerInternal call, and registrationFailed retries only while it is
     * above zero. login sets it to its argument. logout, forceLogout, lost network and
     * startPowerSaving set it to 0, and REGISTRATION_OK restores Integer.MAX_VALUE, which one
     * decrement leaves positive.
     */
    private int mMaxRetries = Integer.MAX_VALUE;

    /**
     * Guards the delete, release and dispose calls on mRegSession and mSipStack.
     */
    private final Object mLock = new Object();

    private int mRegisterTaskCount = 0;

    final int STATE_FREE = 0;
    final int STATE_REGISTERING = 1;
    final int STATE_UNREGISTERING = 2;
    final int STATE_RESET = 3;

    /**
     * Records which entry point acted last: 100 login, 103 sleep unregister, 104 logout, 105
     * forceLogout, 106 network lost, 107 network back. Reset to 0 on REGISTRATION_OK and on the
     * reconnect path. onRegistrationDialogTerminated and the 903 handler use it to choose between
     * reconnecting and stopping.
     */
    private int mActionCode = 0;

    /**
     * Taken from SessionManager once at construction. It supplies the identity, log level and
     * media options.
     */
    private final IdentityStore settings;

    private SipConnectionJobScheduler jobScheduler;

    public NgnSipService() {
        settings = SessionManager.getInstance().getSettings();
        jobScheduler = new SipConnectionJobScheduler();
        Map map = PUSH_SERVICE_TYPES;
        map.put("momeetfirebase", 1);
        map.put("momeethuawei", 2);
        map.put("momeetmi", 3);
        map.put("momeetbaidu", 4);
        map.put("momeetxmpp", 5);
    }

    /**
     * Static so that the nested callback can call it without a service reference. The event args
     * travel under EXTRA_EMBEDDED, and "time" carries the wall-clock send time in milliseconds.
     */
    private static void broadcastRegistrationEvent(NgnRegistrationEventArgs argrs) {
        long time = System.currentTimeMillis();
        long sessionId = argrs.getSessionId();
        String type = argrs.getEventType().name();
        short code = argrs.getSipCode();
        String phrase = argrs.getPhrase();
        String action = NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT;
        AppLog.log("SIP_SERVICE @broadcastRegistrationEvent: " + sessionId + ", " + type + ", " + (int) code + ", "
                + phrase + ", time = " + time + ", action = " + action);
        Intent intent = new Intent(action);
        intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, argrs);
        intent.putExtra("time", time);
        NgnApplication.getContext().sendBroadcast(intent);
    }

    private static void broadcastTokenChangedEvent(NgnTokenEventArgs argrs) {
        AppLog.log("SIP-SERVICE broadcastTokenChangedEvent");
        Intent intent = new Intent(NgnTokenEventArgs.ACTION_TOKEN_EVENT);
        intent.putExtra(NgnTokenEventArgs.EXTRA_EMBEDDED, argrs);
        NgnApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Removes a pending runnable only when both the handler and the runnable exist, then always
     * asks the job scheduler to cancel its registration job, even with a null handler.
     */
    private void cancelRetryRegisterScheduler() {
        AppLog.log("SIP_SERVICE @cancelRetryRegisterScheduler ok to remove ? "
                + (mHandler != null && mRetryRunnable != null));
        if (mHandler != null && mRetryRunnable != null) {
            mHandler.removeCallbacks(mRetryRunnable);
        }
        mRetryRunnable = null;
        jobScheduler.cancelRegisterScheduler(mHandler);
    }

    /**
     * The scheduler is asked to cancel only when the flag shows a job was started. The flag is
     * then cleared, so a second call does nothing.
     */
    private void cancelUnregisterSchedulerIfStarted() {
        AppLog.log("SIP_SERVICE @cancelUnregisterSchedulerIfStarted > " + unregisterScheduled);
        if (unregisterScheduled) {
            jobScheduler.cancelUnRegisterScheduler(mHandler);
            unregisterScheduled = false;
        }
    }

    /**
     * Copies the session set while holding its monitor, then works on the copy, so hanging up
     * cannot alter the collection mid-iteration. Connected calls are marked self-hangup, so the
     * callback drops their later 902 and 903 events, and they are made resumable unless in pipe
     * mode. Sessions in any other state are released at once. Returns 1 when at least one
     * connected call was ended and 0 otherwise, including for an empty set.
     */
    private int cleanAVSessions() {
        HashSet views;
        synchronized (AvCallSession.getSessions()) {
            views = new HashSet<>(AvCallSession.getSessions().getValues());
        }
        AppLog.log("SIP_SERVICE cleanAVSessions: size = " + views.size());
        if (views.isEmpty()) {
            return 0;
        }
        boolean hasAvOnCall = false;
        for (AvCallSession aAPipeSession : (HashSet<AvCallSession>) views) {
            AppLog.log("SIP_SERVICE self hangup AV session: " + aAPipeSession.getId() + ", " + aAPipeSession.isPipeMode()
                    + ", state = " + aAPipeSession.getConnectionState().name());
            if (aAPipeSession.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED) {
                aAPipeSession.markSelfHangup();
                aAPipeSession.setResumable(!aAPipeSession.isPipeMode());
                if (aAPipeSession.isPipeMode()) {
                    aAPipeSession.stopPipe();
                    aAPipeSession.closePipe();
                } else {
                    aAPipeSession.hangUp();
                }
                hasAvOnCall = true;
            } else {
                AvCallSession.releaseSession(aAPipeSession);
            }
        }
        return (hasAvOnCall ? 1 : 0);
    }

    /**
     * Full teardown: hang up calls and unregister, then delete the registration session and
     * dispose the stack under mLock, and clear the saved token when logging out. The fields still
     * reference the deleted objects afterwards, and registerInternal replaces them. The return
     * value comes from cleanSipConnection: 0 means nothing asynchronous was started, which
     * onNetworkStateChanged checks before stopping the stack itself.
     */
    private int cleanEverything(boolean logout, String reason) {
        AppLog.log("SIP-SERVICE @cleanEverything " + logout + ", reason: " + reason);

        int code = cleanSipConnection(logout, true, reason);
        mRegistering = false;

        synchronized (mLock) {
            if (mRegSession != null) {
                AppLog.log(">>>> SIP_SERVICE @cleanEverything delete reg-session now");
                mRegSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                mRegSession.delete();
            }
        }

        synchronized (mLock) {
            if (mSipStack != null) {
                AppLog.log(">>>> SIP_SERVICE @cleanEverything delete stack now");
                mSipStack.dispose();
            }
        }
        if (logout) {
            savePushToken("", "");
        }
        mState = 0;
        return code;
    }

    /**
     * Resets the worker state and cancels both schedulers before touching sessions, so no retry
     * fires during teardown. Returns 1 when a call was hung up or an unregister request went out,
     * and 0 when neither happened.
     */
    private int cleanSipConnection(boolean logout, boolean stop, String reason) {
        AppLog.log("SIP_SERVICE @cleanSipConnection logout ? " + logout + ", stopStack ? " + stop
                + ", reason = " + reason);
        setSipHandlingCode(0);
        cancelRetryRegisterScheduler();
        cancelUnregisterSchedulerIfStarted();
        int code = cleanAVSessions();
        int unregisterCode = unregisterRegistrationSessionNow(logout);
        return (code == 0 && unregisterCode == 0) ? 0 : 1;
    }

    private void releaseCoreLogger() {
        CallSessionFileRotatingLogSink sink = coreLogger;
        if (sink != null) {
            sink.dispose();
        }
        coreLogger = null;
    }

    /**
     * Used only to label codes in the OnStackEvent log line. Any code not listed returns "unknown
     * code!".
     */
    private static String describeDialogEventCode(int eventCode) {

        switch (eventCode) {
            case 702:
                return "tsip_event_code_dialog_transport_error";

            case 703:
                return "tsip_event_code_dialog_global_error";

            case 704:
                return "tsip_event_code_dialog_message_error";

            case 800:
                return "tsip_event_code_dialog_request_incoming";

            case 802:
                return "tsip_event_code_dialog_request_outgoing";

            case 803:
                return "tsip_event_code_dialog_request_cancelled";

            case 804:
                return "tsip_event_code_dialog_request_sent";

            case 822:
                return "tsip_event_code_dialog_streaming_error";

            case 823:
                return "tsip_event_code_dialog_line_busy_deny_incoming_request";

            case 900:
                return "tsip_event_code_dialog_connecting";

            case 901:
                return "tsip_event_code_dialog_connected";

            case 902:
                return "tsip_event_code_dialog_terminating";

            case 903:
                return "tsip_event_code_dialog_terminated";

            case 950:
                return "tsip_event_code_stack_starting";

            case 951:
                return "tsip_event_code_stack_started";

            case 952:
                return "tsip_event_code_stack_stopping";

            case 953:
                return "tsip_event_code_stack_stopped";

            case 954:
                return "tsip_event_code_stack_failed_to_start";

            case 955:
                return "tsip_event_code_stack_failed_to_stop";

            case 956:
                return "tsip_event_code_stack_disconnected";

            case 957:
                return "tsip_event_code_stack_invite_received";

            default:
                return "unknown code!";
        }
    }

    private int prepareLoginConfig() {
        final String realm = settings.getString("NETWORK_REALM", "");
        String impi = settings.getString("IDENTITY_IMPI", "");
        final String passwd = settings.getString("IDENTITY_PASSWORD", "");
        if (TextUtils.isEmpty(realm) || TextUtils.isEmpty(impi) || TextUtils.isEmpty(passwd)) {
            return -100;
        }

        String impu = impi.indexOf("@") >= 0 ? "sip:" + impi : "sip:" + impi + "@" + realm;
        if (NgnProject.USE_FIXED_DOMAIN) {
            int idx = impu.indexOf("@");
            if (idx > 0) {
                final String user = impu.substring(0, idx);
                impu = user + NgnProject.FIXED_DOMAIN_SUFFIX;
            }
            int idx2 = impi.indexOf("@");
            if (idx2 > 0) {
                final String user = impi.substring(0, idx2);
                impi = user + NgnProject.FIXED_DOMAIN_SUFFIX;
            } else {
                impi = impi + NgnProject.FIXED_DOMAIN_SUFFIX;
            }
        }

        LoginConfig config = new LoginConfig();
        config.setRealm(realm);
        config.setImpi(impi);
        config.setImpu(impu);
        config.setPassword(passwd);
        mLoginConfig = config;
        return 0;
    }

    /**
     * Busy only when a stack exists, is not invalid, is not STOPPED, and the handling code is
     * between 1 and 3. Since 3 is stored as 0, in practice that means 1 (registering) or 2
     * (REGISTER sent). The state test reads the field mSipStack again rather than the local copy.
     */
    private boolean isSipBusy() {
        NgnSipStack sipStack = mSipStack;
        boolean busy = false;
        if (sipStack != null && !sipStack.isInvalid() && mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPED) {
            int code = this.sipHandlingCode;
            if (code > 0 && code < 4) {
                busy = true;
            }
        }
        return busy;
    }

    /**
     * Called from the stack's callback thread when the registration dialog ends. The code and
     * phrase are used only for logging. Logout (104), network lost (106) and network back (107)
     * take the stop-stack path at the end, and every other action code takes the reconnect branch.
     */
    private void onRegistrationDialogTerminated(int code, String phrase) {
        if (mActionCode != 104 && mActionCode != 107 && mActionCode != 106) {
            // terminated for other reasons, e.g. network errors
            if (powerSaving || mActionCode == 103) {
                AppLog.log("SIP_SERVICE onRegistrationDialogTerminated stopped because isInPowerSavingMode = "
                        + powerSaving + ", mActionCode = " + mActionCode);
                return;
            }
            AppLog.log("SIP_SERVICE onRegistrationDialogTerminated code = " + code + ", phrase = " + phrase
                    + ", mActionCode = " + mActionCode);
            setSipHandlingCode(0);
            cancelRetryRegisterScheduler();
            cancelUnregisterSchedulerIfStarted();
            unregisterRegistrationSessionNow(false);
            mState = 3;
            mActionCode = 0;
            // sipHandlingCode was set to 0 a few lines above, so unless another thread changes it
            // in between, the decision rests on mMaxRetries alone.
            boolean needReconnect = mMaxRetries > 0 && sipHandlingCode == 0;
            AppLog.log("SIP_SERVICE onRegistrationDialogTerminated needReconnect = " + needReconnect
                    + ", detail: mMaxRetries = " + mMaxRetries
                    + ", sipHandlingCode = " + sipHandlingCode);

            if (needReconnect) {
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        setName("Sip Cleanup Thread");
                        AppLog.log("SIP-SERVICE cleanUp thread, mSipService.mHandler not null ? " + (mHandler != null)
                                + ", HANDLING-CODE=" + sipHandlingCode);
                        if (mHandler != null && NgnSipService.this.isNetworkAvailable()) {
                            // Reconnect runs on its own thread because retryRegister is
                            // synchronized on the service and this callback comes from the SIP
                            // stack.
                            retryDelay = RETRY_DELAY_MIN;
                            retryRegister(1, "tsip_event_code_dialog_terminated");
                        }
                    }

                };
                thread.start();
            }
            return;
        }
        AppLog.log("SIP_SERVICE onRegistrationDialogTerminated need stop stack now, mActionCode = " + mActionCode);
        // For logout, network lost and network back the stack is stopped on a new thread. Only
        // network back (107) then registers again, after the stop.
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                setSipHandlingCode(0);
                stopSipStackNow("onRegistrationDialogTerminated");
                if (mActionCode == 107) {
                    connectIfDisconnected(false);
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on the callback thread when REGISTRATION_OK arrives. It cancels pending retries, frees
     * the worker state (3 is stored as 0), and pushes the log level and media options from
     * settings into the native media layer. A MISC_LOG_LEVEL value that is not numeric makes
     * Integer.parseInt throw NumberFormatException here.
     */
    private void applyMediaSettings() {
        cancelRetryRegisterScheduler();
        mRegistering = false;
        setSipHandlingCode(3);
        if (NgnProject.FORCE_VERBOSE_LOG) {
            PeerConnectionFactory.setLogLevels(1);
            AppLog.level = 1;
        } else {
            String level = settings.getString("MISC_LOG_LEVEL", "0");
            PeerConnectionFactory.setLogLevels(Integer.parseInt(level));
            AppLog.level = Integer.valueOf(level);
        }
        MediaSessionMgr.b(false);
        MediaSessionMgr.d(SessionManager.getInstance().getSettings().getBoolean("APPLY_DIFF_SYNC", true));
        // Video priority settings 0 to 3 each choose one pair of arguments for MediaSessionMgr.f
        // and MediaSessionMgr.s. Any other value calls neither.
        if (NgnProject.USE_VIDEO_PRIORITY) {
            int selectVideo = settings.getInt("XPERT_VIDEO_PRIORITY", 0);
            AppLog.log(">>> videoPriority:" + selectVideo);
            if (selectVideo == 0) {
                MediaSessionMgr.f(true);
                MediaSessionMgr.s(1.5f);
            } else if (selectVideo == 1) {
                MediaSessionMgr.f(false);
                MediaSessionMgr.s(1.0f);
            } else if (selectVideo == 2) {
                MediaSessionMgr.f(true);
                MediaSessionMgr.s(2.0f);
            } else if (selectVideo == 3) {
                MediaSessionMgr.f(true);
                MediaSessionMgr.s(0.8f);
            }
        } else {
            // Without video priority, the ratio comes straight from MEDIA_BANDWIDTH_RATIO,
            // defaulting to 1.0.
            MediaSessionMgr.s(SessionManager.getInstance().getSettings().getFloat("MEDIA_BANDWIDTH_RATIO", 1.0f));
        }
        MediaSessionMgr.a(settings.getBoolean("MEDIA_VIDEO_BITRATE", false));
        MediaSessionMgr.c(settings.getBoolean("MEDIA_QUALITY_SCALER", false));
        MediaSessionMgr.j(settings.getBoolean("MEDIA_TRANSFER_VIA_PROXY_SERVER", false));
        MediaSessionMgr.h(settings.getBoolean("MEDIA_TRANSFER_USING_TCP", false));
        MediaSessionMgr.A(false, true);
        MediaSessionMgr.y(settings.getBoolean("AUDIO_LOW_LATENCY", ConfigDefaults.AUDIO_LOW_LATENCY));
        MediaSessionMgr.g(settings.getBoolean("MISC_GCM_CRYPTO_SUITE", true));
        MediaSessionMgr.e(settings.getBoolean("AUDIO_AI_DENOISE", false));

        // Dereferences mSipStack. On this path it is set, because REGISTRATION_OK comes from the
        // stack that registerInternal stored.
        applyStunServers();
        applyTurnServer();
        RenviRixReporter.getInstance().restoreAndFetch();
        NTPNativeService.sync(false);
    }

    /**
     * Does nothing when already registered or when a registration thread is running. Otherwise it
     * resets the backoff to 2000 ms and starts a registration with hasNetwork passed as true,
     * because the network check, when asked for, has already been done here.
     */
    private void registerAndRetryIfStillFailed(boolean needCheckNetwork) {
        String state;
        if (isRegistered()) {
            state = "Registered";
        } else if (mRegistering) {
            state = "Registering now";
        } else {
            state = null;
        }
        AppLog.log("SIP_SERVICE @registerAndRetryIfStillFailed checkNetwork=" + needCheckNetwork + ", state=[" + state
                + "]");
        if (state != null) {
            return;
        }
        if (needCheckNetwork && !isNetworkAvailable()) {
            AppLog.log("SIP-SERVICE @registerAndRetryIfStillFailed stopped because no Internet!");
            return;
        }
        retryDelay = RETRY_DELAY_MIN;
        doRegistrationWithLastCheck(true, false);
    }

    /**
     * Refreshes the cached token fields from preferences, with empty strings when nothing is
     * stored. The token setters call this before comparing, so they compare against the stored
     * values rather than stale ones.
     */
    private void loadPushToken() {
        final IdentityStore store = SessionManager.getPreferences();
        pushToken = store.getString("KEY_PUSH_TOKEN", "");
        pushTokenType = store.getString("KEY_PUSH_TOKEN_TYPE", "");
    }

    /**
     * Updates the cache and preferences together and commits at once. Passing two empty strings is
     * how logout clears the token.
     */
    private void savePushToken(String nToken, String nType) {
        pushToken = nToken;
        pushTokenType = nType;
        final IdentityStore store = SessionManager.getPreferences();
        store.putString("KEY_PUSH_TOKEN", nToken);
        store.putString("KEY_PUSH_TOKEN_TYPE", nType);
        store.commit();
    }

    /**
     * With no P-CSCF host configured, the host is taken from the realm after dropping its first
     * four characters, and a port after the last ':' overrides the stored port. For example, realm
     * "sip:host.example:5060" gives host "host.example" and port 5060. A non-numeric port keeps
     * the stored port, or 5088 by default, and leaves the address in mErrorMessage. The method
     * returns 0 in every case, and a realm shorter than four characters makes substring throw.
     */
    private int applyPcscfAddress(IdentityStore store, LoginConfig config) {
        String addr = store.getString("NETWORK_PCSCF_HOST", "");
        int port = store.getInt("NETWORK_PCSCF_PORT", 5088);

        if (addr.length() == 0) {
            addr = config.getRealm().substring(4);
            // split host:port
            int delim = addr.lastIndexOf((int) ':');
            if (delim != -1) {
                try {
                    port = Integer.valueOf(addr.substring(delim + 1));
                } catch (Exception e) {
                    mErrorMessage = addr;
                }
                addr = addr.substring(0, delim);
            }

        }
        config.setPcscfHost(addr);
        config.setPcscfPort(port);
        return 0;
    }

    /**
     * Saves the token and marks it changed. It is sent right away only when registered and no call
     * is active. Otherwise REGISTRATION_OK or onCallEnded sends it later through tokenChanged. The
     * token-changed broadcast goes out either way.
     */
    private synchronized void setPushToken(String nToken, String nType) {
        AppLog.log("SIP-SERVICE @setToken: type=" + nType + ", token=" + nToken);
        DebugLog.d("SIP-SERVICE @setToken: type=" + nType + ", token=" + nToken);
        savePushToken(nToken, nType);
        tokenChanged.set(true);
        if (AvCallSession.getActiveSession() == null && isRegistered()) {
            submitToken();
        }
        broadcastTokenChangedEvent(new NgnTokenEventArgs(pushToken, pushTokenType));
    }

    /**
     * No TURN server is set when MISC_TURN_SERVER is empty. The username and password default to
     * empty strings.
     */
    private void applyTurnServer() {
        String server = ConfigurationStore.getInstance().getString("MISC_TURN_SERVER", "");
        if (TextUtils.isEmpty(server)) {
            return;
        }
        MediaSessionMgr.i(server, ConfigurationStore.getInstance().getString("TURN_USERNAME", ""), ConfigurationStore.getInstance().getString("TURN_PASSWORD", ""));
    }

    /**
     * Returns -1 when there is no stack and 1 after stop() was called. unregisterWhenSleep uses
     * the -1 to fall back to unregistering the session directly.
     */
    private int stopSipStackNow(String bySource) {
        AppLog.log(">>>> SIP_SERVICE @stopSipStackNow lock 1! Reason = " + bySource);
        int code;
        synchronized (mLock) {
            AppLog.log(">>>> SIP_SERVICE @stopSipStackNow lock 2!");
            if (mSipStack == null) {
                AppLog.log(">>>> SIP_SERVICE @stopSipStackNow but null stack!");
                code = -1;
            } else {
                NgnSipStack.STACK_STATE state = mSipStack.getState();
                AppLog.log(">>>> SIP_SERVICE @stopSipStackNow mState = "
                        + (state == null ? "stack-state-null" : state.name()));
                mSipStack.stop();
                AppLog.log(">>>> SIP_SERVICE @stopSipStackNow stack stopped ok");
                code = 1;
            }
        }
        AppLog.log(">>>> SIP_SERVICE @stopSipStackNow lock 3!");
        return code;
    }

    /**
     * Returns 1 only when the session was CONNECTING or CONNECTED and an unregister was sent.
     * Setting unregisterRequested routes the later 903 event into onRegistrationDialogTerminated.
     * On logout the token and its X-Token header are removed first, so they are not carried by the
     * unregister. The session is deleted only when not logging out.
     */
    private int unregisterRegistrationSessionNow(boolean logout) {
        int code = 0;
        AppLog.log("SIP_SERVICE @unregisterRegistrationSessionNow lock 1");
        synchronized (mLock) {
            AppLog.log("SIP_SERVICE @unregisterRegistrationSessionNow lock 2");
            final RegistrationSession session = mRegSession;
            if (session == null) {
                AppLog.log("SIP_SERVICE @unregisterRegistrationSessionNow(" + logout
                        + ") but mRegSession null!");
            } else {
                AppLog.log("SIP_SERVICE @unregisterRegistrationSessionNow reg-session: id = " + mRegSession.getId()
                        + ", state=" + mRegSession.getConnectionState().name() + ", logout ? " + logout);
                if (logout) {
                    savePushToken("", "");
                    mRegSession.removeHeader("X-Token");
                }
                NgnSipSession.ConnectionState connectionState = mRegSession.getConnectionState();
                if ((connectionState == NgnSipSession.ConnectionState.CONNECTING)
                        || (connectionState == NgnSipSession.ConnectionState.CONNECTED)) {
                    mRegSession.unregisterRequested = true;
                    mRegSession.unregister();
                    code = 1;
                }
                AppLog.log("SIP_SERVICE @unregisterRegistrationSessionNow unregistred ok, delete reg-session ? "
                        + (!logout));
                if (!logout) {
                    mRegSession.delete();
                }
            }
        }
        AppLog.log("SIP_SERVICE @unregisterRegistrationSessionNow lock 3");
        return code;
    }

    /**
     * A custom value is passed through as written. Otherwise four public STUN hosts on port 19302
     * are joined with ';'.
     */
    private void applyStunServers() {
        StringBuilder builder = new StringBuilder();
        String custom = ConfigurationStore.getInstance().getString("CUSTOM_STUN_SERVER", "");
        if (!TextUtils.isEmpty(custom)) {
            builder.append(custom);
        } else {
            builder.append("stun.l.google.com:19302;");
            builder.append("stun1.l.google.com:19302;");
            builder.append("stun2.l.google.com:19302;");
            builder.append("stun3.l.google.com:19302");
        }
        mSipStack.setStunServer(builder.toString());
    }

    /**
     * Named explicitly with a ComponentName so the incoming-call broadcast reaches that receiver
     * in the app package. "time" records when it was sent.
     */
    private static void sendIncomingInviteBroadcast(NgnInviteEventArgs ib, long sId) {
        long time = System.currentTimeMillis();
        final Intent intent = new Intent(NgnApplication.getIncomingCallAction());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(NgnApplication.getAppPackage(),
                "com.pelnerio.norlevan.GlobalBroadcastReceiver"));
        AppLog.log("BROADCAST action = " + NgnApplication.getIncomingCallAction() + ", session id = " + sId
                + ", time = " + time);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, ib);
        intent.putExtra("time", time);
        NgnApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Same as broadcastInviteEvent with a SIP code of 0.
     */
    private static void broadcastInviteEventDefault(NgnInviteEventArgs argrs) {
        broadcastInviteEvent(argrs, (short) 0);
    }

    /**
     * Public so other classes can post invite events in the same form. "sipCode" carries the
     * status code. Any TERMINATED event whose code is not 201 or 202 also starts a time sync.
     */
    public static void broadcastInviteEvent(NgnInviteEventArgs argrs, short code) {
        long time = System.currentTimeMillis();
        long sessionId = argrs.getSessionId();
        String type = argrs.getEventType().name();
        String mediaType = argrs.getMediaType().name();
        String phrase = argrs.getPhrase();
        String action = NgnInviteEventArgs.ACTION_INVITE_EVENT;
        AppLog.log("SIP_SERVICE @broadcastInviteEvent: " + sessionId + ", " + type + ", " + mediaType + ", " + phrase
                + ", code = " + (int) code + ", time = " + time + ", action = " + action);
        final Intent intent = new Intent(action);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, argrs);
        intent.putExtra("sipCode", code);
        intent.putExtra("time", time);
        NgnApplication.getContext().sendBroadcast(intent);
        if (argrs.getEventType() == NgnInviteEventTypes.TERMINATED
                && code != 201 && code != 202) {
            NTPNativeService.sync(true);
        }
    }

    private static void sendMessagingBroadcast(NgnMessagingEventArgs argrs, String sender, String mimeType,
            long timeStamp) {
        final Intent intent = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, sender);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_DATE, timeStamp);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE, mimeType);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, argrs);
        NgnApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Only the old type name goes into the Intent. The new name appears in the log only.
     */
    private void broadcastPushServiceReplacedEvent(String oldPushServiceName, String newPushServiceName) {
        AppLog.log("@broadcastPushServiceReplacedEvent OLD=" + oldPushServiceName
                + ", NEW=" + newPushServiceName);
        final Intent intent = new Intent(ACTION_PUSH_SERVICE_REPLACED);
        intent.putExtra(KEY_OLD_PUSH_SERVICE_NAME, oldPushServiceName);
        NgnApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Only the Handler creation and thread start run under the service lock, and the cleanup runs
     * on the new thread. When the network returns, retries become unlimited; if cleanEverything
     * started nothing asynchronous (0), the stack is stopped and registration restarted here. If
     * it sent an unregister instead, the later 903 event reaches onRegistrationDialogTerminated
     * with action 107, which stops the stack and reconnects there.
     */
    @Override
    public synchronized void onNetworkStateChanged(boolean avaiable) {
        AppLog.log("SIP-SERVICE onNetworkStateChanged > " + avaiable);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (avaiable) {
                    mActionCode = 107;
                    mMaxRetries = Integer.MAX_VALUE;
                    if (cleanEverything(false, "[@onNetworkStateChanged() OK now]") == 0) {
                        stopSipStackNow("onNetworkStateChanged true");
                        mState = 3;
                        connectIfDisconnected(false);
                    }
                } else {
                    mActionCode = 106;
                    mMaxRetries = 0;
                    // Marking the session TERMINATED before cleanup makes
                    // unregisterRegistrationSessionNow skip sending an unregister over a dead
                    // network, and makes the callback ignore a later 903 for it.
                    if (mRegSession != null) {
                        mRegSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                    }
                    if (cleanEverything(false, "[@onNetworkStateChanged() no Internet]") == 0) {
                        stopSipStackNow("onNetworkStateChanged false");
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the token now only if an earlier change was never submitted.
     */
    @Override
    public void submitTokenIfChanged() {
        if (tokenChanged.get()) {
            submitToken();
        }
    }

    @Override
    public void checkSipConnectionFromUI(String who) {
        AppLog.log("SIP_SERVICE @checkSipConnectionFromUI > " + who);
        connectIfDisconnected(true);
    }

    /**
     * Reloads the stored token first. The update is skipped only when the stored tag is the one
     * setFirebaseToken writes and the token is unchanged. A null token is treated as "". A
     * replaced-service broadcast goes out when a different, non-empty tag was stored before.
     */
    @Override
    public void setHuaweiToken(String token) {
        DebugLog.d("SIP-SERVICE @setHuaweiToken: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        loadPushToken();
        DebugLog.d("SIP-SERVICE @setHuaweiToken retrieved: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        if (token == null) token = "";
        if (!pushTokenType.equals("momeetfirebase") || !pushToken.equals(token)) {
            if (!TextUtils.isEmpty(pushTokenType) && !pushTokenType.equals("momeethuawei")) {
                broadcastPushServiceReplacedEvent(pushTokenType, "momeethuawei");
            }
            setPushToken(token, "momeethuawei");
        }
    }

    /**
     * Synchronized entry point for every registration. With no network it reports failure 990 and
     * retries while retries remain. It returns false while a thread is already registering, or
     * when already registered with no pending token change. Otherwise it marks registering (code
     * 1) and runs registerInternal on a new thread, returning true as soon as the thread starts.
     */
    synchronized boolean doRegistrationWithLastCheck(boolean hasNetwork, boolean localUpdate) {
        AppLog.log("SIP-SERVICE @doRegistrationWithLastCheck mRegistering=" + mRegistering + ", mTokenChanged="
                + tokenChanged.get() + ", hasNetwork ? " + hasNetwork + ", submitToken=" + localUpdate);

        if (!hasNetwork) {
            registrationFailed(990, mMaxRetries > 0);
            return false;
        }
        if (mRegistering) {
            return false;
        }
        if (isRegistered() && !tokenChanged.get()) {
            return false;
        }

        mRegistering = true;
        setSipHandlingCode(1);

        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("Sip-Registration Thread [" + System.currentTimeMillis() + "]");
                AppLog.log("SIP-SERVICE REGISTRATION running thread ..." + getName());

                boolean submitToken = localUpdate;

                AppLog.log("SIP-SERVICE @startRegistering");
                int code = registerInternal();
                AppLog.log("SIP-SERVICE @startRegistering done, code => " + code + ", errorMsg = " + mErrorMessage);
                mRegistering = false;
                // Negative results are missing credentials, so retrying is switched off. Positive
                // codes (990 to 994) count as failures and are retried while retries remain. Zero
                // means REGISTER was sent: a token-only update frees the worker at once, while a
                // full registration stays at 2 until REGISTRATION_OK calls applyMediaSettings.
                if (code < 0) {
                    setSipHandlingCode(0);
                    mMaxRetries = 0;
                } else if (code > 0) {
                    setSipHandlingCode(4);
                    registrationFailed(code, mMaxRetries > 0);
                } else {
                    retryDelay = RETRY_DELAY_MIN;
                    mErrorMessage = "none";
                    if (submitToken) {
                        setSipHandlingCode(0);
                    } else {
                        setSipHandlingCode(2);
                    }
                }
                AppLog.log("SIP-SERVICE REGISTRATION return " + code + ", error=" + mErrorMessage
                        + ", sipHandlingCode=" + sipHandlingCode);
            }
        };
        thread.start();
        return true;
    }

    /**
     * Reports TERMINATED when there is no session or it is invalid.
     */
    @Override
    public NgnSipSession.ConnectionState getRegistrationState() {
        RegistrationSession session = mRegSession;
        return session != null && !session.isInvalid() ? mRegSession.getConnectionState()
                : NgnSipSession.ConnectionState.TERMINATED;
    }

    /**
     * Returns true unconditionally, so every caller's network check passes.
     */
    boolean isNetworkAvailable() {
        return true;
    }

    @Override
    public synchronized String getTokenType() {
        // Read from preferences rather than the cached field, so the result does not depend on
        // loadPushToken having run.
        return SessionManager.getPreferences().getString("KEY_PUSH_TOKEN_TYPE", "");
    }

    /**
     * Builds or reuses the stack and sends REGISTER; it must run off the main thread and is called
     * from the registration thread. Return codes: -100 missing identity, 990 no network, 991 stack
     * start failed, 992 stack or session configuration failed, 994 REGISTER not sent, 0 sent.
     * Order matters: proxies and the P-CSCF are set before start(), and the callback's fields
     * before start() and register().
     */
    public synchronized int registerInternal() {
        updateCoreLogger();
        AppLog.log("SIP-SERVICE @registerInternal mTokenChanged = " + tokenChanged + ",RegSession="
                + (mRegSession == null ? "null" : mRegSession.getId()));
        final IdentityStore store = this.settings;
        // Decremented before anything can fail, so login(1) leaves 0 after the first attempt and
        // registrationFailed will not retry it.
        mMaxRetries--;

        int code = prepareLoginConfig();
        if (code != 0) {
            return code;
        }

        // The previous stack is disposed first. If its state then reads stopping, stopped,
        // disconnected, or it is invalid, its session and callback are dropped and the stack
        // reset, and a fresh stack is built below. Otherwise the same object is reused and given
        // the new identity.
        NgnSipStack sipStack = mSipStack;
        if (sipStack != null) {
            sipStack.dispose();
        }
        if (sipStack != null && (sipStack.getState() == NgnSipStack.STACK_STATE.STOPPING
                || sipStack.getState() == NgnSipStack.STACK_STATE.STOPPED
                || sipStack.getState() == NgnSipStack.STACK_STATE.DISCONNECTED || sipStack.isInvalid())) {
            AppLog.log("SIP-SERVICE @sip stack is null or is stopping. Stack state = "
                    + (sipStack.getState() == null ? "[null]" : sipStack.getState().name()) + ", invalid ? "
                    + sipStack.isInvalid());
            if (mRegSession != null) {
                synchronized (mLock) {
                    mRegSession.release();
                    mRegSession = null;
                }
                AppLog.log("SIP_SERVICE deleted mRegSession");
            }
            synchronized (mLock) {
                if (mSipCallback != null) {
                    AppLog.log("SIP_SERVICE deleted mSipCallback");
                    mSipCallback = null;
                }
            }
            sipStack.reset();
            sipStack = null;
        }

        final ConfigurationStore config = ConfigurationStore.getInstance();
        boolean sipTLSEnabled = config.getBoolean("USE_SIP_OVER_TLS", ConfigDefaults.USE_SIP_OVER_TLS);
        String tlsProxyValue = settings.getString("SIP_OVER_TLS_PROXY_VALUE", "");
        AppLog.log("EXTRA TLS enabled ? " + sipTLSEnabled + ", TLS proxy = " + tlsProxyValue);
        // The TLS proxy value must be "host:port". For example "tls.example:5061" sets host
        // "tls.example", port 5061 and calls SipStack.o(true). A value without a numeric port
        // gives port 0 and SipStack.o(false).
        if (sipTLSEnabled && !TextUtils.isEmpty(tlsProxyValue)) {
            String[] prA = tlsProxyValue.split(":");
            int port;
            try {
                port = Integer.parseInt(prA[1]);
            } catch (Exception e) {
                e.printStackTrace();
                port = 0;
            }
            if (port > 0) {
                mLoginConfig.setPcscfHost(prA[0]);
                mLoginConfig.setPcscfPort(port);
                SipStack.o(true);
            } else {
                SipStack.o(false);
            }
        } else {
            SipStack.o(false);
        }
        // mLoginConfig was just rebuilt by prepareLoginConfig, so the host is empty here unless
        // the TLS branch set it. In that case the P-CSCF is derived by applyPcscfAddress.
        if (TextUtils.isEmpty(mLoginConfig.getPcscfHost()) || mLoginConfig.getPcscfPort() <= 0) {
            int pcscfCode = applyPcscfAddress(store, mLoginConfig);
            if (pcscfCode != 0) {
                return pcscfCode;
            }
        }

        int proxyType = config.getInt("NETWORK_PROXY_TYPE", 0);
        final String[] pr = config.getString("NETWORK_PROXY_HOST", "").split(":");
        int port = -1;
        if (proxyType != 0) {
            // NETWORK_PROXY_HOST must be "host:port" whenever a proxy type is set; without a
            // numeric port the proxy is turned off.
            try {
                port = Integer.parseInt(pr[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (port >= 0) {
            String host = pr[0];
            String username = config.getString("NETWORK_PROXY_USERNAME", "");
            String pwd = config.getString("NETWORK_PROXY_PASSWORD", "");
            SipStack.n(true, sf_proxy_type_t.swigToEnum(proxyType), host, port, username, pwd);
            AppLog.log("EXTRA PROXY info: " + host + ", " + port + ", " + username
                    + ", type = " + proxyType + ", " + sf_proxy_type_t.swigToEnum(proxyType).name());
        } else {
            SipStack.n(false, sf_proxy_type_t.proxy_type_none, "", 0, "", "");
        }

        boolean sipStackNull = sipStack == null;
        AppLog.log("SIP_SERVICE need to create new NgnSipStack ? " + sipStackNull);
        // A new stack gets a new callback. A reused stack only has its realm and identities
        // replaced, and any setter returning false aborts with 992.
        if (sipStackNull) {
            mSipCallback = new MySipCallback(this);
            sipStack = mSipStack = new NgnSipStack(
                    mSipCallback,
                    mLoginConfig.getRealm(),
                    mLoginConfig.getImpi(),
                    mLoginConfig.getImpu());
        } else if (!sipStack.setRealm(mLoginConfig.getRealm()) || !sipStack.setIMPI(mLoginConfig.getImpi())
                || !sipStack.setIMPU(mLoginConfig.getImpu())) {
            mErrorMessage = "SopStack set realm/impi/impu failed";
            return 992;
        }

        sipStack.setPassword(mLoginConfig.getPassword());

        // 0 tells configureSipStackCodecs to read the codec mask from settings.
        configureSipStackCodecs(0);

        AppLog.log("SIP_SERVICE register with:" + mLoginConfig.getImpi() + ", "
                + mLoginConfig.getImpu() + ", " + mLoginConfig.getRealm());

        if (!sipStack.isValid()) {
            mErrorMessage = "SipStack not valid!";
            return 992;
        }

        AppLog.log("EXTRA login info: host = " + mLoginConfig.getPcscfHost() + ", port = "
                + mLoginConfig.getPcscfPort());
        if (!sipStack.setProxyCSCF(mLoginConfig.getPcscfHost(), mLoginConfig.getPcscfPort())) {
            mErrorMessage = "STACK failed to set Proxy-CSCF: host="
                    + mLoginConfig.getPcscfHost() + ", port=" + mLoginConfig.getPcscfPort();
            return 992;
        }

        if (!isNetworkAvailable()) {
            return 990;
        }
        // The callback must know the stack before start(), because OnStackEvent updates this
        // stack's state during startup and ignores events while the field is null.
        mSipCallback.sipStack = sipStack;
        // A stack already STARTED is not started again.
        if (sipStack.getState() != NgnSipStack.STACK_STATE.STARTED && !sipStack.start()) {
            mErrorMessage = "Failed to start the SIP stack";
            return 991;
        }

        // Without a session a new one is made. A connected session with only a token change is
        // kept, so REGISTER is just re-sent with the new header. In every other case the old
        // session is released and replaced.
        NgnSipSession previousSession = mRegSession;
        if (previousSession == null) {
            mRegSession = new RegistrationSession(sipStack);
        } else if (previousSession.isConnected() && tokenChanged.get()) {
            AppLog.log("Don't need to re-create new RegistrationSession now");
        } else {
            AppLog.log("SIP-SERVICE @registerInternal using the previous session to register, sid="
                    + mRegSession.getId());
            mRegSession.release();
            mRegSession = new RegistrationSession(sipStack);
        }

        DebugLog.d("SIP_SERVICE @registerInternal with mXToken=" + pushToken + ", mXTokenType=" + pushTokenType
                + ";app-id=" + NgnApplication.getContext().getPackageName());
        // Header format is "token=<token>;type=<tag>;app-id=<package>". tokenChanged is cleared
        // here, before the REGISTER outcome is known.
        if (!NgnStringUtils.isEmpty(pushToken)) {
            mRegSession.addHeader("X-Token", "token=" + pushToken + ";type=" + pushTokenType + ";app-id="
                    + NgnApplication.getContext().getPackageName());
            tokenChanged.set(false);
        }

        if (!mRegSession.setFromUri(mLoginConfig.getImpu())) {
            mErrorMessage = "REGISTRATION failed to set FROM = " + mLoginConfig.getImpu();
            return 992;
        }

        if (!isNetworkAvailable()) {
            return 990;
        }
        // Set before register() so the first dialog events for this session id are recognised as
        // the registration.
        mSipCallback.regSession = mRegSession;
        AppLog.log("SIP_SERVICE sending REGISTER packet...");
        if (!mRegSession.register()) {
            mErrorMessage = "Failed to send REGISTER request";
            return 994;
        }
        // The "KeepAlivesInterval" entry is set to "30" and applied to the session only after
        // REGISTER was accepted for sending.
        ActionConfig actionConfig = new ActionConfig();
        actionConfig.a("KeepAlivesInterval", Integer.toString(30));
        mRegSession.applyConfig(actionConfig);
        return 0;
    }

    /**
     * The update is skipped only when the same tag and the same token are already stored. A null
     * token becomes "". When a different, non-empty tag was stored, a replaced-service broadcast
     * announces the switch.
     */
    @Override
    public synchronized void setFirebaseToken(String token) {
        DebugLog.d("SIP-SERVICE @setFirebaseToken: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        loadPushToken();
        DebugLog.d("SIP-SERVICE @setFirebaseToken retrieved: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        if (token == null) token = "";
        if (!pushTokenType.equals("momeetfirebase") || !pushToken.equals(token)) {
            if (!TextUtils.isEmpty(pushTokenType) && !pushTokenType.equals("momeetfirebase")) {
                broadcastPushServiceReplacedEvent(pushTokenType, "momeetfirebase");
            }
            setPushToken(token, "momeetfirebase");
        }
    }

    @Override
    public ImMessageSession createMessagingSession(String sender) {
        return ImMessageSession.createSession(getSipStack(), sender);
    }

    /**
     * The broadcast uses the failure code as the session id and as the phrase, with SIP code -1.
     * Marking the session TERMINATED makes the callback ignore a later 903 for it. Because the
     * delay is reset to 2000 ms here, a retry scheduled from this path waits 2000 ms.
     */
    void registrationFailed(int code, boolean reTry) {
        broadcastRegistrationEvent(new NgnRegistrationEventArgs(code,
                NgnRegistrationEventTypes.REGISTRATION_NOK,
                (short) -1,
                String.valueOf(code)));
        AppLog.log("SIP-SERVICE @registrationFailed, code = " + code + ", retry=" + reTry);
        final NgnSipSession session = mRegSession;
        if (session != null) {
            session.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
        }

        cancelRetryRegisterScheduler();

        if (reTry) {
            retryDelay = RETRY_DELAY_MIN;
            retryRegister(0, "registrationFailed");
        }
    }

    @Override
    public NgnSipStack getSipStack() {
        return mSipStack;
    }

    /**
     * At most one registration job is pending. When one is already scheduled, nothing changes, not
     * even the delay. Otherwise the job is scheduled with the current delay and the next delay
     * doubles, capped at 10000 ms.
     */
    synchronized void retryRegister(int code, String reason) {
        AppLog.log("SIP-SERVICE @retryRegister(): isRegisterScheduled() ? " + jobScheduler.isRegisterScheduled()
                + ", should run it ? " + !jobScheduler.isRegisterScheduled() + ", reason = " + reason);
        if (!jobScheduler.isRegisterScheduled()) {
            jobScheduler.scheduleRegister(mHandler, retryDelay);
            AppLog.log("SIP-SERVICE @retryRegister() schedule event in next " + retryDelay + " msec");
            // exponential backoff, capped
            retryDelay *= 2;
            if (retryDelay > RETRY_DELAY_MAX) {
                retryDelay = RETRY_DELAY_MAX;
            }
        }
    }

    /**
     * The core log is written only when the session log level is 3 or higher.
     */
    public void updateCoreLogger() {
        runCoreLogger(SessionManager.getInstance().getLogLevel() >= 3);
    }

    /**
     * Keeps the running sink when its id matches the current log id. Otherwise it closes the old
     * sink and opens a verbose rotating file "CORE_<id>.txt" in today's log directory, capped at
     * 20 MiB (20971520 bytes).
     */
    public void runCoreLogger(boolean requiredByCode) {
        if (!requiredByCode) {
            return;
        }
        final String id = AppLog.getLogId();
        if (coreLogger != null) {
            if (coreLogger.getId().equals(id)) {
                AppLog.log("CORE_LOGGER runCoreLogger but mCoreLogger is running...");
                return;
            }
            coreLogger.dispose();
            coreLogger = null;
        }
        File base = FileUtils.getTodayDir();
        final String logName = "CORE_" + id + ".txt";
        coreLogger = new CallSessionFileRotatingLogSink(base.getAbsolutePath(), logName, 20 * 1024 * 1024,
                Logging.Severity.LS_VERBOSE);
        coreLogger.setId(id);
    }

    /**
     * A codec mask of 0 means "read MEDIA_CODECS.V1 from settings, defaulting to
     * SessionManager.getDefaultCodecs()". Any other value is used as given.
     */
    public void configureSipStackCodecs(int codecs) {
        SipStack.g(codecs == 0 ? SessionManager.getInstance().getSettings().getInt("MEDIA_CODECS.V1",
                SessionManager.getDefaultCodecs()) : codecs);
        SipStack.c(MediaCodecVideoDecoder.isH265HwSupported());
        LogUtil.info("whlwhl", "MediaCodecVideoDecoder.isH265HwSupported():" + MediaCodecVideoDecoder.isH265HwSupported());
    }

    /**
     * Value 3 is stored as 0, so after applyMediaSettings the worker counts as free and isSipBusy
     * reports false.
     */
    public void setSipHandlingCode(int code) {
        AppLog.log("SIP_SERVICE @setSipHandlingCode >>> " + code);
        // code 3 means the registration completed and is stored as free
        sipHandlingCode = code == 3 ? 0 : code;
    }

    /**
     * Stores the token only when the stored tag is neither the tag setFirebaseToken writes nor
     * this method's own tag, and the token differs. Once this tag is stored, later tokens passed
     * here are not saved. No replaced-service broadcast is sent.
     */
    @Override
    public synchronized void setBaiduToken(String token) {
        DebugLog.d("SIP-SERVICE @setBaiduToken: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        loadPushToken();
        DebugLog.d("SIP-SERVICE @setBaiduToken retrieved: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        if (token == null) token = "";
        if (!pushTokenType.equals("momeetfirebase") && !pushTokenType.equals("momeetbaidu")
                && !pushToken.equals(token)) {
            setPushToken(token, "momeetbaidu");
        }
    }

    /**
     * Runs the whole teardown synchronously on the calling thread, clearing the token, deleting
     * the session and disposing the stack, with retries off.
     */
    @Override
    public void forceLogout() {
        mActionCode = 105;
        mMaxRetries = 0;
        cleanEverything(true, "[@forceLogout()]");
    }

    /**
     * Does nothing without a token or a session. Otherwise it adds the header and re-sends
     * REGISTER on the existing session. If sending fails, it falls back to a full registration
     * with localUpdate true, so the worker state ends at 0. tokenChanged is cleared only on a
     * successful send, and the result is 0 in every case.
     */
    synchronized int submitToken() {
        AppLog.log("SIP_SERVICE submitToken() " + pushToken + ", " + pushTokenType);
        if (TextUtils.isEmpty(pushToken)) return 0;
        NgnSipSession session = mRegSession;
        if (session == null) return 0;
        session.addHeader("X-Token", "token=" + pushToken + ";type=" + pushTokenType + ";app-id="
                + NgnApplication.getContext().getPackageName());
        if (!mRegSession.register()) {
            AppLog.log("SIP_SERVICE submitToken failed!");
            doRegistrationWithLastCheck(true, true);
            return 0;
        }
        AppLog.log("SIP_SERVICE submitToken successfully!");
        tokenChanged.set(false);
        return 0;
    }

    @Override
    public void refreshPassword() {
        // Needs an existing stack: with mSipStack null this throws NullPointerException.
        // registerImmediately then applies the new password through a re-register, unless the
        // worker is busy.
        mSipStack.setPassword(settings.getString("IDENTITY_PASSWORD", ""));
        registerImmediately();
    }

    /**
     * Unregisters only when registered, the flag from startPowerSaving is still set, no call is
     * active, the worker is free and no registration is running. Action 103 and powerSaving make
     * the resulting dialog termination return early in onRegistrationDialogTerminated, so nothing
     * reconnects. The stack is stopped on a new thread. Without a stack, the session is
     * unregistered directly instead.
     */
    public void unregisterWhenSleep() {
        synchronized (mLock) {
            AppLog.log("SIP-SERVICE @unregisterWhenSleep: " + unregisterScheduled + ", "
                    + (AvCallSession.getActiveSession() != null) + ", " + isRegistered() + ", " + mRegistering
                    + ", code=" + sipHandlingCode);
            String state;
            if (!isRegistered()) {
                state = "Not Registered";
            } else if (!unregisterScheduled) {
                state = "isUnregisterTaskScheduled = false";
            } else if (AvCallSession.getActiveSession() != null) {
                state = "Ongoing session now";
            } else if (sipHandlingCode != 0) {
                state = "sipHandlingCode != STATE_FREE, = " + sipHandlingCode;
            } else if (mRegistering) {
                state = "Registering now";
            } else {
                state = null;
            }
            // Cleared before the state check, so a run that declines still uses up the scheduled
            // unregister.
            unregisterScheduled = false;
            AppLog.log("SIP_SERVICE @mUnregisterTask @run(): state=[" + state + "]");
            if (state != null) {
                return;
            }
            mActionCode = 103;
            powerSaving = true;
            mState = 1;
            setSipHandlingCode(0);
            cancelRetryRegisterScheduler();
            cancelUnregisterSchedulerIfStarted();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (stopSipStackNow("unregisterWhenSleep") == -1) {
                        unregisterRegistrationSessionNow(false);
                    }
                    mState = 3;
                }
            };
            thread.start();
        }
    }

    /**
     * Saves the token unless the stored tag is the one setFirebaseToken writes, or the token is
     * unchanged. Switching from another non-empty tag sends a replaced-service broadcast.
     */
    @Override
    public synchronized void setXiaomiToken(String token) {
        DebugLog.d("SIP-SERVICE @setXiaomiToken: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        loadPushToken();
        DebugLog.d("SIP-SERVICE @setXiaomiToken retrieved: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        if (token == null) token = "";
        if (!pushTokenType.equals("momeetfirebase") && !pushToken.equals(token)) {
            if (!TextUtils.isEmpty(pushTokenType) && !pushTokenType.equals("momeetmi")) {
                broadcastPushServiceReplacedEvent(pushTokenType, "momeetmi");
            }
            setPushToken(token, "momeetmi");
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public synchronized String getToken() {
        return SessionManager.getPreferences().getString("KEY_PUSH_TOKEN", "");
    }

    /**
     * Unlike forceLogout, this does not stop or dispose the stack. It clears the token, hangs up
     * calls and sends an unregister, returning 1 when either of those started. Action 104 makes
     * the 903 handler skip onRegistrationDialogTerminated.
     */
    @Override
    public int logout() {
        mActionCode = 104;
        mMaxRetries = 0;
        releaseCoreLogger();
        AppLog.log("SIP-SERVICE @logout " + (mRegSession == null ? "null reg-session"
                : "reg-session connected ? " + mRegSession.isConnected()));
        RegistrationSession session = mRegSession;
        if (session != null) {
            session.isInvalid();
            mRegSession.isConnected();
        }
        return cleanSipConnection(true, true, "[User logout now]");
    }

    @Override
    public AvCallSession createAvSession(String id, NgnMediaType mediaType) {
        return AvCallSession.createOutgoing(getSipStack(), id, mediaType);
    }

    /**
     * True only for a session that is valid and connected. A session still CONNECTING counts as
     * not registered.
     */
    @Override
    public boolean isRegistered() {
        RegistrationSession session = mRegSession;
        boolean connected = false;
        if (session == null) {
            AppLog.log("SIP-SERVICE @isRegistered > false, because mRegSession null!");
            return false;
        }
        if (!session.isInvalid() && mRegSession.isConnected()) {
            connected = true;
        }
        AppLog.log("SIP-SERVICE @isRegistered > " + connected + ", invalid ? " + mRegSession.isInvalid()
                + ", connected ? " + mRegSession.isConnected());
        return connected;
    }

    /**
     * Stores the token only when no tag is stored, or when this method's own tag is stored with a
     * different token. It therefore never overwrites another service's token.
     */
    @Override
    public synchronized void setXmppToken(String token) {
        DebugLog.d("SIP-SERVICE @setXMPPToken: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        loadPushToken();
        DebugLog.d("SIP-SERVICE @setXMPPToken retrieved: old-tokenType=" + pushTokenType + ", new-token=" + token
                + ", old-token=" + pushToken);
        if (token == null) token = "";
        if (pushTokenType.equals("")
                || (pushTokenType.equals("momeetxmpp") && !pushToken.equals(token))) {
            setPushToken(token, "momeetxmpp");
        }
    }

    /**
     * Only creates the wake lock without acquiring it. acquireWakeLock takes it later.
     */
    @Override
    public boolean start() {
        wakeLock = ((PowerManager) NgnApplication.getContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "com.pelnerio.facepro:NgnSipService");
        if (wakeLock == null) {
            AppLog.log("get mWakeLock is null");
        }
        return true;
    }

    /**
     * Skipped while a registration is in flight. Otherwise it leaves power-saving mode and cancels
     * both pending jobs, so a scheduled unregister or retry cannot race this registration.
     */
    @Override
    public void connectIfDisconnected(boolean checkNetwork) {
        AppLog.log("SIP_SERVICE @connectIfDisconnected, checkNetwork=" + checkNetwork + ", sipHandlingCode="
                + sipHandlingCode);
        if (isSipBusy()) return;
        powerSaving = false;
        cancelUnregisterSchedulerIfStarted();
        cancelRetryRegisterScheduler();
        registerAndRetryIfStillFailed(checkNetwork);
    }

    /**
     * Holds the CPU for at most 10000 ms and is not re-acquired while held. OnStackEvent calls it
     * for code 957, which describeDialogEventCode labels as an invite received.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) NgnApplication.getContext().getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "com.pelnerio.facepro:NgnSipService");
        }

        if (wakeLock == null) {
            AppLog.log("mWakeLock is null");
            return;
        }
        AppLog.log("WAKELOCK NgnSipService acquire, isHeld ? " + wakeLock.isHeld());
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(10000L);
        }
    }

    /**
     * Schedules the unregister after d ms only when none is pending, the worker is free, and the
     * session is valid and connected. Retries are set to 0 at once, so a registration failure in
     * that window is not retried.
     */
    @Override
    public void startPowerSaving(long d) {
        String state;
        if (unregisterScheduled) {
            state = "isUnregisterTaskScheduled = true";
        } else if (sipHandlingCode != 0) {
            state = "sipHandlingCode != STATE_FREE, = " + sipHandlingCode;
        } else if (mRegSession == null) {
            state = "Reg session is null!";
        } else if (!mRegSession.isInvalid() && mRegSession.isConnected()) {
            state = null;
        } else {
            state = "Reg session is in bad state, invalid ? " + mRegSession.isInvalid() + ", connected ? "
                    + mRegSession.isConnected();
        }
        AppLog.log("SIP_SERVICE @startPowerSaving delay=" + d + ", state=[" + state + "]");
        if (state != null) {
            return;
        }
        mMaxRetries = 0;
        unregisterScheduled = true;
        if (mHandler == null) {
            mHandler = new Handler();
        }
        jobScheduler.scheduleUnRegister(mHandler, d);
    }

    /**
     * If a registration is running or in flight, the current session is deleted first.
     * doRegistrationWithLastCheck still returns early while mRegistering is true, so the running
     * attempt finishes on its own. new Handler() here needs a Looper on the calling thread.
     */
    @Override
    public void login(int n) {
        AppLog.log("SIP_SERVICE @login maxRetry=" + n);
        mActionCode = 100;
        cancelUnregisterSchedulerIfStarted();
        cancelRetryRegisterScheduler();
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (mRegistering || isSipBusy()) {
            if (mRegSession != null && !mRegSession.isInvalid()) {
                AppLog.log("DELETE REG-SESSION 2 sid = " + mRegSession.getId());
                mRegSession.delete();
            }
        }
        mMaxRetries = n;
        doRegistrationWithLastCheck(isNetworkAvailable(), false);
    }

    /**
     * mLoginConfig is created by prepareLoginConfig, so before the first registration attempt this
     * throws NullPointerException.
     */
    @Override
    public String getIdentity() {
        return mLoginConfig.getImpu();
    }

    /**
     * Applies the "registerimmediately" entry with value "0" to the current session on a new
     * thread. It is skipped while the worker is busy or when no session exists.
     */
    @Override
    public void registerImmediately() {
        if (isSipBusy()) return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                setName("Sip registerImmediately Thread");
                if (mRegSession != null) {
                    final ActionConfig config = new ActionConfig();
                    config.a("registerimmediately", "0");
                    mRegSession.applyConfig(config);
                }
            }
        };
        thread.start();
    }

    // ---- The names the app's other classes use for the calls above.

    @Override
    public boolean isLoggedIn() {
        return isRegistered();
    }

    @Override
    public NgnSipSession.ConnectionState getConnectionState() {
        return getRegistrationState();
    }

    @Override
    public String getOwnUri() {
        return getIdentity();
    }

    @Override
    public AvCallSession createOutgoingSession(String remoteUri, NgnMediaType mediaType) {
        return createAvSession(remoteUri, mediaType);
    }

    @Override
    public void reset() {
        forceLogout();
    }

    /** Registers, retrying up to maxRetries times (the registration job of the splash screen). */
    public void register(Context context, int maxRetries) {
        login(maxRetries);
    }

    public int unregister(Context context) {
        return logout();
    }

    public int unregister() {
        return logout();
    }

    /** Registers after delayMillis, retrying until it succeeds. */
    public void register(int delayMillis) {
        if (delayMillis <= 0) {
            login(Integer.MAX_VALUE);
        } else {
            // A positive delay posts login to the main looper, so the Handler that login may
            // create is bound to the main thread. A delay of 0 or less runs login on the caller's
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> login(Integer.MAX_VALUE), delayMillis);
        }
    }

    /** SIP on: registers unless registered. */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            connectIfDisconnected(false);
        }
    }

    /** The scheduled retry: registers again unless registered or registering. */
    public void register(boolean checkNetwork) {
        registerAndRetryIfStillFailed(checkNetwork);
    }

    public NgnSipStack getStack() {
        return getSipStack();
    }

    public void connect() {
        connectIfDisconnected(false);
    }

    public void refreshRegistration(String who) {
        checkSipConnectionFromUI(who);
    }

    public void setNetworkAvailable(boolean available) {
        onNetworkStateChanged(available);
    }

    public void scheduleUnregister(long delayMillis) {
        startPowerSaving(delayMillis);
    }

    /** A push token that changed during the call is sent once the call has ended. */
    public void onCallEnded() {
        submitTokenIfChanged();
    }

    public void registerFirebase(String token) {
        setFirebaseToken(token);
    }

    public void registerBaidu(String token) {
        setBaiduToken(token);
    }

    public void registerXiaomi(String token) {
        setXiaomiToken(token);
    }

    public void registerHuawei(String token) {
        setHuaweiToken(token);
    }

    /**
     * Receives the native stack's callbacks, on threads owned by the stack. regSession and
     * sipStack are set by registerInternal, and service is used to reach the service's state.
     * Every handler returns 0 unless it refuses an incoming session with -1.
     */
    static class MySipCallback extends SipCallback {
        private RegistrationSession regSession;
        private NgnSipStack sipStack;
        private final NgnSipService service;

        /**
         * Routes the event by session id: first to the registration session, then to calls, then
         * to messaging sessions, and ignores unknown ids. It then acts on the dialog code, which
         * describeDialogEventCode names: 900 connecting, 901 connected, 902 terminating, 903
         * terminated, 702 transport error.
         */
        @Override
        public int OnDialogEvent(DialogEvent egv) {

            String phrase = egv.d();
            SipSession session = egv.b();
            // This phrase is matched before the rest of the session lookup, so it reaches
            // onRegistrationDialogTerminated even when the event has no session. Events of a
            // call go on to the normal dispatch.
            if ("Terminated successfully".equalsIgnoreCase(phrase)
                    && (session == null || AvCallSession.getSession(session.e()) == null)) {
                AppLog.log("SIP-SERVICE OnDialogEvent special phrase: " + phrase);
                service.onRegistrationDialogTerminated(0, phrase);
                return 0;
            }

            if (session == null) {
                return 0;
            }
            long sessionId = session.e();

            NgnSipSession mySession;
            SessionType sessionType;
            if ((regSession != null) && (regSession.getId() == sessionId)) {
                mySession = regSession;
                sessionType = SessionType.Registration;
            } else {
                mySession = AvCallSession.getSession(sessionId);
                if (mySession != null) {
                    sessionType = SessionType.AV;
                } else {
                    mySession = ImMessageSession.getSession(sessionId);
                    if (mySession == null) {
                        sessionType = SessionType.Unknown;
                        return 0;
                    }
                    sessionType = SessionType.Messaging;
                }
            }

            SipMessage sipMessage = egv.e();
            short codeFromLookup = egv.c();
            // The code reported to listeners is the message's own code when a message is present
            // and its i() is true. Otherwise it falls back to the event code, which still drives
            // the switch.
            short egvCode = sipMessage != null && sipMessage.i() ? sipMessage.c() : codeFromLookup;

            AppLog.log("SIP-SERVICE OnDialogEvent " + sessionType.name() + ", " + codeFromLookup + ", " + phrase + ", "
                    + sessionId + ", " + egvCode + ", request-type="
                    + (sipMessage == null ? "null" : sipMessage.b().name())
                    + ", regId=" + (regSession == null ? "null" : regSession.getId()));

            switch (codeFromLookup) {
                case 900:
                    AppLog.log("SIP_SERVICE @tsip_event_code_dialog_connecting: type=" + sessionType.name() + ", sid="
                            + sessionId + ", callid = " + header(sipMessage, "Call-ID"));
                    service.updateCoreLogger();
                    mySession.setConnectionState(NgnSipSession.ConnectionState.CONNECTING);
                    mySession.setTransportError(false);
                    if (sessionType == SessionType.Registration) {
                        // Remembering the Call-ID while connecting lets a later OPTIONS
                        // X-Replace-ID be matched even before the connected event.
                        final String newCallId = header(sipMessage, "Call-ID");
                        if (!TextUtils.isEmpty(newCallId)) {
                            service.mRegisteredCallId = newCallId;
                        }
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(
                                sessionId,
                                NgnRegistrationEventTypes.REGISTRATION_INPROGRESS,
                                codeFromLookup,
                                phrase));
                    } else if (sessionType == SessionType.AV) {
                        NgnInviteSession inviteSession = (NgnInviteSession) mySession;
                        inviteSession.setState(NgnInviteSession.InviteState.INPROGRESS);
                        broadcastInviteEvent(new NgnInviteEventArgs(
                                sessionId,
                                NgnInviteEventTypes.INPROGRESS,
                                inviteSession.getMediaType(),
                                phrase), egvCode);
                    }
                    break;
                case 901:
                    AppLog.log("SIP_SERVICE @tsip_event_code_dialog_connected id1=" + mySession.getId() + ", id2="
                            + (regSession != null ? regSession.getId() : "null") + ", type=" + sessionType.name()
                            + ", sid=" + sessionId + ", callid = " + header(sipMessage, "Call-ID"));
                    mySession.setConnectionState(NgnSipSession.ConnectionState.CONNECTED);
                    if (sessionType == SessionType.Registration) {
                        final String newCallId = header(sipMessage, "Call-ID");
                        if (!TextUtils.isEmpty(newCallId)) {
                            service.mRegisteredCallId = newCallId;
                        }
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(
                                sessionId,
                                NgnRegistrationEventTypes.REGISTRATION_OK,
                                codeFromLookup,
                                phrase));
                        // Registration succeeded, so applyMediaSettings cancels retries and frees
                        // the worker. A pending token goes out at once unless a call is active.
                        // Action 0 and unlimited retries make any later unexpected drop reconnect.
                        service.applyMediaSettings();
                        AppLog.log("SIP-SERVICE >>>>>>> REGISTRATION_OK for session = " + sessionId
                                + ", token CHANGED ? " + service.tokenChanged.get() + ", Call-ID = "
                                + regSession.getCallId());
                        if (service.tokenChanged.get() && (AvCallSession.getActiveSession() == null)) {
                            service.submitToken();
                        }
                        service.mActionCode = 0;
                        service.mMaxRetries = Integer.MAX_VALUE;
                    } else if (sessionType == SessionType.AV) {
                        AvCallSession icon = (AvCallSession) mySession;
                        // Normal calls become INCALL and are broadcast as CONNECTED. A pipe call
                        // is completed only if its pipe is ready, and is closed otherwise.
                        if (!icon.isPipeMode()) {
                            NgnInviteSession iSession = (NgnInviteSession) mySession;
                            iSession.setState(NgnInviteSession.InviteState.INCALL);
                            broadcastInviteEvent(new NgnInviteEventArgs(
                                    sessionId,
                                    NgnInviteEventTypes.CONNECTED,
                                    iSession.getMediaType(),
                                    phrase), egvCode);
                        } else if (icon.isPipeReady()) {
                            icon.onPipeConnected(sessionId, egvCode, phrase);
                            ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.INCALL);
                        } else {
                            icon.closePipe();
                            icon.stopPipe();
                        }
                    }
                    break;
                case 902:
                    AppLog.log("SIP_SERVICE @tsip_event_code_dialog_terminating: type=" + sessionType.name()
                            + ", sid=" + sessionId + ", callid = " + header(sipMessage, "Call-ID"));
                    mySession.setConnectionState(NgnSipSession.ConnectionState.TERMINATING);
                    if (sessionType == SessionType.Registration) {
                        final String rCall_Id = header(sipMessage, "Call-ID");
                        // Cleared only when the ending dialog is the one recorded, so an older
                        // REGISTER dialog ending late does not erase the current Call-ID.
                        if (NgnStringUtils.equals(service.mRegisteredCallId, rCall_Id, false)) {
                            service.mRegisteredCallId = null;
                        }
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(
                                sessionId,
                                NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS,
                                codeFromLookup,
                                phrase));
                        service.mState = 2;
                    } else if (sessionType == SessionType.AV) {
                        NgnInviteSession inviteSession = (NgnInviteSession) mySession;
                        inviteSession.setState(NgnInviteSession.InviteState.TERMINATING);
                        // Calls ended by cleanAVSessions set self-hangup, so they produce no
                        // TERMWAIT broadcast.
                        if (((AvCallSession) mySession).isSelfHangup()) {
                            AppLog.log("SIP_SERVICE @tsip_event_code_dialog_terminating ignore now because self-hangup!");
                            return 0;
                        }
                        broadcastInviteEvent(new NgnInviteEventArgs(
                                sessionId,
                                NgnInviteEventTypes.TERMWAIT,
                                inviteSession.getMediaType(),
                                phrase), egvCode);
                    }
                    break;
                case 903:
                    AppLog.log("SIP_SERVICE @tsip_event_code_dialog_terminated: type=" + sessionType.name() + ", sid="
                            + sessionId + ", state = " + mySession.getConnectionState() + ", phrase = " + phrase
                            + ", responseCode = " + (int) egvCode);
                    // Drops a repeated terminated event. registrationFailed and the network-lost
                    // path mark the session TERMINATED in advance, so their 903 stops here.
                    if (mySession.getConnectionState() == NgnSipSession.ConnectionState.TERMINATED) {
                        AppLog.log("SIP_SERVICE @tsip_event_code_dialog_terminated but session is terminated!");
                        return 0;
                    }

                    // The registration session is not marked here yet, because its TERMINATING
                    // state is read just below to decide whether this was an unregistration.
                    if (mySession != regSession) {
                        mySession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                    }

                    if (sessionType == SessionType.Registration) {
                        // TERMINATING means a 902 came first, so this ends an unregistration
                        // (UNREGISTRATION_OK). Otherwise the registration was lost
                        // (REGISTRATION_NOK).
                        boolean unregistered = regSession.getConnectionState()
                                == NgnSipSession.ConnectionState.TERMINATING;
                        final String rCall_Id = header(sipMessage, "Call-ID");
                        if (NgnStringUtils.equals(service.mRegisteredCallId, rCall_Id, false)) {
                            service.mRegisteredCallId = null;
                        }
                        service.mState = 3;
                        regSession.setConnectionState(NgnSipSession.ConnectionState.TERMINATED);
                        "Authentication failed".startsWith(phrase);
                        // unless the user logged out, a requested unregistration or an invalid session re-registers
                        if (service.mActionCode != 104) {
                            // The break skips the registration broadcast, leaving
                            // onRegistrationDialogTerminated to decide between reconnecting and
                            // stopping.
                            if (regSession.unregisterRequested || regSession.isInvalid()) {
                                service.onRegistrationDialogTerminated(egvCode, phrase);
                                break;
                            }
                        }
                        broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId,
                                unregistered ? NgnRegistrationEventTypes.UNREGISTRATION_OK
                                        : NgnRegistrationEventTypes.REGISTRATION_NOK,
                                egvCode,
                                phrase));
                    } else if (sessionType == SessionType.AV) {
                        AvCallSession invSession = (AvCallSession) mySession;
                        // After a "Transport error", a normal call is flagged resumable and as a
                        // transport error. A pipe call gets both flags false.
                        if (!TextUtils.isEmpty(phrase) && "Transport error".equals(phrase)) {
                            invSession.setResumable(!invSession.isPipeMode());
                            invSession.setTransportError(!invSession.isPipeMode());
                        }
                        invSession.setState(NgnInviteSession.InviteState.TERMINATED);
                        if (invSession.isSelfHangup()) {
                            AppLog.log("SIP_SERVICE @tsip_event_code_dialog_terminated ignore now because self-hangup!");
                            return 0;
                        }
                        // A BYE message whose i() is false is reported with code 200.
                        if (sipMessage != null && !sipMessage.i()
                                && sipMessage.b() == tsip_request_type_t.tsip_BYE) {
                            egvCode = 200;
                        }
                        // For codes 903 and 200 a non-empty "reason" header replaces the phrase. A
                        // non-empty "extra_hangup" is then appended, so "Call terminated" with
                        // extra_hangup "x" becomes "Call terminated (x)".
                        if (egvCode == 903 || egvCode == 200) {
                            final String new_sub_phrase = header(sipMessage, "reason");
                            if (!TextUtils.isEmpty(new_sub_phrase)) {
                                phrase = new_sub_phrase;
                            }
                        }
                        final String extra_hangup = header(sipMessage, "extra_hangup");
                        if (!TextUtils.isEmpty(extra_hangup)) {
                            phrase += " (" + extra_hangup + ")";
                        }
                        broadcastInviteEvent(new NgnInviteEventArgs(
                                sessionId,
                                NgnInviteEventTypes.TERMINATED,
                                ((NgnInviteSession) mySession).getMediaType(),
                                phrase), egvCode);
                        // Released only after the broadcast, so listeners can still look up the
                        // session by id while handling it.
                        AvCallSession.releaseSession(invSession);
                    }
                    break;
                case 702:
                    AppLog.log("@NOTICE @tsip_event_code_dialog_transport_error sipSessionId=" + sessionId
                            + ", current reg-id=" + regSession.getId());
                    if (sessionType == SessionType.Registration) {
                        // A transport error on an older registration session is ignored. Only the
                        // current one is flagged.
                        if (sessionId != regSession.getId()) {
                            return 0;
                        }
                        regSession.setTransportError(true);
                    } else if (sessionType == SessionType.AV) {
                        mySession.setTransportError(true);
                    }
                    break;
                default:
                    break;
            }
            return 0;
        }

        /**
         * Handles invite-level events. Line-busy denials are broadcast first, then the event type
         * selects: peer report, new incoming call, responses to our request, or incoming requests
         * (CANCEL). Returning -1 refuses a new call.
         */
        @Override
        public int OnInviteEvent(InviteEvent e) {

            final tsip_invite_event_type_t type = e.k();
            final short code = e.c();
            final String phrase = e.d();
            final SipMessage sipMsg = e.e();
            final InviteSession inviteSession = e.j();

            long sessionId;
            AvCallSession avSession;

            if (inviteSession != null) {
                sessionId = inviteSession.e();
                avSession = AvCallSession.getSession(sessionId);
            } else {
                avSession = null;
                sessionId = 0L;
            }
            AppLog.log("OnInviteEvent code = " + code + ", phrase = " + phrase
                    + ", sessionId = " + sessionId
                    + ", type = " + (type == null ? "null" : type.name())
                    + " " + e.i());

            // Code 823 (line busy, deny incoming request) is reported with the caller name
            // formatted from the message's "f" value and returns before the type switch.
            if (code == 823) {
                String from = NameFormatter.getUserName(sipMsg.g("f"));
                Intent i = new Intent(ACTION_DENY_INCOMING_REQUEST);
                i.putExtra("from", from);
                i.putExtra("code", code);
                i.putExtra("phrase", phrase);
                NgnApplication.getContext().sendBroadcast(i);
                return 0;
            }

            switch (type) {
                case tsip_m_report_peer: {
                    String report = e.i();
                    if (!TextUtils.isEmpty(report) && avSession != null) {
                        // avSession is null when the event has no invite session or the id is
                        // unknown; the ao_request and CANCEL branches use it without a check.
                        avSession.setPeerReport(report);
                    }
                    break;
                }
                // A new-call event that already carries an invite session gets l() called on that
                // session and is refused with -1. Only events without one create a call here.
                case tsip_i_newcall: {
                    if (inviteSession != null) {
                        inviteSession.l();
                        return -1;
                    }

                    if (sipMsg == null) {
                        return -1;
                    }

                    final twrap_media_type_t mediaType = e.h();

                    AppLog.log("tsip_i_newcall media type = " + mediaType.name());

                    switch (mediaType) {
                        case twrap_media_audio:
                        case twrap_media_audiovideo:
                        case twrap_media_video: {
                            // The call session is built from the event with the current stack.
                            // Without one, or without a stack, the call is refused with -1, and
                            // o() is called on the built session in the no-stack case.
                            final CallSession session = CallSession.q(sipStack, e.f());
                            if (session == null) {
                                return -1;
                            }
                            NgnSipStack stack = this.sipStack;
                            if (stack == null) {
                                session.o();
                                return -1;
                            }
                            AvCallSession callSession = AvCallSession.createIncoming(stack, session, mediaType,
                                    sipMsg);
                            MediaSessionMgr.A(NgnMediaType.isAudioType(callSession.getMediaType()), true);
                            AppLog.log("SIP-SERVICE: received sip CALL session, compatible ? "
                                    + (!callSession.incompatible) + ", session-id=" + callSession.getId());
                            // Calls marked incompatible are answered with 478 "Call rejected", and
                            // no incoming broadcast is sent.
                            if (callSession.incompatible) {
                                ActionConfig config = new ActionConfig();
                                config.d((short) 478, "Call rejected");
                                callSession.hangupWithConfig(config);
                                return 0;
                            }
                            sendIncomingInviteBroadcast(
                                    new NgnInviteEventArgs(
                                            callSession.getId(),
                                            NgnInviteEventTypes.INCOMING,
                                            callSession.getMediaType(),
                                            phrase),
                                    callSession.getId());
                            return 0;
                        }
                        default:
                            return 0;
                    }
                }
                case tsip_ao_request: {

                    AppLog.log("tsip_ao_request type = " + e.h().name() + ", code = " + (int) code);
                    // 180 is broadcast as RINGING. 200 hands the message to onAccepted and records
                    // the remote User-Agent when that header is present.
                    if (code == 180) {
                        broadcastInviteEventDefault(new NgnInviteEventArgs(
                                avSession.getId(),
                                NgnInviteEventTypes.RINGING,
                                avSession.getMediaType(),
                                phrase));
                    } else if (code == 200) {
                        avSession.onAccepted(e.e());

                        String userAgent = sipMsg.g("User-Agent");
                        AppLog.log("tsip_ao_request User-Agent = [" + userAgent + "]");

                        if (!TextUtils.isEmpty(userAgent)) {
                            avSession.setRemoteUserAgent(userAgent);
                        }
                    }

                    break;
                }
                case tsip_i_request: {
                    final twrap_media_type_t mType = e.h();

                    // A CANCEL for an audio or video call marks the history entry Missed and
                    // broadcasts TERMINATED with code 200, which also starts a time sync in
                    // broadcastInviteEvent.
                    if (sipMsg.b() == tsip_request_type_t.tsip_CANCEL) {
                        if (mType == twrap_media_type_t.twrap_media_audio_video
                                || mType == twrap_media_type_t.twrap_media_audiovideo
                                || mType == twrap_media_type_t.twrap_media_audio
                                || mType == twrap_media_type_t.twrap_media_video) {
                            avSession.setHistoryStatus(NgnHistoryEvent.StatusType.Missed);
                            broadcastInviteEvent(new NgnInviteEventArgs(
                                    avSession.getId(),
                                    NgnInviteEventTypes.TERMINATED,
                                    avSession.getMediaType(),
                                    phrase), (short) 200);
                        }
                    }

                    break;
                }
                default:
                    break;
            }
            return 0;
        }

        /**
         * Ignored entirely until registerInternal has handed the callback a stack.
         */
        @Override
        public int OnMessagingEvent(MessagingEvent e) {

            if (sipStack == null) {
                return 0;
            }

            final tsip_message_event_type_t type = e.i();
            switch (type) {
                case tsip_ao_message: {
                    final SipSession session = e.h();
                    final SipMessage message = e.e();
                    final short code = e.c();
                    // Only final responses (code 200 or above) with a session and a message are
                    // reported: 2xx as SUCCESS, anything else as FAILURE. The broadcast carries an
                    // empty body, the "f" sender and the Content-Type.
                    if ((session != null) && (code >= 200) && message != null) {
                        sendMessagingBroadcast(new NgnMessagingEventArgs(
                                session.e(),
                                code >= 200 && code <= 299 ? NgnMessagingEventTypes.SUCCESS
                                        : NgnMessagingEventTypes.FAILURE,
                                e.d(),
                                new byte[0]), message.g("f"), message.g("Content-Type"), System.currentTimeMillis());
                    }
                    break;
                }
                case tsip_i_message: {
                    final SipMessage message = e.e();
                    MessagingSession session = e.h();
                    // An incoming message without a session gets a new messaging session from the
                    // stack. If that fails, or there is no message or stack, the message is
                    // refused with -1.
                    if (session == null) {
                        session = MessagingSession.j(sipStack);
                        if (session == null) {
                            return -1;
                        }
                    }
                    if (message == null) {
                        session.l();
                        return -1;
                    }

                    NgnSipStack stack = sipStack;
                    if (stack == null) {
                        session.l();
                        return -1;
                    }

                    final ImMessageSession imSession = ImMessageSession.takeIncomingSession(stack, session, message);

                    final String from = message.g("f");
                    final String contentType = message.g("c");
                    byte[] content = message.e();

                    // Empty bodies are rejected and the session disposed. Everything else is
                    // accepted before the content type is checked.
                    if (content == null || content.length == 0) {
                        imSession.reject();
                        imSession.dispose();
                        return 0;
                    }

                    imSession.accept();

                    // Content of this type is accepted but not broadcast.
                    if (NgnStringUtils.equals(contentType, "application/vnd.3gpp.sms", true)) {
                        content = null;
                    }

                    if (content != null) {
                        sendMessagingBroadcast(new NgnMessagingEventArgs(
                                session.e(),
                                NgnMessagingEventTypes.INCOMING,
                                e.d(),
                                content), from, contentType, System.currentTimeMillis());
                    }
                    break;
                }
                default:
                    break;
            }
            return 0;
        }

        /**
         * Answers incoming OPTIONS through a new session, calling k() and later d(). While
         * registered it checks for X-Replace. An X-Replace-ID must split on '#' into exactly two
         * parts whose first part equals the stored Call-ID: "abc#1" with stored "abc" is valid. A
         * missing X-Replace-ID counts as valid. A valid non-empty X-Replace broadcasts
         * REGISTRATION_REPLACED and stores LOGOUT_CODE 500.
         */
        @Override
        public int OnOptionsEvent(OptionsEvent e) {
            if (sipStack != null && e != null) {
                tsip_options_event_type_t type = e.h();
                if (type == tsip_options_event_type_t.tsip_i_options) {
                    AppLog.log("SIP_SERVICE >>> @OnOptionsEvent type = " + type.name());
                    OptionsSession session = OptionsSession.j(sipStack);
                    if (session == null) {
                        return -1;
                    }
                    session.k();
                    SipMessage message = e.e();
                    if (regSession != null) {
                        String xReplace = message.h("X-Replace", 0L);
                        String xReplaceID = message.h("X-Replace-ID", 0L);
                        AppLog.log("SIP_SERVICE X-REPLACE: " + xReplace + ", " + xReplaceID);

                        boolean validReplaceId = true;
                        if (!TextUtils.isEmpty(xReplaceID)) {
                            String rCallId = null;
                            String[] array = xReplaceID.split("#");
                            if (array.length == 2) {
                                rCallId = array[0];
                            }
                            validReplaceId = !TextUtils.isEmpty(rCallId)
                                    && !TextUtils.isEmpty(service.mRegisteredCallId)
                                    && rCallId.equals(service.mRegisteredCallId);
                            AppLog.log("SIP_SERVICE X-REPLACE " + xReplace + ", " + xReplaceID
                                    + ", mRegisteredCallId = " + service.mRegisteredCallId + ", ok ? " + validReplaceId);
                        }

                        if (!TextUtils.isEmpty(xReplace) && validReplaceId) {
                            broadcastRegistrationEvent(new NgnRegistrationEventArgs(
                                    regSession.getId(),
                                    NgnRegistrationEventTypes.REGISTRATION_REPLACED,
                                    e.c(),
                                    e.d()));
                            SessionManager.getPreferences().putInt("LOGOUT_CODE", 500, true);
                        }
                    }
                    session.d();
                }
            }
            return 0;
        }

        /**
         * Only the keep-alive event has an effect here: it sends a keep-alive through the
         * KeepAliveSession for the current stack.
         */
        @Override
        public int OnRegistrationEvent(RegistrationEvent re) {
            tsip_register_event_type_t type = re.i();
            SipSession session = re.h();
            SipMessage message = re.e();
            long targetRegistrationId = session != null ? session.e() : -1L;
            AppLog.log("SIP_SERVICE >>> @OnRegistrationEvent type = " + type.name() + ", targetRegistrationId="
                    + targetRegistrationId + ", currentRegId=" + (regSession != null ? regSession.getId() : "null"));
            if (type == tsip_register_event_type_t.tsip_ao_register) {
                if (message != null && regSession != null && regSession.getId() == targetRegistrationId) {
                    Map params = new HashMap<>();
                    if (params.containsKey("force_turn")) {
                        String strVal = (String) params.get("force_turn");
                        if ("1".equals(strVal)) {
                            service.settings.putBoolean("MEDIA_TRANSFER_VIA_PROXY_SERVER", true);
                            MediaSessionMgr.j(true);
                        } else {
                            "0".equals(strVal);
                        }
                    }
                }
            } else if (type == tsip_register_event_type_t.tsip_option_keep_alives) {
                KeepAliveSession.getInstance(sipStack).sendKeepAlive();
            }
            return 0;
        }

        /**
         * Turns stack codes into the stack's state, which isSipBusy and registerInternal's reuse
         * decision read. Both 954 (failed to start) and 956 map to DISCONNECTED, 955 changes
         * nothing, and 957 takes the wake lock. Events arriving before a stack is known are only
         * logged.
         */
        @Override
        public int OnStackEvent(StackEvent e) {

            short code = e.c();
            NgnSipStack stack = sipStack;
            if (stack == null) {
                AppLog.log("SIP_SERVICE OnStackEvent with code = " + (int) code + ", but stack is NULL!");
                return 0;
            }

            if (code == 950) {
                stack.setState(NgnSipStack.STACK_STATE.STARTING);
            } else if (code == 952) {
                stack.setState(NgnSipStack.STACK_STATE.STOPPING);
            } else if (code == 956) {
                stack.setState(NgnSipStack.STACK_STATE.DISCONNECTED);
            } else if (code == 951) {
                stack.setState(NgnSipStack.STACK_STATE.STARTED);
            } else if (code == 954) {
                stack.setState(NgnSipStack.STACK_STATE.DISCONNECTED);
            } else if (code != 955) {
                if (code == 953) {
                    stack.setState(NgnSipStack.STACK_STATE.STOPPED);
                } else if (code == 957) {
                    service.acquireWakeLock();
                }
            }

            AppLog.log("SIP_SERVICE >>> @OnStackEvent code = " + (int) code + " => "
                    + describeDialogEventCode(code) + ", phrase = " + e.d());
            return 0;
        }

        /**
         * Returns null for a missing message, so callers can test the header with
         * TextUtils.isEmpty.
         */
        private static String header(SipMessage message, String name) {
            return message == null ? null : message.g(name);
        }

        private MySipCallback(NgnSipService ss) {
            service = ss;
        }

        /**
         * OnDialogEvent assigns Registration, AV and Messaging when it finds a session, and
         * Unknown just before it drops an event for an unknown id.
         */
        enum SessionType {
            Unknown,
            Registration,
            AV,
            Messaging,
            Publication,
            Options
        }
    }
}
