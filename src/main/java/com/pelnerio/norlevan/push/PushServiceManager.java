/*
 * Starts the third-party push channels and turns incoming push payloads into app actions.
 * startPushNotificationService starts Firebase first, then, unless the build is vmeeting or RCS,
 * starts Xiaomi on devices that should use MIUI push and Baidu otherwise. A token reported to
 * onPushServiceConnected is registered with the SIP manager on a new thread. Incoming payloads, as
 * JSON text or a map, become a Bundle and pass through the synchronized handlePushNotification,
 * which filters them by type, target user and SIP state, takes the popup lock and dispatches to
 * meeting, call or work-order handling. Per-instance start and unavailable flags are shared by the
 * start, stop and fallback methods.
 */
package com.pelnerio.norlevan.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelnerio.norlevan.GlobalBroadcastReceiver;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenInspectionNew;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.conference.CallSessionHandler;
import app.util.AppFlags;
import app.meeting.api.MeetingApi;
import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.notification.SessionManager;
import app.util.AsyncTaskHelper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

/**
 * The whole incoming-push path is static, so it can run without an instance; channel start and
 * stop state lives in instance fields.
 */
public class PushServiceManager {

	/**
	 * These service codes arrive as the method or serviceId argument; getServiceName turns them
	 * into log labels, and onPushServiceConnected tests the literal values 1, 2, 4 and 5.
	 */
	public static final int BAIDU_SERVICE = 1;
	/** Service code */
	public static final int XIAOMI_SERVICE = 2;
	public static final int XMPP_SERVICE = 3;
	public static final int FIREBASE_SERVICE = 4;
	public static final int HUAWEI_SERVICE = 5;
	public static final String FCM_INSTANCE_ID = "instanceID";

	public static final String ACTION_PUSH_SERVICE_CONNECTED = "com.pelnerio.facepro.ACTION_PUSH_SERVICE_CONNECTED";
	public static final String ACTION_PUSH_NOTIFICATION_COME = "com.pelnerio.facepro.ACTION_PUSH_NOTIFICATION_COME";

	private boolean xiaomiPushServiceUnavailable = false; // set to true if failed to connect & register with xiaomi push

	private boolean huaweiPushServiceUnavailable = false; // set to true if failed to connect & register with huawei push

	/**
	 * Set before Baidu startWork and by onPushServiceConnected for service 1; while it is true the
	 * startBaiduPush worker skips startWork, and stopBaiduPush clears it.
	 */
	private boolean m_bBaiduPushStart = false;

	/**
	 * Set when Xiaomi registration is issued; the no-argument stopPushNotificationService only
	 * unregisters Xiaomi while this is true.
	 */
	private boolean m_bXiaomiPushStart = false;

	/**
	 * Only huaweiPushIsUnavailable writes this flag, and it only clears it.
	 */
	private boolean m_bHuaweiPushStart = false;

	/**
	 * Set when a Firebase token is requested and cleared on the thread started by
	 * stopFirebasePushService.
	 */
	private boolean m_bFirebasePushStart = false;

	/**
	 * Vendor proxy keys, passed to the Baidu SDK only when the app package matches the single
	 * package checked in startBaiduPush.
	 */
	private static final String oppoPushAppKey ="YOUR_OPPO_APP_KEY";
	private static final String oppoPushAppSecret = "YOUR_OPPO_APP_SECRET";

	private static final String mzPushAppId ="YOUR_MEIZU_APP_ID";
	private static final String mzPushAppKey = "YOUR_MEIZU_APP_KEY";

	/**
	 * When true, startPushNotificationService returns before starting any channel, Firebase
	 * included.
	 */
	public static boolean disableThirdPartyPush = false;

	/**
	 * SystemProperties is hidden from the SDK, so it is reached through reflection; the static get
	 * ignores the receiver. The text is parsed as an int and compared with 5.0, so level 6 or
	 * higher gives true. A missing property, an empty or non-numeric value, or any reflection
	 * failure is caught and gives false.
	 */
	private static Boolean canHuaWeiPush() {
		try {
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method method = cls.getDeclaredMethod("get", String.class);
			return Integer.parseInt((String) method.invoke(cls, "ro.build.hw_emui_api_level")) > 5.0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public PushServiceManager () {

	}

	/** The chat account the pushes are for, given when the chat signs in. */
	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The push token last registered, and the service it came from, as the SIP service keeps them. */
	public String getToken() {
		return NotificationEngine.getInstance().getPreferences().getString("KEY_PUSH_TOKEN", "");
	}

	/**
	 * Like getToken, this returns an empty string rather than null when nothing has been stored.
	 */
	public String getTokenType() {
		return NotificationEngine.getInstance().getPreferences().getString("KEY_PUSH_TOKEN_TYPE", "");
	}

	private static boolean checkPlayServices(Context context) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		if (result != ConnectionResult.SUCCESS) return false;
		return true;
	}

	/**
	 * Reads the id and key from manifest meta-data and returns false only when either is missing.
	 * Outside the main process it still returns true but registers nothing and leaves the start
	 * flag false. The SDK logger is then routed into logPush.
	 */
	private boolean startXiaomiPush (final Context context) {
		String app_id = PushServiceManager.getMetaValue(context, "xiaomi_app_id");
		String api_key = PushServiceManager.getMetaValue(context, "xiaomi_api_key");

		logPush("@startXiaomiPush id=" + app_id + ", key=" + (TextUtils.isEmpty(api_key) ? api_key : "***"));
		if (TextUtils.isEmpty(app_id) || TextUtils.isEmpty(api_key)) {
			logPush("XIAOMI :: Not found app_id and api_key in project");
			return false;
		}

		boolean isReady = isMainProcess(context);   // only register from the main process
		logPush("Preparing to start Xiaomi push, ready ? " + isReady);

		if (isReady) {
			m_bXiaomiPushStart = true;
			MiPushClient.registerPush(context, app_id, api_key);
			Logger.setLogger(context, new LoggerInterface() {
				@Override
				public void setTag(String tag) {

				}

				@Override
				public void log(String content, Throwable t) {
					logPush("XiaomiPushService :: " + content);
					t.printStackTrace();
				}

				@Override
				public void log(String content) {
					logPush("XiaomiPushService :: " + content);
				}
			});
		}

		return true;
	}

	/**
	 * Picks one of three outcomes. If the session manager allows starting UI from the background,
	 * the meeting is shown directly. Otherwise, with overlay permission, the invitation popup is
	 * shown and the main screen is opened with action 9 and the meeting id. Without overlay
	 * permission, only the popup is shown.
	 */
	private static void showMeetingInfo (final MCUMeeting meeting, final boolean userInitiated) {
		logPush("MPM @showMeetingInfo, SIP ok ? " + NotificationEngine.getInstance().getSipManager().isRegistered()
				+ ", allow start activity from background ? " + SessionManager.getInstance().canStartActivityFromBackground());

		if (SessionManager.getInstance().canStartActivityFromBackground()) {
			// if we allow to start UI from background -> show it directly !
			SessionManager.getInstance().showMeeting(meeting, userInitiated);
		} else {
			int sdk = Build.VERSION.SDK_INT;
			boolean canLaunchInBackground = Settings.canDrawOverlays(AppContext.getContext());
			logPush("MPM @showMeetingInfo: canLaunchInBackground = " + canLaunchInBackground + ", sdk = " + sdk);
			if (canLaunchInBackground) { // allow to show popup from other apps
				NotificationEngine.getInstance().showMeetingInvitationPopup(meeting, meeting.getId());
				Bundle data = new Bundle();
				data.putString("meetingId", meeting.getId());
				data.putInt("action", 9);
				BaseScreen.showMainScreen(9, data);
			}
			else {
				NotificationEngine.getInstance().showMeetingInvitationPopup(meeting, meeting.getId());
			}

		}
	}

	/**
	 * Returns null for a null argument, an unknown package, an app with no meta-data bundle, or an
	 * absent key. A value the manifest stores as a number is not a String, so getString yields
	 * null for it as well.
	 */
	private static String getMetaValue (Context context, String key) {
		if (context == null || key == null) return null;

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				Bundle bundle = ai.metaData;
				if (null != bundle) {
					return bundle.getString(key);
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {

		}

		return null;
	}

	/**
	 *
	 * @param meetingId
	 * @param mccEventCode
	 * @return false on error, otherwise true
	 */
	private static boolean handleMeetingNotificationEvent(final String meetingId, final int mccEventCode, final String messageId, final Bundle bundle) {
        // A false result tells handlePushNotification to release the popup lock at once. True only
        // means the fetch task was started.
        logPush("MPM @handleMeetingNotificationEvent > mid=" + meetingId + ", code=" + mccEventCode + ", MessageId:" + messageId);

		// ignore a new-meeting event for the meeting that is already active
		if (mccEventCode == 1) {
			// The early return needs an active call session whose meeting id equals this one;
			// being in the conference UI without a session never stops processing here.
			AvCallSession currentSession = AvCallSession.getCurrent();
			boolean userInConferenceUI = CallSessionHandler.reopenSessionId != null;
			if (currentSession != null || userInConferenceUI) {
				if (currentSession != null && meetingId.equals(currentSession.getMeetingId())) {
					logPush("MPM stop now because meeting id same with current active meeting");
					return false;
				}
			}
		}

		// doInBackground ignores its varargs and reads the captured finals; the meeting fetch runs
		// off the main thread, and onPostExecute acts on the result on the main thread.
		AsyncTask task = new AsyncTask<String, Integer, MCUMeeting>() {
			@Override
			protected MCUMeeting doInBackground(String... strings) {
				logPush("MPM @doInBackground > mid=" + meetingId + ", code=" + mccEventCode + ", MessageId:" + messageId);

				MCUMeeting s = null;
				int count = 0;
				// retry up to 3 times; a new-meeting event keeps retrying while the meeting is still incoming
				while (count < 3) {
					s = MeetingApi.getMeetingInfo(meetingId);
					// The loop breaks on a found meeting unless the event is 1 and the meeting is
					// still Incoming. Example: for event 1 with an Incoming meeting, it fetches at
					// counts 0, 1 and 2, sleeping 500, 1000 and 1500 ms after each, so three
					// fetches and 3 s in all. A meeting that is never found takes the same path;
					// any other event with a found meeting stops after one fetch.
					if ((s != null || count >= 3)
							&& (mccEventCode != 1 || s == null || s.getStatus() != MCUMeeting.Status.Incoming))
						break;
					count++;
					try {
						Thread.sleep(count * 500);
					} catch (Exception ignored) {

					}
				}

				// After the retries a new meeting still Incoming is one that starts later:
				// onPostExecute shows its notice and adds it.
				return s;
			}

			@Override
			protected void onPostExecute(MCUMeeting meeting) {
				NotificationEngine notificationEngine = NotificationEngine.getInstance();
				logPush("MPM @handleMeetingNotificationEvent done for mid=" + meetingId + ", code=" + mccEventCode
						+ ", result ok ? " + (meeting != null));

				if (meeting == null) {
					notificationEngine.hideNotification(meetingId);
					NotificationEngine.getInstance().getNotifier().clearAll();
					logPush("Oops! We can not get meeting information from server, id = " + meetingId);
				}
				else {
					MCUMeeting.Status status = meeting.getStatus();
					if (status == MCUMeeting.Status.Incoming) {
						notificationEngine.showNewMeetingNoticeWithSound(meetingId, true);
						NotificationEngine.getInstance().getMeetingManager().addMeeting(meeting);
					}
					else if (status == MCUMeeting.Status.Ongoing) {
						NotificationEngine.getInstance().getMeetingManager().addMeeting(meeting);
						// don't show meeting if app is in tracking mode
						if (!MeetingStatusTracker.getInstance().isUserBusy()) {
							AvCallSession currentSession = AvCallSession.getCurrent();
							boolean userInConferenceUI = CallSessionHandler.reopenSessionId != null;
                            logPush("ONGOING " + (currentSession == null ? "null" : " mid = " + currentSession.getMeetingId()) + ", userInConferenceUI = " + userInConferenceUI);
                            // With no call and no conference UI the meeting opens directly. In the
                            // else branch the notice only appears when a session exists for a
                            // different meeting, so conference UI without a session shows nothing.
                            if (currentSession == null && !userInConferenceUI) {
								showMeetingInfo(meeting, true);
							}
							else { // if user is handling another call, in case we received a conference invitation -> just notify user with a notification panel only !
								NotificationEngine.getInstance().getNotifier().clearAll();
								if (currentSession != null && !meetingId.equals(currentSession.getMeetingId())) {
									notificationEngine.showNewMeetingNoticeWithSound(meetingId, true);
								}
							}
						}
					}
					else if (status == MCUMeeting.Status.History || status == MCUMeeting.Status.Cancelled) {
						notificationEngine.hideNotification(meetingId);
						NotificationEngine.getInstance().getMeetingManager().moveMeetingToHistory(meeting);
					}
				}

				MeetingStatusTracker.getInstance().removeMeetingNotification(meetingId, mccEventCode);
			}

		};

		// For event 1 while the app is in the background, the notice and, with no call in
		// progress, the alarm are raised before the fetch starts, so the alert does not wait for
		// the retries.
		if (mccEventCode == 1 && !NorleVan.inForeground) {
			logPush("MPM @showMCUNotif > mid=" + meetingId + ", code=" + mccEventCode + ", AppInForeground: " + NorleVan.inForeground + ", "+ GlobalBroadcastReceiver.screenOff);
			NotificationEngine.getInstance().showNewMeetingNoticeWithSound(meetingId, true);
			AvCallSession currentSession = AvCallSession.getCurrent();
			if (currentSession == null) {
				NotificationEngine.getInstance().getNotifier().showAlarm();
			}
		}
		AsyncTaskHelper.executeParallel(task, new String[0]);
		logPush("MPM @executeParallel finish> mid=" + meetingId + ", code=" + mccEventCode);

		// Returns true as soon as the task is queued, before the meeting status is known.
		return true;
	}

	/**
	 * Synchronized on the class, so the filter steps for pushes from different services run one at
	 * a time; the meeting fetch started later is not covered. Only the types call, mcc and
	 * workorder, in any letter case, get past the first checks.
	 */
	public static synchronized void handlePushNotification (int method, Context p, Bundle extras, boolean trustedSource, boolean fromLocal) {
		logPush("MPM @handlePushNotification: serviceId=" + getServiceName(method) + ", trusted=" + trustedSource
				+ ", parameters=" + StringUtil.bundleToString(extras) + ", my uid = " + NotificationEngine.getInstance().getUserId());

		String type = extras.getString("type");
		if (TextUtils.isEmpty(type)) {
			return;
		}

		if (!type.equalsIgnoreCase("call") && !type.equalsIgnoreCase("mcc") && !type.equalsIgnoreCase("workorder")) return;

		if (!trustedSource) {
			// Pushes from an untrusted source must name this user. "to" is given a leading 0
			// before comparing: "12345" becomes "012345", while "012345" stays as it is. A missing
			// "to" drops the push.
			String to = extras.getString("to");
			if (to != null && !to.startsWith("0")) {
				to = "0" + to;
			}
			String myUid = NotificationEngine.getInstance().getUserId();
			if (to == null || !to.equals(myUid)) { // if this notification belongs to other people -> ignore it
				logPush("MPM @handlePushNotification ignore because mismatch target user!");
				return;
			}
		}

		// if mcc_id is empty, ignore it
		if (type.equalsIgnoreCase("mcc") && TextUtils.isEmpty(extras.getString("mcc_id", ""))) {
			return;
		}

		// Before SIP registers, a call or meeting push is held back: GlobalBroadcastReceiver hands it on at
		// REGISTRATION_OK (dropping the call, whose INVITE comes then). A call still shows its popup below.
		if (!fromLocal && !type.equalsIgnoreCase("workorder") && !NotificationEngine.getInstance().getSipManager().isRegistered()) {
			MeetingStatusTracker.getInstance().addNotification(type, extras);
			if (type.equalsIgnoreCase("mcc")) return;
		}

		// The lock is released here only when the internal handler returns false. On true it stays
		// held past this method.
		NotificationEngine.getInstance().getPopupController().acquireLock();
		boolean needReleaseWakelock = !handlePushNotificationInternal(type, extras);
		logPush("MPM @handlePushNotificationInternal done, result = " + !needReleaseWakelock
				+ ", need release wakelock ? " + needReleaseWakelock);

		if (needReleaseWakelock) {
			NotificationEngine.getInstance().getPopupController().releaseLock();
		}
	}

	/**
	 * If background UI is allowed, the session manager shows the task. Otherwise the inspection
	 * screen is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
	 * CLEAR_TOP reuses an existing instance and clears the activities above it.
	 */
	private static void handleWorkOrderNotification(String task_id, String task_title) {
		logPush("MPM @handleWorkOrderNotification, UI ok ? " + SessionManager.getInstance().isUiReady());
		if (SessionManager.getInstance().canStartActivityFromBackground()) {
			SessionManager.getInstance().showWorkOrder(task_id, task_title);
		}
		else {
			Intent call = new Intent(AppContext.getContext(), ScreenInspectionNew.class);
			call.putExtra("taskId", task_id);
			call.putExtra("taskTitle", task_title);
			call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			call.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			call.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			AppContext.getContext().startActivity(call);
		}
	}

	private static boolean handlePushNotificationInternal (String type, Bundle extras) {
		AppLog.info("@handlePushNotificationInternal, sip ok ? " + NotificationEngine.getInstance().getSipManager().isRegistered());
		// When SIP is registered and no call session exists, SIP connect is triggered for every
		// type except mcc events other than "1"; the type test here is case-sensitive, unlike the
		// checks below.
		if (NotificationEngine.getInstance().getSipManager().isRegistered() && (!type.equals("mcc") || "1".equals(extras.getString("mcc_event")))) {
			AvCallSession cs = AvCallSession.getCurrent();
			if (cs == null) {
				NotificationEngine.getInstance().getSipManager().connect();
			}
		}

		// message_id is the duplicate key: a message id the tracker already holds returns false,
		// which releases the lock. A missing id is stored as an empty string.
		String messageId = extras.getString("message_id");
		if (TextUtils.isEmpty(messageId)) {
			logPush("@handlePushNotificationInternal without message_id!");
			messageId = "";
		}
		else {
			// use to detect duplicated message !
			if (MeetingStatusTracker.getInstance().isCurrentUser(messageId)) { // this message was processed -> just ignore now!
				logPush("@handlePushNotificationInternal ignore duplicated message!");
				return false;
			}
		}

		// remember this message so duplicates can be detected
		MeetingStatusTracker.getInstance().setCurrentUserId(messageId);

		if (type.equalsIgnoreCase("mcc")) {
			// fetch parameter from signal message
			final String meetingId = extras.getString("mcc_id");
			final int mccEventCode = Integer.parseInt(extras.getString("mcc_event")) ;
			return handleMeetingNotificationEvent(meetingId, mccEventCode, messageId, extras);
		}
		else if (type.equalsIgnoreCase("call")) {
			// Before SIP registers, a call gets a popup instead of a session. The nickname is
			// "from" or else the first word of "message", so "12345 calling you" gives "12345".
			// The general call popup is added only when background UI start is not allowed.
			if (!NotificationEngine.getInstance().getSipManager().isRegistered()) {
				extras.getString("callcode");
				if (!SessionManager.getInstance().canStartActivityFromBackground()) {
					logPush("@showCallAnswerPopup: appInBackground:" + !NorleVan.inForeground);
					String from = extras.getString("from");
					String nickName;
					if (TextUtils.isEmpty(from)) {
						nickName = extras.getString("message");
						String[] split = nickName.split(" ");
						nickName = split[0];
					} else {
						nickName = from;
					}
					NotificationEngine.getInstance().showGeneralCallPopup(nickName);
				}
				NotificationEngine.getInstance().getPopupController().showPopup(NgnApplication.getContext());
				return true;
			}

			// Once SIP is registered, a popup appears only when the app is in the background or
			// the screen-off signal was seen; in the foreground nothing extra is shown.
			if (!NorleVan.inForeground || GlobalBroadcastReceiver.screenOff) { // just force to show info notification as the same way as meeting !
				logPush("@showCallAnswerPopup: appInBackground:" + !NorleVan.inForeground + ", Or isReceivedScreenOffSignal: " + GlobalBroadcastReceiver.screenOff);
				String from = extras.getString("from");
				String nickName;
				if (TextUtils.isEmpty(from)) {
					nickName = extras.getString("message");
					String[] split = nickName.split(" ");
					nickName = split[0];
				} else {
					nickName = from;
				}
				NotificationEngine.getInstance().showGeneralCallPopup(nickName);
			}

			return true;
		}
		else if (type.equalsIgnoreCase("workorder")) {
			final String task_id = extras.getString("task_id");
			// The work-order title is carried in the "message" key.
			final String task_title = extras.getString("message");

			handleWorkOrderNotification(task_id, task_title);
			return true;
		}
		// Returns false for any other type, so the caller releases the lock.
		return false;
	}

	/**
	 * Every push log line goes to AppLog at debug level.
	 */
	public static void logPush (String log) {
		AppLog.debug(log);
	}

	/**
	 * These labels are used only in log text; unknown codes print as 0.
	 */
	private static String getServiceName(int method) {
		if (method == BAIDU_SERVICE)
			return "(1) BAIDU-PUSH";
		else if (method == XIAOMI_SERVICE)
			return "(2) XIAOMI-PUSH";
		else if (method == FIREBASE_SERVICE)
			return "(4) FIREBASE-PUSH";
		else if (method == XMPP_SERVICE)
			return "(3) XMPP-PUSH";
		else if (method == HUAWEI_SERVICE)
			return "(5) HUAWEI-PUSH";
		else
			return "(0) UNKNOWN-PUSH";
	}

	/**
	 * Marks Huawei unavailable and reruns the full start sequence, which requests a Firebase token
	 * again and then picks Xiaomi or Baidu.
	 */
	public void huaweiPushIsUnavailable() {
		huaweiPushServiceUnavailable = true;
		m_bHuaweiPushStart = false;
		startPushNotificationService();
	}

	/**
	 * Compares this pid and the process name with the package name, the default name of the main
	 * process. A null or empty process list counts as the main process, so registration still goes
	 * ahead.
	 */
	public boolean isMainProcess (Context context) {
		boolean ready = false;
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		String packageName = context.getPackageName();
		int myPid = android.os.Process.myPid();
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if (processInfos == null || processInfos.isEmpty()) {
			ready = true;
		} else {
			for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
				if (appProcess.pid == myPid && packageName.equals(appProcess.processName)) {
					ready = true;
					break;
				}
			}
		}

		return ready;
	}

	public void onClickedPushNotification(final int serviceId, final Context context, final String packageName) {
		// Hands the click to the notification engine with the trailing flag false.
		NotificationEngine.getInstance().forwardPushReceivedText(serviceId, context, packageName, false);
	}

	/**
	 * Invoked when the app is connected with the push service successfully !
	 * @param serviceId : which push service is using ?
	 * @param token
	 */
	public void onPushServiceConnected(final int serviceId, final String token) {
		logPush("@onPushServiceConnected, serviceId=" + serviceId + ", token=" + token);
		new Thread () {
			@Override
			public void run() {
				if (serviceId == 1) {
					m_bBaiduPushStart = true;
					NotificationEngine.getInstance().getSipManager().registerBaidu(token);
				}
				else if (serviceId == 2) {
					NotificationEngine.getInstance().getSipManager().registerXiaomi(token);
				}
				else if (serviceId == 4) {  //Firebase
					NotificationEngine.getInstance().getSipManager().registerFirebase(token);
				}
				else if (serviceId == 5) {
					NotificationEngine.getInstance().getSipManager().registerHuawei(token);
				}
			}
		} .start();
	}

	/**
	 * The payload must be a JSON object with a "data" object. Invalid JSON, or a "data" that is
	 * not an object, raises JSONException, which is logged and drops the push. The trust flag is
	 * copied into the bundle as trustedTarget.
	 */
	public void onReceivePushNotification (final int method, final Context p, final String message, final boolean trustedSource) {
		try {
			JSONObject json = new JSONObject(message);
			if (!json.has("data")) {
				logPush("MPM @onReceivedPushNotificationMessage not data");
				return;
			}

			Bundle bundle = StringUtil.jsonToBundle(json.getJSONObject("data"));
			bundle.putBoolean("trustedTarget", trustedSource);
			PushServiceManager.handlePushNotification(method, p, bundle, trustedSource, false);

		} catch (JSONException e) {
			logPush("MPM @onReceivedPushNotificationMessage not valid json: " + message + ", reason = " + e.getMessage());
		}
	}

	/**
	 * Map payloads skip the JSON step and follow the same path as the string overload.
	 */
	public void onReceivePushNotification (final int method, final Context p, final Map<String, String> data, final boolean trustedSource) {
		Bundle bundle = StringUtil.mapToBundle(data);
		bundle.putBoolean("trustedTarget", trustedSource);
		PushServiceManager.handlePushNotification(method, p, bundle, trustedSource, false);
	}

	/**
	 * Needs baidu_api_key in meta-data and returns false without it. Outside the main process it
	 * returns true without starting anything.
	 */
	public boolean startBaiduPush(final Context context) {
		logPush("@startBaiduPush");

		final String API_KEY = PushServiceManager.getMetaValue(context, "baidu_api_key");
		if (TextUtils.isEmpty(API_KEY)) {
			logPush("BAIDU :: Not found api_key in project");
			return false;
		}

		if (this.isMainProcess(context)) {
			new Thread() {
				@Override
				public void run () {
					// startWork runs once per start flag, and Throwable is caught so an SDK
					// failure ends only this step. The resume check below runs on every call, even
					// if already started.
					if (!m_bBaiduPushStart) {
						logPush("@run startBaiduPush");
						m_bBaiduPushStart = true;
						try {
							PushManager.setAuthorizedState(true);
							if(NgnApplication.getAppPackage().equals("com.pelnerio.esfp")) {
								PushManager.enableVivoProxy(context, true);
								PushManager.enableMeizuProxy(context, true, mzPushAppId, mzPushAppKey);
								PushManager.enableOppoProxy(context, true, oppoPushAppKey, oppoPushAppSecret);

							}
							PushManager.startWork(context, 0, API_KEY);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					try	{
						// resume push work if it is not enabled
						if (!PushManager.isPushEnabled(context)) {
							logPush("BAIDU:: Push is not Enabled, resume it now");
							PushManager.resumeWork(context);
						}
					} catch (Throwable e)	{
						e.printStackTrace();
					}
				} } .start();
		}

		return true;
	}

	/**
	 * Only the main process requests a token; the request completes asynchronously. An empty token
	 * or the text BLACKLISTED is logged and not registered. The final log line runs in every
	 * process before the callback fires.
	 */
	public void startFirebasePushService (final Context context) {
		boolean mainProcess = isMainProcess(context);
		if (mainProcess) {
			m_bFirebasePushStart = true;
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(@NonNull Task<String> task_result) {
					if (!task_result.isSuccessful()) {
						logPush("Firebase: getInstanceId failed" + task_result.getException());
						return;
					}
					// Get new token
					String token = task_result.getResult();

					if (!TextUtils.isEmpty(token) && !token.equals("BLACKLISTED"))
					{
						onPushServiceConnected(FIREBASE_SERVICE, token);
						logPush("Firebase: @onRegisted: Token= " + token);
					}
					else
					{
						logPush("Firebase: can not register token = " + token);
					}
				}
			});
		}
		logPush("@startFirebasePushService");
	}

	/**
	 * Firebase always starts unless third-party push is disabled. vmeeting builds, and RCS
	 * projects in RCS mode, stop after Firebase. Xiaomi wins only while it is not marked
	 * unavailable and MIUI push should be used; otherwise Baidu starts.
	 */
	public void startPushNotificationService () {
		if (disableThirdPartyPush){
			logPush("PUSH @startPushNotificationService disableThirdPartyPush ");
			return;
		}
		Context context = AppContext.getContext();

		boolean useMiPush = MiPushClient.shouldUseMIUIPush(context);
		logPush("PUSH @startPushNotificationService shouldUseMIUIPush ? " + useMiPush +
				", Process:" + NotificationEngine.getProcessName(context));

		startFirebasePushService(context);
		if(NgnProject.isVmeeting() || (AppFlags.rcsMode && NgnProject.isRcs())) {
			return;
		}

		if (!xiaomiPushServiceUnavailable && useMiPush) {
			logPush("Use xiaomi");
			startXiaomiPush(context);
		}
		else {
			logPush("Use Baidu");
			startBaiduPush(context);
		}
	}

	/**
	 * Firebase and Baidu are always stopped; Xiaomi only if its start flag is set.
	 */
	public void stopPushNotificationService () {
        logPush("PUSH @stopPushNotificationService");
		Context context = AppContext.getContext();
		stopFirebasePushService ();
		stopBaiduPush (context);
        if (m_bXiaomiPushStart)
		    stopXiaomiPush(context);
	}
	/**
	 * The fallback goes straight to Baidu without restarting Firebase. The unavailable flag makes
	 * later full starts choose Baidu even on MIUI.
	 */
	public void xiaomiPushServiceUnavailable() {
		xiaomiPushServiceUnavailable = true;
		m_bXiaomiPushStart = false;
		startBaiduPush(AppContext.getContext());
	}

	/**
	 * Only the two exact source strings stop a channel; any other value, null included, only logs.
	 */
	public void stopPushNotificationService (String from) {
        logPush("PUSH @stopPushNotificationService > " + from);
		if ("momeetbaidu".equals(from)) {
			Context context = AppContext.getContext();
			stopBaiduPush (context);
		}
		else if ("momeetmi".equals(from)) {
			Context context = AppContext.getContext();
			stopXiaomiPush(context);
		}
	}

	/**
	 * The flag is cleared first, so a later startBaiduPush calls startWork again. stopWork runs
	 * only while the SDK reports push enabled, and any Throwable is logged.
	 */
	private void stopBaiduPush (Context context) {
		try	{
		logPush("@stopBaiduPush enabled ? " + PushManager.isPushEnabled(context));
			m_bBaiduPushStart = false;
			if (PushManager.isPushEnabled(context)) {
				PushManager.stopWork(context);
			}
		} catch (Throwable e)	{
			logPush("@stopBaiduPush encounter problem: "+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Token deletion runs from a new thread. After deletion, a later getToken yields a fresh
	 * token, which onPushServiceConnected registers again.
	 */
	private void stopFirebasePushService() {
		logPush("@stopFirebasePushService");

			new Thread(new Runnable() {
				public void run() {

					m_bFirebasePushStart = false;

					FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@androidx.annotation.NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								logPush("Firebase: @onUnregistered FirebaseMessaging token deleted");
							} else {
								logPush("Firebase: @onUnregistered Unable to delete FirebaseMessaging token");
							}
						}
					});
				}
			}).start();
		}

	/**
	 * Unregisters without checking the start flag. Any Throwable from the SDK is logged, and the
	 * flag stays cleared.
	 */
	private void stopXiaomiPush (Context context) {
		try	{
		logPush("@stopXiaomiPush");
			m_bXiaomiPushStart = false;
			MiPushClient.unregisterPush(context);
		} catch (Throwable e)	{
			logPush("@stopXiaomiPush encounter problem: "+ e.getMessage());
			e.printStackTrace();
		}
	}
}
