/*
 * Holds typed references to the views of a layout whose root is a ConstraintLayout. Instances come
 * only from the static bind method, because the constructor is private. bind casts the given root
 * and looks up each required child by resource ID in a fixed order. It then either passes every
 * view to the constructor or, at the first ID that finds nothing, throws a NullPointerException
 * naming that resource. No inflate method is offered here, so callers inflate the layout
 * themselves and hand its root to bind; getRoot then returns that same root.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ButtonMicrophone;

/**
 * Final and created only through bind; every view field is public and final, set once in the
 * constructor and never reassigned afterwards.
 */
public final class CallTimerView implements ViewBinding {
  /**
   * The view passed to bind, kept so getRoot can return it; it is the same object as
   * constraintRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Public alias of the root: bind passes its own cast of the root for this parameter, so callers
   * can reach the root without going through getRoot.
   */
  @NonNull
  public final ConstraintLayout constraintRoot;

  @NonNull
  public final Button btnActionAllCamera;

  @NonNull
  public final Button btnActionAllMicrophone;

  @NonNull
  public final Button btnInvite;

  @NonNull
  public final Button btnReclaimChairman;

  @NonNull
  public final ImageView ivCameraState;

  @NonNull
  public final ImageView ivChatState;

  @NonNull
  public final ImageView ivExtendIcon;

  @NonNull
  public final ImageView ivHide;

  @NonNull
  public final ImageView ivInfomation;

  @NonNull
  public final ImageView ivLockIcon;

  @NonNull
  public final ImageView ivLowerHandAll;

  /**
   * Declared with the ButtonMicrophone type rather than ImageView, so bind needs a view of that
   * class, or a subclass of it, under this ID.
   */
  @NonNull
  public final ButtonMicrophone ivMuteAllMicrophone;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivWaitingRoom;

  @NonNull
  public final ProgressBar pbExtendIcon;

  @NonNull
  public final ProgressBar pbLockIcon;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final NestedScrollView scvMeetingSetting;

  @NonNull
  public final EditText searchBar;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout top;

  @NonNull
  public final TextView tvCameraDes;

  @NonNull
  public final TextView tvDesRecord;

  @NonNull
  public final TextView tvDesScreenshare;

  @NonNull
  public final TextView tvLockChatAction;

  @NonNull
  public final TextView tvLowerHandAll;

  @NonNull
  public final TextView tvMeetingPolicyDescription;

  @NonNull
  public final TextView tvMuteAllMicrophone;

  @NonNull
  public final TextView tvWaitingRoom;

  @NonNull
  public final LinearLayout vgCameraActionAll;

  @NonNull
  public final LinearLayout vgChairmanButton;

  @NonNull
  public final RelativeLayout vgExtendMeetingDuration;

  @NonNull
  public final LinearLayout vgLockChatAction;

  @NonNull
  public final LinearLayout vgLowerHandAll;

  @NonNull
  public final RelativeLayout vgMeetingPolicy;

  @NonNull
  public final LinearLayout vgMicrophoneActionAll;

  @NonNull
  public final LinearLayout vgReclaimChairman;

  @NonNull
  public final LinearLayout vgRecordSetting;

  @NonNull
  public final LinearLayout vgScreenshareSetting;

  @NonNull
  public final LinearLayout vgWaitingMeeting;

  /**
   * Typed as plain View, so a view of any class under this ID satisfies bind.
   */
  @NonNull
  public final View viewHand;

  /**
   * Only bind calls this. It stores each reference unchanged and checks nothing, relying on bind
   * to have already rejected any missing view; the NonNull annotations are not enforced at
   * runtime.
   */
  private CallTimerView(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintRoot, @NonNull Button btnActionAllCamera,
      @NonNull Button btnActionAllMicrophone, @NonNull Button btnInvite,
      @NonNull Button btnReclaimChairman, @NonNull ImageView ivCameraState,
      @NonNull ImageView ivChatState, @NonNull ImageView ivExtendIcon, @NonNull ImageView ivHide,
      @NonNull ImageView ivInfomation, @NonNull ImageView ivLockIcon,
      @NonNull ImageView ivLowerHandAll, @NonNull ButtonMicrophone ivMuteAllMicrophone,
      @NonNull ImageView ivSetting, @NonNull ImageView ivWaitingRoom,
      @NonNull ProgressBar pbExtendIcon, @NonNull ProgressBar pbLockIcon,
      @NonNull RecyclerView recyclerView, @NonNull NestedScrollView scvMeetingSetting,
      @NonNull EditText searchBar, @NonNull TextView title, @NonNull RelativeLayout top,
      @NonNull TextView tvCameraDes, @NonNull TextView tvDesRecord,
      @NonNull TextView tvDesScreenshare, @NonNull TextView tvLockChatAction,
      @NonNull TextView tvLowerHandAll, @NonNull TextView tvMeetingPolicyDescription,
      @NonNull TextView tvMuteAllMicrophone, @NonNull TextView tvWaitingRoom,
      @NonNull LinearLayout vgCameraActionAll, @NonNull LinearLayout vgChairmanButton,
      @NonNull RelativeLayout vgExtendMeetingDuration, @NonNull LinearLayout vgLockChatAction,
      @NonNull LinearLayout vgLowerHandAll, @NonNull RelativeLayout vgMeetingPolicy,
      @NonNull LinearLayout vgMicrophoneActionAll, @NonNull LinearLayout vgReclaimChairman,
      @NonNull LinearLayout vgRecordSetting, @NonNull LinearLayout vgScreenshareSetting,
      @NonNull LinearLayout vgWaitingMeeting, @NonNull View viewHand) {
    this.rootView = rootView;
    this.constraintRoot = constraintRoot;
    this.btnActionAllCamera = btnActionAllCamera;
    this.btnActionAllMicrophone = btnActionAllMicrophone;
    this.btnInvite = btnInvite;
    this.btnReclaimChairman = btnReclaimChairman;
    this.ivCameraState = ivCameraState;
    this.ivChatState = ivChatState;
    this.ivExtendIcon = ivExtendIcon;
    this.ivHide = ivHide;
    this.ivInfomation = ivInfomation;
    this.ivLockIcon = ivLockIcon;
    this.ivLowerHandAll = ivLowerHandAll;
    this.ivMuteAllMicrophone = ivMuteAllMicrophone;
    this.ivSetting = ivSetting;
    this.ivWaitingRoom = ivWaitingRoom;
    this.pbExtendIcon = pbExtendIcon;
    this.pbLockIcon = pbLockIcon;
    this.recyclerView = recyclerView;
    this.scvMeetingSetting = scvMeetingSetting;
    this.searchBar = searchBar;
    this.title = title;
    this.top = top;
    this.tvCameraDes = tvCameraDes;
    this.tvDesRecord = tvDesRecord;
    this.tvDesScreenshare = tvDesScreenshare;
    this.tvLockChatAction = tvLockChatAction;
    this.tvLowerHandAll = tvLowerHandAll;
    this.tvMeetingPolicyDescription = tvMeetingPolicyDescription;
    this.tvMuteAllMicrophone = tvMuteAllMicrophone;
    this.tvWaitingRoom = tvWaitingRoom;
    this.vgCameraActionAll = vgCameraActionAll;
    this.vgChairmanButton = vgChairmanButton;
    this.vgExtendMeetingDuration = vgExtendMeetingDuration;
    this.vgLockChatAction = vgLockChatAction;
    this.vgLowerHandAll = vgLowerHandAll;
    this.vgMeetingPolicy = vgMeetingPolicy;
    this.vgMicrophoneActionAll = vgMicrophoneActionAll;
    this.vgReclaimChairman = vgReclaimChairman;
    this.vgRecordSetting = vgRecordSetting;
    this.vgScreenshareSetting = vgScreenshareSetting;
    this.vgWaitingMeeting = vgWaitingMeeting;
    this.viewHand = viewHand;
  }

  /**
   * Satisfies ViewBinding with the narrower ConstraintLayout return type, so callers need no cast
   * to use layout-specific methods.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Precondition: rootView is a ConstraintLayout with every required ID somewhere below it. On
   * success, each public field is non-null and points into that same view tree.
   */
  @NonNull
  public static CallTimerView bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it still names the view that was
    // missing and the error message can report it.
    int id;
    // A break leaves this labeled block and falls through to the throw, while reaching its end
    // returns the binding, so there is exactly one failure path.
    missingId: {
      // The cast happens before any lookup, so a root of another class fails with
      // ClassCastException rather than with the missing-view error.
      ConstraintLayout constraintRoot = (ConstraintLayout) rootView;

      // Each lookup searches the views below rootView, not rootView itself. The generic result is
      // cast on assignment, so a view found under this ID but of another class throws
      // ClassCastException instead of breaking out.
      id = R.id.btnActionAllCamera;
      Button btnActionAllCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnActionAllCamera == null) {
        break missingId;
      }

      id = R.id.btnActionAllMicrophone;
      Button btnActionAllMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (btnActionAllMicrophone == null) {
        break missingId;
      }

      id = R.id.btnInvite;
      Button btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnReclaimChairman;
      Button btnReclaimChairman = ViewBindings.findChildViewById(rootView, id);
      if (btnReclaimChairman == null) {
        break missingId;
      }

      id = R.id.ivCameraState;
      ImageView ivCameraState = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraState == null) {
        break missingId;
      }

      id = R.id.ivChatState;
      ImageView ivChatState = ViewBindings.findChildViewById(rootView, id);
      if (ivChatState == null) {
        break missingId;
      }

      id = R.id.ivExtendIcon;
      ImageView ivExtendIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivExtendIcon == null) {
        break missingId;
      }

      id = R.id.ivHide;
      ImageView ivHide = ViewBindings.findChildViewById(rootView, id);
      if (ivHide == null) {
        break missingId;
      }

      id = R.id.ivInfomation;
      ImageView ivInfomation = ViewBindings.findChildViewById(rootView, id);
      if (ivInfomation == null) {
        break missingId;
      }

      id = R.id.ivLockIcon;
      ImageView ivLockIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivLockIcon == null) {
        break missingId;
      }

      id = R.id.ivLowerHandAll;
      ImageView ivLowerHandAll = ViewBindings.findChildViewById(rootView, id);
      if (ivLowerHandAll == null) {
        break missingId;
      }

      // The order of lookups decides which ID is reported when several are absent. For example, if
      // both this view and ivSetting are missing, ivMuteAllMicrophone is the one named and
      // ivSetting is never searched.
      id = R.id.ivMuteAllMicrophone;
      ButtonMicrophone ivMuteAllMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteAllMicrophone == null) {
        break missingId;
      }

      id = R.id.ivSetting;
      ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivSetting == null) {
        break missingId;
      }

      id = R.id.ivWaitingRoom;
      ImageView ivWaitingRoom = ViewBindings.findChildViewById(rootView, id);
      if (ivWaitingRoom == null) {
        break missingId;
      }

      // Progress bars are required like every other view. No lookup in this method is optional:
      // each one either succeeds or ends bind with the exception.
      id = R.id.pbExtendIcon;
      ProgressBar pbExtendIcon = ViewBindings.findChildViewById(rootView, id);
      if (pbExtendIcon == null) {
        break missingId;
      }

      id = R.id.pbLockIcon;
      ProgressBar pbLockIcon = ViewBindings.findChildViewById(rootView, id);
      if (pbLockIcon == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.scvMeetingSetting;
      NestedScrollView scvMeetingSetting = ViewBindings.findChildViewById(rootView, id);
      if (scvMeetingSetting == null) {
        break missingId;
      }

      // These three IDs are written fully qualified, but they resolve to the same R class as the
      // short R imported above.
      id = com.pelnerio.facepro.R.id.search_bar;
      EditText searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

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

      id = R.id.tvCameraDes;
      TextView tvCameraDes = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraDes == null) {
        break missingId;
      }

      id = R.id.tvDesRecord;
      TextView tvDesRecord = ViewBindings.findChildViewById(rootView, id);
      if (tvDesRecord == null) {
        break missingId;
      }

      id = R.id.tvDesScreenshare;
      TextView tvDesScreenshare = ViewBindings.findChildViewById(rootView, id);
      if (tvDesScreenshare == null) {
        break missingId;
      }

      id = R.id.tvLockChatAction;
      TextView tvLockChatAction = ViewBindings.findChildViewById(rootView, id);
      if (tvLockChatAction == null) {
        break missingId;
      }

      id = R.id.tvLowerHandAll;
      TextView tvLowerHandAll = ViewBindings.findChildViewById(rootView, id);
      if (tvLowerHandAll == null) {
        break missingId;
      }

      id = R.id.tvMeetingPolicyDescription;
      TextView tvMeetingPolicyDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvMeetingPolicyDescription == null) {
        break missingId;
      }

      id = R.id.tvMuteAllMicrophone;
      TextView tvMuteAllMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (tvMuteAllMicrophone == null) {
        break missingId;
      }

      id = R.id.tvWaitingRoom;
      TextView tvWaitingRoom = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitingRoom == null) {
        break missingId;
      }

      // Container groups are checked like any other view, so a missing container also fails bind,
      // whatever happened to the lookups before it.
      id = R.id.vgCameraActionAll;
      LinearLayout vgCameraActionAll = ViewBindings.findChildViewById(rootView, id);
      if (vgCameraActionAll == null) {
        break missingId;
      }

      id = R.id.vgChairmanButton;
      LinearLayout vgChairmanButton = ViewBindings.findChildViewById(rootView, id);
      if (vgChairmanButton == null) {
        break missingId;
      }

      id = R.id.vgExtendMeetingDuration;
      RelativeLayout vgExtendMeetingDuration = ViewBindings.findChildViewById(rootView, id);
      if (vgExtendMeetingDuration == null) {
        break missingId;
      }

      id = R.id.vgLockChatAction;
      LinearLayout vgLockChatAction = ViewBindings.findChildViewById(rootView, id);
      if (vgLockChatAction == null) {
        break missingId;
      }

      id = R.id.vgLowerHandAll;
      LinearLayout vgLowerHandAll = ViewBindings.findChildViewById(rootView, id);
      if (vgLowerHandAll == null) {
        break missingId;
      }

      id = R.id.vgMeetingPolicy;
      RelativeLayout vgMeetingPolicy = ViewBindings.findChildViewById(rootView, id);
      if (vgMeetingPolicy == null) {
        break missingId;
      }

      id = R.id.vgMicrophoneActionAll;
      LinearLayout vgMicrophoneActionAll = ViewBindings.findChildViewById(rootView, id);
      if (vgMicrophoneActionAll == null) {
        break missingId;
      }

      id = R.id.vgReclaimChairman;
      LinearLayout vgReclaimChairman = ViewBindings.findChildViewById(rootView, id);
      if (vgReclaimChairman == null) {
        break missingId;
      }

      id = R.id.vgRecordSetting;
      LinearLayout vgRecordSetting = ViewBindings.findChildViewById(rootView, id);
      if (vgRecordSetting == null) {
        break missingId;
      }

      id = R.id.vgScreenshareSetting;
      LinearLayout vgScreenshareSetting = ViewBindings.findChildViewById(rootView, id);
      if (vgScreenshareSetting == null) {
        break missingId;
      }

      id = R.id.vgWaitingMeeting;
      LinearLayout vgWaitingMeeting = ViewBindings.findChildViewById(rootView, id);
      if (vgWaitingMeeting == null) {
        break missingId;
      }

      // Last lookup; getting past it means every required view was found.
      id = R.id.viewHand;
      View viewHand = ViewBindings.findChildViewById(rootView, id);
      if (viewHand == null) {
        break missingId;
      }

      // Casts rootView again for the root slot. This is the same object already cast into
      // constraintRoot, so both parameters receive one instance.
      return new CallTimerView((ConstraintLayout) rootView, constraintRoot, btnActionAllCamera,
          btnActionAllMicrophone, btnInvite, btnReclaimChairman, ivCameraState, ivChatState,
          ivExtendIcon, ivHide, ivInfomation, ivLockIcon, ivLowerHandAll, ivMuteAllMicrophone,
          ivSetting, ivWaitingRoom, pbExtendIcon, pbLockIcon, recyclerView, scvMeetingSetting,
          searchBar, title, top, tvCameraDes, tvDesRecord, tvDesScreenshare, tvLockChatAction,
          tvLowerHandAll, tvMeetingPolicyDescription, tvMuteAllMicrophone, tvWaitingRoom,
          vgCameraActionAll, vgChairmanButton, vgExtendMeetingDuration, vgLockChatAction,
          vgLowerHandAll, vgMeetingPolicy, vgMicrophoneActionAll, vgReclaimChairman,
          vgRecordSetting, vgScreenshareSetting, vgWaitingMeeting, viewHand);
    }
    // Only reached through a break. getResourceName turns the saved numeric ID into its full
    // resource name (package, type and entry) for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers get either a complete binding or an exception,
    // never a partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
