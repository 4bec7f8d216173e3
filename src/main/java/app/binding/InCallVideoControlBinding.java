/*
 * Binds a LinearLayout root holding the single ImageView with id incall_control_video, for callers
 * that inflate the layout themselves and pass its root to bind.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class InCallVideoControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView incallControlVideo;

  private InCallVideoControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView incallControlVideo) {
    this.rootView = rootView;
    this.incallControlVideo = incallControlVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InCallVideoControlBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.incall_control_video;
      ImageView incallControlVideo = ViewBindings.findChildViewById(rootView, id);
      if (incallControlVideo == null) {
        break missingId;
      }

      return new InCallVideoControlBinding((LinearLayout) rootView, incallControlVideo);
    }
    // Reached only when the lookup above returned null, so id still holds
    // R.id.incall_control_video and the exception message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
