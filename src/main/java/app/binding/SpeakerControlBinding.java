/*
 * Wraps a LinearLayout root holding a speaker icon. bind finds the icon by id and returns the
 * wrapper, or throws naming the icon's resource.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class SpeakerControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView speakerIcon;

  private SpeakerControlBinding(@NonNull LinearLayout rootView, @NonNull ImageView speakerIcon) {
    this.rootView = rootView;
    this.speakerIcon = speakerIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeakerControlBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only child checked, so any failure reports this id.
      id = R.id.incall_control_speaker;
      ImageView speakerIcon = ViewBindings.findChildViewById(rootView, id);
      if (speakerIcon == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root is not a LinearLayout.
      return new SpeakerControlBinding((LinearLayout) rootView, speakerIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
