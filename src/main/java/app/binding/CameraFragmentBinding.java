/*
 * Holds typed public references to the views of the fragment_camera layout and creates instances
 * through data binding inflation. The constructor passes the binding component, root and local
 * field count up to ViewDataBinding, then stores each view argument in a final field. It sets no
 * tags, listeners or values. Callers get an instance from one of the inflate methods and read the
 * fields directly; each field stays fixed for the life of the binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.slider.Slider;
import com.pelnerio.facepro.R;

public abstract class CameraFragmentBinding extends ViewDataBinding {

    protected Integer selectedIndex;
    /**
     * Public and final, so callers reach views without findViewById; each view field is assigned
     * exactly once, in the constructor.
     */
    public final View capturePanel;
    public final View optionsPanel;
    public final ImageButton btnClose;
    public final TextView btnTimerCustom;
    public final ImageButton btnExposure;
    public final ImageButton btnFlash;
    public final ImageButton btnFlashAuto;
    public final ImageButton btnFlashOff;
    public final ImageButton btnFlashOn;
    public final ImageButton btnGallery;
    public final ImageButton btnGrid;
    public final ImageButton btnHdr;
    public final ImageButton btnSwitchCamera;
    public final ImageButton btnTakePicture;
    public final ImageButton btnTimer;
    public final ImageButton btnTimer10;
    public final ImageButton btnTimer3;
    public final ImageButton btnTimerOff;
    public final ConstraintLayout cameraControls;
    public final ImageView focusMarkerView;
    public final FrameLayout exposurePanel;
    public final FrameLayout focusRingView;
    public final FrameLayout focusParent;
    public final View gridHorizontal1;
    public final View gridHorizontal2;
    public final View gridVertical1;
    public final View gridVertical2;
    /**
     * A ConstraintLayout Group; its visibility applies to all the views it references in the
     * layout.
     */
    public final Group gridLines;
    public final LinearLayout llFlashOptions;
    public final LinearLayout llTimerOptions;
    public final LinearLayout llZoomOptions;
    public final Slider exposureSlider;
    public final ImageButton btnExternalCamera;
    public final TextView tvCountdown;
    public final TextView tvTimerCustom;
    public final TextView tvZoom1x;
    public final TextView tvZoom3x;
    public final TextView tvZoomMax;
    public final TextView tvZoomWide;
    /**
     * A CameraX PreviewView, the surface a camera preview use case renders into.
     */
    public final PreviewView viewFinder;

    /**
     * Arguments are stored by position, so the caller must pass views in exactly this order; two
     * arguments of the same type swapped would still compile but would bind the wrong view.
     * _localFieldCount is the number of observable fields ViewDataBinding tracks.
     */
    protected CameraFragmentBinding( Object _bindingComponent, View _root, int _localFieldCount,
            View capturePanel,
            View optionsPanel,
            ImageButton btnClose,
            TextView btnTimerCustom,
            ImageButton btnExposure,
            ImageButton btnFlash,
            ImageButton btnFlashAuto,
            ImageButton btnFlashOff,
            ImageButton btnFlashOn,
            ImageButton btnGallery,
            ImageButton btnGrid,
            ImageButton btnHdr,
            ImageButton btnSwitchCamera,
            ImageButton btnTakePicture,
            ImageButton btnTimer,
            ImageButton btnTimer10,
            ImageButton btnTimer3,
            ImageButton btnTimerOff,
            ConstraintLayout cameraControls,
            ImageView focusMarkerView,
            FrameLayout exposurePanel,
            FrameLayout focusRingView,
            FrameLayout focusParent,
            View gridHorizontal1,
            View gridHorizontal2,
            View gridVertical1,
            View gridVertical2,
            Group gridLines,
            LinearLayout llFlashOptions,
            LinearLayout llTimerOptions,
            LinearLayout llZoomOptions,
            Slider exposureSlider,
            ImageButton btnExternalCamera,
            TextView tvCountdown,
            TextView tvTimerCustom,
            TextView tvZoom1x,
            TextView tvZoom3x,
            TextView tvZoomMax,
            TextView tvZoomWide,
            PreviewView viewFinder) {
        // Must come first, as Java requires; ViewDataBinding keeps the root and sets up tracking
        // for _localFieldCount observable fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.capturePanel = capturePanel;
        this.optionsPanel = optionsPanel;
        this.btnClose = btnClose;
        this.btnTimerCustom = btnTimerCustom;
        this.btnExposure = btnExposure;
        this.btnFlash = btnFlash;
        this.btnFlashAuto = btnFlashAuto;
        this.btnFlashOff = btnFlashOff;
        this.btnFlashOn = btnFlashOn;
        this.btnGallery = btnGallery;
        this.btnGrid = btnGrid;
        this.btnHdr = btnHdr;
        this.btnSwitchCamera = btnSwitchCamera;
        this.btnTakePicture = btnTakePicture;
        this.btnTimer = btnTimer;
        this.btnTimer10 = btnTimer10;
        this.btnTimer3 = btnTimer3;
        this.btnTimerOff = btnTimerOff;
        this.cameraControls = cameraControls;
        this.focusMarkerView = focusMarkerView;
        this.exposurePanel = exposurePanel;
        this.focusRingView = focusRingView;
        this.focusParent = focusParent;
        this.gridHorizontal1 = gridHorizontal1;
        this.gridHorizontal2 = gridHorizontal2;
        this.gridVertical1 = gridVertical1;
        this.gridVertical2 = gridVertical2;
        this.gridLines = gridLines;
        this.llFlashOptions = llFlashOptions;
        this.llTimerOptions = llTimerOptions;
        this.llZoomOptions = llZoomOptions;
        this.exposureSlider = exposureSlider;
        this.btnExternalCamera = btnExternalCamera;
        this.tvCountdown = tvCountdown;
        this.tvTimerCustom = tvTimerCustom;
        this.tvZoom1x = tvZoom1x;
        this.tvZoom3x = tvZoom3x;
        this.tvZoomMax = tvZoomMax;
        this.tvZoomWide = tvZoomWide;
        this.viewFinder = viewFinder;
    }

    /**
     * Uses the default DataBindingComponent registered with DataBindingUtil, which is null when
     * none has been set.
     */
    public static CameraFragmentBinding inflate( LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static CameraFragmentBinding inflate( LayoutInflater inflater, Object component) {
        // Inflates without a parent and without attaching, so the caller must add the root to a
        // container. The cast assumes the binding for fragment_camera is of this type; if it is
        // not, ClassCastException is thrown.
        return (CameraFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_camera, null, false, component);
    }
}
