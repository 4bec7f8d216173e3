package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ButtonMicrophone;

/**
 * Abstract data-binding base for the capture layout; the generated implementation supplies
 * setRotationDegrees and the rebind logic.
 */
public abstract class FragmentCaptureBinding extends ViewDataBinding {
  @NonNull
  public final View bgCameraAction;

  @NonNull
  public final View bgRecorderConfig;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnExposure;

  @NonNull
  public final ImageButton btnFlash;

  /**
   * Typed as ButtonMicrophone, so the view with this id in the layout must be that class or a
   * subclass, or the cast fails.
   */
  @NonNull
  public final ButtonMicrophone btnTakePicture;

  @NonNull
  public final ImageButton flashAutoButton;

  @NonNull
  public final ImageButton flashOffButton;

  @NonNull
  public final ImageButton flashOnButton;

  @NonNull
  public final ImageButton galleryButton;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView fillImage;

  @NonNull
  public final FrameLayout flExposure;

  @NonNull
  public final FrameLayout focusMarkerContainer;

  @NonNull
  public final View gridHorizontal1;

  @NonNull
  public final View gridHorizontal2;

  @NonNull
  public final View gridVertical1;

  @NonNull
  public final View gridVertical2;

  @NonNull
  public final Group groupGridLines;

  @NonNull
  public final LinearLayout llFlashOptions;

  @NonNull
  public final LinearLayout timerOptionsLayout;

  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final ImageButton switchExternalCamera;

  @NonNull
  public final TextView tvCountDown;

  @NonNull
  public final TextView tvCustomTimer;

  @NonNull
  public final TextView secondaryText1;

  @NonNull
  public final TextView secondaryText2;

  @NonNull
  public final TextView secondaryText3;

  @NonNull
  public final TextView secondaryText4;

  /**
   * Holds the bound rotation; it stays null until set, and null is shown as 0 degrees.
   */
  protected Integer mRotationDegrees;

  /**
   * The parameter order is the contract for subclasses that pass views by position; reordering it
   * breaks them without warning if the types match.
   */
  protected FragmentCaptureBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bgCameraAction, View bgRecorderConfig, ImageButton btnClose, ImageButton btnExposure,
      ImageButton btnFlash, ButtonMicrophone btnTakePicture, ImageButton flashAutoButton,
      ImageButton flashOffButton, ImageButton flashOnButton, ImageButton galleryButton,
      ConstraintLayout rootLayout, ImageView fillImage, FrameLayout flExposure,
      FrameLayout focusMarkerContainer, View gridHorizontal1, View gridHorizontal2,
      View gridVertical1, View gridVertical2, Group groupGridLines, LinearLayout llFlashOptions,
      LinearLayout timerOptionsLayout, PreviewView viewFinder, ImageButton switchExternalCamera,
      TextView tvCountDown, TextView tvCustomTimer, TextView secondaryText1, TextView secondaryText2,
      TextView secondaryText3, TextView secondaryText4) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bgCameraAction = bgCameraAction;
    this.bgRecorderConfig = bgRecorderConfig;
    this.btnClose = btnClose;
    this.btnExposure = btnExposure;
    this.btnFlash = btnFlash;
    this.btnTakePicture = btnTakePicture;
    this.flashAutoButton = flashAutoButton;
    this.flashOffButton = flashOffButton;
    this.flashOnButton = flashOnButton;
    this.galleryButton = galleryButton;
    this.rootLayout = rootLayout;
    this.fillImage = fillImage;
    this.flExposure = flExposure;
    this.focusMarkerContainer = focusMarkerContainer;
    this.gridHorizontal1 = gridHorizontal1;
    this.gridHorizontal2 = gridHorizontal2;
    this.gridVertical1 = gridVertical1;
    this.gridVertical2 = gridVertical2;
    this.groupGridLines = groupGridLines;
    this.llFlashOptions = llFlashOptions;
    this.timerOptionsLayout = timerOptionsLayout;
    this.viewFinder = viewFinder;
    this.switchExternalCamera = switchExternalCamera;
    this.tvCountDown = tvCountDown;
    this.tvCustomTimer = tvCustomTimer;
    this.secondaryText1 = secondaryText1;
    this.secondaryText2 = secondaryText2;
    this.secondaryText3 = secondaryText3;
    this.secondaryText4 = secondaryText4;
  }

  @NonNull
  public static FragmentCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the app-wide default binding component, which may be null when none is set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Always inflates without a parent and unattached; callers add the returned root view
    // themselves.
    return ViewDataBinding.<FragmentCaptureBinding>inflateInternal(inflater, R.layout.fragment_capture, null, false, component);
  }
}
