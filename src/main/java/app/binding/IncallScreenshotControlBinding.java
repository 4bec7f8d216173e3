/*
 * Binds a LinearLayout whose only required child is the ImageView registered as
 * incall_control_take_screenshot, exposed as takeScreenshotButton; getRoot returns the
 * LinearLayout.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class IncallScreenshotControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView takeScreenshotButton;

  private IncallScreenshotControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView takeScreenshotButton) {
    this.rootView = rootView;
    this.takeScreenshotButton = takeScreenshotButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncallScreenshotControlBinding bind(@NonNull View rootView) {
    // A null result means the layout lacks that ID, so the method throws NullPointerException
    // naming the resource instead of returning a partly filled binding. The cast of rootView to
    // LinearLayout comes only after this check passes.
    ImageView takeScreenshotButton = ViewBindings.findChildViewById(rootView, R.id.incall_control_take_screenshot);
    if (takeScreenshotButton == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(R.id.incall_control_take_screenshot)));
    }

    return new IncallScreenshotControlBinding((LinearLayout) rootView, takeScreenshotButton);
  }
}
