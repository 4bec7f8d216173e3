/*
 * Abstract data-binding base that holds the nine photo-capture views as public final fields set
 * once by its constructor. PhotoCaptureBinding supplies them from its slot array and forwards the
 * binding component, root and local field count to ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.selvovel.glxss.common.ui.CameraTextureView;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.pelnerio.norlevan.customview.photoview.PhotoView;

public abstract class PhotoCaptureBindingBase extends ViewDataBinding {
  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final CameraTextureView cameraView;

  @NonNull
  public final UVCCameraTextureView externalCameraView;

  @NonNull
  public final PhotoView photoView;

  @NonNull
  public final LinearLayout picturePreview;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvStatus;

  /**
   * Parameters come in a different order from the field declarations, so a subclass must pass
   * views by this signature, not by field order; swapping two Buttons or two TextViews would
   * compile but wire the wrong views.
   */
  protected PhotoCaptureBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnCancel, UVCCameraTextureView externalCameraView, CameraTextureView cameraView,
      PhotoView photoView, LinearLayout picturePreview, Button btnSave, Button btnStartStop,
      TextView tvDuration, TextView tvStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.externalCameraView = externalCameraView;
    this.cameraView = cameraView;
    this.photoView = photoView;
    this.picturePreview = picturePreview;
    this.btnSave = btnSave;
    this.btnStartStop = btnStartStop;
    this.tvDuration = tvDuration;
    this.tvStatus = tvStatus;
  }
}
