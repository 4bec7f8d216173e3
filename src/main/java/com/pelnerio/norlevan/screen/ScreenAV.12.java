package com.pelnerio.norlevan.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Messenger;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.ar.sceneform.Scene;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import app.binding.AudioRouteBinding;
import app.notification.AppContext;
import app.util.AndroidUtils;
import app.util.UiHelper;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TimerTask;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.AvCallSession.CallLogWriter;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraVideoCapturer;
import debug.DebugLog;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
        implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, android.view.View.OnClickListener {

    private String arStartUser = "";
    private boolean hasBluetooth;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private TextView statusText2;
    private boolean isVideoCall;
    private BroadcastReceiver bluetoothReceiver;
    private AudioRouteBinding audioOutputBinding;
    private View pipView;
    private View contentView;
    private NgnContact remoteContact;
    private boolean hideSmallVideo;
    PopupMenu popupMenu;
    private ImageView externalCameraButton;
    private Drawable activeIcon;
    private Drawable inactiveIcon;
    private Drawable disabledIcon;
    private Drawable headsetIcon;
    private AudioManager.OnCommunicationDeviceChangedListener commDeviceListener;
    private int audioRouteState = -1;
    private TimerTask refreshTask;
    private String localUserId;
    private int lastAudioMode = -1;
    private CallLogWriter logger;
    private AvCallSession sipSession;
    private boolean arStarted;

    private PhotoEditorMainMenu photoEditorMenu;
    private boolean bluetoothActive = false;
    private Map activeRenderers;
    boolean hasExternalCamera = false;
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler2;
    boolean cameraBusy2 = false;
    boolean pendingCameraOpen = false;
    boolean remoteVideoOn = false;
    private boolean isCallEnding = false;
    Messenger serviceMessenger = null;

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
        audioOutputBinding.speakerOption.setChecked(true);
        audioOutputBinding.speakerOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
        audioOutputBinding.speakerOption.setOnCheckedChangeListener(this);
        audioOutputBinding.handsetOption.setOnCheckedChangeListener(this);
        audioOutputBinding.bluetoothOption.setOnCheckedChangeListener(this);
        audioOutputBinding.usbOption.setOnCheckedChangeListener(this);
        audioOutputBinding.wiredOption.setOnCheckedChangeListener(this);
        audioOutputBinding.speakerOption.setOnClickListener(this);
        audioOutputBinding.handsetOption.setOnClickListener(this);
        audioOutputBinding.bluetoothOption.setOnClickListener(this);
        audioOutputBinding.usbOption.setOnClickListener(this);
        audioOutputBinding.wiredOption.setOnClickListener(this);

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
                                getSessionHandler(ScreenAV.this).bluetoothOption.setChecked(true);
                                if (getBluetoothHeadset(ScreenAV.this) != null) {
                                    // If more than one connected device reports audio, the last
                                    // one in the list sets the label text.
                                    for (BluetoothDevice device : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                                        if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(device)) {
                                            getSessionHandler(ScreenAV.this).bluetoothOption.setText(device.getAlias());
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
                                                    getSessionHandler(ScreenAV.this).bluetoothOption.setText(device.getAlias());
                                                }
                                            }
                                        }
                                    }
                                }
                                if (isMainVideoAllowed(ScreenAV.this)) {
                                    if (getSessionHandler(ScreenAV.this) != null) {
                                        getSessionHandler(ScreenAV.this).bluetoothOption.setChecked(true);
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
                                getSessionHandler(ScreenAV.this).bluetoothOption.setText(mDevice.getAlias());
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
                                getSessionHandler(ScreenAV.this).bluetoothOption.setText(mDevice.getAlias());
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
        externalCameraButton.setSelected(cameraBusy2 || remoteVideoOn);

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

    static String getOutputDeviceName(ScreenAV screen) {
        return screen.arStartUser;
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

        // The renderer must already be stored in activeRenderers under this trackID; events for
        // unknown tracks are ignored.
        VideoViewRenderer renderer = (VideoViewRenderer) activeRenderers.get(trackID);

        if (renderer == null) {
            return;
        }

        renderer.setTag(trackID);
        if (cameraOn) {
            renderer.setAutoResizeRenderer(true);
            renderer.setZOrderMediaOverlay(true);
            // The renderer is attached even when it is hidden for remote guidance or
            // picture-in-picture, so it is in place once those modes end.
            renderer.setVisibility(!isRemoteGuidanceActive() && !isPictureInPicture() ? View.VISIBLE : View.GONE);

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
        // remote guidance nor picture-in-picture is active.
        if (isCallEnding && trackID.startsWith(localUserId) && !isRemoteGuidanceActive() && !isPictureInPicture() && cameraOn) {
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

        AppLog.l("SAV setSurfaceView  viewWidth = " + viewWidth+
                " viewHeight = " + viewHeight+ " layoutParams.width = " + layoutParams.width+
                " layoutParams.height = " + layoutParams.height+
                " screenSize.x = "+screenSize.x+" screenSize.y = "+screenSize.y);
        // Only the passed params object is changed. The caller must apply it to the view for the
        // new size to take effect.
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
    }
}
