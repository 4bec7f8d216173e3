package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.Measuring;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu.ToolType;
import app.binding.AudioRouteBinding;
import app.conference.ConferenceMediaController;
import app.databinding.shared.ArDrawManager;
import app.colors.ColorPickerDialog;
import message.DrawMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraSession;
import org.webrtc.ar.core.common.helpers.LineDrawingTouchHelper;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Call screen that owns the video layout, the drawing tools and the audio output picker; other
 * classes reach its private state through the static accessors below.
 */
@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
        implements Observer, Scene.OnUpdateListener,
        Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    private TextView textView;
    private ImageView speakerButton;
    private ImageView imageView;
    private RemoteGuidanceInformation guidanceInfo;
    private NgnContact remoteContact;
    private Measuring measuring;
    private ConferenceMediaController audioController;
    private Coordinator arCoordinator;
    private ArDrawManager arAnnotations;
    private AudioRouteBinding audioOutputBinding;
    private boolean pipAllowed;
    private Drawable activeIcon;
    private Drawable inactiveIcon;
    private Drawable disabledIcon;
    private BluetoothHeadset bluetoothHeadset;
    private Drawable headsetIcon;
    private PhotoEditorView photoEditorView;
    private ColorPickerDialog colorPicker;
    private PhotoEditorMainMenu photoEditorMenu;
    private TimerTask timerTask;
    private PTZMenu ptzMenu;
    private LocationInfo firstLocation;
    private String savedValue;
    private LocationInfo secondLocation;
    DataChannelControlManager conferenceController;
    private String localUserId;
    private boolean inCall;
    private RelativeLayout layoutRoot;
    private boolean controlVisible;
    private boolean smoothModeChanged;
    private View primaryView;
    private View secondaryView;
    private VideoViewRenderer localRenderer;
    private ViewType viewType = ViewType.ViewNone;
    private AtomicBoolean runningFlag = new AtomicBoolean(false);
    private boolean autoPreview = true;
    private List pendingItems = new ArrayList<>();
    private Map cameraInfoMap = new TreeMap<>();
    private boolean autoFocus = true;
    private AtomicBoolean pendingFlag = new AtomicBoolean(false);
    private boolean isScreenShareActive = false;
    private int lastAudioMode = -1;
    private int defaultLevel = 100;
    boolean callActive = false;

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
                    localRenderer.resetDrawing();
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
                    localRenderer.drawOwnLine(drawIndex, localUserId, step);
                    conferenceController.sendTargetedCommandSimple("", "clear", remoteContact.getUserId());
                } else if (isRemoteVideoEnabled()) {
                    if (!isActiveExpert()) {
                        if (!localRenderer.canUndoFor(localUserId)) return;
                        localRenderer.drawOwnLine(drawIndex, localUserId, step);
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
                                        if (!getArRenderer(ScreenAV.this).canClearDraw(getFreezeId5(ScreenAV.this), owner))
                                            return;
                                        getArRenderer(ScreenAV.this).drawStroke(drawIndex, getFreezeId5(ScreenAV.this), owner, step);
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
        logDebug2("SAV @setCurrentViewType vid= " + view.getId() + ", type = " + type.name());
        layoutRoot.removeAllViews();
        layoutRoot.addView(view, new FrameLayout.LayoutParams(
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

    static void callSetStreamEnabled(ScreenAV av, boolean enabled, int streamType) {
        av.setStreamEnabled(enabled, streamType);
    }

    static int callComputeIndex(ScreenAV av, int index, String value) {
        return av.computeIndex(index, value);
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

    static int callComputeIndexFor(ScreenAV av, int index, String first, String second, boolean flag) {
        return av.computeIndexFor(index, first, second, flag);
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

                        audioOutputBinding.speakerOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        autoFocus = false;
                        audioController.setBluetoothSco(false);
                        audioController.muteSpeaker(true);
                        speakerButton.setImageDrawable(getDrawable(R.drawable.btn_volume));
                        speakerButton.setSelected(audioController.isSpeakerPhoneOn());

                        audioOutputBinding.handsetOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        // autoFocus is true only while a Bluetooth route is active. Every other
                        // branch clears it.
                        autoFocus = true;
                        speakerButton.setImageDrawable(inactiveIcon);
                        speakerButton.setSelected(true);

                        audioOutputBinding.bluetoothOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        autoFocus = false;
                        speakerButton.setImageDrawable(disabledIcon);
                        speakerButton.setSelected(true);

                        // USB headsets have no fixed label, so the row shows the product name of
                        // the device that was picked.
                        audioOutputBinding.usbOption.setText(currentDevice.getProductName());
                        audioOutputBinding.usbOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                    } else if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        autoFocus = false;
                        speakerButton.setImageDrawable(headsetIcon);
                        speakerButton.setSelected(true);

                        audioOutputBinding.wiredOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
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

                audioOutputBinding.speakerOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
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
                    audioOutputBinding.wiredOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
                } else {
                    audioOutputBinding.handsetOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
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

                audioOutputBinding.bluetoothOption.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null);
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
                    audioOutputBinding.bluetoothOption.setText(btDevice.getAlias());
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


}
