/*
 * Binds the GPS request screen layout: a ConstraintLayout root holding one ImageView and two
 * TextViews. inflate creates the view tree and calls bind. bind checks each ID in order and
 * returns a binding only when all three are present; otherwise it throws a NullPointerException
 * naming the missing resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class ScreenRequestGpsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivSatellite;

  @NonNull
  public final TextView tvDes;

  @NonNull
  public final TextView tvStatus;

  private ScreenRequestGpsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivSatellite,
      @NonNull TextView tvDes, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.ivSatellite = ivSatellite;
    this.tvDes = tvDes;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenRequestGpsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with a null parent and no attaching, so the caller adds the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenRequestGpsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_request_gps, parent, false);
    // parent must be non-null here. Passing false to inflate and adding the view afterward leaves
    // attaching under the control of this flag alone.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenRequestGpsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ivSatellite;
      ImageView ivSatellite = ViewBindings.findChildViewById(rootView, id);
      if (ivSatellite == null) {
        break missingId;
      }

      id = R.id.tvDes;
      TextView tvDes = ViewBindings.findChildViewById(rootView, id);
      if (tvDes == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ScreenRequestGpsBinding((ConstraintLayout) rootView, ivSatellite, tvDes, tvStatus);
    }
    // id still holds the ID whose lookup broke out. For example, if tvDes is absent, the message
    // names tvDes and tvStatus is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
