/*
 * Wraps an already inflated meeting-info view: a RelativeLayout root with a panel and four text
 * views for creator, id, start time and subject. There is no inflate here, so callers inflate or
 * include the layout themselves and pass its root to bind. bind finds the five children in order
 * and throws on the first one absent.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class MeetingInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout panelMeetingInfo;

  @NonNull
  public final TextView tvCreator;

  @NonNull
  public final TextView tvId;

  @NonNull
  public final TextView tvStartTime;

  @NonNull
  public final TextView tvSubject;

  private MeetingInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout panelMeetingInfo, @NonNull TextView tvCreator, @NonNull TextView tvId,
      @NonNull TextView tvStartTime, @NonNull TextView tvSubject) {
    this.rootView = rootView;
    this.panelMeetingInfo = panelMeetingInfo;
    this.tvCreator = tvCreator;
    this.tvId = tvId;
    this.tvStartTime = tvStartTime;
    this.tvSubject = tvSubject;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be the RelativeLayout itself; a container that merely holds it may let the
   * lookups succeed but fails the cast at the end.
   */
  @NonNull
  public static MeetingInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.panelMeetingInfo;
      LinearLayout panelMeetingInfo = ViewBindings.findChildViewById(rootView, id);
      if (panelMeetingInfo == null) {
        break missingId;
      }

      id = R.id.tvCreator;
      TextView tvCreator = ViewBindings.findChildViewById(rootView, id);
      if (tvCreator == null) {
        break missingId;
      }

      id = R.id.tvId;
      TextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tvStartTime;
      TextView tvStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvStartTime == null) {
        break missingId;
      }

      id = R.id.tvSubject;
      TextView tvSubject = ViewBindings.findChildViewById(rootView, id);
      if (tvSubject == null) {
        break missingId;
      }

      return new MeetingInfoBinding((RelativeLayout) rootView, panelMeetingInfo, tvCreator, tvId,
          tvStartTime, tvSubject);
    }
    // The message carries the resource name of the first missing id rather than its number, so the
    // layout at fault can be found by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
