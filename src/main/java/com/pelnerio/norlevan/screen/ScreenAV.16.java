package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import com.google.ar.sceneform.Scene;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;
import app.databinding.shared.ArDrawManager;
import app.binding.AudioRouteBinding;
import calllog.DebugLog;
import app.colors.ColorPickerDialog;
import app.conference.ConferenceMediaController;
import streams.StreamRegistry;
import app.util.UiHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer,
        Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private enum ViewType {
        ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting
    }

    private boolean isZoomLocked = false;

    private ViewType viewType = ViewType.ViewNone;

    private boolean mAutoPreview = true;
    private boolean mAutoFocus = true;

    private boolean isScreenShareActive = false;

    private int audioRouteState = -1;

    private LocationInfo lastLocationInfo;
    private boolean isEncryptionReady = false;
    private boolean isRecallReceived = false;
    private AvCallSession.CallLogWriter logger;
    private int retryCount = 0;
    private int eventCount = 0;
    private AtomicBoolean isRendering = new AtomicBoolean(false);

    private boolean cameraBusy = false;
    private long callSessionId;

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
                int childCount = audioOutputBinding.container.getChildCount();
                if (childCount > 5) {
                    audioOutputBinding.container.removeViews(5, childCount - 5);
                }

                List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                for (AudioDeviceInfo device: devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        hasUSBHeadset = true;
                        // The USB option is labelled with the device's product name; with several
                        // USB headsets the last one listed wins.
                        audioOutputBinding.usbOption.setText(device.getProductName());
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
                audioOutputBinding.handView.setVisibility(hasWiredHeadset ? View.GONE : View.VISIBLE);
                if(hasWiredHeadset){
                    audioOutputBinding.handView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }else{
                    audioOutputBinding.wiredOption.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            audioOutputBinding.bluetoothOption.setVisibility(hasBluetooth ? View.VISIBLE : View.GONE);
            audioOutputBinding.usbOption.setVisibility(hasUSBHeadset ? View.VISIBLE : View.GONE);
            audioOutputBinding.wiredOption.setVisibility(hasWiredHeadset ? View.VISIBLE : View.GONE);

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
                if(audioOutputBinding.bluetoothOption.isChecked()){
                    selectAudioOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                }else {
                    audioOutputBinding.bluetoothOption.setChecked(true);
                    audioOutputBinding.bluetoothOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }
            }else if(hasUSBHeadset
                    && (audioRouteState == AudioDeviceInfo.TYPE_USB_HEADSET || audioRouteState == -1)){
                if(audioOutputBinding.usbOption.isChecked()){
                    selectAudioOutput(AudioDeviceInfo.TYPE_USB_HEADSET);
                }else {
                    audioOutputBinding.usbOption.setChecked(true);
                    audioOutputBinding.usbOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }
            }
            else if(hasWiredHeadset
                    && (audioRouteState == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioRouteState == -1)){
                if(audioOutputBinding.wiredOption.isChecked()){
                    // Before S a wired headset is reached by routing to the earpiece, since the
                    // system moves earpiece audio to the headset.
                    selectAudioOutput(Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE : AudioDeviceInfo.TYPE_WIRED_HEADSET);
                }else {
                    audioOutputBinding.wiredOption.setChecked(true);
                    audioOutputBinding.wiredOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                }
            }else{
                // The earpiece is used for an audio-only call with no stored choice, for an
                // explicit earpiece choice, or before S when the controller prefers speaker but
                // the user has not picked the speaker. Anything else falls to the speaker.
                if(NgnMediaType.isAudioType(sipSession.getMediaType()) && audioRouteState == -1
                                        || audioRouteState == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                                                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && audioController.isSpeakerPreferred() && audioRouteState != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)){
                    if(audioOutputBinding.handView.isChecked()){
                        selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    }else {
                        audioOutputBinding.handView.setChecked(true);
                        audioOutputBinding.handView.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    }
                }else {
                    if (audioOutputBinding.speakerOption.isChecked()) {
                    selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    } else {
                        audioOutputBinding.speakerOption.setChecked(true);
                        audioOutputBinding.speakerOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    }
                }
            }
        }else{
            AppLog.i(TAG+"@updateSpeakerDevices IGNOREEEEEEEEEEEEEEEEEEE");
        }
    }

    private AvCallSession sipSession;
    private VideoViewRenderer remoteRenderer, localRenderer;
    private NgnContact localContact, remoteContact;
    private Bitmap  snapshotBitmap;
    private boolean callConnected;
    private boolean audioOnly;
    private boolean hideSmallVideo,pipAllowed,locked,cameraRunning, controlStarted, guidanceEnabled;

    private boolean isVideoCall;

    private boolean bluetoothActive;
    private AudioRouteBinding audioOutputBinding;
    private Drawable activeIcon;
    private BluetoothHeadset bluetoothHeadset;
    private ConferenceMediaController audioController;
    private View cameraPreviewView;
    private View cameraContainer;
    private RemoteGuidanceInformation guidanceInfo;
    private String localUserId;

    private String currentStreamId;

    private int lastRotation = -1;

    private ArDrawManager arAnnotations;
    private PhotoEditorView photoEditorView;
    private ViewGroup annotationContainer;
    private ColorPickerDialog colorPicker;
    private ViewGroup bottomBar;
    private PhotoEditorMainMenu photoEditorMenu;
    private ImageView autoFocusButton;

    private float pinchScale;
    private float minZoom = 1.0F;
    private float maxZoom = 3.0F;

    boolean cameraBusy2 = false;
    boolean remoteVideoOn = false;

    private boolean arStarted;
    private boolean showPhotoEditor = false;
    private ImageView chatIcon;

    private boolean isActivityRotated = false;
    private int audioRouteState2 = -1;

    private Activity activity = this;

    float frameScale;
    float focusY;

    int drawCounter = 0;

    DataChannelControlManager conferenceController;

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
                sipSession.bindLocalView2(null);
            } else if (streamId.contains(localUserId)) {
                sipSession.bindLocalToView(streamId, null);
            } else if (streamId.equals(remoteContact.getUserId())) {
                sipSession.bindRemoteView2(null);
            } else if (streamId.contains(remoteContact.getUserId())) {
                sipSession.bindRemoteToView(streamId, null);
            }
            return;
        }else{
            // The picture-in-picture state is set first; forced hiding of the local view is
            // updated only outside PiP, so PiP keeps the previous value.
            renderer.setInPictureInPictureMode(isPictureInPictureMode());
            if(!isPictureInPictureMode()) {
                renderer.setForceHideVideoView(sipSession.isLocalVideoHidden() && streamId.equals(localUserId) && !cameraBusy2);
            }
            renderer.setTag(streamId);
            renderer.setNoFrameStateUI(true);
        }

        if (streamId.equals(localUserId)) {
            sipSession.bindLocalView2(renderer.getSurfaceRenderer());
            renderer.setContact(localContact);
            // The local camera shows as off when the controller's camera is disabled and neither
            // the busy flag nor remote video keeps it on, or while guidance is enabled.
            isCameraOff = !audioController.isCameraEnabled() && (!cameraBusy2 && !remoteVideoOn || guidanceEnabled);
            final boolean isNoFrontCamera = !controlStarted && sipSession.isMirrorEnabled() && (!cameraBusy2 || guidanceEnabled);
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

        if(renderer.isLocal){
            renderer.setVideoZoom(sipSession.getVideoZoom());
            sipSession.addObserver(renderer);
        }

        // The frame checker is reset so the no-frame state is judged again for the new stream.
        renderer.resetFrameChecker();

        AppLog.debug("SAV bindVideoOnRenderer OK: tag = "+renderer.getTag()+", name= "+renderer.getDisplayName()+", mirror ? "+renderer.mirror+", isOff ? "+renderer.isCameraOffState()+", streamId = "+streamId);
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
    private void bindRemoteOrLocalVideo(VideoViewRenderer videoView2, boolean localRendde) {
        bindRenderer(videoView2, localRendde ? localUserId : remoteContact.getUserId());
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
                if (minZoom != 1.0F && audioRouteState2 != orientation) {
                    minZoom = 1.0F;
                    pinchScale = minZoom;
                    localRenderer.setEglScale(minZoom);
                }
            }
            if(isPhotoEditorShown()){
                photoEditorView.onRotationChanged(isActivityRotated, audioRouteState2, isTablet);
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
        int displayWidth = display.getRotatedmWidth(audioRouteState2);
        int displayHeight = display.getRotatedmHeight(audioRouteState2);
        if (useUnrotatedSize()) {
            displayWidth = display.getmWidth();
            displayHeight = display.getmHeight();
        }
        int frameWidth = display.getmFrameWidth();
        int frameHeight = display.getmFrameHeight();
        float zoom = minZoom;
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
                    ? !audioController.isCameraEnabled() && (!cameraBusy2 || guidanceEnabled)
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
            photoEditorMenu.setUndoNotEnabled(!localRenderer.canUndo(localUserId));
            photoEditorMenu.setRedoNotEnabled(!localRenderer.canRedo(localUserId));
        }
    }
}
