package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.view.ContextThemeWrapper;
import com.google.ar.sceneform.Scene;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.CallOptionAdapter;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import app.binding.DialogInputBinding;
import app.binding.InCallBaseBinding;
import app.binding.InputCountdownCaptureBinding;
import app.ar.ChatUtils;
import app.colors.ColorPickerDialog;
import app.conference.CallObservable;
import app.conference.ConferenceMediaController;
import conference.ExternalCameraManager;
import app.util.UiHelper;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtils2;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener,
		Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	private TextView statusText;
	private ImageView speakerButton;
	private AvCallSession sipSession;
	private RemoteGuidanceInformation guidanceInfo;
	private ButtonMicrophone microphoneButton;
	private VideoViewRenderer fullscreenRenderer;
	private NgnContact remoteContact;
	private View overlayView;
	private NgnContact localContact;
	private ImageView chatButton;
	private ExternalCameraManager cameraSourceManager;
	private Handler uiHandler;
	private InCallBaseBinding sceneBinding;
	// Renderers keyed by stream
	private Map activeRenderers;
	private ConferenceMediaController audioController;
	private BluetoothAdapter bluetoothAdapter;
	private boolean isVideoCall;
	private PointF pinchCenter;
	private PhotoEditorView photoEditorView;
	private ViewGroup annotationContainer;
	private ColorPickerDialog colorPicker;
	private PhotoEditorMainMenu photoEditorMenu;
	private long startTime;
	private ImageView annotateButton;
	private String currentStreamId;
	RemoteGuidanceMenu remoteGuidanceMenu;
	DataChannelControlManager conferenceController;
	private AddTextPopup photoEditorController;
	private boolean accelerometerEnabled;
	private boolean autoFocusEnabled;
	private ConferenceConfiguration.MenuState menuState;
	private String localUserId;
	private boolean arStarted2;
	private AvCallSession.CallLogWriter logger;
	private boolean hangupNow;
	private boolean inForeground;
	private boolean controlStarted;
	private float pinchScale;
	private boolean guidanceEnabled;
	private boolean cameraSwitching;
	private boolean cameraRetrying;
	private ScaleGestureDetector scaleDetector;
	private LayoutInflater inflater;
	private boolean remoteControlOn;
	PopupMenu scenePopupMenu;
	private boolean pipAllowed;
	DialogInputBinding mediaSession;
	private View contentView;
	private boolean externalCameraFlag;
	private View rootView;
	private boolean remoteVideoOn;
	private Timer callTimer;
	private View pipView;
	private VideoViewRenderer remoteRenderer;
	private CanvasView canvasView;
	private VideoViewRenderer localRenderer;
	private String itemCode;
	private ViewType viewType = ViewType.ViewNone;
	private Activity activity = this;
	private AtomicBoolean connectingFlag = new AtomicBoolean(false);
	private AtomicBoolean hangupRequested = new AtomicBoolean(false);
	private boolean isActivityRotated = false;
	private Boolean focusSupported = null;

	// Set once the hang-up countdown has been started
	AtomicBoolean busy = new AtomicBoolean(false);

	private float currentZoom = 1.0f;
	private boolean isZoomLocked2 = false;
	private boolean dragging2 = false;
	private PointF lastTouchPoint2 = new PointF();
	private int audioRouteState2 = -1;
	private boolean pipInScreenShare = getEngine().getConfigurationService().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);
	private int brightnessLevel = 100;
	private boolean bluetoothActive = false;
	private boolean isPhotoEditorShown = false;
	String lastDrawText = "";
	private String pendingAction = "";
	boolean firstOptionFlag = false, secondOptionFlag = false, thirdOptionFlag = false, fourthOptionFlag = false;
	private int retryCount2 = 0;
	private boolean isCallEnding = false;

	private enum ViewType {
		ViewNone,
		ViewTrying,
		ViewInCall,
		ViewTermwait,
		ViewReconnecting
	}

	private void showCallMessage(String itemId, String reason, String errorMessage, String errorStatus, String imageUri, PhotoEditorView.TypeDisplay type) {
		sendFreezeFrame(itemId, reason, errorMessage, errorStatus, imageUri, true, type);
	}

	private void showCallEnded(String reason) {
		ViewType currentView = viewType;

		if (currentView == ViewType.ViewTrying) {
			final View view = contentView;
			view.findViewById(R.id.accept_call).setEnabled(false);
			view.findViewById(R.id.hangup_call).setEnabled(false);
			statusText.setText(StringUtils2.isBlank(reason) ? getString(R.string.string_call_terminated) : reason);
			CallOptionAdapter optionAdapter = (CallOptionAdapter) ((GridView) view.findViewById(R.id.trying_call_options)).getAdapter();
			optionAdapter.disableAllItems();
		} else if (currentView == ViewType.ViewInCall) {

			View viewGroup;

			if (!isVideoCall) {
				viewGroup = rootView;

				chatButton.setEnabled(false);

				speakerButton.setEnabled(false);

				overlayView.setEnabled(false);

			} else {
				viewGroup = pipView;
				ViewGroup videoControls = (ViewGroup) viewGroup.findViewById(R.id.incall_video_control_main);
				if (videoControls != null)
					setCallControlsEnabled(videoControls, false, false);

			}

			viewGroup.findViewById(R.id.hangup_call).setClickable(false);
		}
		CallObservable.getInstance().notifyCallEnded(remoteContact.getUserId());
	}

	private void setRemoteViewsVisibility(int visibility)
	{
		for (String key : new ArrayList<String>(activeRenderers.keySet())) {
			VideoViewRenderer rendererView = (VideoViewRenderer) activeRenderers.get(key);
			rendererView.setVisibility(visibility);
			bindRenderer(visibility == View.VISIBLE ? rendererView : null, key);
		}
	}

	static boolean isMirrorEnabled(ScreenAV av) {
		return av.bluetoothActive;
	}

	static Map getRendererMap(ScreenAV av) {
		return av.activeRenderers;
	}

	static void setZoomPercent(ScreenAV av, int v) {
		av.brightnessLevel = v;
	}

	static void showWarning(ScreenAV av, String v) {
		av.handleStartControl(v);
	}

	static void setMenuVisible(ScreenAV av, boolean v) {
		av.setMicState(v);
	}

	private void createP2pChat() {
		ChatStartingTask startingTask = new ChatStartingTask(this, ChatUtils.withDefaultSuffix(remoteContact.getUserId()));
		startingTask.setListener(new ChatStartingTask.ChatStartingListener() {
			@Override
			public void onChatStarted(String chatGroupId, int status) {
				AppLog.info("SCRAV @createP2pChat " + chatGroupId + ", code = " + status);
			}
		});
		startingTask.startTask();
	}

	private void showFrozenScreen(String reason, String errorStatus, String imageUri){
		sendFreezeFrame(ChatUtils.randomId(), reason, "", errorStatus, imageUri, false,
				PhotoEditorView.TypeDisplay.Freeze);
	}

	private synchronized void loadTryingView(int msgType) {
		AppLog.debug("SAV @loadTryingView stateCode=" + msgType + ", mCurrentView=" + viewType.name());

		// only load the trying view once
		if (viewType == ViewType.ViewNone) {

			setupTryingCallOptions(contentView = inflater.inflate(R.layout.call_trying, null));

			statusText = (TextView) contentView.findViewById(R.id.trying_call_status);

			TextView callerNameView = (TextView) contentView.findViewById(R.id.contact_item_displayname);
			callerNameView.setText(remoteContact.getDisplayName());

			ImageView avatar = (ImageView) contentView.findViewById(R.id.contact_item_avatar);
			UiHelper.setAvatarImage(this, remoteContact, avatar, 128, 128);

			// Set up answer call button listener
			View controlsContainer2 = contentView.findViewById(R.id.accept_call);
			controlsContainer2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ScreenAV.getHangupRequested(ScreenAV.this).get()) return;
					view.setClickable(false);
					ScreenAV.acceptCallFromView(ScreenAV.this);
				}

			});

			if (sipSession.getInviteState() != NgnInviteSession.InviteState.INCOMING) {
				((ViewGroup)controlsContainer2.getParent()).setVisibility(View.GONE);
			}

			// Set up hang up call button listener
			View controlsContainer3 = contentView.findViewById(R.id.hangup_call);
			controlsContainer3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ScreenAV.getHangupRequested(ScreenAV.this).get()) return;
					view.setClickable(false);
					ScreenAV.hangUpCallFromView(ScreenAV.this);
				}

			});

			setCurrentView(contentView, ViewType.ViewTrying);
		}

		// Derive the state code from the invite state: 1 outgoing, 2 remote ringing, 3 incoming
		if (msgType == 0) {
			NgnInviteSession.InviteState callState = sipSession.getInviteState();
			if (callState == NgnInviteSession.InviteState.INCOMING) {
				msgType = 3;
			} else if (callState == NgnInviteSession.InviteState.INPROGRESS || callState == NgnInviteSession.InviteState.NONE) {
				msgType = 1;
			} else if (callState == NgnInviteSession.InviteState.REMOTE_RINGING) {
				msgType = 2;
			}
		}

		AppLog.debug("SAV @loadTryingView final stateCode =" + msgType + ", isCountTimeForHangup = " + busy.get());
		if (msgType == 3) {
			statusText.setText(getString(R.string.call_incoming));
			updateCallIcon(false);
		} else if (msgType == 1) {
			statusText.setText(getString(R.string.call_outgoing));
		} else if (msgType == 2) {
			statusText.setText(getString(R.string.call_ringing));
			return;
		} else if (msgType == 4) {
			statusText.setText(getString(R.string.text_connecting));
			contentView.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			return;
		}

		if (sipSession.isOutgoing()) {
			getEngine().getSoundService().startRingBackTone(NgnMediaType.isVideoType(sipSession.getMediaType()));
			if (!busy.get()) {
				busy.set(true);
				countTimeForHangup();
			}
		} else {
			boolean isAccepted = false;
			final String[] requiredPermissions = checkRequiredPermissions(isVideoCall ? ConferenceConfiguration.VIDEO_CALL_PERMISSIONS : ConferenceConfiguration.AUDIO_CALL_PERMISSIONS);
			if (requiredPermissions != null) {
				getEngine().getSoundService().startRingTone();
				pendingActionCode = isVideoCall ? 1 : 2;
				requestRequiredPermissions(requiredPermissions);
			} else {
				isAccepted = autoAnswerIfEnabled();
				if (!isAccepted) {
					getEngine().getSoundService().startRingTone();
				}
			}
		}
	}

	private boolean isAudioOnly() {
		return !ConferenceConfiguration.isLoggingEnabled;
	}

	static AtomicBoolean getConnectingFlag(ScreenAV av) {
		return av.connectingFlag;
	}

	static int getPendingCount(ScreenAV av) {
		return av.retryCount2;
	}

	static void setCallTimer(ScreenAV av, Timer timer) {
		av.callTimer = timer;
	}

	static void showCallMessageFor(ScreenAV av, String itemId, String reason, String errorMessage, String errorStatus, String imageUri, PhotoEditorView.TypeDisplay type) {
		av.showCallMessage(itemId, reason, errorMessage, errorStatus, imageUri, type);
	}

	static void setButtonsEnabled(ScreenAV av, boolean enable) {
		av.setFlashState(enable);
	}

	private synchronized VideoViewRenderer createRemoteRenderer() {
		VideoViewRenderer renderer = new VideoViewRenderer(activity);
		renderer.setLogCollection(logger);

		renderer.initViews();
		renderer.setP2P(true);
		renderer.setDisplayMode(1);
		renderer.initRenderer(sipSession.getEglBase().getEglBaseContext(), null);
		renderer.setEnableHardwareScaler(false);
		return renderer;
	}

	private void resetCallView() {
		arStarted2 = false;
		// Turn off all draw tools
		turnOffDrawTools();

		if (isDialogShowing()) colorPicker.dismiss();
		if (photoEditorController.isShowingText()) photoEditorController.cancel();


		if (ConferenceConfiguration.isReleaseMode) {
			if (isUserViewer2()) annotateButton.setImageResource(2131231179);
		}

		if (canvasView != null) canvasView.setMirrorCanavs(null);

		localRenderer.setFrameRotationChangedListener(null);
		localRenderer.removeDrawTool();
		localRenderer.setDisplayMode(3);

		if (isCallEnding) {
			fullscreenRenderer.setFrameRotationChangedListener(null);
			fullscreenRenderer.removeDrawTool();
		}

		if (photoEditorMenu.getVisibility() == View.VISIBLE) {
			toggleMainControls();
		}

		if (isActiveExpert() && menuState == ConferenceConfiguration.MenuState.SubMenu &&
			remoteGuidanceMenu.getVisibility() != View.VISIBLE) {
			hideAutoFocus();
		} else if (isInVideoCall() && menuState == ConferenceConfiguration.MenuState.SubMenu &&
		          annotationContainer.getVisibility() != View.VISIBLE){
			hideZoomPanel();
		}

		if (isRecordingActive()) {
			sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
		}
	}

	private void refreshCallState()
	{
		if (startTime > 0L) {
			sipSession.setStartTime(startTime);
		} else {
			startTime = sipSession.getStartTime();
		}

		switch (sipSession.getInviteState()) {
			case NONE:
			case INCOMING:
			case INPROGRESS:
			case REMOTE_RINGING:
				loadTryingView(0);
			break;

			case INCALL:
				loadInCallView();
				break;

			default: {
				handleTerminated(false);
				showCallEnded(null);
			}
			break;
		}
	}

	private void showScenePopupMenu(View anchor) {
		if (!sipSession.isArSession()) {
			return;
		}
		if (scenePopupMenu == null) {
			scenePopupMenu = new PopupMenu(this, anchor);
			scenePopupMenu.inflate(R.menu.menu_scene);
			scenePopupMenu.getMenu().findItem(R.id.menu_item_plane_renderer)
					.setChecked(sceneBinding.arSceneView.getPlaneRenderer().isEnabled());
			scenePopupMenu.getMenu().findItem(R.id.menu_item_reticle)
					.setChecked(sceneBinding.arSceneView.getReticle().isEnabled());
			scenePopupMenu.getMenu().findItem(R.id.menu_item_point_cloud)
					.setChecked(sceneBinding.arSceneView.getPointCloud().isEnabled());
			scenePopupMenu.getMenu().findItem(R.id.menu_item_arrow_index)
					.setChecked(getEngine().getConfigurationService().getBoolean("ENABLE_AR_ARROW_INDEX", false));
			MenuItem oldWayItem = scenePopupMenu.getMenu().findItem(R.id.menu_use_oldway_to_render_ar_frame);
			oldWayItem.setVisible(false);
			oldWayItem.setChecked(!sceneBinding.arSceneView.isUsingBackgroundRender());
			scenePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemId = item.getItemId();
					if (itemId == R.id.menu_item_plane_renderer) {
						ScreenAV.getSceneBinding(ScreenAV.this).arSceneView.getPlaneRenderer().toggle();
						boolean enabled = ScreenAV.getSceneBinding(ScreenAV.this).arSceneView.getPlaneRenderer().isEnabled();
						item.setChecked(enabled);
						ScreenAV.this.getEngine().getConfigurationService().putBoolean("ENABLE_AR_PLANE_RENDERER", enabled, true);
					} else if (itemId == R.id.menu_item_reticle) {
						ScreenAV.getSceneBinding(ScreenAV.this).arSceneView.getReticle().toggle();
						boolean enabled = ScreenAV.getSceneBinding(ScreenAV.this).arSceneView.getReticle().isEnabled();
						item.setChecked(enabled);
						ScreenAV.this.getEngine().getConfigurationService().putBoolean("ENABLE_AR_RETICLE_RENDERER", enabled, true);
					} else if (itemId == R.id.menu_item_point_cloud) {
						ScreenAV.getSceneBinding(ScreenAV.this).arSceneView.getPointCloud().toggle();
						boolean enabled = ScreenAV.getSceneBinding(ScreenAV.this).arSceneView.getPointCloud().isEnabled();
						item.setChecked(enabled);
						ScreenAV.this.getEngine().getConfigurationService().putBoolean("ENABLE_AR_POINT_CLOUD_RENDERER", enabled, true);
					} else if (itemId == R.id.menu_item_arrow_index) {
						boolean enabled = !ScreenAV.this.getEngine().getConfigurationService().getBoolean("ENABLE_AR_ARROW_INDEX", false);
						item.setChecked(enabled);
						ScreenAV.this.getEngine().getConfigurationService().putBoolean("ENABLE_AR_ARROW_INDEX", enabled, true);
						if (ScreenAV.getArDrawManager(ScreenAV.this) != null) {
							ScreenAV.getArDrawManager(ScreenAV.this).refresh();
						}
					}
					return false;
				}
			});
		}
		scenePopupMenu.show();
	}

	static boolean isVideoShared(ScreenAV av) {
		return av.isCallEnding;
	}

	static VideoViewRenderer getLocalRendererOf(ScreenAV av) {
		return av.fullscreenRenderer;
	}

	static void setRemoteLabel(ScreenAV av, String v) {
		av.itemCode = v;
	}

	static void showFrozenFor(ScreenAV av, String v1, String v2, String v3) {
		av.showFrozenScreen(v1, v2, v3);
	}

	static void setSpeakerState(ScreenAV av, int v) {
		av.setBrightness(v);
	}

	private synchronized void addRemoteRenderer(String contactKey)
	{
		VideoViewRenderer existing = (VideoViewRenderer) activeRenderers.get(contactKey);
		if (existing != null)
			return;
		existing = createRemoteRenderer();
		existing.setVideoViewTouchListener(drawTouchListener);
		synchronized (activeRenderers) {
			activeRenderers.put(contactKey, existing);
		}
	}

	private void resetARView() {

		guidanceInfo.stopARCore();

		if (isInVideoCall() && !isHqPhotoCapturing() && sipSession.isArSession()) {
			hideArOverlay();
		}
		localRenderer.setVisilityARState(false);

		localRenderer.setFrameRotationChangedListener(null);
		localRenderer.removeDrawTool();
		localRenderer.setDisplayMode(3);

		arStarted2 = false;
		// Turn off all draw tools

		turnOffDrawTools();

		if (ConferenceConfiguration.isReleaseMode) {
			if (isUserViewer2()) annotateButton.setImageResource(2131231179);
		}

		if (photoEditorMenu.getVisibility() == View.VISIBLE) {
			toggleMainControls();
		}

		if (isActiveExpert() && menuState == ConferenceConfiguration.MenuState.SubMenu &&
		          remoteGuidanceMenu.getVisibility() != View.VISIBLE) {
			hideAutoFocus();
		} else if (isInVideoCall() && menuState == ConferenceConfiguration.MenuState.SubMenu &&
		          annotationContainer.getVisibility() != View.VISIBLE){
			hideZoomPanel();
		}

	}

	public static void startConference(Activity activity, PTTConference conference){

	}

	private void openCustomModelDialog() {
		DialogInputBinding binding = mediaSession;
		if (binding == null) {
			mediaSession = DialogInputBinding.inflate(LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppThemeMaterialComponents)));
			mediaSession.layout.setHint(R.string.model_link_custom_hint);
		} else {
			View bindingView = binding.getRoot();
			ViewParent parent = bindingView.getParent();
			if (parent != null && parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(bindingView);
		}

		mediaSession.value.setText(lastDrawText);
		openDialog(R.string.custom_3d_model, mediaSession.getRoot(), R.string.string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = ScreenAV.this.mediaSession.value.getText().toString().trim();
				if (!TextUtils.isEmpty(s) && (s.endsWith("glb") || s.endsWith("gltf"))) {
					ScreenAV.this.lastDrawText = s;
				} else {
					// Only glb / gltf model links are supported
					ScreenAV av = ScreenAV.this;
					av.showToast(av.getString(R.string.warning_model_do_not_support), 0);
				}
			}
		}, R.string.string_cancel, null);
	}

	static boolean isAutoFocusEnabled(ScreenAV av) {
		return av.autoFocusEnabled;
	}

	static VideoViewRenderer getRemoteRenderer(ScreenAV av) {
		return av.remoteRenderer;
	}

	static void setPendingCount(ScreenAV av, int count) {
		av.retryCount2 = count;
	}

	static void resetCallViewFor(ScreenAV av) {
		av.resetCallView();
	}

	static void setVideoStateFor(ScreenAV av, boolean v) {
		av.setVideoState(v);
	}

	private boolean canDrawOverlays() {
		if (!Settings.canDrawOverlays(this)) {
			return false;
		}
		return true;
	}

	private void stopRemoteGuidance() {
		guidanceEnabled = false;
		turnOffDrawTools();
		restoreDefaultLayout();
		stopGuidanceSession();
		if (activeRenderers.containsKey(getGuidanceStreamKey())) {
			removeGuidanceStream();
		}
		if (activeRenderers.containsKey(getShareStreamKey())) {
			removeShareStream();
		}
		if (isPhotoEditorActive()) {
			resetCallView();
		}
		if (photoEditorView.isFrozen()) {
			sendFreezeCommand("");
		}
		((View) annotateButton.getParent()).setVisibility(View.GONE);
		if (isCallEnding) {
			showSharedVideo(false, false, "");
		}
		restoreCallControls();
		if (!pipAllowed) {
			setRemoteViewsVisibility(View.VISIBLE);
		}
		refreshVideoLayout();
		if (cameraSourceManager.isExternalCamera()) {
			if (cameraSourceManager.isIpCamera()) {
				ipCameraController.updateResolution(2, sipSession.getVideoSize(), false);
			} else if (!cameraSourceManager.hasFixedResolution()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Raise the USB camera back to HD when it runs below it
						if (ScreenAV.getUsbCameraHelper(ScreenAV.this).getPreviewWidth() < CameraUtils.VideoGraphicSize.HD.width) {
							ScreenAV.setPendingCount(ScreenAV.this, 0);
							ScreenAV.getUsbCameraHelper(ScreenAV.this).updateResolution(2, ScreenAV.getSipSession(ScreenAV.this).getVideoSize(), false);
						}
					}
				});
			}
		} else {
			sipSession.updateVideoResolution(2, false);
		}
		if (!isActivityRotated) {
			restoreAudioRoute(audioRouteState2);
		}
		if (isRecordingActive()) {
			sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
		}
		cameraSourceManager.refreshState(false, true);
	}

	private boolean isAnnotationAvailable() {
		return isInVideoCall() || !isScreenSharing() && ConferenceConfiguration.isLoggingEnabled;
	}

	static boolean isAccelerometerEnabled(ScreenAV av) {
		return av.accelerometerEnabled;
	}

	static String getCurrentStreamId(ScreenAV av) {
		return av.currentStreamId;
	}

	static void setFullscreenRenderer(ScreenAV av, VideoViewRenderer renderer) {
		av.fullscreenRenderer = renderer;
	}

	static void resetARViewFor(ScreenAV av) {
		av.resetARView();
	}

	static void setSharingStateFor(ScreenAV av, boolean v) {
		av.setSharingState(v);
	}

	private static void setViewEnabled(View view, boolean en) {
		view.setClickable(en);
		view.setAlpha(en ? 1.0f : 0.4f);
	}

	private void sendFreezeCommand(String freezeId) {
		Bundle bundle = new Bundle();
		bundle.putString("freezeid", freezeId);
		photoEditorView.performAction(7, bundle);
	}

	private void handleDrawTouch(MotionEvent event) {
		String link;
		if (photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Link) {
			// A link tool needs a model link first
			if (TextUtils.isEmpty(lastDrawText)) {
				openCustomModelDialog();
				return;
			}
			link = lastDrawText;
		} else {
			link = "";
		}
		applyDrawTool(event, photoEditorMenu.getToolType(), localUserId, link, colorPicker.getSelectedColor());
	}

	private void showCaptureDialog() {
		InputCountdownCaptureBinding dialogBinding = InputCountdownCaptureBinding.inflate(getLayoutInflater());
		dialogBinding.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel capture action in remote
				ScreenAV.this.conferenceController.sendCommand("cancel_capture_photo");
				ScreenAV.this.mScreenDialog.dismiss();
			}
		});

		dialogBinding.btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String countdownTime = dialogBinding.edtCountDown.getText().toString();
				if (!TextUtils.isEmpty(countdownTime)) {
					ScreenAV.this.conferenceController.sendCommand("countdown_capture_photo", countdownTime);
				}
			}
		});

		openDialog(R.string.capture_photo, dialogBinding.getRoot(), 0, null, 0, null);
	}
}
