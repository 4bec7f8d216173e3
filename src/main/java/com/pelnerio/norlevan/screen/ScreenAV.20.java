package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.databinding.DataBindingUtil;

import ar.ArSessionProvider;
import binding.BottomSheetMenuBinding;
import app.binding.CallAudioBinding;
import binding.CallVideoRemoteGuidanceBinding;
import app.colors.ColorPickerDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import debug.CallLogHelper;
import extras.CallExtension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.ar.core.common.helpers.LineDrawingTouchHelper;
import app.settings.UserAccount;
import app.util.AppFlags;
import app.util.UiHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
		implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	// Controls
	private TextView durationText;
	private TextView statusText;
	private TextView unseenMessageText;
	private AvCallSession callSession;
	private RemoteGuidanceInformation guidanceInfo;
	private NgnContact remoteContact;
	private RtspClient rtspClient;
	private Measuring measuring;
	private NgnContact guidanceContact;
	private PlaneDiscoveryController planeDiscoveryController;
	private PhonecallReceiver phonecallReceiver;
	private CallExtension callExtension;
	private CallAudioBinding audioBinding;
	private CallVideoRemoteGuidanceBinding videoBinding;
	private BottomSheetMenuBinding bottomSheetBinding;
	// Remote stream ids offered as camera targets
	private Map remoteStreams;
	private BottomSheetBehavior bottomSheetBehavior;
	private boolean isHeld;
	private PopupWindow popupWindow;
	private BluetoothHeadset bluetoothHeadset;
	private PointF touchPoint;
	private PhotoEditorView photoEditorView;
	private ViewGroup toolsPanel;
	private ColorPickerDialog colorPicker;
	private PhotoEditorMainMenu photoEditorMenu;
	private long callStartTime;
	private ImageView focusButton;
	private ImageView annotateButton;
	private AddressCallback addressCallback;
	RemoteGuidanceMenu remoteGuidanceMenu;
	private ImageView showLocalPreviewButton;
	private Toast toast;
	private ImageView deleteLocalRendererButton;
	private AddTextPopup textPopup;
	private float lastTouchX;
	private boolean isMuted;
	private float lastTouchY;
	private String localUserId;
	private boolean arAnnotationStarted;
	private AvCallSession.CallLogWriter callLogWriter;
	private boolean isFrontCamera;
	private boolean isSpeakerOn;
	private float eglScale;
	private boolean pendingOrientation;
	private RelativeLayout rootLayout;
	private boolean localVideoHidden;
	private View titleView;
	private boolean showLocalPreviewEnabled;
	private View audioView;
	// Video containers
	private View videoView;
	private View overlayView;
	private boolean loggingEnabled;
	private View callControlView;
	private VideoViewRenderer localRenderer;
	private CanvasView canvasView;
	private VideoViewRenderer remoteRenderer;
	private String currentTargetId;
	private ViewType currentViewType = ViewType.ViewNone;
	private Activity activity = this;
	private AtomicBoolean hangupRequested = new AtomicBoolean(false);
	private boolean activityRotated = false;
	// 1 = portrait, 2 = landscape
	private int screenOrientation = 1;
	private boolean firstLaunch = true;
	private Boolean arSupported = null;
	private boolean controlStarted = false;
	private int lastRotation = -1;
	private boolean menuExpanded = false;
	private float zoomLevel = 1.0F;
	private float maxZoomLevel = 3.0F;
	private boolean rendererReleased = false;
	private int lastZoomValue = -1;
	private int videoQuality = 100;
	boolean serviceBound = false;
	boolean serviceStarted = false;
	Messenger serviceMessenger = null;

	private enum ViewType {
		ViewNone,
		ViewTrying,
		ViewInCall,
		ViewTermwait,
		ViewReconnecting
	}

	private void loadInCallAudioView() {
		callControlView = (audioView = (audioBinding = CallAudioBinding.inflate(getLayoutInflater())).getRoot())
				.findViewById(com.pelnerio.facepro.R.id.incall_audio_control);
		durationText = (TextView) audioView.findViewById(com.pelnerio.facepro.R.id.incall_duration);
		unseenMessageText = (TextView) audioView.findViewById(com.pelnerio.facepro.R.id.incall_tv_unseen_message);
		((TextView) audioView.findViewById(com.pelnerio.facepro.R.id.contact_item_displayname)).setText(remoteContact.getDisplayName());
		ImageView avatarView = (ImageView) audioView.findViewById(com.pelnerio.facepro.R.id.contact_item_avatar);
		UiHelper.loadAvatar(this, remoteContact, avatarView, 128, 128);
		(bottomSheetBehavior = BottomSheetBehavior.from((bottomSheetBinding = audioBinding.bottomSheetLayout).bottomSheet)).setState(5);
		initCallControls();
		setCurrentView(audioView, ViewType.ViewInCall);
		initControls();
	}

	private void setUiLocalFocusMode(boolean focused) {
		int code;
		// The expert's guidance menu takes priority over the plain video call focus button; code
		// 1, 2 or 0 in the log tells which path ran, 0 meaning no UI changed.
		if (isActiveExpert()) {
			remoteGuidanceMenu.setFocusMode(focused);
			code = 1;
		} else if (isInVideoCall()) {
			focusButton.setSelected(focused);
			code = 2;
		} else {
			code = 0;
		}
		Log.e("dc_camera", "SAV @setUILocalFocusMode > " + focused + ", worker ? " + isWorker() + ", code = " + code);
	}

	static int getLastZoomValue(ScreenAV av) {
		return av.lastZoomValue;
	}

	static PhotoEditorView getPhotoEditorView(ScreenAV av) {
		return av.photoEditorView;
	}

	static void setActivityRotated(ScreenAV av, boolean rotated) {
		av.activityRotated = rotated;
	}

	static void dispatchGuidanceIntent(ScreenAV av, Intent intent) {
		av.handleGuidanceIntent(intent);
	}

	static void callSelectTargetCamera(ScreenAV av, String userId, String streamId) {
		av.selectTargetCamera(userId, streamId);
	}

	private void chooseTargetCamera() {
		// With known remote streams the user picks a target from a dialog; otherwise the remote
		// user is chosen directly without asking.
		if (remoteStreams.size() > 0) {
			List list = new ArrayList<>();
			list.add(localUserId);
			list.add(remoteContact.getUserId());
			list.addAll(remoteStreams.keySet());
			if (isRemoteGuidanceActive()) {
				// The stream already used for remote guidance is left out so it cannot be picked
				// as a second target.
				list.remove(guidanceInfo.getmStreamId());
			}
			// The dialog callback reads this array by the clicked index, so its order must match
			// the list order: local user, remote user, then streams in insertion order.
			String[] targets = (String[]) list.toArray(new String[list.size()]);
			openDialog(com.pelnerio.facepro.R.string.str_chosse_target_camera, targets,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String target = targets[which];
					// Stream ids have the form "<userId>_<suffix>"
					int indexOf = target.indexOf("_");
					// With no underscore the whole target is taken as the user id, so plain user
					// ids (the local and remote user added first) map to themselves; "abc_2"
					// yields user "abc".
					String userId = indexOf == -1 ? target.substring(0) : target.substring(0, indexOf);
					ScreenAV.notifyRemoteSession(ScreenAV.this, userId, target);
				}
			}, "");
		} else {
			String userId = remoteContact.getUserId();
			// When guidance already uses the remote user's stream, the camera request falls back
			// to the local user.
			if (isRemoteGuidanceActive() && guidanceInfo.getmStreamId().equals(userId)) {
				userId = localUserId;
			}
			requestTargetCamera(userId, userId);
		}
	}

	private void handleStartArAnnotate() {
		handleStartArAnnotate(null);
	}

	private void loadInCallVideoView() {
		logDebug("@loadInCallVideoView... isDeviceNoCamera ? " + callSession.isDeviceNoCamera());
		// A LinkedHashMap keeps streams in arrival order, which fixes their order in the target
		// dialog.
		remoteStreams = new LinkedHashMap<>();
		LayoutInflater inflater = LayoutInflater.from(this);
		boolean landscape = false;
		(videoBinding = (CallVideoRemoteGuidanceBinding) DataBindingUtil.inflate(inflater, com.pelnerio.facepro.R.layout.call_video_remote_guidance,
				null, false)).setBottomOffset(-30);
		videoBinding.setTheme(UserAccount.getInstance().isSkiMode() ? "ski" : "");
		videoBinding.setUserId(localUserId);
		videoBinding.setSkiMode(UserAccount.getInstance().isSkiMode());
		// The AR scene renderer settings are only applied on API 24 and above; older devices keep
		// the view defaults.
		if (Build.VERSION.SDK_INT >= 24) {
			videoBinding.arSceneView.getPlaneRenderer().setEnabled(getEngine().getPreferences().getBoolean("ENABLE_AR_PLANE_RENDERER", false));
			videoBinding.arSceneView.getReticle().setEnabled(getEngine().getPreferences().getBoolean("ENABLE_AR_RETICLE_RENDERER", false));
			videoBinding.arSceneView.getPointCloud().setEnabled(getEngine().getPreferences().getBoolean("ENABLE_AR_POINT_CLOUD_RENDERER", false));
			videoBinding.arSceneView.setUsingBackgroundRender(getEngine().getPreferences().getBoolean("USE_CAMERASTREAM_TO_RENDER_AR_FRAME", AppFlags.useCameraStreamRender));
		}
		(bottomSheetBehavior = BottomSheetBehavior.from((bottomSheetBinding = videoBinding.bottomSheetLayout).bottomSheet)).setState(5);
		View discoveryView = LayoutInflater.from(this)
				.inflate(com.pelnerio.facepro.R.layout.sceneform_plane_discovery_layout, null);
		planeDiscoveryController = new PlaneDiscoveryController(discoveryView);
		((ViewGroup) (videoView = videoBinding.videoContainer)).addView(discoveryView, new RelativeLayout.LayoutParams(-1, -1));
		planeDiscoveryController.hide();
		callControlView = videoView.findViewById(com.pelnerio.facepro.R.id.incall_video_control);
		durationText = (TextView) videoView.findViewById(com.pelnerio.facepro.R.id.incall_duration);
		unseenMessageText = (TextView) videoView.findViewById(com.pelnerio.facepro.R.id.incall_tv_unseen_message);
		(showLocalPreviewButton = (ImageView) videoView.findViewById(com.pelnerio.facepro.R.id.showLocalPreview)).setOnClickListener(showLocalPreviewClickListener);
		(deleteLocalRendererButton = (ImageView) videoView.findViewById(com.pelnerio.facepro.R.id.delete_local_renderer))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the local preview and its delete button and shows the button that brings
				// the preview back.
				ScreenAV.refreshLayoutState(ScreenAV.this);
				ScreenAV.getLocalRendererOf(ScreenAV.this).setVisibility(8);
				ScreenAV.getDeleteLocalButton(ScreenAV.this).setVisibility(8);
				ScreenAV.getShowLocalPreviewButton(ScreenAV.this).setVisibility(0);
			}
		});
		initCallControls(videoView);
		initControls();
		EglBase base = callSession.getEglBase();
		VideoViewRenderer renderer = localRenderer = (VideoViewRenderer) videoView.findViewById(com.pelnerio.facepro.R.id.local_renderer);
		// Without an EGL base the renderers are not initialised and will not draw video.
		if (base != null) {
			renderer.init(base.getEglBaseContext(), null);
		}
		localRenderer.setAvatarPercentViewSize(0.6F);
		localRenderer.setP2P(true);
		localRenderer.setLandscape(screenOrientation == 2);
		localRenderer.setAutoResizeRenderer(true);
		localRenderer.setVisibilityDisplayName(8);
		localRenderer.setSmallView(true);
		localRenderer.setZOrderMediaOverlay(true);
		localRenderer.setEnableHardwareScaler(true);
		// Renderers get the call log writer only when logging is enabled, otherwise null.
		localRenderer.setLogCollection(loggingEnabled ? callLogWriter : null);
		localRenderer.setVideoViewTouchListener(localTouchListener);
		// A local preview hidden before this view was built stays hidden; the button to show it
		// again appears only if that option is enabled.
		if (localVideoHidden) {
			localRenderer.setVisibility(8);
			if (showLocalPreviewEnabled) {
				showLocalPreviewButton.setVisibility(0);
			}
		}
		(remoteRenderer = (VideoViewRenderer) videoView.findViewById(com.pelnerio.facepro.R.id.remote_renderer))
				.setVisibilityDisplayName(8);
		remoteRenderer.setVisibility(0);
		remoteRenderer.setP2P(true);
		remoteRenderer.setSmallView(false);
		remoteRenderer.setLogCollection(loggingEnabled ? callLogWriter : null);
		// Each remote frame refreshes the stored display size, so layout follows changes in the
		// remote video resolution.
		remoteRenderer.addFrameListener(new EglRenderer.FrameListener() {
			@Override
			public void onFrame(Bitmap bitmap, boolean captured) {
				EglRenderer.SizeVideoDisplay videoSizeDisplay = ScreenAV.getRemoteRendererOf(ScreenAV.this).getVideoSizeDisplay();
				ScreenAV.updateDisplaySize(ScreenAV.this, videoSizeDisplay);
			}

			@Override
			public void onCaptureTimeOut() {}
		}, 1.0F, false);
		if (base != null) {
			remoteRenderer.init(base.getEglBaseContext(), null);
		}
		remoteRenderer.setEnableHardwareScaler(false);
		remoteRenderer.setVideoViewTouchListener(remoteTouchListener);
		videoView.invalidate();
		setCurrentView(videoBinding.getRoot(), ViewType.ViewInCall);
		updateRendererLayout();
		refreshCallUi();
		// An orientation change that arrived before the video view existed is applied now that the
		// view is built.
		if (pendingOrientation && videoView != null) {
			updateLandscapeLayout(screenOrientation);
		}
		// Landscape is true only when screenOrientation is 2; the local flag is always false here.
		remoteRenderer.setLandscape(screenOrientation == 2 ? true : landscape);
	}

	private void setUiLocalZoom(int zoom) {
		int code;
		// The zoom is reflected only in the expert's guidance menu; in a plain video call nothing
		// is updated and code 2 is only logged.
		if (isActiveExpert()) {
			remoteGuidanceMenu.setZoom(zoom);
			code = 1;
		} else {
			code = isInVideoCall() ? 2 : 0;
		}
		Log.e("dc_camera", "SAV @setUILocalZoom > " + zoom + ", worker ? " + isWorker() + ", code = " + code);
	}

	static float getEglScale(ScreenAV av) {
		return av.eglScale;
	}

	static String getTargetId(ScreenAV av) {
		return av.currentTargetId;
	}

	static void setLastRotation(ScreenAV av, int rotation) {
		av.lastRotation = rotation;
	}

	static void dispatchSessionIntent(ScreenAV av, Intent intent) {
		av.handleSessionIntent(intent);
	}

	static void callApplyCameraCommand(ScreenAV av, int command) {
		av.applyCameraCommand(command);
	}

	private void dismissPopup() {
		PopupWindow window = popupWindow;
		// Dismissing only a showing window avoids acting on a null or already closed popup.
		if (window != null && window.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private void handleStartArAnnotate(JsonMessage message) {
		arAnnotationStarted = true;
		guidanceInfo.startARCore();
		// Only the worker announces the AR start, and not while a high quality photo is being
		// captured or an AR session already runs, so the start is not sent twice.
		if (isWorker() && !isHqPhotoCapturing() && !callSession.isArSessionActive()) {
			notifyArStart(message);
		}
		prepareAnnotationTools();
		photoEditorMenu.setOnDrawToolChangedListener(drawToolChangedListener);
		photoEditorMenu.setOnClickListener(photoEditorMenuClickListener);
		photoEditorMenu.setWorkerMode(isWorker());
		colorPicker.loadSettings();
		photoEditorMenu.setColorAndSize(colorPicker.getColor(), (int) colorPicker.getStrokeWidth());
		photoEditorMenu.setSelectColorListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Guards against showing the same color picker dialog twice when tapped
				// repeatedly.
				if (!ScreenAV.getCallController(ScreenAV.this).isAdded()) {
					ScreenAV.getCallController(ScreenAV.this).show(ScreenAV.this.getSupportFragmentManager(), ColorPickerDialog.TAG);
				}
			}
		});
		colorPicker.setPaintListener(paintListener);
		colorPicker.setEditable(false);
		textPopup.setCallback(textPopupCallback);
		textPopup.attach();
		remoteRenderer.setVisilityARState(true);
		remoteRenderer.setDisplayMode(2);
		int color = colorPicker.getColor();
		remoteRenderer.getLineTouch().setColor(color);
		remoteRenderer.getLineTouch().setDrawingType(LineDrawingTouchHelper.DrawingType.FreeLine);
		if (canvasView == null) {
			// The canvas is created once and reused for later annotation sessions.
			canvasView = new CanvasView(activity);
		}
		canvasView.reset();
		canvasView.setScreenshareAnnotation(false);
		// The annotation start is tagged with the guidance contact when this side is the active
		// expert, otherwise with the remote contact.
		canvasView.setUserIdStarted((isActiveExpert() ? guidanceContact : remoteContact).getUserId());
		// Zoom and EGL scale are reset to 1 so new annotation strokes line up with the unscaled
		// frame.
		zoomLevel = 1.0F;
		eglScale = 1.0F;
		remoteRenderer.setEglScale(1.0F);
		// The canvas must be reset and tagged above before it is attached to the AR session.
		remoteRenderer.attachArCanvas(ArSessionProvider.getInstance(), canvasView, arTouchListener, loggingEnabled);
		remoteRenderer.setActivityRotate(activityRotated);
		remoteRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
			@Override
			public void onRotationChanged(boolean rotated, int rotation, boolean mirrored, float scaleX, float scaleY) {
				// The rotation callback may arrive off the UI thread, so the view update is posted
				// to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						CallLogHelper.write(ScreenAV.getSessionListener(ScreenAV.this), "SAV @handleStartARAnotate phone view #1");
						// By the time the posted task runs, annotation may have ended or the
						// renderer gone, so both are checked again.
						if (ScreenAV.this.isArAnnotating() && ScreenAV.getRemoteRendererOf(ScreenAV.this) != null) {
							ScreenAV.getRemoteRendererOf(ScreenAV.this)
									.updateRotation(ScreenAV.isFixedOrientation(ScreenAV.this) ? 0 : ScreenAV.getCurrentOrientation(ScreenAV.this), mirrored, scaleX, scaleY);
							// The activity rotation is only applied when rotation is not locked.
							if (!ScreenAV.isRotationLocked(ScreenAV.this)) {
								ScreenAV av = ScreenAV.this;
								ScreenAV.applyRotation(av, ScreenAV.getCurrentOrientation(av));
							}
						}
					}
				});
			}
		});
		((View) annotateButton.getParent()).setVisibility(0);
		if (ConferenceConfiguration.useAlternateIcons) {
			annotateButton.setImageResource(2131231178);
		}
		// The guidance menu and tools panel are hidden so the photo editor menu is the only tool
		// strip visible during annotation.
		if (remoteGuidanceMenu.getVisibility() == 0) {
			hideRemoteGuidanceMenu();
		}
		if (toolsPanel.getVisibility() == 0) {
			hideToolsPanel();
		}
		if (photoEditorMenu.getVisibility() != 0) {
			showPhotoEditorMenu();
		}
		updateAnnotateButtons();
		refreshCallUi();
	}
}
