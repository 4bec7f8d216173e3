package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;

/**
 * Data binding base for view_contact_info, a contact row: avatar, name, role, status and a trailing checkbox.
 */
public abstract class ContactItemBaseBinding extends ViewDataBinding {
  @NonNull
  public final RootViewBinding bottomRow;

  @NonNull
  public final CircularImageView avatar;

  @NonNull
  public final CheckBox trailingView;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ImageView secondaryIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView roleText;

  @NonNull
  public final LinearLayout infoView;

  @NonNull
  public final RelativeLayout root;

  protected ContactItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RootViewBinding bottomRow, CircularImageView avatar, CheckBox trailingView,
      TextView nameText, ImageView secondaryIcon, TextView statusText, TextView roleText,
      LinearLayout infoView, RelativeLayout root) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomRow = bottomRow;
    this.avatar = avatar;
    this.trailingView = trailingView;
    this.nameText = nameText;
    this.secondaryIcon = secondaryIcon;
    this.statusText = statusText;
    this.roleText = roleText;
    this.infoView = infoView;
    this.root = root;
  }

  @NonNull
  public static ContactItemBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    return DataBindingUtil.inflate(inflater, R.layout.view_contact_info, parent, attachToParent);
  }
}
