/*
 * Holds typed references to the views of the meeting information panel. Its ConstraintLayout root
 * contains a title bar, camera and media info text views, copy and hide icons, and two buttons.
 * Instances come only from bind, which is given an already inflated panel and walks a fixed list
 * of ids in order. It either returns a binding with every public reference set or throws, naming
 * the first id that could not be found.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class MeetingInfoPanelBinding implements ViewBinding {
  /**
   * Same object as container; kept separately so getRoot can satisfy ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not a child: bind fills it with the root view itself, so it never triggers the missing-view
   * error.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LinearLayout cameraInfoPanel;

  @NonNull
  public final Button getSpeaker;

  @NonNull
  public final ImageView ivConference;

  @NonNull
  public final ImageView ivCopyInvitation;

  @NonNull
  public final ImageView ivExpandMediaInfo;

  @NonNull
  public final ImageView ivHide;

  @NonNull
  public final LinearLayout panelManagement;

  @NonNull
  public final Button sendLog;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout top;

  @NonNull
  public final TextView tvCameraNegotiation;

  @NonNull
  public final TextView tvCameraOutput;

  @NonNull
  public final TextView tvCameraRequested;

  @NonNull
  public final TextView tvCameraSetting;

  @NonNull
  public final TextView tvClientProtocol;

  @NonNull
  public final TextView tvCodec;

  @NonNull
  public final TextView tvCreator;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFrameOutput;

  @NonNull
  public final TextView tvId;

  @NonNull
  public final TextView tvMeetingType;

  @NonNull
  public final TextView tvStartTime;

  @NonNull
  public final TextView tvSubject;

  @NonNull
  public final RelativeLayout vgCopyMeetingURL;

  @NonNull
  public final LinearLayout vgMediaInfoContent;

  @NonNull
  public final RelativeLayout vgMediaInfoTitle;

  @NonNull
  public final View viewHand;

  /**
   * Only bind calls this. Arguments are positional and many share the TextView type, so reordering
   * the parameters or the call in bind compiles but wires fields to the wrong views.
   */
  private MeetingInfoPanelBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull LinearLayout cameraInfoPanel,
      @NonNull Button getSpeaker, @NonNull ImageView ivConference,
      @NonNull ImageView ivCopyInvitation, @NonNull ImageView ivExpandMediaInfo,
      @NonNull ImageView ivHide, @NonNull LinearLayout panelManagement, @NonNull Button sendLog,
      @NonNull TextView title, @NonNull RelativeLayout top, @NonNull TextView tvCameraNegotiation,
      @NonNull TextView tvCameraOutput, @NonNull TextView tvCameraRequested,
      @NonNull TextView tvCameraSetting, @NonNull TextView tvClientProtocol,
      @NonNull TextView tvCodec, @NonNull TextView tvCreator, @NonNull TextView tvDuration,
      @NonNull TextView tvFrameOutput, @NonNull TextView tvId, @NonNull TextView tvMeetingType,
      @NonNull TextView tvStartTime, @NonNull TextView tvSubject,
      @NonNull RelativeLayout vgCopyMeetingURL, @NonNull LinearLayout vgMediaInfoContent,
      @NonNull RelativeLayout vgMediaInfoTitle, @NonNull View viewHand) {
    this.rootView = rootView;
    this.container = container;
    this.cameraInfoPanel = cameraInfoPanel;
    this.getSpeaker = getSpeaker;
    this.ivConference = ivConference;
    this.ivCopyInvitation = ivCopyInvitation;
    this.ivExpandMediaInfo = ivExpandMediaInfo;
    this.ivHide = ivHide;
    this.panelManagement = panelManagement;
    this.sendLog = sendLog;
    this.title = title;
    this.top = top;
    this.tvCameraNegotiation = tvCameraNegotiation;
    this.tvCameraOutput = tvCameraOutput;
    this.tvCameraRequested = tvCameraRequested;
    this.tvCameraSetting = tvCameraSetting;
    this.tvClientProtocol = tvClientProtocol;
    this.tvCodec = tvCodec;
    this.tvCreator = tvCreator;
    this.tvDuration = tvDuration;
    this.tvFrameOutput = tvFrameOutput;
    this.tvId = tvId;
    this.tvMeetingType = tvMeetingType;
    this.tvStartTime = tvStartTime;
    this.tvSubject = tvSubject;
    this.vgCopyMeetingURL = vgCopyMeetingURL;
    this.vgMediaInfoContent = vgMediaInfoContent;
    this.vgMediaInfoTitle = vgMediaInfoTitle;
    this.viewHand = viewHand;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Requires rootView to be a ConstraintLayout, cast without a check, and looks up every other
   * view among its descendants. Lookups run top to bottom and stop at the first absent id.
   */
  @NonNull
  public static MeetingInfoPanelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // No id is recorded for the container because the root cannot be missing; a root that is not
      // a ConstraintLayout fails here with ClassCastException before any lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.camera_info_panel;
      // findChildViewById returns the view typed to the local variable, so a view found under this
      // id but of another class throws ClassCastException rather than taking the missing-view
      // path.
      LinearLayout cameraInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (cameraInfoPanel == null) {
        break missingId;
      }

      id = R.id.getSpeaker;
      Button getSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (getSpeaker == null) {
        break missingId;
      }

      id = R.id.ivConference;
      ImageView ivConference = ViewBindings.findChildViewById(rootView, id);
      if (ivConference == null) {
        break missingId;
      }

      id = R.id.ivCopyInvitation;
      ImageView ivCopyInvitation = ViewBindings.findChildViewById(rootView, id);
      if (ivCopyInvitation == null) {
        break missingId;
      }

      id = R.id.ivExpandMediaInfo;
      ImageView ivExpandMediaInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandMediaInfo == null) {
        break missingId;
      }

      // The id here is ivHide1 while the result is stored in the ivHide field, so renaming either
      // side must keep that pairing.
      id = R.id.ivHide1;
      ImageView ivHide = ViewBindings.findChildViewById(rootView, id);
      if (ivHide == null) {
        break missingId;
      }

      id = R.id.panelManagement;
      LinearLayout panelManagement = ViewBindings.findChildViewById(rootView, id);
      if (panelManagement == null) {
        break missingId;
      }

      id = R.id.sendLog;
      Button sendLog = ViewBindings.findChildViewById(rootView, id);
      if (sendLog == null) {
        break missingId;
      }

      // title and top are resolved through the fully qualified R class, which is the same class
      // imported above.
      id = com.pelnerio.facepro.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.top;
      RelativeLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      id = R.id.tvCameraNegotiation;
      TextView tvCameraNegotiation = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraNegotiation == null) {
        break missingId;
      }

      id = R.id.tvCameraOutput;
      TextView tvCameraOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraOutput == null) {
        break missingId;
      }

      id = R.id.tvCameraRequested;
      TextView tvCameraRequested = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraRequested == null) {
        break missingId;
      }

      id = R.id.tvCameraSetting;
      TextView tvCameraSetting = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraSetting == null) {
        break missingId;
      }

      id = R.id.tvClientProtocol;
      TextView tvClientProtocol = ViewBindings.findChildViewById(rootView, id);
      if (tvClientProtocol == null) {
        break missingId;
      }

      id = R.id.tvCodec;
      TextView tvCodec = ViewBindings.findChildViewById(rootView, id);
      if (tvCodec == null) {
        break missingId;
      }

      id = R.id.tvCreator;
      TextView tvCreator = ViewBindings.findChildViewById(rootView, id);
      if (tvCreator == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFrameOutput;
      TextView tvFrameOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvFrameOutput == null) {
        break missingId;
      }

      id = R.id.tvId;
      TextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      // The resource id is snake_case while the field is tvMeetingType; searches for the id must
      // use tv_meeting_type.
      id = R.id.tv_meeting_type;
      TextView tvMeetingType = ViewBindings.findChildViewById(rootView, id);
      if (tvMeetingType == null) {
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

      id = R.id.vgCopyMeetingURL;
      RelativeLayout vgCopyMeetingURL = ViewBindings.findChildViewById(rootView, id);
      if (vgCopyMeetingURL == null) {
        break missingId;
      }

      id = R.id.vgMediaInfoContent;
      LinearLayout vgMediaInfoContent = ViewBindings.findChildViewById(rootView, id);
      if (vgMediaInfoContent == null) {
        break missingId;
      }

      id = R.id.vgMediaInfoTitle;
      RelativeLayout vgMediaInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (vgMediaInfoTitle == null) {
        break missingId;
      }

      id = R.id.viewHand;
      // Kept as a plain View, so any widget class under the viewHand id is accepted without a type
      // check.
      View viewHand = ViewBindings.findChildViewById(rootView, id);
      if (viewHand == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as container, so both fields point to
      // one object. The argument order must match the constructor's parameter list exactly.
      return new MeetingInfoPanelBinding((ConstraintLayout) rootView, container, cameraInfoPanel,
          getSpeaker, ivConference, ivCopyInvitation, ivExpandMediaInfo, ivHide, panelManagement,
          sendLog, title, top, tvCameraNegotiation, tvCameraOutput, tvCameraRequested,
          tvCameraSetting, tvClientProtocol, tvCodec, tvCreator, tvDuration, tvFrameOutput, tvId,
          tvMeetingType, tvStartTime, tvSubject, vgCopyMeetingURL, vgMediaInfoContent,
          vgMediaInfoTitle, viewHand);
    }
    // id still holds the last id assigned, which is the one whose lookup failed. For example, if
    // sendLog is absent, the message names the sendLog resource, and nothing after it, from title
    // onward, was looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws instead of returning a partial binding, so callers never receive a binding
    // with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
