/*
 * Binds a LinearLayout holding one flash control: bind finds the ImageView with ID
 * incall_control_flash under the root and wraps both, and getRoot returns the root.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class IncallFlashControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView flashButton;

  private IncallFlashControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView flashButton) {
    this.rootView = rootView;
    this.flashButton = flashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncallFlashControlBinding bind(@NonNull View rootView) {
    // With a single view there is no labelled block. A missing view throws NullPointerException
    // with its resource name at once, and a root that is not a LinearLayout fails the cast below.
    ImageView flashButton = ViewBindings.findChildViewById(rootView, R.id.incall_control_flash);
    if (flashButton == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(R.id.incall_control_flash)));
    }

    return new IncallFlashControlBinding((LinearLayout) rootView, flashButton);
  }
}
