/*
 * Drives a network camera's pan, tilt, zoom and preset features by posting JSON commands over
 * HTTP. The constructor loads the server address and credentials from stored preferences. Public
 * control methods build a command string on the calling thread, then queue it on one lazily
 * started worker thread, where connect sends it. Because that single thread runs posted commands
 * in order, a move or zoom followed by a Stop always reaches the camera in that order. Most
 * capture methods return -1 or false to report an unsupported feature.
 */
package app.databinding.shared;

import android.graphics.PointF;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtil;
import org.webrtc.CameraSession;

import app.logging.CameraLogger;
import app.notification.NotificationEngine;

public class IpCameraController {
	
	private String serverAddress = "";
	private String username = "";
	private String password = "";
	private HandlerThread workerThread = null;
	private Handler workerHandler = null;
	/**
	 * Last absolute zoom level given to applyZoom, starting at 1; it is the baseline from which
	 * the next absolute zoom's step count is computed.
	 */
	public int currentZoom = 1;
	private boolean ptzEnabled = true;
	private boolean presetEnabled = true;


	public IpCameraController() {
		super();
		// The normal-camera entry takes precedence; the IP-camera entry is read only when it is
		// empty, and with neither set the fields stay empty strings.
		String json = NotificationEngine.getInstance().getPreferences().getString("EXTERNAL_NORMAL_CAMERA_INFO", "");
		if(TextUtils.isEmpty(json)) {
			 json = NotificationEngine.getInstance().getPreferences().getString("EXTERNAL_IP_CAMERA_INFO", "");
			if(TextUtils.isEmpty(json)) {
				return;
			}

			try {
				JSONObject config = new JSONObject(json);

				// Missing keys give empty strings, and a JSON parse failure leaves all three
				// fields at their empty defaults.
				this.serverAddress = StringUtil.urlDecode(config.optString("server"));
				this.username = config.optString("username");
				this.password = config.optString("password");
			}catch (JSONException e) {
				e.printStackTrace();
			}
			// Return so the normal-camera parse below does not run on the fallback data.
			return;
		}

		try {
			JSONObject config = new JSONObject(json);
			this.serverAddress = StringUtil.urlDecode(config.optString("server", ""));
			this.username = config.optString("username", "");
			this.password = config.optString("password", "");
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int startPreview(int width, int height, boolean isPortrait)
	{
		return -1;
	}

	/**
	 * Cameras modules to overwrite
	 * 
	 * @param width
	 * @param maxRateRatio
	 * @param isPortrait
	 */
	public int queryFormats(int width, int[] maxRateRatio, boolean isPortrait) {
		return -1;
	}

	/**
	 * Cameras modules to overwrite
	 * 
	 * @param level
	 * @param ratio
	 */
	public int adjustZoom(int level, int ratio) {
		supportsZoom();

		return -1;
	}

	/**
	 * Cameras modules to overwrite: the controller's PTZ protocol has no exposure, flash, focus
	 * mode or stream-size commands, so these answer -1 (unsupported) and the checks false.
	 */
	public boolean isExposureSupported() {
		return false;
	}

	public boolean isFlashlightSupported() {
		return false;
	}

	public boolean isFocusAreaSupported() {
		return false;
	}

	public int setExposure(int value, int mode) {
		return -1;
	}

	public int toggleFlash(boolean on) {
		return -1;
	}

	public int setFocus(boolean auto) {
		return -1;
	}

	public int setManualFocus(boolean manual) {
		return -1;
	}

	public int setVideoSize(int width, int height, boolean isPortrait) {
		return -1;
	}

	public int adjustVideoSize(int type, int level, boolean isPortrait) {
		return -1;
	}

	public int updateResolution(int type, Object size, boolean isPortrait) {
		return -1;
	}

	public int applyIpCameraSize(int level, long sessionId, boolean isPortrait) {
		return -1;
	}

	public int stopCapture(boolean isPortrait) {
		supportsFocus();
		return -1;
	}

	public int prepareDevice(boolean isPortrait) {
		// isConnected in this class returns false, so this yields -1 here.
		if(!isConnected()) {
			return -1;
		}
		return 0;
	}

	public int focusAt(PointF point, int amount, int type, CameraSession.CameraCallback callback, boolean isPortrait) {
		supportsFocus();
		return -1;
	}

	public void gotoPosition(int index) {
		CameraLogger.logExternalCamera("OVIF gotoPosition: " + index);
		// The preset index serves as both the ID and the name of the preset to call.
		String cmd = String.format("{\"Cmd\":\"ReqPresetCtrl\",\"Content\":{\"PresetCmd\":\"Call\",\"PresetID\":%d,\"PresetName\":\"%d\"}}", index, index);

		runOnWorker(new Runnable() {
			@Override
			public void run() {
				sendCommand(IpCameraController.this, cmd);
			}
		});
	}

	public boolean supportsZoom() {
		return false;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean supportsFocus() {
		return true;
	}

	public boolean supportsPtz() {
		return true;
	}

	public void sendPtzMove(String direction, String amount) {
		CameraLogger.logExternalCamera("OVIF Begin ptControl: " + direction + ", " + amount);
		String action;
		int paraH = 0;
		int paraV = 0;

		// Each axis the direction moves on gets parameter 26 and the other axis 0; Reset becomes
		// GotoHome with zeros, and any other string is sent as the command itself with zeros.
		if(direction.equalsIgnoreCase("Left")) {
			action = "Left";
			paraH = 26; paraV = 0;
		} else if(direction.equalsIgnoreCase("Up")) {
			action = "Up";
			paraH = 0; paraV = 26;
		} else if(direction.equalsIgnoreCase("Right")) {
			action = "Right";
			paraH = 26; paraV = 0;
		} else if(direction.equalsIgnoreCase("Down")) {
			action = "Down";
			paraH = 0; paraV = 26;
		} else if(direction.equalsIgnoreCase("LeftUp")) {
			action = "LeftUp";
			paraH = 26; paraV = 26;
		} else if(direction.equalsIgnoreCase("RightUp")) {
			action = "RightUp";
			paraH = 26; paraV = 26;
		} else if(direction.equalsIgnoreCase("LeftDown")) {
			action = "LeftDown";
			paraH = 26; paraV = 26;
		} else if(direction.equalsIgnoreCase("RightDown")) {
			action = "RightDown";
			paraH = 26; paraV = 26;
		} else if(direction.equalsIgnoreCase("Reset")) {
			action = "GotoHome";
			paraH = 0; paraV = 0;
		} else {
			action = direction;
		}
		// Built on the caller's thread; sending happens later on the worker, so this method
		// returns before the camera answers.
		final String cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", action, paraH, paraV);

		runOnWorker(new Runnable() {
			@Override
			public void run() {
				sendCommand(IpCameraController.this, cmd);
			}
		});
	}

	public void ptControl(int action, String direction) {
		dispatchPtControl(action, direction, "");
	}

	public void dispatchPtControl(int action, String direction, String amount)
	{
		CameraLogger.logExternalCamera("OVIF ptControl: " + action + ", " + direction + ", " + amount);

		// Action 0 moves then queues an immediate Stop (except for Reset, which is a single homing
		// command), 1 keeps moving until a later Stop, and any other value only stops.
		if(action == 0) {
			sendPtzMove(direction, amount);
			if(!direction.equalsIgnoreCase("Reset")) {
				stopPtz();
			}
		} else if(action == 1) {
			sendPtzMove(direction, amount);
		} else {
			stopPtz();
		}

	}

	public void setPosition(int index, String tag) {
		CameraLogger.logExternalCamera("OVIF setPosition: " + index + ", " + tag);

		String name;
		// An empty tag falls back to the index as the preset name; a null tag throws here.
		if(tag.isEmpty()) {
			name = String.format("%d", index);
		} else {
			name = tag;
		}
		final String cmd = String.format("{\"Cmd\":\"ReqPresetCtrl\",\"Content\":{\"PresetCmd\":\"Set\",\"PresetID\":%d,\"PresetName\":\"%s\"}}", index, name);
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				sendCommand(IpCameraController.this, cmd);
			}
		});
	}

	public void stopPtz() {
        CameraLogger.logExternalCamera("OVIF Stop Control: ");
        final String cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "Stop", 0, 0);
        runOnWorker(new Runnable() {
			@Override
			public void run() {
				sendCommand(IpCameraController.this, cmd);
			}
		});
	}

	/**
	 * Amount 0 selects the absolute-level branch of applyZoom.
	 */
	public int setZoomLevel(int level) {
		if(!supportsPtz()) {
			return -1;
		}
		applyZoom(level, 0);
		return 0;
	}

	/**
	 * The step is treated as a code by applyZoom: 1 or -1 for one step, 10 or -10 to start a
	 * continuous zoom, 11 or -11 to stop; other values do nothing.
	 */
	public int setZoomDirection(int direction, int step) {
		if(!supportsPtz()) {
			return -1;
		}
		applyZoom(direction, step);
		return 0;
	}

	/**
	 * Both commands go to the same worker queue, so the Stop always follows the ZoomTele.
	 */
	public void zoomInStep() {
		beginZoomIn();
		stopPtz();
	}

	public void zoomOutStep() {
		beginZoomOut();
		stopPtz();
	}

	static void sendCommand(IpCameraController dnc, String cmd)
	{
		dnc.connect(cmd);
	}

	private void beginZoomIn() {
		CameraLogger.logExternalCamera("OVIF BeginZoomIn");
		final String cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "ZoomTele", 0, 0);
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				sendCommand(IpCameraController.this, cmd);
			}
		});
	}

	private void beginZoomOut() {
		CameraLogger.logExternalCamera("OVIF BeginZoomOut");
		final String cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "ZoomWide", 0, 0);
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				sendCommand(IpCameraController.this, cmd);
			}
		});
	}

	private void connect(String command) {
		CameraLogger.logExternalCamera("OVIF connect: " + this.serverAddress + ", " + this.username);

		String url = this.serverAddress;
		// An address without a scheme is assumed to be plain HTTP.
		if(!url.startsWith("http://") && !url.startsWith("https://")) {
			 url = "http://" + this.serverAddress;
		}

		// Credentials travel as Base64 form fields in front of the JSON command.
		String cmd = String.format("%s=%s&%s=%s&%s",
				"ReqUserPwd", Base64.encodeToString(this.password.getBytes(), Base64.NO_WRAP),
				"ReqUserName", Base64.encodeToString(this.username.getBytes(), Base64.NO_WRAP),
				command);

		String result = HttpUtil.postQuery(url, cmd, false);
		// A non-null empty reply triggers one login request and one retry of the command; a null
		// reply is only logged.
		if(result != null && result.isEmpty()) {
			String body = String.format("{\"Cmd\":\"ReqHttpLogin\",\"Content\":{\"UserName\":\"%s\",\"Userpwd\":\"%s\"}}",
					Base64.encodeToString(this.username.getBytes(), Base64.NO_WRAP),
					Base64.encodeToString(this.password.getBytes(), Base64.NO_WRAP)
			);
			HttpUtil.postQuery(url, body, false);
			result = HttpUtil.postQuery(url, cmd, false);
		}

		CameraLogger.logExternalCamera("OVIF exeCmd Result: " + result);
	}

	/**
	 * The thread is created and started at most once, and the handler is then bound to its looper,
	 * so every command runs serially in post order.
	 */
	private void runOnWorker(Runnable command) {
		if(this.workerThread == null) {
			this.workerThread = new HandlerThread("IPCameraController");
		}

		if(!this.workerThread.isAlive()){
			this.workerThread.start();
		}

		if(this.workerHandler == null) {
			this.workerHandler = new Handler(this.workerThread.getLooper());
		}
		this.workerHandler.post(command);
	}

	private void applyZoom(int level, int amount) {
		CameraLogger.logExternalCamera("OVIF zoom = " + level + ", direction = " + amount);
		if(amount == 0) {
			// Each 50 levels of difference is one more zoom command: from 1 to 151, cnt = 150/50 -
			// 1 = 2, so three ZoomTele commands are sent and then Stop.
			String cmd = "";int cnt = 0;
			if(level > this.currentZoom) {
				cnt = (level - this.currentZoom) / 50 - 1;
				cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "ZoomTele", 0, 0);
			} else if(level < this.currentZoom) {
				cnt = (this.currentZoom - level) / 50 - 1;
				cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "ZoomWide", 0, 0);
			} else {
				// When the level is unchanged, 300 sends ZoomTele and any other level sends
				// ZoomWide, each followed by Stop.
				if(this.currentZoom == 300) {
					cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "ZoomTele", 0, 0);
				} else {
					cmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "ZoomWide", 0, 0);
				}
			}

			final String stopCmd = String.format("{\"Cmd\":\"ReqPtzCtrl\",\"Content\":{\"PtzCmd\":\"%s\",\"ParamH\":%d,\"ParamV\":%d}}", "Stop", 0, 0);
			final String command = cmd;
			final int count = cnt;
			runOnWorker(new Runnable() {
				@Override
				public void run() {
					sendCommand(IpCameraController.this, command);

					// For a difference under 50, cnt is -1 or 0, so only the first command and the
					// Stop are sent.
					for(int i=0; i<count; i++) {
						sendCommand(IpCameraController.this, command);
					}

					sendCommand(IpCameraController.this, stopCmd);
				}
			});

			 // Updated immediately on the caller's thread, before the queued commands run, so the
			 // next call measures from this level.
			 this.currentZoom = level;
		} else if(amount == 1) {
			zoomInStep();
		} else if(amount == 10) {
			beginZoomIn();
		} else if(amount == -1) {
			zoomOutStep();
		} else if(amount == -10){
			beginZoomOut();
		} else if(amount == 11 || amount == -11) {
			stopPtz();
		}
	}
}
