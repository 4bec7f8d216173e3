/*
 * Receives remote-control commands from the data channel through the CameraControlListener
 * callbacks and applies them to the group-call screen it wraps. The commands cover camera settings
 * such as exposure, focus, zoom, flash and PTZ position, freeze and photo-editor frames, HQ photo
 * capture requests, file transfers, and AR or ARCore annotations. Nearly all state lives in the
 * ScreenGroupCall and is reached through its static accessors; this class keeps only a reusable
 * shape path and the countdown timer of the capture confirmation dialog. View work is handed to
 * the UI thread as small Runnable inner classes, and dialog buttons are wired to inner listener
 * classes that share the same fields. The int-returning setters answer -1 when the command cannot
 * be applied to the current camera.
 */
package com.pelnerio.norlevan.screen;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.sceneform.utilities.ExtensionsKt;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.MeetingLayoutHandler;
import com.pelnerio.norlevan.mcu.TransferQueue;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector2f;

import app.conference.CallObservable;
import debug.DebugLog;
import editor.PhotoEditorInfo;
import app.util.AppFlags;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.StringUtil;
import org.webrtc.EglRenderer;

class RemoteCommandHandler implements DataChannelControlManager.CameraControlListener{
    /**
     * The screen every callback acts on; all inner tasks and listeners reach it through this
     * field, so it must be set before any callback arrives.
     */
    final ScreenGroupCall screen;
    /**
     * Created lazily by the first ellipse or rectangle command and reset before each use, so one
     * Path object serves every shape drawn.
     */
    private Path drawPath;
    /**
     * Countdown of the HQ capture confirmation dialog. It is set in sendCaptureCommand, cancelled
     * by the dialog's yes and no buttons, and cleared by the timer's own onFinish.
     */
    private CountDownTimer captureTimer;

    RemoteCommandHandler(ScreenGroupCall screen){
        this.screen =screen;
    }

    /**
     * Static accessor for the running confirmation timer; returns null when no dialog countdown
     * has been started or after one has finished on its own.
     */
    static CountDownTimer getCaptureTimer(RemoteCommandHandler handler) {
        return handler.captureTimer;
    }

    /**
     * Stores the camera capabilities a participant reported, then syncs exposure on the UI thread.
     * A null message means the client did not answer query_camera_capability, so the camera
     * features are switched off instead. The bundle is keyed by the message's stream id. When that
     * is empty, the key is the local display name for a message from the meeting id while remote
     * guidance runs, and the sender otherwise. A later report for the same key replaces the
     * earlier bundle.
     */
    @Override
    public void reportCapability(String streamId, JsonMessage jsonMessage) {
        if (jsonMessage != null) {
            CameraBundle charParamContent = ScreenAV.parseCameraCapability(jsonMessage);
            String streamSender = jsonMessage.getStreamId();
            if (TextUtils.isEmpty(streamSender)) {
                if (ScreenGroupCall.checkRemoteGuidanceActive(screen) && ScreenGroupCall.getMeetingId(screen).equals(jsonMessage.getSender())) {
                    streamSender = ScreenGroupCall.getDisplayName(screen);
                } else {
                    streamSender = jsonMessage.getSender();
                }
            }
            // ExposureSyncTask looks the bundle up by this same key, so the put must happen before
            // the task is queued.
            ScreenGroupCall.getCameraBundles(screen).put(streamSender, charParamContent);
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedCameraInfo "+ jsonMessage.getSender() + ", " + jsonMessage.getTarget()+ " \n " + charParamContent.toString());
            screen.runOnUiThread(new RemoteCommandHandler.ExposureSyncTask(streamSender));
        } else {
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedCameraInfo > client do not support command query_camera_capability... " + streamId);
            screen.runOnUiThread(new RemoteCommandHandler.NoCameraFeaturesTask(streamId));
        }
    }

    @Override
    public void onReceivedMessage(String sender, String message) {
    }

    /**
     * Handles an incoming freeze frame and does nothing while the photo editor is already started.
     * The frame info is recorded first. A frame of type Freeze from another user, arriving while
     * this screen is in photo-editor state, asks for confirmation: yes shows the frame, no ends
     * the meeting through EndCallClickListener. Any other frame is shown at once.
     */
    @Override
    public void onFreezeSend(String localPath, String url, String fileName, String userUUID, String getDropBoxFileUrl, PhotoEditorView.TypeDisplay displayFreeze) {
        if (ScreenGroupCall.getGuidanceInfo(screen).isPhotoEditorStarted()) {
            return;
        }
        ScreenGroupCall.getGuidanceInfo(screen).setPhotoEditorInfo(new PhotoEditorInfo(localPath, userUUID, getDropBoxFileUrl, fileName));
        if (screen.isPhotoEditorState() && displayFreeze == PhotoEditorView.TypeDisplay.Freeze && !userUUID.equals(ScreenGroupCall.getLocalStreamId(screen))) {
            screen.openDialog(R.string.confirm, screen.getString(R.string.warning_another_feature_started, ScreenGroupCall.findContact(screen, userUUID).getDisplayName(), "Freeze"), R.string.string_yes_dialog, new RemoteCommandHandler.PhotoEditDialogListener(localPath,  url,  fileName, userUUID, getDropBoxFileUrl, displayFreeze), R.string.string_no_dialog, new RemoteCommandHandler.EndCallClickListener());
            // The dialog cannot be dismissed by back or an outside touch, so the user must pick
            // one of the two buttons.
            screen.mScreenDialog.setCancelable(false);
        } else {
            ScreenGroupCall.showRemoteFrame(screen, localPath, url, fileName, userUUID, getDropBoxFileUrl, displayFreeze);
        }
    }

    /**
     * The frame upload needs a location fix, so the command is only parked in a callback;
     * FrameUploadLocationCallback does the upload once getCurrentLocation reports back.
     */
    @Override
    public void onRemoteCommand(JsonMessage jsonMessage) {
        RemoteCommandHandler.FrameUploadLocationCallback callbackLocation = new RemoteCommandHandler.FrameUploadLocationCallback(jsonMessage);
        screen.getCurrentLocation(callbackLocation, null);
    }

    /**
     * Draw events are passed unchanged to the screen's MCU event dispatcher; the AR drawing path
     * in onArAnnotationCommand uses the same dispatcher.
     */
    @Override
    public void onDrawCommand(JsonMessage jsonMessage) {
        ScreenGroupCall.dispatchMcuEvent(screen, jsonMessage);
    }

    /**
     * Runs on the activity's UI thread because closing the editor and switching the active speaker
     * touch views.
     */
    @Override
    public void onFreezeFinished(String streamId) {
        ScreenGroupCall.getActivity(screen).runOnUiThread(new RemoteCommandHandler.FreezeFinishedTask(streamId));
    }

    /**
     * Switching is gated by the SIP session's permission. When it is refused, the user only sees a
     * toast and the command is dropped.
     */
    @Override
    public void onSwitchCamera() {
        if (ScreenGroupCall.getSipSession(screen).isSwitchCameraAllowed()) {
            ScreenGroupCall.switchCamera(screen);
        } else {
            screen.showResourceToastWithGravity(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
        }
    }

    /**
     * Sets the AR readiness mark on the screen-share renderer. The call is ignored unless remote
     * guidance and ARCore are both running and a renderer exists. Only the state "ready" sets the
     * mark true; any other state, including null, sets it false.
     */
    @Override
    public void onArCoreState(JsonMessage jsonMessage) {
        if (!ScreenGroupCall.checkRemoteGuidanceActive(screen) || !ScreenGroupCall.getGuidanceInfo(screen).isARCoreStarted() )
            return;
        if (ScreenGroupCall.getScreenShareRenderer(screen) == null )
            return;
        ScreenGroupCall.getScreenShareRenderer(screen).setTvARState( "ready".equals(jsonMessage.getState()) );
    }

    /**
     * A remote external camera cannot be focused from here, so it gets -1. Otherwise the result of
     * setManualFocus is returned unchanged. When that result is 0, the video layout is refreshed,
     * but only while the control panel is not visible.
     */
    @Override
    public int setFocusMode(boolean lock) {
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                return -1;
            }
        }
        int focusMode = ScreenGroupCall.setManualFocus(screen, true, lock);
        if (focusMode == 0 && ScreenGroupCall.getControlPanel(screen).getVisibility() != View.VISIBLE) {
            ScreenGroupCall.refreshVideoLayout(screen);
        }
        return focusMode;
    }

    @Override
    public int setPanTilt(int streamSender, String percentPan, String percentTilt) {
        Log.d("externalcamera", "onReceivedControlPanTilt:"+streamSender +"," + percentPan+ ","+percentTilt);

        return ScreenGroupCall.controlPanTilt(screen, streamSender, percentPan, percentTilt, true);
    }

    /**
     * Chooses a layout task for a guidance state change; argument is only logged. Without remote
     * guidance, the layout changes in mediate mode. With guidance, isShowInfo false closes the
     * guidance dialog and moves straight to the RemoteGuidance state. isShowInfo true falls back
     * to the mediate change while AR annotation or the photo editor is active, and to a plain
     * refresh otherwise.
     */
    @Override
    public void setGuidanceState(boolean argument, boolean isShowInfo) {
        Log.e("myconference-monlayout", "onRemoteControl sync ? "+ argument + " isUpdateRemoteGuidance ? " + ScreenGroupCall.getGuidanceInfo(screen).isUpdateRemoteGuidance() + " isStartRemoteGuidance ? " + ScreenGroupCall.checkRemoteGuidanceActive(screen));
        if (!ScreenGroupCall.checkRemoteGuidanceActive(screen))
            ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
        else {
            if (!isShowInfo) {
                if (ScreenGroupCall.getGuidanceDialog(screen).isShowing()) {
                    ScreenGroupCall.getGuidanceDialog(screen).dismiss();
                }
                ScreenGroupCall.getLayoutHandler(screen).addStateTask(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate, ScreenGroupCall.MeetingState.RemoteGuidance);
            } else if (screen.isArAnnotating()||screen.isPhotoEditorState()){
                ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
            } else {
                ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.RefreshLayout);
            }
        }
    }

    /**
     * Applies an exposure command and mirrors it in the local camera bundle. exposureMode is
     * either "auto" in any case or a number; for a number, lockExposure picks mode 1 or 2. For
     * example, ("5", true) gives value 5 and mode 1, and ("auto", anything) gives value 0 and mode
     * 0. Any other non-numeric mode makes Integer.parseInt throw. The device call goes to the IP
     * camera controller, to the UVC helper for a local external camera, or to the SIP session for
     * the built-in camera. A remote external camera leaves the result at -1.
     */
    @Override
    public int setExposure(String exposureMode, boolean lockExposure) {
        int exposureValue = 0;
        int exposureCurrent;
        if ("auto".equalsIgnoreCase(exposureMode)) {
            // auto
            exposureCurrent = 0;
        } else if (lockExposure) {
            // lock
            exposureCurrent = 1;
        } else {
            // unlock
            exposureCurrent = 2;
        }
        if (exposureCurrent!=0) {
            exposureValue = Integer.parseInt(exposureMode);
        }
        int result = -1;
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isIpCamera()) {
                result = screen.ipCameraController.setExposure(exposureValue, exposureCurrent);
            } else if (!ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                result = ScreenGroupCall.getUvcCameraHelper(screen).setExposure(exposureValue, exposureCurrent);
            }
        } else {
            result = ScreenGroupCall.getSipSession(screen).setExposure(exposureValue, exposureCurrent);
        }
        // The bundle for the local display name is updated whatever the device call returned, so
        // the menus below show the requested state.
        CameraBundle cameraBundle = ScreenGroupCall.getCameraBundles(screen).get(ScreenGroupCall.getDisplayName(screen));
        if (cameraBundle != null) {
            cameraBundle.autoExposureLockValue = !"auto".equals(exposureMode);
            cameraBundle.exposureCurrent = exposureValue;
        }
        // Which exposure toggle is updated depends on the side: the guidance menu once remote
        // rendering is ready, otherwise the exposure controller on the expert side. With neither,
        // no menu is touched.
        if (cameraBundle != null && ScreenGroupCall.isRemoteRenderingReady(screen))
            ScreenGroupCall.getGuidanceMenu(screen).setExposureAuto(!cameraBundle.autoExposureLockValue);
        else if (cameraBundle != null && ScreenGroupCall.isExpertSide(screen)) {
            ScreenGroupCall.getExposureController(screen).setExposureAuto(!cameraBundle.autoExposureLockValue);
        }

        return result;
    }

    /**
     * Drops the recorded photo-editor frame. streamId becomes the active speaker unless the photo
     * editor is both in state and started, so an open editing session keeps its layout.
     */
    @Override
    public void clearFreeze(String streamId) {
        ScreenGroupCall.getGuidanceInfo(screen).setPhotoEditorInfo(null);
        if (!screen.isPhotoEditorState() || !ScreenGroupCall.getPhotoEditor(screen).isStarted())
            ScreenGroupCall.setActiveSpeaker(screen, streamId);
    }

    /**
     * Only external cameras have positions here. An IP camera gets setPosition with both
     * arguments, and a remote camera is handed to updateBottomPanel with false; both answer 0. A
     * built-in or local UVC camera answers -1.
     */
    @Override
    public int setCameraPosition(int streamId, String currentCameraId) {
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isIpCamera()) {
                screen.ipCameraController.setPosition(streamId, currentCameraId);
                return 0;
            }
            if (ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                ScreenGroupCall.updateBottomPanel(screen, false, streamId);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Only reports a finished download by file name; the file itself is not opened here.
     */
    @Override
    public void showFile(TransferQueue.FileResult fileResult) {
        screen.showToastMessage(screen.getString(R.string.downloaded_file_x, fileResult.getFile().getName()), Toast.LENGTH_SHORT, true);
    }

    /**
     * Focuses on the centre of a rectangle given in source-video pixels; the streamId array holds
     * left, top, right and bottom, and focusAreaValue holds the source width and height. Each
     * camera type is first checked for focus support: the IP controller's supportsFocus, the UVC
     * helper's b0, or the SIP session's isFocusSupported. An unsupported camera answers -1.
     * Otherwise the method returns 0 when a focus indicator is posted, and -1 when the source size
     * is zero or the centre lies outside it.
     */
    @Override
    public int setFocusArea(int[] streamId, int[] focusAreaValue) {
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isIpCamera()) {
               if (! screen.ipCameraController.supportsFocus()){
                   return -1;
               }
            } else if (!ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                if (!ScreenGroupCall.getUvcCameraHelper(screen).b0()){
                    return -1;
                }
            }
        } else if (!ScreenGroupCall.getSipSession(screen).isFocusSupported()){
            return -1;
        }
        int focusButtonVisibility = 0;

        int left = streamId[0];
        int top = streamId[1];
        int right = streamId[2];
        int bottom = streamId[3];

        // Integer division gives the centre: left 100, right 300, top 50 and bottom 150 give x 200
        // and y 100.
        int x = (left+right)/2;
        int y = (top + bottom)/2;

        int resolutionWidth = focusAreaValue[0];
        int resolutionHeight = focusAreaValue[1];

        DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedControlFocus left = "+ left + " top = "+ top + " right = "+ right + " bottom = "+ bottom+ " x = "+x + " y = " + y  + " resolutionWidth = "+resolutionWidth  + " resolutionHeight = "+resolutionHeight + " resolution = "+focusAreaValue.toString());

        // convert to src coordinate
        if (resolutionWidth != 0 && resolutionHeight != 0) {
            // The centre must be strictly positive and no larger than the source size, so a point
            // on the left or top edge (0) is rejected.
            if (x > 0 && x<= resolutionWidth && y > 0 && y <=resolutionHeight) {
                // map to surface view
                int viewWidth = 0;
                int viewHeight = 0;
                // The displayed size is read for the renderer's current rotation, so width and
                // height follow the orientation on screen.
                EglRenderer.SizeVideoDisplay realSizeDisplay = ScreenGroupCall.getScreenShareRenderer(screen).getVideoSizeDisplay();
                int rotation = ScreenGroupCall.getScreenShareRenderer(screen).getRotationValueChanged();
                if (realSizeDisplay != null) {
                    viewWidth = realSizeDisplay.getRotatedmWidth(rotation);
                    viewHeight = realSizeDisplay.getRotatedmHeight(rotation);
                }
                // When the renderer has no display size yet, the SIP session's video size is used
                // instead.
                if (viewWidth == 0 || viewHeight==0) {
                    int[] streamSizes =  ScreenGroupCall.getSipSession(screen).getVideoSize();
                    viewWidth = streamSizes[0];
                    viewHeight = streamSizes[1];
                }

                DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedControlFocus realSizeDisplay is null ? " + (realSizeDisplay==null)  + " viewWidth = "+viewWidth + " viewHeight = " + viewHeight + " rotation = "+rotation);
                //convert to view scale...
                float coeffWidth = resolutionWidth / (float) viewWidth;
                // The coefficients map source pixels to view pixels. A 1280x720 source on a
                // 1920x1080 view gives 0.667 on both axes, so the centre 200,100 becomes 300,150
                // after rounding.
                float coeffHeight = resolutionHeight / (float) viewHeight;
                // convert to tablet size
                x = Math.round(x / coeffWidth);
                y = Math.round(y / coeffHeight);
                // Posting to the main looper keeps the indicator's view work on the UI thread,
                // whichever thread delivered the command.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new RemoteCommandHandler.TapFocusTask(x,y, viewWidth, viewHeight));
            }
            else
                focusButtonVisibility = -1;
        }
        else
            focusButtonVisibility = -1;
        return focusButtonVisibility;
    }

    /**
     * A remote external camera has no flash control here and answers -1. Every other camera goes
     * to toggleFlash, and its result is returned.
     */
    @Override
    public int setFlashlight(boolean isOn) {
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                return -1;
            }
        }
        return ScreenGroupCall.toggleFlash(screen, true, isOn);
    }

    /**
     * Handles every capture-related command. The four control commands (cancel, countdown, ready
     * and finished) are served first and return. Anything else is a capture request. A remote
     * external camera just clears the pending capture. Otherwise the request is accepted at once,
     * or after a seven-second dialog, depending on the CONFIRM_BEFORE_CAPTURE_HQ_PHOTO setting.
     */
    @Override
    public void sendCaptureCommand(JsonMessage jsonMessage) {
        String command = jsonMessage.getCommand();
        if ("cancel_capture_photo".equals(command)) {
            CallObservable.getInstance().cancelCapture();
            return;
        }
        if ("countdown_capture_photo".equals(command)) {
            try {
                // A countdown value that is not an integer is logged and ignored, so no countdown
                // is shown for it.
                int countdownValue = Integer.parseInt(jsonMessage.getValue());
                CallObservable.getInstance().notifyCountdownCapture(countdownValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if ("capture_photo_ready".equals(command)) {
            ScreenGroupCall.onLayoutChanged(screen);
            return;
        }

        if ("capture_photo_finished".equals(command)) {
            if (screen.mScreenDialog != null && screen.mScreenDialog.isShowing()) {
                screen.mScreenDialog.dismiss();
            }
            return;
        }

        // A remote external camera cannot take the photo, so the pending capture on the MCU
        // session is cleared and no confirmation is sent.
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                ScreenGroupCall.getMcuSession(screen).clearCapturePhoto();
                return;
            }
        }
        // A non-empty item code means the capture targets a named item of the sender: sender "a"
        // with item code "b" becomes "a@b". An empty item code leaves the selected id empty and
        // makes this an ordinary HQ photo request.
        ScreenGroupCall.setSelectedStreamId(screen, jsonMessage.getItemCode());

        if (!TextUtils.isEmpty(ScreenGroupCall.getSelectedStreamId(screen))) {
            ScreenGroupCall.setSelectedStreamId(screen, jsonMessage.getSender() + "@" + ScreenGroupCall.getSelectedStreamId(screen));
        }

        final boolean isCaptureForCF = !TextUtils.isEmpty(ScreenGroupCall.getSelectedStreamId(screen));

        // When the setting is off, the request is accepted without asking. Both paths then do the
        // same work: an item capture runs the location check, and a plain request starts the HQ
        // capturer and refreshes the guidance layout.
        boolean remoteCaptureHq = screen.getEngine().getConfig().getBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", AppFlags.isDisabled);
        if (!remoteCaptureHq) {
            ScreenGroupCall.getMcuSession(screen).sendConfirmation(jsonMessage);
            if (isCaptureForCF) {
                ScreenGroupCall.invokeLocationCheck(screen);
            } else {
                screen.startHqPhotoCapturer(jsonMessage.getSender(), screen.ACTION_CODE_HQ_PHOTO, false);
                ScreenGroupCall.refreshRemoteGuidance(screen);
            }
        } else {
            //show dialog
            NgnContact ngnContact = ScreenGroupCall.findContact(screen, jsonMessage.getSender());
            String message = ScreenGroupCall.getActivity(screen).getString(R.string.notice_request_capture_hd_photo, ngnContact.getDisplayName());
            screen.openDialog(R.string.confirm, message, R.string.string_yes_dialog,
                    new RemoteCommandHandler.ConfirmActionClickListener(jsonMessage, isCaptureForCF),
                    R.string.string_no_dialog,
                    new RemoteCommandHandler.CancelClickListener()
            );
            screen.mScreenDialog.setCancelable(false);
            // With 7000 ms in total and a 1000 ms step, the timer updates the dialog text once a
            // second and closes the dialog after seven seconds if no button was pressed. The timer
            // is kept so the buttons can cancel it.
            captureTimer = new RemoteCommandHandler.CountdownTimer(7000, 1000).start();
        }
    }

    /**
     * Anti-banding is not supported by this screen and always answers -1.
     */
    @Override
    public int setAntibanding(String antiBanding) {
        return -1;
    }

    /**
     * Follows the same split as setCameraPosition. An IP camera goes to the position and a remote
     * camera is passed to updateBottomPanel with true, both answering 0; any other camera answers
     * -1.
     */
    @Override
    public int goToCameraPosition(int position) {
        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
            if (ScreenGroupCall.getMediaStatus(screen).isIpCamera()) {
                screen.ipCameraController.gotoPosition(position);
                return 0;
            }
            if (ScreenGroupCall.getMediaStatus(screen).isRemoteCamera()) {
                ScreenGroupCall.updateBottomPanel(screen, true, position);
                return 0;
            }
        }

        return -1;
    }

    /**
     * Laser control is not supported by this screen and always answers -1.
     */
    @Override
    public int setLaserState(boolean enableLaser) {
        return -1;
    }

    /**
     * Zoom is delegated unchanged, and the result of ScreenGroupCall.zoom is the answer.
     */
    @Override
    public int setZoom(int streamId, int valuePercent) {
        return ScreenGroupCall.zoom(screen, true, streamId, valuePercent);
    }

    /**
     * Drives AR annotation. "start" marks AR as started; if the photo editor is open, it asks
     * whether to continue (yes only closes the dialog, no finishes the screen), and otherwise it
     * switches the layout straight to the ArAnnotate state. "stop" clears the flag and hides the
     * renderer's AR state, and changes the layout only when annotation is showing. Any other
     * action is a drawing event, forwarded to the MCU dispatcher only while AR is started.
     */
    @Override
    public void onArAnnotationCommand(JsonMessage jsonMessage) {
        String command = jsonMessage.getAction();
        if (command.equals("start")) {
            // AR is marked started before the dialog is shown, so it stays marked whichever button
            // the user picks.
            ScreenGroupCall.getGuidanceInfo(screen).startAR();
            if (screen.isPhotoEditorState() && ScreenGroupCall.getPhotoEditor(screen).isStarted()) {
                String senderName = ScreenGroupCall.findContact(screen, jsonMessage.getSender()).getDisplayName();
                screen.openDialog(R.string.confirm,
                        screen.getString(R.string.warning_another_feature_started, senderName, "AR annotation"),
                        R.string.string_yes_dialog,
                        new RemoteCommandHandler.DismissClickListener(),
                        R.string.string_no_dialog,
                        new RemoteCommandHandler.FinishScreenClickListener());
                screen.mScreenDialog.setCancelable(false);
            } else {
                ScreenGroupCall.getLayoutHandler(screen).addStateTask(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate, ScreenGroupCall.MeetingState.ArAnnotate);
            }
        } else if (command.equals("stop")) {
            ScreenGroupCall.getGuidanceInfo(screen).stopAR();
            if (ScreenGroupCall.getScreenShareRenderer(screen) != null)
                ScreenGroupCall.getScreenShareRenderer(screen).setVisilityARState(false);
            if (!screen.isArAnnotating())
                return;
            ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
        } else if (ScreenGroupCall.getGuidanceInfo(screen).isARStarted()) {
            // draw ...
            ScreenGroupCall.dispatchMcuEvent(screen, jsonMessage);
            // The co-host state is refreshed only while the annotation layout is showing.
            if (screen.isArAnnotating()) {
                ScreenGroupCall.refreshCoHostState(screen);
            }
        }
    }

    /**
     * Drives ARCore annotation, which is accepted only while remote guidance runs; outside it, a
     * "start" shows a warning toast and every other action is dropped. The expert side starts
     * ARCore on "start", and the other side starts it on a report_state of "1". Drawing actions
     * apply only on the expert side, with ARCore started and video active. Each drawing action
     * maps positions from the sender's resolution to the video container's size and the current
     * swap rotation.
     */
    @Override
    public void onArCoreCommand(JsonMessage message) {
        String command = message.getAction();
        if (!ScreenGroupCall.checkRemoteGuidanceActive(screen)) {
            if (command.equals("start")) {
                screen.showToastMessage(screen.getString(R.string.warning_remote_not_started), Toast.LENGTH_LONG, true);
            }
            return;
        }
        if (command.equals("start")) {
            // Set before the side check, so both sides remember that ARCore is expected; a stop
            // and a report_state of "0" clear it again.
            ScreenGroupCall.getGuidanceInfo(screen).setArWillStartSoon(true);
            if (ScreenGroupCall.isExpertSide(screen)) {
                ScreenGroupCall.getGuidanceInfo(screen).startARCore();
                ScreenGroupCall.getLayoutHandler(screen).addStateTaskWithMessage(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate, ScreenGroupCall.MeetingState.ArAnnotate, message);
            }
        } else if (command.equals("stop")) {
            // A stop for an ARCore session that never started is ignored, so the will-start flag
            // survives it.
            if (!ScreenGroupCall.getGuidanceInfo(screen).isARCoreStarted()) {
                return;
            }
            ScreenGroupCall.getGuidanceInfo(screen).setArWillStartSoon(false);
            ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
        } else if (command.equals("report_state")) {
            if (!ScreenGroupCall.isExpertSide(screen)) {
                if ("1".equals(message.getState())) {
                    ScreenGroupCall.getGuidanceInfo(screen).startARCore();
                    ScreenGroupCall.getLayoutHandler(screen).addStateTaskWithMessage(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate, ScreenGroupCall.MeetingState.ArAnnotate, message);
                } else if ("0".equals(message.getState())) {
                    ScreenGroupCall.getGuidanceInfo(screen).setArWillStartSoon(false);
                    screen.showToast("ARCore can not start on victim side!", Toast.LENGTH_SHORT);
                }
            }
        } else if (ScreenGroupCall.getGuidanceInfo(screen).isARCoreStarted() && ScreenGroupCall.isExpertSide(screen)
                && ScreenGroupCall.getSipSession(screen).isVideoActive()) {
            // A tick is a single arrow at position "x,y" in the sender's resolution "w,h". It is
            // drawn as a synthetic touch-up with the SolidArrow tool.
            if ("tick".equals(command)) {
                String position = message.getPosition(); // "x,y"
                String resolutionValue = message.getResolution(); // 1280,720
                String colorStr = message.getColor();
                int color = Color.RED;
                if (!TextUtils.isEmpty(colorStr)) {
                    try {
                        // The colour arrives without "#". An unparsable value is logged and the
                        // default red is kept.
                        color = Color.parseColor("#"+colorStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String[] resolutionValueArr = resolutionValue.split(",");
                String[] posArray = position.split(",");

                float width = 0;
                float height = 0;
                // for support both int, and string
                try {
                    // The resolution may come as whole or decimal numbers. "1280,720" parses as
                    // ints, while "1280.0,720.0" fails the int parse and is read as floats. A
                    // value that is neither still throws from the float parse.
                    int widthInt = Integer.valueOf(resolutionValueArr[0]);
                    int heightInt = Integer.valueOf(resolutionValueArr[1]);
                    width = widthInt;
                    height = heightInt;
                } catch (NumberFormatException nex) {
                    float widthF = Float.parseFloat(resolutionValueArr[0]);
                    float heightF = Float.parseFloat(resolutionValueArr[1]);
                    width = widthF;
                    height = heightF;
                }


                float x = Float.valueOf(posArray[0]);
                float y = Float.valueOf(posArray[1]);

                // get info from view
                int viewWidth = 0;
                int viewHeight = 0;
                // At 0 or 180 degrees, and always in picture-in-picture, the container's width and
                // height are used as they are. At 90 or 270 degrees they are swapped.
                if (ScreenGroupCall.isPictureInPictureMode(screen) || ScreenGroupCall.getSwapIndex(screen) % 180 == 0) {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewHeight =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                } else {
                    viewHeight = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewWidth =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                }
                // The centre uses integer halves of the view size; a 1080x1920 view gives 540,960.
                Vector2f center = new Vector2f(viewWidth/2, viewHeight/2);
                // converse to view scale...
                float scaleX = width/ (float) viewWidth;
                // Math.round returns a whole pixel. For example, 1280x720 on a 1920x1080 container
                // at swap 0 gives scaleX 0.667, so x 640 becomes 960.
                x = Math.round(x/scaleX);
                float scaleY = height/(float) viewHeight;
                y = Math.round(y/scaleY);


                // The swap index selects how the view-space point is turned. At 270 the vector's
                // reverseLandscape is used against the view size, and at 90 its landscape. At 180
                // it is rotated about the centre, and at 0 it is left unchanged.
                Vector2f coordinate = new Vector2f(viewWidth, viewHeight);
                Vector2f vector2f = new Vector2f(x,y);

                // rotate ...
                if (ScreenGroupCall.getSwapIndex(screen) == 270) {
                    vector2f.reverseLandscape(coordinate);
                } else if(ScreenGroupCall.getSwapIndex(screen) == 90){
                    vector2f.landscape(coordinate);
                } else if(ScreenGroupCall.getSwapIndex(screen) == 180){
                    vector2f.rotateAround(center, ScreenGroupCall.getSwapIndex(screen));
                }

                DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(),  "onReceivedARCoreDrawCommand position = "+ position + " resolutionValue = "+resolutionValue+ " viewWidth = "+viewWidth + " viewHeight = "+ viewHeight+ " scaleX = "+scaleX +"\n vector2f = "+ vector2f + " center = " + center + " coordinate = "+coordinate + " x = "+x + " y = " + y + " latestOrientation = "+ScreenGroupCall.getSwapIndex(screen));
                // The point becomes an ACTION_UP MotionEvent whose event time is 100 ms after its
                // down time. It is passed, with the sender and colour, to handleToolTouch.
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, vector2f.x, vector2f.y, 0 );

                ScreenGroupCall.handleToolTouch(screen, event, PhotoEditorMainMenu.ToolType.SolidArrow, message.getSender(), "", color);

            } else if ("draw>line".equals(command)) {
                // A line is a list of points "x1,y1>x2,y2>..." in the sender's resolution. An
                // empty list is ignored, and unlike a tick the resolution must be whole numbers.
                String resolutionValue = message.getResolution(); // 1280,720
                String listPoints = message.getValue(); // x1,y1>x2,y2,..
                String colorStr = message.getColor();
                int color = Color.RED;
                if (!TextUtils.isEmpty(colorStr)) {
                    try {
                        color = Color.parseColor("#"+colorStr);
                    } catch (Exception e) {
                        // keep the default color
                    }
                }
                if (TextUtils.isEmpty(listPoints)) {
                    return;
                }
                String[] resolutionValueArr = resolutionValue.split(",");
                String[] pointsStr = listPoints.split(">");
                float resolutionWidth = Integer.valueOf(resolutionValueArr[0]);
                float resolutionHeight = Integer.valueOf(resolutionValueArr[1]);
                final ArrayList<Vector2f> realPoint = new ArrayList<>();

                // get info from view
                int viewWidth = 0;
                int viewHeight = 0;
                if (ScreenGroupCall.isPictureInPictureMode(screen) || ScreenGroupCall.getSwapIndex(screen) % 180 == 0) {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewHeight =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                } else {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                    viewHeight = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                }
                Vector2f center = new Vector2f(viewWidth/2, viewHeight/2);

                float scaleX = resolutionWidth/ (float) viewWidth;
                float scaleY = resolutionHeight/(float) viewHeight;

                Vector2f coordinate = new Vector2f(viewWidth, viewHeight);


                DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(),  "onReceivedARCoreDrawCommand resolutionValue = "+resolutionValue+ " viewWidth = "+viewWidth + " viewHeight = "+ viewHeight+ " scaleX = "+scaleX +" scaleY = "+scaleY  +"\n center = "+ center + " latestOrientation = "+ScreenGroupCall.getSwapIndex(screen) + "\n");

                // Three or more points are converted one by one and kept as given. Exactly two
                // points are converted and then filled in between. A single point, or a value
                // without ">", is logged and dropped.
                if (pointsStr.length > 2) {
                    for (int j=0; j < pointsStr.length; j++) {
                        String[] posArray = pointsStr[j].split(",");
                        float x = Float.valueOf(posArray[0]);
                        float y = Float.valueOf(posArray[1]);
                        x = Math.round(x/scaleX);
                        y = Math.round(y/scaleY);

                        Vector2f vector2f = new Vector2f(x,y);
                        // rotate ...
                        if (ScreenGroupCall.getSwapIndex(screen) == 270) {
                            vector2f.reverseLandscape(coordinate);
                        } else if(ScreenGroupCall.getSwapIndex(screen) == 90){
                            vector2f.landscape(coordinate);
                        } else if(ScreenGroupCall.getSwapIndex(screen) == 180){
                            vector2f.rotateAround(center, ScreenGroupCall.getSwapIndex(screen));
                        }
                        realPoint.add(vector2f);
                    }

                } else if (pointsStr.length == 2) {
                    for (int j=0; j < pointsStr.length; j++) {
                        String[] posArray = pointsStr[j].split(",");
                        float x = Float.valueOf(posArray[0]);
                        float y = Float.valueOf(posArray[1]);
                        x = Math.round(x/scaleX);
                        y = Math.round(y/scaleY);

                        Vector2f vector2f = new Vector2f(x,y);
                        // rotate ...
                        if (ScreenGroupCall.getSwapIndex(screen) == 270) {
                            vector2f.reverseLandscape(coordinate);
                        } else if(ScreenGroupCall.getSwapIndex(screen) == 90){
                            vector2f.landscape(coordinate);
                        } else if(ScreenGroupCall.getSwapIndex(screen) == 180){
                            vector2f.rotateAround(center, ScreenGroupCall.getSwapIndex(screen));
                        }

                        realPoint.add(vector2f);
                    }

                    // The endpoints are checked before filling. With a NaN coordinate, neither
                    // exit test of the loop below could ever succeed, because every comparison
                    // with NaN is false.
                    if (!isFinitePoint(realPoint.get(0)) || !isFinitePoint(realPoint.get(realPoint.size()-1))) {
                        DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand IGNORE DRAW LINE, because wrong data input ? "+listPoints);
                        return;
                    }

                    // fill the segment with interpolated points until they reach the end point
                    boolean shouldAddPoint = true;
                    // Each pass places a new point 8% of the way from the last inserted point to
                    // the end point, and inserts it just before the end, so the list stays ordered
                    // from start to end. Filling stops when the new point is within 10 pixels of
                    // the end, or when a step no longer moves, as when both ends coincide. From
                    // (0,0) to (100,0) the gap shrinks to 92, 84.6, 77.9 and so on, and 28 points
                    // are added before it drops below 10.
                    int index = 0;
                    while (shouldAddPoint) {
                        Vector2f point1 = new Vector2f(realPoint.get(index));
                        Vector2f point2 = new Vector2f(realPoint.get(realPoint.size()-1));
                        Vector2f point3 = new Vector2f();
                        point3.interpolate(point1, point2, .08f);
                        if (point3.x == point1.x && point3.y == point1.y) {
                            break;
                        }
                        realPoint.add(++index, point3);

                        Vector2f remain = new Vector2f();
                        // sub sets remain to point3 minus point2, so its length is the distance
                        // still left to the end point.
                        remain.sub(point3, point2);
                        if (remain.length() < 10) {
                            shouldAddPoint = false;
                        }
                    }

                } else {
                    DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "onReceivedARCoreDrawCommand IGNORE DRAW LINE, because wrong data input ? "+listPoints);
                    return;
                }

                // The finished list goes to the AR helper under the sender's id, which the undo,
                // redo and clear actions below also take.
                ScreenGroupCall.getArHelper(screen).drawLine(message.getSender(), color, realPoint);
            } else if ("draw>ellipse".equals(command) || "draw>rectangle".equals(command)) {
                if (drawPath == null) {
                    drawPath = new android.graphics.Path();
                }

                String resolutionValue = message.getResolution(); // 1280,720
                String colorStr = message.getColor();
                String position = message.getPosition();
                String size = message.getSize();
                int color = Color.RED;
                if (!TextUtils.isEmpty(colorStr)) {
                    try {
                        color = Color.parseColor("#"+colorStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Shapes read the resolution as whole numbers only. Position "x,y" and size "w,h"
                // are in the sender's resolution and may be decimals.
                String[] resolutionValueArr = resolutionValue.split(",");
                float resolutionWidth = Integer.valueOf(resolutionValueArr[0]);
                float resolutionHeight = Integer.valueOf(resolutionValueArr[1]);

                // get info from view
                int viewWidth = 0;
                int viewHeight = 0;
                if (ScreenGroupCall.isPictureInPictureMode(screen) || ScreenGroupCall.getSwapIndex(screen) % 180 == 0) {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewHeight =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                } else {
                    viewHeight = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewWidth =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                }

                Vector2f center = new Vector2f(viewWidth/2, viewHeight/2);

                float scaleX = resolutionWidth/ (float) viewWidth;
                float scaleY = resolutionHeight/(float) viewHeight;
                // convert to view scale.

                // convert to points
                String[] posArray = position.split(",");
                String[] sizeArray = size.split(",");

                float x = Float.parseFloat(posArray[0]);
                float y = Float.parseFloat(posArray[1]);
                float width = Float.parseFloat(sizeArray[0]);
                float height = Float.parseFloat(sizeArray[1]);

                // The outline is built in the sender's coordinates, counter-clockwise over the box
                // from x,y to x+width,y+height. The scales, swap index, view size and centre
                // computed above are passed to ExtensionsKt.getPoints, which returns the points
                // drawn.
                drawPath.reset();
                if ("draw>ellipse".equals(command)) {
                    drawPath.addOval(x,y,x+width,y+height, Path.Direction.CCW);
                } else if ("draw>rectangle".equals(command)) {
                    drawPath.addRect(x,y,x+width,y+height,Path.Direction.CCW);
                }

                List<Vector2f> lstPoint = new ArrayList<>();
                final ArrayList<Vector2f> points = ExtensionsKt.getPoints(drawPath, scaleX, scaleY, ScreenGroupCall.getSwapIndex(screen), new Vector2f(viewWidth, viewHeight), center);

                DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(),  "onReceivedARCoreDrawCommand position = "+ position + " size = "+size+ " resolutionValue = "+resolutionValue + " viewWidth = "+viewWidth+ " viewHeight = "+ viewHeight+" scaleX = "+scaleX);
                // add the shape
                ScreenGroupCall.getArHelper(screen).drawShape(message.getSender(), color, true, points);
            } else if ("draw>text".equals(command)) {
                // Text is placed at one point. The position is scaled by the size carried in the
                // resolution field, and the value is URL-encoded text. Empty text is ignored, and
                // the decoded text is drawn with the InsertText tool at the converted point.
                String position = message.getPosition();
                String size = message.getResolution();
                String colorStr = message.getColor();
                String text = message.getValue();
                int color = Color.RED;
                if (!TextUtils.isEmpty(colorStr)) {
                    try {
                        color = Color.parseColor("#"+colorStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (TextUtils.isEmpty(text)) return;
                String decodedText = StringUtil.urlDecode(text);

                // get info from view
                int viewWidth = 0;
                int viewHeight = 0;
                if (ScreenGroupCall.isPictureInPictureMode(screen) || ScreenGroupCall.getSwapIndex(screen) % 180 == 0) {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewHeight =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                } else {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                    viewHeight = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                }
                Vector2f center = new Vector2f(viewWidth/2, viewHeight/2);


                String[] resolutionValueArr = size.split(",");
                String[] posArray = position.split(",");
                // The size here must be whole numbers. Size "1280,720" with position "320,180" on
                // a 1920x1080 container at swap 0 gives scale 0.667 and the point 480,270.
                int width = Integer.valueOf(resolutionValueArr[0]);
                int height = Integer.valueOf(resolutionValueArr[1]);
                float x = Float.valueOf(posArray[0]);
                float y = Float.valueOf(posArray[1]);

                float scaleX = width / (float) viewWidth;
                x = Math.round(x / scaleX);
                float scaleY = height/(float) viewHeight;
                y = Math.round(y/scaleY);

                Vector2f coordinate = new Vector2f(viewWidth, viewHeight);

                Vector2f vector2f = new Vector2f(x,y);

                // rotate ...
                if (ScreenGroupCall.getSwapIndex(screen) == 270) {
                    vector2f.reverseLandscape(coordinate);
                } else if(ScreenGroupCall.getSwapIndex(screen) == 90){
                    vector2f.landscape(coordinate);
                } else if(ScreenGroupCall.getSwapIndex(screen) == 180){
                    vector2f.rotateAround(center, ScreenGroupCall.getSwapIndex(screen));
                }

                DebugLog.log(null,  "onReceivedARCoreDrawCommand position = "+ position + " resolutionValue = "+size+ " viewWidth = "+viewWidth + " viewHeight = "+ viewHeight+ " scaleX = "+scaleX +"\n vector2f = "+ vector2f + " x = "+x + " y = " + y);

                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, vector2f.x, vector2f.y, 0 );
                ScreenGroupCall.handleToolTouch(screen, event, PhotoEditorMainMenu.ToolType.InsertText, message.getSender(), decodedText, color);
            } else if ("link".equals(command)) {
                // A link is placed like text, with a URL-decoded value and the Link tool.
                // Integer.MIN_VALUE is passed in the colour slot, since no colour is read for a
                // link.
                String position = message.getPosition();
                String size = message.getResolution();
                String link = message.getValue();

                if (TextUtils.isEmpty(link)) return;
                String decodedLink = StringUtil.urlDecode(link);

                // get info from view
                int viewWidth = 0;
                int viewHeight = 0;
                if (ScreenGroupCall.isPictureInPictureMode(screen) || ScreenGroupCall.getSwapIndex(screen) % 180 == 0) {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                    viewHeight =ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                } else {
                    viewWidth = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getHeight();
                    viewHeight = ScreenGroupCall.getScreenShareBinding(screen).videoContainer.getWidth();
                }

                Vector2f center = new Vector2f(viewWidth/2, viewHeight/2);


                String[] resolutionValueArr = size.split(",");
                String[] posArray = position.split(",");
                int width = Integer.valueOf(resolutionValueArr[0]);
                int height = Integer.valueOf(resolutionValueArr[1]);
                float x = Float.valueOf(posArray[0]);
                float y = Float.valueOf(posArray[1]);

                float scaleX = width / (float) viewWidth;
                x = Math.round(x / scaleX);
                float scaleY = height/(float) viewHeight;
                y = Math.round(y/scaleY);

                Vector2f coordinate = new Vector2f(viewWidth, viewHeight);

                Vector2f vector2f = new Vector2f(x,y);

                // rotate ...
                if (ScreenGroupCall.getSwapIndex(screen) == 270) {
                    vector2f.reverseLandscape(coordinate);
                } else if(ScreenGroupCall.getSwapIndex(screen) == 90){
                    vector2f.landscape(coordinate);
                } else if(ScreenGroupCall.getSwapIndex(screen) == 180){
                    vector2f.rotateAround(center, ScreenGroupCall.getSwapIndex(screen));
                }

                DebugLog.log(null,  "onReceivedARCoreDrawCommand position = "+ position + " resolutionValue = "+size+ " viewWidth = "+viewWidth + " viewHeight = "+ viewHeight+ " scaleX = "+scaleX +"\n vector2f = "+ vector2f + " x = "+x + " y = " + y);

                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, vector2f.x, vector2f.y, 0 );
                ScreenGroupCall.handleToolTouch(screen, event, PhotoEditorMainMenu.ToolType.Link, message.getSender(), decodedLink, Integer.MIN_VALUE);
            } else if ("undo".equals(command)) {
                // Undo, redo and clear go to the AR helper keyed by sender; clear also forwards
                // the message type.
                ScreenGroupCall.getArHelper(screen).undo(message.getSender());
            } else if ("redo".equals(command)) {
                ScreenGroupCall.getArHelper(screen).redo(message.getSender());
            } else if ("clear".equals(command)) {
                ScreenGroupCall.getArHelper(screen).clear(message.getSender(), message.getType());
            }
        }
    }

    /**
     * True only when both coordinates are ordinary numbers, neither NaN nor positive or negative
     * infinity.
     */
    private static boolean isFinitePoint(Vector2f point) {
        return !Float.isNaN(point.x) && !Float.isInfinite(point.x)
                && !Float.isNaN(point.y) && !Float.isInfinite(point.y);
    }

    /**
     * A finished voice_file download is played right away. Any other file is shown, and if it has
     * a description it is also logged as a received file. That entry carries the current time in
     * seconds and the chat target, or the meeting id when there is no chat target.
     */
    @Override
    public void onTransferCompleted(TransferQueue.TransferTask transferTask) {
        if (transferTask.getType().equals("voice_file")) {
            ScreenGroupCall.playVoiceFile(screen, transferTask.getUrl(), transferTask.getFileName());
        } else {
            ScreenGroupCall.showReceivedFile(screen, transferTask.getUrl(), transferTask.getFileName(), transferTask.getFileType());
            if (!TextUtils.isEmpty(transferTask.getDescription())) {
                ScreenGroupCall.getMcuSession(screen).addReceivedFile(transferTask.getFileName(), transferTask.getDescription(), System.currentTimeMillis() / 1000L,
                        ScreenGroupCall.getChatTarget(screen) != null ? ScreenGroupCall.getChatTarget(screen) : ScreenGroupCall.getMeetingId(screen));
            }
        }
    }

    /**
     * Picks a recovery by transfer type. A failed freeze upload goes to the screen's
     * onUploadFailed, and a failed shared frame asks whether to retry, where no does nothing more.
     * Any other failure while an upload runs closes the progress dialog, drops the editor bitmap
     * and clears the pending video switch.
     */
    @Override
    public void onUploadFailed(TransferQueue.TransferTask transferTask) {
        if (transferTask.getType().equals("freeze")) {
            // show freeze
            ScreenGroupCall.onUploadFailed(screen, "freeze", transferTask.getUrl(), transferTask.getFileSize());
        } else if (transferTask.getType().equals("share_frame")) {
            // re-upload or discard...
            screen.openDialog(R.string.confirm, R.string.str_upload_failed_and_retry, R.string.string_yes_dialog,
                    new RemoteCommandHandler.RetryTransferListener(transferTask),
                    R.string.string_no_dialog,
                    null
            );
            screen.mScreenDialog.setCancelable(false);
        } else if (ScreenGroupCall.isUploading(screen)) {
            if (screen.mProgressDialog != null) {
                screen.mProgressDialog.dismiss();
                screen.mProgressDialog = null;
            }
            ScreenGroupCall.getPhotoEditor(screen).setmBitmap(null);
            ScreenGroupCall.setVideoSwitchPending(screen,  false);
        }
    }




    /**
     * Runs on the UI thread after a capability report. A bundle with both autoExposureVision and
     * supportExposureAuto set has its exposure mode and current value sent to the MCU, and the
     * matching menu is updated; any other bundle, or none, is skipped. The mode is "auto" when
     * exposure is not locked, and otherwise "lock" or "unlock" according to autoExposureMode.
     */
    class ExposureSyncTask implements Runnable {
        String displayName;

        ExposureSyncTask(String displayName)
        {
            this.displayName = displayName;
        }

        @Override
        public void run() {
            CameraBundle cameraBundle = ScreenGroupCall.getCameraBundles(screen).get(displayName);
            if (cameraBundle != null && cameraBundle.autoExposureVision)
            {
                if (cameraBundle != null && cameraBundle.supportExposureAuto) {
                    String exposureMode = !cameraBundle.autoExposureLockValue ? "auto" : (cameraBundle.autoExposureMode ? "lock" : "unlock");

                    DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedCameraInfo onCameraInfoUpdated call sendCameraInfo("+exposureMode + ", " + cameraBundle.exposureCurrent+ ")");
                    ScreenGroupCall.getMcuSession(screen).sendCameraInfo(exposureMode, cameraBundle.exposureCurrent);
                    if (ScreenGroupCall.isRemoteRenderingReady(screen)) {
                        ScreenGroupCall.getGuidanceMenu(screen).setExposureAuto(!cameraBundle.autoExposureLockValue );
                    } else if (ScreenGroupCall.isExpertSide(screen)) ScreenGroupCall.getExposureController(screen).setExposureAuto(!cameraBundle.autoExposureLockValue );
                    DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedCameraInfo onCameraInfoUpdated send exposure_mode: "+ exposureMode);
                  }
            }
        }
    }

    /**
     * Runs on the UI thread when a client could not report its camera; all five PTZ flags are set
     * to false and the exposure item shows as not automatic.
     */
    class NoCameraFeaturesTask implements Runnable {
        String streamId;
        NoCameraFeaturesTask(String streamId)
        {
            this.streamId = streamId;
        }

        @Override
        public void run() {
            // A client that can't report its camera gets a menu with no camera features.
            ScreenGroupCall.getExposureController(screen).setPtzFlags(false, false, false, false, false);
            screen.lockExposureItem.setExposureAuto(false);
        }
    }


    /**
     * Shows the tap-to-focus ring at a view-space point, on the main looper. width and height are
     * the view size the point was scaled to, so the indicator is sized to match.
     */
    class TapFocusTask implements Runnable {
        int x, y, width, height;

        TapFocusTask(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height= height;
        }

        @Override
        public void run() {
            FocusIndicator focusIndicator = new FocusIndicator(x, y);
            focusIndicator.setDimension(width, height);
            focusIndicator.setBackgroundShape(new BackgroundShapeFocusCircle());
            focusIndicator.setColor(Color.WHITE);
            focusIndicator.setDuration(1800);
            focusIndicator.show(ScreenGroupCall.getActivity(screen).findViewById(R.id.tap_focus_wrapper));
        }
    }

    /**
     * Only while the screen is in photo-editor state, closes the editor and makes streamId the
     * active speaker again; otherwise a finished freeze changes nothing.
     */
    class FreezeFinishedTask implements Runnable {
        String streamId;

        FreezeFinishedTask(String streamId)
        {
            this.streamId = streamId;
        }

        @Override
        public void run() {
            if (screen.isPhotoEditorState()){
                ScreenGroupCall.getPhotoEditor(screen).closeEditor(false, "");
                ScreenGroupCall.setActiveSpeaker(screen, streamId);
            }
        }
    }

    /**
     * Drives the countdown text of the capture confirmation dialog and closes that dialog when
     * time runs out.
     */
    class CountdownTimer extends CountDownTimer {
        CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The ceiling keeps the shown seconds from reading 0 before onFinish: 6500 ms left
            // shows 7, and 400 ms shows 1.
            int remaining = (int) Math.ceil((double)millisUntilFinished/1000);
            if (screen.mScreenDialog != null) {
                ((TextView)screen.mScreenDialog.findViewById(android.R.id.message)).setText(screen.getString(R.string.seven_to_lock_call) + " " + remaining);
            }
        }

        @Override
        public void onFinish() {
            // Clearing the field first lets getCaptureTimer report that no countdown is running.
            // The dialog is then closed and forgotten.
            captureTimer = null;
            if (screen.mScreenDialog != null) {
                screen.mScreenDialog.dismiss();
                screen.mScreenDialog = null;
            }
        }
    }

    /**
     * Yes button of the upload-failed dialog; retries the same transfer task.
     */
    class RetryTransferListener implements Dialog.OnClickListener {
        TransferQueue.TransferTask transferTask;

        RetryTransferListener(TransferQueue.TransferTask transferTask) {
            this.transferTask = transferTask;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // upload the shared frame again
            ScreenGroupCall.retryUpload(screen, transferTask);
        }
    }

    /**
     * Yes button of the freeze warning; keeps every argument of the freeze so the frame can be
     * shown once the user agrees.
     */
    class PhotoEditDialogListener implements Dialog.OnClickListener {
        String localPath;
        String url;
        String fileName;
        String getDropBoxFileUrl;
        String userUUID;
        PhotoEditorView.TypeDisplay freeze;

        PhotoEditDialogListener(String localPath, String url, String fileName, String userUUID, String dropBoxFileUrl, PhotoEditorView.TypeDisplay displayFreeze) {
            this.localPath = localPath;
            this.url = url;
            this.fileName = fileName;
            this.userUUID = userUUID;
            this.getDropBoxFileUrl = dropBoxFileUrl;
            this.freeze = displayFreeze;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ScreenGroupCall.showRemoteFrame(screen, localPath, url, fileName, userUUID, getDropBoxFileUrl, freeze);
        }
    }

    /**
     * No button of the freeze warning, which ends the meeting. When MEETING_END_IMMEDIATE is set,
     * it kills the meeting and backs out of the screen; otherwise it ends the meeting with reason
     * "self".
     */
    class EndCallClickListener implements Dialog.OnClickListener {
        EndCallClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The end reason is written before either ending path, so the screen's last intent
            // carries it whichever path runs.
            screen.getLastIntent().putExtra(ScreenAV.MEETING_END_REASON, "end_request");

            if (screen.getEngine().getConfig().getBoolean("MEETING_END_IMMEDIATE", AppFlags.isDisabled)) {
                ScreenGroupCall.killMeeting(screen);
                screen.onBackPressed();
            } else {
                ScreenGroupCall.endMeetingWithReason(screen, "self", "");
            }
        }
    }

    /**
     * No button of the capture dialog. It closes the dialog, stops the countdown so onFinish does
     * not run, and lays the screen out again.
     */
    class CancelClickListener implements Dialog.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (screen.mScreenDialog != null && screen.mScreenDialog.isShowing()) {
                screen.mScreenDialog.dismiss();
            }
            if (captureTimer != null) {
                captureTimer.cancel();
            }
            ScreenGroupCall.onLayoutChanged(screen);
        }
    }

    /**
     * Yes button of the capture dialog. It sends the confirmation and then does the same work as
     * an unconfirmed request: a location check for an item capture, or the HQ capturer and a
     * guidance refresh otherwise. It also stops the countdown.
     */
    class ConfirmActionClickListener implements Dialog.OnClickListener {
        JsonMessage mJsonMessage;
        boolean mCaptureForCF;

        ConfirmActionClickListener(JsonMessage jsonMessage, boolean captureForCF) {
            mJsonMessage = jsonMessage;
            mCaptureForCF = captureForCF;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ScreenGroupCall.getMcuSession(screen).sendConfirmation(mJsonMessage);
            // check location
            if (mCaptureForCF) {
                ScreenGroupCall.invokeLocationCheck(screen);
            } else {
                // the HQ photo camera, as in a call
                screen.startHqPhotoCapturer(mJsonMessage.getSender(), screen.ACTION_CODE_HQ_PHOTO, false);
                ScreenGroupCall.refreshRemoteGuidance(screen);
            }
            if (captureTimer != null) {
                captureTimer.cancel();
            }
        }
    }

    // get location, second callback...
    class FrameUploadLocationCallback implements CallbackInterface {
        /**
         * The remote command whose item code names the upload, kept until getCurrentLocation
         * answers.
         */
        JsonMessage jsonMessage;

        FrameUploadLocationCallback(JsonMessage jsonMessage) {
            this.jsonMessage = jsonMessage;
        }

        /**
         * Uploads the frame once the location lookup is done. It proceeds only when there is no
         * last exception, the screen is not paused, the activity is alive and not finishing, and a
         * location is present. Otherwise, unless the screen is paused, it lays the screen out
         * again and shows a failed-location toast.
         */
        @Override
        public void run() {
            if (screen.getLastException() == null && !screen.isPaused && screen.getActivity() != null && !ScreenGroupCall.getActivity(screen).isFinishing() && screen.getLocation() != null) {
                // The item code is a comma-separated list of key=value pairs; "order_number=A1,
                // target=B" gives remoteUrl "A1" and targetCF "B". Other keys are ignored, a
                // repeated key keeps its last value, and an entry without "=" throws.
                String[] lstIds = jsonMessage.getItemCode().split(",");
                String remoteUrl = null;
                String targetCF = null;

                for (String lstId : lstIds) {
                    String[] pairs = lstId.split("=");
                    String key = pairs[0].trim();
                    String value = pairs[1].trim();

                    if ("order_number".equals(key)) {
                        remoteUrl = value;
                    } else if ("target".equals(key)) {
                        targetCF = value;
                    }
                }
                DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "sipSession() onSendRemoteFrame remote item_code info " + remoteUrl);
                // mLocationInfo is used when it is set, with getLocation as the fallback.
                screen.uploadFrame(remoteUrl, jsonMessage.getSender(), targetCF, screen.mLocationInfo != null ? screen.mLocationInfo : screen.getLocation());
            } else if (!screen.isPaused) {
                ScreenGroupCall.onLayoutChanged(screen);
                screen.showResourceToastWithGravity(R.string.failed_get_location, Toast.LENGTH_SHORT, true);
            }
        }
    }

    /**
     * No button of the AR start warning; finishes the screen.
     */
    class FinishScreenClickListener implements Dialog.OnClickListener {
        FinishScreenClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            screen.finish();
        }
    }

    /**
     * Yes button of the AR start warning. Its click does nothing itself, leaving AR marked
     * started.
     */
    class DismissClickListener implements Dialog.OnClickListener {
        DismissClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }
}
