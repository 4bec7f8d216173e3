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

/**
 * Abstract data binding for the camera fragment layout. The generated subclass supplies the views,
 * and this class keeps them as public final fields.
 */
public abstract class CameraFragmentBinding extends ViewDataBinding {

    /**
     * Bound variable; its setter and its use in the views are defined in the subclass.
     */
    protected Integer selectedIndex;
    public final View bottomPanel;
    public final View centerBar;
    public final ImageButton closeButton;
    public final TextView countdownText;
    public final ImageButton captureButton;
    public final ImageButton effectButton;
    public final ImageButton filterButton;
    public final ImageButton flashButton;
    public final ImageButton galleryButton;
    public final ImageButton modeButton;
    public final ImageButton moreButton;
    public final ImageButton ratioButton;
    public final ImageButton recordButton;
    public final ImageButton settingsButton;
    public final ImageButton switchCameraButton;
    public final ImageButton timerButton;
    public final ImageButton torchButton;
    public final ImageButton zoomInButton;
    public final ConstraintLayout cameraControls;
    public final ImageView previewImage;
    public final FrameLayout leftBar;
    public final FrameLayout rightBar;
    public final FrameLayout topPanel;
    public final View leftDivider;
    public final View rightDivider;
    public final View highlightView;
    public final View shadowView;
    public final Group controlGroup;
    public final LinearLayout middlePanel;
    public final LinearLayout optionsPanel;
    public final LinearLayout zoomPanel;
    public final Slider zoomSlider;
    public final ImageButton zoomOutButton;
    public final TextView hintText;
    public final TextView infoText;
    public final TextView tvMessage1;
    public final TextView tvMessage2;
    public final TextView tvMessage3;
    public final TextView tvMessage4;
    public final PreviewView cameraPreview;

    /**
     * The parameter order is fixed by the subclass's super call. Swapping two parameters of the
     * same type, such as two ImageButtons, would still compile but would wire the wrong views.
     */
    protected CameraFragmentBinding( Object _bindingComponent, View _root, int _localFieldCount,
            View bottomPanel,
            View centerBar,
            ImageButton closeButton,
            TextView countdownText,
            ImageButton captureButton,
            ImageButton effectButton,
            ImageButton filterButton,
            ImageButton flashButton,
            ImageButton galleryButton,
            ImageButton modeButton,
            ImageButton moreButton,
            ImageButton ratioButton,
            ImageButton recordButton,
            ImageButton settingsButton,
            ImageButton switchCameraButton,
            ImageButton timerButton,
            ImageButton torchButton,
            ImageButton zoomInButton,
            ConstraintLayout cameraControls,
            ImageView previewImage,
            FrameLayout leftBar,
            FrameLayout rightBar,
            FrameLayout topPanel,
            View leftDivider,
            View rightDivider,
            View highlightView,
            View shadowView,
            Group controlGroup,
            LinearLayout middlePanel,
            LinearLayout optionsPanel,
            LinearLayout zoomPanel,
            Slider zoomSlider,
            ImageButton zoomOutButton,
            TextView hintText,
            TextView infoText,
            TextView tvMessage1,
            TextView tvMessage2,
            TextView tvMessage3,
            TextView tvMessage4,
            PreviewView cameraPreview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomPanel = bottomPanel;
        this.centerBar = centerBar;
        this.closeButton = closeButton;
        this.countdownText = countdownText;
        this.captureButton = captureButton;
        this.effectButton = effectButton;
        this.filterButton = filterButton;
        this.flashButton = flashButton;
        this.galleryButton = galleryButton;
        this.modeButton = modeButton;
        this.moreButton = moreButton;
        this.ratioButton = ratioButton;
        this.recordButton = recordButton;
        this.settingsButton = settingsButton;
        this.switchCameraButton = switchCameraButton;
        this.timerButton = timerButton;
        this.torchButton = torchButton;
        this.zoomInButton = zoomInButton;
        this.cameraControls = cameraControls;
        this.previewImage = previewImage;
        this.leftBar = leftBar;
        this.rightBar = rightBar;
        this.topPanel = topPanel;
        this.leftDivider = leftDivider;
        this.rightDivider = rightDivider;
        this.highlightView = highlightView;
        this.shadowView = shadowView;
        this.controlGroup = controlGroup;
        this.middlePanel = middlePanel;
        this.optionsPanel = optionsPanel;
        this.zoomPanel = zoomPanel;
        this.zoomSlider = zoomSlider;
        this.zoomOutButton = zoomOutButton;
        this.hintText = hintText;
        this.infoText = infoText;
        this.tvMessage1 = tvMessage1;
        this.tvMessage2 = tvMessage2;
        this.tvMessage3 = tvMessage3;
        this.tvMessage4 = tvMessage4;
        this.cameraPreview = cameraPreview;
    }

    public static CameraFragmentBinding inflate( LayoutInflater inflater) {
        // Uses the application-wide default DataBindingComponent. Call the two-argument overload
        // to supply a different one.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static CameraFragmentBinding inflate( LayoutInflater inflater, Object component) {
        // Inflates with no parent and attachToParent false. The caller must add the root to a view
        // hierarchy itself.
        return (CameraFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_camera, null, false, component);
    }
}
