/*
 * Binds a LinearLayout root together with its one focus control, the ImageView found under ID
 * incall_control_focus; getRoot hands back that root.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class IncallFocusControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView focusButton;

  private IncallFocusControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView focusButton) {
    this.rootView = rootView;
    this.focusButton = focusButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncallFocusControlBinding bind(@NonNull View rootView) {
    // The lookup runs once and is checked directly. If the view is absent, the
    // NullPointerException names incall_control_focus through getResourceName; a root that is not
    // a LinearLayout throws ClassCastException when the binding is built.
    ImageView focusButton = ViewBindings.findChildViewById(rootView, R.id.incall_control_focus);
    if (focusButton == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(R.id.incall_control_focus)));
    }

    return new IncallFocusControlBinding((LinearLayout) rootView, focusButton);
  }
}
