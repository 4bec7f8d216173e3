package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.zenravo.ZenraVo;
import com.ixvatro.onvif.onvifcamera.OnvifRequest;
import com.ixvatro.onvif.onvifcamera.OnvifResponse;
import com.ixvatro.onvif.onvifcamera.OnvifCamera;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.AppLifecycleHandler;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MeetingStartTask;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.webview.WebViewActivity;
import com.pelnerio.norlevan.service.LocationServiceHelper;

import app.databinding.shared.IpCameraController;
import app.databinding.shared.LoginManager;
import app.databinding.shared.UriRequestHandler;
import app.conference.ConferenceCallMaker;
import app.discovery.DiscoveryDefaults;
import app.discovery.RequestListener;
import app.meeting.api.MeetingApi;
import app.notification.AppContext;
import app.notification.AppFlags;
import app.notification.DialogHelper;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.AsyncTaskHelper;
import app.util.NetworkUtils;
import app.util.UiHelper;
import oauth.OAuthClient;
import permissions.PermissionUtils;
import storage.PrefStore;
import app.engine.SessionManager;
import app.prefs.IdentityStore;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.LogUtil;
import org.norlevan.ngn.utils.NameFormatter;
import org.norlevan.ngn.utils.StringUtil;

public class BaseScreen extends AppCompatActivity implements PermissionHandler, RequestListener {

	private final int REQUEST_CODE_PERMISSION = 777;
	public static final int REQUEST_CAPTURE_HQ_PHOTO = 110;
	public static final int REQUEST_CAPTURE_HQ_PHOTO_BY_CAMERA_APP = 111;
	public static final int REQUEST_CAPTURE_HQ_PHOTO_BY_PIX = 112;
	public static final int REQUEST_CAPTURE_HQ_PHOTO_BY_CUSTOM = 113;
	public static final int REQUEST_CAPTURE_PHOTO_AND_AI_RECOGNITION = 114;

	public static final int BARCODE_REQUEST_CODE = 0xc0de;
	public static final int BARCODE_REQUEST_CODE_REALWEAR = 7771;
	public static final int BARCODE_REQUEST_CODE_VUZIX = 7772;
	public static final int BARCODE_REQUEST_CODE_ROKID = 7773;
	public static final int BARCODE_REQUEST_CODE_MOZIWARE = 7774;
	private static final boolean useRokidBarcodeScanner = true;
	private static final boolean useVuzixBarcodeScanner = false;
	public static final String REALWEAR_SCAN_BARCODE = "com.realwear.barcodereader.intent.action.SCAN_BARCODE";
	private static final String MOZIWARE_ACTION_SCAN_BARCODE = "cn.moziware.barcodescanner.action.SCAN_BARCODE";

	public static final String EXTRA_CODE_128 = "com.realwear.barcodereader.intent.extra.CODE_128";
	public static final String EXTRA_CODE_DM = "com.realwear.barcodereader.intent.extra.CODE_DM";
	public static final String EXTRA_CODE_EAN_UPC = "com.realwear.barcodereader.intent.extra.CODE_EAN_UPC";
	public static final String EXTRA_CODE_QR = "com.realwear.barcodereader.intent.extra.CODE_QR";
	public static final String EXTRA_RESULT = "com.realwear.barcodereader.intent.extra.RESULT";
	private static final String EXTRA_MOZIWARE_BARCODE_RESULT = "cn.moziware.barcodescanner.extra.RESULT";
	public static final String EXTRA_ROKID_BARCODE_RESULT = "com.blikoon.qrcodescanner.got_qr_scan_relult";

	public static final String BARCODE_ROKID_PACKAGE = "com.rokid.glass.scan2";
	public static final String BARCODE_ROKID_ACTIVITY = BARCODE_ROKID_PACKAGE + ".activity.QrCodeActivity";

	public static final int REQUEST_CODE_WEB_VIEW = 901907;
	public static final String RECORD_MODULE_EVENTS = "com.pelnerio.facepro.ACTION_OPENED_RECORD_MODULE";
	public static final String ACTION_USER_LEAVE_HINT = "com.pelnerio.facepro.ACTION_USER_LEAVE_HINT";

	public enum APP_THEME { FOLLOW_SYSTEM, LIGHT, DARK, HIGH_CONTRAST }
	public static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";
	protected boolean forceLandscapeScreen = false;
	protected boolean alwaysLandscape = false;
	protected boolean isInnerScreen = true;
	protected boolean doNotCheckConnection;
	protected final String TAG = this.getClass().getSimpleName();
	protected boolean isUserLeaveHint = false;
	protected boolean ignoreHandleEventLeaveHint = false;
	boolean paused = false;

	protected MCUMeeting pendingMeeting;
	protected Bundle pendingBundle;
	protected String languageCode;

	private app.notification.SessionManager.UIObserverImpl mUIObserver;
	private PrefStore mSharedPreferences;
	protected Handler mHandler;

	protected LocationService mLocationService;
	protected APP_THEME appTheme;
	boolean isTablet;
	protected Dialog mScreenDialog;
	protected ProgressDialog mProgressDialog;

	// for IP camera
	protected IpCameraController ipCameraController;

	protected String onvifServer;
	protected String onvifUsernam;
	protected String onvifPassword;
	protected String rtspURL;

	protected JSONObject normalExternalCameraConfigInfo;
	protected JSONObject ipExternalCameraConfigInfo;

	protected int pendingActionCode = -1;
	protected String pendingTargetId = "";
	protected final int ACTION_CODE_HQ_PHOTO = 11;
	protected final int ACTION_CODE_INSPECTION = 12;
	protected final int ACTION_CODE_AISCAN = 13;

	protected String extraPicturePath = null;
	protected boolean alreadyRegisternOnChild = false;

	protected ActivityResultLauncher<Intent> activityResultLauncher;
	protected UVCCameraHelper mCameraHelperBS;
	private UVCCameraHelper.f externalCameraEventListenerBS = new UVCCameraHelper.f() {
		@Override
		public void d(UsbDevice device) {
			if (null == mCameraHelperBS) {
				writeLog("BaseScreen @onAttachDev: usb camera helper already released!");
				return;
			}
			writeLog("-----------------------------------------------------");
			writeLog("-----------------------------------------------------");
			int deviceCount = mCameraHelperBS.R();
			writeLog("onAttachDev count = " + deviceCount);
			logDeviceInfo(device);

			if (mCameraHelperBS.R() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// nothing to do on the UI thread yet
					}
				});
				return;
			}

			boolean isCameraDev = mCameraHelperBS.V(device);
			if (!isCameraDev) {
				writeLog("it is not camera device!");
				return;
			}

			if (Build.MODEL.toLowerCase().contains("tvbox")) {
				writeLog("it is TVBox, do not open the external camera");
			}
		}

		@Override
		public void b(UsbDevice device) {
			writeLog("onDisConnectDev > externalCameraConnected = ");
		}

		@Override
		public void a(UsbDevice device) {
		}

		@Override
		public void c(UsbDevice device, boolean isFirstOpen) {
			writeLog("onConnectDev > " + isFirstOpen);
		}

		@Override
		public void onCancel(UsbDevice device) {
			writeLog("onCancel > externalCameraProcessing ? ");
		}

		private void logDeviceInfo(UsbDevice device) {
			String logText = device.getDeviceName() + ", " + device.getDeviceClass()
					+ ", " + device.getDeviceId() + ", " + device.getProductId()
					+ ", " + device.getVendorId() + ", " + device.getInterfaceCount();
			logText += ", " + device.getManufacturerName() + ", " + UVCCameraHelper.I(device)
					+ ", " + device.getConfigurationCount();
			logText += ", " + device.getVersion();

			logText = "DEVICE: " + logText + ". Full info: " + device.toString() + "\n\n";
			writeLog(logText);
		}
	};
	protected boolean supportUsbConnection = false;

	protected void loginRTSP() {
		writeLog("@loginRTSP " + rtspURL);
		if (!TextUtils.isEmpty(DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri())
				&& rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri())
				&& DiscoveryDefaults.DEFAULT_CONFIG.isConnected()) {
			connectRTSPSuccess();
			return;
		}

		if (!TextUtils.isEmpty(onvifServer) && !TextUtils.isEmpty(onvifUsernam) && !TextUtils.isEmpty(onvifPassword)) {
			OnvifCamera tempCamera = new OnvifCamera(onvifServer, onvifUsernam, onvifPassword, true);
			DiscoveryDefaults.DEFAULT_CONFIG = tempCamera;
			tempCamera.setRequestListener(BaseScreen.this);
			DiscoveryDefaults.DEFAULT_CONFIG.connect();
		} else {
			connectRTSPSuccess();
		}
	}

	/**
	 * Writes a verbose log line.
	 *
	 * @param message
	 *          message
	 */
	private static void writeLog(String message) {
		AppLog.verbose(message);
	}

	protected int onDeAttachDevice(int type, UsbDevice device) {
		return -1;
	}

	protected int onDisconnectDevice(int type, UsbDevice device) {
		return -1;
	}

	protected int onConnectDevice(int type, UsbDevice device) {
		return -1;
	}

	protected int onAttachDevice(int type, UsbDevice device) {
		return -1;
	}

	protected void onCancelUsbPermission(UsbDevice device) {
	}

	// device type 2: SelvoVel glasses
	ZenraVo.GlassesListener mSelvoVelConnectionListener = new ZenraVo.GlassesListener() {
		@Override
		public void onReady() {
			onConnectDevice(2, null);
		}

		@Override
		public void onDisconnected() {
			onDisconnectDevice(2, null);
		}
	};

	protected void registerUsbListener() {
	}

	protected void unRegisterUsbListener() {
	}

	// device type 1: USB camera
	UVCCameraHelper.f mUsbCameraConnectionListener = new UVCCameraHelper.f() {
		@Override
		public void a(UsbDevice device) {
			onDeAttachDevice(1, device);
		}

		@Override
		public void b(UsbDevice device) {
			onDisconnectDevice(1, device);
		}

		@Override
		public void c(UsbDevice device, boolean isFirstOpen) {
			onConnectDevice(1, device);
		}

		@Override
		public void d(UsbDevice device) {
			onAttachDevice(1, device);
		}

		@Override
		public void onCancel(UsbDevice device) {
			onCancelUsbPermission(device);
		}
	};

	private List<AddressCallback> onLocationResultList = new ArrayList<>();
	private List<AddressCallback> onNativeLocationResultList = new ArrayList<>();
	protected Object locationLocker = new Object();

	private RuntimePermissionHandler.PermissionCallback mPermissionListener = new RuntimePermissionHandler.PermissionCallback() {
		@Override
		public void onDenied(RuntimePermissionHandler.PermissionRequester permissionRequestData, Activity activity, int requestCode,
				String[] permissions, int[] results, RuntimePermissionHandler.DENIED_REASON reason, Bundle extras) {
			if (requestCode == 88) {
				LocationService.log(getLogPrefix() + " @onDenied... onLocationResult ? " + onLocationResultList.size());
				handleLocationEvent(null);
			}
		}

		@Override
		public void onShowRationale(RuntimePermissionHandler.PermissionRequester permissionRequestData, Activity activity, int requestCode,
				String[] permissions, Bundle extras) {
			if (requestCode == 88) {
				LocationService.log(getLogPrefix() + " @onRationale... onLocationResult ? " + onLocationResultList.size());
				String message = getString(R.string.notice_use_permission, getString(R.string.string_location));
				openDialog(R.string.notice, Html.fromHtml(message), R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionRequestData.proceed(activity, requestCode, permissions);
						dialog.dismiss();
					}
				}, R.string.deny, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionRequestData.cancel(activity, requestCode, extras, permissions);
						dialog.dismiss();
					}
				});
				mScreenDialog.setCancelable(false);
			}
		}

		@Override
		public long onAllowed(Activity activity, int requestCode, String[] permissions, Bundle extras) {
			if (requestCode == 88) {
				startGettingLocation(activity, null);
			}
			return 0L;
		}

		@Override
		public void onNeverAskAgain(Activity activity, int requestCode, String[] permissions, int[] results, Bundle extras) {
			if (requestCode == 88) {
				LocationService.log(getLogPrefix() + " @onNeverAsk... onLocationResult ? " + onLocationResultList.size());
				openDialog(R.string.notice, getString(R.string.never_ask_again, getString(R.string.string_location)),
						R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionUtils.openAppSettings(BaseScreen.this);
					}
				}, R.string.deny, null);
				mScreenDialog.setCancelable(false);
			}
		}
	};

	private void addNativeLocationListener(AddressCallback locationCallback) {
		synchronized (locationLocker) {
			if (locationCallback != null) {
				onNativeLocationResultList.add(locationCallback);
				requestLocationUpdate();
			}
			LocationService.log(getLogPrefix() + " @addGPSLocationResultListener..."
					+ onLocationResultList.size() + " - " + onNativeLocationResultList.size()
					+ " - " + (locationCallback != null));
		}
	}

	private void addLocationListener(AddressCallback locationCallback) {
		synchronized (locationLocker) {
			if (locationCallback != null) {
				onLocationResultList.add(locationCallback);
				requestLocationUpdate();
			}
			LocationService.log(getLogPrefix() + " @addLocationResultListener..."
					+ onLocationResultList.size() + " - " + onNativeLocationResultList.size()
					+ " - " + (locationCallback != null));
		}
	}

	protected void getCurrentLocation(AddressCallback locationCallback) {
		getCurrentLocation(locationCallback, null);
	}

	protected void getCurrentLocation(AddressCallback locationCallback, AddressCallback nativeLocationCallback) {
		LocationService.log(getLogPrefix() + " @getCurrentLocation...");
		addLocationListener(locationCallback);
		addNativeLocationListener(nativeLocationCallback);
		String[] locationPermissions = PermissionUtils.LOCATION_PERMISSIONS;
		int requestCode = 88;
		RuntimePermissionHandler.requestPermissionsNoBundle(requestCode, this, mPermissionListener, locationPermissions);
	}

	protected void onNewAccountAuthenticated(String aid, String type, JSONObject config) {}

	protected void onNewLoginAccount(String username, String password, String server) {}

	protected void onPermissionNeverAskAgain(String[] permissions) {}

	private boolean hasDialogCallbacks() {
		return false;
	}

	public static int getRequestCodeForBarCodeScanner() {
		if (AppFlags.useBuiltInScanner()) {
			boolean retailTest = NgnProject.retailTest;
			return BARCODE_REQUEST_CODE;
		}

		if (AppFlags.isHeadsetDevice()) {
			if (AppFlags.isMoziwareDevice()) {
				// Moziware
				return BARCODE_REQUEST_CODE_MOZIWARE;
			} else {
				return BARCODE_REQUEST_CODE_REALWEAR;
			}
		} else {
			if (AppFlags.isRokidDevice()) {
				if (NgnProject.isSgBuild) {
					return BARCODE_REQUEST_CODE_ROKID;
				}
			}
		}
		return BARCODE_REQUEST_CODE;
	}

	protected void hideSoftInput() {
		View view = getCurrentFocus();
		if (null != view) {
			hideSoftInput(view, true);
		}
	}

	protected void hideSoftInput(boolean hide) {
		if (hide) {
			hideSoftInput();
		} else {
			View view = getCurrentFocus();
			if (null != view) {
				hideSoftInput(view, false);
			}
		}
	}

	protected void hideSoftInput(View view, boolean hide) {
		InputMethodManager manager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (hide) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	protected void clearWindowFlags() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	protected void letScreenOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
				keyguardManager.requestDismissKeyguard(this, null);
			}
		} else {
			final int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

			getWindow().addFlags(flags);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (Build.MODEL.toLowerCase().contains("embt3c")) {
			isTablet = false;
		}

		if (!UserAccount.getInstance().canTakePhoto()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		alreadyRegisternOnChild = this.getClass().getSimpleName().equals(ScreenExternalCameraCapturer.class.getSimpleName())
				|| this.getClass().getSimpleName().equals(ScreenAV.class.getSimpleName())
				|| this.getClass().getSimpleName().equals(ScreenGroupCall.class.getSimpleName())
		;

		super.onCreate(savedInstanceState);

		if (!NgnProject.isSgBuild) {
			forceLandscapeScreen = UiHelper.shouldUseLandscape();
			AppLog.debug(getLogPrefix() + " onCreate: change to landscape now forceLandscapeScreen = " + forceLandscapeScreen + ", alwaysLandscape = " + alwaysLandscape);
			if (alwaysLandscape || forceLandscapeScreen) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mSharedPreferences = new PrefStore(this, "");
		saveActivityState(ActivityHelper.ActivityState.Created);
		Main.logMessage(getId(), 1);

		mHandler = new Handler();

		initLocationService();

		if (NgnProject.isSgBuild) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int deviceWidth = metrics.widthPixels;
			final TextView textView = findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if (textView != null) {
				textView.setGravity(Gravity.CENTER);
				textView.setWidth(deviceWidth);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
			}
			TextView subTextView = findViewById(Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android"));
			if (subTextView != null) {
				subTextView.setGravity(Gravity.CENTER);
				subTextView.setWidth(deviceWidth);
			}
		}

		registerActivityResult();

		registerUIObserver(new app.notification.SessionManager.UIObserver() {
			@Override
			public void onBundle(Bundle eventData) {
				if (paused) {
					PowerManager pm = (PowerManager) NgnApplication.getInstance().getSystemService(Context.POWER_SERVICE);
					String scrLock = NgnApplication.getAppTag() + ":NgnSipService";
					PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, scrLock);
					mWakeLock.acquire(3000L);
				}
				int action = eventData.getInt("action");
				String activityName = eventData.getString("topActivity");
				if (!BaseScreen.this.getClass().getCanonicalName().equals(activityName)) {
					AppLog.debug(getLogPrefix() + " UI-Observable @onEventReceived but does not match: " + activityName + ", " + BaseScreen.this.getClass().getCanonicalName());
					return;
				}

				AppLog.debug(getLogPrefix() + " UI-Observable @onEventReceived > " + action + ", PAUSED = " + paused);
				if (action == 9) {
					String meetingId = eventData.getString("meetingId");
					boolean ringtone = eventData.getBoolean("ringtone");
					BaseScreen.this.onMeetingInvitationArrived(meetingId);
					BaseScreen.viewMeetingDetails(getActivityContext(), meetingId, ringtone);
				} else if (action == 2) {
					//incomming call
					long id = eventData.getLong("session-id");
					AvCallSession session = AvCallSession.findSessionById(id);
					if (session == null) {
						MeetingStatusTracker.getInstance().setUserBusy(false);
						AppLog.debug(getLogPrefix() + " action = ACTION_SHOW_AVSCREEN stopped because session not found! sid = " + id);
						return;
					}

					onIncomingCallArrived(NameFormatter.format(session.getRemoteParty()));

					Bundle bundle = new Bundle();
					bundle.putLong("session-id", id);
					Intent intent = new Intent(getActivityContext(), (session.isGroupCall()) ? ScreenGroupCall.class : ScreenAV.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (action == 5 || action == 4) {
					String partnerId = eventData.getString("jid");
					Intent intent = new Intent(getActivityContext(), ScreenChat.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("chat.partnerid", partnerId);
					startActivity(intent);
				} else if (action == 12) {
					Intent intent = new Intent(getActivityContext(), ScreenInspectionNew.class);
					intent.putExtra("taskId", eventData.getString("taskId"));
					intent.putExtra("taskTitle", eventData.getString("taskTitle"));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (action == 14) {
					String path = eventData.getString("apk_path");
					Intent intent = UiHelper.createOpenFileIntent(getActivityContext(), new File(path));
					startActivity(intent);
				} else if (action == 11 || action == 15) {
					// nothing to handle for these actions here
				} else if (action == 16) {
					AppLog.debug(getLogPrefix() + " LOGIN__REPLACED BaseScreen UI signal");
					handleLoginReplaced(0);
				} else if (action == 20) {
					String body = eventData.getString("body");
					String from = eventData.getString("from");
					AppLog.debug(getLogPrefix() + " UI-Observable handle normal command: from=" + from + ", body=" + body);

					try {
						JSONObject command = new JSONObject(body);
						if (command.has("command")) {
							String commandName = command.getString("command");
							if ("start_recording".equals(commandName)) {
								String topActivityName = NotificationEngine.getTopActivityName();
								if (topActivityName.contains("ScreenExternalCameraCapturer")) {
									handleStartRecordingRequest(from, command);
								} else {
									Bundle extras = new Bundle();
									extras.putInt(KEY_REQUEST_CODE, 777);
									extras.putString("from", from);
									extras.putBoolean("auto_recording", true);
									extras.putString("body", body);
									ScreenCameraMain.launchForRecording(BaseScreen.this, activityResultLauncher, extras);
								}
							} else if ("stop_recording".equals(commandName)) {
								handleStopRecordingRequest(from, command);
							}
						}
					} catch (Exception e) {
						AppLog.debug(getLogPrefix() + " UI-Observable handled stopped: " + e.getMessage());
					}
				}
			}
		});
	}

	protected void handleStartRecordingRequest(String from, JSONObject command) {}
	protected void handleStopRecordingRequest(String from, JSONObject command) {}

	protected void registerUsbReceiverBS() {
		writeLog("----------------------------------------------------- registerUsbReceiver ? " + alreadyRegisternOnChild);
		if (alreadyRegisternOnChild) return;

		// step.1 initialize UVCCameraHelper
		if (null != mCameraHelperBS) {
			mCameraHelperBS.l0();
			mCameraHelperBS = null;
		}
		mCameraHelperBS = new UVCCameraHelper();
		mCameraHelperBS.r0(1);
		mCameraHelperBS.T(this, null, externalCameraEventListenerBS);
		mCameraHelperBS.k0();
	}

	protected void unregisterUsbReceiverBS() {
		writeLog("----------------------------------------------------- unregisterUsbReceiver " + alreadyRegisternOnChild);
		if (alreadyRegisternOnChild) return;

		if (null != mCameraHelperBS) {
			mCameraHelperBS.B0();
			mCameraHelperBS.l0();
			mCameraHelperBS = null;
		}
	}

	protected void getMeetingInfoFromServer(String roomId, final String roomPassword, final boolean isEncrypted) {
		final String LOG_PREFIX = getLogPrefix() + " getMeetingInfoFromServer " + roomId;
		AppLog.info(LOG_PREFIX);

		AsyncTaskHelper.executeParallel(new AsyncTask<String, Void, MCUMeeting>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = UiHelper.createProgressDialog(BaseScreen.this, R.string.processing);
				progressDialog.show();
			}

			@Override
			protected MCUMeeting doInBackground(String... arg0) {
				MCUMeeting resultMeeting = MeetingApi.fetchMeetingInfo(roomId, roomPassword, isEncrypted);
				if (resultMeeting == null) {
					return null;
				}
				return resultMeeting;
			}

			@Override
			protected void onPostExecute(MCUMeeting result) {
				if (NotificationEngine.isActivityFinished(getActivityContext())) return;

				progressDialog.dismiss();
				if (result != null) {
					MCUMeeting resultMeeting = result;
					if (isEncrypted) {
						resultMeeting.setEncryptedPassword(roomPassword);
					} else {
						resultMeeting.setPassword(roomPassword);
					}

					if (resultMeeting.getStatus() == MCUMeeting.Status.Incoming) {
						UiHelper.showToast(getBaseContext(), R.string.meeting_not_started, Toast.LENGTH_SHORT);
					} else if (resultMeeting.getStatus() == MCUMeeting.Status.History || resultMeeting.getStatus() == MCUMeeting.Status.Cancelled) {
						UiHelper.showToast(getBaseContext(), R.string.mcu_meeting_error_meeting_closed, Toast.LENGTH_SHORT);
					} else if (resultMeeting.getStatus() == MCUMeeting.Status.Ongoing) {
						if (resultMeeting.isPasswordMatched()) {
							NotificationEngine.getInstance().getMeetingManager().addMeeting(resultMeeting);
							if (!NetworkUtils.isNetworkAvailable(BaseScreen.this)) {
								return;
							}

							doJoinMeeting(resultMeeting, true);
						} else {
							UiHelper.showToast(BaseScreen.this, R.string.string_meeting_password_mismatch, Toast.LENGTH_LONG);
						}
					}
				} else {
					UiHelper.showToast(getBaseContext(), R.string.meeting_not_exists, Toast.LENGTH_SHORT);
				}
			}
		}, new String[] {});
	}

	public boolean isNetworkConnected() {
		return isNetworkConnected(null);
	}

	public boolean isNetworkConnected(DialogInterface.OnClickListener listener) {
		if (!NetworkUtils.checkNetworkAvailable(this, false)) {
			openDialog(R.string.app_name, R.string.string_no_network_access, R.string.string_network, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(NgnProject.isDefaultBuild() ? Settings.ACTION_SETTINGS : Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
			}, R.string.string_cancel, listener);

			mScreenDialog.setCanceledOnTouchOutside(false);
			mScreenDialog.setCancelable(false);
			return false;
		}
		return true;
	}

	protected boolean isUseCustomTheme() {
		return appTheme == APP_THEME.HIGH_CONTRAST;
	}

	protected boolean isSupportUri(String scheme, String host) {
		if (NgnProject.isEsfp()) return true;
		return !"vinsp".equals(host) && !"inspection".equals(host);
	}

	public int handleUri(Uri uri) {
		AppLog.debug(getLogPrefix() + " SCAN handleUri > " + uri.toString());
		String scheme = uri.getScheme();
		String host = uri.getAuthority();

		if (!isSupportUri(scheme, host)) {
			UiHelper.showToast(this, getString(R.string.qr_code_not_support_format_x, uri.toString()), Toast.LENGTH_SHORT);
			return -1;
		}

		if (scheme.startsWith("http")) {
			String uriString = uri.toString();
			if (uriString.contains("/appx.html?appx=")) {
				String customUri = uri.getQueryParameter("appx");
				if (!TextUtils.isEmpty(customUri)) {
					UriRequestHandler uriRequestHandler = new UriRequestHandler(this);
					uriRequestHandler.handleUri("esfp://" + customUri, new UriRequestHandler.UriCallback() {
						@Override
						public void onUriResolved(int errorCode, String errorMessage, Uri customUri) {
							if (errorCode == 0) {
								handleUri(customUri);
							}
						}

						@Override
						public void onFailed(int errorCode) {
							if (errorCode == 404) {
								UiHelper.showToast(BaseScreen.this, R.string.qr_code_expired, Toast.LENGTH_SHORT);
							}
						}
					});
				}
				return 0;
			} else {
				openWebPage(uri.toString(), false);
				return 0;
			}
		}

		Bundle data = new Bundle();
		Set<String> names = uri.getQueryParameterNames();
		if (names != null && names.size() > 0) {
			for (String key : names) {
				String value = uri.getQueryParameter(key);
				if ("server".equals(key)) {
					while ("/".equals(value.substring(value.length() - 1))) {
						value = value.substring(0, value.length() - 1);
					}
					LogUtil.info("scanlog", "Server:" + value);
				}
				data.putString(key, value);
			}
		}
		boolean proceedToLogin = false;
		if (!TextUtils.isEmpty(data.getString("uid"))
			&& !TextUtils.isEmpty(data.getString("password"))
		) {
			proceedToLogin = true;
		}
		if (proceedToLogin && (null == getEngine().getSipService() || !getEngine().getSipService().isRegistered())) {
			// call the splash screen to handle
			Intent intent = new Intent(this, ScreenSplash.class);
			intent.putExtra("action", 17);
			intent.putExtra("uri", uri.toString());
			startActivity(intent);
			return 0;
		}

		if ("join".equals(host)) {
			if (null != getEngine().getSipService() && getEngine().getSipService().isRegistered()) {
				String roomId = uri.getQueryParameter("meeting_id");
				String roomPassword = uri.getQueryParameter("meeting_password");

				if (TextUtils.isEmpty(roomId)) {
					Toast.makeText(this, R.string.meeting_not_exists, Toast.LENGTH_SHORT).show();
				} else {
					getMeetingInfoFromServer(roomId, roomPassword, true);
				}
			} else {
				UiHelper.showToast(getString(R.string.tip_account_offline), Toast.LENGTH_SHORT);
				return -1;
			}
		} else if ("call".equals(host)) {//audio OR video
			if (null != getEngine().getSipService() && getEngine().getSipService().isRegistered()) {
				String peerId = uri.getQueryParameter("user_id");
				String callType = uri.getQueryParameter("type");
				if (TextUtils.isEmpty(peerId)) return -1;
				if (TextUtils.isEmpty(callType)) {
					callType = "video";
				}

				if (!peerId.startsWith("0")) {
					peerId = "0" + peerId;
				}
				if (getEngine().getAccountNumber().equals(peerId)) {
					openDialog(R.string.app_name, R.string.can_not_call_chat_yourself, R.string.string_ok, null);
					return 0;
				}

				pendingTargetId = peerId;
				String[] permissions = null;
				if (host.equals("call") && "audio".equals(callType)) {
					permissions = checkRequiredPermissions(ConferenceConfiguration.secondaryLabels);
				} else {
					permissions = checkRequiredPermissions(ConferenceConfiguration.primaryLabels);
				}
				if ("video".equals(callType)) {
					pendingActionCode = 1;
				} else {
					pendingActionCode = 2;
				}

				if (permissions == null) {
					handleMakeCall();
				} else {
					requestRequiredPermissions(permissions);
				}
			} else {
				UiHelper.showToast(getString(R.string.tip_account_offline), Toast.LENGTH_SHORT);
				return -1;
			}
		} else if ("documents".equals(host)) {
			Intent intent = new Intent(this, ScreenRemoteFileManager.class);
			String localPath = uri.getQueryParameter("view");
			if (!TextUtils.isEmpty(localPath)) {
				intent.putExtra("memo_id", localPath);
			}
			startActivity(intent);
		} else if ("send".equals(host)) {
			return 1;
		} else if ("vinsp".equals(host) || "inspection".equals(host)) {
			if (null == getEngine().getSipService() || !getEngine().getSipService().isRegistered()) {
				UiHelper.showToast(getString(R.string.tip_account_offline), Toast.LENGTH_SHORT);
				return -1;
			}
			if (!UserAccount.getInstance().isInspectingEnabled()) {
				UiHelper.showToast(R.string.notify_user_permission_view_inspection, Toast.LENGTH_SHORT);
				return 0;
			}

			String server = null, inspectionPath = null;
			NotificationEngine engine = NotificationEngine.getInstance();
			IdentityStore preference = engine.getPreferences();
			server = preference.getString("XPERT_INSPECTION_SERVER", "");
			if (server.isEmpty()) {
				UiHelper.showToast(R.string.string_no_inspection_access, Toast.LENGTH_SHORT);
				return 0;
			}

			if (ScreenInspection.isRelease) {
				String query = "";
				names = uri.getQueryParameterNames();
				for (String key : names) {
					if (!"uid".equals(key) && !"password".equals(key) && !"server".equals(key) && !"auth".equals(key)) {
						if (!query.isEmpty()) {
							query += "&";
						}
						query += key + '=' + Uri.encode(uri.getQueryParameter(key));
					}
				}
				query += "&token=" + NotificationEngine.getInstance().getToken();
				query += "&lang=" + getString(R.string.language_code);
				query += "&server=" + server + "/api.php";
				inspectionPath = server + "/index.html?" + query;

				Intent intent = new Intent(this, WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("url", inspectionPath);
				startActivity(intent);
			} else {
				String taskCode = uri.getQueryParameter("code");
				if (TextUtils.isEmpty(taskCode)) {
					taskCode = uri.getQueryParameter("ccsTaskId");
				}
				if (TextUtils.isEmpty(taskCode)) {
					taskCode = uri.getQueryParameter("task");
				}
				if (TextUtils.isEmpty(taskCode)) {
					UiHelper.showToast("Inspection item ID is unavailable!", Toast.LENGTH_SHORT);
					return -1;
				}

				String apiServer = uri.getQueryParameter("xpert_work_server");
				if (TextUtils.isEmpty(apiServer)) {
					apiServer = server + "/api.php";
				} else if (!apiServer.endsWith("/api.php")) {
					apiServer += "/api.php";
				}

				Intent intent = new Intent(this, InspectionTaskActivity.class);
				intent.putExtra("code", taskCode);
				intent.putExtra("server", apiServer);
				intent.putExtra("uid", NotificationEngine.getInstance().getUserId());
				intent.putExtra("token", NotificationEngine.getInstance().getToken());
				intent.putExtra("lang", getString(R.string.language_code));
				startActivity(intent);
			}

		} else if ("loginx".equals(host)) {
			String appx = uri.getQueryParameter("x").replaceAll(" ", "+");
			String encryptKey = "KEY_HERE".toLowerCase();
			byte[] iv = new byte[8];
			System.arraycopy(encryptKey.getBytes(), 0, iv, 0, encryptKey.length());
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			try {
				String username = OAuthClient.decrypt(encryptKey, ivSpec, appx);
				UriRequestHandler uriRequestHandler = new UriRequestHandler(this);
				uriRequestHandler.handleUri("esfp://login?" + username, new UriRequestHandler.UriCallback() {
					@Override
					public void onUriResolved(int errorCode, String errorMessage, Uri customUri) {
						if (errorCode == 0) {
							handleUri(customUri);
						}
					}

					@Override
					public void onFailed(int errorCode) {

					}
				});
			} catch (Exception ex) {
			}
		} else if ("login".equals(host)) {
			String username = uri.getQueryParameter("uid");
			String password = uri.getQueryParameter("password");
			String server = StringUtil.urlDecode(uri.getQueryParameter("server"));

			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				UiHelper.showToast("Invalid account information!", Toast.LENGTH_SHORT);
			} else {
				onNewLoginAccount(username, password, server);
			}
		} else if ("auth".equals(host)) {
			String query = uri.toString();
			String token = query.substring(query.indexOf("x=") + "x=".length());
			token = StringUtil.urlDecode(token);
			String encryptKey = "KEY_HERE".toLowerCase();
			byte[] iv = new byte[8];
			System.arraycopy(encryptKey.getBytes(), 0, iv, 0, encryptKey.length());
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			try {
				token = OAuthClient.decrypt(encryptKey, ivSpec, token);
				JSONObject object = new JSONObject(token);
				String aid = object.getString("vmeet_id");
				String type = object.getString("user_secret");
				type = StringUtil.urlDecode(type);
				type = OAuthClient.decrypt(encryptKey, ivSpec, type);
				onNewAccountAuthenticated(aid, type, object);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			UiHelper.showToast(this, getString(R.string.qr_code_not_support_format_x, uri.toString()), Toast.LENGTH_SHORT);
			return -1;
		}
		return 0;
	}

	protected boolean handleJoinMeeting(boolean showConferenceScreen) {
		if (pendingMeeting == null) {
			throw new IllegalStateException("Pending meeting should not be NULL!");
		} else if (pendingMeeting.isEducationMeeting()
			&& !NgnProject.isVmeeting()
		) {
			UiHelper.showToast(this, R.string.android_version_mismatch_with_meeting_education, Toast.LENGTH_SHORT);
			return false;
		}

		if (!NetworkUtils.isNetworkAvailable(this)) {
			return false;
		}
		if (!getEngine().getSipService().isRegistered()) {
			if (!NotificationEngine.isActivityFinished(this)) {
				openDialog(R.string.notice, R.string.string_not_login, R.string.string_ok, null);
			} else {
				UiHelper.showToast(getString(R.string.string_not_login), Toast.LENGTH_LONG);
			}
			return false;
		} else if (AvCallSession.findActiveSession() != null) {
			if (!NotificationEngine.isActivityFinished(this)) {
				openDialog(R.string.notice, getString(R.string.warning_when_having_call, getString(R.string.string_call)), R.string.string_yes_dialog, null);
			} else {
				UiHelper.showToast(getString(R.string.warning_when_having_call, getString(R.string.string_call)), Toast.LENGTH_LONG);
			}
			return false;
		}

		boolean closeWhenDone = pendingBundle != null ? pendingBundle.getBoolean("closeWhenDone") : false;
		if (showConferenceScreen) {
			new ConferenceCallMaker(BaseScreen.this).joinMeeting(pendingMeeting);
			if (closeWhenDone) finish();
		} else {
			MeetingStartTask task = new MeetingStartTask(this);
			task.setCloseWhenDone(false);
			task.joinMeeting(pendingMeeting);
		}
		return true;
	}

	protected void handleLocationEvent(LocationInfo locationInfo) {
		synchronized (locationLocker) {
			while (onLocationResultList.size() > 0) {
				AddressCallback callback = onLocationResultList.remove(0);
				if (locationInfo != null) {
					if (locationInfo.isViaGPS == true) {
						continue;
					} else {
						if (!TextUtils.isEmpty(locationInfo.fullAdd)) {
							AppContext.saveLastLocation(locationInfo);
						}
						callback.onAddressFound(locationInfo.latitude,
								locationInfo.longitude, "", "", locationInfo.fullAdd);
					}
				} else {
					callback.onNoLocation();
				}
			}

			while (onNativeLocationResultList.size() > 0) {
				AddressCallback callback = onNativeLocationResultList.remove(0);
				if (locationInfo != null) {
					if (locationInfo.isViaGPS == false) {
						continue;
					} else {
						if (!TextUtils.isEmpty(locationInfo.fullAdd)) {
							AppContext.saveLastLocation(locationInfo);
						}
						callback.onAddressFound(locationInfo.latitude,
								locationInfo.longitude, "", "", locationInfo.fullAdd);
					}
				} else {
					callback.onNoLocation();
				}
			}
		}
	}

	protected boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if (requestCode == 981) {
			LocationService.log(getLogPrefix() + " @onActivityResult..." + " onLocationResult ? " + onLocationResultList.size());
			if (onLocationResultList.size() == 0) return true;
			if (resultCode == RESULT_OK) {
				//-> @onServiceConnected
				bindLocationService();
			} else {
				handleLocationEvent(null);
			}
			return true;
		} else if (requestCode == getRequestCodeForBarCodeScanner()) {
			if (resultCode == RESULT_OK) {
				handleScanBarCodeResult(requestCode, resultCode, data);
			}
			return true;
		} else if (requestCode == REQUEST_CODE_WEB_VIEW) {
			if (resultCode == RESULT_OK) {
				String command = data.getStringExtra("command");
				if (!TextUtils.isEmpty(command)) {
					handleActionContent(command);
				}
			}
			return true;
		}

		return false;
	}

	protected void openBarcodeScanner() {
		int requestCode = getRequestCodeForBarCodeScanner();
		if (requestCode == BARCODE_REQUEST_CODE) {
			AvCallSession activeCall = AvCallSession.findActiveSession();
			if (null != activeCall && activeCall.isSuspended()) {
				activeCall.setSuspendState(0);
			}
			IntentIntegrator scanIntegrator = new IntentIntegrator(this).setCaptureActivity(ScreenCaptureQR.class);
			scanIntegrator.setBeepEnabled(true);
			scanIntegrator.initiateScan();
		} else {
			try {
				startActivityForResult(createBarcodeScannerIntent(requestCode), requestCode);
			} catch (ActivityNotFoundException e) {
				AppLog.debug(getLogPrefix() + " openBarcodeScanner but not found Activity with requestCode = " + requestCode);
			}
		}
	}

	private static Intent createBarcodeScannerIntent(int requestCode) {
		if (requestCode == BARCODE_REQUEST_CODE_VUZIX) {
			return null;
		} else if (requestCode == BARCODE_REQUEST_CODE_REALWEAR) {
			Intent vuzixBarcodeIntent = new Intent(REALWEAR_SCAN_BARCODE);
			vuzixBarcodeIntent.putExtra(EXTRA_CODE_128, false);
			vuzixBarcodeIntent.putExtra(EXTRA_CODE_DM, true);
			vuzixBarcodeIntent.putExtra(EXTRA_CODE_EAN_UPC, true);
			vuzixBarcodeIntent.putExtra(EXTRA_CODE_QR, true);
			return vuzixBarcodeIntent;
		} else if (requestCode == BARCODE_REQUEST_CODE_MOZIWARE) {
			return new Intent(MOZIWARE_ACTION_SCAN_BARCODE);
		} else if (requestCode == BARCODE_REQUEST_CODE_ROKID) {
			Intent rokidIntent = new Intent();
			rokidIntent.setComponent(new ComponentName(BARCODE_ROKID_PACKAGE, BARCODE_ROKID_ACTIVITY));
			return rokidIntent;
		} else {
			throw new InvalidParameterException("Invalid requestCode when finding barcode-scanner app!");
		}
	}

	protected int handleScanBarCodeResult(int requestCode, int resultCode, Intent intent) {
		AppLog.debug(getLogPrefix() + " SCAN handleScanBarCodeResult > " + requestCode + ", " + resultCode + ", data ? " + (intent != null));
		String resultString = "";
		if (requestCode == BARCODE_REQUEST_CODE_VUZIX) {
			// no result for this scanner
		} else if (requestCode == BARCODE_REQUEST_CODE_REALWEAR) {
			resultString = intent != null ? intent.getStringExtra(EXTRA_RESULT) : "";
		} else if (requestCode == BARCODE_REQUEST_CODE_MOZIWARE) {
			resultString = intent != null ? intent.getStringExtra(EXTRA_MOZIWARE_BARCODE_RESULT) : "";
		} else if (requestCode == BARCODE_REQUEST_CODE_ROKID) {
			resultString = intent != null ? intent.getStringExtra(EXTRA_ROKID_BARCODE_RESULT) : "";
		} else {
			// handle scan result
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null && scanResult.getContents() != null) {
				resultString = scanResult.getContents();
			}
		}

		handleQRContent(resultString);
		return 0;
	}

	protected void onIncomingCallArrived(String callId) {}

	protected void onMeetingInvitationArrived(String meetingId) {}

	protected void handleQRContent(String content) {
		handleActionContent(content);
	}

	public void handleActionContent(String content) {
		AppLog.debug(getLogPrefix() + " SCAN handleActionContent > " + content);
		if (TextUtils.isEmpty(content)) {
			UiHelper.showToast(this, R.string.qr_code_wrong_format, Toast.LENGTH_SHORT);
			return;
		}

		//S = SSID; P = Password; T = Encryption Type
		content = content.replaceAll("\n", "");
		int index = content.indexOf("WIFI:");
		if (index == 0) {
			String SSID = "";
			content = content.substring("WIFI:".length());
			String[] splitContents = content.split(";");
			String password = "";
			if (splitContents != null && splitContents.length > 0) {
				for (String splitString : splitContents) {
					// the key ends at the first ":"; the value (a password) may hold ":" itself
					String[] keys = splitString.split(":", 2);
					if (keys != null && keys.length > 1) {
						if ("S".equals(keys[0])) {
							SSID = keys[1];
						} else if ("P".equals(keys[0])) {
							password = keys[1];
						} else if ("T".equals(keys[0])) {
							String type = keys[1];
						}
					}
				}

				if (!TextUtils.isEmpty(SSID)) {
					connectWifi(SSID, password);
					return;
				}
			}
		}

		UriRequestHandler uriRequestHandler = new UriRequestHandler(this);
		uriRequestHandler.handleUri(content, new UriRequestHandler.UriCallback() {
			@Override
			public void onUriResolved(int errorCode, String errorMessage, Uri uri) {
				if (errorCode == 0) {
					handleUri(uri);
				}
			}

			@Override
			public void onFailed(int errorCode) {
				if (errorCode == 404) {
					UiHelper.showToast(BaseScreen.this, R.string.qr_code_expired, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	protected boolean handleMakeCall() {
		if (getEngine().getUserId().equals(pendingTargetId)) {
			openDialog(R.string.notice, R.string.can_not_call_chat_yourself, R.string.string_ok, null);
			return false;
		} else if (!NetworkUtils.isNetworkAvailable(this)) {
			return false;
		} else if (!getEngine().getSipService().isRegistered()) {
			if (!NotificationEngine.isActivityFinished(this)) {
				openDialog(R.string.notice, R.string.string_not_login, R.string.string_ok, null);
			} else {
				UiHelper.showToast(getString(R.string.string_not_login), Toast.LENGTH_LONG);
			}
			return false;
		} else {
			ConferenceCallMaker conferenceCallMaker = new ConferenceCallMaker(this);
			if (pendingActionCode == 1) {
				conferenceCallMaker.callAudioVideo((pendingTargetId));
			} else if (pendingActionCode == 2) {
				conferenceCallMaker.callAudio((pendingTargetId));
			}
			return true;
		}
	}

	protected void connectWifi(String SSID, final String password) {
		final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> configuredWifiList = wifiMgr.getConfiguredNetworks();
		if (configuredWifiList != null && !configuredWifiList.isEmpty()) {
			int netId = connect2Wifi(SSID, password);
			if (netId != -1) {
				UiHelper.showToast(this, getString(R.string.connect_to_wifi_x, SSID), Toast.LENGTH_LONG);
			}
		} else {
			if (!wifiMgr.isWifiEnabled()) {
				wifiMgr.setWifiEnabled(true);
				BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (wifiMgr.isWifiEnabled()) {
							int netId = connect2Wifi(SSID, password);
							if (netId != -1) {
								UiHelper.showToast(context, getString(R.string.connect_to_wifi_x, SSID), Toast.LENGTH_LONG);
								unregisterReceiver(this);
							}
						}
					}
				};

				IntentFilter filters = new IntentFilter();
				filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				AndroidUtils.registerExportedReceiver(this, wifiReceiver, filters);
			} else {
				int netId = connect2Wifi(SSID, password);
				if (netId != -1) {
					UiHelper.showToast(this, getString(R.string.connect_to_wifi_x, SSID), Toast.LENGTH_LONG);
				}
			}
		}
	}

	protected synchronized int connect2Wifi(String SSID, String pwd) {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = String.format("\"%s\"", SSID);
		wifiConfig.preSharedKey = String.format("\"%s\"", pwd);

		int netId = -1;
		netId = wifiManager.addNetwork(wifiConfig);
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (null != list) {
			for (WifiConfiguration i : list) {
				if (i.SSID.contains(SSID)) {
					netId = i.networkId;
				}
			}
		}
		if (-1 != netId) {
			wifiManager.disconnect();
			wifiManager.enableNetwork(netId, true);
			wifiManager.reconnect();
		}
		return netId;
	}

	public void requestRequiredPermissions(String[] permissions) {
		requestRequiredPermissions(permissions, null);
	}

	public void requestRequiredPermissions(String[] permissions, String rationale) {
		if (TextUtils.isEmpty(rationale)) {
			ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
		} else {
			ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
		}
	}

	public String[] checkRequiredPermissions(String[] permissions) {
		List<String> ungrantedList = new ArrayList<>();
		for (String permission : permissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
			if (permissionCheck == PackageManager.PERMISSION_DENIED) {
				ungrantedList.add(permission);
			}
		}
		if (ungrantedList.isEmpty()) {
			return null;
		} else {
			return ungrantedList.toArray(new String[ungrantedList.size()]);
		}
	}

	@Override
	public boolean requirePermissionOnUi(int actionCode, Object target, Bundle bundle) {
		if (actionCode == 11) {
			MCUMeeting meeting = (MCUMeeting) target;
			String[] permissions = checkRequiredPermissions(ConferenceConfiguration.primaryLabels);
			pendingActionCode = actionCode;
			pendingMeeting = meeting;
			pendingBundle = bundle;
			if (permissions != null) {
				requestRequiredPermissions(permissions);
				return false;
			} else {
				handleJoinMeeting(true);
			}
		} else if (actionCode == ACTION_CODE_INSPECTION) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				return true;
			} else {
				String[] permissions = checkRequiredPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
				if (permissions != null) {
					pendingActionCode = actionCode;
					requestRequiredPermissions(permissions);
					return false;
				}
			}
		} else if (actionCode == 1) {
			String[] permissions = checkRequiredPermissions(ConferenceConfiguration.primaryLabels);
			pendingActionCode = actionCode;
			pendingTargetId = (String) target;
			if (permissions != null) {
				requestRequiredPermissions(permissions);
				return false;
			} else {
				handleMakeCall();
			}
		}
		return true;
	}

	protected Bundle tryToHandleCaptureHqPhoto(int requestCode, int resultCode, Intent data) {
		AppLog.debug(getLogPrefix() + " : tryToHandleCaptureHqPhoto " + requestCode + ", " + resultCode);
		if (requestCode == REQUEST_CAPTURE_HQ_PHOTO_BY_CAMERA_APP
				|| requestCode == REQUEST_CAPTURE_HQ_PHOTO_BY_CUSTOM
				|| requestCode == REQUEST_CAPTURE_HQ_PHOTO_BY_PIX) {
			Bundle bundle = new Bundle();
			bundle.putInt("code", resultCode);
			if (resultCode != RESULT_OK) return bundle;

			String originalFullPath = "";
			if (requestCode == REQUEST_CAPTURE_HQ_PHOTO_BY_CAMERA_APP) {
				try {
					// wait until the camera app has written the file
					File file = null;
					for (int i = 0; i < 5; i++) {
						file = new File(extraPicturePath);
						if (file.length() > 0) break;
						Thread.sleep(200);
					}
				} catch (Exception ex) {}
				originalFullPath = extraPicturePath;
				extraPicturePath = null;
			} else if (requestCode == REQUEST_CAPTURE_HQ_PHOTO_BY_CUSTOM) {
				originalFullPath = data.getStringExtra("path");
			} else if (requestCode == REQUEST_CAPTURE_HQ_PHOTO_BY_PIX) {
				List<String> result = data.getStringArrayListExtra("camera_results");
				if (result.size() >= 1) {
					originalFullPath = result.get(0);
				}
			}

			if (TextUtils.isEmpty(originalFullPath)) {
				throw new InvalidParameterException(
						"Empty path at " + requestCode + ", " + resultCode);
			} else {
				// rotate image
				try {
					UiHelper.rotateIfNeedAndOverwrite(this, originalFullPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				bundle.putString("path", originalFullPath);
			}
			return bundle;
		}
		return null;
	}

	public Dialog openDialog(int title, int message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener) {
		return openDialog(title, message, positiveButtonMessage, positiveButtonListener, 0, null, 0, null);
	}

	public Dialog openDialog(int title, String message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener) {
		return openDialog(title, message, positiveButtonMessage, positiveButtonListener, 0, null, 0, null);
	}

	protected Dialog openDialog(int title, int message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessage, DialogInterface.OnClickListener negativeButtonListener) {
		return openDialog(title, message, positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener, 0, null);
	}

	public Dialog openDialog(int title, CharSequence message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessage, DialogInterface.OnClickListener negativeButtonListener) {
		return openDialog(title, message.toString(), positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener, 0, null);
	}

	protected Dialog openDialog(int title, int message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessage, DialogInterface.OnClickListener negativeButtonListener, int neutralButtonMessage, DialogInterface.OnClickListener neutralButtonListener) {
		return openDialog(title, getString(message), positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener, neutralButtonMessage, neutralButtonListener);
	}

	protected Dialog openDialog(int title, String message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessage, DialogInterface.OnClickListener negativeButtonListener, int neutralButtonMessage, DialogInterface.OnClickListener neutralButtonListener) {
		return openDialog(title, message, positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener, neutralButtonMessage, neutralButtonListener, (hasDialogCallbacks() ? new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		} : null), (hasDialogCallbacks() ? new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		} : null));
	}

	protected Dialog openDialog(int titleMessage, int message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessage, DialogInterface.OnClickListener negativeButtonListener, int neutralButtonMessage, DialogInterface.OnClickListener neutralButtonListener, DialogInterface.OnShowListener showListener, DialogInterface.OnDismissListener dismissListener) {
		mScreenDialog = DialogHelper.createMessageDialog(this, 0, getString(titleMessage), getString(message), getString(positiveButtonMessage), positiveButtonListener, (negativeButtonMessage == 0) ? null : getString(negativeButtonMessage), negativeButtonListener, (neutralButtonMessage == 0) ? null : getString(neutralButtonMessage), neutralButtonListener, showListener, dismissListener);
		return mScreenDialog;
	}

	protected Dialog openDialog(int titleMessage, String message, int positiveButtonMessage, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessage, DialogInterface.OnClickListener negativeButtonListener, int neutralButtonMessage, DialogInterface.OnClickListener neutralButtonListener, DialogInterface.OnShowListener showListener, DialogInterface.OnDismissListener dismissListener) {
		mScreenDialog = DialogHelper.createMessageDialog(this, 0, getString(titleMessage), message, getString(positiveButtonMessage), positiveButtonListener, (negativeButtonMessage == 0) ? null : getString(negativeButtonMessage), negativeButtonListener, (neutralButtonMessage == 0) ? null : getString(neutralButtonMessage), neutralButtonListener, showListener, dismissListener);
		return mScreenDialog;
	}

	public Dialog openDialog(int titleMessageId, CharSequence[] messages, DialogInterface.OnClickListener listenerList, String tag) {
		return openDialog(getString(titleMessageId), messages, listenerList, tag);
	}

	protected Dialog openDialog(String titleMessage, CharSequence[] messages, DialogInterface.OnClickListener listenerList, String tag) {
		mScreenDialog = DialogHelper.createItemsDialog(this, 0, titleMessage, messages, listenerList, (hasDialogCallbacks() ? new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		} : null), (hasDialogCallbacks() ? new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		} : null));
		return mScreenDialog;
	}

	protected Dialog openDialog(int titleMessageId, View view, int positiveButtonMessageId, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessageId, DialogInterface.OnClickListener negativeButtonListener) {
		DialogInterface.OnShowListener showListener = hasDialogCallbacks() ? new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		} : null;
		DialogInterface.OnDismissListener dismissListener = hasDialogCallbacks() ? new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		} : null;
		String positiveButtonMessage = positiveButtonMessageId != 0 ? getString(positiveButtonMessageId) : null;
		String negativeButtonMessage = negativeButtonMessageId != 0 ? getString(negativeButtonMessageId) : null;
		mScreenDialog = DialogHelper.createViewDialog(this, 0, getString(titleMessageId), view, positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener, showListener, dismissListener);
		return mScreenDialog;
	}

	protected Dialog openDialog(int titleMessageId, CharSequence[] messages, boolean[] checkedItems, int positiveButtonMessageId, DialogInterface.OnClickListener positiveButtonListener, int negativeButtonMessageId, DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener) {
		DialogInterface.OnShowListener showListener = hasDialogCallbacks() ? new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		} : null;
		DialogInterface.OnDismissListener dismissListener = hasDialogCallbacks() ? new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		} : null;
		String positiveButtonMessage = positiveButtonMessageId != 0 ? getString(positiveButtonMessageId) : null;
		String negativeButtonMessage = negativeButtonMessageId != 0 ? getString(negativeButtonMessageId) : null;
		mScreenDialog = DialogHelper.createMultiChoiceDialog(this, 0, getString(titleMessageId), messages, checkedItems, positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener, showListener, dismissListener, multiChoiceClickListener);
		return mScreenDialog;
	}

	protected Dialog openDialog(int titleMessageId, CharSequence[] messages, int defaultMessageId, int defaultRadioButton, DialogInterface.OnClickListener radioButtonListener, int positiveMessageId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		DialogInterface.OnShowListener showListener = hasDialogCallbacks() ? new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		} : null;
		DialogInterface.OnDismissListener dismissListener = hasDialogCallbacks() ? new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		} : null;
		String defaultMessage = defaultRadioButton != 0 ? getString(defaultRadioButton) : null;
		String positiveMessage = positiveMessageId != 0 ? getString(positiveMessageId) : null;
		mScreenDialog = DialogHelper.createSingleChoiceDialog(this, 0, getString(titleMessageId), messages, defaultMessageId, defaultMessage, radioButtonListener, positiveMessage, positiveListener, showListener, dismissListener, negativeListener);
		return mScreenDialog;
	}

	protected Dialog showWarningDialog(int titleMessageId, String message, int positiveButtonMessageId) {
		return showWarningDialog(titleMessageId, message, positiveButtonMessageId, null);
	}

	protected Dialog showWarningDialog(int titleMessageId, String message, int positiveButtonMessageId, DialogInterface.OnClickListener positiveListener) {
		if (NotificationEngine.isActivityFinished(this)) {
			return null;
		}
		openDialog(titleMessageId, message, positiveButtonMessageId, positiveListener);
		TextView messageText = (TextView) mScreenDialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		return mScreenDialog;
	}

	protected void registerUIObserver(app.notification.SessionManager.UIObserver observer) {
		mUIObserver = new app.notification.SessionManager.UIObserverImpl(getLocalClassName());
		mUIObserver.setListener(observer);
		app.notification.SessionManager.getInstance().addUiObserver(mUIObserver);
	}

	protected void unregisterUIObserver() {
		if (mUIObserver == null) {
			AppLog.debug(getLogPrefix() + " does not need to delete UI observer because it was not registered yet!");
			return;
		}
		app.notification.SessionManager.getInstance().removeObserver(mUIObserver);
	}

	protected void registerActivityResult() {
		ActivityResultCallback<ActivityResult> callback = new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				BaseScreen.this.handleActivityResult(result);
			}
		};
		activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			callback
		);
	}

	protected void handleActivityResult(ActivityResult result) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handleActivityResult(requestCode, resultCode, data);
	}

	protected void startHqPhotoCapturer(String defaultTitle, final int actionCode, boolean defaultCameraFacing) {
		boolean isGoodDevice = false;
		if (AppFlags.useSystemCameraApp) {
			Intent intentForInvoke = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			if (intentForInvoke.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File file = null;
				try {
					file = createImageFile(actionCode);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// Continue only if the File was successfully created
				if (file != null) {
					Uri photoURI;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						photoURI = UiHelper.getFileUri(this, file.getAbsolutePath());
					} else {
						ContentValues values = new ContentValues(1);
						values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
						photoURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}

					intentForInvoke.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

					intentForInvoke.putExtra("android.intent.extras.CAMERA_FACING", defaultCameraFacing ? 1 : 0);
					intentForInvoke.putExtra("android.intent.extras.LENS_FACING_FRONT", defaultCameraFacing ? 1 : 0); // auto front
					intentForInvoke.putExtra("android.intent.extra.USE_FRONT_CAMERA", defaultCameraFacing ? true: false);
					intentForInvoke.putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", defaultCameraFacing ? true: false);
					intentForInvoke.putExtra("camerafacing", "front");
					intentForInvoke.putExtra("previous_mode", "front");
					intentForInvoke.putExtra("default_camera", "1");
					intentForInvoke.putExtra("default_mode", "com.huawei.camera2.mode.photo.PhotoMode");

					isGoodDevice = true;
					try {
						startActivityForResult(intentForInvoke, REQUEST_CAPTURE_HQ_PHOTO_BY_CAMERA_APP);
					} catch (ActivityNotFoundException e) {
						AppLog.warn("Opps! System can not find Camera activity!");
						isGoodDevice = false;
					}
				}
			}
		}

		final boolean shouldUseOtherCameraSolution = !isGoodDevice;
		boolean shouldUseCustomCapturer = NgnProject.isSgBuild;
		AppLog.debug(getLogPrefix() + " prepare to capture HQ photo..." + isGoodDevice + ", " + shouldUseCustomCapturer);
		if (shouldUseOtherCameraSolution) {
			boolean forExternalCamera = false;
			if (shouldUseCustomCapturer) {
				Bundle args = new Bundle();
				args.putString("anchorScreenId", defaultTitle);
				args.putBoolean("facingFront", defaultCameraFacing);
				ScreenCamera.launch(BaseScreen.this, true, forExternalCamera, args, BaseScreen.REQUEST_CAPTURE_HQ_PHOTO_BY_CUSTOM);
			} else {
				int watermarktype = getEngine().getPreferences().getInt("WHICH_CAMERA_USE_TAKING_RECORD", app.util.AppFlags.connectionType);
				String watermarkTypeMessage = "";
				if (BaseScreen.this.ACTION_CODE_HQ_PHOTO == actionCode) {
					watermarkTypeMessage = "WATERMARK_FOR_HQ";
				} else if (BaseScreen.this.ACTION_CODE_INSPECTION == actionCode) {
					if (AvCallSession.findActiveSession() == null) {
						registerUsbReceiverBS();
					}
					watermarkTypeMessage = "WATERMARK_FOR_INSPECTION";
				}

				if ((watermarktype == 2 || watermarktype == 1) && BaseScreen.this.ACTION_CODE_INSPECTION == actionCode
						&& AvCallSession.findActiveSession() == null && mCameraHelperBS != null && mCameraHelperBS.R() > 0) {

					if (watermarktype == 2) {
						String watermarkTypeMessageCopy = watermarkTypeMessage;
						DialogHelper.createItemsDialog(BaseScreen.this, 0,
								getString(R.string.text_camera), getResources().getStringArray(R.array.menu_camera_for_hq_photo),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										if (which == 1) {
											startWatermarkCapture(defaultTitle, watermarkTypeMessageCopy);
										} else if (which == 0) {
											startHqPhotoCapture(defaultTitle, defaultCameraFacing, watermarkTypeMessageCopy);
										}
									}
								}, null, null);
					} else {
						startWatermarkCapture(defaultTitle, watermarkTypeMessage);
					}
				} else {
					startHqPhotoCapture(defaultTitle, defaultCameraFacing, watermarkTypeMessage);
				}
			}
		}
	}

	private void startWatermarkCapture(String defaultTitle, String watermarkTypeMessage) {
		unregisterUsbReceiverBS();

		Bundle args = new Bundle();
		args.putInt(KEY_REQUEST_CODE, REQUEST_CAPTURE_HQ_PHOTO_BY_PIX);
		args.putBoolean("capture", true);
		args.putString("watermarktype", watermarkTypeMessage);
		args.putString("anchorScreenId", defaultTitle);
		if ("WATERMARK_FOR_INSPECTION".equals(watermarkTypeMessage)) {
			args.putBoolean("KEY_FORCE_LANDSCAPE", alwaysLandscape);
		}
		ScreenCameraMain.launchForCapture(this, activityResultLauncher, args);
	}


	@Override
	public void requestPerformed(@NonNull OnvifResponse response) {
		writeLog("@requestPerformed " + response.getRequest().getType().name() + " ? " + !response.isFailed() + " - " + response.getLabel());
		if (response.isFailed() && (response.getRequest().getType() != OnvifRequest.Type.GetProfiles)) {
			response.getRequest().getType();
		}

		if (response.getRequest().getType() == OnvifRequest.Type.GetServices) {
			DiscoveryDefaults.DEFAULT_CONFIG.getDeviceInformation();
		} else if (response.getRequest().getType() == OnvifRequest.Type.GetDeviceInformation) {
			DiscoveryDefaults.DEFAULT_CONFIG.getProfiles();
		} else if (response.getRequest().getType() == OnvifRequest.Type.GetProfiles) {
			if (!response.isFailed()) {
				DiscoveryDefaults.DEFAULT_CONFIG.requestStreamUri();
			} else {
				DiscoveryDefaults.DEFAULT_CONFIG.createProfiles();
			}
		} else if (response.getRequest().getType() == OnvifRequest.Type.GetProfiles10) {
			if (!response.isFailed()) {
				DiscoveryDefaults.DEFAULT_CONFIG.requestStreamUri();
			} else {
				DiscoveryDefaults.DEFAULT_CONFIG.getProfiles10();
			}
		} else if (response.getRequest().getType() == OnvifRequest.Type.CreateProfiles) {
			DiscoveryDefaults.DEFAULT_CONFIG.requestStreamUri();
		} else if (response.getRequest().getType() == OnvifRequest.Type.PTZNodes) {
			DiscoveryDefaults.DEFAULT_CONFIG.getPtzNodes();
		} else if (response.getRequest().getType() == OnvifRequest.Type.PTZConfiguration) {
			DiscoveryDefaults.DEFAULT_CONFIG.getPtzConfiguration();
		} else if (response.getRequest().getType() == OnvifRequest.Type.PTZCompatibleConfigurations) {
			DiscoveryDefaults.DEFAULT_CONFIG.getPtzCompatibleConfigurations();
		} else if (response.getRequest().getType() == OnvifRequest.Type.PTZMetadataConfiguration) {
			DiscoveryDefaults.DEFAULT_CONFIG.getPtzMetadataConfiguration();
		} else if (response.getRequest().getType() == OnvifRequest.Type.PTZGetPreset) {
			DiscoveryDefaults.DEFAULT_CONFIG.getPtzPreset();
		} else if (response.getRequest().getType() == OnvifRequest.Type.PTZStatus) {
			DiscoveryDefaults.DEFAULT_CONFIG.getPtzStatus();
		} else if (response.getRequest().getType() == OnvifRequest.Type.GetStreamURI) {
			if (rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri())) {
				connectRTSPSuccess();
			}
		}
	}

	public void connectRTSPSuccess() {
		AppLog.verbose("@connectRTSPSuccess ");
	}

	private void startHqPhotoCapture(String defaultTitle, boolean defaultCameraFacing, String watermarkType) {
		if (AvCallSession.findActiveSession() == null) {
			unregisterUsbReceiverBS();
		}

		Bundle args = pendingBundle;
		if (args == null) {
			args = new Bundle();
		}
		args.putInt(KEY_REQUEST_CODE, (pendingActionCode == 14) ? REQUEST_CAPTURE_PHOTO_AND_AI_RECOGNITION : REQUEST_CAPTURE_HQ_PHOTO_BY_PIX);
		args.putBoolean("capturehqphoto", true);
		args.putString("watermarktype", watermarkType);
		args.putString("anchorScreenId", defaultTitle);
		args.putBoolean("facingfront", defaultCameraFacing);
		args.putBoolean("ai_recognition", (pendingActionCode == 14));

		if ("WATERMARK_FOR_INSPECTION".equals(watermarkType)) {
			args.putBoolean("KEY_FORCE_LANDSCAPE", alwaysLandscape);
		}

		ScreenCameraMain.launchForHqPhoto(this, activityResultLauncher, args);
	}

	/**
	 * starting receiving user location.
	 */
	protected void startGettingLocation(Activity anchorActivity, AddressCallback locationCallback) {
		startGettingLocation(anchorActivity, locationCallback, null);
	}

	protected void startGettingLocation(final Activity anchorActivity, AddressCallback locationCallback, AddressCallback nativeLocationCallback) {
		if (locationCallback != null) {
			addLocationListener(locationCallback);
		}
		if (nativeLocationCallback != null) {
			addNativeLocationListener(nativeLocationCallback);
		}

		boolean playServicesAvailable = ImAttachmentHelper.checkPlayServices(this);
		boolean hasGPSPermission = DataChannelControlManager.isLocationEnabled(this);
		LocationService.log(getLogPrefix() + " @onAllowed... " + playServicesAvailable + " isLocationEnabled ? " + hasGPSPermission);

		if (!ImAttachmentHelper.shouldUseGoogleMaps(anchorActivity)) {
			if (hasGPSPermission) {
				// start service to get location
				if (isLocationServiceBound == true) {
					requestLocationUpdate();
				} else {
					bindLocationService();
				}
			} else {
				handleLocationEvent(null);
			}
		} else {
			final LocationRequest locationRequest = new LocationRequest.Builder(100L).build();
			final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			builder.setAlwaysShow(true);
			SettingsClient client = LocationServices.getSettingsClient(this);
			final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

			task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
				@Override
				public void onSuccess(final LocationSettingsResponse response) {
					bindLocationService();
				}
			});
			task.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(final Exception e) {
					LocationService.log(getLogPrefix() + " @onAllowed... onFailure onLocationResult ? " + onLocationResultList.size());
					boolean errorReported = true;
					if (e instanceof ResolvableApiException) {
						try {
							errorReported = false;
							ResolvableApiException resolvable = (ResolvableApiException) e;
							resolvable.startResolutionForResult(BaseScreen.this, 981);
						} catch (IntentSender.SendIntentException sendException) { errorReported = true; }
					}

					if (errorReported) {
						// location service unavailable!
						handleLocationEvent(null);
					}
				}
			});
		}
	}

	private boolean isLocationServiceBound = false;
	private Messenger locationActivityMessenger = null;
	private Messenger locationServiceMessenger = null;

	protected void initLocationService() {
		if (mLocationService == null) {
			mLocationService = ((NorleVan)NgnApplication.getInstance()).getLocationService();
		}
	}

	protected void bindLocationService() {
		Intent intent = new Intent(getActivityContext(), LocationServiceHelper.class);
		bindService(intent, locationServiceConnection, BIND_AUTO_CREATE);
	}
	private ServiceConnection locationServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			locationServiceMessenger = new Messenger(service);
			locationActivityMessenger = new Messenger(new LocationReplyHandler());
			isLocationServiceBound = true;

			if (onLocationResultList.size() > 0 || onNativeLocationResultList.size() > 0) {
				LocationService.log(getLogPrefix() + " @onServiceConnected..." + onLocationResultList.size()
						+ " - " + onNativeLocationResultList.size());
				requestLocationUpdate();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};

	private void requestLocationUpdate() {
		if (!isLocationServiceBound) return;

		String[] remainedPermissions = checkRequiredPermissions(PermissionUtils.LOCATION_PERMISSIONS);
		if (remainedPermissions != null) return;

		// message 2: request a location update
		Message msg = Message.obtain(null, 2, 0, 0);
		try {
			LocationService.log(getLogPrefix() + " @sendLocationRequest..."
					+ onLocationResultList.size() + " - " + onNativeLocationResultList.size());
			// tell the service whether a GPS result is wanted
			Bundle data = new Bundle();
			data.putBoolean("use_gps", (onNativeLocationResultList.size() > 0));
			msg.setData(data);

			msg.replyTo = locationActivityMessenger;
			locationServiceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void unbindLocationService() {
		if (isLocationServiceBound) {
			isLocationServiceBound = false;
			unbindService(locationServiceConnection);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AppLog.debug(getLogPrefix() + " onDestroy");
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}
		saveActivityState(ActivityHelper.ActivityState.Destroyed);
		Main.logMessage(getId(), 9);

		unregisterUIObserver();

		mPermissionListener = null;
		RuntimePermissionHandler.removeCallback(this);
	}

	OrientationEventListener mOrientationEventListener;

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		AppLog.debug(getLogPrefix() + " onPause");
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		Main.logMessage(getId(), 4);

		hideSoftInput();
	}

	protected void handleLoginReplaced(int operationCode) {
		finish();
	}

	protected  Locale getLocaleByLanguageCode() {
		Locale updatedLocale = null;
		if(languageCode.equals("zh-rTW")) {
			updatedLocale = Locale.TAIWAN;
		} else if (languageCode.equals("zh-rCN")) {
			updatedLocale = Locale.CHINA;
		} else {
			if (languageCode.equals("auto")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					updatedLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
				} else {
					// For API level less than 24
					updatedLocale = Locale.getDefault();
				}
			} else {
				updatedLocale = new Locale(languageCode);
			}
		}
		return updatedLocale;
	}

	private Context applyLocaleAboveN(Context context, Locale locale) {
		final Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);

		return context.createConfigurationContext(configuration);
	}

	private Context applyLocaleLegacy(Context context, Locale locale) {
		final Resources resources = context.getResources();
		final Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		return context;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		languageCode = getEngine().getPreferences().getString("LANGUAGE_SETTING", app.util.AppFlags.language);

		Resources resources = newBase.getResources();
		Locale updatedLocale = getLocaleByLanguageCode();

		AppLog.debug(getLogPrefix() + " @updateBaseContextLocale languageCode ? " + languageCode + ", locale = " + updatedLocale.getLanguage());
		Context context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			context = applyLocaleAboveN(newBase, updatedLocale);
		} else {
			context = applyLocaleLegacy(newBase, updatedLocale);
		}
		super.attachBaseContext(context);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_PERMISSION) {
			boolean granted = true;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}

			if (!granted) {
				onPermissionDenied(permissions);
			} else {
				onPermissionGranted(permissions);
			}
		} else if (requestCode == 88) {
			RuntimePermissionHandler.onRequestPermissionsResult(this, requestCode, null, permissions, grantResults);
		}
	}

	protected boolean handleAccessStorageSuccess() {
		return false;
	}

	protected boolean handleCameraCaptureImage(int requestCode) {
		return false;
	}

	protected boolean handleCameraCaptureVideo() {
		return false;
	}

	protected boolean onPermissionGranted(String[] permissions) {
		if (pendingActionCode == 1 || pendingActionCode == 2) {
			handleMakeCall();
			return true;
		} else if (pendingActionCode == 5) {
			handleJoinMeeting(false);
			return true;
		} else if (pendingActionCode == 11) {
			handleJoinMeeting(true);
			return true;
		} else if (pendingActionCode == 12 || pendingActionCode == 14) {
			handleCameraCaptureImage(pendingActionCode);
			return true;
		} else if (pendingActionCode == 13) {
			handleCameraCaptureVideo();
			return true;
		} else if (pendingActionCode == 9) {
			handleAccessStorageSuccess();
			return true;
		}
		return false;
	}

	protected void onPermissionDenied(String[] permissions) {
		if (!PermissionUtils.shouldShowRationale(this, permissions)) {
			String message = getString(R.string.message_no_permissions) + "(";
			int availablePermissions = 0;
			for (String permission : permissions) {
				if (availablePermissions > 0) {
					message += ", ";
				}

				if (permission.equals("android.permission.CAMERA")) {
					message += getString(R.string.text_camera);
				} else if (permission.equals("android.permission.RECORD_AUDIO")) {
					message += getString(R.string.string_microphone);
				} else if (permission.equals("android.permission.READ_EXTERNAL_STORAGE")
					|| permission.equals("android.permission.READ_MEDIA_AUDIO")
					|| permission.equals("android.permission.READ_MEDIA_VIDEO")
					|| permission.equals("android.permission.READ_MEDIA_IMAGES")
				) {
					message += getString(R.string.string_storage);
				} else {
					if (availablePermissions > 1) {
						message += ",...";
					}
				}
				availablePermissions++;
			}
			message += ")";

			Snackbar.make(findViewById(android.R.id.content).getRootView(), message, Snackbar.LENGTH_LONG).setAction(R.string.string_setting, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openAppSettings(BaseScreen.this);
				}
			}).show();
		} else {
			Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
		}
	}

	protected void onClickActionBack() {
		onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onClickActionBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void doJoinMeeting(MCUMeeting meeting, boolean showConferenceScreen) {
		String[] permissions = checkRequiredPermissions(ConferenceConfiguration.primaryLabels);
		pendingActionCode = (showConferenceScreen) ? 11 : 5;
		pendingMeeting = meeting;
		if (permissions == null) {
			handleJoinMeeting(showConferenceScreen);
		} else {
			requestRequiredPermissions(permissions);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.debug(getLogPrefix() + " onStart");
		Main.logMessage(getId(), 2);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		String topActivityName = NotificationEngine.getTopActivityName();
		AppLog.debug(getLogPrefix() + " @onUserLeaveHint > ignoreHandleEventLeaveHint ? " + ignoreHandleEventLeaveHint + ", top = " + topActivityName);

		if (!ignoreHandleEventLeaveHint && !topActivityName.equals(ScreenAV.class.getCanonicalName())
				&& !topActivityName.equals(ScreenGroupCall.class.getCanonicalName())
		) {
			isUserLeaveHint = true;
			AvCallSession currentAV = AvCallSession.findActiveSession();
			if (currentAV != null && !currentAV.isSuspended()) {
				Intent intent = new Intent(ACTION_USER_LEAVE_HINT);
				intent.putExtra(ACTION_USER_LEAVE_HINT, isUserLeaveHint);
				intent.putExtra("from", this.getClass().getSimpleName());
				LocalBroadcastManager.getInstance(BaseScreen.this).sendBroadcast(intent);
			}
		}
	}

	public void ignoreHandleEventLeaveHint() {
		ignoreHandleEventLeaveHint = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		isUserLeaveHint = false;
		AvCallSession currentAV = AvCallSession.findActiveSession();
		if (currentAV != null
				&& !this.getClass().getSimpleName().equals(ScreenGroupCall.class.getSimpleName())
				&& !this.getClass().getSimpleName().equals(ScreenAV.class.getSimpleName())
		) {
			Intent intent = new Intent(ACTION_USER_LEAVE_HINT);
			intent.putExtra(ACTION_USER_LEAVE_HINT, isUserLeaveHint);
			intent.putExtra("from", this.getClass().getSimpleName());
			LocalBroadcastManager.getInstance(BaseScreen.this).sendBroadcast(intent);
		}

		// check for orientation change
		boolean shouldUseLandscape = UiHelper.shouldUseLandscape();
		if (!NgnProject.isSgBuild
				&& !alwaysLandscape
				&& ((forceLandscapeScreen && !shouldUseLandscape)
				|| (!forceLandscapeScreen && shouldUseLandscape))
		) {
			AppLog.debug(getLogPrefix() + " onResume: change orientation now with landscape = " + shouldUseLandscape);
			forceLandscapeScreen = shouldUseLandscape;
			if (shouldUseLandscape) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		saveActivityState(ActivityHelper.ActivityState.Resumed);
		Main.logMessage(getId(), 3);
		String activityName = getId();

		int replaced = SessionManager.getPreferences().getInt("LOGOUT_CODE", -1);
		AppLog.debug(getLogPrefix() + " onResume, replaced ? " + replaced + ", inner = " + isInnerScreen);
		if (replaced >= 0 && isInnerScreen) {
			AppLog.warn(getLogPrefix() + " LOGIN__REPLACED BaseScreen resumed");
			handleLoginReplaced(replaced);
			return;
		}

		if (!isInnerScreen) {
			return;
		}

		boolean isScreenHome = activityName.equals(ScreenHome.class.getCanonicalName());
		AvCallSession activeAVCall = AvCallSession.findActiveSession();
		if (activeAVCall != null && !activeAVCall.isSuspended() && !activeAVCall.isTerminating()
				&& (isScreenHome || activeAVCall.isPendingDisplay())) {
			// show ongoing call now
			AppLog.debug(getLogPrefix() + " onResume open conference now: " + activeAVCall.getSessionId() + ", meeting ? " + activeAVCall.isGroupCall());
			if (activeAVCall.isPendingDisplay()) {
				activeAVCall.setPendingDisplay(false);
			}
			Bundle bundle = new Bundle();
			bundle.putLong("session-id", activeAVCall.getSessionId());
			showScreen((activeAVCall.isGroupCall()) ? ScreenGroupCall.class : ScreenAV.class, bundle);
			return;
		}
		if (activeAVCall != null && activeAVCall.getPendingChatData() != null) {
			if (activeAVCall.isGroupCall()) {
				Intent forObject = new Intent(this, ScreenChat.class);
				Intent data = (Intent) activeAVCall.getPendingChatData();
				forObject.putExtras(data);
				activeAVCall.setPendingChatData(null);
				activeAVCall.setViewed(false);
				startActivity(forObject);
			} else {
				Object object = activeAVCall.getPendingChatData();
				activeAVCall.setPendingChatData(null);
				activeAVCall.setViewed(false);
				ScreenChat.openChat(this, object);
			}
		}

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtils.checkNetworkAvailable(BaseScreen.this, false)) {
					AppLog.warn(getLogPrefix() + " onResume stop 1 because no Internet!");
					return;
				}
				if (getEngine().getSipService().isRegistered()) {
					AppLog.warn(getLogPrefix() + " onResume stop 2 because SIP is ok!");
					return;
				}
				if (!NotificationEngine.isUserLoggedIn()) {
					AppLog.warn(getLogPrefix() + " onResume stop 3 because user logged out!");
					return;
				}
				if (doNotCheckConnection) {
					AppLog.warn(getLogPrefix() + " onResume stop 3 because doNotCheckConnection!");
					return;
				}
				AppLog.warn(getLogPrefix() + " onResume authenticate now!");

				LoginManager loginManager = new LoginManager(BaseScreen.this);
				loginManager.setLoginListener(new LoginManager.LoginListener() {
					final int maxRetries = 7;
					int retryCount = 0;

					@Override
					public void onLoginSuccess() {
						getEngine().getSipService().refreshRegistration(getId());
						IMService.getInstance().reconnectIfDisconnected();
					}

					@Override
					public void onRegistrationOk() {
					}

					@Override
					public void onRegistrationFailed(int code) {
					}

					@Override
					public void onError(int errorCode, Bundle errorData) {
						AppLog.warn(getLogPrefix() + " onAuthenticationFailed > " + errorCode);
						if (errorCode == 500 || errorCode == 2600 || errorCode == 9000) {
							SessionManager.getPreferences().putInt("LOGOUT_CODE", errorCode, true);
							if (app.notification.SessionManager.getInstance().isListenerActive()) {
								app.notification.SessionManager.getInstance().notifyLoginReplaced();
							}
						} else if (errorCode == 2500) {
							String meetingId = errorData.getString("url");
							String meetingPassword = errorData.getString("name");
							getEngine().onAuthRedirect(meetingId, meetingPassword);
						} else if (errorCode == 100 || errorCode == 200 || errorCode == 300) {
							AppLog.warn(getLogPrefix() + " so bad, why we encounter this error code??? " + errorCode);
						} else if (errorCode == 10001) {
							if (retryCount < maxRetries) {
								retryCount++;
								loginManager.login();
							}
						}
					}

				});

				String username = getEngine().getPreferences().getString("OAUTH_USER", "");
				String password = getEngine().getPreferences().getString("OAUTH_PASS", "");
				String imToken = getEngine().getPreferences().getString("IDENTITY_ACCESS_TOKEN", "");
				AppLog.warn(getLogPrefix() + "AUTHENTICATE bg with " + username);
				loginManager.setCredentials(username, password, imToken);
				loginManager.setSession(SessionManager.getSession());
				loginManager.setIncludingIm(true);// including IM
				loginManager.login();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		AppLog.debug(getLogPrefix() + " @onStop > ignoreHandleEventLeaveHint ? " + ignoreHandleEventLeaveHint + " isUserLeaveHint ? " + isUserLeaveHint);
		saveActivityState(ActivityHelper.ActivityState.Stopped);
		Main.logMessage(getId(), 8);
		if (mScreenDialog != null) mScreenDialog.dismiss();

		if (!ignoreHandleEventLeaveHint && !isUserLeaveHint) {
			if (!AppLifecycleHandler.isApplicationVisible()) {
				isUserLeaveHint = true;
				AvCallSession activeCall = AvCallSession.findActiveSession();
				if (activeCall != null) {
					Intent intent = new Intent(ACTION_USER_LEAVE_HINT);
					intent.putExtra(ACTION_USER_LEAVE_HINT, isUserLeaveHint);
					intent.putExtra("from", this.getClass().getSimpleName());
					LocalBroadcastManager.getInstance(BaseScreen.this).sendBroadcast(intent);
				}
			}
		}
	}

	public String getId() {
		return getClass().getCanonicalName();
	}

	protected NotificationEngine getEngine() {
		return NotificationEngine.getInstance();
	}

	protected String getLogPrefix() {
		return "BaseScreen(" + TAG + ")";
	}

	private void saveActivityState(ActivityHelper.ActivityState activityState) {
		PrefStore.Editor editor = mSharedPreferences.edit();
		editor.putString(getLocalClassName(), activityState.name());
		if (activityState == ActivityHelper.ActivityState.Destroyed) {
			editor.remove(getLocalClassName());
		}
		editor.apply();
	}

	/**
	 * Checks the saved state of a screen.
	 *
	 * @param callerClass
	 *          Screen to look into
	 * @return True when screen is stopped or paused, otherwise false
	 */
	public static boolean isScreenForegroundButInvisible(Activity callerClass) {
		String state = new PrefStore(AppContext.getContext(), "").getString(callerClass.getLocalClassName(), "");
		return state.equalsIgnoreCase(ActivityHelper.ActivityState.Stopped.name()) || state.equalsIgnoreCase(ActivityHelper.ActivityState.Paused.name());
	}

	/**
	 * Checks the saved state of a screen.
	 *
	 * @param callerClass Screen to look into
	 * @return True when screen is not alive, otherwise false
	 */
	public static boolean isScreenNotAlive(Activity callerClass) {
		String state = new PrefStore(AppContext.getContext(), "").getString(callerClass.getLocalClassName(), "");
		return TextUtils.isEmpty(state);
	}

	/**
	 * Checks the saved state of a screen.
	 *
	 * @param callerClass
	 *          Screen to look into
	 * @return True when screen is resumed or started, otherwise false
	 */
	public static boolean isScreenVisible(Activity callerClass) {
		String state = new PrefStore(AppContext.getContext(), "").getString(callerClass.getLocalClassName(), "");
		return state.equalsIgnoreCase(ActivityHelper.ActivityState.Resumed.name()) || state.equalsIgnoreCase(ActivityHelper.ActivityState.Started.name());
	}

	private File createImageFile(int requestCode) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		File storageDir = null;
		if (requestCode == ACTION_CODE_INSPECTION || requestCode == ACTION_CODE_AISCAN) {
			storageDir = AppContext.getInspectionDir();
		} else if (requestCode == ACTION_CODE_HQ_PHOTO) {
			storageDir = AppContext.getPhotoDir();
		} else {
			storageDir = AppContext.getPhotoDir();
		}

		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		extraPicturePath = image.getAbsolutePath();
		AppLog.debug("Created new file: " + image.exists() + ", " + extraPicturePath);
		return image;
	}

	private class LocationReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// message 1: location result from the service
					Bundle bundle = msg.getData();
					if (bundle != null) {
						LocationInfo info = (LocationInfo)bundle.getSerializable("location_info");
						handleLocationEvent(info);
					}

					// unbind once no listener is waiting
					if (onLocationResultList.size() == 0 && onNativeLocationResultList.size() == 0) {
						unbindLocationService();
					}
					break;
				default:
					break;
			}
		}
	}

	protected ComponentActivity getActivityContext() {
		return this;
	}

	protected void openWebPage(String url) {
		openWebPage(url, true);
	}

	protected void openWebPage(String url, boolean inner) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no browser available, fall back to the internal web view
			Intent webViewIntent = new Intent(getActivityContext(), ScreenSimpleWebView.class);
			webViewIntent.putExtra("URL", url);
			webViewIntent.putExtra("INNER", inner);
			startActivity(webViewIntent);
		}
	}

	protected void openWebPageWithInternalWebView(String url, int requestCode, boolean inner) {
		Intent intent = new Intent(getActivityContext(), ScreenSimpleWebView.class);
		intent.putExtra("URL", url);
		intent.putExtra("INNER", inner);
		if (requestCode > 0) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	public static void showScreen(Context activity, Class<? extends Activity>  screen) {
		showScreen(activity, screen, null);
	}

	public static void showMainScreen(int requestAction, Bundle extras) {
		Context context = AppContext.getContext();
		Intent i = new Intent(context, Main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("action", requestAction);
		if (extras != null) {
			i.putExtras(extras);
		}
		context.startActivity(i);
		AppLog.debug("BaseScreen showMainScreen0 > " + AppLogger.describeBundle( "BaseScreen 1", i.getExtras()));
	}

	public static void showScreenInNewTask(Context activity, Class<? extends Activity>  screen, Bundle bundle) {
		Intent i = new Intent(activity, screen);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}

	public static void showScreen(Context activity, Class<? extends Activity>  screen, Bundle bundle) {
		Intent i = new Intent(activity, screen);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		activity.startActivity(i);
	}

	protected void showScreen(Class<? extends Activity>  screen) {
		showScreen(this, screen);
	}

	protected void showScreen(Class<? extends Activity>  screen, Bundle bundle) {
		showScreen(this, screen, bundle);
	}

	protected void showScreenGetResult(Class<? extends Activity>  screen, int requestAction) {
		showScreenGetResult(screen, null, requestAction);
	}

	protected void showScreenGetResult(Class<? extends Activity>  screen, Bundle bundle, int requestAction) {
		Intent i = new Intent(this, screen);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		startActivityForResult(i, requestAction);
	}

	public static void viewMeetingDetails(Activity activity, MCUMeeting meeting, boolean checkDetails) {
		viewMeetingDetails(activity, meeting.getId(), checkDetails, false);
	}

	public static void viewMeetingDetails(Activity activity, MCUMeeting meeting, boolean checkDetails, boolean calledManually) {
		viewMeetingDetails(activity, meeting.getId(), checkDetails, calledManually);
	}

	public static void viewMeetingDetails(Activity activity, String meetingId, boolean checkDetails) {
		viewMeetingDetails(activity, meetingId, checkDetails, false);
	}

	public static void viewMeetingDetails(Activity activity, String meetingId, boolean checkDetails, boolean calledManually) {
		Bundle bundle = new Bundle();
		bundle.putString("meetingId", meetingId);
		bundle.putBoolean("ringtone", checkDetails);
		bundle.putBoolean("view_manually", calledManually);
		openMeetingDetails(activity, bundle);
	}

	private static void openMeetingDetails(Activity activity, Bundle bundle) {
		AppLog.debug("BaseScreen @viewMeetingDetails ... from " + activity.getClass().getSimpleName());
		Intent intent = new Intent(activity, ScreenMCUMeetingDetails.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	public static void openBarcodeScanner(Fragment fragment) {
		int requestCode = getRequestCodeForBarCodeScanner();
		if (requestCode == BARCODE_REQUEST_CODE) {
			IntentIntegrator.forSupportFragment(fragment).setCaptureActivity(ScreenCaptureQR.class).setBeepEnabled(true).initiateScan();
		} else {
			try {
				fragment.startActivityForResult(createBarcodeScannerIntent(requestCode), requestCode);
			} catch (ActivityNotFoundException e) {
				AppLog.debug( fragment.getClass().getSimpleName() + " openBarcodeScanner but not found Activity with requestCode = " + requestCode);
			}
		}
    }
}
