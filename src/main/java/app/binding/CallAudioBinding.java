/*
 * Binds the in-call audio screen. inflate builds the call_audio layout and passes its root to
 * bind, which looks up eleven child views in a fixed order, wraps two of them in nested
 * BottomSheetMenuBinding and AudioRouteBinding objects, and returns them with the root cast to
 * CoordinatorLayout. A missing view ends the lookup and raises a NullPointerException naming that
 * view's resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.RoundedImageView;

public final class CallAudioBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final RoundedImageView contactAvatar;

  @NonNull
  public final TextView contactDisplayName;

  @NonNull
  public final ImageView hangupCall;

  @NonNull
  public final LinearLayout incallAudioControl;

  @NonNull
  public final TextView incallControlMessageText;

  @NonNull
  public final TextView incallDuration;

  @NonNull
  public final TextView incallTvUnseenMessage;

  /**
   * A nested binding rather than a view, built from the bottomSheetLayout child by
   * BottomSheetMenuBinding.bind.
   */
  @NonNull
  public final BottomSheetMenuBinding bottomSheetLayout;

  @NonNull
  public final AudioRouteBinding sheetSpeakerSetting;

  @NonNull
  public final ImageView startChat;

  /**
   * Parameters are positional and do not follow the field order: bottomSheetLayout is second and
   * sheetSpeakerSetting next to last, so a call must match this list, not the declarations above.
   */
  private CallAudioBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout bottomRow,
      @NonNull BottomSheetMenuBinding bottomSheetLayout,
      @NonNull RoundedImageView contactAvatar, @NonNull TextView contactDisplayName,
      @NonNull ImageView hangupCall, @NonNull LinearLayout incallAudioControl,
      @NonNull TextView incallControlMessageText, @NonNull TextView incallDuration,
      @NonNull TextView incallTvUnseenMessage, @NonNull AudioRouteBinding sheetSpeakerSetting,
      @NonNull ImageView startChat) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.bottomSheetLayout = bottomSheetLayout;
    this.contactAvatar = contactAvatar;
    this.contactDisplayName = contactDisplayName;
    this.hangupCall = hangupCall;
    this.incallAudioControl = incallAudioControl;
    this.incallControlMessageText = incallControlMessageText;
    this.incallDuration = incallDuration;
    this.incallTvUnseenMessage = incallTvUnseenMessage;
    this.sheetSpeakerSetting = sheetSpeakerSetting;
    this.startChat = startChat;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root takes no layout parameters from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; attaching happens afterwards through addView, so parent
    // must be non-null whenever attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.call_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallAudioBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks to the shared error path below, where id still holds the resource
    // tried last, and that resource is the one named in the message.
    missingId: {
      id = R.id.bottom_row;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.contact_item_avatar;
      RoundedImageView contactAvatar = ViewBindings.findChildViewById(rootView, id);
      if (contactAvatar == null) {
        break missingId;
      }

      id = R.id.contact_item_displayname;
      TextView contactDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (contactDisplayName == null) {
        break missingId;
      }

      id = R.id.hangup_call;
      ImageView hangupCall = ViewBindings.findChildViewById(rootView, id);
      if (hangupCall == null) {
        break missingId;
      }

      id = R.id.incall_audio_control;
      LinearLayout incallAudioControl = ViewBindings.findChildViewById(rootView, id);
      if (incallAudioControl == null) {
        break missingId;
      }

      id = R.id.incall_control_message_text;
      TextView incallControlMessageText = ViewBindings.findChildViewById(rootView, id);
      if (incallControlMessageText == null) {
        break missingId;
      }

      id = R.id.incall_duration;
      TextView incallDuration = ViewBindings.findChildViewById(rootView, id);
      if (incallDuration == null) {
        break missingId;
      }

      id = R.id.incall_tv_unseen_message;
      TextView incallTvUnseenMessage = ViewBindings.findChildViewById(rootView, id);
      if (incallTvUnseenMessage == null) {
        break missingId;
      }

      id = R.id.bottomSheetLayout;
      View bottomSheetLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetLayout == null) {
        break missingId;
      }
      // The nested bind runs as soon as its container is found, so any exception it raises
      // surfaces before sheetSpeakerSetting and start_chat are checked.
      BottomSheetMenuBinding binding_bottomSheetLayout = BottomSheetMenuBinding.bind(bottomSheetLayout);

      id = R.id.sheetSpeakerSetting;
      View sheetSpeakerSetting = ViewBindings.findChildViewById(rootView, id);
      if (sheetSpeakerSetting == null) {
        break missingId;
      }
      AudioRouteBinding binding_sheetSpeakerSetting = AudioRouteBinding.bind(sheetSpeakerSetting);

      id = R.id.start_chat;
      ImageView startChat = ViewBindings.findChildViewById(rootView, id);
      if (startChat == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; a root that is not a CoordinatorLayout
      // throws ClassCastException here.
      return new CallAudioBinding((CoordinatorLayout) rootView, bottomRow,
          binding_bottomSheetLayout, contactAvatar, contactDisplayName, hangupCall,
          incallAudioControl, incallControlMessageText, incallDuration, incallTvUnseenMessage,
          binding_sheetSpeakerSetting, startChat);
    }
    // getResourceName turns the numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
