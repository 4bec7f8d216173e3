/*
 * Routes each remote camera-control and annotation callback from the data channel control manager
 * to the owning ScreenAV screen, mostly through ScreenAV's static accessors. Most handlers first
 * check shared screen state, such as paused video, active guidance or ARCore readiness, and return
 * early when a check fails. ARCore drawing commands arrive as comma- and '>'-separated strings;
 * they are scaled from the sender's resolution to the local scene view, turned to match the
 * current orientation, and passed to the AR draw manager or the tool-event path. Camera setters
 * return an int status, with -1 when the current video source rejects the request. Confirmation
 * dialogs are made non-cancelable and get listener objects that hold this instance.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.Color;
import android.graphics.Path;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.ar.sceneform.utilities.ExtensionsKt;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.TransferQueue;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;

import java.util.ArrayList;

import javax.vecmath.Vector2f;

import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.utils.StringUtil;
import org.webrtc.EglRenderer;

import app.conference.CallObservable;
import editor.PhotoEditorInfo;
import debug.DebugLog;
import app.util.AppFlags;

/**
 * Holds the target screen plus two pieces of listener state: a Path reused for shape commands and
 * the countdown started for HD photo confirmation.
 */
class ScreenAvMcuListener implements DataChannelControlManager.CameraControlListener {
    /**
     * Every handler reads or changes state through this screen, so the listener must not outlive
     * it.
     */
    final ScreenAV screen;
    /**
     * Created on the first ellipse or rectangle command and reset before each later one, so one
     * Path object serves every shape.
     */
    private Path drawPath;
    /**
     * Assigned only when an HD photo request needs user confirmation; it stays null until then.
     */
    private CountDownTimer captureTimer;

    ScreenAvMcuListener(ScreenAV screen) {
        this.screen = screen;
    }

    /**
     * Static accessor for the private timer; it returns null until sendCaptureCommand has started
     * a countdown.
     */
    static CountDownTimer getCaptureTimer(ScreenAvMcuListener listener) {
        return listener.captureTimer;
    }

    /**
     * Branches on the task type. A failed "freeze" upload is recorded in the session info with its
     * URL and size. A failed "share_frame" upload asks the user whether to retry, passing the task
     * to RetryUploadListener. Any other type, when mirroring is on, closes the progress dialog and
     * clears the editor bitmap and whiteboard.
     */
    @Override
    public void onUploadFailed(TransferQueue.TransferTask transferTask) {
        if (transferTask.getType().equals("freeze")) {
            ScreenAV.updateSessionInfo(screen, "freeze", transferTask.getUrl(), transferTask.getFileSize());
        } else if (transferTask.getType().equals("share_frame")) {
            screen.openDialog(R.string.confirm, R.string.str_upload_failed_and_retry,
                    R.string.string_yes_dialog, new RetryUploadListener(this, transferTask),
                    R.string.string_no_dialog, null);
            // Marks the screen dialog non-cancelable, so the yes and no buttons are the only way
            // out.
            screen.mScreenDialog.setCancelable(false);
        } else {
            if (ScreenAV.isMirrorEnabled(screen)) {
                if (screen.mProgressDialog != null) {
                    screen.mProgressDialog.dismiss();
                    // Clearing the field after dismissing keeps later null checks from dismissing
                    // the same dialog again.
                    screen.mProgressDialog = null;
                }
                ScreenAV.getPhotoEditorView(screen).setmBitmap(null);
                ScreenAV.setWhiteboardActive(screen, false);
            }
        }
    }

    /**
     * Sync messages are accepted and ignored here.
     */
    @Override
    public void onSyncMessage(String host, String key) {

    }

    /**
     * Guards run in order. Paused video shows a toast and drops the request, and an already
     * started photo editor drops it silently. Otherwise the frame info is stored, and then the
     * freeze is either confirmed by the user or shown at once.
     */
    @Override
    public void onFreezeSend(String frameId, final String url, final String tag, final String sender,
                             final String callback, PhotoEditorView.TypeDisplay typeDisplay) {
        if (ScreenAV.isVideoPaused(screen)) {
            screen.showToastWithGravity(screen.getString(R.string.string_need_advancedversion), Toast.LENGTH_LONG, true);
            return;
        }

        if (ScreenAV.getRemoteGuidanceInfo(screen).isPhotoEditorStarted()) return;

        // Stored before the conflict check, so the confirm listener and the direct path both see
        // the same frame, sender, callback and tag.
        ScreenAV.getRemoteGuidanceInfo(screen).setPhotoEditorInfo(new PhotoEditorInfo(frameId, sender, callback, tag));

        // Only a Freeze display requested by another user, while the editor is already open,
        // triggers the prompt; the local user's own freeze skips it.
        if (screen.isPhotoEditorShown() && typeDisplay == PhotoEditorView.TypeDisplay.Freeze && !sender.equals(ScreenAV.getLocalUserId(screen))) {
            screen.openDialog(R.string.confirm, screen.getString(R.string.warning_another_feature_started, ScreenAV.getRemoteContact(screen).getDisplayName(), "Freeze"), R.string.string_yes_dialog, new FreezeConfirmListener(this, frameId, url, tag, sender, callback, typeDisplay), R.string.string_no_dialog, new FreezeCancelListener(this));
            screen.mScreenDialog.setCancelable(false);
            return;
        }

        ScreenAV.showCallMessageFor(screen, frameId, url, tag, sender, callback, typeDisplay);
        // Runs the conference controller's pending commands once this freeze has been shown.
        screen.conferenceController.processPendingCommands();
    }

    /**
     * Dispatches on the action. "start", "stop" and "report_state" manage ARCore guidance state,
     * and every other action is treated as a drawing command. Toasts appear only for "start", so
     * other commands arriving while paused or outside guidance are dropped without notice.
     */
    @Override
    public void onArCoreCommand(final JsonMessage jsonCmd) {
        String cmd = jsonCmd.getAction();

        if (ScreenAV.isVideoPaused(screen)) {
            if (cmd.equals("start"))
                screen.showToastWithGravity(screen.getString(R.string.string_need_advancedversion),
                        Toast.LENGTH_LONG, true);
            return;
        }
        if (!ScreenAV.isGuidanceActive(screen)) {
            if (cmd.equals("start")) {
                screen.showToastWithGravity(screen.getString(R.string.warning_remote_not_started),
                        Toast.LENGTH_LONG, true);
            }
            return;
        }
        if (cmd.equals("start")) {
            // The will-start flag is set even when video is not active; in that case the config is
            // applied later, when a "report_state" with state "1" arrives.
            ScreenAV.getRemoteGuidanceInfo(screen).setArWillStartSoon(true);
            if (ScreenAV.isVideoActive(screen)) {
                ScreenAV.applyRemoteConfig(screen, jsonCmd);
            }
        } else if (cmd.equals("stop")) {
            ScreenAV.getRemoteGuidanceInfo(screen).setArWillStartSoon(false);
            ScreenAV.resetARFor(screen);
        } else if (cmd.equals("report_state")) {
            // State reports matter only while video is not active. "1" applies the remote config,
            // "0" clears the pending flag and shows a toast, and any other value is ignored.
            if (!ScreenAV.isVideoActive(screen)) {
                if ("1".equals(jsonCmd.getState())) {
                    ScreenAV.applyRemoteConfig(screen, jsonCmd);
                } else if ("0".equals(jsonCmd.getState())) {
                    ScreenAV.getRemoteGuidanceInfo(screen).setArWillStartSoon(false);
                    screen.showToast("ARCore can not start on victim side!", Toast.LENGTH_SHORT);
                }
            }
        } else {
            // These three exception types cover unparsable numbers, too few comma-separated parts
            // and absent fields. A malformed command is logged and dropped instead of ending the
            // callback with an exception.
            try {
                handleDrawCommand(jsonCmd, cmd);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand IGNORE " + cmd + ", because wrong data input ? " + e);
            }
        }
    }

    /**
     * Draws only when ARCore has started, video is active and the AR session is ready. The scene
     * view size is the target space, and the center uses integer halves, so a 1081-pixel width
     * gives a center x of 540.
     */
    private void handleDrawCommand(JsonMessage jsonCmd, String cmd) {
            if (!ScreenAV.getRemoteGuidanceInfo(screen).isARCoreStarted() || !ScreenAV.isVideoActive(screen) || !ScreenAV.getSipSession(screen).isArSessionReady())
                return;
            int viewWidth = ScreenAV.getSceneBinding(screen).sceneView.getWidth();
            int viewHeight = ScreenAV.getSceneBinding(screen).sceneView.getHeight();

            final Vector2f center = new Vector2f(viewWidth / 2, viewHeight / 2);
            // When the frame is not rotating and the orientation is 90 or 270, width and height
            // are swapped. For example, a 1080x1920 view at 90 degrees becomes 1920x1080 with
            // center (960,540).
            if (!ScreenAV.isFrameRotating(screen) && ScreenAV.getCurrentOrientation(screen) % 180 != 0) {
                viewWidth = ScreenAV.getSceneBinding(screen).sceneView.getHeight();
                viewHeight = ScreenAV.getSceneBinding(screen).sceneView.getWidth();
                center.setX(viewWidth / 2);
                center.setY(viewHeight / 2);
            }

            // The possibly swapped extent, passed to the landscape transforms as the bounds to
            // flip within.
            final Vector2f coordinate = new Vector2f(viewWidth, viewHeight);
            if ("tick".equals(cmd)) {
                // get the "color", "resolution", "position" arguments
                String position = jsonCmd.getPosition();
                String resolutionValue = jsonCmd.getResolution();
                String sColor = jsonCmd.getColor();

                // Red is used when the color is missing or fails to parse. The '#' is prefixed
                // here, so senders send bare hex digits such as "00FF00".
                int color = Color.RED;
                if (!TextUtils.isEmpty(sColor)) {
                    try {
                        color = Color.parseColor("#" + sColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Resolution is read as integers first and, if that fails, as floats, so
                // "1280,720" and "1280.0,720.0" both work. Example: a 1280x720 sender on a
                // 1920x1080 view gives scaleX about 0.667, so x=640 maps to 960.
                String[] sResolution = resolutionValue.split(",");
                String[] sPos = position.split(",");
                float resolutionX = 0f;
                float resolutionY = 0f;
                try {
                    resolutionX = Integer.valueOf(sResolution[0]);
                    resolutionY = Integer.valueOf(sResolution[1]);
                } catch (NumberFormatException e) {
                    resolutionX = Float.parseFloat(sResolution[0]);
                    resolutionY = Float.parseFloat(sResolution[1]);
                }
                float x = Float.valueOf(sPos[0]);
                float y = Float.valueOf(sPos[1]);
                float scaleX = (resolutionX / viewWidth);
                float scaleY = (resolutionY / viewHeight);
                x = Math.round(x / scaleX);
                y = Math.round(y / scaleY);

                Vector2f vector2f = new Vector2f(x, y);
                // Orientation 270 uses reverseLandscape, 90 uses landscape, and 180 rotates around
                // the center; 0 and any other value leave the point as it is.
                if (ScreenAV.getCurrentOrientation(screen) == 270) {
                    vector2f.reverseLandscape(coordinate);
                } else if (ScreenAV.getCurrentOrientation(screen) == 90) {
                    vector2f.landscape(coordinate);
                } else if (ScreenAV.getCurrentOrientation(screen) == 180) {
                    vector2f.rotateAround(center, ScreenAV.getCurrentOrientation(screen));
                }

                DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand position = " + position + " resolutionValue = " + resolutionValue + " viewWidth = " + viewWidth + " viewHeight = " + viewHeight + " scaleX = " + scaleX + "\n vector2f = " + vector2f
                        + " center = " + center
                        + " coordinate = " + coordinate
                        + " x = " + x + " y = " + y + " latestOrientation = " + ScreenAV.getCurrentOrientation(screen));
                // Builds a single ACTION_UP event at the mapped point, with the event time 100 ms
                // after the down time, and applies it with the SolidArrow tool for the sender.
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, vector2f.x, vector2f.y, 0);
                ScreenAV.applyToolEvent(screen, motionEvent, PhotoEditorMainMenu.ToolType.SolidArrow, jsonCmd.getSender(), "", color);
            } else if ("draw>line".equals(cmd)) {
                String resolutionValue = jsonCmd.getResolution();
                String value = jsonCmd.getValue();
                String sColor = jsonCmd.getColor();

                int color = Color.RED;
                if (!TextUtils.isEmpty(sColor)) {
                    try {
                        color = Color.parseColor("#" + sColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // An empty point list ends the command before any parsing, even though the color
                // was already read.
                if (TextUtils.isEmpty(value)) return;

                String[] sResolution = resolutionValue.split(",");
                // Unlike the tick path, the resolution here must be integers; "1280.0" throws
                // NumberFormatException, which onArCoreCommand logs.
                int resolutionX = Integer.valueOf(sResolution[0]);
                int resolutionY = Integer.valueOf(sResolution[1]);
                float scaleX = (float) resolutionX / viewWidth;
                float scaleY = (float) resolutionY / viewHeight;

                DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand resolutionValue = " + resolutionValue + " viewWidth = " + viewWidth + " viewHeight = " + viewHeight + " scaleX = " + scaleX + " scaleY = " + scaleY + "\n center = " + center + " latestOrientation = " + ScreenAV.getCurrentOrientation(screen) + "\n");

                float x, y;
                ArrayList<Vector2f> vector2fs = new ArrayList<>();

                // The value holds points separated by '>', each written "x,y". With more than two
                // points, each one is scaled, turned and used as given.
                String[] vValues = value.split(">");
                if (vValues.length > 2) {
                    for (int i = 0; i < vValues.length; i++) {
                        String[] sXY = vValues[i].split(",");
                        x = Float.valueOf(sXY[0]);
                        y = Float.valueOf(sXY[1]);
                        x = Math.round(x / scaleX);
                        y = Math.round(y / scaleY);
                        Vector2f v = new Vector2f(x, y);
                        if (ScreenAV.getCurrentOrientation(screen) == 270) {
                            v.reverseLandscape(coordinate);
                        } else if (ScreenAV.getCurrentOrientation(screen) == 90) {
                            v.landscape(coordinate);
                        } else if (ScreenAV.getCurrentOrientation(screen) == 180) {
                            v.rotateAround(center, ScreenAV.getCurrentOrientation(screen));
                        }
                        vector2fs.add(v);
                    }
                } else if (vValues.length == 2) {
                    for (int i = 0; i < vValues.length; i++) {
                        String[] sXY = vValues[i].split(",");
                        x = Float.valueOf(sXY[0]);
                        y = Float.valueOf(sXY[1]);
                        x = Math.round(x / scaleX);
                        y = Math.round(y / scaleY);
                        Vector2f v = new Vector2f(x, y);
                        if (ScreenAV.getCurrentOrientation(screen) == 270) {
                            v.reverseLandscape(coordinate);
                        } else if (ScreenAV.getCurrentOrientation(screen) == 90) {
                            v.landscape(coordinate);
                        } else if (ScreenAV.getCurrentOrientation(screen) == 180) {
                            v.rotateAround(center, ScreenAV.getCurrentOrientation(screen));
                        }
                        vector2fs.add(v);
                    }

                    // insert interpolated points towards the end point until they are close to it
                    boolean continueCalculate = true;
                    int i = 0;
                    while (continueCalculate) {
                        Vector2f v1 = new Vector2f(vector2fs.get(i));
                        Vector2f v2 = new Vector2f(vector2fs.get(vector2fs.size() - 1));
                        Vector2f v3 = new Vector2f();
                        v3.interpolate(v1, v2, 0.08f);
                        i++;
                        vector2fs.add(i, v3);

                        Vector2f t = new Vector2f();
                        t.sub(v3, v2);
                        Vector2f d = new Vector2f();
                        d.sub(v1, v2);
                        // The second test ends the loop when a step gets no closer; for example,
                        // identical start and end points stop after one insertion.
                        if (t.length() < 10 || !(t.length() < d.length())) {
                            continueCalculate = false;
                        }
                    }
                } else {
                    DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand IGNORE DRAW LINE, because wrong data input ? " + value);
                    return;
                }
                ScreenAV.getArDrawManager(screen).drawLine(jsonCmd.getSender(), color, vector2fs);
            } else if ("draw>ellipse".equals(cmd) || "draw>rectangle".equals(cmd)) {
                // The sender's position and size describe a rectangle in the sender's coordinates;
                // the shape is built from them, then sampled into points.
                if (drawPath == null) drawPath = new Path();
                String resolutionValue = jsonCmd.getResolution();
                String sColor = jsonCmd.getColor();
                String position = jsonCmd.getPosition();

                String size = jsonCmd.getSize();

                int color = Color.RED;
                if (!TextUtils.isEmpty(sColor)) {
                    try {
                        color = Color.parseColor("#" + sColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String[] sResolution = resolutionValue.split(",");
                int resolutionX = Integer.valueOf(sResolution[0]);
                int resolutionY = Integer.valueOf(sResolution[1]);
                float scaleX = (float) resolutionX / viewWidth;
                float scaleY = (float) resolutionY / viewHeight;

                String[] sPosXY = position.split(",");
                String[] sSize = size.split(",");
                float posX = Float.parseFloat(sPosXY[0]);
                float posY = Float.parseFloat(sPosXY[1]);
                float width = Float.parseFloat(sSize[0]);
                float height = Float.parseFloat(sSize[1]);

                // Resetting drops the previous command's shape, so only the current ellipse or
                // rectangle is sampled.
                drawPath.reset();
                if ("draw>ellipse".equals(cmd)) {
                    drawPath.addOval(posX, posY, posX + width, posY + height, Path.Direction.CCW);
                } else if ("draw>rectangle".equals(cmd)) {
                    drawPath.addRect(posX, posY, posX + width, posY + height, Path.Direction.CCW);
                }
                ArrayList<Vector2f> vector2fs = new ArrayList<>();
                // Unlike the point commands, scaling and orientation for shapes are done by
                // getPoints, which gets the same scale, orientation, extent and center values.
                vector2fs = ExtensionsKt.getPoints(drawPath, scaleX, scaleY, ScreenAV.getCurrentOrientation(screen), coordinate, center);
                DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand position = "
                        + position + " size = " + size
                        + " resolutionValue = " + resolutionValue + " viewWidth = " + viewWidth + " viewHeight = " + viewHeight + " scaleX = " + scaleX);
                ScreenAV.getArDrawManager(screen).drawShape(jsonCmd.getSender(), color, true, vector2fs);
            } else if ("draw>text".equals(cmd)) {
                String position = jsonCmd.getPosition();
                String resolutionValue = jsonCmd.getResolution();
                String sColor = jsonCmd.getColor();
                String value = jsonCmd.getValue();

                int color = Color.RED;
                if (!TextUtils.isEmpty(sColor)) {
                    try {
                        color = Color.parseColor("#" + sColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Text commands need a non-empty value, which is URL-decoded into the text to
                // show.
                if (TextUtils.isEmpty(value)) return;

                String text = StringUtil.urlDecode(value);
                String[] sResolution = resolutionValue.split(",");
                String[] sPos = position.split(",");
                int resolutionX = Integer.valueOf(sResolution[0]);
                int resolutionY = Integer.valueOf(sResolution[1]);
                float x = Float.valueOf(sPos[0]);
                float y = Float.valueOf(sPos[1]);
                float scaleX = (float) resolutionX / viewWidth;
                float scaleY = (float) resolutionY / viewHeight;
                x = Math.round(x / scaleX);
                y = Math.round(y / scaleY);

                Vector2f vector2f = new Vector2f(x, y);
                if (ScreenAV.getCurrentOrientation(screen) == 270) {
                    vector2f.reverseLandscape(coordinate);
                } else if (ScreenAV.getCurrentOrientation(screen) == 90) {
                    vector2f.landscape(coordinate);
                } else if (ScreenAV.getCurrentOrientation(screen) == 180) {
                    vector2f.rotateAround(center, ScreenAV.getCurrentOrientation(screen));
                }

                DebugLog.log(null, "onReceivedARCoreDrawCommand position = " + position + " resolutionValue = " + resolutionValue + " viewWidth = " + viewWidth + " viewHeight = " + viewHeight + " scaleX = " + scaleX + "\n vector2f = " + vector2f + " x = " + x + " y = " + y);
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, vector2f.x, vector2f.y, 0);
                // The mapped point becomes a single ACTION_UP event for the InsertText tool, with
                // the decoded text and the parsed color.
                ScreenAV.applyToolEvent(screen, motionEvent, PhotoEditorMainMenu.ToolType.InsertText, jsonCmd.getSender(), text, color);
            } else if ("link".equals(cmd)) {
                String position = jsonCmd.getPosition();
                String resolutionValue = jsonCmd.getResolution();
                String value = jsonCmd.getValue();

                if (TextUtils.isEmpty(value)) return;
                String text = StringUtil.urlDecode(value);

                String[] sResolution = resolutionValue.split(",");
                String[] sPos = position.split(",");
                int resolutionX = Integer.valueOf(sResolution[0]);
                int resolutionY = Integer.valueOf(sResolution[1]);
                float x = Float.valueOf(sPos[0]);
                float y = Float.valueOf(sPos[1]);
                float scaleX = (float) resolutionX / viewWidth;
                float scaleY = (float) resolutionY / viewHeight;
                x = Math.round(x / scaleX);
                y = Math.round(y / scaleY);

                Vector2f vector2f = new Vector2f(x, y);
                if (ScreenAV.getCurrentOrientation(screen) == 270) {
                    vector2f.reverseLandscape(coordinate);
                } else if (ScreenAV.getCurrentOrientation(screen) == 90) {
                    vector2f.landscape(coordinate);
                } else if (ScreenAV.getCurrentOrientation(screen) == 180) {
                    vector2f.rotateAround(center, ScreenAV.getCurrentOrientation(screen));
                }

                DebugLog.log(null, "onReceivedARCoreDrawCommand position = " + position + " resolutionValue = " + resolutionValue + " viewWidth = " + viewWidth + " viewHeight = " + viewHeight + " scaleX = " + scaleX + "\n vector2f = " + vector2f + " x = " + x + " y = " + y);
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, vector2f.x, vector2f.y, 0);
                ScreenAV.applyToolEvent(screen, motionEvent, PhotoEditorMainMenu.ToolType.Link, jsonCmd.getSender(), text, Integer.MIN_VALUE);
            } else if ("undo".equals(cmd)) {
                ScreenAV.getArDrawManager(screen).undo(jsonCmd.getSender());
            } else if ("redo".equals(cmd)) {
                ScreenAV.getArDrawManager(screen).redo(jsonCmd.getSender());
            } else if ("clear".equals(cmd)) {
                ScreenAV.getArDrawManager(screen).clear(jsonCmd.getSender(), jsonCmd.getType());
            }
    }

    /**
     * Shows a short toast naming the downloaded file.
     */
    @Override
    public void showFile(TransferQueue.FileResult fileResult) {
        screen.showToastWithGravity(screen.getString(R.string.downloaded_file_x, fileResult.getFile().getName()), Toast.LENGTH_SHORT, true);
    }

    /**
     * Draw commands are forwarded only while video is not paused; otherwise they are dropped.
     */
    @Override
    public void onDrawCommand(JsonMessage jsonCmd) {
        if (!ScreenAV.isVideoPaused(screen)) {
            ScreenAV.forwardMcuEvent(screen, jsonCmd);
        }
    }

    /**
     * Asks for the current location; the reply is handled by LocationReplyCallback, which holds
     * the original command.
     */
    @Override
    public void onRemoteCommand(final JsonMessage jsonCmd) {
        LocationReplyCallback callback = new LocationReplyCallback(this, jsonCmd);
        screen.getCurrentLocation(callback, null);
    }

    /**
     * Posts the finish work to the host activity's UI thread, whatever thread calls this.
     */
    @Override
    public void onFreezeFinished(String frameCallback) {
        ScreenAV.getHostActivity(screen).runOnUiThread(new UiMessageRunnable(this, frameCallback));
    }

    /**
     * A successful switch hides the overlay views; a refused switch shows a short toast instead.
     */
    @Override
    public void onSwitchCamera() {
        if (ScreenAV.getSipSession(screen).switchCamera()) {
            ScreenAV.hideOverlayViews(screen);
        } else {
            screen.showToastForCode(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
        }
    }

    /**
     * Updates the AR state display only when ARCore can start and has started; any state other
     * than "ready" counts as not ready.
     */
    @Override
    public void onArCoreState(JsonMessage jsonMessage) {
        if (ScreenAV.canStartArCore(screen) && ScreenAV.getRemoteGuidanceInfo(screen).isARCoreStarted()) {
            ScreenAV.getArRenderer(screen).setTvARState("ready".equals(jsonMessage.getState()));
        }
    }

    /**
     * Voice file uploads send a frame update. All other uploads go through handleCallEvent, and
     * tagged ones also send a location update stamped in epoch seconds, using the fallback
     * location when none is known.
     */
    @Override
    public void onUploadDone(TransferQueue.TransferTask transferTask) {
        if (transferTask.getType().equals("voice_file")) {
            ScreenAV.sendFrameUpdate(screen, transferTask.getUrl(), transferTask.getRemotePath());
        } else {
            ScreenAV.handleCallEvent(screen, transferTask.getUrl(), transferTask.getRemotePath(), transferTask
                    .getCallback());

            if (!TextUtils.isEmpty(transferTask.getTag())) {
                screen.conferenceController.sendLocationUpdate(transferTask.getRemotePath(), transferTask.getTag(),
                        System.currentTimeMillis() / 1000, ScreenAV.getLocationInfo(screen) != null ? ScreenAV.getLocationInfo
                                (screen) : ScreenAV.getUploadFallbackLocation(screen));
            }
        }
    }

    /**
     * Gallery mode is not handled and always returns -1.
     */
    @Override
    public int setGalleryMode(boolean enable) {
        return -1;
    }

    /**
     * An external source on a remote device is rejected with -1. Otherwise the result of
     * computeFlags is returned, and a 0 result also refreshes the layout when the video container
     * is hidden.
     */
    @Override
    public int setFocusMode(boolean auto) {
        if (ScreenAV.getAudioController(screen).isExternalSource() && ScreenAV.getAudioController(screen).isRemoteDevice()) {
            return -1;
        }
        int result = ScreenAV.computeFlags(screen, true, auto);
        if (result == 0) {
            if (ScreenAV.getVideoContainer(screen).getVisibility() != View.VISIBLE) {
                ScreenAV.refreshLayoutState(screen);
            }
        }
        return result;
    }

    /**
     * Maps the request to an exposure type and value. "auto" in any case gives type 0 with value
     * 0, ("20", true) gives type 1 with 20, and ("20", false) gives type 2 with 20. A non-numeric
     * time other than "auto" throws NumberFormatException from this method.
     */
    @Override
    public int setExposure(String time, boolean auto) {
        int type;
        if ("auto".equalsIgnoreCase(time)) {
            type = 0;
        } else {
            if (auto) {
                type = 1;
            } else {
                type = 2;
            }
        }

        int newExposure;
        if (type == 0) {
            newExposure = 0;
        } else {
            newExposure = Integer.parseInt(time);
        }

        int result = 0;

        // An external IP camera and a local external camera each get their own controller, and the
        // built-in camera goes through the SIP session. An external remote device makes no call
        // and keeps a result of 0.
        if (ScreenAV.getAudioController(screen).isExternalSource()) {
            if (ScreenAV.getAudioController(screen).isIpCamera()) {
                result = screen.ipCameraController.setExposure(newExposure, type);
            } else if (!ScreenAV.getAudioController(screen).isRemoteDevice()) {
                result = ScreenAV.getUsbCameraHelper(screen).setExposure(newExposure, type);
            }
        } else {
            result = ScreenAV.getSipSession(screen).setExposure(newExposure, type);
        }

        // The cached camera info for the guidance stream records the lock state and the new value,
        // so the exposure menus below match the request.
        CameraBundle cameraBundle = ScreenAV.getCameraInfoMap(screen).get(ScreenAV.getRemoteGuidanceInfo(screen).getmStreamId());
        if (cameraBundle != null) {
            cameraBundle.autoExposureLockValue = !"auto".equals(time);
            cameraBundle.exposureCurrent = newExposure;
        }
        if (cameraBundle != null) {
            // The in-call layout updates the guidance menu; otherwise, only active video updates
            // the PTZ menu.
            if (ScreenAV.isInCallLayout(screen)) {
                screen.remoteGuidanceMenu.setExposureAuto(!cameraBundle.autoExposureLockValue);
            } else if (ScreenAV.isVideoActive(screen)) {
                ScreenAV.getPtzMenu(screen).setExposureAuto(!cameraBundle.autoExposureLockValue);
            }
        }
        return result;
    }

    @Override
    public int setFlashlight(boolean isOn) {
        // An external source on a remote device is rejected; otherwise computeViewMode's result is
        // returned.
        if (ScreenAV.getAudioController(screen).isExternalSource() && ScreenAV.getAudioController(screen).isRemoteDevice()) {
            return -1;
        }
        return ScreenAV.computeViewMode(screen, true, isOn);
    }

    /**
     * Antibanding is not handled and always returns -1.
     */
    @Override
    public int setAntibanding(String type) {
        return -1;
    }

    /**
     * Checks focus-area support for the active source; an external remote device passes this
     * check. osdBounds holds x1, y1, x2, y2 in overlay pixels, and bounds holds the overlay width
     * and height.
     */
    @Override
    public int setFocusArea(int[] osdBounds, int[] bounds) {
        if (ScreenAV.getAudioController(screen).isExternalSource()) {
            if (ScreenAV.getAudioController(screen).isIpCamera()) {
                if (!screen.ipCameraController.isFocusAreaSupported()) {
                    return -1;
                }
            } else if (!ScreenAV.getAudioController(screen).isRemoteDevice() && !ScreenAV.getUsbCameraHelper(screen).isFocusAreaSupported()) {
                return -1;
            }
        } else if (!ScreenAV.getSipSession(screen).isFocusAreaSupported()) {
            return -1;
        }

        int x1 = osdBounds[0];
        int y1 = osdBounds[1];
        int x2 = osdBounds[2];
        int y2 = osdBounds[3];

        int deltaX = (x1 + x2) / 2;
        int deltaY = (y1 + y2) / 2;

        int osdWidth = bounds[0];
        int osdHeight = bounds[1];

        // The rectangle's center must lie within (0, width] and (0, height] of a non-zero overlay;
        // otherwise the result is -1.
        if (osdWidth != 0 && osdHeight != 0 && deltaX > 0 && deltaX <= osdWidth && deltaY > 0 && deltaY <= osdHeight) {
            EglRenderer.SizeVideoDisplay sizeVideoDisplay = ScreenAV.getArRenderer(screen).getVideoSizeDisplay();
            int mRotation = ScreenAV.getArRenderer(screen).getRotationValueChanged();

            int videoWidth = 0;
            int videoHeight = 0;

            if (sizeVideoDisplay != null) {
                videoWidth = sizeVideoDisplay.getRotatedmWidth(mRotation);
                videoHeight = sizeVideoDisplay.getRotatedmHeight(mRotation);
            }
            // The rotated renderer size is used when known; a missing or zero size falls back to
            // the SIP session's video resolution.
            if (videoWidth == 0 || videoHeight == 0) {
                int[] resolutions = ScreenAV.getSipSession(screen).getVideoResolution();
                videoWidth = resolutions[0];
                videoHeight = resolutions[1];
            }
            float scaleX = (float) osdWidth / (float) videoWidth;
            float scaleY = (float) osdHeight / (float) videoHeight;
            // Overlay-to-video scaling. For example, center (200,300) on a 1080x1920 overlay with
            // 720x1280 video has a scale of 1.5, so it maps to (133,200).
            deltaX = Math.round(deltaX / scaleX);
            deltaY = Math.round(deltaY / scaleY);
            final int finalX = deltaX;
            final int finalY = deltaY;
            final int finalVideoWidth = videoWidth;
            final int finalVideoHeight = videoHeight;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The focus request runs later on the main looper, so the 0 returned here means
            // accepted, not done.
            mainHandler.post(new PhotoRequestRunnable(this, finalX, finalY, finalVideoWidth, finalVideoHeight));
            return 0;
        }

        return -1;
    }

    /**
     * A null message is ignored. The cache key is the message's stream id; without one, the
     * caller's report maps to the guidance stream id when ARCore can start, and anything else is
     * keyed by sender. A later report for the same key replaces the earlier one before the UI
     * refresh is posted.
     */
    @Override
    public void reportCapability(String ip, JsonMessage jsonMessage) {
        if (jsonMessage == null) return;
        CameraBundle cameraBundle = ScreenAV.parseCameraCapability(jsonMessage);
        String key = jsonMessage.getStreamId();
        if (TextUtils.isEmpty(key)) {
            if (ScreenAV.canStartArCore(screen) && ScreenAV.getCallerName(screen).equals(jsonMessage.getSender())) {
                key = ScreenAV.getRemoteGuidanceInfo(screen).getmStreamId();
            } else {
                key = jsonMessage.getSender();
            }
        }
        ScreenAV.getCameraInfoMap(screen).put(key, cameraBundle);
        DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "SAV @onReceivedCameraInfo " + jsonMessage.getSender() + " " + cameraBundle.toString());
        screen.runOnUiThread(new CameraInfoRunnable(this));
    }

    @Override
    public int setPanTilt(int pan, String value, String state) {
        // Logs the raw pan, value and state, then returns resolveAudioDevice's result for them.
        Log.d("externalcamera", "onReceivedControlPanTilt:" + pan + "," + value + "," + state);
        return ScreenAV.resolveAudioDevice(screen, pan, value, state, true);
    }

    /**
     * The screen's own ARCore and guidance state picks one action, while the two flags passed in
     * are not read: a warning, a status display, or stopping guidance. When neither ARCore nor
     * guidance applies, only the refreshes below run.
     */
    @Override
    public void setGuidanceState(boolean arStart, boolean callStart) {
        if (ScreenAV.canStartArCore(screen) && !ScreenAV.isGuidanceActive(screen)) {
            ScreenAV.showWarning(screen, ScreenAV.getRemoteGuidanceInfo(screen).getmStreamId());
        } else if (ScreenAV.canStartArCore(screen) && ScreenAV.isGuidanceActive(screen)) {
            ScreenAV.showStatus(screen, ScreenAV.getRemoteGuidanceInfo(screen).getmStreamId());
        } else if (!ScreenAV.canStartArCore(screen) && ScreenAV.isGuidanceActive(screen)) {
            ScreenAV.stopRemoteGuidance(screen);
        }
        ScreenAV.accessCheckVisibilityStartControlButton(screen);
        ScreenAV.accessCheckRemoteGuidanceMenu(screen);

        ScreenAV.refreshAudioState(screen);
        screen.conferenceController.processPendingCommands();
    }

    @Override
    public int setZoom(int mode, int value) {
        // Zoom mode and value go to computeSizeRatio, whose result is returned.
        return ScreenAV.computeSizeRatio(screen, true, mode, value);
    }

    /**
     * Only external IP cameras and remote devices accept a preset position; the built-in camera
     * gets -1. For remote devices, the false argument sets the position, where goToCameraPosition
     * passes true.
     */
    @Override
    public int setCameraPosition(int position, String displayType) {
        if (ScreenAV.getAudioController(screen).isExternalSource()) {
            if (ScreenAV.getAudioController(screen).isIpCamera()) {
                screen.ipCameraController.setPosition(position, displayType);
                return 0;
            }
            if (ScreenAV.getAudioController(screen).isRemoteDevice()) {
                ScreenAV.updateAudioOutputState(screen, false, position);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Same routing as setCameraPosition, but the IP camera moves to the preset and remote devices
     * get true.
     */
    @Override
    public int goToCameraPosition(int position) {
        if (ScreenAV.getAudioController(screen).isExternalSource()) {
            if (ScreenAV.getAudioController(screen).isIpCamera()) {
                screen.ipCameraController.gotoPosition(position);
                return 0;
            }
            if (ScreenAV.getAudioController(screen).isRemoteDevice()) {
                ScreenAV.updateAudioOutputState(screen, true, position);
                return 0;
            }
        }
        return -1;
    }

    /**
     * While paused, nothing changes. Otherwise the frame info is cleared first; a non-liveboard
     * editor that is still shown is left open, and other cases close the freeze and run pending
     * commands.
     */
    @Override
    public void clearFreeze(String freezeId) {
        if (ScreenAV.isVideoPaused(screen)) return;
        ScreenAV.getRemoteGuidanceInfo(screen).setPhotoEditorInfo(null);

        if (screen.isPhotoEditorShown() && !ScreenAV.getPhotoEditorView(screen).isLiveboard()) {
            return;
        }

        ScreenAV.closeFreeze(screen, freezeId);

        screen.conferenceController.processPendingCommands();
    }

    /**
     * Four control commands are handled and return at once, and any other command is treated as an
     * HD photo request. An external remote device clears the request. Otherwise a preference
     * decides between capturing at once and a confirmation dialog with a 7-second countdown.
     */
    @Override
    public void sendCaptureCommand(JsonMessage jsonMessage) {
        String command = jsonMessage.getCommand();
        DebugLog.log(ScreenAV.getSipSession(screen).getLogger(), "SAV @onReceivedRequestHDPhoto " + command);
        if ("cancel_capture_photo".equals(command)) {
            CallObservable.getInstance().cancelCapture();
            return;
        } else if ("countdown_capture_photo".equals(command)) {
            try {
                // The countdown value must parse as an integer; a bad value is printed and
                // ignored.
                CallObservable.getInstance().notifyCountdownCapture(Integer.parseInt(jsonMessage.getValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if ("capture_photo_ready".equals(command)) {
            ScreenAV.refreshGuidanceLayout(screen);
            return;
        } else if ("capture_photo_finished".equals(command)) {
            if (screen.mScreenDialog != null && screen.mScreenDialog.isShowing()) {
                screen.mScreenDialog.dismiss();
            }
            return;
        }

        if (ScreenAV.getAudioController(screen).isExternalSource() && ScreenAV.getAudioController(screen).isRemoteDevice()) {
            screen.conferenceController.clearCapturePhoto();
            return;
        }

        // The label starts as the item code and becomes sender@stream when a remote stream id
        // exists.
        ScreenAV.setRemoteLabel(screen, jsonMessage.getItemCode());

        if (!TextUtils.isEmpty(ScreenAV.getRemoteStreamId(screen))) {
            ScreenAV.setRemoteLabel(screen, jsonMessage.getSender() + "@" + ScreenAV.getRemoteStreamId(screen));
        }

        boolean isLabelVisible = !TextUtils.isEmpty(ScreenAV.getRemoteStreamId(screen));

        // Capture goes ahead without a prompt when the confirm preference, defaulting to
        // AppFlags.isDisabled, is false.
        boolean captureHDPhotoWithoutConfirmation = !screen.getEngine().getPreferences().getBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", AppFlags.isDisabled);

        if (captureHDPhotoWithoutConfirmation) {
            screen.conferenceController.sendConfirmation(jsonMessage);
            screen.startHqPhotoCapturer(ScreenAV.getRemoteContact(screen).getUserId(), screen.ACTION_CODE_HQ_PHOTO, false);
            if (isLabelVisible) {
                ScreenAV.hideRenderers(screen);
            } else {
                ScreenAV.updateVideoButtonFor(screen);
            }
        } else {
            screen.openDialog(R.string.confirm, ScreenAV.getHostActivity(screen).getString(R.string.notice_request_capture_hd_photo, ScreenAV.getRemoteContact(screen).getDisplayName()), R.string.string_yes_dialog, new HdConfirmListener(this, jsonMessage, isLabelVisible), R.string.string_no_dialog, new HdCancelListener(this));
            // Counts down 7000 ms in 1000 ms ticks; storing it lets getCaptureTimer reach it.
            captureTimer = new HdCountdownTimer(this, 7000, 1000).start();
            screen.mScreenDialog.setCancelable(false);
        }
    }

    /**
     * Uses the same paused and guidance guards as onArCoreCommand. "start" marks AR started before
     * the editor conflict check, so that state is already set while the dialog is open. "stop"
     * always clears the AR state but stops the annotation view only when it is shown. Other
     * actions are forwarded only while AR is started, and the annotation view is refreshed when it
     * is visible.
     */
    @Override
    public void onArAnnotationCommand(JsonMessage jsonCmd) {
        String cmd = jsonCmd.getAction();

        if (ScreenAV.isVideoPaused(screen)) {
            if (cmd.equals("start")) {
                screen.showToastWithGravity(screen.getString(R.string.string_need_advancedversion),
                        Toast.LENGTH_LONG, true);
            }
            return;
        }
        if (!ScreenAV.isGuidanceActive(screen)) {
            if (cmd.equals("start")) {
                screen.showToastWithGravity(screen.getString(R.string.warning_remote_not_started),
                        Toast.LENGTH_LONG, true);
            }
            return;
        }
        if (cmd.equals("start")) {
            ScreenAV.getRemoteGuidanceInfo(screen).startAR();
            if (screen.isPhotoEditorShown() && !ScreenAV.getPhotoEditorView(screen).isLiveboard()) {
                screen.openDialog(R.string.confirm, screen.getString(R.string.warning_another_feature_started, ScreenAV.getRemoteContact(screen).getDisplayName(), "AR annotation"), R.string.string_yes_dialog, new ArConfirmListener(this), R.string.string_no_dialog, new ArCancelListener(this));
                screen.mScreenDialog.setCancelable(false);
                return;
            }
            ScreenAV.startArAnnotation(screen, true);
            screen.conferenceController.processPendingCommands();
        } else if (cmd.equals("stop")) {
            ScreenAV.getRemoteGuidanceInfo(screen).stopAR();
            ScreenAV.getArRenderer(screen).setVisilityARState(false);
            if (!screen.isArAnnotationShown()) {
                return;
            }
            ScreenAV.stopArAnnotation(screen);
            screen.conferenceController.processPendingCommands();
        } else if (ScreenAV.getRemoteGuidanceInfo(screen).isARStarted()) {
            ScreenAV.forwardMcuEvent(screen, jsonCmd);
            if (screen.isArAnnotationShown()) {
                ScreenAV.refreshArAnnotation(screen);
            }
        }
    }
}
