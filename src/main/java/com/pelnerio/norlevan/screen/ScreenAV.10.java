package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.ar.sceneform.Scene;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import app.binding.AudioRouteBinding;
import app.binding.InCallBaseBinding;
import app.conference.ConferenceMediaController;
import app.notification.AppContext;
import java.util.Map;
import java.util.Observer;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private LayoutInflater inflater;
	private ImageView chatIcon;
	private boolean callConnected;
	private InCallBaseBinding arFragment;
	private Activity activity = this;

	private View rootView;
	
	private VideoViewRenderer localRenderer;
	private OrientationEventListener orientationListener;
	private ContentObserver rotationObserver;
	
	private boolean autoFocusEnabled;
	private float lastScale;
	private ConferenceMediaController audioController;
	DataChannelControlManager conferenceController;
	private boolean accelerometerEnabled;
	
	private UVCCameraHelper usbCameraHelper;

	private Bitmap snapshotBitmap;
	private AvCallSession sipSession;
	
	
	private boolean cameraPaused;
	private boolean pendingFlag;
	private boolean pictureInPicture;

	private Runnable hideControlsTask;


	private Map activeRenderers;
	
	private PhotoEditorView photoEditorView;
	private AddTextPopup photoEditorController;
	private AudioRouteBinding audioOutputBinding;
	private AddressCallback addressCallback;
	private View overlayView2;
	private TextView statusText2;
	private TextView callInfoText;
	private ViewGroup annotationContainer;
	private ViewGroup bottomBar;
	
	private boolean isPaused = false;
	private boolean stopped = false;
	boolean cameraBusy2 = false;
	boolean remoteVideoOn = false;
	Messenger serviceMessenger=null;
	private enum ViewType {
		ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting
	};
	private void toggleVideoLayout(boolean b, String str) {
		// The local renderer is created lazily on first use.
		if (localRenderer == null) initVideoView();
		// When b is true, video is shown: the avatar, name, overlay and call info are hidden, and
		// the local renderer fills the root view.
		int visibility = b ? View.GONE : View.VISIBLE;
		rootView.findViewById(R.id.contact_item_avatar).setVisibility(visibility);
		rootView.findViewById(R.id.contact_item_displayname).setVisibility(visibility);
		overlayView2.setVisibility(visibility);
		callInfoText.setVisibility(visibility);
		if (b) {
			// The current orientation is pushed through the listener before the renderer is added,
			// so the first frame is laid out with the right rotation.
			int nOrientation = AppContext.getOrientation(activity);
			if (orientationListener != null) {
				AppLog.log("SAV orientation set 2: " + String.valueOf(nOrientation));
				orientationListener.onOrientationChanged(nOrientation);
			}
			((ViewGroup) rootView).addView(localRenderer, 0, new RelativeLayout.LayoutParams(-1, -1));
			bindRenderer(localRenderer, str);
		}
		else ((ViewGroup) rootView).removeView(localRenderer);
	}

	static ImageView getChatIcon(ScreenAV av) {
		return av.chatIcon;
	}

	static ViewGroup getAnnotationContainer(ScreenAV av) {
		return av.annotationContainer;
	}

	static void callRefreshScreen(ScreenAV av) {
		av.refreshScreen();
	}

	static boolean callCanHandle(ScreenAV av, String str) {
		return av.canHandle(str);
	}

	static void callRefreshControls(ScreenAV av) {
		av.refreshControls();
	}

	private boolean cameraBusy = false;
	private boolean isZoomLocked = false;
	private boolean dragging = false;
	private PointF lastTouchPoint2 = new PointF();
	private int audioRouteState2 = -1;
	float pinchThreshold = 5;
	private float scale;
	private float baseScale;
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
				if(isPictureInPicture(ScreenAV.this)){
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
						if (getAudioRouteState2(ScreenAV.this) != -1) return;
						nOrientation = 0;	/* always portrait for HiAR */
					}
					// On the Qualcomm TM68 branch mappedOrientation keeps its initial 0, so the
					// device always maps to rotation 0. As with HiAR, it only reacts before the
					// first rotation is stored.
					if (NgnApplication.isQualcommTm68()) {
						if (getAudioRouteState2(ScreenAV.this) != -1) return;
					} else mappedOrientation = nOrientation;
					int nRotation = mapOrientation(mappedOrientation);
					// Rotation is applied only when the mapped value changes and falls outside a
					// dead zone. For example, a steady 100 degrees gives 270 once, and later
					// events at 100 do nothing.
					if (nRotation != getAudioRouteState2(ScreenAV.this) && nRotation != -1) {
						setPendingOrientation(ScreenAV.this, nRotation);
						AppLog.log("SAV orientation event: " + nRotation
							+ ", " + getAudioRouteState2(ScreenAV.this)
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
					applyRotation(ScreenAV.this, getAudioRouteState2(ScreenAV.this));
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

	public static void logDebug2(String s) {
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
				// The DOWN coordinates are saved into scale and baseScale, reusing those fields as
				// the drag origin.
				scale = pointerX;
				baseScale = pointerY;
				dragging = true;
				lastTouchPoint2.set(pointerX, pointerY);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored unless a drag started with DOWN and zoom is not locked.
				if (!dragging || isZoomLocked) return false;
				float dx = pointerX - lastTouchPoint2.x;
				float dy = pointerY - lastTouchPoint2.y;
				// A move is applied only when both dx and dy are nonzero, so a purely horizontal
				// or vertical move does not pan the view.
				if (dx != 0 && dy != 0) {
					localRenderer.translateSurface(dx, dy);
				}
				lastTouchPoint2.set(pointerX, pointerY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				dragging = false;
				return true;
		}
		return true;
	}

	static int getAudioRouteState2(ScreenAV av) {
		return av.audioRouteState2;
	}

	static ViewGroup getBottomBar(ScreenAV av) {
		return av.bottomBar;
	}

	static void callProcessMessage(ScreenAV av, String str) {
		av.processMessage(str);
	}

	static boolean callIsActiveExpert(ScreenAV av) {
		return av.isActiveExpert();
	}

	static void callRefreshOverlay(ScreenAV av) {
		av.refreshOverlay();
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
				cameraSupportsFocus = ipCameraController.isFocusSupported();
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

}
