package app.binding;

import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import com.google.ar.sceneform.ArSceneView;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.RoundedImageView;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.selvovel.glxss.common.ui.CameraTextureView;
import com.serenegiant.usb.widget.UVCCameraTextureView;

/**
 * Data binding base for call_meeting_video, the meeting screen: its views with ids, the sheets it includes and
 * the four values the layout binds (a text and a secondary text shown on the labels, their rotation, and a flag).
 */
public abstract class InCallBindingBase extends ViewDataBinding {
  @NonNull
  public final LinearLayout bgIncallControlMicrophone;

  @NonNull
  public final RoundedImageView contactItemAvatar;

  @NonNull
  public final TextView contactItemName;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView deleteLocalRenderer;

  @NonNull
  public final UVCCameraTextureView externalCameraView;

  @NonNull
  public final HorizontalScrollView hsv;

  @NonNull
  public final ImageView incallControlChat;

  @NonNull
  public final RelativeLayout incallControlChatView;

  @NonNull
  public final ImageView incallControlInvite;

  @NonNull
  public final ButtonMicrophone incallControlMicrophone;

  @NonNull
  public final ImageView incallControlMicrophoneLock;

  @NonNull
  public final ImageView incallControlVideo;

  @NonNull
  public final ImageView incallControlVideoLock;

  @NonNull
  public final ImageView incallExternalCamera;

  @NonNull
  public final ImageView incallExternalCameraLock;

  @NonNull
  public final LinearLayout recordParent;

  @NonNull
  public final ImageView incallStopControlling;

  @NonNull
  public final TextView incallTvUnseenMessage;

  @NonNull
  public final RelativeLayout incallVideoControl;

  @NonNull
  public final LinearLayout moreParent;

  @NonNull
  public final ConstraintLayout incallVideoControlMore;

  @NonNull
  public final RelativeLayout incallVideoRemote;

  @NonNull
  public final ImageView ivNavigationLeft;

  @NonNull
  public final ImageView ivNavigationLeftLandScape;

  @NonNull
  public final ImageView ivNavigationRight;

  @NonNull
  public final ImageView ivNavigationRightLandScape;

  @NonNull
  public final CameraTextureView llCameraView;

  @NonNull
  public final PhotoEditorMainMenu lnMainControl;

  @NonNull
  public final LinearLayout lvPaging;

  @NonNull
  public final LinearLayout moreContent;

  @NonNull
  public final RelativeLayout panelNavigation;

  @NonNull
  public final RelativeLayout parentIncallControlMicrophone;

  @NonNull
  public final RelativeLayout parentIncallControlVideo;

  @NonNull
  public final PTZMenu ptzMenuLocal;

  @NonNull
  public final RemoteGuidanceMenu remoteGuidanceMenu;

  @NonNull
  public final LinearLayout requestingPollVideo;

  @NonNull
  public final TextureView screenshareTextureView;

  @NonNull
  public final MeetingInfoPanelBinding sheetIncludeMeetingInfo;

  @NonNull
  public final CallTimerView sheetIncludeParticipant;

  @NonNull
  public final AudioRouteBinding sheetSpeakerSetting;

  @NonNull
  public final ImageView showLocalPreview;

  @NonNull
  public final ArSceneView textureview;

  @NonNull
  public final ProgressBar timerProgressBar;

  @NonNull
  public final RelativeLayout topControl;

  @NonNull
  public final TextView tvConnectState;

  @NonNull
  public final TextView tvCountDownTimer;

  @NonNull
  public final TextView tvXSpeaking;

  @NonNull
  public final LinearLayout verticalContainer;

  @NonNull
  public final FrameLayout vgCountdownTimer;

  @NonNull
  public final RelativeLayout fullscreenParent;

  @NonNull
  public final MeetingInfoBinding viewBgAudioMeeting;

  @NonNull
  public final DualVideoBinding viewEducation;

  @NonNull
  public final AttendeeReminderBinding viewWaitingRoomAlert;

  @NonNull
  public final LinearLayout rootControls;

  protected InCallBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout bgIncallControlMicrophone, RoundedImageView contactItemAvatar,
      TextView contactItemName, LinearLayout container, ImageView deleteLocalRenderer,
      UVCCameraTextureView externalCameraView, HorizontalScrollView hsv,
      ImageView incallControlChat, RelativeLayout incallControlChatView,
      ImageView incallControlInvite, ButtonMicrophone incallControlMicrophone,
      ImageView incallControlMicrophoneLock, ImageView incallControlVideo,
      ImageView incallControlVideoLock, ImageView incallExternalCamera,
      ImageView incallExternalCameraLock, LinearLayout recordParent,
      ImageView incallStopControlling, TextView incallTvUnseenMessage,
      RelativeLayout incallVideoControl, LinearLayout moreParent,
      ConstraintLayout incallVideoControlMore, RelativeLayout incallVideoRemote,
      ImageView ivNavigationLeft, ImageView ivNavigationLeftLandScape, ImageView ivNavigationRight,
      ImageView ivNavigationRightLandScape, CameraTextureView llCameraView,
      PhotoEditorMainMenu lnMainControl, LinearLayout lvPaging, LinearLayout moreContent,
      RelativeLayout panelNavigation, RelativeLayout parentIncallControlMicrophone,
      RelativeLayout parentIncallControlVideo, PTZMenu ptzMenuLocal,
      RemoteGuidanceMenu remoteGuidanceMenu, LinearLayout requestingPollVideo,
      TextureView screenshareTextureView, MeetingInfoPanelBinding sheetIncludeMeetingInfo,
      CallTimerView sheetIncludeParticipant, AudioRouteBinding sheetSpeakerSetting,
      ImageView showLocalPreview, ArSceneView textureview, ProgressBar timerProgressBar,
      RelativeLayout topControl, TextView tvConnectState, TextView tvCountDownTimer,
      TextView tvXSpeaking, LinearLayout verticalContainer, FrameLayout vgCountdownTimer,
      RelativeLayout fullscreenParent, MeetingInfoBinding viewBgAudioMeeting,
      DualVideoBinding viewEducation, AttendeeReminderBinding viewWaitingRoomAlert,
      LinearLayout rootControls) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bgIncallControlMicrophone = bgIncallControlMicrophone;
    this.contactItemAvatar = contactItemAvatar;
    this.contactItemName = contactItemName;
    this.container = container;
    this.deleteLocalRenderer = deleteLocalRenderer;
    this.externalCameraView = externalCameraView;
    this.hsv = hsv;
    this.incallControlChat = incallControlChat;
    this.incallControlChatView = incallControlChatView;
    this.incallControlInvite = incallControlInvite;
    this.incallControlMicrophone = incallControlMicrophone;
    this.incallControlMicrophoneLock = incallControlMicrophoneLock;
    this.incallControlVideo = incallControlVideo;
    this.incallControlVideoLock = incallControlVideoLock;
    this.incallExternalCamera = incallExternalCamera;
    this.incallExternalCameraLock = incallExternalCameraLock;
    this.recordParent = recordParent;
    this.incallStopControlling = incallStopControlling;
    this.incallTvUnseenMessage = incallTvUnseenMessage;
    this.incallVideoControl = incallVideoControl;
    this.moreParent = moreParent;
    this.incallVideoControlMore = incallVideoControlMore;
    this.incallVideoRemote = incallVideoRemote;
    this.ivNavigationLeft = ivNavigationLeft;
    this.ivNavigationLeftLandScape = ivNavigationLeftLandScape;
    this.ivNavigationRight = ivNavigationRight;
    this.ivNavigationRightLandScape = ivNavigationRightLandScape;
    this.llCameraView = llCameraView;
    this.lnMainControl = lnMainControl;
    this.lvPaging = lvPaging;
    this.moreContent = moreContent;
    this.panelNavigation = panelNavigation;
    this.parentIncallControlMicrophone = parentIncallControlMicrophone;
    this.parentIncallControlVideo = parentIncallControlVideo;
    this.ptzMenuLocal = ptzMenuLocal;
    this.remoteGuidanceMenu = remoteGuidanceMenu;
    this.requestingPollVideo = requestingPollVideo;
    this.screenshareTextureView = screenshareTextureView;
    this.sheetIncludeMeetingInfo = sheetIncludeMeetingInfo;
    this.sheetIncludeParticipant = sheetIncludeParticipant;
    this.sheetSpeakerSetting = sheetSpeakerSetting;
    this.showLocalPreview = showLocalPreview;
    this.textureview = textureview;
    this.timerProgressBar = timerProgressBar;
    this.topControl = topControl;
    this.tvConnectState = tvConnectState;
    this.tvCountDownTimer = tvCountDownTimer;
    this.tvXSpeaking = tvXSpeaking;
    this.verticalContainer = verticalContainer;
    this.vgCountdownTimer = vgCountdownTimer;
    this.fullscreenParent = fullscreenParent;
    this.viewBgAudioMeeting = viewBgAudioMeeting;
    this.viewEducation = viewEducation;
    this.viewWaitingRoomAlert = viewWaitingRoomAlert;
    this.rootControls = rootControls;
  }

  @Nullable
  protected Integer mIntegerValue;

  @Nullable
  protected Boolean mBooleanValue;

  @Nullable
  protected String mTextValue;

  @Nullable
  protected String mSecondaryTextValue;

  public abstract void setIntegerValue(@Nullable Integer integerValue);

  public abstract void setBooleanValue(@Nullable Boolean booleanValue);

  public abstract void setTextValue(@Nullable String textValue);

  public abstract void setSecondaryTextValue(@Nullable String secondaryTextValue);
}
