/*
 * Runs a foreground service that turns a MediaProjection into screen-share frames for the active
 * call session. onStartCommand obtains the projection and calls initVirtualDisplay, which sizes
 * the capture and follows one of three paths chosen by the MISC_SCREENSHARE_MODE setting. In mode
 * 2 a virtual display fills a hardware-buffer ImageReader, and Filament draws each image onto the
 * session's SurfaceTexture. In mode 0 RGBA images are converted to NV21 bytes on a looper thread.
 * Any other mode lets the display draw straight into the SurfaceTexture. A Choreographer callback
 * paces mode 2 rendering and mode 0 byte feeding, orientation changes rebuild the capture through
 * releaseCaptureResources, and onDestroy tears everything down.
 */
package com.pelnerio.norlevan.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.IndexBuffer;
import com.google.android.filament.Material;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.Stream;
import com.google.android.filament.SwapChain;
import com.google.android.filament.Texture;
import com.google.android.filament.TextureSampler;
import com.google.android.filament.VertexBuffer;
import com.google.android.filament.View;
import com.google.android.filament.Viewport;
import com.google.ar.sceneform.math.Matrix;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.EngineInstance;
import com.google.ar.sceneform.utilities.AssetUtilsKt;
import com.google.ar.sceneform.utilities.BufferUtilsKt;
import com.google.ar.sceneform.utilities.M4;
import com.google.ar.sceneform.utilities.ModelBuffers;
import com.google.ar.sceneform.utilities.RenderUtilsKt;
import com.google.ar.sceneform.utilities.VectorsKt;
import com.pelnerio.facepro.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.notification.AppFlags;
import app.notification.NotificationEngine;
import app.conference.CallObservable;
import app.util.BitmapUtils;
import app.util.ScreenShareSettings;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;

public class ScreenCaptureService extends Service {
    /**
     * Padded frame size reported to the session and used as the SurfaceTexture buffer size. It
     * comes either from CameraEnumerationAndroid.findClosestBiggerOrEqualSize or from rounding the
     * capture size up to multiples of 8 and 16.
     */
    int wrapperWidth;
    int wrapperHeight;
    private final String tag = "ScreenCaptureService";
    /**
     * Starts true, so releaseFilamentResources returns early until setupFilament has cleared it.
     * It is set back to true on the first release, so a second call does nothing.
     */
    private boolean isReleased = true;
    /**
     * Re-read from settings on every initVirtualDisplay call. 2 selects the Filament path, 0 the
     * CPU byte path, and any other value the direct SurfaceTexture path.
     */
    private int screenshareMode = 0;

    private Intent projectionData;
    private AvCallSession session;
    private boolean isVp9Codec;
    private WindowManager windowManager;
    /**
     * Size and density passed to createVirtualDisplay. The width and height are also the unpadded
     * size given to the session with each frame.
     */
    private int screenWidth, screenHeight, densityDpi;
    private Handler mainHandler;
    /**
     * Orientation the current capture was built for. Both orientation checks compare against it
     * and rebuild only when the display no longer agrees with it.
     */
    private boolean isPortrait;

    private BroadcastReceiver orientationReceiver;

    private static final Color BLACK = new Color(0.0F, 0.0F, 0.0F, 1.0F);
    private Engine filamentEngine;
    private Renderer renderer;
    private Scene scene;
    private View filamentView;
    private Camera camera;
    private SwapChain swapChain;
    private Stream stream;
    /**
     * Set once setupFilament has a swap chain and cleared on release. The frame callback skips
     * mode 2 rendering while it is false.
     */
    private boolean surfaceReady;
    /**
     * Taken when the service is constructed on the main thread, so frame callbacks and the
     * Filament rendering they drive run on the main looper.
     */
    private Choreographer choreographer = Choreographer.getInstance();
    /**
     * Set only for 1080x2400 or 2400x1080 captures in the direct path. When non-null, the frame
     * listener passes it instead of the SurfaceTexture's own transform.
     */
    float[] uvTransformMatrix;

    // screen capture
    private final boolean useAudio = false;
    /**
     * Result code from the projection permission request, passed with the "data" intent to
     * getMediaProjection.
     */
    private int resultCode;
    private MediaProjection mediaProjection;

    AudioRecord audioRecord;
    /**
     * Looper thread whose handler receives mode 0 ImageReader callbacks.
     */
    private CaptureThread captureThread;

    private boolean isCapturing = false;
    private VirtualDisplay virtualDisplay;
    private Timer timer;
    private ImageReader imageReader;
    private SurfaceTextureHelper textureHelper;
    /**
     * Newest image handed to the Filament stream. It is closed by closeImage when Filament is done
     * with it, or directly during release.
     */
    private Image latestImage;
    private Surface previewSurface;

    private Runnable imageCloseTask;
    private Texture cameraTexture = null;
    /**
     * Vertex buffer slots used by createMeshBuffers: positions go in buffer 0 and UVs in buffer 1.
     */
    private int positionAttrIndex = 0;
    private int uvAttrIndex = 1;
    /**
     * Entity handles, where 0 means no entity. releaseFilamentResources resets them to 0 after
     * destroying them.
     */
    private int renderableEntity = 0;
    private int cameraEntity = 0;
    private Material material;
    private VertexBuffer vertexBuffer;
    private IndexBuffer indexBuffer;
    private MaterialInstance materialInstance;
    private SurfaceTextureHelper.OnTextureFrameAvailableListener textureFrameListener;
    private Surface surface;
    /**
     * Read once when the service is constructed, so changing the setting later has no effect on a
     * running share.
     */
    private boolean preferVideoQuality = ScreenShareSettings.isPreferVideoQuality();

    private final Matrix projectionMatrix = new Matrix();
    private final double[] projectionValues = new double[16];
    private float nearPlane = 0.1F;
    private float farPlane = 20.0F;
    private float fieldOfView = 45.0F;

    /**
     * Rebuilds the capture only when both the new configuration orientation and the real display
     * size disagree with isPortrait. Example: isPortrait is true and the new orientation is
     * landscape, but getRealSize still reports 1080x2400 (x < y); the method returns and the
     * capture is kept.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        logInfo("ScreenCaptureService onConfigurationChanged  isPortrait ? " + isPortrait +
                ", orientation = " + newConfig.orientation + ", w = " + realSize.x + ", h = " + realSize.y + ", getResources = " + getResources().getConfiguration().orientation);
        // nothing to do while the orientation still matches the current capture
        if (isPortrait && (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || realSize.x < realSize.y)
                || !isPortrait && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || realSize.x > realSize.y)) {
            return;
        }

        // The new value is taken from the service's current resources rather than from newConfig.
        // releaseCaptureResources then rebuilds, or asks observers to rebuild, at the new
        // orientation.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        releaseCaptureResources();
    }

    int audioBitrate = 32000;
    int captureMode = 1;

    /**
     * Registers a local-broadcast receiver for the app's orientation action. It complements
     * onConfigurationChanged by checking the display rotation instead of the configuration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Example: isPortrait is true, rotation is ROTATION_90 and the real size is 2400x1080.
        // Neither early return matches, so isPortrait becomes false and the capture is released
        // and rebuilt. A ROTATION_0 or ROTATION_180 reading, or a taller-than-wide size, keeps a
        // portrait capture.
        orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                logInfo("ScreenCaptureService @onReceive >> " + action);
                if ("com.pelnerio.facepro.ACTION_SCREEN_ORIENTATION_CHANGED".equals(action)) {
                    Point realSize = new Point();
                    windowManager.getDefaultDisplay().getRealSize(realSize);
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    logInfo("ScreenCaptureService onConfigurationChanged  isPortrait ? " + isPortrait + ", rotation = " + rotation + ", w = " + realSize.x + ", h = " + realSize.y + ", getResources = " + getResources().getConfiguration().orientation);
                    // nothing to do while the rotation still matches the current capture
                    if (isPortrait && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
                            || realSize.x < realSize.y)) {
                        return;
                    }

                    if (!isPortrait && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
                            || realSize.x > realSize.y)) {
                        return;
                    }

                    // Portrait is derived from the rotation alone, so ROTATION_90 and ROTATION_270
                    // mark the rebuilt capture as landscape.
                    isPortrait = (rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180);
                    releaseCaptureResources();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(orientationReceiver,
                new IntentFilter("com.pelnerio.facepro.ACTION_SCREEN_ORIENTATION_CHANGED"));
        logInfo("ScreenCaptureService onCreate " + (screenshareMode));
    }

    /**
     * Computes the texture transform used when a width x height frame is drawn
     * into a paddW x paddH buffer: the frame is flipped vertically and scaled
     * to the padded size.
     *
     * @param width,height frame size
     * @param paddW, paddH padded buffer size
     * @return the transform as a 4x4 column-major matrix
     */
    private float[] computeUvTransform(int width, int height, int paddW, int paddH) {
        float w = 1.0f;
        float h = 1.0f;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.reset();
        // The matrix calls prepend, so a texture coordinate is first shifted by -dy, then scaled
        // by padd/size with its y flipped, then shifted back by +dy. When paddH equals height, dy
        // is 0.5; for height 1080 in a 1088 buffer, dy = 0.5 + 8 / 4 / 1088 ≈ 0.50184.
        float dy = 0.5f + ((float) paddH - (float) height) / 4.0f / (float) paddH;
        logInfo("ScreenCaptureService @getTransformMatrix dy: " + dy);
        matrix.preTranslate(0, dy);
        // w and h are both 1, so this step only flips the y axis.
        matrix.preScale(w, -h);
        matrix.preScale(paddW / (float) width, paddH / (float) height);
        matrix.preTranslate(0, -dy);
        return RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);
    }

    /**
     * Tears down the display-side objects so the capture can be rebuilt after an orientation
     * change. The Filament objects, the session and the projection callback are left in place. The
     * imageReader and virtualDisplay fields are not nulled here; the next initVirtualDisplay
     * replaces them.
     */
    private void releaseCaptureResources() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        // From API 33 the projection itself is stopped, so that projection is not reused;
        // observers are notified below instead of this method rebuilding.
        if (mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaProjection.stop();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (textureHelper != null) {
            textureHelper.stopListening();
        }
        // A rebuild happens only while the session is still in a call with screen sharing switched
        // on. setFlashOn(true) in initVirtualDisplay is what marks sharing as on.
        if (session != null && session.isFlashOn() && session.getInviteState() == NgnInviteSession.InviteState.INCALL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                CallObservable.getInstance().notifyScreenRecordingConfigChanged();
            } else {
                // Passing true keeps the current session, codec flag and Filament objects, and
                // only resizes the camera projection and viewport.
                initVirtualDisplay(true);
            }
        }
    }

    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onCapturedContentResize(int width, int height) {
            super.onCapturedContentResize(width, height);
            logInfo("ScreenCaptureService mediaProjectionCallback @onCapturedContentResize width = " + width +", height = " + height);
        }

        @Override
        public void onCapturedContentVisibilityChanged(boolean isVisble) {
            super.onCapturedContentVisibilityChanged(isVisble);
            logInfo("ScreenCaptureService mediaProjectionCallback @onCapturedContentVisibilityChanged ? " + isVisble);
        }

        @Override
        public void onStop() {
            super.onStop();
            logInfo("ScreenCaptureService mediaProjectionCallback @onStop");
        }
    };

    /**
     * Static, so the value is shared across service instances. It starts at 30 and is raised to 60
     * by the scaled-size branch of initVirtualDisplay. The frame callback uses it to divide time
     * into ticks.
     */
    private static int maxFrameRate = 30;
    /**
     * Builds one capture pipeline for the current orientation and settings, then starts frame
     * delivery. When reuseFilament is false it first looks up the active session and returns
     * before touching anything else if there is none. The session, texture helper and
     * mediaProjection must be valid here, because each mode dereferences them.
     */
    private void initVirtualDisplay(boolean reuseFilament) {
        screenshareMode = NotificationEngine.getInstance().getSettings().getInt("MISC_SCREENSHARE_MODE",
                ConfigDefaults.DEFAULT_SCREENSHARE_MODE);
        // Mode 2 reads frames through Image.getHardwareBuffer, which exists from API 28, so older
        // devices fall back to mode 1.
        if (screenshareMode == 2 && Build.VERSION.SDK_INT < 28) {
            screenshareMode = 1;
        }

        final Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        // On phones with preferVideoQuality, the native size and density are kept. Otherwise the
        // short side is set to a fixed width and the long side is scaled to match.
        if (preferVideoQuality && !AppFlags.isTablet()){
            screenWidth = realSize.x;
            screenHeight = realSize.y;
            densityDpi = dm.densityDpi;
        } else {
            maxFrameRate = 60;
            // Example: in portrait with a real size of 1080x2400 and w = 720, the ratio is 720 /
            // 1080 ≈ 0.6667, giving a 720x1600 capture. In landscape with 2400x1080, the result is
            // 1600x720.
            int w = AppFlags.isTablet() && preferVideoQuality ? 1080 : ScreenShareSettings.getVideoSize();
            if (isPortrait) {
                screenWidth = w;
                float aspectRatio = Float.valueOf(w) / Float.valueOf(realSize.x);
                screenHeight = (int) (realSize.y * aspectRatio);
            } else {
                screenHeight = w;
                float aspectRatio = Float.valueOf(w) / Float.valueOf(realSize.y);
                screenWidth = (int) (realSize.x * aspectRatio);
            }

            // Scaled captures use the platform default density instead of the device's own
            // density.
            densityDpi = DisplayMetrics.DENSITY_DEFAULT;
        }

        logInfo("ScreenCaptureService initVirtualDisplay mScreenWidth = " + screenWidth + " mScreenHeight = " + screenHeight + "\n\t w = " + realSize.x + " h = " + realSize.y + " SCREENSHARE_MODE ? " + screenshareMode +" preferVideoQuality ? " + preferVideoQuality);

        if (!reuseFilament) {
            // Only the first build looks up the session and the codec. Rebuilds keep the values
            // found here.
            session = AvCallSession.findActiveSession();
            if (session == null) {
                return;
            }
            // The codec name is compared case-insensitively against two names. A match switches
            // padding to plain 8/16 rounding instead of the closest-size lookup.
            if (!TextUtils.isEmpty(session.getVideoCodec()) && ("vp9".equals(session.getVideoCodec().toLowerCase()) || "sfdvpro".equals(session.getVideoCodec().toLowerCase()))) {
                isVp9Codec = true;
            } else {
                isVp9Codec = false;
            }
            session.resetFrameSeq();
        }

        // The Filament path: the virtual display fills a private-format ImageReader, and
        // setupFilament draws each image into the session's SurfaceTexture at the padded size.
        if (screenshareMode == 2) {
            // The lookup takes the landscape order (long side, short side), so for portrait the
            // arguments and results are swapped.
            if (!isVp9Codec && preferVideoQuality) {
                int[] res;
                if (isPortrait) {
                    res = CameraEnumerationAndroid.findClosestBiggerOrEqualSize(screenHeight, screenWidth);
                    wrapperWidth = res[1];
                    wrapperHeight = res[0];
                } else {
                    res = CameraEnumerationAndroid.findClosestBiggerOrEqualSize(screenWidth, screenHeight);
                    wrapperWidth = res[0];
                    wrapperHeight = res[1];
                }
            } else {
                if (isPortrait) {
                    // This rounds up to the next multiple of 8, and of 16 for the long side.
                    // Example: portrait 1080x2340 gives 1080 x ((2340 + 15) / 16 → 147) * 16 =
                    // 2352.
                    wrapperWidth = ((int) ((double) (screenWidth + 7) / 8.0)) * 8;
                    wrapperHeight = ((int) ((double) (screenHeight + 15) / 16.0)) * 16;
                } else {
                    wrapperWidth = ((int) ((double) (screenWidth + 15) / 16.0)) * 16;
                    wrapperHeight = ((int) ((double) (screenHeight + 7) / 8.0)) * 8;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Seven images let Filament hold several buffers while new frames arrive. The
                // PRIVATE format means the pixels are reached only through the hardware buffer,
                // not from the CPU.
                imageReader = ImageReader.newInstance(screenWidth, screenHeight, ImageFormat.PRIVATE, 7,
                        preferVideoQuality ? HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE : ScreenShareSettings.getSampleBuffer());
            } else {
                imageReader = ImageReader.newInstance(screenWidth, screenHeight, ImageFormat.PRIVATE, 7);
            }
            surface = imageReader.getSurface();
            textureHelper = session.getScreenCapturer().getSurfaceHelper();
            // The first build creates the whole Filament scene. A rebuild only refits the camera
            // aspect and the viewport to the new capture size.
            if (!reuseFilament) {
                setupFilament();
            } else {
                double aspectRatio = (double) screenWidth / (double) screenHeight;
                camera.setProjection(45.0, aspectRatio, 0.1, 20.0, Camera.Fov.VERTICAL);
                // Filament's viewport origin is bottom-left, so raising it by wrapperHeight -
                // screenHeight puts the frame against the top edge of the padded buffer.
                filamentView.setViewport(new Viewport(0, wrapperHeight - screenHeight, screenWidth, screenHeight));
            }

            logInfo("ScreenCaptureService initVirtualDisplay #11111 mWrapperScreenWidth = " + wrapperWidth + " mWrapperScreenHeight = " + wrapperHeight);

            // The swap chain renders into this SurfaceTexture, so its buffers take the padded size
            // the session was told about.
            textureHelper.getSurfaceTexture().setDefaultBufferSize(wrapperWidth, wrapperHeight);

            // AUTO_MIRROR makes the virtual display mirror the default display's content at the
            // capture size.
            virtualDisplay = mediaProjection.createVirtualDisplay(tag, screenWidth, screenHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, (VirtualDisplay.Callback) null, (Handler) null);
        } else if (screenshareMode == 0) {
            captureThread = new CaptureThread();
            captureThread.start();
            // The semaphore starts with no permits, so this call blocks until the capture thread's
            // run() has created its handler.
            captureThread.semaphore.acquireUninterruptibly();

            // The CPU path does no padding. The NV21 frames keep the exact capture size.
            wrapperWidth = screenWidth;
            wrapperHeight = screenHeight;
            // A single buffered image: ImageListener closes each frame before conversion so the
            // next one can be delivered.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
            // The handler is read after run() has prepared its looper and released the semaphore.
            imageReader.setOnImageAvailableListener(new ImageListener(), captureThread.handler);
            surface = imageReader.getSurface();
            virtualDisplay = mediaProjection.createVirtualDisplay(tag, screenWidth, screenHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
        } else {
            // The direct path pads unconditionally with the closest-size lookup for non-VP9
            // codecs, regardless of preferVideoQuality.
            if (!isVp9Codec) {
                int[] res;
                if (isPortrait) {
                    res = CameraEnumerationAndroid.findClosestBiggerOrEqualSize(screenHeight, screenWidth);
                    wrapperWidth = res[1];
                    wrapperHeight = res[0];
                } else {
                    res = CameraEnumerationAndroid.findClosestBiggerOrEqualSize(screenWidth, screenHeight);
                    wrapperWidth = res[0];
                    wrapperHeight = res[1];
                }
            } else {
                if (isPortrait) {
                    wrapperWidth = ((int) ((double) (screenWidth + 7) / 8.0)) * 8;
                    wrapperHeight = ((int) ((double) (screenHeight + 15) / 16.0)) * 16;
                } else {
                    wrapperWidth = ((int) ((double) (screenWidth + 15) / 16.0)) * 16;
                    wrapperHeight = ((int) ((double) (screenHeight + 7) / 8.0)) * 8;
                }
            }
            logInfo("ScreenCaptureService initVirtualDisplay #333333 mWrapperScreenWidth = " + wrapperWidth + " mWrapperScreenHeight = " + wrapperHeight);
            textureHelper = session.getScreenCapturer().getSurfaceHelper();
            // Here the virtual display renders straight into the session's SurfaceTexture, with no
            // Filament step.
            surface = new Surface(textureHelper.getSurfaceTexture());
            // Only these two exact capture sizes keep the buffer at screen size. Every other size
            // renders into the padded buffer directly.
            if ((screenWidth == 1080 && screenHeight == 2400) || (screenWidth == 2400 && screenHeight == 1080)) {
                // keep the buffer at screen size and map it into the padded size via the transform
                uvTransformMatrix = computeUvTransform(screenWidth, screenHeight, wrapperWidth, wrapperHeight);
                textureHelper.getSurfaceTexture().setDefaultBufferSize(screenWidth, screenHeight);
            } else {
                textureHelper.getSurfaceTexture().setDefaultBufferSize(wrapperWidth, wrapperHeight);
            }
            virtualDisplay = mediaProjection.createVirtualDisplay(tag, screenWidth, screenHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, (VirtualDisplay.Callback) null, (Handler) null);
        }

        // Frame rate hint of 60 on the capture surface. API 31 adds the argument that applies the
        // change even when it is not seamless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            surface.setFrameRate(60, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            surface.setFrameRate(60, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        }

        // The session gets the padded size and the frame rate from settings, or 15 when quality is
        // preferred. The last argument is true for landscape.
        session.setScreenShareResolution(wrapperWidth, wrapperHeight, !preferVideoQuality ? ScreenShareSettings.getFrameRate() : 15,
                2, !isPortrait);
        // The frame callback keeps running, and releaseCaptureResources keeps rebuilding, only
        // while this flag stays on.
        session.setFlashOn(true);

        // Mode 0 is excluded because ImageListener posts the frame callback itself and feeds bytes
        // rather than textures.
        if (screenshareMode != 0){
            choreographer.postFrameCallback(frameCallback);

            // Built once and reused across rebuilds. It reads the size fields when each frame
            // arrives, so a rebuilt capture's sizes apply without replacing it.
            if (textureFrameListener == null) {
                textureFrameListener = (textureId, transformMatrix, timestampNs) -> {
                    if (screenshareMode == 0) {
                        return;
                    }
                    // Each texture frame goes to the session with the padded size, the real
                    // capture size, rotation 0 and the SurfaceTexture timestamp.
                    session.feedScreenShareFrame(wrapperWidth, wrapperHeight,
                            screenWidth, screenHeight, textureId,
                            uvTransformMatrix != null ? uvTransformMatrix : transformMatrix,
                            0, timestampNs);
                };
            }
            textureHelper.startListening(textureFrameListener);
        }
    }

    /**
     * Creates the Filament objects for mode 2: a renderer, a scene with one textured mesh, and a
     * camera at z = 6 looking at the origin. It renders into a swap chain over the session's
     * SurfaceTexture. Images reach the mesh through an external stream bound to the material's
     * "cameraTexture" parameter. The engine comes from the shared EngineInstance and is not
     * destroyed by this class.
     */
    private void setupFilament() {
        // This arms releaseFilamentResources, which does nothing while the flag is true.
        isReleased = false;
        filamentEngine = EngineInstance.getEngine().getFilamentEngine();
        renderer = filamentEngine.createRenderer();
        scene = filamentEngine.createScene();
        filamentView = filamentEngine.createView();
        int newEntity = EntityManager.get().create();
        cameraEntity = newEntity;
        camera = filamentEngine.createCamera(newEntity);

        // The clear colour is opaque black.
        Renderer.ClearOptions clearOptions = new Renderer.ClearOptions();
        clearOptions.clearColor[0] = BLACK.r;
        clearOptions.clearColor[1] = BLACK.g;
        clearOptions.clearColor[2] = BLACK.b;
        clearOptions.clearColor[3] = BLACK.a;
        renderer.setClearOptions(clearOptions);

        filamentView.setCamera(camera);
        filamentView.setScene(scene);
        // With post-processing off, the view writes the sampled colour without tone mapping or
        // other effects.
        filamentView.setPostProcessingEnabled(false);

        Buffer buffer = AssetUtilsKt.readUncompressedAsset(
                this,
                "materials/flat_1.filamat");
        Material material = new Material.Builder()
                .payload(buffer, buffer.remaining())
                .build(filamentEngine);
        this.material = material;
        this.materialInstance = material.createInstance();
        createMeshBuffers();

        renderableEntity = EntityManager.get().create();

        // Shadows and culling are off, so the single mesh is drawn on every frame without
        // visibility tests.
        new RenderableManager.Builder(1)
                .castShadows(false)
                .receiveShadows(false)
                .culling(false)
                .geometry(
                        0,
                        RenderableManager.PrimitiveType.TRIANGLES,
                        vertexBuffer,
                        indexBuffer)
                .material(0, materialInstance)
                .build(filamentEngine, renderableEntity);

        scene.addEntity(renderableEntity);
        camera.setExposure(16.0f, 0.008f, 100.0f);
        camera.lookAt(
                0.0,
                0.0f,
                6f,      // Eye
                0.0, 0.0, 0.f,          // Target.
                0.0, 1.0, 0.0           // Up.
        );

        // The vertical field of view is 45 degrees, with near and far planes at 0.1 and 20, and
        // the aspect ratio taken from the capture size. The rebuild branch of initVirtualDisplay
        // repeats these values.
        double aspectRatio = (double) screenWidth / (double) screenHeight;
        camera.setProjection(45.0, aspectRatio, 0.1, 20.0, Camera.Fov.VERTICAL);
        filamentView.setViewport(new Viewport(0, wrapperHeight - screenHeight, screenWidth, screenHeight));

        // An earlier swap chain is destroyed before a new one is built over a fresh Surface.
        if (swapChain != null) {
            filamentEngine.destroySwapChain(swapChain);
        }
        // This Surface wraps the SurfaceTexture that the session listens to. Each rendered frame
        // therefore arrives at textureFrameListener as a texture.
        previewSurface = new Surface(textureHelper.getSurfaceTexture());
        swapChain = filamentEngine.createSwapChain(previewSurface);
        surfaceReady = true;

        if (stream != null) {
            filamentEngine.destroyStream(stream);
        }

        // The stream has the unpadded capture size. acquireLatestFrame pushes ImageReader hardware
        // buffers into it.
        stream = new Stream.Builder().width(screenWidth).height(screenHeight)
                .build(filamentEngine);
        // The texture is created once. The external sampler is what lets it sample a stream.
        if (cameraTexture == null) {
            cameraTexture = new Texture.Builder()
                    .sampler(Texture.Sampler.SAMPLER_EXTERNAL)
                    .format(Texture.InternalFormat.RGB8)
                    .build(filamentEngine);
        }
        TextureSampler sampler = new TextureSampler(
                TextureSampler.MinFilter.LINEAR,
                TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.CLAMP_TO_EDGE);

        cameraTexture.setExternalStream(filamentEngine, stream);
        materialInstance.setParameter("cameraTexture", cameraTexture, sampler);

        M4 m = VectorsKt.m4Identity();
        VectorsKt.translate(m, 0.5f, 0.5f, 0f);
        VectorsKt.rotate(m, 0, 0, 0, -1);
        VectorsKt.translate(m, -0.5f, -0.5f, 0f);
        // The full 4x4 matrix is passed as four FLOAT4 elements, which is 16 floats starting at
        // offset 0.
        materialInstance.setParameter("uvTransform", MaterialInstance.FloatElement.FLOAT4, m.getFloatArray(), 0, 4);
    }

    /**
     * Forwards every log line in this class to AppLog.
     */
    public static void logInfo(String info) {
        AppLog.print(info);
    }

    /**
     * Pushes the newest ImageReader image into the Filament stream before each render. It shares
     * the service's lock with closeImage, so latestImage is not swapped while a close checks it.
     * If there is no new image, latestImage becomes null and the stream keeps the buffer it
     * already holds.
     */
    private synchronized void acquireLatestFrame() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        if (imageCloseTask == null) {
            imageCloseTask = new Runnable() {
                @Override
                public void run() {
                    if (latestImage != null) {
                        latestImage.close();
                        latestImage = null;
                    }
                }
            };
        }

        // The stream exists only between setupFilament and releaseFilamentResources, so frames are
        // not acquired outside that window.
        if (stream != null) {
            try {
                // acquireLatestImage drops any older queued images and returns the newest, or null
                // when none is waiting. It throws once all seven images are still held, and that
                // frame is skipped.
                Image image = imageReader.acquireLatestImage();
                latestImage = image;
                if (image != null) {
                    // Filament runs a close task for this image on the main handler once it is done
                    // with the buffer. The task then closes the image, which frees an ImageReader slot.
                    stream.setAcquiredImage(image.getHardwareBuffer(), mainHandler, () -> closeImage(image));
                }
            } catch (Exception e){
                // the frame is skipped
            }
        }
    }

    /**
     * Runs on the main handler when Filament releases a buffer. latestImage is cleared only if it
     * still refers to this image, so a newer image acquired in the meantime is kept.
     */
    private synchronized void closeImage(Image image) {
        image.close();
        if (latestImage == image) {
            latestImage = null;
        }
    }

    /**
     * Destroys the mode 2 Filament objects once; it returns early in other modes or when already
     * released. The frame callback and pending main-handler tasks are cancelled first, so no
     * render or image close runs during teardown. flushAndWait after destroying the swap chain
     * lets the engine finish with the surface before the rest is destroyed and previewSurface is
     * released.
     */
    private void releaseFilamentResources() {
        logInfo("ScreenCaptureService releseFilamentResource SCREENSHARE_MODE = " + screenshareMode + " isRelease ? " + isReleased);
        if (screenshareMode != 2 || isReleased) {
            return;
        }
        isReleased = true;

        choreographer.removeFrameCallback(frameCallback);

        if (mainHandler != null) {
            // This drops any image-close callbacks still queued by Filament; the image held in
            // latestImage is closed directly just below.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }

        imageCloseTask = null;

        if (latestImage != null) {
            latestImage.close();
            latestImage = null;
        }

        if (swapChain != null) {
            filamentEngine.destroySwapChain(swapChain);
            filamentEngine.flushAndWait();
            swapChain = null;
        }
        surfaceReady = false;

        if (filamentEngine != null) {
            if (renderableEntity != 0) {
                filamentEngine.destroyEntity(renderableEntity);
                renderableEntity = 0;
            }

            if (renderer != null) {
                filamentEngine.destroyRenderer(renderer);
                renderer = null;
            }

            if (vertexBuffer != null) {
                filamentEngine.destroyVertexBuffer(vertexBuffer);
                vertexBuffer = null;
            }

            if (indexBuffer != null) {
                filamentEngine.destroyIndexBuffer(indexBuffer);
                indexBuffer = null;
            }

            if (materialInstance != null) {
                filamentEngine.destroyMaterialInstance(materialInstance);
                materialInstance = null;
            }

            if (material != null) {
                filamentEngine.destroyMaterial(material);
                material = null;
            }

            if (filamentView != null) {
                filamentEngine.destroyView(filamentView);
                filamentView = null;
            }

            if (scene != null) {
                filamentEngine.destroyScene(scene);
                scene = null;
            }

            if (camera != null) {
                filamentEngine.destroyCamera(camera);
                camera = null;
            }

            if (cameraTexture != null) {
                filamentEngine.destroyTexture(cameraTexture);
                cameraTexture = null;
            }

            if (stream != null) {
                filamentEngine.destroyStream(stream);
                stream = null;
            }

        }

        // The camera entity is freed here, after destroyCamera removed its camera component.
        EntityManager em = EntityManager.get();
        if (renderableEntity != 0) {
            em.destroy(renderableEntity);
            renderableEntity = 0;
        }

        if (cameraEntity != 0) {
            em.destroy(cameraEntity);
            cameraEntity = 0;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    /**
     * Runs teardown in dependency order: the receiver, then Filament, then the capture thread,
     * then the projection and its display, reader and texture helper. The frame callback and
     * choreographer are nulled last. Observers are told that screen recording has stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenCaptureService.logInfo("ScreenCaptureService onDestroy, need release ? " + (mediaProjection != null) +" isRelease ? " + isReleased);
        if (orientationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orientationReceiver);
            orientationReceiver = null;
        }

        releaseFilamentResources();
        if (captureThread != null && captureThread.handler != null) {
            // Quitting from a task posted to the thread's own handler lets image callbacks already
            // queued there finish first. captureThread is nulled at once, so later ImageListener
            // calls return early.
            captureThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            });
            captureThread = null;
        }

        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        if (mediaProjection != null) {
            // The callback is unregistered before stopping, so its onStop log does not fire during
            // teardown.
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (textureHelper != null) {
            textureHelper.stopListening();
            textureHelper.dispose();
            textureHelper = null;
        }

        if (textureFrameListener != null) {
            textureFrameListener = null;
        }

        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        CallObservable.getInstance().notifyScreenRecordingStateChanged(false);
        windowManager = null;
        projectionData = null;

        if (surface != null) {
            surface.release();
            surface = null;
        }
        projectionCallback = null;

        if (choreographer != null) {
            choreographer.removeFrameCallback(frameCallback);
            choreographer = null;
        }
        if (frameCallback != null) {
            frameCallback = null;
        }

        if (session != null) {
            session = null;
        }
    }



    /**
     * A null intent, as on a sticky restart, returns without starting anything. Otherwise the
     * method goes foreground, obtains the projection from the "code" and "data" extras, registers
     * the callback and builds the first capture. If the projection cannot be obtained, it returns
     * without capturing or notifying observers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            if (Build.VERSION.SDK_INT >= 24) {
                return Service.START_STICKY;
            }
            return Service.START_NOT_STICKY;
        }

        resultCode = intent.getIntExtra("code", -1);
        projectionData = intent.getParcelableExtra("data");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "001";
            String CHANNEL_ONE_NAME = "RecordChannel";

            String text = getString(R.string.recording);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(android.graphics.Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
                final Notification mNotification = new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.icon_recorder)
                        .setContentTitle(text)
                        .build();
                // startForeground with the media-projection type comes before getMediaProjection,
                // because recent Android versions let only such a foreground service obtain a
                // projection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(101, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    startForeground(101, mNotification);
                }
            }
        } else {
            startForeground(101, new Notification());
        }

        // This is the first orientation baseline that later rotation checks compare against.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        MediaProjectionManager mpManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = mpManager.getMediaProjection(resultCode, projectionData);

        if (mediaProjection == null) {
            if (Build.VERSION.SDK_INT >= 24) {
                return Service.START_STICKY;
            }
            return Service.START_NOT_STICKY;
        }
        // The callback is registered before initVirtualDisplay, because from API 34
        // createVirtualDisplay throws unless a callback is registered. With a null handler,
        // callbacks use the calling thread's looper.
        mediaProjection.registerCallback(projectionCallback, null);

        initVirtualDisplay(false);

        logInfo("ScreenCaptureService prepared recorder!");
        CallObservable.getInstance().notifyScreenRecordingStateChanged(true);
        return START_STICKY;
    }

    /**
     * Binding is not supported; the service is used only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * factor divides the frame callback's tick counter: FULL keeps every tick, HALF every second
     * tick and THIRD every third.
     */
    public enum FrameRate {
        FULL(1), HALF(2), THIRD(3);

        long factor;
        FrameRate(long factor) {
            this.factor = factor;
        }
    }

    /**
     * Fixed at FULL in this class, so with preferVideoQuality the frame callback keeps one frame
     * per maxFrameRate tick.
     */
    private FrameRate frameRate = FrameRate.FULL;

    /**
     * Index of the last accepted tick, in units of 1/maxFrameRate seconds.
     */
    private long lastFrameTime = 0;
    /**
     * Runs on every vsync while the session has screen sharing on; it re-posts itself before any
     * early return. In mode 2 it renders the newest image into the session's SurfaceTexture. In
     * mode 0 it re-feeds the last converted frame, so the session keeps receiving frames between
     * ImageReader images. Other modes only reschedule, because frames arrive through
     * textureFrameListener.
     */
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (session == null || !session.isFlashOn()) {
                choreographer.removeFrameCallback(this);
                return;
            }
            choreographer.postFrameCallback(this);
            if (preferVideoQuality) {
                // Example: with maxFrameRate 30 a tick lasts 33,333,333 ns. At 60 Hz, vsyncs at 0
                // ms and 16.7 ms share tick 0, so the second returns early. The vsync at 33.4 ms
                // starts tick 1 and renders, giving about 30 frames per second.
                long currentFrameTime = System.nanoTime() / (TimeUnit.SECONDS.toNanos(1) / maxFrameRate);
                if ((lastFrameTime / frameRate.factor) == (currentFrameTime / frameRate.factor)) {
                    return;
                } else {
                    lastFrameTime = currentFrameTime;
                }
            }
            if (screenshareMode == 2) {

                if (!surfaceReady) {
                    return;
                }
                acquireLatestFrame();
                // beginFrame returns false when Filament wants to skip the frame; render and
                // endFrame are then skipped too.
                if (renderer.beginFrame(swapChain, frameTimeNanos)) {
                    renderer.render(filamentView);
                    renderer.endFrame();
                }
            }  else if (screenshareMode == 0) {
                if (latestFrame != null) {
                    session.feedScreenShareBytes(latestFrame.data, latestFrame.width, latestFrame.height, latestFrame.rotation);
                }
            }
        }
    };

    /**
     * Uploads RenderUtilsKt.tessellation() as the mesh. Clip-space positions go in buffer 0 and
     * UVs in buffer 1, both as tightly packed float2 with zero offset and stride. The triangle
     * indices are 16-bit, so the mesh can address at most 65,536 vertices.
     */
    private void createMeshBuffers() {
        ModelBuffers t = RenderUtilsKt.tessellation();

        VertexBuffer.Builder b = new VertexBuffer.Builder()
                .bufferCount(2)
                .vertexCount(VectorsKt.count(t.getClipPosition()))
                .attribute(
                        VertexBuffer.VertexAttribute.POSITION,
                        positionAttrIndex,
                        VertexBuffer.AttributeType.FLOAT2,
                        0,
                        0)
                .attribute(
                        VertexBuffer.VertexAttribute.UV0,
                        uvAttrIndex,
                        VertexBuffer.AttributeType.FLOAT2,
                        0,
                        0);

        VertexBuffer vertexBuffer = b.build(filamentEngine);
        vertexBuffer.setBufferAt(
                filamentEngine,
                positionAttrIndex,
                BufferUtilsKt.toFloatBuffer(t.getClipPosition().getFloatArray()));
        vertexBuffer.setBufferAt(
                filamentEngine,
                uvAttrIndex,
                BufferUtilsKt.toFloatBuffer(t.getUvs().getFloatArray()));
        this.vertexBuffer = vertexBuffer;

        IndexBuffer indexBuffer =
                new IndexBuffer.Builder()
                        .indexCount(t.getTriangleIndices().length)
                        .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                        .build(filamentEngine);
        indexBuffer.setBuffer(filamentEngine, BufferUtilsKt.toShortBuffer(t.getTriangleIndices()));
        this.indexBuffer = indexBuffer;
    }

    /**
     * One NV21 frame ready to re-feed. data is ImageListener's reusable array, so the next
     * conversion of the same size overwrites these bytes.
     */
    private class FrameData {
        public int width, height, rotation;
        public byte[] data;

        /**
         * Stays at -1 until ImageListener stamps the frame with wall-clock milliseconds.
         */
        public long timestamp = -1L;

        public FrameData(int width, int height, int rotation, byte[] data) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.data = data;
        }
    }

    /**
     * Written on the capture thread by ImageListener and read on the main thread by the frame
     * callback.
     */
    FrameData latestFrame = null;

    /**
     * Looper thread for mode 0. run() prepares a looper, publishes its handler, releases the
     * semaphore that initVirtualDisplay waits on, and loops until onDestroy posts a quit.
     */
    private class CaptureThread extends Thread {
        private Handler handler;
        private Semaphore semaphore = new Semaphore(0);

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler();
            semaphore.release();
            Looper.loop();
        }
    }

    /**
     * Converts each RGBA image to NV21 on the capture thread and feeds it to the session. The byte
     * arrays are reallocated only when the frame size changes.
     */
    private class ImageListener implements ImageReader.OnImageAvailableListener {
        byte[] frameBuffer = null;
        int frameSize = 0;
        ByteBuffer pixelCopy = null;

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (captureThread == null ) {
                return;
            }

            try {
                // Removing before posting leaves at most one pending frame callback. This also
                // restarts the mode 0 vsync loop whenever a new image arrives.
                choreographer.removeFrameCallback(frameCallback);
                choreographer.postFrameCallback(frameCallback);
                Image frame = reader.acquireNextImage();
                if (frame == null) {
                    logInfo( "ScreenCaptureService @onImageAvailable but null image!");
                    return;
                }
                Image.Plane[] planes = frame.getPlanes();
                if (planes[0].getBuffer() == null) {
                    return;
                }
                int w = frame.getWidth();
                int h = frame.getHeight();
                int pixelStride = planes[0].getPixelStride();
                // Rows can be wider than the visible pixels. Example: w = 720, pixelStride = 4 and
                // rowStride = 2944 gives 64 padding bytes per row.
                int rowPadding = planes[0].getRowStride() - pixelStride * w;

                // NV21 needs 1.5 bytes per pixel. Example: a 720x1600 frame needs 1,728,000 bytes.
                // The direct copy buffer matches the plane's capacity, so the padded rows fit.
                if (frameBuffer == null ||  frameSize != w * h * 3 / 2) {
                    frameSize = w * h * 3 / 2;
                    frameBuffer = new byte[frameSize];
                    pixelCopy = ByteBuffer.allocateDirect(planes[0].getBuffer().capacity());
                }

                pixelCopy.clear();
                pixelCopy.put(planes[0].getBuffer());

                // The image is closed as soon as its pixels are copied, which frees the single
                // ImageReader slot before the slower conversion runs.
                frame.close();
                BitmapUtils.rgbBufferToNv21(pixelCopy, pixelStride, rowPadding, w, h, frameBuffer);
                // Every converted frame is fed at rotation 0. The same bytes are kept in
                // latestFrame for the frame callback to re-feed.
                session.feedScreenShareBytes(frameBuffer, w, h, 0);

                latestFrame = new FrameData(w, h, 0, frameBuffer);
                latestFrame.timestamp = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                logInfo("ScreenCaptureService @onImageAvailable exception: " + Log.getStackTraceString(e));
            }

        }
    }

}
