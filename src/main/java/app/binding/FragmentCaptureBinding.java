/*
 * Declares the view fields of the fragment_capture layout and the static inflate entry points for
 * it. The protected constructor only stores each view a subclass hands in and passes the binding
 * component, root and observed-field count on to ViewDataBinding. The inflate methods inflate the
 * layout without a parent and return the binding the data-binding library creates for it, cast to
 * this type.
 */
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

public abstract class FragmentCaptureBinding extends ViewDataBinding {
  @NonNull
  public final View cameraActionBackground;

  @NonNull
  public final View recorderConfigBackground;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageButton btnFlash;

  @NonNull
  public final ImageButton btnGrid;

  @NonNull
  public final ButtonMicrophone btnMute;

  @NonNull
  public final ImageButton flashAutoButton;

  @NonNull
  public final ImageButton flashOffButton;

  @NonNull
  public final ImageButton cameraButton;

  @NonNull
  public final ImageButton captureButton;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView secondaryPanel;

  @NonNull
  public final FrameLayout primaryPanel;

  @NonNull
  public final FrameLayout focusParent;

  @NonNull
  public final View gridHorizontal1;

  @NonNull
  public final View gridHorizontal2;

  @NonNull
  public final View gridVertical1;

  @NonNull
  public final View gridVertical2;

  @NonNull
  public final Group gridGroup;

  @NonNull
  public final LinearLayout flashOptionsLayout;

  @NonNull
  public final LinearLayout timerOptionsLayout;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ImageButton switchExternalCameraButton;

  @NonNull
  public final TextView countDownText;

  @NonNull
  public final TextView tvResolution;

  @NonNull
  public final TextView zoomOne;

  @NonNull
  public final TextView zoomThree;

  @NonNull
  public final TextView zoomMax;

  @NonNull
  public final TextView zoomHalf;

  protected Integer mRotationDegrees;

  /**
   * Every view field is final and set once here, so the set of views is fixed for the life of the
   * binding.
   */
  protected FragmentCaptureBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View cameraActionBackground, View recorderConfigBackground, ImageButton closeButton, ImageButton btnFlash,
      ImageButton btnGrid, ButtonMicrophone btnMute, ImageButton flashAutoButton,
      ImageButton flashOffButton, ImageButton cameraButton, ImageButton captureButton,
      ConstraintLayout rootLayout, ImageView secondaryPanel, FrameLayout primaryPanel,
      FrameLayout focusParent, View gridHorizontal1, View gridHorizontal2,
      View gridVertical1, View gridVertical2, Group gridGroup, LinearLayout flashOptionsLayout,
      LinearLayout timerOptionsLayout, PreviewView previewView, ImageButton switchExternalCameraButton,
      TextView countDownText, TextView tvResolution, TextView zoomOne, TextView zoomThree,
      TextView zoomMax, TextView zoomHalf) {
    // _localFieldCount sizes the library's table of observed fields; it must match the number of
    // fields a subclass actually observes.
    super(_bindingComponent, _root, _localFieldCount);
    this.cameraActionBackground = cameraActionBackground;
    this.recorderConfigBackground = recorderConfigBackground;
    this.closeButton = closeButton;
    this.btnFlash = btnFlash;
    this.btnGrid = btnGrid;
    this.btnMute = btnMute;
    this.flashAutoButton = flashAutoButton;
    this.flashOffButton = flashOffButton;
    this.cameraButton = cameraButton;
    this.captureButton = captureButton;
    this.rootLayout = rootLayout;
    this.secondaryPanel = secondaryPanel;
    this.primaryPanel = primaryPanel;
    this.focusParent = focusParent;
    this.gridHorizontal1 = gridHorizontal1;
    this.gridHorizontal2 = gridHorizontal2;
    this.gridVertical1 = gridVertical1;
    this.gridVertical2 = gridVertical2;
    this.gridGroup = gridGroup;
    this.flashOptionsLayout = flashOptionsLayout;
    this.timerOptionsLayout = timerOptionsLayout;
    this.previewView = previewView;
    this.switchExternalCameraButton = switchExternalCameraButton;
    this.countDownText = countDownText;
    this.tvResolution = tvResolution;
    this.zoomOne = zoomOne;
    this.zoomThree = zoomThree;
    this.zoomMax = zoomMax;
    this.zoomHalf = zoomHalf;
  }

  @NonNull
  public static FragmentCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Falls back to the default component registered with DataBindingUtil, which is null when none
    // has been set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and attachToRoot false, so the root gets no layout params from a parent and
    // the caller must add it to the hierarchy. The generic argument only casts the library's
    // result, so the layout must map to a subclass of this type or a ClassCastException follows.
    return ViewDataBinding.<FragmentCaptureBinding>inflateInternal(inflater, R.layout.fragment_capture, null, false, component);
  }
}
