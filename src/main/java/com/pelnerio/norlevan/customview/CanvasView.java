/*
 * Draws annotation items (pen strokes, ovals, rectangles, arrows, text, tick and cross markers)
 * over a background bitmap and keeps them in one of two stores chosen by screenShare. In
 * screen-share mode the items sit in the flat drawItems list, and only the window
 * fromIndex..toIndex is shown. Otherwise each sender has a UserHistory with a cursor and a floor,
 * and DrawRef entries in drawLiveItems record drawing order across senders. Incoming strokes
 * arrive as '>'-separated 'x,y' strings in a source resolution; buildPath scales them to the view
 * and stores the result through addPathDraw or addEllipseDraw. Many mutators repeat the same
 * change on an optional mirror canvas, and collectDrawJson with getDrawDataBundle export the items
 * as JSON.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import app.notification.NotificationEngine;

import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

// View that lets users draw annotations (pens, shapes, text, markers) over a background bitmap.
// Drawings are kept per user so they can be undone, redone and exchanged as JSON.
public class CanvasView extends View {

    public void setmLoger(AvCallSession.CallLogWriter mLoger) {
    }

    Context context;
    /**
     * Called from onSizeChanged each time the view gets a non-zero size, which includes later
     * resizes as well as the first layout.
     */
    private OnAttachListener attachListener;
    /**
     * Single Paint shared by every draw routine and by the live preview; each branch sets the
     * color, style and width it needs before drawing, because the previous item leaves its own
     * values behind.
     */
    private Paint paint;
    //mirror canvas
    private CanvasView drawUserHistories;
    /**
     * Stroke currently being drawn, set through setPendingPath and painted in onDraw after the
     * stored items whenever the tool draws with a path.
     */
    private Path currentPath;
    /**
     * Color of the in-progress path only; stored items carry their own color.
     */
    private int color;
    /**
     * Width used for the in-progress path and for its arrow head in onDraw; stored items carry
     * their own size.
     */
    private float strokeWidth;

    // use to keep path of specific line shape such as  rectangle, path, oval
    private PointF startPoint;
    /**
     * Both points are set only by extendPath when addingDrawIntoCanvas is true; onDraw previews
     * ovals and the arrow head from them, and addLinePath reads startPoint.
     */
    private PointF endPoint;

    /**
     * Background image, stretched to the whole canvas in onDraw outside screen-share mode;
     * getFinalBitmap draws the history items into it, and release recycles it.
     */
    private Bitmap bitmap;
    /**
     * Maps a sender id to that sender's UserHistory; putUserHistory gives the mirror the same
     * instance, so both canvases can hold one shared object.
     */
    private Map userHistories;
    /**
     * DrawRef entries in the order items were added; drawHistories and collectDrawJson walk this
     * list, so it sets paint order and export order.
     */
    private List drawLiveItems;
    /**
     * Flat item list used in screen-share mode; drawLive paints fromIndex..toIndex of it, and the
     * add methods drop every entry past toIndex before appending.
     */
    private List drawItems;
    private final int defaultBrushSize = 15;

    private final int redColor = Color.RED;
    private final int greenColor = Color.GREEN;
    /**
     * Offset base for arrows: extendPath and buildPath shorten the line by (markerSize - 5) + 10 =
     * 10, while drawArrowHead moves the tip by markerSize - 5 = 0.
     */
    private final int markerSize = 5;

    /**
     * Default source resolution for addDraw, addText and addPoint; setBitmapSize and the overlay
     * branch of onMeasure set it, and getDrawDataBundle reports it as "resolution".
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    /**
     * First shown index of drawItems; invalidate sets it to one past the last Clear at or below
     * toIndex.
     */
    private int fromIndex = 0;
    /**
     * Last shown index of drawItems, -1 when nothing is shown; undoUser and redoUser move it
     * within -1..size - 1 in screen-share mode.
     */
    private int toIndex = -1;

    /**
     * Only stored; setScreenOrientationState repaints when it becomes true.
     */
    private boolean screenOrientation = false;
    /**
     * Selects the flat-list mode (true) or the per-sender history mode (false) in every add, undo,
     * redo and draw path.
     */
    private boolean screenShare;
    private boolean windowsOverlay;
    /**
     * Gates debug logging and the blue diagonal guide lines drawn in onDraw.
     */
    private boolean debugEnabled;
    /**
     * Id of the local user; the add methods compare senders with it to prune other users'
     * histories, so it must be set through setUserIdStarted before any non-screen-share add, since
     * userId.equals would throw on null.
     */
    private String userId;
    private boolean useChildSize = false;

    private PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.SolidPen;
    /**
     * Set by moveTo when a stroke starts on this canvas and cleared by addPathDraw, addEllipseDraw
     * and resetDrawPending; while true, addDrawSized and addTextSized skip their repaint.
     */
    private boolean drawPending = false;
    /**
     * Counter behind getDrawIndex; reset sets it back to 0.
     */
    private int drawCounter = 0;
    /**
     * Prefix for getDrawIndexKey; reset empties it.
     */
    private String sessionId;

    /**
     * Plain constructor for code; it starts in history mode because screenShare is false.
     */
    public CanvasView(Context context) {
        this(context, false);
    }

    /**
     * Paints the screen-share window of drawItems, fromIndex through toIndex inclusive and bounded
     * by the list size. scaleX and scaleY map each item's recorded view size to the current one:
     * an item recorded on a 540-wide view and drawn on a 1080-wide view gets scaleX 2, so its
     * coordinates and stroke width double. Several values are filled in on first draw and kept in
     * the item, so a later draw reuses them.
     */
    private void drawLive(Canvas canvas, int width, int height) {
        Matrix matrix = new Matrix();
        List removeItem = new ArrayList();

        // The extra size checks end the loop on an empty list or when toIndex lies past the end,
        // so no get() call goes out of range.
        for (int i = fromIndex; i <= toIndex && i < drawItems.size() && drawItems.size() > 0; i++) {
            DrawItem drawItem = (DrawItem) drawItems.get(i);
            // Ignored items are only collected here and removed after the loop, because removing
            // them during index-based iteration would shift the items still to be drawn.
            if (drawItem.isIgnored(drawItem)) {
                removeItem.add(drawItem);
                continue;
            }
            // An item created while the view had no size carries 0 here; taking the current size
            // makes its scale factors 1 from now on.
            if (DrawItem.getViewWidth(drawItem) == 0 || DrawItem.getViewHeight(drawItem) == 0) {
                DrawItem.setViewWidth(drawItem, width);
                DrawItem.setViewHeight(drawItem, height);
            }
            float scaleX = (float) width / (float) DrawItem.getViewWidth(drawItem);
            float scaleY = (float) height / (float) DrawItem.getViewHeight(drawItem);
            // Ratio of source resolution to current view size; a 1920 source on a 960-wide view
            // gives 2, which later halves the stroke size and text scale.
            float videoWidthRatio = (float) DrawItem.getVideoWidth(drawItem) / (float) width;
            float videoHeightRatio = (float) DrawItem.getVideoHeight(drawItem) / (float) height;
            // Oval tools are drawn from the item's start and end points rather than from a path.
            if (PhotoEditorMainMenu.ToolType.isNOTUsingDrawPath(DrawItem.getToolType(drawItem))) {
                PointF sp, ep;
                // Items stored before layout have only their point string; buildPath with
                // addingDrawIntoCanvas false reaches addEllipseDraw, which finds this same item
                // through findLiveItem and sets both points.
                if (DrawItem.getEndPoint(drawItem) == null || DrawItem.getStartPoint(drawItem) == null) {
                    buildPath(DrawItem.getIndex(drawItem),
                            DrawItem.getContent(drawItem),
                            DrawItem.getColor(drawItem),
                            DrawItem.getSize(drawItem),
                            false,
                            DrawItem.getToolType(drawItem),
                            DrawItem.getSender(drawItem),
                            DrawItem.getId(drawItem),
                            DrawItem.getVideoWidth(drawItem),
                            DrawItem.getVideoHeight(drawItem));
                }
                // sp is the point with the smaller x and ep the point with the smaller y, so
                // (sp.x, ep.y) is the top-left corner whatever direction the drag had. With start
                // (50,10) and end (20,40) the box is (20,10)-(50,40).
                sp = DrawItem.getStartPoint(drawItem).x > DrawItem.getEndPoint(drawItem).x ?
                        DrawItem.getEndPoint(drawItem) : DrawItem.getStartPoint(drawItem);
                ep = DrawItem.getStartPoint(drawItem).y > DrawItem.getEndPoint(drawItem).y ?
                        DrawItem.getEndPoint(drawItem) : DrawItem.getStartPoint(drawItem);

                float difX, difY;

                difX = Math.abs(DrawItem.getStartPoint(drawItem).x - DrawItem.getEndPoint(drawItem).x);
                difY = Math.abs(DrawItem.getStartPoint(drawItem).y - DrawItem.getEndPoint(drawItem).y);
                paint.setColor(DrawItem.getColor(drawItem));

                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.OvalFill) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                }

                // Stroke width follows only the horizontal scale, so a non-uniform resize keeps
                // the width tied to the x axis.
                paint.setStrokeWidth(DrawItem.getSize(drawItem) * scaleX);
                RectF rectF = new RectF(sp.x * scaleX, ep.y * scaleY,
                        (sp.x + difX) * scaleX, (ep.y + difY) * scaleY);
                canvas.drawOval(rectF, paint);

                // Translucent ovals get an outline first, then a fill in the same RGB with alpha
                // 99 out of 255.
                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.OvalTranslucent) {
                    paint.setColor(Color.argb(99, Color.red(DrawItem.getColor(drawItem)),
                            Color.green(DrawItem.getColor(drawItem)),
                            Color.blue(DrawItem.getColor(drawItem))));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawOval(rectF, paint);

                }
            } else if (DrawItem.getType(drawItem).equals("draw>line")) {
                if (DrawItem.getPath(drawItem) == null) {
                    DrawItem.setSize(drawItem, DrawItem.getSize(drawItem) / videoWidthRatio);
                    DrawItem.setPath(drawItem, buildPath(DrawItem.getIndex(drawItem),
                            DrawItem.getContent(drawItem),
                            DrawItem.getColor(drawItem),
                            DrawItem.getSize(drawItem),
                            false,
                            DrawItem.getToolType(drawItem),
                            DrawItem.getSender(drawItem),
                            DrawItem.getId(drawItem),
                            DrawItem.getVideoWidth(drawItem),
                            DrawItem.getVideoHeight(drawItem)));
                }

                // Color is reset for each item, since the previous item may have left a
                // translucent or fixed color on the shared paint.
                paint.setColor(DrawItem.getColor(drawItem));

                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.HighlighterPen) {
                    paint.setColor(Color.argb(99, Color.red(DrawItem.getColor(drawItem)),
                            Color.green(DrawItem.getColor(drawItem)),
                            Color.blue(DrawItem.getColor(drawItem))));
                }

                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.RectangleFill) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                }
                paint.setStrokeWidth(DrawItem.getSize(drawItem) * scaleX);
                Rect r = new Rect();
                // A copy of the stored path is transformed, so the stored path keeps its unscaled
                // coordinates and the scale is not applied again on the next frame.
                Path mPath = new Path(DrawItem.getPath(drawItem));
                canvas.getClipBounds(r);
                // The matrix is reused across items; setScale replaces any earlier scale rather
                // than compounding it.
                matrix.setScale(scaleX, scaleY);
                mPath.transform(matrix);
                canvas.drawPath(mPath, paint);

                // As with ovals, translucent rectangles are outlined first and then filled with
                // alpha 99.
                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.RectangleTranslucent) {
                    paint.setColor(Color.argb(99, Color.red(DrawItem.getColor(drawItem)),
                            Color.green(DrawItem.getColor(drawItem)),
                            Color.blue(DrawItem.getColor(drawItem))));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawPath(mPath, paint);
                } else if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.SolidArrow) {
                    // The head is drawn from the stored points, which buildPath set to the raw
                    // final pair and the pair before it, so it sits at the unshortened tip.
                    drawArrowHead(canvas, DrawItem.getEndPoint(drawItem), DrawItem.getStartPoint(drawItem),
                            DrawItem.getSize(drawItem), scaleX, scaleY, videoWidthRatio);
                }


            } else if (DrawItem.getType(drawItem).equals("draw>text")) {
                // Text is scaled from the source resolution, not from the recorded view size; a
                // 1920 source on a 960 view draws at factor 0.5.
                drawText(canvas, drawItem, 1 / videoWidthRatio, 1 / videoHeightRatio);
            } else if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Tick) {
                // The marker's start point is derived once from its end point in source
                // coordinates, then kept for later frames.
                if (DrawItem.getStartPoint(drawItem) == null) {
                    DrawItem.setStartPoint(drawItem, new PointF(DrawItem.getEndPoint(drawItem).x / videoWidthRatio,
                            DrawItem.getEndPoint(drawItem).y / videoHeightRatio));
                }
                drawTick(canvas, drawItem, scaleX, scaleY);
            } else if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Cross) {
                if (DrawItem.getStartPoint(drawItem) == null) {
                    DrawItem.setStartPoint(drawItem, new PointF(DrawItem.getEndPoint(drawItem).x / videoWidthRatio,
                            DrawItem.getEndPoint(drawItem).y / videoHeightRatio));
                }
                drawCross(canvas, drawItem, scaleX, scaleY);
            }

        }
        // Removal goes through removeItem, so the mirror drops the same items too.
        for (Object item : removeItem) {
            removeItem((DrawItem) item);
        }
    }

    /**
     * Paints the history-mode items in DrawRef order. A ref is drawn only when its index lies
     * between its sender's floor and cursor: with floor 3 and cursor 5, indices 3, 4 and 5 are
     * shown, undone items above the cursor are skipped, and items before the latest active clear
     * fall below the floor. getFinalBitmap calls this with the bitmap size in place of the view
     * size.
     */
    private void drawHistories(Canvas canvas, int width, int height) {
        Matrix matrix = new Matrix();
        for (Object lastItem : drawLiveItems) {
            DrawRef drawRef = (DrawRef) lastItem;
            UserHistory userHistory = (UserHistory) userHistories.get(DrawRef.getUserId(drawRef));

            // Each ref's sender must have a history in userHistories, since the lookup result is
            // used without a null check.
            if (DrawRef.getIndex(drawRef) >= userHistory.getFloor(userHistory) &&
                    DrawRef.getIndex(drawRef) <= userHistory.getCursor(userHistory)
                    ) {
                DrawItem item = (DrawItem) userHistory.getItems(userHistory).get(DrawRef.getIndex(drawRef));

                if (debugEnabled) {
                    AppLog.debug("Canvas @handleDrawDataUseGlobalList" + item.describe() + " isMirror ? " + (drawUserHistories == null), !useChildSize);
                }

                if (DrawItem.isIgnored(item)) continue;

                if (DrawItem.getViewWidth(item) == 0 || DrawItem.getViewHeight(item) == 0) {
                    DrawItem.setViewWidth(item, width);
                    DrawItem.setViewHeight(item, height);
                }
                // A missing source size defaults to the current size, so both video ratios become
                // 1 and points keep their stored values.
                if (DrawItem.getVideoWidth(item) == 0 || DrawItem.getVideoHeight(item) == 0) {
                    DrawItem.setVideoWidth(item, width);
                    DrawItem.setVideoHeight(item, height);
                }


                float scaleX = (float) width / (float) DrawItem.getViewWidth(item);
                float scaleY = (float) height / (float) DrawItem.getViewHeight(item);
                float videoWidthRatio = (float) DrawItem.getVideoWidth(item) / (float) width;
                float videoHeightRatio = (float) DrawItem.getVideoHeight(item) / (float) height;


                // Oval branch, drawn in the same way as in drawLive, but scaled from the item's
                // history entry.
                if (PhotoEditorMainMenu.ToolType.isNOTUsingDrawPath(DrawItem.getToolType(item))) {
                    PointF sp, ep;
                    if (DrawItem.getEndPoint(item) == null || DrawItem.getStartPoint(item) == null) {
                        buildPath(DrawRef.getIndex(drawRef),
                                DrawItem.getContent(item),
                                DrawItem.getColor(item),
                                DrawItem.getSize(item),
                                false,
                                DrawItem.getToolType(item),
                                DrawItem.getSender(item),
                                DrawItem.getId(item),
                                DrawItem.getVideoWidth(item),
                                DrawItem.getVideoHeight(item));
                    }
                    sp = DrawItem.getStartPoint(item).x > DrawItem.getEndPoint(item).x ?
                            DrawItem.getEndPoint(item) : DrawItem.getStartPoint(item);
                    ep = DrawItem.getStartPoint(item).y > DrawItem.getEndPoint(item).y ?
                            DrawItem.getEndPoint(item) : DrawItem.getStartPoint(item);

                    float difX, difY;

                    difX = Math.abs(DrawItem.getStartPoint(item).x - DrawItem.getEndPoint(item).x);
                    difY = Math.abs(DrawItem.getStartPoint(item).y - DrawItem.getEndPoint(item).y);
                    paint.setColor(DrawItem.getColor(item));
                    if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.OvalFill) {
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    } else {
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    paint.setStrokeWidth(DrawItem.getSize(item) * scaleX);
                    RectF rectF = new RectF(sp.x * scaleX, ep.y * scaleY,
                            (sp.x + difX) * scaleX, (ep.y + difY) * scaleY);
                    canvas.drawOval(rectF, paint);

                    if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.OvalTranslucent) {
                        paint.setColor(Color.argb(99, Color.red(DrawItem.getColor(item)),
                                Color.green(DrawItem.getColor(item)),
                                Color.blue(DrawItem.getColor(item))));
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawOval(rectF, paint);

                    }
                } else if (DrawItem.getType(item).equals("draw>line")) {
                    // Lazy path build, as in drawLive; the path and the reduced size are stored in
                    // the history item and kept there.
                    if (DrawItem.getPath(item) == null) {
                        DrawItem.setSize(item, DrawItem.getSize(item) / videoWidthRatio);
                        DrawItem.setPath(item, buildPath(DrawRef.getIndex(drawRef),
                                DrawItem.getContent(item),
                                DrawItem.getColor(item),
                                DrawItem.getSize(item),
                                false,
                                DrawItem.getToolType(item),
                                DrawItem.getSender(item),
                                DrawItem.getId(item),
                                DrawItem.getVideoWidth(item),
                                DrawItem.getVideoHeight(item)));
                    }

                    paint.setColor(DrawItem.getColor(item));

                    if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.HighlighterPen) {
                        paint.setColor(Color.argb(99, Color.red(DrawItem.getColor(item)),
                                Color.green(DrawItem.getColor(item)),
                                Color.blue(DrawItem.getColor(item))));
                    }

                    if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.RectangleFill) {
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    } else {
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    paint.setStrokeWidth(DrawItem.getSize(item) * scaleX);
                    Rect r = new Rect();
                    Path mPath = new Path(DrawItem.getPath(item));
                    canvas.getClipBounds(r);
                    // The scaled copy leaves the history item's path unchanged, so later frames
                    // and getFinalBitmap rescale from the same base.
                    matrix.setScale(scaleX, scaleY);
                    mPath.transform(matrix);
                    canvas.drawPath(mPath, paint);

                    if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.RectangleTranslucent) {
                        paint.setColor(Color.argb(99, Color.red(DrawItem.getColor(item)),
                                Color.green(DrawItem.getColor(item)),
                                Color.blue(DrawItem.getColor(item))));
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawPath(mPath, paint);
                    } else if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.SolidArrow) {
                        drawArrowHead(canvas, DrawItem.getEndPoint(item), DrawItem.getStartPoint(item), DrawItem.getSize(item), scaleX, scaleY, videoWidthRatio);
                    }


                } else if (DrawItem.getType(item).equals("draw>text")) {
                    // Text, tick and cross in history mode are all scaled by the inverse video
                    // ratio rather than the view ratio.
                    drawText(canvas, item, 1 / videoWidthRatio, 1 / videoHeightRatio);
                } else if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.Tick) {
                    // Markers in history mode already hold their start point from addMarker, so no
                    // lazy start point is needed here.
                    drawTick(canvas, item, 1 / videoWidthRatio, 1 / videoHeightRatio);
                } else if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.Cross) {
                    drawCross(canvas, item, 1 / videoWidthRatio, 1 / videoHeightRatio);
                }
            }
        }
    }

    /**
     * Shared by all constructors; the collections and the shared paint must exist before any add
     * or draw call.
     */
    private void init(Context context, boolean screenShare) {
        this.context = context;
        // Debug output follows NotificationEngine's single-session report, read once at
        // construction.
        this.debugEnabled = NotificationEngine.getInstance().hasSingleSession();

        userHistories = new HashMap();
        drawLiveItems = new ArrayList();
        drawItems = new ArrayList();

        paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(redColor);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps make the quadratic pen segments from extendPath join smoothly.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Default width 12, which reset restores.
        paint.setStrokeWidth(12.0F);
        sessionId = "";
        this.screenShare = screenShare;
    }

    /**
     * Turns a point string into a Path and, at its last point, records or updates the item.
     * drawContent is a '>'-separated list of 'x,y' pairs in source resolution, and each pair is
     * divided by the source-to-view ratio: with source 1920x1080 on a 960x540 view both ratios are
     * 2, so '400,300' becomes (200,150). With addingDrawIntoCanvas true a new item is stored; with
     * false only the points of an existing item are refreshed. An empty or malformed pair makes
     * Float.valueOf throw NumberFormatException, which is not caught here.
     */
    private Path buildPath(int drawIndex, String drawContent
            , int drawColor, float drawSize, boolean addingDrawIntoCanvas, PhotoEditorMainMenu.ToolType currentToolType
            , String drawSender, String drawId, int videoWidth, int videoHeight) {
        float videoWidthRatio = (float) videoWidth / this.getWidth();
        float videoHeightRatio = (float) videoHeight / this.getHeight();
        String[] pointList = drawContent.split(">");
        Path drawPath = new Path();
        for (int i = 0; i < pointList.length; i++) {
            String[] posList = pointList[i].split(",");

            float x = Float.valueOf(posList[0]) / videoWidthRatio;
            float y = Float.valueOf(posList[1]) / videoHeightRatio;

            float tmpX = 0, tmpY = 0;
            // From the second pair on, the previous pair is parsed as the segment start (tmpX,
            // tmpY); on the first pair both stay 0.
            if (i != 0 && i <= pointList.length - 1) {
                String[] arr = pointList[i - 1].split(",");

                tmpX = Float.valueOf(arr[0]) / videoWidthRatio;
                tmpY = Float.valueOf(arr[1]) / videoHeightRatio;

                // modify path for customs line such as arrow to fit it
                if (currentToolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
                    PointF ep = new PointF(x, y);
                    PointF sp = new PointF(tmpX, tmpY);
                    float difX, difY;

                    int snippetDistance = (markerSize - 5) + 10;

                    difX = ep.x - sp.x;
                    difY = ep.y - sp.y;

                    float a = (float) Math.atan2(difY, difX);

                    PointF newEndPoint = new PointF();

                    newEndPoint.x = ep.x;
                    newEndPoint.y = ep.y;

                    // special case if it's on axis lines, xPos/yPos stays on same position
                    if (newEndPoint.x > sp.x && newEndPoint.y == sp.y) {
                        newEndPoint.x = newEndPoint.x - snippetDistance;
                    } else if (newEndPoint.x < sp.x && newEndPoint.y == sp.y) {
                        newEndPoint.x = newEndPoint.x + snippetDistance;
                    } else if (newEndPoint.y > sp.y && newEndPoint.x == sp.x) {
                        newEndPoint.y = newEndPoint.y - snippetDistance;
                    } else if (newEndPoint.y < sp.y && newEndPoint.x == sp.x) {
                        newEndPoint.y = newEndPoint.y + snippetDistance;
                    } else if (newEndPoint.x > sp.x || newEndPoint.x < sp.x) {
                        newEndPoint.x = ep.x + (float) -snippetDistance * (float) Math.cos(a);
                        newEndPoint.y = ep.y + ((newEndPoint.x - ep.x) * (difY / difX));
                    }

                    x = newEndPoint.x;
                    y = newEndPoint.y;
                }
            }
            // the first point starts the path, the following points extend it
            if (i == 0) {
                // The first pair only positions the path; extendPath adds the following segments
                // with addingDrawIntoCanvas false, so the canvas preview points are not touched.
                moveTo(drawPath, x, y, false);
            } else if (i <= pointList.length - 1) {
                extendPath(drawPath, x, y, tmpX, tmpY, currentToolType, false);
            }

            // At the last point the whole stroke is recorded once, using the tool of the item to
            // decide between ellipse and path.
            if (i == pointList.length - 1) {
                // Ellipses take the last pair as end point and the previous pair as start point;
                // with a single pair, tmpX and tmpY stay 0, so the ellipse spans from the origin
                // to that point.
                if (PhotoEditorMainMenu.ToolType.isNOTUsingDrawPath(currentToolType)) {
                    addEllipseDraw(drawIndex, x, y, tmpX, tmpY, drawColor, drawSize, currentToolType, addingDrawIntoCanvas,
                            drawSender, drawId, videoWidth, videoHeight);

                } else {

                    // lastX and lastY reread the raw final pair, so the stored end point stays the
                    // unshortened tip even for arrows, where x and y were pulled back.
                    float lastX = Float.valueOf(posList[0]) / videoWidthRatio;
                    float lastY = Float.valueOf(posList[1]) / videoHeightRatio;
                    // The stored stroke size is reduced by the same width ratio as the points; a
                    // size of 10 at ratio 2 becomes 5.
                    float tmpSize = drawSize / videoWidthRatio;
                    // closePath is true unless isUsingShapeTool reports the tool or it is
                    // SolidArrow; addPathDraw then adds a final lineTo to the last point.
                    boolean closePath = !PhotoEditorMainMenu.ToolType.isUsingShapeTool(currentToolType)
                            && currentToolType != PhotoEditorMainMenu.ToolType.SolidArrow;
                    addPathDraw(drawIndex, drawPath, drawContent, lastX, lastY, tmpX, tmpY, drawColor, tmpSize, addingDrawIntoCanvas, closePath
                            , currentToolType, drawSender, drawId, videoWidth, videoHeight);
                }
            }

        }
        return drawPath;
    }

    /**
     * Draws a filled triangular head at endPoint, pointing away from startPoint, in unscaled
     * coordinates, and then scales the finished head by scaleX and scaleY. The reassignment of
     * endPoint only changes the local copy; the caller's point is never modified.
     */
    private void drawArrowHead(Canvas canvas, PointF endPoint, PointF startPoint, float drawSize, float scaleX, float scaleY, float videoWidthRatio) {
        // modify path for customs line such as arrow to fit it
        PointF ep = endPoint;
        PointF sp = startPoint;
        float difX, difY;

        // With markerSize 5 the offset is 0, so every branch below leaves the tip at endPoint; a
        // larger markerSize pushes the tip past the line end by markerSize - 5.
        int snippetDistance = markerSize - 5;

        difX = ep.x - sp.x;
        difY = ep.y - sp.y;

        float a = (float) Math.atan2(difY, difX);

        PointF newEndPoint = new PointF();

        newEndPoint.x = ep.x;
        newEndPoint.y = ep.y;

        // special case if it's on axis lines, xPos/yPos stays on same position
        if (newEndPoint.x > sp.x && newEndPoint.y == sp.y) {
            newEndPoint.x = newEndPoint.x + snippetDistance;
        } else if (newEndPoint.x < sp.x && newEndPoint.y == sp.y) {
            newEndPoint.x = newEndPoint.x - snippetDistance;
        } else if (newEndPoint.y > sp.y && newEndPoint.x == sp.x) {
            newEndPoint.y = newEndPoint.y + snippetDistance;
        } else if (newEndPoint.y < sp.y && newEndPoint.x == sp.x) {
            newEndPoint.y = newEndPoint.y - snippetDistance;
        } else if (newEndPoint.x > sp.x || newEndPoint.x < sp.x) {
            newEndPoint.x = ep.x + snippetDistance * (float) Math.cos(a);
            newEndPoint.y = ep.y + ((newEndPoint.x - ep.x) * (difY / difX));
        }

        endPoint = newEndPoint;

        // Side length of the head: round((drawSize * ratio - 5) * 3) + 20, divided by the ratio.
        // With drawSize 10 and ratio 1 that is 15 + 20 = 35.
        float l = (float) (Math.round((drawSize * videoWidthRatio - 5) * 3) + 20) / videoWidthRatio;
        // Math.cos and Math.sin take radians, so the two head corners lie at angles a + 167 and a
        // - 167 radians from the tip.
        float h = a + 167;
        Rect r = new Rect();
        canvas.getClipBounds(r);
        // arrow head using 2 point
        PointF[] p = new PointF[2];

        // path for the arrow head
        Path parr = new Path();

        PointF ttt = new PointF(endPoint.x, endPoint.y);
        // The first pass uses h = a + 167; h then switches to a - 167 for the second corner.
        for (int i = 0; i < 2; i++) {
            p[i] = new PointF(ttt.x + l * (float) Math.cos(h),
                    ttt.y + l * (float) Math.sin(h));
            h = a - 167;

        }

        // The head is always filled with width 5 in the paint's current color, which the caller
        // set for the line itself.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);

        // The triangle runs tip, corner, corner and back to the tip, so the filled area is closed.
        parr.moveTo(ttt.x, ttt.y);
        parr.lineTo(p[0].x, p[0].y);
        parr.lineTo(p[1].x, p[1].y);
        parr.lineTo(ttt.x, ttt.y);


        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        parr.transform(matrix);
        canvas.drawPath(parr, paint);

    }

    /**
     * Draws an X whose half-extent is the item's size scaled by scaleX: with size 15 at scale 1 it
     * covers a 30x30 box centered on the start point. It is always red with width 5 * scaleX,
     * whatever color the item holds.
     */
    private void drawCross(Canvas canvas, DrawItem drawItem, float scaleX, float scaleY) {
        float x = DrawItem.getStartPoint(drawItem).x * scaleX;
        float y = DrawItem.getStartPoint(drawItem).y * scaleY;
        float size = DrawItem.getSize(drawItem) * scaleX;
        PointF c1 = new PointF(x - size, y - size);
        PointF c2 = new PointF(x + size, y - size);
        PointF c3 = new PointF(x - size, y + size);
        PointF c4 = new PointF(x + size, y + size);

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5 * scaleX);
        Path cp = new Path();
        // The two diagonals are separate contours, top-left to bottom-right and top-right to
        // bottom-left.
        cp.moveTo(c1.x, c1.y);
        cp.lineTo(c4.x, c4.y);
        cp.moveTo(c2.x, c2.y);
        cp.lineTo(c3.x, c3.y);

        canvas.drawPath(cp, paint);
    }

    /**
     * Draws a green check mark from three points around the start point. With size 15 at (100,100)
     * the stroke goes (85,100) to (92.5,115) to (115,85), so the long arm rises to the right.
     */
    private void drawTick(Canvas canvas, DrawItem drawItem, float scaleX, float scaleY) {
        float x = DrawItem.getStartPoint(drawItem).x * scaleX;
        float y = DrawItem.getStartPoint(drawItem).y * scaleY;
        float size = DrawItem.getSize(drawItem) * scaleX;
        PointF tp1 = new PointF(x - size, y);
        PointF tp2 = new PointF(x + size, y - size);
        PointF tp3 = new PointF(x - size / 2, y + size);

        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5 * scaleX);
        Path cp = new Path();
        cp.moveTo(tp1.x, tp1.y);
        cp.lineTo(tp3.x, tp3.y);
        cp.lineTo(tp2.x, tp2.y);


        canvas.drawPath(cp, paint);
    }

    /**
     * create a JSON formate Draw Data with his replace data
     *
     * @param fullDrawData add the resolution each item was drawn at
     * @param DrawData     send draw data which are not being removed
     * @param RemoveData   send draw data which are being removed
     */
    private void collectDrawJson(boolean fullDrawData, JSONArray DrawData, JSONArray RemoveData) {
        // Each DrawRef becomes one JSON object, in drawing order; only this canvas's lists are
        // read, never the mirror's. Each item's sender must have a history here.
        for (Object entry : drawLiveItems) {
            DrawRef drawRef = (DrawRef) entry;
            UserHistory userHistory = (UserHistory) userHistories.get(DrawRef.getUserId(drawRef));
            DrawItem drawItem = (DrawItem) userHistory.getItems(userHistory).get(DrawRef.getIndex(drawRef));

            //resizing for video size
            float videoWidthRatio = (float) DrawItem.getVideoWidth(drawItem) / this.getWidth();
            float videoHeightRatio = (float) DrawItem.getVideoHeight(drawItem) / this.getHeight();
            JSONObject CWDrawdata = new JSONObject();
            try {
                // action, id, sender and index are written for every item, clears included.
                CWDrawdata.put("action", DrawItem.getToolType(drawItem).getAction());
                CWDrawdata.put("id", DrawItem.getId(drawItem));
                CWDrawdata.put("sender", DrawItem.getSender(drawItem));
                CWDrawdata.put("index", String.valueOf(DrawItem.getIndex(drawItem)));
                float size = DrawItem.getSize(drawItem);

                // shapes are sent as their start position and size
                if (PhotoEditorMainMenu.ToolType.isUsingShapeTool(DrawItem.getToolType(drawItem))) {
                    // Shapes need at least two pairs in their content; fewer raises
                    // ArrayIndexOutOfBoundsException, which only the JSONException handler below
                    // would miss. For '10,20>110,70' the output is position '10,20' and size
                    // '100.0,50.0'.
                    String[] positionList = DrawItem.getContent(drawItem).split(">");
                    String temp = positionList[0];
                    String[] spos = temp.split(",");
                    String[] epos = positionList[1].split(",");
                    float sx = Float.parseFloat(spos[0]);
                    float sy = Float.parseFloat(spos[1]);
                    float ex = Float.parseFloat(epos[0]);
                    float ey = Float.parseFloat(epos[1]);
                    String dis = String.valueOf(ex - sx);
                    dis += "," + String.valueOf(ey - sy);

                    CWDrawdata.put("position", temp);
                    CWDrawdata.put("size", dis);
                } else if (DrawItem.getType(drawItem).equals("draw>line")) {
                    CWDrawdata.put("value", DrawItem.getContent(drawItem));
                    // the path has been resized so we need to put the resized value
                    if (DrawItem.getPath(drawItem) != null) {
                        // Undoes the division made when the path was built, so the exported width
                        // is in source units again: a stored 5 at ratio 2 goes out as 10.
                        size = size * videoWidthRatio;
                    }
                } else if (DrawItem.getType(drawItem).equals("draw>text")) {
                    // For text items the text field holds the 'x,y' position that addText received
                    // as its drawSize argument, and drawText parses it the same way.
                    CWDrawdata.put("value", StringUtil.urlEncode(DrawItem.getContent(drawItem)));
                    CWDrawdata.put("position", DrawItem.getText(drawItem));
                }


                // Clear, Tick, Cross and Eraser carry no color or width; Tick and Cross send their
                // start point as position.
                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Clear || DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Tick || DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Cross || DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Eraser) {
                    if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Tick || DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Cross) {
                        String drawPos = DrawItem.getStartPoint(drawItem).x + "," + DrawItem.getStartPoint(drawItem).y;
                        CWDrawdata.put("position", drawPos);
                    }
                } else {
                    // An int color is formatted as unsigned hex, so Color.RED gives 'ffff0000'
                    // with its alpha byte, which addDrawSized reads back through Color.parseColor
                    // as #ffff0000.
                    String color = String.format("%06x", DrawItem.getColor(drawItem));
                    CWDrawdata.put("color", color);
                    CWDrawdata.put("width", String.valueOf(size));
                }
                //  put full resolution if it was set initially to true
                if (fullDrawData && DrawItem.getVideoWidth(drawItem) != 0 && DrawItem.getVideoHeight(drawItem) != 0) {
                    String resolution = DrawItem.getVideoWidth(drawItem) + "," + DrawItem.getVideoHeight(drawItem);
                    CWDrawdata.put("resolution", resolution);
                }

                String type = DrawItem.getToolType(drawItem).getType();
                // A clear exports its own type (its visibility mode) rather than the tool's type
                // string.
                if (DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Clear) {
                    CWDrawdata.put("type", DrawItem.getType(drawItem));
                } else if (!TextUtils.isEmpty(type)) {
                    CWDrawdata.put("type", type);
                }

                // Visible items go to DrawData, and so does every Clear, ignored or not. Anything
                // ignored, undone past the cursor or hidden below the floor goes to RemoveData.
                if (!DrawItem.isIgnored(drawItem) && ((DrawRef.getIndex(drawRef) >= userHistory.getFloor(userHistory) &&
                        DrawRef.getIndex(drawRef) <= userHistory.getCursor(userHistory)) ||
                        DrawItem.getToolType(drawItem) == PhotoEditorMainMenu.ToolType.Clear)) {
                    DrawData.put(CWDrawdata);
                } else {
                    RemoveData.put(CWDrawdata);
                }

            } catch (JSONException e) {
                // A failing item is printed and left out of both arrays; the loop goes on with the
                // next ref.
                e.printStackTrace();
            }
        }
        if (debugEnabled) {
            AppLog.debug("Canvas #2 @getDrawJsonDataByUser DrawData = " + DrawData.toString() +
                    " RemoveData = " + RemoveData.toString()
                    + " isMirror ? " + (drawUserHistories == null), !useChildSize);
        }


    }

    /**
     * Uses the bitmap size as source resolution, so the points are taken to be in the same space
     * as the background image.
     */
    public void addDraw(int drawIndex, String drawContent
            , String drawSize, String drawColor, PhotoEditorMainMenu.ToolType currentToolType, String drawSender, String drawId) {

        addDrawSized(drawIndex, drawContent, drawSize, drawColor, currentToolType, drawSender, drawId, this.bitmapWidth, this.bitmapHeight);
    }

    /**
     * Stores a remote or replayed stroke. Before layout the item is stored with its raw point
     * string and a zero view size, and its path is built on first draw. After layout buildPath
     * creates the path and stores the item at once. A malformed size makes Float.parseFloat throw,
     * and the exception propagates.
     */
    public void addDrawSized(int drawIndex, String drawContent
            , String drawSize, String drawColor, PhotoEditorMainMenu.ToolType currentToolType, String drawSender, String drawId, int videoWidth, int videoHeight) {

        int color = Color.BLACK;
        // A color that Color.parseColor rejects is printed and replaced by black instead of
        // failing the whole add.
        try {
            color = Color.parseColor("#" + drawColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        float size = Float.parseFloat(drawSize);

        // The laid-out test matters because buildPath divides by getWidth and getHeight.
        if (this.getLayoutParams() == null || this.getWidth() == 0 || this.getHeight() == 0) {

            UserHistory history = userHistory(drawSender);
            if (history == null) {
                history = new UserHistory(drawSender);
                putUserHistory(drawSender, history);
            }

            // Screen-share add: entries past toIndex are redo leftovers and are dropped first.
            // With 5 items and toIndex 2, items 4 and 3 go, toIndex becomes 3, and the new item
            // takes index 3.
            if (screenShare) {
                if (toIndex < drawItems.size() - 1)
                    for (int i = drawItems.size() - 1; i > toIndex && drawItems.size() > 0; i--) {
                        removeItemAt(i);
                    }

                toIndex++;
                addItem(new DrawItem(drawIndex, drawContent, color, size, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
            } else {
                // A new stroke by the local user prunes every other sender's history, removing
                // their ignored clears before the new item lands.
                if (userId.equals(drawSender)) {
                    for (Object item : userHistories.keySet()) {
                        if (!item.equals(drawSender)) {
                            UserHistory userHistory = (UserHistory) userHistories.get(item);
                            pruneHistory(userHistory);
                        }
                    }
                }
                // The index returned by the history becomes the DrawRef, which is how
                // drawHistories and collectDrawJson find the item again.
                int index = addToHistory(history, new DrawItem(drawIndex, drawContent, color, size, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
                addItemRef(new DrawRef(drawSender, index));
            }

        } else {
            // addingDrawIntoCanvas true makes moveTo set drawPending and the item-store step clear
            // it again, so the repaint below normally runs.
            buildPath(drawIndex, drawContent, color, size, true, currentToolType, drawSender, drawId, videoWidth, videoHeight);
            if (!drawPending)
                invalidate();
        }
    }

    /**
     * drawSize is stored as the text item's position string ('x,y'), and textSize as its size.
     */
    public void addText(int drawIndex, String drawContent
            , String drawSize, float textSize, int color, String drawSender, String drawId) {

        addTextSized(drawIndex, drawContent, drawSize, textSize, color, drawSender, drawId, this.bitmapWidth, this.bitmapHeight);

    }

    /**
     * Unlike addDrawSized, text is always stored raw whether or not the view is laid out, and
     * drawText positions it at draw time.
     */
    public void addTextSized(int drawIndex, String drawContent
            , String drawSize, float textSize, int color, String drawSender, String drawId, int videoWidth, int videoHeight) {
        UserHistory history = userHistory(drawSender);
        if (history == null) {
            history = new UserHistory(drawSender);
            putUserHistory(drawSender, history);
        }

        if (screenShare) {
            if (toIndex < drawItems.size() - 1)
                for (int i = drawItems.size() - 1; i > toIndex && drawItems.size() > 0; i--) {
                    removeItemAt(i);
                }

            toIndex++;
            addItem(new DrawItem(drawIndex, drawContent, color, textSize, drawSize, this.getWidth(), this.getHeight(), PhotoEditorMainMenu.ToolType.InsertText, drawSender, drawId, videoWidth, videoHeight));
        } else {
            if (userId.equals(drawSender)) {
                for (Object item : userHistories.keySet()) {
                    if (!item.equals(drawSender)) {
                        UserHistory userHistory = (UserHistory) userHistories.get(item);
                        pruneHistory(userHistory);
                    }
                }
            }
            int index = addToHistory(history, new DrawItem(drawIndex, drawContent, color, textSize, drawSize, this.getWidth(), this.getHeight(), PhotoEditorMainMenu.ToolType.InsertText, drawSender, drawId, videoWidth, videoHeight));
            addItemRef(new DrawRef(drawSender, index));
        }

        // Repaints only when no stroke is pending and the view has a size.
        if (!drawPending && this.getLayoutParams() != null && this.getWidth() != 0 && this.getHeight() != 0) {
            invalidate();
        }
    }

    /**
     * Checks only the screen-share list; an empty list, or one whose items are all ignored, gives
     * false.
     */
    public boolean hasVisibleItems() {
        for (DrawItem item : (List<DrawItem>) drawItems) {
            if (!item.isIgnored(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sender with no history counts as exhausted, as does a cursor at -1.
     */
    public boolean isUndoExhausted(String userId) {
        UserHistory derivedUserHistory = userHistory(userId);
        return derivedUserHistory == null || derivedUserHistory.isUndoExhausted(derivedUserHistory);
    }

    /**
     * An empty history is exhausted as well, because its cursor -1 equals size - 1.
     */
    public boolean isRedoExhausted(String userId) {
        UserHistory derivedUserHistory = userHistory(userId);
        return derivedUserHistory == null || derivedUserHistory.isRedoExhausted(derivedUserHistory);
    }

    /**
     * True when no mirror is attached; the debug logs print the same test under the label
     * isMirror.
     */
    public boolean isMainCanvas() {
        return drawUserHistories == null;
    }

    /**
     * Live-stroke entry point: uses the current tool and addingDrawIntoCanvas true, so the preview
     * start and end points follow the finger.
     */
    public boolean addPathPoint(Path currentPath, float toX, float toY, float fromX, float fromY) {
        return extendPath(currentPath, toX, toY, fromX, fromY, toolType, true);
    }

    /**
     * Shapes, lines and arrows reset the path on each call, so only the segment from (fromX,
     * fromY) to (toX, toY) remains. Pens append a quadratic segment that ends at the midpoint of
     * the two points: from (0,0) to (10,20) the control point is (0,0) and the end (5,10). Other
     * tools leave the path as it is, and the method returns true in every case.
     */
    public boolean extendPath(Path currentPath, float toX, float toY, float fromX, float fromY, PhotoEditorMainMenu.ToolType currentToolType, boolean addingDrawIntoCanvas) {

        if (addingDrawIntoCanvas) {
            startPoint = new PointF(fromX, fromY);
            endPoint = new PointF(toX, toY);
        }

        // modify path for customs line such as arrow to fit it
        if (currentToolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
            // When the local tool draws ovals and this call comes from the canvas, moveTo returns
            // without moving, so after reset the line starts at the path origin.
            currentPath.reset();
            moveTo(currentPath, fromX, fromY, addingDrawIntoCanvas);
            PointF ep = new PointF(toX, toY);
            PointF sp = new PointF(fromX, fromY);
            float difX, difY;

            int snippetDistance = (markerSize - 5) + 10;

            difX = ep.x - sp.x;
            difY = ep.y - sp.y;

            float a = (float) Math.atan2(difY, difX);

            PointF newEndPoint = new PointF();

            newEndPoint.x = ep.x;
            newEndPoint.y = ep.y;

            // special case if it's on axis lines, xPos/yPos stays on same position
            if (newEndPoint.x > sp.x && newEndPoint.y == sp.y) {
                newEndPoint.x = newEndPoint.x - snippetDistance;
            } else if (newEndPoint.x < sp.x && newEndPoint.y == sp.y) {
                newEndPoint.x = newEndPoint.x + snippetDistance;
            } else if (newEndPoint.y > sp.y && newEndPoint.x == sp.x) {
                newEndPoint.y = newEndPoint.y - snippetDistance;
            } else if (newEndPoint.y < sp.y && newEndPoint.x == sp.x) {
                newEndPoint.y = newEndPoint.y + snippetDistance;
            } else if (newEndPoint.x > sp.x || newEndPoint.x < sp.x) {
                newEndPoint.x = ep.x + (float) -snippetDistance * (float) Math.cos(a);
                newEndPoint.y = ep.y + ((newEndPoint.x - ep.x) * (difY / difX));
            }

            currentPath.lineTo(newEndPoint.x, newEndPoint.y);

        } else if (currentToolType == PhotoEditorMainMenu.ToolType.Line) {
            currentPath.reset();
            moveTo(currentPath, fromX, fromY, addingDrawIntoCanvas);
            currentPath.lineTo(toX, toY);
        } else if (currentToolType == PhotoEditorMainMenu.ToolType.Rectangle ||
                currentToolType == PhotoEditorMainMenu.ToolType.RectangleFill ||
                currentToolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent) {
            // Rectangle sides are traced clockwise from the start corner and back to it, so the
            // fill and translucent variants have a closed outline.
            currentPath.reset();
            moveTo(currentPath, fromX, fromY, addingDrawIntoCanvas);
            currentPath.lineTo(toX, fromY);
            currentPath.lineTo(toX, toY);
            currentPath.lineTo(fromX, toY);
            currentPath.lineTo(fromX, fromY);
        } else if (currentToolType == PhotoEditorMainMenu.ToolType.SolidPen || currentToolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
            currentPath.quadTo(fromX, fromY, (toX + fromX) / 2, (toY + fromY) / 2);
        }

        return true;
    }

    /**
     * The mirror receives the same UserHistory instance, so the undo, redo and restore helpers
     * compare the mirror's entry by identity to avoid stepping one shared history twice.
     */
    public void putUserHistory(String userId, UserHistory userHistory) {
        userHistories.put(userId, userHistory);
        if (drawUserHistories != null) {
            drawUserHistories.putUserHistory(userId, userHistory);
        }
    }

    /**
     * Steps this history forward and, when the mirror holds a different object for that user,
     * steps the mirror's history as well.
     */
    public void redoHistory(UserHistory userHistory) {
        UserHistory.redoUser(userHistory);
        if (drawUserHistories != null) {
            UserHistory mirrorHistory = drawUserHistories.userHistory(UserHistory.getUserId(userHistory));
            if (mirrorHistory != userHistory) {
                UserHistory.redoUser(mirrorHistory);
            }
        }
    }

    /**
     * Re-enables an ignored all or others clear here and in a separate mirror history.
     */
    public void restoreHistory(UserHistory userHistory) {
        UserHistory.restoreUser(userHistory);
        if (drawUserHistories != null) {
            UserHistory mirrorHistory = drawUserHistories.userHistory(UserHistory.getUserId(userHistory));
            if (mirrorHistory != userHistory) {
                UserHistory.restoreUser(mirrorHistory);
            }
        }
    }

    /**
     * Redoes the history stored under the empty-string user id.
     */
    public void redo() {
        redoUser("");
    }

    /**
     * In screen share the mirror redoes first, as each canvas keeps its own toIndex; otherwise the
     * history that this canvas shares with the mirror is stepped once, through redoHistory.
     */
    public void redoUser(String userId) {
        if (drawUserHistories != null && screenShare) {
            drawUserHistories.redoUser(userId);
        }
        // An unknown user gets an empty history first, so the steps below never see null.
        UserHistory userHistory = userHistory(userId);

        if (userHistory == null) {
            userHistory = new UserHistory(userId);
            putUserHistory(userId, userHistory);
        }

        // Screen-share redo only widens the window; on an empty list toIndex ends at -1.
        if (screenShare) {
            toIndex++;
            if (toIndex >= drawItems.size()) {
                toIndex = drawItems.size() - 1;
            }
        } else {
            redoHistory(userHistory);

            // When the local user redoes its own clear of 'all' or 'others', the clears it had
            // placed in the other histories are re-enabled, so their drawings hide again.
            if (userId.equals(this.userId)) {

                DrawItem last = userHistory.currentItem();
                if (last != null && DrawItem.getToolType(last) == PhotoEditorMainMenu.ToolType.Clear) {
                    if (DrawItem.getType(last).equals("all") || DrawItem.getType(last).equals("others")) {
                        //Restore Clear
                        for (Object id : userHistories.keySet()) {
                            if (!id.equals(userId)) {
                                UserHistory history = (UserHistory) userHistories.get(id);
                                restoreHistory(history);
                            }
                        }
                    }
                }

            }
        }
        // Repaints only once the view has layout params and a size.
        if (this.getLayoutParams() != null && this.getWidth() != 0 && this.getHeight() != 0) {
            invalidate();
        }
    }

    /**
     * Recycles the background bitmap unless it is already recycled, so a bitmap passed to
     * setBackgroundBitmap must not be used by the caller afterwards; the mirror is released and
     * detached in turn. paint is null from here on.
     */
    public void release() {

        paint = null;
        currentPath = null;
        if (bitmap != null) {
            if (!bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
        if (drawUserHistories != null) {
            drawUserHistories.release();
            drawUserHistories = null;
        }

        context = null;

    }

    /**
     * Prunes the history and then the mirror's entry for the same user id, looked up by id.
     */
    public void pruneHistory(UserHistory userHistory) {
        userHistory.prune();
        if (drawUserHistories != null) {
            drawUserHistories.userHistory(userHistory.getUserId(userHistory)).prune();
        }
    }

    /**
     * Index-based removal, repeated on the mirror at the same index, so both lists must hold the
     * same order.
     */
    public void removeItemAt(int index) {
        drawItems.remove(index);
        if (drawUserHistories != null) {
            drawUserHistories.removeItemAt(index);
        }
    }

    /**
     * Object-based removal, repeated on the mirror for the same item object.
     */
    public void removeItem(DrawItem item) {
        drawItems.remove(item);
        if (drawUserHistories != null) {
            drawUserHistories.removeItem(item);
        }
    }

    /**
     * Clears both stores, restores the default color, width and tool, drops the touch listener,
     * and resets the mirror first. The background bitmap, its size and the local user id are kept.
     */
    public void reset() {
        if (debugEnabled) {
            AppLog.debug("Canvas @resetCanvas" + " isMirror ? " + (drawUserHistories == null), !useChildSize);
        }
        if (drawUserHistories != null) {
            drawUserHistories.reset();
        }
        this.drawCounter = 0;
        this.currentPath = null;

        userHistories.clear();
        drawLiveItems.clear();
        drawItems.clear();
        this.fromIndex = 0;
        this.toIndex = -1;
        paint.setColor(redColor);
        paint.setStrokeWidth(12.0F);
        sessionId = "";
        toolType = PhotoEditorMainMenu.ToolType.SolidPen;
        this.setOnTouchListener(null);
    }

    /**
     * The mirror gets the same size first; these values become the default source resolution for
     * later adds.
     */
    public void setBitmapSize(int width, int height) {
        if (debugEnabled) {
            AppLog.debug("CanvasView @setBitmapSize  width = " + width + ", height = " + height
                    + " isMirror ? " + (drawUserHistories == null), !useChildSize);
        }
        if (drawUserHistories != null) {
            drawUserHistories.setBitmapSize(width, height);
        }
        this.bitmapWidth = width;
        this.bitmapHeight = height;
    }

    /**
     * Applies a display time to the first item in drawItems whose id matches, then stops. The item
     * becomes ignored and is repainted when its time is set, not 0, and not after currentTime:
     * displayTime 5 with currentTime 7 hides it at once. Otherwise, when displayTime is -2 or
     * playback is running, hideAfterDelay is scheduled unless one is already scheduled.
     */
    public void updateItemVisibility(String id, int displayTime, int currentTime, boolean pause) {
        boolean ignored = false;
        for (Object entry : drawItems) {
            DrawItem item = (DrawItem) entry;
            if (!DrawItem.getId(item).equals(id)) continue;
            DrawItem.setDisplayTime(item, displayTime);
            // currentTime 0 never ignores an item, so a display time of 0 or less does not hide it
            // at position 0.
            if (DrawItem.getDisplayTimeRaw(item) != -1 && DrawItem.getDisplayTimeRaw(item) <= currentTime && currentTime != 0) {
                ignored = true;
                item.setIgnored(item, true);
                break;
            }
            //hide it 3 seconds later
            if (!item.isHidden(item) && (displayTime == -2 || !pause)) {
                item.hideAfterDelay();
            }
            // only the first item with this id is updated
            break;
        }

        if (ignored) {
            invalidate();
        }
    }

    /**
     * Appends rather than replaces, which is why syncMirror resets the mirror first; the lists
     * then hold the same DrawItem and DrawRef objects as the source canvas.
     */
    public void loadData(List drawItems, List drawLiveItems, Map userHistories) {
        this.drawItems.addAll(drawItems);
        this.drawLiveItems.addAll(drawLiveItems);
        this.userHistories.putAll(userHistories);

        if (debugEnabled) {
            AppLog.info("Canvas @setDataResource");
            // With debug on, the bundle is built only for its log output, and the result is
            // dropped.
            getDrawDataBundle(true);
        }

    }

    /**
     * Stores the live stroke for onDraw, with no repaint of its own; callers repaint afterwards.
     */
    public void setPendingPath(Path path, int color, float strokeWidth) {
        this.currentPath = path;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    /** Moves a path being drawn by (dX, dY), as the view under it pans. */
    public void offsetPath(Path path, float dX, float dY) {
        path.offset(dX, dY);
        invalidate();
    }

    /**
     * The stroke-start call marks a draw as pending through moveTo.
     */
    public void startPath(Path path, float x, float y) {
        moveTo(path, x, y, true);
    }

    /**
     * Tick and cross markers use the bitmap size as source resolution.
     */
    public void addPoint(int drawIndex, float x, float y, PhotoEditorMainMenu.ToolType currentToolType, String drawSender, String drawId) {
        addMarker(drawIndex, x, y, currentToolType, drawSender, drawId, this.bitmapWidth, this.bitmapHeight);

    }

    /**
     * With addingDrawIntoCanvas true the draw is marked pending, and when the local tool draws
     * ovals the path is left untouched. Otherwise the last point is set to (x, y) and the path
     * then moves to (x + 1, y), so the next segment starts one unit to the right.
     */
    public void moveTo(Path drawPath, float x, float y, boolean addingDrawIntoCanvas) {
        if (addingDrawIntoCanvas) {
            drawPending = true;
        }
        if (addingDrawIntoCanvas && PhotoEditorMainMenu.ToolType.isNOTUsingDrawPath(this.toolType))
            return;
        drawPath.setLastPoint(x, y);
        drawPath.moveTo(x + 1, y);
    }

    /**
     * Stores a tick or cross with both points at (x, y) and a fixed size of 15, which drawTick and
     * drawCross use as half-extent. Other tool types are stored with empty content and color 0.
     */
    public void addMarker(int drawIndex, float x, float y, PhotoEditorMainMenu.ToolType currentToolType, String drawSender, String drawId, int videoWidth, int videoHeight) {

        String drawContent = "";
        int color = 0;
        PointF sp = new PointF(x, y);
        PointF ep = new PointF(x, y);

        UserHistory history = userHistory(drawSender);
        if (history == null) {
            history = new UserHistory(drawSender);
            putUserHistory(drawSender, history);
        }
        // The marker's color comes from its tool type, not from the current paint.
        if (currentToolType == PhotoEditorMainMenu.ToolType.Cross) {
            drawContent = "cross";
            color = Color.RED;
        } else if (currentToolType == PhotoEditorMainMenu.ToolType.Tick) {
            drawContent = "tick";
            color = Color.GREEN;
        }

        // The same redo-tail trimming as the other screen-share adds.
        if (screenShare) {
            if (toIndex < drawItems.size() - 1)
                for (int i = drawItems.size() - 1; i > toIndex && drawItems.size() > 0; i--) {
                    removeItemAt(i);
                }
            toIndex++;
            addItem(new DrawItem(drawIndex, drawContent, sp, ep, color, 15, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
        } else {
            if (userId.equals(drawSender)) {
                for (Object item : userHistories.keySet()) {
                    if (!item.equals(drawSender)) {
                        UserHistory userHistory = (UserHistory) userHistories.get(item);
                        pruneHistory(userHistory);
                    }
                }
            }
            int index = addToHistory(history, new DrawItem(drawIndex, drawContent, sp, ep, color, 15, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
            addItemRef(new DrawRef(drawSender, index));
        }
        // Always repaints, with no check for layout or a pending stroke.
        invalidate();

    }

    /**
     * Steps this history back and, when the mirror's entry is a different object, that one too.
     */
    public void undoHistory(UserHistory userHistory) {
        UserHistory.undoUser(userHistory);
        if (drawUserHistories != null) {
            UserHistory mirrorHistory = drawUserHistories.userHistory(UserHistory.getUserId(userHistory));
            if (mirrorHistory != userHistory) {
                UserHistory.undoUser(mirrorHistory);
            }
        }
    }

    /**
     * The mirror gets the same item first unless it shares this history, but the index returned
     * is the one from this canvas.
     */
    public int addToHistory(UserHistory userHistory, DrawItem item) {
        // The item object itself goes into both histories, so changes to its points, size or path
        // show in both.
        if (drawUserHistories != null) {
            UserHistory history = drawUserHistories.userHistory(UserHistory.getUserId(userHistory));
            if (history != userHistory) {
                UserHistory.addItem(history, item);
            }
        }
        return UserHistory.addItem(userHistory, item);
    }

    /**
     * Disables the latest active all or others clear in this history and in a separate mirror
     * history.
     */
    public void undoOthersHistory(UserHistory userHistory) {
        UserHistory.undoOthers(userHistory);
        if (drawUserHistories != null) {
            UserHistory mirrorHistory = drawUserHistories.userHistory(UserHistory.getUserId(userHistory));
            if (mirrorHistory != userHistory) {
                UserHistory.undoOthers(mirrorHistory);
            }
        }
    }

    /**
     * The same item object is appended to the mirror's list, keeping both lists in the same order
     * for removeItemAt.
     */
    public void addItem(DrawItem item) {
        drawItems.add(item);
        if (drawUserHistories != null) {
            drawUserHistories.addItem(item);
        }
    }

    /**
     * Undoes the history stored under the empty-string user id.
     */
    public void undo() {
        undoUser("");
    }

    /**
     * The mirror gets the same DrawRef object, so an index shift made by prune is seen through
     * both lists.
     */
    public void addItemRef(DrawRef ref) {
        drawLiveItems.add(ref);

        if (drawUserHistories != null) {
            drawUserHistories.addItemRef(ref);
        }
    }

    /**
     * In screen-share mode the mirror undoes first and toIndex drops by one, never below -1. In
     * history mode, when the local user's current item is a clear of 'all' or 'others', the clears
     * it placed in the other histories are disabled first. The current item is read before
     * undoHistory moves the cursor, which is why that check comes first.
     */
    public void undoUser(String id) {

        if (drawUserHistories != null && screenShare) {
            drawUserHistories.undoUser(id);
        }

        UserHistory userHistory = userHistory(id);

        if (userHistory == null) {
            userHistory = new UserHistory(id);
            putUserHistory(id, userHistory);
        }

        if (screenShare) {
            toIndex--;
            if (toIndex < 0) {
                toIndex = -1;
            }
        } else {

            if (id.equals(userId)) {
                DrawItem last = userHistory.currentItem();
                if (last != null && DrawItem.getToolType(last) == PhotoEditorMainMenu.ToolType.Clear) {
                    if (DrawItem.getType(last).equals("all") || DrawItem.getType(last).equals("others")) {
                        // undo the clear in the other users' histories
                        for (Object dummyId : userHistories.keySet()) {
                            if (!dummyId.equals(id)) {
                                UserHistory history = (UserHistory) userHistories.get(dummyId);
                                undoOthersHistory(history);
                            }
                        }

                    }
                }
            }

            undoHistory(userHistory);
        }


        if (this.getLayoutParams() != null && this.getWidth() != 0 && this.getHeight() != 0) {
            invalidate();
        }

    }

    /**
     * For session 'abc' and index 7 the key is 'abc-7'.
     */
    public String getDrawIndexKey(int drawIndex) {
        return sessionId + "-" + drawIndex;
    }

    /**
     * Any visibility type other than 'all', 'others' or 'mine' gives false.
     */
    public boolean isVisibleFor(String userId, String visibleType) {
        if (visibleType.equals("all")) {
            return this.hasAllVisible(userId);
        } else if (visibleType.equals("others")) {
            return this.hasOthersDraw(userId);
        } else if (visibleType.equals("mine")) {
            return this.hasOwnDraw(userId);
        }


        return false;

    }

    /**
     * True when any sender's history, including the asking user's own, counts as visible for
     * 'all'.
     */
    public boolean hasAllVisible(String userId) {
        for (Object sender : userHistories.keySet()) {
            UserHistory history = (UserHistory) userHistories.get(sender);
            if (history.isVisibleTo(userId, "all")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the asking user's own history and is true when any other history counts as visible for
     * 'others'.
     */
    public boolean hasOthersDraw(String userId) {

        for (Object sender : userHistories.keySet()) {
            if (!sender.equals(userId)) {
                UserHistory history = (UserHistory) userHistories.get(sender);
                if (history.isVisibleTo(userId, "others")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for a user with no history; otherwise that history's own 'mine' visibility.
     */
    public boolean hasOwnDraw(String userId) {

        UserHistory history = userHistory(userId);
        return history != null && history.hasMineDraws();
    }

    // create shape draw such as shape , rectangle , oval and line
    public void addLinePath(int drawIndex, Path drawPath, String drawContent, float x, float y, int drawColor, float drawSize,
                            boolean addingDrawIntoCanvas, boolean closePath, String drawSender, String drawId, int videoWidth, int videoHeight) {

        // startPoint must already be set by addPathPoint or extendPath on this canvas, or start.x
        // throws.
        PointF start = this.startPoint;
        this.addPathDraw(drawIndex, drawPath, drawContent, x, y, start.x, start.y, drawColor, drawSize, addingDrawIntoCanvas, closePath,
                toolType, drawSender, drawId, videoWidth, videoHeight);
    }

    /**
     * With addingDrawIntoCanvas true a new line item is stored in the active store. With false,
     * only the start and end points of an existing item change: in screen-share mode the item
     * found by index, sender and id; otherwise the item at position drawIndex in the sender's
     * history, so drawIndex must be a valid position there. findLiveItem returns null when nothing
     * matches, and setStartPoint then throws.
     */
    public void addPathDraw(int drawIndex, Path drawPath, String drawContent, float x, float y, float startX, float startY,
                            int drawColor, float drawSize, boolean addingDrawIntoCanvas, boolean closePath,
                            PhotoEditorMainMenu.ToolType currentToolType, String drawSender, String drawId,
                            int videoWidth, int videoHeight) {
        UserHistory history = userHistory(drawSender);
        if (history == null) {
            history = new UserHistory(drawSender);
            putUserHistory(drawSender, history);
        }
        PointF ep = new PointF(x, y);
        PointF sp = new PointF(startX, startY);
        if (addingDrawIntoCanvas) {
            if (screenShare) {
                if (toIndex < drawItems.size() - 1)
                    for (int i = drawItems.size() - 1; i > toIndex && drawItems.size() > 0; i--) {
                        removeItemAt(i);
                    }
                toIndex++;
                addItem(new DrawItem(drawIndex, sp, ep, drawPath, drawContent, drawColor, drawSize, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
            } else {
                // A new local stroke prunes every other sender's history first, as in the other
                // add paths.
                if (userId.equals(drawSender)) {
                    for (Object item : userHistories.keySet()) {
                        if (!item.equals(drawSender)) {
                            UserHistory userHistory = (UserHistory) userHistories.get(item);
                            pruneHistory(userHistory);
                        }
                    }
                }
                int index = addToHistory(history, new DrawItem(drawIndex, sp, ep, drawPath, drawContent, drawColor, drawSize, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
                addItemRef(new DrawRef(drawSender, index));
            }
        } else {
            // only refresh the end points of the stored item
            DrawItem item = screenShare ? findLiveItem(drawIndex, drawSender, drawId)
                    : (DrawItem) UserHistory.getItems(history).get(drawIndex);
            DrawItem.setStartPoint(item, sp);
            DrawItem.setEndPoint(item, ep);
        }
        // Ends the pending state that moveTo began, so addDrawSized may repaint.
        drawPending = false;
        // closePath adds a final segment to (x, y) on the caller's path object, after the item has
        // already stored a reference to it.
        if (closePath) {
            drawPath.lineTo(x, y);
        }
    }

    /**
     * Stored with type "draw>ellipse"; the tool type then decides between outline, fill and
     * translucent fill at draw time. The update branch has the same lookup rules and null behavior
     * as addPathDraw.
     */
    public void addEllipseDraw(int drawIndex, float endX, float endY, float startX, float startY, int drawColor, float drawSize,
                               PhotoEditorMainMenu.ToolType currentToolType, boolean addingDrawIntoCanvas, String drawSender,
                               String drawId, int videoWidth, int videoHeight) {
        PointF ep = new PointF(endX, endY);
        PointF sp = new PointF(startX, startY);
        UserHistory history = userHistory(drawSender);
        if (history == null) {
            history = new UserHistory(drawSender);
            putUserHistory(drawSender, history);
        }
        if (addingDrawIntoCanvas) {
            if (screenShare) {
                if (toIndex < drawItems.size() - 1)
                    for (int i = drawItems.size() - 1; i > toIndex && drawItems.size() > 0; i--) {
                        removeItemAt(i);
                    }
                toIndex++;
                addItem(new DrawItem(drawIndex, "draw>ellipse", sp, ep, drawColor, drawSize, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
            } else {
                if (userId.equals(drawSender)) {
                    for (Object item : userHistories.keySet()) {
                        if (!item.equals(drawSender)) {
                            UserHistory userHistory = (UserHistory) userHistories.get(item);
                            pruneHistory(userHistory);
                        }
                    }
                }
                int index = addToHistory(history, new DrawItem(drawIndex, "draw>ellipse", sp, ep, drawColor, drawSize, this.getWidth(), this.getHeight(), currentToolType, drawSender, drawId, videoWidth, videoHeight));
                addItemRef(new DrawRef(drawSender, index));
            }
        } else {
            // only refresh the end points of the stored item
            DrawItem item = screenShare ? findLiveItem(drawIndex, drawSender, drawId)
                    : (DrawItem) UserHistory.getItems(history).get(drawIndex);
            DrawItem.setStartPoint(item, sp);
            DrawItem.setEndPoint(item, ep);
        }
        drawPending = false;
    }

    /**
     * Uses the canvas's current tool rather than one passed by the caller.
     */
    public void addShapeDraw(int drawIndex, float endX, float endY, float startX, float startY,
                             int drawColor, float drawSize, boolean addingDrawIntoCanvas, String drawSender, String drawId, int videoWidth, int videoHeight) {

        addEllipseDraw(drawIndex, endX, endY, startX, startY, drawColor, drawSize, toolType,
                addingDrawIntoCanvas, drawSender, drawId, videoWidth, videoHeight);
    }

    @Override
    public void invalidate() {

        // In screen-share mode the window starts after the last Clear at or below toIndex: with
        // items [pen, Clear, pen, pen] and toIndex 3, fromIndex becomes 2; with no Clear it is 0.
        if (screenShare) {
            fromIndex = 0;
            for (int i = toIndex; i >= 0 && i < drawItems.size() && drawItems.size() > 0; i--) {

                if (DrawItem.getToolType((DrawItem) drawItems.get(i)) == PhotoEditorMainMenu.ToolType.Clear) {
                    fromIndex = i + 1;
                    break;
                }
            }
        }

        super.invalidate();
        // The mirror repaints too and computes its own fromIndex from its own toIndex.
        if (drawUserHistories != null)
            drawUserHistories.invalidate();
    }

    /**
     * False for an unknown user; otherwise the history's own redo rule decides.
     */
    public boolean canRedoFor(String userId) {
        UserHistory history = userHistory(userId);
        return history != null && history.canRedo();
    }

    // copies the whole drawing state into the mirror canvas
    public void syncMirror() {
        // Requires a mirror. It is emptied, then given the user id, window, pending stroke and all
        // item lists, which hold the same objects as this canvas.
        drawUserHistories.reset();
        drawUserHistories.setUserIdStarted(userId);
        drawUserHistories.setFromIndex(fromIndex);
        drawUserHistories.setToIndex(toIndex);
        Path path = this.currentPath;
        if (path != null) {
            drawUserHistories.setPendingPath(path, color, strokeWidth);
        }
        drawUserHistories.loadData(drawItems, drawLiveItems, userHistories);
        drawUserHistories.invalidate();
    }

    /**
     * False for an unknown user; otherwise the history's own undo rule decides.
     */
    public boolean canUndoFor(String userId) {
        UserHistory history = userHistory(userId);
        return history != null && history.canUndo();
    }

    /**
     * Clears a pending stroke state and always repaints.
     */
    public void resetDrawPending() {
        drawPending = false;
        invalidate();
    }

    /**
     * In history mode a clear becomes one Clear item in each affected history. 'mine' adds it only
     * to the sender's history. 'all' adds it to every history. 'others' adds it to every other
     * history and puts an ignored copy, with a DrawRef, into the sender's own history. Only that
     * ignored copy gets a DrawRef; the active clears hide earlier drawings by raising each
     * history's floor. In screen-share mode the list is emptied and the window reset.
     */
    public void addClear(int drawIndex, String drawSender, String visibleType, String drawId) {

        String sender = drawSender;
        if (!screenShare) {

            if (userId.equals(drawSender)) {
                for (Object drawer : userHistories.keySet()) {
                    if (!drawer.equals(drawSender)) {
                        UserHistory history = (UserHistory) userHistories.get(drawer);
                        pruneHistory(history);
                    }
                }
            }

            // For 'all' and 'others' the local user needs a history so it takes part in the loop
            // below; 'mine' needs none.
            if (userHistories.get(userId) == null) {
                if (!visibleType.equals("mine")) {
                    UserHistory userHistory = new UserHistory(userId);
                    putUserHistory(userId, userHistory);
                }
            }

            for (Object data : userHistories.keySet()) {
                if (!visibleType.equals("mine")) {
                    // For 'mine', sender stays drawSender, so the single pass below touches only
                    // that history.
                    sender = (String) data;
                }
                UserHistory userHistory = (UserHistory) userHistories.get(sender);
                if (userHistory != null && (
                        (!visibleType.equals("others"))
                                ||
                                (visibleType.equals("others") && !sender.equals(drawSender)))) {
                    addToHistory(userHistory, new DrawItem(drawIndex, drawSender, visibleType, drawId));
                } else if (userHistory != null && visibleType.equals("others") && sender.equals(drawSender)) {
                    DrawItem item = new DrawItem(drawIndex, drawSender, visibleType, drawId);
                    DrawItem.setIgnored(item, true);
                    int index = addToHistory(userHistory, item);
                    addItemRef(new DrawRef(drawSender, index));
                }

                // Ends the loop after one pass for 'mine' and for any other visibility type.
                if (!visibleType.equals("all") && !visibleType.equals("others")) {
                    break;
                }

            }
        } else {
            // A screen-share clear empties drawItems on both canvases and sets toIndex to -1, so
            // nothing can be redone past it.
            toIndex = -1;
            clearItems();
        }
        if (this.getLayoutParams() != null && this.getWidth() != 0 && this.getHeight() != 0) {
            invalidate();
        }

    }

    /**
     * Empties the flat list here and on the mirror; the histories are untouched.
     */
    public void clearItems() {
        drawItems.clear();
        if (drawUserHistories != null) {
            drawUserHistories.clearItems();
        }
    }

    /**
     * Packs the export into a Bundle. drawdata holds the visible items and removedata the removed
     * ones in reverse order, so [r1, r2, r3] goes out as [r3, r2, r1]. currentstep is the number
     * of visible items, and resolution is the bitmap size.
     */
    public Bundle getDrawDataBundle(boolean fullDrawData) {
        Bundle data = new Bundle();
        JSONArray DrawData = new JSONArray();
        JSONArray RemoveData = new JSONArray();
        collectDrawJson(fullDrawData, DrawData, RemoveData);
        JSONArray arr = new JSONArray();
        // A failing entry is printed and skipped; the others keep their reversed order.
        for (int i = RemoveData.length() - 1; i >= 0; i--) {
            try {
                arr.put(RemoveData.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (debugEnabled) {
            AppLog.debug("Canvas #1 @getDrawDataAsJsonFormat drawData = " + DrawData.toString() +
                    " RemoveData = " + RemoveData.toString() + " isMirror ? " + (drawUserHistories == null), !useChildSize);
        }

        data.putString("drawdata", DrawData.toString());
        data.putString("removedata", arr.toString());
        data.putString("currentstep", String.valueOf(DrawData.length()));
        data.putString("resolution", this.bitmapWidth + "," + this.bitmapHeight);

        return data;
    }

    /**
     * Applies a playback position to every item in drawItems. An item with a display time set (not
     * -1) that is not after a non-zero index becomes ignored: displayTime 4 at index 6 hides it.
     * At index 0, or for displayTime -2, a 3-second hide is scheduled instead, once per item.
     * Items with -1 are never touched.
     */
    public void applyToIndex(int index) {
        boolean changed = false;
        for (Object entry : drawItems) {
            DrawItem item = (DrawItem) entry;
            if (DrawItem.getDisplayTimeRaw(item) != -1 && DrawItem.getDisplayTimeRaw(item) <= index && index != 0) {
                changed = true;
                item.setIgnored(item, true);
                continue;
            }

            //hide it 3 seconds later
            if (!item.isHidden(item) && (DrawItem.getDisplayTimeRaw(item) == -2 ||
                    (DrawItem.getDisplayTimeRaw(item) != -1 && index == 0))) {
                item.hideAfterDelay();
            }
        }

        if (changed) {
            invalidate();
        }
    }

    /**
     * syncMirror uses it to copy the window; in screen-share mode invalidate recomputes it anyway.
     */
    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }

    /**
     * The mirror receives the same bitmap object. A null bitmap returns before any repaint; a
     * non-null one sets the bitmap size only when none is set yet.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        if (drawUserHistories != null) {
            drawUserHistories.setBackgroundBitmap(bitmap);
        }
        this.bitmap = bitmap;
        if (null == this.bitmap) {
            return;
        }


        if (bitmapWidth == 0 || bitmapHeight == 0) {
            setBitmapSize(this.bitmap.getWidth(), this.bitmap.getHeight());
        }


        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // The mirror gets the same background color.
        super.setBackgroundColor(color);

        if (drawUserHistories != null) {
            drawUserHistories.setBackgroundColor(color);
        }
    }

    /**
     * Only the shared paint changes; the item routines and the live preview set their own colors
     * before drawing.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * No range check; drawLive bounds the loop by the list size.
     */
    public void setToIndex(int toIndex) {
        this.toIndex = toIndex;
    }

    /**
     * Attaches or, with null, detaches the mirror; forwarding stops at once when null.
     */
    public void setMirrorCanavs(CanvasView canavs) {
        if (debugEnabled)
            AppLog.debug("Canvas @setMirrorCanavs  _mirrorCanavs == null ? " + (canavs == null), !useChildSize);
        this.drawUserHistories = canavs;
    }

    public void setOnAttachListener(OnAttachListener attachListener) {
        this.attachListener = attachListener;
    }

    /**
     * The stored flag is only set here, and a repaint follows when it turns true.
     */
    public void setScreenOrientationState(boolean screenOrientation) {
        this.screenOrientation = screenOrientation;
        if (screenOrientation)
            invalidate();
    }

    /**
     * Switches between the flat list and the histories without moving any existing data across.
     */
    public void setScreenshareAnnotation(boolean screenshareAnoo) {
        this.screenShare = screenshareAnoo;
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * The tool changes the live preview in onDraw, and moveTo checks it to skip path moves for
     * oval tools.
     */
    public void setToolType(PhotoEditorMainMenu.ToolType toolType) {

        if (drawUserHistories != null) {
            drawUserHistories.setToolType(toolType);
        }
        this.toolType = toolType;
    }

    public void setUseChildSize(boolean useChildSize) {
        this.useChildSize = useChildSize;
    }

    /**
     * Local user id, used here and on the mirror for pruning, for clear undo and redo, and by the
     * histories' canUndo, canRedo and isVisibleTo.
     */
    public void setUserIdStarted(String userIdStarted) {
        if (drawUserHistories != null) {
            drawUserHistories.setUserIdStarted(userIdStarted);
        }
        this.userId = userIdStarted;
    }

    public void setWindowsOverlay(boolean windowsOverlay) {
        this.windowsOverlay = windowsOverlay;
    }

    /**
     * Layout-inflation constructor; it starts in history mode.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, false);
    }

    /**
     * Code constructor that picks the storage mode from the start.
     */
    public CanvasView(Context context, boolean screenShare) {
        super(context);
        init(context, screenShare);
    }

    /**
     * Styled inflation constructor; it starts in history mode.
     */
    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, false);
    }

    /**
     * Painting order is background bitmap (history mode only), debug diagonals, stored items, then
     * the live preview. The preview is drawn in view coordinates with no scaling, and its arrow
     * head uses scale 1.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing before layout would give zero or infinite scale factors in the item routines, so
        // an unsized view draws nothing.
        if (this.getWidth() == 0 || this.getHeight() == 0) return;
        if (!screenShare) {
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                // The whole bitmap is stretched to the canvas, so a bitmap with a different aspect
                // ratio is distorted to fit.
                canvas.drawBitmap(this.bitmap, new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight()),
                        new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        }

        // Two blue lines from corner to corner mark the canvas extent while debugging.
        if (debugEnabled) {
            Path dummyDraw = new Path();

            dummyDraw.setLastPoint(0, 0);
            dummyDraw.lineTo(canvas.getWidth(), canvas.getHeight());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            canvas.drawPath(dummyDraw, paint);

            dummyDraw.reset();
            dummyDraw.setLastPoint(0, canvas.getHeight());
            dummyDraw.lineTo(canvas.getWidth(), 0);
            canvas.drawPath(dummyDraw, paint);

        }

        // Screen-share mode draws from the flat list, history mode from the DrawRefs.
        if (screenShare) {
            drawLive(canvas, this.getWidth(), this.getHeight());
        } else {
            drawHistories(canvas, this.getWidth(), this.getHeight());
        }

        // custom shape drawing
        if (PhotoEditorMainMenu.ToolType.isNOTUsingDrawPath(this.toolType)) {
            // Returning here also skips the path preview, which matches the oval tools, since they
            // never set currentPath.
            if (this.startPoint == null || this.endPoint == null) return;

            PointF sp, ep;
            // Same corner selection as for stored ovals, in unscaled view coordinates.
            sp = this.startPoint.x > this.endPoint.x ? this.endPoint : this.startPoint;
            ep = this.startPoint.y > this.endPoint.y ? this.endPoint : this.startPoint;

            float difX, difY;
            difX = Math.abs(this.startPoint.x - this.endPoint.x);
            difY = Math.abs(this.startPoint.y - this.endPoint.y);
            paint.setColor(this.color);
            if (this.toolType == PhotoEditorMainMenu.ToolType.OvalFill) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            RectF rectF = new RectF(sp.x, ep.y, sp.x + difX, ep.y + difY);
            canvas.drawOval(rectF, paint);

            if (this.toolType == PhotoEditorMainMenu.ToolType.OvalTranslucent) {
                paint.setColor(Color.argb(99, Color.red(this.color),
                        Color.green(this.color),
                        Color.blue(this.color)));
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawOval(rectF, paint);

            }
        } else if (currentPath != null) {

            paint.setColor(this.color);


            // Highlighter strokes are drawn with alpha 99 so the background shows through.
            if (this.toolType == PhotoEditorMainMenu.ToolType.HighlighterPen) {
                paint.setColor(Color.argb(99, Color.red(this.color), Color.green(this.color), Color.blue(this.color)));
            }
            if (this.toolType == PhotoEditorMainMenu.ToolType.RectangleFill) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setStrokeWidth(this.strokeWidth);
            canvas.drawPath(currentPath, paint);


            if (this.toolType == PhotoEditorMainMenu.ToolType.RectangleTranslucent) {
                paint.setColor(Color.argb(99, Color.red(this.color), Color.green(this.color), Color.blue(this.color)));
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(currentPath, paint);
            } else if (this.toolType == PhotoEditorMainMenu.ToolType.SolidArrow && this.startPoint != null) {
                // The head needs startPoint, which only extendPath sets; width is the preview
                // width, and scale and ratio are both 1.
                drawArrowHead(canvas, this.endPoint, this.startPoint, this.strokeWidth, 1, 1, 1);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay measures to the full display size; the bitmap size fields then hold that
        // display size in pixels.
        if (this.windowsOverlay) {
            WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            w.getDefaultDisplay().getRealSize(size);
            super.onMeasure(MeasureSpec.makeMeasureSpec(size.x, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(size.y, MeasureSpec.getMode(heightMeasureSpec)));
            bitmapWidth = size.x;
            bitmapHeight = size.y;
        } else if (this.useChildSize && this.getLayoutParams() != null) {
            // Measures straight from the layout params, without MeasureSpec resolution, so those
            // params must hold concrete sizes.
            this.setMeasuredDimension(this.getLayoutParams().width, this.getLayoutParams().height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener fires only for a non-zero size, so an attach before layout is not reported.
        if (w != 0 && h != 0) {
            if (this.attachListener != null) {
                this.attachListener.onAttached();
            }
        }
    }

    /**
     * Null for a user with no history; many callers create one on demand after this lookup.
     */
    public UserHistory userHistory(String userId) {
        return (UserHistory) this.userHistories.get(userId);
    }

    /**
     * Returns the shared paint's current width, which item drawing also changes.
     */
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    /**
     * Draws the visible history items straight into the background bitmap at its own size and
     * returns that same object, so each call paints over the pixels again. Canvas requires the
     * bitmap to be mutable, and bitmap must not be null.
     */
    public Bitmap getFinalBitmap() {
        drawHistories(new Canvas(bitmap), this.bitmapWidth, this.bitmapHeight);
        return bitmap;

    }

    /**
     * Post-increment: successive calls return 0, 1, 2 and so on until reset.
     */
    public int getDrawIndex() {
        return drawCounter++;
    }

    public void setmSessionId(String mSessionId) {
        sessionId = mSessionId;
    }

    public String getmSessionId() {
        return sessionId;
    }

    /**
     * Returns the first item matching index, sender and id, or null; TextUtils.equals treats two
     * null strings as equal.
     */
    private DrawItem findLiveItem(int drawIndex, String drawSender, String drawId) {
        for (Object obj : drawItems) {
            DrawItem item = (DrawItem) obj;
            if (DrawItem.getIndex(item) == drawIndex && TextUtils.equals(DrawItem.getSender(item), drawSender)
                    && TextUtils.equals(DrawItem.getId(item), drawId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Undo stack for one sender. items holds that sender's drawings plus Clear items placed by
     * others; cursor is the last applied index (-1 for none) and floor the first index after the
     * latest active clear, so drawHistories shows floor..cursor. The static helpers only forward
     * to instance methods. It reads the enclosing canvas's drawLiveItems and userId.
     */
    private class UserHistory {
        private List items;
        private String userId;
        private int cursor;
        private int floor;

        static int getFloor(UserHistory userHistory) {
            return userHistory.floor;
        }

        static List getItems(UserHistory userHistory) {
            return userHistory.items;
        }

        static int getCursor(UserHistory userHistory) {
            return userHistory.cursor;
        }

        static String getUserId(UserHistory userHistory) {
            return userHistory.userId;
        }

        /**
         * Returns the index the item got, which the caller stores in a DrawRef.
         */
        static int addItem(UserHistory userHistory, DrawItem item) {
            return userHistory.appendItem(item);
        }

        static boolean isUndoExhausted(UserHistory userHistory) {
            return userHistory.isAtStart();
        }

        static boolean isRedoExhausted(UserHistory userHistory) {
            return userHistory.isAtEnd();
        }

        static void redoUser(UserHistory userHistory) {
            userHistory.redoStep();
        }

        static void restoreUser(UserHistory userHistory) {
            userHistory.restoreClear();
        }

        static void undoUser(UserHistory userHistory) {
            userHistory.stepBack();
        }

        static void undoOthers(UserHistory userHistory) {
            userHistory.undoClear();
        }

        /**
         * A new history is empty: cursor -1 and floor 0, so both exhausted checks report true.
         */
        private UserHistory(String userId) {
            this.userId = userId;
            this.items = new ArrayList();
            this.floor = 0;
            this.cursor = -1;
        }

        /**
         * Drops the undone tail, appends, and returns the new index. From empty: truncateFuture
         * moves the cursor to 0, where no item is found yet, so the item lands at 0 with the
         * cursor on it. indexOf finds the first matching entry; DrawItem does not override equals,
         * so matching is by identity.
         */
        private int appendItem(DrawItem item) {
            truncateFuture();
            this.items.add(item);
            int tmp = this.items.indexOf(item);

            // An active clear moves the floor past itself, hiding everything before it in
            // drawHistories.
            if (DrawItem.getToolType(item) == PhotoEditorMainMenu.ToolType.Clear && !DrawItem.isIgnored(item)) {

                this.floor = tmp + 1;
            }
            return tmp;
        }

        /**
         * Sets floor one past the last active clear at or below the cursor, or 0 if none: a clear
         * at 2 with cursor 5 gives floor 3.
         */
        private void recalcFloor() {
            this.floor = 0;
            for (int i = this.cursor; i >= 0 && i < this.items.size() && this.items.size() > 0; i--) {
                DrawItem tmp = (DrawItem) this.items.get(i);

                if (DrawItem.getToolType(tmp) == PhotoEditorMainMenu.ToolType.Clear && !DrawItem.isIgnored(tmp)) {
                    this.floor = i + 1;
                    break;
                }

            }

        }

        /**
         * Moves the cursor back one step. An ignored all or others clear from another sender is
         * skipped with a second step, so undo does not stop on a step that shows nothing. The
         * floor is recomputed when the cursor falls below it, and undoing an eraser shows its
         * target again.
         */
        private void stepBack() {

            DrawItem cItem = currentItem();
            boolean isEraser = false;
            // Check if toolType eraser click
            if (cItem != null && DrawItem.getToolType(cItem) == PhotoEditorMainMenu.ToolType.Eraser) {
                isEraser = true;
            }

            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = -1;
            } else if (DrawItem.getToolType((DrawItem) this.items.get(this.cursor)) == PhotoEditorMainMenu.ToolType.Clear) {
                if (DrawItem.getType((DrawItem) this.items.get(this.cursor)).equals("all") || DrawItem.getType((DrawItem) this.items.get(this.cursor)).equals("others")) {
                    if (DrawItem.isIgnored((DrawItem) this.items.get(this.cursor))
                            && !DrawItem.getSender((DrawItem) this.items.get(this.cursor)).equals(this.userId)) {
                        if (this.cursor > 0)
                            this.cursor--;
                    }
                }

            }

            // Example: floor 4 after a clear at 3; undoing back to cursor 2 recomputes the floor
            // from earlier clears, often 0, so older drawings reappear.
            if (this.cursor < this.floor) {
                recalcFloor();
            }

            // show again the item that the eraser had hidden
            if (isEraser) {
                // An eraser's content holds the id of the item it hid; the lookup covers this
                // history only.
                DrawItem eraserDrawItem = findItemById(DrawItem.getContent(cItem));
                if (eraserDrawItem != null) {
                    DrawItem.setIgnored(eraserDrawItem, false);
                }

            }
        }

        /**
         * Disables the newest active all or others clear at or below the cursor. Clears already
         * ignored are passed over. After the change the floor is recomputed, and the cursor drops
         * one step when it pointed at that clear.
         */
        private void undoClear() {
            for (int i = this.cursor; i >= 0 && i < this.items.size() && this.items.size() > 0; i--) {
                DrawItem tmp = (DrawItem) this.items.get(i);

                if (DrawItem.getToolType(tmp) == PhotoEditorMainMenu.ToolType.Clear &&
                        (DrawItem.getType(tmp).equals("all") ||
                                DrawItem.getType(tmp).equals("others"))) {

                    if (DrawItem.isIgnored(tmp)) continue;
                    DrawItem.setIgnored(tmp, true);
                    recalcFloor();
                    if (i == this.cursor) {
                        this.cursor--;
                    }
                    break;
                }

            }
        }

        /**
         * Drops undone items above the cursor, but only this sender's own, each with its DrawRef
         * from the enclosing canvas's list; clears from others stay. Example: items [A0, A1, A2]
         * with cursor 0 lose A2 and A1, and the cursor then moves to 1 for the next append.
         */
        private void truncateFuture() {
            if (this.cursor < this.items.size() - 1) {
                for (int i = this.items.size() - 1; i > this.cursor && this.items.size() > 0; i--) {
                    if (DrawItem.getSender((DrawItem) this.items.get(i)).equals(this.userId)) {
                        this.items.remove(i);
                        // The inner loop breaks right after its remove, so the list is not
                        // iterated again after being changed.
                        for (Object obj : drawLiveItems) {
                            DrawRef drawRef = (DrawRef) obj;
                            if (DrawRef.getUserId(drawRef).equals(this.userId) && DrawRef.getIndex(drawRef) == i) {
                                drawLiveItems.remove(drawRef);
                                break;
                            }
                        }
                    }
                }
            }
            // Moves the cursor one past its old place and keeps going while it rests on another
            // sender's Clear, so a new item does not sit just after such a clear.
            do {
                this.cursor++;
            }
            while ((this.currentItem() != null) && !DrawItem.getSender(this.currentItem()).equals(this.userId) && (DrawItem.getToolType(this.currentItem()) == PhotoEditorMainMenu.ToolType.Clear));

        }

        /**
         * True only when every item is undone or the history is empty.
         */
        private boolean isAtStart() {

            return this.cursor == -1;
        }

        /**
         * Also true for an empty history, since -1 equals size - 1.
         */
        private boolean isAtEnd() {
            return this.cursor == this.items.size() - 1;
        }

        /**
         * Mirror of stepBack. The cursor moves forward and is clamped to the last index, and an
         * ignored all or others clear from another sender is skipped with one extra step. Landing
         * on a 'mine' clear, or on this sender's own 'all' clear, moves the floor past it. Redoing
         * an eraser hides its target again.
         */
        private void redoStep() {

            this.cursor++;
            if (this.cursor >= this.items.size()) {
                this.cursor = this.items.size() - 1;
            } else if (DrawItem.getToolType((DrawItem) this.items.get(this.cursor)) == PhotoEditorMainMenu.ToolType.Clear) {
                if (DrawItem.getType((DrawItem) this.items.get(this.cursor)).equals("all") || DrawItem.getType((DrawItem) this.items.get(this.cursor)).equals("others")) {
                    if (DrawItem.isIgnored((DrawItem) this.items.get(this.cursor))) {
                        if (!DrawItem.getSender((DrawItem) this.items.get(this.cursor)).equals(this.userId)) {
                            if (this.cursor < this.items.size() - 1)
                                this.cursor++;
                        }
                    }
                }

            }

            DrawItem cItem = currentItem();
            if (cItem != null && DrawItem.getToolType(cItem) == PhotoEditorMainMenu.ToolType.Clear && (DrawItem.getType(cItem).equals("mine") || (DrawItem.getType(cItem).equals("all") && this.userId.equals(DrawItem.getSender(cItem))))) {
                this.floor = this.cursor + 1;
            }

            // hide again the item that the eraser removes
            if (cItem != null && DrawItem.getToolType(cItem) == PhotoEditorMainMenu.ToolType.Eraser) {
                DrawItem eraserDrawItem = findItemById(DrawItem.getContent(cItem));
                if (eraserDrawItem != null) {
                    DrawItem.setIgnored(eraserDrawItem, true);
                }

            }

        }

        /**
         * Re-enables the lowest ignored all or others clear, which makes it the floor boundary,
         * and raises the cursor to it when the cursor was below. undoClear works down from the
         * cursor, so the two do not always pick the same clear.
         */
        private void restoreClear() {
            for (int i = 0; i < this.items.size(); i++) {
                DrawItem tmp = (DrawItem) this.items.get(i);

                if (DrawItem.getToolType(tmp) == PhotoEditorMainMenu.ToolType.Clear
                        && (DrawItem.getType(tmp).equals("all")
                        || DrawItem.getType(tmp).equals("others"))) {
                    if (!DrawItem.isIgnored(tmp)) {
                        continue;
                    }
                    DrawItem.setIgnored(tmp, false);

                    this.floor = i + 1;
                    if (this.cursor < i) this.cursor = i;
                    break;
                }
            }
        }

        /**
         * Removes other users' ignored clears, from the end back; the cursor moves down to keep
         * its place, and every matching reference above each removed index is shifted
         * down.
         */
        public void prune() {
            // Example: items [x, C, y] where C is another sender's ignored clear; removing it
            // turns a matching DrawRef index 2 into 1, and cursor 2 into 1. Only refs whose user
            // id equals this history's user are shifted.
            for (int i = this.items.size() - 1; i >= 0; i--) {
                if (!this.userId.equals(DrawItem.getSender((DrawItem) this.items.get(i))) &&
                        DrawItem.getToolType((DrawItem) this.items.get(i)) == PhotoEditorMainMenu.ToolType.Clear) {

                    if (!DrawItem.isIgnored((DrawItem) this.items.get(i))) continue;

                    for (Object drawItemLive : drawLiveItems) {

                        DrawRef drawRef = (DrawRef) drawItemLive;

                        if (DrawRef.getUserId(drawRef).equals(this.userId) && DrawRef.getIndex(drawRef) > i) {

                            DrawRef.setIndex(drawRef, DrawRef.getIndex(drawRef) - 1);
                        }
                    }

                    if (this.cursor >= i) {
                        this.cursor--;
                    }

                    this.items.remove(i);
                }
            }
        }

        /**
         * The history is checked as seen by its own user with visibility 'mine'.
         */
        public boolean hasMineDraws() {
            return isVisibleTo(this.userId, "mine");
        }

        /**
         * False for an empty history or one whose cursor is past the end. When the last item is
         * not a clear the history counts as visible, even with every item undone. When the last
         * item is a clear and the cursor is -1 or on a clear, it is hidden unless the clear came
         * from this history's own user and a different user is asking, or one of the listed mode
         * pairs applies.
         */
        public boolean isVisibleTo(String userId, String visibleType) {

            DrawItem last = lastItem();

            if ((this.items.size() > 0 && this.items.size() > this.cursor) && last != null) {

                if (DrawItem.getToolType(last) == PhotoEditorMainMenu.ToolType.Clear) {
                    String lastSender = DrawItem.getSender(last);
                    String lastType = DrawItem.getType(last);
                    String startedBy = CanvasView.this.userId;
                    boolean cursorOnClear = this.cursor < 0
                            || DrawItem.getToolType((DrawItem) this.items.get(this.cursor)) == PhotoEditorMainMenu.ToolType.Clear;

                    // Example: B's history ends in an 'all' clear by local user A with the cursor
                    // on it; asking as A for 'all' gives false. The same clear typed 'others'
                    // falls under the last exemption, and true is returned.
                    if (cursorOnClear
                            && (!lastSender.equals(this.userId) || userId.equals(this.userId))
                            && !(lastSender.equals(startedBy) && lastType.equals("others") && visibleType.equals("mine"))
                            && !(lastSender.equals(startedBy) && lastType.equals("mine") && visibleType.equals("others"))
                            && !(lastSender.equals(startedBy) && lastType.equals("mine") && visibleType.equals("all"))
                            && !(lastSender.equals(startedBy) && lastType.equals("others") && visibleType.equals("all"))) {
                        return false;
                    }
                }

                return true;
            }
            return false;
        }

        /**
         * Searches forward from cursor + 1 for an item drawn by this sender. The local user's
         * history may redo whenever it is not at the end; any other history needs such an item
         * ahead, so a tail made only of foreign clears cannot be redone.
         */
        public boolean canRedo() {
            int tmpIndex = this.cursor + 1;
            DrawItem item = itemAt(tmpIndex);
            boolean hasNext = false;
            while (tmpIndex < this.items.size()) {

                if (item != null && DrawItem.getSender(item).equals(this.userId)) {
                    hasNext = true;
                    break;
                }
                tmpIndex++;
                item = itemAt(tmpIndex);
            }
            return !isAtEnd() && (this.userId.equals(CanvasView.this.userId) || hasNext);
        }

        /**
         * Not at the start, and then either the local user's history or a current item that is not
         * an active all or others clear. A remote history therefore cannot undo past an active
         * full clear that sits at its cursor.
         */
        public boolean canUndo() {
            DrawItem last = currentItem();
            boolean undoRedoLogicia = !isAtStart() && (this.userId.equals(CanvasView.this.userId) || (last == null || (DrawItem.getToolType(last) != PhotoEditorMainMenu.ToolType.Clear || (!DrawItem.getType(last).equals("all") && !DrawItem.getType(last).equals("others")) || DrawItem.isIgnored(last))));

            return undoRedoLogicia;

        }

        /**
         * Null when nothing is applied or the cursor is out of range.
         */
        public DrawItem currentItem() {
            return (this.cursor != -1 && this.items.size() != 0 && this.cursor < this.items.size()) ? (DrawItem) this.items.get(this.cursor) : null;
        }

        /**
         * Returns the first item with the given id, or null.
         */
        public DrawItem findItemById(String itemId) {
            for (DrawItem item : (List<DrawItem>) this.items) {
                if (DrawItem.getId(item).equals(itemId)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Null for any index outside 0..size - 1, which lets canRedo scan past the end safely.
         */
        public DrawItem itemAt(int at) {
            return ((at < 0) || (at >= this.items.size())) ? null : (DrawItem) this.items.get(at);
        }

        /**
         * The newest entry whatever the cursor, or null when empty.
         */
        public DrawItem lastItem() {

            if (this.items.size() == 0) {
                return null;
            }
            return (DrawItem) this.items.get(this.items.size() - 1);
        }
    }

    /**
     * One annotation. content holds the point string, the text, 'tick' or 'cross', or an eraser's
     * target id. type is "draw>line", "draw>text", "draw>ellipse", a marker name, or a clear's
     * visibility mode. viewWidth and viewHeight are the view size at creation (0 before layout),
     * and videoWidth and videoHeight the source resolution. ignored hides the item from drawing
     * and sends it to the removed export, hidden marks a scheduled hide, and displayTime -1 means
     * no display time.
     */
    private class DrawItem {

        private int index;
        private String content;
        private String type;
        private PhotoEditorMainMenu.ToolType toolType;
        private String sender;
        private String text;
        private int viewWidth;
        private int viewHeight;
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int color;
        private float size;
        private PointF startPoint;
        private PointF endPoint;
        private Path path;
        private String id;
        private boolean ignored = false;
        private boolean hidden = false;
        private int displayTime = -1;

        /**
         * Multi-line summary used only in debug logs.
         */
        public String describe() {
            return " index = " + index + " drawBy = " + sender + "\n drawIdFromSender = " + id + "\n" +
                    " toolType = " + toolType.name() + "\n videoWith = " + videoWidth + "\n videoHeight = " + videoHeight +
                    "\n viewSizeWidth = " + viewWidth + "\n viewSizeHeight = " + viewHeight +
                    "\n size = " + size + "\n isIgnore ? " + ignored;
        }

        /**
         * Marks the item hidden at once so later calls do not schedule it again. After 3000 ms the
         * posted task ignores the item and repaints the canvas that created it, which repaints the
         * mirror too. The handler is bound to the main looper, so the task runs on the UI thread
         * even when called from another thread.
         */
        public void hideAfterDelay() {
            this.hidden = true;
            final DrawItem currentItem = this;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setIgnored(currentItem, true);
                    invalidate();
                }
            }, 3000L);
        }

        public DrawItem(int index, PointF startPoint, PointF endPoint, Path path, String content, int color, float size,
                        int viewWidth, int viewHeight, PhotoEditorMainMenu.ToolType toolType, String sender, String id,
                        int videoWidth, int videoHeight) {
            // Line item that already has a built path and points; drawLive and drawHistories then
            // skip the lazy build and the size reduction.
            this.index = index;
            this.path = path;
            this.content = content;
            this.color = color;
            this.size = size;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.type = "draw>line";
            this.toolType = toolType;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.sender = sender;
            this.id = id;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;

        }

        public DrawItem(int index, String content, int color, float size, int viewWidth, int viewHeight,
                        PhotoEditorMainMenu.ToolType toolType, String sender, String id, int videoWidth, int videoHeight) {

            // Raw line item holding only its point string; its path, points and reduced size are
            // set on first draw.
            this.index = index;
            this.content = content;
            this.color = color;
            this.size = size;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.type = "draw>line";
            this.toolType = toolType;
            this.sender = sender;
            this.id = id;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;

        }

        public DrawItem(int index, String content, int color, float size, String text,
                        int viewWidth, int viewHeight,
                        PhotoEditorMainMenu.ToolType toolType,
                        String sender, String id, int videoWidth, int videoHeight) {

            // Text item: text holds the 'x,y' position and size the text size.
            this.index = index;
            this.content = content;
            this.color = color;
            this.size = size;
            this.text = text;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.type = "draw>text";
            this.toolType = toolType;
            this.sender = sender;
            this.id = id;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;

        }

        // item described by its two points (markers and ellipses)
        public DrawItem(int index,
                        String type,
                        PointF startPoint,
                        PointF endPoint,
                        int color,
                        float size, int viewWidth, int viewHeight,
                        PhotoEditorMainMenu.ToolType toolType,
                        String sender,
                        String id, int videoWidth, int videoHeight) {

            // Item described by two points, used for markers and ellipses; it has no path or point
            // string.
            this.index = index;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.color = color;
            this.size = size;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.type = type;
            this.toolType = toolType;
            this.sender = sender;
            this.id = id;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;

        }

        // clear action
        public DrawItem(int index,
                        String sender,
                        String type,
                        String id) {
            // A clear carries no color, points or sizes; its visibility mode is kept in type,
            // which undo, redo, visibility checks and export read as 'all', 'others' or 'mine'.
            this.index = index;
            this.type = type;
            this.toolType = PhotoEditorMainMenu.ToolType.Clear;
            this.sender = sender;
            this.id = id;
        }

        static void setVideoWidth(DrawItem drawItem, int videoWidth) {
            drawItem.videoWidth = videoWidth;
        }

        static void setViewHeight(DrawItem drawItem, int viewHeight) {
            drawItem.viewHeight = viewHeight;
        }

        static void setViewWidth(DrawItem drawItem, int viewWidth) {
            drawItem.viewWidth = viewWidth;
        }

        static Path getPath(DrawItem drawItem) {
            return drawItem.path;
        }

        static int getColor(DrawItem drawItem) {
            return drawItem.color;
        }

        static int getDisplayTimeRaw(DrawItem drawItem) {
            return drawItem.displayTime;
        }

        static String getSender(DrawItem drawItem) {
            return drawItem.sender;
        }

        static String getContent(DrawItem drawItem) {
            return drawItem.content;
        }

        static String getId(DrawItem drawItem) {
            return drawItem.id;
        }

        static String getType(DrawItem drawItem) {
            return drawItem.type;
        }

        static int getIndex(DrawItem drawItem) {
            return drawItem.index;
        }

        static boolean isIgnored(DrawItem drawItem) {
            return drawItem.ignored;
        }

        static boolean isHidden(DrawItem drawItem) {
            return drawItem.hidden;
        }

        static PointF getStartPoint(DrawItem drawItem) {
            return drawItem.startPoint;
        }

        static PointF getEndPoint(DrawItem drawItem) {
            return drawItem.endPoint;
        }

        static String getText(DrawItem drawItem) {
            return drawItem.text;
        }

        static float getSize(DrawItem drawItem) {
            return drawItem.size;
        }

        static PhotoEditorMainMenu.ToolType getToolType(DrawItem drawItem) {
            return drawItem.toolType;
        }

        static int getVideoHeight(DrawItem drawItem) {
            return drawItem.videoHeight;
        }

        static int getVideoWidth(DrawItem drawItem) {
            return drawItem.videoWidth;
        }

        static int getViewHeight(DrawItem drawItem) {
            return drawItem.viewHeight;
        }

        static int getViewWidth(DrawItem drawItem) {
            return drawItem.viewWidth;
        }

        static void setPath(DrawItem drawItem, Path path) {
            drawItem.path = path;
        }

        static void setDisplayTime(DrawItem drawItem, int displayTime) {
            drawItem.displayTime = displayTime;
        }

        static void setIgnored(DrawItem drawItem, boolean ignored) {
            drawItem.ignored = ignored;
        }

        static void setStartPoint(DrawItem drawItem, PointF startPoint) {
            drawItem.startPoint = startPoint;
        }

        static void setEndPoint(DrawItem drawItem, PointF endPoint) {
            drawItem.endPoint = endPoint;
        }

        static void setSize(DrawItem drawItem, float size) {
            drawItem.size = size;
        }

        static void setVideoHeight(DrawItem drawItem, int videoHeight) {
            drawItem.videoHeight = videoHeight;
        }
    }

    /**
     * Pointer to an item: sender id plus position in that sender's history. The same object sits
     * in this canvas's list and the mirror's, and prune shifts its index.
     */
    private class DrawRef {
        private String userId;
        private int index;

        static int getIndex(DrawRef drawRef) {
            return drawRef.index;
        }

        static String getUserId(DrawRef drawRef) {
            return drawRef.userId;
        }

        static void setIndex(DrawRef drawRef, int index) {
            drawRef.index = index;
        }

        private DrawRef(String userId, int index) {
            this.userId = userId;
            this.index = index;
        }

    }

    /**
     * Callback fired from onSizeChanged whenever the view gets a non-zero size.
     */
    public interface OnAttachListener {
        void onAttached();
    }

    /**
     * Draws the item's content one line per '\n' at the position in its text field, scaled by
     * beishuW and beishuH; the text size is the item size times beishuW, so size 20 at 0.5 gives
     * 10. The first baseline is moved down by the text size, so the stored y marks the top of the
     * text, and each later line moves down by descent - ascent. A position that fails to parse is
     * printed and leaves the coordinates not yet set at 0.
     */
    public void drawText(Canvas canvas, DrawItem item, float beishuW, float beishuH) {
        String mStr = DrawItem.getContent(item);
        String mPoint = DrawItem.getText(item);
        float size = DrawItem.getSize(item);
        int color = DrawItem.getColor(item);

        Paint mPaint = new Paint();

        try {
            mPaint.setColor(color);
        } catch (Exception e) {
            mPaint.setColor(Color.BLACK);
        }

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        try {
            mPaint.setTextSize(size * beishuW);
        } catch (Exception e) {
            mPaint.setTextSize(12);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        mPaint.getTextBounds(mStr, 0, mStr.length(), bounds);
        float mPointX = 0, mPointY = 0;
        try {
            String pos[] = mPoint.split(",");
            mPointX = Float.parseFloat(pos[0]) * beishuW;
            mPointY = Float.parseFloat(pos[1]) * beishuH;
            mPointY += mPaint.getTextSize();
        } catch (Exception e) {
            e.printStackTrace();
        }


        String[] lines = mStr.split("\n");
        for (String s : lines) {
            canvas.drawText(s, mPointX, mPointY, mPaint);
            mPointY += (mPaint.descent() - mPaint.ascent());
        }

    }

}
