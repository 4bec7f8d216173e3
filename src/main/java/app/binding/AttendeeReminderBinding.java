/*
 * Binds the attendee reminder layout: bind looks up two buttons and one text view under the given
 * root, casts the root to ConstraintLayout and returns an object holding all four, with getRoot
 * handing back that root.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class AttendeeReminderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnIgnoreRemind;

  @NonNull
  public final Button btnViewDetail;

  @NonNull
  public final TextView tvNumAttendee;

  private AttendeeReminderBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnIgnoreRemind, @NonNull Button btnViewDetail,
      @NonNull TextView tvNumAttendee) {
    this.rootView = rootView;
    this.btnIgnoreRemind = btnIgnoreRemind;
    this.btnViewDetail = btnViewDetail;
    this.tvNumAttendee = tvNumAttendee;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttendeeReminderBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every failed lookup jump to one shared error path. id always holds
    // the ID tried last, so the exception message names the view that was missing.
    missingId: {
      id = R.id.btnIgnoreRemind;
      Button btnIgnoreRemind = ViewBindings.findChildViewById(rootView, id);
      if (btnIgnoreRemind == null) {
        break missingId;
      }

      id = R.id.btnViewDetail;
      Button btnViewDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnViewDetail == null) {
        break missingId;
      }

      id = R.id.tvNumAttendee;
      TextView tvNumAttendee = ViewBindings.findChildViewById(rootView, id);
      if (tvNumAttendee == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new AttendeeReminderBinding((ConstraintLayout) rootView, btnIgnoreRemind,
          btnViewDetail, tvNumAttendee);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
