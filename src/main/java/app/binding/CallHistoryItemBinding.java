/*
 * Binds one call-history row whose RelativeLayout root holds an avatar, a type icon, date and
 * remote texts, a missed-call label and a nested bottom row. inflate creates the row from
 * screen_tab_history_item_av, optionally adds it to the parent, then passes it to bind. bind
 * resolves each child by id and wraps the bottom_row view in its own RootViewBinding. Either every
 * reference is filled or bind throws naming the first id that was not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.RoundedImageView;

public final class CallHistoryItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A nested binding rather than a raw view: it is built by RootViewBinding.bind on the bottom_row
   * child, so callers reach that row's views through it.
   */
  @NonNull
  public final RootViewBinding bottomRow;

  @NonNull
  public final RoundedImageView ivAvatar;

  @NonNull
  public final RelativeLayout rlAvatar;

  @NonNull
  public final ImageView screenTabHistoryItemAvImageViewType;

  @NonNull
  public final TextView screenTabHistoryItemAvTextViewDate;

  @NonNull
  public final TextView screenTabHistoryItemAvTextViewRemote;

  @NonNull
  public final TextView tvMissingCall;

  private CallHistoryItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RootViewBinding bottomRow, @NonNull RoundedImageView ivAvatar,
      @NonNull RelativeLayout rlAvatar, @NonNull ImageView screenTabHistoryItemAvImageViewType,
      @NonNull TextView screenTabHistoryItemAvTextViewDate,
      @NonNull TextView screenTabHistoryItemAvTextViewRemote, @NonNull TextView tvMissingCall) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.ivAvatar = ivAvatar;
    this.rlAvatar = rlAvatar;
    this.screenTabHistoryItemAvImageViewType = screenTabHistoryItemAvImageViewType;
    this.screenTabHistoryItemAvTextViewDate = screenTabHistoryItemAvTextViewDate;
    this.screenTabHistoryItemAvTextViewRemote = screenTabHistoryItemAvTextViewRemote;
    this.tvMissingCall = tvMissingCall;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here means inflate returns the row itself rather than the parent, so bind
    // receives the row; parent still supplies layout params during inflation.
    View root = inflater.inflate(R.layout.screen_tab_history_item_av, parent, false);
    if (attachToParent) {
      // Callers passing attachToParent true must also pass a non-null parent, because it is
      // dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallHistoryItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bottom_row;
      View bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }
      // The nested binding is built as soon as bottom_row is found, before the remaining lookups
      // below run.
      RootViewBinding binding_bottomRow = RootViewBinding.bind(bottomRow);

      id = R.id.ivAvatar;
      RoundedImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rlAvatar;
      RelativeLayout rlAvatar = ViewBindings.findChildViewById(rootView, id);
      if (rlAvatar == null) {
        break missingId;
      }

      id = R.id.screen_tab_history_item_av_imageView_type;
      ImageView screenTabHistoryItemAvImageViewType = ViewBindings.findChildViewById(rootView, id);
      if (screenTabHistoryItemAvImageViewType == null) {
        break missingId;
      }

      id = R.id.screen_tab_history_item_av_textView_date;
      TextView screenTabHistoryItemAvTextViewDate = ViewBindings.findChildViewById(rootView, id);
      if (screenTabHistoryItemAvTextViewDate == null) {
        break missingId;
      }

      id = R.id.screen_tab_history_item_av_textView_remote;
      TextView screenTabHistoryItemAvTextViewRemote = ViewBindings.findChildViewById(rootView, id);
      if (screenTabHistoryItemAvTextViewRemote == null) {
        break missingId;
      }

      id = R.id.tvMissingCall;
      TextView tvMissingCall = ViewBindings.findChildViewById(rootView, id);
      if (tvMissingCall == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, after every lookup succeeded, so a root of
      // another type surfaces as ClassCastException rather than as a missing-id error.
      return new CallHistoryItemBinding((RelativeLayout) rootView, binding_bottomRow, ivAvatar,
          rlAvatar, screenTabHistoryItemAvImageViewType, screenTabHistoryItemAvTextViewDate,
          screenTabHistoryItemAvTextViewRemote, tvMissingCall);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
