/*
 * Holds typed references for a layout whose root is a LinearLayout containing the local zoom
 * ImageView. bind looks the image up by id under the given root and either returns a binding or
 * throws when the image is absent.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class LocalZoomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView localZoomView;

  private LocalZoomBinding(@NonNull LinearLayout rootView, @NonNull ImageView localZoomView) {
    this.rootView = rootView;
    this.localZoomView = localZoomView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A failed lookup breaks out of the labelled block into one error path, which puts the missing
   * id's resource name in the exception message. A root that is not a LinearLayout fails at the
   * cast.
   */
  @NonNull
  public static LocalZoomBinding bind(@NonNull View rootView) {

    int id;
    missingId: {
      id = R.id.incall_control_local_zoom;
      ImageView localZoomView = ViewBindings.findChildViewById(rootView, id);
      if (localZoomView == null) {
        break missingId;
      }

      return new LocalZoomBinding((LinearLayout) rootView, localZoomView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
