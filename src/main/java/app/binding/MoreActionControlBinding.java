/*
 * Wraps a LinearLayout root that holds a single more-action icon. bind finds the icon by id and
 * returns the wrapper, or throws with the icon's resource name if it is absent.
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
public final class MoreActionControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView moreActionIcon;

  private MoreActionControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView moreActionIcon) {
    this.rootView = rootView;
    this.moreActionIcon = moreActionIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreActionControlBinding bind(@NonNull View rootView) {
    int id;
    // There is a single lookup, so a break here always reports the more-action icon id.
    missingId: {
      id = R.id.incall_control_more_action;
      ImageView moreActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (moreActionIcon == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root is not a LinearLayout.
      return new MoreActionControlBinding((LinearLayout) rootView, moreActionIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
