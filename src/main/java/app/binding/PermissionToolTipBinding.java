/*
 * Binding for the permission tooltip layout. inflate builds the view tree from its layout resource
 * and hands the root to bind. bind requires a LinearLayout root and two TextViews found by ID, and
 * throws a NullPointerException naming the first one that is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class PermissionToolTipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDescript;

  @NonNull
  public final TextView tvTitle;

  private PermissionToolTipBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDescript,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvDescript = tvDescript;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionToolTipBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the layout params on the root XML element are not
    // resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionToolTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent so its layout params apply, but never attaches there. Attaching is
    // done by addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_permission_tool_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionToolTipBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvDescript;
      TextView tvDescript = ViewBindings.findChildViewById(rootView, id);
      if (tvDescript == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast comes after the lookups, so a root that is not a LinearLayout fails with
      // ClassCastException only once both IDs have been found.
      return new PermissionToolTipBinding((LinearLayout) rootView, tvDescript, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
