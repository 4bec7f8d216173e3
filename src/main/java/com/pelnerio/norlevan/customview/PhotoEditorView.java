/*
 * A drawing surface laid over a background image (a frozen frame, a loaded picture or a blank
 * board) that applies draw commands from other participants and turns local touches into commands
 * of its own. Incoming commands enter through handleReceivedMessage: type 15 starts a session,
 * sizes the canvas through initLayout and sets or creates the background; type 0 loads the picture
 * with Glide; type 7 closes; the other types draw, clear, undo or redo on the CanvasView. Local
 * strokes flow from canvasTouchListener into finishDraw, which converts view coordinates to bitmap
 * coordinates with scaleX/scaleY and, on a liveboard, hands them to the PhotoEditorEventListener
 * through sendDrawEvent. The fields zoomFactor, translateX and translateY are shared by the
 * gesture detectors, updateZoom and translateCanvas. An instance built with an AttributeSet is
 * view-only: it has no menu, color picker or text popup, and the code that uses them is skipped.
 */
package com.pelnerio.norlevan.customview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.BaseScreen;

import app.colors.ColorPickerDialog;
import app.colors.PaintListener;
import app.ar.ChatUtils;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.MediaFileHelper;
import app.util.UiHelper;
import image.glide2.ImageLoader;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoEditorView extends RelativeLayout {
    /**
     * Main-looper handler; layout, picture loading, closing and Glide results are posted to it so
     * that view work runs on the UI thread.
     */
    private Handler handler;
    private RelativeLayout parentView;
    private TextView downloadingText;
    private CanvasView canvasView;
    /**
     * Background picture, either set from outside through setmBitmap, created blank at start, or
     * delivered by bitmapLoadListener.
     */
    private Bitmap bitmap;
    /**
     * Size of the board in bitmap pixels; 0 means no session is laid out yet, closeEditor returns
     * both to 0, and initLayout replaces 0 with 720 by 1280.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private String remotePath;
    private String localPath;
    private PhotoEditorMainMenu mainMenu;
    private String localUserId;
    private Context context;
    private String userIdStarted;
    private boolean pictureSaved;
    private boolean inPictureInPicture;
    private int screenOrientation;
    private RelativeLayout.LayoutParams canvasLayoutParams;
    private String freezeId;
    private boolean liveboard;
    private int contentWidth;
    private int contentHeight;
    private boolean debugLog;
    /**
     * Bitmap pixels per canvas view pixel, recomputed by recalculateViewSize; touch coordinates
     * are multiplied by these before being sent or stored, so remote devices of other screen sizes
     * see the same positions.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Points of the stroke being committed; filled from the touch listener's own list in
     * finishDraw and cleared once the route string is built.
     */
    private List touchPoints = new ArrayList();
    private AvCallSession.CallLogWriter logger;
    private PhotoEditorEventListener eventListener;
    /**
     * True until a start message arrives and again after closeEditor; while true every incoming
     * type except 15 is dropped.
     */
    private boolean stopped = true;
    private boolean viewOnly = false;
    private ColorPickerDialog colorPicker;
    /**
     * Current zoom, kept between minZoom and maxZoom; maxZoom is lowered to 1.5 when the canvas
     * shape matches the screen orientation.
     */
    private float zoomFactor = 1.0f;
    private float maxZoom = 3.0f;
    private float minZoom = 1.0f;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Set while a pinch is in progress so the pan handler on parentView does not move the canvas
     * at the same time.
     */
    private boolean scaling = false;
    private boolean rotating;
    private TypeDisplay typeDisplay = TypeDisplay.Freeze;

    private OnSaveTextListener saveTextListener;
    private OnPopupShowListener popupShowListener;

    private float lastTouchX;
    private float lastTouchY;
    AddTextPopup textInputPopup;
    /**
     * Cap on decoded picture size; lowered from HD to VGA when making a mutable copy runs out of
     * memory, and set back to HD on close.
     */
    private TargetResolutionDecode targetResolution = TargetResolutionDecode.HD;

    /**
     * On-screen size of the canvas after fitting the bitmap into the content area; used for the
     * orientation and zoom-limit decisions.
     */
    int canvasWidth;
    int canvasHeight;

    /**
     * Accumulated pan offset, clamped in translateCanvas and reset to 0 on rotation.
     */
    private float translateX = 0.0f;
    private float translateY = 0.0f;

    private PhotoEditorView mirrorView;

    /**
     * Draw commands that arrived for a freeze other than the current one; replayed when a
     * liveboard start with that freeze id arrives.
     */
    List pendingDrawCommands;

    /**
     * Display kind carried on the wire as an integer id in the "type" field of a start message.
     */
    public enum TypeDisplay {
        Screenshare(0),
        Freeze(1);

        int mTypeId;

        private TypeDisplay(int typeId) {
            mTypeId = typeId;
        }

        public int getType() {
            return mTypeId;
        }

        /**
         * Unknown ids fall back to Freeze, so for example an id of 5 gives Freeze and 0 gives
         * Screenshare.
         */
        public static TypeDisplay getTypeById(int type) {
            for (TypeDisplay typeDisplay : TypeDisplay.values()) {
                if (typeDisplay.getType() == type) return typeDisplay;
            }
            return Freeze;
        }
    }

    /**
     * Editing instance: the layout is inflated into this view first because initViews looks up
     * tvDownloading and parentView inside it.
     */
    public PhotoEditorView(Activity context, PhotoEditorMainMenu mainMenu, ColorPickerDialog colorPicker, AddTextPopup textPopup) {
        super(context);
        this.context = context;
        viewOnly = false;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.photo_editor_service_layout, this, true);
        initState();
        initViews(mainMenu, colorPicker, textPopup);
    }

    /**
     * View-only instance created from XML; initViews receives nulls and returns before touching
     * the menu, picker or popup.
     */
    public PhotoEditorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        viewOnly = true;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.photo_editor_service_layout, this, true);
        initState();
        initViews(null, null, null);
    }

    /**
     * Callbacks to the owner; onDrawEvent receives the message code (2 for a drawing, 12 clear, 13
     * undo, 14 redo) together with the bundle to send.
     */
    public interface PhotoEditorEventListener {
        void onInteraction();

        void onStarted();

        void onShowDrawTool();

        void onDrawEvent(String contextMsgId, int msg, Bundle dataBundle, TypeDisplay param);

        void onLoadFinished(boolean done, Bundle meta, Exception e);

        void onClosed(boolean saved, String path);
    }

    public interface OnPopupShowListener {
        void onPopupDismiss();

        void onPopupShow();
    }

    public interface OnSaveTextListener {
        void onTextSaved(String text, float x, float y, int color, float strokeWidth);
    }

    /**
     * Reads the local identity and the debug flag once; localUserId decides which drawings count
     * as the user's own for undo, redo and clear.
     */
    private void initState() {
        localUserId = NotificationEngine.getInstance().getUserIdentity();
        debugLog = NotificationEngine.getInstance().isDebugEnabled();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the canvas but does not attach it; initLayout adds it to parentView when a session
     * starts.
     */
    private void initViews(PhotoEditorMainMenu mainMenu, ColorPickerDialog colorPicker, AddTextPopup textPopup) {
        downloadingText = (TextView) findViewById(R.id.tvDownloading);
        parentView = (RelativeLayout) findViewById(R.id.parentView);
        canvasView = new CanvasView(AppContext.getContext());
        canvasView.setBackgroundColor(Color.WHITE);
        canvasView.setUseChildSize(mainMenu != null);
        canvasLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // View-only instances stop here, so both gesture detectors stay null; the parentView
        // listener that uses them is installed only by initDrawListeners.
        if (viewOnly) return;

        this.mainMenu = mainMenu;
        this.colorPicker = colorPicker;
        textInputPopup = textPopup;
        // The canvas starts with the picker's current color and stroke width so a first stroke
        // matches what the picker shows.
        canvasView.setColor(colorPicker.getSelectedColor());
        canvasView.setStrokeWidth(this.colorPicker.getStrokeWidth());
        ((View) this.mainMenu.getParent()).setVisibility(View.GONE);

        // Pinch zoom multiplies the current zoom by the gesture's factor and clamps it; for
        // example 2.5 times 1.4 gives 3.5, which becomes 3.0 when maxZoom is 3.0.
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                zoomFactor = zoomFactor * factor;
                if (zoomFactor > maxZoom) zoomFactor = maxZoom;
                else if (zoomFactor < minZoom) zoomFactor = minZoom;
                updateZoom();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Marks the pinch as active so panning is suppressed until onScaleEnd clears the
                // flag.
                scaling = true;
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                scaling = false;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // toggles between min and max zoom while not drawing
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (PhotoEditorView.this.mainMenu.isUsingMoveSelector() || !PhotoEditorView.this.mainMenu.isToolbarEnabled()) {
                    if (zoomFactor == minZoom) zoomFactor = maxZoom;
                    else zoomFactor = minZoom;
                    updateZoom();
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap shows the menu when it is hidden and move mode is off; the owner is
                // told about the interaction in every case.
                if (((View) PhotoEditorView.this.mainMenu.getParent()).getVisibility() != View.VISIBLE
                        && !PhotoEditorView.this.mainMenu.isUsingMoveSelector()) {
                    animateMenuIn();
                }
                if (eventListener != null) eventListener.onInteraction();
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    public void setOnSaveTextListener(OnSaveTextListener saveTextListener) {
        this.saveTextListener = saveTextListener;
    }

    public void setOnPopupShowListener(OnPopupShowListener popupShowListener) {
        this.popupShowListener = popupShowListener;
    }

    /**
     * Applies one received command. The index is the draw slot to use and memberId identifies the
     * drawing for the canvas; type selects the action, and the bundle carries value, width, color,
     * type, sender, position and size as strings.
     */
    public void handleReceivedMessage(int index, int type, Bundle bundle, String memberId) {
        // outside a liveboard, draw commands of another freeze are kept until that freeze starts
        if (!liveboard && type != 15 && type != 0) {
            // The list is created lazily on the first command that passes the liveboard and type
            // check.
            if (pendingDrawCommands == null) {
                pendingDrawCommands = new ArrayList();
            }
            // A command passes only when its freezeid equals the current freezeId; any other
            // command is stored and this call ends without drawing it, even if a session is
            // running.
            if (!bundle.getString("freezeid", "").equals(freezeId)) {
                pendingDrawCommands.add(new PendingDrawCommand(index, type, bundle, memberId));
                AppLog.debug("PEV @handleReceivedMessageLiveBoard PENDING DRAW CMD " + StringUtil.bundleToString(bundle) + " typeDraw = " + type, viewOnly);
                return;
            }
        }

        String strColor;
        String strokeStyle;
        String sender;
        String value;
        String strokeWidth;
        // Missing fields become empty strings so the cases below can test them with isEmpty and
        // equals.
        if (bundle != null) {
            value = bundle.getString("value", "");
            strokeWidth = bundle.getString("width", "");
            strColor = bundle.getString("color", "");
            strokeStyle = bundle.getString("type", "");
            sender = bundle.getString("sender", "");
            AppLog.debug("PEV @handleReceivedMessageLiveBoard " + StringUtil.bundleToString(bundle) + " typeDraw = " + type, viewOnly);
        } else {
            strColor = "";
            strokeStyle = "";
            sender = "";
            value = "";
            strokeWidth = "";
        }
        // The stopped check comes after queueing, so a command for another freeze is still kept
        // while no session is running.
        if (stopped && type != 15) {
            return;
        }
        switch (type) {
            case 0: { // init photo editor
                // Skipped when there is no path to load or when the local user started the
                // session, because the starter already got its background in the start handler.
                if (TextUtils.isEmpty(localPath) && TextUtils.isEmpty(remotePath) || userIdStarted.equals(localUserId)) {
                    AppLog.debug("PEV @handleMessage MSG_INIT_PHOTOEDITOR IGNORE", viewOnly);
                    return;
                }
                AppLog.debug("PEV @handleMessage MSG_INIT_PHOTOEDITOR", viewOnly);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String usingPath = localPath;
                        if (TextUtils.isEmpty(usingPath)) usingPath = remotePath;
                        AppLog.debug("PEV @handleMessage MSG_INIT_PHOTOEDITOR usingPath = " + usingPath, viewOnly);

                        // The picture is requested at its announced size unless both sides exceed
                        // the cap in either orientation; then the long side takes the cap's long
                        // side. For 4000 by 3000 with HD this gives 1280 by 720, for 3000 by 4000
                        // it gives 720 by 1280, and 1000 by 800 stays as is.
                        int width = bitmapWidth;
                        int height = bitmapHeight;
                        if ((bitmapWidth > targetResolution.getWidth() && bitmapHeight > targetResolution.getHeight()) || (bitmapWidth > targetResolution.getHeight() && bitmapHeight > targetResolution.getWidth())) {
                            width = bitmapWidth > bitmapHeight ? targetResolution.getWidth() : targetResolution.getHeight();
                            height = bitmapWidth < bitmapHeight ? targetResolution.getWidth() : targetResolution.getHeight();
                        }
                        // Paths starting with "http" are loaded as URLs, anything else as a local
                        // file; both go through MutableBitmapTransform and report to
                        // bitmapLoadListener.
                        if (usingPath.startsWith("http")) {
                            ImageLoader.createGlide(context).asBitmap()
                                    .load(usingPath)
                                    .override(width, height)
                                    .transform(new MutableBitmapTransform())
                                    .listener(bitmapLoadListener)
                                    .submit();
                        } else {
                            ImageLoader.createGlide(context).asBitmap()
                                    .load(new File(usingPath))
                                    .override(width, height)
                                    .transform(new MutableBitmapTransform())
                                    .listener(bitmapLoadListener)
                                    .submit();
                        }
                    }
                });
                break;
            }

            // Freehand line; the "highlighter" style or a translucent color selects the
            // highlighter tool, otherwise the solid pen.
            case 1: { // line
                PhotoEditorMainMenu.ToolType drawType = PhotoEditorMainMenu.ToolType.SolidPen;
                if (!TextUtils.isEmpty(strokeStyle) && strokeStyle.equals("highlighter")) {
                    drawType = PhotoEditorMainMenu.ToolType.HighlighterPen;
                }
                // a color with a non-opaque alpha prefix is drawn as highlighter
                if (strColor.length() == 8 && !strColor.toLowerCase().startsWith("ff")) {
                    // For example "80ff0000" has eight characters and does not start with "ff", so
                    // it is drawn as highlighter; "ffff0000" and the six-character "ff0000" stay
                    // solid.
                    AppLog.debug("PEV @handleReceivedMessageLiveBoard HighlighterPen", viewOnly);
                    drawType = PhotoEditorMainMenu.ToolType.HighlighterPen;
                }
                AppLog.debug("PEV @handleReceivedMessageLiveBoard color = " + strColor + " length = " + strColor.length() + " ff ? " + strColor.startsWith("ff"), viewOnly);
                canvasView.addDraw(index, value, strokeWidth, strColor, drawType, sender, memberId);
                break;
            }

            // Closing is posted to the UI thread; the editor is closed without saving and the
            // canvas is detached so the next start can add it again.
            case 7: { // stop photo editor
                AppLog.debug("PEV @handleMessage MSG_RECEIVED_STOP_PHOTOEDITOR", viewOnly);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeEditor(false, null);
                        ViewParent parentView = canvasView.getParent();
                        if (parentView != null && parentView instanceof ViewGroup) ((ViewGroup) parentView).removeView(canvasView);
                    }
                });
                break;
            }

            // Text: width is parsed as a float and the color arrives as hex without "#", the same
            // "%06x" form this class sends.
            case 9: { // text
                String position = bundle.getString("position");
                canvasView.addText(index, value, position, Float.parseFloat(strokeWidth), Color.parseColor("#" + strColor), sender, memberId);
                break;
            }

            // A clear is applied only when the canvas reports the sender may clear with that clear
            // type; the clear type travels in the "type" field.
            case 12: { // clear
                boolean clearable = canvasView.isVisibleFor(sender, strokeStyle);
                AppLog.debug("PEV @handleMessage MSG_CLEAR_EVENT clearType = " + strokeStyle + " sender = " + sender + " canClear = " + clearable, viewOnly);
                if (!clearable) return;
                clearDrawing(index, sender, strokeStyle, memberId);
                updateUndoRedoState();
                break;
            }

            // Undo and redo act on the sender's own history, then the local menu buttons are
            // refreshed.
            case 13: { // undo
                AppLog.debug("PEV @handleMessage MSG_UNDO_EVENT", viewOnly);
                canvasView.undoUser(sender);
                updateUndoRedoState();
                break;
            }

            case 14: { // redo
                AppLog.debug("handleMessage MSG_REDO_EVENT", viewOnly);
                canvasView.redoUser(sender);
                updateUndoRedoState();
                break;
            }

            // Start of a session: records who started it, the freeze id, liveboard flag,
            // orientation and image paths, resets the canvas, then lays out on the UI thread.
            case 15: { // start photo editor
                // When a session started by the local user is still running, pictureSaved is set
                // to true before the starter is replaced.
                if (!stopped && !TextUtils.isEmpty(userIdStarted) && userIdStarted.equals(localUserId)) {
                    pictureSaved = true;
                }
                userIdStarted = sender;

                String freezeSize = bundle.getString("size", "");
                // An empty "type" means Freeze; otherwise it is the TypeDisplay id as text, for
                // example "0" for Screenshare.
                if (TextUtils.isEmpty(strokeStyle))
                    typeDisplay = TypeDisplay.Freeze;
                else
                    typeDisplay = TypeDisplay.getTypeById(Integer.parseInt(strokeStyle));
                freezeId = bundle.getString("freezeid", "");
                // Each start gets a fresh random session id for the canvas.
                String freezeHash = ChatUtils.randomId();
                liveboard = bundle.getBoolean("liveboard", false);
                screenOrientation = bundle.getInt("orientation", 0);
                localPath = bundle.getString("local_path");
                remotePath = bundle.getString("remote_path");
                AppLog.debug("PEV @handleMessage MSG_START_PHOTODITOR #1 size = " + freezeSize +
                " viewOnly ? " + viewOnly, viewOnly);

                // The old background and drawings are cleared before the new layout, so nothing of
                // a previous session shows through while the new picture loads.
                stopped = false;
                canvasView.setBackgroundBitmap(null);
                canvasView.setmLoger(logger);
                canvasView.reset();
                canvasView.setUserIdStarted(userIdStarted);

                // The size arrives as "W,H"; "1920,1080" gives 1920 and 1080, while a missing or
                // unreadable part gives 0, which initLayout then replaces with a default.
                String[] vals = freezeSize.split(",");
                int width = parseDimension(vals, 0);
                int height = parseDimension(vals, 1);
                canvasView.setmSessionId(freezeHash);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initLayout(width, height);

                        if (!viewOnly) {
                            // The pen tool is shown unless this is a liveboard started by someone
                            // else, in which case it is hidden.
                            if (!(liveboard && !isStartedBy(NotificationEngine.getInstance().getUserIdentity())))
                                mainMenu.disableAndShowPenTool();
                            else
                                mainMenu.disableAndHidePenTool();

                            initDrawListeners();
                        }
                        // With no image path a blank ARGB bitmap of the board size is created, and
                        // null is used if creation fails; when the local user is the starter the
                        // bitmap set through setmBitmap is shown; other participants wait for the
                        // type 0 load.
                        if (TextUtils.isEmpty(localPath) && TextUtils.isEmpty(remotePath)) {
                            try {
                                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                            } catch (IllegalArgumentException | OutOfMemoryError e) {
                                AppLog.error("Create bitmap encounter Exception > " + e.getMessage());
                                bitmap = null;
                            }
                            setFrameBitmap(bitmap);
                        } else if (userIdStarted.equals(localUserId)) {
                            setFrameBitmap(bitmap);
                        }

                        // Stored commands of this freeze are replayed at the canvas's current draw
                        // index; because liveboard is now true they are not queued again. The list
                        // is then emptied, including commands for other freezes.
                        if (liveboard && pendingDrawCommands != null) {
                            for (PendingDrawCommand info : (List<PendingDrawCommand>) pendingDrawCommands) {
                                if (freezeId.equals(info.getFreezeId())) {
                                    AppLog.debug("PEV @handleMessage MSG_START_PHOTODITOR #2 handle draw pending info.mid ? " + info.memberId, viewOnly);
                                    handleReceivedMessage(canvasView.getDrawIndex(), info.type, info.bundle, info.memberId);
                                }
                            }
                            pendingDrawCommands.clear();
                        }
                        // Only editing instances notify the owner that the session started; with
                        // the toolbar enabled the load is reported finished at once.
                        if (viewOnly) return;

                        if (eventListener != null) eventListener.onStarted();
                        if (mainMenu.isToolbarEnabled() && eventListener != null) {
                            eventListener.onLoadFinished(true, null, null);
                        }
                    }
                });
                break;
            }

            // Arrows always use the solid arrow tool; the sender's style is not consulted.
            case 18: { // arrow
                PhotoEditorMainMenu.ToolType drawType = PhotoEditorMainMenu.ToolType.SolidArrow;
                canvasView.addDraw(index, value, strokeWidth, strColor, drawType, sender, memberId);
                break;
            }

            // Ovals and rectangles map the style "fill" and "translucent" to their variants and
            // use the outline tool otherwise.
            case 19: { // oval
                PhotoEditorMainMenu.ToolType drawType = PhotoEditorMainMenu.ToolType.Oval;
                if (!TextUtils.isEmpty(strokeStyle)) {
                    if (strokeStyle.equals("fill")) drawType = PhotoEditorMainMenu.ToolType.OvalFill;
                    else if (strokeStyle.equals("translucent")) drawType = PhotoEditorMainMenu.ToolType.OvalTranslucent;
                }
                canvasView.addDraw(index, value, strokeWidth, strColor, drawType, sender, memberId);
                break;
            }

            case 20: { // rectangle
                PhotoEditorMainMenu.ToolType drawType = PhotoEditorMainMenu.ToolType.Rectangle;
                if (!TextUtils.isEmpty(strokeStyle)) {
                    if (strokeStyle.equals("fill")) drawType = PhotoEditorMainMenu.ToolType.RectangleFill;
                    else if (strokeStyle.equals("translucent")) drawType = PhotoEditorMainMenu.ToolType.RectangleTranslucent;
                }
                canvasView.addDraw(index, value, strokeWidth, strColor, drawType, sender, memberId);
                break;
            }

            // Tick and cross take a single "x,y" position; an unreadable number is logged and the
            // command is dropped.
            case 21: { // tick
                String[] pos = bundle.getString("position").split(",");
                try {
                    float x = Float.parseFloat(pos[0]);
                    float y = Float.parseFloat(pos[1]);
                    PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.Tick;
                    canvasView.addPoint(index, x, y, toolType, sender, memberId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 22: { // cross
                String[] pos = bundle.getString("position").split(",");
                try {
                    float x = Float.parseFloat(pos[0]);
                    float y = Float.parseFloat(pos[1]);
                    PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.Cross;
                    canvasView.addPoint(index, x, y, toolType, sender, memberId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reads part i of a split size string as a float and truncates it; for example "1920.5" gives
     * 1920, while "-3", "abc", NaN or a missing part give 0.
     */
    private static int parseDimension(String[] vals, int i) {
        if (vals == null || vals.length <= i) return 0;
        try {
            float value = Float.parseFloat(vals[i]);
            return value > 0 && value <= Integer.MAX_VALUE ? (int) value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Turns touches on the canvas into a live preview and, on release, a committed drawing; it
     * keeps its own previous and current positions, the path being drawn and the points of the
     * stroke.
     */
    private View.OnTouchListener canvasTouchListener = new View.OnTouchListener() {
        private float prevX;
        private float prevY;
        private float currX;
        private float currY;
        private Path path;
        private List points = new ArrayList();
        // True once addPathPoint reports that the path has content; a release without it discards
        // the preview instead of committing.
        private boolean drawing = false;

        // Commits the stroke ending at (x, y): converts points to bitmap coordinates, builds the
        // route, tool style, stroke and color strings, adds the drawing to the canvas and, on a
        // liveboard, sends it.
        private void finishDraw(float x, float y) {
            points.add(new PointF(x, y));
            touchPoints.addAll(points);
            recalculateViewSize();
            PhotoEditorMainMenu.ToolType toolType = mainMenu.getToolType();
            String rightDown = "";
            String size = "";
            PointF startPoint = (PointF) points.get(0);
            // Tick and cross send only the tap point in bitmap coordinates as the position.
            if (mainMenu.isCheckMarkTool()) {
                rightDown = x * scaleX + "," + y * scaleY;
            } else if (mainMenu.isShapeTool()) {
                PointF endPoint = (PointF) points.get(1);
                float rightX = startPoint.x > endPoint.x ? endPoint.x : startPoint.x;
                rightDown = rightX * scaleX + "," + (startPoint.y > endPoint.y ? endPoint.y : startPoint.y) * scaleY;
                size = Math.abs(startPoint.x - endPoint.x) * scaleX + "," + Math.abs(startPoint.y - endPoint.y) * scaleY;
            }
            // The route joins every point as "x,y" in bitmap coordinates separated by ">", for
            // example "20.0,40.0>22.0,44.0".
            String route = "";
            for (int i = 0; i < touchPoints.size(); i++) {
                PointF pointF = (PointF) touchPoints.get(i);
                route += pointF.x * scaleX + "," + pointF.y * scaleY;
                if (i < touchPoints.size() - 1) route += ">";
            }
            int color = colorPicker.getSelectedColor();
            float strokeWidth = colorPicker.getStrokeWidth();
            String style = "";
            String strokeToSend = String.valueOf(strokeWidth * scaleX);
            if (toolType == PhotoEditorMainMenu.ToolType.SolidPen) style = "solid";
            else if (toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
                style = "highlighter";
                strokeWidth = 20 / scaleX;
                strokeToSend = "20.0";
                int a = 99;
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                color = Color.argb(a, r, g, b);
            } else if (toolType == PhotoEditorMainMenu.ToolType.Eraser) {
                style = "erase";
            }

            // Pen, eraser, highlighter and straight line are all sent as "draw>line" and told
            // apart by the style.
            String eventVerb = "draw>line";
            if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
                eventVerb = "draw>arrow";
                strokeWidth = 5 / scaleX;
                strokeToSend = "5.0";
            } else if (toolType == PhotoEditorMainMenu.ToolType.Rectangle) {
                eventVerb = "draw>rectangle";
            } else if (toolType == PhotoEditorMainMenu.ToolType.RectangleFill) {
                eventVerb = "draw>rectangle";
                style = "fill";
            } else if (toolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent) {
                eventVerb = "draw>rectangle";
                style = "translucent";
            } else if (toolType == PhotoEditorMainMenu.ToolType.Oval) {
                eventVerb = "draw>ellipse";
            } else if (toolType == PhotoEditorMainMenu.ToolType.OvalFill) {
                eventVerb = "draw>ellipse";
                style = "fill";
            } else if (toolType == PhotoEditorMainMenu.ToolType.OvalTranslucent) {
                eventVerb = "draw>ellipse";
                style = "translucent";
            } else if (toolType == PhotoEditorMainMenu.ToolType.Tick) {
                eventVerb = "tick";
                strokeToSend = "";
            } else if (toolType == PhotoEditorMainMenu.ToolType.Cross) {
                eventVerb = "cross";
                strokeToSend = "";
            }
            // Formatting the int color as hex gives all 32 bits, so opaque red becomes "ffff0000"
            // and the highlighter color "63ff0000", which receivers treat as highlighter because
            // it does not start with "ff".
            String cl = String.format("%06x", color);
            // The index and its key are taken before the drawing is added, and the same key goes
            // into the sent event so remote copies refer to the same drawing.
            int index = canvasView.getDrawIndex();
            String time = canvasView.getDrawIndexKey(index);
            if (mainMenu.isCheckMarkTool()) {
                canvasView.addPoint(index, x * scaleX, y * scaleY, toolType, localUserId, time);
            } else if (mainMenu.isShapeTool()) {
                canvasView.addShapeDraw(index, x, y, startPoint.x, startPoint.y, color, strokeWidth, true, localUserId, time, bitmapWidth, bitmapHeight);
            } else
                canvasView.addLinePath(index, path, route, x, y, color, strokeWidth, true, !mainMenu.isShapeTool() && toolType != PhotoEditorMainMenu.ToolType.SolidArrow, localUserId, time, bitmapWidth, bitmapHeight);

            // The preview path is cleared after the committed drawing is added so the stroke is
            // not shown twice.
            canvasView.setPendingPath(null, color, strokeWidth);
            touchPoints.clear();

            if (isLiveboard()) {
                sendDrawEvent(time, eventVerb, style, route, strokeToSend, cl, rightDown, size);
            }
            updateUndoRedoState();
            path = null;
            drawing = false;
        }

        // Returning false in move mode or with the toolbar disabled leaves the gesture to
        // parentView's pan and zoom listener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mainMenu.isUsingMoveSelector() || !mainMenu.isToolbarEnabled()) return false;
            final PhotoEditorMainMenu.ToolType toolType = mainMenu.getToolType();
            // The previous position is shifted before reading the new one, so moves compare
            // against the last event and a cancel can commit at the last known point.
            prevX = currX;
            prevY = currY;
            currX = event.getX();
            currY = event.getY();
            switch (event.getAction()) {
                // On press, pen-type tools start a new path and hide the menu; any other tool
                // except tick and cross opens the text popup at the touch point, kept in
                // lastTouchX and lastTouchY for onTextAdded.
                case MotionEvent.ACTION_DOWN:
                    if (!mainMenu.isCheckMarkTool()) {
                        points.clear();
                        drawing = false;
                        if (mainMenu.isPenTool()) {
                            points.clear();
                            path = new Path();
                            canvasView.startPath(path, currX, currY);
                            hideMenu();
                            points.add(new PointF(currX, currY));
                        } else if (!mainMenu.isPenTool()) {
                            lastTouchX = currX;
                            lastTouchY = currY;
                            textInputPopup.showAtView(PhotoEditorView.this);
                            textInputPopup.setInputTextColor(colorPicker.getSelectedColor());
                            textInputPopup.setInputText("");
                            if (popupShowListener != null) popupShowListener.onPopupShow();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves extend the path only when a pen-type path exists and the position
                    // actually changed.
                    if (!mainMenu.isCheckMarkTool() && path != null && mainMenu.isPenTool() && (currX != prevX || currY != prevY)) {
                        // shapes are always drawn from the first touch point
                        if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow ||
                                toolType == PhotoEditorMainMenu.ToolType.Line ||
                                toolType == PhotoEditorMainMenu.ToolType.Rectangle || toolType == PhotoEditorMainMenu.ToolType.RectangleFill || toolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent ||
                                toolType == PhotoEditorMainMenu.ToolType.Oval || toolType == PhotoEditorMainMenu.ToolType.OvalFill || toolType == PhotoEditorMainMenu.ToolType.OvalTranslucent
                        ) {
                            PointF startPoint = (PointF) points.get(0);
                            prevX = startPoint.x;
                            prevY = startPoint.y;
                        }
                        // The result of addPathPoint decides whether release commits the stroke or
                        // discards it.
                        drawing = canvasView.addPathPoint(path, currX, currY, prevX, prevY);

                        // Only freehand tools keep every point; shapes keep just the start so
                        // finishDraw reads the end point as the second entry.
                        if (toolType == PhotoEditorMainMenu.ToolType.SolidPen || toolType == PhotoEditorMainMenu.ToolType.Eraser || toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
                            points.add(new PointF(currX, currY));
                        }
                        int color = colorPicker.getSelectedColor();
                        float stroke = colorPicker.getStrokeWidth();
                        // The preview uses the same fixed widths as the sent stroke, converted to
                        // view pixels; with a bitmap 1280 wide on a view 640 wide the highlighter
                        // preview is 20 / 2 = 10 pixels.
                        if (toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) stroke = (20 / ((float) bitmapWidth / canvasView.getWidth()));
                        else if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) stroke = (5 / ((float) bitmapWidth / canvasView.getWidth()));
                        canvasView.setPendingPath(path, color, stroke);
                    }
                    break;
                // Tick and cross commit on release; other tools show the menu again and either
                // discard a preview with no movement or commit it.
                case MotionEvent.ACTION_UP:
                    if (mainMenu.isCheckMarkTool())
                        finishDraw(currX, currY);
                    else {
                        animateMenuIn();
                        if (!drawing) {
                            canvasView.resetDrawPending();
                        } else {
                            finishDraw(currX, currY);
                        }
                    }
                    break;
                // A cancelled gesture is treated like a release at the previous position.
                case MotionEvent.ACTION_CANCEL:
                    if (mainMenu.isCheckMarkTool())
                        finishDraw(prevX, prevY);
                    else {
                        animateMenuIn();
                        if (!drawing) {
                            canvasView.resetDrawPending();
                        } else {
                            finishDraw(prevX, prevY);
                        }
                    }
                    break;
            }

            if (drawing) canvasView.invalidate();

            return true;
        }
    };

    /**
     * Undo and redo buttons reflect only the local user's history and are left alone when stopped
     * or view-only.
     */
    private void updateUndoRedoState() {
        if (stopped || viewOnly) return;
        mainMenu.setUndoNotEnabled(!canvasView.canUndoFor(localUserId));
        mainMenu.setRedoNotEnabled(!canvasView.canRedoFor(localUserId));
    }

    /**
     * Moves the zoomed canvas by a pan delta. maxX is half of how far the zoomed canvas exceeds
     * its unzoomed size, and the pan offset is clamped to plus or minus that. With content and
     * canvas both 1000 wide at zoom 2, maxX is 500 and minX is -500, so the canvas X equals the
     * pan offset, limited to -500..500.
     */
    private void translateCanvas(float width, float height, float deltaX, float deltaY) {
        // At 90 or 270 degrees the canvas is turned on its side, so width and height swap for the
        // limits.
        float rot = canvasView.getRotation() % 180;
        float tempW = rot == 0 ? width : height;
        float tempH = rot == 0 ? height : width;

        float x = canvasView.getX();
        float y = canvasView.getY();

        float maxX = (tempW * zoomFactor - tempW) / 2;
        float maxY = (tempH * zoomFactor - tempH) / 2;
        float minX = (contentWidth - width * zoomFactor) / 2;
        float minY = (contentHeight - height * zoomFactor) / 2;

        // Deltas accumulate in translateX/translateY, so updateCanvasPosition with zero deltas
        // re-applies the stored pan after a zoom change.
        translateX += deltaX;
        translateY += deltaY;

        if (translateX > maxX) translateX = maxX;
        if (translateX < -maxX) translateX = -maxX;

        if (translateY > maxY) translateY = maxY;
        if (translateY < -maxY) translateY = -maxY;

        float viewX;
        if (rot == 0) {
            viewX = translateX + (minX + maxX);
        } else {
            viewX = translateX + (minX + maxY);
        }
        float viewY = rot == 0 ? translateY + (minY + maxY) : translateY + (minY + maxX);

        // center the canvas on an axis where it fits in the content
        float useX = contentWidth < tempW * zoomFactor ? viewX : maxX + minX;
        float useY = contentHeight < zoomFactor * tempH ? viewY : maxY + minY;

        canvasView.setX(useX);
        canvasView.setY(useY);
        if (debugLog) AppLog.debug("PEV @translateCanvasView: " +
                "viewX = " + viewX + ", viewY = " + viewY + ", limitLR = " + maxX + ", limitTB = " + maxY + ",\n" +
                " translateX = " + useX + ", translateY = " + useY + ",\n" +
                " this.translateX = " + translateX + ", this.translateY = " + translateY + ",\n" +
                " deltaX = " + deltaX + ", deltaY = " + deltaY + ",\n" +
                " x = " + minX + ", y = " + minY + ", zoomFactor = " + zoomFactor + ",\n" +
                " contentWidth = " + contentWidth + ", contentHeight = " + contentHeight + ",\n" +
                " canvasWidth = " + tempW + ", canvasHeight = " + tempH, viewOnly);

        invalidate();
    }

    /**
     * Fits the bitmap into the content area keeping its shape, re-posting itself every 500 ms
     * until the canvas and its layout parameters exist. Content 1080 by 1920 and bitmap 1280 by
     * 720 fill the width: 1080 wide and 720 times 1080/1280, about 607 high.
     */
    Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {      // waiting intialized dimensions
            if (canvasView == null || canvasLayoutParams == null) {
                handler.postDelayed(this, 500);
                return;
            }

            int width = contentWidth;
            int height = contentHeight;
            float contentRatio = (float) contentWidth / contentHeight;
            float bitmapRatio = (float) bitmapWidth / bitmapHeight;

            if (contentRatio < bitmapRatio) {
                float scaleValue = (float) contentWidth / bitmapWidth;
                height = (int) (bitmapHeight * scaleValue);
                canvasWidth = contentWidth;
                canvasHeight = height;
            } else {
                float scaleValue = (float) contentHeight / bitmapHeight;
                width = (int) (bitmapWidth * scaleValue);
                canvasWidth = width;
                canvasHeight = contentHeight;
            }
            canvasLayoutParams.width = width;
            canvasLayoutParams.height = height;
            canvasView.setLayoutParams(canvasLayoutParams);
            updateZoom();
        }
    };

    /**
     * One shared fade-in; clearing the menu's animation before starting restarts it if a fade is
     * already running.
     */
    Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);

    /**
     * Shows the menu with a one-second fade, except in picture-in-picture mode.
     */
    private void animateMenuIn() {
        if (inPictureInPicture) return;

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
        });

        fadeAnimation.setDuration(1000);
        ((View) mainMenu.getParent()).clearAnimation();
        ((View) mainMenu.getParent()).startAnimation(fadeAnimation);
        ((View) mainMenu.getParent()).setVisibility(View.VISIBLE);
    }

    private void hideMenu() {
        ((View) mainMenu.getParent()).clearAnimation();
        ((View) mainMenu.getParent()).setVisibility(View.GONE);
    }

    /**
     * Derives the bitmap-per-view ratios from the canvas's laid-out size; a 1280 wide bitmap on a
     * 640 wide view gives scaleX 2.
     */
    private void recalculateViewSize() {
        int viewWidth = canvasView.getWidth();
        int viewHeight = canvasView.getHeight();
        scaleX = bitmapWidth / (float) viewWidth;
        scaleY = bitmapHeight / (float) viewHeight;
        if (debugLog)
            AppLog.debug("PEV @calculateViewSize scaleXValue = " + scaleX + ", scaleYValue = " + scaleY +
                            " bitmapWidth = " + bitmapWidth + ", bitmapHeight = " + bitmapHeight + " parentView.getWidth()= " + parentView.getWidth() + " parentView.getHeight() = " + parentView.getHeight(),
                    viewOnly);
    }

    /**
     * Clears only the local user's drawings, using the "mine" clear type also sent to others.
     */
    private void clearMyDrawing(int index, String time) {
        clearDrawing(index, localUserId, "mine", time);
    }

    private void clearDrawing(int index, String userId, String clearType, String time) {
        canvasView.addClear(index, userId, clearType, time);
    }

    /**
     * Ignored while stopped; otherwise hides the downloading hint, enables the menu for editing
     * instances and shows the bitmap under the drawings.
     */
    private void setFrameBitmap(Bitmap bitmap) {
        AppLog.debug("PEV @initFrame stopShowPhotoEditor ? " + stopped + " viewOnly ? " + viewOnly, viewOnly);
        if (stopped) return;
        downloadingText.setVisibility(View.GONE);
        if (!viewOnly) mainMenu.enableButtons();
        canvasView.setBackgroundBitmap(bitmap);
    }

    private boolean isColorPickerShowing() {
        return colorPicker != null && colorPicker.isAdded() && colorPicker.getShowsDialog();
    }

    private boolean isInsertTextAllowed() {
        return !mainMenu.isPenTool();
    }

    /**
     * Writes the canvas's combined image to localPath and recycles that combined bitmap; any
     * exception is logged and reported as not saved.
     */
    private boolean saveBitmap() {
        Bitmap finalBitmap = canvasView.getFinalBitmap();
        try {
            boolean saved = MediaFileHelper.saveBitmap(finalBitmap, new File(localPath));
            finalBitmap.recycle();
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("Save bitmap encounter Exception > " + e.getMessage());
            return false;
        }
    }

    /**
     * Packs a local drawing into the same keys handleReceivedMessage reads (type, value, width,
     * color, position, size, freezeid) plus the action verb, and passes it to the owner with
     * message code 2.
     */
    private void sendDrawEvent(String time, String action, String type, String value, String width, String color,
                               String position, String size) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("type", type);
        bundle.putString("value", value);
        bundle.putString("color", color);
        bundle.putString("width", width);
        bundle.putString("position", position);
        bundle.putString("size", size);
        bundle.putString("freezeid", freezeId);
        if (eventListener != null) eventListener.onDrawEvent(time, 2, bundle, typeDisplay);
    }

    public void updateCanvasPosition(float width, float height) {
        translateCanvas(width, height, 0, 0);
    }

    /**
     * Copies board size, background and drawings to the mirror view set through
     * setMirrorPhotoEditorView, which must be set before this call.
     */
    public void syncMirrorView() {
        mirrorView.initLayout(bitmapWidth, bitmapHeight);
        mirrorView.setFrameBitmap(bitmap);
        canvasView.syncMirror();
    }

    /**
     * Scales the canvas by the zoom factor, refreshes the stroke size shown in the menu for
     * editing instances and re-applies the clamped pan position.
     */
    public void updateZoom() {
        int width = canvasView.getWidth();
        int height = canvasView.getHeight();
        canvasView.setScaleX(zoomFactor);
        canvasView.setScaleY(zoomFactor);
        if (debugLog) AppLog.debug("PEV @updateZoomCanvasView: W = " + width * zoomFactor + ", H = " + height * zoomFactor, viewOnly);
        if (!viewOnly) toolListener.onStrokeWidthChanged(colorPicker.getStrokeWidth());
        updateCanvasPosition(width, height);
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * A starter's save goes to localPath, and that path is reported; other participants report
     * remotePath. View-only instances never save.
     */
    public void finishEditing(boolean save) {
        closeEditor(!viewOnly && save, isStartedBy(localUserId) ? localPath : remotePath);
    }

    /**
     * After a configuration change the rotation and zoom are reset, and maxZoom becomes 1.5 when
     * the canvas shape matches the orientation: a 1600 by 900 canvas gets 1.5 in landscape and 3.0
     * in portrait.
     */
    public void handleConfigurationChanged(Configuration configuration) {
        if (canvasLayoutParams != null && !stopped) {
            canvasView.setRotation(0);
            float canvasRatio = (float) canvasWidth / canvasHeight;
            zoomFactor = 1.0f;
            int orientation = configuration.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && canvasRatio > 1 ||
                    orientation == Configuration.ORIENTATION_PORTRAIT && canvasRatio < 1) maxZoom = 1.5f;
            else maxZoom = 3.0f;
            if (debugLog)
                AppLog.debug("PEV @onConfigurationChanged widthCanvas = " + canvasWidth + " heightCanvas = " + canvasHeight +
                        " contentWidth = " + contentWidth + " contentHeight = " + contentHeight + " canvasRatio = " + canvasRatio, viewOnly);
        }
    }

    public CanvasView getCanvasView() {
        return canvasView;
    }

    /**
     * Returns the canvas drawing data with the freeze id and remote file, or null when no session
     * is running.
     */
    public Bundle getData() {
        if (!stopped) {
            Bundle bundle = canvasView.getDrawDataBundle(false);
            bundle.putString("freezeid", freezeId);
            bundle.putString("file_url", remotePath);

            return bundle;
        } else return null;
    }

    public int getDrawIndex() {
        if (canvasView == null) return -1;
        return canvasView.getDrawIndex();
    }

    public String getFreezeId() {
        return freezeId;
    }

    /**
     * Builds a JSON snapshot of the session from alternating key and value entries; an empty
     * object is returned when stopped.
     */
    public JSONObject getFreezeObject() {
        if (!stopped) {
            BaseBundle bundle = canvasView.getDrawDataBundle(false);
            String drawData = bundle.getString("drawdata");
            String removeData = bundle.getString("removedata");
            String currentStep = bundle.getString("currentstep");
            String resolution = bundle.getString("resolution");

            return DataChannelControlManager.buildParams(new String[]{
                    "issuer", userIdStarted,
                    "freezeid", freezeId,
                    "drawdata", drawData,
                    "removedata", removeData,
                    "currentstep", currentStep,
                    "resolution", resolution,
                    "file_url", remotePath});
        } else return new JSONObject();
    }

    public TypeDisplay getTypeDisplay() {
        return typeDisplay;
    }

    public String getUserIdStarted() {
        return userIdStarted;
    }

    public Size getWhiteboardSize() {
        return new Size(bitmapWidth, bitmapHeight);
    }

    public Bitmap getmBitmap() {
        return bitmap;
    }

    /**
     * Entry for commands without a draw slot or member id; index -1 and an empty member id are
     * passed on.
     */
    public void handleMessage(int type, Bundle bundle) {
        handleReceivedMessage(-1, type, bundle, "");
    }

    /**
     * Lays out the canvas for a board of the given size: zero sizes fall back to 720 by 1280, the
     * bitmap is fitted to this view's current size, maxZoom is chosen from the fit, and the canvas
     * is re-added to parentView, centered.
     */
    public void initLayout(int width, int height) {
        bitmapWidth = width == 0 ? 720 : width;
        bitmapHeight = height == 0 ? 1280 : height;

        contentWidth = getWidth();
        int viewHeight = getHeight();
        contentHeight = viewHeight;

        int widthParam = contentWidth;
        float contentRatio = (float) widthParam / viewHeight;
        float bitmapRatio = (float) bitmapWidth / bitmapHeight;
        float widthF = widthParam;
        float inverseContentRatio = viewHeight / widthF;

        float scaleValue;
        int heightParam;

        // When the content is narrower than the bitmap the canvas fills the width, otherwise the
        // height; a 1280 by 720 bitmap in 1080 by 1920 content gives a 1080 by 607 canvas.
        if (contentRatio < bitmapRatio) {
            scaleValue = (float) widthParam / bitmapWidth;
            heightParam = (int) (bitmapHeight * scaleValue);
            canvasWidth = widthParam;
            canvasHeight = heightParam;
        } else {
            scaleValue = (float) viewHeight / bitmapHeight;
            widthParam = (int) (bitmapWidth * scaleValue);
            canvasWidth = widthParam;
            canvasHeight = viewHeight;
            heightParam = viewHeight;
        }

        // viewHeight is recomputed here only to derive the stroke scale passed to the color picker
        // below; the layout sizes are already fixed.
        if (!(inverseContentRatio < bitmapRatio)) {
            viewHeight = (int) (bitmapWidth * (widthF / bitmapHeight));
        }

        float canvasRatio = (float) canvasWidth / canvasHeight;
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && canvasRatio > 1 ||
                orientation == Configuration.ORIENTATION_PORTRAIT && canvasRatio < 1) maxZoom = 1.5f;
        else maxZoom = 3.0f;

        // A new layout always starts unzoomed.
        zoomFactor = 1.0f;

        AppLog.debug("PEV @initLayout bitmapWidth = " + bitmapWidth + " bitmapHeight = " + bitmapHeight +
                        " scaleValue = " + scaleValue +
                        " widthParam = " + widthParam + " heightParam = " + heightParam +
                        " contentWidth = " + contentWidth + " contentHeight = " + contentHeight +
                        " contentRatio = " + contentRatio + " canvasRatio = " + canvasRatio + " bitmapRatio = " +
                        bitmapRatio + " screenOrientation = " + screenOrientation + " freezeId = " + freezeId,
                viewOnly);

        canvasLayoutParams.width = widthParam;
        canvasLayoutParams.height = heightParam;
        canvasLayoutParams.addRule(CENTER_IN_PARENT);

        // The canvas may still belong to a previous parent, and a view can have only one parent,
        // so it is removed before being added again.
        ViewParent pv = canvasView.getParent();
        if (pv != null && pv instanceof ViewGroup) {
            ViewGroup parent = ((ViewGroup) pv);
            parent.removeView(canvasView);
        }

        parentView.addView(canvasView, canvasLayoutParams);

        canvasView.setRotation(0);
        float scaleXValue = (float) canvasWidth / viewHeight;

        // Drawing input is detached here; initDrawListeners reattaches it for editing instances.
        canvasView.setOnTouchListener(null);
        canvasView.setBitmapSize(bitmapWidth, bitmapHeight);

        if (!viewOnly) {
            colorPicker.reset();
            colorPicker.onStrokeSizeChanged(scaleXValue);
            canvasView.setColor(colorPicker.getSelectedColor());
            canvasView.setStrokeWidth(colorPicker.getStrokeWidth());
        }

        // The canvas calls back once attached so the zoom and position are applied with its real
        // size.
        canvasView.setOnAttachListener(new CanvasView.OnAttachListener() {
            @Override
            public void onAttached() {
                updateZoom();
            }
        });

        ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) downloadingText.getLayoutParams();
        layoutParams.setMargins(UiHelper.dpToPx(context, 5.0f), 0, 0, UiHelper.dpToPx(context, 50.0f));
        downloadingText.setLayoutParams(layoutParams);

        if (!viewOnly) downloadingText.setVisibility(View.VISIBLE);

        updateZoom();
    }

    /**
     * Starts a liveboard session locally with the given starter, reusing the bitmap set through
     * setmBitmap.
     */
    public void startLiveboard(String memberId) {
        canvasView.reset();
        userIdStarted = memberId;
        canvasView.setUserIdStarted(memberId);
        liveboard = true;
        stopped = false;
        setFrameBitmap(bitmap);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout is retried shortly after attaching, since the view may not have its size yet;
        // onDetachedFromWindow removes the pending run.
        handler.postDelayed(layoutRunnable, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Open dialogs and popups belong to the editing instance and are closed when the view
        // leaves the window.
        if (!viewOnly) {
            if (isColorPickerShowing()) colorPicker.dismiss();
            if (textInputPopup != null && textInputPopup.isShowingText()) textInputPopup.cancel();
        }
        handler.removeCallbacks(layoutRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (debugLog) AppLog.debug("PEV @onSizeChanged w = " + w + " h = " + h + " oldw = " + oldw + " oldh = " + oldh,
                viewOnly);

        // A new size is stored and the fit is recalculated after a short delay.
        contentWidth = w;
        contentHeight = h;
        handler.postDelayed(layoutRunnable, 200);
    }

    /** A freeze shows a frozen frame; otherwise the editor draws over a screen share. */
    public void setFreezeActive(boolean active) {
        typeDisplay = active ? TypeDisplay.Freeze : TypeDisplay.Screenshare;
    }

    public boolean isLiveboardFreeze() {
        return liveboard && typeDisplay == TypeDisplay.Freeze;
    }

    public boolean isLiveboard() {
        return liveboard;
    }

    public boolean isPictureSaved() {
        return pictureSaved;
    }

    /**
     * False when no session starter is known, whatever id is passed.
     */
    public boolean isStartedBy(String userId) {
        return !TextUtils.isEmpty(userIdStarted) && userId.equals(userIdStarted);
    }

    public void setActivityRotate(boolean rotate) {
        canvasView.setScreenOrientationState(rotate);
    }

    public void setInPictureInPictureMode(boolean inPictureInPictureMode) {
        inPictureInPicture = inPictureInPictureMode;
    }

    /**
     * The mirror's canvas receives this canvas's drawings; passing null removes the link.
     */
    public void setMirrorPhotoEditorView(PhotoEditorView photoEditorView) {
        mirrorView = photoEditorView;
        canvasView.setMirrorCanavs(photoEditorView == null ? null : photoEditorView.getCanvasView());
    }

    /**
     * Resets the picker, shows its values in the menu and opens the picker on the menu's color
     * button unless it is already shown.
     */
    public void setSelectColorPicker(final AppCompatActivity activity) {
        colorPicker.reset();
        mainMenu.setColorAndSize(colorPicker.getSelectedColor(), (int) colorPicker.getStrokeWidth());

        mainMenu.setSelectColorListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!colorPicker.isAdded())
                    colorPicker.show(activity.getSupportFragmentManager(), ColorPickerDialog.TAG);
            }
        });
    }

    public void setmBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setmLoger(AvCallSession.CallLogWriter loger) {
        this.logger = loger;
    }

    public void setmPhotoEditorEventListener(PhotoEditorEventListener listener) {
        this.eventListener = listener;
    }

    public boolean isStarted() {
        return !stopped;
    }

    /**
     * Resets zoom and pan, then, when not mid-rotation, refits the bitmap into the content area
     * turned by the given degrees and rotates the canvas. Nothing is laid out while the view has
     * no size.
     */
    public void onRotationChanged(boolean rotating, int degrees, boolean mirror) {
        this.rotating = rotating;
        contentWidth = getWidth();
        contentHeight = getHeight();
        zoomFactor = minZoom;
        translateX = 0;
        translateY = 0;
        if (contentWidth == 0 || contentHeight == 0) return;

        int oldWidth = canvasWidth;
        if (!rotating) {
            // For 90 or 270 degrees the content's width and height swap; content 1080 by 1920 at
            // 90 degrees offers 1920 by 1080, which a 1280 by 720 bitmap fills at scale 1.5.
            int rot = degrees % 180;

            canvasWidth = rot == 0 ? contentWidth : contentHeight;
            canvasHeight = rot == 0 ? contentHeight : contentWidth;

            float contentRatio = canvasWidth / (float) canvasHeight;
            float bitmapRatio = (float) bitmapWidth / bitmapHeight;

            // fit the bitmap inside the (possibly rotated) content area
            float scaleValue = canvasWidth / (float) bitmapWidth;
            float scaleValueH = canvasHeight / (float) bitmapHeight;
            if (scaleValue > scaleValueH) scaleValue = scaleValueH;
            int widthParam = (int) (bitmapWidth * scaleValue);
            int heightParam = (int) (bitmapHeight * scaleValue);

            canvasWidth = widthParam;
            canvasHeight = heightParam;

            canvasLayoutParams.width = widthParam;
            canvasLayoutParams.height = heightParam;
            canvasView.setLayoutParams(canvasLayoutParams);

            float canvasRatio = canvasWidth / (float) canvasHeight;
            float scaleX = canvasWidth / (float) oldWidth;
            // A mirrored display turns a side rotation by a further half turn, so 90 becomes 270
            // and 270 becomes 90.
            if (mirror && rot != 0) {
                degrees -= 180;
                if (degrees < 0) degrees += 360;
            }
            canvasView.setRotation(degrees);
            // The picker's stroke size is scaled by how much the canvas width changed.
            if (!viewOnly) colorPicker.onStrokeSizeChanged(scaleX);

            if (debugLog)
                AppLog.debug("PEV @onRotationChanged scaleX = " + scaleX +
                                " widthCanvas = " + canvasWidth + " heightCanvas = " + canvasHeight +
                                " oldWidth = " + oldWidth + " contentWidth = " + contentWidth + " contentHeight = " +
                                contentHeight + " canvasRatio = " + canvasRatio + " contentRatio = " + contentRatio +
                                " bitmapRatio = " + bitmapRatio + " rotation = " + degrees,
                        viewOnly);
        } else {
            if (debugLog)
                AppLog.debug("PEV @onRotationChanged widthCanvas = " + canvasWidth + " heightCanvas = " + canvasHeight +
                                " contentWidth = " + contentWidth + " contentHeight = " + contentHeight + " rotation = " + degrees,
                        viewOnly);
        }
        updateZoom();
    }

    /**
     * Ends the session: the picture is saved first, while localPath and the drawings still exist,
     * then popups close, session fields and zoom are reset and the canvas is emptied. Editing
     * instances then show the menu, report a failed save and notify the owner.
     */
    public void closeEditor(boolean saveing, String path) {
        boolean saved = false;
        if (saveing) saved = saveBitmap();

        pictureSaved = false;
        stopped = true;

        if (textInputPopup != null) textInputPopup.dismiss();
        if (isColorPickerShowing()) colorPicker.dismiss();

        userIdStarted = "";
        freezeId = "";
        localPath = "";
        remotePath = "";
        bitmapWidth = 0;
        bitmapHeight = 0;
        targetResolution = TargetResolutionDecode.HD;

        zoomFactor = 1;
        updateZoom();

        canvasView.reset();
        canvasView.setUserIdStarted("");

        if (viewOnly) return;

        animateMenuIn();
        if (saveing && !saved) UiHelper.showToast(context, "Saving picture unsuccessfully!", 0);
        if (eventListener != null) eventListener.onClosed(saveing && saved, path);
    }

    /**
     * Connects the menu, picker, canvas, parentView and text popup to this view for an editing
     * session; it is called from the start handler for editing instances.
     */
    public void initDrawListeners() {
        colorPicker.setPaintListener(toolListener);

        mainMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks after closing are ignored so no event goes out for a finished session.
                if (stopped) {
                    AppLog.info("PEV service has closed: don't handle touch event");
                    return;
                }
                if (eventListener != null) eventListener.onInteraction();

                int id = v.getId();
                if (id == R.id.fabShowDrawTool) {
                    if (eventListener != null) eventListener.onShowDrawTool();
                    return;
                }

                // Clear, undo and redo are actions, so they do not change the selected tool.
                if (v.getId() == R.id.vClear || v.getId() == R.id.vUndo || v.getId() == R.id.vRedo) {
                    if (v.getId() == R.id.vClear) {
                        v.setPressed(true);
                    }
                } else mainMenu.setSelectedViewId(v.getId());

                // The draw index and its key are taken before any action so the sent event and the
                // local change refer to the same slot.
                final Bundle bundle = new Bundle();
                final int drawIndex = canvasView.getDrawIndex();
                final String drawingContextMsg = canvasView.getDrawIndexKey(drawIndex);
                bundle.putString("freezeid", freezeId);

                PhotoEditorMainMenu.ToolType toolType = null;
                if (id == R.id.vInsertText) toolType = PhotoEditorMainMenu.ToolType.InsertText;
                else if (id == R.id.vPentool) toolType = PhotoEditorMainMenu.ToolType.SolidPen;
                else if (id == R.id.vEraser) toolType = PhotoEditorMainMenu.ToolType.Eraser;
                else if (id == R.id.vHighlighter) toolType = PhotoEditorMainMenu.ToolType.HighlighterPen;
                else if (id == R.id.vLineArrow) toolType = PhotoEditorMainMenu.ToolType.SolidArrow;
                else if (id == R.id.vLine) toolType = PhotoEditorMainMenu.ToolType.Line;
                else if (id == R.id.vRectangle) toolType = PhotoEditorMainMenu.ToolType.Rectangle;
                else if (id == R.id.vRectangleFill) toolType = PhotoEditorMainMenu.ToolType.RectangleFill;
                else if (id == R.id.vRectangleTranslucent) toolType = PhotoEditorMainMenu.ToolType.RectangleTranslucent;
                else if (id == R.id.vOval) toolType = PhotoEditorMainMenu.ToolType.Oval;
                else if (id == R.id.vOvalFill) toolType = PhotoEditorMainMenu.ToolType.OvalFill;
                else if (id == R.id.vOvalTranslucent) toolType = PhotoEditorMainMenu.ToolType.OvalTranslucent;
                else if (id == R.id.vTick) toolType = PhotoEditorMainMenu.ToolType.Tick;
                else if (id == R.id.vCross) toolType = PhotoEditorMainMenu.ToolType.Cross;
                // Choosing a tool updates menu and canvas; text gets picker sample type 1, and the
                // size control is hidden for the highlighter because its width is fixed.
                if (toolType != null) {
                    mainMenu.setToolType(toolType);
                    canvasView.setToolType(toolType);
                    if (toolType == PhotoEditorMainMenu.ToolType.InsertText) colorPicker.setSampleType(1);
                    else colorPicker.setSampleType(0);
                    colorPicker.setSizeVisible(toolType != PhotoEditorMainMenu.ToolType.HighlighterPen);
                }

                // Undo and redo do nothing when the local history is exhausted; on a liveboard the
                // event goes out before the local change.
                if (id == R.id.vUndo) {
                    if (canvasView.isUndoExhausted(localUserId)) return;
                    if (isLiveboard() && eventListener != null)
                        eventListener.onDrawEvent(drawingContextMsg, 13, bundle, typeDisplay);

                    canvasView.undoUser(localUserId);
                    updateUndoRedoState();
                }
                else if (id == R.id.vRedo) {
                    if (canvasView.isRedoExhausted(localUserId)) return;
                    if (isLiveboard() && eventListener != null)
                        eventListener.onDrawEvent(drawingContextMsg, 14, bundle, typeDisplay);

                    canvasView.redoUser(localUserId);
                    updateUndoRedoState();
                }
                else if (id == R.id.vClear) {
                    // On a liveboard, users with their own drawings clear them directly when
                    // showing a screen share or when they did not start the freeze; the starter of
                    // a freeze is asked instead. Without a liveboard only the local drawings are
                    // cleared and nothing is sent.
                    if (isLiveboard()) {
                        if (canvasView.hasOwnDraw(localUserId)
                                && (typeDisplay == TypeDisplay.Screenshare || !localUserId.equals(userIdStarted))) {
                            bundle.putString("clear_type", "mine");
                            if (eventListener != null)
                                eventListener.onDrawEvent(drawingContextMsg, 12, bundle, typeDisplay);

                            clearMyDrawing(drawIndex, drawingContextMsg);
                            updateUndoRedoState();

                        } else if (typeDisplay == TypeDisplay.Freeze && localUserId.equals(userIdStarted)) {
                            // the starter of a freeze chooses what to clear
                            ((BaseScreen) context).openDialog(
                                    R.string.options,
                                    context.getResources().getStringArray(R.array.menu_clear_photo_editor),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dialog choices map 0 to "all", 1 to "mine" and 2 to
                                            // "others"; a clear the canvas does not allow is
                                            // dropped before anything is sent.
                                            String clearType = "";
                                            if (which == 0) clearType = "all";
                                            else if (which == 1) clearType = "mine";
                                            else if (which == 2) clearType = "others";

                                            if (!canvasView.isVisibleFor(localUserId, clearType))
                                                return;

                                            bundle.putString("clear_type", clearType);
                                            if (eventListener != null) {
                                                eventListener.onDrawEvent(drawingContextMsg,
                                                        12,
                                                        bundle, typeDisplay);
                                            }

                                            clearDrawing(drawIndex, localUserId, clearType, drawingContextMsg);
                                            updateUndoRedoState();
                                        }
                                    }, "");
                        }
                    } else {

                        if (canvasView.hasOwnDraw(localUserId)) {
                            clearMyDrawing(drawIndex, drawingContextMsg);
                            updateUndoRedoState();
                        }
                    }
                }
            }
        });

        canvasView.setOnTouchListener(canvasTouchListener);

        // Handles zoom and pan on the area around the canvas: pinch only in move mode or with the
        // toolbar disabled, taps always, and dragging only while zoomed past 1.
        parentView.setOnTouchListener(new OnTouchListener() {
            private float prevX;
            private float prevY;

            private boolean panning = false;
            private PointF lastPoint = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mainMenu.isUsingMoveSelector() || !mainMenu.isToolbarEnabled()) scaleGestureDetector.onTouchEvent(event);

                gestureDetector.onTouchEvent(event);

                if (zoomFactor <= 1) return true;
                prevX = event.getX();
                prevY = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        panning = true;
                        lastPoint.set(prevX, prevY);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (panning && !scaling) {
                            // Each move pans by the distance from the previous move event, so the
                            // canvas follows the finger.
                            float deltaX = prevX - lastPoint.x;
                            float deltaY = prevY - lastPoint.y;

                            translateCanvas(canvasView.getWidth(), canvasView.getHeight(), deltaX, deltaY);

                            lastPoint.set(prevX, prevY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        panning = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        panning = false;
                        break;
                }
                return true;
            }
        });

        // Inserted text is placed in bitmap coordinates with its size scaled the same way, added
        // to the canvas and, on a liveboard, sent as "draw>text".
        setOnSaveTextListener(new OnSaveTextListener() {
            @Override
            public void onTextSaved(String text, float x, float y, int color, float sw) {
                if (isInsertTextAllowed()) {
                    animateMenuIn();
                    recalculateViewSize();

                    touchPoints.clear();
                    String cl = String.format("%06x", color);
                    String stroke = String.valueOf(sw * scaleX);
                    String rp = x * scaleX + "," + y * scaleY;
                    int index = canvasView.getDrawIndex();
                    String time = canvasView.getDrawIndexKey(index);
                    if (isLiveboard()) sendDrawEvent(time, "draw>text", "solid", text, stroke, cl, rp, "");

                    canvasView.addText(index, text, rp, sw * scaleX, color, localUserId, time);
                    canvasView.invalidate();
                    mainMenu.getInsertText().setSelected(true);
                    updateUndoRedoState();
                }
            }
        });

        setOnPopupShowListener(new OnPopupShowListener() {
            @Override
            public void onPopupDismiss() {
                if (stopped) return;
                if (isInsertTextAllowed()) animateMenuIn();
            }

            @Override
            public void onPopupShow() {
                if (stopped) return;
                if (isInsertTextAllowed()) hideMenu();
            }
        });

        // The popup reports the entered text or a cancel; on a cancel the menu comes back through
        // the popup listener.
        textInputPopup.reset();
        textInputPopup.setListener(new AddTextPopup.AddTextListener() {
            @Override
            public void onTextAdded(String newText) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(Math.round(lastTouchX), Math.round(lastTouchY), 0, 0);
                if (saveTextListener != null)
                    saveTextListener.onTextSaved(textInputPopup.getInputText(),
                            lastTouchX, lastTouchY,
                            colorPicker.getSelectedColor(),
                            colorPicker.getStrokeWidth());
            }

            @Override
            public void onTextCancelled() {
                if (popupShowListener != null) popupShowListener.onPopupDismiss();
            }
        });

        updateUndoRedoState();
    }

    /**
     * Glide transformation that gives the canvas a bitmap it can draw on: an immutable result is
     * copied to a mutable ARGB_8888 bitmap and the original recycled.
     */
    private class MutableBitmapTransform extends BitmapTransformation {
        @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            AppLog.debug("PEV @transform  W = " + toTransform.getWidth() + " H = " + toTransform.getHeight() +
                    " isMutable ? " + toTransform.isMutable(), viewOnly);

            if (!toTransform.isMutable()) {
                try {
                    Bitmap bitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);
                    toTransform.recycle();
                    return bitmap;
                } catch (OutOfMemoryError oe) {
                    // ask for a reload at a lower resolution
                    targetResolution = TargetResolutionDecode.descreaseResolution(targetResolution);
                    if (targetResolution != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("local_path", localPath);
                        bundle.putString("remote_path", remotePath);
                        if (eventListener != null) eventListener.onLoadFinished(false, bundle, null);
                    }
                }
            }
            return toTransform;
        }

        @Override public void updateDiskCacheKey(MessageDigest messageDigest) { }
    }

    /**
     * Delivers loaded pictures on the UI thread; returning true tells Glide the listener has
     * handled the result.
     */
    private RequestListener<Bitmap> bitmapLoadListener = new RequestListener<Bitmap>() {
        @Override public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bitmap = resource;
                    if (eventListener != null) eventListener.onLoadFinished(true, null, null);
                    // When no board size is known yet, the picture's own size is used for the
                    // layout.
                    if (bitmapWidth == 0 || bitmapHeight == 0) {
                        initLayout(resource.getWidth(), resource.getHeight());
                    }
                    // Only a mutable bitmap becomes the background, and a toast tells the user
                    // when it was decoded below HD.
                    if (resource.isMutable()) {
                        if (targetResolution != TargetResolutionDecode.HD)
                            UiHelper.showToast(context, "Your device can not decode picture over " + targetResolution.name(), 0);
                        setFrameBitmap(resource);
                    }
                }
            });
            return true;
        }

        // A failed load is still reported to the owner as finished, with no metadata or exception.
        @Override public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            Log.e("myglide", "@onLoadFailed > #2 ");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) eventListener.onLoadFinished(true, null, null);
                }
            });
            return true;
        }
    };

    /**
     * The menu shows the stroke width in bitmap pixels, the picker width multiplied by scaleX.
     */
    private PaintListener toolListener = new PaintListener() {
        @Override
        public void onStrokeWidthChanged(float width) {
            recalculateViewSize();
            mainMenu.setSize((int) (width * scaleX));
        }

        @Override
        public void onColorChanged(int color) {
            mainMenu.setColor(color);
        }
    };

    /**
     * Decode caps given as long side and short side; descreaseResolution steps from HD to VGA and
     * gives null below that.
     */
    public enum TargetResolutionDecode {
        HD(1280, 720),
        VGA(640, 480);

        int width;
        int height;
        private TargetResolutionDecode(int w, int h) {
            width = w;
            height = h;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public static TargetResolutionDecode descreaseResolution(TargetResolutionDecode resolution) {
            if (resolution == TargetResolutionDecode.HD) return TargetResolutionDecode.VGA;
            else return null;
        }
    }

    /**
     * A received command kept for later; replay uses the canvas's current draw index rather than
     * the stored one.
     */
    private class PendingDrawCommand {
        int index;
        int type;
        Bundle bundle;
        String memberId;

        private String getFreezeId() {
            return bundle.getString("freezeid", "");
        }

        private PendingDrawCommand(int index, int type, Bundle bundle, String memberId) {
            this.index = index;
            this.type = type;
            this.bundle = bundle;
            this.memberId = memberId;
        }
    }
}
