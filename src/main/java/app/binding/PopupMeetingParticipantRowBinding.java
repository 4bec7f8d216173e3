/*
 * Data-binding base for the popup_meeting_participant_row layout. It holds final references to the
 * buttons, images, texts and layouts of the row, which a subclass constructor supplies. It
 * declares no variables or abstract setters, so a subclass only has to map views. Both inflate
 * methods end in ViewDataBinding.inflateInternal with this layout's id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.RoundedImageView;

public abstract class PopupMeetingParticipantRowBinding extends ViewDataBinding {
  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final Button tertiaryButton;

  @NonNull
  public final RoundedImageView avatarImage;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView muteIcon;

  @NonNull
  public final ButtonMicrophone microphoneButton;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final RelativeLayout actionLayout;

  @NonNull
  public final RelativeLayout optionLayout;

  @NonNull
  public final RelativeLayout extraLayout;

  @NonNull
  public final RelativeLayout menuLayout;

  @NonNull
  public final ImageView badgeImage;

  @NonNull
  public final TextView badgeText;

  protected PopupMeetingParticipantRowBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button primaryButton, Button secondaryButton, Button tertiaryButton,
      RoundedImageView avatarImage, TextView nameText, ImageView statusIcon, TextView statusText,
      ConstraintLayout rootLayout, ImageView muteIcon, ButtonMicrophone microphoneButton,
      ImageView iconImage, RelativeLayout actionLayout, RelativeLayout optionLayout,
      RelativeLayout extraLayout, RelativeLayout menuLayout, ImageView badgeImage,
      TextView badgeText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.avatarImage = avatarImage;
    this.nameText = nameText;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.rootLayout = rootLayout;
    this.muteIcon = muteIcon;
    this.microphoneButton = microphoneButton;
    this.iconImage = iconImage;
    this.actionLayout = actionLayout;
    this.optionLayout = optionLayout;
    this.extraLayout = extraLayout;
    this.menuLayout = menuLayout;
    this.badgeImage = badgeImage;
    this.badgeText = badgeText;
  }

  /**
   * Uses the process-wide default binding component, so any binding adapters it supplies apply to
   * this row.
   */
  @NonNull
  public static PopupMeetingParticipantRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * When attachToParent is true, the inflated row is added to parent before the binding is
   * returned. The cast relies on the data binding mapper returning a subclass of this type for
   * this layout id.
   */
  @NonNull
  public static PopupMeetingParticipantRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent,
      @Nullable Object component) {
    return (PopupMeetingParticipantRowBinding) ViewDataBinding.inflateInternal(inflater, R.layout.popup_meeting_participant_row, parent, attachToParent, component);
  }
}
