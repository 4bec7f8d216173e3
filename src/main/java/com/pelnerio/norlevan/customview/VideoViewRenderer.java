/*
 * Shows one participant's video stream: a WebRTC SurfaceViewRenderer with an avatar overlay, a
 * loading spinner, name and resolution labels, a microphone button, zoom and AR labels, and an
 * optional drawing canvas on top. The inner FrameChecker gets frame and no-frame callbacks from
 * the renderer and posts UI changes through mainHandler, which moves the view between its loading,
 * camera-off, image and live states using the noFrame, cameraOff and imageMode flags. Drawing
 * messages enter through handleReceivedMessage; they are queued in pendingDraws until a canvas and
 * a display size exist, then replayed by applyRotation once it has attached and sized the canvas.
 * The view also observes the contact, participant and call-session objects to refresh the avatar,
 * the microphone level and the zoom label. The constructors run initViews, initRenderer must run
 * before frames are expected, and release ends the view's use.
 */
package com.pelnerio.norlevan.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.binding.SurfaceRendererMcuBinding;
import app.colors.ColorUtils;
import app.colors.ColorViews;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.UiHelper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.ScreenSize;

import image.glide2.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.ar.core.common.helpers.LineDrawingTouchHelper;
import org.webrtc.ar.core.common.helpers.OnARFrameListener;

import debug.DebugLog;

/**
 * A RelativeLayout that wraps the inflated SurfaceRendererMcuBinding layout and acts as an
 * Observer, so one instance can be registered with several Observable sources and tell them apart
 * by type in update().
 */
public class VideoViewRenderer extends RelativeLayout implements Observer {
    /**
     * Plays the hide animation of the tap pointer; showPointerAt removes any pending post of it
     * before it starts a new pointer animation.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            animatePointerTap(false);
        }
    };
    private SurfaceViewRenderer surfaceRenderer;
    private ProgressBar loadingIndicator;
    private TextView displayNameView, secondaryNameView, zoomLabel, arStatusLabel;
    private View cameraOffView;
    private RoundedImageView avatarImage;
    private TextView noVideoLabel;
    private ButtonMicrophone microphoneButton;
    /**
     * Set to true by initRenderer and to false by release; drawCheckRunnable does no work until it
     * is true.
     */
    private boolean rendererReady;
    /**
     * Starts as true; setVideoZoom shows the zoom label only when this is false.
     */
    private boolean smallView = true;
    public boolean localRenderer = false;
    /**
     * p2p changes how no-frame transitions are shown and hides the microphone button; cameraOff
     * and imageMode make frame callbacks leave the UI alone; autoResize lets frames resize the
     * view through resizeRenderer.
     */
    private boolean p2p, cameraOff, imageMode, landscape, autoResize;
    private boolean floatingView;
    private SurfaceRendererMcuBinding binding;
    private ConstraintSet avatarConstraints;
    private int minSize, avatarPadding, avatarPaddingSmall;
    public boolean mirror = false;
    /**
     * True while no video frame has been shown since the last reset. Many paths set it back to
     * true, and updateNoFrameUi compares the old value with the new one to detect the no-frame to
     * frame transition and the reverse.
     */
    private boolean noFrame = true;
    private Handler mainHandler;
    private ViewResizeListener viewResizeListener;
    private OnARFrameListener arFrameListener;
    private Context context;
    private boolean hasTouchListener = false;
    private OnTouchListener videoTouchListener;
    private boolean needsRedraw = false;
    private boolean inPipMode;
    private VideoStreamType streamType = VideoStreamType.Normal;
    private String codecName = "";
    private ImageView arIcon;
    private boolean forceHideView = false;
    private boolean forceHideContent = false;
    private AvCallSession.CallLogWriter logCollection;
    /**
     * -1 means the rotation is not known yet. onAttachedToWindow resets it, resetFrameChecker
     * pre-sizes the view only while it is -1 (or in p2p), and FrameChecker stores the last
     * rotation it resized for.
     */
    private int rotationValue = -1;
    /**
     * The last frame rotation seen during screen share; onFrame compares each new rotation with it
     * to detect a change.
     */
    private int frameRotation;
    /**
     * Passed to canvasView.updateItemVisibility through syncDrawState; onFrame sets it to false
     * after 50 screen-share frames with unchanged rotation 0 and to true again when the rotation
     * changes.
     */
    private boolean frameUpdatesEnabled = true;
    private boolean screenSharePaused;
    /**
     * Installed by FrameChecker.noFrame when no other touch listener is set. It forwards every
     * event to videoTouchListener when one exists and always returns true, so the event is
     * consumed. In non-release builds, ACTION_UP shows a toast naming the tag and contact, except
     * while screen share is paused, the camera is off or image mode is on.
     */
    private View.OnTouchListener noFrameTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (videoTouchListener != null) {
                videoTouchListener.onTouch(view, event);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!NgnProject.isReleaseMode() && !screenSharePaused && !cameraOff && !imageMode) {
                    UiHelper.showToast(context, "This view is no frame! tag = " + getTag() + " contact = " + (contact == null ? "null" : contact.getUserId()), Toast.LENGTH_SHORT);
                }
            }
            return true;
        }
    };
    /**
     * When the width is non-zero, onFrame shows this pair in the resolution label instead of the
     * decoded frame size; only the width is tested, so set both together.
     */
    public int frameOverrideWidth = 0;
    public int frameOverrideHeight = 0;
    /**
     * Set by setTagCallback to the tag current at that moment. onFrame fires tagCallback once,
     * when a frame-less callback reports a different tag, and then empties this field so it fires
     * no more.
     */
    String pendingTag = "";
    private FrameLayout pointerLayout;
    private ImageView pointerIcon;
    private Handler drawHandler;
    private CanvasView canvasView;
    private ConstraintLayout.LayoutParams canvasLayoutParams;
    private boolean canvasAttached = false;
    private int drawColor, toolSize;
    /**
     * Renderer zoom factor set by setEglScale; applyRotation divides the rotated frame size by it
     * to size the canvas, and updateZoomCanvas applies it to the canvas as a view scale.
     */
    private float eglScale = 1f; //Scale Open GL
    /**
     * The last absolute translation passed to applyRotation; the next call subtracts it to get the
     * delta and then stores the new value.
     */
    private float translateX = 0, translateY = 0;
    /**
     * Size of the area the canvas is fitted to. onSizeChanged, resizeRenderer, initDrawTool and
     * handleConfigurationChanged update it; removeDrawTool sets it to zero, which makes
     * applyRotation defer until it is non-zero again.
     */
    private int contentWidth = 0, contentHeight = 0;
    /**
     * Canvas size in pixels, computed by applyRotation and handleConfigurationChanged and handed
     * to updateZoomCanvas when the canvas is attached.
     */
    private int canvasWidth, canvasHeight;
    private float strokeWidth;
    private boolean debugLogging;
    private TagCallback tagCallback;
    /**
     * Receives the result of the Glide avatar load started in loadAvatar. On failure it marks the
     * contact as unable to load its avatar URL, so the camera-off UI falls back to initials.
     * Returning true tells Glide the event was handled.
     */
    private RequestListener<Bitmap> glideListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(
                @Nullable GlideException e,
                Object model,
                Target<Bitmap> target, boolean isFirstResource) {
            contact.setCanLoadAvatarUrl(false);
            return true;
        }

        @Override
        public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource,
                                       boolean isFirstResource) {
            // View changes are posted to mainHandler so they run on the main looper whatever
            // thread delivers the callback. The avatar image replaces the initials, and padding is
            // removed so the picture fills the circle.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    contact.setCanLoadAvatarUrl(true);
                    avatarImage.setImageBitmap(bitmap);
                    binding.avatarName.setVisibility(GONE);
                    avatarImage.setVisibility(VISIBLE);
                    binding.avatarLayout.setPadding(0, 0, 0, 0);
                }
            });
            return true;
        }
    };
    private NgnContact contact;
    private EglRenderer.FrameCheckerListener frameCheckerListener;
    private int microVolume = 0;
    /**
     * True once applyRotation has added canvasView to the container. drawCheckRunnable keeps
     * polling while it is false, and handleConfigurationChanged does nothing until it is true.
     */
    private boolean isAddCanvas = false;
    /**
     * Polls every 500 ms after initDrawTool. If canvasView is null or the renderer is not ready it
     * stops without posting again. While the renderer has no display size it only re-posts. Once a
     * size exists it asks the renderer for a frame event on each pass until isAddCanvas becomes
     * true, and then it stops.
     */
    private Runnable drawCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (canvasView != null && rendererReady) {//Opengl ready
                EglRenderer.SizeVideoDisplay size = getVideoSizeDisplay();
                if (size == null) {
                    if (debugLogging) {
                        AppLog.log(getDisplayName() + "> VVR @still no frame return------ isMirrorCanvas ? " + canvasView.isMainCanvas());
                    }
                    drawHandler.postDelayed(this, 500);
                    return;
                }
                if (debugLogging) {
                    AppLog.log(getDisplayName() + "> VVR @initDrawTool Runnable isMirrorCanvas ? " + canvasView.isMainCanvas());
                }
                if (!isAddCanvas) {
                    drawHandler.postDelayed(this, 500);
                    surfaceRenderer.notifyFrameEvent();
                }
            }
        }
    };

    /**
     * All three constructors keep the context and call initViews, which inflates the layout and
     * creates mainHandler; every other method depends on that having run.
     */
    public VideoViewRenderer(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public VideoViewRenderer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public VideoViewRenderer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        initViews();
    }

    /**
     * If the contact's avatar URL has not been checked and is non-empty, starts a Glide bitmap
     * load whose result arrives in glideListener. Otherwise, if the contact can load its avatar,
     * it only removes padding. In both cases it paints the circle in the contact's colour with a
     * contrasting initials colour, sets the surface to black and refreshes the name label. A null
     * contact changes nothing.
     */
    private void loadAvatar() {
        if (contact == null) {
            return;
        }
        if (contact.isCheckedAvatarUrl() == false && !TextUtils.isEmpty(contact.getAvatarRemoteUrl())) {
            ImageLoader.createGlide(context).asBitmap().load(contact.getAvatarRemoteUrl()).listener(glideListener).submit();
        } else {
            if (contact.isCanLoadAvatarUrl()) {
                binding.avatarLayout.setPadding(0, 0, 0, 0);
            }
        }
        ColorViews.setCircleBackground(binding.avatarLayout, contact.getBackgroundColor(), false);
        ((TextView) binding.avatarName).setTextColor(ColorUtils.INSTANCE.contrastingTextColor(contact.getBackgroundColor()));
        surfaceRenderer.setBackgroundColor(Color.BLACK);
        updateDisplayName();
    }

    /**
     * Prepares the surface for a new stream and then forces the no-frame UI. The call goes through
     * updateNoFrameUi with frameChecker false, so it also applies while the camera is off.
     */
    public void resetForNewStream() {
        surfaceRenderer.prepareBeforeBindNewStream();
        setNoFrameStateUI(true);
    }

    /**
     * The renderer stays visible exactly when the camera is on, because visibleRenderer is passed
     * as the inverse of isOff.
     */
    private void showCameraOffState(boolean isOff) {
        applyCameraOffUi(isOff, !isOff);
    }

    /**
     * In image mode it only logs, because setSurfaceAsImage owns the UI there. Otherwise the
     * avatar overlay follows isOff and shows either initials or the avatar image, depending on
     * whether the contact can load its avatar URL.
     */
    private void applyCameraOffUi(boolean isOff, boolean visibleRenderer) {
        if (imageMode) {
            DebugLog.log(logCollection, getDisplayName() + "> VVR SHOW AVATAR @showCamOff: " + (contact != null ? (contact.getUserId() + ", " + contact.getDisplayName() + ", " + contact.getAvatarRemoteUrl()) : "null")
                    + " getTag = " + getTag() + " visibleRenderer ? " + visibleRenderer + " off ? " + isOff + " isImage ? " + imageMode);
            return;
        }
        cameraOffView.setVisibility(isOff ? VISIBLE : GONE);
        if (contact != null) {
            if (!contact.isCanLoadAvatarUrl()) {
                binding.avatarName.setVisibility(VISIBLE);
                avatarImage.setVisibility(GONE);
                String userInitials = StringUtil.getContactInitials(contact);
                ((TextView) binding.avatarName).setText(userInitials);
            } else {
                binding.avatarName.setVisibility(GONE);
                avatarImage.setVisibility(VISIBLE);
                UiHelper.setAvatarImage(context, contact, avatarImage);
            }
        }
        // p2p and meeting streams use different "video off" notices.
        noVideoLabel.setText(p2p ? R.string.string_no_video : R.string.string_notice_video_off);
        surfaceRenderer.setBackgroundColor(Color.parseColor("#ff000000"));
        // The container gets a solid fill only while the camera is off; 0 clears it, so the video
        // shows through otherwise.
        binding.container.setBackgroundColor(isOff ? Color.parseColor("#ff393939") : 0);
        // The surface is visible only when this view is VISIBLE and either the camera is on or the
        // caller asked to keep the renderer shown.
        surfaceRenderer.setVisibility(getVisibility() == VISIBLE && (!isOff || visibleRenderer) ? VISIBLE : GONE);
        DebugLog.log(logCollection, getDisplayName() + "> VVR SHOW AVATAR @showCamOff: " + (contact != null ? (contact.getUserId() + ", " + contact.getDisplayName() + ", " + contact.getAvatarRemoteUrl()) : "null")
                + " getTag = " + getTag() + " visibleRenderer ? " + visibleRenderer + " off ? " + isOff + " isImage ? " + imageMode + " isNoFrame ? " + noFrame);
        // Camera off: hide the spinner and stop the frame checker. Camera on but no frame yet:
        // show the spinner. Camera on after frames were seen: restart the checker. noFrame is then
        // set to true in every case, so the next frame counts as a new transition in
        // updateNoFrameUi.
        if (isOff) {
            loadingIndicator.setVisibility(GONE);
            pauseFrameChecker();
        } else if (noFrame) {
            loadingIndicator.setVisibility(VISIBLE);
        } else {
            resetFrameChecker();
        }
        noFrame = true;
    }

    /**
     * Requires a tag to be set first, since getTag().toString() throws on a null tag. The stored
     * tag is what FrameChecker compares incoming frame tags against.
     */
    public void setTagCallback(TagCallback callback) {
        pendingTag = getTag().toString();
        this.tagCallback = callback;
    }

    /**
     * This and the canvas delegates below call canvasView directly with no null check, so they
     * need initDrawTool to have run and neither removeDrawTool nor release to have run since.
     */
    public void resetCanvasDraw() {
        canvasView.redo();
    }

    public void redoDraw(String sessionId) {
        canvasView.redoUser(sessionId);
    }

    public void undoLastDraw() {
        canvasView.undo();
    }

    public void undoDraw(String sessionId) {
        canvasView.undoUser(sessionId);
    }

    public void clearCanvas() {
        canvasView.reset();
    }

    /**
     * Passes the listener and its two options straight to the surface renderer.
     */
    public void addFrameListener(EglRenderer.FrameListener frameListener, float a, boolean scale2s) {
        surfaceRenderer.addFrameListener(frameListener, a, scale2s);
    }

    /**
     * Returns whether canvasView reports content visible for this sender and clear type;
     * handleReceivedMessage makes the same check before applying a remote clear.
     */
    public boolean canClearDraw(String sender, String resolution) {
        return canvasView.isVisibleFor(sender, resolution);
    }

    /**
     * Animates both scale axes and alpha together. The listener is set on every call, so passing
     * null removes any listener left from an earlier animation on the same view.
     */
    private static void animateView(View view, float scale, float alpha, long duration, long delay,
                                    Animator.AnimatorListener listener) {
        view.animate().scaleX(scale).scaleY(scale).alpha(alpha).setDuration(duration).setStartDelay(delay)
                .setListener(listener).start();
    }

    /**
     * Drops every pending mainHandler post, including queued FrameChecker UI updates, and detaches
     * the renderer listeners before releasing the surface. It then stops observing the contact.
     * The fields set to null here are used without checks elsewhere, so the view must not be used
     * after this call.
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        rendererReady = false;
        frameCheckerListener = null;
        if (surfaceRenderer != null) {
            surfaceRenderer.setFrameRotationChangedListener(null);
            surfaceRenderer.setNoFrameListener(null);
            surfaceRenderer.release();
        }
        surfaceRenderer = null;
        removeContactObserver(contact);
        contact = null;
        canvasView = null;
        binding = null;
        context = null;
    }

    /**
     * Stops the canvas polling, hides the content again if forced hidden, and drops queued draws.
     * It then resets and removes the canvas. contentWidth and contentHeight are set to zero, so a
     * later applyRotation waits for a new size.
     */
    public void removeDrawTool() {
        if (debugLogging)
            AppLog.log(getDisplayName() + "> VVR @removeDrawTool");
        if (drawHandler != null) {
            drawHandler.removeCallbacks(drawCheckRunnable);
        }
        if (forceHideContent) {
            updateHideVideoContent(true);
        }
        clearDrawQueue();
        if (canvasView == null)
            return;
        canvasView.reset();
        contentWidth = 0;
        contentHeight = 0;

        binding.container.removeView(canvasView);
        canvasView = null;
    }

    /**
     * Stops the renderer's no-frame checking; used when the camera goes off, screen share pauses
     * or the view detaches.
     */
    public void pauseFrameChecker() {
        if (surfaceRenderer != null) {
            surfaceRenderer.removeFrameChecker();
        }
    }

    /**
     * When auto-resize is on and the rotation is unknown (or in p2p), it sizes the view before any
     * frame arrives. A local renderer uses the camera resolution, with res[1] as width and res[0]
     * as height, swapped again in landscape. A remote renderer assumes 1920x1080 until real frames
     * resize it. needsRedraw makes the next frame refresh the size and the resolution label, which
     * is cleared here.
     */
    public void resetFrameChecker() {
        DebugLog.log(logCollection, getDisplayName() + "> VVR @resetFrameChecker isNoFrame ? " + noFrame + " oldTag = " + getTag() + " isAutoResizeRenderer = " + isAutoResize());
        // make sure the tag contains the own tag before hiding the content
        if (forceHideContent && getTag().toString().contains(NotificationEngine.getInstance().getOwnTag())) {
            updateHideVideoContent(true);
        }
        // Only the tag check guards the content hide; a view showing another participant keeps its
        // content.
        if (isAutoResize() && (rotationValue == -1 || p2p)) {
            int frameWidth, frameHeight;
            if (localRenderer) {
                final int res[] = CameraUtils.getVideoResolution(p2p);
                frameWidth = res[1];
                frameHeight = res[0];
                if (landscape) {
                    int temp = frameHeight;
                    frameHeight = frameWidth;
                    frameWidth = temp;
                }
            } else {
                frameWidth = 1920;
                frameHeight = 1080;
            }
            resizeRenderer(frameWidth, frameHeight);
        }
        needsRedraw = true;
        secondaryNameView.setText("");
        surfaceRenderer.resetFrameChecker();
    }

    /**
     * The longer side of the frame becomes minSize and the other side keeps the aspect ratio.
     * Example with minSize 300: 1920x1080 gives 300x168 ((int) 1080 * 300/1920 = 168.75
     * truncated). 720x1280 gives 168x300. A square frame takes the else branch and becomes
     * 300x300. The result is written into the existing layout params and reported to
     * viewResizeListener.
     */
    public void resizeRenderer(int frameWidth, int frameHeight) {
        // Without layout params the view is not in a parent yet, so there is nothing to resize.
        if (getLayoutParams() == null) {
            DebugLog.log(logCollection, getDisplayName() + "> VVR @resizeVideoViewRenderer View still not attached to layout - isFloatingView ? " + floatingView);
            return;
        }
        int viewWidth, viewHeight;
        if (frameWidth > frameHeight) {
            viewWidth = minSize;
            viewHeight = (int) (frameHeight * ((float) viewWidth / frameWidth));
        } else {
            viewHeight = minSize;
            viewWidth = (int) (frameWidth * ((float) viewHeight / frameHeight));
        }
        DebugLog.log(logCollection, getDisplayName() + "> VVR @resizeVideoViewRenderer viewWidth = " + viewWidth + " viewHeight = " + viewHeight + "- isFloatingView ? " + floatingView);
        contentWidth = viewWidth;
        contentHeight = viewHeight;
        getLayoutParams().width = viewWidth;
        getLayoutParams().height = viewHeight;
        if (viewResizeListener != null) {
            viewResizeListener.onChange();
        }
    }

    /**
     * Passes the current frame rotation and frameUpdatesEnabled, both kept up to date by
     * FrameChecker during screen share.
     */
    public void syncDrawState(String userId, int drawState) {
        canvasView.updateItemVisibility(userId, drawState, frameRotation, frameUpdatesEnabled);
    }

    public void setMirror(boolean value, boolean syncMirrorMessage) {
        mirror = value;
        surfaceRenderer.setMirror(value, syncMirrorMessage);
    }

    /**
     * Synchronized because FrameChecker and UI code both call it. With frameChecker true, while
     * the camera is off or image mode is on, it only forces noFrame to true. Outside p2p, a
     * no-frame state with the camera on hides the surface and shows the spinner, and the first
     * frame after one shows the surface and hides the spinner. In p2p any change goes through
     * showCameraOffState.
     */
    public synchronized void updateNoFrameUi(final boolean isNoFrame, boolean frameChecker) {
        if ((cameraOff && frameChecker) || (imageMode && frameChecker)) {
            noFrame = true;
            return;
        }
        if (!p2p) {
            if (isNoFrame && !cameraOff && !imageMode) {
                surfaceRenderer.setVisibility(GONE);
                surfaceRenderer.setBackgroundColor(Color.BLACK);
                loadingIndicator.setVisibility(VISIBLE);
            } else if (!isNoFrame && noFrame) {
                if (getVisibility() == VISIBLE) {
                    surfaceRenderer.setVisibility(VISIBLE);
                }
                loadingIndicator.setVisibility(GONE);
            }
            if (cameraOff || imageMode) {
                loadingIndicator.setVisibility(GONE);
            }
        } else {
            // Example: noFrame true and a frame arrives. showCameraOffState(false) shows the
            // surface and, because noFrame is still true, shows the spinner; the next lines hide
            // it. showCameraOffState also sets noFrame to true, but the assignment below replaces
            // that with isNoFrame.
            if ((!isNoFrame && noFrame) || (isNoFrame && !noFrame)) {
                showCameraOffState(isNoFrame);

                if (!isNoFrame && noFrame) {
                    loadingIndicator.setVisibility(GONE);
                }
            }
        }
        noFrame = isNoFrame;
        DebugLog.log(logCollection, "VVR @setNoFrameStateUI isNoFrame ? " + noFrame + " isOff ? " + cameraOff + " frameChecker ? " + frameChecker + " tag = " + getTag());
    }

    /**
     * The pin icon is hidden when disabled; when enabled, isAr picks one of the two pin drawables.
     */
    public void setArIcon(boolean isAr, boolean enable) {
        arIcon.setVisibility(enable ? VISIBLE : GONE);
        if (enable) {
            arIcon.setImageResource(isAr ? R.drawable.ic_pin_map : R.drawable.ic_pin_location);
        }
    }

    /**
     * false restores the normal video or camera-off presentation: avatar initials or picture, name
     * label, and the spinner while there is no frame. true hides the surface, spinner and name and
     * shows a default avatar on a gray circle. While content is forced hidden, neither path
     * changes the container background. imageMode is assigned at the end, after the UI has been
     * switched.
     */
    public void setSurfaceAsImage(boolean isImage, boolean showDisplayName) {

        DebugLog.log(logCollection, getDisplayName() + "> VVR set surface as image: " + isImage + ", " + showDisplayName);
        if (!isImage) {
            cameraOffView.setVisibility(cameraOff ? VISIBLE : GONE);
            DebugLog.log(logCollection, getDisplayName() + "> VVR set surface as image = " + 0);
            if (!forceHideContent) {
                binding.container.setBackgroundResource(0);
                binding.container.setBackgroundColor(cameraOff ? Color.parseColor("#ff393939") : 0);//color default meeting camera on/off
            }
            // The surface comes back only if the camera is on and the content is not forced
            // hidden.
            surfaceRenderer.setVisibility(!cameraOff && !forceHideContent ? VISIBLE : GONE);
            DebugLog.log(logCollection, getDisplayName() + "> VVR SHOW AVATAR @setSurfaceAsImage " + 0 + ": " + (contact != null ? (contact.getUserId() + ", " + contact.getDisplayName()) : "null"));
            if (contact != null) {
                if (!contact.isCanLoadAvatarUrl()) {
                    binding.avatarName.setVisibility(VISIBLE);
                    avatarImage.setVisibility(GONE);
                    String userInitials = StringUtil.getContactInitials(contact);
                    ((TextView) binding.avatarName).setText(userInitials);
                } else {
                    binding.avatarName.setVisibility(GONE);
                    avatarImage.setVisibility(VISIBLE);
                    UiHelper.setAvatarImage(context, contact, avatarImage);
                }
                ColorViews.setCircleBackground(binding.avatarLayout, contact.getBackgroundColor(), false);
            }
            // The name stays hidden in picture-in-picture mode or when the caller does not want
            // it.
            displayNameView.setVisibility(inPipMode || !showDisplayName ? View.GONE : View.VISIBLE);
            if (cameraOff) {
                loadingIndicator.setVisibility(GONE);
            } else if (noFrame) {
                loadingIndicator.setVisibility(VISIBLE);
            }
        } else {
            surfaceRenderer.setBackgroundColor(Color.BLACK);
            surfaceRenderer.setVisibility(GONE);
            DebugLog.log(logCollection, getDisplayName() + "> VVR set surface default view");
            if (!forceHideContent) {
                binding.container.setBackgroundResource(R.drawable.bg_default_meeting_participant);
            }
            DebugLog.log(logCollection, getDisplayName() + "> VVR SHOW AVATAR @setSurfaceAsImage: " + (contact != null ? (contact.getUserId() + ", " + contact.getDisplayName()) : "null"));
            binding.avatarName.setVisibility(GONE);
            avatarImage.setImageResource(R.drawable.default_conference_member_small_2);
            avatarImage.setVisibility(VISIBLE);
            ColorViews.setCircleBackground(binding.avatarLayout, Color.GRAY, false);
            binding.avatarLayout.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
            displayNameView.setVisibility(GONE);
            loadingIndicator.setVisibility(GONE);
        }
        // The microphone button appears only for non-p2p, non-screen-share, non-image views.
        microphoneButton.setVisibility(surfaceRenderer.isScreenShare() || p2p || isImage ? GONE : VISIBLE);
        imageMode = isImage;
        // The resolution label always follows the display name's visibility.
        secondaryNameView.setVisibility(displayNameView.getVisibility());
    }

    public void drawPath(Path path, int color, float strokeWidth) {
        canvasView.setPendingPath(path, color, strokeWidth);
    }

    public void offsetPath(Path path, float dX, float dY) {
        canvasView.offsetPath(path, dX, dY);
    }

    /**
     * Moves the rendered video. The canvas is repositioned separately, through applyRotation.
     */
    public void translateSurface(float translateX, float translateY) {
        surfaceRenderer.setTranslate(translateX, translateY);
        AppLog.log("@setTranslate deltaX = " + translateX + ", deltaY = " + translateY);
    }

    /**
     * Coordinates and frame size go to CanvasView together, so the marker can be scaled from the
     * sender's frame to this canvas.
     */
    public void drawTool(int sources, float startX, float startY, PhotoEditorMainMenu.ToolType toolType
            , String userId, String sessionId, int frameWidth, int frameHeight) {
        canvasView.addMarker(sources, startX, startY, toolType, userId, sessionId, frameWidth, frameHeight);
    }

    public void drawShape(int drawIndex, float startX, float startY, float endX, float endY, int color,
                          float strokeWidth, boolean fill, String userId, String sessionId, int frameWidth,
                          int frameHeight) {
        canvasView.addShapeDraw(drawIndex, startX, startY, endX, endY, color, strokeWidth, fill, userId, sessionId,
                frameWidth, frameHeight);
    }

    public void drawPathItem(int drawIndex, Path path, String points, float x, float y, int color, float strokeWidth,
                             boolean highlight, boolean fill, String userId, String sessionId, int frameWidth,
                             int frameHeight) {
        canvasView.addLinePath(drawIndex, path, points, x, y, color, strokeWidth, highlight, fill, userId, sessionId,
                frameWidth, frameHeight);
    }

    /**
     * Does nothing when NgnProject.hideArState() is set. Otherwise the label reads AR plus ready
     * or searching, followed by " - text" when text is non-empty.
     */
    public void updateArStatus(boolean ready, String text) {
        if (NgnProject.hideArState()) {
            return;
        }
        if (ready) {
            arStatusLabel.setText(context.getString(R.string.str_ar) + " " + context.getString(R.string.str_ready) +
                    (TextUtils.isEmpty(text) ? "" : " - " + text));
        } else {
            arStatusLabel.setText(context.getString(R.string.str_ar) + " " + context.getString(R.string.searching) +
                    (TextUtils.isEmpty(text) ? "" : " - " + text));
        }
    }

    //-----------
    public void initRenderer(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // Must run before frames are expected. rendererReady gates drawCheckRunnable, so canvas
        // setup cannot progress before this call.
        surfaceRenderer.init(sharedContext, rendererEvents);
        rendererReady = true;
    }

    /**
     * Draw Tool
     */
    public void initDrawTool(String deviceType, final CanvasView canvasView,
                             final View.OnTouchListener onTouchEventListener, boolean debugLogging) {
        // Prepares a canvas for drawing but does not add it to the view; applyRotation does that
        // once a display size exists, driven by drawCheckRunnable. Content is shown again if it
        // was forced hidden. Rotation and content size start from the current view, and the
        // defaults are red, tool size 3 and a 3 dp stroke.
        this.debugLogging = debugLogging;
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR @initDrawTool canvasView != null ? " + (this.canvasView != null));
        }
        if (forceHideContent) {
            updateHideVideoContent(false);
        }
        frameRotation = 0;
        contentWidth = getWidth();
        contentHeight = getHeight();

        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, normally the main thread.
        drawHandler = new Handler();
        eglScale = 1f;
        toolSize = 3;
        drawColor = Color.RED;
        strokeWidth = UiHelper.dpToPx(context, 3);

        //Add content view for drawing
        this.canvasView = canvasView;
        this.canvasView.setmSessionId(deviceType);
        this.canvasView.setColor(drawColor);
        this.canvasView.setStrokeWidth(strokeWidth);
        // When the canvas is attached, it is placed at its computed size with no translation, and
        // 100 ms later the renderer is asked for a frame event so the canvas is laid out against
        // the current frame.
        this.canvasView.setOnAttachListener(new CanvasView.OnAttachListener() {
            @Override
            public void onAttached() {
                //update a position for Canvas view
                updateZoomCanvas(canvasWidth, canvasHeight, 0, 0, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        surfaceRenderer.notifyFrameEvent();
                    }
                }, 100);
            }
        });
        setCanvasTouchListener(onTouchEventListener);
        // A view can have only one parent, and addView throws if the child already has one, so the
        // canvas is detached here before applyRotation adds it.
        ViewParent parent = this.canvasView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this.canvasView);
        }
        isAddCanvas = false;
        drawHandler.postDelayed(drawCheckRunnable, 500);
    }

    /**
     * Refits the canvas after a configuration change, and only once the canvas has been added. The
     * area is the full screen, minus the status bar in portrait. If the area is relatively
     * narrower than the video, the canvas takes the full width and a scaled height; otherwise it
     * takes the full height and a scaled width. Example: area 1080x2000, video 1280x720 gives
     * 1080x607. Area 2400x1080, video 720x1280 gives 607x1080.
     */
    public void handleConfigurationChanged(Configuration configuration) {
        if (canvasView == null || !isAddCanvas)
            return;
        ScreenSize screenSize = UiHelper.getScreenSize(AppContext.getContext(), true);
        contentWidth = screenSize.width;
        contentHeight = screenSize.height;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentHeight -= screenSize.statusBarHeight;
        }

        EglRenderer.SizeVideoDisplay size = getVideoSizeDisplay();
        int bitmapWidth = size.getmWidth();
        int bitmapHeight = size.getmHeight();
        float contentRatio = (float) contentWidth / contentHeight;
        float bitmapRatio = (float) bitmapWidth / bitmapHeight;
        int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int layoutHeight;
        if (contentRatio < bitmapRatio) {
            //canvas width > content width --> reduce the size of canvas to layer content
            layoutHeight = (int) (bitmapHeight * (contentWidth / (float) bitmapWidth));
            canvasWidth = contentWidth;
            canvasHeight = layoutHeight;
        } else {
            //canvas height > contentH --> reduce the w
            layoutWidth = (int) (bitmapWidth * (contentHeight / (float) bitmapHeight));
            canvasWidth = layoutWidth;
            canvasHeight = contentHeight;
            layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // scaleX and canvasRatio feed only the debug log; the new size is written into
        // canvasLayoutParams and eglScale is reset to 1.
        int oldW = canvasView.getWidth();
        canvasLayoutParams.width = layoutWidth;
        canvasLayoutParams.height = layoutHeight;
        float canvasRatio = (float) canvasWidth / canvasHeight;
        float scaleX = (float) canvasWidth / oldW;
        eglScale = 1;
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR onConfigurationChanged scaleX = " + scaleX + " widthCanvas = " + canvasWidth + " heightCanvas = " + canvasHeight
                    + " old_width = " + oldW + " contentWidth = " + contentWidth + " contentHeight = " + contentHeight + " contentRatio = " + contentRatio
                    + " canvasRatio = " + canvasRatio + " bitmapRatio = " + bitmapRatio);
        }
    }

    /**
     * fontSize and frame size go to CanvasView together, so text can be scaled from the sender's
     * frame to this canvas.
     */
    public void drawLabel(int drawIndex, String value, String position, float fontSize, int color,
                          String sender, String sessionId, int frameWidth, int frameHeight) {
        canvasView.addTextSized(drawIndex, value, position, fontSize, color, sender, sessionId
                , frameWidth, frameHeight);
    }

    /**
     * Applies one drawing message from another participant. Before the canvas and a display size
     * exist, the message is queued as a PendingDraw and replayed later by applyRotation. Bundle
     * fields default to empty strings. A "resolution" value of "w,h" replaces the renderer's frame
     * size when both parts are positive; the parts are parsed as floats and truncated, so
     * "720.5,1280" gives 720x1280. A bad value is logged and the renderer size is kept.
     */
    public void handleReceivedMessage(int send, int typeDraw, Bundle data, String sessionId) {
        if (canvasView == null || getVideoSizeDisplay() == null) {
            if (pendingDraws == null) {
                pendingDraws = new ArrayList<>();
            }
            pendingDraws.add(new PendingDraw(send, typeDraw, data, sessionId));
            return;
        }
        String sender = "";
        String value = "";
        String color = "";
        String width = "";
        String type = "";
        String resolution = "";
        if (data != null) {
            value = data.getString("value", "");
            width = data.getString("width", "");
            color = data.getString("color", "");
            type = data.getString("type", "");
            sender = data.getString("sender", "");
            resolution = data.getString("resolution", "");//w,h (ex: 720,1280)
            if (debugLogging) {
                AppLog.log(getDisplayName() + "> VVR @handleReceivedMessageLiveBoard " + StringUtil.bundleToString(data) + " typeDraw = " + typeDraw);
            }
        }
        EglRenderer.SizeVideoDisplay size = getVideoSizeDisplay();
        int frameWidth = size.getmFrameWidth();
        int frameHeight = size.getmFrameHeight();
        if (!TextUtils.isEmpty(resolution)) {
            String[] arr = resolution.split(",");
            if (arr.length >= 2) {
                try {
                    int parsedWidth = (int) Float.parseFloat(arr[0]);
                    int parsedHeight = (int) Float.parseFloat(arr[1]);
                    if (parsedWidth > 0 && parsedHeight > 0) {
                        frameWidth = parsedWidth;
                        frameHeight = parsedHeight;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every message type first sets the bitmap size, so coordinates are scaled against the
        // sender's frame.
        canvasView.setBitmapSize(frameWidth, frameHeight);
        // Numeric message types handled by the switch below; any other value is ignored.
        final int MSG_DRAW_EVENT = 1;
        final int MSG_TEXT_EVENT = 9;
        final int MSG_CLEAR_EVENT = 12;
        final int MSG_UNDO_EVENT = 13;
        final int MSG_REDO_EVENT = 14;
        final int MSG_ARROW_EVENT = 18;
        final int MSG_OVAL_EVENT = 19;
        final int MSG_RECTANGLE_EVENT = 20;
        final int MSG_TICK_EVENT = 21;
        final int MSG_CROSS_EVENT = 22;
        switch (typeDraw) {
            // A solid pen unless the type is "highlighter" or the colour is 8 characters long and
            // does not start with "ff". Example: "80ff0000" becomes a highlighter and "ffff0000"
            // stays solid.
            case MSG_DRAW_EVENT: {
                PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.SolidPen;
                if (!TextUtils.isEmpty(type) && type.equals("highlighter")) {
                    toolType = PhotoEditorMainMenu.ToolType.HighlighterPen;
                }

                if (color.length() == 8 && !color.toLowerCase().startsWith("ff")) {
                    if (debugLogging) {
                        AppLog.log(getDisplayName() + "> VVR @handleReceivedMessageLiveBoard HighlighterPen");
                    }
                    toolType = PhotoEditorMainMenu.ToolType.HighlighterPen;
                }
                if (debugLogging) {
                    AppLog.log(getDisplayName() + "> VVR @handleReceivedMessageLiveBoard color = " + color + " length = " + color.length() + " ff ? " + color.startsWith("ff"));
                }
                //add draw with resolution
                canvasView.addDrawSized(send, value, width, color, toolType, sender, sessionId, frameWidth, frameHeight);
                break;
            }
            // Needs the bundle for the "position" key. width is parsed as the font size and the
            // colour gets a "#" prefix. NumberFormatException extends IllegalArgumentException, so
            // one catch covers a bad width and a bad colour; either way the message is dropped.
            case MSG_TEXT_EVENT: {
                if (data == null) {
                    break;
                }
                String position = data.getString("position");
                try {
                    canvasView.addTextSized(send, value, position, Float.parseFloat(width), Color.parseColor("#" + color), sender
                            , sessionId, frameWidth, frameHeight);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            }
            // A remote clear applies only if canvasView reports content visible for that sender
            // and clear type. The early return has the same effect as break, since nothing follows
            // the switch.
            case MSG_CLEAR_EVENT: {
                boolean canClear = canvasView.isVisibleFor(sender, type);
                if (debugLogging) {
                    AppLog.log(getDisplayName() + "> VVR @handleMessage MSG_CLEAR_EVENT clearType = " + type + " sender = " + sender + " canClear = " + canClear);
                }
                if (!canClear)
                    return;
                clearRemoteDrawing(send, sender, type, sessionId);
                break;
            }
            // Undo and redo act on the sender's own history, not on sessionId.
            case MSG_UNDO_EVENT:
                if (debugLogging) {
                    AppLog.log(getDisplayName() + "> VVR @handleMessage MSG_UNDO_EVENT");
                }
                canvasView.undoUser(sender);
                break;
            case MSG_REDO_EVENT:
                if (debugLogging) {
                    AppLog.log(getDisplayName() + "> VVR @handleMessage MSG_REDO_EVENT");
                }
                canvasView.redoUser(sender);
                break;
            case MSG_ARROW_EVENT:
                canvasView.addDrawSized(send, value, width, color, PhotoEditorMainMenu.ToolType.SolidArrow
                        , sender, sessionId, frameWidth, frameHeight);
                break;
            // The "fill" and "translucent" types pick filled or translucent variants; any other
            // type keeps the outlined shape. The rectangle case follows the same rule.
            case MSG_OVAL_EVENT: {
                PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.Oval;
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("fill")) {
                        toolType = PhotoEditorMainMenu.ToolType.OvalFill;
                    } else if (type.equals("translucent")) {
                        toolType = PhotoEditorMainMenu.ToolType.OvalTranslucent;
                    }
                }
                canvasView.addDrawSized(send, value, width, color, toolType
                        , sender, sessionId, frameWidth, frameHeight);
                break;
            }
            case MSG_RECTANGLE_EVENT: {
                PhotoEditorMainMenu.ToolType toolType = PhotoEditorMainMenu.ToolType.Rectangle;
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("fill")) {
                        toolType = PhotoEditorMainMenu.ToolType.RectangleFill;
                    } else if (type.equals("translucent")) {
                        toolType = PhotoEditorMainMenu.ToolType.RectangleTranslucent;
                    }
                }
                canvasView.addDrawSized(send, value, width, color, toolType
                        , sender, sessionId, frameWidth, frameHeight);
                break;
            }
            // Needs a "position" value of the form "x,y". A null bundle, a missing position, fewer
            // than two parts or an unparsable number drops the tick; the cross case follows the
            // same rules.
            case MSG_TICK_EVENT: {
                String tickPosition = data != null ? data.getString("position") : null;
                if (tickPosition == null) {
                    break;
                }
                String[] patternTick = tickPosition.split(",");
                if (patternTick.length < 2) {
                    break;
                }
                try {
                    canvasView.addMarker(send, Float.parseFloat(patternTick[0]), Float.parseFloat(patternTick[1])
                            , PhotoEditorMainMenu.ToolType.Tick, sender, sessionId, frameWidth, frameHeight);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            case MSG_CROSS_EVENT: {
                String crossPosition = data != null ? data.getString("position") : null;
                if (crossPosition == null) {
                    break;
                }
                String[] pattern = crossPosition.split(",");
                if (pattern.length < 2) {
                    break;
                }
                try {
                    canvasView.addMarker(send, Float.parseFloat(pattern[0]), Float.parseFloat(pattern[1])
                            , PhotoEditorMainMenu.ToolType.Cross, sender, sessionId, frameWidth, frameHeight);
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
     * The canvas is redrawn whenever this view is invalidated.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    /**
     * Returns null until the renderer knows its display size; handleReceivedMessage and
     * drawCheckRunnable treat null as "not ready yet".
     */
    public EglRenderer.SizeVideoDisplay getVideoSizeDisplay() {
        return surfaceRenderer.getVideoSizeDisplay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DebugLog.log(logCollection, getDisplayName() + "> VVR @onAttachedToWindow isLandscape ? " + landscape);
        // A fresh -1 makes the next auto-resize frame resize the view even if the rotation has not
        // changed.
        rotationValue = -1;//reset rotation value
        // While no frame has arrived, the surface shows a solid placeholder colour; FrameChecker
        // makes it transparent once frames come in.
        if (noFrame) {
            surfaceRenderer.setBackgroundColor(Color.parseColor("#ff393939"));//color bg surfaceRenderer
        }
    }

    /**
     * The frame checker stops while detached. Clearing the touch listener also sets
     * hasTouchListener to false through the override, and noFrame set to true makes reattachment
     * go through the no-frame to frame transition again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pauseFrameChecker();
        setOnTouchListener(null);
        noFrame = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The canvas fitting and applyRotation read contentWidth and contentHeight, so they follow
        // the view's real size.
        contentWidth = w;
        contentHeight = h;
    }

    /**
     * The binding null check keeps a second call from inflating the layout twice.
     * setAvatarPercentViewSize runs before avatarPadding and avatarPaddingSmall are computed
     * below, so the padding it applies here is zero until a later call.
     */
    public void initViews() {
        if (binding == null) {
            binding = SurfaceRendererMcuBinding.inflate(LayoutInflater.from(context), this, true);
        }
        setAvatarPercentViewSize(0.4f);
        mainHandler = new Handler(Looper.getMainLooper());

        displayNameView = binding.userDisplayName;
        secondaryNameView = binding.videoResolution;
        zoomLabel = binding.videoZoomText;
        arStatusLabel = binding.arStateText;
        arIcon = binding.icPinVideo;
        microphoneButton = binding.microphoneButton;
        microphoneButton.setColors(Color.WHITE, Color.RED);
        noVideoLabel = binding.noticeCameraOff;
        avatarImage = binding.cameraOffImage;
        cameraOffView = binding.avatarLayout;
        surfaceRenderer = binding.videoRenderer;
        loadingIndicator = binding.loadingBar;
        // The renderer gets the tablet flag from resources; it is not changed later.
        surfaceRenderer.setTablet(getResources().getBoolean(R.bool.isTablet));

        // The DISPLAY_VIDEO_RESOLUTION preference, default true, decides whether FrameChecker
        // updates the resolution label on each new frame size.
        boolean resizeOnFrame = NotificationEngine.getInstance().getPreferences().getBoolean("DISPLAY_VIDEO_RESOLUTION", true);
        // minSize is the long side that resizeRenderer gives auto-resized views; setMinSize and
        // updateSmallViewSize change it later.
        minSize = UiHelper.dpToPx(context, context.getResources().getDimension(R.dimen.small_video_render));
        avatarPadding = UiHelper.dpToPx(context, 5);
        avatarPaddingSmall = UiHelper.dpToPx(context, 10);
        // One FrameChecker per view, registered as the renderer's no-frame listener; release sets
        // it to null.
        frameCheckerListener = new FrameChecker(this, resizeOnFrame);
        surfaceRenderer.setNoFrameListener(frameCheckerListener);

        // tap pointer views
        pointerLayout = binding.focusMarkerContainer;
        pointerIcon = binding.fillImage;
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResizeRenderer(boolean b) {
        autoResize = b;
    }

    /**
     * Only the surface is hidden; the avatar, labels and canvas keep their own visibility.
     */
    private void updateHideVideoContent(boolean isHide) {
        DebugLog.log(logCollection, getDisplayName() + "> VVR VideoViewRenderer @handleUIHideVideoContentInView > " + isHide);
        if (isHide) {
            surfaceRenderer.setVisibility(GONE);
        } else {
            surfaceRenderer.setVisibility(VISIBLE);
        }
    }

    public void setUseLocalRotationValue(boolean value) {
        surfaceRenderer.setUseLocalRotationValue(value);
    }

    public int getRotationValueChanged() {
        return surfaceRenderer.getRotationValueChanged();
    }

    public void setRotationValueChanged(int value) {
        surfaceRenderer.setRotationValueChanged(value);
    }

    /**
     * These four queries return CanvasView results unchanged and need a canvas. Each result means
     * what the called CanvasView method reports, which can differ from what the wrapper's name
     * suggests.
     */
    public boolean hasDrawFrom(String sessionId) {
        return canvasView.isUndoExhausted(sessionId);
    }

    public boolean hasRedoFor(String sessionId) {
        return canvasView.canUndoFor(sessionId);
    }

    public boolean hasUndoFor(String sessionId) {
        return canvasView.isRedoExhausted(sessionId);
    }

    public boolean hasDrawingFrom(String sessionId) {
        return canvasView.canRedoFor(sessionId);
    }

    /**
     * Returns whether the canvas has drawings owned by this session; needs a canvas.
     */
    public boolean hasContentFor(String sessionId) {
        return canvasView.hasOwnDraw(sessionId);
    }

    public void setActivityRotate(boolean isLandscape) {
        surfaceRenderer.setActivityRotate(isLandscape);
    }

    /**
     * The listener is stored before the hideArState check, so it is kept even when the AR label is
     * hidden.
     */
    public void setArFrameListener(OnARFrameListener onARFrameListener) {
        arFrameListener = onARFrameListener;
        if (NgnProject.hideArState()) {
            return;
        }
        arStatusLabel.setText(context.getString(R.string.str_ar) + " " + context.getString(R.string.searching));
    }

    /**
     * Sets the avatar circle's width to a fraction of the container. Padding is zero when the
     * contact's avatar image can be loaded. It is avatarPadding only when percent equals 0.6f
     * exactly, so callers must pass that same float. Any other value, such as 0.4f, gets
     * avatarPaddingSmall. The constraints are applied last.
     */
    public void setAvatarPercentViewSize(float percent) {
        if (avatarConstraints == null) {
            avatarConstraints = new ConstraintSet();
        }
        avatarConstraints.clone(binding.container);//get value from binding.container
        //The width of the widget is set to be (percent * 100)% of its parent.
        avatarConstraints.constrainPercentWidth(binding.avatarLayout.getId(), percent);
        if (contact != null && contact.isCanLoadAvatarUrl()) {
            binding.avatarLayout.setPadding(0, 0, 0, 0);
        } else {
            if (percent == 0.6f) {
                binding.avatarLayout.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
            } else {
                binding.avatarLayout.setPadding(avatarPaddingSmall, avatarPaddingSmall, avatarPaddingSmall, avatarPaddingSmall);
            }
        }
        avatarConstraints.applyTo(binding.container);//set to container at the end
    }

    public void setBtnMicrophone(boolean isOn) {
        microphoneButton.animateMicrophone(isOn, false);
    }

    /**
     * A second-camera stream is never treated as camera off. For the own tag while content is
     * forced hidden, the flag is stored but the UI is left alone.
     */
    public void setCameraIsOff(boolean isOff) {

        DebugLog.log(logCollection, getDisplayName() + ", tag = " + getTag() + "> VVR @setCameraIsOff isOff ? " + isOff);
        cameraOff = isOff;
        if (streamType == VideoStreamType.SecondCamera) {
            cameraOff = false;
        }
        if (forceHideContent && NotificationEngine.getInstance().getOwnTag().equals(getTag()))
            return;
        showCameraOffState(cameraOff);
    }

    /**
     * Scales the canvas about its pivot; updateScreenShareTransform offsets the position to
     * account for this growth.
     */
    public void setCanvasScale(float scale) {
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR @setCanvasScale canvasView != null ? " + (canvasView != null) + " scale = " + scale);
        }
        if (canvasView != null) {
            canvasView.setScaleX(scale);
            canvasView.setScaleY(scale);
        }
    }

    public void setCanvasTouchListener(OnTouchListener onTouchEventListener) {
        canvasView.setOnTouchListener(onTouchEventListener);
    }

    /**
     * needsRedraw makes the next frame rewrite the resolution label with the new codec name.
     */
    public void setCodecName(String codecName) {
        this.codecName = codecName;
        needsRedraw = true;
    }

    public void setColor(int mDrawColor) {
        canvasView.setColor(mDrawColor);
    }

    public void setDisplayMode(int displayMode) {
        surfaceRenderer.setDisplayMode(displayMode);
    }

    /**
     * applyRotation divides the rotated frame size by this scale, so the canvas times the scale
     * matches the zoomed video.
     */
    public void setEglScale(float scale) {
        eglScale = scale;
        surfaceRenderer.setEglScale(scale);
    }

    public void setEnableHardwareScaler(boolean enableHardwareScaler) {
        surfaceRenderer.setEnableHardwareScaler(enableHardwareScaler);
    }

    public void setFloatingView(boolean floatingView) {
        this.floatingView = floatingView;
    }

    /**
     * Hides or shows only the surface. setTag, resetFrameChecker and initDrawTool can change it
     * again depending on whether the tag is the own tag.
     */
    public void setForceHideVideoContentInView(boolean isForce) {
        DebugLog.log(logCollection, getDisplayName() + "> VVR VideoViewRenderer @setForceHideVideoContentInView > " + isForce);
        forceHideContent = isForce;
        updateHideVideoContent(isForce);
    }

    /**
     * For the own tag, setVisibility refuses to show the view again while this flag is set.
     */
    public void setForceHideVideoView(boolean forceHideVideoView) {
        DebugLog.log(logCollection, getDisplayName() + "> VVR VideoViewRenderer @setForceHideVideoView > " + forceHideVideoView);
        this.forceHideView = forceHideVideoView;
        if (forceHideView) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    public void setFrameRotationChangedListener(EglRenderer.FrameRotationChangedListener listener) {
        surfaceRenderer.setFrameRotationChangedListener(listener);
    }

    /**
     * needsRedraw makes the next frame push the frame's aspect ratio to picture-in-picture.
     */
    public void setInPictureInPictureMode(boolean inPictureInPictureMode) {
        this.inPipMode = inPictureInPictureMode;
        needsRedraw = true;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        surfaceRenderer.setLandscape(landscape);
    }

    public void setLineColor(int color) {
        surfaceRenderer.setLineColor(color);
    }

    /**
     * The zoom label depends on localRenderer, so it is re-evaluated with the last zoom value.
     */
    public void setLocalRenderer(boolean localRenderer) {
        DebugLog.log(logCollection, getDisplayName() + "> VVR VideoViewRenderer @setLocalRenderer > " + localRenderer);
        this.localRenderer = localRenderer;
        surfaceRenderer.setLocalRenderer(localRenderer);
        setVideoZoom(videoZoom);
    }

    public void setLogCollection(AvCallSession.CallLogWriter logCollection) {
        this.logCollection = logCollection;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    /**
     * Changes only the flag; no UI is updated.
     */
    public void setNoFrameFlag(boolean isNoFrame) {
        this.noFrame = isNoFrame;
    }

    /**
     * frameChecker is false, so the UI changes even while the camera is off or image mode is on.
     */
    public void setNoFrameStateUI(boolean isNoFrame) {
        updateNoFrameUi(isNoFrame, false);
    }

    /**
     * hasTouchListener lets FrameChecker install or restore listeners only when none is set.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        hasTouchListener = (l != null);
        super.setOnTouchListener(l);
    }

    public void setOnViewAutoResizeByFrameSize(ViewResizeListener listener) {
        viewResizeListener = listener;
    }

    public void setP2P(boolean isP2p) {
        p2p = isP2p;
        microphoneButton.setVisibility(isP2p ? View.GONE : View.VISIBLE);
    }

    /**
     * While paused, touches are disabled, frame checking stops and a paused notice replaces the
     * spinner. On resume the checker restarts, noFrame is set to true after resetFrameChecker, and
     * the spinner shows until the next frame.
     */
    public void setPausedScreenShare(boolean paused) {
        this.screenSharePaused = paused;
        setOnTouchListener(paused ? null : videoTouchListener);
        if (screenSharePaused) {
            pauseFrameChecker();
            noVideoLabel.setText(R.string.notice_screenshare_paused);
            loadingIndicator.setVisibility(GONE);
        } else {
            resetFrameChecker();
            noFrame = true;
            noVideoLabel.setText(p2p ? R.string.string_no_video : R.string.string_notice_video_off);
            DebugLog.log(logCollection, getDisplayName() + "> VVR @loading: #4");
            loadingIndicator.setVisibility(VISIBLE);
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        surfaceRenderer.setScalingType(scalingType);
    }

    public void setScreenOrientationState(boolean isLanscape) {
        canvasView.setScreenOrientationState(isLanscape);
    }

    /**
     * Starting a share restarts frame checking for the new content. Stopping one clears the paused
     * flag, so a later non-share stream is not treated as paused.
     */
    public void setScreenShare(boolean screenShare) {
        if (screenShare) {
            resetFrameChecker();
        } else {
            screenSharePaused = false;
        }
        microphoneButton.setVisibility(screenShare || p2p ? View.GONE : View.VISIBLE);
        surfaceRenderer.setScreenShare(screenShare);
    }

    public void setShouldNotRotateThisRenderer(boolean shouldNotRotateThisRenderer) {
        surfaceRenderer.setShouldNotRotateThisRenderer(shouldNotRotateThisRenderer);
    }

    public void setSmallView(boolean small) {
        smallView = small;
    }

    public void setStrokeWidth(float strokeWidth) {
        canvasView.setStrokeWidth(strokeWidth);
    }

    public float getStrokeWidth() {
        return canvasView.getStrokeWidth();
    }

    /**
     * The tag is stored first. If the content is forced hidden and the new tag is not the own tag,
     * the surface is shown again. The renderer receives the tag as its target id. A null tag makes
     * toString throw, which is caught, so the renderer keeps its old target id.
     */
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        try {
            String targetId = tag.toString();
            // make sure the tag does not contain the own tag before showing the content
            if (forceHideContent && !targetId.contains(NotificationEngine.getInstance().getOwnTag())) {
                updateHideVideoContent(false);
            }
            surfaceRenderer.setTargetId(targetId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setToolType(PhotoEditorMainMenu.ToolType toolType) {
        canvasView.setToolType(toolType);
    }

    public void setTvARState(boolean isAr) {
        updateArStatus(isAr, "");
    }

    /**
     * A second-camera stream forces the camera-on state, and every non-normal type adds its suffix
     * to the name.
     */
    public void setVideoStreamType(VideoStreamType streamType) {
        this.streamType = streamType;
        if (streamType == VideoStreamType.SecondCamera) {
            setCameraIsOff(false);
        }
        updateDisplayName();
    }

    /**
     * The listener is kept even while screen share is paused, so setPausedScreenShare can put it
     * back on resume.
     */
    public void setVideoViewTouchListener(OnTouchListener onTouchListener) {
        videoTouchListener = onTouchListener;
        if (!screenSharePaused) {
            setOnTouchListener(onTouchListener);
        }
    }

    /**
     * Last zoom value received, kept so setLocalRenderer can re-evaluate the label.
     */
    private int videoZoom;
    public void setVideoZoom(int value) {
        Log.e("dc_camera", "@setVideoZoom > " + value + ", " + localRenderer + ", " + smallView + ", " + getTag() + ", " + getDisplayName());
        videoZoom = value;
        // Shown only for a local, non-small renderer with a positive zoom other than 100. Integer
        // division rounds to one decimal, half up: 150 gives (155 / 10) / 10.0 = 1.5X, 123 gives
        // 1.2X and 125 gives 1.3X.
        if (value > 0 && value != 100 && localRenderer && !smallView) {
            // rounded to one decimal place
            float a = (value + 5) / 10 / 10.0f;
            zoomLabel.setText(a + "X");
            zoomLabel.setVisibility(VISIBLE);
        } else {
            zoomLabel.setText("");
            zoomLabel.setVisibility(GONE);
        }
    }

    /**
     * For the own tag while the view is forced hidden, any request other than GONE is ignored.
     * With live video, the surface follows this view's visibility unless content is forced hidden,
     * and hiding resets the no-frame UI. With the camera off or image mode on, only GONE is passed
     * to the surface.
     */
    @Override
    public void setVisibility(int visibility) {
        if (forceHideView && NotificationEngine.getInstance().getOwnTag().equals(getTag()) && visibility != GONE) {
            return;
        }
        super.setVisibility(visibility);
        if (!cameraOff && !imageMode) {
            if (!forceHideContent) {
                surfaceRenderer.setVisibility(visibility);
            }
            if (visibility != VISIBLE) {
                setNoFrameStateUI(true);
            }
        } else {
            if (visibility == GONE) {
                surfaceRenderer.setVisibility(GONE);
            }
        }
    }

    public void setVisibilityCanvasView(boolean isVisible) {
        canvasView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * In image mode, setSurfaceAsImage decides the name's visibility, so this call is ignored.
     */
    public void setVisibilityDisplayName(int visibility) {
        if (imageMode)
            return;
        DebugLog.log(logCollection, getDisplayName() + "> VVR @setVisibilityDisplayName: " + visibility);
        displayNameView.setVisibility(visibility);
        secondaryNameView.setVisibility(visibility);
    }

    /**
     * The label text goes back to "searching" every time, whether shown or hidden.
     */
    public void setVisilityARState(boolean visible) {
        if (NgnProject.hideArState()) {
            return;
        }
        arStatusLabel.setVisibility(!visible ? GONE : VISIBLE);
        arStatusLabel.setText(context.getString(R.string.str_ar) + " " + context.getString(R.string.searching));
    }

    /**
     * A SurfaceView's z-order has to be set while it is detached from the window, so the renderer
     * is removed, changed and added back at index 0, below the other children. It is then pinned
     * to all four container edges again.
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        ViewParent parent = surfaceRenderer.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(surfaceRenderer);
        }
        surfaceRenderer.setZOrderMediaOverlay(isMediaOverlay);
        binding.container.addView(surfaceRenderer, 0);
        //set constraints
        if (avatarConstraints == null) {
            avatarConstraints = new ConstraintSet();
        }
        avatarConstraints.clone(binding.container);//get value from binding.container
        avatarConstraints.connect(surfaceRenderer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        avatarConstraints.connect(surfaceRenderer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        avatarConstraints.connect(surfaceRenderer.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        avatarConstraints.connect(surfaceRenderer.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        avatarConstraints.applyTo(binding.container);
    }

    public boolean isNoFrame() {
        return noFrame;
    }

    public boolean isCameraOff() {
        return cameraOff;
    }

    public boolean isRendererReady() {
        return rendererReady;
    }

    public String getCodecName() {
        return this.codecName;
    }

    public int getWidthCanvas() {
        return canvasWidth;
    }

    public int getHeightCanvas() {
        return canvasHeight;
    }

    /**
     * Sizes and places the canvas for the current frame rotation. With no canvas it returns. While
     * the content size is zero it asks for another frame event 100 ms later and returns, so frame
     * events drive the retries. The rotated display size divided by eglScale gives the canvas
     * size. Example: 1080x1920 at eglScale 2 gives 540x960.
     */
    public void applyRotation(int rotation, boolean isActivityRotate, float dX, float dY) {
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR @onRotationChanged canvasView != null ? " + (canvasView != null) + " isActivityRotate ? " + isActivityRotate);
        }
        if (canvasView == null) return;
        if (contentWidth == 0 || contentHeight == 0) {
            if (debugLogging) {
                AppLog.log(getDisplayName() + "> VVR @onRotationChanged return------ isMirrorCanvas ? " + canvasView.isMainCanvas());
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    surfaceRenderer.notifyFrameEvent();
                }
            }, 100);
            return;
        }
        EglRenderer.SizeVideoDisplay size = getVideoSizeDisplay();
        int w = size.getRotatedmWidth(rotation);
        int h = size.getRotatedmHeight(rotation);
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR @onRotationChanged  w = " + w + " h = " + h + " rotation = " + rotation + " isAddCanvas = " + isAddCanvas + "\n translateX " + dX + " translateY " + dY
                    + "\n eglTranslateX " + surfaceRenderer.getTranslateX() + " eglTranslateY " + surfaceRenderer.getTranslateY() + " isMirrorCanvas ? " + canvasView.isMainCanvas());
        }
        canvasWidth = (int) (w / eglScale);
        canvasHeight = (int) (h / eglScale);
        // The first call adds the canvas with a new id and centers it on all four container edges;
        // later calls only update its layout params.
        if (!isAddCanvas) {
            canvasLayoutParams = new ConstraintLayout.LayoutParams(canvasWidth, canvasHeight);
            canvasView.setUseChildSize(true);
            canvasView.setId(View.generateViewId());
            binding.container.addView(canvasView, canvasLayoutParams);
            isAddCanvas = true;
            if (avatarConstraints == null) {
                avatarConstraints = new ConstraintSet();
            }
            avatarConstraints.clone(binding.container);//get value from binding.container
            avatarConstraints.connect(canvasView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            avatarConstraints.connect(canvasView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            avatarConstraints.connect(canvasView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            avatarConstraints.connect(canvasView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            avatarConstraints.applyTo(binding.container);
        } else {
            canvasLayoutParams.width = canvasWidth;
            canvasLayoutParams.height = canvasHeight;
            canvasView.setLayoutParams(canvasLayoutParams);
        }
        canvasView.setRotation(rotation);

        // applyRotation receives an absolute translation; the delta from the last call is passed
        // on, and the absolute value is stored for updateScreenShareTransform.
        float translateX = dX - this.translateX;
        float translateY = dY - this.translateY;
        this.translateX = dX;
        this.translateY = dY;
        updateZoomCanvas(canvasWidth, canvasHeight, translateX, translateY, isActivityRotate);
        canvasView.setScreenOrientationState(isActivityRotate);
        // Another frame event is requested when the renderer's translation has not reached dX, or
        // its Y is still below dY.
        if (surfaceRenderer.getTranslateX() != dX || surfaceRenderer.getTranslateY() < dY) {
            surfaceRenderer.notifyFrameEvent();
        }
        //process message pending
        if (pendingDraws != null && pendingDraws.size() > 0) {
            for (PendingDraw mess : (List<PendingDraw>) pendingDraws) {
                handleReceivedMessage(canvasView.getDrawIndex(), mess.drawType, mess.payload, mess.sessionId);
            }
            pendingDraws.clear();
        }
    }

    /**
     * Raw list of PendingDraw created on first use by handleReceivedMessage; clearDrawQueue and
     * applyRotation empty it.
     */
    List pendingDraws;

    /**
     * Without a canvas it returns an empty object. Otherwise it sends the canvas's draw data,
     * removed data and current step, with an empty file_url.
     */
    public JSONObject getDrawJson(String receiver) {
        if (canvasView == null) {
            return new JSONObject();
        } else {
            Bundle data = canvasView.getDrawDataBundle(true);
            return DataChannelControlManager.buildParams(new String[]{
                    "drawdata", data.getString("drawdata"),
                    "removedata", data.getString("removedata"),
                    "currentstep", data.getString("currentstep"),
                    "file_url", ""
            });
        }
    }

    /**
     * Returns the same renderer object that initViews stored in surfaceRenderer.
     */
    public SurfaceViewRenderer getSurfaceRenderer() {
        return binding.videoRenderer;
    }

    /**
     * Each stream type carries the suffix that updateDisplayName appends; Normal adds nothing.
     */
    public enum VideoStreamType {
        SecondCamera("2nd"), SmallVideoStream("Sub"), Normal("");

        private String nameExtension;

        VideoStreamType(String nameExtension) {
            this.nameExtension = nameExtension;
        }
    }

    /**
     * Called after resizeRenderer has changed the layout params.
     */
    public interface ViewResizeListener {
        void onChange();
    }

    /**
     * Reads the label text; it is empty until a contact is set, and update() compares it with the
     * contact's name.
     */
    public String getDisplayName() {
        return displayNameView.getText().toString();
    }

    private void updateDisplayName() {
        if (contact == null) {
            return;
        }
        String displayName = contact.getDisplayName();

        // Example: a 30-character name on a SecondCamera stream becomes its first 12 characters
        // plus "... - 2nd". A name of 24 characters or fewer just gains " - 2nd".
        if (streamType != VideoStreamType.Normal) {
            if (displayName.length() > 24) {
                displayName = displayName.substring(0, 12) + "... - " + streamType.nameExtension;
            } else {
                displayName += " - " + streamType.nameExtension;
            }

        } else {

            displayName = UiHelper.ellipsize(displayName);

        }

        displayNameView.setText(displayName);
    }

    /**
     * Returns whatever canvasView.addPathPoint reports for this point and offset.
     */
    public boolean drawPathWithin(Path path, float frameX, float frameY, float dX, float dY) {
        return canvasView.addPathPoint(path, frameX, frameY, dX, dY);
    }

    public void clearDrawQueue() {
        if (pendingDraws != null) {
            pendingDraws.clear();
        }
    }

    public void notifyFrame() {
        surfaceRenderer.notifyFrameEvent();
    }

    /**
     * Applies eglScale to the canvas; for screen share it also repositions the scaled canvas.
     */
    public void updateZoomCanvas(float width, float height, float dX, float dY, boolean isActivityRotate) {
        setCanvasScale(eglScale);
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR @updateZoomCanvasView: W = " + (eglScale * width) + ", H = " + (eglScale * height));
        }
        if (surfaceRenderer.isScreenShare()) {
            updateScreenShareTransform(width, height, dX, dY, isActivityRotate);
        }
    }

    /**
     * A rotation of 90 or 270 swaps width and height. dw and dh are half the growth that eglScale
     * causes, and leftTop is the offset that centers the scaled canvas in this view. Because setX
     * places the unscaled bounds and the scale grows around the center, adding dw keeps the
     * visible edge at leftTopX. Example, rotation 0, parent 1000x600, canvas 800x450, scale 1.5:
     * dw 200, dh 112.5, leftTopX -100, leftTopY -37.5.
     */
    private void updateScreenShareTransform(float width, float height, float dX, float dY, boolean isActivityRotate) {
        float rotation = canvasView.getRotation();
        float parentWidth = getWidth();
        float parentHeight = getHeight();
        float rotationRest = rotation % 180;
        float realWidth = rotationRest == 0 ? width : height;
        float realHeight = rotationRest == 0 ? height : width;
        float canvasX = canvasView.getX();
        float canvasY = canvasView.getY();
        float dw = (realWidth * eglScale - realWidth) / 2;
        float dh = (realHeight * eglScale - realHeight) / 2;
        float leftTopX = (parentWidth - width * eglScale) / 2;
        float leftTopY = (parentHeight - height * eglScale) / 2;
        float translateX;
        if (rotationRest == 0) {
            translateX = this.translateX;
            if (isActivityRotate) {
                translateX += leftTopX + dw;
            }
        } else {
            translateX = this.translateX + (leftTopX + dh);
        }
        float translateY = rotationRest == 0 ? this.translateY + (leftTopY + dh) : this.translateY + (leftTopY + dw);
        float x;
        // If the scaled canvas is wider than the parent, the stored translation positions it;
        // otherwise it is centered. In the example above 1200 > 1000, so x comes from the
        // translation, and 675 > 600, so y is the stored translateY plus 75.
        if (parentWidth < realWidth * eglScale) {
            x = translateX;
        } else if (rotationRest == 0) {
            x = leftTopX + dw;
        } else {
            x = leftTopX;
        }
        float y = !(parentHeight < realHeight * eglScale) ? (rotationRest == 0 ? leftTopY + dh : leftTopY + dw) : translateY;
        canvasView.setX(x);
        canvasView.setY(y);
    }

    /**
     * Reads the small-view dimension again, for example after resources change.
     */
    public void updateSmallViewSize() {
        minSize = UiHelper.dpToPx(context, context.getResources().getDimension(R.dimen.small_video_render));
    }

    /**
     * FrameChecker passes the current frame rotation as the tag during screen share.
     */
    public void deleteDrawWithTag(int tag) {
        if (debugLogging) {
            AppLog.log(getDisplayName() + "> VVR @deleteDrawWithFrameTag: tag = " + tag);
        }
        canvasView.applyToIndex(tag);
    }

    public LineDrawingTouchHelper getLineTouch() {
        return surfaceRenderer.getmLineDrawingTouchHelper();
    }

    /**
     * true fades both pointer views to alpha 0 at scale 1 over 500 ms. false shrinks and fades the
     * icon, grows the ring to 1.36 at full opacity, and when that ends fades the ring out over 200
     * ms after a 1 s delay.
     */
    public void animatePointerTap(boolean isShow) {
        int duration = 500;
        if (isShow) {
            animateView(pointerLayout, 1f, 0f, duration, 0, null);
            animateView(pointerIcon, 1f, 0f, duration, 0, null);
        } else {
            animateView(pointerIcon, 0, 0, duration, 0, null);
            animateView(pointerLayout, 1.36f, 1f, duration, 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animateView(pointerLayout, 1.36f, 0f, 200, 1000, null);
                }
            });
        }
    }

    /**
     * Cancels any pending hide and running animations and centers the ring on the point. The
     * ring's width is used for both offsets, so it is centered as if square. Example: point (200,
     * 300) with width 60 gives translation (170, 270). The ring starts at 1.36 and the icon at 0,
     * and both animate to 1 over 300 ms.
     */
    public void showPointerAt(PointF pointF) {
        removeCallbacks(hideRunnable);
        pointerLayout.clearAnimation();
        pointerIcon.clearAnimation();

        int pointerWidth = pointerLayout.getWidth();
        int pointerHeight = pointerLayout.getWidth();
        float px = (int) (pointF.x - (pointerWidth / 2));
        float py = (int) (pointF.y - (pointerHeight / 2));

        pointerLayout.setTranslationX(px);
        pointerLayout.setTranslationY(py);
        pointerLayout.setScaleX(1.36f);
        pointerLayout.setScaleY(1.36f);
        pointerLayout.setAlpha(1f);
        pointerIcon.setScaleX(0);
        pointerIcon.setScaleY(0);
        pointerIcon.setAlpha(1f);
        long duration = 300;
        animateView(pointerLayout, 1f, 1f, duration, 0, null);
        animateView(pointerIcon, 1f, 1f, duration, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    //region framechecker
    private class FrameChecker implements EglRenderer.FrameCheckerListener {

        /**
         * Copied from the DISPLAY_VIDEO_RESOLUTION preference; when true, frame size changes
         * update the resolution label.
         */
        final boolean resizeOnFrame;
        final VideoViewRenderer renderer;
        /**
         * Counts screen-share frames with unchanged rotation 0 while the canvas has visible items;
         * it is reset when the rotation changes.
         */
        private int shareCounter;
        /**
         * -1 ensures the first real frame always updates the label.
         */
        int lastWidth;//Start from -1
        int lastHeight;//For render as a WxH Pixel
        /**
         * Used only to log every 150th frame while the camera is off.
         */
        int frameCount;//Count number frame render

        /**
         * Holds the outer view as renderer only for reading its tag; everything else goes through
         * the outer instance.
         */
        FrameChecker(VideoViewRenderer renderer, boolean resizeOnFrame) {
            this.renderer = renderer;
            this.resizeOnFrame = resizeOnFrame;
            this.shareCounter = 0;
            this.lastWidth = -1;
            this.lastHeight = -1;
            this.frameCount = 0;
        }

        /**
         * For the own stream with content forced hidden and no canvas, the callback is ignored.
         * For a remote, unpaused stream the no-frame UI is posted to the main looper. Unless a
         * listener is already set, the view floats or screen share is paused, noFrameTouchListener
         * is installed and noFrame is set.
         */
        @Override
        public void noFrame() {
            if (forceHideContent && canvasView == null) {
                //check owner
                if (NotificationEngine.getInstance().getOwnTag().equals(getTag()))
                    return;
            }
            DebugLog.log(logCollection, getDisplayName() + "> VVR VideoViewRenderer @noFrame ---------------- tag = " + getTag() + " isScreenShare ? " + surfaceRenderer.isScreenShare() + " isNoFrame ? " + noFrame);
            if (!localRenderer && !screenSharePaused) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNoFrameUi(true, true);
                    }
                });
            }
            if (!screenSharePaused && !hasTouchListener && !floatingView) {
                setOnTouchListener(noFrameTouchListener);
                noFrame = true;
            }
        }

        /**
         * Runs once per rendered frame callback. It reports tag changes, auto-resizes, updates the
         * resolution label and picture-in-picture ratio, and restores touch handling. It also
         * manages screen-share drawings and moves the UI out of the no-frame state. Every view
         * change is posted to mainHandler.
         */
        @Override
        public synchronized void onFrame(final String tag, int sizeVideoDisplay, int displayRotation, final int width,
                                         final int height, final int newRotationValue, final int rotation,
                                         final boolean hasFrame) {
            if (forceHideContent && canvasView == null) {
                //check owner
                if (NotificationEngine.getInstance().getOwnTag().equals(getTag()))
                    return;
            }
            // pendingTag is non-empty only after setTagCallback, so tagCallback is set whenever
            // this fires, and emptying pendingTag makes it fire once.
            if (!TextUtils.isEmpty(pendingTag) && !tag.equals(pendingTag) && !hasFrame) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tagCallback.onTagChanged(pendingTag);
                        pendingTag = "";
                    }
                });
            }
            // Resizes for a real frame when auto-resize is on and something may have changed: the
            // view is not visible, the rotation differs from the last resize, needsRedraw is set,
            // or neither side of the content equals minSize. Example with minSize 300: content
            // 300x168 needs no resize, but after a change to 400x225 it resizes.
            if (isAutoResize() && hasFrame && (getVisibility() != VISIBLE ||
                    rotationValue != newRotationValue || needsRedraw || (minSize != contentWidth && minSize != contentHeight))) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resizeRenderer(width, height);
                        rotationValue = newRotationValue;
                        // hasFrame is always true inside this branch, so needsRedraw is cleared
                        // every time.
                        if (!resizeOnFrame || hasFrame)
                            needsRedraw = false;
                    }
                });
            }

            if (resizeOnFrame && hasFrame) {
                int displayWidth = width;
                int displayHeight = height;
                if (frameOverrideWidth != 0) {
                    displayWidth = frameOverrideWidth;
                    displayHeight = frameOverrideHeight;
                }
                // The label changes only on a new size or after needsRedraw. Example: codec "VP8",
                // frame 1280x720 and tag "abc" give "VP8: 1280x720 (abc)". In picture-in-picture
                // mode, the context is cast to Activity to set the same aspect ratio.
                if ((lastWidth != displayWidth || lastHeight != displayHeight || needsRedraw)) {
                    final int frameW = displayWidth;
                    final int frameH = displayHeight;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String secondaryName = (!TextUtils.isEmpty(codecName) ? codecName + ": " : "") + frameW + "x" + frameH;
                            Object viewTag = renderer.getTag();
                            if (viewTag != null && !TextUtils.isEmpty(viewTag.toString())) {
                                secondaryName += " (" + viewTag.toString() + ")";
                            }
                            secondaryNameView.setText(secondaryName);
                            lastWidth = frameW;
                            lastHeight = frameH;
                            needsRedraw = false;
                            if (inPipMode) {
                                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                                ((Activity) context).setPictureInPictureParams(builder.
                                        setAspectRatio(new Rational(lastWidth, lastHeight)).build());
                            }
                        }
                    });
                }
            }

            // Puts the video touch listener back once frames flow, unless another listener is set
            // or screen share is paused.
            if (!screenSharePaused && !hasTouchListener) {
                setOnTouchListener(videoTouchListener);
            }
            frameCount++;
            // While the camera is off, frames go no further than this point and noFrame stays
            // true.
            if (cameraOff) {
                if (frameCount % 150 == 0) {
                    DebugLog.log(logCollection, getDisplayName() + "> VVR @onFrame RETURN isOff ? " + cameraOff);
                }
                noFrame = true;
                return;
            }
            // On a rotation change the counter resets, updates are enabled again, and drawings
            // tagged with the new rotation are deleted. At rotation 0 with visible items, every
            // 5th frame triggers that deletion, and from the 50th frame on frameUpdatesEnabled is
            // false.
            if (surfaceRenderer.isScreenShare() && hasFrame && canvasView != null) {
                if (frameRotation != rotation) {
                    shareCounter = 0;
                    frameUpdatesEnabled = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleteDrawWithTag(rotation);
                        }
                    });

                } else if (canvasView.hasVisibleItems() && rotation == 0) {
                    shareCounter++;
                    if (shareCounter >= 50) {
                        frameUpdatesEnabled = false;
                    }
                    if (shareCounter % 5 == 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deleteDrawWithTag(rotation);
                            }
                        });
                    }
                }
                frameRotation = rotation;
            }
            // The first frame after a no-frame period switches the UI back through updateNoFrameUi
            // with frameChecker true.
            if (noFrame) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNoFrameUi(false, true);
                    }
                });
            }
            // The placeholder background is cleared once real frames arrive, so it no longer
            // covers the video.
            if (hasFrame) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceRenderer.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }

    }
    //endregion

    public interface TagCallback {
        /**
         * Called on the main looper by FrameChecker with the tag stored by setTagCallback.
         */
        void onTagChanged(String newTag);
    }

    /**
     * A drawing message queued before the canvas was ready. Replay in applyRotation reads
     * drawType, payload and sessionId and takes the index from the canvas instead of drawIndex.
     */
    private class PendingDraw {
        int drawType;
        int drawIndex;
        Bundle payload;
        String sessionId;

        private PendingDraw(int drawIndex, int drawType, Bundle payload, String sessionId) {
            this.drawIndex = drawIndex;
            this.drawType = drawType;
            this.payload = payload;
            this.sessionId = sessionId;
        }
    }

    /**
     * Both remote and local clears go to canvasView.addClear; clearMyDrawing fixes the clear type
     * to "mine".
     */
    private void clearRemoteDrawing(int drawIndex, String sender, String clearType, String sessionId) {
        canvasView.addClear(drawIndex, sender, clearType, sessionId);
    }

    public void clearMyDrawing(int drawIndex, String sender, String sessionId) {
        clearDrawing(drawIndex, sender, "mine", sessionId);
    }

    public void clearDrawing(int drawIndex, String sender, String clearType, String sessionId) {
        canvasView.addClear(drawIndex, sender, clearType, sessionId);
    }

    /**
     * -1 means there is no canvas, so nothing has been drawn here.
     */
    public int getDrawIndex() {
        return canvasView == null ? -1 : canvasView.getDrawIndex();
    }

    /**
     * Needs a canvas; returns the key the canvas stores for that draw index.
     */
    public String getDrawStep(int index) {
        return canvasView.getDrawIndexKey(index);
    }

    public void removeContactObserver(NgnContact contact) {
        if (contact != null) {
            contact.deleteObserver(this);
        }
    }

    /**
     * Stops observing the previous contact before observing the new one, so one view never follows
     * two contacts. A null contact only detaches and leaves the current UI as it is.
     */
    public void setContact(NgnContact ngnContact) {
        removeContactObserver(contact);
        this.contact = ngnContact;
        if (ngnContact != null) {
            ngnContact.addObserver(this);
            loadAvatar();
        }
    }

    /**
     * Observers may be notified from any thread, so view changes are posted to mainHandler. A
     * participant's "micro_volume" sets the button level, and "microphone" or "state" turn it on
     * only for stateCode 1 or 3. A call session's "update_zoom" affects only local renderers. A
     * contact change reloads the avatar for the stored contact, and only when its name differs
     * from the label.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof MCUMeetingParticipant) {
            Bundle bundle = (Bundle) o;
            final String type = bundle.getString("type", "noaction");
            final int orderId = bundle.getInt("stateCode");
            switch (type) {
                case "micro_volume":
                    microVolume = bundle.getInt("value", 0);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            microphoneButton.setVolume(microVolume);
                        }
                    });
                    break;
                case "microphone":
                case "state":
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setBtnMicrophone(orderId == 3 || orderId == 1);
                        }
                    });
                    break;
            }
        } else if (observable instanceof AvCallSession) {
            if (o instanceof Bundle) {
                Bundle bundle = (Bundle) o;
                String action = bundle.getString("action");
                Log.e("dc_camera", "Update > " + action + ", " + localRenderer + ", " + getDisplayName() + ", " + getTag());
                if ("update_zoom".equalsIgnoreCase(action)) {
                    final int value = bundle.getInt("zoom");
                    if (localRenderer) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setVideoZoom(value);
                            }
                        });
                    }
                }
            }
        } else if (observable instanceof NgnContact) {
            // The check uses the stored contact rather than the notifying object, and a matching
            // name skips the reload.
            if (contact != null && !contact.getDisplayName().equals(getDisplayName())) {
                NgnContact observerContact = (NgnContact) observable;
                DebugLog.log(logCollection, getDisplayName() + "> VVR @update observer contact = " + observerContact.getDisplayName() + " current contact = " + (contact != null ? contact.getDisplayName() : "NULL") + " tag = " + getTag());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadAvatar();
                    }
                });
            }
        }
    }
}
