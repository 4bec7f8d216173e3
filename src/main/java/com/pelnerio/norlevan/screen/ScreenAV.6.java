package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.databinding.shared.ArDrawManager;
import app.binding.InCallBaseBinding;
import com.google.ar.core.Plane;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.Nodes;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;
import contacts.ContactIds;
import app.util.UiHelper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import logging.DebugLog;
import org.doubango.tinyWRAP.ActionConfig;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglRenderer;
import app.colors.PaintListener;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private Activity activity = this;

	boolean conferenceMode;
	private View overlayView;
	private View overlayView2;
	private float baseScale, scale;
	boolean cameraBusy2 = false;
	boolean recordRequested = false;
	boolean captureRequested = false;
	AtomicBoolean busy = new AtomicBoolean(false);
	private boolean inForeground;
	PopupMenu optionsMenu;
	private int callStateCode = -1;
	Nodes nodes;
	private boolean cameraBusy = false;

	private NgnContact remoteContact;
	private NgnContact localContact;


	private AtomicBoolean connectingFlag = new AtomicBoolean(false);
	private AtomicBoolean stopRequested = new AtomicBoolean(false);
	private long startTime;
	private long callSessionId;
	private Runnable hideControlsTask;
	private boolean hideSmallVideo;
	DataChannelControlManager conferenceController;
	private ConferenceView glassOverlay;
	private boolean cameraPaused;
	private boolean externalCameraFlag = false;
	private VideoViewRenderer localRenderer;
	private VideoViewRenderer fullscreenRenderer;
	private Map activeRenderers;
	private Boolean pendingAudioAction = null;

	private String localUserId;
	private String currentMode = "";
	private boolean callActive;
	private boolean exiting;
	private boolean hideControlsPending = false;
	private boolean autoFocusEnabled;
	private Boolean flashSupported = null;
	private Boolean focusSupported = null;

	Messenger remoteMessenger = null; // tin nhắn gửi về caller
	Messenger serviceMessenger = null; // tin nhắn gửi đến service
	private RemoteGuidanceInformation guidanceInfo;
	private boolean arStarted;
	private ImageView autoFocusButton;
	private ImageView cameraIcon;
	private ImageView cameraButton;


	private ImageView flashButton;
	private List pendingItems = new ArrayList<>();
	private ImageView deleteLocalButton;
	private ImageView chatButton;
	private Map cameraInfoMap = new TreeMap<>();
	private ImageView speakerButton;

	private AvCallSession sipSession;

	private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler;
	Intent pendingIntent;
	private TextView unreadCountText;

	private AvCallSession.CallLogWriter logger;
	private ImageView exposureButton;
	private ButtonMicrophone microphoneButton;
	private Coordinator arCoordinator;
	private ArDrawManager arAnnotations;
	private PlaneDiscoveryController planeDiscovery;
	private PhotoEditorView photoEditorView;
	private PhotoEditorMainMenu photoEditorMenu;
	private boolean photoEditorShown = false;
	private RtspClient rtspClient;
	private BroadcastReceiver broadcastReceiver;
	private InCallBaseBinding arFragment;
	private Measuring measuring;
	private TextView statusText;
	private float maxZoom = 3;
	private PointF lastTouchPoint;

	static void logCall(String msg) {
		writeLog(msg);
	}
	Runnable autoHideTask = new Runnable() {
		@Override
		public void run() {
			if (!isExitingState(ScreenAV.this) && !isEditingPhoto(ScreenAV.this)) {
				hideControls(ScreenAV.this);
			}
		}
	};
	private ServiceConnection recordingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			ScreenCaptureService.logInfo("RecordingHandlerService SAV onServiceDisconnected");
			stopScreenCapture(4);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ScreenCaptureService.logInfo("RecordingHandlerService SAV onServiceConnected");
			serviceMessenger = new Messenger(service);
			remoteMessenger = new Messenger(new RecordingMessageHandler());
			conferenceMode = true;
			if (getSipSession(ScreenAV.this) != null && getSipSession(ScreenAV.this).isConnected()) {
				Bundle data = new Bundle();
				data.putLong("sessionId", getSipSession(ScreenAV.this).getId());
				sendDrawMessage(RecordingHandlerService.MSG_RECONNECT, data);
			}
		}
	};

	static boolean isPhotoEditorShown(ScreenAV av) {
		return av.photoEditorShown;
	}

	static long getCallSessionId(ScreenAV av) {
		return av.callSessionId;
	}

	static boolean prepareConnectionFor(ScreenAV av) {
		return av.prepareConnection();
	}

	static void hideAutoFocusFor(ScreenAV av) {
		av.hideAutoFocus();
	}

	static void updateUnreadCountFor(ScreenAV av) {
		av.updateUnreadCount();
	}

	static ImageView getAutoFocusButton(ScreenAV av) {
		return av.autoFocusButton;
	}

	static PaintListener getPenListener(ScreenAV av) {
		return av.penListener;
	}

	static boolean isLeavingCallFor(ScreenAV av) {
		return av.isLeavingCall();
	}

	static void hideZoomPanelFor(ScreenAV av) {
		av.hideZoomPanel();
	}

	static void startCaptureServiceFor(ScreenAV av) {
		av.startCaptureService();
	}

	static ImageView getChatButton(ScreenAV av) {
		return av.chatButton;
	}

	static PhotoEditorMainMenu getPhotoEditorMenu(ScreenAV av) {
		return av.photoEditorMenu;
	}

	static void hideControls(ScreenAV av) {
		av.fadeOutControls();
	}

	static boolean hangUpCallFor(ScreenAV av) {
		return av.hangUpCall();
	}

	static void showProgressAndSwitchFor(ScreenAV av, boolean mirror) {
		av.showProgressAndSwitch(mirror);
	}

	static ImageView getCameraIcon(ScreenAV av) {
		return av.cameraIcon;
	}

	static PlaneDiscoveryController getPlaneDiscovery(ScreenAV av) {
		return av.planeDiscovery;
	}

	static void bindRendererFor(ScreenAV av, VideoViewRenderer renderer, String key) {
		av.bindRenderer(renderer, key);
	}

	static void hideControlsOverlayFor(ScreenAV av) {
		av.hideControlsOverlay();
	}

	static void startRtspFor(ScreenAV av, int port) {
		av.startRtsp(port);
	}

	static ImageView getExposureButton(ScreenAV av) {
		return av.exposureButton;
	}

	static float getBaseScale(ScreenAV av) {
		return av.baseScale;
	}

	static void bindRemoteOrLocalVideoFor(ScreenAV av, VideoViewRenderer renderer, boolean remote) {
		av.bindRemoteOrLocalVideo(renderer, remote);
	}

	static void hidePhotoEditorMenuFor(ScreenAV av) {
		av.hidePhotoEditorMenu();
	}

	static void startScreenCaptureFor(ScreenAV av) {
		av.startScreenCapture();
	}

	static ImageView getSpeakerButton(ScreenAV av) {
		return av.speakerButton;
	}

	static float getScale(ScreenAV av) {
		return av.scale;
	}

	static void updateFrameScaleFor(ScreenAV av, EglRenderer.SizeVideoDisplay display) {
		av.updateFrameScale(display);
	}

	static boolean isRemoteGuidanceActiveFor(ScreenAV av) {
		return av.isRemoteGuidanceActive();
	}

	static void stopVideoSessionFor(ScreenAV av) {
		av.stopVideoSession();
	}

	private boolean hangUpCall() {
		logDebug2("@@@@@@@@@@@@@@@@@@@@@@@hangUpCall......................... mCallStateCode=" + (callStateCode));
		int stateCode = callStateCode;
		boolean confirmed;
		// Only state codes 704 and 708 count as a confirmed call. Those codes end the session
		// permanently and close the conference screen, and every other state only hangs up the
		// session.
		if (stateCode != 704 && stateCode != 708) {
			confirmed = false;
		} else {
			confirmed = true;
		}
		// The state code is switched to 709 before anything else, so repeated calls read the
		// terminal code and not the earlier one.
		callStateCode = 709;
		connectingFlag.set(true);
		busy.set(false);
		if (hideControlsTask != null) {
			mHandler.removeCallbacks(hideControlsTask);
			hideControlsTask = null;
		}

		logDebug2("SAV hangUpCall id= " + sipSession.getId() + ", " + sipSession.getState().name() + ", " + sipSession.getMediaType().name() + ", broken ? " + sipSession.isBroken());
		// Pending keep-calling, dismiss and auto-hide tasks are cancelled so none of them runs
		// against a session that is being torn down.
		mHandler.removeCallbacks(keepCallingTask);
		mHandler.removeCallbacks(dismissRunnable);
		mHandler.removeCallbacks(autoHideTask);
		sipSession.setReusePeerConnection(false);
		// A broken session is treated like a confirmed one, so the screen closes even when the
		// call never reached 704 or 708.
		if (confirmed || sipSession.isBroken()) {
			sipSession.hangupPermanently();
			getEngine().getSoundService().stopRingTone();
			closeConferenceScreen(903, "Call terminated");
		} else {
			sipSession.hangup();
			sipSession.hangupPermanently();
		}
		return true;
	}

	private void handleLeaveHint() {
		ignoreHandleEventLeaveHint();
		if (cameraBusy2) {
			startHqPhotoCountdown();
		} else {
			closeMainCamera();
		}
	}


	private class RecordingMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ScreenCaptureService.logInfo("SAV handleMessage " + msg.what);
			if (msg.what == RecordingHandlerService.MSG_STOP) {
				stopScreenCapture(2);
			}
		}
	}

	// Returns {min, max, step, stepCount} for a zoom range.
	public static int[] computeZoomSteps(int min, int max) {
		// Splits the zoom span into evenly spaced slider stops. For example, min 0 and max 12
		// gives step 3 over 5 stops. A span under 4 yields step 0, and a negative span yields a
		// negative step.
		int total = max - min;
		int count = 5;
		int step;
		// The first two branches compute the same step and count, so only spans of 40 and above
		// change the stop count.
		if (total < 10) {
			step = total / 4;
		} else if (total < 16) {
			step = total / 4;
		} else if (total < 40) {
			step = total / 6;
			count = 7;
		} else if (total < 100) {
			step = total / 8;
			count = 9;
		} else if (total < 200) {
			// A span of 100 to 199 is scaled down by 5, split, and then scaled back. For example,
			// 0..150 becomes 0..30, which gives step 5 over 7 stops, so the result is step 25 over
			// 7 stops. The count stays the one chosen for the reduced span.
			int[] scaled = computeZoomSteps(min / 5, max / 5);
			// The recursive result holds the divided bounds, so the real min and max are put back.
			// Only the step is multiplied, and the count is left alone.
			scaled[0] = min;
			scaled[1] = max;
			scaled[2] *= 5;
			return scaled;
		} else {
			// Spans of 200 or more always get 21 stops. For example, 0..400 gives step 20.
			step = total / 20;
			count = 21;
		}
		return new int[]{min, max, step, count};
	}

	private void hangUpWithReason(String key, String value) {
		sendHangUp(sipSession, key, value);
	}

	private static void sendHangUp(AvCallSession session, String key, String value) {
		ActionConfig cfg = new ActionConfig();
		cfg.a(key, value);
		// The reason/discard pair does not send a hangup. It marks the session as hung up locally
		// and keeps the peer connection for reuse, while every other pair sends the config to the
		// remote side.
		if ("reason".equals(key) && "discard".equals(value)) {
			session.markSelfHangup();
			session.setReusePeerConnection(true);
		} else {
			session.hangupWithConfig(cfg);
		}
		logDebug2(">>>>>>>>>>>>>> HANGING UP with config: " + key + "-" + value + ", sesssion id = " + session.getId());
	}

	private void showArSearching() {
		if (guidanceInfo.isARCoreReady2Draw()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getArRenderer(ScreenAV.this).setTvARState(false);
					getPlaneDiscovery(ScreenAV.this).show();
				}
			});
			AppLog.info("SAV AR onSurfaceSearching > ");
			guidanceInfo.setARCoreReady2Draw(false);
			conferenceController.sendCommandWithCode("searching");
		}
	}

	private void startArCoreDefault() {
		startArCore(null);
	}


	private void startArCore(final JsonMessage cmd) {
		// The cameraBusy flag is set here and never cleared in this method, so later calls do
		// nothing until something else resets it.
		if (!cameraBusy) {
			cameraBusy = true;
			// The AR path adds scene listeners and the non-AR path removes them. Both paths must
			// stay paired, or the update and touch callbacks would fire after AR stops.
			if (isRemoteGuidanceActive() && guidanceInfo.isARCoreStarted()) {
				guidanceInfo.setARCoreReady2Draw(false);
				planeDiscovery.show();
				sipSession.setTextureView(arFragment.sceneView);
				arFragment.sceneView.getScene().addOnUpdateListener(ScreenAV.this);
				arFragment.sceneView.getScene().addOnPeekTouchListener(ScreenAV.this);
				// Getting the display rotation through WindowManager is deprecated from Android R
				// onward, where the activity's display is used instead. A null display falls back
				// to rotation 0.
				int rotation = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? getWindowManager().getDefaultDisplay().getRotation() : (getDisplay() != null ? getDisplay().getRotation() : 0);
				arFragment.sceneView.setDisplayRotation(rotation);
				// The coordinator and the annotation manager are built once and reused. Measuring
				// and the drawn annotations are reset on every AR start.
				if (arCoordinator == null) {
					arCoordinator = new Coordinator(
							this,
							new Function1() {
								public Unit onTouch(MotionEvent motionEvent) {
									dispatchTouch(ScreenAV.this, motionEvent);
									return null;
								}

								@Override
								public Object invoke(Object arg0) {
									return onTouch((MotionEvent) arg0);
								}
							},
							new Function2() {
								public Unit onNodesChanged(Nodes arg0, Nodes arg1) {
									updateArNodePair(ScreenAV.this, arg0, arg1);
									return null;
								}

								@Override
								public Object invoke(Object arg0, Object arg1) {
									return onNodesChanged((Nodes) arg0, (Nodes) arg1);
								}
							},
							new Function1() {
								public Unit onNodeSelected(Nodes nodes) {
									updateArNodes(ScreenAV.this, nodes);
									return null;
								}

								@Override
								public Object invoke(Object arg0) {
									return onNodeSelected((Nodes) arg0);
								}
							});
					arCoordinator.getSelectionVisualizer().setEnabled(true);
					arAnnotations = new ArDrawManager(activity, arCoordinator, arFragment.sceneView);
				}
				if (measuring == null) {
					measuring = new Measuring();
					measuring.initAndApplyTo(arFragment.sceneView, arCoordinator);
				}
				measuring.setEnabled(false);
				measuring.reset();
				ArDrawManager drawManager = arAnnotations;
				drawManager.clearAll();
				arAnnotations.setLocalUserId(getActiveExpertId());

			} else {
				planeDiscovery.hide();
				sipSession.setTextureView(null);
				arFragment.sceneView.getScene().removeOnUpdateListener(ScreenAV.this);
				arFragment.sceneView.getScene().removeOnPeekTouchListener(ScreenAV.this);
				arFragment.sceneView.setVisibility(View.INVISIBLE);
				arFragment.sceneView.setOnStopping(true);
				arFragment.sceneView.pause();
			}
			if (cameraSwitchHandler == null) {
				cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {

					@Override
					public void onCameraSwitchDone(final boolean arFront, int id) { // end flip camera
						if (getSipSession(ScreenAV.this).isArCoreMode()) {
							conferenceController.sendCommandWithCode(String.valueOf(1));
						}
						setRemoteFocusPending(ScreenAV.this, false);
						AppLog.info("SAV AR onCameraSwitchDone > " + arFront + id);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isGuidanceActive(ScreenAV.this)) {
									if (isVideoActive(ScreenAV.this)) {
										getArRenderer(ScreenAV.this).setMirror(false, arFront);
									}
								} else if (!isRemoteMuted(ScreenAV.this)) {
									VideoViewRenderer renderer = isCameraPausedFor(ScreenAV.this) ? getRemoteRendererOf(ScreenAV.this) : getArRenderer(ScreenAV.this);
									if (renderer != null) {
										renderer.setMirror(arFront, arFront);
									}
								}
							}
						});
					}

					@Override
					public void onCameraSwitchError(int code, String msg) {
						setRemoteFocusPending(ScreenAV.this, false);
						AppLog.info("SAV AR onCameraSwitchError > " + msg);
						// Only error code 98 turns AR off. The remote side is notified and the
						// ARCore setting is disabled only when the command came from a sender
						// other than the frozen one.
						if (code == 98) {
							if (cmd != null && !cmd.getSenderId().equals(getFreezeId5(ScreenAV.this))) {
								conferenceController.sendCommandWithCode(String.valueOf(0));
								getEngine().getConfigurationService().putBoolean("ENABLE_ARCORE", false, true);
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									resetARFor(ScreenAV.this);
								}
							});
						}
					}
				};
			}
			sipSession.switchArMode(cameraSwitchHandler);
		}
	}

	private void updateUnreadCount() {
		if (unreadCountText == null) {
			return;
		}
		int unread;
		if (sipSession != null) {
			// This reads remoteContact whenever a session exists, so remoteContact must be set by
			// then.
			unread = ImHistoryManager.getInstance().getUnreadCount(ContactIds.normalize(remoteContact.getUserId()));
		} else {
			unread = 0;
		}
		if (unread > 0) {
			unreadCountText.setVisibility(View.VISIBLE);
			// Counts above 7 show as "7+" so the badge text stays short.
			if (unread > 7) {
				unreadCountText.setText("7+");
			} else {
				unreadCountText.setText(String.valueOf(unread));
			}
		} else {
			unreadCountText.setVisibility(View.GONE);
		}
	}

	private void startCaptureService() {
		if (this.mProgressDialog != null) {
			this.mProgressDialog.dismiss();
		}
		ScreenCaptureService.logInfo("SAV startCaptureService");
		// Screen-share mode 2 routes only the texture view to the session before capture starts.
		if (getEngine().getConfigurationService().getInt("MISC_SCREENSHARE_MODE", ConfigDefaults.DEFAULT_SCREENSHARE_MODE) == 2) {
			sipSession.setTextureViewOnly(arFragment.textureView);
		}
		sendDrawMessage(RecordingHandlerService.MSG_SHOW_RECORDING, null);

		Intent intent = new Intent(activity, ScreenCaptureService.class);
		intent.putExtra("code", -1);
		intent.putExtra("data", this.pendingIntent);
		activity.startService(intent);
		Intent launch = new Intent("android.intent.action.MAIN");
		launch.addCategory("android.intent.category.HOME");
		// 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. Launching HOME sends the app to the
		// background while the capture service keeps running.
		launch.setFlags(268435456);
		startActivity(launch);
	}

	// Maps a point from the rotated video frame into view coordinates.
	private void adjustPointForRotation(PointF point, int rotation, EglRenderer.SizeVideoDisplay display) {
		float x = point.x;
		float y = point.y;
		// Only 0, 90, 180 and 270 are mapped. Any other rotation leaves the point unchanged. The
		// rotated cases use the renderer's own width and height, so the renderer must already be
		// laid out.
		if (rotation == 0) {
			point.x = display.getmPositionX() + x;
			point.y += (float) display.getmPositionY();
		} else if (rotation == 90) {
			point.x = y;
			point.y = localRenderer.getHeight() - x - display.getmPositionY();
		} else if (rotation == 180) {
			point.x = localRenderer.getWidth() - x;
			point.y = localRenderer.getHeight() - y - display.getmPositionY();
		} else if (rotation == 270) {
			point.x = localRenderer.getWidth() - y;
			point.y = display.getmPositionY() + x;
		}
		DebugLog.log(logger, "SAV @getPositionWithRotate x = " + x + " y = " + y + " rotate = " + rotation);
	}

	private void rotateModelByArrow(int action, float delta) {
		if (nodes != null) {
			// The drag distance adds 1% per unit on top of a base 0.5 step. For example, a delta
			// of 50 gives 1.0, which becomes 7 on tablets and 2.5 elsewhere, with the sign
			// flipped.
			float centerVal = (float) Math.abs(delta / 100);
			Vector3 rotateVal = Vector3.up();
			float val = 0f;
			if (action == 1) {//->
				val = 0.5f + centerVal;
				rotateVal = Vector3.back();
			} else if (action == 2) {//<-
				val = -0.5f - centerVal;
				rotateVal = Vector3.back();
			} else if (action == 3) {//'|'
				val = 0.5f + centerVal;
				rotateVal = Vector3.right();
			} else if (action == 4) { //'.'
				val = -0.5f - centerVal;
				rotateVal = Vector3.right();
			}
			float amount = -val * (isTablet ? 7 : 2.5f);
			AppLog.info("SAV @onTapArrow direction " + action + " val = " + val + " axis = " + rotateVal);
			Quaternion quaternionX = new Quaternion(rotateVal, amount);
			// Multiplying on the right applies the turn in the node's local frame. An action
			// outside 1 to 4 gives an angle of 0 around the up axis.
			Quaternion current = Quaternion.multiply(nodes.getLocalRotation(), quaternionX);
			nodes.setLocalRotation(current);
		}
	}

	private CharSequence[] getLaserMenuItems() {
		CameraBundle info = (CameraBundle) cameraInfoMap.get(getVictimName());
		if (info == null) {
			return null;
		}
		List items = new ArrayList<>();
		if (isExpertEditing() && info.laserSupported) {
			if (info.laserOn) {
				items.add(getString(com.pelnerio.facepro.R.string.menu_laser_off));
			} else {
				items.add(getString(com.pelnerio.facepro.R.string.menu_laser_on));
			}
		}
		// The method returns null when no camera info exists for the current victim, and an empty
		// array when the laser entry does not apply.
		return (CharSequence[]) items.toArray(new CharSequence[items.size()]);
	}

	private void hideControlsOverlay() {
		mHandler.removeCallbacks(autoHideTask);
		// The overlay is hidden only when auto-focus is off or the activity is in
		// picture-in-picture mode.
		if (overlayView2 != null && (!autoFocusEnabled || isPictureInPictureMode())) {
			overlayView2.setVisibility(View.GONE);
		}
	}

	private boolean hasTrackedPlane() {
		if (arFragment.sceneView.getSession() != null) {
			try {
				// A paused camera means no plane is usable, even if some plane still reports
				// tracking. Errors from reading the frame are ignored, and the plane scan runs
				// anyway.
				if (arFragment.sceneView.getArFrame() != null && arFragment.sceneView.getArFrame().getCamera().getTrackingState() == TrackingState.PAUSED) {
					AppLog.info("SAV AR @hasTrackingPlane > Tracking failed reason ? " + arFragment.sceneView.getArFrame().getCamera().getTrackingFailureReason().name());
					return false;
				}
			} catch (Exception e) {
			}
			Iterator iterator = arFragment.sceneView.getSession().getAllTrackables(Plane.class).iterator();
			while (iterator.hasNext()) {
				Plane plane = (Plane) iterator.next();
				if (plane.getTrackingState() == TrackingState.TRACKING) {
					return true;
				}
			}
		}
		return false;
	}

	private void showProgressAndSwitch(boolean mirror) {
		// The progress dialog is created only once. It is not shown while the activity is
		// finishing, to avoid showing a window on a closing activity.
		if (this.mProgressDialog == null) {
			this.mProgressDialog = UiHelper.createProgressDialog(activity, com.pelnerio.facepro.R.string.processing);
			if (!isFinishing()) {
				this.mProgressDialog.show();
			}
		}
		localRenderer.addFrameListener(ScreenAV.this.frameListener, 1.0F, mirror);
	}

	private String findActiveRendererKey() {
		// The key set is copied before iterating. This returns the first key that starts with the
		// local user id, or an empty string when none matches.
		for (String key : new ArrayList<String>(activeRenderers.keySet())) {
			if (key.startsWith(localUserId)) {
				return key;
			}
		}
		return "";
	}

	// Returns {min, max, step, stepCount}; a non-positive step is chosen from the range.
	public static int[] computeZoomRange(int min, int maxZoom, int step, int minZoom) {
		int start;
		// A minimum below the allowed floor is clamped up to minZoom for the step math. The
		// returned array still reports the caller's original min.
		if (min < minZoom) {
			start = minZoom;
		} else {
			start = min;
		}
		int count;
		if (step <= 0) {
			// When no step is given, the stop count is chosen from the max/start ratio: 5 up to
			// 3x, 8 up to 5x, and 10 beyond that. A start of 0 here divides by zero.
			int ratio = maxZoom / start;
			count = 5;
			if (ratio > 3) {
				if (ratio <= 5) {
					count = 8;
				} else {
					count = 10;
				}
			}
			// Only a range wider than 10% above start is split. For example, start 100 and max 400
			// gives a ratio of 4, so 8 stops and step 42.
			if (maxZoom > start * 1.1F) {
				int range = maxZoom - start;
				step = range / (count - 1);
				// Step is capped at 50 and the count is recomputed to cover the range. For
				// example, 100..1000 at 10 stops would need step 100, so it becomes 19 stops of
				// 50.
				if (step > 50) {
					count = range / 50 + 1;
					step = 50;
				}
			} else {
				// A range within 10% of start falls back to step 1, and the count keeps its
				// ratio-based value.
				step = 1;
			}
		} else {
			int value;
			// Walks past maxZoom in whole steps, so the count is the number of stops that fit. For
			// example, start 100, step 30 and max 200 stops at 220, giving count 4 (100, 130, 160,
			// 190).
			for (value = start; value <= maxZoom; value += step) {
			}
			count = (value - start) / step;
		}

		// End is the last reachable stop. It can fall below maxZoom when the range does not divide
		// evenly.
		int end = (count - 1) * step + start;
		if (min < minZoom) {
			// Adds one extra stop for every 10 units the caller's min sat below the floor. This
			// lets the count reach back toward the original min, while the step stays the same.
			count += (minZoom - min) / 10;
		}

		AppLog.debug("SAV Camera zoom info: " + start + ", " + end + ", " + maxZoom + ", " + step + ", " + count);
		return new int[]{min, end, step, count};
	}

	public static int[] computeDefaultZoomRange(int min, int max, int minZoom) {
		return computeZoomRange(min, max, 0, minZoom);
	}
}
