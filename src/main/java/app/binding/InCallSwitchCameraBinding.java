/*
 * View binding for a LinearLayout root holding a single image found under incall_switch_camera.
 * With no inflate methods, callers inflate the layout themselves and pass the root to bind. bind
 * wraps the root and the image, or throws a NullPointerException naming the id if the image is
 * absent.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class InCallSwitchCameraBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView switchCameraImage;

  private InCallSwitchCameraBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView switchCameraImage) {
    this.rootView = rootView;
    this.switchCameraImage = switchCameraImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root is cast to LinearLayout only after the image is found, so a missing image is reported
   * before a wrong root type.
   */
  @NonNull
  public static InCallSwitchCameraBinding bind(@NonNull View rootView) {
    // On a missing view, break out of the block with id holding its ID.
    int id;
    missingId: {
      id = R.id.incall_switch_camera;
      ImageView switchCameraImage = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraImage == null) {
        break missingId;
      }

      return new InCallSwitchCameraBinding((LinearLayout) rootView, switchCameraImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
