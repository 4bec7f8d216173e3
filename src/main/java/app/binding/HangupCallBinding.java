/*
 * Binds a LinearLayout root that holds a single ImageView with id hangup_call. bind returns a
 * binding holding that image and the root, or throws with the missing id's resource name.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class HangupCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView hangupCall;

  private HangupCallBinding(@NonNull LinearLayout rootView, @NonNull ImageView hangupCall) {
    this.rootView = rootView;
    this.hangupCall = hangupCall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HangupCallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.hangup_call;
      ImageView hangupCall = ViewBindings.findChildViewById(rootView, id);
      if (hangupCall == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after the child is found, so a root of another type
      // that has a hangup_call child fails here with ClassCastException.
      return new HangupCallBinding((LinearLayout) rootView, hangupCall);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
