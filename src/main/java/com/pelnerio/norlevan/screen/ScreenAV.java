package com.pelnerio.norlevan.screen;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ar.ChatUtils;
import app.binding.AudioRouteBinding;
import app.binding.CallAudioBinding;
import app.binding.DialogInputBinding;
import app.binding.InCallBaseBinding;
import app.binding.InputCountdownCaptureBinding;
import app.colors.ColorPickerDialog;
import app.colors.PaintListener;
import app.conference.CallObservable;
import app.conference.CallSessionHandler;
import app.conference.ConferenceCallMaker;
import app.conference.ConferenceMediaController;
import app.databinding.shared.ArDrawManager;
import app.databinding.shared.IpCameraController;
import app.discovery.DiscoveryDefaults;
import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.AndroidUtils;
import app.util.AppFlags;
import app.util.AppLogger;
import app.util.BitmapUtils;
import app.util.MediaFileHelper;
import app.util.NetworkUtils;
import app.util.UiHelper;
import app.binding.BottomSheetMenuBinding;
import app.binding.CallVideoRemoteGuidanceBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.MaterialProperties;
import com.google.ar.sceneform.utilities.ExtensionsKt;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.DrawingNode;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.Nodes;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.norlevan.rtsp.RtspClient;
import com.norlevan.rtsp.codec.VideoDecodeThread;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.model.UserIdentityCardInfo;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu.ToolType;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.push.PushServiceManager;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.CallOptionAdapter;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import com.pelnerio.norlevan.service.ConferenceHelperService;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.zenravo.ZenraVo;
import app.conference.CallProximitySensor;
import debug.DebugLog;
import drawing.DrawMessage;
import editor.PhotoEditorInfo;
import app.notification.NotificationEngine;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.vecmath.Vector2f;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import attachments.LocationPayload;
import attachments.ThumbnailInfo;
import org.doubango.tinyWRAP.ActionConfig;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.ParticipantPermissions;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession.CallLogWriter;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.norlevan.ngn.utils.DateTimeUtils;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraSession;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.ar.core.common.helpers.LineDrawingTouchHelper;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import permissions.PermissionUtils;
import app.engine.SessionManager;
import streams.StreamRegistry;
import static app.discovery.DiscoveryDefaults.DEFAULT_CONFIG;

// In-call screen: photo editor, drawing and text listeners, the bluetooth SCO checker,
// the captured frame callback and the call-control click handler.
/**
 * Call screen that owns the video layout, the drawing tools and the audio output picker; other
 * classes reach its private state through the static accessors below.
 */
/**
 * In-call audio/video screen. It handles the call controls, a draggable local preview, camera
 * switching, AR annotations and remote-guidance stream changes. The static one-line accessors let
 * the anonymous inner classes reach private state through an explicit instance.
 */

/**
 * In-call audio/video screen. It observes call state, receives AR scene updates and touches, and
 * handles checkbox and click events for the in-call controls.
 */
@SuppressLint({"InflateParams"})
public class ScreenAV extends BaseScreen implements
		Observer,
		Scene.OnUpdateListener,
		Scene.OnPeekTouchListener,
		CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	/** The intent extra that tells who ended a meeting (self, end_request, ...). */
	static final String MEETING_END_REASON = "meeting_end_reason";
	private ConferenceConfiguration.MenuState menuState;

    private LayoutInflater inflater; // layout inflater
	
	private Coordinator arCoordinator;

    /**
     * Stays ViewNone until a call view is shown. The attach handler checks for ViewInCall before
     * it changes any streams.
     */
    /**
     * Tracks which call view is shown. showPopupText only shows its toast while this is
     * ViewInCall.
     */
    // track the current view
    private ViewType viewType = ViewType.ViewNone; // current view type
	boolean stopped = false;
	private boolean hasBluetooth;
	boolean arStarted;

	private Path drawPath;
	private Measuring measuring;
	private boolean cameraPaused;
	private boolean audioOnly;

	// Set once the hang-up countdown has been started
	AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set on connect and cleared on disconnect. The polling loop and the attach duplicate check
     * depend on it.
     */
    boolean externalCameraConnected = false; // external camera connected
	boolean callActive = false;
	private CanvasView canvasView;
	private View controlsOverlay;
	
	private RelativeLayout rootLayout;
	private View rootView;
	
	private VideoViewRenderer fullscreenRenderer;
	private VideoViewRenderer localRenderer;
	private VideoViewRenderer remoteRenderer;
	private Drawable activeIcon;
	private Drawable inactiveIcon;
	private GestureDetector gestureDetector;
	private PointF startTouchPoint;
	private long startTime;
	float focusY;
	float frameScale;
	private ImageView cameraIcon;
	private PlaneDiscoveryController planeDiscovery;
	
	private Handler uiHandler;

	DataChannelControlManager conferenceController;

	SurfaceTextureHelper surfaceHelper;

	private int externalCameraRetryCount = 0;
    int retryCount = 0;
	Messenger messenger = null;

	// This runnable retries the call and attaches the state of the new session. A positive sid
	// that maps to no session is treated as an error and throws.
	Runnable dismissRunnable = () -> {
		long newSid = new ConferenceCallMaker(this).retryCallNotAcceptable(getSipSession(this));
		AppLog.log("SAV runnableMakeCallForReconnection new sid = " + newSid);
		if (newSid > 0) {
			// Lookup and state update happen while holding the current SIP session's lock.
			synchronized (getSipSession(this)) {
				AvCallSession session = null;
				session = AvCallSession.findSessionById(newSid);
				if (session != null) {
					updateSessionState(this, session, false);
				} else {
					throw new IllegalStateException("runnableMakeCallForReconnection but not found session sid = " + newSid);
				}
			}
		}
	};

	private AtomicBoolean drawingActive = new AtomicBoolean(false);
	private int activeDrawIndex = -1;

	private View.OnTouchListener canvasTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Only tagged VideoViewRenderer views are handled. The tag becomes the current label
			// before any detector sees the event.
			if (v.getTag() != null && v instanceof VideoViewRenderer) {
				String label = v.getTag().toString();
				setCurrentLabel(ScreenAV.this, label);
			} else {
				return false;
			}

			// The scale detector runs before the gesture detector on every event, so pinch state
			// is current when gestures are evaluated.
			getScaleDetector(ScreenAV.this).onTouchEvent(event);
			getGestureDetector(ScreenAV.this).onTouchEvent(event);
			return forwardTouch(ScreenAV.this, event);
		}
	};

	private Timer hideTimer = null;
	private boolean isScreenShareActive = false;
	private boolean isSmallAreaShown = false;
    private float minZoom = 1.0F;
    private float maxZoom = 3.0F;
	private float currentZoom = 1.0f;
	private boolean isZoomLocked = false;

	private boolean dragging = false;
	private PointF lastDragPoint = new PointF();

	String arStartUser = "";

	private View.OnTouchListener drawTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getTag() != null && v instanceof VideoViewRenderer) {
				String label = v.getTag().toString();
				setCurrentLabel(ScreenAV.this, label);
			} else {
				return false;
			}

			// With drawing pending, touches draw. Otherwise only gestures are detected, and the
			// event is still consumed.
			if (isPendingFlag(ScreenAV.this)) {
				return handleDrawingTouch(ScreenAV.this, v, event);
			} else {
				getGestureDetector(ScreenAV.this).onTouchEvent(event);
			}
			return true;
		}
	};

	private View.OnTouchListener videoTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (v.getTag() != null && v instanceof VideoViewRenderer) {
				String label = v.getTag().toString();
				setCurrentLabel(ScreenAV.this, label);
			} else {
				return false;
			}

			getScaleDetector(ScreenAV.this).onTouchEvent(event);
			getGestureDetector(ScreenAV.this).onTouchEvent(event);
			return forwardTouch(ScreenAV.this, event);
		}
	};

	private View.OnTouchListener strokeTouchListener = new View.OnTouchListener() {

		private float prevX;

		private float prevY;

		private float curX;

		private float curY;

		private Path currentPath;

		private boolean drawn = false;

		private EglRenderer.SizeVideoDisplay videoSize;

		private List<PointF> touchPoints = new ArrayList<>();

		private Rect drawingRect = new Rect();

		private int[] locationOnScreen = new int[2];

		// The rect from getDrawingRect is in view-local coordinates. It is offset by the view's
		// screen position so it can be compared with raw screen coordinates.
		private boolean isPointInView(View view, int x, int y) {
			Rect outRect = drawingRect;
			int[] loc = locationOnScreen;

			// Get view's bounding rect
			view.getDrawingRect(outRect);
			view.getLocationOnScreen(loc);

			// Adjust rect to screen coordinates
			outRect.offset(loc[0], loc[1]);

			// Check if touch point is inside view bounds
			return outRect.contains(x, y);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Drawing is handled only when the move selector is off and drawing is pending or AR
			// is running. Otherwise the event is left for other listeners.
			if (!getMainMenu(ScreenAV.this).isUsingMoveSelector()
					&& (isPendingFlag(ScreenAV.this)
					|| getRemoteGuidanceInfo(ScreenAV.this).isARStarted()
					|| getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted())) {
				// ARCore drawing applies only when ARCore can start, is running, and video is not
				// active. Other cases use the 2D canvas path below.
				if (canStartArCore(ScreenAV.this)
						&& !isVideoActive(ScreenAV.this)
						&& getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()){
					// Touches are consumed but ignored until ARCore can accept drawing, so they do
					// not fall through to the canvas.
					if (!getRemoteGuidanceInfo(ScreenAV.this).isARCoreReady2Draw())
					{
						return true;
					}

					PhotoEditorMainMenu.ToolType toolType = getMainMenu(ScreenAV.this).getToolType();
					if (toolType == PhotoEditorMainMenu.ToolType.SolidPen
							|| toolType == PhotoEditorMainMenu.ToolType.HighlighterPen
							|| toolType == PhotoEditorMainMenu.ToolType.Line
							|| toolType == PhotoEditorMainMenu.ToolType.Oval
							|| toolType == PhotoEditorMainMenu.ToolType.Rectangle) {
						getArRenderer(ScreenAV.this).getLineTouch().onTouch(v, event);

						if (!getArRenderer(ScreenAV.this).getLineTouch().isTouchDown()) {
							updateDisplaySize(ScreenAV.this, getArRenderer(ScreenAV.this).getVideoSizeDisplay());

							// Get the position, convert position and use it at the same time.
							getCaptureList(ScreenAV.this).addAll(getArRenderer(ScreenAV.this).getLineTouch().getMotionEventList());
							// The AR line-touch helper has already taken the event. Its points are
							// only collected and sent once it reports that no touch is down, that
							// is, after the finger lifts.
							Log.e("ar_core", "motionEventList = " + getCaptureList(ScreenAV.this).size() + "\n\n");

							String data = "";
							// Builds the same "x,y>x,y" list as emitStroke, but uses the AR
							// helper's coordinates unscaled.
							for (int i = 0; i < getCaptureList(ScreenAV.this).size(); i++) {
								PointF point = (PointF) getCaptureList(ScreenAV.this).get(i);
								data += point.x + "," + point.y;
								if (i < getCaptureList(ScreenAV.this).size() - 1) data += ">";
							}
							getCaptureList(ScreenAV.this).clear();

							// If the gesture produced no points, nothing is sent, but the event is
							// still consumed.
							if (TextUtils.isEmpty(data)){
								Log.e("ar_core", "draw data ar_core empty\n\n");
								return true;
							}

							EglRenderer.SizeVideoDisplay videoSize = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
							Log.e("ar_core", "motionEventList = "
									+ videoSize.getmWidth() + " "
									+ videoSize.getmHeight() + " "
									+ videoSize.getRotatedmWidth(getCurrentOrientation(ScreenAV.this)) + " "
									+ videoSize.getRotatedmHeight(getCurrentOrientation(ScreenAV.this)) + " ");

							String size = String.valueOf(videoSize.getRotatedmWidth(getCurrentOrientation(ScreenAV.this)))
									+ "," + videoSize.getRotatedmHeight(getCurrentOrientation(ScreenAV.this));

							int selectedColor = getColorPicker(ScreenAV.this).getSelectedColor();
							String drawAction = "draw>line";
							if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.Oval) {
								drawAction = "draw>ellipse";
							} else if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.Rectangle) {
								drawAction = "draw>rectangle";
							} else if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.HighlighterPen) {
								// The highlighter is sent with the user's RGB but a fixed alpha of
								// 99 out of 255, about 39% opacity.
								selectedColor = Color.argb(99, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
							}

							DrawMessage drawMessage = new DrawMessage(drawAction, "", size);
							drawMessage.points = data;
							// The color goes out as hex digits of the full int. Any alpha byte is
							// kept, so the highlighter's alpha of 99 (0x63) yields "63rrggbb"
							// rather than six digits.
							drawMessage.color = String.format("%06x", selectedColor);
							conferenceController.sendSimpleDataCommand(drawMessage);
						}
					} else if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.InsertText
								|| getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.SolidArrow) {
						setCurrentLabel(ScreenAV.this, getArRenderer(ScreenAV.this).getTag().toString());
						getGestureDetector(ScreenAV.this).onTouchEvent(event);
					}
					return true;
				} else {
					// When the session asks to ignore touches, events go to the scene's touch view
					// instead of being drawn.
					if (getSipSession(ScreenAV.this).ignoreTouch() && !getMainMenu(ScreenAV.this).isUsingMoveSelector()){
						getSceneBinding(ScreenAV.this).arSceneView.dispatchTouchEvent(event);
						return true;
					}

					PhotoEditorMainMenu.ToolType toolType = getMainMenu(ScreenAV.this).getToolType();

					// Any open call menu is closed as soon as drawing starts.
					if (isMenuShowing(ScreenAV.this)) {
						getColorPicker(ScreenAV.this).dismiss();
					}

					// While the arrow tool's finger is outside the view, each coordinate is
					// clamped to the range 0 to the canvas size. This keeps the arrow head inside
					// the drawable area.
					if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow
							&& !isPointInView(v, (int) event.getRawX(), (int) event.getRawY())) {
						if (event.getX() < 0) {
							prevX = curX;
							curX = 0;
						} else if (event.getX() > getArRenderer(ScreenAV.this).getWidthCanvas()) {
							prevX = curX;
							curX = getArRenderer(ScreenAV.this).getWidthCanvas();
						} else {
							prevX = curX;
							curX = event.getX();
						}
						if (event.getY() < 0) {
							prevY = curY;
							curY = 0;
						} else if (event.getY() > getArRenderer(ScreenAV.this).getHeightCanvas()) {
							prevY = curY;
							curY = getArRenderer(ScreenAV.this).getHeightCanvas();
						} else {
							prevY = curY;
							curY = event.getY();
						}
					} else {
						prevX = curX;
						prevY = curY;
						curX = event.getX();
						curY = event.getY();
					}

					videoSize = getArRenderer(ScreenAV.this).getVideoSizeDisplay();

					// Until the renderer reports a video size, touches are swallowed. This is
					// because scaling and sending both need that size.
					if (videoSize == null) {
						return true;
					}

					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							getArRenderer(ScreenAV.this).setToolType(toolType);
							refreshLayoutState(ScreenAV.this);
							// Tick and cross tools do nothing on down and place themselves on up
							// or cancel.
							if (!getMainMenu(ScreenAV.this).isCheckMarkTool()) {
								touchPoints.clear();
								drawn = false;
								if (getMainMenu(ScreenAV.this).isPenTool()) {
									touchPoints.clear();
									currentPath = new Path();
									ScreenAV.this.canvasView.startPath(currentPath, curX, curY);
									updateArStatus(ScreenAV.this);
									touchPoints.add(new PointF(curX, curY));
								} else {
									// Non-pen tools, such as text, store the touch point and open
									// the editor popup with an empty input in the selected color.
									setTouchX(ScreenAV.this, curX);
									setTouchY(ScreenAV.this, curY);

									getAddTextPopup(ScreenAV.this).showAtView(getVideoContainer(ScreenAV.this));
									getAddTextPopup(ScreenAV.this).setInputTextColor(getColorPicker(ScreenAV.this).getSelectedColor());
									getAddTextPopup(ScreenAV.this).setInputText("");
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (!getMainMenu(ScreenAV.this).isCheckMarkTool() && getMainMenu(ScreenAV.this).isPenTool() && (curX != prevX || curY != prevY)) {
								if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow
										|| toolType == PhotoEditorMainMenu.ToolType.Line
										|| toolType == PhotoEditorMainMenu.ToolType.Rectangle
										|| toolType == PhotoEditorMainMenu.ToolType.RectangleFill
										|| toolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent
										|| toolType == PhotoEditorMainMenu.ToolType.Oval
										|| toolType == PhotoEditorMainMenu.ToolType.OvalFill
										|| toolType == PhotoEditorMainMenu.ToolType.OvalTranslucent) {
									// Straight-line shapes and arrows are always drawn from the
									// first touch point to the current one, not from the previous
									// sample. This relies on ACTION_DOWN having stored that first
									// point.
									prevX = touchPoints.get(0).x;
									prevY = touchPoints.get(0).y;
								}
								drawn = getArRenderer(ScreenAV.this).drawPathWithin(currentPath, curX, curY, prevX, prevY);
								// Only freehand tools keep every sample. Shapes keep just the
								// anchor point here, and emitStroke appends the end point.
								if (toolType == PhotoEditorMainMenu.ToolType.SolidPen || toolType == PhotoEditorMainMenu.ToolType.Eraser || toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
									touchPoints.add(new PointF(curX, curY));
								}
								int selectedColor = getColorPicker(ScreenAV.this).getSelectedColor();
								float strokeWidth = getColorPicker(ScreenAV.this).getStrokeWidth();
								if (toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
									// This converts the fixed on-screen highlighter width into
									// frame units. For example, a frame width of 1280, a view
									// width of 640 and a scale factor of 1 give 1280 / 640 = 2, so
									// the stroke is 20 / 2 = 10.
									float scaleValueX = videoSize.getmFrameWidth() / (videoSize.getmWidth() / getScaleFactor(ScreenAV.this));
									strokeWidth = 20 / scaleValueX;
								} else if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
									// Same conversion as the highlighter, but for a fixed arrow
									// width of 5.
									float scaleValueX = videoSize.getmFrameWidth() / (videoSize.getmWidth() / getScaleFactor(ScreenAV.this));
									strokeWidth = 5 / scaleValueX;
								}
								getArRenderer(ScreenAV.this).drawPath(currentPath, selectedColor, strokeWidth);
							}
							break;
						// On up or cancel, a stroke with nothing drawn is just committed locally.
						// A drawn stroke is finished, scaled and sent.
						case MotionEvent.ACTION_UP:
							if (getMainMenu(ScreenAV.this).isCheckMarkTool()) {
								emitStroke(curX, curY);
							} else {
								refreshMenuState(ScreenAV.this);
								if (!drawn) {
									ScreenAV.this.canvasView.resetDrawPending();
								} else {
									emitStroke(curX, curY);
								}
							}
							break;
						case MotionEvent.ACTION_CANCEL:
							if (getMainMenu(ScreenAV.this).isCheckMarkTool()) {
								// Cancel finishes at the previous position, since the current
								// sample may not be a deliberate end point.
								emitStroke(prevX, prevY);
							} else {
								refreshMenuState(ScreenAV.this);
								if (!drawn) {
									ScreenAV.this.canvasView.resetDrawPending();
								} else {
									emitStroke(prevX, prevY);
								}
							}
							break;
					}

					// Invalidating only when something was drawn avoids redrawing on taps that
					// produced no path.
					if (drawn) {
						getArRenderer(ScreenAV.this).invalidate();
					}

					refreshVideoState(ScreenAV.this);
					return true;
				}
			}

			// Touches not handled as drawing clear the collected points, so a later stroke does
			// not inherit stale ones.
			touchPoints.clear();
			return false;
		}

		private void emitStroke(float x, float y) {
			touchPoints.add(new PointF(x, y));
			getCaptureList(ScreenAV.this).addAll(touchPoints);

			updateDisplaySize(ScreenAV.this, videoSize);

			PhotoEditorMainMenu.ToolType toolType = getMainMenu(ScreenAV.this).getToolType();
			PointF p1 = touchPoints.get(0);

			String units = "";
			String top = "";
			if (getMainMenu(ScreenAV.this).isCheckMarkTool()) {
				// Tick and cross send only their position, scaled into frame coordinates.
				top = (frameScale * x) + "," + (focusY * y);
			} else if (getMainMenu(ScreenAV.this).isShapeTool()) {
				// Shape tools read two points: the anchor added on ACTION_DOWN and the end point
				// that emitStroke adds before this line. The top-left corner is the smaller x and
				// smaller y of the two. Width and height are the absolute differences, scaled by
				// frameScale and focusY.
				PointF p2 = touchPoints.get(1);
				float x0 = p1.x > p2.x ? p2.x : p1.x;
				float y0 = p1.y > p2.y ? p2.y : p1.y;
				float x1 = frameScale * x0;
				float y1 = focusY * y0;
				float width = Math.abs(p1.x - p2.x) * frameScale;
				float height = Math.abs(p1.y - p2.y) * focusY;
				top = x1 + "," + y1;
				units = width + "," + height;
			}

			String data = "";
			for (int i = 0; i < getCaptureList(ScreenAV.this).size(); i++) {
				PointF point = (PointF) getCaptureList(ScreenAV.this).get(i);
				// Points are sent as "x,y>x,y>..." with each coordinate scaled into frame space.
				// No separator follows the last point.
				data += (frameScale * point.x) + "," + (focusY * point.y);
				if (i < getCaptureList(ScreenAV.this).size() - 1) data += ">";
			}
			int selectedColor = getColorPicker(ScreenAV.this).getSelectedColor();

			float strokeWidth = getColorPicker(ScreenAV.this).getStrokeWidth();
			String lineWidth = String.valueOf(strokeWidth * frameScale);

			String style = "";
			if (toolType == PhotoEditorMainMenu.ToolType.SolidPen) {
				style = "solid";
			} else if (toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
				strokeWidth = 20 / frameScale;
				selectedColor = Color.argb(99, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
				lineWidth = "20.0";
				style = "highlighter";
			} else if (toolType == PhotoEditorMainMenu.ToolType.Eraser) {
				style = "erase";
			} else if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
				strokeWidth = 5 / frameScale;
				lineWidth = "5.0";
			}

			String action = "draw>line";
			if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
				action = "draw>arrow";
			} else if (toolType == PhotoEditorMainMenu.ToolType.Rectangle) {
				action = "draw>rectangle";
			} else if (toolType == PhotoEditorMainMenu.ToolType.RectangleFill) {
				action = "draw>rectangle";
				style = "fill";
			} else if (toolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent) {
				action = "draw>rectangle";
				style = "translucent";
			} else if (toolType == PhotoEditorMainMenu.ToolType.Oval) {
				action = "draw>ellipse";
			} else if (toolType == PhotoEditorMainMenu.ToolType.OvalFill) {
				action = "draw>ellipse";
				style = "fill";
			} else if (toolType == PhotoEditorMainMenu.ToolType.OvalTranslucent) {
				action = "draw>ellipse";
				style = "translucent";
			} else if (toolType == PhotoEditorMainMenu.ToolType.Tick) {
				action = "tick";
				lineWidth = "";
			} else if (toolType == PhotoEditorMainMenu.ToolType.Cross) {
				action = "cross";
				lineWidth = "";
			}

			// The same hex format is used as in the ARCore path.
			String color = String.format("%06x", selectedColor);
			int drawIndex = getArRenderer(ScreenAV.this).getDrawIndex();
			String driverId = getArRenderer(ScreenAV.this).getDrawStep(drawIndex);
			Log.e("datachannel", "canvasTouchListener @handleUpTouch"
							+ " x = " + x
							+ " y = " + y
							+ " strokeWidth = " + strokeWidth
							+ " scaleXValue = " + frameScale
							+ " scaleYValue = " + focusY);
			if (getMainMenu(ScreenAV.this).isCheckMarkTool()) {
				getArRenderer(ScreenAV.this).drawTool(drawIndex, x * frameScale, y * focusY, toolType, getLocalUserId(ScreenAV.this), driverId, videoSize.getmWidth(), videoSize.getmHeight());
			} else if (getMainMenu(ScreenAV.this).isNotDrawPathTool()) {
				getArRenderer(ScreenAV.this).drawShape(drawIndex, x, y, p1.x, p1.y, selectedColor, strokeWidth, true, getLocalUserId(ScreenAV.this), driverId, videoSize.getmWidth(), videoSize.getmHeight());
			} else {
				getArRenderer(ScreenAV.this).drawPathItem(drawIndex, currentPath, null, x, y, selectedColor, strokeWidth, true, !getMainMenu(ScreenAV.this).isShapeTool() && toolType != PhotoEditorMainMenu.ToolType.SolidArrow, getLocalUserId(ScreenAV.this), driverId, videoSize.getmWidth(), videoSize.getmHeight());
			}
			// Drawing with a null path clears the in-progress preview once the stroke has been
			// handed to the renderer.
			getArRenderer(ScreenAV.this).drawPath(null, selectedColor, strokeWidth);
			getCaptureList(ScreenAV.this).clear();

			// reset
			currentPath = null;
			drawn = false;

			// With drawing pending, the stroke goes to this user's id via sendCommandX. Otherwise
			// it is sent only when remote video is enabled, along with the frame size. The reply
			// is then applied as MCU state.
			if (isPendingFlag(ScreenAV.this)) {
				conferenceController.sendCommandX(getUserProfile(ScreenAV.this).getUserId(), driverId, new DrawMessage(action, style, data, lineWidth, color, ""));
			} else if (isRemoteVideoEnabled()) {
				String size = videoSize.getmFrameWidth() + "," + videoSize.getmFrameHeight();
				JsonMessage reply = conferenceController.sendAndReturnCommand(driverId, new DrawMessage(action, style, data, lineWidth, color, top, units, size));
				forwardMcuState(ScreenAV.this, reply, true);
			}
		}
	};
    private View cameraContainer;

    private TextView statusText;
    private TextView titleText;

    boolean externalCameraOpened = false;
    private boolean cameraSwitching;
    private boolean bluetoothActive = false;
    float frameScaleX;
    boolean externalCameraProcessing = false;
    boolean externalCameraRequested = false;
    boolean ipCameraAvailable = false;
    boolean ipCameraOpened = false;
    private TimerTask refreshTask;
    private View reconnectingView;

    private View overlayView;
    private boolean usbCameraConnected;
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tool clicks are ignored unless a pending flag is set or AR or ARCore has started.
            if (!isPendingFlag(ScreenAV.this) && !getRemoteGuidanceInfo(ScreenAV.this).isARStarted() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                return;
            }
            refreshLayoutState(ScreenAV.this);
            int id = v.getId();
            if (id == R.id.vSetting) {
                showSettings(ScreenAV.this, v);
            } else if (id == R.id.ivReload) {
                // Reload and add only act on the measuring tool; with other tools these buttons do
                // nothing.
                if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.Measuring) {
                    getMeasuring(ScreenAV.this).reset();
                }
            } else if (id == R.id.ivAdd) {
                if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.Measuring) {
                    getMeasuring(ScreenAV.this).addPoint();
                }
            } else {
                // The last flag is true only when ARCore is not running.
                applyDisplayState(ScreenAV.this, id, true, !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted());
            }
        }
    };
	boolean cameraBusy = false;
    private ImageView autoFocusButton;
    private ImageView flashIcon;
    private ImageView externalCameraButton;
    private ImageView deleteLocalButton;
    private ButtonMicrophone microphoneButton;
    private boolean isPhotoEditorShown = false;
    private View.OnClickListener callControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Once a hangup has been requested every control is ignored, so no action races with
            // call teardown.
            if (getHangupRequested(ScreenAV.this).get()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.hangup_call) {
                hangUpCallFromView(ScreenAV.this);
            } else if (id == R.id.incall_control_speaker) {
                // With more than one audio route a bottom sheet lets the user pick one and the
                // controls are disabled until then; with a single route the speaker is just
                // toggled.
                if (getAudioController(ScreenAV.this).hasMultipleAudioRoutes()) {
                    setControlsEnabled(ScreenAV.this, false);
                    // 3 is BottomSheetBehavior.STATE_EXPANDED.
                    getBottomSheetBehavior(ScreenAV.this).setState(3);
                } else {
                    getAudioController(ScreenAV.this).toggleSpeaker();
                    v.setSelected(getAudioController(ScreenAV.this).isSpeakerOn());
                }
            } else if (id == R.id.bg_incall_control_microphone) {
                getAudioController(ScreenAV.this).toggleMicrophone();
                getButtonMicrophone(ScreenAV.this).setMicrophoneOnAndSelectedParent(getAudioController(ScreenAV.this).isMicrophoneOn());
                // The new microphone state is sent to the conference so other participants see it.
                conferenceController.sendMicrophoneState("", getAudioController(ScreenAV.this).isMicrophoneOn());
            } else if (id == R.id.incall_external_camera) {
                List<UsbDevice> cameras = getUsbCameraHelper(ScreenAV.this).S();

                // An open IP camera is closed first; the USB camera list is not consulted in that
                // case.
                if (ipCameraOpened) {
                    setPendingViewState(ScreenAV.this, -1);
                    if (isSharingLocal(ScreenAV.this))
                        applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isVideoOn(), getAudioController(ScreenAV.this).isMicrophoneOn(),
                                false, false, true, false, false);
                    else hideArViews(ScreenAV.this);
                } else if (ScreenAV.this.externalCameraOpened) {
                    // Requests are dropped while a previous open or close is still in progress, so
                    // toggles cannot overlap.
                    if (!ScreenAV.this.externalCameraProcessing) {
                        setPendingViewState(ScreenAV.this, 1);
                        ScreenAV.this.externalCameraRequested = !ScreenAV.this.externalCameraOpened;
                        toggleExternalCamera(ScreenAV.this, !ScreenAV.this.externalCameraOpened, 1);
                    }
                } else {
                    // The chooser dialog is skipped when there is at most one USB camera and no IP
                    // camera, or when there is only the IP camera and no USB camera.
                    if (cameras.size() <= 1 && (!ScreenAV.this.ipCameraAvailable || cameras.size() <= 0)) {
                        if (ScreenAV.this.ipCameraAvailable) {
                            if (isSharingLocal(ScreenAV.this))
                                applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isVideoOn(), getAudioController(ScreenAV.this).isMicrophoneOn(),
                                        false, false, true, true, true);
                            else if (!isCameraSwitchable(ScreenAV.this))
                                startRtspFor(ScreenAV.this, 3);
                            else hideArViews(ScreenAV.this);
                        } else {
                            if (!ScreenAV.this.externalCameraProcessing) {
                                ScreenAV.this.externalCameraRequested = !ScreenAV.this.externalCameraOpened;
                                toggleExternalCamera(ScreenAV.this, !ScreenAV.this.externalCameraOpened, 1);
                            } else {
                                logMessage("Can not open/close external camera now because externalCameraProcessing!");
                            }
                        }
                    } else {
                        // Dialog entries list the USB cameras in order, then the IP camera last
                        // when available; e.g. two USB cameras plus IP camera give three entries,
                        // with index 2 being the IP camera.
                        String[] externalCameras = new String[cameras.size() + (ScreenAV.this.ipCameraAvailable ? 1 : 0)];
                        for (int i = 0; i < cameras.size(); i++) {
                            externalCameras[i] = UVCCameraHelper.I(cameras.get(i));
                        }
                        if (ScreenAV.this.ipCameraAvailable) {
                            externalCameras[cameras.size()] = getString(R.string.ip_camera);
                        }
                        ScreenAV.this.openDialog(R.string.external_camera_type, externalCameras, -1, 0, null, 0, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An index below the USB camera count selects that USB camera; the
                                // index equal to the count is the IP camera entry appended above.
                                if (which < cameras.size()) {
                                    // external usb camera
                                    setPendingViewState(ScreenAV.this, -1);
                                    if (!ScreenAV.this.externalCameraProcessing) {
                                        ScreenAV.this.externalCameraRequested = !ScreenAV.this.externalCameraOpened;
                                        toggleExternalCameraAt(ScreenAV.this, !ScreenAV.this.externalCameraOpened, which, 1);
                                    }
                                } else if (which == cameras.size()) {
                                    // ip camera
                                    setPendingViewState(ScreenAV.this, -1);
                                    if (isSharingLocal(ScreenAV.this))
                                        applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isVideoOn(), getAudioController(ScreenAV.this).isMicrophoneOn(),
                                                false, false, true, true, true);
                                    else if (!isCameraSwitchable(ScreenAV.this))
                                        startRtspFor(ScreenAV.this, 2);
                                    else hideArViews(ScreenAV.this);
                                }
                                // The dialog is dismissed for every choice, including one that
                                // changes nothing.
                                dialog.dismiss();
                            }
                        });
                    }
                }
            } else if (id == R.id.incall_control_video) {
                // The button is selected while video is off, so its selection is the inverse of
                // the new enabled state.
                boolean newEnabled = !getAudioController(ScreenAV.this).isVideoOn();
                v.setSelected(!newEnabled);
                getAudioController(ScreenAV.this).setVideoMuted(!newEnabled);

                // When the renderers are swapped the local camera is drawn in the remote renderer,
                // so the camera-off overlay goes on whichever view currently shows it.
                VideoViewRenderer cameraController =
                        isRenderersSwapped(ScreenAV.this) ? getRemoteRendererOf(ScreenAV.this) : getArRenderer(ScreenAV.this);

                if (!isGuidanceActive(ScreenAV.this)) {
                    cameraController.setCameraIsOff(!newEnabled);
                } else {
                    if (isVideoActive(ScreenAV.this)) {
                        getArRenderer(ScreenAV.this).setCameraIsOff(!newEnabled);
                    }
                }
                setViewVisible(getVideoToggleButton(ScreenAV.this), newEnabled);
                // The camera state is broadcast to the conference after the local views are
                // updated.
                conferenceController.sendCameraState("", newEnabled);
            } else if (id == R.id.incall_switch_camera) {
                if (getSipSession(ScreenAV.this).isCameraSwitchAllowed()) {
                    switchCamera(ScreenAV.this);
                } else {
                    showToastForCode(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
                }
            } else if (id == R.id.start_chat) {
                // Chat opens directly unless recording is active without the screen capture
                // service; then it is deferred and the call enters picture-in-picture first.
                if (!isRecordingActive(ScreenAV.this) || isScreenCaptureServiceRunning()) {
                    ScreenChat.open(ScreenAV.this, ChatUtils.withDefaultSuffix(getRemoteContact(ScreenAV.this).getUserId()));
                } else {
                    getSipSession(ScreenAV.this).setAttachedObject(ChatUtils.withDefaultSuffix(getRemoteContact(ScreenAV.this).getUserId()));
                    getSipSession(ScreenAV.this).setChatPending(true);
                    getSipSession(ScreenAV.this).setEnterPipPending(true);
                    enterPictureInPicture(ScreenAV.this);
                }
            } else if (id == R.id.incall_more) {
                showMoreMenu(ScreenAV.this, v);
            }
        }
    };
	String pendingAction = "";

    private PhonecallReceiver phoneReceiver; // Phonecall Receiver
	Messenger serviceMessenger = null; // tin nhắn gửi đến service

    private boolean isActivityRotated = false;

    private Runnable bluetoothScoChecker = new Runnable() {
        @Override
        public void run() {
            AppLog.i("@bluetoothScoChecker currentAudioOutputDeviceType: " + getCurrentAudioOutputDeviceType(ScreenAV.this) + ", isBluetoothScoOn " + NgnApplication.getAudioManager().isBluetoothScoOn());
            // 7 and 26 are the Bluetooth SCO and BLE headset output device types
            if ((getCurrentAudioOutputDeviceType(ScreenAV.this) != 7) && (getCurrentAudioOutputDeviceType(ScreenAV.this) != 26)) {
                // Acts only during an established call and once the headset profile proxy is
                // available.
                if (getViewType(ScreenAV.this) == ViewType.ViewInCall && getBluetoothHeadset(ScreenAV.this) != null) {
                    boolean isConnected = false;
                    for (BluetoothDevice bluetoothDevice : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                        if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(bluetoothDevice)) {
                            // SCO is stopped for every device that still reports audio connected,
                            // and the loop keeps running until none does.
                            NgnApplication.getAudioManager().stopBluetoothSco();
                            isConnected = true;
                        }
                        AppLog.i("@bluetoothScoChecker connected device: " + bluetoothDevice.getName() + ", alias " + bluetoothDevice.getAlias() + ", getAddress " + bluetoothDevice.getAddress() + ", connected ? " + isConnected + ", isAudioConnected ? " + getBluetoothHeadset(ScreenAV.this).isAudioConnected(bluetoothDevice));
                    }
                    if (isConnected) {
                        // Re-posts itself every 1000 ms while any headset still has audio
                        // connected; when none has, the checker stops on its own.
                        ScreenAV.this.mHandler.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private enum ViewType {ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting}

    /**
     * Atomic because the hangup state is read from timer threads and delayed handler tasks as well
     * as the UI thread.
     */
    /**
     * AtomicBoolean lets receivers and click handlers check and set the hangup request without
     * racing each other.
     */
    private AtomicBoolean hangupRequested = new AtomicBoolean(false);
    private boolean autoPreview = true;
    private boolean isBluetoothAudio = false;

    private boolean wasInCallBeforeScreenShare = false;
    private float deltaX, deltaY;

    private Vector2f drawStartPoint;
    private PointF touchPoint;
    private ViewGroup controlsContainer;

    private boolean dismissOnStop = false;

    private ColorPickerDialog colorPicker;
    private AddTextPopup photoEditorController;

    // Photo-Editor

    private PhotoEditorView photoEditorView; // photo-editor view
    private int audioRouteState = -1;
    private int lastAudioMode = -1;
    private int pendingAudioRouteState = -1;

    /**
     * Read once, while the instance is being constructed. A change to the preference during the
     * call is not seen until the screen is created again.
     */
    /**
     * Read once from preferences when the screen is constructed. Later preference changes are not
     * seen by this instance.
     */
    /**
     * The preference is read when the activity is constructed and read again on every resume, so
     * changes made while away take effect.
     */
    private boolean pipInScreenShare = getEngine().getPreferences().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);

    private int brightnessLevel = 100;

    private BluetoothAdapter bluetoothAdapter;

    float frameScaleY;
    private boolean chatVisible;

    private boolean editingPhoto;

  // 3D stuffs ------------------------------------------------------------------------------
  Anchor anchor = null;

    private EglRenderer.FrameListener frameListener = new EglRenderer.FrameListener() {
        Random random = new Random();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        @Override
        public void onCaptureTimeOut() {
            // Skipped once the screen is finishing, so no dialog or toast is touched on a closing
            // activity.
            if (ScreenAV.this.isFinishing()) {
                return;
            }
            setWhiteboardActive(ScreenAV.this, false);
            getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissing can throw if the dialog's window is already gone; the failure is
                    // ignored so the toast below is still shown.
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    showToastForCode(R.string.string_notice_stuck_video, Toast.LENGTH_SHORT, true);
                }
            });
        }

        @Override
        public void onFrame(Bitmap bitmap, boolean freeze) {
            if (ScreenAV.this.isFinishing()) {
                return;
            }
            // A null bitmap means the capture failed; the whiteboard is switched off and the
            // progress dialog cleared so the screen does not stay stuck waiting.
            if (bitmap == null) {
                setWhiteboardActive(ScreenAV.this, false);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                showToastForCode(R.string.failed_on_capture_frame, Toast.LENGTH_SHORT, true);
            } else {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Suffix is drawn from [100000000, 999999999], so it is always nine digits;
                // together with the per-second timestamp it keeps two frames captured in the same
                // second from sharing a file name.
                int index = random.nextInt(900000000) + 100000000;
                // The name is built from the media directory, the timestamp and the suffix, e.g.
                // ".../Frame_2024-01-31-09-15-02-482913557.jpg"; the same path is sent to the
                // conference or the frozen view below.
                String filename = AppContext.getMediaDir().getAbsolutePath() + "/Frame_" + dateFormat.format(new Date(System.currentTimeMillis())).toString() + "-" + index + ".jpg";
                Log.e("monframe", "SAV onFrame path = " + filename + " isMutable ? " + bitmap.isMutable());
                // Only after the save succeeds is the bitmap handed to the editors and the path
                // announced, so peers are never told about a file that was not written.
                boolean save = MediaFileHelper.saveBitmapToFile(bitmap, new File(filename), Bitmap.CompressFormat.JPEG, false);
                if (!save) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    setWhiteboardActive(ScreenAV.this, false);
                    showToastForCode(R.string.failed_on_save_frame, Toast.LENGTH_SHORT, true);
                } else {
                String resolution = width + "," + height;
                    getPhotoEditorView(ScreenAV.this).setmBitmap(bitmap);

                    if (isVideoShared(ScreenAV.this)) {
                        getRemoteVideoController(ScreenAV.this).photoEditorView.setmBitmap(bitmap);
                    }
                    // A frozen frame is announced to the conference over the data channel;
                    // otherwise it is shown locally on the UI thread, since onFrame may run on the
                    // renderer thread.
                    if (freeze) {
                        conferenceController.sendFrame("freeze", filename, resolution);
                    } else {
                        getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFrozenFor(ScreenAV.this, filename, getLocalUserId(ScreenAV.this), resolution);
                            }
                        });
                    }
                }
            }
        }
    };
    private PhotoEditorMainMenu.DrawToolChangedListener toolMenuListener = new PhotoEditorMainMenu.DrawToolChangedListener() {
        @Override
        public void onToolTypeChanged(PhotoEditorMainMenu.ToolType toolType) {
            // Same guard as the tool click listener: tool changes are ignored outside pending or
            // AR modes.
            if (!isPendingFlag(ScreenAV.this) && !getRemoteGuidanceInfo(ScreenAV.this).isARStarted() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                return;
            }
            refreshLayoutState(ScreenAV.this);
            if (getMeasuring(ScreenAV.this) != null) {
                // Measuring is enabled only while the measuring tool is selected and is switched
                // off for every other tool.
                getMeasuring(ScreenAV.this).setEnabled(toolType.getViewId() == R.id.vMeasuring);
            }
            applyDisplayState(ScreenAV.this, toolType.getViewId(), false, true);
        }
    };
    private PaintListener penListener = new PaintListener() {
        @Override
        public void onStrokeWidthChanged(float width) {
            // Pen changes apply only while remote video is enabled or in screen share.
            if (!isRemoteVideoEnabled() && !isScreenShareLayout()) {
                return;
            }
            updateDisplaySize(ScreenAV.this, getArRenderer(ScreenAV.this).getVideoSizeDisplay());
            // The menu shows the width scaled to frame pixels; e.g. a width of 10 with frameScale
            // 1.5 shows 15.
            getMainMenu(ScreenAV.this).setSize((int) (frameScale * width));
            // Only the plain video renderer takes the stroke width directly
            if (!getSipSession(ScreenAV.this).isScreenShared() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                getArRenderer(ScreenAV.this).setStrokeWidth(width);
            }
        }

        @Override
        public void onColorChanged(int color) {
            if (!isRemoteVideoEnabled() && !isScreenShareLayout()) {
                return;
            }
            getMainMenu(ScreenAV.this).setColor(color);

            if (!getSipSession(ScreenAV.this).isScreenShared() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                getArRenderer(ScreenAV.this).setColor(color);
            } else if (!isVideoActive(ScreenAV.this)) {
                // Highlighter strokes are drawn semi-transparent
                int lineColor = getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.HighlighterPen ? Color.argb(99, Color.red(color), Color.green(color), Color.blue(color)) : color;
                getArRenderer(ScreenAV.this).getLineTouch().setColor(lineColor);
            }
        }
    };
    private AddTextPopup.AddTextListener textListener = new AddTextPopup.AddTextListener() {
        @Override
        public void onTextAdded(String text) {
            // Local text labels are drawn only with a non-pen tool, without ARCore, and while
            // remote video or screen share is active.
            if (!getMainMenu(ScreenAV.this).isPenTool()) {
                if (!getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted() && (isRemoteVideoEnabled() || isScreenShareLayout())) {
                    addTextDraw(getAddTextPopup(ScreenAV.this).getInputText(), getTouchX(ScreenAV.this), getTouchY(ScreenAV.this), getColorPicker(ScreenAV.this).getSelectedColor(), getColorPicker(ScreenAV.this).getStrokeWidth());
                }
            }
            if (getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                if (getSipSession(ScreenAV.this).isScreenShared()) {
                    // With ARCore and screen sharing, text is anchored in the scene; without an
                    // anchor nothing is added.
                    if (anchor != null) {
                        getArDrawManager(ScreenAV.this).addTextLayout(anchor, getLocalUserId(ScreenAV.this), text, getColorPicker(ScreenAV.this).getSelectedColor());
                    }
                } else {
                    String position = getTouchX(ScreenAV.this) + "," + getTouchY(ScreenAV.this);
                    EglRenderer.SizeVideoDisplay sizeVideoDisplay = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
                    String resolution = sizeVideoDisplay.getmWidth() + "," + sizeVideoDisplay.getmHeight();
                    DrawMessage drawMessage = new DrawMessage("draw>text", position, resolution);
                    drawMessage.text = text;
                    // The color is sent as lowercase hex; a fully opaque color keeps its alpha
                    // byte, so it can print as eight digits rather than six.
                    drawMessage.color = String.format("%06x", getColorPicker(ScreenAV.this).getSelectedColor());
                    conferenceController.sendArDraw(drawMessage);
                }
            }
        }

        private void addTextDraw(String text, float x, float y, int color, float textSize) {
            EglRenderer.SizeVideoDisplay sizeVideoDisplay = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
            // Without a display size no scale can be computed, so the text is not drawn or sent.
            if (sizeVideoDisplay == null) return;
            updateDisplaySize(ScreenAV.this, sizeVideoDisplay);
            getCaptureList(ScreenAV.this).clear();
            String colorCode = String.format("%06x", color);
            // Size and position are scaled to frame pixels for peers, while the local label uses
            // the view coordinates; e.g. a touch at 100,50 with scales 2 and 2 is sent as
            // 200.0,100.0.
            String scaledSize = String.valueOf(frameScale * textSize);
            String fo = frameScale * x + "," + focusY * y;
            String xy = x + "," + y;
            String totalSize = sizeVideoDisplay.getmFrameWidth() + "," + sizeVideoDisplay.getmFrameHeight();
            // The label is tied to the current draw index and its previous step, so peers can
            // order it among other strokes.
            int drawCount = getArRenderer(ScreenAV.this).getDrawIndex();
            String lastDrawStep = getArRenderer(ScreenAV.this).getDrawStep(drawCount);
            getArRenderer(ScreenAV.this).drawLabel(drawCount, text, xy, textSize, color, getLocalUserId(ScreenAV.this), lastDrawStep, sizeVideoDisplay.getmWidth(), sizeVideoDisplay.getmHeight());
            getArRenderer(ScreenAV.this).invalidate();
            getMainMenu(ScreenAV.this).getInsertText().setSelected(true);
            // With a pending flag the text goes to the remote contact only; otherwise it is
            // broadcast while remote video is enabled and the resulting message is forwarded to
            // the MCU state.
            if (isPendingFlag(ScreenAV.this)) {
                DrawMessage drawMessage = new DrawMessage("draw>text", "", text, scaledSize, colorCode, fo);
                conferenceController.sendDrawToUser(getRemoteContact(ScreenAV.this).getUserId(), lastDrawStep, drawMessage);
            } else if (isRemoteVideoEnabled()) {
                JsonMessage jsonMessage = conferenceController.sendDraw(lastDrawStep, new DrawMessage("draw>text", "", text, scaledSize, colorCode, fo, "", totalSize));
                refreshVideoState(ScreenAV.this);
                forwardMcuState(ScreenAV.this, jsonMessage, true);
            }
        }

        @Override
        public void onTextCancelled() {
        }
    };
    String lastDrawText = "";
    private Runnable hideControlsTask;
    private boolean isCallEnding = false;
    private AtomicBoolean connectingFlag = new AtomicBoolean(false);
    private AtomicBoolean previewFlag = new AtomicBoolean(false);
    private Boolean pendingAudioAction = null;
    private boolean cameraRunning;
    private ImageView overlayIcon;
    private ConferenceMediaController audioController;
    private ArDrawManager arAnnotations;
    Nodes nodes;
    boolean conferenceMode;
    private Drawable disabledIcon;
    private boolean exiting;
    private boolean callConnected;
    PopupMenu optionsMenu;

    private long callSessionId;

    PopupMenu popupMenu;
    private RtspClient rtspClient;
    private Runnable pendingTask;
    private boolean backgrounded;
    private boolean playVideoPending = false;
    private int lastRotation = -1;

    PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int menuItem = item.getItemId();
            if (menuItem == com.pelnerio.facepro.R.id.record_my_screen) {
                if (!UserAccount.getInstance().isAppShareEnabled()) {
                    UiHelper.showToast(getHostActivity(ScreenAV.this), com.pelnerio.facepro.R.string.notify_account_permission_screenshare, 1);
                    return false;
                }

                if (isRemoteSharing(ScreenAV.this) || isWhiteboardOpen(ScreenAV.this)) return false;

                if (isPhotoMode(ScreenAV.this)) return false;

                // Calls through the MCU cannot start screen recording unless testing is enabled.
                if (!ConferenceConfiguration.feature_Test && isMcuCall(ScreenAV.this)) return false;

                // This menu item acts as a toggle: a running capture service is stopped, and
                // otherwise recording begins.
                if (isScreenCaptureServiceRunning()) {
                    stopScreenCapture(5);
                } else {
                    setSessionTag(ScreenAV.this, "recordScreen");

                    if (ensureOverlayPermission(true)) {
                        // The 300 ms delay gives the capture service time to start before its
                        // state is checked. The session tag is cleared in both outcomes.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setSessionTag(ScreenAV.this, "");

                                // ARCore is stopped only if the capture service has not started
                                // yet. If it is already running, this branch only logs.
                                if (!isScreenCaptureServiceRunning())
                                    startScreenCaptureFor(ScreenAV.this);
                                else
                                    getSipSession(ScreenAV.this).getLogger().d("SAV recording service has started before");
                            }
                        }, 300);
                    }
                }

            } else if (menuItem == com.pelnerio.facepro.R.id.collapse_conference_interface) {
                setSessionTag(ScreenAV.this, "collapseInterface");

                // The interface collapses only when overlay permission is already held. Without it
                // the session tag is left as "collapseInterface".
                if (hasOverlayPermission()) {
                    setSessionTag(ScreenAV.this, "");

                    // The user-leave hint and remote-sharing flag are set before leaving, so going
                    // to the background is treated as an intentional collapse.
                    isUserLeaveHint = true;
                    getSipSession(ScreenAV.this).setRemoteSharing(true);

                    if (hasFloatingWindow(ScreenAV.this)) {
                        enterPictureInPicture(ScreenAV.this);
                    } else {
                        showScreen(ScreenHome.class);
                    }
                }
            }

            // Every path that gets past the early returns reports the click as handled, even when
            // nothing ran because a permission was missing.
            return true;
        }
    };
	float pinchThreshold = 5;
	Runnable autoHideTask = new Runnable() {
		@Override
		public void run() {
			if (!isExitingState(ScreenAV.this) && !isEditingPhoto(ScreenAV.this)) {
				hideControls(ScreenAV.this);
			}
		}
	};
    private boolean isTransitioning = false;

    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            if (getTimerLabel(ScreenAV.this) != null) {
                // The elapsed time is counted in whole seconds. For example, a difference of
                // 65,400 ms becomes 65 s.
                long duration = (System.currentTimeMillis() - getStartTime(ScreenAV.this)) / 1000;
                getTimerLabel(ScreenAV.this).setText(DateTimeUtils.formatDuration(duration));
            }
            // The task reschedules itself every second whether or not the label exists. It keeps
            // running until removed from the handler.
            mHandler.postDelayed(this, 1000);
        }
    };

    private CameraSession.CameraCallback cameraCallback = new CameraSession.CameraCallback() {
        @Override
        public void dispatchOnFocusEnd(final boolean bFocused, final PointF pos) {
            getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTapToFocusEnabled(ScreenAV.this)) return;

                    getLocalRenderer(ScreenAV.this).animatePointerTap(bFocused);
                }
            });
        }

        @Override
        public void dispatchOnFocusStart(final PointF pos, final boolean isDrag) {
            Log.e("mon", "SAV dispatchOnFocusStart focus x = " + pos.x + " y = " + pos.y);

            getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTapToFocusEnabled(ScreenAV.this)) return;

                    EglRenderer.SizeVideoDisplay displayMetrics = getLocalRenderer(ScreenAV.this).getVideoSizeDisplay();
                    // A tap position arrives relative to the video and is shifted by the display
                    // offset. A drag position is instead mapped through the renderer's current
                    // rotation and display metrics.
                    if (!isDrag) {
                        pos.x += displayMetrics.getmPositionX();
                        pos.y += displayMetrics.getmPositionY();
                    } else {
                        mapFocusPoint(ScreenAV.this, pos,
                                getLocalRenderer(ScreenAV.this).getRotationValueChanged(),
                                displayMetrics);
                    }

                    getLocalRenderer(ScreenAV.this).showPointerAt(pos);
                    // Any focus reset already queued is cancelled first, so focus unlocks 7
                    // seconds after the most recent focus start, not an earlier one.
                    getHandler(ScreenAV.this).removeCallbacks(getPendingRunnable(ScreenAV.this));
                    getHandler(ScreenAV.this).postDelayed(getPendingRunnable(ScreenAV.this), 7000);
                }
            });
        }
    };

    private Runnable focusResetTask = new Runnable() {
        @Override
        public void run() {
            // The reset does nothing if the activity is finishing, the view has left the in-call
            // state, or tap-to-focus has been turned off during the delay.
            if (isFinishing()) return;
            if (getViewType(ScreenAV.this) != ViewType.ViewInCall) return;
            if (!isTapToFocusEnabled(ScreenAV.this)) return;

            getSipSession(ScreenAV.this).unlockFocus();
            getLocalRenderer(ScreenAV.this).animatePointerTap(false);
        }
    };

    private View.OnClickListener slideInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The remote renderer and photo button start one renderer width off-screen to the
            // left. They then slide to x = 0 over 300 ms.
            getPhotoButton(ScreenAV.this).setX(-getRemoteRendererOf(ScreenAV.this).getWidth());
            getPhotoButton(ScreenAV.this).setY(0);
            getRemoteRendererOf(ScreenAV.this).setX(-getRemoteRendererOf(ScreenAV.this).getWidth());
            getRemoteRendererOf(ScreenAV.this).setY(0);
            // The start value is read after setX, so the animation runs from -width to 0. For a
            // width of 400 that is -400 to 0.
            ValueAnimator animator = ValueAnimator.ofFloat(getRemoteRendererOf(ScreenAV.this).getX(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    getPhotoButton(ScreenAV.this).setX((float) valueAnimator.getAnimatedValue());
                    getRemoteRendererOf(ScreenAV.this).setX((float) valueAnimator.getAnimatedValue());
                }
            });
            animator.setDuration(300);
            animator.start();

            if (isPhotoMode(ScreenAV.this)) {
                getPhotoButton(ScreenAV.this).setVisibility(View.VISIBLE);
            }

            getRemoteRendererOf(ScreenAV.this).setVisibility(View.VISIBLE);
            getCameraSwitchButton(ScreenAV.this).setVisibility(View.GONE);

            // Recording resumes and the layout refreshes only when the remote view was hidden,
            // local video is shown, and photo mode is off.
            if (isRemoteViewHidden(ScreenAV.this) && isLocalVideoShown(ScreenAV.this) && !isPhotoMode(ScreenAV.this)) {
                setRecordingPaused(ScreenAV.this, false);
                refreshVideoLayout(ScreenAV.this);
            }
        }
    };

    private boolean isRecallReceived = false;

    private RuntimePermissionHandler.PermissionCallback permissionListener = new RuntimePermissionHandler.PermissionCallback() {
        @Override
        public long onAllowed(final Activity act, final int reqId, final String[] permissions, Bundle reqInfos) {
            // Request 6 either starts a capture at once or lets the user choose between a
            // screenshot and a high-quality photo. Which one happens depends on release mode and
            // whether the view is ready.
            if (reqId == 6) {
                if (ConferenceConfiguration.isReleaseMode && checkViewReady(ScreenAV.this)) {
                    setCaptureRequested(ScreenAV.this, true);
                    startCapture(ScreenAV.this, false);
                } else {
                    String shareScreen = getString(com.pelnerio.facepro.R.string.string_screenshot);
                    String capturePhoto = getString(com.pelnerio.facepro.R.string.str_capture_high_quality_photo);
                    openDialog(com.pelnerio.facepro.R.string.confirm, new String[]{shareScreen, capturePhoto}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Index 1 is the high-quality photo entry and index 0 is the
                            // screenshot entry, matching the order of the items in the array
                            // passed to the dialog.
                            if (i == 1) {
                                if (isInCallLayout(ScreenAV.this) && !isVideoActive(ScreenAV.this)) {
                                    // A photo request that is already pending only refreshes the
                                    // guidance layout, so a second request is not sent.
                                    if (conferenceController.isCapturePhotoPending())
                                        refreshGuidanceLayout(ScreenAV.this);
                                    else
                                        conferenceController.sendCapturePhotoRequest(true);
                                } else if (isVideoActive(ScreenAV.this))
                                    updateVideoButtonFor(ScreenAV.this);
                            } else if (i == 0) {
                                setCaptureRequested(ScreenAV.this, true);
                                startCapture(ScreenAV.this, false);
                            }
                        }
                    }, "");
                }
            } else if (reqId == 7 ||
                    reqId == 6 && isVideoActive(ScreenAV.this)) {
                setCaptureRequested(ScreenAV.this, true);
                // The second argument is true only for request 7. Request 6 always starts the
                // capture with false.
                startCapture(ScreenAV.this, reqId == 7);
            }
            return 0;
        }

        @Override
        public void onDenied(final RuntimePermissionHandler.PermissionRequester req, final Activity act, final int reqId, final String[] permissions, final int perPermission[], RuntimePermissionHandler.DENIED_REASON reasonDeniedPermission, Bundle reqInfos) {
            if (reqId == 6 || reqId == 7) {
                onPermissionDenied(permissions);
            }
        }

        @Override
        public void onNeverAskAgain(Activity act, int reqId, String[] permissions, int perPermission[], Bundle reqInfos) {
            String reason = "";
            if (reqId == 6 || reqId == 7)
                reason = act.getString(com.pelnerio.facepro.R.string.never_ask_again, act.getString(com.pelnerio.facepro.R.string.string_storage));

            // For any request other than 6 or 7 the reason stays empty, so no dialog is shown.
            if (TextUtils.isEmpty(reason)) return;

            openDialog(com.pelnerio.facepro.R.string.notice, reason, com.pelnerio.facepro.R.string.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionUtils.openAppSettings(ScreenAV.getHostActivity(ScreenAV.this));
                }
            }, com.pelnerio.facepro.R.string.deny, null);

            // The dialog cannot be cancelled, so the user has to choose Allow or Deny explicitly.
            mScreenDialog.setCancelable(false);
        }

        @Override
        public void onShowRationale(final RuntimePermissionHandler.PermissionRequester req, final Activity act, final int reqId, final String[] permissions, final Bundle reqInfos) {
            if (reqId == 6 || reqId == 7) {
                String reason = act.getString(com.pelnerio.facepro.R.string.notice_use_permission, act.getString(com.pelnerio.facepro.R.string.string_storage));

                openDialog(com.pelnerio.facepro.R.string.notice, Html.fromHtml(reason),
                        com.pelnerio.facepro.R.string.allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Proceeding hands control back to the permission handler, which
                                // re-issues the request with the same id and permissions.
                                req.proceed(act, reqId, permissions);
                                dialog.dismiss();
                            }
                        }, com.pelnerio.facepro.R.string.deny, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                req.cancel(act, reqId, reqInfos, permissions);
                                dialog.dismiss();
                            }
                        });

                mScreenDialog.setCancelable(false);
            }
        }
    };

    boolean hasExternalCamera = false;
    boolean cameraActive = false; // external camera start clicked
    boolean externalCameraBusy = false; // indicate that external-camera processing is in progress
    boolean externalCameraFlag = false;
    boolean cameraRetrying = false;
    boolean pendingCameraOpen = false;
    boolean remoteVideoOn = false;
    private int cachedZoom = -1;
    private int cachedHeight = 0;
    private int cameraId = 0;
    int drawCounter = 0;
    int videoHeight = 0;

    private RtspClient.RtspListener rtspStatusListener = new RtspClient.RtspListener() {
        @Override
        public void onRtspStatusDisconnecting() {
            AppLog.log("onRtspStatusDisconnecting");
        }

        @Override
        public void onRtspStatusDisconnected() {
            AppLog.log("onRtspStatusDisconnected");
            if (isCameraSwitchable(ScreenAV.this))
                openDialog(com.pelnerio.facepro.R.string.string_warning, "RTSP camera is disconnected!", com.pelnerio.facepro.R.string.string_reconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reconnect re-initialises the RTSP client on a new surface made from
                        // the helper's texture. It does this only if the call is still in progress
                        // when the user responds.
                        if (getViewType(ScreenAV.this) == ViewType.ViewInCall) {
                            getRtspClient(ScreenAV.this).play(new Surface(surfaceHelper.getSurfaceTexture()), Uri.parse(rtspURL), "", "", "rtsp-client-android");
                            getRtspClient(ScreenAV.this).setPlayback(true, false);
                        }
                    }
                }, com.pelnerio.facepro.R.string.string_close_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getViewType(ScreenAV.this) == ViewType.ViewInCall) {
                            // When reconnect is declined during local sharing, the menu flags are
                            // reset using the current camera and microphone states.
                            if (isSharingLocal(ScreenAV.this))
                                applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isCameraOn(),
                                        getAudioController(ScreenAV.this).isMicrophoneOn(), false, false, true, false, false);
                            else
                                refreshLaserMenu(ScreenAV.this);
                        }
                    }
                });
        }

        @Override
        public void onRtspStatusConnected() {
            AppLog.log("onRtspStatusConnected");
        }

        @Override
        public void onRtspStatusFailedUnauthorized() {
            AppLog.log("onRtspStatusFailedUnauthorized");
        }

        @Override
        public void onRtspStatusFailed(String message) {
            AppLog.log("onRtspStatusFailed ? " + message);
        }

        @Override
        public void onRtspStatusConnecting() {
            AppLog.log("onRtspStatusConnecting");
        }
    };

    private VideoDecodeThread.VideoDecodeListener videoDecodeListener = new VideoDecodeThread.VideoDecodeListener() {
        @Override
        public void onVideoDecoderStarted() {

        }

        @Override
        public void onVideoDecoderFailed(String reason) {

        }

        @Override
        public void onVideoDecoderStopped() {

        }

        @Override
        public void onVideoDecoderFirstFrameRendered() {
        }

        @Override
        public void onVideoDecoderFormatChanged(final int videoWidth, final int videoHeight) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The decoder reports width and height together, and both fields are written
                    // on the UI thread. The frame listener reads them as a pair, so writing them
                    // in this order keeps the rule that both are set before any frame is fed.
                    drawCounter = videoWidth;
                    ScreenAV.this.videoHeight = videoHeight;

                    AppLog.log("SGC onVideoSizeChanged: videoWidth" + drawCounter + " x " + ScreenAV.this.videoHeight);

                    // The adapted output size takes the width and height that came with this
                    // callback, plus a frame rate of 15. For example, a 1280x720 stream yields
                    // output at 1280x720 and 15 fps.
                    getSipSession(ScreenAV.this).setAdaptOutput(drawCounter, ScreenAV.this.videoHeight, 15);
                    // The buffer size of the surface texture must match the decoded stream, or
                    // frames reach the encoder with the wrong dimensions.
                    surfaceHelper.getSurfaceTexture().setDefaultBufferSize(drawCounter, ScreenAV.this.videoHeight);
                    // Listening is started again on every size change, so each change installs a
                    // new listener that reads the shared width and height fields.
                    surfaceHelper.startListening(new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
                        @Override
                        public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
                            // Drop frames until the decoder has reported a valid size
                            if (drawCounter * ScreenAV.this.videoHeight == 0) {
                                surfaceHelper.returnTextureFrame();
                                return;
                            }

                            // Local sharing feeds the frame as an IP camera source. Any other case
                            // sends it through the external-texture path, which also receives the
                            // helper so it can manage the texture.
                            if (isSharingLocal(ScreenAV.this))
                                getSipSession(ScreenAV.this).feedIpCameraFrame(drawCounter, ScreenAV.this.videoHeight, oesTextureId, transformMatrix, 0, timestampNs);
                            else
                                getSipSession(ScreenAV.this).feedExternalTextureFrame(drawCounter, ScreenAV.this.videoHeight, oesTextureId, transformMatrix, 0, timestampNs, 0, surfaceHelper);

                            // Every frame that gets past the size check must be returned here,
                            // after it has been fed; without this call the helper stops delivering
                            // frames.
                            surfaceHelper.returnTextureFrame();
                        }
                    });
                }
            });
        }

    };

  private ScaleGestureDetector scaleDetector;
  private ImageView chatIcon;
    DialogInputBinding mediaSession;

  int callState = 0;

  private int displayMode = 1;

  private List pendingItems = new ArrayList<>();
  private boolean isAnchorChosen=false;

    /**
     * Callbacks from the glasses SDK, kept in a field so the same listener instance can be
     * registered and later removed; onReady() runs on connect, onDisconnected() on disconnect.
     */
    ZenraVo.GlassesListener glassesListener = new ZenraVo.GlassesListener() {
      @Override public void onReady() {
        AppLog.info("OnZenraVoConnect, Will Display the content");
        // The SDK may call back off the main thread, so all view and renderer work for a connect
        // is posted to the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ScreenAV.setAudioFocused(ScreenAV.this, true);
            // On the first connect the conference view is created and its renderer becomes the
            // local renderer; on a reconnect only the renderer is rebuilt on the current EGL
            // context.
            if ( ScreenAV.getRemoteVideoController(ScreenAV.this)  == null) {
              ScreenAV.setUiMenu(ScreenAV.this, new ConferenceView(ScreenAV.this));
              ScreenAV.getRemoteVideoController(ScreenAV.this).initConference(ScreenAV.getSipSession(ScreenAV.this));
              ScreenAV.setLocalRenderer(ScreenAV.this, ScreenAV.getRemoteVideoController(ScreenAV.this).videoRenderer);
            } else {
              EglBase eglBase = ScreenAV.getSipSession(ScreenAV.this)  .getEglBase();
              // Without an EGL context the existing renderer is left as it is rather than released
              // with nothing to re-init it on.
              if (eglBase != null) {
                ScreenAV.getLocalRendererOf(ScreenAV.this).release();
                ScreenAV.getLocalRendererOf(ScreenAV.this).initRenderer(eglBase.getEglBaseContext(), null);
              }
            }

            if (externalCameraConnected) {
              ScreenAV.getLocalRendererOf(ScreenAV.this).setVisibility(View.VISIBLE);
            } else {
              ScreenAV.getLocalRendererOf(ScreenAV.this).setVisibility(View.GONE);
            }

            ScreenAV.getRemoteVideoController(ScreenAV.this).setCameraNotOpenedVisible(externalCameraConnected);

            // While the photo editor is running, the glasses view mirrors it and is synced at
            // once, so it shows the current drawing.
            if(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isPhotoEditorStarted()) {
              ScreenAV.getPhotoEditorView(ScreenAV.this).setMirrorPhotoEditorView(ScreenAV.getRemoteVideoController(ScreenAV.this).photoEditorView);
              ScreenAV.getPhotoEditorView(ScreenAV.this).syncMirrorView();
              ScreenAV.updateVideoButtonFor(ScreenAV.this);
            }

            // Stream choice: a pending freeze uses the second freeze id, active guidance uses the
            // guidance stream, and otherwise the local stream name is used only when the camera
            // flag is set and local sharing is on; in all other cases the fifth freeze id stays.
            String streamId =  ScreenAV.getLocalUserId(ScreenAV.this);
            if( ! ScreenAV.isPendingFlag(ScreenAV.this) && ! ScreenAV.isGuidanceActive(ScreenAV.this))
            { if(externalCameraConnected && ScreenAV.isSharingLocal(ScreenAV.this))
              streamId = ScreenAV.getStreamName(ScreenAV.this);
            }
            else {
              streamId = ScreenAV.isPendingFlag(ScreenAV.this)  ? ScreenAV.getFreezeId(ScreenAV.this)
                      : ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId();
            }
            ScreenAV.updateCallInfo(ScreenAV.this, ScreenAV.isPendingFlag(ScreenAV.this),
                    ScreenAV.isPendingFlag(ScreenAV.this) || ScreenAV.isGuidanceActive(ScreenAV.this), streamId);

            // Hands the conference root view to the glasses for display, after the view and its
            // contents are fully set up.
            ZenraVo.getInstance().setSecondDisplayView(ScreenAV.getRemoteVideoController(ScreenAV.this).rootView);

            if(ScreenAV.getExternalCameraButton(ScreenAV.this) != null)
              ScreenAV.getExternalCameraButton(ScreenAV.this).setVisibility(View.VISIBLE);
            // Stream state is forwarded only for an in-call video session using the external
            // camera, with screen share active and no remote video.
            if( hasExternalCamera && ScreenAV.isScreenShareActive(ScreenAV.this) && !remoteVideoOn
                    && ScreenAV.getViewType(ScreenAV.this) == ViewType.ViewInCall && ScreenAV.isVideoMode(ScreenAV.this)) {
              // No forward once a hangup has been requested.
              if( ! ScreenAV.getHangupRequested(ScreenAV.this).get())
               ScreenAV.forwardStreamState(ScreenAV.this, true, 1);
            }

          }
        });
      }

      @Override
      public void onDisconnected() {
        // Runs on the SDK's thread, not posted to the UI thread like the connect path.
        AppLog.info("OnZenraVoDisconnect, Destroy the content");

        // Mirrors are detached before the renderer is released and the menu cleared, so nothing
        // keeps drawing into a view that is being dropped.
        if(ScreenAV.getPhotoEditorView(ScreenAV.this) != null) {
          ScreenAV.getPhotoEditorView(ScreenAV.this).setMirrorPhotoEditorView(null);
        }
        if(ScreenAV.getAnnotationCanvas(ScreenAV.this) != null)
          ScreenAV.getAnnotationCanvas(ScreenAV.this).setMirrorCanavs(null);

        if(ScreenAV.getLocalRendererOf(ScreenAV.this) != null)
        ScreenAV.getLocalRendererOf(ScreenAV.this).release();

        ScreenAV.setAudioFocused(ScreenAV.this, false);
        // Clearing the menu makes the next connect build a new conference view.
        ScreenAV.setUiMenu(ScreenAV.this, null);
      }
    };
    /**
     * May be null, so callers must check it before use.
     */
    // SIP Session
    private AvCallSession sipSession;// optional (can be null)
    private boolean isVideoCall;
    private boolean showControls = true;
    private CallProximitySensor callManager;
    private Toast toast;
    private AvCallSession.CallLogWriter logger;
    private TextView infoTextView;
    private ImageView smallViewCameraIcon;
    private Drawable headsetIcon;
    private BroadcastReceiver localBroadcastReceiver; // Broadcast Receiver

    private LocationInfo uploadFallbackLocation;

    /**
     * Listener for USB device events. d is attach, a is detach, c is connect and b is disconnect,
     * as each one's log label shows, and each gates on the helper and hangup state before touching
     * the session.
     */
    private UVCCameraHelper.f usbDeviceListener = new UVCCameraHelper.f() {
        private void logDeviceInfo(UsbDevice device) {
            String deviceInfo = device.getDeviceName()+", "+device.getDeviceClass()+", "+device.getDeviceId()+", "+device.getProductId()+", "+device.getVendorId()+", "+device.getInterfaceCount();
            deviceInfo += ", "+device.getManufacturerName()+", "+UVCCameraHelper.I(device)+", "+device.getConfigurationCount();
            deviceInfo += ", "+device.getVersion();
            logMessage("DEVICE: " + deviceInfo+". Full info: "+device.toString()+"\n\n");
        }
        @Override
        public void d(UsbDevice device) {

            // Device callbacks can still arrive after the helper is released, so each entry point
            // returns when it is null.
            if(getUsbCameraHelper(ScreenAV.this) == null) {
                logMessage("SAV @onAttachDev: usb camera helper already released!");
                return ;
            }

            logMessage("-----------------------------------------------------");
            logMessage("-----------------------------------------------------");
            logMessage("onAttachDev count = " + getUsbCameraHelper(ScreenAV.this).R());

            logDeviceInfo(device);

            // camera not available
            if (getUsbCameraHelper(ScreenAV.this).R() == 0)
                return ;
            if (!getUsbCameraHelper(ScreenAV.this).V(device)) {
                // not camera device
                logMessage("it is not camera device!");
                return ;
            }
            // TV boxes do not use the external camera
            if(android.os.Build.MODEL.toLowerCase().contains("tvbox")) {
                logMessage("it is TVBox, do not open the external camera");
                return;
            }
            // RockChip will NOT use external camera
            if(app.notification.AppFlags.isRockchipDevice()) {
                logMessage("it is Rockchip device, do not open the external camera");
                return;
            }

            // A repeated attach is dropped only when the camera is both attached and connected. An
            // attached camera that is not yet connected goes through this setup again.
            if(hasExternalCamera && externalCameraConnected) {
                logMessage("USB external device already connected");
                return;
            }
            hasExternalCamera = true;
            // Clearing the count here gives each new attach a fresh allowance of two watchdog
            // retries.
            setExternalCameraRetryCount(ScreenAV.this, 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // check if it is PVC
                    boolean isProductCarema = getUsbCameraHelper(ScreenAV.this).c0(device.getProductName(), device.getVendorId());
                    // initial ZenraVo SDK
                    if(!isCallConnecting(ScreenAV.this) && isProductCarema) {
                        setCallStarting(ScreenAV.this, true);
                        ZenraVo.getInstance().initSdk(getActivityContext());
                        ZenraVo.getInstance().addListener(glassesListener);
                    }

                    showToast(com.pelnerio.facepro.R.string.external_camera_attached, Toast.LENGTH_SHORT);

                    // The attach toast is shown in any view, but the stream and preview updates
                    // below happen only during an active call.
                    if(getViewType(ScreenAV.this) != ViewType.ViewInCall)
                        return;

                    // A product camera changes nothing here unless video is already shared.
                    if (isProductCarema && !isVideoShared(ScreenAV.this)) {
                        return;
                    }

                    if(isShareModeActive(ScreenAV.this) || externalCameraFlag) {
                        getHandler(ScreenAV.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Every condition is checked again after the 1-second delay,
                                // because the call may end, the view may change or the camera may
                                // be detached in the meantime.
                                if(hasExternalCamera && !remoteVideoOn && getViewType(ScreenAV.this) == ViewType.ViewInCall && isVideoMode(ScreenAV.this) && !getHangupRequested(ScreenAV.this).get() && !hasOverlayPermission(ScreenAV.this)) {
                                    forwardStreamState(ScreenAV.this, true, 1); // share mode
                                }
                            }
                        }, 1000L);
                    }

                    // update preview
                    if(getExternalCameraButton(ScreenAV.this) != null && !hasOverlayPermission(ScreenAV.this))
                        getExternalCameraButton(ScreenAV.this).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void a(UsbDevice device) {
            logMessage("onDettachDev > "+hasExternalCamera+", "+cameraActive);

            if(!hasExternalCamera)
                return;

            // clean up the status
            hasExternalCamera = false;
            // Clearing cameraActive here keeps an armed watchdog from reopening the detached
            // camera.
            cameraActive = false;
            setExternalCameraRetryCount(ScreenAV.this, 0);
            // Clearing this flag means no retry is attempted after a detach.
            cameraRetrying = false; // do not retry

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isShareModeActive(ScreenAV.this) || externalCameraConnected) {
                        forwardStreamState(ScreenAV.this, false, 1);
                    }
                    // The preview image stays visible while a camera open is pending.
                    if(getExternalCameraButton(ScreenAV.this) != null && !pendingCameraOpen)
                        getExternalCameraButton(ScreenAV.this).setVisibility(View.GONE);

                    // show notification
                    if (!getHangupRequested(ScreenAV.this).get() && !isDestroyed() && !isFinishing())
                        showToast(com.pelnerio.facepro.R.string.external_camera_detached, Toast.LENGTH_SHORT);
                }
            });

            // The processing flag is cleared even when the UI work posted above has not yet run.
            externalCameraBusy = false;
        }

        @Override
        public void c(UsbDevice device, boolean isConnected) {

            logMessage("onConnectDev > "+isConnected+", "+externalCameraConnected+", "+isSharingLocal(ScreenAV.this));

            // The flag is set before the release and hangup check, so it stays true even when this
            // callback returns early.
            externalCameraConnected = true;

            if(getUsbCameraHelper(ScreenAV.this) == null || getHangupRequested(ScreenAV.this).get()) {
                externalCameraBusy = false;
                return;
            }

            String cameraModel = normalExternalCameraConfigInfo.optString("camera_type", "normal");
            // Only the exact type string "pv600sh" counts as 4K. A missing key falls back to
            // "normal", which is not 4K.
            boolean is4kCamera = "pv600sh".equals(cameraModel);
            // update sip session & notify external camera source changed
            getSipSession(ScreenAV.this).setExternalCameraMode(true, isSharingLocal(ScreenAV.this), is4kCamera);
            getAudioController(ScreenAV.this).setExternalCamera(true, cameraModel);
            // When not sharing locally, the camera is turned on at once. When sharing, the menu
            // flags wait until the video is connected.
            if(!isSharingLocal(ScreenAV.this)) {
                getAudioController(ScreenAV.this).setCameraOn(true);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // retry until the video is connected
                        if(getSipSession(ScreenAV.this).isVideoConnected()) {
                            applyMenuFlags(ScreenAV.this, true, getAudioController(ScreenAV.this).isCameraOn(), getAudioController(ScreenAV.this).isMicrophoneOn(), externalCameraConnected, false, remoteVideoOn, canUseCamera(ScreenAV.this), false);
                        }else if(externalCameraConnected) {
                            // Polls every 500 ms until the video connects. Polling stops once
                            // externalCameraConnected is cleared, which the disconnect handler does.
                            mHandler.postDelayed(this, 500L);
                        }
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(getUsbCameraHelper(ScreenAV.this) == null || getHangupRequested(ScreenAV.this).get()) {
                        externalCameraBusy = false;
                        return;
                    }

                    logMessage("CONNECTED DEVICE ok: " + getUsbCameraHelper(ScreenAV.this).M() + "x" + getUsbCameraHelper(ScreenAV.this).L());

                    updateVideoButtonFor(ScreenAV.this);
                    getControlsOverlay(ScreenAV.this).setVisibility(View.VISIBLE);

                    if(!isSharingLocal(ScreenAV.this)) {
                        setViewVisible(getVideoToggleButton(ScreenAV.this), false);
                        setViewVisible(getCameraButton(ScreenAV.this), false);

                        // The same renderer selection appears in the disconnect handler, and the
                        // two must stay in step. No renderer is chosen in screen share,
                        // guidance or photo-editor mode, unless guidance runs with video active.
                        VideoViewRenderer curFragment = null;
                        if(isGuidanceActive(ScreenAV.this) && isVideoActive(ScreenAV.this))
                            curFragment = getArRenderer(ScreenAV.this);
                        else if(isScreenShareLayout() || isGuidanceActive(ScreenAV.this) || isPhotoEditorShown())
                            curFragment = null;
                        else if(isCameraPaused(ScreenAV.this))
                            curFragment = getRemoteRendererOf(ScreenAV.this);
                        else
                            curFragment = getArRenderer(ScreenAV.this);

                        if(curFragment != null) {
                            // Mirroring is off for the external camera. The disconnect handler
                            // turns it back on outside guidance and screen share.
                            curFragment.setMirror(false, getSipSession(ScreenAV.this).isMirrored());
                            if (getSipSession(ScreenAV.this).isRemoteVisible()) {
                                curFragment.setForceHideVideoView(false);
                            }
                        }

                        if(isVideoShared(ScreenAV.this) && !isScreenShareActive(ScreenAV.this) && !isGuidanceActive(ScreenAV.this))
                            updateCallInfo(ScreenAV.this, false, isScreenShareActive(ScreenAV.this) || isGuidanceActive(ScreenAV.this), getLocalUserId(ScreenAV.this));
                    }

                    // Z and elevation of -1 keep the camera overlay below the other views.
                    getControlsOverlay(ScreenAV.this).setZ(-1);
                    getControlsOverlay(ScreenAV.this).setElevation(-1);

                    try {
                        getControlsOverlay(ScreenAV.this).setVisibility(View.VISIBLE);
                        getControlsOverlay(ScreenAV.this).setZ(-1);
                        getControlsOverlay(ScreenAV.this).setElevation(-1);
                    }catch (Exception ex){}

                    setExternalCameraRetryCount(ScreenAV.this, getExternalCameraRetryCount(ScreenAV.this) + 1);

                    // check broken pipe, close - reopen flow
                    if(getExternalCameraRetryCount(ScreenAV.this) < 3) {

                        // A fresh Timer is created on each connect because a cancelled Timer
                        // cannot schedule again.
                        setCallTimer(ScreenAV.this, new Timer());
                        getHideTimer(ScreenAV.this).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // stop timer
                                try { getHideTimer(ScreenAV.this).cancel();} catch (Throwable tt){}

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        logMessage("No Data, try agian > "+cameraActive);

                                        // The reopen runs only while cameraActive is still true.
                                        // Detach clears cameraActive, so a camera unplugged during
                                        // the 5-second wait is never reopened.
                                        if(cameraActive && getUsbCameraHelper(ScreenAV.this).X()) {
                                            // no data yet, try again
                                            cameraRetrying = true;
                                            getUsbCameraHelper(ScreenAV.this).y0();
                                            getUsbCameraHelper(ScreenAV.this).r(); // reopen again
                                        }
                                    }
                                });
                            }
                        }, 5 * 1000L );
                    }
                }
            });
            // The processing flag is cleared on the calling thread, without waiting for the posted
            // UI work to finish.
            externalCameraBusy = false;
        }

        @Override
        public void b(UsbDevice device) {

            logMessage("onDisConnectDev > externalCameraConnected = "+externalCameraConnected+ ", isStartClicked="+cameraActive);

            // The watchdog is cancelled before any early return, so a disconnect always stops a
            // pending reopen, even when the rest of this handler is skipped.
            if(getHideTimer(ScreenAV.this) != null) {
                try {
                    getHideTimer(ScreenAV.this).cancel();
                } catch (Throwable tt){}
                setCallTimer(ScreenAV.this, null);
            }

            // A disconnect is ignored while cameraActive is set. Only a disconnect of a connected
            // camera that is not in that state resets the external-camera mode.
            if(cameraActive)
                return ;
            if(!externalCameraConnected)
                return ;

            externalCameraBusy = false;
            externalCameraConnected = false;

            // update sip session & notify external camera source changed
            getSipSession(ScreenAV.this).setExternalCameraMode(false, isSharingLocal(ScreenAV.this), false);
            getAudioController(ScreenAV.this).resetExternalCamera();
            if (!isSharingLocal(ScreenAV.this)) {
                if(getSipSession(ScreenAV.this).isPreviewing()) {
                    getAudioController(ScreenAV.this).setCameraOn(false);
                    logMessage("stopSendingVideoData > false");

                    // data channel media CAPABILITY MESSAGE
                    if(isVideoActive(ScreenAV.this)) {
                        // The capability message is sent before the preview size changes back.
                        conferenceController.sendCameraCapability(getRemoteContact(ScreenAV.this).getUserId(), getCameraCapabilityBundle(ScreenAV.this, getSipSession(ScreenAV.this), getAudioController(ScreenAV.this), getUsbCameraHelper(ScreenAV.this), ipCameraController));
                        getSipSession(ScreenAV.this).adjustPreviewSizeByName("increase-remote-guidance", false);
                    } else {
                        getSipSession(ScreenAV.this).adjustPreviewSizeOnly(2, false);
                    }
                }
            }else {
                if(getSipSession(ScreenAV.this).isVideoConnected())
                    applyMenuFlags(ScreenAV.this, true, getAudioController(ScreenAV.this).isCameraOn(), getAudioController(ScreenAV.this).isMicrophoneOn(), externalCameraConnected, false, remoteVideoOn, canUseCamera(ScreenAV.this), false);
            }

            // update UI, audio and video mode to refresh icons
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    updateVideoButtonFor(ScreenAV.this);
                    if(getControlsOverlay(ScreenAV.this) != null)
                        getControlsOverlay(ScreenAV.this).setVisibility(View.GONE);
                    if(getControlsOverlay(ScreenAV.this) != null)
                        getControlsOverlay(ScreenAV.this).setVisibility(View.GONE);

                    if (!isSharingLocal(ScreenAV.this)) {
                        setViewVisible(getVideoToggleButton(ScreenAV.this), !getSipSession(ScreenAV.this).isRemoteVisible());
                        setViewVisible(getCameraButton(ScreenAV.this), !getSipSession(ScreenAV.this).isRemoteVisible());

                        VideoViewRenderer curFragment = null;
                        if(isGuidanceActive(ScreenAV.this) && isVideoActive(ScreenAV.this))
                            curFragment = getArRenderer(ScreenAV.this);
                        else if(isScreenShareLayout() || isGuidanceActive(ScreenAV.this) || isPhotoEditorShown())
                            curFragment = null; // no video fragment in screen share / Guidance mode / Photo Editor mode
                        else if(isCameraPaused(ScreenAV.this))
                            curFragment = getRemoteRendererOf(ScreenAV.this);
                        else
                            curFragment = getArRenderer(ScreenAV.this);

                        // update remote / local video fragment setting
                        if(curFragment != null) {
                            curFragment.setMirror(!isGuidanceActive(ScreenAV.this) && !isScreenShareActive(ScreenAV.this), getSipSession(ScreenAV.this).isMirrored());
                            // The local renderer flag is set only with active video and either no
                            // external camera or local sharing.
                            curFragment.setLocalRenderer(isVideoActive(ScreenAV.this) && (!getAudioController(ScreenAV.this).isUsingExternalCamera() || isSharingLocal(ScreenAV.this)));
                        }

                        if(getSipSession(ScreenAV.this).isRemoteVisible()) {
                            // While the camera is paused, the chosen renderer is force-hidden and
                            // the layout is left unchanged.
                            if(isCameraPaused(ScreenAV.this) && curFragment != null)
                                curFragment.setForceHideVideoView(true);
                            else {
                                setVisibleFlag(ScreenAV.this, !isCameraPaused(ScreenAV.this));
                                if(!isScreenShareLayout() && !isGuidanceActive(ScreenAV.this) && !isPhotoEditorShown()) {
                                    refreshVideoLayout(ScreenAV.this);
                                }

                            }
                        }
                    }

                    if(isVideoShared(ScreenAV.this)) {
                        updateVideoButtonFor(ScreenAV.this);
                    }

                    // Output adaptation is reset to zeros after the external camera goes away.
                    if(getSipSession(ScreenAV.this).isPreviewing())
                        getSipSession(ScreenAV.this).setAdaptOutput(0, 0, 0);

                }
            });

            // data channel media CAPABILITY MESSAGE
            if(getAudioController(ScreenAV.this).isCameraOn()) {
                conferenceController.sendCameraCapability(getRemoteContact(ScreenAV.this).getUserId(), getCameraCapabilityBundle(ScreenAV.this, getSipSession(ScreenAV.this), getAudioController(ScreenAV.this), getUsbCameraHelper(ScreenAV.this), ipCameraController));
            }
        }

        @Override
        public void onCancel(UsbDevice device) {

            logMessage("onCancel > externalCameraProcessing ? "+externalCameraBusy);

            // A cancelled request only ends the processing state. No other camera state changes.
            externalCameraBusy = false;
        }

    };

    /**
     * Starts and stops the camera preview as the preview surface is created and destroyed.
     */
    private CameraViewInterface.Callback cameraViewCallback = new CameraViewInterface.Callback() {

        @Override
        public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {

            if(getUsbCameraHelper(ScreenAV.this) == null)
                return ;

            logMessage("onSurfaceCreated: cam-opened ? "+getUsbCameraHelper(ScreenAV.this).W()+", cam-previewed ? "+getUsbCameraHelper(ScreenAV.this).d0());

            // Returns unless W() is true and d0() is false, so preview is started at most once for
            // each surface.
            if (!getUsbCameraHelper(ScreenAV.this).W() || getUsbCameraHelper(ScreenAV.this).d0()) {
                return;
            }
            getUsbCameraHelper(ScreenAV.this).x0();
        }

        @Override
        public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int width, int height) {

            if(getUsbCameraHelper(ScreenAV.this) == null)
                return ;

            logMessage("onSurfaceChanged: cam-opened ? "+getUsbCameraHelper(ScreenAV.this).W()+", cam-previewed ? "+getUsbCameraHelper(ScreenAV.this).d0());

        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {

            if(getUsbCameraHelper(ScreenAV.this) == null)
                return ;

            logMessage("onSurfaceDestroy: cam-opened ? "+getUsbCameraHelper(ScreenAV.this).W()+", cam-previewed ? "+getUsbCameraHelper(ScreenAV.this).d0());

            // The mirror check of onSurfaceCreated: y0() runs only when both W() and d0() are
            // true.
            if (getUsbCameraHelper(ScreenAV.this).W() && getUsbCameraHelper(ScreenAV.this).d0()) {
                getUsbCameraHelper(ScreenAV.this).y0();
            }
        }
    };

    /**
     * Supplies the two overlay views to the USB camera helper.
     */
    private UVCCameraHelper.g_2 cameraViewProvider = new UVCCameraHelper.g_2() {
        @Override
        public View a() {
            // This may be called off the UI thread. The view is returned at once, before the
            // posted visibility change has run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getControlsOverlay(ScreenAV.this) != null) {
                        getControlsOverlay(ScreenAV.this).setVisibility(View.VISIBLE);
                        getControlsOverlay(ScreenAV.this).setZ(-1);
                        getControlsOverlay(ScreenAV.this).setElevation(-1);
                    }
                }
            });
            return getControlsOverlay(ScreenAV.this);
        }

        @Override
        public View b() {
            return getControlsOverlay(ScreenAV.this);
        }

    };

	Messenger remoteMessenger = null; // tin nhắn gửi về caller
    /**
     * 101: -1 means no drawing is active.
     */
    private Activity activity = this;
	private float touchY;
	private float touchX;
	boolean recordRequested = false;
	boolean captureRequested = false;
	private boolean inForeground;
	private int callStateCode = -1;

	private NgnContact remoteContact;
	private NgnContact localContact;
	private AtomicBoolean stopRequested = new AtomicBoolean(false);
	private boolean hideSmallVideo;
	private ConferenceView glassOverlay;

	private String localUserId;
	private String currentMode = "";
	private boolean hideControlsPending = false;
	private boolean autoFocusEnabled;
    /**
     * A null value means support has not been determined yet, which is distinct from false.
     */
    private Boolean flashSupported = null;
	private Boolean focusSupported = null;
	private RemoteGuidanceInformation guidanceInfo;
	private ImageView cameraButton;

	private ImageView flashButton;
	private ImageView chatButton;
    private Map<String, CameraBundle> cameraInfoMap = new TreeMap<>();
	private ImageView speakerButton;

	private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler;
	Intent pendingIntent;
	private TextView unreadCountText;
	private ImageView exposureButton;
	private PhotoEditorMainMenu photoEditorMenu;
	private boolean photoEditorShown = false;
	private BroadcastReceiver broadcastReceiver;
	private InCallBaseBinding arFragment;
	private PointF lastTouchPoint;

	static void logCall(String msg) {
		writeLog(msg);
	}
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

	static PhotoEditorMainMenu getMainMenu(ScreenAV av) {
		return av.photoEditorMenu;
	}

	static void hideControls(ScreenAV av) {
		av.fadeOutControls();
	}

	static boolean hangUpCallFor(ScreenAV av) {
		return av.hangUpCall();
	}

	static ImageView getCameraIcon(ScreenAV av) {
		return av.cameraIcon;
	}

	static PlaneDiscoveryController getPlaneDiscovery(ScreenAV av) {
		return av.planeDiscoveryController;
	}

	static void bindRendererFor(ScreenAV av, VideoViewRenderer renderer, String key) {
		av.bindRenderer(renderer, key);
	}

	static void hideControlsOverlayFor(ScreenAV av) {
		av.hideControlsOverlay();
	}

	static void startRtspFor(ScreenAV av, int cameraType) {
		av.startRtsp(cameraType);
	}

	static ImageView getExposureButton(ScreenAV av) {
		return av.exposureButton;
	}

	static void bindRemoteOrLocalVideoFor(ScreenAV av, VideoViewRenderer renderer, boolean local) {
		av.bindRemoteOrLocalVideo(renderer, local);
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
		log("@@@@@@@@@@@@@@@@@@@@@@@hangUpCall......................... mCallStateCode=" + (callStatusCode));
		int stateCode = callStatusCode;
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
		callStatusCode = 709;
		connectingFlag.set(true);
		busy.set(false);
		if (hideControlsTask != null) {
			mHandler.removeCallbacks(hideControlsTask);
			hideControlsTask = null;
		}

		log("SAV hangUpCall id= " + sipSession.getId() + ", " + sipSession.getState().name() + ", " + sipSession.getMediaType().name() + ", broken ? " + sipSession.isBroken());
		// Pending keep-calling, dismiss, auto-hide and retry tasks are cancelled so none of them
		// runs against a session that is being torn down.
		mHandler.removeCallbacks(keepCallingTask);
		mHandler.removeCallbacks(dismissRunnable);
		mHandler.removeCallbacks(autoHideTask);
		mHandler.removeCallbacks(retryCallRunnable);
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
		if (externalCameraConnected) {
			startHqPhotoCountdown();
		} else {
			closeMainCamera();
		}
	}

    /**
     * This handler listens to the recording service. Only MSG_STOP is acted on, and it stops
     * screen capture.
     */
    private class RecordingMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            ScreenCaptureService.logInfo("SAV handleMessage " + msg.what);
            if (msg.what == RecordingHandlerService.MSG_STOP) {
                ScreenAV.this.stopScreenCapture(2);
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
		log(">>>>>>>>>>>>>> HANGING UP with config: " + key + "-" + value + ", sesssion id = " + session.getId());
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
				planeDiscoveryController.show();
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
				planeDiscoveryController.hide();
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
						setSwitchingCamera(ScreenAV.this, false);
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
						setSwitchingCamera(ScreenAV.this, false);
						AppLog.info("SAV AR onCameraSwitchError > " + msg);
						// Only error code 98 turns AR off. The remote side is notified and the
						// ARCore setting is disabled only when the command came from a sender
						// other than the frozen one.
						if (code == 98) {
							if (cmd != null && !cmd.getSenderId().equals(getLocalUserId(ScreenAV.this))) {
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
			unread = ImHistoryManager.getInstance().getUnseenCount(ChatUtils.withDefaultSuffix(remoteContact.getUserId()));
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
			float centerVal = Math.abs(delta / 100);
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
		CameraBundle info = cameraInfoMap.get(getVictimName());
		if (info == null) {
			return null;
		}
		List items = new ArrayList<>();
		if (isExpertEditing() && info.isLaserSupport) {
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
		if (controlsOverlay != null && (!autoFocusEnabled || isPictureInPictureMode())) {
			controlsOverlay.setVisibility(View.GONE);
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

	private void startFrameCapture(boolean mirror) {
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
		for (String key : new ArrayList<String>(remoteStreams.keySet())) {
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
    private ImageView annotateButton;
    private Coordinator coordinator;
    private BroadcastReceiver bluetoothReceiver;
    private OrientationEventListener orientationListener;
    private Drawable placeholderDrawable;
    private PTZMenu ptzMenu;
    RemoteGuidanceMenu remoteGuidanceMenu;
    private boolean controlStarted;
    private boolean guidanceEnabled;
    private View contentView;
    private boolean recording;
    private View pipView;
    private boolean mainRendererActive;
    private boolean inPictureInPicture;
    private AtomicBoolean terminated = new AtomicBoolean(false);
    private boolean isPaused = false;
    private Timer refreshTimer = null;
    private int cameraIndex = 0;
    Messenger replyMessenger = null;

    private void hideFullScreenUiForPip() {
        AppLog.logInfo("SAV @hideFullScreenUI4PiP isInPictureInPictureMode ? " + inPictureInPicture + ", isPausedActivity=" + isPaused);
        // The backgrounded flag is set before any view changes, even when the steps below fail
        // part way.
        backgrounded = true;

        // The color picker is dismissed here so it is not left over the small picture-in-picture
        // window.
        if (isDialogShowing()) colorPicker.dismiss();

        controlsOverlay.setVisibility(View.GONE);

        if (isVideoCall) {
            if (!hideSmallVideo)
                remoteRenderer.setVisibility(View.GONE);

            if (isScreenShareActive)
                deleteLocalButton.setVisibility(View.GONE);

            if (photoEditorView != null && photoEditorView.isStarted())
                photoEditorView.setInPictureInPictureMode(true);

            localRenderer.setVisibilityDisplayName(View.GONE);
        } else {
            // Audio-only calls have no video to shrink, so the call manager is minimized and the
            // contact card is scaled down instead.
            if (callManager != null) callManager.unregister();

            rootView.findViewById(R.id.hangup_call).setVisibility(View.GONE);
            // The avatar is set to 80 dp, converted to pixels for this display, and the name text
            // to 18.
            final int n = UiHelper.dpToPx(activity, 80);

            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().width = n;
            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().height = n;
            ((TextView) rootView.findViewById(R.id.contact_item_displayname)).setTextSize(18);
        }
    }

    private void handleTerminated(final boolean displayText) {
        log(">>>>>>>>>>>>>>>> ON TERMINATED > " + displayText + ", " + terminated.get() + ", " + viewType.name());
        if (arFragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && arFragment.sceneView != null) {
            arFragment.sceneView.setOnStopping(true);
        }
        if (isScreenCaptureServiceRunning()) {
            stopScreenCapture(0);
        }

        // The terminated flag is checked only after the scene-stop flag and screen capture
        // shutdown, so those two run on every call, even a repeated one; everything below runs at
        // most once per screen.
        if (terminated.get()) return;
        // get and set are two separate steps, so two threads reaching here together could both
        // pass the check; the guard holds only while callers stay on one thread.
        terminated.set(true);

        if (externalCameraConnected) {
            setDisplayMode(false, 1);
        }

        if (remoteVideoOn) {
            stopVideoSession();
        }

        // Every session callback is cleared before the renderers are released, so no camera, data
        // channel or stream event can reach a renderer that is already gone.
        sipSession.setTextureView(null);
        sipSession.setReusePeerConnection(false);
        sipSession.registerPeerConnectionCallback(null);
        sipSession.setOnCameraEventListener(null);
        sipSession.registerDataChannelListener(null);
        sipSession.registerUserStreamListener(null);

        // A media message goes out only when this side placed the call and the AR flag never
        // became true.
        if (!arStarted && sipSession.isOutgoingCall()) {
            final String chatAddress = ChatUtils.withDefaultSuffix(remoteContact.getUserId());
            new ChatSession(chatAddress).sendMediaMessage(sipSession.getMediaType(), sipSession.getCallCode());
        }

        // Each renderer is detached from its touch listener, released and then nulled, so a later
        // pass or a stray touch finds null rather than a released renderer.
        VideoViewRenderer temp;
        if ((temp = localRenderer) != null) {
            temp.setVideoViewTouchListener(null);
            localRenderer.release();
            localRenderer = null;
        }

        if ((temp = remoteRenderer) != null) {
            temp.setVideoViewTouchListener(null);
            remoteRenderer.release();
            remoteRenderer = null;
        }

        if ((temp = fullscreenRenderer) != null) {
            temp.setVideoViewTouchListener(null);
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }

        if (this.orientationListener != null)
            this.orientationListener.disable();

        // The clock updater is removed before the Termwait early return, so the call timer stops
        // even when the screen stays open.
        this.mHandler.removeCallbacks(this.clockUpdater);

        // In the Termwait view the screen is left open: no end text, no sound stop, no reset of
        // the meeting start time and no closeScreen.
        if (viewType == ViewType.ViewTermwait) {
            return;
        }

        if (displayText)
            showCallEnded(getString(R.string.string_call_terminated));

        getEngine().getSoundService().stopAll();

        // The stored meeting start time is cleared to an empty string when the screen closes.
        NotificationEngine.getInstance().getConfigurationService().putString("TIME_MEETING_STARTED", "", true);

        closeScreen("onTerminated " + displayText);
    }

    private void startRtsp(int cameraType) {
        remoteVideoOn = true;
        // With guidance off, no external camera in use and a camera type other than 0, the RTSP
        // stream is not started; only the camera icon click and the external camera mode run, and
        // the method returns.
        if (!guidanceEnabled && !sipSession.isExternalCameraInUse() && cameraType != 0) {
            DebugLog.log(sipSession.getLogger(), "SAV @startRTSP: IGNOREEEEEEEEEEEEEEEEEEEEEEEEEEEE index = " + cameraType);
            callActive = true;

            cameraIcon.performClick();
            sipSession.setExternalCameraMode(true, guidanceEnabled, true);
            audioController.setCameraOn(true);
            return;
        }
        // callActive is true only when the branch above returned early, and is reset to false on
        // every other path.
        callActive = false;

        // PTZ options are set only when an IP camera is configured and the current URL equals its
        // RTSP URL; flash counts as supported when either a flash-on or a flash-off URL is set.
        if (DEFAULT_CONFIG.isConnected() && this.rtspURL.equals(DEFAULT_CONFIG.getStreamUri())) {
            if (!isExpertEditing() && !isExpertInAR()) {
                if (isInVideoCall()) {
                    if (this.ptzMenu != null) {
                        this.ptzMenu.setFeatureSupport(DEFAULT_CONFIG.isPanTiltSupported()
                                , false
                                , false
                                , true
                                , DEFAULT_CONFIG.isZoomSupported());
                    }
                }
            } else {
                remoteGuidanceMenu.setPtzFlags(DEFAULT_CONFIG.isPanTiltSupported()
                        , false
                        , false
                        , true
                        , DEFAULT_CONFIG.isZoomSupported());
            }
        }

        String src = this.rtspURL;
        AppLog.logDebug("Start streaming from: " + src);
        // An empty URL stops here with remoteVideoOn still true, and with the PTZ menus possibly
        // already updated.
        if (NgnStringUtils.isNullOrEmpty(src)) return;

        updateVideoButton();
        sipSession.setExternalCameraMode(true, guidanceEnabled, true);
        audioController.setExternalCameraName(this.rtspURL);
        audioController.setExternalCamera(true, "rtsp");

        SurfaceTextureHelper localTextureHelper;

        // With guidance on, the surface helper comes from the session's IP capturer; when that
        // capturer or its helper is null the method returns before any RTSP client is made.
        if (guidanceEnabled) {
            if (sipSession.getIpCapturer() == null) {
                DebugLog.log(sipSession.getLogger(), "SGC @startRTSP1 video track already is removed in PCF, it's going to close!");
                return;
            }
            localTextureHelper = sipSession.getIpCapturer().getSurfaceHelper();
            if (localTextureHelper == null) {
                DebugLog.log(sipSession.getLogger(), "SAV @startRTSP video track already is removed in PCF, it's going to close!");
                return;
            }
        } else {
            // With guidance off, a new surface texture helper is made on the session's EGL
            // context, and the camera buttons are disabled while the external stream plays.
            localTextureHelper = SurfaceTextureHelper.create("IP_CAMERA_CAPTURER", sipSession.getEglBase().getEglBaseContext());
            audioController.setCameraOn(true);
            setViewEnabled(cameraButton, false);
            setViewEnabled(cameraIcon, false);
            // The RTSP frames go to the local renderer during control mode, and otherwise to the
            // remote renderer when the camera is running; in screen share or while the photo
            // editor is shown, no renderer is chosen.
            VideoViewRenderer videoRenderer = null;
            if (controlStarted && isInVideoCall()) {
                videoRenderer = localRenderer;
            } else if (!isScreenShareLayout() && !controlStarted && !isPhotoEditorShown()) {
                if (cameraRunning) {
                    videoRenderer = remoteRenderer;
                } else {
                    videoRenderer = localRenderer;
                }
            }
            if (videoRenderer != null) {
                // Mirroring is off for the external stream, and the vertical flip follows the
                // session setting.
                videoRenderer.setMirror(false, sipSession.isVerticalFlip());
                if (sipSession.isLocalVideoHidden()) {
                    videoRenderer.setForceHideVideoView(false);
                }
            }

            if (isCallEnding && !isScreenShareActive && !controlStarted)
                handleSecondDisplayScreen(false, isScreenShareActive || controlStarted, localUserId);
        }

        surfaceHelper = localTextureHelper;

        // The RTSP client is reused between starts; only the listeners and init are applied again
        // on each start.
        if (rtspClient == null)
            rtspClient = new RtspClient();

        rtspClient.setRtspListener(rtspStatusListener);
        rtspClient.setDecoderListener(videoDecodeListener);

        // Empty strings are passed for the two credential arguments.
        rtspClient.play(new Surface(surfaceHelper.getSurfaceTexture()), Uri.parse(src), "", "", "rtsp-client-android");

        rtspClient.setPlayback(true, false);
    }

    static ImageView getExternalCameraButton(ScreenAV screenAV) {
        return screenAV.externalCameraButton;
    }

    static PTZMenu getPtzMenu(ScreenAV screenAV) {
        return screenAV.ptzMenu;
    }

    static boolean isMenuShowing(ScreenAV screenAV) {
        return screenAV.isDialogShowing();
    }

    static boolean forwardTouch(ScreenAV screenAV, MotionEvent motionEvent) {
        return screenAV.handleTouchDrag(motionEvent);
    }

    // Returns the stream key that belongs to the remote contact, or "" if there is none.
    private String findRemoteStreamKey() {
        // The key set is copied before the loop, so a change to the map while it runs cannot break
        // the iteration.
        for (String key : new ArrayList<String>(remoteStreams.keySet())) {
            // The match is by prefix, so the first key found that starts with the remote user ID
            // is returned; map order decides which key wins when several match.
            if (key.startsWith(remoteContact.getUserId())) {
                return key;
            }
        }
        return "";
    }

    private void hidePhotoEditorMenu() {
        photoEditorMenu.clearAnimation();
        photoEditorMenu.setVisibility(View.GONE);
    }

    private void onTrackingPlane() {
        // This runs once per AR readiness: the ready flag is set after the first call, so the UI
        // update and the "ready" message are not sent again.
        if (!guidanceInfo.isARCoreReady2Draw()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getArRenderer(ScreenAV.this).setTvARState(true);
                    getPlaneDiscovery(ScreenAV.this).hide();
                }
            });
            AppLog.logVerbose("SAV AR onTrackingPlane > ");
            guidanceInfo.setARCoreReady2Draw(true);
            conferenceController.sendArState("ready");
        }
    }

    private void startScreenCapture() {
        ScreenCaptureService.logInfo("SAV startScreenCapture");
        // The pending intent is cleared before the permission prompt, and the leave-hint handling
        // is skipped so the prompt does not count as leaving the call.
        pendingIntent = null;
        ignoreHandleEventLeaveHint();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 103 identifies the screen-capture permission result.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 103);
    }

    static ButtonMicrophone getButtonMicrophone(ScreenAV screenAV) {
        return screenAV.microphoneButton;
    }

    static RtspClient getRtspClient(ScreenAV screenAV) {
        return screenAV.rtspClient;
    }

    static void hideRenderers(ScreenAV screenAV) {
        screenAV.checkLocationPermissionAndStartLocationService();
    }

    static boolean isCameraSwitchable(ScreenAV screenAV) {
        return screenAV.isCallDialing();
    }

    private String getVictimName() {
        return this.guidanceInfo.getmVictim();
    }

    private void initMcuController() {
        ImAttachmentHelper attachmentHelper = new ImAttachmentHelper(this);

        conferenceController = new DataChannelControlManager(true, remoteContact.getUserId());

        conferenceController.init(this, sipSession, guidanceInfo);
        // The call's data channel is ready (isDataChannelReady): the camera can be controlled over it.
        controlAllowed = true;
        sessionListener = conferenceController;
        conferenceController.setAttachmentHelper(attachmentHelper);
        conferenceController.setMcuListener(new ScreenAvMcuListener(this));
        conferenceController.setMeetingUiListener(new DataChannelControlManager.MeetingUiListener() {
            @Override
            public void showRaiseHand(boolean show, String userId) {
            }

            @Override
            public void showFocusMode(boolean show) {
                if (show) {
                    // Focus-lock and flashlight changes take effect only when show is true; when
                    // it is false only a log line is written.
                    setLayoutLocked(ScreenAV.this, conferenceController.isFocusLocked());
                } else {
                    Log.e("dc_camera", "SAV still old FOCUS state");
                }
            }

            @Override
            public void showPermissionChange(boolean isScreenShareAllowed, String senderId
                    , boolean isUnmuteAllowed, String victimId) {
            }

            @Override
            public void showLaser(boolean show, boolean isRemoteSupportAR) {
                if (show) {
                    CameraBundle bundle = getCameraInfoMap(ScreenAV.this).get(getCallerName(ScreenAV.this));
                    if (bundle != null) bundle.supportFaceDetect = isRemoteSupportAR;
                }
            }

            @Override
            public void showFlashlight(boolean show) {
                if (show) {
                    setVideoEnabled(ScreenAV.this, conferenceController.isFlashlightOn());
                } else {
                    Log.e("dc_camera", "SAV still old FLASH state");
                }
            }

            @Override
            public void showZoom(boolean show, int speed) {
                if (show) {
                    Log.e("dc_camera", "SAV still old ZOOM state");
                    CameraBundle bundle = getCameraInfoMap(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if (bundle != null)
                        bundle.zoomCurrent = conferenceController.getZoomLevel();
                } else {
                    applyZoomLevel(ScreenAV.this, conferenceController.getZoomLevel());
                }
            }

            @Override
            public void showExposure(boolean show, String exposure) {
                if (show) {
                    CameraBundle bundle = getCameraInfoMap(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if (bundle == null) return;

                    // Any exposure value other than "auto" turns the auto-exposure lock on.
                    bundle.autoExposureLockValue = !"auto".equals(exposure);

                    // Exposure strings that are not numbers, such as "auto", leave exposureCurrent
                    // unchanged.
                    try {
                        bundle.exposureCurrent = Integer.valueOf(exposure);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void showUnmuteMicrophone(boolean showUnmuteRequest, String senderId) {
            }
        });

        conferenceController.setCameraSettingListener(new DataChannelControlManager.CameraSettingListener() {
            @Override
            public void setExposureValue(int exposureRange, boolean autoExposureLockValue) {
                if (!canStartArCore(ScreenAV.this)) return;

                CameraBundle bundle = getCameraInfoMap(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                if (bundle == null) return;

                bundle.exposureCurrent = exposureRange;
                // The stored lock value is the inverse of the value received, while the menus are
                // given the received value as it is.
                bundle.autoExposureLockValue = !autoExposureLockValue;

                if (isSessionActive(ScreenAV.this) || isScreenShareMode(ScreenAV.this)) {
                    remoteGuidanceMenu.setExposureAuto(autoExposureLockValue);
                } else {
                    getPtzMenu(ScreenAV.this).setExposureAuto(autoExposureLockValue);
                }
            }

            @Override
            public void setAntibandingMode(String antibanding) {
                if (!canStartArCore(ScreenAV.this)) return;

                CameraBundle bundle = getCameraInfoMap(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                if (bundle == null) return;

                // The antibanding strings map as follows: "auto" to 3, "60" to 2, "50" to 1 and
                // "off" to 0; any other string is ignored.
                int mode = -1;

                if ("auto".equals(antibanding)) {
                    mode = 3;
                } else if ("60".equals(antibanding)) {
                    mode = 2;
                } else if ("50".equals(antibanding)) {
                    mode = 1;
                } else if ("off".equals(antibanding)) {
                    mode = 0;
                }

                if (mode == -1) return;

                bundle.currentAntibanding = String.valueOf(mode);

                // The setting is shown on the guidance menu during a session or screen share, and
                // on the PTZ menu otherwise.
                if (isSessionActive(ScreenAV.this) || isScreenShareMode(ScreenAV.this)) {
                    remoteGuidanceMenu.setSelectedAntibanding(String.valueOf(mode));
                } else {
                    getPtzMenu(ScreenAV.this).setSelectedAntibanding(String.valueOf(mode));
                }
            }

            @Override
            public void setZoomValue(int speed) {
                applyZoomLevel(ScreenAV.this, speed);
            }

            @Override
            public void setLaserValue(boolean supportFaceDetect) {
                if (isSessionActive(ScreenAV.this)) {
                    CameraBundle bundle = getCameraInfoMap(ScreenAV.this).get(getCallerName(ScreenAV.this));

                    if (bundle != null) bundle.supportFaceDetect = supportFaceDetect;
                }
            }

            @Override
            public void setFocusValue(boolean focusModeIsLocked) {
                setLayoutLocked(ScreenAV.this, focusModeIsLocked);
            }

            @Override
            public void setFlashlightValue(boolean flashlightOn) {
                setVideoEnabled(ScreenAV.this, flashlightOn);
            }

        });
        conferenceController.setP2pListener(new DataChannelControlManager.P2pListener() {
            @Override
            public void onVerifyIdentity(String requestId, String senderId) {
                // The camera is closed before the verify screen opens; 700 is passed to
                // closeCamera. Request code 102 identifies the verify result.
                getSipSession(ScreenAV.this).closeCamera(700);
                Intent intent = new Intent(ScreenAV.this, ScreenVerifyUser.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("requestId", requestId);
                intent.putExtra("senderId", senderId);
                intent.putExtra("threadId", getRemoteContact(ScreenAV.this).getSipId());
                ignoreHandleEventLeaveHint();
                startActivityForResult(intent, 102);
            }

            @Override
            public void onQueryCapability(String senderId, String uuid) {
                if (isVideoMode(ScreenAV.this)) {
                    conferenceController.sendCameraCapabilityTo(senderId, uuid,
                            getCameraCapabilityBundle(ScreenAV.this,
                                    getSipSession(ScreenAV.this),
                                    getAudioController(ScreenAV.this),
                                    getUsbCameraHelper(ScreenAV.this),
                                    ipCameraController));
                }
            }

            @Override
            public void onCancelVerify(String userId, String senderId) {
                CallObservable.getInstance().notifyCancelVerification();
                UiHelper.showToast(R.string.sender_cancelled_verification_request, Toast.LENGTH_LONG);
            }

            @Override
            public void onMicrophoneState(String senderId, String microphoneState) {
                // In this state the microphone flag is applied without checking the sender;
                // otherwise only messages from the remote contact are applied.
                if (isVideoPaused(ScreenAV.this)) {
                    boolean enabled = microphoneState.equals("1");
                    setEnabledFlag(ScreenAV.this, enabled);
                    if (needsAdvancedVersion(ScreenAV.this)) {
                        showToastWithGravity(getString(R.string.string_need_advancedversion), Toast.LENGTH_LONG, true);
                    }
                    return;
                }
                if (!senderId.equals(getRemoteContact(ScreenAV.this).getUserId()))
                    return;
                // The value "1" means enabled; any other string means disabled.
                boolean enabled = microphoneState.equals("1");
                setEnabledFlag(ScreenAV.this, enabled);

                if (!isPendingFlag(ScreenAV.this) && isMainRendererActive(ScreenAV.this)) {
                    if (!isGuidanceActive(ScreenAV.this) && isMainRendererActive(ScreenAV.this)
                            || isGuidanceActive(ScreenAV.this) && !isVideoActive(ScreenAV.this)) {
                        getArRenderer(ScreenAV.this).setCameraIsOff(!enabled);
                    }
                } else {
                    getRemoteRenderer(ScreenAV.this).setCameraIsOff(!enabled);
                }

                if (canShowPreview(ScreenAV.this)) {
                    applyState(ScreenAV.this, RecordingHandlerService.MSG_STREAM_UPDATE);
                }
            }

            @Override
            public void onHoldConference(String holdMessage, boolean holdRenderer) {
                // An empty or null hold message is ignored.
                if (TextUtils.isEmpty(holdMessage)) return;

                applyStatus(ScreenAV.this, holdMessage, holdRenderer);
            }

            @Override
            public void onCameraState(String senderId, String cameraState) {
                if (!senderId.equals(getRemoteContact(ScreenAV.this).getUserId()))
                    return;

                cameraState.equals("1");
            }
        });

        conferenceController.setScreenShareListener(new DataChannelControlManager.ScreenShareListener() {
            @Override
            public void onScreenShareState(boolean isScreenShareActive) {
                setScreenShareActive(ScreenAV.this, isScreenShareActive);
                setRecordingState(ScreenAV.this, isRecording(ScreenAV.this));
            }

            @Override
            public void onScreenShareCommand(String senderId, boolean isAttachMode, int color) {
                if (isPendingFlag(ScreenAV.this)) {
                    // A remote draw is synced only while the pending flag is set, and attach-mode
                    // commands are skipped while recycle is selected.
                    if (!isAttachMode || !getMainMenu(ScreenAV.this).isRecycleSelected()) {
                        getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getArRenderer(ScreenAV.this).syncDrawState(senderId, color);
                                getArRenderer(ScreenAV.this).notifyFrame();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * openExternalCamera is called with -1 as its middle argument.
     */
    private void setDisplayMode(boolean displayMode, int remoteMode) {
        openExternalCamera(displayMode, -1, remoteMode);
    }

    private BottomSheetBehavior bottomSheet;

    private CallAudioBinding inCallAudioBinding;
    private DrawingNode drawing;
    private float scaleFactor = 1.0F;
    private boolean autoOpenExternalCamera;
    private Timer callTimer;
    private View cameraPreviewView;
    private boolean accelerometerEnabled;
    private UVCCameraHelper usbCameraHelper;

    /**
     * Order matters here: external camera mode is switched off and the surface listener stopped
     * before sending state is changed, so frames stop before capability is re-announced.
     */
    private void stopVideoSession() {
        remoteVideoOn = false;
        updateVideoButton();
        sipSession.setExternalCameraMode(false, guidanceEnabled, false);
        audioController.resetExternalCamera();
        if (surfaceHelper != null) {
            surfaceHelper.stopListening();
        }

        if (!guidanceEnabled) {
            // Capability and preview size are updated only when video was actually being sent; a
            // remote-guidance call announces the new camera capability to the contact.
            if (sipSession.isSendingVideoData()) { //In case, we are sending video data
                audioController.setCameraOn(false);

                writeLog("stopSendingVideoData > false");

                if (isInVideoCall()) {
                    conferenceController.sendCameraCapability(remoteContact.getUserId(), getCameraCapabilityBundle(ScreenAV.this, sipSession, audioController, usbCameraHelper, ipCameraController));

                    sipSession.adjustPreviewSizeByName("increase-remote-guidance", false);
                } else {
                    sipSession.adjustPreviewSizeOnly(2, false);
                }
            }

            setViewEnabled(cameraButton, !sipSession.isOnHold());
            setViewEnabled(cameraIcon, !sipSession.isOnHold());

            VideoViewRenderer renderer;
            // Chooses which renderer shows the local preview: the local one during control in a
            // video call, otherwise depending on cameraRunning, or none in screen share,
            // control or photo editing.
            if (controlStarted && isInVideoCall()) {
                renderer = localRenderer;
            } else if (!isScreenShareLayout() && !controlStarted && !isPhotoEditorShown()) {
                renderer = cameraRunning ? remoteRenderer : localRenderer;
            } else {
                renderer = null;
            }

            if (renderer != null) {
                // Mirroring is turned off during control or screen share and on otherwise.
                renderer.setMirror((controlStarted || isScreenShareActive) ? false : true, sipSession.isPreviewStarted());
            }

            if (sipSession.isOnHold()) {
                if (cameraRunning && renderer != null) {
                    renderer.setForceHideVideoView(true);
                } else {
                    // While on hold, a running camera with a chosen renderer is only force-hidden;
                    // otherwise the flag is toggled instead of hiding, so this branch changes
                    // layout state rather than the view.
                    cameraRunning = !cameraRunning;
                    // Reached only when on hold with no renderer or with cameraRunning false;
                    // flipping cameraRunning swaps which renderer the conference layout treats as
                    // the main view before it is rebuilt.
                    if (!isScreenShareLayout() && !controlStarted && !isPhotoEditorShown()) {
                        updateConferenceLayout();
                    }
                }
            }

            // Zero output size is passed to reset adaptive output once external capture ends.
            sipSession.setAdaptOutput(0, 0, 0);
        }

        // A running RTSP stream is stopped last, whether or not guidance is enabled.
        if (rtspClient != null && rtspClient.isStreaming()) {
            rtspClient.stop();
        }
    }

    static ImageView accessFlashIcon(ScreenAV screen) {
        return screen.flashIcon;
    }

    static BottomSheetBehavior accessBottomSheet(ScreenAV screen) {
        return screen.bottomSheetBehavior;
    }

    static void accessCheckRemoteGuidanceMenu(ScreenAV screen) {
        screen.checkRemoteGuidanceMenu();
    }

    static boolean accessIsPictureInPictureMode(ScreenAV screen) {
        return screen.isPictureInPictureMode();
    }

    static void accessUpdateConferenceLayout(ScreenAV screen) {
        screen.updateConferenceLayout();
    }

    private String getActiveExpertId() {
        return guidanceInfo.getmActiveExpertId();
    }

    private void initCallControls() {
        rootView.findViewById(R.id.hangup_call).setOnClickListener(callControlListener);
        chatButton = (ImageView) rootView.findViewById(R.id.start_chat);
        speakerButton = (ImageView) rootView.findViewById(R.id.incall_control_speaker);
        microphoneButton = (ButtonMicrophone) rootView.findViewById(R.id.incall_control_microphone);
        microphoneButton.setMainControlButton(true);
        microphoneButton.setMicrophoneOnAndSelectedParent(audioController.isMicrophoneOn());
        overlayView = rootView.findViewById(R.id.bg_incall_control_microphone);

        overlayView.setOnClickListener(callControlListener);
        chatButton.setOnClickListener(callControlListener);
        speakerButton.setOnClickListener(callControlListener);
        speakerButton.setSelected(audioController.isSpeakerPhoneOn());
        setButtonState(speakerButton, audioController.isSpeakerPhoneOn() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
    }

    private void openExternalCamera(boolean flag, int index, int retry) {
        externalCameraBusy = true;
        AppLog.debug("openExternalCamera > " + flag + ", xopen = " + usbCameraHelper.W() + ", isCameraRunning ? " + sipSession.isCameraRunning()
                + ", isSendingVideo ? " + audioController.isCameraOn() + ", index = " + retry);

        // On a request to open with a nonzero retry while guidance is off and the session camera
        // is not running, the camera is started through the normal camera control first and the
        // external open is abandoned for this call; callActive records that this path was taken.
        if (!guidanceEnabled && flag && !sipSession.isCameraRunning() && retry != 0) {
            callActive = true;
            cameraIcon.performClick();
            return;
        }

        // With auto-open on and no camera sending yet, the camera control is clicked but execution
        // continues, so the external camera is still opened below in the same call.
        if (!guidanceEnabled && autoOpenExternalCamera && !audioController.isCameraOn()) {
            cameraIcon.performClick();
            //Don't return here.
        }

        callActive = false;

        externalCameraRetryCount = 0;

        cameraActive = flag;

        if (flag) { // open camera

            // W() is treated as "already open": returning early clears externalCameraBusy so a later open
            // request is not blocked by a stale in-progress flag.
            if (usbCameraHelper.W()) { // Hey, Camera is already open. Aha... skip it.
                externalCameraBusy = false;
                return;
            }

            // stop screen capture if it is running
            if (sipSession.isScreenCaptureActive()) {
                stopScreenCapture(3);
            }

            // On devices named "embt4" the built-in preview is stopped before the USB camera is
            // opened; elsewhere the preview is left running.
            if (Build.DEVICE != null && Build.DEVICE.equalsIgnoreCase("embt4")) {
                Log.d("whlwhl", "stopCameraPreview:" + sipSession.isPreviewStarted());
                if (sipSession.isPreviewStarted()) {
                    sipSession.stopCameraPreview(true);
                }
            }

            // Query the external camera size
            int[] externalCameraSize = sipSession.getExternalCameraSize();

            AppLog.debug("External camera size:" + externalCameraSize[0] + "x" +  externalCameraSize[1]);

            // In a video call the width is raised to at least HD; a camera reporting 640x480 would
            // be set to the HD width and height, both replaced together so the aspect follows HD
            // rather than the camera.
            if (isInVideoCall()) {     // use at least the HD resolution
                if( externalCameraSize[0] <  CameraUtils.VideoGraphicSize.HD.width) {       // width below HD: use the HD width and height
                    usbCameraHelper.s0(CameraUtils.VideoGraphicSize.HD.width , CameraUtils.VideoGraphicSize.HD.height);
                } else {    // otherwise use the size reported by the camera
                    usbCameraHelper.s0(externalCameraSize[0] , externalCameraSize[1]);
                }
            } else { // in case of normal videocall uvc camera info assign as it is.
                usbCameraHelper.s0(externalCameraSize[0], externalCameraSize[1]);
            }

            // An index of -1 means "use the default camera id" reported by the helper; any other
            // value is used as given.
            if (index == -1) {
                cameraId = usbCameraHelper.F(); // Get the default camera id
            } else {
                cameraId = index;
            }

            // Try to open USB camera
            if (!usbCameraHelper.m0(cameraId)) {
                externalCameraBusy = false;
                return;
            }
        } else {    // Close the camera
            // Closing cancels any pending retry timer; cancel errors are swallowed so the close
            // always continues to y0().
            cameraRetrying = false;
            if (callTimer != null) {
                try {
                    callTimer.cancel();
                } catch (Throwable t) {
                    // ignored
                }
                callTimer = null;
            }

            usbCameraHelper.y0();

            // Listener and state are reset only when r() reports false after y0(); otherwise
            // cameraActive and externalCameraBusy keep their values.
            if (!usbCameraHelper.r()) {
                cameraActive = false;
                usbDeviceListener.b(null);
                externalCameraBusy = false;
            }

            if (cameraPreviewView != null) {
                cameraPreviewView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels and clears both the hide timer and the refresh task; safe to
     * call repeatedly since each is nulled after cancelling.
     */
    private void stopReconnectWaitingTimer(String tag) {
        AppLog.info("SAV stopReconnectWaitingTimer " + (hideTimer != null) + ", " + (refreshTask != null) + ", reason: " + tag);
        if (hideTimer != null) {
            hideTimer.cancel();
            // purge() drops cancelled tasks from the timer queue before the timer is released.
            hideTimer.purge();
            hideTimer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private static void writeLog(String content) {
        AppLog.debug(content);
    }

    static ImageView accessCameraButton(ScreenAV screen) {
        return screen.cameraButton;
    }

    static void accessCheckVisibilityStartControlButton(ScreenAV screen) {
        screen.checkVisibilityStartControlButton();
    }

    static boolean accessIsLocalStreamTag(ScreenAV screen, String tag) {
        return screen.isLocalStreamTag(tag);
    }

    static void accessAttachSession(ScreenAV screen, AvCallSession session, boolean on) {
        screen.attachSession(session, on);
    }

    private int setFlashlight(boolean isOn, boolean isInternal) {
        // -7 is returned without touching any camera while cameraBusy is set.
        if (cameraBusy) {
            return -7;
        }

        int res = 0;

        // Returns 0 on success; the accelerometer flag and mic state follow the requested value
        // only when the toggle succeeds.
        if (isOn) // Turn on the flashlight
        {
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCameraPv600()) {
                    res = ipCameraController.toggleFlash(isInternal);
                } else if (!audioController.isRtspCamera()) {
                    res = usbCameraHelper.A(isInternal);
                }
            } else {
                res = sipSession.toggleFlash(isInternal);
            }

            if (res == 0) {
                accelerometerEnabled = isInternal;
                setMicState(isInternal);
            }
            return res;
        } else { // Turn off the flashlight
            // While the expert is editing, the off request is forwarded as a recording command and
            // res stays 0 with no local state change.
            if (isExpertEditing()) {
                conferenceController.sendRecordingCommand(isInternal);
            } else {
                if (audioController.isUsingExternalCamera()) {
                    if (audioController.isExternalIpCameraPv600()) {
                        res = ipCameraController.toggleFlash(isInternal);
                    } else if (audioController.isRtspCamera()) {
                        res = 0;
                    } else {
                        res = usbCameraHelper.A(isInternal);
                    }
                } else {
                    res = sipSession.toggleFlash(isInternal);
                }

                if (res == 0) {
                    accelerometerEnabled = isInternal;
                    setMicState(isInternal);

                    // Only a non-expert in a video call notifies the meeting of the new mode.
                    if (!isActiveExpert() && isInVideoCall()) {
                        conferenceController.sendMeetingModeUpdate(isInternal);
                    }
                } else if (res == -1) {
                    accelerometerEnabled = false;
                    showToastForCode(R.string.notify_camera_not_support_flashlight, 0, true);
                }
            }
        }

        return res;
    }
    private PhonecallReceiver phonecallReceiver;
    private float previousScale;
    private Map stateMap;
    Intent callIntent;
    boolean isBound;
    private PopupWindow popupWindow;
    private AudioManager.OnCommunicationDeviceChangedListener communicationDeviceListener;
    private ViewGroup annotationContainer;
    private ViewGroup bottomFrame;
    private ImageView localZoomButtonTmp;
    private ImageView screenshotButton;
    private long lastTapTime;
    private TimerTask timerTask;
    private LocationInfo addressReplyLocation;
    private ImageView recordIcon;
    private boolean isFrontCamera;
    private ScaleGestureDetector scaleGestureDetector;
    private LayoutInflater layoutInflater;
    private boolean isVideoMuted;
    boolean isRecording;
    private AtomicBoolean isHangingUp = new AtomicBoolean(false);
    private boolean isSwitching;
    private View incallContentGroup;
    private View overlayElementGroup;
    private boolean isTransferring;
    private VideoViewRenderer videoRenderer;
    /**
     * Set while a call control action runs, so a second tap cannot start an overlapping one.
     */
    private AtomicBoolean actionInProgress = new AtomicBoolean(false);
    private boolean controlsLocked = false;
    private Timer timer = null;
    private boolean isZooming = false;
    private float currentScale = 1.0F;
    /**
     * Posted after a delay to auto-hide the call controls. It does nothing while a menu is open or
     * the user is interacting, so the controls never vanish under the user's finger.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ScreenAV.isMenuOpen(ScreenAV.this) && !ScreenAV.isUserInteracting(ScreenAV.this)) {
                ScreenAV.hideCallControls(ScreenAV.this);
            }
        }
    };
    boolean isArMode = false;
    boolean isFreezeMode = false;
    boolean isCaptureMode = false;
    boolean isLocationShared = false;
    private int reconnectCount = 0;

    /**
     * Binds every in-call control in the given layout and attaches its listener. audioController,
     * sipSession, incallContentGroup and cameraInfoMap must already be set before this runs,
     * because they are read without null checks.
     */
    private void initCallControls(View view)
    {
        view.findViewById(R.id.hangup_call).setOnClickListener(callControlListener);

        speakerButton = ((ImageView) view.findViewById(R.id.incall_control_speaker));
        speakerButton.setOnClickListener(callControlListener);
        // The speaker button starts in the same state as the current speakerphone route, so its
        // first tap toggles the right way.
        setButtonState(speakerButton, audioController.isSpeakerPhoneOn() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);

        microphoneButton = ((ButtonMicrophone) view.findViewById(R.id.incall_control_microphone));
        microphoneButton.setMainControlButton(true);
        microphoneButton.setMicrophoneOnAndSelectedParent(audioController.isMicrophoneOn());

        overlayView = view.findViewById(R.id.bg_incall_control_microphone);
        overlayView.setOnClickListener(callControlListener);

        chatButton = ((ImageView) view.findViewById(R.id.start_chat));
        chatButton.setOnClickListener(callControlListener);

        flashIcon = ((ImageView) view.findViewById(R.id.incall_more));
        flashIcon.setOnClickListener(callControlListener);

        // Both camera configs are stored as JSON strings, and "" is the default when none is
        // saved. An empty or malformed value makes the JSONObject constructor throw, so each parse
        // falls back to an empty object and every optX() below returns its default.
        String normalExtCamInfo = getEngine().getPreferences().getString("EXTERNAL_NORMAL_CAMERA_INFO", "");
        String ipExtCamInfo = getEngine().getPreferences().getString("EXTERNAL_ONVIF_CAMERA_INFO", "");

        try {
            normalExternalCameraConfigInfo = new JSONObject(normalExtCamInfo);
            String cameraType = normalExternalCameraConfigInfo.optString("camera_type", "normal");
            // Only this camera_type gets an IpCameraController. Later exposure calls go through it
            // only when the audio controller reports one.
            if("pv600sh".equals(cameraType))
            {
                ipCameraController = new IpCameraController();
            }
        } catch (JSONException e) {
            normalExternalCameraConfigInfo = new JSONObject();
        }

        try {
            ipExternalCameraConfigInfo = new JSONObject(ipExtCamInfo);
        } catch (JSONException e) {
            ipExternalCameraConfigInfo = new JSONObject();
        }

        // A stored IP camera marked use_camera makes the external camera button visible even
        // before any USB camera is detected.
        pendingCameraOpen = ipExternalCameraConfigInfo.optBoolean("use_camera", false);
        rtspURL = ipExternalCameraConfigInfo.optString("rtsp_url", "");
        // The server address is stored URL-encoded and is decoded here. The RTSP URL, user name
        // and password are used as stored.
        onvifServer = StringUtil.urlDecode(ipExternalCameraConfigInfo.optString("server", ""));
        onvifUsernam = ipExternalCameraConfigInfo.optString("username", "");
        onvifPassword = ipExternalCameraConfigInfo.optString("password", "");

        externalCameraButton = ((ImageView) view.findViewById(R.id.incall_external_camera));
        // The button stays in its layout default state unless an external camera is present or
        // configured. Its listener is attached in either case.
        if(hasExternalCamera || pendingCameraOpen) {
            externalCameraButton.setVisibility(View.VISIBLE);
        }
        externalCameraButton.setOnClickListener(callControlListener);

        // Switches straight to the external camera only when auto-open is on, a camera is
        // attached, and externalCameraConnected is not set.
        if(autoOpenExternalCamera && hasExternalCamera && !externalCameraConnected) {
            setDisplayMode(true, 1);
        }
        cameraIcon = ((ImageView) view.findViewById(R.id.incall_control_video));
        cameraIcon.setOnClickListener(callControlListener);
        // A selected state means video is off. It is selected when the camera is turned off or the
        // session has no usable camera.
        cameraIcon.setSelected(!audioController.isCameraOn() || sipSession.isCameraUnavailable());

        cameraButton = ((ImageView) view.findViewById(R.id.incall_switch_camera));
        cameraButton.setOnClickListener(callControlListener);

        // Without a camera, both video toggle and camera switch are disabled and the user is told
        // once with a toast.
        if(sipSession.isCameraUnavailable())
        {
            setViewEnabled(cameraIcon, false);
            setViewEnabled(cameraButton, false);
            UiHelper.showToast(activity, R.string.warning_device_no_camera, Toast.LENGTH_SHORT);
        }
        annotateButton = ((ImageView)view.findViewById(R.id.incall_control_more_action));
        // The annotation start without ARCore shows the same tool button as the one with it.
        arToolButton = annotateButton;
        ((View)annotateButton.getParent()).setVisibility(View.GONE);
        annotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Option a : Add Annotation
                if(ScreenAV.canStartArCore(ScreenAV.this) && !isPhotoEditorShown() && !isRemoteVideoEnabled())
                {
                    if(ConferenceConfiguration.isReleaseMode && ScreenAV.checkViewReady(ScreenAV.this)) {

                        ScreenAV.getOverlayImage(ScreenAV.this).performClick();
                    }
                    else if(ScreenAV.isInCallLayout(ScreenAV.this))
                    {
                        ScreenAV.restoreToCallLayout(ScreenAV.this);
                    }
                    else if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.switchToGuidanceLayout(ScreenAV.this);
                    }
                }
                else if(ScreenAV.isPendingFlag(ScreenAV.this) || isPhotoEditorShown() || isRemoteVideoEnabled())
                {
                    ScreenAV.refreshMainControls(ScreenAV.this);
                }
                else if(ScreenAV.isRemoteStreamReady(ScreenAV.this))
                {
                    ScreenAV.switchToGuidanceLayout(ScreenAV.this);
                }
            }
        });

        // The photo editor menu stays hidden until an editing session shows it.
        photoEditorMenu = view.findViewById(R.id.lnMainControl);
        photoEditorMenu.setVisibility(View.GONE);

        // Looked up in incallContentGroup, not in the view passed in. That group must already be
        // inflated.
        recordIcon = ((ImageView) incallContentGroup.findViewById(R.id.incall_stop_controlling));
        startControlButton = incallContentGroup.findViewById(R.id.incall_start_controlling);
        // Starts control of a camera (remote guidance); while guidance runs, the same button ends it.
        startControlButton.setOnClickListener(v -> {
            if (isActiveRemoteGuidanceSession()) {
                stopRemoteGuidance();
                checkVisibilityStartControlButton();
                checkRemoteGuidanceMenu();
            } else {
                chooseTargetCamera();
            }
        });

        recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Screen sharing blocks this button entirely. The user must stop it first.
                if(isScreenCaptureServiceRunning())
                {
                    showToast("Please stop screensharing firstly!", Toast.LENGTH_SHORT);
                    return;
                }
                // The branches run from most to least specific state. The order matters, because
                // an editing session can exist while AR or remote video is also active.
                if(!ScreenAV.isGuidanceActive(ScreenAV.this))
                {
                    ScreenAV.refreshViewState(ScreenAV.this);
                }
                else if(ScreenAV.getPhotoEditorView(ScreenAV.this).isStarted()) {
                    //Stop|Save|Cancel Annotate
                    openDialog(R.string.confirm,
                            ScreenAV.getHostActivity(ScreenAV.this).getResources().getStringArray(R.array.menu_close_photo_editor),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which == 2)
                                    {
                                        return;
                                    }
                                    // Only the owner of the current freeze id, and only after
                                    // changes, clears the shared editor info and tells the room.
                                    // Other participants just close their local editor.
                                    if(ScreenAV.getPhotoEditorView(ScreenAV.this).getCanvasView().hasVisibleItems()
                                            && ScreenAV.getPhotoEditorView(ScreenAV.this).isStartedBy(ScreenAV.getLocalUserId(ScreenAV.this)))
                                    {
                                        ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).setPhotoEditorInfo(null);
                                        conferenceController.sendRoomStatus(ScreenAV.getPhotoEditorView(ScreenAV.this).getFreezeId());
                                    }
                                    ScreenAV.getPhotoEditorView(ScreenAV.this).closeEditor(which == 0, "");
                                }
                            }, "");
                }
                else if(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {

                    // Stops the ARCore session for everyone via the data channel before resetting
                    // the local AR state.
                    conferenceController.sendToggleRecording(false);
                    ScreenAV.resetARFor(ScreenAV.this);
                }
                else if(isRemoteVideoEnabled())
                {
                    // Remote-video guidance stops AR locally, announces the meeting setting as
                    // off, then restores the normal call view.
                    ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).stopAR();
                    conferenceController.sendMeetingSetting(false);
                    ScreenAV.resetCallViewFor(ScreenAV.this);

                }
                else if(ScreenAV.isGuidanceActive(ScreenAV.this) && ScreenAV.isInCallLayout(ScreenAV.this))
                {
                    ScreenAV.notifyCameraChange(ScreenAV.this, ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmVictim(), ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                }
            }
        });

        bottomFrame = view.findViewById(R.id.incall_personal_control);
        annotationContainer = view.findViewById(R.id.incall_video_control_more);

        localZoomButtonTmp = view.findViewById(R.id.incall_control_local_zoom);
        screenshotButton = view.findViewById(R.id.incall_control_take_screenshot);
        ((ViewGroup)screenshotButton.getParent()).setVisibility(UserAccount.getInstance().canTakePhoto() ? View.VISIBLE : View.GONE);
        flashButton = view.findViewById(R.id.incall_control_flash);
        exposureButton = view.findViewById(R.id.incall_control_focus);

        ptzMenu = view.findViewById(R.id.ptzMenuLocal);
        // The local PTZ menu is initialised from the camera capabilities reported for this user.
        // With no entry yet, the menu keeps its default feature set.
        CameraBundle localBundle = cameraInfoMap.get(localUserId);
        if(localBundle != null)
        {
            ptzMenu.setExposureAuto(!localBundle.autoExposureLockValue);
            ptzMenu.setFeatureSupport(localBundle.supportZoom, localBundle.supportExposure, localBundle.supportAntibanding, false, false);
            ptzMenu.setSelectedAntibanding(localBundle.currentAntibanding);
        }
        ptzMenu.setPtzMenuClickListener(new PTZMenu.PtzMenuListener() {
            @Override
            public void onLongPress(View view) {
                // Long press starts a continuous move: 1 starts and -1 stops. An unmatched id
                // falls back to MOVE_LEFT. Zoom buttons send smoothTrans = false and pan buttons
                // send true.
                int id = view.getId();
                AppLog.debug("SAV PTZ onLongTouch ");
                String direction = JsonMessage.VALUE_LEFT;
                boolean smoothTrans = true;
                if(id == R.id.btnMoveDown) {
                    direction = JsonMessage.VALUE_DOWN;
                }
                else if(id == R.id.btnMoveUp) {
                    direction = JsonMessage.VALUE_UP;
                }
                else if(id == R.id.btnMoveLeft) {
                    direction = JsonMessage.VALUE_LEFT;
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    direction = JsonMessage.VALUE_LEFTDOWN;
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    direction = JsonMessage.VALUE_LEFTUP;
                }
                else if(id == R.id.btnMoveRight) {
                    direction = JsonMessage.VALUE_RIGHT;
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    direction = JsonMessage.VALUE_RIGHTDOWN;
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    direction = JsonMessage.VALUE_RIGHTUP;
                }
                else if(id == R.id.ivZoomOut)
                {
                    direction = JsonMessage.VALUE_ZOOM_OUT;
                    smoothTrans = false;
                }
                else if(id == R.id.ivZoomIn)
                {
                    direction = JsonMessage.VALUE_ZOOM_IN;
                    smoothTrans = false;
                }
                ScreenAV.resolveAudioDevice(ScreenAV.this, 1, direction, "normal", smoothTrans);
            }

            @Override
            public void onLongPressReleased(View view) {
                // Release always sends the stop code -1. The direction is only a placeholder, but
                // smoothTrans must match the value sent on press for the same button.
                int id = view.getId();

                AppLog.debug("SAV PTZ onTouchUp #1");
                boolean smoothTrans = true;
                if(id == R.id.ivZoomOut || id == R.id.ivZoomIn)
                {
                    smoothTrans = false;
                }
                ScreenAV.resolveAudioDevice(ScreenAV.this, -1, JsonMessage.VALUE_LEFT, "normal", smoothTrans);
            }

            @Override
            public void onAntibandingSelected(int value) {
                // Capabilities are looked up by the current guidance stream id, not the local user
                // id. Nothing happens until that stream has reported a bundle with anti-banding
                // support.
                CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                if(b != null && b.supportAntibanding) {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.currentAntibanding = String.valueOf(value);
                        ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive();
                    }
                    else
                    {
                        // Maps the menu index to the wire value: 3 is "auto", 2 is "60", 1 is "50"
                        // and 0 is "off". Any other index sends "".
                        String antiValue = "";
                        if (value == 3) {
                            antiValue = "auto";
                        } else if (value == 2) {
                            antiValue = "60";
                        } else if (value == 1) {
                            antiValue = "50";
                        }
                        else if(value == 0)
                        {
                            antiValue = "off";
                        }
                        conferenceController.sendAntibanding("", antiValue);
                    }
                }
            }

            @Override
            public void onExposureAutoChanged(boolean auto) {
                // Ignored until camera info exists and AR can start. Otherwise the change is
                // dropped without feedback.
                if(ScreenAV.getCameraInfoMap(ScreenAV.this) == null || !ScreenAV.canStartArCore(ScreenAV.this))
                {
                    return;
                }

                CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                if(b == null)
                {
                    return;
                }
                b.autoExposureLockValue = !auto;
                // manualExposure is 1 for manual and 0 for auto. In auto mode the value passed down is 0 and
                // the stored exposure is kept for the next switch back to manual.
                int exposureValue;
                int manualExposure;
                manualExposure = b.autoExposureLockValue ? 1 : 0;
                exposureValue = manualExposure == 0 ? 0 : b.exposureCurrent;
                // Picks the device path. An IP camera goes through its controller, a USB camera
                // through the helper, and the phone camera through the SIP session. An RTSP camera
                // without an IP controller is never adjusted, but peers are still told.
                if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                {
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalIpCameraPv600())
                    {
                        ipCameraController.adjustZoom(exposureValue, manualExposure);
                    }
                    else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                    {
                        ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureValue, manualExposure);
                    }
                }
                else
                {
                    ScreenAV.getSipSession(ScreenAV.this).adjustExposure(exposureValue, manualExposure);
                }
                // Peers receive "auto" or the manual exposure value as text.
                String autoString = auto ? "auto" : String.valueOf(b.exposureCurrent);
                conferenceController.sendExpertUpdate("", autoString);
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();
                if(id == R.id.ivZoomOut)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    // A press at the limit is logged and ignored, so no redundant zoom command is
                    // sent.
                    if(b.zoomCurrent == b.zoomMin)
                    {
                        DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @onClick IGNORE ACTION ZOOM OUT" + b.toString());
                        return;
                    }
                    // Coarse steps apply above the fine threshold and fine steps at or below it.
                    // Example: minZoom 0, zoomStep 5, zoomFineStep 1, threshold 8. Zoom 20 goes to
                    // 15, and zoom 8 goes to 7. If the threshold equals minZoom, fine stepping is
                    // off.
                    int s = b.zoomCurrent - b.zoomStep;
                    // Finer steps below the threshold
                    if(b.nonZoomValue != b.zoomMin && b.zoomCurrent <= b.nonZoomValue) {
                        s = b.zoomCurrent - b.smallZoomStep;
                    }
                    // Clamped so a large step cannot undershoot. From zoom 3 with step 5, the
                    // result is minZoom 0 rather than -2.
                    s = s >= b.zoomMin ? s : b.zoomMin;
                    b.zoomCurrent = s;
                    DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @ivZoomOut " + b.toString());
                    // An external RTSP camera is zoomed one step out through the zoom control with
                    // direction -1. Every other camera uses the layout offset.
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera()) {
                        zoomControl(false, s, -1);
                    }
                    else {
                        ScreenAV.computeLayoutOffset(ScreenAV.this, false, s);
                    }
                }
                else if(id == R.id.ivZoomIn)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(b.zoomCurrent == b.zoomMax)
                    {
                        DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @onClick IGNORE ACTION ZOOM IN" + b.toString());
                        return;
                    }
                    int s = b.zoomCurrent + b.zoomStep;
                    // For zoom-in the test is strict, so the coarse step applies once zoom reaches
                    // the threshold. With threshold 8 and fine step 1, zoom 7 goes to 8 and zoom 8
                    // goes to 8 + zoomStep.
                    if(b.nonZoomValue != b.zoomMin && b.zoomCurrent < b.nonZoomValue) {
                        s = b.zoomCurrent + b.smallZoomStep;
                    }
                    // Clamped to maxZoom. With max 50 and step 5, zoom 48 becomes 50.
                    s = s <= b.zoomMax ? s : b.zoomMax;
                    b.zoomCurrent = s;
                    DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @ivZoomIn " + b.toString());
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera()) {
                        ScreenAV.computeSizeRatio(ScreenAV.this, false, s, 1);
                    }
                    else {
                        ScreenAV.computeLayoutOffset(ScreenAV.this, false, s);
                    }
                }
                else if(id == R.id.ivExposureDecrease)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    // Exposure steps only apply in manual mode. In auto mode the press is ignored.
                    int manualExposure = b.autoExposureLockValue ? 1 : 0;
                    if(manualExposure == 0)
                    {
                        return;
                    }
                    int oldExposure = b.exposureCurrent;
                    if(oldExposure == b.exposureMin)
                    {
                        return;
                    }
                    // Example: exposure 2, step 3, min -4 gives -1. From -3 it clamps to -4.
                    int exposureValue = oldExposure - b.exposureStep;
                    exposureValue = exposureValue >= b.exposureMin ? exposureValue : b.exposureMin;
                    b.exposureCurrent = exposureValue;
                    // manualExposure is always 1 here, because auto mode returned above. The result is
                    // therefore the new exposure value.
                    int exposureResult = manualExposure == 0 ? 0 : exposureValue;
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                    {
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalIpCameraPv600())
                        {
                            ipCameraController.adjustZoom(exposureResult, manualExposure);
                        }
                        else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                        {
                            ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, manualExposure);
                        }
                    }
                    else
                    {
                        ScreenAV.getSipSession(ScreenAV.this).adjustExposure(exposureResult, manualExposure);
                    }
                    conferenceController.sendExpertUpdate("", String.valueOf(exposureValue));
                }
                else if(id == R.id.ivExposureIncrease)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    int manualExposure = b.autoExposureLockValue ? 1 : 0;
                    if(manualExposure == 0)
                    {
                        return;
                    }
                    int oldExposure = b.exposureCurrent;
                    if(oldExposure == b.exposureMax)
                    {
                        return;
                    }
                    // Mirror of the decrease path, clamped to maxExposure. With exposure 3, step 3
                    // and max 4, the result is 4.
                    int exposureValue = oldExposure + b.exposureStep;
                    exposureValue = exposureValue <= b.exposureMax ? exposureValue : b.exposureMax;
                    b.exposureCurrent = exposureValue;
                    int exposureResult = manualExposure == 0 ? 0 : exposureValue;
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                    {
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalIpCameraPv600())
                        {
                            ipCameraController.adjustZoom(exposureResult, manualExposure);
                        }
                        else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                        {
                            ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, manualExposure);
                        }
                    }
                    else
                    {
                        ScreenAV.getSipSession(ScreenAV.this).adjustExposure(exposureResult, manualExposure);
                    }
                    conferenceController.sendExpertUpdate("", String.valueOf(exposureValue));
                }
                else if(id == R.id.tvPosition1)
                {
                    // Preset positions 1 to 6. The menu's go-position selection decides whether
                    // the slot is recalled or stored.
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 1);
                }
                else if(id == R.id.tvPosition2)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 2);
                }
                else if(id == R.id.tvPosition3)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 3);
                }
                else if(id == R.id.tvPosition4)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 4);
                }
                else if(id == R.id.tvPosition5)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 5);
                }
                else if(id == R.id.tvPosition6)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 6);
                }
                else if(id == R.id.ivZoomOut)
                {
                    ScreenAV.getRendererIndex(ScreenAV.this, 0, JsonMessage.VALUE_ZOOM_OUT);
                }
                else if(id == R.id.ivZoomIn)
                {
                    ScreenAV.getRendererIndex(ScreenAV.this, 0, JsonMessage.VALUE_ZOOM_IN);
                }
                else if(id == R.id.btnResetPosition)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RESET);
                }
                else if(id == R.id.btnMoveDown)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_DOWN);
                }
                else if(id == R.id.btnMoveUp)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_UP);
                }
                else if(id == R.id.btnMoveLeft)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_LEFT);
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_LEFTDOWN);
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_LEFTUP);
                }
                else if(id == R.id.btnMoveRight)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RIGHT);
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RIGHTDOWN);
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RIGHTUP);
                }
            }
        });

        remoteGuidanceMenu = view.findViewById(R.id.remoteGuidanceMenu);
        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ScreenAV.computeFlags(ScreenAV.this, false, !view.isSelected());
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                {
                    showToastForCode(R.string.notify_camera_not_support_flashlight, Toast.LENGTH_SHORT, true);
                    return;
                }
                ScreenAV.computeViewMode(ScreenAV.this, false, !view.isSelected());
                if(!ScreenAV.isSessionActive(ScreenAV.this) && !ScreenAV.isVideoActive(ScreenAV.this))
                {
                    view.setSelected(!view.isSelected());
                }
            }
        });

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ScreenAV.isMirrorEnabled(ScreenAV.this))
                {
                    Log.e("monframe", "fabCapture isCapturingFrame ? true");
                    return;
                }

                if(ScreenAV.getArRenderer(ScreenAV.this).isCameraOff())
                {
                    ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                    showToastForCode(R.string.string_notice_camera_stopped, Toast.LENGTH_SHORT, true);
                }
                else if(ScreenAV.getArRenderer(ScreenAV.this).isNoFrame())
                {
                    ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                    showToastForCode(R.string.string_no_video_data, Toast.LENGTH_SHORT, true);
                }
                else
                {
                    RuntimePermissionHandler.requestPermissionsNoBundle(6, ScreenAV.getHostActivity(ScreenAV.this), ScreenAV.getPermissionHandler(ScreenAV.this), PermissionUtils.STORAGE_PERMISSIONS);
                }
            }
        });

        localZoomButtonTmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                {
                    // PTZ on an RTSP camera is allowed only when the discovery config supports it
                    // and the stored RTSP URL equals the configured PTZ URL exactly.
                    if(!DiscoveryDefaults.DEFAULT_CONFIG.isPtzSupported() || !rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri()))
                    {
                        showToast("Camera does not support PTZ function!", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // Toggles the PTZ menu and keeps the button's selected state equal to the menu's
                // visibility.
                boolean oldVisible = ScreenAV.getPtzMenu(ScreenAV.this).getVisibility() == View.VISIBLE;
                ScreenAV.getPtzMenu(ScreenAV.this).setVisibility(oldVisible ? View.GONE : View.VISIBLE);
                view.setSelected(!oldVisible);
            }
        });

        annotationContainer.setVisibility(View.INVISIBLE);

        // The capture-screenshot action in the guidance menu follows the same photo permission as
        // the local button.
        remoteGuidanceMenu.setFabCaptureScreenshot(UserAccount.getInstance().canTakePhoto());
        remoteGuidanceMenu.setOnRemoteGuidanceMenuClickListener(new RemoteGuidanceMenu.OnRemoteGuidanceMenuClickListener() {

            @Override
            public void onClick(View view) {
                int i = view.getId();
                if(i == R.id.fabSwapVideo)
                {
                    ScreenAV.refreshViewState(ScreenAV.this);
                }
                else if(i == R.id.fabTransferFile)
                {
                    // File transfer depends on an account permission. When it is missing, the user
                    // gets a long toast.
                    if(!UserAccount.getInstance().isSendFileEnabled())
                    {
                        UiHelper.showToast(ScreenAV.getHostActivity(ScreenAV.this), R.string.notify_user_permission_send_file, Toast.LENGTH_LONG);
                        return;
                    }
                    conferenceController.clearSavedDirectory();
                }
                else if(i == R.id.fabLight)
                {
                    // With video active on an RTSP camera there is no flashlight, so the tap ends
                    // with a notice.
                    if(ScreenAV.isVideoActive(ScreenAV.this) && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                    {
                        showToastForCode(R.string.notify_camera_not_support_flashlight, Toast.LENGTH_SHORT, true);
                        return;
                    }
                    ScreenAV.computeViewMode(ScreenAV.this, false, !view.isSelected());
                }
                else if(i == R.id.fabFocus)
                {
                    ScreenAV.computeFlags(ScreenAV.this, false, !view.isSelected());
                }
                else if(i == R.id.fabZoom)
                {
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                    {
                        if(!DiscoveryDefaults.DEFAULT_CONFIG.isPtzSupported() || !rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri()))
                        {
                            showToast("Camera does not support PTZ function!", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    // The zoom panel is not shown until the guided stream has reported its camera
                    // bundle, because zoom steps need its limits.
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                    {
                        UiHelper.showToast("Victim still not report camera info!!!", Toast.LENGTH_SHORT, true);
                        return;
                    }
                    remoteGuidanceMenu.toggleZoomVisibility();
                }
                else if(i == R.id.fabOptionsMenu)
                {
                    ScreenAV.refreshLaserMenu(ScreenAV.this);
                }
                else if(i == R.id.fabLocation)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        AddressCallback cb = new AddressCallback() {
                            // Captured when the request starts. If the freeze id still matches
                            // when the address returns, the location goes to the room. If it has
                            // changed, it goes privately to the original target. An empty id drops
                            // the result.
                            String targetId = ScreenAV.getLocalUserId(ScreenAV.this);
                            @Override
                            public void onNoLocation() {
                                if(TextUtils.isEmpty(targetId))
                                {
                                    return;
                                }
                                // Without a geocoded address, the last resolved location is used,
                                // then the app's last known location. If neither exists, the
                                // requester is told privately, or a local toast is shown.
                                LocationInfo locationInfo = ScreenAV.getLocationInfo(ScreenAV.this);
                                if(locationInfo == null)
                                {
                                    locationInfo = AppContext.getLastLocation();
                                }
                                if (locationInfo != null) {
                                    if(targetId.equals(ScreenAV.getLocalUserId(ScreenAV.this)))
                                    {
                                        conferenceController.sendLocation(String.valueOf(locationInfo.latitude), String.valueOf(locationInfo.longitude));
                                    }
                                    else
                                    {
                                        String info = locationInfo.latitude + "," + locationInfo.longitude;
                                        conferenceController.sendPrivateMessage(info, targetId);
                                    }
                                } else {
                                    if(targetId.equals(ScreenAV.getLocalUserId(ScreenAV.this)))
                                    {
                                        ScreenAV.this.showToast(ScreenAV.this.getString(R.string.failed_to_get_this_location), Toast.LENGTH_SHORT);
                                    }
                                    else
                                    {
                                        conferenceController.sendPrivateNotice(targetId);
                                    }
                                }
                            }

                            @Override
                            public void onAddressFound
                            (
                                    double latitude,
                                    double longitude,
                                    String countryName,
                                    String countryCode,
                                    String fullAdd
                            )
                            {
                                if(TextUtils.isEmpty(targetId))
                                {
                                    return;
                                }
                                // Replaced with a new object on every result, so any earlier
                                // reference keeps its old coordinates.
                                ScreenAV.setLocationInfo(ScreenAV.this, new LocationInfo());
                                ScreenAV.getLocationInfo(ScreenAV.this).latitude = latitude;
                                ScreenAV.getLocationInfo(ScreenAV.this).longitude = longitude;
                                ScreenAV.getLocationInfo(ScreenAV.this).fullAdd = fullAdd;

                                if(targetId.equals(ScreenAV.getLocalUserId(ScreenAV.this)))
                                {
                                    conferenceController.sendLocation(String.valueOf(latitude), String.valueOf(longitude));
                                }
                                else
                                {
                                    String info = latitude + "," + longitude;
                                    conferenceController.sendPrivateMessage(info, targetId);
                                }
                            }

                        };
                        ScreenAV.this.getCurrentLocation(cb, null);
                    }
                    else {
                        conferenceController.requestLocationOnce();
                    }
                }
                else if(i == R.id.fabSwitchCamera) {
                    // During an active session the tap resends full status instead of switching
                    // the camera locally.
                    if (ScreenAV.isSessionActive(ScreenAV.this)) {
                        conferenceController.sendFullStatus();
                    } else {
                        if (ScreenAV.getSipSession(ScreenAV.this).canSwitchCamera()) {
                            ScreenAV.hideOverlayViews(ScreenAV.this);
                        } else {
                            showToastForCode(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
                        }
                    }
                }
                else if(i == R.id.fabCapture)
                {
                    // Capture and freeze are blocked while mirroring or while AR is running,
                    // because both need the plain camera frame.
                    if (ScreenAV.isMirrorEnabled(ScreenAV.this) || ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted()) {
                        return;
                    }
                    // A second tap while a capture is in progress only refreshes the guidance
                    // layout.
                    if(conferenceController.isCapturing())
                    {
                        ScreenAV.refreshGuidanceLayout(ScreenAV.this);
                    }
                    else if(ScreenAV.getArRenderer(ScreenAV.this).isCameraOff())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showToastForCode(R.string.string_notice_camera_stopped, Toast.LENGTH_SHORT, true);
                    }
                    else if(ScreenAV.getArRenderer(ScreenAV.this).isNoFrame())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showToastForCode(R.string.string_no_video_data, Toast.LENGTH_SHORT, true);
                    }
                    else
                    {
                        // Request code 6 starts the capture after storage permission is granted.
                        // Freeze uses 7, and the permission handler tells them apart by this code.
                        RuntimePermissionHandler.requestPermissionsNoBundle(6, ScreenAV.getHostActivity(ScreenAV.this), ScreenAV.getPermissionHandler(ScreenAV.this), PermissionUtils.STORAGE_PERMISSIONS);
                    }
                }
                else if(i == R.id.fabFreezeVideo)
                {
                    if (ScreenAV.isMirrorEnabled(ScreenAV.this) || ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted()) {
                        return;
                    }

                    if(ScreenAV.getArRenderer(ScreenAV.this).isCameraOff())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showToastForCode(R.string.string_notice_camera_stopped, Toast.LENGTH_SHORT, true);
                    }
                    else if(ScreenAV.getArRenderer(ScreenAV.this).isNoFrame())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showToastForCode(R.string.string_no_video_data, Toast.LENGTH_SHORT, true);
                    }
                    else
                    {
                        //FreezeVideo
                        RuntimePermissionHandler.requestPermissionsNoBundle(7, ScreenAV.getHostActivity(ScreenAV.this), ScreenAV.getPermissionHandler(ScreenAV.this), PermissionUtils.STORAGE_PERMISSIONS);
                    }
                }
                else if(i == R.id.fabShowHideMenu)
                {
                    ScreenAV.restoreToCallLayout(ScreenAV.this);
                }
                else if(i == R.id.fabARAnnotate && !ScreenAV.isMirrorEnabled(ScreenAV.this)
                        && !ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted())
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        // ARCore support is recalculated on every tap while video is active. It
                        // needs Android N or later, the built-in camera, the ENABLE_ARCORE
                        // preference and device support, so the result changes when the camera
                        // source changes.
                        b.supportArCore =
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        && !ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive()
                                        && NotificationEngine.getInstance().getPreferences().getBoolean("ENABLE_ARCORE", AppFlags.useNewFileApi)
                                        && UiHelper.checkArCore(ScreenAV.getHostActivity(ScreenAV.this), true, true)
                                ;
                    }
                    if(b.supportArCore)
                    {
                        // Taps are ignored while AR is still starting, so a toggle cannot race the
                        // startup.
                        if(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isArWillStartSoon())
                        {
                            return;
                        }
                        conferenceController.sendToggleRecording(!ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted());
                        // a start is marked on this side too, a stop only sent
                        if (!ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                            handleStartArAnnotate();
                        }
                        if(ScreenAV.isScreenShareActive(ScreenAV.this))
                        {
                            ScreenAV.refreshCallState(ScreenAV.this);
                        }
                    }
                    else
                    {
                        // Without ARCore, guidance falls back to the non-ARCore AR mode: it starts
                        // locally, is announced, and the AR annotation is started.
                        ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).startAR();
                        conferenceController.sendMeetingSetting(true);
                        ScreenAV.startArAnnotation(ScreenAV.this, true);
                    }
                }

            }
        });

        remoteGuidanceMenu.setPtzMenuClickListener(new PTZMenu.PtzMenuListener() {
            @Override
            public void onLongPress(View view) {
                int id = view.getId();
                AppLog.debug("SAV PTZ onLongTouch #2");
                // With video active the remote guidance menu drives this device's camera through
                // the local index path. Otherwise the command goes to the peer's stream as a start
                // (1) move.
                if(id == R.id.btnMoveDown) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_DOWN);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveUp) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_UP);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_UP, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeft) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_LEFT);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_LEFT, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_LEFTDOWN);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_LEFTDOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_LEFTUP);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_LEFTUP, "normal");
                    }
                }
                else if(id == R.id.btnMoveRight) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_RIGHT);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_RIGHT, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_RIGHTDOWN);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_RIGHTDOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.VALUE_RIGHTUP);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.VALUE_RIGHTUP, "normal");
                    }
                }
                else if(id == R.id.ivZoomOut)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.getRendererIndex(ScreenAV.this, 1, JsonMessage.VALUE_ZOOM_OUT);
                    }
                    else
                    {
                        // With video not active, remote zoom long presses use their own fixed
                        // arguments, distinct from the click values below.
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.VALUE_ZOOM_OUT, 0, -10);
                    }
                }
                else if(id == R.id.ivZoomIn)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.getRendererIndex(ScreenAV.this, 1, JsonMessage.VALUE_ZOOM_IN);
                    }
                    else
                    {
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.VALUE_ZOOM_IN, 1, 10);
                    }
                }
            }

            @Override
            public void onLongPressReleased(View view) {
                int id = view.getId();
                AppLog.debug("SAV PTZ onTouchUp #2");
                boolean smoothTrans = false;
                // Local release mirrors the local press: zoom is sent non-smooth with ZOOM_IN as
                // the direction, and pans are sent smooth with MOVE_LEFT. The stop code -1 is what
                // ends the motion.
                if(ScreenAV.isVideoActive(ScreenAV.this)) {
                    if(id != R.id.ivZoomOut && id != R.id.ivZoomIn)
                    {
                        smoothTrans = true;
                    }
                    ScreenAV.resolveAudioDevice(ScreenAV.this, -1, smoothTrans ? JsonMessage.VALUE_LEFT : JsonMessage.VALUE_ZOOM_IN, "normal", smoothTrans);
                }
                else
                {
                    // Remote release sends -1 with the same direction as the press, so the peer
                    // stops that motion.
                    if(id == R.id.btnMoveDown) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_DOWN, "normal");
                    }
                    else if(id == R.id.btnMoveUp) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_UP, "normal");
                    }
                    else if(id == R.id.btnMoveLeft) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_LEFT, "normal");
                    }
                    else if(id == R.id.btnMoveLeftDown)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_LEFTDOWN, "normal");
                    }
                    else if(id == R.id.btnMoveLeftUp)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_LEFTUP, "normal");
                    }
                    else if(id == R.id.btnMoveRight) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_RIGHT, "normal");
                    }
                    else if(id == R.id.btnMoveRightDown)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_RIGHTDOWN, "normal");
                    }
                    else if(id == R.id.btnMoveRightUp)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.VALUE_RIGHTUP, "normal");
                    }
                    else if(id == R.id.ivZoomOut)
                    {
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.VALUE_ZOOM_OUT, 0, -11);
                    }
                    else if(id == R.id.ivZoomIn)
                    {
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.VALUE_ZOOM_OUT, 0, 11);
                    }
                }
            }

            @Override
            public void onAntibandingSelected(int value) {
                CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                if(b != null && b.supportAntibanding) {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.currentAntibanding = String.valueOf(value);
                        ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive();
                    }
                    else
                    {
                        String antiValue = "";
                        if (value == 3) {
                            antiValue = "auto";
                        } else if (value == 2) {
                            antiValue = "60";
                        } else if (value == 1) {
                            antiValue = "50";
                        }
                        else if(value == 0)
                        {
                            antiValue = "off";
                        }
                        conferenceController.sendAntibanding("", antiValue);
                    }
                }
            }

            @Override
            public void onExposureAutoChanged(boolean auto) {
                CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                // While screen sharing, exposure is applied to this device's camera. Otherwise it
                // is sent to the peer as "auto" or the manual value.
                if(b != null && b.supportExposure) {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        int manualExposure = (auto ? 0 : 1);
                        b.autoExposureLockValue = manualExposure != 0;
                        int exposureValue;
                        exposureValue = manualExposure == 0 ? 0 : b.exposureCurrent;
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                        {
                            if(ScreenAV.getAudioController(ScreenAV.this).isExternalIpCameraPv600())
                            {
                                ipCameraController.adjustZoom(exposureValue, manualExposure);
                            }
                            else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                            {
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureValue, manualExposure);
                            }
                        }
                        else
                        {
                            ScreenAV.getSipSession(ScreenAV.this).adjustExposure(exposureValue, manualExposure);
                        }
                    }
                    else
                    {
                        String autoString = auto ? "auto" : String.valueOf(b.exposureCurrent);
                        conferenceController.sendExposure("", autoString);
                    }
                }
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();

                if(id == R.id.tvPosition1)
                {
                    // The PTZ-enabled state decides whether a position press sends a stream level
                    // or a stream command.
                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 1, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 1);
                    }
                }
                else if(id == R.id.tvPosition2)
                {
                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 2, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 2);
                    }
                }
                else if(id == R.id.tvPosition3)
                {

                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 3, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 3);
                    }
                }
                else if(id == R.id.tvPosition4)
                {

                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 4, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 4);
                    }
                }
                else if(id == R.id.tvPosition5)
                {

                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 5, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 5);
                    }
                }
                else if(id == R.id.tvPosition6)
                {
                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 6, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 6);
                    }
                }

                else if(id == R.id.ivZoomOut)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    // Limits are skipped when the bundle reports ignoresZoomLimits, so the peer
                    // can keep zooming at a reported bound. The computed value is still clamped to
                    // min/max.
                    if(!b.ignoresZoomLimits() && b.zoomCurrent == b.zoomMin)
                        return;

                    int s = b.zoomCurrent - b.zoomStep;
                    if (b.nonZoomValue != b.zoomMin && b.zoomCurrent <= b.nonZoomValue) {
                        s = b.zoomCurrent - b.smallZoomStep;
                    }
                    // Only the target value is sent to the peer. The local bundle's zoom is not
                    // updated here, so it changes only when the peer reports back.
                    s = s >= b.zoomMin ? s : b.zoomMin;

                    Log.e("dc_camera", "SAV @ivZoomOut > " + b.zoomCurrent + ", " + s);
                    ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.VALUE_ZOOM_OUT, s, -1);
                }
                else if(id == R.id.ivZoomIn)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(!b.ignoresZoomLimits() && b.zoomCurrent == b.zoomMax)
                        return;

                    int s = b.zoomCurrent + b.zoomStep;
                    if (b.nonZoomValue != b.zoomMin && b.zoomCurrent < b.nonZoomValue) {
                        s = b.zoomCurrent + b.smallZoomStep;
                    }
                    s = s > b.zoomMax ? b.zoomMax : s;

                    ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.VALUE_ZOOM_IN, s, 1);
                }
                else if(id == R.id.ivExposureDecrease)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    // Remote exposure steps need manual mode and reported exposure support.
                    if(!b.autoExposureLockValue || !b.supportExposure)
                        return;
                    int oldExposure = b.exposureCurrent;
                    if(oldExposure == b.exposureMin)
                    {
                        return;
                    }
                    int exposureValue = oldExposure - b.exposureStep;
                    exposureValue = exposureValue >= b.exposureMin ? exposureValue : b.exposureMin;

                    // While screen sharing, the new exposure is stored and applied locally, the
                    // same way as the local PTZ path. Otherwise only the value is sent, and the
                    // bundle waits for the peer's report.
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.exposureCurrent = exposureValue;
                        int manualExposure = b.autoExposureLockValue ? 1 : 0;
                        int exposureResult = manualExposure == 0 ? 0 : exposureValue;
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                        {
                            if(ScreenAV.getAudioController(ScreenAV.this).isExternalIpCameraPv600())
                            {
                                ipCameraController.adjustZoom(exposureResult, manualExposure);
                            }
                            else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                            {
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, manualExposure);
                            }
                        }
                        else
                        {
                            ScreenAV.getSipSession(ScreenAV.this).adjustExposure(exposureResult, manualExposure);
                        }
                    }
                    else
                    {
                        conferenceController.sendExposure("", String.valueOf(exposureValue));
                    }
                }
                else if(id == R.id.ivExposureIncrease)
                {
                    CameraBundle b = ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(!b.autoExposureLockValue || !b.supportExposure)
                        return;
                    int oldExposure = b.exposureCurrent;
                    if(oldExposure == b.exposureMax)
                    {
                        return;
                    }
                    int exposureValue = oldExposure + b.exposureStep;
                    exposureValue = exposureValue <= b.exposureMax ? exposureValue : b.exposureMax;

                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.exposureCurrent = exposureValue;
                        int manualExposure = b.autoExposureLockValue ? 1 : 0;
                        int exposureResult = manualExposure == 0 ? 0 : exposureValue;
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                        {
                            if(ScreenAV.getAudioController(ScreenAV.this).isExternalIpCameraPv600())
                            {
                                ipCameraController.adjustZoom(exposureResult, manualExposure);
                            }
                            else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                            {
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, manualExposure);
                            }
                        }
                        else
                        {
                            ScreenAV.getSipSession(ScreenAV.this).adjustExposure(exposureResult, manualExposure);
                        }
                    }
                    else
                    {

                        conferenceController.sendExposure("", String.valueOf(exposureValue));
                    }
                }
                else if(id == R.id.btnResetPosition)
                {
                    // Pan presses go to the local camera while screen sharing, and to the peer's
                    // stream otherwise with the one-shot code 0.
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RESET);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_RESET, "normal");
                    }
                }
                else if(id == R.id.btnMoveDown)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_DOWN);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveUp)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_UP);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_UP, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeft)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_LEFT);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_LEFT, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_LEFTDOWN);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_LEFTDOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_LEFTUP);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_LEFTUP, "normal");
                    }
                }
                else if(id == R.id.btnMoveRight)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RIGHT);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_RIGHT, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RIGHTDOWN);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_RIGHTDOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.VALUE_RIGHTUP);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.VALUE_RIGHTUP, "normal");
                    }
                }
            }
        });

        // Created only after every control is bound, because the photo editor setup and the
        // following visibility checks read the views assigned above.
        colorPicker = new ColorPickerDialog(this);
        photoEditorController = new AddTextPopup(AppContext.getContext());

        setupPhotoEditor();
        checkRemoteGuidanceMenu();
        checkVisibilityStartControlButton();
    }
	private ContentObserver rotationObserver;
	private float lastScale;

	private Bitmap snapshotBitmap;
    private AtomicBoolean pendingFlag = new AtomicBoolean(false);
	private boolean pictureInPicture;
	private AudioRouteBinding audioOutputBinding;
	private AddressCallback addressCallback;
	private TextView callInfoText;
	private ViewGroup bottomBar;
	private void toggleVideoLayout(boolean showVideo, String streamId) {
		// The local renderer is created lazily on first use.
		if (localRenderer == null) initVideoView();
		// When showVideo is true, video is shown: the avatar, name, overlay and call info are hidden, and
		// the local renderer fills the root view.
		int visibility = showVideo ? View.GONE : View.VISIBLE;
		rootView.findViewById(R.id.contact_item_avatar).setVisibility(visibility);
		rootView.findViewById(R.id.contact_item_displayname).setVisibility(visibility);
		controlsOverlay.setVisibility(visibility);
		callInfoText.setVisibility(visibility);
		if (showVideo) {
			// The current orientation is pushed through the listener before the renderer is added,
			// so the first frame is laid out with the right rotation.
			int nOrientation = AppContext.getOrientation(activity);
			if (orientationListener != null) {
				AppLog.log("SAV orientation set 2: " + String.valueOf(nOrientation));
				orientationListener.onOrientationChanged(nOrientation);
			}
			((ViewGroup) rootView).addView(localRenderer, 0, new RelativeLayout.LayoutParams(-1, -1));
			bindRenderer(localRenderer, streamId);
		}
		else ((ViewGroup) rootView).removeView(localRenderer);
	}

	static ImageView getChatIcon(ScreenAV av) {
		return av.chatIcon;
	}

	static ViewGroup getAnnotationContainer(ScreenAV av) {
		return av.annotationContainer;
	}
	private int currentOrientation = -1;
	private void initOrientationListeners() {
		orientationListener = new OrientationEventListener(AppContext.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			private int lastRotation = 0;

			// Maps sensor degrees to a screen rotation in degrees, -1 inside the dead zones
			private int mapOrientation(int nOrientation) {
				int nRotation;
				// Sensor degrees map to the opposite screen rotation: 50..134 gives 270 and
				// 225..309 gives 90. The gaps 40..49, 135..144, 215..224 and 310..319 return -1 so
				// a phone held near a corner does not flip back and forth.
				if (nOrientation >= 0 && nOrientation < 40 || nOrientation >= 320) nRotation = 0;
				else if (nOrientation >= 50 && nOrientation < 135) nRotation = 270;
				else if (nOrientation >= 145 && nOrientation < 215) nRotation = 180;
				else if (nOrientation >= 225 && nOrientation < 310) nRotation = 90;
				else nRotation = -1;
				return nRotation;
			}

			@Override
			public void onOrientationChanged(int nOrientation) {
				/**
				 * send broadcast message to Screen Capture Service.
				 */
				if(isScreenShareActive(ScreenAV.this)){
					if (canUseCamera(ScreenAV.this)) {
						if (ScreenAV.this.isScreenCaptureServiceRunning()) {
							// The broadcast fires only when the display rotation actually changes,
							// not on every sensor tick. This keeps the capture service from being
							// flooded.
							if (lastRotation != ScreenAV.this.getWindowManager().getDefaultDisplay().getRotation()) {
								lastRotation = ScreenAV.this.getWindowManager().getDefaultDisplay().getRotation();
								LocalBroadcastManager.getInstance(getHostActivity(ScreenAV.this)).sendBroadcast(new Intent("com.pelnerio.facepro.ACTION_SCREEN_ORIENTATION_CHANGED"));
							}
						}
					}
				}
				// A value of -1 means the device is lying flat. Forced landscape and camera use
				// both skip rotation handling entirely.
				if (nOrientation != -1 && !forceLandscapeScreen  && !canUseCamera(ScreenAV.this)) {
					if (isFrameRotating(ScreenAV.this)) {
						return;
					}
					int mappedOrientation = 0;
					if (NgnApplication.isHiar()) {
						// HiAR only reacts while no rotation has been stored yet (-1). After that
						// it ignores the sensor and stays pinned to portrait.
						if (getCurrentOrientation(ScreenAV.this) != -1) return;
						nOrientation = 0;	/* always portrait for HiAR */
					}
					// On the Qualcomm TM68 branch mappedOrientation keeps its initial 0, so the
					// device always maps to rotation 0. As with HiAR, it only reacts before the
					// first rotation is stored.
					if (NgnApplication.isQualcommTm68()) {
						if (getCurrentOrientation(ScreenAV.this) != -1) return;
					} else mappedOrientation = nOrientation;
					int nRotation = mapOrientation(mappedOrientation);
					// Rotation is applied only when the mapped value changes and falls outside a
					// dead zone. For example, a steady 100 degrees gives 270 once, and later
					// events at 100 do nothing.
					if (nRotation != getCurrentOrientation(ScreenAV.this) && nRotation != -1) {
						setPendingOrientation(ScreenAV.this, nRotation);
						AppLog.log("SAV orientation event: " + nRotation
							+ ", " + getCurrentOrientation(ScreenAV.this)
							+ ", " + forceLandscapeScreen);
						if (!forceLandscapeScreen) {
							applyRotation(ScreenAV.this, nRotation);
						}
					}
				}
			}
		};
		final Handler handler = new Handler();
		rotationObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				// The observer fires whenever the system auto-rotate setting changes, and a value
				// of 1 means auto-rotate is on. In that case local rotation handling is dropped,
				// and the pending, camera and remote rotations are all reset to 0.
				if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
					setRotated(ScreenAV.this, true);
					// Renderer state is only touched during an active call. Outside a call, only
					// the rotated flag is updated.
					if (getViewType(ScreenAV.this) != ViewType.ViewInCall) return;
					if (isGuidanceActive(ScreenAV.this)) {
						getArRenderer(ScreenAV.this).setUseLocalRotationValue(false);
					} else {
						// While the camera is paused the remote renderer is the visible one, so it
						// is the one that gets its rotation mode changed.
						VideoViewRenderer r =isCameraPaused(ScreenAV.this) ? getRemoteRendererOf(ScreenAV.this) : getArRenderer (ScreenAV.this);
						if (r != null) r.setUseLocalRotationValue(false);
					}
					setPendingOrientation(ScreenAV.this, 0);
					CameraEnumerationAndroid.extraRotation = 0;
					SurfaceViewRenderer.setRemoteRotation(0);
				} else {
					setRotated(ScreenAV.this, false);
					if (getViewType(ScreenAV.this) != ViewType.ViewInCall) return;
					if (isGuidanceActive(ScreenAV.this)) {
						getArRenderer(ScreenAV.this).setUseLocalRotationValue(isVideoActive(ScreenAV.this));
					} else {
						VideoViewRenderer r = isCameraPaused(ScreenAV.this) ? getRemoteRendererOf(ScreenAV.this) : getArRenderer (ScreenAV.this);
						// Unlike the auto-rotate branch, there is no null check on r here.
						r.setUseLocalRotationValue(!isPendingFlag(ScreenAV.this));
					}
					AppContext.getOrientation(getHostActivity(ScreenAV.this));
				}
				if (ScreenAV.this.isRemoteVideoEnabled() || isPendingFlag(ScreenAV.this))
					getArRenderer(ScreenAV.this).setActivityRotate(isFrameRotating(ScreenAV.this));
				if(ScreenAV.this.isPhotoEditorShown()){
					applyRotation(ScreenAV.this, getCurrentOrientation(ScreenAV.this));
				}
				ScreenAV.this.setInitialOrientation();
			}
		};
		// The observer runs on a Handler created on the calling thread, so
		// initOrientationListeners must be called from a thread with a Looper, normally the main
		// thread.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
			rotationObserver);
	}

	public static void log(String s) {
		AppLog.log(s);
	}
	
	private boolean handleTouchDrag(MotionEvent nativeMotionEvent) {
		float pointerX = nativeMotionEvent.getX();
		float pointerY = nativeMotionEvent.getY();
		// getAction is used without masking, so a secondary pointer's ACTION_POINTER_UP carries a
		// pointer index and may not match its case.
		int actionMasked = nativeMotionEvent.getAction();
		switch (actionMasked) {
			case MotionEvent.ACTION_DOWN:
				// The DOWN coordinates are saved into touchX and touchY, reusing those fields as
				// the drag origin.
				touchX = pointerX;
				touchY = pointerY;
				dragging = true;
				lastDragPoint.set(pointerX, pointerY);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored unless a drag started with DOWN and zoom is not locked.
				if (!dragging || isZoomLocked) return false;
				float dx = pointerX - lastDragPoint.x;
				float dy = pointerY - lastDragPoint.y;
				// A move is applied only when both dx and dy are nonzero, so a purely horizontal
				// or vertical move does not pan the view.
				if (dx != 0 && dy != 0) {
					localRenderer.translateSurface(dx, dy);
				}
				lastDragPoint.set(pointerX, pointerY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				dragging = false;
				return true;
		}
		return true;
	}

	static ViewGroup getBottomBar(ScreenAV av) {
		return av.bottomBar;
	}


	static boolean callIsActiveExpert(ScreenAV av) {
		return av.isActiveExpert();
	}


	/**
	 * This delegates to handleZoomControl with an empty string and a trailing 0.
	 */
	private int computeOrientation(boolean localPipEnabled, int sharedPipPosition) {
		return ScreenAV.this.handleZoomControl(localPipEnabled, "", sharedPipPosition, 0);
	}

	/**
	 * Returns -7 when the camera is busy, -1 when a toggle is requested but focus is not
	 * supported, and 0 otherwise.
	 */
	private int handleControlFocusMode(boolean isToggleInteraction, boolean isHighFocusActive) {
		Log.e("dc_camera", "SAV @handleActionControlFocusMode > " + isToggleInteraction + ", " + isHighFocusActive);
		// camera is busy
		if (cameraBusy) return -7;

		boolean cameraSupportsFocus;

		// Focus support is checked per source: IP cameras are asked directly, streaming cameras
		// are assumed to support it, USB cameras use the helper, and the built-in camera uses the
		// SIP session.
		if (audioController.isExternalCamera()) {
			if (audioController.isIpCamera())
				cameraSupportsFocus = ipCameraController.supportsFocus();
			else if (audioController.isStreamingCamera())
				cameraSupportsFocus = true;
			else
				cameraSupportsFocus = usbCameraHelper.b0();
		} else
			cameraSupportsFocus = sipSession.isFocusSupported();
					
		if (isToggleInteraction) {
			if (!cameraSupportsFocus) {
				return -1;
			}
			if (audioController.isExternalCamera()) {
				if (audioController.isIpCamera())
					ipCameraController.setManualFocus(isHighFocusActive);
				else {
					// Streaming cameras report focus support but receive no focus command. Only
					// the local flag and flash state change.
					if (!audioController.isStreamingCamera())
						usbCameraHelper.x(isHighFocusActive);
				}
			} else
				sipSession.setManualFocus(isHighFocusActive);
			autoFocusEnabled = isHighFocusActive;
			setFlashState(isHighFocusActive);
		} else {
			// An expert who is editing sends the meeting status instead of changing the focus.
			if (isExpertEditing()) {
				conferenceController.sendMeetingStatus(isHighFocusActive);
			} else {
				if (cameraSupportsFocus) {
					if (audioController.isExternalCamera()) {
						if (audioController.isIpCamera())
							ipCameraController.setManualFocus(isHighFocusActive);
						else {
							if (!audioController.isStreamingCamera())
								usbCameraHelper.x(isHighFocusActive);
						}
					} else
						sipSession.setManualFocus(isHighFocusActive);

					autoFocusEnabled = isHighFocusActive;
					setFlashState(isHighFocusActive);
					// A focus update is sent to the peer only by a non-expert during a video call.
					if (!isActiveExpert()) {
						if (isInVideoCall()) {
							conferenceController.sendFocusUpdate(isHighFocusActive);
						}
					}
				} else {
					// When focus is unsupported, the flag is cleared and the user is told with a
					// toast, but 0 is still returned.
					autoFocusEnabled = false;
					showToastForCode(R.string.notify_camera_not_support_focus_capability, 0, true);
				}
			}
		}
		return 0;
	}
    private ImageView menuToggleImage;
    private BroadcastReceiver usbReceiver;
    private AudioRouteBinding audioRouteBinding;
    private float lastPinchDistance;
    private CallAudioBinding callAudioBinding;
    private Map streamMap;
    private BottomSheetBehavior bottomSheetBehavior;
    Intent serviceIntent;
    boolean serviceBound;
    private boolean audioMuted;
    private BluetoothHeadset bluetoothHeadset;
    private ViewGroup videoContainer;
    private ImageView recordImage;
    private LocationInfo locationInfo;
    private AddressCallback mapController;
    private boolean videoMuted;
    private boolean speakerEnabled;
    private boolean localPreviewHidden;
    private Boolean speakerState = null;
    private List pendingList = new ArrayList<>();
    AtomicBoolean initializing = new AtomicBoolean(false);
    int frameCount = 0;

    private void setupPhotoEditor() {
        photoEditorView = new PhotoEditorView(activity, photoEditorMenu, colorPicker, photoEditorController);
        photoEditorView.setmLoger(logger);
        photoEditorView.setmPhotoEditorEventListener(new PhotoEditorView.PhotoEditorEventListener() {
            @Override
            public void onInteraction() {
                ScreenAV.refreshLayoutState(ScreenAV.this);
            }

            @Override
            public void onStarted() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this) || ConferenceConfiguration.isLoggingEnabled) {
                    if (ScreenAV.isInCallLayout(ScreenAV.this) && remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                        ScreenAV.hideOverlay(ScreenAV.this);
                    } else if (ScreenAV.getBottomContainer(ScreenAV.this).getVisibility() != View.VISIBLE) {
                        ScreenAV.hideVideoOverlay(ScreenAV.this);
                    }
                }

                ((View) ScreenAV.getAnnotateButton(ScreenAV.this).getParent()).setVisibility(View.VISIBLE);

                if (ConferenceConfiguration.isReleaseMode) {
                    ScreenAV.getAnnotateButton(ScreenAV.this).setImageResource(R.drawable.bg_ic_expert);
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this)) {
                    ScreenAV.updateRenderer(ScreenAV.this, null, ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                } else {
                    ScreenAV.updateRendererMirror(ScreenAV.this, null, false);
                    ScreenAV.updateRendererMirror(ScreenAV.this, null, true);
                    ScreenAV.setOverlayVisibility(ScreenAV.this, View.GONE);
                }

                ScreenAV.getPhotoEditorView(ScreenAV.this).setInPictureInPictureMode(ScreenAV.canUseCamera(ScreenAV.this));

                // A saved picture means the view is already attached. Adding it again would throw,
                // because a view can have only one parent. Index 3 places it above the first three
                // children of the video container.
                if (!ScreenAV.getPhotoEditorView(ScreenAV.this).isPictureSaved()) {
                    ((ViewGroup) ScreenAV.getVideoParent(ScreenAV.this)).addView(ScreenAV.getPhotoEditorView(ScreenAV.this), 3, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                photoEditorShown = true;

                if (!ScreenAV.getPhotoEditorView(ScreenAV.this).isLiveboard()) {

                    ScreenAV.getGuideImage(ScreenAV.this).setVisibility(View.GONE);
                    ScreenAV.getStatusText(ScreenAV.this).setVisibility(View.GONE);
                }

                ScreenAV.getPipControls(ScreenAV.this).setVisibility(View.GONE);

                ScreenAV.setWaitingForRegistration(ScreenAV.this, true);

                ScreenAV.updateVideoButtonFor(ScreenAV.this);
                ScreenAV.refreshAudioState(ScreenAV.this);

                ScreenAV.getPhotoEditorView(ScreenAV.this).setSelectColorPicker(ScreenAV.this);

                if (ScreenAV.getMainMenu(ScreenAV.this).getVisibility() != View.VISIBLE) {
                    ScreenAV.refreshMainControls(ScreenAV.this);
                }
                ScreenAV.refreshLayoutState(ScreenAV.this);

                //Process all pending command
                conferenceController.processPendingCommands();
            }

            @Override
            public void onShowDrawTool() {
                ScreenAV.refreshMainControls(ScreenAV.this);
            }

            @Override
            public void onDrawEvent(String eventType, int controlCode, Bundle data, PhotoEditorView.TypeDisplay typeDisplay) {
                String freezeid = "";
                if (data != null) {
                    freezeid = data.getString("freezeid");
                }

                JsonMessage GObj;

                switch (controlCode) {
                    case 2: {
                        String actionType = data.getString("action");
                        String typeValue = data.getString("type");
                        String toolId = data.getString("value");
                        String widthValue = data.getString("width");
                        String colorId = data.getString("color");
                        String locationId = data.getString("position");
                        String angleId = data.getString("size");

                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            GObj = conferenceController.sendFreezeDraw(eventType, freezeid, new DrawMessage(actionType, typeValue, toolId, widthValue, colorId, locationId, angleId));
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            GObj = conferenceController.sendDraw(eventType, new DrawMessage(actionType, typeValue, toolId, widthValue, colorId, locationId, angleId));
                        } else {
                            // Any other display type sends nothing, and a null message is
                            // forwarded.
                            GObj = null;
                        }
                        ScreenAV.forwardMcuState(ScreenAV.this, GObj, true);
                    }
                    break;
                    case 13: {
                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendStartCommand(eventType, freezeid, "undo");
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            conferenceController.sendCommandWithId(eventType, "undo");
                        }
                    }
                    break;
                    case 14: {

                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendStartCommand(eventType, freezeid, "redo");

                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            conferenceController.sendCommandWithId(eventType, "redo");
                        }
                    }
                    break;
                    case 12: {
                        String clear_type = data.getString("clear_type");
                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendFreezeCommand(eventType, freezeid, "clear", clear_type);
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            conferenceController.sendWaitingCommand(eventType, "clear", clear_type);
                        }
                    }
                    break;

                    case 8:
                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendRoomStatus(freezeid);
                            ScreenAV.updateRenderer(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                        }
                        break;
                }
            }

            @Override
            public void onLoadFinished(boolean restore, Bundle bundle, Exception exception) {

                if (restore) {
                    if (ScreenAV.isVideoShared(ScreenAV.this)) {
                        ScreenAV.getPhotoEditorView(ScreenAV.this).setMirrorPhotoEditorView(ScreenAV.getRemoteVideoController(ScreenAV.this).photoEditorView);
                        ScreenAV.getPhotoEditorView(ScreenAV.this).syncMirrorView();
                        ScreenAV.updateVideoButtonFor(ScreenAV.this);
                    }

                    ScreenAV.applyState(ScreenAV.this, RecordingHandlerService.MSG_PHOTO_EDITOR);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScreenAV.applyRotation(ScreenAV.this, ScreenAV.getCurrentOrientation(ScreenAV.this));

                            ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        }
                    }, 500L);
                } else {
                    if (bundle != null &&
                            !TextUtils.isEmpty(bundle.getString("local_path", "")) &&
                            !TextUtils.isEmpty(bundle.getString("remote_path", ""))) {
                        PhotoEditorView photoEditorView = ScreenAV.getPhotoEditorView(ScreenAV.this);
                        photoEditorView.handleMessage(0, bundle);
                    } else if (exception != null) {
                        exception.printStackTrace();
                        StringWriter exeptionStacktrace = new StringWriter();
                        exception.printStackTrace(new PrintWriter(exeptionStacktrace));
                        String stacktrace = exeptionStacktrace.toString();
                        conferenceController.handleUploadMeetingLog(stacktrace);
                    }
                }
            }

            @Override
            public void onClosed(boolean sentRequested, String accountId) {
                if (sentRequested) {
                    conferenceController.sendFile("share_frame", accountId);
                }
                if (!isPhotoEditorShown()) {
                    return;
                }
                photoEditorShown = false;

                if (ScreenAV.isGuidanceActive(ScreenAV.this)) {
                    ScreenAV.updateRenderer(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                } else if (ScreenAV.isCameraPaused(ScreenAV.this)) {
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), false);
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getRemoteRenderer(ScreenAV.this), true);
                    ScreenAV.setOverlayVisibility(ScreenAV.this, View.VISIBLE);
                } else {
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), true);
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getRemoteRenderer(ScreenAV.this), false);
                    ScreenAV.setOverlayVisibility(ScreenAV.this, View.VISIBLE);
                }

                ScreenAV.setWaitingForRegistration(ScreenAV.this, false);
                ScreenAV.updateVideoButtonFor(ScreenAV.this);

                ((ViewGroup) ScreenAV.getVideoParent(ScreenAV.this)).removeView(ScreenAV.getPhotoEditorView(ScreenAV.this));

                if (ScreenAV.isVideoShared(ScreenAV.this)) {
                    ScreenAV.updateVideoButtonFor(ScreenAV.this);
                }

                if (ScreenAV.getMainMenu(ScreenAV.this).getVisibility() == View.VISIBLE) {
                    ScreenAV.refreshMainControls(ScreenAV.this);
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this)) {
                    if (ScreenAV.isInCallLayout(ScreenAV.this)
                            && ScreenAV.getMenuState(ScreenAV.this) == ConferenceConfiguration.MenuState.SubMenu
                            && remoteGuidanceMenu.getVisibility() != View.VISIBLE) {
                        ScreenAV.hideOverlay(ScreenAV.this);
                    } else if (ScreenAV.isVideoActive(ScreenAV.this)
                            && ScreenAV.getMenuState(ScreenAV.this) == ConferenceConfiguration.MenuState.SubMenu
                            && ScreenAV.getTopContainer(ScreenAV.this).getVisibility() != View.VISIBLE) {
                        ScreenAV.hideVideoOverlay(ScreenAV.this);
                    } else if (ScreenAV.checkViewReady(ScreenAV.this)) {
                        if (ConferenceConfiguration.isReleaseMode) {
                            ScreenAV.getAnnotateButton(ScreenAV.this).setImageResource(R.drawable.bg_ic_guest);
                        } else {
                            ((View) ScreenAV.getAnnotateButton(ScreenAV.this).getParent()).setVisibility(View.GONE);
                        }
                    }
                } else {
                    ScreenAV.getPipControls(ScreenAV.this).setVisibility(View.VISIBLE);

                    ScreenAV.refreshControls(ScreenAV.this);
                }

                ScreenAV.refreshAudioState(ScreenAV.this);

                ScreenAV.getGuideImage(ScreenAV.this).setVisibility(View.VISIBLE);

                ScreenAV.updateUnreadBadge(ScreenAV.this);

                ScreenAV.refreshLayoutState(ScreenAV.this);

                if (ScreenAV.canStartArCore(ScreenAV.this)) {

                    if (ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted()) {
                        ScreenAV.startArAnnotation(ScreenAV.this, false);

                    } else if (ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isPhotoEditorStarted()
                            && !ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getPhotoEditorInfo().getOwnerId().equals(ScreenAV.getLocalUserId(ScreenAV.this))) {
                        PhotoEditorInfo info = ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getPhotoEditorInfo();
                        ScreenAV.showCallMessageFor(ScreenAV.this, info.getType(), "", info.getFreezeId(), info.getOwnerId(), info.getLayout(), PhotoEditorView.TypeDisplay.Freeze);
                    }
                }

                //Process all pending command
                conferenceController.processPendingCommands();

                if (ScreenAV.canShowPreview(ScreenAV.this)) {
                    ScreenAV.applyState(ScreenAV.this, RecordingHandlerService.MSG_STREAM_UPDATE);
                }
            }
        });
    }

    /**
     * Sends the command with the "normal" capability and state sync turned on.
     */
    private int controlCameraDefault(int direction, String action) {
        int result = controlCamera(direction, action, "normal", true);
        return result;
    }

    /**
     * The messengers are dropped and the flag is cleared before unbinding. A second call then does
     * nothing, because unbinding a service that is not bound would throw.
     */
    private void unbindRecordingService() {
        if (serviceBound) {
            serviceMessenger = null;
            remoteMessenger = null;
            serviceBound = false;
            unbindService(recordingServiceConnection);
        }
    }

    static LocationInfo getLocationInfo(ScreenAV av) {
        return av.locationInfo;
    }

    static float getMaxZoom(ScreenAV av) {
        return av.maxZoom;
    }


    static boolean callIsRemoteControlTarget(ScreenAV av) {
        return av.isRemoteControlTarget();
    }


    private int zoomControl(boolean local, int zoom, int direction) {
        return handleZoomControl(local, "", zoom, direction);
    }

    private void initVideoView() {
        localRenderer = new VideoViewRenderer(activity);
        localRenderer.setVisibility(View.VISIBLE);
        localRenderer.initRenderer(sipSession.getEglBase().getEglBaseContext(), null);
        localRenderer.setEnableHardwareScaler(false);
        localRenderer.setContact(remoteContact);
        localRenderer.setOnTouchListener(canvasTouchListener);
    }

    /**
     * Routes a pan command to whichever camera is active. Returns 0 when a controller took the
     * command, or -1 when no path handled it: an external camera with no matching controller, a
     * built-in camera that is not synced, or not zoomed past 1. direction 1 starts a move, -1
     * stops it and 0 sets a position; any other direction is accepted but ignored by the external
     * paths.
     */
    private int controlCamera(int direction, String action, String capability, boolean syncState) {
        if (audioController.isUsingExternalCamera()) {
            if (audioController.isExternalIpCameraPv600()) {
                ipCameraController.ptControl(direction, action);
                return 0;
            }
            if (audioController.isRtspCamera()) {
                if (direction == 1) {
                    DiscoveryDefaults.DEFAULT_CONFIG.startMove(action, true);
                } else if (direction == -1) {
                    DiscoveryDefaults.DEFAULT_CONFIG.stopMovement(true);
                } else if (direction == 0) {
                    DiscoveryDefaults.DEFAULT_CONFIG.moveOnce(action);
                }
                return 0;
            }
            UVCCameraHelper usbCameraHelper = this.usbCameraHelper;
            if (usbCameraHelper != null) {
                if (direction == 1) {
                    usbCameraHelper.o0(action, syncState, true);
                } else if (direction == -1) {
                    usbCameraHelper.q0(true);
                } else if (direction == 0) {
                    usbCameraHelper.n0(action, syncState);
                }
                return 0;
            }
        } else if (syncState && sipSession.getCurrentZoom() > 1) {
            // This action resets the crop offset with the -1, -1 pair instead of stepping it.
            if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.RESET.equals(action)) {
                sipSession.setTranslateOffset(-1.0F, -1.0F);
                return 0;
            }
            float move_x;
            float move_y;
            // Each recognised action steps the crop by 0.1 on one or both axes. An unknown action
            // returns -1 before any offset is applied.
            if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.UP.equals(action)) {
                move_x = 0.0F;
                move_y = -0.1F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.DOWN.equals(action)) {
                move_x = 0.0F;
                move_y = 0.1F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.RIGHT.equals(action)) {
                move_x = 0.1F;
                move_y = 0.0F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.RIGHT_UP.equals(action)) {
                move_x = 0.1F;
                move_y = -0.1F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.RIGHT_DOWN.equals(action)) {
                move_x = 0.1F;
                move_y = 0.1F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.LEFT.equals(action)) {
                move_x = -0.1F;
                move_y = 0.0F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.LEFT_UP.equals(action)) {
                move_x = -0.1F;
                move_y = -0.1F;
            } else if (com.ixvatro.onvif.onvifcamera.OnvifCamera.PtzActions.LEFT_DOWN.equals(action)) {
                move_x = -0.1F;
                move_y = 0.1F;
            } else {
                return -1;
            }

            // Map the offset onto the current display rotation
            if (currentOrientation == 0) {
                sipSession.setTranslateOffset(move_x, move_y);
            } else if (currentOrientation == 90) {
                sipSession.setTranslateOffset(-move_y, move_x);
            } else if (currentOrientation == 270) {
                sipSession.setTranslateOffset(move_y, -move_x);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Tears down the USB camera, the timer and the glasses hookup. Each step checks for null or
     * for its flag, so calling this again after a teardown does nothing.
     */
    private void releaseCameraResources() {
        writeLog("unregisterUsbReceiver");
        externalCameraRetryCount = 0;

        if (callTimer != null) {
            // Errors thrown while cancelling are swallowed so that the remaining resources are
            // still released.
            try {
                callTimer.cancel();
            } catch (Throwable ignored) {
            }
            callTimer = null;
        }

        if (cameraPreviewView != null) {
            ((CameraViewInterface) cameraPreviewView).setCallback(null);
            ((CameraViewInterface) cameraPreviewView).onPause();
            cameraPreviewView.destroyDrawingCache();
            cameraPreviewView = null;
        }

        if (usbCameraHelper != null) {
            usbCameraHelper.B0();

            usbCameraHelper.l0();

            usbCameraHelper = null;

            // These flags describe the USB camera that was just released, so they are cleared
            // together with it.
            hasExternalCamera = false;
            externalCameraConnected = false;
            externalCameraBusy = false;
        }

        if (chatVisible) {
            ZenraVo.getInstance().removeListener(glassesListener);
            glassesListener.onDisconnected();
            ZenraVo.getInstance().deInitSdk();
        }
    }

    static String getLocalUserId(ScreenAV av) {
        return av.localUserId;
    }

    static float getCurrentZoom(ScreenAV av) {
        return av.currentZoom;
    }




    /**
     * Applies a zoom either locally or for a remote peer. A busy camera returns -7 at once. For
     * the RTSP camera, direction ±10 starts a continuous zoom, ±11 stops it and ±1 sets a single
     * step; the sign picks zoom in or zoom out. result stays 0 for RTSP, so the success path
     * always runs there.
     */
    private int handleZoomControl(boolean local, String streamId, int zoom, int direction) {
        Log.e("dc_camera", "SAV @handleActionControlZoom > " + local + ", " + streamId + ", " + zoom + ", direction = " + direction);
        // Camera is busy
        if (cameraBusy) {
            return -7;
        }
        int result = 0;
        // The local branch records the zoom and refreshes the indicator only on success, so a
        // failed zoom leaves the last good level shown.
        if (local) {
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCameraPv600()) {
                    result = ipCameraController.setZoomDirection(direction, zoom);
                } else if (audioController.isRtspCamera()) {
                    if (direction != 10 && direction != -10) {
                        if (direction != 11 && direction != -11) {
                            if (direction == 1 || direction == -1) {
                                controlRtspCamera(0, direction == 1 ? JsonMessage.VALUE_ZOOM_IN : JsonMessage.VALUE_ZOOM_OUT);
                            }
                        } else {
                            controlRtspCamera(-1, direction == 11 ? JsonMessage.VALUE_ZOOM_IN : JsonMessage.VALUE_ZOOM_OUT);
                        }
                    } else {
                        controlRtspCamera(1, direction == 10 ? JsonMessage.VALUE_ZOOM_IN : JsonMessage.VALUE_ZOOM_OUT);
                    }
                } else {
                    result = usbCameraHelper.F0(zoom, direction);
                }
            } else if (direction != 11 && direction != -11) {
                result = sipSession.applyZoom(zoom);
            }
            if (result == 0) {
                updateZoomIndicator(zoom);
                brightnessLevel = zoom;
                sipSession.saveZoomLevel(zoom);
            }
            return result;
        }
        // When this side is driving a remote peer, the request is only sent over the data channel
        // and 0 is returned. The outcome is not known here.
        if (isRemoteControlTarget()) {
            if (TextUtils.isEmpty(streamId)) {
                conferenceController.sendZoom(zoom);
            } else {
                conferenceController.sendZoomWithDirection(zoom, direction);
            }
        } else {
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCameraPv600()) {
                    result = ipCameraController.setZoomDirection(direction, zoom);
                } else if (audioController.isRtspCamera()) {
                    if (direction != 10 && direction != -10) {
                        if (direction != 11 && direction != -11) {
                            if (direction == 1 || direction == -1) {
                                controlRtspCamera(0, direction == 1 ? JsonMessage.VALUE_ZOOM_IN : JsonMessage.VALUE_ZOOM_OUT);
                            }
                        } else {
                            controlRtspCamera(-1, direction == 11 ? JsonMessage.VALUE_ZOOM_IN : JsonMessage.VALUE_ZOOM_OUT);
                        }
                    } else {
                        controlRtspCamera(1, direction == 10 ? JsonMessage.VALUE_ZOOM_IN : JsonMessage.VALUE_ZOOM_OUT);
                    }
                    result = 0;
                } else {
                    result = usbCameraHelper.F0(zoom, direction);
                }
            } else {
                result = sipSession.applyZoom(zoom);
            }
            // The new zoom is broadcast only by the side that shares its camera and is not the
            // expert side, so the peer's indicator follows.
            if (result == 0) {
                if (!isExpertSide() && isSharingCamera()) {
                    conferenceController.notifyZoomChanged(zoom);
                }
                sipSession.saveZoomLevel(zoom);
            } else if (result == -1) {
                brightnessLevel = 100;
                showToastForCode(R.string.notify_camera_not_support_zoom_capability, 0, true);
                updateZoomIndicator(100);
            }
        }
        return result;
    }
    private AudioManager.OnCommunicationDeviceChangedListener commDeviceListener;

    private void initControls() {
        // The drawables are mutated so that the color filter tints only this copy and not the
        // drawable state shared with other users of the same resource.
        activeIcon = getDrawable(2131231269).mutate();
        activeIcon.setColorFilter(ContextCompat.getColor(this, R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);
        inactiveIcon = getDrawable(2131231058).mutate();
        disabledIcon = getDrawable(2131231283).mutate();
        headsetIcon = getDrawable(2131231097).mutate();

        // The speaker is the default output at start and shows the active icon until the user or a
        // route event picks another option.
        audioOutputBinding.cbxSpeaker.setChecked(true);
        audioOutputBinding.cbxSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
        audioOutputBinding.cbxSpeaker.setOnCheckedChangeListener(this);
        audioOutputBinding.cbxHandset.setOnCheckedChangeListener(this);
        audioOutputBinding.cbxBluetooth.setOnCheckedChangeListener(this);
        audioOutputBinding.cbxUSB.setOnCheckedChangeListener(this);
        audioOutputBinding.cbxWired.setOnCheckedChangeListener(this);
        audioOutputBinding.cbxSpeaker.setOnClickListener(this);
        audioOutputBinding.cbxHandset.setOnClickListener(this);
        audioOutputBinding.cbxBluetooth.setOnClickListener(this);
        audioOutputBinding.cbxUSB.setOnClickListener(this);
        audioOutputBinding.cbxWired.setOnClickListener(this);

        // Camera settings are refreshed after the listeners are attached.
        refreshCameraSettings();
    }

    private void registerBluetoothReceiver() {
        // Registering again first removes the old receiver and closes the old headset proxy, so
        // repeated calls do not stack receivers or leak proxies.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
        if (bluetoothHeadset != null)
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        // On API 31+ the adapter is fetched only when BLUETOOTH_CONNECT is granted. Without it,
        // bluetoothAdapter keeps its earlier value, and if that is null no headset proxy is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothManager bluetoothManager = (BluetoothManager) AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        } else
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            // The headset proxy is delivered asynchronously to bluetoothServiceListener, so
            // headset lookups may return null right after this call.
            bluetoothAdapter.getProfileProxy(this, bluetoothServiceListener, BluetoothProfile.HEADSET);
        }
        bluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                AppLog.i(TAG + "  Receive bluetooth message:" + action);
                int result = -1;
                if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    AppLog.i(TAG + " state:" + state);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        // Zoom is enabled and the headphone flag is updated whenever SCO connects.
                        // The route switch and the selected menu option happen only when
                        // isMainVideoAllowed is true.
                        setZoomActive(ScreenAV.this, true);
                        getAudioController(ScreenAV.this).onBluetoothHeadphonePlugged(getBluetoothHeadset(ScreenAV.this) != null && getBluetoothHeadset(ScreenAV.this).getConnectedDevices().size() > 0);
                        AppLog.i(TAG + " SCO_AUDIO_STATE_CONNECTED autoSelectBluetoothOutput ? " + isMainVideoAllowed(ScreenAV.this));
                        if (isMainVideoAllowed(ScreenAV.this)) {

                            getAudioController(ScreenAV.this).setBluetoothSco(true);

                            if (getSessionHandler(ScreenAV.this) != null) {
                                getSessionHandler(ScreenAV.this).cbxBluetooth.setChecked(true);
                                if (getBluetoothHeadset(ScreenAV.this) != null) {
                                    // If more than one connected device reports audio, the last
                                    // one in the list sets the label text.
                                    for (BluetoothDevice device : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                                        if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(device)) {
                                            getSessionHandler(ScreenAV.this).cbxBluetooth.setText(device.getAlias());
                                        }
                                    }
                                }
                            }

                        }
                        result = 0;
                        // On API 31+ the view is rebuilt here right after connect. On older
                        // versions it is not rebuilt in this branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            resetViewType(ScreenAV.this);
                        }
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        // SCO can drop briefly while the route settles, so the retry waits 500 ms.
                        // It retries only if the call UI is still showing and isMainVideoAllowed
                        // is true; otherwise it just refreshes the view.
                        getHandler(ScreenAV.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isInCallUi(ScreenAV.this) && isMainVideoAllowed(ScreenAV.this)) {
                                    AppLog.i(TAG + " SCO_AUDIO_STATE_DISCONNECTED have bluetooth, retry");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        List<AudioDeviceInfo> deviceInfoList = NgnApplication.getAudioManager().getAvailableCommunicationDevices();
                                        AppLog.i(TAG + " SCO_AUDIO_STATE_DISCONNECTED available device = " + deviceInfoList.size());
                                        AudioDeviceInfo bluetoothDevice = null;
                                        for (AudioDeviceInfo device : deviceInfoList) {
                                            AppLog.i(TAG + " SCO_AUDIO_STATE_DISCONNECTED device ? " + device.getProductName() + " type = " + device.getType());
                                            // Takes the first BLE headset or SCO device in the
                                            // list. If neither is present, the communication
                                            // device is left unchanged.
                                            if (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                                bluetoothDevice = device;
                                                break;
                                            }
                                        }
                                        if (bluetoothDevice != null)
                                            NgnApplication.getAudioManager().setCommunicationDevice(bluetoothDevice);
                                    } else {
                                        // Before API 31 there is no communication-device API, so
                                        // SCO is restarted with a stop and then a start.
                                        NgnApplication.getAudioManager().stopBluetoothSco();
                                        NgnApplication.getAudioManager().startBluetoothSco();
                                    }

                                } else {
                                    AppLog.i(TAG + " SCO_AUDIO_STATE_DISCONNECTED");
                                }
                                resetViewType(ScreenAV.this);
                            }
                        }, 500);
                    } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                        result = 3;
                    }
                } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Wired headset plug events need no handling here
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    setZoomActive(ScreenAV.this, true);
                    AppLog.i(TAG + " Bluetooth Connected autoSelectBluetoothOutput ? " + isMainVideoAllowed(ScreenAV.this));
                    getAudioController(ScreenAV.this).onBluetoothHeadphonePlugged((getBluetoothHeadset(ScreenAV.this) != null && getBluetoothHeadset(ScreenAV.this).getConnectedDevices().size() > 0) || result == 0);
                    // SCO is restarted right away on ACL connect. The 500 ms delayed step then
                    // moves the route to Bluetooth once the device shows up as an output.
                    NgnApplication.getAudioManager().stopBluetoothSco();
                    NgnApplication.getAudioManager().startBluetoothSco();
                    // Code 4 is logged as soon as the delayed routing is scheduled, not when it
                    // finishes.
                    result = 4;
                    getHandler(ScreenAV.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Without this check, the self-reposting loop would keep running
                            // against a destroyed activity.
                            if (isFinishing() || isDestroyed()) return;
                            if (!getAudioController(ScreenAV.this).hasMultipleAudioOutputDevice()) {
                                AppLog.i(TAG + " ACTION_ACL_CONNECTED DELAYYYYYYYYYY ");
                                // This runnable posts itself again every 250 ms until the audio
                                // controller reports more than one output device. The
                                // isFinishing/isDestroyed check at the top is the only other way
                                // the loop stops.
                                getHandler(ScreenAV.this).postDelayed(this, 250);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    List<AudioDeviceInfo> deviceInfoList = NgnApplication.getAudioManager().getAvailableCommunicationDevices();
                                    AppLog.i(TAG + " ACTION_ACL_CONNECTED available device = " + deviceInfoList.size());
                                    AudioDeviceInfo bluetoothDevice = null;
                                    for (AudioDeviceInfo device : deviceInfoList) {
                                        AppLog.i(TAG + " ACTION_ACL_CONNECTED device ? " + device.getProductName() + " type = " + device.getType());
                                        if (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                    if (bluetoothDevice != null) {
                                        NgnApplication.getAudioManager().setCommunicationDevice(bluetoothDevice);
                                        if (getSessionHandler(ScreenAV.this) != null && getBluetoothHeadset(ScreenAV.this) != null) {
                                            for (BluetoothDevice device : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                                                if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(device)) {
                                                    getSessionHandler(ScreenAV.this).cbxBluetooth.setText(device.getAlias());
                                                }
                                            }
                                        }
                                    }
                                }
                                if (isMainVideoAllowed(ScreenAV.this)) {
                                    if (getSessionHandler(ScreenAV.this) != null) {
                                        getSessionHandler(ScreenAV.this).cbxBluetooth.setChecked(true);
                                    }
                                    getAudioController(ScreenAV.this).setBluetoothSco(true);
                                }
                                resetViewType(ScreenAV.this);
                            }
                        }
                    }, 500);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    AppLog.i(TAG + " Bluetooth Disconnected");
                    // On disconnect, rendering is re-enabled and zoom is turned off before the SCO
                    // route is released. The view is then rebuilt for the remaining outputs.
                    setVideoRendering(ScreenAV.this, true);
                    setZoomActive(ScreenAV.this, false);
                    getAudioController(ScreenAV.this).onBluetoothHeadphonePlugged(false);
                    getAudioController(ScreenAV.this).setBluetoothSco(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        NgnApplication.getAudioManager().stopBluetoothSco();
                    } else {
                        NgnApplication.getAudioManager().clearCommunicationDevice();
                    }

                    resetViewType(ScreenAV.this);

                    result = 5;
                } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (getSessionHandler(ScreenAV.this) != null && getBluetoothHeadset(ScreenAV.this) != null) {
                        for (BluetoothDevice mDevice : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                            if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(mDevice)) {
                                getSessionHandler(ScreenAV.this).cbxBluetooth.setText(mDevice.getAlias());
                            }
                        }
                    }
                    AppLog.i(" ACTION_NAME_CHANGED: " + device.getName() + ", alias = " + device.getAlias() + ", getAddress = " + device.getAddress() + ", getType = " + device.getType());
                    AppLog.i(TAG + "  ACTION_NAME_CHANGED BluetoothDevice.EXTRA_NAME ? " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
                    resetViewType(ScreenAV.this);

                } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (getSessionHandler(ScreenAV.this) != null && getBluetoothHeadset(ScreenAV.this) != null) {
                        for (BluetoothDevice mDevice : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                            if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(mDevice)) {
                                getSessionHandler(ScreenAV.this).cbxBluetooth.setText(mDevice.getAlias());
                            }
                        }
                    }

                    AppLog.i(" ACTION_NAME_CHANGED: " + device.getName() + ", alias = " + device.getAlias() + ", getAddress = " + device.getAddress() + ", getType = " + device.getType());
                    AppLog.i(TAG + "  ACTION_NAME_CHANGED BluetoothHeadset.EXTRA_STATE ? " + intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1));
                    resetViewType(ScreenAV.this);
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    AppLog.i(TAG + "  Bluetooth new state ? " + newState);
                    // -1 is the default used when the extra is missing, and such intents are
                    // ignored. Only STATE_OFF is handled, with the same teardown as an ACL
                    // disconnect.
                    if (newState != -1) {
                        if (newState == BluetoothAdapter.STATE_OFF) {
                            setVideoRendering(ScreenAV.this, true);
                            setZoomActive(ScreenAV.this, false);
                            getAudioController(ScreenAV.this).onBluetoothHeadphonePlugged(false);
                            getAudioController(ScreenAV.this).setBluetoothSco(false);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                NgnApplication.getAudioManager().stopBluetoothSco();
                            } else {
                                NgnApplication.getAudioManager().clearCommunicationDevice();
                            }

                            resetViewType(ScreenAV.this);

                        }
                    }

                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        return;
                    // Waits one second after a USB change so the new audio device can appear
                    // before the view is rebuilt.
                    getHandler(ScreenAV.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetViewType(ScreenAV.this);
                        }
                    }, 1000);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        return;
                    getHandler(ScreenAV.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetViewType(ScreenAV.this);
                        }
                    }, 1000);
                } else {
                    result = 6;
                }
                // Every received action is logged with a code: -1 means nothing was matched or
                // done, 0 SCO connected, 3 SCO connecting, 4 ACL connected, 5 ACL disconnected, 6
                // an action not handled here. The USB branches return early on API < 31 and so
                // skip this log.
                getSipSession(ScreenAV.this).getLogger().log("Received bluetooth action = " + action + ", result code = " + result);
            }
        };
        IntentFilter intentFilter =
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // USB attach and detach are only subscribed to on API 31+, which matches the early returns
        // inside the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }

        // The receiver is not exported, so only system or in-app broadcasts reach it. The return
        // value is the last sticky SCO state broadcast, if there is one, and it is used to seed
        // the initial state.
        Intent intent = ContextCompat.registerReceiver(this, bluetoothReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (intent != null) {
            //init the bluetooth state

            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            AppLog.i(TAG + " Initial state:" + state);
            // Only the CONNECTED state has an effect, setting hasBluetooth. The other states leave
            // it unchanged.
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    hasBluetooth = true;
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    break;
            }

            // Resets routing at start: before API 31 by restarting SCO, on API 31+ by clearing any
            // communication device picked earlier.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                NgnApplication.getAudioManager().stopBluetoothSco();
                NgnApplication.getAudioManager().startBluetoothSco();
            } else {
                NgnApplication.getAudioManager().clearCommunicationDevice();
            }
            refreshCameraSettings();

        }
    }

    private void updateVideoButton() {
        // The button appears selected while either the local external camera is busy or remote
        // video is on.
        externalCameraButton.setSelected(externalCameraConnected || remoteVideoOn);

        // Only shown for video calls and not in remote guidance
        externalCameraButton.setVisibility((!isVideoCall || isRemoteGuidanceActive()) ? View.GONE :
                ((hasExternalCamera || pendingCameraOpen) ? View.VISIBLE : View.GONE));
    }

    /**
     * Static accessors for use by the anonymous receiver and runnables, which call them with
     * ScreenAV.this.
     */
    static AvCallSession getSipSession(ScreenAV screen) {
        return screen.sipSession;
    }

    /** The tag (stream id) of the renderer last touched; set by the touch listeners. */
    static String getTargetId(ScreenAV screen) {
        return screen.currentTargetId;
    }

    static String getCallerName(ScreenAV screen) {
        return screen.getVictimName();
    }

    static boolean isVideoActive(ScreenAV screen) {
        return screen.isInVideoCall();
    }

    static int getRendererIndex(ScreenAV screen, int index, String key) {
        return screen.getStreamIndex(index, key);
    }

    /**
     * Handles camera events from other users. Cares camera on (display renderer on UI), camera off
     * (remove renderer from view)
     *
     * @param cameraOn if turning camera on, the value is true, if turning camera off, the value is
     *                 false.
     * @param trackID  The id of the track, a combination of user id and stream id,
     */
    private synchronized void handleAnotherCameraEvent(boolean cameraOn, String trackID) {
        // When small video is hidden, every camera event is dropped, both on and off.
        if (hideSmallVideo) {
            DebugLog.log(logger, "SAV @handleAnotherCameraEvent IGNORE with small renderer, HIDE_SMALL_VIDEO ? " + hideSmallVideo);
            return;
        }

        // The renderer must already be stored in remoteStreams under this trackID; events for
        // unknown tracks are ignored.
        VideoViewRenderer renderer = (VideoViewRenderer) remoteStreams.get(trackID);

        if (renderer == null) {
            return;
        }

        renderer.setTag(trackID);
        if (cameraOn) {
            renderer.setAutoResizeRenderer(true);
            renderer.setZOrderMediaOverlay(true);
            // The renderer is attached even when it is hidden for remote guidance or
            // screen share, so it is in place once those modes end.
            renderer.setVisibility(!isRemoteGuidanceActive() && !isScreenShareLayout() ? View.VISIBLE : View.GONE);

            RelativeLayout.LayoutParams params;
            // A trackID begins with its owner's user id. The remote contact's track is placed
            // bottom-right above the control bar, and any other track at the top, right of the
            // local renderer.
            if(trackID.startsWith(remoteContact.getUserId())){
                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // getHeight() is 0 until the control bar has been laid out, so an early event
                // places the renderer with no bottom margin.
                params.bottomMargin = pipView.findViewById(R.id.incall_video_control_main).getHeight();
            } else {
                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.local_renderer);
                params.leftMargin = UiHelper.dpToPx(this, 5.0F);
            }

            ((ViewGroup) pipView).addView(renderer, 4, params);
            bindRenderer(renderer, trackID);
        } else {
            renderer.setZOrderMediaOverlay(false);
            ((ViewGroup) pipView).removeView(renderer);
        }

        // Runs only when a local track's camera turns on while the call is ending and neither
        // remote guidance nor screen share is active.
        if (isCallEnding && trackID.startsWith(localUserId) && !isRemoteGuidanceActive() && !isScreenShareLayout() && cameraOn) {
            handleSecondDisplayScreen(false, false, trackID);
        }
    }
    private void setSurfaceViewSize(ViewGroup.LayoutParams layoutParams){
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        int orientation = getResources().getConfiguration().orientation;
        Size videoSize = sipSession.getCaptureSize();

        int viewWidth = screenSize.x;
        int viewHeight = screenSize.y;
        int videoHeight = videoSize.getHeight();
        int videoWidth = videoSize.getWidth();
        // The capture size is read as width x height in portrait terms, so landscape swaps the
        // two. Example: screen 2400x1080 and capture 1280x720 give videoHeight 1280 and videoWidth
        // 720. 2400/1080 = 2.22 is not below 1280/720 = 1.78, so viewWidth = 1280 * (1080/720) =
        // 1920 and the view is 1920x1080.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoHeight = videoSize.getWidth();
            videoWidth = videoSize.getHeight();
        }
        // Fits the capture frame to the screen while keeping its aspect ratio. If the screen is
        // narrower than the video, the width stays at full screen and the height is scaled;
        // otherwise the height stays and the width is scaled. Portrait example: screen 1080x2400
        // and capture 1280x720 give videoHeight 720 and videoWidth 1280. 1080/2400 = 0.45 is below
        // 720/1280 = 0.5625, so viewHeight = 1280 * (1080/720) = 1920 and the view is 1080x1920.
        if (((float) viewWidth / (float) viewHeight) < ((float) videoHeight / (float) videoWidth)) {
            viewHeight = (int) (videoWidth * ((float) viewWidth / (float) videoHeight));
        } else {
            viewWidth = (int) (videoHeight * ((float) viewHeight / (float) videoWidth));
        }

        AppLog.info("SAV setSurfaceView  viewWidth = " + viewWidth+
                " viewHeight = " + viewHeight+ " layoutParams.width = " + layoutParams.width+
                " layoutParams.height = " + layoutParams.height+
                " screenSize.x = "+screenSize.x+" screenSize.y = "+screenSize.y);
        // Only the passed params object is changed. The caller must apply it to the view for the
        // new size to take effect.
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
    }
    private Vector2f dragStartPoint;
	private CallAudioBinding audioBinding;
    private NgnInviteSession.InviteState conferenceState;
    boolean resumePending;
    private Drawable callIcon;
    private boolean mIsVideoCall;
    private Runnable pendingRunnable;
    private LocationInfo myLocation;
    private LocationInfo remoteLocation;
    private boolean callStarted;
    private boolean useRemoteGuidance;
    private boolean singleViewMode;
    private View controlView;
    private boolean localIsMain;
    private VideoViewRenderer localView;
    private VideoViewRenderer remoteView;
    /**
     * Zoom stays between minScale 1.0 and maxScale 3.0 and starts at 1.0, unzoomed.
     */
    private float minScale = 1.0F;
    private float maxScale = 3.0F;
    /**
     * -1 means no item is selected; previousIndex uses the same value.
     */
    private int selectedIndex = -1;
    private int previousIndex = -1;
    // Hides the controls unless they are being used
    Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Controls are hidden only when they are not being touched and no menu is open, so a
            // delayed run never hides them in the middle of use.
            if (!isControlsTouched(ScreenAV.this) && !isMenuOpen(ScreenAV.this)) {
                hideControls(ScreenAV.this);
            }
        }
    };
    boolean controlsHidden = false;
    boolean keepCameraOff = false;
    private boolean finishing = false;

    private void registerReceivers() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                AppLog.log("SAV RECEIVED action = " + action);
                if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                    handleInviteEvent(ScreenAV.this, intent);
                } else if (action.equals("com.pelnerio.facepro.NETWORK_CHANGED")) {
                    handleNetworkChanged(ScreenAV.this, intent);
                } else if (action.equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)) {
                    handleRegistrationEvent(ScreenAV.this, intent);
                } else if (action.equals(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT)) {
                    handleMessagingEvent(ScreenAV.this, intent);
                } else if (action.equals("com.pelnerio.facepro.ACTION_NEW_RECONNECT_CALL")) {
                    handleReconnectCall(ScreenAV.this, intent);
                } else if (action.equals(NgnSipService.ACTION_CONNECTION_STATE)) {
                    handleConnectionState(ScreenAV.this, intent);
                } else if (action.equals("com.pelnerio.facepro.ACTION_NEW_MISSED_CALL")) {
                    String remoteParty = intent.getStringExtra("REMOTE_PARTY");
                    NgnContact contact = ScreenAV.this.getEngine().getContactService().findContact(remoteParty);
                    // A missed call during the conference is shown as a notice over the call
                    // instead of interrupting it; both missed-call actions produce the same
                    // notice.
                    ScreenAV.this.showToastWithGravity(Html.fromHtml(ScreenAV.this.getString(R.string.notify_new_missed_call_during_conference,
                            UiHelper.ellipsize(contact.getDisplayName()))), 1, true);
                } else if (action.equals(NgnSipService.ACTION_CALL_MISSED)) {
                    String from = intent.getStringExtra("from");
                    NgnContact contact = ScreenAV.this.getEngine().getContactService().findContact(from);
                    ScreenAV.this.showToastWithGravity(Html.fromHtml(ScreenAV.this.getString(R.string.notify_new_missed_call_during_conference,
                            UiHelper.ellipsize(contact.getDisplayName()))), 1, true);
                } else if (action.equals("android.intent.action.HEADSET_PLUG")) {
                    handleHeadsetPlug(ScreenAV.this, intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        filter.addAction("com.pelnerio.facepro.NETWORK_CHANGED");
        filter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        filter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        filter.addAction(NgnSipService.ACTION_CONNECTION_STATE);
        filter.addAction("com.pelnerio.facepro.ACTION_NEW_MISSED_CALL");
        filter.addAction(NgnSipService.ACTION_CALL_MISSED);
        filter.addAction("com.pelnerio.facepro.ACTION_NEW_RECONNECT_CALL");
        // This receiver handles app-wide and system broadcasts such as headset plug; leave hints
        // and record-module events come on the local receiver below.
        AndroidUtils.registerNotExportedReceiver(this, broadcastReceiver, filter);

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean leaveHint = intent.getBooleanExtra("com.pelnerio.facepro.ACTION_USER_LEAVE_HINT", false);
                String from = intent.getStringExtra("from");
                AppLog.log("SAV LocalBroadcast RECEIVED action = " + action
                        + " ignoreHandleEventLeaveHint ? " + ScreenAV.this.ignoreHandleEventLeaveHint
                        + " isUserLeaveHint ? " + ScreenAV.this.isUserLeaveHint + " leaveHint ? " + leaveHint
                        + " from = " + from);
                if (action.equals("com.pelnerio.facepro.ACTION_USER_LEAVE_HINT")) {
                    // Leave hints are acted on only while a call is established and no hangup is
                    // in progress, so trying, reconnecting or ending calls are never minimised or
                    // reported.
                    if (!getHangupRequested(ScreenAV.this).get() && getViewType(ScreenAV.this) == ViewType.ViewInCall) {
                        if (accessIsPictureInPictureMode(ScreenAV.this)) {
                            // Stay out of picture-in-picture when it is blocked, or while screen
                            // sharing unless the PICTURE_IN_PICTURE_IN_SCREENSHARE preference
                            // (default false) allows it.
                            if (isPipBlocked(ScreenAV.this) || ScreenAV.this.isScreenSharing() && !ScreenAV.this.getEngine().getPreferences()
                                    .getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false)) {
                                return;
                            }
                            // Capture is turned off before entering picture-in-picture, so the
                            // session stops sending camera frames while the call is minimised.
                            getSession(ScreenAV.this).setCaptureActive(false);
                            enterPictureInPicture(ScreenAV.this);
                        } else if (!ScreenAV.this.ignoreHandleEventLeaveHint) {
                            // Without picture-in-picture, a leave counts as user-initiated only if
                            // this screen flagged it itself, or if the broadcast carries the hint
                            // from a named sender other than this class.
                            if (ScreenAV.this.isUserLeaveHint || leaveHint && !TextUtils.isEmpty(from)
                                    && !getClass().getSimpleName().equals(from)) {
                                handleLeaveHint(ScreenAV.this, RecordingHandlerService.LEAVE_BY_USER);
                            }
                        } else {
                            // While leave-hint handling is being ignored, the leave is still
                            // reported, but the extra decides whether it counts as by user or by
                            // system.
                            handleLeaveHint(ScreenAV.this,
                                    leaveHint ? RecordingHandlerService.LEAVE_BY_USER : RecordingHandlerService.LEAVE_BY_SYSTEM);
                        }
                    }
                } else if (action.equals("com.pelnerio.facepro.ACTION_OPENED_RECORD_MODULE")) {
                    String moduleAction = intent.getStringExtra("action");
                    // The record-module action is forwarded to the peer only once the data channel
                    // is ready; otherwise it is dropped, but the camera check below still runs.
                    if (isDataChannelReady(ScreenAV.this)) {
                        ScreenAV.this.conferenceController.onRecordModuleAction(moduleAction);
                    }
                    // The camera button being unselected means the user left the camera on; only
                    // then is it brought back after a photo capture.
                    boolean isCameraIconOpened = !getCameraButton(ScreenAV.this).isSelected();
                    AvCallSession session = getSession(ScreenAV.this);
                    AppLog.log("SAV LocalBroadcast RECEIVED isCameraIconOpened = " + isCameraIconOpened
                            + " mAVSession.isConnected ? " + (session != null && session.isConnected())
                            + " mAVSession.isCameraRunning ? " + (session != null && session.isCameraRunning()));
                    // Restart the camera once a photo capture has finished during the call
                    if (isCameraIconOpened && "capture_photo_finished".equals(moduleAction) && session != null
                            && getViewType(ScreenAV.this) == ViewType.ViewInCall && isCameraEnabled(ScreenAV.this)
                            && session.isConnected() && !session.isCameraRunning()) {
                        // keepCameraOff overrides the restart, so a camera the screen deliberately
                        // holds off stays off even after the capture finishes.
                        if (!ScreenAV.this.keepCameraOff) {
                            getSession(ScreenAV.this).resumeCamera();
                        }
                    }
                }
            }
        };
        IntentFilter localFilter = new IntentFilter("com.pelnerio.facepro.ACTION_USER_LEAVE_HINT");
        localFilter.addAction("com.pelnerio.facepro.ACTION_OPENED_RECORD_MODULE");
        // Local broadcasts stay inside the app process, so only in-app senders can trigger leave
        // handling or a camera restart.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, localFilter);
    }

    private void updateInCallConferenceLayout() {
        logDebug("@updateIncallConferenceLayout mIsVideoCall = " + mIsVideoCall + ", USE_REMOTE_GUIDANCE=" + useRemoteGuidance);
        if (mIsVideoCall) {
            // In dual view the local renderer is set up and shown; in single view only the remote
            // renderer is rebound, using the id kept in its tag.
            if (!singleViewMode) {
                setupRenderer(localView, localIsMain);
                // Visibility is left alone in picture-in-picture so the minimised window keeps its
                // own layout.
                if (!isInPictureInPicture()) {
                    localView.setVisibility(View.VISIBLE);
                }
            } else if (remoteView.getTag() != null) {
                bindRemoteRenderer(null, remoteView.getTag().toString());
            }
            // Exactly one renderer is main: the remote one is main whenever the local one is not.
            setupRenderer(remoteView, !localIsMain);
            if (!isInPictureInPicture()) {
                videoContainer.setVisibility(View.VISIBLE);
            }
            // The connecting indicator is hidden once the in-call video layout is applied.
            controlView.findViewById(R.id.connectingCall).setVisibility(View.GONE);
        }
    }

    static boolean isFrameRotating(ScreenAV s) {
        return s.isActivityRotated;
    }

    static AudioRouteBinding getSessionHandler(ScreenAV s) {
        return s.audioOutputBinding;
    }

    static int computeViewMode(ScreenAV s, boolean myHasFlash, boolean IWillUseFlash) {
        return s.setFlashlight(myHasFlash, IWillUseFlash);
    }

    static boolean checkViewReady(ScreenAV s) {
        return s.isUserViewer();
    }

    static void setViewVisible(View view, boolean connected) {
        setViewEnabled(view, connected);
    }

    private void handleCallIntent(Intent intent) {
        String UI = intent.getStringExtra("connection_state");

        AppLog.log("SAV @onIceConnectionChange UI = " + UI);
        if (PeerConnection.IceConnectionState.CONNECTED.name().equals(UI)) {
            stopReconnectWaitingTimer("ICE connected");
        } else if (PeerConnection.IceConnectionState.FAILED.name().equals(UI)) {
            // isMySideOk is only logged; a failed ICE connection ends the call whatever the local
            // signalling state is.
            boolean isMySideOk = sipSession.isConnected() && !sipSession.isDisconnected();
            AppLog.log("SAV @onIceConnectionChange isMySideOk = " + isMySideOk);
            // Media is released at once, but the toast and hangup run 100 ms later on the handler
            // instead of inside this intent handling.
            AvCallSession.releaseMedia();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.auto_hangup_when_remote_disconnected, 0);
                    hangUpCallFromView(ScreenAV.this);
                }
            }, 100L);
        }
    }

    private void setupTryingCallOptions(View controlView) {
        GridView gv = controlView.findViewById(R.id.trying_call_options);
        gv.setVisibility(View.VISIBLE);
        // Two columns fit the at most two options built below: message, plus mute when audio is
        // enabled.
        gv.setNumColumns(2);

        List<CallOptionItem> callOptios = new ArrayList<>();

        callOptios.add(new CallOptionItem(getString(R.string.message), R.drawable.videocall_chat, CallOptionItem.Type.Message));
        // The mute option is offered only when the session's audio is not disabled.
        if (!sipSession.isAudioDisabled()) {
            CallOptionItem mute = new CallOptionItem(getString(R.string.mute), R.drawable.call_microphone_light, CallOptionItem.Type.Microphone);
            mute.putIcon(CallOptionItem.State.Selected, R.drawable.call_microphone_mute_light);
            callOptios.add(mute);
        }
        CallOptionAdapter callOptionAdapter = new CallOptionAdapter(activity);
        callOptionAdapter.setItems(callOptios);
        gv.setAdapter(callOptionAdapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Taps are ignored once a hangup has been requested, so no option acts on a call
                // that is ending.
                if (getHangupRequested(ScreenAV.this).get()) {
                    return;
                }

                CallOptionItem item = callOptionAdapter.getItem(position);

                if (item.type == CallOptionItem.Type.Microphone) {
                    CallOptionItem.State state = item.getState();
                    boolean isSelected = state == CallOptionItem.State.Selected;
                    // The call gets false when the item was Selected and true otherwise; the
                    // item's state is then flipped and the grid redrawn.
                    applyCameraOn(ScreenAV.this, false == isSelected);
                    item.setState(isSelected ? CallOptionItem.State.Normal : CallOptionItem.State.Selected);
                    callOptionAdapter.notifyDataSetChanged();
                } else if (item.type == CallOptionItem.Type.Message) {
                    // Chat opens with the remote user's id plus the default suffix from ChatUtils.
                    ScreenChat.openChat(ScreenAV.this, ChatUtils.withDefaultSuffix(getRemoteContact(ScreenAV.this).getUserId()));
                }
            }
        });
    }
    private boolean glassesEnabled;
    private TextView infoText;
    private TimerTask scheduledTask;
    private AtomicBoolean processingFlag = new AtomicBoolean(false);
    private AtomicBoolean updatingFlag = new AtomicBoolean(false);
    private boolean controlsVisible = true;
    private boolean pipAllowed;
    private boolean arViewActive;
    private String itemCode;

    private void registerUsbCamera() {

        writeLog("registerUsbReceiver ");

        if (glassesEnabled) {
            ZenraVo.getInstance().initSdk(getActivityContext());
            ZenraVo.getInstance().addListener(glassesListener);
        }

        retryCount = 0;
        cameraPreviewView = videoView.findViewById(R.id.external_camera_view);
        ((CameraViewInterface) cameraPreviewView).setCallback(cameraViewCallback);
        cameraContainer = videoView.findViewById(R.id.ll_camera_view);

        // The previous helper is released before a new one is created, so calling this method
        // again does not leave two helpers holding the USB camera.
        if (this.usbCameraHelper != null)
            this.usbCameraHelper.l0();

        usbCameraHelper = new UVCCameraHelper();
        usbCameraHelper.r0(1);
        usbCameraHelper.T(this, cameraViewProvider, usbDeviceListener);

        if (app.notification.AppFlags.isRokidDevice())
            usbCameraHelper.y("rokidcam");

        snapshotBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cursoryellow);
        usbCameraHelper.t0(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            double lastTemperature = 0;
            long lastFrameTime;
            int[] pixelBuffer = null;
            int pixelBufferSize = 0;

            @Override
            public void onImagePreviewResult(Bitmap bitmap, double temp, boolean shouldRotate) {

                // Any frame proves the camera is streaming, so the pending retry timer is
                // cancelled and cleared; cancel errors are ignored because the timer may already
                // have run.
                if (getHideTimer(ScreenAV.this) != null) {
                    // stop retry timer
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                if (!externalCameraConnected)
                    return;

                // The screen orientation value is mapped to a bitmap rotation: 0 gives 270, 9
                // gives 180, 8 gives 90, and any other value leaves the frame unrotated.
                if (shouldRotate) {
                    int rotate = UiHelper.getScreenOrientation(getHostActivity(ScreenAV.this));
                    if (rotate == 0) {
                        rotate = 270;
                    } else if (rotate == 9) {
                        rotate = 180;
                    } else if (rotate == 8) {
                        rotate = 90;
                    } else {
                        rotate = 0;
                    }
                    if (rotate != 0) {
                        bitmap = BitmapUtils.rotateBitmap(bitmap, rotate);
                    }
                }

                // refresh the shown temperature at most once a second
                if (System.currentTimeMillis() > lastFrameTime + 1000 || lastTemperature == 0) {
                    lastTemperature = temp;
                    lastFrameTime = System.currentTimeMillis();
                }

                // The text is formatted with one decimal place, e.g. 36.64 becomes "36.6℃".
                String text = String.format("%.1f℃", lastTemperature);
                Bitmap combinedBitmap = BitmapUtils.addWatermark(getActivityContext(), bitmap, getSnapshotBitmap(ScreenAV.this), text);
                // When watermarking succeeds, the source frame is recycled and replaced by the
                // combined bitmap; when it returns null, the unmarked frame is sent instead.
                if (combinedBitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = combinedBitmap;
                }

                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();

                // The pixel buffer is reused across frames and only regrown when a frame has more
                // pixels than it holds; a smaller frame reuses the larger buffer, e.g. a 640x480
                // frame after a 1280x720 one still uses the 921,600-int array.
                if (pixelBuffer == null || pixelBufferSize < width * height) {
                    pixelBufferSize = width * height;
                    pixelBuffer = new int[pixelBufferSize];
                }

                // Stride is the bitmap width, so only the first width*height entries are filled;
                // any extra entries are left over from an earlier, larger frame.
                bitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);

                // The ARGB pixels are converted to NV21 because the session is fed frames through
                // the same feedExternalCameraFrame path as the raw YUV callbacks below.
                final byte[] yuv = BitmapUtils.argbToNv21(pixelBuffer, width, height);

                // Frames are dropped while the connecting flag is set or the camera is not marked
                // busy, so no video reaches the session before it is ready or after the camera is
                // released.
                if (!getConnectingFlag(ScreenAV.this).get() && externalCameraConnected) {
                    // The adapt size is refreshed on every frame, so a change in resolution or a
                    // rotation that swaps width and height takes effect on the next frame.
                    getSipSession(ScreenAV.this).updateAdaptSize(width, height);
                    getSipSession(ScreenAV.this).feedExternalCameraFrame(yuv, width, height, 0);
                }

                // Whichever bitmap ends up being sent is recycled here, after its pixels have been
                // copied, so nothing holds on to it afterwards.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

            }

            @Override
            public void onPreviewFrameDecodeFail(int count) {
                // stop the retry timer and restart the preview once
                if (getHideTimer(ScreenAV.this) != null) {
                    logMessage("onPreviewFrameDecodeFail , stop retry timer");
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                // The cameraRetrying flag makes sure only one restart is queued, however many
                // decode failures arrive. onClose clears the flag and then reopens the camera
                // after 500 ms.
                if (!cameraRetrying) {
                    cameraRetrying = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is checked again on the UI thread, because onClose may
                            // already have cleared it before this runnable runs.
                            if (cameraRetrying) {
                                getUsbCameraHelper(ScreenAV.this).y0();
                                getUsbCameraHelper(ScreenAV.this).r();
                            }
                        }
                    });
                }
            }

            @Override
            public void onPreviewResult(byte[] yuv, int width, int height) {
                // stop the retry timer when data received
                if (getHideTimer(ScreenAV.this) != null) {
                    logMessage("have Data, stop retry timer, size=" + width + "x" + height + ", buffer length=" + yuv.length);
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                if (!getConnectingFlag(ScreenAV.this).get() && externalCameraConnected) {
                    getSipSession(ScreenAV.this).updateAdaptSize(width, height);
                    getSipSession(ScreenAV.this).feedExternalCameraFrame(yuv, width, height, 0);
                }
            }

            @Override
            public void onImagePreviewResult(byte[] yuv, int width, int height, double temperature) {

                // stop the retry timer when data received
                if (getHideTimer(ScreenAV.this) != null) {
                    logMessage("have Data, stop retry timer, size=" + width + "x" + height + ", buffer length=" + yuv.length);
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                if (!getConnectingFlag(ScreenAV.this).get() && externalCameraConnected) {
                    getSipSession(ScreenAV.this).updateAdaptSize(width, height);
                    getSipSession(ScreenAV.this).feedExternalCameraFrame(yuv, width, height, 0);
                }
            }

            @Override
            public void onPreviewResultOnSecondScreen(byte[] yuv, int width, int height) {
                // noop
            }

        });

        usbCameraHelper.u0(new AbstractUVCCameraHandler.OnUVCCameraEventListener() {

            @Override
            public void onOpening(int width, int height) {
                // noop
            }

            @Override
            public void onOpened(int width, int height) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraViewInterface cp = (CameraViewInterface) ScreenAV.this.cameraPreviewView;
                        // The preview aspect ratio is computed in float, e.g. 1280x720 gives
                        // 1.777…; plain integer division would give 1.
                        cp.setAspectRatio(width / (float) height);
                        // The session output is set to the camera's native size at 15 fps.
                        getSipSession(ScreenAV.this).setAdaptOutput(width, height, 15);
                    }
                });
            }

            @Override
            public void onClosed(int t) {
                // noop
            }

        });

        usbCameraHelper.v0(new AbstractUVCCameraHandler.CameraCallback() {

            @Override
            public void onOpen() {

                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onOpen");

                // callState is reset when the camera opens, and the remote side is then sent the
                // current camera capability set.
                callState = 0;

                // Notify remote that camera has been opened
                conferenceController.sendCameraCapability(getRemoteContact(ScreenAV.this).getUserId(),
                        getCameraCapabilityBundle(ScreenAV.this,
                                getSipSession(ScreenAV.this), getAudioController(ScreenAV.this),
                                getUsbCameraHelper(ScreenAV.this), ipCameraController));

            }

            @Override
            public void onClose() {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onClose");

                // A close event only leads to a reopen when it was caused by a decode-failure
                // restart; any other close is ignored.
                if (!cameraRetrying) {
                    return;
                }
                cameraRetrying = false;

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getUsbCameraHelper(ScreenAV.this).m0(getNetworkQuality(ScreenAV.this));
                    }
                }, 500);
            }

            @Override
            public void onStartPreview() {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onStartPreview");
            }

            @Override
            public void onStopPreview() {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onStopPreview");
            }

            @Override
            public void onStartRecording() {
                // noop
            }

            @Override
            public void onStopRecording() {
                // noop
            }

            @Override
            public void onError(Exception t) {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onError:" + (t != null ? t.toString() : ""));
            }

        });

        // The camera is only auto-started after all listeners are attached, so no early events are
        // missed.
        usbCameraHelper.k0();

        // The external camera is auto-opened only when that is enabled and pending, remote video
        // is off, and the ONVIF settings are incomplete; a fully configured ONVIF camera takes
        // precedence.
        if (autoOpenExternalCamera && pendingCameraOpen
                && !remoteVideoOn && (TextUtils.isEmpty(onvifServer) || TextUtils.isEmpty(onvifUsernam) || TextUtils.isEmpty(onvifPassword))
        ) {
            if (usbCameraHelper != null
                    && usbCameraHelper.R() == 0
                    && sipSession.hasVideo() && !isRemoteGuidanceActive()) {
                // When guidance is enabled, a stream request with the current camera and
                // microphone state is sent instead of starting RTSP directly.
                if (guidanceEnabled) {
                    sendStreamRequest(false, audioController.isCameraOn(), audioController.isMicrophoneOn(), false, false, true, true, true);
                } else {
                    startRtsp(6);
                }
            }
        }
    }

    /**
     * Binds the given session and (re)creates the media controller for it.
     *
     * @param session      The session to attach.
     * @param firstAttempt Whether the media controller is created for the first time.
     */
    private void attachSession(AvCallSession session, boolean firstAttempt) {
        // The session is attached and registered before the media controller is built, and the
        // controller is bound to the new session.
        this.sipSession = session;
        this.sipSession.attachSessionToFactory();
        this.sipSession.registerSession();

        // In conference mode the recording service is told the new session id, so it follows the
        // reconnect.
        if (conferenceMode) {
            Bundle data = new Bundle();
            data.putLong("sessionId", sipSession.getSessionId());
            sendDrawMessage(RecordingHandlerService.MSG_RECONNECT, data);
        }

        this.logger = this.sipSession.getLogger();

        if (firstAttempt) {
            this.audioController = new ConferenceMediaController(this.sipSession);
        } else {
            // Speaker and microphone state are read from the old controller before it is replaced,
            // so the user's choices survive the reconnect.
            boolean speakerOn = this.audioController.isSpeakerPhoneOn();
            boolean micStatus = this.audioController.isMicrophoneOn();
            this.audioController = new ConferenceMediaController(this.sipSession);
            // The microphone flag is passed negated, so a muted microphone stays muted after the
            // reconnect.
            this.audioController.reconnectDeviceStateP2P(!micStatus, false, speakerOn);

            // When a Bluetooth headset is present, it is announced again and SCO is restored,
            // because the new controller starts without that state.
            if (this.hasBluetooth) {
                this.audioController.onBluetoothHeadphonePlugged(true);
                AppLog.info(TAG + " Have Bluetooth, init again");
                this.audioController.setBluetoothSco(true);
            }
        }
    }

    static boolean isExiting(ScreenAV screenAV) {
        return screenAV.exiting;
    }

    static VideoViewRenderer getArRenderer(ScreenAV screenAV) {
        return screenAV.localRenderer;
    }

    static ScaleGestureDetector getScaleDetector(ScreenAV screenAV) {
        return screenAV.scaleDetector;
    }

    static int computeFlags(ScreenAV screenAV, boolean startControl, boolean allow) {
        return screenAV.handleControlFocusMode(startControl, allow);
    }

    static boolean isRemoteStreamReady(ScreenAV screenAV) {
        return screenAV.isArAvailable();
    }

    static void sendHangupReason(AvCallSession session, String display, String reason) {
        sendHangUp(session, display, reason);
    }

    private void handleMcuEvent(JsonMessage message) {
        dispatchDrawAnnotation(message, false);
    }

    private void initScaleDetector() {
        // The scale detector is created only once; later calls keep the existing one.
        if (scaleDetector != null) return;
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = detector.getScaleFactor();
                // Pinch scaling multiplies onto the current zoom and is clamped to the range from
                // the minimum zoom to maxZoom, which defaults to 3.0. With a factor of 1.2, a zoom
                // of 2.8 would become 3.36 and is clamped to 3.0.
                setScaleFactor(ScreenAV.this, getScaleFactor(ScreenAV.this) * newScale);
                if (getScaleFactor(ScreenAV.this) > getMaxZoom(ScreenAV.this)) {
                    setScaleFactor(ScreenAV.this, getMaxZoom(ScreenAV.this));
                } else if (getScaleFactor(ScreenAV.this) < getMinZoom(ScreenAV.this)) {
                    setScaleFactor(ScreenAV.this, getMinZoom(ScreenAV.this));
                }

                // The renderer is only updated when the clamped value differs from the current
                // zoom, so pinching past a limit does no redundant work.
                if (getLocalZoom(ScreenAV.this) != getScaleFactor(ScreenAV.this)) {
                    getArRenderer(ScreenAV.this).setEglScale(getScaleFactor(ScreenAV.this));
                    setZoomLevel(ScreenAV.this, getScaleFactor(ScreenAV.this));
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setScaling(ScreenAV.this, true);
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                setScaling(ScreenAV.this, false);
            }
        });
    }

    private void sendCameraStatus() {
        String targetId = findTrackedContactKey();
        if (!TextUtils.isEmpty(targetId)) {
            handleAnotherCameraEvent(false, targetId);
        }
    }

    private void updateRecordMenu() {
        if (optionsMenu == null) return;

        MenuItem policyItem = optionsMenu.getMenu().findItem(R.id.record_my_screen);

        if (policyItem != null) {
            policyItem.setTitle(isScreenCaptureServiceRunning() ? R.string.stop_record_my_screen : R.string.record_my_screen);

            boolean isOn;
            // Screen recording is disabled when app sharing is off or in screen share. It is
            // also disabled during AR and photo editing. During remote control, it is allowed only
            // when testing is enabled.
            if (!UserAccount.getInstance().isAppShareEnabled() || isScreenShareLayout()) {
                isOn = false;
            } else {
                isOn = (!controlStarted && !arViewActive && !isPhotoEditorShown) ||
                        (ConferenceConfiguration.feature_Test && controlStarted && !arViewActive && !isPhotoEditorShown);
            }

            policyItem.setEnabled(isOn);
        }

        MenuItem collapseItem = optionsMenu.getMenu().findItem(R.id.collapse_conference_interface);

        if (collapseItem != null) {
            collapseItem.setVisible(true);
        }
    }

    static boolean isHideSmallVideo(ScreenAV screenAV) {
        return screenAV.hideSmallVideo;
    }

    static int getActiveDrawIndex(ScreenAV screenAV) {
        return screenAV.activeDrawIndex;
    }

    static float getScaleFactor(ScreenAV screenAV) {
        return screenAV.scaleFactor;
    }

    static int computeLayoutOffset(ScreenAV screenAV, boolean videoEnabled, int outgoingFlag) {
        return screenAV.computeOrientation(videoEnabled, outgoingFlag);
    }

    static void dispatchTouch(ScreenAV screenAV, MotionEvent motionEvent) {
        screenAV.handleToolTouch(motionEvent);
    }

    private boolean prepareConnection() {
        // The preparing-for-connected event is broadcast before acceptCall, so listeners see it
        // before the call connects.
        NgnSipService.broadcastInviteEvent(
                new NgnInviteEventArgs(sipSession.getSessionId(),
                        NgnInviteEventTypes.PREPARING_FOR_CONNECTED, sipSession.getMediaType(), ""), (short) 0);
        return this.sipSession.acceptCall();
    }

    private void dispatchDrawAnnotation(JsonMessage drawCommand, boolean loadOnly) {
        String action = drawCommand.getAction();
        String drawType = drawCommand.getType();
        String stroke = drawCommand.getValue();
        String strokeWidth = drawCommand.getWidth();
        String color = drawCommand.getColor();
        String position = drawCommand.getPosition();
        String size = drawCommand.getSize();
        String sender = drawCommand.getSender();
        String resolution = drawCommand.getResolution();
        int drawAction;
        Bundle data = new Bundle();
        data.putString("freezeid", drawCommand.getFreezeId());
        data.putString("color", color);
        data.putString("width", strokeWidth);
        data.putString("type", drawType);
        data.putString("sender", sender);
        if (action.equals("draw>text")) {
            drawAction = 9;
            // Text values are URL-decoded; the other strokes are passed on unchanged.
            data.putString("value", StringUtil.urlDecode(stroke));
            data.putString("position", position);
        } else if (action.equals("draw>line")) {
            drawAction = 1;
            data.putString("value", stroke);
        } else if (action.equals("draw>arrow")) {
            drawAction = 18;
            data.putString("value", stroke);
        } else if (action.equals("draw>ellipse")) {
            drawAction = 19;
            // Ellipse and rectangle arrive as a start point plus a size and are turned into
            // "x1,y1>x2,y2". For example, position "10,20" and size "30,40" give
            // "10,20>40.0,60.0". A malformed position or size throws while parsing.
            stroke = position + ">";
            String[] posData = position.split(",");
            String[] sizeData = size.split(",");
            float startX = Float.parseFloat(posData[0]);
            float startY = Float.parseFloat(posData[1]);
            float endX = startX + Float.parseFloat(sizeData[0]);
            float endY = startY + Float.parseFloat(sizeData[1]);
            stroke += endX + "," + endY;
            data.putString("value", stroke);
        } else if (action.equals("draw>rectangle")) {
            drawAction = 20;
            stroke = position + ">";
            String[] posData = position.split(",");
            String[] sizeData = size.split(",");
            float startX = Float.parseFloat(posData[0]);
            float startY = Float.parseFloat(posData[1]);
            float endX = startX + Float.parseFloat(sizeData[0]);
            float endY = startY + Float.parseFloat(sizeData[1]);
            stroke += endX + "," + endY;
            data.putString("value", stroke);
        } else if (action.equals("tick")) {
            drawAction = 21;
            data.putString("position", position);
        } else if (action.equals("cross")) {
            drawAction = 22;
            data.putString("position", position);
        } else if (action.equals("clear")) {
            drawAction = 12;
        } else if (action.equals("undo")) {
            drawAction = 13;
        } else if (action.equals("redo")) {
            drawAction = 14;
        } else if (action.equals("erase")) {
            drawAction = 23;
        } else {
            // An unknown action is passed on with draw_type -1 and is not dropped.
            drawAction = -1;
        }
        String command = drawCommand.getCommand();
        // While screen capture runs, a live message (not loadOnly) goes only to the live board.
        // Otherwise it is applied locally to the photo editor or AR view and always forwarded as a
        // draw message.
        if (isScreenCaptureServiceRunning() && !loadOnly) {
            data.putInt("draw_type", drawAction);
            data.putString("id", drawCommand.getId());
            sendDrawMessage(RecordingHandlerService.MSG_LIVE_BOARD, data);
        } else {
            if (guidanceInfo.isPhotoEditorStarted() && (command.equals("freeze") || command.equals("drawtool"))) {
                int currentDrawIndex = photoEditorView.getDrawIndex();
                // With loadOnly, the local view is not redrawn, but the current draw index is
                // still recorded in the forwarded data.
                if (!loadOnly) {
                    photoEditorView.handleReceivedMessage(currentDrawIndex, drawAction, data, drawCommand.getId());
                }
                data.putInt("index", currentDrawIndex);
            } else if (guidanceInfo.isARStarted() && command.equals("ar_annotate")) {
                int currentDrawIndex = localRenderer.getDrawIndex();
                data.putString("resolution", resolution);
                if (!loadOnly) {
                    localRenderer.handleReceivedMessage(currentDrawIndex, drawAction, data, drawCommand.getId());
                }
                data.putInt("index", currentDrawIndex);
                data.putBoolean("ar_annotate", true);
            }

            data.putString("id", drawCommand.getId());
            data.putInt("draw_type", drawAction);
            sendDrawMessage(RecordingHandlerService.MSG_DRAW, data);
        }
    }

    private boolean isRemoteGuidanceActive() {
        return guidanceInfo != null && guidanceInfo.isStartRemoteGuidance();
    }

    private void sendGuidanceStatus() {
        String targetId = findLocalStreamKey();
        if (!TextUtils.isEmpty(targetId)) {
            handleAnotherCameraEvent(false, targetId);
        }
    }

    private void showMessage(String description, boolean type) {
        updateScreenshareView(true, description, type);
    }

    static boolean isCameraSwitching(ScreenAV screenAV) {
        return screenAV.cameraSwitching;
    }

    static UVCCameraHelper getUsbCameraHelper(ScreenAV screenAV) {
        return screenAV.usbCameraHelper;
    }

    static void setHideSmallVideo(ScreenAV screenAV, boolean hide) {
        screenAV.hideSmallVideo = hide;
    }



    private void notifyTrackedCameraOn() {
        String targetId = findTrackedContactKey();
        if (!TextUtils.isEmpty(targetId)) {
            handleAnotherCameraEvent(true, targetId);
        }
    }

    private void sendTickAnnotation(MotionEvent event) {
        // The tick position is sent together with the canvas size, so the receiver can scale it to
        // its own resolution.
        if (!isAnnotationBlocked()) {
            String position = event.getX() + "," + event.getY();
            String size = canvasView.getWidth() + "," + canvasView.getHeight();
            DrawMessage message = new DrawMessage("tick", position, size);
            // The colour is sent as six lowercase hex digits, e.g. 0xFF0000 becomes "ff0000".
            // Alpha bits above 24 would widen the string.
            message.color = String.format("%06x", colorPicker.getSelectedColor());
            conferenceController.sendAnnotation(message);
        }
    }

    private boolean isSessionActive() {
        AvCallSession session = sipSession;
        return session != null && session.isActive();
    }

    private ImageView callOptionButton;

    private PlaneDiscoveryController planeDiscoveryController;

    private boolean layoutInitialized;

    private Drawable callEndedBackground;

    private PointF firstTouchPoint;


    private boolean callAnswered;

    private float touchScale;

    private boolean remoteHold;

    private boolean localHold;

    private AtomicBoolean leaving = new AtomicBoolean(false);

    private int participantCount = 1;

    private Boolean lastSpeakerState = null;

    private Boolean lastMicState = null;

    private boolean firstFrame = true;

    AtomicBoolean refreshPending = new AtomicBoolean(false);

    private String lastMessage = "";

    boolean callDialing = false;

    boolean callTerminating = false;

    private void refreshControlVisibility() {
        setHdMode(!isRemoteGuidanceActive() && (!audioController.isUsingExternalCamera() ||
                guidanceEnabled) && !sipSession.isSharingPaused());
        ((View) annotateButton.getParent()).setVisibility(UserAccount.getInstance().canTakePhoto() &&
                ConferenceConfiguration.isReleaseMode && controlStarted ? View.VISIBLE :
                View.GONE);

        // While the drawing container is visible, the zoom panel is hidden so the two do not
        // overlap. The remote guidance menu has the same rule for the auto-focus control.
        if (annotationContainer.getVisibility() == View.VISIBLE) {
            hideZoomPanel();
        }

        if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
            hideAutoFocus();
        }

        if (ConferenceConfiguration.isReleaseMode && controlStarted) {
            // Both conditions must hold: annotation must be enabled for release mode and remote
            // control must have started. Otherwise the previous icon stays in place.
            annotateButton.setImageResource(2131231179);
        }
    }

    private void updateScreenshareView(boolean applyDrawingState, String sessionId, boolean isSharingScreen) {
        // The renderer is reset before any rebinding. If a tag is present, the old stream keyed by
        // that tag is unbound first, so the renderer is never attached to two sessions at once.
        localRenderer.resetForNewStream();
        if(localRenderer.getTag() != null)
            bindRenderer(null, localRenderer.getTag().toString());
        if (isSharingScreen) {
            if (canvasView == null) {
                canvasView = new CanvasView(activity, true);
            }
            canvasView.setScreenshareAnnotation(true);
            String drawId = ChatUtils.randomId();
            localRenderer.initDrawTool(drawId, canvasView, strokeTouchListener, cameraPaused);
            localRenderer.setActivityRotate(isActivityRotated);
            localRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
                @Override
                public void onRotationChanged(boolean b, int i,
                                              boolean arScreenRotated, float mediaHeight, float displayHeight) {
                    // The rotation callback can arrive off the main thread, so view and size
                    // updates are posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The AR renderer can be gone by the time the posted runnable runs. In
                            // that case nothing is updated.
                            if (getArRenderer(ScreenAV.this) == null) return;
                            updateDisplaySize(ScreenAV.this, getArRenderer(ScreenAV.this).getVideoSizeDisplay());
                            getMainMenu(ScreenAV.this).setSize((int) (getColorPicker(ScreenAV.this).getStrokeWidth() * frameScale));
                            // The stroke size is recomputed only at unzoomed scale (1.0). For
                            // example, a 1080 px parent showing a 540 px wide video gives a factor
                            // of 2.0.
                            if (getScaleFactor(ScreenAV.this) == 1.0f) {
                                EglRenderer.SizeVideoDisplay sizeVideoDisplay = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
                                float DISPLAY_WIDTH = ((float) getVideoParent(ScreenAV.this).getWidth()) / ((float) sizeVideoDisplay.getmWidth());
                                getColorPicker(ScreenAV.this).onStrokeSizeChanged(DISPLAY_WIDTH);
                            }
                            getPenListener(ScreenAV.this).onStrokeWidthChanged(getColorPicker(ScreenAV.this).getStrokeWidth());
                            getArRenderer(ScreenAV.this).applyRotation(getCurrentOrientation(ScreenAV.this), arScreenRotated, mediaHeight, displayHeight);
                            // The whole screen is rotated only when no frame rotation is in
                            // progress, which avoids applying the orientation twice.
                            if (!isFrameRotating(ScreenAV.this)) {
                                applyRotation(ScreenAV.this, getCurrentOrientation(ScreenAV.this));
                            }
                        }
                    });
                }
            });
            if (applyDrawingState) {
                setSpeakerphone(remoteVideoOn);
            }
            // Display mode 2 is used while sharing the screen. The non-sharing path below uses
            // mode 3.
            localRenderer.setDisplayMode(2);
            bindRenderer(localRenderer, sessionId);
            return;
        }
        // Leaving screen share turns the speakerphone off only if remote video had been on, and
        // clears that flag at the same time.
        if (remoteVideoOn) {
            remoteVideoOn = false;
            setSpeakerphone(false);
        }
        // The draw tool, rotation listener, scale and translation are all reset so the next camera
        // stream starts unzoomed and centred at the origin.
        localRenderer.removeDrawTool();
        localRenderer.setFrameRotationChangedListener(null);
        localRenderer.setDisplayMode(3);
        localRenderer.setEglScale(1.0f);
        localRenderer.translateSurface(0.0f, 0.0f);
        if (cameraRunning) {
            bindRemoteOrLocalVideo(localRenderer, false);
        } else {
            bindRemoteOrLocalVideo(localRenderer, true);
        }
    }

    static boolean isGuidanceEnabled(ScreenAV av) {
        return av.guidanceEnabled;
    }

    static AvCallSession.CallLogWriter getLogger(ScreenAV av) {
        return av.logger;
    }

    static void setRemoteHold(ScreenAV av, boolean remoteHold) {
        av.remoteHold = remoteHold;
    }



    private VideoViewRenderer removeRenderer(String key) {
        // remoteStreams is shared across threads, so every removal is made under its own lock.
        synchronized (remoteStreams) {
            return (VideoViewRenderer) remoteStreams.remove(key);
        }
    }

    private void updateMainScreenshare(boolean isSharingScreen) {
        // An empty session id is passed. With clearFirst true, that id is not used for binding.
        updateScreenshareAtSmallArea(true, "", isSharingScreen);
    }

    private void applySessionTag() {
        String local = findLocalStreamKey();
        // The other camera event is sent only when a local stream key exists. An empty or null key
        // leaves the state unchanged.
        if (!TextUtils.isEmpty(local)) {
            handleAnotherCameraEvent(true, local);
        }
    }

    private void handleTouchFocus(MotionEvent motionEvent) {
        boolean supportFocus = true;
        // An expert outside a video call always allows focus. Otherwise support is decided by the
        // active camera source. An RTSP external camera keeps the default of true.
        if (isActiveExpert() && !isInVideoCall()) {
            supportFocus = true;
        } else {
            if (!audioController.isUsingExternalCamera()) {
                supportFocus = sipSession.isFocusSupported();
            } else {
                if (audioController.isExternalIpCamera()) {
                    supportFocus = ipCameraController.supportsFocus();
                } else if (!audioController.isRtspCamera()) {
                    supportFocus = usbCameraHelper.b0();
                }
            }
        }

        if (!supportFocus) {
            showToastForCode(R.string.notify_camera_not_support_focus_capability, Toast.LENGTH_SHORT, true);
            return;
        }

        EglRenderer.SizeVideoDisplay display = localRenderer.getVideoSizeDisplay();
        // A touch outside the displayed video rectangle, or any touch while no display size is
        // known yet, is ignored.
        if (display == null
                || motionEvent.getX() < display.getmPositionX()
                || motionEvent.getX() > (display.getmPositionX() + display.getmWidth())
                || motionEvent.getY() < display.getmPositionY()
                || motionEvent.getY() > (display.getmPositionY() + display.getmHeight())) {
            return;
        }
        FocusTouchCallback callback = new FocusTouchCallback(this, display, motionEvent);
        // Focus is applied from the next rendered frame at full scale (1.0), using the display
        // geometry captured at the moment of the touch.
        localRenderer.addFrameListener(callback, 1.0f, false);
    }

    static boolean isCallAnswered(ScreenAV av) {
        return av.callAnswered;
    }

    static View getControlsOverlay(ScreenAV av) {
        return av.controlsOverlay;
    }

    static void setFirstFrame(ScreenAV av, boolean firstFrame) {
        av.firstFrame = firstFrame;
    }

    static void invokeHandleAnotherCameraEvent(ScreenAV av, boolean enabled, String key) {
        av.handleAnotherCameraEvent(enabled, key);
    }


    private boolean isSharingLocalOrNot() {
        return this.isUserLeaveHint || sipSession.isRemoteSharing();
    }

    private void handleHeadsetState(final Intent intent) {
        // A state extra of 1 means a headset is plugged in. A missing extra (-1) or any other
        // value counts as unplugged.
        int state = intent.getIntExtra("state", -1);
        if (state == 1) {
            audioController.onHeadphonePlugged(true);
        } else {
            audioController.onHeadphonePlugged(false);
        }

        // The speaker button mirrors the speakerphone state only when there is a single output
        // choice. With several devices, the button is left alone.
        if (speakerButton != null && !audioController.hasMultipleAudioOutputDevice()) {
            speakerButton.setSelected(audioController.isSpeakerPhoneOn());
            setButtonState(speakerButton, audioController.isSpeakerPhoneOn()
                    ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
        }

        refreshCameraSettings();
    }

    private void sendStreamRequest(boolean audio, boolean camera, boolean drawing, boolean video, boolean audioStream, boolean resume, boolean send, boolean receive) {
        // No request is made once the screen is finishing or leaving has begun.
        if (isFinishing() || leaving.get()) {
            return;
        }
        // RTSP streaming stops when guidance is on, unless the request both resumes and sends.
        if (rtspClient != null && rtspClient.isStreaming() && guidanceEnabled && (!resume || !send)) {
            rtspClient.stop();
        }
        // Audio and resume are requested only while guidance is enabled. The log line records
        // whether permissions came back.
        ParticipantPermissions permissions = sipSession.requestMediaUpdate(true, drawing, audio && guidanceEnabled,
                video, audioStream, resume && guidanceEnabled,
                send, receive, isLocalVideoEnabled());

        logger.log("SAV requestStreamHandler ok ? "
                + (permissions != null ? "yes, " + permissions.getId() : "no"));
    }

    private void updateScreenshareAtSmallArea(boolean clearFirst, String sessionId, boolean isSharingScreen) {
        // With the small video hidden, screen share is never placed in the small area.
        if (hideSmallVideo) {
            DebugLog.log(logger, "SAV @updateScreenshareAtSmallArea IGNORE with small renderer, HIDE_SMALL_VIDEO ? " + hideSmallVideo);
            return;
        }

        remoteRenderer.resetForNewStream();
        if (isSharingScreen) {
            remoteRenderer.setDisplayMode(1);
            // With clearFirst, every binding is cleared before the small renderer is rebound.
            // Otherwise the renderer is bound directly to the given session.
            if (clearFirst) {
                this.bindRemoteOrLocalVideo(null, true);
                this.bindRemoteOrLocalVideo(this.remoteRenderer, false);
            } else {
                bindRenderer(this.remoteRenderer, sessionId);
            }

            if (!clearFirst) {
                remoteRenderer.setCameraIsOff(!autoPreview);
                if (!isPictureInPictureMode()) {
                    this.remoteRenderer.setVisibility(View.VISIBLE);
                }
            }

            // In picture-in-picture, the camera icon click is skipped so the small view is not
            // toggled while the window is reduced.
            if (!isPictureInPictureMode()) {
                smallViewCameraIcon.callOnClick();
            }
            return;
        }
        remoteRenderer.setDisplayMode(3);

        // The small renderer is shown at the origin only before control starts and outside
        // picture-in-picture. Otherwise it is hidden and unbound.
        if (!controlStarted && !isPictureInPictureMode()) {
            this.remoteRenderer.setX(0.0f);
            this.remoteRenderer.setY(0.0f);
            if (cameraRunning) {
                this.bindRemoteOrLocalVideo(this.remoteRenderer, true);
            } else {
                this.bindRemoteOrLocalVideo(this.remoteRenderer, false);
            }
            if (!isPictureInPictureMode()) {
                this.remoteRenderer.setVisibility(View.VISIBLE);
            }
        } else {
            this.remoteRenderer.setVisibility(View.GONE);
            this.bindRemoteOrLocalVideo(null, true);
        }
        smallViewCameraIcon.setVisibility(View.GONE);
        deleteLocalButton.setVisibility(View.GONE);
    }

    static boolean isRemoteHold(ScreenAV av) {
        return av.remoteHold;
    }

    static ConferenceConfiguration.MenuState getMenuState(ScreenAV av) {
        return av.menuState;
    }

    static void setBluetoothHeadset(ScreenAV av, BluetoothHeadset headset) {
        av.bluetoothHeadset = headset;
    }



    private void fadeOutControls() {
        // Nothing animates until the overlay exists. When the fade ends, the hint view is hidden.
        if (controlsOverlay == null) {
            return;
        }
        AlphaAnimation anima = new AlphaAnimation(1.0f, 0.0f);
        anima.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ScreenAV.hideHintView(ScreenAV.this);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        // The fade runs for one second, going from fully opaque to transparent.
        anima.setDuration(1000);
        controlsOverlay.startAnimation(anima);
    }

    private void updateLandscapeLayout(int orientation) {
        // Only the active expert uses the guidance menu, so others skip the layout change.
        if (!isActiveExpert()) {
            return;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            remoteGuidanceMenu.setLandscapeLayout(true);
        } else {
            remoteGuidanceMenu.setLandscapeLayout(false);
        }
    }

    private boolean isDialogShowing() {
        // The dialog counts as showing only when it is added and shown as a dialog. Being merely
        // created is not enough.
        return colorPicker != null && colorPicker.isAdded() && colorPicker.getShowsDialog();
    }

    private void syncCameraState() {
        // While the expert is editing, menu and controller state are reset before the camera
        // settings are applied again.
        if (isExpertEditing()) {
            remoteGuidanceMenu.setUnusedIndex(100);
            remoteGuidanceMenu.setZoomVisible(true);
            remoteGuidanceMenu.setLightSelected(false);
            remoteGuidanceMenu.setFocusSelected(false);
            remoteGuidanceMenu.resetPtzMenu();
            conferenceController.resetStates();
        }

        // Audio-only calls reset the flags to their defaults: off, and level 100. The PTZ menu is
        // hidden and its callbacks are detached.
        if (isAudioOnly()) {
            accelerometerEnabled = false;
            brightnessLevel = 100;
            autoFocusEnabled = false;
            autoFocusButton.setSelected(false);

            if (ptzMenu.getVisibility() == View.VISIBLE) {
                ptzMenu.setVisibility(View.GONE);
                ptzMenu.disableCallbacks();
            }
            flashButton.setSelected(accelerometerEnabled);
            exposureButton.setSelected(autoFocusEnabled);
        } else if (isInVideoCall()) {
            ptzMenu.disableCallbacks();
            setMicState(accelerometerEnabled);
            setBrightness(brightnessLevel);
            setFlashState(autoFocusEnabled);

            // Non-experts broadcast their settings to the conference. The expert only updates the
            // zoom visibility in the local menu.
            if (!isActiveExpert()) {
                conferenceController.sendMeetingModeUpdate(accelerometerEnabled);
                conferenceController.sendZoom(brightnessLevel);
                conferenceController.sendFocusUpdate(autoFocusEnabled);
            } else {
                remoteGuidanceMenu.setZoomVisible(!autoFocusButton.isSelected());
            }
        }

        if (ConferenceConfiguration.isNotDebugMode) {
            // The zoom target depends on the camera source: IP camera, USB helper, or the session
            // camera if it supports zoom. RTSP cameras get no zoom. Listeners are notified of the
            // zoom in every case.
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCamera()) {
                    ipCameraController.setZoomLevel(brightnessLevel);
                } else {
                    if (!audioController.isRtspCamera()) {
                        usbCameraHelper.E0(brightnessLevel);
                    }
                }
            } else if (sipSession.isZoomSupported()) {
                sipSession.applyZoom(brightnessLevel);
            }
            sipSession.notifyZoomUpdate(brightnessLevel);
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCamera()) {
                    ipCameraController.setFocus(autoFocusEnabled);
                } else {
                    if (!audioController.isRtspCamera()) {
                        usbCameraHelper.x(autoFocusEnabled);
                    }
                }
            } else if (sipSession.isFocusSupported()) {
                sipSession.setManualFocus(autoFocusEnabled);
            }
            // Flash is toggled only on the built-in camera, and only when it reports having a
            // flash.
            if (!this.audioController.isUsingExternalCamera() && sipSession.hasFlash()) {
                sipSession.toggleFlash(accelerometerEnabled);
            }
        }
    }

    private void refreshCameraSettings() {
        updateCameraSwitchButtons(true);
    }

    static boolean isLocalHold(ScreenAV av) {
        return av.localHold;
    }

    static ViewType getViewType(ScreenAV av) {
        return av.viewType;
    }

    static void setTouchScale(ScreenAV av, float touchScale) {
        av.touchScale = touchScale;
    }


    private void bindRecordingService() {
        // Recording binds only when overlay drawing is allowed and the media type is video.
        if (!canDrawOverlays() || !NgnMediaType.isVideoType(sipSession.getMediaType())) {
            return;
        }
        Intent recIntent = new Intent(activity, RecordingHandlerService.class);
        recIntent.putExtra("sessionId", sipSession.getSessionId());
        this.bindService(recIntent, recordingServiceConnection, 1);
        serviceBound = true;
    }

    private void handleMessagingIntent(Intent sessionIntent) {
        NgnMessagingEventArgs msgArgs = sessionIntent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EVENT_ARGS);
        if (msgArgs.getEventType() == NgnMessagingEventTypes.INCOMING) {
            // Messages from any party other than the current remote party are dropped, as are
            // empty payloads.
            if (!sessionIntent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY).equalsIgnoreCase(sipSession.getRemotePartyUri())) {
                return;
            }
            if (msgArgs.getPayload() == null || msgArgs.getPayload().length == 0) {
                return;
            }
            String content = new String(msgArgs.getPayload());
            String type = sessionIntent.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE);
            // Only command XML payloads are acted on. Other content types return before the
            // message is logged.
            if (!type.equals("application/cmd+xml")) {
                return;
            }
            log("handleMessagingEvent, msg content = [" + content + "]");

            // A recall keeps the peer connection for reuse and stops observing this session, then
            // dismisses after 100 ms. A streaming error only dismisses.
            if (content.equals("NOTIFY recall")) {
                stopReconnectWaitingTimer("Received NOTIFY recall");
                this.isRecallReceived = true;
                this.callSessionId = sipSession.getSessionId();
                if (sipSession != null) {
                    sipSession.markSelfHangup();
                    sipSession.hangupHoldMedia();
                    sipSession.setReusePeerConnection(true);
                    sipSession.deleteObserver(this);
                }
                mHandler.postDelayed(dismissRunnable, 100);
            } else if (content.equals("NOTIFY streaming-error")) {
                mHandler.postDelayed(dismissRunnable, 100);
            } else {
                return;
            }
            // The session id is stored before the delayed hangup, so the 50 ms runnable looks up
            // the session that was current at this point.
            this.callSessionId = sipSession.getSessionId();
            // Hang up the previous session shortly after the current one is recorded
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    AvCallSession session = AvCallSession.findSessionById(getCallSessionId(ScreenAV.this));
                    if (session != null) {
                        log("---- HANGUP PREVIOUS = " + getCallSessionId(ScreenAV.this));
                        sendHangupReason(session, "reason", "discard");
                    }
                }
            }, 50);
        }
    }

    private boolean isCallDialing() {
        return this.callDialing;
    }

    private void restoreFullScreenUi() {
        AppLog.log("SAV @restoreFullScreenUI4PiP isInPictureInPictureMode ? "
                + this.inPictureInPicture + ", isPausedActivity=" + isPaused);
        backgrounded = true;
        controlsOverlay.setVisibility(View.VISIBLE);
        if (isVideoCall) {
            // The small renderer reappears when it is not hidden and either no guidance or
            // screen share is active, or screen share is active with the camera icon
            // not showing.
            if (!hideSmallVideo && (!isRemoteGuidanceActive() && !isScreenShareLayout()
                    || isScreenShareLayout() && smallViewCameraIcon.getVisibility() != View.VISIBLE)) {
                remoteRenderer.setVisibility(View.VISIBLE);
            }
            if (isScreenShareLayout() && smallViewCameraIcon.getVisibility() != View.VISIBLE) {
                smallViewCameraIcon.callOnClick();
            }
            if (photoEditorView != null && photoEditorView.isStarted()) {
                photoEditorView.setInPictureInPictureMode(false);
            }
            this.localRenderer.setVisibilityDisplayName(View.GONE);
        } else {
            if (callManager != null) {
                callManager.register();
            }
            rootView.findViewById(R.id.hangup_call).setVisibility(View.VISIBLE);
            // Audio calls restore the full-screen avatar at 128 dp square and the name at text
            // size 28.
            int imageWidth = UiHelper.dpToPx(activity, 128.0f);
            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().width = imageWidth;
            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().height = imageWidth;
            ((TextView) rootView.findViewById(R.id.contact_item_displayname)).setTextSize(28);
        }
    }

    private boolean mAutoPreview = true;
    private boolean mAutoFocus = true;

    private LocationInfo lastLocationInfo;
    private boolean isEncryptionReady = false;
    private int eventCount = 0;
    private AtomicBoolean isRendering = new AtomicBoolean(false);

    /**
     * Rebuilds the audio-output picker from the devices present now and, when notify is true,
     * re-applies the route. Runs only in call with a bound picker and a session; otherwise it only
     * logs.
     */
    private void updateCameraSwitchButtons(boolean notify){
        if(audioOutputBinding != null && viewType == ViewType.ViewInCall && sipSession != null) {

            final AudioManager audioManager = NgnApplication.getAudioManager();

            boolean hasBluetooth = false;
            boolean hasUSBHeadset = false;
            boolean hasWiredHeadset = false;

            // From Android S the communication-device API is used, which reports USB and BLE
            // headsets separately; older releases scan all outputs and fold USB into the wired
            // option.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // The picker keeps its first five children fixed; anything appended after them is
                // dropped so repeated refreshes do not stack extra entries.
                int childCount = audioOutputBinding.rgParent.getChildCount();
                if (childCount > 5) {
                    audioOutputBinding.rgParent.removeViews(5, childCount - 5);
                }

                List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                for (AudioDeviceInfo device: devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        hasUSBHeadset = true;
                        // The USB option is labelled with the device's product name; with several
                        // USB headsets the last one listed wins.
                        audioOutputBinding.cbxUSB.setText(device.getProductName());
                    }
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        hasBluetooth = true;
                    }
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        hasWiredHeadset = true;
                    }
                }
            } else {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                for (AudioDeviceInfo device : devices) {
                    AppLog.i("@updateSpeakerDevices device ? " + device.getProductName()
                            + " type = " + device.getType() + " getId = " + device.getId());
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        hasBluetooth = true;
                    }
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                            || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                        hasWiredHeadset = true;
                    }
                }

                // Connected headset without an SCO output yet: start voice recognition to bring SCO up
                if (!hasBluetooth && bluetoothHeadset != null && bluetoothHeadset.getConnectedDevices().size() > 0) {
                    BluetoothDevice bluetoothDevice = bluetoothHeadset.getConnectedDevices().get(0);
                    boolean reScoStarted = bluetoothHeadset.startVoiceRecognition(bluetoothDevice);
                    hasBluetooth = true;
                    AppLog.i(TAG +"@updateSpeakerDevices startVoiceRecognition #11 stopVoiceRecognition ? "+reScoStarted+", name "+bluetoothDevice.getName()+", alias "+bluetoothDevice.getAlias()+", getAddress "+bluetoothDevice.getAddress()+", getType "+bluetoothDevice.getType());
                }

                // On older releases a wired headset replaces the earpiece, so the handset option
                // is hidden while one is plugged in.
                audioOutputBinding.cbxHandset.setVisibility(hasWiredHeadset ? View.GONE : View.VISIBLE);
                if(hasWiredHeadset){
                    audioOutputBinding.cbxHandset.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }else{
                    audioOutputBinding.cbxWired.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            audioOutputBinding.cbxBluetooth.setVisibility(hasBluetooth ? View.VISIBLE : View.GONE);
            audioOutputBinding.cbxUSB.setVisibility(hasUSBHeadset ? View.VISIBLE : View.GONE);
            audioOutputBinding.cbxWired.setVisibility(hasWiredHeadset ? View.VISIBLE : View.GONE);

            // With notify false only visibility changes; the stored route and the checked option
            // stay as they are.
            if (!notify) return;

            // A remembered route whose device has gone is reset to -1, meaning no user choice, so
            // the priority order below picks a new output. BLE counts as Bluetooth only from S,
            // where it is detected.
            if (!hasBluetooth && (audioRouteState == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioRouteState == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                audioRouteState = -1;
            }

            if (!hasUSBHeadset && audioRouteState == AudioDeviceInfo.TYPE_USB_HEADSET) {
                audioRouteState = -1;
            }

            if (!hasWiredHeadset && audioRouteState == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                audioRouteState = -1;
            }

            AppLog.i(TAG +" updateSpeakerDevices hasBluetooth ? " + hasBluetooth + " hasUSBHeadset ? " + hasUSBHeadset + " hasWiredHeadset ? " + hasWiredHeadset +" userSelectedAudioDevice ? " + audioRouteState +" isBluetoothScoAvailableOffCall ? " +audioManager.isBluetoothScoAvailableOffCall() + "\nbluetoothProfile ? " + (bluetoothHeadset != null ? (bluetoothHeadset.getConnectedDevices().size()) : "null"));

            // Priority is Bluetooth, then USB, then wired, then earpiece or speaker. A device is
            // taken when it is present and either chosen by the user or no choice is stored. If
            // its option is already checked, checking it again would not fire the change listener,
            // so the output is selected directly; otherwise setting checked lets the listener
            // route audio.
            if(hasBluetooth
                    && (audioRouteState == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || audioRouteState == -1)){
                if(audioOutputBinding.cbxBluetooth.isChecked()){
                    selectAudioOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                }else {
                    audioOutputBinding.cbxBluetooth.setChecked(true);
                    audioOutputBinding.cbxBluetooth.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }
            }else if(hasUSBHeadset
                    && (audioRouteState == AudioDeviceInfo.TYPE_USB_HEADSET || audioRouteState == -1)){
                if(audioOutputBinding.cbxUSB.isChecked()){
                    selectAudioOutput(AudioDeviceInfo.TYPE_USB_HEADSET);
                }else {
                    audioOutputBinding.cbxUSB.setChecked(true);
                    audioOutputBinding.cbxUSB.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }
            }
            else if(hasWiredHeadset
                    && (audioRouteState == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioRouteState == -1)){
                if(audioOutputBinding.cbxWired.isChecked()){
                    // Before S a wired headset is reached by routing to the earpiece, since the
                    // system moves earpiece audio to the headset.
                    selectAudioOutput(Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE : AudioDeviceInfo.TYPE_WIRED_HEADSET);
                }else {
                    audioOutputBinding.cbxWired.setChecked(true);
                    audioOutputBinding.cbxWired.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }
            }else{
                // The earpiece is used for an audio-only call with no stored choice, for an
                // explicit earpiece choice, or before S when the controller prefers speaker but
                // the user has not picked the speaker. Anything else falls to the speaker.
                if(NgnMediaType.isAudioType(sipSession.getMediaType()) && audioRouteState == -1
                                        || audioRouteState == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                                                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && audioController.isSpeakerPhoneOn() && audioRouteState != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)){
                    if(audioOutputBinding.cbxHandset.isChecked()){
                        selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    }else {
                        audioOutputBinding.cbxHandset.setChecked(true);
                        audioOutputBinding.cbxHandset.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    }
                }else {
                    if (audioOutputBinding.cbxSpeaker.isChecked()) {
                    selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    } else {
                        audioOutputBinding.cbxSpeaker.setChecked(true);
                        audioOutputBinding.cbxSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    }
                }
            }
        }else{
            AppLog.i(TAG+"@updateSpeakerDevices IGNOREEEEEEEEEEEEEEEEEEE");
        }
    }
    private boolean locked;

    private String currentStreamId;

    private float pinchScale;
    private boolean showPhotoEditor = false;

    /**
     * Delegates to controlCamera with the "normal" mode and false; the int result is passed back
     * unchanged.
     */
    private int getStreamIndex(int streamId, String streamType) {
        return controlCamera(streamId, streamType, "normal", false);
    }

    /**
     * Synchronized so overlapping connectivity broadcasts do not tear down the same call twice.
     * Only a lost connection is handled; a missing extra counts as lost.
     */
    private synchronized void handleNetworkStateChanged(Intent intent) {
        boolean connected = intent.getBooleanExtra("connected", false);
        logMessage("handleNetworkStateChanged = " + connected);
        if (!connected) {
            // The session id is saved before hang-up so the log line below can still name the
            // dropped session.
            callSessionId = sipSession.getSessionId();
            // Both renderers are unbound before hang-up so neither keeps drawing into a surface of
            // the ended session.
            bindRemoteOrLocalVideo(null, true);
            bindRemoteOrLocalVideo(null, false);
            // The session is marked reconnecting before hang-up, with the reason "discard".
            sipSession.setReconnecting(true);
            hangUpWithReason("reason", "discard");
            logMessage("---- HANGUP sid= " + callSessionId);
            clearCallState();
            showCallStatus(com.pelnerio.facepro.R.string.call_reconnecting_myself_broken);
            if (isRecording()) {
                stopRecording(1);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("broken_line", true);
            // The recording service is paused with broken_line set to true, leaving the recording
            // paused rather than closed.
            sendToRecordingService(RecordingHandlerService.ACTION_PAUSE, bundle);
        }
    }

    /**
     * Binds a renderer to a stream, or with a null renderer unbinds it. An id equal to the local
     * or remote user id is the main stream; an id that only contains one of them is a secondary
     * stream of that user, such as a screen share. Local ids are tested first, so an id containing
     * both counts as local.
     */
    private void bindRenderer(VideoViewRenderer renderer, String streamId) {
        AppLog.debug("SAV bindVideoOnRenderer > "+(renderer != null ? ("tag-" + renderer.getTag()) : "null")+", streamId = "+streamId+", loginUserId = "+localUserId);

        // While small video is hidden, binding to the remote renderer is skipped, which leaves its
        // earlier binding as it was.
        if (renderer != null && hideSmallVideo && remoteRenderer == renderer){
            DebugLog.write(logger, "SAV @bindVideoOnRenderer IGNORE with small renderer, HIDE_SMALL_VIDEO ? " + hideSmallVideo);
            return;
        }

        final boolean oldMirror = false;
        final boolean isCameraOff;
        DebugLog.write(logger, "SAV @bindVideoOnRenderer streamId = " + streamId + " renderer == null ? " + (renderer == null));
        if (renderer == null) {
            if (streamId.equals(localUserId)) {
                sipSession.bindLocalView(null);
            } else if (streamId.contains(localUserId)) {
                sipSession.bindLocalToView(streamId, null);
            } else if (streamId.equals(remoteContact.getUserId())) {
                sipSession.bindRemoteView(null);
            } else if (streamId.contains(remoteContact.getUserId())) {
                sipSession.bindRemoteToView(streamId, null);
            }
            return;
        }else{
            // The picture-in-picture state is set first; forced hiding of the local view is
            // updated only outside PiP, so PiP keeps the previous value.
            renderer.setInPictureInPictureMode(isPictureInPictureMode());
            if(!isPictureInPictureMode()) {
                renderer.setForceHideVideoView(sipSession.isLocalVideoHidden() && streamId.equals(localUserId) && !externalCameraConnected);
            }
            renderer.setTag(streamId);
            renderer.setNoFrameStateUI(true);
        }

        if (streamId.equals(localUserId)) {
            sipSession.bindLocalView(renderer.getSurfaceRenderer());
            renderer.setContact(localContact);
            // The local camera shows as off when the controller's camera is disabled and neither
            // the busy flag nor remote video keeps it on, or while guidance is enabled.
            isCameraOff = !audioController.isCameraEnabled() && (!externalCameraConnected && !remoteVideoOn || guidanceEnabled);
            final boolean isNoFrontCamera = !controlStarted && sipSession.isMirrorEnabled() && (!externalCameraConnected || guidanceEnabled);
            AppLog.debug("SAV whl1 > "+isNoFrontCamera+", isCameraFontFacing = "+sipSession.isCameraFrontFacing());
            renderer.setMirror(isNoFrontCamera, sipSession.isCameraFrontFacing());
            renderer.setCameraIsOff(isCameraOff);
        }
        else if(streamId.equals(remoteContact.getUserId())){
            sipSession.bindRemoteToView(streamId, renderer.getSurfaceRenderer());
            renderer.setContact(remoteContact);
            isCameraOff = !mAutoPreview;
            renderer.setMirror(oldMirror, sipSession.isCameraFrontFacing());
            renderer.setCameraIsOff(isCameraOff);
        }else if(streamId.contains(localUserId) || streamId.contains(remoteContact.getUserId())){
            if(streamId.contains(localUserId)){
                sipSession.bindLocalToView(streamId, renderer.getSurfaceRenderer());
            }else{
                sipSession.bindRemoteToView(streamId, renderer.getSurfaceRenderer());
            }
            renderer.setVisibilityDisplayName(View.GONE);
            isCameraOff = false;
            renderer.setMirror(oldMirror, sipSession.isCameraFrontFacing());

            renderer.setCameraIsOff(isCameraOff);
        }

        renderer.setUseLocalRotationValue(!isActivityRotated && streamId.equals(localUserId));
        renderer.setScreenShare(streamId.equals(currentStreamId));
        // Marked as the local renderer only for local streams, and then only without an external
        // source unless guidance is enabled; only such renderers get zoom and observe the session.
        renderer.setLocalRenderer(streamId.contains(localUserId)
                && (!audioController.isExternalSource()
                || guidanceEnabled));

        if(renderer.localRenderer){
            renderer.setVideoZoom(sipSession.getVideoZoom());
            sipSession.addObserver(renderer);
        }

        // The frame checker is reset so the no-frame state is judged again for the new stream.
        renderer.resetFrameChecker();

        AppLog.debug("SAV bindVideoOnRenderer OK: tag = "+renderer.getTag()+", name= "+renderer.getDisplayName()+", mirror ? "+renderer.mirror+", isOff ? "+renderer.isCameraOff()+", streamId = "+streamId);
        if (streamId.equals(localUserId)) {
                Log.d("whlwhl", "Video Codec:" + sipSession.getVideoCodec());
                int[] videoResolution;
                // The resolution override applies only to the local stream with the vp9 codec. For
                // other codecs the override fields keep earlier values.
                if (sipSession != null && sipSession.getVideoCodec() != null && "vp9".equals(sipSession.getVideoCodec())) {
                    videoResolution = CameraUtils.getVideoResolution(!sipSession.hasMeetingId());
                    Log.d("whlwhl", "VIdeo SIze:" + videoResolution[0]);
                    // Only resolutions wider than 1920 override the rendered frame size
                    if (videoResolution[0] > 1920) {
                        renderer.frameOverrideWidth = videoResolution[0];
                        renderer.frameOverrideHeight = videoResolution[1];
                    } else {
                        renderer.frameOverrideWidth = 0;
                        renderer.frameOverrideHeight = 0;
                    }
                }

        }
    }
    private void bindRemoteOrLocalVideo(VideoViewRenderer renderer, boolean local) {
        bindRenderer(renderer, local ? localUserId : remoteContact.getUserId());
    }

    /**
     * Maps the sensor rotation onto renderer rotations. It returns without change for -1, while
     * the activity rotates itself, or in a video call until both renderers exist.
     */
    private void updateOrientation(int screenRotation) {
        if(screenRotation == -1
                || isActivityRotated) return;
            else if(isVideoCall && (remoteRenderer == null || localRenderer == null)) return;

        int cameraRotationAngle = -1;
        int orientationRemote = 0;
        // The camera angle mirrors the screen rotation: 90 and 270 swap, 0 and 180 stay. Other
        // values leave it at -1.
        if (screenRotation == 0) {
            cameraRotationAngle = 0;
        } else if (screenRotation == 270) {
            cameraRotationAngle = 90;
        } else if (screenRotation == 180) {
            cameraRotationAngle = 180;
        } else if (screenRotation == 90) {
            cameraRotationAngle = 270;
        }

        try {

            final int currentScreenOrientation = UiHelper.getScreenOrientation(activity);
            int orientation;
            // Tablet correction per screen orientation: 0 landscape, 1 portrait, 8 reverse landscape, 9 reverse portrait
            if (isTablet) {
                if (currentScreenOrientation == 0) {
                    orientationRemote = screenRotation == 90 ? -270 : 90;
                    orientation = screenRotation == 0 ? -270 : 90;
                } else if (currentScreenOrientation == 1) {
                    orientation = 0;
                } else if (currentScreenOrientation == 8) {
                    orientationRemote = screenRotation != 270 && screenRotation != 180 && screenRotation != 90 ? 270 : -90;
                    orientation = screenRotation != 0 && screenRotation != 90 ? 270 : -90;
                } else if (currentScreenOrientation == 9) {
                    orientationRemote = screenRotation != 0 && screenRotation != 270
                            ? (screenRotation != 90 && screenRotation != 180 ? 0 : -180)
                            : 180;
                    if (screenRotation != 0 && screenRotation != 90) {
                        orientation = screenRotation != 180 && screenRotation != 270 ? 0 : 180;
                    } else {
                        orientation = -180;
                    }
                } else {
                    orientation = 0;
                }
            } else {
                orientation = 0;
            }

            AppLog.trace("screenOri = " + currentScreenOrientation + " orient = " + screenRotation + " ---- remote = " + cameraRotationAngle + " ----- mAutoRotationEnabled ? " + isActivityRotated + " --- isTablet ? " + isTablet + " --- tabletDeltaRemote = " + orientationRemote + " --- tabletDeltaLocal = " + orientation);

            // The local value is the screen rotation minus the tablet correction. For example, a
            // tablet in mode 8 at rotation 90 has correction -90, giving 90 - (-90) = 180.
            orientation = screenRotation - orientation;
            orientationRemote = cameraRotationAngle + orientationRemote;

            // Shared static value read by the camera capture path, so it is written before the
            // video-call adjustment below.
            CameraEnumerationAndroid.extraRotation = orientation;

            if (isVideoCall) {
                // For the back camera, or a tablet in modes 0, 1 or 8, a sideways angle is turned
                // by 180 and brought back into 0..359; 0 and 180 are left as they are. For example
                // 90 becomes -90, then 270.
                if (!sipSession.isCameraFrontFacing() || ( isTablet
                        && (currentScreenOrientation == 0 || currentScreenOrientation == 1 || currentScreenOrientation == 8))
                        ) {
                    if(orientation != 0 && orientation != 180){
                        orientation -= 180;
                    }
                    if (orientation < 0) orientation += 360;
                }
            }

            // The rotation goes to the remote renderer while the camera runs, otherwise to the
            // local one. Screen share uses the remote angle.
            final VideoViewRenderer rotationRenderer = cameraRunning
                    ? remoteRenderer
                    : localRenderer;

            if(rotationRenderer != null) {
                rotationRenderer.setRotationValueChanged(isScreenShareActive
                        ? orientationRemote
                        : orientation);
            }
                if (controlStarted && isInVideoCall()) {
                    localRenderer.setRotationValueChanged(isScreenShareActive
                            ? orientationRemote
                            : orientation);
                }

            SurfaceViewRenderer.setRemoteRotation(orientationRemote);

            // Sideways orientations allow zoom up to 1.5, upright ones up to 3.0.
            if (orientation == 90 || orientation == 270) {
                maxZoom = 1.5F;
            } else {
                maxZoom = 3.0F;
            }

            if (isScreenShareActive && !isZoomLocked) {
                // During an unlocked screen share, a change of orientation resets zoom to 1.0 on
                // both the stored pinch scale and the renderer.
                if (minZoom != 1.0F && currentOrientation != orientation) {
                    minZoom = 1.0F;
                    pinchScale = minZoom;
                    localRenderer.setEglScale(minZoom);
                }
            }
            if(isPhotoEditorShown()){
                photoEditorView.onRotationChanged(isActivityRotated, currentOrientation, isTablet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("whl", "OnOrientationChanged1");
        try{
            if(cameraPreviewView != null) {
                // The camera preview and its container are pushed behind other views after each
                // rotation; failures here are ignored.
                cameraPreviewView.setZ(-1);
                cameraPreviewView.setElevation(-1);
            }
            if(cameraContainer != null) {
                cameraContainer.setZ(-1);
                cameraContainer.setElevation(-1);
            }
        }catch (Exception e){
        }
    }

    /**
     * Works out how far the frame is scaled against the zoomed display. For example a 1920-wide
     * frame on a 960-wide display at zoom 1 gives 2.0, and at zoom 2 it gives 4.0. The display
     * size is rotated unless the unrotated size is requested.
     */
    private void updateFrameScale(EglRenderer.SizeVideoDisplay display) {
        int displayWidth = display.getRotatedmWidth(currentOrientation);
        int displayHeight = display.getRotatedmHeight(currentOrientation);
        if (useUnrotatedSize()) {
            displayWidth = display.getmWidth();
            displayHeight = display.getmHeight();
        }
        int frameWidth = display.getmFrameWidth();
        int frameHeight = display.getmFrameHeight();
        float zoom = scaleFactor;
        // Ratio between the video frame and the zoomed on-screen size
        frameScale = frameWidth / (displayWidth / zoom);
        focusY = frameHeight / (displayHeight / zoom);
    }

    /**
     * The stream id is registered as a string; enabling adds it and disabling removes it.
     */
    private void updateStreamState(boolean enabled, int streamId) {
        if (enabled) {
            StreamRegistry.INSTANCE.add(String.valueOf(streamId), true);
        } else {
            StreamRegistry.INSTANCE.remove(String.valueOf(streamId), true);
        }
    }

    /**
     * Nothing is sent while picture-in-picture is allowed. On start, the whiteboard size,
     * background and starter are sent when the editor is shown.
     */
    private void notifyRecordingService(int action) {
        if (pipAllowed) {
            return;
        }
        Bundle bundle = new Bundle();
        if (action == RecordingHandlerService.ACTION_START) {
            if (showPhotoEditor) {
                Size whiteboardSize = photoEditorView.getWhiteboardSize();
                bundle.putInt("whiteboard_width", whiteboardSize.getWidth());
                bundle.putInt("whiteboard_height", whiteboardSize.getHeight());
                bundle.putParcelable("whiteboard_bg", photoEditorView.getmBitmap());
                bundle.putString("who_start", photoEditorView.getUserIdStarted());
            }
            bundle.putBoolean("photoeditor_started", true);
        }
        if (!showPhotoEditor) {
            // The recorded stream is the screen share first, then the guidance stream, else the
            // remote user.
            String streamId;
            if (isScreenShareActive) {
                streamId = currentStreamId;
            } else if (controlStarted) {
                streamId = guidanceInfo.getmStreamId();
            } else {
                streamId = remoteContact.getUserId();
            }
            bundle.putString("stream_id", streamId);
            bundle.putBoolean("isOff", streamId.contains(localUserId)
                    ? !audioController.isCameraEnabled() && (!externalCameraConnected || guidanceEnabled)
                    : !mAutoPreview);
            bundle.putBoolean("screenshare_stream", isScreenShareActive);
            bundle.putBoolean("local_stream", streamId.contains(localUserId));
            // Any stream id other than the exact local user id is flagged as a second stream,
            // including remote ids.
            bundle.putBoolean("local_second_stream", !streamId.equals(localUserId));
            bundle.putBoolean("ar_started", arStarted);
            bundle.putString("user_start_ar", (isLocalArInitiator() ? localContact : remoteContact).getUserId());
        }
        bundle.putBoolean("show_photoeditor", showPhotoEditor);
        sendToRecordingService(action, bundle);
        // After stopping, the renderer is bound again to the stream that was being recorded.
        if (action == RecordingHandlerService.ACTION_STOP) {
            if (isScreenShareActive) {
                bindRenderer(localRenderer, currentStreamId);
            } else if (controlStarted) {
                bindRenderer(localRenderer, guidanceInfo.getmStreamId());
            } else {
                bindMainVideo();
            }
        }
    }

    private void sendGuidanceMessageNoReceipt(String streamId, String status) {
        conferenceController.sendGuidanceStatus(streamId, status, false, false);
    }

    /**
     * Unlike the no-receipt variant, this asks for a receipt and passes whether remote guidance is
     * active.
     */
    private void sendGuidanceMessage(final String streamId, String status) {
        conferenceController.sendGuidanceStatus(streamId, status, true, isRemoteGuidanceActive());
    }

    /**
     * PiP applies only when allowed and the call is audio-only or connected.
     */
    private boolean isPictureInPictureMode() {
        return pipAllowed && (audioOnly || callConnected);
    }

    private void updateUndoRedoButtons(){
        // While ARCore runs, undo and redo stay enabled; otherwise they follow the local
        // renderer's history for the local user.
        if(guidanceInfo.isARCoreStarted()){
            photoEditorMenu.setUndoNotEnabled(false);
            photoEditorMenu.setRedoNotEnabled(false);
        }else{
            photoEditorMenu.setUndoNotEnabled(!localRenderer.hasUndoFor(localUserId));
            photoEditorMenu.setRedoNotEnabled(!localRenderer.hasRedoFor(localUserId));
        }
    }
    private AddressCallback locationController;
    private View arLayout;
    private AtomicBoolean pendingRequest = new AtomicBoolean(false);

    /**
     * Enters picture-in-picture for an active call when the device supports it.
     */
    private void enterPipMode() {
        if (!pipAllowed) return;
        // Picture-in-picture is skipped while the external camera and AR are both running, while
        // leave-hint handling is suppressed, and in any view other than the in-call one.
        if ((hasExternalCamera && externalCameraBusy) || ignoreHandleEventLeaveHint)
            return;
        if (viewType != ViewType.ViewInCall) {
            return;
        }
        Log.d("myapp", "callEnterPiPMode, old status:" + sipSession.isSendingOnly());

        try {
            if (getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                // The session is switched to sending-only before the mode change is requested; if
                // the platform refuses with IllegalStateException, the flag is set back to false.
                sipSession.setSendingOnly(true);
                Log.d("myapp", "callEnterPiPMode true");
                if (Build.VERSION.SDK_INT >= 26) {
                    Rational aspectRatio;
                    // The picture-in-picture window follows the current orientation: 9:16 in
                    // portrait and 16:9 otherwise.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        aspectRatio = new Rational(9, 16);
                    } else {
                        aspectRatio = new Rational(16, 9);
                    }

                    PictureInPictureParams.Builder params = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio);

                    enterPictureInPictureMode(params.build());
                } else {
                    enterPictureInPictureMode();
                }
            }
        } catch (IllegalStateException e) {
            sipSession.setSendingOnly(false);
        }
    }

    private void handleReconnectionCall(Intent intent) {
        long sessionId = intent.getLongExtra("session_id", 0L);
        AvCallSession newSession = AvCallSession.findSessionById(sessionId);
        AppLog.info("SAV handleReconnectionCall new session ok ? " + (newSession != null) + ", sid=" + sessionId);

        if (newSession == null) return;
        // A reconnection is only taken over when it targets the same remote party, compared
        // without regard to case, and the new session asked for the recall; anything else leaves
        // the current call as it is.
        if (!newSession.getRemotePartyUri().equalsIgnoreCase(sipSession.getRemotePartyUri())) return;
        if (!newSession.isRecallRequested()) return;

        // The old session is hung up, keeps its media and peer connection for reuse, and stops
        // notifying this screen before the new session is attached, so its later events do not
        // reach the new call state.
        NgnSipSession session = sipSession;
        if (session != null) {
            callSessionId = session.getId();
            sipSession.markSelfHangup();
            sipSession.hangupHoldMedia();
            sipSession.setReusePeerConnection(true);
            sipSession.deleteObserver(this);
        }
        activeDrawIndex = 703;
        retryCount = 0;
        attachSession(newSession, false);
        // attachSession replaces sipSession, so this accepts the new session, not the old one.
        sipSession.acceptCall();
    }

    private void setPhotoEditorActive(boolean active, String streamId) {
        // While a camera switch is running, the photo editor cannot be opened; a request to open
        // it only shows a toast, and a request to close it does nothing.
        if (cameraSwitching) {
            if (active) {
                showToastWithGravity(getString(com.pelnerio.facepro.R.string.string_need_advancedversion), 1, true);
            }
            return;
        }
        currentStreamId = streamId;
        // Both branches only act on a real change of state; a repeated request with the same value
        // skips straight to the menu and layout refresh at the end.
        if (active && !isScreenShareActive) {
            setRemoteViewsVisibility(View.GONE);
            // Status messages are sent only for streams that currently have a renderer.
            if (remoteStreams.containsKey(findLocalStreamKey())) {
                sendGuidanceStatus();
            }
            if (remoteStreams.containsKey(findTrackedContactKey())) {
                sendCameraStatus();
            }
            photoEditorMenu.setOnClickListener(toolClickListener);
            photoEditorMenu.enableDefaultTool();
            colorPicker.reset();
            photoEditorMenu.setColorAndSize(colorPicker.getSelectedColor(), (int) colorPicker.getStrokeWidth());
            photoEditorMenu.setSelectColorListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ScreenAV.getColorPicker(ScreenAV.this).isAdded()) {
                        ScreenAV.getColorPicker(ScreenAV.this).show(ScreenAV.this.getSupportFragmentManager(), ColorPickerDialog.TAG);
                    }
                }
            });
            colorPicker.setPaintListener(penListener);
            photoEditorController.setListener(textListener);
            photoEditorController.reset();
            if (isVideoCall) {
                showMessage(currentStreamId, true);
                updateMainScreenshare(true);
                setViewEnabled(cameraIcon, false);
                setViewEnabled(cameraButton, false);
                ((View) annotateButton.getParent()).setVisibility(View.VISIBLE);
                // When control or logging is active, the side panel that is hidden depends on
                // whether this user is the active expert with the guidance menu visible.
                if (controlStarted || ConferenceConfiguration.isLoggingEnabled) {
                    if (isActiveExpert() && remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                        hideAutoFocus();
                    } else {
                        if (bottomBar.getVisibility() != View.VISIBLE) {
                            hideZoomPanel();
                        }
                    }
                }
            } else {
                toggleVideoLayout(true, currentStreamId);
            }
            isScreenShareActive = true;
        } else if (!active && isScreenShareActive) {
            setRemoteViewsVisibility(View.VISIBLE);
            if (isDialogShowing()) {
                colorPicker.dismiss();
            }
            if (photoEditorController.isShowingText()) {
                photoEditorController.cancel();
            }
            if (remoteStreams.containsKey(findLocalStreamKey())) {
                applySessionTag();
            }
            if (remoteStreams.containsKey(findTrackedContactKey())) {
                sendRemoteStatus();
            }
            if (isVideoCall) {
                updateMainScreenshare(false);
                showMessage(currentStreamId, false);
                setViewEnabled(cameraIcon, !audioController.isUsingExternalCamera());
                setViewEnabled(cameraButton, !audioController.isUsingExternalCamera());
                if (!controlStarted) {
                    ((View) annotateButton.getParent()).setVisibility(View.GONE);
                }
                if (photoEditorMenu.getVisibility() == View.VISIBLE) {
                    toggleMainControls();
                }
            } else {
                toggleVideoLayout(false, currentStreamId);
            }
            isScreenShareActive = false;
            checkRemoteGuidanceMenu();
            // The saved orientation is restored only when the activity was not rotated meanwhile.
            if (!isActivityRotated) {
                updateOrientation(currentOrientation);
            }
        }
        updateRecordMenu();
        // The recording service is told about the stream change only while it runs.
        if (isLeavingCall()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }
        checkVisibilityStartControlButton();
        updateControlsLayout();
    }

    /**
     * Returns false when the local renderer has no tag. The argument must not be null.
     */
    private boolean isLocalStreamTag(String tag) {
        return localRenderer.getTag() != null && tag.equals(localRenderer.getTag().toString());
    }

    private void sendFileMessage(String filePath, String remoteUrl, ThumbnailInfo fileKind) {
        String suffixedId = ChatUtils.withDefaultSuffix(remoteContact.getUserId());
        ChatSession chatSession = new ChatSession(suffixedId);
        File file = new File(filePath);
        NgnHistorySMSEvent event = chatSession.createFileEvent(filePath, "",
                UiHelper.guessMimeType(NgnApplication.getContext(), filePath), fileKind);
        event.setRemoteUrl(remoteUrl);
        new AsyncTask<Void, Void, Boolean>() {
            // The message is built and saved in the background, so this method returns before it
            // is stored.
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Building the file message runs off the UI thread, and the stanza id is stored on
                // the event before the event is saved to history.
                Stanza uploadedStanza = chatSession.buildFileMessage(event, remoteUrl, String.valueOf(file.length()));
                event.setUniqueId(uploadedStanza.getStanzaId());
                ImHistoryManager.getInstance().addMessage(event);
                return Boolean.TRUE;
            }
        }.execute();
    }

    private void handleSecondDisplayScreen(boolean screenShare, boolean start, String streamId) {
        DebugLog.log(logger, "SAV handleSecondDisplay4GlassScreen > screenshare ? " + screenShare + " start ? " + start + " tag = " + fullscreenRenderer.getTag());
        // Any view already bound to the second display is unbound first, using the renderer's
        // current tag to pick the local or the remote variant, so the new binding never sits
        // alongside a stale one.
        if (fullscreenRenderer.getTag() != null) {
            String tag = fullscreenRenderer.getTag().toString();
            if (tag.equals(localUserId)) {
                sipSession.bindLocalViewToDisplay(false, null);
            } else {
                sipSession.bindRemoteViewToDisplay(false, tag, null);
            }
        }
        boolean isMirrored;
        if (start) {
            if (screenShare) {
                setSpeakerphone(isSmallAreaShown);
            }
            fullscreenRenderer.setDisplayMode(2);
            if (streamId.equals(localUserId)) {
                sipSession.bindLocalViewToDisplay(true, fullscreenRenderer.getSurfaceRenderer());
            } else {
                sipSession.bindRemoteViewToDisplay(true, streamId, fullscreenRenderer.getSurfaceRenderer());
            }
            if (arViewActive) {
                NgnContact contact = isActiveExpert() ? localContact : remoteContact;
                glassOverlay.showCanvasForUser(contact.getUserId());
                canvasView.setMirrorCanavs(glassOverlay.canvasView);
                canvasView.syncMirror();
                fullscreenRenderer.initDrawTool(ChatUtils.randomId(), glassOverlay.canvasView, null, cameraPaused);
                fullscreenRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
                    @Override
                    public void onRotationChanged(boolean changed, int rotation, boolean mirror, float pivotX, float pivotY) {
                        // The rotation callback comes from the renderer, so the work is moved to
                        // the UI thread before the views are touched.
                        ScreenAV.activityOf(ScreenAV.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ScreenAV.this.isRemoteVideoEnabled() && ScreenAV.rendererOf(ScreenAV.this) != null) {
                                    ScreenAV.rendererOf(ScreenAV.this).applyRotation(ScreenAV.getCurrentOrientation(ScreenAV.this), mirror, pivotX, pivotY);
                                }
                            }
                        });
                    }
                });
            }
            AppLog.debug("SAV handleSecondDisplay4GlassScreen OK: tag = " + fullscreenRenderer.getTag() + ", name= " + fullscreenRenderer.getDisplayName() + ", mirror ? " + fullscreenRenderer.mirror + ", isOff ? " + fullscreenRenderer.isCameraOff() + ", streamId = " + streamId);
        } else if (externalCameraConnected) {
            // While bound to the second display without a start request, the shown stream follows
            // the guidance mode: the tracked contact when guidance is enabled, otherwise the local
            // camera.
            streamId = guidanceEnabled ? findTrackedContactKey() : localUserId;
            if (streamId.equals(localUserId)) {
                sipSession.bindLocalViewToDisplay(true, fullscreenRenderer.getSurfaceRenderer());
            } else {
                sipSession.bindRemoteViewToDisplay(true, streamId, fullscreenRenderer.getSurfaceRenderer());
            }
            if (screenShare && isSmallAreaShown) {
                isSmallAreaShown = false;
                setSpeakerphone(false);
            }
        }
        if (start || externalCameraConnected) {
            fullscreenRenderer.setVisibilityDisplayName(View.GONE);
            // Mirroring applies only to the local stream and is turned off whenever control has
            // started, the session camera is not mirrored, or the second display is busy without
            // guidance; otherwise it follows the session's mirror setting.
            isMirrored = (controlStarted || !sipSession.isCameraMirrored() || (externalCameraConnected && !guidanceEnabled)) ? false : true;
            fullscreenRenderer.setMirror(streamId.equals(localUserId) && isMirrored, sipSession.isFrontCamera());
            fullscreenRenderer.setCameraIsOff(false);
            fullscreenRenderer.setScreenShare(streamId.equals(currentStreamId));
            // Uses contains rather than equals, so any stream id that includes the local user id
            // is treated as a local renderer.
            fullscreenRenderer.setLocalRenderer(streamId.contains(localUserId));
            if (fullscreenRenderer.localRenderer) {
                fullscreenRenderer.setVideoZoom(usbCameraHelper.H());
                sipSession.addObserver(fullscreenRenderer);
            }
            // The tag is written last so that the unbinding step on the next call sees which
            // stream this renderer now shows.
            fullscreenRenderer.setTag(streamId);
            fullscreenRenderer.resetFrameChecker();
        }
        updateVideoVisibility();
    }

    /**
     * Returns false when the remote renderer has no tag. The argument must not be null.
     */
    private boolean isRemoteStreamTag(String tag) {
        return remoteRenderer.getTag() != null && tag.equals(remoteRenderer.getTag().toString());
    }

    private void sendVoiceMessage(String filePath, String remoteUrl) {
        ChatSession chatSession = new ChatSession(ChatUtils.withDefaultSuffix(remoteContact.getUserId()));
        File file = new File(filePath);
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse(file.getAbsolutePath()));
        // Rounds the duration to the nearest whole second: 2600 ms gives (2600 + 500) / 1000 =
        // 3.1, which becomes 3 after the int cast below. The player exists only to read the
        // duration and is released at once.
        double duration = (mediaPlayer.getDuration() + 500) / 1000.0f;
        mediaPlayer.release();
        LocationPayload payload = new LocationPayload();
        payload.type = 3;
        payload.path = file.getAbsolutePath();
        payload.duration = (int) duration;
        NgnHistorySMSEvent event = chatSession.createEventFromPacket(payload);
        event.setRemoteUrl(remoteUrl);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Stanza uploadedStanza = chatSession.buildFileMessage(event, remoteUrl, String.valueOf(file.length()));
                event.setUniqueId(uploadedStanza.getStanzaId());
                ImHistoryManager.getInstance().addMessage(event);
                return Boolean.TRUE;
            }
        }.execute();
    }

    private void checkLocationPermissionAndStartLocationService() {
        String[] missingPermissions = checkRequiredPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"});
        Log.e("mylocation", "inactivePermissions " + missingPermissions);
        // A null result means both location permissions are already granted. Otherwise the pending
        // action code is stored so that the permission result can resume this flow.
        if (missingPermissions == null) {
            getMyLocation();
            startLocationService();
        } else {
            pendingActionCode = 903;
            requestRequiredPermissions(missingPermissions);
        }
    }

    private void closeMainCamera() {
        sipSession.closeCamera(701);
        showToast(com.pelnerio.facepro.R.string.closing_main_camera, 0);
    }

    private TextView textView;
    private ImageView imageView;
    private LocationInfo firstLocation;
    private String savedValue;
    private LocationInfo secondLocation;
    private boolean inCall;
    private boolean controlVisible;
    private boolean smoothModeChanged;
    private View primaryView;
    private View secondaryView;
    private AtomicBoolean runningFlag = new AtomicBoolean(false);
    private boolean autoFocus = true;
    private int defaultLevel = 100;

    /**
     * Handles a tap on a drawing-menu item. For tool items it sets the active tool, and for undo,
     * redo and clear it sends the command over the path that fits the session: AR video call, AR
     * still image, screen share or remote video.
     */
    private void handleMenuClick(int id, boolean isFab, boolean isOpened) {

        // Undo, redo and clear are actions, not tools, so they never become the selected menu
        // item.
        if (isFab && id != R.id.vClear && id != R.id.vUndo && id != R.id.vRedo) {
            photoEditorMenu.setSelectedViewId(id);
        }
        if (guidanceInfo.isARCoreStarted() && isInVideoCall()) {
            // Node selection in the AR scene is on only while the touch tool is chosen.
            arCoordinator.setUseSelectNode(id == R.id.vTouch);
        }
        ToolType toolType = null;
        if (id == R.id.vMeasuring) {
            toolType = ToolType.Measuring;
        } else if (id == R.id.vLink) {
            toolType = ToolType.Link;
            openCustomModelDialog();
        } else if (id == R.id.vTouch) {
            toolType = ToolType.Selection;
        } else if (id == R.id.vInsertText) {
            toolType = ToolType.InsertText;
        } else if (id == R.id.vPentool) {
            // The pen counts as a tool only when its menu opens. A tap that closes it leaves the
            // current tool as it is.
            toolType = isOpened ? ToolType.SolidPen : null;
            if (guidanceInfo.isARCoreStarted()) {
                // In AR, a tap that closes the pen menu also closes the floating menu.
                if (!isOpened) {
                    photoEditorMenu.toggleFloatingMenu();
                }
                // Outside a live AR call, the color and line type are pushed straight to the local
                // line helper, which can be null.
                if (!isInVideoCall()) {
                    int color = colorPicker.getSelectedColor();
                    LineDrawingTouchHelper lineTouch = localRenderer.getLineTouch();
                    if (lineTouch != null) {
                        lineTouch.setColor(color);
                        lineTouch.setDrawingType(LineDrawingTouchHelper.DrawingType.FreeLine);
                    }
                }
            }
        } else if (id == R.id.vEraser) {
            toolType = ToolType.Eraser;
        } else if (id == R.id.vHighlighter) {
            toolType = ToolType.HighlighterPen;
            if (guidanceInfo.isARCoreStarted() && !isInVideoCall()) {
                int color = colorPicker.getSelectedColor();
                // The highlighter uses the chosen color at alpha 99 out of 255, so it is about 39%
                // opaque. For example, pure red 0xFFFF0000 becomes 0x63FF0000.
                color = Color.argb(99, Color.red(color), Color.green(color), Color.blue(color));

                LineDrawingTouchHelper lineTouch = localRenderer.getLineTouch();
                if (lineTouch != null) {
                    lineTouch.setColor(color);
                    lineTouch.setDrawingType(LineDrawingTouchHelper.DrawingType.FreeLine);
                }
            }
        } else if (id == R.id.vLineArrow) {
            toolType = ToolType.SolidArrow;
        } else if (id == R.id.vLine) {
            toolType = ToolType.Line;
            if (guidanceInfo.isARCoreStarted() && !isInVideoCall()) {
                int color = colorPicker.getSelectedColor();

                LineDrawingTouchHelper lineTouch = localRenderer.getLineTouch();
                if (lineTouch != null) {
                    lineTouch.setColor(color);
                    lineTouch.setDrawingType(LineDrawingTouchHelper.DrawingType.StraightLine);
                }
            }
        } else if (id == R.id.vRectangle) {
            toolType = ToolType.Rectangle;
            if (guidanceInfo.isARCoreStarted() && !isInVideoCall()) {
                int color = colorPicker.getSelectedColor();
                LineDrawingTouchHelper lineTouch = localRenderer.getLineTouch();
                if (lineTouch != null) {
                    lineTouch.setColor(color);
                    lineTouch.setDrawingType(LineDrawingTouchHelper.DrawingType.Rectangle);
               }
            }

        } else if (id == R.id.vRectangleFill) {
            toolType = ToolType.RectangleFill;
        } else if (id == R.id.vRectangleTranslucent) {
            toolType = ToolType.RectangleTranslucent;
        } else if (id == R.id.vOval) {
            toolType = ToolType.Oval;
            if (guidanceInfo.isARCoreStarted() && !isInVideoCall()) {
                int color = colorPicker.getSelectedColor();
                LineDrawingTouchHelper lineTouch = localRenderer.getLineTouch();
                if (lineTouch != null) {
                    lineTouch.setColor(color);
                    lineTouch.setDrawingType(LineDrawingTouchHelper.DrawingType.Oval);
                }
            }
        } else if (id == R.id.vOvalFill) {
            toolType = ToolType.OvalFill;
        } else if (id == R.id.vOvalTranslucent) {
            toolType = ToolType.OvalTranslucent;
        } else if (id == R.id.vTick) {
            toolType = ToolType.Tick;
        } else if (id == R.id.vCross) {
            toolType = ToolType.Cross;
        }

        if (toolType != null) {

            photoEditorMenu.setToolType(toolType);
            if (toolType == ToolType.InsertText) {
                // Sample type 1 is used for text and 0 for every other tool.
                colorPicker.setSampleType(1);
            } else {
                colorPicker.setSampleType(0);
            }

            if (!guidanceInfo.isARCoreStarted()) {
                // Without AR, the size control is hidden for the highlighter only.
                colorPicker.setSizeVisible((toolType != ToolType.HighlighterPen));
            }
        }

        if (id == R.id.vUndo) {
            if (guidanceInfo.isARCoreStarted()) {
                if (isInVideoCall()) {
                    arAnnotations.undo(localUserId);
                } else {
                    // On an AR still image, undo goes to peers as a data channel DrawMessage and
                    // is not applied locally here.
                    DrawMessage msg = new DrawMessage("undo", "", "");
                    conferenceController.sendSimpleDataCommand(msg);
                }
            } else {
                if (isScreenShareActive) {
                    localRenderer.resetCanvasDraw();
                    conferenceController.sendTargetedCommandSimple("", "undo", remoteContact.getUserId());

                } else if (isRemoteVideoEnabled()) {
                    // The method returns without sending when hasDrawFrom is true for the local
                    // user.
                    if (localRenderer.hasDrawFrom(localUserId)) return;
                    localRenderer.undoDraw(localUserId);
                    conferenceController.sendCommandSimple("undo", "");
                    updateUndoRedoButtons();
                }
            }
        } else if (id == R.id.vRedo) {
            if (guidanceInfo.isARCoreStarted()) {
                if (isInVideoCall()) {
                    arAnnotations.redo(localUserId);
                } else {
                    DrawMessage msg = new DrawMessage("redo", "", "");
                    conferenceController.sendSimpleDataCommand(msg);
                }
            } else {
                if (isScreenShareActive) {
                    localRenderer.resetCanvasDraw();
                    conferenceController.sendTargetedCommandSimple("", "redo", remoteContact.getUserId());
                } else if (isRemoteVideoEnabled()) {
                    // The method returns without sending when hasUndoFor is true for the local
                    // user.
                    if (localRenderer.hasUndoFor(localUserId)) return;
                    localRenderer.redoDraw(localUserId);
                    conferenceController.sendCommandSimple("redo", "");
                    updateUndoRedoButtons();
                }
            }
        } else if (id == R.id.vClear) {
            if (guidanceInfo.isARCoreStarted()) {
                if (isInVideoCall()) {
                    measuring.reset();
                    arAnnotations.clear(localUserId, "mine");
                } else {
                    // Only the active expert is asked whose drawings to clear. Everyone else
                    // always clears "mine".
                    if (isActiveExpert()) {
                        openDialog(R.string.options, getResources()
                                        .getStringArray(R.array.menu_clear_photo_editor),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Index 0 is all, 1 is mine and 2 is others. Any other
                                        // index sends an empty owner.
                                        String owner = "";
                                        if (which == 0) {
                                            owner = "all";
                                        } else if (which == 1) {
                                            owner = "mine";
                                        } else if (which == 2) {
                                            owner = "others";
                                        }

                                        DrawMessage msg = new DrawMessage("clear", "", "");
                                        msg.owner = owner;
                                        conferenceController.sendSimpleDataCommand(msg);
                                    }
                                }, "");
                    } else {
                        DrawMessage msg = new DrawMessage("clear", "", "");
                        msg.owner = "mine";
                        conferenceController.sendSimpleDataCommand(msg);
                    }
                }
            } else {
                // The draw index and step are read before the branch. The clear dialog below uses
                // them when the user answers.
                int drawIndex = localRenderer.getDrawIndex();
                String step = localRenderer.getDrawStep(drawIndex);

                if (isScreenShareActive) {
                    localRenderer.clearMyDrawing(drawIndex, localUserId, step);
                    conferenceController.sendTargetedCommandSimple("", "clear", remoteContact.getUserId());
                } else if (isRemoteVideoEnabled()) {
                    if (!isActiveExpert()) {
                        if (!localRenderer.hasUndoFor(localUserId)) return;
                        localRenderer.clearMyDrawing(drawIndex, localUserId, step);
                        conferenceController.sendCommandSimple("clear", "mine");
                        updateUndoRedoButtons();
                    } else {
                        openDialog(R.string.options, getResources()
                                        .getStringArray(R.array.menu_clear_photo_editor),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String owner = "";
                                        if (which == 0) {
                                            owner = "all";
                                        } else if (which == 1) {
                                            owner = "mine";
                                        } else if (which == 2) {
                                            owner = "others";
                                        }

                                        // Nothing is drawn or sent if the renderer says this
                                        // owner's strokes can't be cleared.
                                        if (!getArRenderer(ScreenAV.this).canClearDraw(getLocalUserId(ScreenAV.this), owner))
                                            return;
                                        getArRenderer(ScreenAV.this).clearDrawing(drawIndex, getLocalUserId(ScreenAV.this), owner, step);
                                        conferenceController.sendCommandSimple("clear", owner);
                                        refreshVideoState(ScreenAV.this);
                                    }
                                }, "");

                    }
                }
            }
        } else if (id == R.id.fabShowDrawTool) {
            toggleMainControls();
        } else if (id == R.id.vRecycle) {
            photoEditorMenu.refreshRecycleSelected();
        }
    }

    /**
     * Whether the local user is the active expert in the guidance session.
     */
    private boolean isActiveExpert() {
        return this.guidanceInfo.isUserActiveExpert(this.localUserId);
    }

    /**
     * Replaces everything under the root layout with this one view at full size, and records which
     * state it stands for.
     */
    private void setCurrentView(View view, ViewType type) {
        log("SAV @setCurrentViewType vid= " + view.getId() + ", type = " + type.name());
        rootLayout.removeAllViews();
        rootLayout.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        viewType = type;
    }

    /**
     * The static accessors from here on give other classes read and write access to this screen's
     * private members.
     */
    static CameraSession.CameraCallback getCameraCallback(ScreenAV av) {
        return av.cameraCallback;
    }

    static ConferenceMediaController getAudioController(ScreenAV av) {
        return av.audioController;
    }

    static void setAutoPreview(ScreenAV av, boolean value) {
        av.autoPreview = value;
    }



    static Runnable getDelayedTask(ScreenAV av) {
        return av.delayedTask;
    }

    static int getDefaultLevel(ScreenAV av) {
        return av.defaultLevel;
    }

    static void setSmoothModeChanged(ScreenAV av, boolean value) {
        av.smoothModeChanged = value;
    }

    static void callHandleReconnectionCall(ScreenAV av, Intent intent) {
        av.handleReconnectionCall(intent);
    }


    private void selectAudioOutput(int deviceType) {
        applyAudioOutput(deviceType, -1);
    }

    /**
     * Routes call audio to a device type or a device id. A value of -1 turns off matching on that
     * value. Also selects a matching microphone and updates the speaker button and the output
     * rows.
     */
    private void applyAudioOutput(int deviceType, int deviceId) {
        AudioManager audioManager = NgnApplication.getAudioManager();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> list = audioManager.getAvailableCommunicationDevices();
            AppLog.i(TAG + " handleSelectTargetAudioOutput available device = " + list.size());
            AudioDeviceInfo currentDevice = null;
            for (AudioDeviceInfo device : list) {

                AppLog.i(TAG + " handleSelectTargetAudioOutput device ? " + device.getProductName() + " type = " + device.getType()
                        + " getId = " + device.getId() + " getAddress = " + device.getAddress() + " deviceId = " + deviceId);

                // The first device that matches by type or by id wins. Passing -1 for either one
                // turns that test off, so a type-only call picks the first device of that type. A
                // request for Bluetooth SCO also accepts a BLE headset, so newer LE Audio headsets
                // are used when no classic SCO device is listed.
                if (device.getType() == deviceType || device.getId() == deviceId || (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                    currentDevice = device;

                    break;
                }
            }

            if (currentDevice != null) {
                // With deviceType -1 the target was picked by id alone, so the real type is taken
                // from the device. The microphone and icon steps below branch on this type.
                if (deviceType == -1) {
                    deviceType = currentDevice.getType();
                }

                // setCommunicationDevice can return false. In that case nothing below runs, the
                // microphone and icons stay as they were, and only a toast is shown.
                boolean isOk = audioManager.setCommunicationDevice(currentDevice);

                if (isOk) {
                    // The preferred input is set only when a WebRTC recorder already exists.
                    // Without one, the microphone choice is left to the platform.
                    AudioRecord audioRecord = WebRtcAudioRecord.getInstanceAudioRecord();
                    if (audioRecord != null) {
                        AudioDeviceInfo[] deviceInfoList = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

                        // For speaker or earpiece output the built-in microphone is preferred. On
                        // Android 13 and later the mode is also set back to in-communication.
                        if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            for (AudioDeviceInfo deviceInfo : deviceInfoList) {
                                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                                    audioRecord.setPreferredDevice(deviceInfo);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    }
                                    break;
                                }
                            }
                        } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                            for (AudioDeviceInfo deviceInfo : deviceInfoList) {
                                if (deviceInfo.getType() == deviceType || (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && deviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                                    audioRecord.setPreferredDevice(deviceInfo);
                                    break;
                                }
                            }
                            // On Android 13 and later, headset routes switch to
                            // MODE_COMMUNICATION_REDIRECT. This happens only when a recorder
                            // exists, even if no matching input device was found.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                audioManager.setMode(AudioManager.MODE_COMMUNICATION_REDIRECT);
                            }
                        }
                    }

                    // Only the chosen row gets the active icon here. Clearing the other rows is
                    // left to the caller.
                    if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        autoFocus = false;
                        audioController.setBluetoothSco(false);
                        audioController.muteSpeaker(false);
                        speakerButton.setImageDrawable(getDrawable(R.drawable.btn_volume));
                        speakerButton.setSelected(audioController.isSpeakerPhoneOn());

                        audioOutputBinding.cbxSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        autoFocus = false;
                        audioController.setBluetoothSco(false);
                        audioController.muteSpeaker(true);
                        speakerButton.setImageDrawable(getDrawable(R.drawable.btn_volume));
                        speakerButton.setSelected(audioController.isSpeakerPhoneOn());

                        audioOutputBinding.cbxHandset.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        // autoFocus is true only while a Bluetooth route is active. Every other
                        // branch clears it.
                        autoFocus = true;
                        speakerButton.setImageDrawable(inactiveIcon);
                        speakerButton.setSelected(true);

                        audioOutputBinding.cbxBluetooth.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        autoFocus = false;
                        speakerButton.setImageDrawable(disabledIcon);
                        speakerButton.setSelected(true);

                        // USB headsets have no fixed label, so the row shows the product name of
                        // the device that was picked.
                        audioOutputBinding.cbxUSB.setText(currentDevice.getProductName());
                        audioOutputBinding.cbxUSB.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        autoFocus = false;
                        speakerButton.setImageDrawable(headsetIcon);
                        speakerButton.setSelected(true);

                        audioOutputBinding.cbxWired.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    }
                } else {
                    showToast("Can not use your output " + currentDevice.getProductName(), Toast.LENGTH_SHORT);
                }
            } else {
                // On this path deviceType can still be -1 when only an id was given, so the toast
                // then shows -1.
                showToast("Your output not found " + deviceType, Toast.LENGTH_SHORT);
            }
        } else {
            // Before Android 12 there is no communication device API, so routing is done by hand
            // with SCO start and stop and by muting the speaker. USB and wired types have no
            // branch on this path.
            AppLog.i(TAG + " handleSelectTargetAudioOutput #1 isBluetoothHeadphoneUsed ? " + audioController.isBluetoothScoOn() + " isBluetoothScoOn = " + audioManager.isBluetoothScoOn() + " deviceType = " + deviceType);
            if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                autoFocus = false;

                if (audioController.isBluetoothScoOn()) {
                    audioController.setBluetoothSco(false);
                }

                // Both the controller's SCO flag and the platform's SCO state are cleared. Either
                // one alone can leave audio on the headset.
                if (audioManager.isBluetoothScoOn()) {
                    NgnApplication.getAudioManager().stopBluetoothSco();
                }

                // Stopping voice recognition on any headset that has an audio link releases the
                // SCO link the headset may be holding open.
                if (bluetoothHeadset != null) {
                    List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
                    for (BluetoothDevice btDevice : devices) {
                        if (bluetoothHeadset.isAudioConnected(btDevice)) {
                            boolean status = bluetoothHeadset.stopVoiceRecognition(btDevice);
                            AppLog.i(TAG + " handleSelectTargetAudioOutput #11 stopVoiceRecognition ? " + status + ", name " + btDevice.getName() + ", alias " + btDevice.getAlias() + ", getAddress " + btDevice.getAddress() + ", getType " + btDevice.getType());
                        }
                    }
                }

                // A second check runs one second later, after the asynchronous SCO shutdown has
                // had time to finish.
                mHandler.postDelayed(bluetoothScoChecker, 1000);

                AppLog.i(TAG + " handleSelectTargetAudioOutput #2 isBluetoothHeadphoneUsed ? " + audioController.isBluetoothScoOn() + " isBluetoothScoOn = " + audioManager.isBluetoothScoOn());

                audioController.muteSpeaker(false);
                speakerButton.setImageDrawable(getDrawable(R.drawable.btn_volume));
                speakerButton.setSelected(audioController.isSpeakerPhoneOn());

                audioOutputBinding.cbxSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
            } else if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                autoFocus = false;

                if (audioController.isBluetoothScoOn()) {
                    audioController.setBluetoothSco(false);
                }

                if (audioManager.isBluetoothScoOn()) {
                    NgnApplication.getAudioManager().stopBluetoothSco();
                }

                if (bluetoothHeadset != null) {
                    List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
                    for (BluetoothDevice btDevice : devices) {
                        if (bluetoothHeadset.isAudioConnected(btDevice)) {
                            boolean status = bluetoothHeadset.stopVoiceRecognition(btDevice);
                            AppLog.i(TAG + " handleSelectTargetAudioOutput #11 stopVoiceRecognition ? " + status + ", name " + btDevice.getName() + ", alias " + btDevice.getAlias() + ", getAddress " + btDevice.getAddress() + ", getType " + btDevice.getType());
                        }
                    }
                }

                mHandler.postDelayed(bluetoothScoChecker, 1000);

                AppLog.i(TAG + " handleSelectTargetAudioOutput #2 isBluetoothHeadphoneUsed ? " + audioController.isBluetoothScoOn() + " isBluetoothScoOn = " + audioManager.isBluetoothScoOn());

                audioController.muteSpeaker(true);
                speakerButton.setImageDrawable(getDrawable(R.drawable.btn_volume));
                speakerButton.setSelected(audioController.isSpeakerPhoneOn());

                // The earpiece route is also used when wired headphones are plugged in, so in that
                // case the wired row is marked instead of the handset row.
                if (audioController.isHeadphonePlugged()) {
                    audioOutputBinding.cbxWired.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                } else {
                    audioOutputBinding.cbxHandset.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }

            } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                // Selecting Bluetooth again while SCO is already on returns early. This avoids
                // restarting SCO, which would briefly drop the audio.
                if (lastAudioMode == deviceType) {
                    if (audioManager.isBluetoothScoOn()) {
                        return;
                    }
                }

                // The mode must be in-communication before SCO starts. SCO is stopped first so
                // that start always begins a fresh connection.
                NgnApplication.getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);

                NgnApplication.getAudioManager().stopBluetoothSco();
                NgnApplication.getAudioManager().startBluetoothSco();

                speakerButton.setImageDrawable(inactiveIcon);
                speakerButton.setSelected(true);

                audioOutputBinding.cbxBluetooth.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
            }

            AudioRecord audioRecord = WebRtcAudioRecord.getInstanceAudioRecord();
            if (audioRecord != null) {
                AudioDeviceInfo[] deviceInfoList = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

                if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    for (AudioDeviceInfo deviceInfo : deviceInfoList) {
                        // A wired or USB microphone is taken over the built-in one, but only if it
                        // comes first in the list. The loop stops at the first wired, USB or
                        // built-in microphone it finds.
                        if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET)) {
                            audioRecord.setPreferredDevice(deviceInfo);
                            break;
                        } else if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            audioRecord.setPreferredDevice(deviceInfo);
                            break;
                        }
                    }
                } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    for (AudioDeviceInfo deviceInfo : deviceInfoList) {
                        if (deviceInfo.getType() == deviceType) {
                            audioRecord.setPreferredDevice(deviceInfo);
                            break;
                        }
                    }
                }
            }
        }

        // The Bluetooth row is labeled with the alias of each headset that has an audio link. If
        // several match, the last one wins.
        if (bluetoothHeadset != null) {
            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice btDevice : devices) {
                if (bluetoothHeadset.isAudioConnected(btDevice)) {
                    audioOutputBinding.cbxBluetooth.setText(btDevice.getAlias());
                }
            }
        }

        // This is stored even when routing failed or the type was -1. The SCO early return above
        // depends on this value.
        lastAudioMode = deviceType;

    }

    /**
     * The active expert is editing outside a live AR video call.
     */
    private boolean isExpertEditing() {
        return isActiveExpert() && !isInVideoCall() && !isExpertInAR();
    }

    /**
     * The active expert is in a live video call.
     */
    private boolean isExpertInAR() {
        return isActiveExpert() && isInVideoCall();
    }

    private long oldSessionId;
    private TextView callStatusText;
    private VideoViewRenderer glassRenderer;
    private Runnable pendingReconnectRunnable;
    private boolean ringingReceived;
    private long callStartTime;
    private AddressCallback pixLocationCallback;
    private LocationInfo lastFoundLocation;
    private ImageView arToolButton;
    private AddressCallback gpsLocationCallback;
    private ImageView recordButton;
    private ImageView switchCameraButton;
    private ImageView startControlButton;
    private boolean isPipMode;
    private boolean controlAllowed;
    private boolean isInBackground;
    private View tryingView;
    private View inCallView;
    private View termwaitView;
    private VideoViewRenderer previewRenderer;
    private VideoViewRenderer mainRenderer;
    private boolean activityRotated = false;
    private Boolean savedSpeakerState = null;
    private Boolean savedMicrophoneState = null;
    private Boolean savedCameraState = null;
    private boolean isMinimized = false;
    AtomicBoolean isReconnecting = new AtomicBoolean(false);
    private int callStatusCode = -1;
    private boolean isScreenSharing = false;
    private boolean isCaller = false;
    private int pendingOrientation = -1;
    private boolean layoutChanged = false;
    private boolean rotationApplied = false;
    private boolean skipInitialMediaState = false;
    private boolean needReconnectCall = false;
    private int reconnectRetries = 0;
    private boolean glassViewEnabled = false;

    private void onPausedScreenShare(boolean paused) {
        if (isScreenSharing) {
            mainRenderer.setPausedScreenShare(paused);
            if (glassViewEnabled) {
                glassRenderer.setPausedScreenShare(paused);
            }
            logger.log("onPausedScreenshare SDK = " + Build.VERSION.SDK_INT + " _isPausedScreenShare ? " + paused);
            if (!forceLandscapeScreen) {
                if (paused) {
                    UiHelper.lockOrientation(activity);
                } else {
                    UiHelper.unlockOrientation(activity);
                }
            }
            refreshControlButtons();
        }
    }

    static CanvasView canvasViewOf(ScreenAV av) {
        return av.canvasView;
    }

    static Timer callTimerOf(ScreenAV av) {
        return av.callTimer;
    }

    static void setRotationApplied(ScreenAV av, boolean applied) {
        av.rotationApplied = applied;
    }



    private boolean checkAutoAnswer() {
        boolean autoAnswer = getEngine().getPreferences().getBoolean("AUTO_ANSWER", AppFlags.featureFlagA);
        if (autoAnswer) {
            View view = tryingView.findViewById(com.pelnerio.facepro.R.id.accept_call);
            if (view == null) {
                AppLog.debug("Oops! Why can not find the ACCEPT button on TRYING view???");
                prepareConnection();
            } else {
                view.performClick();
            }
        }
        return autoAnswer;
    }

    /**
     * Runs under the instance lock, so SIP invite events are processed one at a time and never
     * overlap handleSipRegistrationChanged.
     */
    private synchronized void handleSipEvent(Intent intent) {
        // With no current session there is nothing to compare the event against, so the event is
        // dropped.
        if (sipSession == null) {
            stopReconnectWaitingTimer("WARNING: handleSipEvent return now because current AV session was NULL!");
            return;
        }
        NgnInviteEventArgs args = (NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_INVITE_ARGS);
        long time = intent.getLongExtra("time", 0L);
        long targetSessionId = args.getSessionId();
        AppLog.debug("SAV @handleSipEvent for sid = " + targetSessionId + ", event type = "
                + args.getEventType().name() + ", is reconnect session ? " + sipSession.isReconnectSession() + ", CURRENT SESSION: id=" + sipSession.getId()
                + ", rparty=" + sipSession.getRemotePartyUri() + ", time = " + time);
        // Events for any session other than the current one are ignored, so a late event from a
        // replaced session cannot change this screen.
        if (targetSessionId != sipSession.getId()) {
            stopReconnectWaitingTimer("WARNING: handleSipEvent return now because mismatch session id!");
            return;
        }
        AvCallSession targetSession = AvCallSession.getSession(targetSessionId);
        boolean needCloseCallNow = false;
        switch (args.getEventType()) {
            case PREPARING_FOR_CONNECTED:
                callStatusCode = 705;
                switchView(4);
                break;
            case INPROGRESS:
                // The assignment is intended: isCaller is set here from the session direction and
                // read later when TERMINATED decides who redials.
                if (isCaller = sipSession.isOutgoing()) {
                    callStatusCode = 700;
                    break;
                }
                callStatusCode = 705;
                break;
            case RINGING:
                callStatusCode = 701;
                AppLog.debug("SAV handleSipEvent now trying at " + args.getEventType().name());
                // Always true inside the RINGING case; the flag is set whenever this branch runs.
                if (args.getEventType() == NgnInviteEventTypes.RINGING) {
                    ringingReceived = true;
                }
                // A reconnect session keeps the in-call view instead of going back to the ringing
                // view.
                if (!targetSession.isReconnectSession()) {
                    switchView(2);
                }
                break;
            case CONNECTED:
                {
                    if (isRecording) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("sessionId", sipSession.getId());
                        sendDrawMessage(RecordingHandlerService.ACTION_CALL_CONNECTED, bundle);
                    }
                    // remember the current media states so they can be restored on a reconnected session
                    ButtonMicrophone microphone;
                    // These values are saved before the restore below, so a reconnect session gets
                    // back the microphone, camera and speaker states it had when it last
                    // connected.
                    savedMicrophoneState = new Boolean((microphone = microphoneButton) != null && microphone.isMicrophoneOn());
                    View view;
                    // Without a camera button the camera is taken to be on unless the call is
                    // audio only.
                    savedCameraState = new Boolean((view = cameraButton) == null ? !audioOnly : view.isSelected());
                    View view1;
                    // Without a speaker button the speaker is taken to be on only for an
                    // audio-only call.
                    savedSpeakerState = new Boolean((view1 = speakerButton) == null ? audioOnly : view1.isSelected());
                    long startTime = callStartTime;
                    // The first connect takes its start time from the session; later connects push
                    // the stored time onto the new session, so the call duration keeps running
                    // across reconnects.
                    if (startTime <= 0L) {
                        callStartTime = sipSession.getStartTime();
                    } else {
                        sipSession.setStartTime(startTime);
                    }
                    callStatusCode = 706;
                    getEngine().getSoundService().stopRingTone();
                    // The connected tone plays only for the first outgoing connect, not after a
                    // reconnect.
                    if (sipSession.isOutgoing() && !sipSession.isReconnectSession()) {
                        getEngine().getSoundService().playConnectedTone();
                    }
                    if (sipSession.isReconnectSession()) {
                        audioController.restoreStates(savedMicrophoneState, savedCameraState, savedSpeakerState);
                    } else if (!skipInitialMediaState) {
                        boolean turnOnCamera = getEngine().getPreferences().getBoolean("TURN_ON_CAMERA", true);
                        boolean turnOnMicrophone = getEngine().getPreferences().getBoolean("TURN_ON_MICROPHONE", true);
                        audioController.applyInitialStates(turnOnCamera, turnOnMicrophone);
                    }
                    // Bluetooth routing is set up again on each connect, since the audio route may
                    // have been reset by the new session.
                    if (hasBluetooth) {
                        audioController.enableBluetooth(true);
                        AppLog.info(TAG + " Have Bluetooth, init again");
                        audioController.setBluetoothSco(true);
                    }
                    skipInitialMediaState = false;
                    onCallConnected();
                    // Reconnect state is cleared only once a session has connected, and any
                    // pending reconnect task is removed so it cannot redial a live call.
                    needReconnectCall = false;
                    isReconnecting.set(false);
                    Runnable runnable = pendingReconnectRunnable;
                    if (runnable != null) {
                        mHandler.removeCallbacks(runnable);
                        pendingReconnectRunnable = null;
                    }
                    refreshInCallView();
                    break;
                }
            case TERMWAIT:
                callStatusCode = 707;
                AppLog.debug("SAV @handleSipEvent TERMINATING targetSessionId=" + targetSessionId + ", mOldSessionId="
                        + oldSessionId + ", isHangingUp=" + isHangingUp.get());
                // A TERMWAIT for the old session during a reconnect is ignored unless the user is
                // hanging up; in every other case it is handled exactly like TERMINATED.
                if (targetSessionId == oldSessionId && !isHangingUp.get()) {
                    break;
                }
                // falls through to TERMINATED
            case TERMINATED:
                {
                    callStatusCode = 708;
                    AppLog.debug("SAV @handleSipEvent TERMINATED targetSessionId=" + targetSessionId
                            + ", mOldSessionId=" + oldSessionId + ", isHangingUp=" + isHangingUp.get() + ", " + viewType.name()
                            + ", needReconnectCall=" + needReconnectCall + ", caller ? " + isCaller);
                    // A missing sipCode extra reads as 0.
                    short sipCode = intent.getShortExtra("sipCode", (short) 0);
                    String phrase;
                    if (TextUtils.isEmpty(args.getPhrase())) {
                        phrase = "";
                    } else {
                        phrase = args.getPhrase();
                    }
                    ViewType currentType = viewType;
                    ViewType type = ViewType.ViewTrying;
                    // Outside the trying view, the end of the old session during a reconnect is
                    // expected and is not treated as the end of the call.
                    if (currentType != type) {
                        if (targetSessionId == oldSessionId && !isHangingUp.get()) {
                            break;
                        }
                        // When a reconnect is needed, only the caller redials, with 3 retries
                        // after 100 ms; the callee just shows a message and waits to be called
                        // again.
                        if (needReconnectCall && args.getEventType() == NgnInviteEventTypes.TERMINATED) {
                            if (isCaller) {
                                reconnectRetries = 3;
                                mHandler.postDelayed(reconnectRunnable, 100L);
                            } else {
                                showToastWithGravity("Connection is unstable, connecting again...", 1, true);
                            }
                            return;
                        }
                        // The old session id is cleared once its termination has been seen, so a
                        // second event for it is not skipped by this check.
                        if (targetSessionId == oldSessionId) {
                            oldSessionId = 0L;
                            return;
                        }
                    } else {
                        // A call that ends while still in the trying view must close the screen,
                        // even for phrases that are skipped below.
                        needCloseCallNow = true;
                    }
                    stopReconnectWaitingTimer("SAV ---- TERMINATED with sipcode = " + (int) sipCode + ", phrase = " + phrase
                            + ", needCloseCallNow = " + needCloseCallNow);
                    // "discard" is the phrase this class passes when it ends the previous session
                    // itself in handleSipRegistrationChanged, so that ending never closes the
                    // screen.
                    if (phrase.equalsIgnoreCase("discard")) {
                        return;
                    }
                    // Transport errors and clean-up ends are ignored during a call so that a
                    // reconnect can take over; they close the call only from the trying view.
                    if ((phrase.startsWith("Transport error") || phrase.equalsIgnoreCase("Clean up")) && !needCloseCallNow) {
                        return;
                    }
                    // A 477 code while trying is retried after 4000 ms unless the user is hanging
                    // up; in any other view a 477 is ignored entirely.
                    if (sipCode == 477) {
                        if (viewType == type) {
                            if (isHangingUp.get()) {
                                getEngine().getSoundService().stopRingTone();
                                handleCallTerminated(sipCode, phrase);
                            } else {
                                callStatusCode = 704;
                                mHandler.postDelayed(retryCallRunnable, 4000L);
                            }
                        }
                    } else {
                        getEngine().getSoundService().stopRingTone();
                        handleCallTerminated(sipCode, phrase);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Depends on guidanceInfo and localUserId being set before it is called.
     */
    private boolean isUserVictim() {
        return guidanceInfo.isUserVictim(localUserId);
    }

    private void applyOptionState(ImageView view, CallOptionItem.State state) {
        if (state == CallOptionItem.State.Disabled) {
            view.setEnabled(false);
            // Disabled buttons are dimmed to half opacity, 128 of 255.
            view.setAlpha(128);
        } else if (state == CallOptionItem.State.Selected) {
            view.setSelected(true);
            view.setEnabled(true);
        } else {
            view.setSelected(false);
            view.setEnabled(true);
        }
    }

    /**
     * Both callbacks are created once and reused, so repeated calls do not add new listeners; no
     * lookup starts while location is disabled in the settings.
     */
    private void getMyLocation() {
        if (UserAccount.getInstance().isLocationDisabled()) {
            return;
        }
        if (pixLocationCallback == null) {
            pixLocationCallback = new AddressCallback() {
                @Override
                public void onNoLocation() {
                    LocationService.log("PIX onError");
                }

                @Override
                public void onAddressFound(double latitude, double longitude, String address, String city, String fullAdd) {
                    LocationService.log("PIX onResult " + latitude + ", " + longitude + ", " + fullAdd);
                    // A new LocationInfo is stored on each result, so the fields of the previous
                    // fix are never partly overwritten.
                    ScreenAV.setLastFoundLocation(ScreenAV.this, new LocationInfo());
                    ScreenAV.lastFoundLocationOf(ScreenAV.this).latitude = latitude;
                    ScreenAV.lastFoundLocationOf(ScreenAV.this).longitude = longitude;
                    ScreenAV.lastFoundLocationOf(ScreenAV.this).fullAdd = fullAdd;
                }
            };
        }
        if (gpsLocationCallback == null) {
            gpsLocationCallback = new AddressCallback() {
                @Override
                public void onNoLocation() {
                    LocationService.log("native GPS onError");
                }

                @Override
                public void onAddressFound(double latitude, double longitude, String address, String city, String fullAdd) {
                    LocationService.log("native GPS onResult " + latitude + ", " + longitude + ", " + fullAdd);
                    ScreenAV.setLastFoundLocation(ScreenAV.this, new LocationInfo());
                    ScreenAV.lastFoundLocationOf(ScreenAV.this).latitude = latitude;
                    ScreenAV.lastFoundLocationOf(ScreenAV.this).longitude = longitude;
                    ScreenAV.lastFoundLocationOf(ScreenAV.this).fullAdd = fullAdd;
                }
            };
        }
        startGettingLocation(this, pixLocationCallback, gpsLocationCallback);
    }

    static long oldSessionIdOf(ScreenAV av) {
        return av.oldSessionId;
    }

    static void setPendingOrientation(ScreenAV av, int orientation) {
        av.pendingOrientation = orientation;
    }



    private void checkRemoteGuidanceMenu() {
        Log.e("myconference-monlayout",
                "@checkRemoteGuidanceMenu isUserViewer() = " + isUserViewer() + " isUserVictim ? " + isUserVictim()
                + " isActiveRemoteGuidanceSession ? " + isActiveRemoteGuidanceSession());
        // Java && binds tighter than ||: the menu shows for non-viewers in an active guidance
        // session, or for a worker outside the screen-share and photo-editor layouts.
        if (isActiveRemoteGuidanceSession() && !isUserViewer() || isUserWorker() && !isScreenShareLayout() && !isPhotoEditorLayout()) {
            showRemoteGuidanceMenu();
        } else {
            hideRemoteGuidanceMenu();
        }
    }

    /**
     * Synchronized with handleSipEvent so that a re-registration cannot run in the middle of
     * handling an invite event.
     */
    private synchronized void handleSipRegistrationChanged(Intent intent) {
        NgnRegistrationEventTypes types = ((NgnRegistrationEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS)).getEventType();
        stopReconnectWaitingTimer("SAV handleSipRegistrationChanged type = " + types.name() + ", isCaller = " + isCaller);
        if (types == NgnRegistrationEventTypes.REGISTRATION_OK) {
            showDebugToast("I reconnected to SIP server!");
            // Sessions are reset before redialling; the previous session is then looked up by its
            // saved id and ended with the phrase "discard", which handleSipEvent ignores.
            AvCallSession.resetSessions();
            // Only the caller redials; the callee sends a NOTIFY asking the caller to call again.
            if (isCaller) {
                long previousSessionId = sipSession.getId();
                mHandler.postDelayed(reconnectRunnable, 100L);
                AvCallSession previousSession = AvCallSession.getSession(previousSessionId);
                if (previousSession != null) {
                    terminateSession(previousSession, "reason", "discard");
                } else {
                    AppLog.debug("Previous session is null pid = " + previousSessionId);
                }
            } else {
                stopReconnectWaitingTimer("handleSipRegistrationChanged => OK, but not caller, now send NOTIFY back to caller");
                SessionManager.getInstance().getSipService().createMessagingSession(sipSession.getRemotePartyUri()).send("NOTIFY recall", "application/cmd+xml");
            }
        } else if (types == NgnRegistrationEventTypes.REGISTRATION_NOK && NgnMediaType.isAudioVideoType(sipSession.getMediaType())) {
            // When registration is lost on a video call, both remote and local renderers are
            // unbound.
            bindRemoteOrLocalVideo(null, true);
            bindRemoteOrLocalVideo(null, false);
        }
    }

    private boolean isUserViewer() {
        return !isUserActiveExpert() && !isUserVictim();
    }

    /**
     * Experts show the flash state in the guidance menu and workers in the flash button; other
     * roles show nothing.
     */
    private void setUILocalFlash(boolean on) {
        int code;
        if (isUserActiveExpert()) {
            remoteGuidanceMenu.setLightSelected(on);
            code = 1;
        } else if (isUserWorker()) {
            flashButton.setSelected(on);
            code = 2;
        } else {
            code = 0;
        }
        Log.e("dc_camera", "SAV @setUILocalFlash > " + on + ", worker ? " + isUserVictim() + ", code = " + code);
    }

    static Activity activityOf(ScreenAV av) {
        return av.activity;
    }

    static RuntimePermissionHandler.PermissionCallback permissionCallbackOf(ScreenAV av) {
        return av.permissionListener;
    }

    static void setLastFoundLocation(ScreenAV av, LocationInfo location) {
        av.lastFoundLocation = location;
    }

    private void checkVisibilityStartControlButton() {
        boolean canControl;
        // Control can be started when allowed outside screen share, active guidance and photo
        // editing, or by the active expert; the user who started photo editing can always control
        // it.
        if (controlAllowed && (!isScreenShareLayout() && !isActiveRemoteGuidanceSession() && !isPhotoEditorLayout() || isUserActiveExpert()) || isPhotoEditorLayout() && photoEditorView.isStartedBy(localUserId)) {
            canControl = true;
        } else {
            canControl = false;
        }
        DebugLog.log(logger,
                "SAV @checkVisibilityStartControlButton isScreenShareLayout ? " + isScreenShareLayout()
                + " isActiveRemoteGuidanceSession() ? " + isActiveRemoteGuidanceSession() + " isPhotoEditorLayout() ? " + isPhotoEditorLayout()
                + " isUserStarted ? " + photoEditorView.isStartedBy(localUserId) + " canControl ? " + canControl + " isUserActiveExpert() ? " + isUserActiveExpert());
        if (canControl) {
            if (!isActiveRemoteGuidanceSession()) {
                startControlButton.setRotation(0.0F);
                startControlButton.setImageResource(2131231241);
            } else {
                // the same icon turned by 45 degrees acts as a close button
                startControlButton.setRotation(45.0F);
                startControlButton.setImageResource(2131230823);
            }
            startControlButton.setVisibility(View.VISIBLE);
        } else {
            startControlButton.setVisibility(View.GONE);
        }
    }

    /**
     * The recording service is told first, so its stored AR state matches what the screen is about
     * to show.
     */
    private void handleStartARAnotate(boolean fromRemote) {
        DebugLog.log(logger, "SAV @handleStartARAnotate ");
        Bundle bundle = new Bundle();
        bundle.putBoolean("ar_annotate", true);
        bundle.putBoolean("ar_started", true);
        bundle.putString("user_start_ar", getStartUserId());
        sendDrawMessage(RecordingHandlerService.ACTION_AR_ANNOTATE, bundle);
        arStarted = true;
        refreshLayout();
        // One canvas is created on first use and reset on every later start.
        if (canvasView == null) {
            canvasView = new CanvasView(activity);
        }
        canvasView.reset();
        canvasView.setScreenshareAnnotation(false);
        // The annotation belongs to the expert: the local user if this side is the active expert,
        // otherwise the remote contact.
        canvasView.setUserIdStarted((isUserActiveExpert() ? localContact : remoteContact).getUserId());
        // Zoom is reset to 1, so the stroke ratio below is worked out against an unscaled frame.
        scaleFactor = 1.0F;
        pinchScale = 1.0F;
        mainRenderer.setEglScale(1.0F);
        mainRenderer.setVideoViewTouchListener(videoTouchListener);
        mainRenderer.setDisplayMode(2);
        mainRenderer.initDrawTool(ChatUtils.randomId(), canvasView, strokeTouchListener, cameraPaused);
        mainRenderer.setActivityRotate(activityRotated);
        mainRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
            @Override
            public void onRotationChanged(boolean isActivityRotated, int sensorOrientation, boolean isFrontCamera, float pivotX, float pivotY) {
                // Rotation events arrive off the main thread, so the view work is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log(logger, "SAV @handleStartARAnotate phone view");
                        if (ScreenAV.this.isRemoteVideoEnabled() && ScreenAV.mainRendererOf(ScreenAV.this) != null) {
                            ScreenAV av = ScreenAV.this;
                            ScreenAV.updateDisplaySize(av, ScreenAV.mainRendererOf(av).getVideoSizeDisplay());
                            ScreenAV.photoEditorMenuOf(ScreenAV.this)
                                    .setSize((int) (ScreenAV.getColorPicker(ScreenAV.this).getStrokeWidth() * ScreenAV.this.frameScale));
                            // The ratio is taken only when unzoomed; for example a container 1080
                            // px wide showing a 540 px frame gives 2.0.
                            if (ScreenAV.scaleFactorOf(ScreenAV.this) == 1.0F) {
                                EglRenderer.SizeVideoDisplay videoSizeDisplay = ScreenAV.mainRendererOf(ScreenAV.this)
                                        .getVideoSizeDisplay();
                                float ratio = (float) ScreenAV.videoContainerOf(ScreenAV.this).getWidth() / videoSizeDisplay.getmWidth();
                                ScreenAV.getColorPicker(ScreenAV.this).setSizeRatio(ratio);
                            }
                            ScreenAV.getPenListener(ScreenAV.this).onStrokeWidthChanged(ScreenAV.getColorPicker(ScreenAV.this).getStrokeWidth());
                            ScreenAV.mainRendererOf(ScreenAV.this).applyRotation(ScreenAV.getCurrentOrientation(ScreenAV.this), isFrontCamera, pivotX, pivotY);
                            // The screen rotation is applied only when no frame rotation is in
                            // progress.
                            if (!ScreenAV.isFrameRotating(ScreenAV.this)) {
                                ScreenAV.applyRotation(av, ScreenAV.getCurrentOrientation(av));
                            }
                        }
                    }
                });
            }
        });
        // The glass overlay draws into a mirror canvas, so strokes made on the phone canvas are
        // copied to it.
        if (glassViewEnabled) {
            DebugLog.log(logger, "SAV @handleStartARAnotate glass view 0");
            glassOverlay.showCanvasForUser((isUserActiveExpert() ? localContact : remoteContact).getUserId());
            canvasView.setMirrorCanavs(glassOverlay.canvasView);
            canvasView.syncMirror();
            glassRenderer.setDisplayMode(2);
            glassRenderer.initDrawTool(ChatUtils.randomId(), glassOverlay.canvasView, null, cameraPaused);
            glassRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
                @Override
                public void onRotationChanged(boolean isActivityRotated, int sensorOrientation, boolean isFrontCamera, float pivotX, float pivotY) {
                    ScreenAV.activityOf(ScreenAV.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.log(logger, "SAV @handleStartARAnotate glass view");
                            if (ScreenAV.this.isRemoteVideoEnabled() && ScreenAV.glassRendererOf(ScreenAV.this) != null) {
                                DebugLog.log(logger, "SAV @handleStartARAnotate glass view1");
                                ScreenAV.glassRendererOf(ScreenAV.this).applyRotation(ScreenAV.getCurrentOrientation(ScreenAV.this), isFrontCamera, pivotX, pivotY);
                            }
                        }
                    });
                }
            });
        }
        photoEditorMenu.setOnClickListener(photoEditorMenuClickListener);
        photoEditorMenu.setExpertMode(isUserActiveExpert());
        colorPicker.reset();
        photoEditorMenu.setColorAndSize(colorPicker.getSelectedColor(), (int) colorPicker.getStrokeWidth());
        photoEditorMenu.setSelectColorListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks whether the dialog is already added, so a second tap cannot show it
                // twice.
                if (!ScreenAV.getColorPicker(ScreenAV.this).isAdded()) {
                    ScreenAV.getColorPicker(ScreenAV.this).show(ScreenAV.this.getSupportFragmentManager(), ColorPickerDialog.TAG);
                }
            }
        });
        colorPicker.setPaintListener(penListener);
        photoEditorController.setListener(textListener);
        photoEditorController.reset();
        ((View) arToolButton.getParent()).setVisibility(View.VISIBLE);
        if (ConferenceConfiguration.projectFlag) {
            arToolButton.setImageResource(2131231178);
        }
        // The guidance menu and the annotation container are hidden so that the photo editor menu
        // is the only drawing menu on screen.
        if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
            dismissRemoteGuidanceMenu();
        }
        if (annotationContainer.getVisibility() == View.VISIBLE) {
            hideAnnotationContainer();
        }
        if (photoEditorMenu.getVisibility() != View.VISIBLE) {
            showPhotoEditorMenu();
        }
        updateControlsLayout();
        // A recording in progress is told to record the AR session as well.
        if (isRecordingActive()) {
            sendToRecordingService(RecordingHandlerService.ACTION_RECORD_AR, null);
        }
    }

	// Controls
	private TextView durationText;
	private TextView unseenMessageText;
	private CallVideoRemoteGuidanceBinding videoBinding;
	private BottomSheetMenuBinding bottomSheetBinding;
	// Renderers keyed by stream; their ids are offered as camera targets
	private Map remoteStreams;
	private boolean isHeld;
	private ImageView focusButton;
	private ImageView showLocalPreviewButton;
	private ImageView deleteLocalRendererButton;
	private float lastTouchX;
	private boolean isMuted;
	private float lastTouchY;
	private boolean arAnnotationStarted;
	private AvCallSession.CallLogWriter callLogWriter;
	private boolean isSpeakerOn;
	private float eglScale;
	private boolean localVideoHidden;
	private View titleView;
	private boolean showLocalPreviewEnabled;
	private View audioView;
	// Video containers
	private View videoView;
	private boolean loggingEnabled;
	private View callControlView;
	private String currentTargetId;
	private ViewType currentViewType = ViewType.ViewNone;
	// 1 = portrait, 2 = landscape
	private int screenOrientation = 1;
	private boolean firstLaunch = true;
	private Boolean arSupported = null;
	private boolean menuExpanded = false;
    /**
     * A value of -1 means no zoom level has been recorded yet.
     */
    private int zoomLevel = -1;
	private float maxZoomLevel = 3.0F;
	private boolean rendererReleased = false;
	private int lastZoomValue = -1;
	private int videoQuality = 100;
	boolean serviceStarted = false;

	private void loadInCallAudioView() {
		callControlView = (audioView = rootView = (audioBinding = CallAudioBinding.inflate(getLayoutInflater())).getRoot())
				.findViewById(com.pelnerio.facepro.R.id.incall_audio_control);
		durationText = (TextView) audioView.findViewById(com.pelnerio.facepro.R.id.incall_duration);
		unseenMessageText = (TextView) audioView.findViewById(com.pelnerio.facepro.R.id.incall_tv_unseen_message);
		((TextView) audioView.findViewById(com.pelnerio.facepro.R.id.contact_item_displayname)).setText(remoteContact.getDisplayName());
		ImageView avatarView = (ImageView) audioView.findViewById(com.pelnerio.facepro.R.id.contact_item_avatar);
		UiHelper.setAvatarImage(this, remoteContact, avatarView, 128, 128);
		(bottomSheetBehavior = BottomSheetBehavior.from((bottomSheetBinding = audioBinding.bottomSheetLayout).bottomSheet)).setState(5);
		initCallControls();
		setCurrentView(audioView, ViewType.ViewInCall);
		audioOutputBinding = audioBinding.sheetSpeakerSetting;
		initControls();
	}

	private void setUiLocalFocusMode(boolean focused) {
		int code;
		// The expert's guidance menu takes priority over the plain video call focus button; code
		// 1, 2 or 0 in the log tells which path ran, 0 meaning no UI changed.
		if (isActiveExpert()) {
			remoteGuidanceMenu.setFocusSelected(focused);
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
		logDebug("@loadInCallVideoView... isDeviceNoCamera ? " + sipSession.isDeviceNoCamera());
		// A LinkedHashMap keeps streams in arrival order, which fixes their order in the target
		// dialog.
		remoteStreams = new LinkedHashMap<>();
		LayoutInflater inflater = LayoutInflater.from(this);
		boolean landscape = false;
		(videoBinding = (CallVideoRemoteGuidanceBinding) DataBindingUtil.inflate(inflater, com.pelnerio.facepro.R.layout.call_video_remote_guidance,
				null, false)).setBottomOffset(-30);
		// The AR scene code reaches this binding under its own names.
		arFragment = sceneBinding = (InCallBaseBinding) videoBinding;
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
		// ARCore's answer decides whether AR can start in this call; where it can't, the user is told why.
		arSupported = UiHelper.checkArCore(this, false, true);
		(bottomSheetBehavior = BottomSheetBehavior.from((bottomSheetBinding = videoBinding.bottomSheetLayout).bottomSheet)).setState(5);
		View discoveryView = LayoutInflater.from(this)
				.inflate(com.pelnerio.facepro.R.layout.sceneform_plane_discovery_layout, null);
		planeDiscoveryController = new PlaneDiscoveryController(discoveryView);
		((ViewGroup) (videoView = pipView = videoBinding.videoContainer)).addView(discoveryView, new RelativeLayout.LayoutParams(-1, -1));
		planeDiscoveryController.hide();
		callControlView = videoView.findViewById(com.pelnerio.facepro.R.id.incall_video_control);
		durationText = (TextView) videoView.findViewById(com.pelnerio.facepro.R.id.incall_duration);
		unseenMessageText = (TextView) videoView.findViewById(com.pelnerio.facepro.R.id.incall_tv_unseen_message);
		hintImage = videoBinding.ivArCore;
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
		incallContentGroup = videoBinding.getRoot();
		initCallControls(videoView);
		audioOutputBinding = videoBinding.sheetSpeakerSetting;
		initControls();
		EglBase base = sipSession.getEglBase();
		VideoViewRenderer renderer = localRenderer = (VideoViewRenderer) videoView.findViewById(com.pelnerio.facepro.R.id.local_renderer);
		// Without an EGL base the renderers are not initialised and will not draw video.
		if (base != null) {
			renderer.initRenderer(base.getEglBaseContext(), null);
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
		(mainRenderer = remoteRenderer = (VideoViewRenderer) videoView.findViewById(com.pelnerio.facepro.R.id.remote_renderer))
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
			remoteRenderer.initRenderer(base.getEglBaseContext(), null);
		}
		remoteRenderer.setEnableHardwareScaler(false);
		remoteRenderer.setVideoViewTouchListener(remoteTouchListener);
		videoView.invalidate();
		setCurrentView(videoBinding.getRoot(), ViewType.ViewInCall);
		updateRendererLayout();
		refreshCallUi();
		// An orientation change that arrived before the video view existed is applied now that the
		// view is built.
		if (pendingOrientation != -1 && videoView != null) {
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

	static void setLastRotation(ScreenAV av, int rotation) {
		av.lastRotation = rotation;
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
		if (isWorker() && !isHqPhotoCapturing() && !sipSession.isArSessionActive()) {
			notifyArStart(message);
		}
		prepareAnnotationTools();
		photoEditorMenu.setOnDrawToolChangedListener(toolMenuListener);
		photoEditorMenu.setOnClickListener(photoEditorMenuClickListener);
		photoEditorMenu.setWorkerMode(isWorker());
		colorPicker.reset();
		photoEditorMenu.setColorAndSize(colorPicker.getSelectedColor(), (int) colorPicker.getStrokeWidth());
		photoEditorMenu.setSelectColorListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Guards against showing the same color picker dialog twice when tapped
				// repeatedly.
				if (!ScreenAV.getColorPicker(ScreenAV.this).isAdded()) {
					ScreenAV.getColorPicker(ScreenAV.this).show(ScreenAV.this.getSupportFragmentManager(), ColorPickerDialog.TAG);
				}
			}
		});
		colorPicker.setPaintListener(penListener);
		colorPicker.setSizeVisible(false);
		photoEditorController.setListener(textListener);
		photoEditorController.reset();
		remoteRenderer.setVisilityARState(true);
		remoteRenderer.setDisplayMode(2);
		int color = colorPicker.getSelectedColor();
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
		canvasView.setUserIdStarted((isActiveExpert() ? localContact : remoteContact).getUserId());
		// Zoom and EGL scale are reset to 1 so new annotation strokes line up with the unscaled
		// frame.
		zoomScale = 1.0F;
		eglScale = 1.0F;
		remoteRenderer.setEglScale(1.0F);
		// The canvas must be reset and tagged above before it is attached to the AR session.
		remoteRenderer.initDrawTool(ChatUtils.randomId(), canvasView, arTouchListener, loggingEnabled);
		remoteRenderer.setActivityRotate(activityRotated);
		remoteRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
			@Override
			public void onRotationChanged(boolean rotated, int rotation, boolean mirrored, float scaleX, float scaleY) {
				// The rotation callback may arrive off the UI thread, so the view update is posted
				// to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DebugLog.write(logger, "SAV @handleStartARAnotate phone view #1");
						// By the time the posted task runs, annotation may have ended or the
						// renderer gone, so both are checked again.
						if (ScreenAV.this.isArAnnotating() && ScreenAV.getRemoteRendererOf(ScreenAV.this) != null) {
							ScreenAV.getRemoteRendererOf(ScreenAV.this)
									.applyRotation(ScreenAV.isFixedOrientation(ScreenAV.this) ? 0 : ScreenAV.getCurrentOrientation(ScreenAV.this), mirrored, scaleX, scaleY);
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
		if (ConferenceConfiguration.projectFlag) {
			annotateButton.setImageResource(2131231178);
		}
		// The guidance menu and tools panel are hidden so the photo editor menu is the only tool
		// strip visible during annotation.
		if (remoteGuidanceMenu.getVisibility() == 0) {
			hideRemoteGuidanceMenu();
		}
		if (annotationContainer.getVisibility() == 0) {
			hideAnnotationContainer();
		}
		if (photoEditorMenu.getVisibility() != 0) {
			showPhotoEditorMenu();
		}
		updateAnnotateButtons();
		refreshCallUi();
	}
    private boolean zoomActive;
    private Drawable cachedDrawable;
    private boolean arSessionStarted;
    private boolean guidanceActive;
    private boolean isPhotoEditorMenuShown;
    private String remoteParty;

    private AtomicBoolean leavingRequested = new AtomicBoolean(false);

    private Boolean pendingAudioState = null;
    private Boolean pendingVideoState = null;

    private boolean dragActive = false;

    private boolean freezeActive = false;

    private void loadInCallView() {
        log("@loadInCallView current view-type = " + viewType.name());

        Bundle bundle = new Bundle();
        bundle.putString("conferenceType", "p2p");
        bundle.putString("remoteUserId", remoteContact.getSipId());
        bundle.putBoolean("videoCall", isVideoCall);
        bundle.putLong("sessionId", sipSession.getSessionId());
        ConferenceHelperService.startConference(this, bundle);

        // The conference service is started before the early return below, so it runs on every
        // call, including a repeat call while already in-call.
        if (isLeavingCall()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }

        // When already in-call, only the layout is refreshed. The one-time setup below (gesture
        // detector, views, callbacks, popup, USB camera) is not repeated.
        if (viewType == ViewType.ViewInCall) {
            updateConferenceLayout();
            return;
        }

        currentOrientation = -1;

        // System auto-rotate setting, where 1 means on. With it on, currentOrientation becomes 0 and
        // isActivityRotated is true. With it off, currentOrientation stays -1, and
        // handleStartControl later passes it to updateOrientation.
        boolean isScreenRotationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

        if (isScreenRotationEnabled) {
            isActivityRotated = true;
            currentOrientation = 0;
        }

        displayMode = getResources().getConfiguration().orientation;

        sipSession.attachSessionToFactory();
        initMcuController();
        initScaleDetector();

        // The double tap and the single tap act only when a target id is set. Each then
        // branches on whether accessIsLocalStreamTag accepts that tag.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (TextUtils.isEmpty(getTargetId(ScreenAV.this))) {
                    return false;
                }

                if (accessIsLocalStreamTag(ScreenAV.this, getTargetId(ScreenAV.this))) {
                    // Double tap toggles between exactly two zoom levels. Any level that is not
                    // exactly the minimum (an exact float compare) jumps back to the minimum. For
                    // example, 1.0 goes to 3.0, and both 3.0 and 1.7 go to 1.0. The new factor is
                    // then pushed to both the zoom state and the AR renderer's EGL scale.
                    if (getScaleFactor(ScreenAV.this) == getMinZoom(ScreenAV.this)) {
                        setScaleFactor(ScreenAV.this, getMaxZoom(ScreenAV.this));
                    } else {
                        setScaleFactor(ScreenAV.this, getMinZoom(ScreenAV.this));
                    }
                    setZoomLevel(ScreenAV.this, getScaleFactor(ScreenAV.this));
                    getArRenderer(ScreenAV.this).setEglScale(getScaleFactor(ScreenAV.this));
                } else {
                    if (matchesViewState(ScreenAV.this, getTargetId(ScreenAV.this)) && !ScreenAV.this.isScreenShareLayout() && !canStartArCore(ScreenAV.this)) {
                        getPhotoButton(ScreenAV.this).callOnClick();
                    }
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {

                // Any single tap first hides an open bottom sheet, even when nothing else happens
                // afterwards.
                if (getBottomSheetBehavior(ScreenAV.this) != null && getBottomSheetBehavior(ScreenAV.this).getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    getBottomSheetBehavior(ScreenAV.this).setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                if (TextUtils.isEmpty(getTargetId(ScreenAV.this))) {
                    return false;
                }

                if (accessIsLocalStreamTag(ScreenAV.this, getTargetId(ScreenAV.this))) {
                    if (isGuidanceActive(ScreenAV.this) && (isVideoActive(ScreenAV.this) && getBadgeView(ScreenAV.this).isSelected() && getTopContainer(ScreenAV.this).getVisibility() == View.VISIBLE || isInCallLayout(ScreenAV.this) && ScreenAV.this.remoteGuidanceMenu.isDrawingEnabled() && ScreenAV.this.remoteGuidanceMenu.getVisibility() == View.VISIBLE)) {
                        forwardTouchMove(ScreenAV.this, e);
                    } else {
                        if (getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted() && getMainMenu(ScreenAV.this).findViewById(R.id.viewFloating).getVisibility() != View.VISIBLE) {
                            // While ARCore has started but has not yet found a surface, the tap is
                            // consumed with a toast and no drawing starts.
                            if (!getRemoteGuidanceInfo(ScreenAV.this).isARCoreReady2Draw()) {
                                ScreenAV.this.showToast("ARcore is searching the surface!", 0);
                                return false;
                            } else {
                                if (!isVideoActive(ScreenAV.this)) {
                                    if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.SolidArrow) {
                                        forwardTouchStart(ScreenAV.this, e);
                                    } else if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.InsertText) {
                                        // The tap position is kept so the inserted text can be
                                        // placed where the user tapped. The text input is then
                                        // reset to empty and given the currently selected color.
                                        setTouchX(ScreenAV.this, e.getX());
                                        setTouchY(ScreenAV.this, e.getY());
                                        getAddTextPopup(ScreenAV.this).showAtView(getVideoContainer(ScreenAV.this));
                                        getAddTextPopup(ScreenAV.this).setInputTextColor(getColorPicker(ScreenAV.this).getSelectedColor());
                                        getAddTextPopup(ScreenAV.this).setInputText("");
                                    }
                                }
                            }
                        } else if (isGuidanceActive(ScreenAV.this) && (isInCallLayout(ScreenAV.this)) && ScreenAV.this.remoteGuidanceMenu.isPtzMenuVisible()) {
                            ScreenAV.this.remoteGuidanceMenu.toggleZoomVisibility();
                        } else if (isGuidanceActive(ScreenAV.this) && isVideoActive(ScreenAV.this) && getHintImage(ScreenAV.this).isSelected()) {
                            getHintImage(ScreenAV.this).performClick();
                        } else if (getVideoContainer(ScreenAV.this).getVisibility() == View.VISIBLE) {
                            hideHintView(ScreenAV.this);
                        } else {
                            refreshLayoutState(ScreenAV.this);
                        }
                    }
                } else {
                    if (matchesViewState(ScreenAV.this, getTargetId(ScreenAV.this)) && !ScreenAV.this.isScreenShareLayout() && !canStartArCore(ScreenAV.this)) {
                        if (!isSingleVideoMode(ScreenAV.this)) {
                            // In multi-video mode the remote renderer is unbound first. Then the
                            // local AR renderer is unbound, and the layout is rebuilt with the
                            // visibility flag flipped.
                            String conferenceIdForRenderer = getRemoteRendererOf(ScreenAV.this).getTag().toString();
                            updateRenderer(ScreenAV.this, null, conferenceIdForRenderer);
                        }

                        String localConferenceId = getArRenderer(ScreenAV.this).getTag().toString();
                        updateRenderer(ScreenAV.this, null, localConferenceId);

                        setVisibleFlag(ScreenAV.this, !isRenderersSwapped(ScreenAV.this));
                        refreshVideoLayout(ScreenAV.this);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

        });

        if (isVideoCall) {
            initViews();

            // Rotation state is reset to 0 before the video view loads, so a rotation left over
            // from an earlier call is not applied to the new renderers.
            CameraEnumerationAndroid.extraRotation = 0;
            SurfaceViewRenderer.setRemoteRotation(0);

            loadInCallVideoView();
            updateConferenceLayout();
        } else {
            loadInCallAudioView();

            // A call manager is created for audio-only calls, and only on device models not known
            // to NorleVan.
            if (!NorleVan.isKnownDeviceModel()) {
                callManager = new CallProximitySensor();
                callManager.register();
            }
        }

        // A headset already plugged in when the call view loads produces no plug event, so the
        // plugged state is applied here once.
        if (audioController.isHeadphonePlugged()) {
            audioController.onHeadphonePlugged(true);
            AppLog.i(TAG + " load in call");
        }

        refreshCameraSettings();

        updateUnreadBadge();
        mHandler.post(clockUpdater);

        popupWindow = new PopupWindow(this);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View secondaryView = inflater.inflate(com.pelnerio.facepro.R.layout.conference_notifier_message_view, null);

        popupWindow.setContentView(secondaryView);

        // Session callbacks are registered only after the views and renderers above exist, so
        // events arriving from now on have their targets.
        sipSession.registerPeerConnectionCallback(peerCallback);
        sipSession.setOnCameraEventListener(cameraEventListener);
        sipSession.registerUserStreamListener(remoteTrackListener);
        sipSession.registerDataChannelListener(sessionListener);

        if (isVideoCall) {
            registerUsbCamera();

            // The RTSP login is deferred until here, when a camera open was requested earlier, so
            // it runs after the USB camera registration.
            if (pendingCameraOpen) {
                loginRTSP();
            }
        }

        // Runs last, after all listeners and views are in place, so queued control commands are
        // applied to a fully built screen.
        conferenceController.processPendingCommands();
    }

    /**
     * Applies a remote flash state to the control manager and the guidance menu.
     */
    private void setUIRemoteFlash(boolean enable) {
        conferenceController.setFlashlightOn(enable);
        remoteGuidanceMenu.setLightSelected(enable);
        Log.e("dc_camera", "SAV @setUIRemoteFlash > " + enable);
    }

    /**
     * Applies a remote focus-mode state to the control manager and the guidance menu.
     *
     * @param focusEnabled focusMode enable status
     */
    private void setUIRemoteFocusMode(boolean focusEnabled) {
        conferenceController.setFocusModeOn(focusEnabled);
        remoteGuidanceMenu.setFocusSelected(focusEnabled);
        Log.e("dc_camera", "SAV @setUIRemoteFocusMode > " + focusEnabled);
    }

    /**
     * Shows the call-end message for the given SIP response code and, after a delay
     * that depends on the code, hands over to the screen-share handling.
     */
    private void closeConferenceScreen(int code, String reason) {
        AppLog.write("SAV @closeConferenceScreen: code=" + code + ", phrase=" + reason);

        // These defaults apply when a case does not override them. 902 and 903 keep the 1500 ms
        // delay. Unknown codes show the generic text followed by the code, for example "… (408)".
        // For 484 the reason phrase is appended instead.
        int toastResId = com.pelnerio.facepro.R.string.call_terminating;
        int delayMs = 1500;
        String reasonSuffix = "";

        switch (code) {
            case 200:
                toastResId = com.pelnerio.facepro.R.string.string_call_terminated;
                delayMs = 1500;
                break;
            case 404:
                toastResId = com.pelnerio.facepro.R.string.string_not_available;
                delayMs = 3000;
                break;
            case 478:
                toastResId = com.pelnerio.facepro.R.string.string_p2p_incompatible_version;
                delayMs = 3000;
                break;
            case 484:
                toastResId = com.pelnerio.facepro.R.string.string_call_terminated;
                reasonSuffix = " (" + reason + ")";
                delayMs = 3000;
                break;
            case 486:
                toastResId = com.pelnerio.facepro.R.string.string_user_busy;
                delayMs = 3000;
                break;
            case 603:
                toastResId = com.pelnerio.facepro.R.string.string_remote_hang_up;
                delayMs = 3000;
                break;
            case 902:
                toastResId = com.pelnerio.facepro.R.string.call_terminating;
                break;
            case 903:
                toastResId = com.pelnerio.facepro.R.string.string_call_terminated;
                break;
            default:
                toastResId = com.pelnerio.facepro.R.string.call_terminating;
                reasonSuffix = " (" + code + ")";
                break;
        }

        // The pending hang-up timer from countTimeForHangup is cancelled, so it cannot fire after
        // the call has already ended.
        if (hideControlsTask != null) {
            mHandler.removeCallbacks(hideControlsTask);
            hideControlsTask = null;
        }

        mHandler.removeCallbacks(keepCallingTask);
        showCallEnded(getString(toastResId) + reasonSuffix);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed hand-over is skipped if the activity has finished during the 1.5 to
                // 3 second delay.
                if (!NotificationEngine.isActivityFinished(ScreenAV.this)) {
                    forwardScreenShare(ScreenAV.this, false);
                }
            }
        }, delayMs);
    }

    static GestureDetector getGestureDetector(ScreenAV screenAV) {
        return screenAV.gestureDetector;
    }

    static void setZoomActive(ScreenAV screenAV, boolean active) {
        screenAV.zoomActive = active;
    }

    static void handleCallEvent(ScreenAV screenAV, String metadata, String callId, ThumbnailInfo event) {
        screenAV.sendFileMessage(metadata, callId, event);
    }

    private void handleStartControl(String conferenceId) {
        controlStarted = true;
        // The second flag is true whenever the controlled stream is not the local user's own
        // stream, or guidance is disabled. It is false only for a local stream with guidance
        // enabled.
        audioController.setRemoteGuidance(true, !localUserId.equals(conferenceId) || !guidanceEnabled);
        updateRecordMenu();
        syncCameraState();

        cameraIcon.setVisibility(View.GONE);
        smallViewCameraIcon.setVisibility(View.GONE);

        // Status is sent only for the parties whose renderers are currently active.
        if (remoteStreams.containsKey(findLocalStreamKey())) {
            sendGuidanceStatus();
        }
        if (remoteStreams.containsKey(findTrackedContactKey())) {
            sendCameraStatus();
        }

        updateLandscapeLayout(displayMode);

        // The small remote video is unbound and hidden, unless small-video hiding is already on.
        if (!hideSmallVideo) {
            remoteRenderer.setVisibility(View.GONE);
            remoteRenderer.resetForNewStream();

            if (remoteRenderer.getTag() != null) {
                bindRenderer(null, remoteRenderer.getTag().toString());
            }

            setRemoteViewsVisibility(View.GONE);
        }

        // If the local renderer was showing another stream, that stream is unbound first. The
        // renderer is then rebound to the stream under control. A stream that is already bound is
        // rebound only when it is the local user's own.
        String existing = "";
        if (localRenderer.getTag() != null) {
            existing = localRenderer.getTag().toString();
            if (!conferenceId.equals(existing)) {
                localRenderer.resetForNewStream();
                bindRenderer(null, existing);
            }
        }

        // Bind local video
        if (!conferenceId.equals(existing) || conferenceId.equals(localUserId)) {
            bindRenderer(localRenderer, conferenceId);
        }

        refreshMainControls();

        if (freezeActive) {
            applyFreezeState(false, true, conferenceId);
        }

        CameraBundle cameraInfo = cameraInfoMap.get(guidanceInfo.getmStreamId());
        if (cameraInfo != null) {
            if (!isExpertEditing() && !isExpertInAR()) {
                // The menus receive the negation of supportExposureAuto.
                ptzMenu.setExposureAuto(!cameraInfo.supportExposureAuto);
                // Pan and tilt share one capability flag, and set-position and go-to-position
                // share another.
                ptzMenu.setFeatureSupport(cameraInfo.supportZoom, cameraInfo.supportExposure, cameraInfo.supportAntibanding, cameraInfo.supportPan || cameraInfo.supportTilt, cameraInfo.supportSetPosition || cameraInfo.supportGoToPosition);
                ptzMenu.setSelectedAntibanding(cameraInfo.currentAntibanding);
            } else {
                remoteGuidanceMenu.setExposureAuto(!cameraInfo.supportExposureAuto);
                remoteGuidanceMenu.setPtzFlags(cameraInfo.supportZoom, cameraInfo.supportExposure, cameraInfo.supportAntibanding, cameraInfo.supportPan || cameraInfo.supportTilt, cameraInfo.supportSetPosition || cameraInfo.supportGoToPosition);
                remoteGuidanceMenu.setSelectedAntibanding(cameraInfo.currentAntibanding);
                remoteGuidanceMenu.setOptionsMenuVisible(cameraInfo.isLaserSupport);
            }
        }

        if (audioController.isExternalCamera() && audioController.isRtspCamera()) {
            // The PTZ menu is shown only when the connected RTSP camera is the one at rtspURL.
            // Otherwise it is hidden.
            if (DiscoveryDefaults.DEFAULT_CONFIG.isConnected() && rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri())) {
                if (!isExpertEditing() && !isExpertInAR()) {
                    if (isRecallReceived() && ptzMenu != null) {
                        // For RTSP cameras, zoom and focus come from the discovered PTZ support.
                        // Exposure and antibanding are always reported as unsupported, and
                        // pan/tilt as supported.
                        ptzMenu.setFeatureSupport(DiscoveryDefaults.DEFAULT_CONFIG.isPanTiltSupported(), false, false, true, DiscoveryDefaults.DEFAULT_CONFIG.isZoomSupported());
                    }
                } else {
                    remoteGuidanceMenu.setPtzFlags(DiscoveryDefaults.DEFAULT_CONFIG.isPanTiltSupported(), false, false, true, DiscoveryDefaults.DEFAULT_CONFIG.isZoomSupported());
                }
            } else {
                ptzMenu.setVisibility(View.GONE);
            }
        }

        if (isRecallReceived()) {
            DebugLog.log(sipSession.getLogger(), "@handleStartControl " +
                    audioController.isExternalCamera() + " - " +
                    audioController.getExternalCameraType() + " - " +
                    DiscoveryDefaults.DEFAULT_CONFIG.isConnected() + " - " +
                    DiscoveryDefaults.DEFAULT_CONFIG.getStreamUri());

            conferenceController.sendCameraCapability(remoteContact.getUserId(), getCameraCapabilityBundle(
                            this,
                            sipSession,
                            audioController,
                            usbCameraHelper,
                            this.ipCameraController
                    )
            );

            if (audioController.isExternalCamera()) {

                if (audioController.isIpCamera()) {
                    ipCameraController.startPreview(CameraUtils.VideoGraphicSize.HD.width, CameraUtils.VideoGraphicSize.HD.height, false);

                } else if (!audioController.isRtspCamera()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The USB preview is raised to HD only when its current width is below
                            // the HD width. A preview that is already HD or larger is left as it
                            // is.
                            if (getUsbCameraHelper(ScreenAV.this).M() < CameraUtils.VideoGraphicSize.HD.width) {
                                setExternalCameraRetryCount(ScreenAV.this, 0);
                                getUsbCameraHelper(ScreenAV.this).D0(CameraUtils.VideoGraphicSize.HD.width, CameraUtils.VideoGraphicSize.HD.height, false);
                            }
                        }
                    });
                }
            } else {
                sipSession.adjustPreviewSizeByName("increase-remote-guidance", false);
            }
        }

        // The stored orientation state is applied only when auto-rotate was off when the call view
        // loaded.
        if (!isActivityRotated) {
            updateOrientation(currentOrientation);
        }

        if (isLeavingCall()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }
    }

    /**
     * Shows the reconnecting view; video calls keep the in-call view instead.
     */
    private void loadReconnectingView() {
        if (isVideoCall) {
            loadVideoReconnectingView();
            return;
        }

        // isTransitioning is set before the view-type check and is not cleared in this method.
        // Once set, later calls return immediately, even when this call made no change.
        if (isTransitioning) {
            return;
        }

        isTransitioning = true;

        log(">>>>>>>>>>>>>>>> @loadReconnectingView, currrent view = " + viewType.name());

        if (viewType == ViewType.ViewReconnecting) {
            return;
        }

        reconnectingView = inflater.inflate(com.pelnerio.facepro.R.layout.call_reconnecting, null);

        reconnectingView.findViewById(com.pelnerio.facepro.R.id.hangup_call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This guard ignores a second hang-up after one has already been requested. The
                // button is also made unclickable before the hang-up starts.
                if (getHangupRequested(ScreenAV.this).get()) {
                    return;
                }

                view.setClickable(false);

                hangUpCallFromView(ScreenAV.this);
                forwardScreenShare(ScreenAV.this, true);

                // Release the session when no network is available
                if (!NetworkUtils.checkNetworkAvailable(getHostActivity(ScreenAV.this), false)) {
                    AvCallSession.releaseSession(getSipSession(ScreenAV.this));
                }
            }

        });

        final TextView hintTextView = reconnectingView.findViewById(com.pelnerio.facepro.R.id.tv);
        hintTextView.setText(com.pelnerio.facepro.R.string.call_reconnecting_myself_broken);

        setCurrentView(reconnectingView, ViewType.ViewReconnecting);
    }

    static NgnContact getRemoteContact(ScreenAV screenAV) {
        return screenAV.remoteContact;
    }

    static void setCameraBusy(ScreenAV screenAV, boolean value) {
        screenAV.cameraBusy = value;
    }


    static void handleTextMessage(ScreenAV screenAV, String first, String second) {
        screenAV.sendTextMessage(first, second);
    }

    /**
     * Schedules a hang-up check that runs after two minutes.
     */
    private void countTimeForHangup() {
        // The task is stored in hideControlsTask so closeConferenceScreen can cancel it. After
        // 120000 ms (2 minutes), the call is hung up only if busy is still true at that moment.
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                AppLog.write("@countTimeForHangup timer run now, ok ? " + ScreenAV.this.busy.get());
                if (ScreenAV.this.busy.get()) {
                    hangUpCallFromView(ScreenAV.this);
                }
            }
        };
        AppLog.write("@countTimeForHangup schedule now!");
        mHandler.postDelayed(hideControlsTask, 120000L);
    }

    private void openPhotoEditor(String freezeId, String localPath, String remotePath, String sender, String size,
            boolean liveboard, PhotoEditorView.TypeDisplay display) {
        // An empty or null size is sent as "0,0".
        String sizeValue = TextUtils.isEmpty(size) ? "0,0" : size;
        Bundle bundle = new Bundle();
        bundle.putString("size", sizeValue);
        bundle.putString("sender", sender);
        bundle.putString("type", String.valueOf(display.getType()));
        bundle.putString("freezeid", freezeId);
        bundle.putBoolean("liveboard", liveboard);
        bundle.putInt("orientation", AppContext.getDisplayRotation(activity));
        bundle.putString("local_path", localPath);
        bundle.putString("remote_path", remotePath);
        // The same bundle is sent as command 15 and then command 0, in that order.
        photoEditorView.handleMessage(15, bundle);
        photoEditorView.handleMessage(0, bundle);
    }

    private void loadVideoReconnectingView() {
        // This shares the isTransitioning flag with loadReconnectingView, and it is likewise set
        // before the view-type check. Nothing happens unless the in-call view is showing. In that
        // case the local renderer is rebound and the remote binding is cleared.
        if (isTransitioning) {
            return;
        }

        isTransitioning = true;
        log("@loadReconnectingView2 current view type = " + viewType.name());

        if (viewType != ViewType.ViewInCall) {
            return;
        }

        bindRemoteOrLocalVideo(localRenderer, true);
        bindRemoteOrLocalVideo(null, false);

        if (!hideSmallVideo) {
            remoteRenderer.setVisibility(View.GONE);
        }
    }

    private void setUIRemoteZoom(int levelID) {
        // The zoom level held before this update is recorded in the camera bundle of the guided
        // stream, and only then is the new level set.
        CameraBundle cameraBundle = cameraInfoMap.get(guidanceInfo.getmStreamId());
        if (cameraBundle != null) {
            cameraBundle.zoomCurrent = conferenceController.getZoomLevel();
        }
        conferenceController.setZoomLevel(levelID);
        remoteGuidanceMenu.setUnusedIndex(levelID);
        Log.e("dc_camera", "SAV @setUIRemoteZoom > " + levelID);
    }

    static AtomicBoolean getHangupRequested(ScreenAV screenAV) {
        return screenAV.hangupRequested;
    }

    static RemoteGuidanceInformation getRemoteGuidanceInfo(ScreenAV screenAV) {
        return screenAV.guidanceInfo;
    }

    static void setUiMenu(ScreenAV screenAV, ConferenceView overlay) {
        screenAV.glassOverlay = overlay;
    }

    static void applyRemoteConfig(ScreenAV screenAV, JsonMessage message) {
        screenAV.startARAnnotate(message);
    }

    static void setRecordingState(ScreenAV screenAV, boolean active) {
        screenAV.setSpeakerphone(active);
    }

    /**
     * Performs an ARCore hit test at the given screen coordinates to locate the best matching surface point.
     *
     * @param x The horizontal screen x-coordinate of the press event.
     * @param y The vertical screen y-coordinate of the press event.
     * @return The best matching {@link HitResult}, or {@code null} if the camera is not tracking or no hit is detected.
     */
    private HitResult hitTestAtPoint(float x, float y) {
        // Returns null whenever the AR camera is not tracking, because hit tests then give no
        // reliable surface.
        Camera camera = arFragment.sceneView.getArFrame().getCamera();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return null;
        }

        List<HitResult> hitResults = arFragment.sceneView.getArFrame().hitTest(x, y);
        // Picks one result from all hits relative to the camera. If there are no hits, the result
        // is null.
        HitResult arHitResult = ExtensionsKt.getTheBestHitResult(hitResults, camera);

        if (arHitResult != null) {
            return arHitResult;
        }

        return null;
    }
	private InCallBaseBinding sceneBinding;
	private PointF pinchCenter;
	private boolean hangupNow;
	private boolean remoteControlOn;
	PopupMenu scenePopupMenu;
	private boolean userInteracting = false;
	boolean firstOptionFlag = false, secondOptionFlag = false, thirdOptionFlag = false, fourthOptionFlag = false;

	private void showCallMessage(String itemId, String reason, String errorMessage, String errorStatus, String imageUri, PhotoEditorView.TypeDisplay type) {
		openPhotoEditor(itemId, reason, errorMessage, errorStatus, imageUri, true, type);
	}

	private void showCallEnded(String reason) {
		ViewType currentView = viewType;

		if (currentView == ViewType.ViewTrying) {
			final View view = contentView;
			view.findViewById(R.id.accept_call).setEnabled(false);
			view.findViewById(R.id.hangup_call).setEnabled(false);
			statusText.setText(NgnStringUtils.isBlank(reason) ? getString(R.string.string_call_terminated) : reason);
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
		CallObservable.getInstance().notifyConferenceTerminated(remoteContact.getUserId());
	}

	private void setRemoteViewsVisibility(int visibility)
	{
		for (String key : new ArrayList<String>(remoteStreams.keySet())) {
			VideoViewRenderer rendererView = (VideoViewRenderer) remoteStreams.get(key);
			rendererView.setVisibility(visibility);
			bindRenderer(visibility == View.VISIBLE ? rendererView : null, key);
		}
	}

	static boolean isMirrorEnabled(ScreenAV av) {
		return av.bluetoothActive;
	}

	static Map getRendererMap(ScreenAV av) {
		return av.remoteStreams;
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
		openPhotoEditor(ChatUtils.randomId(), reason, "", errorStatus, imageUri, false,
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
			View acceptCallButton = contentView.findViewById(R.id.accept_call);
			acceptCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ScreenAV.getHangupRequested(ScreenAV.this).get()) return;
					view.setClickable(false);
					ScreenAV.acceptCallFromView(ScreenAV.this);
				}

			});

			if (sipSession.getInviteState() != NgnInviteSession.InviteState.INCOMING) {
				((ViewGroup)acceptCallButton.getParent()).setVisibility(View.GONE);
			}

			// Set up hang up call button listener
			View hangupCallButton = contentView.findViewById(R.id.hangup_call);
			hangupCallButton.setOnClickListener(new View.OnClickListener() {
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
			final String[] requiredPermissions = checkRequiredPermissions(isVideoCall ? ConferenceConfiguration.primaryLabels : ConferenceConfiguration.secondaryLabels);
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

	static int getExternalCameraRetryCount(ScreenAV av) {
		return av.externalCameraRetryCount;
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
		arViewActive = false;
		// Turn off all draw tools
		turnOffDrawTools();

		if (isDialogShowing()) colorPicker.dismiss();
		if (photoEditorController.isShowingText()) photoEditorController.cancel();

		if (ConferenceConfiguration.isReleaseMode) {
			if (isUserViewer()) annotateButton.setImageResource(2131231179);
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

	static void showFrozenFor(ScreenAV av, String reason, String errorStatus, String imageUri) {
		av.showFrozenScreen(reason, errorStatus, imageUri);
	}

	static void setSpeakerState(ScreenAV av, int v) {
		av.setBrightness(v);
	}

	private synchronized void addRemoteRenderer(String contactKey)
	{
		VideoViewRenderer existing = (VideoViewRenderer) remoteStreams.get(contactKey);
		if (existing != null)
			return;
		existing = createRemoteRenderer();
		existing.setVideoViewTouchListener(drawTouchListener);
		synchronized (remoteStreams) {
			remoteStreams.put(contactKey, existing);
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

		arViewActive = false;
		// Turn off all draw tools

		turnOffDrawTools();

		if (ConferenceConfiguration.isReleaseMode) {
			if (isUserViewer()) annotateButton.setImageResource(2131231179);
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

	static void setExternalCameraRetryCount(ScreenAV av, int count) {
		av.externalCameraRetryCount = count;
	}

	static void resetCallViewFor(ScreenAV av) {
		av.resetCallView();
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
		if (remoteStreams.containsKey(getGuidanceStreamKey())) {
			removeGuidanceStream();
		}
		if (remoteStreams.containsKey(getShareStreamKey())) {
			removeShareStream();
		}
		if (isPhotoEditorActive()) {
			resetCallView();
		}
		if (photoEditorView.getTypeDisplay() == PhotoEditorView.TypeDisplay.Freeze) {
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
		refreshVideoLayout(this);
		if (audioController.isExternalCamera()) {
			if (audioController.isIpCamera()) {
				ipCameraController.updateResolution(2, sipSession.getVideoSize(), false);
			} else if (!audioController.isRtspCamera()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Raise the USB camera back to HD when it runs below it
						if (ScreenAV.getUsbCameraHelper(ScreenAV.this).getPreviewWidth() < CameraUtils.VideoGraphicSize.HD.width) {
							ScreenAV.setExternalCameraRetryCount(ScreenAV.this, 0);
							ScreenAV.getUsbCameraHelper(ScreenAV.this).updateResolution(2, ScreenAV.getSipSession(ScreenAV.this).getVideoSize(), false);
						}
					}
				});
			}
		} else {
			sipSession.updateVideoResolution(2, false);
		}
		if (!isActivityRotated) {
			restoreAudioRoute(currentOrientation);
		}
		if (isRecordingActive()) {
			sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
		}
		audioController.setRemoteGuidance(false, true);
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


	private static void setViewEnabled(View view, boolean en) {
		view.setClickable(en);
		view.setAlpha(en ? 1.0f : 0.4f);
	}

	private void sendFreezeCommand(String freezeId) {
		Bundle bundle = new Bundle();
		bundle.putString("freezeid", freezeId);
		photoEditorView.handleMessage(7, bundle);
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

    private TextView nameText;
    private ImageView cameraOptionsButton;
    private View cameraControlsView;
    private ImageView hintImage;
    private ImageView spotlightImage;
    private ImageView screenShareButton;
    private String pendingUserId;
    private boolean micMuted;
    private boolean isBasicVersion;
    private boolean isIncomingCall;
    private boolean arModeEnabled;
    private boolean isLocalVideoPinned;
    private View callingView;
    private boolean isOnHold;
    private boolean viewsSwapped;
    private boolean isRecordingPaused;
    /**
     * A shared flag for one-at-a-time work; compareAndSet on it is atomic across threads.
     */
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    private boolean skipZoomRestore = false;
    private boolean overlayLocked = false;
    private boolean showHints = true;
    private boolean autoHideOverlay = false;
    private boolean overlayTouched = false;
    /**
     * The zoom scale starts at 1.0 (no zoom) and is capped at 3.0.
     */
    private float maxZoomScale = 3.0F;
    private float zoomScale = 1.0F;
    private boolean locationRequested = false;
    private boolean recordingRequested = false;
    private boolean isSwitchingCamera = false;
    private boolean isFullscreen = false;
    private String pendingArUserId = "";
    // hides the control overlay unless it is locked or being touched
    Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ScreenAV.isOverlayLocked(ScreenAV.this) && !ScreenAV.isOverlayTouched(ScreenAV.this)) {
                ScreenAV.hideOverlayFor(ScreenAV.this);
            }
        }
    };
    /**
     * A value of -1 means no camera has been selected yet.
     */
    private int selectedCameraIndex = -1;
    private boolean followStream = false;

    /**
     * Static accessor so the hide-overlay runnable and other inner classes can read the lock
     * state.
     */
    static boolean isOverlayLocked(ScreenAV av) {
        return av.overlayLocked;
    }

    static TextView getNameText(ScreenAV av) {
        return av.nameText;
    }

    static void setLocationInfo(ScreenAV av, LocationInfo locationInfo) {
        av.locationInfo = locationInfo;
    }


    static void setUiRemoteZoomFor(ScreenAV av, int zoomLevel) {
        av.setUIRemoteZoom(zoomLevel);
    }

    /**
     * The switch button needs the camera enabled and a session that can switch. If the camera is
     * disabled, the switch button is disabled too, whatever canSwitchCamera reports.
     */
    private void updateCameraIcons(boolean enabled) {
        setViewEnabled(cameraIcon, enabled);
        boolean canSwitch = enabled && sipSession.canSwitchCamera();
        setViewEnabled(cameraButton, canSwitch);
    }

    /**
     * Drags the overlay inside its container and moves the delete button with it. Always returns
     * true so this view keeps getting the gesture's later events.
     */
    private boolean handleOverlayDrag(View overlayView, MotionEvent motionEvent) {
        PointF currentTouch;
        PointF newPosition;
        View container;
        int action;

        action = motionEvent.getAction();

        // Raw screen coordinates are used so the offset stays steady while the view itself moves
        // under the finger.
        currentTouch = new PointF(motionEvent.getRawX(), motionEvent.getRawY());

        // Records where inside the view the finger first landed. Subtracting this from the raw
        // position keeps that spot under the finger instead of snapping the view's corner to it.
        if (firstTouchPoint == null) {
            firstTouchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
        }

        // Only set on the first event of a gesture and cleared on ACTION_UP. The slop check below
        // therefore measures from the start of the drag, not from the previous move.
        if (lastTouchPoint == null) {
            lastTouchPoint = new PointF(motionEvent.getRawX(), motionEvent.getRawY());
        }

        // A video call drags inside the picture-in-picture view; otherwise the bounds are the
        // whole root view.
        if (isVideoCall) {
            container = pipView;
        } else {
            container = rootView;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The delete button is hidden while dragging and shown again when the gesture
                // ends.
                deleteLocalButton.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_CANCEL:
                deleteLocalButton.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                firstTouchPoint = null;
                lastTouchPoint = null;
                deleteLocalButton.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_MOVE:

                // Example: raw x 300 with a grab offset of 40 puts the view's left edge at 260
                // before clamping.
                newPosition = new PointF(currentTouch.x - firstTouchPoint.x, currentTouch.y - firstTouchPoint.y);

                // Clamping keeps the whole overlay on screen. Left and top are pinned at 0, and
                // right and bottom are pinned at the container size minus the view size.
                if (newPosition.x < 0.0F) {
                    newPosition.x = 0.0F;
                }

                if ((newPosition.x + overlayView.getWidth()) > container.getWidth()) {
                    newPosition.x = (container.getWidth() - overlayView.getWidth());
                }

                if (newPosition.y < 0.0F) {
                    newPosition.y = 0.0F;
                }

                if ((newPosition.y + overlayView.getHeight()) > container.getHeight()) {
                    newPosition.y = container.getHeight() - overlayView.getHeight();
                }

                // Moves of 5 px or less in both axes from the start are ignored, so a tap does not
                // nudge the view. Example: a start at (100,100) and a current point at (104,97)
                // leave the view in place.
                if ((currentTouch.x <= lastTouchPoint.x + 5.0f && currentTouch.x >= lastTouchPoint.x - 5.0f) &&
                        (currentTouch.y <= lastTouchPoint.y + 5.0f && currentTouch.y >= lastTouchPoint.y - 5.0f)) {
                    // still within the touch slop of the starting point
                    return true;
                } else {
                    deleteLocalButton.setX(newPosition.x);
                    deleteLocalButton.setY(newPosition.y);
                    overlayView.setX(newPosition.x);
                    overlayView.setY(newPosition.y);
                }
                break;
            default:
                break;
        }
        container.invalidate();
        return true;
    }

    /**
     * Places one AR annotation at the tapped surface point for the local or a remote user.
     * Synchronized so taps from different sources do not interleave while anchors and nodes are
     * being created.
     */
    private synchronized void handleArTap(MotionEvent motionEvent, PhotoEditorMainMenu.ToolType toolType, String actorId, String text, int drawColor) {
        Anchor anchor;
        HitResult hitResult;

        AppLog.debug("SAV AR @onArTap tap ? " + motionEvent.toString());

        // The selection tool never places anything.
        if (toolType == PhotoEditorMainMenu.ToolType.Selection) {
            return;
        }
        // Without a current AR frame there is nothing to hit-test against.
        if (arFragment.arSceneView.getArFrame() == null) {
            return;
        }

        hitResult = hitTestAtPoint(motionEvent.getX(), motionEvent.getY());
        if (hitResult != null) {
            anchor = hitResult.createAnchor();
        } else {
            anchor = null;
        }
        AppLog.debug("SAV AR @onArTap anchor ? " + (anchor == null));
        // Nothing is drawn when the tap hits no tracked surface.
        if (anchor == null) {
            return;
        }

        if (toolType == PhotoEditorMainMenu.ToolType.InsertText) {
            // For a local text insert, the anchor is kept and the text popup is opened. The text
            // node is added only after the user types. Remote text arrives already complete and is
            // placed at once.
            if (actorId.equals(localUserId)) {
                this.anchor = anchor;
                photoEditorController.showAtView(controlsOverlay);
                photoEditorController.setInputTextColor(colorPicker.getSelectedColor());
                photoEditorController.setInputText("");
            } else {
                arAnnotations.addTextLayout(anchor, actorId, text, drawColor);
            }
        } else if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
            // Only the local user's arrow is kept in nodes, so it can be worked on later. Remote
            // arrows are placed and not tracked here.
            if (localUserId.equals(actorId)) {
                nodes = arAnnotations.addArrow(hitResult, actorId, drawColor);
            } else {
                arAnnotations.addArrow(hitResult, actorId, drawColor);
            }
        } else if (toolType == PhotoEditorMainMenu.ToolType.Link) {
            // An empty link text would give an unusable URI, so the tap is dropped.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Uri uri = Uri.parse(text);
            arAnnotations.createLinkNode(anchor, actorId, uri);
        }
    }

    private void showPopupText(int resId) {
        View contentView;

        if (viewType != ViewType.ViewInCall) {
            return;
        }

        contentView = popupWindow.getContentView();
        ((TextView) contentView.findViewById(android.R.id.text1)).setText(resId);
        popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    static boolean isOverlayTouched(ScreenAV av) {
        return av.overlayTouched;
    }

    static View getPipView(ScreenAV av) {
        return av.pipView;
    }

    static void setPendingArUserId(ScreenAV av, String userId) {
        av.pendingArUserId = userId;
    }

    static void selectDrawingUserFor(ScreenAV av, String userId) {
        av.selectDrawingUser(userId);
    }

    static void setLocalVideoVisibilityFor(ScreenAV av, int visibility) {
        av.setLocalVideoVisibility(visibility);
    }

    /**
     * Recursively sets clickability on every descendant of the group. A null group is ignored.
     */
    private void setChildrenClickable(ViewGroup group, boolean clickable, boolean propagate) {
        if (group == null) {
            return;
        }
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child != null) {
                child.setClickable(clickable);
                if (child instanceof ViewGroup) {
                    setChildrenClickable((ViewGroup) child, clickable, propagate);
                }
            }
        }
    }

    /**
     * Turns the local camera on or off and rearranges the renderers. For audio calls only the
     * session's video mute changes.
     */
    private void setMyCameraOff(String userId, boolean cameraOff) {
        if (isVideoCall) {
            cameraOptionsButton.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
            cameraIcon.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
            cameraButton.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
            cameraControlsView.setVisibility(!cameraOff ? View.VISIBLE : View.INVISIBLE);
            // The session mute is applied before the layout work, so it takes effect even in the
            // early-return branches below.
            sipSession.setLocalVideoMuted(cameraOff);
            // Basic version: after muting, it only warns when the camera is turned off and skips
            // all renderer layout changes.
            if (isBasicVersion) {
                if (cameraOff) {
                    showToastWithGravity(getString(com.pelnerio.facepro.R.string.string_need_advancedversion), 1, true);
                }
                return;
            }
            if (cameraOff) {
                // Without guidance, the local preview is hidden unless pinned, and the remote
                // stream takes the preview renderer.
                if (!guidanceEnabled) {
                    if (!isLocalVideoPinned) {
                        localRenderer.setVisibility(View.GONE);
                        setLocalVideoVisibility(View.GONE);
                    }
                    bindPreviewRenderer(null, false);
                    bindPreviewRenderer(remoteRenderer, true);
                } else {
                    // With guidance active, screen sharing cannot be started while the camera is
                    // off.
                    screenShareButton.setClickable(false);
                    // The remote renderer is moved to preview only if this user's stream is not
                    // the one being guided.
                    if (!isMyStreamGuided()) {
                        bindPreviewRenderer(remoteRenderer, true);
                    }
                    if (isGuidanceMenuMode()) {
                        if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                            hideGuidanceMenu();
                        }
                    } else if (bottomBar.getVisibility() != View.VISIBLE) {
                        showBottomBar();
                    }
                }
            } else if (!guidanceEnabled) {
                if (!isLocalVideoPinned) {
                    localRenderer.setVisibility(View.VISIBLE);
                    setLocalVideoVisibility(View.VISIBLE);
                    // On re-enable, the local and remote renderers go back to their swapped or
                    // unswapped places.
                    bindPreviewRenderer(localRenderer, viewsSwapped);
                }
                bindPreviewRenderer(remoteRenderer, !viewsSwapped);
            } else {
                screenShareButton.setClickable(true);
                bindPreviewRenderer(null, true);
                // With guidance on, the remote renderer goes back to whichever stream guidance
                // currently points at.
                bindRenderer(remoteRenderer, guidanceInfo.getmStreamId());
            }
            return;
        }
        sipSession.setLocalVideoMuted(cameraOff);
    }

    /**
     * Switches between device cameras. The flag blocks a second switch until the first one reports
     * done or error, and the buttons stay disabled in the meantime.
     */
    private void switchLocalCamera() {
        if (isSwitchingCamera) {
            return;
        }
        isSwitchingCamera = true;
        // The handler is created once and reused for every later switch.
        if (cameraSwitchHandler == null) {
            cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera, int cameraId) {
                    ScreenAV.setSwitchingCamera(ScreenAV.this, false);
                    // With ARCore running and no video capturer, the AR session is restarted and
                    // the UI refresh below is skipped.
                    if (ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()
                            && !ScreenAV.getSipSession(ScreenAV.this).hasVideoCapturer()) {
                        ScreenAV.restartArSession(ScreenAV.this);
                        return;
                    }
                    CameraBundle cameraBundle = ScreenAV.getSipSession(ScreenAV.this).getCameraBundle();
                    // Only elements 2 and 3 of the returned arrays are used, as the on-screen
                    // width and height.
                    int[] previewSize = ScreenAV.computePreviewUiSize(cameraBundle.width,
                            cameraBundle.height, cameraBundle.previewRotation);
                    cameraBundle.uiWidth = previewSize[2];
                    cameraBundle.uiHeight = previewSize[3];
                    int[] pictureSize = ScreenAV.computePictureUiSize(cameraBundle.pictureWidth,
                            cameraBundle.pictureHeight);
                    cameraBundle.pictureUiWidth = pictureSize[2];
                    cameraBundle.pictureUiHeight = pictureSize[3];
                    AppLog.info("Set camera UI: " + cameraBundle.width + ", " + cameraBundle.height
                            + ", " + cameraBundle.uiWidth + ", " + cameraBundle.uiHeight);
                    // The new camera's bundle is stored under the current user, then its
                    // capability is sent to the remote side so its controls match this camera.
                    ScreenAV.getCameraInfoMap(ScreenAV.this).put(ScreenAV.getLocalUserId(ScreenAV.this), cameraBundle);
                    ScreenAV av = ScreenAV.this;
                    DataChannelControlManager controller = av.conferenceController;
                    String userId = ScreenAV.getRemoteContact(av).getUserId();
                    controller.sendCameraCapability(userId,
                            ScreenAV.buildCameraCapability(av, ScreenAV.getSipSession(av),
                                    ScreenAV.getAudioController(ScreenAV.this),
                                    ScreenAV.getUsbCameraHelper(ScreenAV.this),
                                    ScreenAV.this.ipCameraController));
                    AppLog.info("SAV onCameraSwitchDone > " + isFrontCamera);
                    ScreenAV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataChannelControlManager controller = ScreenAV.this.conferenceController;
                            if (controller != null) {
                                controller.refreshCameraControls();
                            }
                        }
                    });
                    // A preview-only view mirrors only in a conference. Otherwise the mirror goes
                    // on whichever renderer currently shows the local video, and screen sharing
                    // leaves it alone.
                    if (ScreenAV.isPreviewOnly(ScreenAV.this)) {
                        if (ScreenAV.isInConference(ScreenAV.this)) {
                            ScreenAV.getPreviewRenderer(ScreenAV.this).setMirror(false, isFrontCamera);
                        }
                    } else if (!ScreenAV.isScreenSharing(ScreenAV.this)) {
                        VideoViewRenderer renderer;
                        if (ScreenAV.isViewsSwapped(ScreenAV.this)) {
                            renderer = ScreenAV.getLocalRenderer(ScreenAV.this);
                        } else {
                            renderer = ScreenAV.getPreviewRenderer(ScreenAV.this);
                        }
                        if (renderer != null) {
                            renderer.setMirror(isFrontCamera, isFrontCamera);
                        }
                    }
                    ScreenAV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("dc_camera",
                                    "SAV @onCameraSwitchDone > " + isFrontCamera + ", isMyCameraFlashlightOn="
                                    + ScreenAV.isFlashlightOn(ScreenAV.this) + ", isMyCameraFocusManuallyEnabled="
                                    + ScreenAV.isFocusManuallyEnabled(ScreenAV.this) + ", mMyCameraZoomLevel="
                                    + ScreenAV.getMyZoomLevel(ScreenAV.this));
                            ScreenAV.getCameraButton(ScreenAV.this).setClickable(true);
                            ScreenAV.getCameraIcon(ScreenAV.this).setEnabled(true);
                            // The flashlight state is cleared after every switch. A non-expert in
                            // a conference also tells the others.
                            if (ScreenAV.isFlashlightOn(ScreenAV.this)) {
                                ScreenAV.setFlashlightOn(ScreenAV.this, false);
                                ScreenAV.updateFlashlightButton(ScreenAV.this, false);
                                if (!ScreenAV.isExpert(ScreenAV.this) && ScreenAV.isInConference(ScreenAV.this)) {
                                    ScreenAV.this.conferenceController.sendFlashlightState(false);
                                }
                            }
                            // Zoom above 100 is reset to 100 for the new camera. The slider, the
                            // zoom button and the preview zoom are updated together, and a
                            // non-expert in a conference also sends the level.
                            if (ScreenAV.getMyZoomLevel(ScreenAV.this) > 100) {
                                ScreenAV.setMyZoomLevel(ScreenAV.this, 100);
                                ScreenAV.updateZoomSlider(ScreenAV.this, 100);
                                if (ScreenAV.getZoomButton(ScreenAV.this).isSelected()) {
                                    ScreenAV.getZoomButton(ScreenAV.this).performClick();
                                }
                                if (!ScreenAV.isExpert(ScreenAV.this) && ScreenAV.isInConference(ScreenAV.this)) {
                                    ScreenAV.this.conferenceController.sendZoomLevel(100);
                                }
                                ScreenAV.getSipSession(ScreenAV.this).setPreviewZoom(ScreenAV.getMyZoomLevel(ScreenAV.this));
                            }
                            // Manual focus is turned off after a switch, and a non-expert in a
                            // conference sends that state.
                            if (ScreenAV.isFocusManuallyEnabled(ScreenAV.this)) {
                                ScreenAV.setFocusManuallyEnabled(ScreenAV.this, false);
                                ScreenAV.updateFocusButton(ScreenAV.this, false);
                                if (!ScreenAV.isExpert(ScreenAV.this) && ScreenAV.isInConference(ScreenAV.this)) {
                                    ScreenAV.this.conferenceController.sendManualFocusState(false);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onCameraSwitchError(int errorCode, String errorDescription) {
                    ScreenAV.setSwitchingCamera(ScreenAV.this, false);
                    if (ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()
                            && !ScreenAV.getSipSession(ScreenAV.this).hasVideoCapturer()) {
                        ScreenAV.restartArSession(ScreenAV.this);
                        return;
                    }
                    ScreenAV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataChannelControlManager controller = ScreenAV.this.conferenceController;
                            if (controller != null) {
                                controller.refreshCameraControls();
                            }
                            ScreenAV av = ScreenAV.this;
                            av.showToastWithGravity(av.getString(com.pelnerio.facepro.R.string.switching_camera_unsuccessfully,
                                    Integer.valueOf(errorCode)), 0, true);
                            ScreenAV.getCameraButton(ScreenAV.this).setClickable(true);
                            ScreenAV.getCameraIcon(ScreenAV.this).setEnabled(true);
                        }
                    });
                }
            };
        }
        // The buttons are disabled right after starting the switch. Only the done and error
        // callbacks turn them back on.
        sipSession.switchCamera(cameraSwitchHandler, true);
        cameraButton.setClickable(false);
        cameraIcon.setEnabled(false);
    }

    /**
     * Shows the control overlay unless in full screen, and restarts any pending auto-hide.
     */
    private void showOverlay() {
        if (isFullScreenMode()) {
            return;
        }
        mHandler.removeCallbacks(hideOverlayRunnable);
        View overlay = controlsOverlay;
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            // && binds tighter than ||. Auto-hide is scheduled when auto-hide is on and the
            // overlay is not being touched, or while annotating with the editor menu open and no
            // text input showing.
            if (autoHideOverlay && !overlayTouched || isAnnotating() && photoEditorMenu.findViewById(R.id.viewFloating).getVisibility() == View.VISIBLE && !isTextInputOpen()) {
                // Hides the overlay after 9 seconds unless it is locked or touched by then.
                mHandler.postDelayed(hideOverlayRunnable, 9000L);
            }
        }
    }

    static boolean isAutoPreview(ScreenAV av) {
        return av.autoPreview;
    }

    static UVCCameraHelper.g_2 getCameraViewProvider(ScreenAV av) {
        return av.cameraViewProvider;
    }

    static void setLocationRequested(ScreenAV av, boolean requested) {
        av.locationRequested = requested;
    }

    static boolean handleOverlayDragFor(ScreenAV av, View view, MotionEvent motionEvent) {
        return av.handleOverlayDrag(view, motionEvent);
    }


    /**
     * Logs the reason to both the app log and the capture-service log before finishing.
     */
    private void finishCall(String reason) {
        AppLog.warn("SAV finish by > " + reason);
        ScreenCaptureService.logInfo("SAV finish by > " + reason);
        finish();
        // Recording is stopped only for app ids that do not start with this prefix.
        if (!NgnApplication.getAppPackage().startsWith("com.pelnerio.norlevan")) {
            RecordingHandlerService.stopRecording(this);
        }
    }

    /**
     * Rebinds the main renderer to a newly guided stream and applies that stream's camera
     * settings.
     */
    private void onStreamChanged(String streamId) {
        resetGuidanceState();
        // Audio is made active, and the second flag is false only when the new stream is the local
        // user's and AR mode is on.
        audioController.setRemoteGuidance(true, !localUserId.equals(streamId) || !arModeEnabled);
        if (isAnnotating()) {
            // An empty user id resets the drawing selection so old annotations do not carry over
            // to the new stream.
            selectDrawingUser("");
        }
        // The old stream is unbound and the frame cleared before the new stream is bound, so its
        // last picture does not show on the new stream.
        bindRenderer(null, guidanceInfo.getmOldStreamId());
        remoteRenderer.resetForNewStream();
        bindRenderer(remoteRenderer, streamId);
        if (followStream) {
            updateFollowedStream(false, true, streamId);
        }
        refreshGuidanceControls();
        // Capabilities for the guided stream come from the bundle saved for it. With no bundle,
        // the menus keep their current state.
        CameraBundle cameraBundle = cameraInfoMap.get(guidanceInfo.getmStreamId());
        if (cameraBundle != null) {
            // While control is started, and in compact layouts, the remote-guidance menu is used;
            // otherwise the PTZ menu.
            if (!isControlStarted() && !isCompactLayout()) {
                ptzMenu.setExposureAuto(!cameraBundle.autoExposureLockValue);
                ptzMenu.setFeatureSupport(cameraBundle.supportZoom, cameraBundle.supportFocus,
                        cameraBundle.supportExposure, cameraBundle.supportFlash || cameraBundle.supportTorch,
                        cameraBundle.supportPan || cameraBundle.supportTilt);
                ptzMenu.setSelectedAntibanding(cameraBundle.currentAntibanding);
            } else {
                remoteGuidanceMenu.setExposureAuto(!cameraBundle.autoExposureLockValue);
                remoteGuidanceMenu.setPtzFlags(cameraBundle.supportZoom, cameraBundle.supportFocus,
                        cameraBundle.supportExposure, cameraBundle.supportFlash || cameraBundle.supportTorch,
                        cameraBundle.supportPan || cameraBundle.supportTilt);
                remoteGuidanceMenu.setSelectedAntibanding(cameraBundle.currentAntibanding);
                remoteGuidanceMenu.setOptionsMenuVisible(cameraBundle.isLaserSupport);
            }
        }
        // When this user's stream becomes guided, its capability is sent and a higher resolution
        // is requested from the active camera source.
        if (isMyStreamGuided()) {
            conferenceController.sendCameraCapability(remoteContact.getUserId(),
                    buildCameraCapability(this, sipSession, audioController, usbCameraHelper, this.ipCameraController));
            if (audioController.isExternalCamera()) {
                if (audioController.isIpCamera()) {
                    IpCameraController ipCameraController = this.ipCameraController;
                    CameraUtils.VideoGraphicSize size = CameraUtils.VideoGraphicSize.HD;
                    ipCameraController.setVideoSize(size.width, size.height, false);
                } else if (audioController.isRtspCamera()) {
                    // RTSP controls are shown only when the connected stream is the configured
                    // URL; otherwise the PTZ menu is hidden. Focus and exposure are always
                    // reported as unsupported for RTSP.
                    if (DEFAULT_CONFIG.isConnected() && rtspURL.equals(DEFAULT_CONFIG.getStreamUri())) {
                        if (!isControlStarted() && !isCompactLayout()) {
                            if (isMyStreamGuided()) {
                                PTZMenu menu = ptzMenu;
                                if (menu != null) {
                                    menu.setFeatureSupport(DEFAULT_CONFIG.isZoomSupported(),
                                            false, false, true,
                                            DEFAULT_CONFIG.isPanTiltSupported());
                                }
                            }
                        } else {
                            remoteGuidanceMenu.setPtzFlags(DEFAULT_CONFIG.isZoomSupported(),
                                    false, false, true,
                                    DEFAULT_CONFIG.isPanTiltSupported());
                        }
                    } else {
                        ptzMenu.setVisibility(View.GONE);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int currentWidth = ScreenAV.getUsbCameraHelper(ScreenAV.this).M();
                            CameraUtils.VideoGraphicSize size = CameraUtils.VideoGraphicSize.HD;
                            // A USB camera is only raised to HD when it is narrower than HD, and
                            // the pending-resolution count is reset first.
                            if (currentWidth < size.width) {
                                ScreenAV.setPendingResolutionCount(ScreenAV.this, 0);
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).D0(size.width, size.height, false);
                            }
                        }
                    });
                }
            } else {
                sipSession.adjustPreviewSizeByName("increase-remote-guidance", false);
            }
        } else if (localUserId.equals(guidanceInfo.getmOldVictim())) {
            if (audioController.isExternalCamera()) {
                if (audioController.isIpCamera()) {
                    this.ipCameraController.adjustVideoSize(2, sipSession.getPreviewLevel(), false);
                } else if (!audioController.isRtspCamera()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScreenAV.setPendingResolutionCount(ScreenAV.this, 0);
                            ScreenAV.getUsbCameraHelper(ScreenAV.this).C0(2,
                                    ScreenAV.getSipSession(ScreenAV.this).getPreviewLevel(), false);
                        }
                    });
                }
            } else {
                sipSession.adjustPreviewSizeByLevel(2, false);
            }
        }
        // The saved zoom is reapplied unless skipZoomRestore is set.
        if (!skipZoomRestore) {
            applyZoomLevel(zoomLevel);
        }
        // An active recording is told of the new stream so that it captures it.
        if (isRecordingActive()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }
    }

    /**
     * Closes any progress dialog and then asks whether to retry the upload. Yes resends the same
     * file; No drops the edited bitmap and leaves photo editing.
     */
    private void onUploadFailed(String path, String name, String extension) {
        Dialog mProgressDialog = this.mProgressDialog;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            this.mProgressDialog = null;
        }
        openDialog(com.pelnerio.facepro.R.string.confirm,
                com.pelnerio.facepro.R.string.str_upload_failed_and_retry,
                com.pelnerio.facepro.R.string.string_yes_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScreenAV.this.conferenceController.sendMediaFile(path, name, extension);
            }
        }, com.pelnerio.facepro.R.string.string_no_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScreenAV.getPhotoEditorView(ScreenAV.this).setmBitmap(null);
                ScreenAV.setPhotoEditing(ScreenAV.this, false);
            }
        });
        // The dialog cannot be dismissed, so the user must pick retry or discard.
        mScreenDialog.setCancelable(false);
    }

    /**
     * Fades the editor menu in over one second.
     */
    private void showPhotoEditorMenu() {
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(1000L);
        photoEditorMenu.startAnimation(animation);
        photoEditorMenu.setVisibility(View.VISIBLE);
        ((View) photoEditorMenu.getParent()).setVisibility(View.VISIBLE);
    }

    static boolean isViewsSwapped(ScreenAV av) {
        return av.viewsSwapped;
    }

    private TextView focusTextView;
    PopupMenu moreMenu;
    private ConferenceView conferenceView;
    private VideoViewRenderer overlayRenderer;
    private ViewGroup ptzContainer;
    private ImageView menuToggleIcon;
    private boolean callEnding;
    private boolean externalCameraShared;
    float dragStartX;
    float dragStartY;
    SurfaceTextureHelper surfaceTextureHelper;
    Animation pushUpAnimation;
    boolean overlayRequested = false;
    boolean pipShown = false;
    boolean sharePaused = false;

    /**
     * Static accessors let other classes read and call this screen's private members.
     */
    static Handler uiHandlerOf(ScreenAV screen) {
        return screen.uiHandler;
    }

    static void setLastTouchX(ScreenAV screen, float x) {
        screen.lastTouchX = x;
    }



    /**
     * Returns null when "camera_capability" is absent, because getJSONObject throws and only
     * JSONException is caught. A failure after construction returns a partly filled bundle. The
     * feature checks use contains on one comma-joined string, so each one is a substring match.
     */
    public static CameraBundle parseCameraCapability(JsonMessage message) {
        CameraBundle cameraBundle = null;
        try {
            JSONObject capability = message.params.getJSONObject("camera_capability");
            String cameraType = capability.optString("camera_type");
            cameraBundle = new CameraBundle(cameraType);
            String features = capability.optString("camera_features");
            // The zoom fields are read only when "zoom" is listed. Range bounds come from
            // "min,max" text, and parseInt failures are not caught here.
            boolean zoomSupported = cameraBundle.supportZoom = features.contains("zoom");
            int antibanding = 1;
            if (zoomSupported) {
                cameraBundle.zoomType = capability.optString("camera_zoom");
                String zoomRange = capability.optString("camera_zoom_range");
                if (!TextUtils.isEmpty(zoomRange)) {
                    String[] bounds = zoomRange.split(",");
                    cameraBundle.zoomMin = Integer.parseInt(bounds[0]);
                    cameraBundle.zoomMax = Integer.parseInt(bounds[1]);
                    cameraBundle.zoomStep = capability.optInt("camera_zoom_step");
                    cameraBundle.zoomLevels = capability.optInt("camera_zoom_levels");
                    // Missing optional keys fall back: the small step falls back to zoomStep, and
                    // nonZoom falls back to minZoom.
                    cameraBundle.smallZoomStep = capability.optInt("camera_small_zoom_step", cameraBundle.zoomStep);
                    cameraBundle.nonZoomValue = capability.optInt("camera_non_zoom", cameraBundle.zoomMin);
                }
                cameraBundle.zoomCurrent = capability.optInt("camera_zoom_current");
            }
            if (cameraBundle.supportExposure = features.contains("exposure")) {
                String exposureRange = capability.optString("camera_exposure_range");
                if (!TextUtils.isEmpty(exposureRange)) {
                    String[] bounds = exposureRange.split(",");
                    cameraBundle.exposureMin = Integer.parseInt(bounds[0]);
                    cameraBundle.exposureMax = Integer.parseInt(bounds[1]);
                    cameraBundle.exposureStep = capability.optInt("camera_exposure_step");
                    cameraBundle.exposureLevels = capability.optInt("camera_exposure_levels");
                }
                // Auto exposure counts as supported when the key is absent, because the default is
                // "1".
                cameraBundle.supportExposureAuto = capability.optString("camera_autoexposure_support", "1").equals("1");
                cameraBundle.autoExposureLockValue = (cameraBundle.exposureMode = capability.optString("camera_exposure_mode"))
                        .equals("manual");
                cameraBundle.exposureCurrent = capability.optInt("camera_exposure_current");
            }
            if (cameraBundle.supportFocus = features.contains("focus")) {
                cameraBundle.focusType = capability.optString("camera_focus");
            }
            cameraBundle.supportAntibanding = features.contains("antibanding");
            // "50" keeps the default of 1, unknown modes map to -1
            String antibandingMode = capability.optString("camera_antibanding_current", "auto");
            if ("auto".equals(antibandingMode)) {
                antibanding = 3;
            } else if ("60".equals(antibandingMode)) {
                antibanding = 2;
            } else if (!"50".equals(antibandingMode)) {
                antibanding = "off".equals(antibandingMode) ? 0 : -1;
            }
            cameraBundle.currentAntibanding = String.valueOf(antibanding);
            cameraBundle.supportArCore = features.contains("ar_core");
            cameraBundle.facingFront = capability.optString("camera_facing").equals("front");
            cameraBundle.supportFlash = features.contains("flashlight");
            cameraBundle.supportCapture = features.contains("capture");
            cameraBundle.supportRecord = features.contains("record");
            cameraBundle.supportPan = features.contains("pan");
            cameraBundle.supportTilt = features.contains("tilt");
            cameraBundle.supportSetPosition = features.contains("setposition");
            cameraBundle.supportGoToPosition = features.contains("gotoposition");
            cameraBundle.isLaserSupport = features.contains("laser");
            if (message.params.has("camera_info")) {
                JSONObject cameraInfo = message.params.getJSONObject("camera_info");
                cameraBundle.width = cameraInfo.optInt("camera_width", 0);
                cameraBundle.height = cameraInfo.optInt("camera_height", 0);
                cameraBundle.framerate = cameraInfo.optInt("frame_rate", 0);
                // The camera_info values default to 0, and the bit rate defaults to 1.0, when keys
                // are missing.
                cameraBundle.bitrate = (float) cameraInfo.optDouble("bit_rate", 1.0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cameraBundle;
    }

    /**
     * The overlay is shown when an overlay is requested, photo-editor mode is on, or control has
     * started. Even then it stays hidden while the photo editor has started. The conference view
     * gets the same conditions.
     */
    private void updateOverlayRenderer() {
        if (!overlayRequested && !isPhotoEditorMode() && !controlStarted) {
            overlayRenderer.setVisibility(View.GONE);
        } else {
            overlayRenderer.setVisibility(!guidanceInfo.isPhotoEditorStarted() ? View.VISIBLE : View.GONE);
            if (!guidanceInfo.isPhotoEditorStarted()) {
                // Keeps the visible overlay above the main video surface.
                overlayRenderer.setZOrderMediaOverlay(true);
            }
        }
        conferenceView.setCameraNotOpenedVisible(overlayRequested || isPhotoEditorMode() || controlStarted);
        conferenceView.setPhotoEditorVisible(guidanceInfo.isPhotoEditorStarted());
    }

    /**
     * The popup is created and inflated once, then reused. Its items are refreshed before every
     * show.
     */
    private void showMoreMenu(View anchor) {
        if (moreMenu == null) {
            moreMenu = new PopupMenu(this, anchor);
            optionsMenu = moreMenu;
            moreMenu.setOnMenuItemClickListener(menuItemListener);
            moreMenu.getMenuInflater().inflate(R.menu.call_more, moreMenu.getMenu());
        }
        updateMoreMenuItems();
        moreMenu.show();
    }

    /**
     * Experts get the guidance button only while a victim is present. Operators get it only while
     * guidance is inactive. Both also require the camera to be enabled, and an external camera to
     * be shared.
     */
    private void showRemoteGuidanceLayout() {
        View parent = (View) menuToggleIcon.getParent();
        parent.setVisibility(View.VISIBLE);
        if (ConferenceConfiguration.projectFlag) {
            menuToggleIcon.setImageResource(2131231178);
        }
        Log.e("myconference-monlayout",
                "@showRemoteGuidanceLayout isUserExpert() = " + isUserExpert() + " isUserVictim ? " + isUserVictim());
        if (isUserExpert()) {
            setGuidanceButtonEnabled(isUserVictim() && (!audioController.isExternalCamera() || externalCameraShared)
                    && !sipSession.isCameraDisabled());
            // A visible bottom bar means the PTZ menu is hidden. Toggling it here opens the PTZ
            // container.
            if (bottomBar.getVisibility() == View.VISIBLE) {
                togglePtzMenu();
            }
            if (remoteGuidanceMenu.getVisibility() != View.VISIBLE && !isPhotoEditorMode() && !isCaptureMode()) {
                toggleRemoteGuidanceMenu();
            }
        } else if (isUserOperator()) {
            setGuidanceButtonEnabled(!isGuidanceActive() && (!audioController.isExternalCamera() || externalCameraShared)
                    && !sipSession.isCameraDisabled());
            setViewEnabled(annotateButton, isGuidanceActive());
            if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                toggleRemoteGuidanceMenu();
            }
            if (bottomBar.getVisibility() != View.VISIBLE && !isPhotoEditorMode() && !isCaptureMode() && controlStarted) {
                togglePtzMenu();
            }
            View moreContent = rootView.findViewById(R.id.moreContent);
            // The PTZ menu sizes itself from the current height of moreContent. That height is 0
            // before the layout pass.
            ptzMenu.setParentViewHeight(moreContent.getHeight());
        }
    }

    static boolean isCameraBusy(ScreenAV screen) {
        return screen.cameraBusy;
    }

    static Measuring measuringOf(ScreenAV screen) {
        return screen.measuring;
    }

    static void setLastTouchY(ScreenAV screen, float y) {
        screen.lastTouchY = y;
    }



    /**
     * Builds the properties that parseCameraCapability reads back. Key names and value formats
     * must stay in step with it. The camera source picks which probes run: IP, USB, PTZ, or the
     * session's own camera.
     */
    protected static Bundle getCameraCapabilityBundle(Activity activity,
                                                      AvCallSession sipSession,
                                                      ConferenceMediaController mediaController,
                                                      UVCCameraHelper usbCameraHelper,
                                                      IpCameraController ipCameraController) {
        StringBuilder capabilities = new StringBuilder();
        String zoomType = "zoomtolevel";
        String focusType = "areafocus";
        String facing = "back";
        String cameraType;
        // These defaults stay in effect for any value that no branch below sets. For example,
        // zoomStep stays -1, so computeZoomRange derives the step itself.
        int nonZoom = 0, minZoom = 0, maxZoom = 0, zoomStep = -1, zoomLevel = 100;
        int minExposure = -3, maxExposure = 0, exposureLevel = 0;
        boolean supportExposureAuto = false, exposureLocked = false;

        if (mediaController.isExternalCamera()) {
            if (mediaController.isIpCamera()) {
                zoomType = "zoominout";
                if (ipCameraController.supportsZoom()) {
                    capabilities.append(",").append("zoom");
                } else {
                    // A null zoomType suppresses every camera_zoom* key further down.
                    zoomType = null;
                }
                focusType = null;
                if (ipCameraController.supportsFocus()) {
                    capabilities.append(",").append("focus");
                    focusType = "nearfarfocus";
                }
                if (ipCameraController.isFlashlightSupported())
                    capabilities.append(",").append("flashlight");
                if (ipCameraController.isExposureSupported())
                    capabilities.append(",").append("exposure");
                cameraType = "ip";
            } else if (!mediaController.isPtzCamera()) {
                int[] zoomRange = usbCameraHelper != null ? usbCameraHelper.Q() : null;
                if (zoomRange != null) {
                    capabilities.append(",").append("zoom");
                    if (!NgnProject.useZoomToLevel()) {
                        zoomType = "zoominout";
                    }
                    minZoom = zoomRange[0];
                    maxZoom = zoomRange[1];
                    zoomStep = zoomRange[2];
                    zoomLevel = usbCameraHelper.H();
                } else {
                    zoomType = null;
                }

                int[] exposureRange = usbCameraHelper != null ? usbCameraHelper.J() : null;
                if (exposureRange != null) {
                    capabilities.append(",").append("exposure");
                    minExposure = exposureRange[0];
                    maxExposure = exposureRange[1];
                    int exposureStep = exposureRange[2];
                    exposureLevel = usbCameraHelper.G();
                    supportExposureAuto = usbCameraHelper.U();
                    exposureLocked = usbCameraHelper.E();
                }

                int[] panTiltRange = usbCameraHelper != null ? usbCameraHelper.N() : null;
                if (panTiltRange != null)
                    capabilities.append(",").append("pan");
                if (usbCameraHelper != null)
                    usbCameraHelper.P();
                if (panTiltRange != null)
                    capabilities.append(",").append("tilt");

                int focusMode = -1;
                if (usbCameraHelper != null) {
                    focusMode = usbCameraHelper.K();
                }
                if (focusMode >= 0) {
                    capabilities.append(",").append("focus");
                    if (focusMode != 0) {
                        focusType = "nearfarfocus";
                    }
                } else {
                    focusType = null;
                }

                cameraType = "usb";
            } else {
                DebugLog.write(null, "@getCameraCapabilityBundleInfo " + mediaController.getCameraName()
                        + " - " + DiscoveryDefaults.DEFAULT_CONFIG.getName());
                // PTZ features are advertised only when the configured PTZ camera name matches the
                // active camera. Otherwise the feature list ends up holding only capture and
                // record.
                if (DiscoveryDefaults.DEFAULT_CONFIG.isPtzEnabled()
                        && !TextUtils.isEmpty(DiscoveryDefaults.DEFAULT_CONFIG.getName())
                        && DiscoveryDefaults.DEFAULT_CONFIG.getName().equals(mediaController.getCameraName())) {
                    if (DiscoveryDefaults.DEFAULT_CONFIG.isPanTiltSupported()) {
                        capabilities.append(",").append("pan");
                        capabilities.append(",").append("tilt");
                    }

                    if (DiscoveryDefaults.DEFAULT_CONFIG.isZoomSupported()) {
                        capabilities.append(",").append("zoom");
                    }

                    capabilities.append(",").append("setposition");
                    capabilities.append(",").append("gotoposition");
                }
                // The PTZ camera reports no zoom or focus type whether or not the name matched.
                zoomType = null;
                focusType = null;
                cameraType = "ip";
            }
        } else {
            if (sipSession.isZoomSupported()) {
                capabilities.append(",").append("zoom");
                nonZoom = sipSession.getNonZoomValue();
                minZoom = sipSession.getMinZoom();
                maxZoom = sipSession.getMaxZoom();
                zoomLevel = sipSession.getCurrentZoom();
                // The session camera advertises pan and tilt only with zoom support, and only for
                // a non-front camera.
                if (!sipSession.isFrontCamera()) {
                    capabilities.append(",").append("pan");
                    capabilities.append(",").append("tilt");
                }
            } else {
                zoomType = null;
            }
            if (sipSession.isFrontCamera()) {
                facing = "front";
            }
            if (sipSession.isFocusSupported()) {
                capabilities.append(",").append("focus");
            } else {
                focusType = null;
            }
            if (sipSession.isFlashlightSupported())
                capabilities.append(",").append("flashlight");
            if (sipSession.isExposureSupported())
                capabilities.append(",").append("exposure");
            // ARCore is advertised only on API 24 or later, and only when the preference allows it
            // and the device supports it.
            if (Build.VERSION.SDK_INT >= 24
                    && NotificationEngine.getInstance().getPreferences().getBoolean("ENABLE_ARCORE", AppFlags.useNewFileApi)
                    && UiHelper.checkArCore(activity, false, true)) {
                capabilities.append(",").append("ar_core");
            }
            // The session camera always reads the exposure values, even without "exposure". They
            // are only written out when the feature list contains it.
            int[] exposureRange = sipSession.getExposureRange();
            minExposure = exposureRange[0];
            maxExposure = exposureRange[1];
            exposureLevel = sipSession.getCurrentExposure();
            supportExposureAuto = sipSession.isAutoExposureSupported();
            exposureLocked = sipSession.isManualExposure();
            cameraType = "main";
        }

        // Capture and record are always appended. The list is therefore never empty, and
        // substring(1) always drops exactly the leading comma.
        capabilities.append(",").append("capture").append(",").append("record");
        String cap = capabilities.substring(1);
        Bundle props = new Bundle();
        props.putString("camera_type", cameraType);
        props.putString("camera_facing", facing);
        props.putString("camera_features", cap);

        if (zoomType != null) {
            props.putString("camera_zoom", zoomType);
            // Range, step and level keys are written only with a positive maxZoom. The lower bound
            // sent is the raw minZoom, while the upper bound comes from computeZoomSteps.
            if (maxZoom > 0) {
                int[] zooms = computeZoomRange(minZoom, maxZoom, zoomStep);
                props.putString("camera_zoom_range", minZoom + "," + zooms[1]);
                props.putString("camera_zoom_step", String.valueOf(zooms[2]));
                props.putString("camera_zoom_levels", String.valueOf(zooms[3]));
                // A minimum below 100 also sends a fixed small step of 10 together with the
                // non-zoom value.
                if (minZoom < 100) {
                    props.putString("camera_small_zoom_step", String.valueOf(10));
                    props.putString("camera_non_zoom", String.valueOf(nonZoom));
                }
            }
            props.putString("camera_zoom_current", String.valueOf(zoomLevel));
        }

        if (focusType != null) {
            props.putString("camera_focus", focusType);
        }

        if (cap.contains("exposure")) {
            // With maxExposure at 0 or below, no range is sent. Only the current value and the
            // modes are written.
            if (maxExposure > 0) {
                int[] exposureInfo = computeExposureRange(minExposure, maxExposure);
                props.putString("camera_exposure_range", exposureInfo[0] + "," + exposureInfo[1]);
                props.putString("camera_exposure_step", String.valueOf(exposureInfo[2]));
                props.putString("camera_exposure_levels", String.valueOf(exposureInfo[3]));
            }
            props.putString("camera_exposure_current", String.valueOf(exposureLevel));
            props.putString("camera_autoexposure_support", supportExposureAuto ? "1" : "0");
            props.putString("camera_exposure_mode", exposureLocked ? "manual" : "auto");
        }

        JSONObject cameraInfo = new JSONObject();
        try {
            int[] outputResolution = sipSession.getOutputResolution();
            int width = outputResolution[0];
            int height = outputResolution[1];
            // The main camera reports its capture size when it has one, instead of the output
            // resolution.
            if ("main".equals(cameraType) && sipSession.getCaptureSize() != null) {
                width = sipSession.getCaptureSize().getWidth();
                height = sipSession.getCaptureSize().getHeight();
            }
            cameraInfo.put("camera_width", width);
            cameraInfo.put("camera_height", height);
            cameraInfo.put("frame_rate", sipSession.getFrameRate());
            cameraInfo.put("bit_rate", sipSession.getCurrentBitrate());
        } catch (Exception ignore) {
        }
        props.putString("camera_info", cameraInfo.toString());
        return props;
    }

    /**
     * The photo-editor menu replaces the main controls while an editor or AR mode is active, or
     * while drawing without an image. Otherwise the main controls come back and the editor menu is
     * removed.
     */
    private void toggleMainControls() {
        if (pushUpAnimation == null) {
            pushUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_up_in);
        }

        if (photoEditorMenu.getVisibility() != View.VISIBLE
                && (isPhotoEditorMode() || guidanceInfo.isARStarted() || guidanceInfo.isARCoreStarted() || guidanceInfo.isPhotoEditorStarted()
                || isDrawingMode() && !(photoEditorView.getmBitmap() != null))) {
            View mainControlView = rootView.findViewById(R.id.incall_video_control_main);
            mainControlView.clearAnimation();
            mainControlView.setVisibility(View.INVISIBLE);
            if (controlStarted && isUserExpert())
                remoteGuidanceMenu.setVisibility(View.INVISIBLE);
            photoEditorMenu.startAnimation(pushUpAnimation);
            photoEditorMenu.setVisibility(View.VISIBLE);
            ((View) photoEditorMenu.getParent()).setVisibility(View.VISIBLE);
        } else {
            View menu = rootView.findViewById(R.id.incall_video_control_main);
            menu.startAnimation(pushUpAnimation);
            menu.setVisibility(View.VISIBLE);
            photoEditorMenu.clearAnimation();
            photoEditorMenu.setVisibility(View.GONE);
        }

        // The move selector is on only while the editor menu is not visible.
        photoEditorMenu.setUsingMoveSelector(photoEditorMenu.getVisibility() != View.VISIBLE);

    }


    private void showLaserMenu() {
        // Nothing is shown when there are no items. Item text is matched against the string
        // resources to decide whether to send laser on or off.
        final CharSequence[] items = buildMenuItems();
        if (items == null || items.length == 0) {
            return;
        }

        openDialog("", items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CharSequence item = items[which];
                if (item.equals(getString(R.string.menu_laser_off))) {
                    conferenceController.sendLaserToggle(false);
                } else if (item.equals(getString(R.string.menu_laser_on))) {
                    conferenceController.sendLaserToggle(true);
                }
            }
        }, "");
    }

    static boolean isPipInScreenShare(ScreenAV screen) {
        return screen.pipInScreenShare;
    }

    static List pendingItemsOf(ScreenAV screen) {
        return screen.pendingItems;
    }

    static void setArStartUser(ScreenAV screen, String user) {
        screen.arStartUser = user;
    }

    static void invokeUpdateOverlayRenderer(ScreenAV screen) {
        screen.updateOverlayRenderer();
    }


    /**
     * Exposure always uses a step of 1, so every integer between min and max is one level.
     * Example: -3..3 gives {-3, 3, 1, 7}.
     */
    public static int[] computeExposureRange(int minExposure, int maxExposure) {
        return computeZoomRange(minExposure, maxExposure, 1);
    }

    private void toggleRemoteGuidanceMenu() {
        if (pushUpAnimation == null) {
            pushUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_up_in);
        }

        View menu = rootView.findViewById(R.id.incall_video_control_main);
        // The guidance menu and the main controls swap visibility. The focus text is hidden while
        // the guidance menu is shown.
        if (remoteGuidanceMenu.getVisibility() != View.VISIBLE) {
            menu.clearAnimation();
            menu.setVisibility(View.INVISIBLE);
            remoteGuidanceMenu.startAnimation(pushUpAnimation);
            remoteGuidanceMenu.setVisibility(View.VISIBLE);
            focusTextView.setVisibility(View.GONE);
        } else {
            remoteGuidanceMenu.clearAnimation();
            remoteGuidanceMenu.setVisibility(View.INVISIBLE);
            menu.startAnimation(pushUpAnimation);
            menu.setVisibility(View.VISIBLE);
            focusTextView.setVisibility(View.VISIBLE);
        }
        // The menu state is left unchanged during editing or capture.
        if (!photoEditorView.isStarted() && !isCaptureMode()) {
            menuState = (remoteGuidanceMenu.getVisibility() != View.VISIBLE) ? ConferenceConfiguration.MenuState.MainMenu
                    : ConferenceConfiguration.MenuState.SubMenu;
        }
    }

    private void handleNodes(Nodes nodes) {
    }

    static boolean isCallEnding(ScreenAV screen) {
        return screen.callEnding;
    }

    static LocationInfo locationInfoOf(ScreenAV screen) {
        return screen.locationInfo;
    }

    static void invokeToggleMainControls(ScreenAV screen) {
        screen.toggleMainControls();
    }

    static void invokeShowLaserMenu(ScreenAV screen) {
        screen.showLaserMenu();
    }

    // Returns {lower, upper, step, levels}: the levels are centered between min and max.
    public static int[] computeZoomRange(int min, int max, int step) {
        int levels;
        // A step of zero or less means the caller has none, so both step and levels come from
        // computeStepInfo. Only indices 2 and 3 of its result are used here.
        if (step <= 0) {
            int[] stepInfo = computeZoomSteps(min, max);
            step = stepInfo[2];
            levels = stepInfo[3];
        } else {
            int value;
            // The empty loop exists only to find the first value past max. Levels then counts min,
            // min + step, and so on up to max. Example: min 0, max 250, step 100 gives levels 3.
            for (value = min; value <= max; value += step) {
            }
            levels = (value - min) / step;
        }
        int[] result = new int[4];
        // The level grid is centered inside [min, max] instead of starting at min, so any slack is
        // split evenly between both ends. Example: min 0, max 250, step 100 gives center 125, half
        // span 100, and the result {25, 225, 100, 3}.
        float center = (max + min) / 2.0F;
        float halfSpan = (levels - 1) / 2.0F * step;
        // The int casts truncate toward zero, so odd spans can lose a fraction at either end.
        int upper = (int) (center + halfSpan);
        int lower = (int) (center - halfSpan);
        String message = "SAV Camera exposure info: " + min + ", " + max + ", " + lower + ", " + upper + ", " + step + ", " + levels;
        result[0] = lower;
        result[1] = upper;
        result[2] = step;
        result[3] = levels;
        AppLog.log(message);
        return result;
    }

    private void togglePtzMenu() {
        if (pushUpAnimation == null) {
            pushUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_up_in);
        }
        // The bottom bar and the PTZ container swap visibility, and the toggle icon follows.
        if (ptzContainer.getVisibility() != View.VISIBLE) {
            bottomBar.clearAnimation();
            bottomBar.setVisibility(View.INVISIBLE);
            ptzContainer.startAnimation(pushUpAnimation);
            ptzContainer.setVisibility(View.VISIBLE);
            menuToggleIcon.setImageResource(2131231178);
        } else {
            ptzContainer.clearAnimation();
            ptzContainer.setVisibility(View.INVISIBLE);
            bottomBar.startAnimation(pushUpAnimation);
            bottomBar.setVisibility(View.VISIBLE);
            menuToggleIcon.setImageResource(2131231331);
        }
        if (!photoEditorView.isStarted() && !isCaptureMode()) {
            // Here a visible PTZ container maps to MainMenu. That is the opposite of the mapping
            // used in toggleRemoteGuidanceMenu.
            menuState = (ptzContainer.getVisibility() == View.VISIBLE) ? ConferenceConfiguration.MenuState.MainMenu
                    : ConferenceConfiguration.MenuState.SubMenu;
        }
    }

    private void handleNodePair(Nodes nodes, Nodes updates) {
    }

    void showToast(CharSequence text, int duration) {
        showToastWithGravity(text, duration, false);
    }

    void showToastWithGravity(CharSequence text, int duration, boolean inCenter) {
        // The toast is reused only on API 25. Every other version builds a new Toast for each
        // call.
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
            toast = Toast.makeText(activity, "", duration);
        toast.setText(text);
        toast.setDuration(duration);
        // Gravity is only ever set to center here. A reused toast keeps a center setting from an
        // earlier call.
        if (inCenter)
            toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    private LocationInfo localLocation;
    private View controlsView;
    private AtomicBoolean callTerminated = new AtomicBoolean(false);
    private Timer durationTimer = null;
    private int pendingAudioRoute = -1;
    private boolean hqPhotoCapturing = false;
    boolean cameraStateFlag = false;
    int stateCounter = 0;

    public void stopScreenCapture(int result) {
        ScreenCaptureService.logInfo("SAV stopScreenCapture isCallTerminated= " + callTerminated.get() + ", reason = " + result);

        sipSession.setFlashOn(false);

        // Screen-share mode 2 draws into a texture view, so that view is hidden and detached here.
        if (getEngine().getConfiguration().getInt("MISC_SCREENSHARE_MODE", ConfigDefaults.DEFAULT_SCREENSHARE_MODE) == 2) {
            arFragment.screenShareView.setVisibility(View.INVISIBLE);
            sipSession.setTextureViewOnly(null);
        }

        sendDrawMessage(RecordingHandlerService.MSG_STOP, null);
        Intent screenCaptureService = new Intent(activity, ScreenCaptureService.class);
        activity.stopService(screenCaptureService);
        // Once the call has terminated, the service is still stopped but the stream and layout are
        // not restored.
        if (callTerminated.get()) {
            return;
        }
        if (null != sipSession) {
            sipSession.setPendingRelease(false);
            sipSession.adjustPreviewSizeOnly(2, false);
        }
        sendStreamRequest(true, audioController.isCameraOn(), audioController.isAudioEnabled(), externalCameraConnected, false, remoteVideoOn, isCallDialing(), false);
        updateConferenceLayout();
    }

    public boolean isRemoteVideoEnabled() {
        return cameraBusy;
    }

    public boolean isScreenCaptureServiceRunning() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // The service counts as running only when the exact ScreenCaptureService class name
            // appears in the running services list.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ScreenCaptureService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPhotoEditorShownFlag() {
        return isPhotoEditorShown;
    }

    public void showUploadProgress(final int percentage) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(getString(R.string.str_uploading) + getString(R.string.label_document_uploading_x, percentage));
        }
    }

    public boolean isHqPhotoCapturing() {
        return hqPhotoCapturing;
    }

    public void sendDrawMessage(int id, Bundle bundle) {
        // Messages are only sent while the recording service is connected; a RemoteException while
        // sending is logged and the message is dropped.
        if (!conferenceMode) {
            return;
        }
        Message mainMsg = Message.obtain(null, id, 0, 0);
        try {
            if (bundle != null) {
                mainMsg.setData(bundle);
            }
            AppLog.logMessaging("SAV @sendDrawMessage > action = " + id + " " + StringUtil.bundleToString(bundle));
            // replyTo lets the service answer through remoteMessenger.
            mainMsg.replyTo = remoteMessenger;
            serviceMessenger.send(mainMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void startHqPhotoCountdown() {
        runOnUiThread(new Runnable() {
            private ProgressDialog progressDialog;
            int countdown = 5;

            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ScreenAV.this);
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                }
                // The shared countdown view is only updated for values 0 and above, so the final
                // -1 pass never pushes a negative count to it.
                if (isVideoShared(ScreenAV.this) &&  countdown >= 0) {
                     getRemoteVideoController(ScreenAV.this).getPulseCountDown().setCurrentCountTime(countdown);
                }
                if (countdown > 0) {
                    progressDialog.setMessage(getString(R.string.capture_hq_photo_delay_x, countdown));
                    // Each tick shows the remaining seconds, then reposts itself one second later;
                    // a countdown of 5 gives five one-second steps (5 down to 1) before the zero
                    // step.
                    mHandler.postDelayed(this, 1000);
                    countdown--;
                } else if (countdown == 0) {
                    progressDialog.dismiss();
                    showToast(R.string.capture_hq_photo_starting, 0);
                    countdown--;
                    mHandler.postDelayed(this, 200);
                }  else {
                    captureExternalCameraPhoto();
                }
            }
        });
    }

    void captureExternalCameraPhoto() {
        if (usbCameraHelper != null) {
            int width = usbCameraHelper.D();
            int height = usbCameraHelper.C();
            int delay = 0;
            // Only a frame smaller than 1280x720 in both dimensions is raised to 1280x720; the
            // one-second delay gives the camera time to apply the new size before capture.
            if (width < 1280 && height < 720) {
                usbCameraHelper.D0(1280, 720, true);
                delay = 1000;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    String name = String.format("IMG_%s.png", df.format(new Date(System.currentTimeMillis())));

                    File photo = new File(AppContext.getPicturesDir(), name);
                    int idx = 1;
                    try {
                        // Append an index until the file name is free
                        while (photo.exists()) {
                            name = String.format("IMG_%s_%d.png", df.format(new Date(System.currentTimeMillis())), idx);
                            photo = new File(AppContext.getPicturesDir(), name);
                            idx++;
                        }
                        photo.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    AppLog.logCamera("Starting external camera capturer at " + photo.getAbsolutePath());

                    getUsbCameraHelper(ScreenAV.this).o(photo.getAbsolutePath(), new AbstractUVCCameraHandler.OnCaptureListener() {
                        @Override
                        public void onCaptureFailed(int errorCode, String message) {
                            // Only error codes 300 and 301 show a toast; any other failure code is
                            // ignored here.
                            if (errorCode == 300 || errorCode == 301) {
                                showToast(R.string.failed_on_save_frame, 0);
                            }
                        }

                        @Override
                        public void onCaptureResult(String path) {
                            File image = new File(path);
                            AppLog.logCamera("External camera capturer done: existed ? " + image.exists() + ", path = " + path + ", len = " + image.length());

                            Intent data = new Intent();
                            data.putExtra("path", path);
                            data.putExtra("itemCode", getRemoteStreamId(ScreenAV.this));
                            // The captured path is reported under REQUEST_CAPTURE_HQ_PHOTO, the same code
                            // used for HQ photo results in onActivityResult, so both capture
                            // routes end in one handler.
                            conferenceController.onActivityResultHandled(REQUEST_CAPTURE_HQ_PHOTO, RESULT_OK, data);
                        }
                    });
                }
            }, delay);
        } else {
            showToast(R.string.external_camera_general_error, 0);
        }
    }

    @Override
    public void connectRTSPSuccess() {
        super.connectRTSPSuccess();
        if (isFinishing() || viewType != ViewType.ViewInCall) {
            return;
        }
        AppLog.logRtsp("@connectRTSPSuccess OPEN_EXTERNAL_CAMERA_AUTOMATICALLY ? " + autoOpenExternalCamera + " useRTSPCamera ? " + pendingCameraOpen + " rtspCameraSelected ? " + remoteVideoOn + " externalCameraAttached ? " + hasExternalCamera);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Retry until the session is ready
                if (!getSipSession(ScreenAV.this).isMediaReady()) {
                    // The check reruns every 500 ms until the session's media is ready, and stops
                    // once the activity is finishing.
                    getHandler(ScreenAV.this).postDelayed(this, 500);
                    return;
                }
                if (isScreenShareActive(ScreenAV.this)) {
                    if (pendingCameraOpen && !remoteVideoOn && !hasExternalCamera && !canStartArCore(ScreenAV.this)) {
                        // A helper state of 0 is required before the external camera path is
                        // taken.
                        if (getUsbCameraHelper(ScreenAV.this) != null && getUsbCameraHelper(ScreenAV.this).R() == 0) {
                            if (isSharingLocal(ScreenAV.this)) {
                                remoteVideoOn = true;
                                applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isCameraOn(), getAudioController(ScreenAV.this).isAudioEnabled(), false, false, true, true, true );

                            } else {
                                startRtspFor(ScreenAV.this, 4);
                            }
                        }
                    }
                }
            }
        }, guidanceEnabled || sipSession.isScreenSharing() ? 1000 : 2000);
        // PTZ controls are only configured when guidance is active and the external camera in use
        // is an RTSP camera; pan/tilt and zoom-or-focus support come from the discovery defaults.
        if (isRemoteGuidanceActive() && (audioController.isUsingExternalCamera() && audioController.isRtspCamera())) {
            if (isExpertEditing() || isExpertInAR()) {
                remoteGuidanceMenu.setPtzFlags(DiscoveryDefaults.DEFAULT_CONFIG.isPanTiltSupported(),
                        false,
                        false,
                        true,
                        DiscoveryDefaults.DEFAULT_CONFIG.isZoomSupported());
            } else {
                if (isInVideoCall() && ptzMenu != null) {
                    ptzMenu.setFeatureSupport(DiscoveryDefaults.DEFAULT_CONFIG.isPanTiltSupported(), false, false,true, DiscoveryDefaults.DEFAULT_CONFIG.isZoomSupported());
                    conferenceController.sendCameraCapability(remoteContact.getUserId(), getCameraCapabilityBundle(ScreenAV.this, sipSession, audioController, usbCameraHelper, ipCameraController));
                }
            }
        }
    }

    public boolean hasOverlayPermission() {
        return ensureOverlayPermission(false);
    }

    void setInitialOrientation() {
        int orientation = AppContext.getDisplayRotation(activity);
        AppLog.logRotation("SAV setInitAngle mAutoRotationEnabled ? " + isActivityRotated + " orientation = " + orientation + " mListener.canDetectOrientation = " + orientationListener.canDetectOrientation() + ", forceLandscapeScreen = " + forceLandscapeScreen);
        AppLog.logLifecycle("SAV orientation set 1: " + orientation);
        // With forced landscape, swap to the opposite landscape angle
        orientationListener.onOrientationChanged(forceLandscapeScreen ? (orientation == 270 ? 90 : 270) : orientation);
        // The initial angle above is applied even when the sensor cannot report orientation;
        // listening is only enabled when it can.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    public boolean ensureOverlayPermission(boolean forced) {
        // When picture-in-picture is allowed and the caller does not force the check, the overlay
        // permission is not required.
        if ((pipAllowed && !forced) || canDrawOverlays()) {
            return true;
        }
        // Suppresses the leave-hint handling, since opening the settings screen would otherwise
        // count as the user leaving the call.
        ignoreHandleEventLeaveHint();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.pelnerio.facepro"));
        // Request code 789 is matched in onActivityResult to resume the pending action.
        startActivityForResult(intent, 789);
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        AppLog.logLifecycle("SAV finish");
    }

    /**
     * Forwards an activity result to {@code onActivityResult} using the request code stored in its data.
     */
    @Override
    protected void handleActivityResult(ActivityResult result) {
        // Results without data, or whose data lacks KEY_REQUEST_CODE, are dropped without being
        // forwarded.
        int requestCode = -1;
        if (result.getData() != null) {
            requestCode = result.getData().getIntExtra("KEY_REQUEST_CODE", -1);
        }
        if (requestCode != -1) {
            onActivityResult(requestCode, result.getResultCode(), result.getData());
        }
    }

    @Override
    protected void handleLoginReplaced(int extraStatus) {
        final AvCallSession callSession = AvCallSession.findActiveSession();
        if (callSession != null) {
            // The active session is hung up permanently first; the screen only finishes itself
            // directly when there is no active session.
            callSession.hangupPermanently();
            callSession.hangup();
        } else {
            finish();
        }
    }

    /**
     * Handles results of HQ photo capture, overlay permission, identity card capture
     * and screen capture requests; other results go to the conference controller.
     *
     * @param requestCode {@code int}
     * @param resultCode  {@code int}
     * @param data        {@link android.content.Intent}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logResult("SAV onActivityResult " + requestCode + ", " + resultCode + ", " + data + ", " + externalCameraConnected);
        final Bundle bundle = tryToHandleCaptureHqPhoto(requestCode, resultCode, data);
        if (bundle != null) {
            if (resultCode == RESULT_OK) {
                Intent recvData = data == null ? new Intent() : data;
                recvData.putExtra("path", bundle.getString("path"));
                recvData.putExtra("itemCode", itemCode);
                conferenceController.onActivityResultHandled(REQUEST_CAPTURE_HQ_PHOTO, resultCode, recvData);
            } else {
                conferenceController.clearCapturePhoto();
            }
            // The camera capture is restarted only when the camera icon is not selected and the
            // call is a connected video call that is neither sharing the screen nor has the camera
            // marked busy.
            if (!cameraIcon.isSelected()) {
                NgnSipSession session = sipSession;
                if (session != null && viewType == ViewType.ViewInCall && isVideoCall && session.isConnected() && !sipSession.isScreenSharing() && !externalCameraConnected) {
                    sipSession.restartCameraCapture();
                }
            }
        } else if (requestCode == 789) {
            // Overlay permission request
            if (canDrawOverlays()) {
                bindRecordingService();
                if ("recordScreen".equals(pendingAction)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isScreenCaptureServiceRunning()) {
                                startScreenCaptureFor(ScreenAV.this);
                            } else {
                                getSipSession(ScreenAV.this).getLogger().log("SAV onActivityResult but recording service has started before");
                            }
                        }
                    }, 300);
                } else if ("collapseInterface".equals(pendingAction)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isUserLeaveHint = true;
                            getSipSession(ScreenAV.this).setRemoteSharing(true);
                            if (isRecordingActive(ScreenAV.this)) {
                                enterPictureInPicture(ScreenAV.this);
                            } else {
                                showScreen(ScreenHome.class);
                            }
                        }
                    }, 300);
                }
                // The pending action is cleared once permission is granted; when permission is
                // denied it is kept.
                pendingAction = "";
            } else {
                showToast(R.string.permission_denied, 0);
            }

        } else if (requestCode == 102) {
            // A failed identity card capture still answers the requester when requestId and
            // senderId are present, so the request does not go unanswered.
            if (resultCode != RESULT_OK) {
                if (data == null) {
                    return;
                }
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                String requestId = extras.getString("requestId");
                String senderId = extras.getString("senderId");
                conferenceController.sendInfoCommand(requestId, senderId, 102);
                return;
            }
            Bundle extras = data.getExtras();
            int code = extras.getInt("code");
            String requestId = extras.getString("requestId");
            String senderId = extras.getString("senderId");
            // A code of 0 means the card was read and is sent for verification; any other code is
            // answered like a failure.
            if (code == 0) {
                UserIdentityCardInfo identityInfo = (UserIdentityCardInfo) data.getSerializableExtra("card");
                conferenceController.sendIdentityVerify(requestId, senderId, identityInfo);
            } else {
                conferenceController.sendInfoCommand(requestId, senderId, 102);
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                pendingIntent = data;
                // In service mode the projection data goes to the capture service and the home
                // screen is brought forward; otherwise sharing runs in-process behind a progress
                // dialog.
                if (sipSession.useScreenCaptureService()) {
                    Intent screenCaptureService = new Intent(activity, ScreenCaptureService.class);
                    screenCaptureService.putExtra("code", RESULT_OK);
                    screenCaptureService.putExtra("data", pendingIntent);
                    activity.startService(screenCaptureService);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (mProgressDialog == null) {
                        mProgressDialog = UiHelper.createProgressDialog(activity, R.string.processing);
                        if (!isFinishing()) {
                            mProgressDialog.show();
                        }
                    }
                    sipSession.setPendingRelease(true);
                    sipSession.adjustPreviewSizeByName("adjust-screenshare", false);
                    sendStreamRequest(true, audioController.isCameraOn(), audioController.isAudioEnabled(), externalCameraConnected, false, remoteVideoOn, isCallDialing(), false);
                }
            }
        } else {
            // Results that are not handled here are tagged with the current item code before being
            // passed to the conference controller.
            if (data != null) {
                data.putExtra("itemCode", itemCode);
            }
            conferenceController.onActivityResultHandled(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        if (checked) {
            // A tagged option carries its route id in the tag and bypasses the fixed device
            // mapping below.
            if (view.getTag() != null) {
                applyAudioOutput(-1, (int) view.getTag());
                return;
            }
            if (view.getId() == audioOutputBinding.cbxSpeaker.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            } else if (view.getId() == audioOutputBinding.cbxHandset.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            } else if (view.getId() == audioOutputBinding.cbxBluetooth.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            } else if (view.getId() == audioOutputBinding.cbxUSB.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_USB_HEADSET);
            } else if (view.getId() == audioOutputBinding.cbxWired.getId()) {
                // Before Android 12 the wired option falls back to the earpiece type.
                selectAudioOutput(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S? AudioDeviceInfo.TYPE_WIRED_HEADSET: AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            }
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void onClick(View view) {
        // The sheet is hidden on every click, whatever was clicked; only the five route options
        // update the stored route state.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        int viewId = view.getId();
        if (viewId == audioOutputBinding.cbxSpeaker.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }else if (viewId == audioOutputBinding.cbxHandset.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        }else if (viewId == audioOutputBinding.cbxBluetooth.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        }else if (viewId == audioOutputBinding.cbxUSB.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_USB_HEADSET;
        }else if(viewId == audioOutputBinding.cbxWired.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_WIRED_HEADSET;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logLifecycle("SAV >>>>>> onConfigurationChanged");
        Window window = getWindow();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait shows the status bar, and any other orientation hides it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The layout adjustments below only apply to an active video call that has not terminated.
        if (viewType != ViewType.ViewInCall || !isVideoCall || callTerminated.get()) {
            return;
        }
        displayMode = newConfig.orientation;

        if (localRenderer != null) {
            localRenderer.setLandscape(displayMode == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (remoteRenderer != null) {
            remoteRenderer.updateSmallViewSize();
            remoteRenderer.setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (controlStarted && pipView != null) {
            updateLandscapeLayout(newConfig.orientation);
        }

        if (isPhotoEditorShownFlag()) {
            photoEditorView.handleConfigurationChanged(newConfig);
            photoEditorView.setActivityRotate(true);
        }
        if (isRemoteVideoEnabled() || isScreenShareActive) {
            localRenderer.handleConfigurationChanged(newConfig);
            localRenderer.setActivityRotate(true);
        }
        if (isScreenShareActive) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the maximum screen-share zoom is limited to 1.5x, against 3x in
                // portrait.
                maxZoom = 1.5f;
            } else {
                maxZoom = 3f;
            }
            // Unless zoom is locked, a rotation resets the zoom to 1x so the old scale does not
            // carry over to the new layout.
            if (isScreenShareActive && !isZoomLocked) {
                scaleFactor = 1.0f;
                pinchScale = 1.0f;
                localRenderer.setEglScale(pinchScale);
            }
        }
        if (isRemoteGuidanceActive() && guidanceInfo.isARCoreStarted() && sipSession.isArSessionStarted()) {
            int rotation = 0;
            // Before Android 11 the rotation comes from the default display; from Android 11 on
            // the activity's display is used, and rotation stays 0 if that display is null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                rotation = getWindowManager().getDefaultDisplay().getRotation();
            } else {
                Display display = getDisplay();
                if (display != null) {
                    rotation = display.getRotation();
                }
            }
            arFragment.arSceneView.setDisplayRotation(rotation);
            setSurfaceViewSize(arFragment.arSceneView.getLayoutParams());
            photoEditorMenu.setOrienttation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

    }
    private AtomicBoolean rebindPending         = new AtomicBoolean(false);
    private ImageView statusIconView;
    private ImageView badgeIconView;
    private float startDistance;
    private boolean stateChanged = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.pelnerio.facepro.R.layout.call_root);
        // A missing extra gives id 0. If no session matches, onCreate returns early and leaves the
        // UI fields and receivers unset, and the other callbacks must cope with that.
        long sessionId = getIntent().getLongExtra("session-id", 0L);
        // Resolve the SIP session from the static registry
        AvCallSession session = AvCallSession.findSessionById(sessionId);
        if (session == null) {
            writeLog("SAV onCreate but null session > " + sessionId);
            return;
        }
        // The handler posts to the main thread, whatever thread created it.
        uiHandler = new Handler(Looper.getMainLooper());
        // If a screen-capture service is still running, stop it
        if (isScreenCaptureServiceRunning()) {
            Intent stopCaptureIntent = new Intent(activity, ScreenCaptureService.class);
            activity.stopService(stopCaptureIntent);
        }
        // The paused-camera flag is read before the engine's camera state is reset, so the reset
        // does not lose it.
        cameraPaused = getEngine().isCameraPaused();
        getEngine().resetCameraState();
        boolean videoType = NgnMediaType.isVideoType(session.getMediaType());
        boolean isOutgoing = session.isOutgoing();
        int sdk = Build.VERSION.SDK_INT;
        AppLog.info("SAV onCreate video call ? " + videoType + ", caller = " + isOutgoing
                + ", sdk = " + sdk);
        AppLog.debug("SAV onCreate bundle: " + AppLogger.describeBundle("SAV", getIntent().getExtras()));
        // Keep the screen powered on while the call is active
        letScreenOn();
        if (videoType) {
            getWindow().addFlags(128);
        } else {
            getWindow().addFlags(128);
        }
        // In landscape the window also goes full screen (FLAG_FULLSCREEN, 1024).
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(1024);
        }
        getEngine().getSettings().putString("TIME_MEETING_STARTED",
                AppLog.DATE_FORMAT.format(new Date(System.currentTimeMillis())), true);
        autoOpenExternalCamera         = getEngine().getSettings().getBoolean("AUTO_OPEN_EXTERNAL_CAMERA", ConfigDefaults.autoOpenExternalCamera);
        guidanceEnabled    = getEngine().getSettings().getBoolean("OPEN_EXTERNAL_CAMERA_AS_NEW_STREAM", false);
        hideSmallVideo         = getEngine().getSettings().getBoolean("HIDE_SMALL_VIDEO", AppFlags.isDebug);
        // exiting starts as the inverse of the SG build flag.
        boolean isSgBuild       = !NgnProject.isSgBuild;
        exiting = isSgBuild;
        boolean local = getEngine().getSettings().getBoolean("SHOW_LOCAL_VIDEO_AT_BIG_FIRSTLY", AppFlags.isDebugCopy);
        cameraRunning = !local;
        editingPhoto = local;
        getEngine();
        chatVisible = SessionManager.getPreferences().getBoolean("SUPPORT_SELVOVEL_GLASS", AppFlags.featureFlagE);
        // Picture-in-picture needs both the user setting and the system feature.
        pipAllowed = getEngine().getSettings().getBoolean("PICTURE_IN_PICTURE", ConferenceConfiguration.sdkAtLeastNougat)
                && getPackageManager().hasSystemFeature("android.software.picture_in_picture");
        MeetingStatusTracker tracker = MeetingStatusTracker.getInstance();
        tracker.setUserBusy(true);
        // Push data that was held back is handled here, once the user is marked busy.
        if (!tracker.isQueueEmpty()) {
            Bundle pending = tracker.pollNotification();
            PushServiceManager.handlePushNotification(0, this, pending, pending.getBoolean("trustedTarget"), true);
        }
        localUserId = NotificationEngine.getInstance().getUserIdentity();
        phoneReceiver = new PhonecallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // The phone-state receiver is registered before the session is attached, so call events
        // are seen from the start. It is unregistered in onDestroy.
        AndroidUtils.registerExportedReceiver(this, this.phoneReceiver, filter);
        attachSession(session, true);
        // isVideoCall is set from the attached session's media type, and cameraSwitching is its
        // inverse.
        cameraSwitching = !(isVideoCall = NgnMediaType.isVideoType(sipSession.getMediaType()));
        remoteContact = getEngine().getContacts().findContact(sipSession.getRemoteId());
        localContact = UserAccount.getInstance().getContact();

        // This static is cleared in onDestroy. Other code can read it to find the active remote
        // party.
        CallSessionHandler.reopenSessionId = sipSession.getRemoteId();
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        inForeground = NgnProject.isEsfp();
        guidanceInfo = new RemoteGuidanceInformation();

        DebugLog.log(logger, "", "SAV @onCreate VERSION_NAME = " + "4.7.52 " +
                "VERSION_RELEASE_DATE = " + "2024-10-22 11:57" + " ALLOW_USE_REMOTE_GUIDANCE ? " + inForeground + " USE_REMOTE_GUIDANCE ? " + controlStarted);
        registerReceivers();
        registerBluetoothReceiver();
        // OnCommunicationDeviceChangedListener exists only from API 31. An old listener is removed
        // before a new one is added, so two are never registered at once.
        if (sdk >= 31) {
            try {
                if (commDeviceListener != null) {
                    AppLog.notice(TAG + "SAV @onCommunicationDeviceChangedListener is not null, remve it firstly");
                    NgnApplication.getAudioManager().removeOnCommunicationDeviceChangedListener(commDeviceListener);
                }
            } catch (Throwable ignored) {
            }

            commDeviceListener = new AudioManager.OnCommunicationDeviceChangedListener() {
                @Override
                public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                    if (device == null) {
                        AppLog.notice(TAG + " SAV @onCommunicationDeviceChanged device ? null");
                    } else {
                        AppLog.notice(TAG + " SAV @onCommunicationDeviceChanged device ? " + device.getProductName() +
                                " type = " + device.getType() + " getId = " + device.getId() + " currentAudioOutputDeviceType = " + getCurrentAudioOutputDeviceType(ScreenAV.this));
                        // The view is reset only when several outputs exist and the new device
                        // type differs from the pending route. This avoids redrawing for a change
                        // that was expected.
                        if (getAudioController(ScreenAV.this) != null && getAudioController(ScreenAV.this).hasMultipleAudioOutputDevice() &&
                                device.getType() != getCurrentAudioOutputDeviceType(ScreenAV.this)) {
                            resetViewType(ScreenAV.this);
                        }
                    }
                }
            };
            // Callbacks arrive on the main executor, so they can touch views directly.
            NgnApplication.getAudioManager().addOnCommunicationDeviceChangedListener(getMainExecutor(), commDeviceListener);
        }

        menuState = ConferenceConfiguration.MenuState.MainMenu;
        inflater = LayoutInflater.from(this);
        rootLayout = findViewById(com.pelnerio.facepro.R.id.rootView);

        refreshCallState();
        AppLog.info("SAV session state = " + sipSession.getInviteState().name());
        // A session still in state NONE has not been dialled yet. The call is started here, after
        // the UI state has been refreshed.
        if (sipSession.getInviteState() == NgnInviteSession.InviteState.NONE) {
            sipSession.makeCall();
        }
        // An incoming call already accepted elsewhere, for example from a notification, goes
        // straight to connecting.
        if (getIntent().getBooleanExtra("accepted", false)) {
            prepareConnection();
        }
        ImHistoryManager.getInstance().addObserver(this);
        createP2pChat();
        CallObservable.getInstance().addObserver(this);
        // Device-specific tweak for model "w7": the voice-call stream (0) is set 2 below its
        // maximum with the UI shown, then raised by one step (ADJUST_RAISE). This ends one below
        // the maximum.
        if (Build.MODEL.compareToIgnoreCase("w7") == 0) {
            int maxVolume = NgnApplication.getAudioManager().getStreamMaxVolume(0);
            NgnApplication.getAudioManager().getStreamMaxVolume(0);
            NgnApplication.getAudioManager().getStreamVolume(0);
            NgnApplication.getAudioManager().setStreamVolume(0, maxVolume - 2, 1);
            NgnApplication.getAudioManager().adjustStreamVolume(0, 1, 1);
        }
        bindRecordingService();
    }

    @Override
    protected void onDestroy() {
        AppLog.info("SAV @onDestroy");
        // The AR scene view is destroyed first, so it stops rendering before the session and
        // camera it uses are released.
        if (this.arFragment != null) {
            ArSceneView sceneView = this.arFragment.arSceneView;
            if (sceneView != null) {
                sceneView.destroy();
            }
        }
        CallSessionHandler.reopenSessionId = null;
        ImHistoryManager.getInstance().deleteObserver(this);
        CallObservable.getInstance().deleteObserver(this);
        // Screen capture is stopped before the recording service is unbound and the conference
        // helper is stopped.
        if (isScreenCaptureServiceRunning()) {
            stopScreenCapture(0);
        }
        unbindRecordingService();
        ConferenceHelperService.stopConference(this);
        if (rtspClient != null && rtspClient.isStreaming()) {
            rtspClient.stop();
        }
        dismissPopup();
        if (callManager != null) {
            callManager.unregister();
        }
        // This mirrors the registration in onCreate and runs only on API 31 and above. The field
        // is cleared so a later onCreate starts with no listener.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                if (commDeviceListener != null) {
                    AppLog.notice(TAG + "SAV @onCommunicationDeviceChangedListener is not null, remve it firstly");
                    NgnApplication.getAudioManager().removeOnCommunicationDeviceChangedListener(commDeviceListener);
                }
            } catch (Throwable throwable) {
            }
            commDeviceListener = null;
        }
        if (phoneReceiver != null) {
            // Each unregister is wrapped in try/catch because unregistering a receiver that was
            // never registered throws IllegalArgumentException. This can happen when onCreate
            // returned early.
            try {
                unregisterReceiver(this.phoneReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(this.broadcastReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            broadcastReceiver = null;
        }
        if (localBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(localBroadcastReceiver);
            } catch (Exception exception) {
            }
            localBroadcastReceiver = null;
        }
        // SCO audio is stopped together with the Bluetooth receiver that managed it.
        if (bluetoothReceiver != null) {
            NgnApplication.getAudioManager().stopBluetoothSco();
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            bluetoothReceiver = null;
        }
        // The headset proxy was obtained through getProfileProxy and must be closed on the same
        // adapter.
        if (bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
        }
        if (hideControlsTask != null) {
            mHandler.removeCallbacks(hideControlsTask);
            hideControlsTask = null;
        }
        // Observers are removed before release and hangup, so this screen gets no callbacks while
        // it is being torn down. A hangup is sent only if the session is still connected.
        if (sipSession != null) {
            sipSession.deleteObservers();
            sipSession.setReusePeerConnection(false);
            sipSession.release();
            sipSession.releaseCallLog();
            if (sipSession.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED) {
                sipSession.hangup();
            }
            sipSession = null;
        }
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (conferenceController != null) {
            conferenceController.resetSession();
            conferenceController = null;
        }
        if (rotationObserver != null) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            rotationObserver = null;
        }
        // Camera resources exist only for video calls.
        if (isVideoCall) {
            releaseCameraResources();
        }
        super.onDestroy();
        if (arFragment != null) {
            arFragment = null;
        }
        // The static call state and the listener fields are cleared after super.onDestroy, so no
        // callback keeps this activity alive.
        CallSessionHandler.reopenSessionId = null;
        sessionListener = null;
        peerCallback = null;
        cameraEventListener = null;
        remoteTrackListener = null;
        permissionListener = null;
        cameraSwitchHandler = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.info("SAV onNewIntent");
        // Picture-in-picture requested through an intent clears any pending hold before the window
        // shrinks.
        if (intent.getBooleanExtra("enter-pip", false)) {
            sipSession.setPendingHold(false);
            enterPipMode();
        }
        if (sipSession != null){
            // An accept is handled only while not yet in call, and only if it names this session's
            // id. Id 0 means no id was given.
            if (viewType != ViewType.ViewInCall) {
                Bundle extras = intent.getExtras();
                if (extras != null
                        && extras.getBoolean("accepted", false)) {
                    long acceptedSessionId =
                            extras.getLong("acceptedSession", 0);
                    if (acceptedSessionId != 0
                            && acceptedSessionId == sipSession.getSessionId()) {
                        prepareConnection();
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This flag is read by the picture-in-picture callback to decide whether to restore the
        // full UI right away.
        isPaused = true;
    }

    @Override
    public void onPeekTouch(HitTestResult hitTestResult, MotionEvent event) {
        // Arrow tool: a press (ACTION_DOWN) records the start point, and each move (ACTION_MOVE)
        // rotates the model along whichever axis moved more since the last event. The "pinch"
        // field names hold the previous touch X and Y here, not pinch data.
        if (this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.SolidArrow) {
            if (event.getAction() == 0) {
                handleToolTouch(event);
                this.lastPinchDistance = event.getX();
                this.lastScale = event.getY();
                return;
            }
            if (event.getAction() == 2) {
                float diffX = event.getX() - lastPinchDistance;
                float diffY = event.getY() - lastScale;
                AppLog.verbose("SAV @onTapArrow diffX " + diffX + " diffY = " + diffY +
                        "\n tap.getX() = " + event.getX() + " tap.getX() = " + event.getY() +
                        "\n previousTap.getX() = " + lastPinchDistance + " previousTap.getY() = " + lastScale);
                // The dominant axis wins, so a diagonal drag rotates one way only. For example,
                // diffX = 12 and diffY = -7 gives a rotation in direction 1 by 12, and the Y
                // movement is dropped.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Moves of pinchThreshold (5 px) or less are ignored, so small jitter does not
                    // turn the model.
                    if (Math.abs(diffX) > this.pinchThreshold) {
                        if (diffX > 0.0F) {
                            rotateModelByArrow(1, diffX);
                        } else {
                            rotateModelByArrow(2, diffX);
                        }
                    }
                } else if (Math.abs(diffY) > this.pinchThreshold) {
                    if (diffY > 0.0F) {
                        rotateModelByArrow(4, diffY);
                    } else {
                        rotateModelByArrow(3, diffY);
                    }
                }
                // The reference point moves on every ACTION_MOVE, so each rotation uses only the
                // step since the last event, not the total drag.
                lastPinchDistance = event.getX();
                lastScale = event.getY();
            }
        } else if (this.photoEditorMenu.getToolType() != PhotoEditorMainMenu.ToolType.InsertText &&
                this.photoEditorMenu.getToolType() != PhotoEditorMainMenu.ToolType.Link &&
                this.photoEditorMenu.getToolType() != PhotoEditorMainMenu.ToolType.Selection) {
            if (this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.SolidPen ||
                    this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.HighlighterPen ||
                    photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Line) {
                if (event.getAction() == 0) {
                    // Only start drawing while the AR camera is tracking
                    if (arFragment.arSceneView.getArFrame().getCamera().getTrackingState() != TrackingState.TRACKING) {
                        return;
                    }
                    MaterialProperties materialProperties = MaterialProperties.Companion.getDEFAULT();
                    materialProperties.setColor(colorPicker.getSelectedColor());
                    this.drawing = DrawingNode.Companion.create(event.getX(), event.getY(), true,
                            materialProperties, arFragment.arSceneView, this.arCoordinator);
                    // create may return null, for example when the touch does not land on anything
                    // it can anchor to. Only a non-null stroke is tagged with the local user and
                    // added to the shared annotations.
                    if (drawing != null) {
                        AppLog.verbose("SAV @onPeekTouch " + drawing.isPlaneDrawing());
                        drawing.setDrawBy(localUserId);
                        this.arAnnotations.addNodes(drawing);
                    }
                } else if (event.getAction() == 2 && this.drawing != null) {
                    this.drawing.extend(event.getX(), event.getY());
                }
            } else {
                if (this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Oval ||
                        this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Rectangle) {
                    if (event.getAction() == 0) {
                        // Only start drawing while the AR camera is tracking
                        if (arFragment.arSceneView.getArFrame().getCamera().getTrackingState() != TrackingState.TRACKING) {
                            return;
                        }
                        // The press point is kept as the fixed corner. Every move redraws the
                        // whole shape from this corner rather than adding to it.
                        this.drawStartPoint = new Vector2f(event.getX(), event.getY());
                        MaterialProperties materialProperties = MaterialProperties.Companion.getDEFAULT();
                        materialProperties.setColor(colorPicker.getSelectedColor());
                        this.drawing = DrawingNode.Companion.create(event.getX(), event.getY(), true,
                                materialProperties, arFragment.arSceneView, this.arCoordinator);
                        if (this.drawing != null) {
                            this.drawing.setDrawBy(localUserId);
                            this.arAnnotations.addNodes(drawing);
                        }
                    } else if (event.getAction() == 2 && this.drawing != null) {
                        ArrayList<Vector2f> vector2fs = new ArrayList<>();
                        if (drawPath == null) {
                            drawPath = new Path();
                        }
                        // The path is reset and rebuilt on every move, so the drawing always
                        // matches the current drag and not the sum of all moves.
                        this.drawPath.reset();
                        // Offsets from the start corner. For example, a start at (100, 200) and a
                        // finger at (160, 150) give diffX = 60 and diffY = -50, so the shape spans
                        // (100, 200) to (160, 150).
                        float diffX = -this.drawStartPoint.x + event.getX();
                        float diffY = -this.drawStartPoint.y + event.getY();
                        if (photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Oval) {
                            this.drawPath.addOval(drawStartPoint.x, drawStartPoint.y,
                                    drawStartPoint.x + diffX, drawStartPoint.y + diffY, Path.Direction.CCW);
                        } else if (photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Rectangle) {
                            this.drawPath.addRect(drawStartPoint.x, drawStartPoint.y,
                                    drawStartPoint.x + diffX, drawStartPoint.y + diffY, Path.Direction.CCW);
                        }
                        ArrayList<Vector2f> points = ExtensionsKt.getPoints(drawPath,
                                1.0f, 1.0f, currentOrientation, null, null);
                        // The shape's point list replaces the stroke's points instead of extending
                        // them.
                        drawing.updateAllPoint(points);
                    }
                }
            }
        } else {
            this.arCoordinator.onTouch(hitTestResult, event);
        }
    }

    @Override
    protected void onPermissionDenied(String[] permissions) {
        super.onPermissionDenied(permissions);
        // Pending code 903 is passed to the conference controller on denial. Otherwise a denied
        // permission while the call is still trying hangs up for good.
        if (this.pendingActionCode == 903) {
            this.conferenceController.onLocationDenied();
        } else if (this.sipSession != null && viewType == ViewType.ViewTrying) {
            this.sipSession.hangup();
            this.sipSession.hangupPermanently();
        }
    }

    @Override
    protected boolean onPermissionGranted(String[] permissions) {
        AppLog.info("SAV @onPermissionGranted: pending code = " + this.pendingActionCode);
        int i = this.pendingActionCode;
        // Codes 1 and 2 start Bluetooth headset discovery and answer incoming calls. From API 31
        // the adapter is fetched only if BLUETOOTH_CONNECT is granted.
        if (i == 1 || i == 2) {
            if (bluetoothAdapter == null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(AppContext.getContext(), "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                        bluetoothAdapter = ((BluetoothManager) AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    }
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.getProfileProxy(this, bluetoothServiceListener, BluetoothProfile.HEADSET);
                }
            }
            if (!sipSession.isOutgoing()) {
                autoAnswerIfEnabled();
            } else {
                AppLog.info("Oops! Why outgoing call but need accept permission???");
                return true;
            }
            return true;
        }
        // Code 903 fetches the location and then runs onLeaveHint.
        if (i == 903) {
            getMyLocation();
            onLeaveHint();
            return true;
        }
        return super.onPermissionGranted(permissions);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        AppLog.info("SAV @onPictureInPictureModeChanged isInPictureInPictureMode ? " + inPip + ", isPausedActivity=" + isPaused + ", isStopedActivity=" + stopped);
        // audioOnly and inPictureInPicture follow the picture-in-picture state.
        this.audioOnly = inPip;
        this.inPictureInPicture = inPip;
        this.backgrounded = false;
        if (inPip) {
            if (this.viewType == ViewType.ViewInCall) {
                hideFullScreenUiForPip();
            }
        }  else {
            CallObservable.getInstance().refresh();
            // The full UI is restored only if the activity is not paused. A paused but still
            // visible activity marks the call connected instead.
            if (!isPaused) {
                if (viewType == ViewType.ViewInCall) {
                    restoreFullScreenUi();
                }
            } else if (!stopped) {
                callConnected = true;
            }
            // On leaving picture-in-picture, the per-session UI flags are reset before the screen
            // is shown again.
            sipSession.setPendingHold(false);
            sipSession.setAttachedObject(null);
            sipSession.setRemoteSharing(false);
            sipSession.setConnecting(false);
            // If another app is in front, the camera is paused and the latest screen is
            // relaunched. Otherwise this screen is brought back with the same session id.
            boolean inme = NotificationEngine.getTopActivityName().startsWith("com.pelnerio.norlevan");
            if (!inme) {
                sipSession.setCameraPaused(true);
                RecordingHandlerService.launchLatestScreen(getApplicationContext());
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("session-id", sipSession.getSessionId());
                BaseScreen.showScreenInNewTask(getBaseContext(), ScreenAV.class, bundle);
            }
        }
        if (isVideoCall && localRenderer != null) {
            localRenderer.setInPictureInPictureMode(isInPipMode());
        }
        // While in picture-in-picture the session only sends. This is set after every mode change.
        sipSession.setSendingOnly(isInPipMode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the shared handler after the framework has processed
        // them.
        RuntimePermissionHandler.onRequestPermissionsResult(ScreenAV.this, requestCode, null,
                permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;

        pipInScreenShare = getEngine().getPreferences().
                getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);

        // The block runs when the call was flagged as connected or the screen was never
        // backgrounded. Leaving picture-in-picture must switch the session out of sending-only
        // mode. The flag is cleared afterwards so the next resume does not repeat this.
        if (callConnected || !backgrounded) { //ao sair do pip, o sendingOnly deve ser akterado para false
            if (viewType == ViewType.ViewInCall) {
                restoreFullScreenUi();
            }
            sipSession.setSendingOnly(false);
            callConnected = false;
        }

        if (ignoreHandleEventLeaveHint) {
            ignoreHandleEventLeaveHint = false;
        }

        // The in-call state is broadcast to the recording service on each resume, but never after
        // the call terminated.
        if (!callTerminated.get() &&
                viewType == ViewType.ViewInCall) {
            sendStateBroadcast(RecordingHandlerService.STATE_IN_CALL);
        }

        NotificationEngine.getInstance().getPopupController().hide();

        if (viewType == ViewType.ViewInCall && isVideoCall) {
            restoreVideoState();
        }

        // A refresh deferred while the screen was not visible is applied now.
        if (conferenceController != null && conferenceController.hasPendingRefresh()) {
            conferenceController.refresh();
        }

        if (externalCameraBusy) {
            externalCameraBusy = false;
        }

        // The session is read once into a local for the null check. The later calls still go
        // through the field.
        NgnSipSession session = sipSession;
        if (session != null &&
                viewType == ViewType.ViewInCall && isVideoCall) {
            // The camera is restarted only for a connected video call with the camera enabled and
            // not already busy. Otherwise each condition is logged for diagnosis.
            if (session.isConnected() && sipSession.isCameraEnabled() && !externalCameraConnected) {
                sipSession.restartCamera();
            } else {
                AppLog.warn("Camera will not restart: #1 " +
                        sipSession.isConnected() + ", " +
                        sipSession.isCameraEnabled() + "," + !externalCameraConnected + "," +
                        sipSession.getCameraState());
            }
        } else {
            AppLog.warn("Camera will not restart: #2 " + (sipSession != null) + ", " + (viewType == ViewType.ViewInCall) + ", " + isVideoCall);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        getEngine().onScreenStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopped = true;
        String stopInfo =
                " isXiaomiDevice ? " + NgnApplication.isXiaomiDevice()
                        + " appInForeground ? " + NorleVan.appInForeground
                        + " isStuckPiP ? " + callConnected;
        if (!callTerminated.get()) {
            // This only acts in picture-in-picture while the call is still live. Stopping in PiP
            // either restores two-way media or relaunches this screen.
            if (isInPipMode()) {
                boolean homeScreenIsOnTop = false;
                // On Xiaomi devices, the PiP window being stopped has to be told apart from the
                // user reaching the home screen. Only the top activity of the first running task
                // is checked.
                if (NgnApplication.isXiaomiDevice()) {
                    ActivityManager am = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
                    // the home screen counts as on top when it heads the running task
                    for (ActivityManager.RunningTaskInfo foregroundTaskInfo : am.getRunningTasks(1)) {
                        homeScreenIsOnTop = ScreenHome.class.getName().
                                equals(foregroundTaskInfo.topActivity.getClassName());
                    }
                }
                // On Xiaomi, if something other than the home screen is on top or the app is not
                // in the foreground, the call stays here. Media is reset to two-way only when the
                // call is connected. In every other case the activity is started again with its
                // own intent.
                if ((NgnApplication.isXiaomiDevice() && (!homeScreenIsOnTop || !NorleVan.appInForeground))) {
                    if (callConnected) {
                        sipSession.setSendingOnly(false);
                    }
                } else {
                    final Intent interIntent = new Intent(this, ScreenAV.class);
                    final Bundle bundle = new Bundle();
                    bundle.putLong("session-id", sipSession.getSessionId());
                    interIntent.putExtras(bundle);
                    startActivity(getIntent());
                }
            }
        }
        AppLog.info("SAV onStop " + stopInfo);
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        // This runs every AR frame and switches the UI between tracking a plane and searching for
        // one.
        if (hasTrackedPlane()) {
            onArTrackingPlane();
        } else {
            showArSearching();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppLog.info("SAV onUserLeaveHint");
        // Picture-in-picture is entered when leaving only if allowed. While screen capture runs,
        // the preference must also permit PiP during screen share. Any pending hold is cancelled
        // so the call keeps running in the small window.
        if (pipAllowed) {
            if (getEngine().getPreferences().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false)
                    || !isScreenCaptureServiceRunning()) {
                sipSession.setPendingHold(false);
                enterPipMode();
            }
        }
    }

    /**
     * The status icon is cleared when the call is held. Otherwise it shows the audio or video
     * indicator for the session's media type, and other media types leave it unchanged.
     */
    void updateCallIcon(boolean dueToCallHold) {
        if (dueToCallHold) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (NgnMediaType.isAudioType(sipSession.getMediaType())) {
            statusText.setCompoundDrawablesWithIntrinsicBounds
                    (getResources().getDrawable(com.pelnerio.facepro.R.drawable.indicator_audio_call),
                            null, null, null);
            statusText.setCompoundDrawablePadding(8);
        } else if (NgnMediaType.isVideoType(sipSession.getMediaType())) {
            statusText.setCompoundDrawablesWithIntrinsicBounds
                    (getResources().getDrawable(com.pelnerio.facepro.R.drawable.indicator_video_call),
                            null, null, null);
            statusText.setCompoundDrawablePadding(8);
        }
    }

    /**
     * This receives events from the IM history manager and from the call observable. IM bundles
     * carry "add", "update" or "type". Call bundles carry "STATE". UI work is posted to the main
     * thread because notifications may come from other threads.
     */
    @Override
    public void update(Observable observable, Object data) {

        logger.log("SAV update() from " + observable.getClass().getCanonicalName());

        if (observable instanceof ImHistoryManager) {
            final Bundle b = (Bundle) data;
            if (b.containsKey("add")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnreadBadge(ScreenAV.this);
                        if (isVideoShared(ScreenAV.this)) {
                            getRemoteVideoController(ScreenAV.this).
                                    addMessage((NgnHistorySMSEvent)
                                            b.getSerializable("add"));
                        }
                        // The layout is refreshed only when the video container exists but is
                        // hidden.
                        if (getVideoContainer(ScreenAV.this) != null &&
                                getVideoContainer(ScreenAV.this).getVisibility() != View.VISIBLE) {
                            refreshLayoutState(ScreenAV.this);
                        }
                    }
                });
            } else if (b.containsKey("update")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isVideoShared(ScreenAV.this)) {
                            getRemoteVideoController(ScreenAV.this).
                                    refreshMessages();
                        }
                    }
                });
            } else if (b.containsKey("type")) {
                String imSeen = b.getString("type", "");
                if (imSeen.equals("seen")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUnreadBadge(ScreenAV.this);
                        }
                    });
                }
            }
        } else if (observable instanceof CallObservable && data instanceof Bundle) {
            Bundle d = (Bundle) data;
            AppLog.debug("SAV update: " + StringUtil.bundleToString(d));
            String stateKey = d.getString("STATE");
            // Phone-call state changes require a live session. A null session ends handling here.
            if (stateKey.equals("PHONE_CALL_STATE_CHANGED")) {
                if (sipSession == null) {
                    AppLog.trace("EVENT_PHONE_CALL_STATE_CHANGED but null session now!");
                    return;
                }
                boolean started = d.getBoolean("PHONE_CALL_STARTED");
                NgnInviteSession.InviteState callState = sipSession.getInviteState();
                AppLog.trace("EVENT_PHONE_CALL_STATE_CHANGED bluetooth call state = " + callState.name() + ", started = " + started);

                // During an active call, a starting phone call mutes the microphone, preview and
                // speaker, and reports the mute state to the conference. An ending phone call
                // reverses these steps.
                if (callState == NgnInviteSession.InviteState.INCALL) {
                    sipSession.muteMicrophoneSilently(started, true);

                    sipSession.stopPreview(started);
                    sipSession.muteSpeaker(started);
                    if (conferenceController != null) {
                        conferenceController.sendMuteState(started);
                    }
                    // The speaker is unmuted again only with a single audio output device, and
                    // only when the phone call ended while the speaker button was selected.
                    if (!audioController.hasMultipleAudioOutputDevice()) {
                        if (!started && speakerButton.isSelected()) {
                            audioController.muteSpeaker(false);
                        }
                    }

                    // When the phone call ends, Bluetooth headset tracking resumes. While it is
                    // active, the headset proxy, SCO link and receiver are all released so the
                    // phone call owns the audio route.
                    if (!started) {
                        registerBluetoothReceiver(); // subscribe to bluetooth headphone changes
                    } else {
                        // The proxy is closed and nulled first so that a later registration starts
                        // from a clean headset state.
                        if (bluetoothHeadset != null) {
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            bluetoothHeadset = null;
                        }
                        audioController.onBluetoothHeadphonePlugged(false);
                        if (audioController.isBluetoothScoOn()) {
                            audioController.setBluetoothSco(false);
                        }
                        if (bluetoothReceiver != null) { // unsubscribe from bluetooth headphone changes
                            unregisterReceiver(bluetoothReceiver);
                            bluetoothReceiver = null;
                        }
                    }
                } else if (callState != NgnInviteSession.InviteState.TERMINATING &&
                        callState != NgnInviteSession.InviteState.TERMINATED && started) {
                    ActionConfig actionConfig = new ActionConfig();
                    // Reply to the invite with the SIP status 486 (Busy Here) because a phone call
                    // started while this session was not yet in the call. The session is marked
                    // for permanent hangup before the configured hangup is sent.
                    actionConfig.setResponseLine((short) 486, "I am busy!");
                    sipSession.hangupPermanently();
                    sipSession.hangupWithConfig(actionConfig);
                }
            } else if (stateKey.equals("ID_VERIFICATION_FAILED")) {

                String remoteUid = d.getString("REQUEST_ID");
                String senderId = d.getString("SENDER_ID");
                int callHoldStatus = d.getInt("ERROR_CODE");
                conferenceController.sendInfoCommandWithIndex(remoteUid, senderId,
                        103, callHoldStatus);
            } else if (stateKey.equals("EVENT_SCREEN_RECORDING_CONFIG_CHANGED")) {
                // Screen capture is restarted on a recording-config change only if the capture
                // service already runs and the device is on API 33 (Tiramisu) or newer.
                if (isScreenCaptureServiceRunning() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    startScreenCapture();
                }
            } else if (stateKey.equals("SCREEN_RECORDING_STATE_CHANGED")) {
                boolean recording = d.getBoolean("RECORDING_STATE");
                ScreenCaptureService.logInfo("SAV EVENT_SCREEN_RECORDING_STATE_CHANGED >" + recording
                        + ", call terminated ? " + callTerminated.get());
                // Recording events that arrive after the call terminated are dropped, so the
                // session's release flag is not touched once the call is gone.
                if (callTerminated.get()) {
                    return;
                }
                // While recording, the session release is held pending. Stopping clears the flag
                // and recomputes the screen-share resolution.
                if (recording) {
                    sipSession.setPendingRelease(true);
                } else {
                    sipSession.setPendingRelease(false);
                    sipSession.computeScreenShareResolution(0, 0, 0, 2);
                }
            }
        } else {
                logger.log("SAV update() but no code handler");
        }
    }

    /**
     * The code value is passed as the Toast duration. The toast is not centred.
     */
    void showToast(int resId, int code) {
        showToastForCode(resId, code, false);
    }

    void showToastForCode(int resId, int code, boolean center) {
        // A new Toast is built on every call except on API 25 (N_MR1), where the existing instance
        // is reused. With a new instance, the previous text is not updated in place.
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            toast = Toast.makeText(activity, "", code);
        }
        toast.setText(resId);
        toast.setDuration(code);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so the user leaves this screen only through the call
        // controls.
        return; // back button is ignored on this screen
    }

	// Accessors that the inner classes and the helper classes of this screen call.
	static int getCurrentOrientation(ScreenAV av) {
		return av.currentOrientation;
	}

	static AddTextPopup getAddTextPopup(ScreenAV av) {
		return av.photoEditorController;
	}

	static CanvasView getAnnotationCanvas(ScreenAV av) {
		return av.canvasView;
	}

	static ArDrawManager getArDrawManager(ScreenAV av) {
		return av.arAnnotations;
	}

	static ImageView getBadgeView(ScreenAV av) {
		return av.badgeIconView;
	}

	static ImageView getCameraSwitchButton(ScreenAV av) {
		return av.switchCameraButton;
	}

	static List getCaptureList(ScreenAV av) {
		return av.pendingList;
	}

	static int getCurrentAudioOutputDeviceType(ScreenAV av) {
		return av.lastAudioMode;
	}

	String getLocalUserId() {
		return localUserId;
	}

	static Handler getHandler(ScreenAV av) {
		return av.uiHandler;
	}

	Activity getHostActivity() {
		return activity;
	}

	static Activity getHostActivity(ScreenAV av) {
		return av.activity;
	}

	static float getLocalZoom(ScreenAV av) {
		return av.zoomScale;
	}

	static void setZoomLevel(ScreenAV av, float value) {
		av.zoomScale = value;
	}

	static int getNetworkQuality(ScreenAV av) {
		return av.videoQuality;
	}

	static RuntimePermissionHandler.PermissionCallback getPermissionHandler(ScreenAV av) {
		return av.permissionListener;
	}

	static VideoViewRenderer getRemoteRendererOf(ScreenAV av) {
		return av.remoteRenderer;
	}

	static String getRemoteStreamId(ScreenAV av) {
		return av.itemCode;
	}

	static ConferenceView getRemoteVideoController(ScreenAV av) {
		return av.glassOverlay;
	}

	static TextView getTimerLabel(ScreenAV av) {
		return av.durationText;
	}

	static NgnContact getUserProfile(ScreenAV av) {
		return av.localContact;
	}

	static View getVideoParent(ScreenAV av) {
		return av.videoView;
	}

	static ImageView getZoomButton(ScreenAV av) {
		return av.localZoomButtonTmp;
	}

	static void setCallStarting(ScreenAV av, boolean value) {
		av.callStarted = value;
	}

	static boolean isCallConnecting(ScreenAV av) {
		return av.callStarted;
	}

	static boolean isCameraPausedFor(ScreenAV av) {
		return av.cameraPaused;
	}

	static boolean isExitingState(ScreenAV av) {
		return av.exiting;
	}

	static boolean isRenderersSwapped(ScreenAV av) {
		return av.viewsSwapped;
	}

	static boolean isSingleVideoMode(ScreenAV av) {
		return av.singleViewMode;
	}

	static boolean isVideoMode(ScreenAV av) {
		return av.isVideoCall;
	}

	static boolean isVideoPaused(ScreenAV av) {
		return av.isBasicVersion;
	}

	static boolean needsAdvancedVersion(ScreenAV av) {
		return av.isBasicVersion;
	}

	static void setPhotoEditing(ScreenAV av, boolean value) {
		av.editingPhoto = value;
	}

	static void setRotated(ScreenAV av, boolean value) {
		av.isActivityRotated = value;
	}

	static BluetoothHeadset getBluetoothHeadset(ScreenAV av) {
		return av.bluetoothHeadset;
	}

	static BottomSheetBehavior getBottomSheetBehavior(ScreenAV av) {
		return av.bottomSheetBehavior;
	}

	static ImageView getCameraButton(ScreenAV av) {
		return av.cameraButton;
	}

	static Map<String, CameraBundle> getCameraInfoMap(ScreenAV av) {
		return av.cameraInfoMap;
	}

	static ImageView getDeleteLocalButton(ScreenAV av) {
		return av.deleteLocalButton;
	}

	static Timer getHideTimer(ScreenAV av) {
		return av.callTimer;
	}

	static ImageView getHintImage(ScreenAV av) {
		return av.hintImage;
	}

	static VideoViewRenderer getLocalRenderer(ScreenAV av) {
		return av.localRenderer;
	}

	static LocationInfo getUploadFallbackLocation(ScreenAV av) {
		return av.uploadFallbackLocation;
	}

	static Measuring getMeasuring(ScreenAV av) {
		return av.measuring;
	}

	static float getMinZoom(ScreenAV av) {
		return av.minZoom;
	}

	static Runnable getPendingRunnable(ScreenAV av) {
		return av.pendingRunnable;
	}

	static VideoViewRenderer getPreviewRenderer(ScreenAV av) {
		return av.previewRenderer;
	}

	static InCallBaseBinding getSceneBinding(ScreenAV av) {
		return av.sceneBinding;
	}

	static ImageView getShowLocalPreviewButton(ScreenAV av) {
		return av.showLocalPreviewButton;
	}

	static Bitmap getSnapshotBitmap(ScreenAV av) {
		return av.snapshotBitmap;
	}

	static long getStartTime(ScreenAV av) {
		return av.startTime;
	}

	static TextView getStatusText(ScreenAV av) {
		return av.statusText;
	}

	static float getTouchX(ScreenAV av) {
		return av.touchX;
	}

	static float getTouchY(ScreenAV av) {
		return av.touchY;
	}

	static ViewGroup getVideoContainer(ScreenAV av) {
		return av.videoContainer;
	}

	static ViewGroup videoContainerOf(ScreenAV av) {
		return av.videoContainer;
	}

	static VideoViewRenderer glassRendererOf(ScreenAV av) {
		return av.glassRenderer;
	}

	static boolean isCameraPaused(ScreenAV av) {
		return av.cameraPaused;
	}

	static boolean isEditingPhoto(ScreenAV av) {
		return av.editingPhoto;
	}

	boolean isGuidanceActive() {
		return isRemoteGuidanceActive();
	}

	static boolean isGuidanceActive(ScreenAV av) {
		return av.isRemoteGuidanceActive();
	}

	static boolean isMainRendererActive(ScreenAV av) {
		return av.mainRendererActive;
	}

	static boolean isPendingFlag(ScreenAV av) {
		return av.pendingFlag.get();
	}

	static boolean isScreenShareActive(ScreenAV av) {
		return av.isScreenShareActive;
	}

	boolean isScreenSharing() {
		return isScreenSharing;
	}

	static boolean isScreenSharing(ScreenAV av) {
		return av.isScreenSharing;
	}

	static AvCallSession.CallLogWriter loggerOf(ScreenAV av) {
		return av.logger;
	}

	static VideoViewRenderer mainRendererOf(ScreenAV av) {
		return av.mainRenderer;
	}

	static PhotoEditorMainMenu photoEditorMenuOf(ScreenAV av) {
		return av.photoEditorMenu;
	}

	static LocationInfo lastFoundLocationOf(ScreenAV av) {
		return av.lastFoundLocation;
	}

	static float scaleFactorOf(ScreenAV av) {
		return av.scaleFactor;
	}

	static void setCaptureRequested(ScreenAV av, boolean value) {
		av.captureRequested = value;
	}

	static void setLocalRenderer(ScreenAV av, VideoViewRenderer value) {
		av.localRenderer = value;
	}

	static void setRecordingPaused(ScreenAV av, boolean value) {
		av.isRecordingPaused = value;
	}

	static void setTouchX(ScreenAV av, float value) {
		av.touchX = value;
	}

	static void setScaleFactor(ScreenAV av, float value) {
		av.scaleFactor = value;
	}

	static void setScreenShareActive(ScreenAV av, boolean value) {
		av.isScreenShareActive = value;
	}

	static void setSwitchingCamera(ScreenAV av, boolean value) {
		av.isSwitchingCamera = value;
	}

	boolean isRecording() {
		return isRecording;
	}

	static boolean isRecording(ScreenAV av) {
		return av.isRecording;
	}

	boolean isCaptureMode() {
		return isCaptureMode;
	}

	boolean isRecallReceived() {
		return isRecallReceived;
	}

	boolean isInPictureInPicture() {
		return inPictureInPicture;
	}

	boolean isPhotoEditorShown() {
		return isPhotoEditorShown(this);
	}

	static boolean hasOverlayPermission(ScreenAV av) {
		return av.hasOverlayPermission();
	}

	static boolean isSessionActive(ScreenAV av) {
		return av.isSessionActive();
	}

	static void refreshCallState(ScreenAV av) {
		av.refreshCallState();
	}

	static void stopRemoteGuidance(ScreenAV av) {
		av.stopRemoteGuidance();
	}

	void hideRenderers() {
		hideRenderers(this);
	}

	void setLocationInfo(LocationInfo locationInfo) {
		setLocationInfo(this, locationInfo);
	}

	static void showMoreMenu(ScreenAV av, View anchor) {
		av.showMoreMenu(anchor);
	}

	LocationInfo getAddressReplyLocation() {
		return addressReplyLocation;
	}

	RemoteGuidanceInformation getActiveStream() {
		return guidanceInfo;
	}

	Map<String, CameraBundle> getCameraBundles() {
		return cameraInfoMap;
	}

	ConferenceMediaController getCameraSource() {
		return audioController;
	}

	CameraSession.CameraCallback getFocusDispatcher() {
		return cameraCallback;
	}

	static boolean isSharingLocal(ScreenAV av) {
		return av.isSharingLocalOrNot();
	}

	static void resetARFor(ScreenAV av) {
		av.resetARView();
	}

	static void switchCamera(ScreenAV av) {
		av.switchLocalCamera();
	}

	static void forwardMcuEvent(ScreenAV av, JsonMessage message) {
		av.handleMcuEvent(message);
	}

	static void updateArNodePair(ScreenAV av, Nodes nodes, Nodes updates) {
		av.handleNodePair(nodes, updates);
	}

	static boolean hangUpCallFromView(ScreenAV av) {
		return av.hangUpCall();
	}

	static void hideOverlayFor(ScreenAV av) {
		av.hideControlsOverlay();
	}

	static void handleInviteEvent(ScreenAV av, Intent intent) {
		av.handleSipEvent(intent);
	}

	static void handleNetworkChanged(ScreenAV av, Intent intent) {
		av.handleNetworkStateChanged(intent);
	}

	static void handleRegistrationEvent(ScreenAV av, Intent intent) {
		av.handleSipRegistrationChanged(intent);
	}

	static void handleMessagingEvent(ScreenAV av, Intent sessionIntent) {
		av.handleMessagingIntent(sessionIntent);
	}

	static void handleReconnectCall(ScreenAV av, Intent intent) {
		av.handleReconnectionCall(intent);
	}

	static void handleHeadsetPlug(ScreenAV av, Intent intent) {
		av.handleHeadsetState(intent);
	}

	static void toggleExternalCameraAt(ScreenAV av, boolean flag, int index, int retry) {
		av.openExternalCamera(flag, index, retry);
	}

	static void forwardStreamState(ScreenAV av, boolean enabled, int streamId) {
		av.updateStreamState(enabled, streamId);
	}

	static void startArAnnotation(ScreenAV av, boolean fromRemote) {
		av.handleStartARAnotate(fromRemote);
	}

	// ============================ members the call screen and its helpers call (calls area) ============================

	// --- listeners and tasks that the screen registers or posts ---

	/** The data channel's messages go to the commands manager. Set when the manager is made. */
	private AvCallSession.DataChannelListener sessionListener;

	/** The media engine's answers to a media update, and the remote's sending state. */
	private PeerConnectionFactory.PeerConnectionCallback peerCallback = new PeerConnectionFactory.PeerConnectionCallback() {
		@Override
		public void onRequestUpdateStreamSuccess(ParticipantPermissions oldValues) {
			logMessage("SAV media update accepted");
		}

		@Override
		public void onRequestUpdateStreamDenied(ParticipantPermissions oldValues) {
			runOnUiThread(() -> showToast(getString(R.string.mcu_meeting_error_request_failed), Toast.LENGTH_SHORT));
		}

		@Override
		public void onSendingVideoStatus(String userId, boolean sending) {
			runOnUiThread(() -> {
				if (remoteContact != null && userId != null && userId.equals(remoteContact.getUserId())) {
					remoteVideoOn = sending;
					getRemoteRenderer(ScreenAV.this).setCameraIsOff(!sending);
				}
			});
		}

		@Override
		public void onFailUpdatingSignal() {
			logMessage("SAV media update signal failed");
		}
	};

	/** The local camera's open and close, as the media engine reports them. */
	private PeerConnectionFactory.OnCameraEventListener cameraEventListener = new PeerConnectionFactory.OnCameraEventListener() {
		@Override
		public void onClosed(int errorCode) {
			runOnUiThread(ScreenAV.this::updateVideoButton);
		}

		@Override
		public void onOpened(int cameraID, int captureFps) {
			runOnUiThread(ScreenAV.this::updateVideoButton);
		}

		@Override
		public void onOpening(int errorCode, int width) {
			logMessage("SAV camera opening " + errorCode + ", " + width);
		}
	};

	/** The remote's streams: its camera coming and going. */
	private AvCallSession.UserStreamListener remoteTrackListener = new AvCallSession.UserStreamListener() {
		@Override
		public void onUserEvent(String userId, int event) {
			logMessage("SAV user event " + userId + " " + event);
		}

		@Override
		public void onUserLeft(boolean success, String email, String name, String id) {
			runOnUiThread(() -> handleAnotherCameraEvent(false, id));
		}

		@Override
		public void onUserJoined(boolean success, String email, String name, String id, String extra) {
			runOnUiThread(() -> handleAnotherCameraEvent(true, id));
		}
	};

	/** While the callee's phone has not rung yet, the call is kept alive; the task ends the wait. */
	private final Runnable keepCallingTask = () -> {
		if (sipSession != null && sipSession.getInviteState() == NgnInviteSession.InviteState.INPROGRESS) {
			hangUpWithReason("reason", "timeout");
		}
	};

	/** Closes the screen of a call whose session was replaced by a reconnect. */
	private final Runnable reconnectRunnable = () -> {
		if (!isFinishing()) {
			refreshCallState();
		}
	};

	/** Calls the remote again after a failed attempt. */
	private final Runnable retryCallRunnable = () -> {
		if (sipSession != null && !isFinishing()) {
			new ConferenceCallMaker(ScreenAV.this).continueCall(sipSession);
		}
	};

	/** Work another part of the screen schedules; nothing by default. */
	private Runnable delayedTask;

	/** The Bluetooth headset profile: the call's sound follows a headset that connects. */
	private final BluetoothProfile.ServiceListener bluetoothServiceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				bluetoothHeadset = (BluetoothHeadset) proxy;
				hasBluetooth = !bluetoothHeadset.getConnectedDevices().isEmpty();
				if (hasBluetooth && audioController != null) {
					audioController.onBluetoothHeadphonePlugged(true);
				}
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				bluetoothHeadset = null;
			}
		}
	};

	private final View.OnClickListener showLocalPreviewClickListener = v -> {
		boolean show = localRenderer.getVisibility() != View.VISIBLE;
		setLocalVideoVisibility(show ? View.VISIBLE : View.GONE);
	};

	private final View.OnClickListener photoEditorMenuClickListener = v -> photoEditorMenu.toggleFloatingMenu();

	/** Touches on the local video: focus there. */
	private final View.OnTouchListener localTouchListener = (v, event) -> {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			handleTouchFocus(event);
		}
		return true;
	};

	/** Touches on the remote video: draw there when annotating, else focus the remote camera. */
	private final View.OnTouchListener remoteTouchListener = (v, event) -> {
		if (isAnnotating()) {
			handleToolTouch(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			handleTouchFocus(event);
		}
		return true;
	};

	/** Touches on the AR canvas: place the tool there. */
	private final View.OnTouchListener arTouchListener = (v, event) -> {
		handleToolTouch(event);
		return true;
	};

	// --- call state ---

	boolean isInVideoCall() {
		return isVideoCall && callActive;
	}

	static boolean isInConference(ScreenAV av) {
		return av.callActive;
	}

	/** The recording service (which holds the messenger) is running: it is told of stream changes. */
	private boolean isLeavingCall() {
		return isRecordingActive();
	}

	private boolean autoAnswerIfEnabled() {
		return checkAutoAnswer() && prepareConnection();
	}

	static void acceptCallFromView(ScreenAV av) {
		av.prepareConnection();
	}

	private void onCallConnected() {
		callActive = true;
		startTime = System.currentTimeMillis();
		sipSession.setStartTime(startTime);
		mHandler.removeCallbacks(keepCallingTask);
		busy.set(false);
		mHandler.removeCallbacks(hideControlsTask);
	}

	private void refreshInCallView() {
		loadInCallView();
	}

	/** Shows one of the call's views: 0 none, 1 trying, 2 ringing, 3 in call, 4 connecting. */
	private void switchView(int view) {
		if (view == 3) {
			loadInCallView();
		} else {
			loadTryingView(view);
		}
	}

	private void clearCallState() {
		callActive = false;
		controlStarted = false;
		guidanceInfo.stopRemoteGuidance();
		if (conferenceController != null) {
			conferenceController.resetStates();
		}
	}

	private void handleCallTerminated(short sipCode, String phrase) {
		clearCallState();
		closeConferenceScreen(sipCode, phrase);
	}

	private void closeScreen(String why) {
		logMessage("SAV close screen: " + why);
		if (!isFinishing()) {
			finish();
		}
	}

	private void terminateSession(AvCallSession session, String key, String value) {
		sendHangUp(session, key, value);
	}

	private void resetGuidanceState() {
		guidanceInfo.stopRemoteGuidance();
		controlStarted = false;
		if (audioController != null) {
			audioController.setRemoteGuidance(false, false);
		}
	}

	private void stopGuidanceSession() {
		if (guidanceInfo.isStartRemoteGuidance()) {
			sendGuidanceMessageNoReceipt(guidanceInfo.getmStreamId(), guidanceInfo.getmVictim());
		}
		resetGuidanceState();
	}

	private void sendRemoteStatus() {
		sendCameraStatus();
	}

	/** Sends a chat message to the remote in the call's own 1:1 chat. */
	private void sendTextMessage(String text, String atUser) {
		new ChatSession(ChatUtils.withDefaultSuffix(remoteContact.getUserId())).sendTextMessageTo(text, atUser);
	}

	private void sendStateBroadcast(int action) {
		sendDrawMessage(action, null);
	}

	static void applyState(ScreenAV av, int action) {
		av.sendDrawMessage(action, null);
	}

	/** Tells the recording service (the floating video window) of a change of the call. */
	private void sendToRecordingService(int action, Bundle bundle) {
		Intent intent = new Intent(activity, RecordingHandlerService.class);
		intent.putExtra("action", action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startService(intent);
	}

	private boolean isRecordingActive() {
		return isRecording;
	}

	private void stopRecording(int reason) {
		if (isRecording) {
			RecordingHandlerService.stopRecording(this);
			isRecording = false;
			logMessage("SAV recording stopped, reason " + reason);
		}
	}

	private void showCallStatus(int resId) {
		if (statusText != null) {
			statusText.setText(resId);
		}
	}

	private void showDebugToast(String text) {
		if (ConferenceConfiguration.isDebugEnabled) {
			showToast(text, Toast.LENGTH_SHORT);
		}
	}

	void logMessage(String text) {
		logger.log(text);
	}

	void logDebug(String text) {
		AppLog.debug("SAV " + text);
	}

	private void onLeaveHint() {
		handleLeaveHint();
	}

	private boolean isInPipMode() {
		return inPictureInPicture;
	}

	private boolean isFullScreenMode() {
		return controlsHidden;
	}

	private boolean isCompactLayout() {
		return singleViewMode;
	}

	static void updateSessionState(ScreenAV av, AvCallSession session, boolean firstAttempt) {
		av.attachSession(session, firstAttempt);
		av.refreshCallState();
	}

	static void updateUnreadBadge(ScreenAV av) {
		av.updateUnreadCount();
	}

	private void updateUnreadBadge() {
		updateUnreadCount();
	}

	// --- roles in remote guidance ---

	private boolean isUserActiveExpert() {
		return guidanceInfo.isUserActiveExpert(localUserId);
	}

	private boolean isUserExpert() {
		return isActiveExpert();
	}

	private boolean isExpertSide() {
		return isActiveExpert();
	}

	static boolean isExpert(ScreenAV av) {
		return av.isActiveExpert();
	}

	private boolean isUserWorker() {
		return isUserVictim();
	}

	private boolean isWorker() {
		return isUserVictim();
	}

	private boolean isUserOperator() {
		return guidanceInfo.isStartRemoteGuidance() && !isUserActiveExpert() && !isUserVictim();
	}

	private boolean isActiveRemoteGuidanceSession() {
		return guidanceInfo.isStartRemoteGuidance();
	}

	private boolean isMyStreamGuided() {
		return localUserId.equals(guidanceInfo.getmStreamId());
	}

	private boolean isRemoteControlTarget() {
		return controlStarted && !isActiveExpert();
	}

	private boolean isLocalArInitiator() {
		return localUserId.equals(arStartUser);
	}

	private String getStartUserId() {
		return arStartUser;
	}

	private boolean isSharingCamera() {
		return audioController.isCameraOn() && callActive;
	}

	boolean isControlStarted() {
		return controlStarted;
	}

	boolean isGuidanceMenuShown() {
		return remoteGuidanceMenu != null && remoteGuidanceMenu.getVisibility() == View.VISIBLE;
	}

	boolean isGuidanceModeActive() {
		return isGuidanceActive();
	}

	private boolean isGuidanceMenuMode() {
		return isGuidanceMenuShown();
	}

	private boolean isScreenShareLayout() {
		return isScreenShareActive;
	}

	private boolean isPhotoEditorLayout() {
		return photoEditorShown;
	}

	private boolean isPhotoEditorMode() {
		return photoEditorShown;
	}

	private boolean isPhotoEditorActive() {
		return photoEditorView != null && photoEditorShown;
	}

	private boolean isDrawingMode() {
		return showPhotoEditor;
	}

	private boolean isAnnotating() {
		return photoEditorShown || arStarted;
	}

	private boolean isAnnotationBlocked() {
		return isVideoPaused(this) || !callActive;
	}

	boolean isArAnnotationShown() {
		return arStarted;
	}

	private boolean isArAvailable() {
		return arSupported != null && arSupported;
	}

	static boolean canStartArCore(ScreenAV av) {
		return Boolean.TRUE.equals(av.arSupported);
	}

	static boolean canUseCamera(ScreenAV av) {
		return !av.inPictureInPicture;
	}

	static boolean canShowPreview(ScreenAV av) {
		return av.conferenceMode;
	}

	boolean isRemoteFocusMode() {
		return conferenceController.isFocusModeOn();
	}

	boolean isRemoteFocusLocked() {
		return conferenceController.isFocusLocked();
	}

	private boolean isTextInputOpen() {
		return photoEditorController != null && photoEditorController.isShowing();
	}

	static boolean isMenuOpen(ScreenAV av) {
		return av.popupMenu != null && av.menuState == ConferenceConfiguration.MenuState.SubMenu;
	}

	static boolean isUserInteracting(ScreenAV av) {
		return av.userInteracting;
	}

	static boolean isInCallLayout(ScreenAV av) {
		return av.viewType == ViewType.ViewInCall;
	}

	static boolean isPreviewOnly(ScreenAV av) {
		return !av.callActive;
	}

	static boolean isFixedOrientation(ScreenAV av) {
		return av.forceLandscapeScreen;
	}

	static boolean isRotationLocked(ScreenAV av) {
		return av.forceLandscapeScreen;
	}

	private boolean useUnrotatedSize() {
		return forceLandscapeScreen;
	}

	private boolean isLocalVideoEnabled() {
		return audioController.isCameraOn();
	}

	// --- camera states of this side ---

	private boolean localFlashlightOn;
	private boolean focusManuallyEnabled;
	private int myZoomLevel = 100;
	private int pendingResolutionCount;
	private boolean waitingForRegistration;

	static boolean isFlashlightOn(ScreenAV av) {
		return av.localFlashlightOn;
	}

	static void setFlashlightOn(ScreenAV av, boolean on) {
		av.localFlashlightOn = on;
	}

	static boolean isFocusManuallyEnabled(ScreenAV av) {
		return av.focusManuallyEnabled;
	}

	static void setFocusManuallyEnabled(ScreenAV av, boolean on) {
		av.focusManuallyEnabled = on;
	}

	static int getMyZoomLevel(ScreenAV av) {
		return av.myZoomLevel;
	}

	static void setMyZoomLevel(ScreenAV av, int level) {
		av.myZoomLevel = level;
	}

	static void setPendingResolutionCount(ScreenAV av, int count) {
		av.pendingResolutionCount = count;
	}

	static void setWaitingForRegistration(ScreenAV av, boolean waiting) {
		av.waitingForRegistration = waiting;
	}

	static void updateFlashlightButton(ScreenAV av, boolean on) {
		if (av.flashButton != null) {
			av.flashButton.setSelected(on);
		}
	}

	static void updateFocusButton(ScreenAV av, boolean on) {
		if (av.focusButton != null) {
			av.focusButton.setSelected(on);
		}
	}

	static void updateZoomSlider(ScreenAV av, int level) {
		av.updateZoomIndicator(level);
	}

	private void updateZoomIndicator(int level) {
		if (focusTextView != null) {
			focusTextView.setText(level / 100f + "x");
		}
	}

	private void applyZoomLevel(int level) {
		applyZoomLevel(this, level);
	}

	static void applyZoomLevel(ScreenAV av, int level) {
		av.conferenceController.setZoomLevel(level);
		if (av.remoteGuidanceMenu != null) {
			av.remoteGuidanceMenu.setZoomVisible(true);
		}
		av.updateZoomIndicator(level);
	}

	private void setFlashState(boolean on) {
		if (flashIcon != null) {
			flashIcon.setSelected(on);
		}
	}

	private void setMicState(boolean on) {
		if (flashButton != null) {
			flashButton.setSelected(on);
		}
	}

	private void setBrightness(int level) {
		android.view.WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness = Math.max(0.01f, Math.min(1f, level / 100f));
		getWindow().setAttributes(attributes);
	}

	private void setSpeakerphone(boolean on) {
		audioController.muteSpeaker(!on);
		setButtonState(speakerButton, on ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
	}

	private void setButtonState(ImageView button, CallOptionItem.State state) {
		applyOptionState(button, state);
	}

	static void setAudioFocused(ScreenAV av, boolean focused) {
		AudioManager audioManager = (AudioManager) av.getSystemService(Context.AUDIO_SERVICE);
		if (focused) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		} else {
			audioManager.abandonAudioFocus(null);
		}
	}

	private void restoreAudioRoute(int route) {
		if (route >= 0) {
			selectAudioOutput(route);
		}
	}

	static void refreshAudioState(ScreenAV av) {
		av.setButtonState(av.speakerButton, av.audioController.isSpeakerPhoneOn() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
	}

	static void updateAudioOutputState(ScreenAV av, boolean goTo, int position) {
		if (goTo) {
			av.conferenceController.sendStreamLevel("", position);
		} else {
			av.conferenceController.sendStreamCommand("", position, "");
		}
	}

	private void restartLocalCamera() {
		sipSession.restartCameraCapture();
	}

	static void restartArSession(ScreenAV av) {
		av.sipSession.restartCameraCapture();
	}

	/** Zoom, exposure, flash, focus and PTZ under keys that parseCameraCapability does not read; the reports use getCameraCapabilityBundle. */
	static Bundle buildCameraCapabilityBundle(BaseScreen screen, AvCallSession session, ConferenceMediaController media,
											  UVCCameraHelper usbHelper, IpCameraController ipCamera) {
		Bundle bundle = new Bundle();
		boolean external = media != null && media.isExternalCamera();
		boolean ip = media != null && media.isIpCamera();
		bundle.putString("zoom", String.valueOf(ip ? ipCamera != null && ipCamera.supportsZoom() : session.isZoomSupported()));
		bundle.putString("zoom_max", String.valueOf(session.getMaxZoom()));
		bundle.putString("zoom_min", String.valueOf(session.getMinZoom()));
		bundle.putString("zoom_current", String.valueOf(session.getCurrentZoom()));
		bundle.putString("exposure", String.valueOf(!external && session.isAdjustExposureSupported()));
		bundle.putString("exposure_current", String.valueOf(session.getCurrentExposure()));
		bundle.putString("flashlight", String.valueOf(!external && session.isFlashAvailable()));
		bundle.putString("focus", String.valueOf(ip ? ipCamera != null && ipCamera.supportsFocus() : session.isFocusSupported()));
		bundle.putString("pan_tilt", String.valueOf(ip && ipCamera != null && ipCamera.supportsPtz()));
		bundle.putString("external_camera", String.valueOf(external));
		return bundle;
	}

	static Bundle buildCameraCapability(ScreenAV av, AvCallSession session, ConferenceMediaController media,
										UVCCameraHelper usbHelper, IpCameraController ipCamera) {
		return getCameraCapabilityBundle(av, session, media, usbHelper, ipCamera);
	}

	/** Zoom as a remote asked: in (mode 1), out (mode -1) or to a level; 0 when done, -1 when the camera can't. */
	static int computeSizeRatio(ScreenAV av, boolean remote, int mode, int value) {
		if (av.audioController.isIpCamera()) {
			return mode == 0 ? av.ipCameraController.setZoomLevel(value) : av.ipCameraController.setZoomDirection(mode, Math.abs(value));
		}
		if (!av.sipSession.isZoomSupported()) {
			return -1;
		}
		int level = mode == 0 ? value : av.sipSession.getCurrentZoom() + mode * 10;
		av.sipSession.zoom(Math.max(av.sipSession.getMinZoom(), Math.min(av.sipSession.getMaxZoom(), level)));
		if (remote) {
			av.conferenceController.notifyZoomChanged(av.sipSession.getCurrentZoom());
		}
		return 0;
	}

	/** A click (step ±1) sends its target level, a long press (±10) zooms in or out, and its release (±11) stays at the level reached. */
	static void applyRemoteZoom(ScreenAV av, boolean remote, String direction, int action, int step) {
		if (step == 1 || step == -1) {
			av.conferenceController.sendZoom(action);
		} else if (step == 11 || step == -11) {
			av.conferenceController.sendZoomWithDirection(av.conferenceController.getZoomLevel(), 0);
		} else {
			av.conferenceController.sendZoomWithDirection(av.conferenceController.getZoomLevel() + step, step > 0 ? 1 : -1);
		}
	}

	private void controlRtspCamera(int action, String direction) {
		ipCameraController.ptControl(action, direction);
	}

	static int resolveAudioDevice(ScreenAV av, int action, String direction, String speed, boolean remote) {
		if (!av.audioController.isIpCamera() || !av.ipCameraController.supportsPtz()) {
			return -1;
		}
		av.ipCameraController.dispatchPtControl(action, direction, speed);
		return 0;
	}

	static void resolveAudioDeviceIndex(ScreenAV av, int action, String direction) {
		av.conferenceController.sendStreamUpdate("", action, direction, "normal");
	}

	static View getTopContainer(ScreenAV av) {
		return av.titleView;
	}

	static ImageView getGuideImage(ScreenAV av) {
		return av.hintImage;
	}

	static ImageView getOverlayImage(ScreenAV av) {
		return av.overlayIcon;
	}

	static View getPipControls(ScreenAV av) {
		return av.callControlView;
	}

	static ImageView getAnnotateButton(ScreenAV av) {
		return av.annotateButton;
	}

	static VideoViewRenderer rendererOf(ScreenAV av) {
		return av.remoteRenderer;
	}

	PTZMenu getCameraMenu() {
		return ptzMenu;
	}

	VideoViewRenderer getFocusOverlay() {
		return localRenderer;
	}

	AvCallSession getCameraController() {
		return sipSession;
	}

	DataChannelControlManager getRemoteCameraController() {
		return conferenceController;
	}

	static String getStreamName(ScreenAV av) {
		return av.guidanceInfo.getmStreamId();
	}

	static String getFreezeId(ScreenAV av) {
		return av.photoEditorView.getFreezeId();
	}

	private String findLocalStreamKey() {
		return localUserId;
	}

	private String findTrackedContactKey() {
		return remoteContact.getUserId();
	}

	private String getGuidanceStreamKey() {
		return guidanceInfo.getmStreamId();
	}

	private String getShareStreamKey() {
		return remoteContact.getUserId() + "_screen";
	}

	private void removeGuidanceStream() {
		removeRenderer(getGuidanceStreamKey());
	}

	private void removeShareStream() {
		removeRenderer(getShareStreamKey());
	}

	/** The renderers; the controls are set up once the in-call layout that holds them is loaded. */
	private void initViews() {
		initVideoView();
	}

	private void bindMainVideo() {
		bindRenderer(localRenderer, remoteContact.getUserId());
	}

	private void bindPreviewRenderer(VideoViewRenderer renderer, boolean local) {
		bindRemoteOrLocalVideo(renderer, local);
	}

	private void bindRemoteRenderer(VideoViewRenderer renderer, String streamId) {
		if (renderer == null) {
			removeRenderer(streamId);
		} else {
			bindRenderer(renderer, streamId);
		}
	}

	private void setupRenderer(VideoViewRenderer renderer, boolean main) {
		renderer.setSmallView(!main);
		renderer.setVisibility(View.VISIBLE);
	}

	private void setLocalVideoVisibility(int visibility) {
		if (remoteRenderer != null) {
			remoteRenderer.setVisibility(visibility);
		}
	}

	private void updateRendererLayout() {
		updateInCallConferenceLayout();
	}

	private void updateConferenceLayout() {
		updateInCallConferenceLayout();
	}

	private void refreshCallUi() {
		refreshControlVisibility();
	}

	private void refreshControlButtons() {
		refreshControlVisibility();
	}

	private void refreshGuidanceControls() {
		refreshControlVisibility();
	}

	private void updateControlsLayout() {
		refreshControlVisibility();
	}

	private void refreshLayout() {
		updateInCallConferenceLayout();
	}

	private void updateVideoVisibility() {
		updateVideoButton();
	}

	private void restoreVideoState() {
		updateVideoButton();
	}

	private void restoreCallControls() {
		showBottomBar();
	}

	private void restoreDefaultLayout() {
		setPhotoEditorActive(false, "");
		updateInCallConferenceLayout();
	}

	private void showBottomBar() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideAnnotationContainer() {
		if (annotationContainer != null) {
			annotationContainer.setVisibility(View.GONE);
		}
	}

	private void hideArOverlay() {
		if (arLayout != null) {
			arLayout.setVisibility(View.GONE);
		}
	}

	private void hideAutoFocus() {
		if (autoFocusButton != null) {
			autoFocusButton.setVisibility(View.GONE);
		}
	}

	private void hideZoomPanel() {
		if (localZoomButtonTmp != null) {
			localZoomButtonTmp.setVisibility(View.GONE);
		}
	}

	private void hideGuidanceMenu() {
		hideRemoteGuidanceMenu();
	}

	private void hideRemoteGuidanceMenu() {
		if (remoteGuidanceMenu != null) {
			remoteGuidanceMenu.setVisibility(View.GONE);
		}
	}

	private void dismissRemoteGuidanceMenu() {
		hideRemoteGuidanceMenu();
	}

	private void showRemoteGuidanceMenu() {
		if (remoteGuidanceMenu != null) {
			remoteGuidanceMenu.setVisibility(View.VISIBLE);
		}
	}

	static void hideCallControls(ScreenAV av) {
		av.hideControlsOverlay();
	}

	static void hideHintView(ScreenAV av) {
		if (av.hintImage != null) {
			av.hintImage.setVisibility(View.GONE);
		}
	}

	static void hideOverlay(ScreenAV av) {
		if (av.overlayView != null) {
			av.overlayView.setVisibility(View.GONE);
		}
	}

	static void hideOverlayViews(ScreenAV av) {
		hideOverlay(av);
		hideVideoOverlay(av);
	}

	static void hideVideoOverlay(ScreenAV av) {
		if (av.controlsOverlay != null) {
			av.controlsOverlay.setVisibility(View.GONE);
		}
	}

	static void setOverlayVisibility(ScreenAV av, int visibility) {
		if (av.overlayView != null) {
			av.overlayView.setVisibility(visibility);
		}
	}

	private void setCallControlsEnabled(ViewGroup group, boolean enabled, boolean recursive) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			if (recursive && child instanceof ViewGroup) {
				setCallControlsEnabled((ViewGroup) child, enabled, true);
			}
		}
	}

	static void refreshControls(ScreenAV av) {
		av.refreshControlVisibility();
	}

	static void refreshMainControls(ScreenAV av) {
		av.refreshControlVisibility();
	}

	private void refreshMainControls() {
		refreshControlVisibility();
	}

	static void refreshViewState(ScreenAV av) {
		av.refreshControlVisibility();
	}

	static void refreshLayoutState(ScreenAV av) {
		av.updateInCallConferenceLayout();
	}

	static void refreshVideoLayout(ScreenAV av) {
		av.updateInCallConferenceLayout();
	}

	static void updateVideoButtonFor(ScreenAV av) {
		av.updateVideoButton();
	}

	static void refreshGuidanceLayout(ScreenAV av) {
		av.updateInCallConferenceLayout();
	}

	static void restoreToCallLayout(ScreenAV av) {
		av.restoreDefaultLayout();
	}

	static void switchToGuidanceLayout(ScreenAV av) {
		av.showRemoteGuidanceMenu();
		av.updateInCallConferenceLayout();
	}

	static void showStatus(ScreenAV av, String streamId) {
		av.switchToGuidanceLayout(av);
	}

	static void updateDisplaySize(ScreenAV av, EglRenderer.SizeVideoDisplay display) {
		av.updateFrameScale(display);
	}

	void updateDisplaySize(EglRenderer.SizeVideoDisplay display) {
		updateFrameScale(display);
	}

	static void applyRotation(ScreenAV av, int rotation) {
		av.updateOrientation(rotation);
	}

	static void updateRenderer(ScreenAV av, VideoViewRenderer renderer, String streamId) {
		av.bindRemoteRenderer(renderer, streamId);
	}

	static void updateRendererMirror(ScreenAV av, VideoViewRenderer renderer, boolean mirror) {
		if (renderer != null) {
			renderer.setMirror(mirror, false);
		}
	}

	static void updateCallInfo(ScreenAV av, boolean pending, boolean guidance, String streamId) {
		if (av.callInfoText != null) {
			av.callInfoText.setText(guidance ? streamId : av.remoteContact.getDisplayName());
		}
	}

	private void updateMoreMenuItems() {
		if (moreMenu != null) {
			moreMenu.getMenu().setGroupVisible(0, callActive);
		}
	}

	private CharSequence[] buildMenuItems() {
		return getLaserMenuItems();
	}

	static void refreshLaserMenu(ScreenAV av) {
		av.updateMoreMenuItems();
	}

	static void setWhiteboardActive(ScreenAV av, boolean active) {
		av.showPhotoEditor = active;
	}

	private void showSharedVideo(boolean show, boolean local, String streamId) {
		updateScreenshareView(show, streamId, local);
	}

	private void updateFollowedStream(boolean guidance, boolean follow, String streamId) {
		currentStreamId = streamId;
		updateInCallConferenceLayout();
	}

	// --- remote guidance, drawing and freeze ---

	private void requestTargetCamera(String userId, String streamId) {
		// this side is the expert of the guidance it asks for
		guidanceInfo.startRemoteGuidance(localUserId, userId, streamId);
		conferenceController.sendGuidanceStatus(streamId, userId, true, false);
		checkVisibilityStartControlButton();
		checkRemoteGuidanceMenu();
	}

	static void notifyCameraChange(ScreenAV av, String victim, String streamId) {
		av.conferenceController.sendGuidanceStatus(streamId, victim, false, true);
	}

	static void notifyRemoteSession(ScreenAV av, String userId, String target) {
		av.requestTargetCamera(userId, target);
	}

	private void notifyArStart(JsonMessage message) {
		conferenceController.sendArState("searching");
	}

	private void startARAnnotate(JsonMessage message) {
		arStartUser = message.getSender();
		handleStartArAnnotate(message);
		startArCore(message);
	}

	private void onArTrackingPlane() {
		onTrackingPlane();
	}

	static void stopArAnnotation(ScreenAV av) {
		av.arStarted = false;
		av.hidePhotoEditorMenu();
		av.checkRemoteGuidanceMenu();
		if (av.arAnnotations != null) {
			av.arAnnotations.clearAll();
		}
		av.updateInCallConferenceLayout();
	}

	static void refreshArAnnotation(ScreenAV av) {
		if (av.arAnnotations != null) {
			av.arAnnotations.refresh();
		}
	}

	void updateArContent(String userId) {
		selectDrawingUser(userId);
	}

	private void selectDrawingUser(String userId) {
		if (arAnnotations != null) {
			arAnnotations.setLocalUserId(TextUtils.isEmpty(userId) ? localUserId : userId);
		}
	}

	private void prepareAnnotationTools() {
		if (photoEditorMenu != null) {
			photoEditorMenu.setVisibility(View.VISIBLE);
			((View) photoEditorMenu.getParent()).setVisibility(View.VISIBLE);
		}
	}

	private void turnOffDrawTools() {
		if (photoEditorMenu != null) {
			photoEditorMenu.setVisibility(View.GONE);
		}
	}

	private void updateAnnotateButtons() {
		if (annotateButton != null) {
			annotateButton.setSelected(isAnnotating());
		}
	}

	static void forwardMcuState(ScreenAV av, JsonMessage message, boolean loadOnly) {
		av.dispatchDrawAnnotation(message, loadOnly);
	}

	/** Places an AR arrow, text or link of a user where the touch hits a tracked plane. */
	private void applyDrawTool(MotionEvent event, PhotoEditorMainMenu.ToolType tool, String userId, String text, int color) {
		HitResult hit = hitTestAtPoint(event.getX(), event.getY());
		if (hit == null || arAnnotations == null) {
			return;
		}
		if (tool == PhotoEditorMainMenu.ToolType.SolidArrow) {
			arAnnotations.addArrow(hit, userId, color);
		} else if (tool == PhotoEditorMainMenu.ToolType.InsertText) {
			arAnnotations.addTextLayout(hit.createAnchor(), userId, text, color);
		} else if (tool == PhotoEditorMainMenu.ToolType.Link) {
			arAnnotations.createLinkNode(hit.createAnchor(), userId, Uri.parse(text));
		}
	}

	/** A local touch with the selected tool: the AR tool when AR runs, else a tick on the video. */
	private void handleToolTouch(MotionEvent event) {
		if (arStarted && event.getAction() == MotionEvent.ACTION_UP) {
			applyDrawTool(event, photoEditorMenu.getToolType(), localUserId, lastDrawText, colorPicker.getSelectedColor());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			sendTickAnnotation(event);
		}
	}

	static void closeFreeze(ScreenAV av, String freezeId) {
		if (av.photoEditorView != null && freezeId != null && freezeId.equals(av.photoEditorView.getFreezeId())) {
			av.photoEditorView.closeEditor(false, "");
		}
		av.setPhotoEditorActive(false, "");
	}

	private void applyFreezeState(boolean active, boolean remote, String streamId) {
		setPhotoEditorActive(active, streamId);
	}

	/** Opens another participant's freeze in the photo editor (after the user agreed to replace one). */
	void applyPhotoEdit(String freezeId, String localPath, String remotePath, String sender, String resolution, PhotoEditorView.TypeDisplay display) {
		showCallMessage(freezeId, localPath, remotePath, sender, resolution, display);
	}

	static void sendFrameUpdate(ScreenAV av, String url, String remotePath) {
		av.conferenceController.sendMediaFile(url, remotePath, "voice_file");
	}

	static void updateSessionInfo(ScreenAV av, String type, String url, String size) {
		av.showToast(av.getString(R.string.str_upload_failed_and_retry), Toast.LENGTH_SHORT);
	}


	void showRenderers() {
		updateVideoButtonFor(this);
	}

	/** Starts following the device's location for the call (the provider's and the GPS's). */
	private void startLocationService() {
		startGettingLocation(this, pixLocationCallback, gpsLocationCallback);
	}

	static boolean isRecordingActive(ScreenAV av) {
		return av.isRecording;
	}

	/** The call screen left the foreground: the floating window takes over; a user's leave also closes the main camera. */
	static void handleLeaveHint(ScreenAV av, int leaveBy) {
		av.notifyRecordingService(RecordingHandlerService.ACTION_START);
		if (leaveBy == RecordingHandlerService.LEAVE_BY_USER) {
			av.handleLeaveHint();
		}
	}

	static View getBottomContainer(ScreenAV av) {
		return av.bottomFrame;
	}

	static void applyToolEvent(ScreenAV av, MotionEvent event, PhotoEditorMainMenu.ToolType tool, String sender, String text, int color) {
		av.applyDrawTool(event, tool, sender, text, color);
	}

	// Accessors for the call screen's own listeners (touch, gestures, camera, permissions, receivers).
	static void setCurrentLabel(ScreenAV av, String label) {
		av.currentTargetId = label;
	}

	/** The touched renderer shows the remote stream: a tap swaps it into the main view. */
	static boolean matchesViewState(ScreenAV av, String tag) {
		return av.isRemoteStreamTag(tag);
	}

	static void setTouchY(ScreenAV av, float y) {
		av.touchY = y;
	}

	static void setScaling(ScreenAV av, boolean scaling) {
		av.zoomActive = scaling;
	}

	static void setVisibleFlag(ScreenAV av, boolean swapped) {
		av.viewsSwapped = swapped;
	}

	static void setSessionTag(ScreenAV av, String action) {
		av.pendingAction = action;
	}

	static void setPendingViewState(ScreenAV av, int cameraIndex) {
		av.selectedCameraIndex = cameraIndex;
	}

	static void setControlsEnabled(ScreenAV av, boolean enabled) {
		av.controlsLocked = !enabled;
	}

	static boolean isControlsTouched(ScreenAV av) {
		return av.controlsLocked;
	}

	static void setVideoRendering(ScreenAV av, boolean rendering) {
		av.isRendering.set(rendering);
	}

	/** The remote side's microphone, as its state message reports it. */
	static void setEnabledFlag(ScreenAV av, boolean microphoneOn) {
		av.audioMuted = !microphoneOn;
	}

	static void setLayoutLocked(ScreenAV av, boolean focusLocked) {
		av.setUIRemoteFocusMode(focusLocked);
	}

	static void setVideoEnabled(ScreenAV av, boolean flashlightOn) {
		av.setUIRemoteFlash(flashlightOn);
	}

	/** A hold notice from the conference: shown in the status line; the renderer is held when asked. */
	static void applyStatus(ScreenAV av, String holdMessage, boolean holdRenderer) {
		av.remoteHold = holdRenderer;
		if (av.statusText != null) {
			av.statusText.setText(holdMessage);
			av.statusText.setVisibility(View.VISIBLE);
			av.updateCallIcon(true);
		}
	}

	/** Microphone option of the trying/call grid: mutes or unmutes and tells the peers. */
	static void applyCameraOn(ScreenAV av, boolean mute) {
		av.audioController.muteMicrophone(mute);
		if (av.conferenceController != null) {
			av.conferenceController.sendMicrophoneState("", !mute);
		}
	}

	/** Sends the media update request with the given stream flags. */
	static void applyMenuFlags(ScreenAV av, boolean audio, boolean camera, boolean drawing, boolean video,
			boolean audioStream, boolean resume, boolean send, boolean receive) {
		av.sendStreamRequest(audio, camera, drawing, video, audioStream, resume, send, receive);
	}

	static void applyDisplayState(ScreenAV av, int viewId, boolean fromMenu, boolean opened) {
		av.handleMenuClick(viewId, fromMenu, opened);
	}

	static void showSettings(ScreenAV av, View anchor) {
		av.showScenePopupMenu(anchor);
	}

	/** The IP camera toggles: a running stream stops, otherwise the default one starts. */
	static void hideArViews(ScreenAV av) {
		if (av.remoteVideoOn) {
			av.stopVideoSession();
		} else {
			av.startRtsp(0);
		}
	}

	static void toggleExternalCamera(ScreenAV av, boolean open, int retry) {
		av.openExternalCamera(open, 0, retry);
	}

	/** Captures the next rendered frame of the local renderer. */
	static void startCapture(ScreenAV av, boolean mirror) {
		av.startFrameCapture(mirror);
	}

	static void forwardScreenShare(ScreenAV av, boolean displayText) {
		av.handleTerminated(displayText);
	}

	static void forwardTouchMove(ScreenAV av, MotionEvent event) {
		av.sendTickAnnotation(event);
	}

	static void forwardTouchStart(ScreenAV av, MotionEvent event) {
		av.handleDrawTouch(event);
	}

	static boolean handleDrawingTouch(ScreenAV av, View view, MotionEvent event) {
		return av.strokeTouchListener.onTouch(view, event);
	}

	static void mapFocusPoint(ScreenAV av, PointF point, int rotation, EglRenderer.SizeVideoDisplay display) {
		av.adjustPointForRotation(point, rotation, display);
	}

	static void updateArNodes(ScreenAV av, Nodes nodes) {
		av.handleNodes(nodes);
	}

	static void updateArStatus(ScreenAV av) {
		av.updateAnnotateButtons();
	}

	static void refreshMenuState(ScreenAV av) {
		av.updateAnnotateButtons();
	}

	static void refreshVideoState(ScreenAV av) {
		av.updateUndoRedoButtons();
	}

	/** Rebuilds the audio output picker from the devices present now. */
	static void resetViewType(ScreenAV av) {
		av.updateCameraSwitchButtons(true);
	}

	/** Bluetooth is taken automatically unless the user chose another output. */
	static boolean isMainVideoAllowed(ScreenAV av) {
		return av.audioRouteState == -1 || av.audioRouteState == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
				|| av.audioRouteState == AudioDeviceInfo.TYPE_BLE_HEADSET;
	}

	static boolean isInCallUi(ScreenAV av) {
		return av.viewType == ViewType.ViewInCall;
	}

	static void handleConnectionState(ScreenAV av, Intent intent) {
		av.logMessage("SAV connection state: " + intent.getStringExtra("state"));
		av.refreshCallState();
	}

	static boolean isPipBlocked(ScreenAV av) {
		return av.hasExternalCamera && av.externalCameraBusy || av.ignoreHandleEventLeaveHint;
	}

	static void enterPictureInPicture(ScreenAV av) {
		av.enterPipMode();
	}

	static boolean hasFloatingWindow(ScreenAV av) {
		return av.pipAllowed;
	}

	static AvCallSession getSession(ScreenAV av) {
		return av.sipSession;
	}

	static boolean isDataChannelReady(ScreenAV av) {
		return av.conferenceController != null;
	}

	static boolean isCameraEnabled(ScreenAV av) {
		return av.audioController != null && av.audioController.isCameraEnabled();
	}

	static boolean isTapToFocusEnabled(ScreenAV av) {
		return av.focusManuallyEnabled;
	}

	static boolean isPhotoMode(ScreenAV av) {
		return av.isCaptureMode;
	}

	static boolean isRemoteSharing(ScreenAV av) {
		return av.sipSession != null && av.sipSession.isRemoteSharing();
	}

	static boolean isWhiteboardOpen(ScreenAV av) {
		return av.isPhotoEditorShown();
	}

	static boolean isMcuCall(ScreenAV av) {
		return av.sipSession != null && av.sipSession.isGroupCall();
	}

	static boolean isRemoteViewHidden(ScreenAV av) {
		return av.hideSmallVideo;
	}

	static boolean isLocalVideoShown(ScreenAV av) {
		return av.isLocalVideoEnabled();
	}

	static boolean isRemoteMuted(ScreenAV av) {
		return !av.remoteVideoOn;
	}

	static boolean isScreenShareMode(ScreenAV av) {
		return av.isScreenShareLayout();
	}

	static boolean isShareModeActive(ScreenAV av) {
		return av.externalCameraShared;
	}

	static ImageView getPhotoButton(ScreenAV av) {
		return av.screenshotButton;
	}

	static ImageView getVideoToggleButton(ScreenAV av) {
		return av.cameraIcon;
	}

	static ColorPickerDialog getColorPicker(ScreenAV av) {
		return av.colorPicker;
	}

	private boolean isArAnnotating() {
		return arAnnotationStarted;
	}

	/** The HD photo button is usable only while this side's own camera is what the call shows. */
	private void setHdMode(boolean enabled) {
		if (screenshotButton != null) {
			setViewEnabled(screenshotButton, enabled);
		}
	}

	/** Remote guidance can be started from this side only when the flag allows it. */
	private void setGuidanceButtonEnabled(boolean enabled) {
		if (startControlButton != null) {
			setViewEnabled(startControlButton, enabled);
		}
	}

	/**
	 * The camera's preview size and the size the call screen lays it out at: { width, height,
	 * uiWidth, uiHeight }; a preview turned by 90 or 270 degrees is shown with its sides swapped.
	 */
	static int[] computePreviewUiSize(int width, int height, int rotation) {
		boolean turned = rotation % 180 != 0;
		return new int[]{width, height, turned ? height : width, turned ? width : height};
	}

	/** The picture size and the size it is shown at on the upright call screen: { width, height, uiWidth, uiHeight }. */
	static int[] computePictureUiSize(int width, int height) {
		return new int[]{width, height, Math.min(width, height), Math.max(width, height)};
	}
}
