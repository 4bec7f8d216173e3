package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import app.conference.ConferenceCallMaker;
import drawing.DrawMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceTextureHelper;

@SuppressLint({"InflateParams"})
public class ScreenAV extends BaseScreen implements
		Observer,
		Scene.OnUpdateListener,
		Scene.OnPeekTouchListener,
		CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	private ConferenceConfiguration.MenuState menuState;
	
	private LayoutInflater inflater;
	
	private Coordinator arCoordinator;
	private ViewType viewType = ViewType.ViewNone;
	private boolean stopped = false;
	private boolean hasBluetooth;
	private boolean arStarted;

	private Path drawPath;
	private Measuring measuring;
	private boolean cameraPaused;
	private boolean audioOnly;
	AtomicBoolean busy = new AtomicBoolean(false);
	boolean cameraBusy2 = false;
	boolean callActive = false;
	private CanvasView canvasView;
	private View overlayView2;
	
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

	private int retryCount2 = 0;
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

	private float minZoom = 1.0f;
	private float maxZoom = 3.0f;
	private float currentZoom = 1.0f;
	private boolean isZoomLocked = false;

	private boolean dragging = false;
	private PointF lastTouchPoint2 = new PointF();

	private String arStartUser = "";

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

							int selectedColor = getCallController(ScreenAV.this).getSelectedColor();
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
						getSceneController(ScreenAV.this).touchView.dispatchTouchEvent(event);
						return true;
					}

					PhotoEditorMainMenu.ToolType toolType = getMainMenu(ScreenAV.this).getToolType();

					// Any open call menu is closed as soon as drawing starts.
					if (isMenuShowing(ScreenAV.this)) {
						getCallController(ScreenAV.this).dismiss();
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
									getArRenderer(ScreenAV.this).drawPathAt(currentPath, curX, curY);
									updateArStatus(ScreenAV.this);
									touchPoints.add(new PointF(curX, curY));
								} else {
									// Non-pen tools, such as text, store the touch point and open
									// the editor popup with an empty input in the selected color.
									setScale(ScreenAV.this, curX);
									setLayoutScale(ScreenAV.this, curY);

									getPhotoEditorMenu(ScreenAV.this).showAtView(getVideoContainer(ScreenAV.this));
									getPhotoEditorMenu(ScreenAV.this).setInputTextColor(getCallController(ScreenAV.this).getSelectedColor());
									getPhotoEditorMenu(ScreenAV.this).setInputText("");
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
								int selectedColor = getCallController(ScreenAV.this).getSelectedColor();
								float strokeWidth = getCallController(ScreenAV.this).getStrokeWidth();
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
									getArRenderer(ScreenAV.this).commitDrawing();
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
									getArRenderer(ScreenAV.this).commitDrawing();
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
			int selectedColor = getCallController(ScreenAV.this).getSelectedColor();

			float strokeWidth = getCallController(ScreenAV.this).getStrokeWidth();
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
				getArRenderer(ScreenAV.this).drawTool(drawIndex, x * frameScale, y * focusY, toolType, getFreezeId(ScreenAV.this), driverId, videoSize.getmWidth(), videoSize.getmHeight());
			} else if (getMainMenu(ScreenAV.this).isNotDrawPathTool()) {
				getArRenderer(ScreenAV.this).drawShape(drawIndex, x, y, p1.x, p1.y, selectedColor, strokeWidth, true, getFreezeId(ScreenAV.this), driverId, videoSize.getmWidth(), videoSize.getmHeight());
			} else {
				getArRenderer(ScreenAV.this).drawPathStroke(drawIndex, currentPath, null, x, y, selectedColor, strokeWidth, true, !getMainMenu(ScreenAV.this).isShapeTool() && toolType != PhotoEditorMainMenu.ToolType.SolidArrow, getFreezeId(ScreenAV.this), driverId, videoSize.getmWidth(), videoSize.getmHeight());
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
}
