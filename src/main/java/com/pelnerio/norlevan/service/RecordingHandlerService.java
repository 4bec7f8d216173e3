/*
 * Runs as an Android service that draws overlay windows over other apps during a call. While
 * recording, it shows a full-screen annotation canvas with a floating draw menu; it can also show
 * a floating bubble with one call stream, a speaker label or a photo editor. Commands arrive as
 * Messages through a Messenger whose handler holds the service only weakly, and onStartCommand
 * feeds intent extras into that same handler, so both paths share one dispatch. The handler
 * changes the service's shared state (callSession, the showing flags and the overlay views), which
 * onCreate builds through initOverlayViews and onDestroy releases. Local touches become drawings
 * through drawTouchListener, and remote live-board messages through handleLiveBoardMessage; both
 * work against the canvas draw index.
 */
package com.pelnerio.norlevan.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenGroupCall;
import com.pelnerio.norlevan.screen.ui.FloatingAnnotationControl;
import com.pelnerio.norlevan.screen.ui.FloatingWindowController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ar.ChatUtils;
import app.binding.VideoEditorBinding;
import app.notification.NotificationEngine;
import app.util.ScreenShareSettings;
import app.util.UiHelper;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;

/**
 * Also acts as the listener of its own floating draw menu, which calls back into onToolSelected
 * and onStopClicked.
 */
public class RecordingHandlerService extends Service implements FloatingAnnotationControl.FloatingToolListener {

	/**
	 * Dispatches both messenger messages and onStartCommand commands. It is nulled in onDestroy,
	 * which is why onStartCommand checks it before sending.
	 */
	private RecordingMessageHandler incomingHandler;
	private Messenger serviceMessenger;
	/**
	 * Overwritten with the replyTo of every handled message, so onStopClicked answers the latest
	 * sender. Commands built in onStartCommand carry no replyTo, so handling one of them sets this
	 * to null.
	 */
	private Messenger replyMessenger;

	private WindowManager windowManager;
	private CanvasView canvasView;
	private FloatingAnnotationControl drawMenuOverlay;
	private FloatingWindowController floatingVideoWindow;
	private PhotoEditorMainMenu photoEditorMenu;

	/**
	 * Canvas params that let touches pass through to the apps below; onToolSelected swaps them
	 * with canvasTouchLayoutParams when a draw tool becomes active.
	 */
	private WindowManager.LayoutParams canvasLayoutParams;
	private WindowManager.LayoutParams canvasTouchLayoutParams;
	private WindowManager.LayoutParams menuViewLayoutParams;
	private WindowManager.LayoutParams drawMenuLayoutParams;
	private WindowManager.LayoutParams floatingLayoutParams;

	/**
	 * Listens on the local broadcast bus for orientation changes; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver orientationReceiver;

	/**
	 * Main-looper handler used to post renderer rotation callbacks onto the UI thread; its queue
	 * is cleared in onDestroy.
	 */
	private Handler mainHandler;
	/**
	 * True between a successful showRecordingUi and removeRecordingUi; stop, unbind and re-show
	 * all check it before removing views.
	 */
	private boolean isRecordingUiShowing = false;
	private boolean isFloatingShowing = false;
	/**
	 * While false, showFloatingConference refuses to add the bubble when the recording UI is up.
	 */
	private boolean forceFloating = false;
	/**
	 * 180 dp converted to pixels in onCreate before initOverlayViews runs, because the renderer's
	 * minimum size and the photo editor scaling both read it.
	 */
	private int floatingMinSize;

	private String localUserId;
	private AvCallSession callSession;
	/**
	 * Gates the verbose logging in the live-board and menu paths.
	 */
	private boolean loggingEnabled = true;
	/**
	 * Orientation the overlays were last laid out for. It changes only when both the orientation
	 * value and the real display size report the other orientation.
	 */
	private boolean isPortrait = true;

	/**
	 * Values of Message.what understood by RecordingMessageHandler. MSG_STOP is also the code sent
	 * back to the client when the stop button is pressed.
	 */
	public static int MSG_STOP = 1;
	public static int MSG_STREAM_UPDATE = 2;
	public static int MSG_HIDE_FLOATING = 3;
	public static int MSG_PHOTO_EDITOR = 4;
	public static int MSG_DRAW = 5;
	public static int MSG_LIVE_BOARD = 6;
	public static int MSG_RECONNECT = 7;
	public static int MSG_SHOW_RECORDING = 0;

	/*
	 * The commands the call screen sends, each as the message whose data it carries: leaving the
	 * call screen starts the floating window on the recorded stream, returning to it (in call)
	 * hides the window, a stop removes the recording UI, a pause or a connected call rebuilds the
	 * window for the session, and an AR annotation goes with the drawing messages.
	 */
	public static final int ACTION_START = 2;
	/**
	 * Because onStartCommand uses the intent's "action" extra directly as Message.what, these
	 * values land on the MSG codes: ACTION_START (2) is handled as MSG_STREAM_UPDATE, ACTION_STOP
	 * (1) as MSG_STOP, 7 as MSG_RECONNECT and 5 as MSG_DRAW.
	 */
	public static final int ACTION_STOP = 1;
	public static final int ACTION_PAUSE = 7;
	public static final int ACTION_CALL_CONNECTED = 7;
	public static final int ACTION_AR_ANNOTATE = 5;
	public static final int ACTION_RECORD_AR = 5;
	public static final int STATE_IN_CALL = 3;
	/** Why the call screen went to the background: the user left it, or the system did. */
	public static final int LEAVE_BY_USER = 1;
	public static final int LEAVE_BY_SYSTEM = 2;

	/** Ends the recording: the service, and with it the recording UI and the floating window, stops. */
	public static void stopRecording(Context context) {
		context.stopService(new Intent(context, RecordingHandlerService.class));
	}

	/**
	 * Static handler with a weak service reference, so messages still queued cannot keep a
	 * destroyed service alive. It is created in onCreate, so it runs on that thread's looper.
	 */
	private static class RecordingMessageHandler extends Handler {

		private WeakReference serviceRef;
		/**
		 * Set when a reconnect reports a broken line; the next reconnect that carries a session id
		 * rebuilds the floating window and clears it.
		 */
		boolean connectionBroken;
		/**
		 * Set to the bound stream on each video update and cleared when the bubble is hidden.
		 */
		private String lastStreamId;
		/**
		 * Created lazily on the first AR stream update and reused afterwards. Draw messages with
		 * ar_started reset it rather than create a new one.
		 */
		private CanvasView annotationCanvas;

		RecordingMessageHandler(RecordingHandlerService service) {
			serviceRef = new WeakReference(service);
		}

		/**
		 * Releases the AR canvas and the floating window, then clears the reference so any message
		 * handled later returns at the null check.
		 */
		public void release() {
			if (annotationCanvas != null) {
				annotationCanvas.release();
				annotationCanvas = null;
			}
			RecordingHandlerService service = (RecordingHandlerService) serviceRef.get();
			if (service == null) {
				return;
			}
			if (service.floatingVideoWindow != null) {
				service.floatingVideoWindow.release();
			}
			serviceRef.clear();
		}

		@Override
		public void handleMessage(Message incomingMessage) {
			// Once the service is gone or release has run, every message is dropped here.
			final RecordingHandlerService service = (RecordingHandlerService) serviceRef.get();
			if (service == null) {
				return;
			}

			// Recorded before any branch, so even ignored messages change where the stop reply
			// goes.
			service.replyMessenger = incomingMessage.replyTo;
			Bundle data = incomingMessage.getData();
			ScreenCaptureService.logInfo("RecordingHandlerService @handleMessage what=" + incomingMessage.what + "." + StringUtil.bundleToString(data));

			// Reconnects are handled only while the picture-in-picture preference is off; its
			// default depends on the platform level. With the preference on, a MSG_RECONNECT falls
			// through every later check and is ignored.
			if (incomingMessage.what == MSG_RECONNECT &&
					!NotificationEngine.getInstance().getPrefs().getBoolean("PICTURE_IN_PICTURE", ConferenceConfiguration.sdkAtLeastNougat)) {
				// A broken line drops the session, so the session-gated messages below stop being
				// handled, and the reconnecting label replaces both the video and the photo
				// editor.
				boolean isBrokenLine = data.getBoolean("broken_line");
				if (isBrokenLine) {
					AppLog.info("RHS @handleMessage > isBrokenLine" );

					connectionBroken = true;
					service.callSession = null;
					service.floatingVideoWindow.getBinding().setText(service.getString(R.string.call_reconnecting_myself_broken));
					service.floatingVideoWindow.getBinding().label.setVisibility(View.VISIBLE);
					service.floatingVideoWindow.getBinding().videoRenderer.setVisibility(View.GONE);
					service.floatingVideoWindow.getBinding().photoEditor.setVisibility(View.GONE);

					return;
				}

				// A missing sessionId reads as -1 and leaves the window untouched. A present one
				// replaces callSession, even with null if the id is unknown.
				long sessionId = data.getLong("sessionId", -1);
				if (sessionId != -1) {
					service.callSession = AvCallSession.findSessionById(sessionId);
					VideoViewRenderer videoRenderer = service.floatingVideoWindow.getBinding().videoRenderer;
					// After a broken line, the old bubble view is removed and its renderer
					// released, and a new controller is built with the same click and resize
					// wiring as in initOverlayViews.
					if (connectionBroken) {
						service.removeFloatingConference();

						if (videoRenderer != null) {
							videoRenderer.release();
						}
						service.floatingVideoWindow = new FloatingWindowController(service, new FloatingWindowController.OnBubbleClickListener() {
							@Override
							public void onClick() {
									// Taps on the bubble are ignored while the draw menu is open.
									if (service.drawMenuOverlay.isMenuVisible()) {
										return;
									}
									service.backToConference();

							}
						});
						videoRenderer = service.floatingVideoWindow.getBinding().videoRenderer;

						videoRenderer.setOnViewAutoResizeByFrameSize(new VideoViewRenderer.ViewResizeListener() {
							@Override
							public void onChange() {
								// Relayout happens only while the bubble is on screen;
								// updateViewLayout on a view that is not attached would fail.
								if (service.isFloatingShowing && service.floatingVideoWindow.isBubbleVisible()) {
									AppLog.info("RHS @onChange #2 > w = " + service.floatingVideoWindow.getBinding().videoRenderer.getWidth()
											+ " h = " + service.floatingVideoWindow.getBinding().videoRenderer.getHeight());
									service.windowManager.updateViewLayout(service.floatingVideoWindow.getView(), service.floatingLayoutParams);
									service.floatingVideoWindow.updatePosition();
								}
							}
						});
						videoRenderer.setMinSize(service.floatingMinSize);
						videoRenderer.setAutoResizeRenderer(true);
						videoRenderer.setFloatingView(true);
						connectionBroken = false;

					}

					// The renderer is initialised only once per instance, so repeated reconnects
					// with a live session do not re-create its EGL context.
					if (service.callSession != null) {
						EglBase eglBase = service.callSession.getEglBase();
						if (!videoRenderer.isRendererReady()) {
							videoRenderer.initRenderer(eglBase.getEglBaseContext(), null);
							videoRenderer.setLogCollection(service.callSession.getLogger());
						}
					}
				}
				return;
			}

			// Showing and stopping the recording UI do not depend on a session or on the
			// picture-in-picture preference.
			if (incomingMessage.what == MSG_SHOW_RECORDING) {
				service.showRecordingUi();
				return;
			}

			if (incomingMessage.what == MSG_STOP) {
				if (service.isRecordingUiShowing) {
					// needBackConference defaults to false, so a plain stop only removes the
					// overlays and does not reopen the call screen.
					boolean needBackConference = data.getBoolean("needBackConference", false);
					if (needBackConference) {
						service.backToConference();
					}
					service.removeRecordingUi();
				}
				return;
			}

			// floating window messages are only handled while a call is active and picture-in-picture is off
			if (service.callSession != null &&
					!NotificationEngine.getInstance().getPrefs().getBoolean("PICTURE_IN_PICTURE", ConferenceConfiguration.sdkAtLeastNougat)) {

				// Adds the bubble first (a no-op if it is already showing or the recording UI
				// blocks it), then picks one content: photo editor, speaker label, or video.
				if (incomingMessage.what == MSG_STREAM_UPDATE) {
					service.showFloatingConference();

					// A photo-editor update ends here without touching the stream binding or the
					// AR tool.
					boolean showPhotoEditor = data.getBoolean("show_photoeditor");
					if (showPhotoEditor) {
						service.floatingVideoWindow.getBinding().photoEditor.setVisibility(View.VISIBLE);
						service.floatingVideoWindow.getBinding().videoRenderer.setVisibility(View.GONE);
						service.floatingVideoWindow.getBinding().label.setVisibility(View.GONE);

						return;
					}
					service.floatingVideoWindow.getBinding().videoRenderer.setVisibility(View.VISIBLE);
					service.floatingVideoWindow.getBinding().photoEditor.setVisibility(View.GONE);

					// With no stream id, the speaker label is shown if a name came with it; with
					// neither, the video and the editor are hidden and the label keeps its last
					// state.
					String streamId = data.getString("stream_id", "");
					if (TextUtils.isEmpty(streamId)) {
						String speakingParticipant = data.getString("speaking_participant", "");
						if (!TextUtils.isEmpty(speakingParticipant)) {
							service.floatingVideoWindow.getBinding().setText(service.getString(R.string.str_x_speaking,
									UiHelper.ellipsize(speakingParticipant)));
							service.floatingVideoWindow.getBinding().label.setVisibility(View.VISIBLE);
						}
						service.floatingVideoWindow.getBinding().videoRenderer.setVisibility(View.GONE);
						service.floatingVideoWindow.getBinding().photoEditor.setVisibility(View.GONE);

						return;
					}
					service.floatingVideoWindow.getBinding().label.setVisibility(View.GONE);

					lastStreamId = streamId;

					boolean isLocalStream = data.getBoolean("local_stream");
					boolean isLocalSecondStream = data.getBoolean("local_second_stream");
					boolean isScreenshareStream = data.getBoolean("screenshare_stream");

					boolean arStarted = data.getBoolean("ar_started");
					String user_start_ar = data.getString("user_start_ar");
					// For AR, the shared annotation canvas is attached as the renderer's draw tool
					// under a fresh random session id on every update.
					if (arStarted) {
						if (annotationCanvas == null) {
							annotationCanvas = new CanvasView(service, true);
							annotationCanvas.reset();
							annotationCanvas.setScreenshareAnnotation(false);
							annotationCanvas.setUserIdStarted(user_start_ar);
						}

						String sessionId = ChatUtils.randomId();
						service.floatingVideoWindow.getBinding().videoRenderer.initDrawTool(sessionId, annotationCanvas,
								null, true);

					 service.floatingVideoWindow.getBinding().videoRenderer
							 .setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
								 @Override
								 public void onRotationChanged(boolean rotationChanged, int rotation, boolean isFrontCamera,
																							 float tx, float ty) {
									 // The rotation callback only forwards the translation and
									 // always applies rotation 0, posted to the main thread
									 // because it touches views.
									 service.mainHandler.post(new Runnable() {
										 @Override
										 public void run() {
											 service.floatingVideoWindow.getBinding().videoRenderer.applyRotation(0, false, tx, ty);
										 }
									 });
								 }
							 });

					} else {
						// Without AR, any draw tool left from an earlier update is detached.
						service.floatingVideoWindow.getBinding().videoRenderer.removeDrawTool();
					}

					if (!TextUtils.isEmpty(streamId)) {

						final VideoViewRenderer videoRenderer = service.floatingVideoWindow.getBinding().videoRenderer;
						service.bindVideoOnRenderer(videoRenderer, streamId, isLocalStream, isLocalSecondStream, isScreenshareStream);
					}

					// Applied after binding because bindVideoOnRenderer always resets camera-off
					// to false.
					boolean isOff = data.getBoolean("isOff");
					service.floatingVideoWindow.getBinding().videoRenderer.setCameraIsOff(isOff);
					return;
				}

				if (incomingMessage.what == MSG_HIDE_FLOATING) {

					// Hiding clears the stream id and removes the bubble; removeFloatingConference
					// also stops remote sharing.
					lastStreamId = "";
					service.removeFloatingConference();
					return;
				}

				if (incomingMessage.what == MSG_PHOTO_EDITOR) {

					// When started, the editor receives the whiteboard background bitmap and the
					// starter's id; otherwise it is closed.
					boolean starteedPhotoEditor = data.getBoolean("photoeditor_started");
					if (starteedPhotoEditor) {
						String whoStart = data.getString("who_start");
						Bitmap bitmap = data.getParcelable("whiteboard_bg");

						int bitmapWidth = bitmap.getWidth();
						int bitmapHeight = bitmap.getHeight();

						int viewWidth;
						int viewHeight;

						// The longer bitmap side is fitted to floatingMinSize and the other side
						// is scaled by the same factor. For example, with floatingMinSize 540 and
						// a 1920x1080 bitmap: factor = 540/1920 = 0.28125, so the view is 540x303
						// (1080*0.28125 = 303.75, truncated). A square bitmap takes the else
						// branch.
						if (bitmapWidth > bitmapHeight) {

							float factor = ((float)service.floatingMinSize) / bitmapWidth;
							viewWidth = service.floatingMinSize;
							viewHeight = (int)(bitmapHeight*factor);

						} else {
							float factor = ((float)service.floatingMinSize) / bitmapHeight;
							viewWidth = (int)(bitmapWidth*factor);
							viewHeight = service.floatingMinSize;

						}
						AppLog.info("RHS @handleMessage > viewWidth = " + viewWidth
								+ " viewHeight = " + viewHeight);

						service.floatingVideoWindow.getBinding().photoEditor.getLayoutParams().width = viewWidth;
						service.floatingVideoWindow.getBinding().photoEditor.getLayoutParams().height = viewHeight;

						// The bitmap is set before the live board starts, and the layout is then
						// built from the bitmap's own size, not from the scaled view size.
						service.floatingVideoWindow.getBinding().photoEditor.setmBitmap(bitmap);
						service.floatingVideoWindow.getBinding().photoEditor.startLiveboard(whoStart);
						service.floatingVideoWindow.getBinding().photoEditor.initLayout(bitmapWidth, bitmapHeight);

					} else {
						service.floatingVideoWindow.getBinding().photoEditor.closeEditor(false, "");
					}

					// show_photoeditor only decides which of editor or video is visible; when it
					// is false, visibility stays as it was.
					boolean showPhotoEditor = data.getBoolean("show_photoeditor");
					if (showPhotoEditor) {
						if (starteedPhotoEditor) {
							service.floatingVideoWindow.getBinding().photoEditor.setVisibility(View.VISIBLE);
							service.floatingVideoWindow.getBinding().videoRenderer.setVisibility(View.GONE);
						} else {
							service.floatingVideoWindow.getBinding().videoRenderer.setVisibility(View.VISIBLE);
							service.floatingVideoWindow.getBinding().photoEditor.setVisibility(View.GONE);
						}
					}
					return;
				}

				// Draw events go to the renderer's AR draw tool when ar_annotate is set, and to
				// the photo editor otherwise. index, draw_type and id are passed through
				// unchanged.
				if (incomingMessage.what == MSG_DRAW) {
					boolean arAnnotate = data.getBoolean("ar_annotate", false);

					int index = data.getInt("index");
					int draw_type = data.getInt("draw_type");
					String viewId = data.getString("id");

					if (arAnnotate) {
						// An AR restart resets the existing annotation canvas under the new
						// starter but does not create one; creation happens only on a stream
						// update.
						if (data.getBoolean("ar_started", false)) {
							if (annotationCanvas != null) {
								String user_start_ar = data.getString("user_start_ar");
								annotationCanvas.reset();
								annotationCanvas.setScreenshareAnnotation(false);
								annotationCanvas.setUserIdStarted(user_start_ar);
							}
						}

						service.floatingVideoWindow.getBinding().videoRenderer.handleReceivedMessage(index, draw_type, data, viewId);

					} else {
						service.floatingVideoWindow.getBinding().photoEditor.handleReceivedMessage(index, draw_type, data, viewId);
					}
				}
			}

			// Live-board drawing sits outside the session and picture-in-picture gate, so it
			// reaches the recording canvas even with no call session.
			if (incomingMessage.what == MSG_LIVE_BOARD) {
				service.handleLiveBoardMessage(incomingMessage.getData().getInt("draw_type"),
						incomingMessage.getData());
			}
		}
	}

	/**
	 * Uses the currently active session rather than the callSession field. With no active call, it
	 * only removes the bubble.
	 */
	private void backToConference() {

		AvCallSession callSession = AvCallSession.findActiveSession();

		if (callSession == null) {
			ScreenCaptureService.logInfo("RecordingHandlerService @backToConference session is NULL ");
			removeFloatingConference();
			return;
		}

		// Remote sharing is turned off before the call screen is opened; calls with a meeting id
		// open the group screen, all others the one-to-one screen.
		callSession.setRemoteSharing(false);
		ScreenCaptureService.logInfo("RecordingHandlerService @backToConference session-id= " + callSession.getSessionId());

		Bundle args = new Bundle();
		args.putLong("session-id", callSession.getSessionId());

		BaseScreen.showScreenInNewTask(getBaseContext(),
				callSession.hasMeetingId() ? ScreenGroupCall.class : ScreenAV.class, args);
	}

	/**
	 * Binds one stream onto the bubble renderer through the callSession field, so that field must
	 * be non-null; callers check it in the handler's session gate.
	 */
	private void bindVideoOnRenderer(VideoViewRenderer videoRenderer,
																	 String streamId,
																	 boolean isLocalStream,
																	 boolean isLocalSecondStream,
																	 boolean isScreenshareStream) {

		AppLog.info("RHS @bindVideoOnRenderer streamId = " + streamId
				+ " renderer == null ? " + (videoRenderer == null)
				+ "\nisLocal " + isLocalStream
				+ " isLocalSecond ? " + isLocalSecondStream
				+ " isScreenshareStream ? " + isScreenshareStream);

		// The contact lookup uses the stream id as the key; if no contact matches, the renderer
		// keeps whatever contact it had.
		NgnContact contact = NotificationEngine.getInstance().getContactStore().findContact(streamId);
		if (contact != null) {
			videoRenderer.setContact(contact);
		}

		videoRenderer.setTag(streamId);

		// Clears the no-frame and camera-off states and hides the name before binding; the handler
		// then applies the real camera-off value afterwards.
		videoRenderer.setNoFrameStateUI(true);
		videoRenderer.setCameraIsOff(false);
		videoRenderer.setVisibilityDisplayName(View.GONE);

		// When local_stream is set, local_second_stream chooses bindLocalToView with the stream
		// id; otherwise bindLocalView is used.
		if (isLocalStream) {
			if (isLocalSecondStream) {
				callSession.bindLocalToView(streamId, videoRenderer.getSurfaceRenderer());
			} else {
				callSession.bindLocalView(videoRenderer.getSurfaceRenderer());
			}

		} else {
			// Screen-share streams bind through bindRemoteToView on calls without a meeting id,
			// and through bindScreenSharingView on meeting calls.
			if (isScreenshareStream) {
				if (!callSession.hasMeetingId()) {
					callSession.bindRemoteToView(streamId, videoRenderer.getSurfaceRenderer());
				} else {
					callSession.bindScreenSharingView(streamId, videoRenderer.getSurfaceRenderer());
				}

			} else {
				callSession.bindRemoteToView(streamId, videoRenderer.getSurfaceRenderer());
			}
		}
		// The renderer flags and the frame checker are reset after binding, so frame detection
		// starts fresh for the new stream.
		videoRenderer.setScreenShare(isScreenshareStream);
		videoRenderer.setLocalRenderer(isLocalStream);
		videoRenderer.resetFrameChecker();

		AppLog.debug("RHS bindVideoOnRenderer OK: tag = " + videoRenderer.getTag()
				+ ", name= " + videoRenderer.getDisplayName()
				+ ", mirror ? " + videoRenderer.mirror
				+ ", isOff ? " + videoRenderer.isCameraOff()
				+ ", streamId = " + streamId);
	}

	/**
	 * Builds every overlay object and its window params without adding any of them to the window;
	 * showRecordingUi and showFloatingConference do the adding. TYPE_APPLICATION_OVERLAY is
	 * required from Android O on, and TYPE_SYSTEM_ALERT is used below it.
	 */
	private void initOverlayViews() {

		windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));

		canvasView = new CanvasView(this);
		canvasView.setWindowsOverlay(true);

		int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		menuViewLayoutParams =
				new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						PixelFormat.TRANSLUCENT);

		drawMenuLayoutParams =
				new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						PixelFormat.TRANSLUCENT);

		// The display canvas is full-screen, not focusable and not touchable, so the apps
		// underneath keep receiving input while annotations show.
		canvasLayoutParams =
				new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
								| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						PixelFormat.TRANSLUCENT);

		// From Android 12 on, touches pass through an overlay from another app only if its opacity
		// is at most the system's maximum obscuring opacity, so the canvas alpha is capped at that
		// value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
			float transparency = inputManager.getMaximumObscuringOpacityForTouch();
			canvasLayoutParams.alpha = transparency;
		}
		canvasLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// same as the canvas params, but touchable so the user can draw
		canvasTouchLayoutParams =
				new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
								| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						PixelFormat.TRANSLUCENT);
		canvasTouchLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// The bubble sits at the top right and is never focusable, so it cannot take keyboard
		// focus from the app below.
		floatingLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				PixelFormat.TRANSLUCENT);
		floatingLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		floatingLayoutParams.windowAnimations = android.R.style.Animation_Activity;

		floatingVideoWindow = new FloatingWindowController(this, new FloatingWindowController.OnBubbleClickListener() {
			@Override
			public void onClick() {
				if (drawMenuOverlay.isMenuVisible()) {
					return;
				}
				backToConference();

			}
		});

		// When the renderer resizes itself to the frame size, the window is relaid out and the
		// controller repositions, but only while the bubble is actually shown.
		floatingVideoWindow.getBinding().videoRenderer.setOnViewAutoResizeByFrameSize(new VideoViewRenderer.ViewResizeListener() {
			@Override
			public void onChange() {
				if (isFloatingShowing && floatingVideoWindow.isBubbleVisible()) {
					AppLog.info("RHS @onChange #1 > w = " + floatingVideoWindow.getBinding().videoRenderer.getWidth()
							+ " h = " + floatingVideoWindow.getBinding().videoRenderer.getHeight());
					windowManager.updateViewLayout(floatingVideoWindow.getView(), floatingLayoutParams);
					floatingVideoWindow.updatePosition();
				}
			}
		});
		// floatingMinSize must already be set here, which is why onCreate computes it before this
		// method runs.
		floatingVideoWindow.getBinding().videoRenderer.setMinSize(floatingMinSize);
		floatingVideoWindow.getBinding().videoRenderer.setAutoResizeRenderer(true);
		floatingVideoWindow.getBinding().videoRenderer.setFloatingView(true);

		drawMenuLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		drawMenuLayoutParams.windowAnimations = android.R.style.Animation_InputMethod;
		menuViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		menuViewLayoutParams.windowAnimations = android.R.style.Animation_Dialog;

		// The menu keeps drawMenuLayoutParams and reports to this service, while showRecordingUi
		// adds its floating view with menuViewLayoutParams.
		drawMenuOverlay = new FloatingAnnotationControl(this, drawMenuLayoutParams, this);

		// Starts on the default tool with the draw-tool button and the text tool hidden; clicks
		// reach handleMenuClick through menuClickListener.
		photoEditorMenu = new PhotoEditorMainMenu(this);
		photoEditorMenu.enableDefaultTool();
		photoEditorMenu.setVisibilityButtonFabShowDrawTool(View.GONE);
		photoEditorMenu.setToolVisibility(PhotoEditorMainMenu.ToolType.InsertText, View.GONE);
		photoEditorMenu.setOnClickListener(menuClickListener);
	}

	/**
	 * Returns -1 once the canvas has been released, instead of failing.
	 */
	private int getCanvasDrawIndex() {
		if (canvasView == null) {
			return -1;
		}
		return canvasView.getDrawIndex();
	}

	private void clearAnnotations(int drawIndex, String sender, String type, String id) {
		canvasView.addClear(drawIndex, sender, type, id);
	}

	/**
	 * The bubble is re-placed only while it is showing; the menu is always reconfigured, but
	 * repositioned only while the recording UI is on screen.
	 */
	private void updateOverlayOrientation() {

		if (isFloatingShowing && this.floatingVideoWindow != null) {
			this.floatingVideoWindow.onScreenRotated();
		}
		if (drawMenuOverlay != null) {
			drawMenuOverlay.configureOrientation(!isPortrait);
			if (isRecordingUiShowing) {
				drawMenuOverlay.updateLayoutPosition();
			}
		}
	}

	/**
	 * Reads the event's fields (all defaulting to ""), works out the resolution the sender's
	 * coordinates refer to, then applies the event to the canvas by draw_type. Unknown types only
	 * advance the frame sequence.
	 */
	private void handleLiveBoardMessage(int draw_type, Bundle data) {
		String sender = "";
		String text = "";
		String w = "";
		String color = "";
		String type = "";
		String position = "";
		String rid = "";
		String resolution = "";
		if (data != null) {

			rid = data.getString("id", "");
			text = data.getString("value", "");
			w = data.getString("width", "");
			color = data.getString("color", "");
			type = data.getString("type", "");
			sender = data.getString("sender", "");
			resolution = data.getString("resolution", "");

			if (loggingEnabled) {
				AppLog.info("RHS @handleReceivedMessageLiveBoard "
						+ StringUtil.bundleToString(data)
						+ " typeDraw = " + draw_type
						+ " resolution = " + resolution);
			}
		}

		// An explicit "w,h" resolution wins, truncated to ints ("1280.5,720" gives 1280x720).
		// Otherwise, unless video quality is preferred, the canvas is scaled so its shorter side
		// equals the share video size: with a 1080x2340 canvas and size 720, the factor is
		// 720/1080, giving 720x1560. If video quality is preferred, the canvas's own size is used.
		int drawIndex = getCanvasDrawIndex();
		int resWidth = canvasView.getWidth();
		int resHeight = canvasView.getHeight();
		if (!TextUtils.isEmpty(resolution)) {
			String[] splits = resolution.split(",");
			resWidth = (int) Float.parseFloat(splits[0]);
			resHeight = (int) Float.parseFloat(splits[1]);
		} else {
			if (!ScreenShareSettings.isPreferVideoQuality()) {
				int size = ScreenShareSettings.getVideoSize();
				if (canvasView.getWidth() < canvasView.getHeight()) {
					//portrait
					float factor = Float.valueOf(size)/canvasView.getWidth();
					resWidth = size;
					resHeight = (int)(canvasView.getHeight()*factor);
				} else {
					float factor = Float.valueOf(size) / canvasView.getHeight();
					resWidth = (int) (canvasView.getWidth()*factor);
					resHeight = size;
				}
				if (loggingEnabled) {
					AppLog.info("RHS @handleReceivedMessageLiveBoard videoSize = " + size
							+ " w = " + resWidth + ", h = " + resHeight);
				}
			}
		}

		switch (draw_type) {
			case 12: // clear
				// A clear is applied only when the canvas reports the sender's annotations of that
				// type as visible.
				boolean visibleFor = canvasView.isVisibleFor(sender, type);
				if (loggingEnabled) {
					AppLog.info("RHS @handleMessage MSG_CLEAR_EVENT clearType = " + type
							+ " sender = " + sender + " canClear = " + visibleFor);
				}

				if (visibleFor) {
					clearAnnotations(drawIndex, sender, type, rid);
				}
				break;
			case 13: // undo
				if (loggingEnabled) {
					AppLog.info("RHS @handleMessage MSG_UNDO_EVENT");
				}

				// Undo and redo act on the sender's own history, not the local user's.
				canvasView.undoUser(sender);
				break;
			case 14: // redo
				if (loggingEnabled) {
					AppLog.info("RHS @handleMessage MSG_REDO_EVENT");
				}
				canvasView.redoUser(sender);
				break;

			case 1: // free drawing
				PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.SolidPen;
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("highlighter")) {
						toolType = PhotoEditorMainMenu.ToolType.HighlighterPen;
					}
				}
				// An 8-digit hex color whose alpha byte is not "ff" is drawn as a highlighter
				// whatever the type: "80ff0000" becomes a highlighter, while "ffff0000" and
				// 6-digit colors keep the chosen pen.
				if (color.length() == 8 && !color.toLowerCase().startsWith("ff")) {
					if (loggingEnabled) {
						AppLog.info("RHS @handleReceivedMessageLiveBoard HighlighterPen");
					}
					toolType = PhotoEditorMainMenu.ToolType.HighlighterPen;
				}
				if (loggingEnabled) {
					AppLog.info("RHS @handleReceivedMessageLiveBoard color = " + color
							+ " length = " + color.length() + " ff ? " + color.startsWith("ff"));
				}

				canvasView.addDrawSized(drawIndex, text, w, color, toolType, sender, rid, resWidth, resHeight);

				break;
			case 9: // text
				position = data.getString("position");
				// For text, the width field is the text size and the color gets a "#" prefix
				// before parsing.
				float textSize = Float.parseFloat(w);
				int textColor = Color.parseColor("#" + color);

				canvasView.addTextSized(drawIndex, text, position, textSize, textColor, sender, rid,
						resWidth, resHeight);
				break;
			case 18: // line
				toolType = PhotoEditorMainMenu.ToolType.SolidArrow;

				canvasView.addDrawSized(drawIndex, text, w, color, toolType, sender, rid, resWidth, resHeight);

				break;

			case 20: // rectangle
				toolType = PhotoEditorMainMenu.ToolType.Rectangle;
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("fill")) {
						toolType = PhotoEditorMainMenu.ToolType.RectangleFill;
					} else if (type.equals("translucent")) {
						toolType = PhotoEditorMainMenu.ToolType.RectangleTranslucent;
					}
				}


				canvasView.addDrawSized(drawIndex, text, w, color, toolType, sender, rid, resWidth, resHeight);
				break;

			case 19: // oval

				toolType = PhotoEditorMainMenu.ToolType.Oval;
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("fill")) {
						toolType = PhotoEditorMainMenu.ToolType.OvalFill;
					} else if (type.equals("translucent")) {
						toolType = PhotoEditorMainMenu.ToolType.OvalTranslucent;
					}
				}


				canvasView.addDrawSized(drawIndex, text, w, color, toolType, sender, rid, resWidth, resHeight);
				break;
			case 21: // tick marker

				// Markers carry an "x,y" position; a malformed number is logged and the marker is
				// skipped.
				String[] split = data.getString("position").split(",");
				try {
					float posX = Float.parseFloat(split[0]);
					float posY = Float.parseFloat(split[1]);
					canvasView.addMarker(drawIndex,
						posX, posY,
						PhotoEditorMainMenu.ToolType.Tick,
						sender, rid, resWidth, resHeight);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				break;
			case 22: // cross marker

				split = data.getString("position").split(",");
				try {
					float posX = Float.parseFloat(split[0]);
					float posY = Float.parseFloat(split[1]);
					canvasView.addMarker(drawIndex,
							posX, posY,
							PhotoEditorMainMenu.ToolType.Cross,
							sender, rid, resWidth, resHeight);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				break;
		}

		// The frame sequence advances after every live-board event whenever a session exists.
		if (callSession != null) {
			callSession.incrementFrameSeq();
		}
	}

	/**
	 * Highlights the chosen entry except for clear, undo and redo, and maps the id to a tool set
	 * on both the menu and the canvas. Undo and redo return without acting. Clear wipes all
	 * annotations only if the local user may clear them, then refreshes the undo and redo buttons.
	 */
	private void handleMenuClick(int id) {

		PhotoEditorMainMenu.ToolType toolType = null;

		if (id != R.id.vClear && id != R.id.vUndo && id != R.id.vRedo) {
			photoEditorMenu.setSelectedViewId(id);
		}

		if (id == R.id.vInsertText) {
			toolType = PhotoEditorMainMenu.ToolType.InsertText;
		} else if (id == R.id.vPentool) {
			toolType = PhotoEditorMainMenu.ToolType.SolidPen;
		} else if (id == R.id.vEraser) {
			toolType = PhotoEditorMainMenu.ToolType.Eraser;
		} else if (id == R.id.vHighlighter) {
			toolType = PhotoEditorMainMenu.ToolType.HighlighterPen;
		} else if (id == R.id.vLineArrow) {
			toolType = PhotoEditorMainMenu.ToolType.SolidArrow;
		} else if (id == R.id.vLine) {
			toolType = PhotoEditorMainMenu.ToolType.Line;
		} else if (id == R.id.vRectangle) {
			toolType = PhotoEditorMainMenu.ToolType.Rectangle;
		} else if (id == R.id.vRectangleFill) {
			toolType = PhotoEditorMainMenu.ToolType.RectangleFill;
		} else if (id == R.id.vRectangleTranslucent) {
			toolType = PhotoEditorMainMenu.ToolType.RectangleTranslucent;
		} else if (id == R.id.vOval) {
			toolType = PhotoEditorMainMenu.ToolType.Oval;
		} else if (id == R.id.vOvalFill) {
			toolType = PhotoEditorMainMenu.ToolType.OvalFill;
		} else if (id == R.id.vOvalTranslucent) {
			toolType = PhotoEditorMainMenu.ToolType.OvalTranslucent;
		} else if (id == R.id.vTick) {
			toolType = PhotoEditorMainMenu.ToolType.Tick;
		} else if (id == R.id.vCross) {
			toolType = PhotoEditorMainMenu.ToolType.Cross;
		}

		if (toolType != null) {
			photoEditorMenu.setToolType(toolType);

			canvasView.setToolType(toolType);
		}

		if (id == R.id.vUndo) {
			return;

		} else if (id == R.id.vRedo) {
			return;

		} else if (id == R.id.vClear) {

			// The clear is recorded under the current draw index and its key, like any other
			// drawing.
			int drawIndex = canvasView.getDrawIndex();
			String drawId = canvasView.getDrawIndexKey(drawIndex);
			if (!canvasView.isVisibleFor(localUserId, "all")) {
				return;
			}


			clearAnnotations(drawIndex, localUserId, "all",
					drawId);

			refreshUndoRedo();

			return;

		}
	}

	/**
	 * Opens the app's launcher entry as a new task, which a start from a non-activity context
	 * requires.
	 */
	public static void launchLatestScreen(Context context) {

		ScreenCaptureService.logInfo("RecordingHandlerService @launchLatestScreen");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(NgnApplication.getAppPackage(), Main.class.getName());
		intent.setComponent(cn);
		context.startActivity(intent);
	}

	/**
	 * Idempotent: it does nothing unless the bubble is showing. The view is removed immediately,
	 * then the controller is suspended.
	 */
	private void removeFloatingConference() {

		ScreenCaptureService.logInfo("RecordingHandlerService @removeFloatingConferencce, return?" + !isFloatingShowing);
		if (!isFloatingShowing) {
			return;
		}
		if (callSession != null) {
			callSession.setRemoteSharing(false);
		}
		isFloatingShowing = false;

		windowManager.removeViewImmediate(floatingVideoWindow.getView());
		floatingVideoWindow.setSuspended(true);
	}

	/**
	 * Closes the menu before removing its view. Removal failures are caught, so the flag is
	 * cleared even if a view was never attached.
	 */
	private void removeRecordingUi() {

		ScreenCaptureService.logInfo("RecordingHandlerService @removeRecordingUI isPhotoEditorMenuShowing="
				+ drawMenuOverlay.isMenuVisible()
				+ ", isShowingRecordUI=" + isRecordingUiShowing);

		try {
			if (drawMenuOverlay.isMenuVisible()) {
				drawMenuOverlay.toggleMenu();
			}
			windowManager.removeViewImmediate(drawMenuOverlay.getFloatingView());
			windowManager.removeViewImmediate(canvasView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		isRecordingUiShowing = false;
	}

	/**
	 * If addView fails, the error is logged but isFloatingShowing stays true, so later calls skip
	 * the add until removeFloatingConference runs.
	 */
	private void showFloatingConference() {

		ScreenCaptureService.logInfo("RecordingHandlerService @showFloatingConferencce, return?"
				+ isFloatingShowing + ", "
				+ (!forceFloating && isRecordingUiShowing));

		if (isFloatingShowing || (!forceFloating && isRecordingUiShowing)) {
			return;
		}
		if (callSession != null) {
			callSession.setRemoteSharing(true);
		}
		isFloatingShowing = true;

		floatingVideoWindow.setSuspended(false);
		try {
			windowManager.addView(floatingVideoWindow.getView(), floatingLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		floatingVideoWindow.onScreenRotated();
	}

	/**
	 * Any showing UI is removed first, because adding an already-attached view throws. The canvas
	 * then starts empty, non-touchable and under a new session id owned by the current user.
	 */
	private void showRecordingUi() {
		ScreenCaptureService.logInfo("RecordingHandlerService @showRecordingUI > ");

		if (isRecordingUiShowing) {
			removeRecordingUi();
		}

		drawMenuOverlay.resetTool();

		canvasView.reset();
		canvasView.setOnTouchListener(null);

		String sessionId = ChatUtils.randomId();
		canvasView.setmSessionId(sessionId);
		canvasView.setUserIdStarted(NotificationEngine.getInstance().getUserId());

		windowManager.addView(canvasView, canvasLayoutParams);
		windowManager.addView(drawMenuOverlay.getFloatingView(), menuViewLayoutParams);
		isRecordingUiShowing = true;
	}

	/**
	 * Button states follow the local user's own undo and redo history on the canvas.
	 */
	private void refreshUndoRedo() {
		photoEditorMenu.setUndoNotEnabled(!canvasView.canUndoFor(localUserId));
		photoEditorMenu.setRedoNotEnabled(!canvasView.canRedoFor(localUserId));
	}


	/**
	 * Holds the state of one gesture: the points so far, the pen path, whether anything was drawn,
	 * and the last and current touch positions.
	 */
	private View.OnTouchListener drawTouchListener = new View.OnTouchListener() {

		private List<PointF> points = new ArrayList<>();
		private Path path;
		private boolean drawn = false;
		private float lastX;
		private float lastY;
		private float currentX;
		private float currentY;

		// Finishes a stroke. Width and color default to 8 and red; the highlighter uses red at
		// alpha 99 and width 20, and the arrow width 5. Check-mark tools add a point, shape tools
		// a shape, and other tools the line path. The pending preview is then cleared and the
		// gesture state reset.
		private void commitPoint(float x, float y) {
			points.add(new PointF(x, y));

			PhotoEditorMainMenu.ToolType toolType = photoEditorMenu.getToolType();

			PointF firstPoint = points.get(0);

			if (!photoEditorMenu.isCheckMarkTool() && photoEditorMenu.isShapeTool()) {
				PointF secondPoint = points.get(1);
				String x2 = String.valueOf(Math.abs(firstPoint.x - secondPoint.x));
				String y2 = String.valueOf(Math.abs(firstPoint.y - secondPoint.y));
			}

			float w = 8f;
			int color = Color.RED;

			if (toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
				color = Color.argb(99, Color.red(Color.RED), Color.green(Color.RED), Color.blue(Color.RED));
				w = 20f;
			}

			if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
				w = 5f;
			}

			String ws = String.format("%06x", color);

			int drawIndex = canvasView.getDrawIndex();
			String drawId = canvasView.getDrawIndexKey(drawIndex);

			if (photoEditorMenu.isCheckMarkTool()) {
				canvasView.addPoint(drawIndex, x, y, toolType, localUserId, drawId);
			} else if (photoEditorMenu.isShapeTool()) {
				// Shapes span from the release point back to the first touch point.
				float x2 = points.get(0).x;
				float y2 = points.get(0).y;
				canvasView.addShapeDraw(drawIndex, x, y, x2, y2,
						color, w, true, localUserId, drawId, canvasView.getWidth(), canvasView.getHeight());
			} else {

				// Pen paths are closed except for the arrow; this branch never sees a shape tool,
				// since those take the branch above.
				boolean closeShape = !photoEditorMenu.isShapeTool()
						&& toolType != PhotoEditorMainMenu.ToolType.SolidArrow;
				canvasView.addLinePath(drawIndex, path, "", x, y, color, w, true, closeShape, localUserId,
						drawId, canvasView.getWidth(), canvasView.getHeight());

			}

			canvasView.setPendingPath(null, color, w);

			refreshUndoRedo();

			path = null;
			drawn = false;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			PhotoEditorMainMenu.ToolType toolType = photoEditorMenu.getToolType();

			// The previous event's position becomes the last position before the new one is read,
			// so MOVE can skip events that did not move.
			lastX = currentX;
			lastY = currentY;

			currentX = event.getX();
			currentY = event.getY();

			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:

					// Check-mark tools need no path. Pen tools start a new path, and its first
					// point later anchors straight lines and shapes.
					if (!photoEditorMenu.isCheckMarkTool()) {

						points.clear();
						drawn = false;

						if (photoEditorMenu.isPenTool()) {
							points.clear();
							path = new Path();
							canvasView.startPath(path, currentX, currentY);
							points.add(new PointF(currentX, currentY));
						}
					}
					break;

				case MotionEvent.ACTION_UP:


					if (photoEditorMenu.isCheckMarkTool()) {
						commitPoint(currentX, currentY);
					} else {
						// A lift with nothing drawn drops the pending preview instead of
						// committing an empty stroke.
						if (!drawn) {
							canvasView.resetDrawPending();
							break;
						}

						commitPoint(currentX, currentY);
					}

					break;
				case MotionEvent.ACTION_MOVE:
					if (!photoEditorMenu.isCheckMarkTool() && path != null && photoEditorMenu.isPenTool()
							&& (currentX != lastX || currentY != lastY)) {
						// straight lines and shapes are always drawn from the starting point
						if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow
								|| toolType == PhotoEditorMainMenu.ToolType.Line
								|| toolType == PhotoEditorMainMenu.ToolType.Rectangle
								|| toolType == PhotoEditorMainMenu.ToolType.RectangleFill
								|| toolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent
								|| toolType == PhotoEditorMainMenu.ToolType.Oval
								|| toolType == PhotoEditorMainMenu.ToolType.OvalFill
								|| toolType == PhotoEditorMainMenu.ToolType.OvalTranslucent
								) {
							// Straight lines and shapes redraw from the gesture's first point
							// rather than the last move.
							PointF p = points.get(0);
							lastX = p.x;
							lastY = p.y;
						}

						drawn = canvasView.addPathPoint(path, currentX, currentY, lastX, lastY);

						// Only freehand tools keep collecting points; shapes keep just the anchor.
						if (toolType == PhotoEditorMainMenu.ToolType.SolidPen
								|| toolType == PhotoEditorMainMenu.ToolType.Eraser
								|| toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
							points.add(new PointF(currentX, currentY));

						}
						float w;
						if (toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
							// The preview width is relative to the canvas width for the
							// highlighter (20 over a 1080-pixel canvas is about 0.0185) and the
							// arrow (5/1080), and an absolute 8 for the other tools.
							w = 20f / canvasView.getWidth();
						} else if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
							w = 5f / canvasView.getWidth();
						} else {
							w = 8f;
						}

						canvasView.setPendingPath(path, Color.RED, w);
					}


					break;

				case MotionEvent.ACTION_CANCEL:
					if (photoEditorMenu.isCheckMarkTool()) {
						// On cancel, the stroke is committed at the last known position rather
						// than the cancelled one.
						commitPoint(lastX, lastY);
					} else {
						if (!drawn) {
							canvasView.resetDrawPending();
							break;
						}

						commitPoint(lastX, lastY);
					}
					break;
			}

			if (drawn) {
				canvasView.invalidate();
			}

			// Consumes every event so the canvas keeps receiving the whole gesture.
			return true;
		}
	};

	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (loggingEnabled) {
				AppLog.info("RHS mMainMenuClickListener @onClick id = " + id);
			}

			handleMenuClick(id);
		}
	};

	@Override
	public void onToolSelected(int actionId) {
		// The canvas becomes touchable, through the swapped window params, only while a draw tool
		// is active; otherwise touches pass through to the app underneath.
		ScreenCaptureService.logInfo("RecordingHandlerService @onSelectedDrawTool tool  = " + actionId
				+ " isDrawOnScreen ? " + this.drawMenuOverlay.isToolActive());

		if (drawMenuOverlay.isToolActive()) {
			canvasView.setOnTouchListener(drawTouchListener);
			windowManager.updateViewLayout(canvasView, canvasTouchLayoutParams);
		} else {
			canvasView.setOnTouchListener(null);
			windowManager.updateViewLayout(canvasView, canvasLayoutParams);
		}
		handleMenuClick(actionId);
	}

	/**
	 * Turns the flash off, tells the client to stop with MSG_STOP if a reply messenger is known,
	 * then returns the user to the app. If another app is on top, the camera is paused and the
	 * launcher screen is opened; otherwise the call screen is reopened.
	 */
	@Override
	public void onStopClicked() {
		ScreenCaptureService.logInfo("RecordingHandlerService onClickStopButton!");

		if (callSession != null) {
			callSession.setFlashOn(false);
		}

		Message forSend = Message.obtain(null, MSG_STOP, 0, 0);
		try {
			if (replyMessenger != null) {
				replyMessenger.send(forSend);
			}
		} catch (RemoteException e) {
			ScreenCaptureService.logInfo("RecordingHandlerService got problem when sending signal to parent!"
					+ Log.getStackTraceString(e));
		}

		String appName = NotificationEngine.getTopActivityName();

		if (!appName.startsWith("com.pelnerio.norlevan")) {
			if (callSession != null) {
				callSession.setCameraPaused(true);
			}

			launchLatestScreen(this.getApplicationContext());

		} else {
			backToConference();
		}
	}

	/**
	 * An optional sessionId extra sets callSession. The bubble renderer is initialised only for an
	 * in-call session that has an EGL base. The messenger binder is returned in every case.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		ScreenCaptureService.logInfo("RecordingHandlerService onBind...");
		long sessionId = intent.getLongExtra("sessionId", -1);
		if (sessionId != -1) {
			callSession = AvCallSession.findSessionById(sessionId);
			if (callSession != null && callSession.getInviteState() == NgnInviteSession.InviteState.INCALL) {
				EglBase eglBase = callSession.getEglBase();
				if (eglBase != null) {
					VideoViewRenderer renderer = this.floatingVideoWindow.getBinding().videoRenderer;
					renderer.initRenderer(eglBase.getEglBaseContext(), null);
					renderer.setLogCollection(callSession.getLogger());
				}
			}
		}

		return this.serviceMessenger.getBinder();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Point size = new Point();
		windowManager.getDefaultDisplay().getRealSize(size);

		AppLog.info("RecordingHandlerService onConfigurationChanged "
				+ " isPortrait ? " + isPortrait + ", orientation = " + newConfig.orientation
				+ ", w = " + size.x + ", h = " + size.y
				+ ", getResources = " + getResources().getConfiguration().orientation);

		// Ignored while either the reported orientation or the real display size still matches the
		// stored one. For example, stored portrait with a new landscape config but a 1080x2340
		// size (x < y) returns here.
		if (isPortrait
				&& (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				|| size.x < size.y)) {
			return;
		}

		if (!isPortrait
				&& (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| size.x > size.y)) {
			return;
		}

		// The stored value is taken from the current resources, not from newConfig.
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		updateOverlayOrientation();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler and the messenger must exist before onBind returns the binder or
		// onStartCommand forwards a command.
		this.incomingHandler = new RecordingMessageHandler(this);
		this.serviceMessenger = new Messenger(this.incomingHandler);

		this.orientationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				ScreenCaptureService.logInfo("RecordingHandlerService @onReceive >> " + action);
				if ("com.pelnerio.facepro.ACTION_SCREEN_ORIENTATION_CHANGED".equals(action)) {

					Point size = new Point();
					windowManager.getDefaultDisplay().getRealSize(size);
					int rotation = windowManager.getDefaultDisplay().getRotation();

					ScreenCaptureService.logInfo("RecordingHandlerService onConfigurationChanged "
							+ " isPortrait ? " + isPortrait + ", rotation = " + rotation
							+ ", w = " + size.x + ", h = " + size.y
							+ ", getResources = " + getResources().getConfiguration().orientation);

					// only react when the rotation and the real display size both show a new orientation
					if (isPortrait) {
						// Same double check as onConfigurationChanged, but on rotation. For
						// example, stored portrait with ROTATION_90 and a 2340x1080 size passes,
						// and isPortrait becomes false.
						if (rotation == Surface.ROTATION_0
								|| rotation == Surface.ROTATION_180
								|| size.x < size.y) {
							return;
						}
					} else {
						if (rotation == Surface.ROTATION_90
								|| rotation == Surface.ROTATION_270
								|| size.x > size.y) {
							return;
						}
					}

					isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;

					updateOverlayOrientation();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(this.orientationReceiver,
				new IntentFilter("com.pelnerio.facepro.ACTION_SCREEN_ORIENTATION_CHANGED"));

		// The main handler, the user id and floatingMinSize are set before initOverlayViews, which
		// uses them.
		mainHandler = new Handler(Looper.getMainLooper());
		localUserId = NotificationEngine.getInstance().getUserIdentity();

		floatingMinSize = UiHelper.dpToPx(this, 180f);
		this.initOverlayViews();
		ScreenCaptureService.logInfo("RecordingHandlerService onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The queues are cleared and the handler released before the views, so no queued message
		// runs against released views.
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
			mainHandler = null;
		}
		if (this.orientationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.orientationReceiver);
			this.orientationReceiver = null;
		}

		if (this.incomingHandler != null) {
			this.incomingHandler.removeCallbacksAndMessages(null);
			this.incomingHandler.release();
			this.incomingHandler = null;
		}

		if (windowManager != null) {
			windowManager = null;
		}
		if (this.canvasView != null) {
			this.canvasView.release();
			this.canvasView = null;
		}
		if (this.drawMenuOverlay != null) {
			this.drawMenuOverlay.release();
			this.drawMenuOverlay = null;
		}
		if (this.floatingVideoWindow != null) {
			this.floatingVideoWindow.release();
			this.floatingVideoWindow = null;
		}
		if (photoEditorMenu != null) {
			photoEditorMenu = null;
		}

		this.serviceMessenger = null;
		this.replyMessenger = null;

		if (this.callSession != null) {
			this.callSession = null;
		}

		ScreenCaptureService.logInfo("RecordingHandlerService onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; the service then just stays started.
		if (intent == null) {
			return START_STICKY;
		}
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// A command started with an "action" extra is handled like the same message sent through
		// the messenger, with the intent's extras as its data.
		int action = intent.getIntExtra("action", -1);
		// Missing actions read as -1 and are skipped, while 0 is accepted and maps to
		// MSG_SHOW_RECORDING.
		if (action >= 0 && this.incomingHandler != null) {
			Message command = Message.obtain(null, action);
			// Without extras, the message carries an empty bundle, so the handler's getBoolean and
			// getLong calls fall back to their defaults.
			command.setData(intent.getExtras() != null ? intent.getExtras() : new Bundle());
			this.incomingHandler.sendMessage(command);
		}
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		ScreenCaptureService.logInfo("RecordingHandlerService onUnbind...");
		// Unbinding removes both overlays and releases the bubble renderer; onBind initialises the
		// renderer again on the next bind.
		if (isRecordingUiShowing) {
			removeRecordingUi();
		}

		if (this.isFloatingShowing) {
			removeFloatingConference();
		}

		VideoEditorBinding binding = this.floatingVideoWindow.getBinding();
		if (binding != null) {
			VideoViewRenderer renderer = binding.videoRenderer;
			if (renderer != null) {
				renderer.release();
			}
		}

		return super.onUnbind(intent);
	}

}
