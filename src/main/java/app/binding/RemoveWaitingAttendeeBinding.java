/*
 * Binds the remove-waiting-attendee layout, whose ConstraintLayout root holds a checkbox and two
 * text views. inflate builds the layout from resources and passes the root to bind. bind looks up
 * the three children in order: checkbox, content text, then notification text. It returns the
 * wrapper, or stops at the first missing id and throws with that id's resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class RemoveWaitingAttendeeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final TextView notifText;

  private RemoveWaitingAttendeeBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkBox, @NonNull TextView contentText, @NonNull TextView notifText) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.contentText = contentText;
    this.notifText = notifText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoveWaitingAttendeeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container and must be added by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveWaitingAttendeeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed while attachment is false, so the root gets layout params suited
    // to that parent without being added yet.
    View root = inflater.inflate(R.layout.view_remove_waiting_attendee, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since the view is added here directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveWaitingAttendeeBinding bind(@NonNull View rootView) {
    int id;
    // A failure at any step skips the later lookups, and id holds the id of the child that failed.
    missingId: {
      id = R.id.cbxBannedUser;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.tvNotif;
      TextView notifText = ViewBindings.findChildViewById(rootView, id);
      if (notifText == null) {
        break missingId;
      }

      return new RemoveWaitingAttendeeBinding((ConstraintLayout) rootView, checkBox, contentText,
          notifText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
