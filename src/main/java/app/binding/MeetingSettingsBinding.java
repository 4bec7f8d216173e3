/*
 * View binding over a ConstraintLayout root. bind casts the root first, then looks up four radio
 * buttons, a checkbox, an image, a title, a top bar, two layouts and a plain view by id, in field
 * order. The first missing id stops the lookup and raises a NullPointerException naming that
 * resource. With no inflate methods, callers must inflate the layout and pass its root to bind.
 * The root is exposed both through getRoot and as containerLayout.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class MeetingSettingsBinding implements ViewBinding {
  /**
   * The same object as containerLayout; both are the root passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout containerLayout;

  @NonNull
  public final RadioButton chatAllRadio;

  @NonNull
  public final RadioButton groupOnlyRadio;

  @NonNull
  public final RadioButton hostOnlyRadio;

  @NonNull
  public final RadioButton muteAllRadio;

  /**
   * Looked up under the framework id android.R.id.checkbox, not an app id, so the layout must
   * declare it with that framework id.
   */
  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView hideImage;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final RelativeLayout topLayout;

  @NonNull
  public final ConstraintLayout waitingRoomAllowLayout;

  @NonNull
  public final LinearLayout waitingRoomSettingLayout;

  /**
   * Typed as a plain View, so any view type at viewHand is accepted.
   */
  @NonNull
  public final View handView;

  private MeetingSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout containerLayout, @NonNull RadioButton chatAllRadio,
      @NonNull RadioButton groupOnlyRadio, @NonNull RadioButton hostOnlyRadio,
      @NonNull RadioButton muteAllRadio, @NonNull CheckBox checkBox, @NonNull ImageView hideImage,
      @NonNull TextView titleText, @NonNull RelativeLayout topLayout,
      @NonNull ConstraintLayout waitingRoomAllowLayout,
      @NonNull LinearLayout waitingRoomSettingLayout, @NonNull View handView) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.chatAllRadio = chatAllRadio;
    this.groupOnlyRadio = groupOnlyRadio;
    this.hostOnlyRadio = hostOnlyRadio;
    this.muteAllRadio = muteAllRadio;
    this.checkBox = checkBox;
    this.hideImage = hideImage;
    this.titleText = titleText;
    this.topLayout = topLayout;
    this.waitingRoomAllowLayout = waitingRoomAllowLayout;
    this.waitingRoomSettingLayout = waitingRoomSettingLayout;
    this.handView = handView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Casting the root comes before any lookup, so a root that is not a ConstraintLayout fails with
   * ClassCastException before any missing view is reported.
   */
  @NonNull
  public static MeetingSettingsBinding bind(@NonNull View rootView) {
    // On a missing view, break out of the block with id holding its ID.
    int id;
    // Each step sets id before its lookup, so on a break id names the first missing view; later
    // views are not checked.
    missingId: {
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.cbxChatAll;
      RadioButton chatAllRadio = ViewBindings.findChildViewById(rootView, id);
      if (chatAllRadio == null) {
        break missingId;
      }

      id = R.id.cbxGroupOnly;
      RadioButton groupOnlyRadio = ViewBindings.findChildViewById(rootView, id);
      if (groupOnlyRadio == null) {
        break missingId;
      }

      id = R.id.cbxHostOnly;
      RadioButton hostOnlyRadio = ViewBindings.findChildViewById(rootView, id);
      if (hostOnlyRadio == null) {
        break missingId;
      }

      id = R.id.cbxMuteAll;
      RadioButton muteAllRadio = ViewBindings.findChildViewById(rootView, id);
      if (muteAllRadio == null) {
        break missingId;
      }

      // A framework id rather than an app id; a view declared under an app id of the same name
      // would not be found here.
      id = android.R.id.checkbox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.ivHide1;
      ImageView hideImage = ViewBindings.findChildViewById(rootView, id);
      if (hideImage == null) {
        break missingId;
      }

      // The fully qualified R here is the same class as the imported R.
      id = com.pelnerio.facepro.R.id.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.top;
      RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.vgAllowAttendeeInWaitingRoom;
      // findChildViewById is generic, so a view of another type at this id fails with
      // ClassCastException at this assignment rather than by breaking out.
      ConstraintLayout waitingRoomAllowLayout = ViewBindings.findChildViewById(rootView, id);
      if (waitingRoomAllowLayout == null) {
        break missingId;
      }

      id = R.id.vgWaitingRoomSetting;
      LinearLayout waitingRoomSettingLayout = ViewBindings.findChildViewById(rootView, id);
      if (waitingRoomSettingLayout == null) {
        break missingId;
      }

      id = R.id.viewHand;
      View handView = ViewBindings.findChildViewById(rootView, id);
      if (handView == null) {
        break missingId;
      }

      return new MeetingSettingsBinding((ConstraintLayout) rootView, containerLayout, chatAllRadio,
          groupOnlyRadio, hostOnlyRadio, muteAllRadio, checkBox, hideImage, titleText, topLayout,
          waitingRoomAllowLayout, waitingRoomSettingLayout, handView);
    }
    // Runs only after a break. getResourceName turns the id into its full package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
