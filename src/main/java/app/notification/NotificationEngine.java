package app.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.pelnerio.norlevan.GlobalBroadcastReceiver;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.NotificationReceiver;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.push.PushServiceManager;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.service.CoreDataLoader;
import com.pelnerio.facepro.R;

import app.ar.ChatUtils;
import app.ar.StatusMessage;
import listener.ApiCallback;
import app.engine.SessionManager;
import app.net.AppSetup;
import app.prefs.IdentityStore;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import app.secure.SecretCleaner;
import app.settings.ContactGroupManager;
import app.settings.ContactLoader;
import app.settings.UserAccount;
import app.util.AppLogger;
import app.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.services.impl.SoundPlayer;
import org.norlevan.ngn.utils.ObservableContactList;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

import org.norlevan.ngn.utils.ConfigDefaults;

public class NotificationEngine extends SessionManager {

    private static String mainChannelId;
    private static String silentChannelId;
    private static String callChannelId;
    private AlarmManager alarmManager;
    private final boolean engineReady;

    protected final NotificationManager notificationManager;
    private String pendingChatTag;
    private ArrayList pendingSenders;
    private int pendingMessageCount;
    private Map notificationCounts;
    private Map notificationActions;
    private boolean popupShowing;
    private String meetingPopupId;
    private CoreDataLoader meetingManager;
    private PushServiceManager pushHelper;
    private AppActions popupController;

    private long startTimeMillis;

    private NotificationEngine() {
        engineReady = false;
        pendingChatTag = null;
        pendingSenders = new ArrayList();
        pendingMessageCount = 0;
        notificationCounts = new HashMap();
        notificationActions = new HashMap();
        popupShowing = false;
        meetingPopupId = "";
        meetingManager = new CoreDataLoader();
        pushHelper = new PushServiceManager();
        popupController = new AppActions(this);
        startTimeMillis = System.currentTimeMillis();

        AppLog.info("#ENGINE created > "+startTimeMillis + ", process id = " + Process.myPid() + ", process name = " + getProcessName(AppContext.getContext()));

        notificationManager = (NotificationManager) AppContext.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        createNotificationChannels();
    }

    public static boolean shouldAvoidBackgroundActivity() {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean screenOn = isScreenOn();
        AppLog.info("ENGINE @shouldAvoidStartingActivityInBackground " + sdkInt + ", screenON ? " + screenOn
                        + ", screenOFF ? " + GlobalBroadcastReceiver.screenOff);
        return sdkInt >= 29 && GlobalBroadcastReceiver.screenOff;
    }

    static void applyLedAlert(Notification params) {
        params.flags |= Notification.FLAG_SHOW_LIGHTS;
        params.ledARGB = Color.argb(255, 66, 192, 251);
        params.ledOnMS = 300;
        params.ledOffMS = 3000;
    }

    static void enableDefaultSound(Notification params) {
        params.defaults |= Notification.DEFAULT_SOUND;
    }

    static void setVibratePattern(Notification params, long[] pattern) {
        params.vibrate = pattern;
    }

    private void postNotificationWithDefaults(final int notificationId, int smallIcon, CharSequence ticker, CharSequence title, CharSequence text, Bundle extras, boolean silent) {
        postNotification(notificationId, smallIcon, ticker, title, text, extras, silent, false);
    }

    private void postNotification(int notificationId, int smallIcon, CharSequence ticker, CharSequence title, CharSequence text, Bundle extras, boolean silent, boolean playSound) {
        if (NgnProject.isSgBuild) {
            return;
        }

        if (!started) {
            return;
        }

        Notification notification = null;
        if ( !playSound && (notificationId == 19833898 || notificationId == 19833892) ) {
            notification = buildCallNotification(smallIcon, ticker, title, text, silent);
        } else {
            notification = buildMainNotification(smallIcon, ticker, title, text, silent);
        }

        Context context = AppContext.getContext();
        Intent notifyIntent = new Intent(context, NotificationReceiver.class);
        notifyIntent.setAction("com.pelnerio.norlevan.action.NOTIFICATION_CLICKED");
        notifyIntent.setData(Uri.parse("time://"+System.currentTimeMillis()));

        String tag = null;
        if (extras != null) {
            int eventCount = extras.getInt("event_counter");
            if (eventCount > 1)
                notification.number = eventCount;
            extras.remove("event_counter");

            tag = extras.getString("tag");
            extras.remove("tag");
            notifyIntent.putExtras(extras);
        }
        boolean bBusy = AvCallSession.findActiveSession() != null;
        switch(notificationId){
            case 19833892:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                applyLedAlert(notification);
                notifyIntent.putExtra("action", 2);
                break;
            case 19833898:
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (!bBusy) {
                    enableDefaultSound(notification);
                }
                notifyIntent.putExtra("action", 9);
                if (tag != null) {
                    notifyIntent.putExtra("meetingId", tag);

                    try {
                        notificationId = (int) (Long.parseLong(tag) % 0x7fffffffL);
                    } catch(Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
                break;
            case 19833901:
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (!bBusy)
                    enableDefaultSound(notification);
                notifyIntent.putExtra("action", 11);
                notifyIntent.putExtra("message", ticker);
                if (tag != null){
                    notifyIntent.putExtra("tag", tag);
                }
                break;
            case 19833906:
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (!bBusy)
                    enableDefaultSound(notification);
                notifyIntent.putExtra("action", 19);
                break;
            case 19833907:
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                applyLedAlert(notification);
                if (!bBusy)
                    enableDefaultSound(notification);
                notifyIntent.putExtra("action", 15);
                if (tag != null)
                    notifyIntent.putExtra("jid", tag);
                break;
            case 19933893:
                ChatSettings settings = ChatSettings.getInstance();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                applyLedAlert(notification);
                if (settings.isChatFeatureEnabled() && !bBusy)
                    enableDefaultSound(notification);
                if (settings.isChatEngineRunning() && !bBusy)
                    setVibratePattern(notification, new long[]{ 200, 400 });
                notifyIntent.putExtra("action", 4);
                if (tag != null) {
                    notifyIntent.putExtra("jid", tag);

                    if (ChatSettings.getInstance().isChatEngineStopped()) {
                        Integer action = (Integer) notificationActions.get(tag);
                        notificationId = action;
                    }
                }
                break;
            default:
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, notifyIntent, flags);

        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if (Build.VERSION.SDK_INT > 23) {
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, null);
            } catch (Exception ign) {

            }
        }
        notificationManager.notify(tag, notificationId, notification);
    }

    private void notifySimple(final int notificationId, int smallIcon, String text) {
        notifyWithAppName(notificationId, smallIcon, text, null);
    }

    private void notifyWithAppName(final int notificationId, int smallIcon, String text, Bundle extras) {
        postNotificationWithDefaults(notificationId, smallIcon, text, AppContext.getContext().getString(R.string.app_name), text, extras, false);
    }

    private void notifyNewMessage(String sender, NgnHistorySMSEvent event, String jid) {
        ChatSettings settings = ChatSettings.getInstance();
        boolean inBackground = !settings.isChatEngineStopped();
        int count;
        if (notificationCounts.get(jid) == null) {
            count = -1;
        } else {
            count = (Integer) notificationCounts.get(jid);
        }
        int eventCount = count;
        if (count == -1) {
            eventCount = 1;
        } else {
            eventCount += 1;
        }
        notificationCounts.put(jid, eventCount);
        Resources resources = AppContext.getContext().getResources();
        Bundle bundle = new Bundle();
        bundle.putInt("event_counter", eventCount);
        CharSequence ticker = sender;
        String title = null;
        if (event != null) {
            NgnGroupChat groupChat = getGroupChatLoader().getGroupChat(jid);
            if (groupChat != null) {
                CharSequence highlight = UiHelper.buildMessageHighlight(AppContext.getContext(), event, sender);
                title = groupChat.getName();
                if (TextUtils.isEmpty(title)) {
                    title = ChatUtils.getGroupDisplayName(jid);
                }
                ticker = highlight;
            } else {
                CharSequence highlight = UiHelper.buildNotificationText(AppContext.getContext(), event);
                ticker = highlight;
            }
        } else {
            ticker = resources.getString(com.pelnerio.facepro.R.string.string_new_message, ticker);
        }
        CharSequence charSequence = ticker;
        CharSequence text;
        String name;
        if (!inBackground) {
            if (notificationActions.get(jid) == null) {
                notificationActions.put(jid, 19933894);
            }
            bundle.putString("tag", jid);
            text = charSequence;
            name = title;
            if (TextUtils.isEmpty(title)) {
                name = sender;
                text = charSequence;
            }
        } else {
            if (!pendingSenders.contains(sender)) {
                pendingSenders.add(sender);
            }
            if (pendingSenders.size() <= 1) {
                pendingChatTag = jid;
                bundle.putString("tag", jid);
            } else {
                cancelTaggedNotification(pendingChatTag, false);
                pendingChatTag = null;
            }
            clearMessageNotifications();
            text = resources.getString(com.pelnerio.facepro.R.string.string_received_message);
            name = resources.getString(R.string.app_name);
        }
        postNotificationWithDefaults(19933893, R.drawable.stat_notification, ticker, name, text, bundle, false);
    }

    private void createNotificationChannels() {
        Context context = AppContext.getContext();
        mainChannelId = "com.pelnerio.facepro" + "_main";
        silentChannelId = "com.pelnerio.facepro" + "_silence";
        callChannelId = "com.pelnerio.facepro" + "_call3";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel androidChannel = new NotificationChannel(mainChannelId,
                    context.getString(com.pelnerio.facepro.R.string.notification_channel_main), NotificationManager.IMPORTANCE_HIGH);
            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);
            androidChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(androidChannel);

            androidChannel = new NotificationChannel(silentChannelId,
                    "Corvina silent notification", NotificationManager.IMPORTANCE_LOW);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);
            androidChannel.setSound(null, null);
            notificationManager.createNotificationChannel(androidChannel);

            androidChannel = new NotificationChannel(callChannelId,
                    context.getString(com.pelnerio.facepro.R.string.string_call), NotificationManager.IMPORTANCE_HIGH);
            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);
            androidChannel.setLightColor(Color.GREEN);

            String customSoundName = "android.resource://com.pelnerio.facepro/2131820552";
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            androidChannel.setSound(Uri.parse(customSoundName), attrs);
            notificationManager.createNotificationChannel(androidChannel);
        }
    }

    public static Notification buildCallNotification(int smallIcon, CharSequence ticker, CharSequence title, CharSequence message, boolean silent) {
        Context context = AppContext.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, silent ? silentChannelId : callChannelId)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(com.pelnerio.facepro.R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .build();
        } else {
            if (silent) {
                return new NotificationCompat.Builder(context)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(smallIcon)
                        .setWhen(System.currentTimeMillis())
                        .setSound(null)
                        .setVibrate(null)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build();
            } else {
                String customSoundName = "android.resource://com.pelnerio.facepro/2131820552";
                return new NotificationCompat.Builder(context)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(smallIcon)
                        .setWhen(System.currentTimeMillis())
                        .setSound(Uri.parse(customSoundName))
                        .setVibrate(new long[]{200, 400})
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();
            }
        }
    }

    public static Notification buildMainNotification(int smallIcon, CharSequence ticker, CharSequence title, CharSequence message, boolean silent) {
        Context context = AppContext.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, silent ? silentChannelId : mainChannelId)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(com.pelnerio.facepro.R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .build();
        } else {
            if (silent) {
                return new NotificationCompat.Builder(context)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(smallIcon)
                        .setWhen(System.currentTimeMillis())
                        .setSound(null)
                        .setVibrate(null)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build();
            } else {
                return new NotificationCompat.Builder(context)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(smallIcon)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();
            }
        }
    }

    public static String getDataPath() {
        return SessionManager.getDataDir() + "/m2/";
    }

    public static synchronized NotificationEngine getInstance() {
        if (instance == null || instance.getEngineType() == 777) {
            AppLog.info("#ENGINE new instance because of null ? " + (instance == null) + ", process id = " + Process.myPid() + ", process name = " + getProcessName(AppContext.getContext()));
            instance = new NotificationEngine();
        }
        return (NotificationEngine) instance;
    }

    public static String getProcessName(Context context)
    {
        int pid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
            if (processInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        }
        return "not-available";
    }

    public static String getTopActivityName() {
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        AppLog.warn("@getTopActivityName return " + (runningTaskInfo.size() > 0 ?
                runningTaskInfo.get(0).topActivity.getClassName() : "null"));
        return runningTaskInfo.size() > 0 ?
                runningTaskInfo.get(0).topActivity.getClassName() : "null";
    }

    public static boolean isActivityFinished(Activity activity) {
        if (activity == null) return true;

        return activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static boolean isServiceRunning(Class serviceClass) {
        Context context = AppContext.getContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        String className = serviceClass.getName();
        String packageName = context.getPackageName();
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if( className.equals(serviceInfo.service.getClassName()) && packageName.equals(serviceInfo.service.getPackageName()) ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUserLoggedIn() {
        String loggedInUser = SessionManager.getPrefs().getString("GLOBAL_GENERAL_LOGGEDIN_USER", "");
        return !TextUtils.isEmpty(loggedInUser);
    }

    public void forwardPushReceived(int messageType, Context context, Map data, boolean fromFcm) {
        pushHelper.onReceivePushNotification(messageType, context, data, fromFcm);
    }

    public void startFirebasePush() {
        Context context = AppContext.getContext();
        pushHelper.startFirebasePushService(context);
    }

    @Override
    public boolean start() {
        AppLog.info("ENGINE @start");
        IdentityStore configStore = getInstance().getStore();
        String settingcode = configStore.getString("default_configuration_version", "");
        String appcode = "20180817";
        log("ENGINE settingcode = " + settingcode + ", appcode = " + appcode+
                ", smaller ? "+(settingcode.compareToIgnoreCase(appcode)<0));
        if (settingcode.compareToIgnoreCase(appcode) < 0) {
            configStore.putString("default_configuration_version", appcode);
            configStore.commit();
        }

        boolean callSuperStart = super.start();

        startPushService();
        getPopupController().start();

        return callSuperStart;
    }

    public void replyNormalMessage(String sourceJid, JSONObject payload) {
        Message message = IMService.createReplyMessage(sourceJid, payload.toString(),
                0, "");
        boolean sent = IMService.sendPacket(message);
        AppLog.debug("ENGINE replyNormalMessage > "+sent+", "+message.toString());
    }

    public void notifyRegistrationTooOld(String appid, String packageName) {
        notifySimple(19833906,
                R.drawable.stat_notification,
                AppContext.getContext().getString(com.pelnerio.facepro.R.string.string_register_but_version_too_old));
    }

    public void showCallAnswerPopup(long sessionId, String phoneNumber) {
        NgnContact contact = getInstance().getContactLoader().findContact(phoneNumber);
        AppLog.info(">>> showCallAnswerPopup sessionId = " + sessionId + ", caller = " + phoneNumber);

        Context context = AppContext.getContext();
        RemoteViews unusedView = new RemoteViews(context.getPackageName(),
                sessionId > 0 ?
                        com.pelnerio.facepro.R.layout.view_notification_incoming_call :
                        com.pelnerio.facepro.R.layout.view_notification_incoming_call_general);
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                sessionId > 0 ?
                        com.pelnerio.facepro.R.layout.view_notification_incoming_call :
                        com.pelnerio.facepro.R.layout.view_notification_incoming_call_general);
        String name = contact.getDisplayName();
        unusedView.setTextViewText(android.R.id.text1, name);
        contentView.setTextViewText(android.R.id.text1, name);
        PendingIntent startIntent;

        int sdkLevel = Build.VERSION.SDK_INT;
        if (sessionId > 0) {
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED");

            Bundle data =new Bundle();
            data.putString("category", "call");
            if (sessionId > 0) {
                data.putLong("session-id", sessionId);
            }
            data.putString("actionClick", "cancel");
            data.putString("notifId", contact.getSipId());
            data.putInt("action", 2);
            intent.putExtras(data);

            if (sdkLevel >= Build.VERSION_CODES.R) {
                startIntent = PendingIntent.getBroadcast(context, 90, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                startIntent = PendingIntent.getBroadcast(context, 90, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            unusedView.setOnClickPendingIntent(com.pelnerio.facepro.R.id.hangup_call, startIntent);
            contentView.setOnClickPendingIntent(com.pelnerio.facepro.R.id.hangup_call, startIntent);

            Intent acceptIntent = new Intent(context, NotificationReceiver.class);
            acceptIntent.setAction("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED");

            Bundle acceptBundle =new Bundle();
            acceptBundle.putString("category", "call");
            if (sessionId > 0) {
                acceptBundle.putLong("session-id", sessionId);
            }
            acceptBundle.putString("actionClick", "accept");
            acceptBundle.putString("notifId", contact.getSipId());
            acceptBundle.putInt("action", 2);
            acceptIntent.putExtras(acceptBundle);

            PendingIntent acceptPendingIntent;
            if (sdkLevel >= Build.VERSION_CODES.R) {
                acceptPendingIntent = PendingIntent.getBroadcast(context, 91, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                acceptPendingIntent = PendingIntent.getBroadcast(context, 91, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            unusedView.setOnClickPendingIntent(com.pelnerio.facepro.R.id.accept_call, acceptPendingIntent);
            contentView.setOnClickPendingIntent(com.pelnerio.facepro.R.id.accept_call, acceptPendingIntent);
        }

        Intent openIntent = new Intent(context, NotificationReceiver.class);
        openIntent.setAction("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED");

        Bundle openBundle =new Bundle();
        openBundle.putString("category", "call");
        if (sessionId > 0) {
            openBundle.putLong("session-id", sessionId);
        }
        openBundle.putString("actionClick", "open");
        openBundle.putString("notifId", contact.getSipId());
        openBundle.putInt("action", 2);
        openIntent.putExtras(openBundle);
        PendingIntent openPendingIntent;
        if (sdkLevel >= Build.VERSION_CODES.R) {
            openPendingIntent = PendingIntent.getBroadcast(context, 92, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            openPendingIntent = PendingIntent.getBroadcast(context, 92, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new NotificationCompat.Builder(context, callChannelId)
                .setSmallIcon(R.drawable.stat_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContent(contentView)
                .setCustomBigContentView(contentView)
                .setFullScreenIntent(openPendingIntent, true)
                .setContentIntent(openPendingIntent)
                .build();

        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if (sdkLevel > 23) {
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, null);
            } catch (Exception ign) {

            }
        }

        applyLedAlert(notification);

        notificationManager.notify(900, notification);
        if (AvCallSession.findActiveSession() == null || AvCallSession.findActiveSession().getId() == sessionId) {
            getInstance().getUiHelper().onPopupShown();
        }
    }

    public void showGeneralCallPopup(String caller) {
        showCallAnswerPopup(0, caller);
    }

    public void showNewMeetingNotice(String meetingId) {
        showNewMeetingNoticeWithSound(meetingId, false);
    }

    public void showNewMeetingNoticeWithSound(String meetingId, boolean loudly) {
        final Context context = AppContext.getContext();
        Bundle bundle = new Bundle();
        bundle.putString("tag", meetingId);
        String notice = context.getString(com.pelnerio.facepro.R.string.notice_new_mcu_meeting, meetingId);
        postNotification(19833898, R.drawable.stat_notification, notice, AppContext.getContext().getString(R.string.app_name), notice, bundle, false, loudly);
    }

    public void showMeetingInvitationPopup(MCUMeeting meeting, String roomId) {
        AppLog.info(">>> showMeetingInvitationPopup mid = " + roomId + ", meeting: "+((meeting == null)?"null":meeting.getId()));


        Context context = AppContext.getContext();
        RemoteViews unusedView = new RemoteViews(context.getPackageName(),
                        com.pelnerio.facepro.R.layout.view_notification_meeting_invitation);
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                        com.pelnerio.facepro.R.layout.view_notification_meeting_invitation);
        String name = meeting.getTitle();
        unusedView.setTextViewText(android.R.id.text1, name);
        contentView.setTextViewText(android.R.id.text1, name);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED");

        Bundle data =new Bundle();
        data.putString("category", "meeting");
        data.putString("meetingId", roomId);
        data.putString("actionClick", "open");
        data.putString("notifId", roomId);
        data.putInt("action", 9);
        intent.putExtras(data);

        int sdk = Build.VERSION.SDK_INT;
        PendingIntent startIntent;
        if (sdk >= Build.VERSION_CODES.R) {
            startIntent = PendingIntent.getBroadcast(context, 92, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            startIntent = PendingIntent.getBroadcast(context, 92, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        unusedView.setOnClickPendingIntent(android.R.id.text1, startIntent);
        contentView.setOnClickPendingIntent(R.id.icon, startIntent);
        contentView.setOnClickPendingIntent(android.R.id.text1, startIntent);
        contentView.setOnClickPendingIntent(android.R.id.text2, startIntent);

        Notification notification = new NotificationCompat.Builder(context, callChannelId)
                .setSmallIcon(R.drawable.stat_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContent(contentView)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomBigContentView(contentView)
                .setFullScreenIntent(startIntent, true)
                .setContentIntent(startIntent)
                .build();

        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if (sdk > 23) {
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, null);
            } catch (Exception ign) {

            }
        }

        notificationManager.notify(roomId, 700, notification);
        meetingPopupId = roomId;

        if (AvCallSession.findActiveSession() == null) {
            getInstance().getUiHelper().onPopupShown();
        }
        popupShowing = true;
    }

    public void broadcastMyStatusUpdate(int status, Bundle currentPoint) {
        String topic = getAppName() + "_remote_control";
        StatusMessage packet = new StatusMessage(topic, "" + status);
        JSONObject payload = StringUtil.bundleToJson(currentPoint);
        if (payload != null) {
            packet.payload = payload.toString();
        }
        boolean sent = IMService.sendPacket(packet);
        AppLog.debug("ENGINE broadcastMyStatusUpdate > "+sent+", "+packet.toString());
    }

    public void broadcastRecordingState(String userId, boolean started, String topic) {
        Message packet = IMService.createRecordingMessage(userId, started, topic);
        boolean result = IMService.sendPacket(packet);
        AppLog.debug("ENGINE broadcastRecordingState > "+result+", "+packet.toString());
    }

    public void cancelCallNotification() {
        notificationManager.cancel(19833892);
    }

    public void clearAllNotifications() {
        notificationManager.cancelAll();
        getInstance().getUiHelper().onPopupHidden();
        popupShowing = false;
    }

    public void clearMessageNotifications() {
        Set<String> keys = notificationCounts.keySet();
        for (String key: keys) {
            cancelTaggedNotification(key, false);
        }
        notificationCounts.clear();
        notificationActions.clear();
    }

    public void showChatNotification(String sender, String jid) {
        cancelChatNotification();
        Bundle bundle = new Bundle();
        bundle.putString("jid", jid);
        postNotificationWithDefaults(19933893,
                R.drawable.stat_notification,
                sender,
                AppContext.getContext().getString(R.string.app_name),
                sender,
                bundle, false);
    }

    public void hideNotification(String tag) {
        if (tag.equals(meetingPopupId)) {
            meetingPopupId = "";
        }
        try {
            int id = (int) (Long.parseLong(tag) % 0x7fffffffL);
            notificationManager.cancel(tag, id);
        } catch(Exception ignore) {
            ignore.printStackTrace();
        }
        hideMeetingInvitationPopup(tag);
    }

    public void onNewMessage(String sender, NgnHistorySMSEvent event, String jid) {
        if (isUserLoggedIn()) {
            ChatSettings settings = ChatSettings.getInstance();
            if (!settings.isMuted(jid)) {
                if (!event.isOfflineMessage()) {

                    NgnContact contact = getContactLoader().findContact(sender);
                    if (contact != null) {
                        sender = contact.getDisplayName();
                    }

                    notifyNewMessage(sender, event, jid);
                }
            }
        }
    }

    public void cancelChatNotification() {
        notificationManager.cancel(pendingChatTag, 19933893);
        pendingChatTag = null;
        pendingSenders.clear();
        pendingMessageCount = 0;
    }

    public void cancelTaggedNotification(String tag, boolean all) {
        int id = 19933893;
        if (ChatSettings.getInstance().isChatEngineStopped()) {
            if (notificationActions.get(tag) != null)
                id = (Integer) notificationActions.get(tag);
        }
        notificationManager.cancel(tag, id);

        if (all) {
            notificationCounts.remove(tag);
            notificationActions.remove(tag);
        }
    }

    public void showScheduledMessageNotice(String message) {
        notificationManager.cancel(19833904);

        postNotificationWithDefaults(19833904,
                R.drawable.stat_notification, message, "Schedule Message",
                message, null, false);
    }

    public void cancelScheduleNotice() {
        notificationManager.cancel(19833903);
    }

    public void dismissScheduleNotice(String id) {
        cancelScheduleNotice();
    }

    public void startPushService() {
        pushHelper.startPushNotificationService();
    }

    public void detectCountryCode() {

        long timeChecked = getStore().getLong("TIME_DETECTED_IP_LOCATION", -1);
        if (timeChecked != -1) {
            long now = System.currentTimeMillis();
            if (now - timeChecked < 24 * 60 * 60 * 1000) {
                AppLog.info("Engine @detectCountryCode IGNORE DETECT previousTime = " + timeChecked);
                return;
            }
        }

        if (NgnProject.isChinaBuild() || NgnProject.isMainlandBuild() || NgnProject.isDomesticBuild() || NgnProject.isLocalBuild()) {
            getStore().putValue("COUNTRY_CODE", "CN", true);
            ((NorleVan)NgnApplication.getInstance()).checkLocationService("CN", -1);
            return;
        }

        String url = "http://ip-api.com/json/";

        AppSetup.createKeyParams(url)
                .setTag("TestApi")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new ApiCallback() {

                    @Override
                    public void onError(ANError anError) {
                        AppLog.info("Engine @detectCountryCode onError = "+anError.getErrorBody());
                        getStore().putValue("COUNTRY_CODE", "CN", true);
                        ((NorleVan)NgnApplication.getInstance()).checkLocationService("CN", -1);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        getStore().putLong("TIME_DETECTED_IP_LOCATION", System.currentTimeMillis(), true);
                        AppLog.info("Engine @detectCountryCode response = "+response);
                        try {
                            String cc = response.getString("countryCode").toUpperCase();
                            getStore().putValue("COUNTRY_CODE", cc, true);
                            ((NorleVan)NgnApplication.getInstance()).checkLocationService(cc, -1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void stopPushService() {
        pushHelper.stopPushNotificationService();
    }

    public void stopPushServiceFor(String callId) {
        pushHelper.stopPushNotificationService(callId);
    }

    public void saveLoginCredentials(String password) {
        getStore().putValue("IDENTITY_PASSWORD", StringUtil.encode(password), true);
        getStore().putValue("OAUTH_PASS", password, true);
        getStore().putValue("SECRET", password, true);
        getPasswordStore().saveInfoFile();
    }

    public void initProject() {
        if (!NgnProject.isInitialized()) {
            NgnProject.initialize();
        }
    }

    public CoreDataLoader getMeetingManager() {
        return meetingManager;
    }

    public String getAccessToken() {
        return getStore().getString("IDENTITY_ACCESS_TOKEN", "");
    }

    public String getPassword() {
        return getStore().getString("IDENTITY_PASSWORD", "");
    }

    public String getNetworkRealm() {
        return getStore().getString("NETWORK_REALM", "");
    }

    public String getUserIdentity() {
        return getSession().getUserName();
    }

    public AppActions getPopupController() {
        return popupController;
    }

    /**
     * The router of UI events, told when the engine's popups show and hide.
     */
    public AppActions getAccountManager() {
        return popupController;
    }

    public boolean isEngineReady() {
        return isStarted();
    }

    public boolean startEngine() {
        return start();
    }

    /** The SIP registration, as the popup controller drives it. */
    public NgnSipService getAlarmManager() {
        return getSipService();
    }

    public app.notification.SessionManager getUiHelper() {
        return app.notification.SessionManager.getInstance();
    }

    @Override
    public int getEngineType() {
        return 888;
    }

    public void reopenOngoingMeeting() {
        if (popupShowing) {
            MCUMeeting meeting = meetingPopupId != null && !meetingPopupId.isEmpty()
                    ? getInstance().getMeetingManager().getMeetingById(meetingPopupId) : null;
            if (meeting != null && (meeting.getStatus() == MCUMeeting.Status.Ongoing ||
                    meeting.getStatus() == MCUMeeting.Status.Incoming)) {
                Bundle data = new Bundle();
                data.putString("meetingId", meeting.getId());
                data.putInt("action", 9);

                BaseScreen.showScreenInNewTask(AppContext.getContext(), Main.class, data);
            }
        }
    }

    public void hideCallAnswerPopup() {
        AppLog.info(">>> hideCallAnswerPopup");
        notificationManager.cancel(900);
        getInstance().getUiHelper().onPopupHidden();
    }

    public void hideMeetingInvitationPopup(String mid) {
        AppLog.info(">>> hideMeetingInvitationPopup mid = " + mid);
        popupShowing = false;
        if (mid.equals(meetingPopupId)) {
            meetingPopupId = "";
        }
        notificationManager.cancel(mid, 700);
        getInstance().getUiHelper().onPopupHidden();
    }

    public boolean hasActiveSession() {
        return getSessionCount() >= 1;
    }

    public boolean hasSingleSession() {
        return getSessionCount() == 1;
    }

    public boolean isSameNumber(String sipId) {
        if (TextUtils.isEmpty(sipId)) {
            return false;
        }
        if (!sipId.startsWith("0")) {
            sipId = "0" + sipId;
        }
        return sipId.equalsIgnoreCase(getUserIdentity());
    }

    public void onXiaomiPushUnavailable() {
        pushHelper.xiaomiPushServiceUnavailable();
    }

    public void notifyWebServiceApiError(final int errorCode, final String errorMessage) {
        final Timer networkTimer = new Timer();
        networkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLog.warn("ENGINE @notifyWebServiceAPIError " + errorCode + ", " + errorMessage);
                if (errorCode == 401) {
                    NgnRegistrationEventArgs loginEvent = new NgnRegistrationEventArgs((long)0, NgnRegistrationEventTypes.REGISTRATION_REPLACED, (short)0, errorMessage);
                    Intent broadcastIntent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
                    broadcastIntent.putExtra(NgnRegistrationEventArgs.EXTRA_EVENT_ARGS, loginEvent);
                    broadcastIntent.putExtra("time", System.currentTimeMillis());
                    NgnApplication.getInstance().sendBroadcast(broadcastIntent);

                    SessionManager.getPrefs().putInt("LOGOUT_CODE", 500, true);
                }
            }
        }, 300);
    }

    public void onNotificationClicked(int messageType, Context context, String body) {
        pushHelper.onClickedPushNotification(messageType, context, body);
    }

    public void onLoggedIn(boolean shouldCallScheduleApi) {

        userSession = null;
        SessionManager.getPrefs().putValue("GLOBAL_GENERAL_LOGGEDIN_USER", getUserIdentity(), true);
        AppLogger.setCrashUserFromAccount();

        PushServiceManager.disableThirdPartyPush = UserAccount.getInstance().isThirdPartyPushDisabled();

        startPushService();
        ContactGroupManager.getInstance().reset();

        new Thread() {
            @Override
            public void run() {
                UserAccount account = UserAccount.resetInstance();
                account.loadUserAcl();

                int qosVideoSize = settings.getInt("QOS_VIDEOSIZE_P2P", ConfigDefaults.DEFAULT_P2P);
                int qosMeetingVideoSize = settings.getInt("QOS_VIDEOSIZE_MEETING", ConfigDefaults.DEFAULT_MEETING);
                int videoLevel = account.getMaxVideoLevel();
                if (qosVideoSize > videoLevel) {

                    settings.putInt("QOS_VIDEOSIZE_P2P", videoLevel, true);
                }
                if (qosMeetingVideoSize > videoLevel) {

                    settings.putInt("QOS_VIDEOSIZE_MEETING", videoLevel, true);
                }

                account.syncAccountInfo();
            }
        }.start();

        ChatSettings.getInstance().refreshSettings();
        getGroupLoader().load();
        getPasswordStore().load();
        getContactLoader().start(); // the phone book's observer, which a log-out stops
        getContactLoader().load(true);
        getGroupChatLoader().load();
        getMeetingManager().loadInBackground();
        SecretCleaner.clearSecrets();
        initProject();

        String mapTypeStr = UserAccount.getInstance().getSystemExtValue("map_type");
        int mapType = -1;
        if (!TextUtils.isEmpty(mapTypeStr)) {
            try {
                mapType = Integer.parseInt(mapTypeStr);
            } catch (Exception ignore) {

            }
        }
        SessionManager.getPrefs().putInt("map_type", mapType, true);
        ImAttachmentHelper.setMapOverride(mapType);
        if (mapType == -1) {
            detectCountryCode();
        } else {
            ((NorleVan)NgnApplication.getInstance()).checkLocationService("", mapType);
        }

        IMService.getInstance().signIn();
    }

    public void onLoggedOut() {
        AppLog.info("ENGINE onLoggedOut!");

        // clear data
        getStore().putString("IDENTITY_PASSWORD", "");
        getStore().putString("IDENTITY_ACCESS_TOKEN", "");
        if (!NgnProject.isSgBuild) {
            getStore().putString("OAUTH_PASS", "");
        }
        getStore().putString("XPERT_INSPECTION_SERVER", "");
        getStore().commit();

        SessionManager.getPrefs().putString("GLOBAL_GENERAL_LOGGEDIN_USER", "");
        SessionManager.getPrefs().putString("FULL_ACCOUNT_INFO", "");
        SessionManager.getPrefs().putString("SECRET", "");
        SessionManager.getPrefs().commit();
        ConfigurationStore.getInstance().putValue("user_acl", "", true);
        ConfigurationStore.getInstance().putValue("system_ext", "", true);
        setAccountKey("");
        clearAllNotifications();
        ChatEngine.getInstance().stop();
        getContactLoader().stop();
        getGroupChatLoader().stop();

        ContactLoader.getInstance().reset();

        getMeetingManager().stopObserving();
    }

    public void onPushServiceConnected(int messageType, String regId) {
        pushHelper.onPushServiceConnected(messageType, regId);
    }

    public void onNormalCommandReceived(String from, JSONObject body) {
        app.notification.SessionManager commandHandler = app.notification.SessionManager.getInstance();

        String command = "";
        try {
            command = body.getString("command");
        } catch(JSONException ignore) {
            ignore.printStackTrace();
        }
        AppLog.warn("ENGINE onReceivedNormalCommand: " + from + ", " + body.toString()
            + ", UI ok ? " + commandHandler.isListenerActive());
        if (commandHandler.isListenerActive()) {
            if ("start_recording".equals(command) || "stop_recording".equals(command)) {
                commandHandler.notifyIncomingCommand(from, body.toString());
            }
        } else {
            if ("check_ready".equals(command) || "start_recording".equals(command)) {
                // check whether can show ui in background
                boolean canDrawOverlays = Settings.canDrawOverlays(AppContext.getContext());
                AppLog.warn("ENGINE onReceivedNormalCommand canLaunchInBackground = " + canDrawOverlays);
                if (canDrawOverlays) {
                    Bundle data = new Bundle();
                    data.putInt("action", 20);
                    data.putString("body", body.toString());
                    data.putString("from", from);
                    BaseScreen.showMainScreen(20, data);
                }
            } else if ("stop_command".equals(command)) {
                commandHandler.notifyIncomingCommand(from, body.toString());
            }
        }
    }

    public void forwardPushReceivedText(int messageType, Context context, String textBody, boolean fromFcm) {
        pushHelper.onReceivePushNotification(messageType, context, textBody, fromFcm);
    }
    // ---- What the screens, receivers and services call on the engine.

    private boolean accessLocked;
    private boolean cameraPaused;

    /** Before the SIP registration ends: the user's data goes (onLoggedOut). */
    public void prepareLogout() {
        onLoggedOut();
    }

    /** Signed out: the next start asks for a sign-in. */
    public void resetLogin() {
        SessionManager.getPrefs().putString("GLOBAL_GENERAL_LOGGEDIN_USER", "", true);
        userSession = null;
    }

    public static boolean wasLoggedIn() {
        return isUserLoggedIn();
    }

    /** Locked while a sign-in runs; the splash screen unlocks once registered. */
    public void setAccessLocked(boolean locked) {
        accessLocked = locked;
        log("ENGINE access locked = " + accessLocked);
    }

    /** The tag of the user's own video views. */
    public String getOwnTag() {
        return getUserIdentity();
    }

    public String getAccountNumber() {
        return getUserIdentity();
    }

    public String getToken() {
        return getAccessToken();
    }

    /** The key of the CSI inspection list in the web cache. */
    public String getCacheKey() {
        return "csi_" + getUserIdentity();
    }

    public PushServiceManager getPushHelper() {
        return pushHelper;
    }

    public SoundPlayer getNotifier() {
        return getSoundService();
    }

    public IMService getXmppEngine() {
        return IMService.getInstance();
    }

    public NotificationEngine getDataStore() {
        return this;
    }

    public UserAccount getAccountObservable() {
        return UserAccount.getInstance();
    }

    public ObservableContactList getContactObservable() {
        return getContactService().getPersonalContacts();
    }

    public boolean isCameraPaused() {
        return cameraPaused;
    }

    public void resetCameraState() {
        cameraPaused = false;
    }

    /** A call ended: the next call starts with its camera on. */
    public void resetCallState() {
        resetCameraState();
    }

    /** A call screen starts: its notification goes. */
    public void onScreenStarted() {
        cancelCallNotification();
    }

    public boolean isSimulateVerification() {
        return false;
    }

    public boolean isDebugEnabled() {
        return NgnProject.isDebug;
    }

    public boolean isAppForeground() {
        return NorleVan.appInForeground;
    }

    public void clearUnseenNotification() {
        clearMessageNotifications();
    }

    public void onPushNotification(int serviceId, Context context, String message, boolean trusted) {
        forwardPushReceivedText(serviceId, context, message, trusted);
    }

    public void handleNormalCommand(String from, JSONObject body) {
        onNormalCommandReceived(from, body);
    }

    /** A SIP MESSAGE carrying a command (JSON with "command") goes to the command handling. */
    public void handleSipMessage(String message) {
        try {
            JSONObject body = new JSONObject(message);
            if (body.has("command")) {
                onNormalCommandReceived(body.optString("from", ""), body);
            }
        } catch (JSONException e) {
            AppLog.warn("ENGINE handleSipMessage not a command: " + message);
        }
    }

    /**
     * The server refused the login with 2500 (version too old): the update notice shows, with the
     * download the server names.
     */
    public void onAuthRedirect(String url, String name) {
        notifyRegistrationTooOld(url, name);
    }

    public void handleRedirect(String url, String name) {
        notifyRegistrationTooOld(url, name);
    }

    /** The simple names of the app's activities in the foreground. */
    public static List<String> getForegroundComponents() {
        List<String> names = new ArrayList<>();
        Activity activity = NgnApplication.getCurrentActivity();
        if (activity != null && !isActivityFinished(activity)) {
            names.add(activity.getClass().getSimpleName());
        }
        return names;
    }
}
