/*
 * Gives typed access to a microphone control laid out inside a LinearLayout: a background layout
 * and a ButtonMicrophone. The static bind method finds both by id under an existing root and
 * returns the wrapper. If either is missing it throws a NullPointerException whose message carries
 * that view's resource name.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ButtonMicrophone;

@SuppressWarnings("NullableProblems")
public final class MicrophoneControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout microphoneBackground;

  @NonNull
  public final ButtonMicrophone microphoneButton;

  private MicrophoneControlBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout microphoneBackground, @NonNull ButtonMicrophone microphoneButton) {
    this.rootView = rootView;
    this.microphoneBackground = microphoneBackground;
    this.microphoneButton = microphoneButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MicrophoneControlBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being searched, so after a break it names the missing child. The
    // background is checked before the button, so it is reported first when both are absent.
    missingId: {
      id = R.id.bg_incall_control_microphone;
      LinearLayout microphoneBackground = ViewBindings.findChildViewById(rootView, id);
      if (microphoneBackground == null) {
        break missingId;
      }

      id = R.id.incall_control_microphone;
      ButtonMicrophone microphoneButton = ViewBindings.findChildViewById(rootView, id);
      if (microphoneButton == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; otherwise this cast throws before any wrapper is
      // returned.
      return new MicrophoneControlBinding((LinearLayout) rootView, microphoneBackground,
          microphoneButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
