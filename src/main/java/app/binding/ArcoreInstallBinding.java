/*
 * Wraps a layout whose root is a ScrollView and holds its install button and manual-install text
 * view, so callers reach them without their own lookups. Both inflate overloads end in bind, which
 * looks up each required child and throws if one is absent, so a returned instance has both views
 * set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class ArcoreInstallBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnInstall;

  @NonNull
  public final TextView tvInstallManually;

  private ArcoreInstallBinding(@NonNull ScrollView rootView, @NonNull Button btnInstall,
      @NonNull TextView tvInstallManually) {
    this.rootView = rootView;
    this.btnInstall = btnInstall;
    this.tvInstallManually = tvInstallManually;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArcoreInstallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArcoreInstallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false but still passes parent so its layout params apply, and the
    // returned view stays the layout root, which bind casts. When attachToParent is true, parent
    // must be non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.screen_install_arcore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArcoreInstallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnInstall;
      Button btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.tvInstallManually;
      TextView tvInstallManually = ViewBindings.findChildViewById(rootView, id);
      if (tvInstallManually == null) {
        break missingId;
      }

      return new ArcoreInstallBinding((ScrollView) rootView, btnInstall, tvInstallManually);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
