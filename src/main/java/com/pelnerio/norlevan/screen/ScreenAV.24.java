package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import arcore.ArCoreDefaults;
import arcore.ArCoreSupport;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.Nodes;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import app.conference.ConferenceMediaController;
import app.discovery.DiscoveryDefaults;
import engine.AppEngine;
import app.databinding.shared.IpCameraController;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import logging.DebugLog;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.SurfaceTextureHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener,
        Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private TextView focusTextView;
    PopupMenu moreMenu;
    private AvCallSession sipSession;
    private ConferenceView conferenceView;
    private RemoteGuidanceInformation guidanceInfo;
    private VideoViewRenderer overlayRenderer;
    private Measuring measuring;
    private ConferenceMediaController mediaController;
    private Handler uiHandler;
    private PhotoEditorView photoEditorView;
    private ViewGroup bottomBar;
    private ViewGroup ptzContainer;
    private PhotoEditorMainMenu photoEditorMenu;
    private ImageView annotateButton;
    private ImageView menuToggleIcon;
    private PTZMenu ptzMenu;
    private LocationInfo locationInfo;
    RemoteGuidanceMenu remoteGuidanceMenu;
    DataChannelControlManager conferenceController;
    private Toast toast;
    private float lastTouchX;
    private float lastTouchY;
    private ConferenceConfiguration.MenuState menuState;
    private boolean callEnding;
    private boolean controlStarted;
    private boolean externalCameraShared;
    private View rootView;
    float dragStartX;
    private boolean arStarted;
    float dragStartY;
    SurfaceTextureHelper surfaceTextureHelper;
    private boolean callConnected;
    private CanvasView canvasView;
    Animation pushUpAnimation;
    private boolean backgrounded;
    private String itemCode;
    /**
     * 101: -1 means no drawing is active.
     */
    private Activity activity = this;
    private AtomicBoolean connectingFlag = new AtomicBoolean(false);
    private List pendingItems = new ArrayList<>();
    private int activeDrawIndex = -1;
    private boolean cameraBusy = false;
    private float baseScale = 1.0F;
    private String arStartUser = "";
    private boolean isScreenShareActive = false;
    /**
     * Read once from preferences when the screen is constructed. Later preference changes are not
     * seen by this instance.
     */
    private boolean pipInScreenShare = getEngine().getPreferences()
            .getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);
    boolean overlayRequested = false;
    boolean pipShown = false;
    boolean sharePaused = false;
    private int retryCount = 0;
    int frameCount = 0;

    /**
     * Static accessors let other classes read and call this screen's private members.
     */
    static Handler uiHandlerOf(ScreenAV screen) {
        return screen.uiHandler;
    }

    static void setLastTouchX(ScreenAV screen, float x) {
        screen.lastTouchX = x;
    }

    static void invokeShowStatusText(ScreenAV screen, String text, boolean flag) {
        screen.showStatusText(text, flag);
    }

    static void invokeUpdateLayout(ScreenAV screen) {
        screen.updateLayout();
    }

    /**
     * Returns null when "camera_capability" is absent, because getJSONObject throws and only
     * JSONException is caught. A failure after construction returns a partly filled bundle. The
     * feature checks use contains on one comma-joined string, so each one is a substring match.
     */
    public static CameraBundle parseCameraCapability(JsonMessage message) {
        CameraBundle cameraBundle = null;
        try {
            JSONObject capability = message.params.getJSONObject("camera_capability");
            String cameraType = capability.optString("camera_type");
            cameraBundle = new CameraBundle(cameraType);
            String features = capability.optString("camera_features");
            // The zoom fields are read only when "zoom" is listed. Range bounds come from
            // "min,max" text, and parseInt failures are not caught here.
            boolean zoomSupported = cameraBundle.supportZoom = features.contains("zoom");
            int antibanding = 1;
            if (zoomSupported) {
                cameraBundle.zoomType = capability.optString("camera_zoom");
                String zoomRange = capability.optString("camera_zoom_range");
                if (!TextUtils.isEmpty(zoomRange)) {
                    String[] bounds = zoomRange.split(",");
                    cameraBundle.minZoom = Integer.parseInt(bounds[0]);
                    cameraBundle.maxZoom = Integer.parseInt(bounds[1]);
                    cameraBundle.zoomStep = capability.optInt("camera_zoom_step");
                    cameraBundle.zoomLevels = capability.optInt("camera_zoom_levels");
                    // Missing optional keys fall back: the small step falls back to zoomStep, and
                    // nonZoom falls back to minZoom.
                    cameraBundle.smallZoomStep = capability.optInt("camera_small_zoom_step", cameraBundle.zoomStep);
                    cameraBundle.nonZoom = capability.optInt("camera_non_zoom", cameraBundle.minZoom);
                }
                cameraBundle.currentZoom = capability.optInt("camera_zoom_current");
            }
            if (cameraBundle.supportExposure = features.contains("exposure")) {
                String exposureRange = capability.optString("camera_exposure_range");
                if (!TextUtils.isEmpty(exposureRange)) {
                    String[] bounds = exposureRange.split(",");
                    cameraBundle.minExposure = Integer.parseInt(bounds[0]);
                    cameraBundle.maxExposure = Integer.parseInt(bounds[1]);
                    cameraBundle.exposureStep = capability.optInt("camera_exposure_step");
                    cameraBundle.exposureLevels = capability.optInt("camera_exposure_levels");
                }
                // Auto exposure counts as supported when the key is absent, because the default is
                // "1".
                cameraBundle.autoExposureSupported = capability.optString("camera_autoexposure_support", "1").equals("1");
                cameraBundle.manualExposure = (cameraBundle.exposureMode = capability.optString("camera_exposure_mode"))
                        .equals("manual");
                cameraBundle.currentExposure = capability.optInt("camera_exposure_current");
            }
            if (cameraBundle.supportFocus = features.contains("focus")) {
                cameraBundle.focusType = capability.optString("camera_focus");
            }
            cameraBundle.supportAntibanding = features.contains("antibanding");
            // "50" keeps the default of 1, unknown modes map to -1
            String antibandingMode = capability.optString("camera_antibanding_current", "auto");
            if ("auto".equals(antibandingMode)) {
                antibanding = 3;
            } else if ("60".equals(antibandingMode)) {
                antibanding = 2;
            } else if (!"50".equals(antibandingMode)) {
                antibanding = "off".equals(antibandingMode) ? 0 : -1;
            }
            cameraBundle.antibanding = String.valueOf(antibanding);
            cameraBundle.supportArCore = features.contains("ar_core");
            cameraBundle.frontFacing = capability.optString("camera_facing").equals("front");
            cameraBundle.supportFlashlight = features.contains("flashlight");
            cameraBundle.supportCapture = features.contains("capture");
            cameraBundle.supportRecord = features.contains("record");
            cameraBundle.supportPan = features.contains("pan");
            cameraBundle.supportTilt = features.contains("tilt");
            cameraBundle.supportSetPosition = features.contains("setposition");
            cameraBundle.supportGotoPosition = features.contains("gotoposition");
            cameraBundle.supportLaser = features.contains("laser");
            if (message.params.has("camera_info")) {
                JSONObject cameraInfo = message.params.getJSONObject("camera_info");
                cameraBundle.width = cameraInfo.optInt("camera_width", 0);
                cameraBundle.height = cameraInfo.optInt("camera_height", 0);
                cameraBundle.frameRate = cameraInfo.optInt("frame_rate", 0);
                // The camera_info values default to 0, and the bit rate defaults to 1.0, when keys
                // are missing.
                cameraBundle.bitRate = (float) cameraInfo.optDouble("bit_rate", 1.0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cameraBundle;
    }

    /**
     * The overlay is shown when an overlay is requested, photo-editor mode is on, or control has
     * started. Even then it stays hidden while the photo editor has started. The conference view
     * gets the same conditions.
     */
    private void updateOverlayRenderer() {
        if (!overlayRequested && !isPhotoEditorMode() && !controlStarted) {
            overlayRenderer.setVisibility(View.GONE);
        } else {
            overlayRenderer.setVisibility(!guidanceInfo.isPhotoEditorStarted() ? View.VISIBLE : View.GONE);
            if (!guidanceInfo.isPhotoEditorStarted()) {
                // Keeps the visible overlay above the main video surface.
                overlayRenderer.setZOrderMediaOverlay(true);
            }
        }
        conferenceView.setRemoteVideoShown(overlayRequested || isPhotoEditorMode() || controlStarted);
        conferenceView.setPhotoEditorActive(guidanceInfo.isPhotoEditorStarted());
    }

    /**
     * The popup is created and inflated once, then reused. Its items are refreshed before every
     * show.
     */
    private void showMoreMenu(View anchor) {
        if (moreMenu == null) {
            moreMenu = new PopupMenu(this, anchor);
            moreMenu.setOnMenuItemClickListener(moreMenuItemClickListener);
            moreMenu.getMenuInflater().inflate(R.menu.call_more, moreMenu.getMenu());
        }
        updateMoreMenuItems();
        moreMenu.show();
    }

    /**
     * Experts get the guidance button only while a victim is present. Operators get it only while
     * guidance is inactive. Both also require the camera to be enabled, and an external camera to
     * be shared.
     */
    private void showRemoteGuidanceLayout() {
        View parent = (View) menuToggleIcon.getParent();
        parent.setVisibility(View.VISIBLE);
        if (ConferenceConfiguration.remoteGuidanceSubMenu) {
            menuToggleIcon.setImageResource(2131231178);
        }
        Log.e("myconference-monlayout",
                "@showRemoteGuidanceLayout isUserExpert() = " + isUserExpert() + " isUserVictim ? " + isUserVictim());
        if (isUserExpert()) {
            setGuidanceButtonEnabled(isUserVictim() && (!mediaController.isExternalCamera() || externalCameraShared)
                    && !sipSession.isCameraDisabled());
            // A visible bottom bar means the PTZ menu is hidden. Toggling it here opens the PTZ
            // container.
            if (bottomBar.getVisibility() == View.VISIBLE) {
                togglePtzMenu();
            }
            if (remoteGuidanceMenu.getVisibility() != View.VISIBLE && !isPhotoEditorMode() && !isCaptureMode()) {
                toggleRemoteGuidanceMenu();
            }
        } else if (isUserOperator()) {
            setGuidanceButtonEnabled(!isGuidanceActive() && (!mediaController.isExternalCamera() || externalCameraShared)
                    && !sipSession.isCameraDisabled());
            setViewEnabled(annotateButton, isGuidanceActive());
            if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                toggleRemoteGuidanceMenu();
            }
            if (bottomBar.getVisibility() != View.VISIBLE && !isPhotoEditorMode() && !isCaptureMode() && controlStarted) {
                togglePtzMenu();
            }
            View moreContent = rootView.findViewById(R.id.moreContent);
            // The PTZ menu sizes itself from the current height of moreContent. That height is 0
            // before the layout pass.
            ptzMenu.setParentViewHeight(moreContent.getHeight());
        }
    }

    static boolean isCameraBusy(ScreenAV screen) {
        return screen.cameraBusy;
    }

    static Measuring measuringOf(ScreenAV screen) {
        return screen.measuring;
    }

    static void setLastTouchY(ScreenAV screen, float y) {
        screen.lastTouchY = y;
    }

    static void invokeSetStatusText(ScreenAV screen, String text) {
        screen.setStatusText(text);
    }

    static void invokeUpdateControls(ScreenAV screen) {
        screen.updateControls();
    }

    /**
     * Builds the properties that parseCameraCapability reads back. Key names and value formats
     * must stay in step with it. The camera source picks which probes run: IP, USB, PTZ, or the
     * session's own camera.
     */
    protected static Bundle getCameraCapabilityBundle(Activity activity,
                                                      AvCallSession sipSession,
                                                      ConferenceMediaController mediaController,
                                                      UVCCameraHelper usbCameraHelper,
                                                      IpCameraController ipCameraController) {
        StringBuilder capabilities = new StringBuilder();
        String zoomType = "zoomtolevel";
        String focusType = "areafocus";
        String facing = "back";
        String cameraType;
        // These defaults stay in effect for any value that no branch below sets. For example,
        // zoomStep stays -1, so computeZoomRange derives the step itself.
        int nonZoom = 0, minZoom = 0, maxZoom = 0, zoomStep = -1, zoomLevel = 100;
        int minExposure = -3, maxExposure = 0, exposureLevel = 0;
        boolean supportExposureAuto = false, exposureLocked = false;

        if (mediaController.isExternalCamera()) {
            if (mediaController.isIpCamera()) {
                zoomType = "zoominout";
                if (ipCameraController.isZoomSupported()) {
                    capabilities.append(",").append("zoom");
                } else {
                    // A null zoomType suppresses every camera_zoom* key further down.
                    zoomType = null;
                }
                focusType = null;
                if (ipCameraController.isFocusSupported()) {
                    capabilities.append(",").append("focus");
                    focusType = "nearfarfocus";
                }
                if (ipCameraController.isFlashlightSupported())
                    capabilities.append(",").append("flashlight");
                if (ipCameraController.isExposureSupported())
                    capabilities.append(",").append("exposure");
                cameraType = "ip";
            } else if (!mediaController.isPtzCamera()) {
                int[] zoomRange = usbCameraHelper != null ? usbCameraHelper.Q() : null;
                if (zoomRange != null) {
                    capabilities.append(",").append("zoom");
                    if (!NgnProject.useZoomToLevel()) {
                        zoomType = "zoominout";
                    }
                    minZoom = zoomRange[0];
                    maxZoom = zoomRange[1];
                    zoomStep = zoomRange[2];
                    zoomLevel = usbCameraHelper.H();
                } else {
                    zoomType = null;
                }

                int[] exposureRange = usbCameraHelper != null ? usbCameraHelper.J() : null;
                if (exposureRange != null) {
                    capabilities.append(",").append("exposure");
                    minExposure = exposureRange[0];
                    maxExposure = exposureRange[1];
                    int exposureStep = exposureRange[2];
                    exposureLevel = usbCameraHelper.G();
                    supportExposureAuto = usbCameraHelper.U();
                    exposureLocked = usbCameraHelper.E();
                }

                int[] panTiltRange = usbCameraHelper != null ? usbCameraHelper.N() : null;
                if (panTiltRange != null)
                    capabilities.append(",").append("pan");
                if (usbCameraHelper != null)
                    usbCameraHelper.P();
                if (panTiltRange != null)
                    capabilities.append(",").append("tilt");

                int focusMode = -1;
                if (usbCameraHelper != null) {
                    focusMode = usbCameraHelper.K();
                }
                if (focusMode >= 0) {
                    capabilities.append(",").append("focus");
                    if (focusMode != 0) {
                        focusType = "nearfarfocus";
                    }
                } else {
                    focusType = null;
                }

                cameraType = "usb";
            } else {
                DebugLog.write(null, "@getCameraCapabilityBundleInfo " + mediaController.getCameraName()
                        + " - " + DiscoveryDefaults.DEFAULT_CONFIG.getCameraName());
                // PTZ features are advertised only when the configured PTZ camera name matches the
                // active camera. Otherwise the feature list ends up holding only capture and
                // record.
                if (DiscoveryDefaults.DEFAULT_CONFIG.isPtzEnabled()
                        && !TextUtils.isEmpty(DiscoveryDefaults.DEFAULT_CONFIG.getCameraName())
                        && DiscoveryDefaults.DEFAULT_CONFIG.getCameraName().equals(mediaController.getCameraName())) {
                    if (DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapability().isPanTiltSupported()
                            || (DiscoveryDefaults.DEFAULT_CONFIG.getZoomInfo().getZoomRange() != null)) {
                        capabilities.append(",").append("pan");
                        capabilities.append(",").append("tilt");
                    }

                    if (DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapability().isZoomSupported()
                            || (DiscoveryDefaults.DEFAULT_CONFIG.getZoomInfo().getZoomLevelList() != null)) {
                        capabilities.append(",").append("zoom");
                    }

                    capabilities.append(",").append("setposition");
                    capabilities.append(",").append("gotoposition");
                }
                // The PTZ camera reports no zoom or focus type whether or not the name matched.
                zoomType = null;
                focusType = null;
                cameraType = "ip";
            }
        } else {
            if (sipSession.isZoomSupported()) {
                capabilities.append(",").append("zoom");
                nonZoom = sipSession.getNonZoomValue();
                minZoom = sipSession.getMinZoom();
                maxZoom = sipSession.getMaxZoom();
                zoomLevel = sipSession.getCurrentZoom();
                // The session camera advertises pan and tilt only with zoom support, and only for
                // a non-front camera.
                if (!sipSession.isFrontCamera()) {
                    capabilities.append(",").append("pan");
                    capabilities.append(",").append("tilt");
                }
            } else {
                zoomType = null;
            }
            if (sipSession.isFrontCamera()) {
                facing = "front";
            }
            if (sipSession.isFocusSupported()) {
                capabilities.append(",").append("focus");
            } else {
                focusType = null;
            }
            if (sipSession.isFlashlightSupported())
                capabilities.append(",").append("flashlight");
            if (sipSession.isExposureSupported())
                capabilities.append(",").append("exposure");
            // ARCore is advertised only on API 24 or later, and only when the preference allows it
            // and ArCoreSupport reports it available.
            if (Build.VERSION.SDK_INT >= 24
                    && AppEngine.getInstance().getPreferences().getBoolean("ENABLE_ARCORE", ArCoreDefaults.ENABLED_BY_DEFAULT)
                    && ArCoreSupport.isAvailable(activity, false, true)) {
                capabilities.append(",").append("ar_core");
            }
            // The session camera always reads the exposure values, even without "exposure". They
            // are only written out when the feature list contains it.
            int[] exposureRange = sipSession.getExposureRange();
            minExposure = exposureRange[0];
            maxExposure = exposureRange[1];
            exposureLevel = sipSession.getCurrentExposure();
            supportExposureAuto = sipSession.isAutoExposureSupported();
            exposureLocked = sipSession.isManualExposure();
            cameraType = "main";
        }

        // Capture and record are always appended. The list is therefore never empty, and
        // substring(1) always drops exactly the leading comma.
        capabilities.append(",").append("capture").append(",").append("record");
        String cap = capabilities.substring(1);
        Bundle props = new Bundle();
        props.putString("camera_type", cameraType);
        props.putString("camera_facing", facing);
        props.putString("camera_features", cap);

        if (zoomType != null) {
            props.putString("camera_zoom", zoomType);
            // Range, step and level keys are written only with a positive maxZoom. The lower bound
            // sent is the raw minZoom, while the upper bound comes from computeZoomSteps.
            if (maxZoom > 0) {
                int[] zooms = computeZoomSteps(minZoom, maxZoom, zoomStep, nonZoom);
                props.putString("camera_zoom_range", minZoom + "," + zooms[1]);
                props.putString("camera_zoom_step", String.valueOf(zooms[2]));
                props.putString("camera_zoom_levels", String.valueOf(zooms[3]));
                // A minimum below 100 also sends a fixed small step of 10 together with the
                // non-zoom value.
                if (minZoom < 100) {
                    props.putString("camera_small_zoom_step", String.valueOf(10));
                    props.putString("camera_non_zoom", String.valueOf(nonZoom));
                }
            }
            props.putString("camera_zoom_current", String.valueOf(zoomLevel));
        }

        if (focusType != null) {
            props.putString("camera_focus", focusType);
        }

        if (cap.contains("exposure")) {
            // With maxExposure at 0 or below, no range is sent. Only the current value and the
            // modes are written.
            if (maxExposure > 0) {
                int[] exposureInfo = computeExposureRange(minExposure, maxExposure);
                props.putString("camera_exposure_range", exposureInfo[0] + "," + exposureInfo[1]);
                props.putString("camera_exposure_step", String.valueOf(exposureInfo[2]));
                props.putString("camera_exposure_levels", String.valueOf(exposureInfo[3]));
            }
            props.putString("camera_exposure_current", String.valueOf(exposureLevel));
            props.putString("camera_autoexposure_support", supportExposureAuto ? "1" : "0");
            props.putString("camera_exposure_mode", exposureLocked ? "manual" : "auto");
        }

        JSONObject cameraInfo = new JSONObject();
        try {
            int[] outputResolution = sipSession.getOutputResolution();
            int width = outputResolution[0];
            int height = outputResolution[1];
            // The main camera reports its capture size when it has one, instead of the output
            // resolution.
            if ("main".equals(cameraType) && sipSession.getCaptureSize() != null) {
                width = sipSession.getCaptureSize().getWidth();
                height = sipSession.getCaptureSize().getHeight();
            }
            cameraInfo.put("camera_width", width);
            cameraInfo.put("camera_height", height);
            cameraInfo.put("frame_rate", sipSession.getFrameRate());
            cameraInfo.put("bit_rate", sipSession.getCurrentBitrate());
        } catch (Exception ignore) {
        }
        props.putString("camera_info", cameraInfo.toString());
        return props;
    }

    /**
     * The photo-editor menu replaces the main controls while an editor or AR mode is active, or
     * while drawing without an image. Otherwise the main controls come back and the editor menu is
     * removed.
     */
    private void toggleMainControls() {
        if (pushUpAnimation == null) {
            pushUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_up_in);
        }

        if (photoEditorMenu.getVisibility() != View.VISIBLE
                && (isPhotoEditorMode() || guidanceInfo.isARStarted() || guidanceInfo.isARCoreStarted() || guidanceInfo.isPhotoEditorStarted()
                || isDrawingMode() && !photoEditorView.hasImage())) {
            View mainControlView = rootView.findViewById(R.id.incall_video_control_main);
            mainControlView.clearAnimation();
            mainControlView.setVisibility(View.INVISIBLE);
            if (controlStarted && isUserExpert())
                remoteGuidanceMenu.setVisibility(View.INVISIBLE);
            photoEditorMenu.startAnimation(pushUpAnimation);
            photoEditorMenu.setVisibility(View.VISIBLE);
        } else {
            View menu = rootView.findViewById(R.id.incall_video_control_main);
            menu.startAnimation(pushUpAnimation);
            menu.setVisibility(View.VISIBLE);
            photoEditorMenu.clearAnimation();
            photoEditorMenu.setVisibility(View.GONE);
        }

        // The move selector is on only while the editor menu is not visible.
        photoEditorMenu.setUsingMoveSelector(photoEditorMenu.getVisibility() != View.VISIBLE);

    }

    private void setCameraActive(boolean active) {
        if (active) {
            AppEngine.getInstance().getAudioManager().startCamera();
        } else {
            AppEngine.getInstance().getAudioManager().stopCamera();
        }
    }

    private void showLaserMenu() {
        // Nothing is shown when there are no items. Item text is matched against the string
        // resources to decide whether to send laser on or off.
        final CharSequence[] items = buildMenuItems();
        if (items == null || items.length == 0) {
            return;
        }

        openDialog("", items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CharSequence item = items[which];
                if (item.equals(getString(R.string.menu_laser_off))) {
                    conferenceController.sendLaserToggle(false);
                } else if (item.equals(getString(R.string.menu_laser_on))) {
                    conferenceController.sendLaserToggle(true);
                }
            }
        }, "");
    }

    static boolean isPipInScreenShare(ScreenAV screen) {
        return screen.pipInScreenShare;
    }

    static List pendingItemsOf(ScreenAV screen) {
        return screen.pendingItems;
    }

    static void setArStartUser(ScreenAV screen, String user) {
        screen.arStartUser = user;
    }

    static void invokeUpdateOverlayRenderer(ScreenAV screen) {
        screen.updateOverlayRenderer();
    }

    static void invokeUpdateMenus(ScreenAV screen) {
        screen.updateMenus();
    }

    /**
     * Exposure always uses a step of 1, so every integer between min and max is one level.
     * Example: -3..3 gives {-3, 3, 1, 7}.
     */
    public static int[] computeExposureRange(int minExposure, int maxExposure) {
        return computeZoomRange(minExposure, maxExposure, 1);
    }

    private void toggleRemoteGuidanceMenu() {
        if (pushUpAnimation == null) {
            pushUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_up_in);
        }

        View menu = rootView.findViewById(R.id.incall_video_control_main);
        // The guidance menu and the main controls swap visibility. The focus text is hidden while
        // the guidance menu is shown.
        if (remoteGuidanceMenu.getVisibility() != View.VISIBLE) {
            menu.clearAnimation();
            menu.setVisibility(View.INVISIBLE);
            remoteGuidanceMenu.startAnimation(pushUpAnimation);
            remoteGuidanceMenu.setVisibility(View.VISIBLE);
            focusTextView.setVisibility(View.GONE);
        } else {
            remoteGuidanceMenu.clearAnimation();
            remoteGuidanceMenu.setVisibility(View.INVISIBLE);
            menu.startAnimation(pushUpAnimation);
            menu.setVisibility(View.VISIBLE);
            focusTextView.setVisibility(View.VISIBLE);
        }
        // The menu state is left unchanged during editing or capture.
        if (!photoEditorView.isEditing() && !isCaptureMode()) {
            menuState = (remoteGuidanceMenu.getVisibility() != View.VISIBLE) ? ConferenceConfiguration.MenuState.MainMenu
                    : ConferenceConfiguration.MenuState.SubMenu;
        }
    }

    private void handleNodes(Nodes nodes) {
    }

    static boolean isCallEnding(ScreenAV screen) {
        return screen.callEnding;
    }

    static LocationInfo locationInfoOf(ScreenAV screen) {
        return screen.locationInfo;
    }

    static void setBaseScale(ScreenAV screen, float scale) {
        screen.baseScale = scale;
    }

    static void invokeToggleMainControls(ScreenAV screen) {
        screen.toggleMainControls();
    }

    static void invokeShowLaserMenu(ScreenAV screen) {
        screen.showLaserMenu();
    }

    // Returns {lower, upper, step, levels}: the levels are centered between min and max.
    public static int[] computeZoomRange(int min, int max, int step) {
        int levels;
        // A step of zero or less means the caller has none, so both step and levels come from
        // computeStepInfo. Only indices 2 and 3 of its result are used here.
        if (step <= 0) {
            int[] stepInfo = computeStepInfo(min, max);
            step = stepInfo[2];
            levels = stepInfo[3];
        } else {
            int value;
            // The empty loop exists only to find the first value past max. Levels then counts min,
            // min + step, and so on up to max. Example: min 0, max 250, step 100 gives levels 3.
            for (value = min; value <= max; value += step) {
            }
            levels = (value - min) / step;
        }
        int[] result = new int[4];
        // The level grid is centered inside [min, max] instead of starting at min, so any slack is
        // split evenly between both ends. Example: min 0, max 250, step 100 gives center 125, half
        // span 100, and the result {25, 225, 100, 3}.
        float center = (max + min) / 2.0F;
        float halfSpan = (levels - 1) / 2.0F * step;
        // The int casts truncate toward zero, so odd spans can lose a fraction at either end.
        int upper = (int) (center + halfSpan);
        int lower = (int) (center - halfSpan);
        String message = "SAV Camera exposure info: " + min + ", " + max + ", " + lower + ", " + upper + ", " + step + ", " + levels;
        result[0] = lower;
        result[1] = upper;
        result[2] = step;
        result[3] = levels;
        AppLog.log(message);
        return result;
    }

    private void togglePtzMenu() {
        if (pushUpAnimation == null) {
            pushUpAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_up_in);
        }
        // The bottom bar and the PTZ container swap visibility, and the toggle icon follows.
        if (ptzContainer.getVisibility() != View.VISIBLE) {
            bottomBar.clearAnimation();
            bottomBar.setVisibility(View.INVISIBLE);
            ptzContainer.startAnimation(pushUpAnimation);
            ptzContainer.setVisibility(View.VISIBLE);
            menuToggleIcon.setImageResource(2131231178);
        } else {
            ptzContainer.clearAnimation();
            ptzContainer.setVisibility(View.INVISIBLE);
            bottomBar.startAnimation(pushUpAnimation);
            bottomBar.setVisibility(View.VISIBLE);
            menuToggleIcon.setImageResource(2131231331);
        }
        if (!photoEditorView.isEditing() && !isCaptureMode()) {
            // Here a visible PTZ container maps to MainMenu. That is the opposite of the mapping
            // used in toggleRemoteGuidanceMenu.
            menuState = (ptzContainer.getVisibility() == View.VISIBLE) ? ConferenceConfiguration.MenuState.MainMenu
                    : ConferenceConfiguration.MenuState.SubMenu;
        }
    }

    private void handleNodePair(Nodes nodes, Nodes updates) {
    }

    void showToast(CharSequence text, int duration) {
        showToastWithGravity(text, duration, false);
    }

    void showToastWithGravity(CharSequence text, int duration, boolean inCenter) {
        // The toast is reused only on API 25. Every other version builds a new Toast for each
        // call.
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
            toast = Toast.makeText(activity, "", duration);
        toast.setText(text);
        toast.setDuration(duration);
        // Gravity is only ever set to center here. A reused toast keeps a center setting from an
        // earlier call.
        if (inCenter)
            toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
