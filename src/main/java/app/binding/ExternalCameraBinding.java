/*
 * Holds typed references to every required view of the external-camera fragment layout, whose root
 * is a ConstraintLayout. inflate creates the layout and hands its root to bind, which looks up
 * eleven children in a fixed order and either builds the instance or throws, naming the first id
 * it could not find. Callers reach the views through the public final fields and the root through
 * getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvovel.glxss.common.ui.CameraTextureView;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.pelnerio.facepro.R;

public final class ExternalCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bgTop;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnSetting;

  /**
   * Bound from the ll_camera_view id, so the field name does not match the layout id; the same
   * holds for externalCameraView, btnStartStop and btnSwitchInternalCamera.
   */
  @NonNull
  public final CameraTextureView cameraView;

  @NonNull
  public final UVCCameraTextureView externalCameraView;

  @NonNull
  public final Group groupPreviewActions;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final ImageButton btnSwitchInternalCamera;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  private ExternalCameraBinding(@NonNull ConstraintLayout rootView, @NonNull View bgTop,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnSetting,
      @NonNull UVCCameraTextureView externalCameraView, @NonNull Group groupPreviewActions,
      @NonNull CameraTextureView cameraView, @NonNull Button btnStartStop,
      @NonNull ImageButton btnSwitchInternalCamera, @NonNull TextView tvDuration,
      @NonNull TextView tvStatus, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bgTop = bgTop;
    this.btnBack = btnBack;
    this.btnSetting = btnSetting;
    this.externalCameraView = externalCameraView;
    this.groupPreviewActions = groupPreviewActions;
    this.cameraView = cameraView;
    this.btnStartStop = btnStartStop;
    this.btnSwitchInternalCamera = btnSwitchInternalCamera;
    this.tvDuration = tvDuration;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExternalCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExternalCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the view parent's layout params while keeping
    // the returned view the layout root, which bind casts to ConstraintLayout. attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_external_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExternalCameraBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id in id, so a break out of this labelled block leaves id
    // naming the view that was missing; the error path below relies on that order.
    missingId: {
      id = R.id.bgTop;
      View bgTop = ViewBindings.findChildViewById(rootView, id);
      if (bgTop == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSetting;
      ImageButton btnSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnSetting == null) {
        break missingId;
      }

      id = R.id.external_camera_view;
      // findChildViewById returns null when the id is absent, and its return type is taken from
      // the variable, so a view of another class at this id surfaces as ClassCastException rather
      // than null.
      UVCCameraTextureView externalCameraView = ViewBindings.findChildViewById(rootView, id);
      if (externalCameraView == null) {
        break missingId;
      }

      id = R.id.groupPreviewActions;
      Group groupPreviewActions = ViewBindings.findChildViewById(rootView, id);
      if (groupPreviewActions == null) {
        break missingId;
      }

      id = R.id.ll_camera_view;
      CameraTextureView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.startStop;
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.switchInteralCamera;
      ImageButton btnSwitchInternalCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchInternalCamera == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast assumes the layout root is a
      // ConstraintLayout.
      return new ExternalCameraBinding((ConstraintLayout) rootView, bgTop, btnBack, btnSetting,
          externalCameraView, groupPreviewActions, cameraView, btnStartStop, btnSwitchInternalCamera,
          tvDuration, tvStatus, tvTitle);
    }
    // getResourceName turns the numeric id into its full resource name for the message, so the
    // exception names the first missing view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
