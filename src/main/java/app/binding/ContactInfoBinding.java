/*
 * View binding for the new_view_contact_info layout. inflate inflates the layout, adds it to the
 * parent only when asked, and hands the root to bind. bind looks up each required child by id in
 * field order, builds the nested RootViewBinding for the bottom row as soon as that view is found,
 * and returns a holder of final references. The first missing id stops the lookup and raises a
 * NullPointerException carrying that resource's name. The root view is exposed both through
 * getRoot and as containerLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;

public final class ContactInfoBinding implements ViewBinding {
  /**
   * The same object as containerLayout; both come from the root passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A nested binding for the bottom_row view, not a view; reach its views through its own fields.
   */
  @NonNull
  public final RootViewBinding bottomRow;

  @NonNull
  public final CircularImageView contactAvatar;

  @NonNull
  public final CheckBox contactCheckbox;

  @NonNull
  public final TextView contactName;

  @NonNull
  public final ImageView contactStatusImage;

  @NonNull
  public final TextView contactStatusMessage;

  @NonNull
  public final TextView contactTitle;

  @NonNull
  public final Guideline guidelineOne;

  @NonNull
  public final Guideline guidelineTwo;

  @NonNull
  public final LinearLayout contactInfoLayout;

  @NonNull
  public final ConstraintLayout containerLayout;

  /**
   * Private, so bind is the only way to create an instance and every field is filled from a
   * successful lookup.
   */
  private ContactInfoBinding(@NonNull ConstraintLayout rootView, @NonNull RootViewBinding bottomRow,
      @NonNull CircularImageView contactAvatar, @NonNull CheckBox contactCheckbox,
      @NonNull TextView contactName, @NonNull ImageView contactStatusImage,
      @NonNull TextView contactStatusMessage, @NonNull TextView contactTitle,
      @NonNull Guideline guidelineOne, @NonNull Guideline guidelineTwo,
      @NonNull LinearLayout contactInfoLayout, @NonNull ConstraintLayout containerLayout) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.contactAvatar = contactAvatar;
    this.contactCheckbox = contactCheckbox;
    this.contactName = contactName;
    this.contactStatusImage = contactStatusImage;
    this.contactStatusMessage = contactStatusMessage;
    this.contactTitle = contactTitle;
    this.guidelineOne = guidelineOne;
    this.guidelineTwo = guidelineTwo;
    this.contactInfoLayout = contactInfoLayout;
    this.containerLayout = containerLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root view gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching and adds the view afterwards, so bind runs on the layout
    // root either way. Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.new_view_contact_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout; any other type fails with ClassCastException when the
   * holder is built.
   */
  @NonNull
  public static ContactInfoBinding bind(@NonNull View rootView) {
    // On a missing view, break out of the block with id holding its ID.
    int id;
    // Each step sets id before its lookup, so on a break id names the first view that is missing;
    // views after it are not checked.
    missingId: {
      id = R.id.bottom_row;
      View bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }
      // Built right away, before the remaining lookups, so its own checks run before those of
      // later views.
      RootViewBinding binding_bottomRow = RootViewBinding.bind(bottomRow);

      id = R.id.contact_item_avatar;
      CircularImageView contactAvatar = ViewBindings.findChildViewById(rootView, id);
      if (contactAvatar == null) {
        break missingId;
      }

      id = R.id.contact_item_checkbox;
      CheckBox contactCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (contactCheckbox == null) {
        break missingId;
      }

      id = R.id.contact_item_name;
      TextView contactName = ViewBindings.findChildViewById(rootView, id);
      if (contactName == null) {
        break missingId;
      }

      id = R.id.contact_item_status_img;
      ImageView contactStatusImage = ViewBindings.findChildViewById(rootView, id);
      if (contactStatusImage == null) {
        break missingId;
      }

      id = R.id.contact_item_status_msg;
      TextView contactStatusMessage = ViewBindings.findChildViewById(rootView, id);
      if (contactStatusMessage == null) {
        break missingId;
      }

      id = R.id.contact_item_title;
      TextView contactTitle = ViewBindings.findChildViewById(rootView, id);
      if (contactTitle == null) {
        break missingId;
      }

      id = R.id.glOne;
      Guideline guidelineOne = ViewBindings.findChildViewById(rootView, id);
      if (guidelineOne == null) {
        break missingId;
      }

      id = R.id.glTwo;
      Guideline guidelineTwo = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTwo == null) {
        break missingId;
      }

      id = R.id.layout_contact_info;
      LinearLayout contactInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoLayout == null) {
        break missingId;
      }

      // The root itself serves as the container; it is not searched for by id.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      return new ContactInfoBinding((ConstraintLayout) rootView, binding_bottomRow, contactAvatar,
          contactCheckbox, contactName, contactStatusImage, contactStatusMessage, contactTitle,
          guidelineOne, guidelineTwo, contactInfoLayout, containerLayout);
    }
    // getResourceName gives the full package:type/name form, so the message names the exact
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
