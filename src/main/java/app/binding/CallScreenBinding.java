/*
 * An abstract ViewDataBinding for the call screen that keeps a final reference to each view and
 * nested binding the constructor receives, plus four nullable values meant for the abstract
 * setters. The protected constructor forwards the binding component, root and local field count to
 * ViewDataBinding, then copies every remaining argument into the field of the same name. Nothing
 * in this class reads the views or the four values; any behaviour beyond holding them comes from a
 * concrete subclass.
 */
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
import com.selvovel.glxss.common.ui.CameraTextureView;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.RoundedImageView;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;

public abstract class CallScreenBinding extends ViewDataBinding {
  protected String mTextValue;

  protected String mSecondaryTextValue;

  /**
   * Boxed Boolean and Integer, unlike primitives, can hold the null that setBooleanValue and
   * setIntegerValue accept.
   */
  protected Boolean mBooleanValue;

  protected Integer mIntegerValue;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final RoundedImageView photoView;

  @NonNull
  public final TextView bareMessageTextView;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final ImageView backButton;

  /**
   * Three surface types sit side by side: a UVCCameraTextureView here, a CameraTextureView for
   * videoSurface and a plain TextureView for remoteVideoSurface. Code that touches one of them
   * must use that class's own API.
   */
  @NonNull
  public final UVCCameraTextureView rotateViewLocal;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final ImageView flashButton;

  @NonNull
  public final RelativeLayout bottomWrapPanel;

  @NonNull
  public final ImageView focusButton;

  /**
   * microphoneButton is a ButtonMicrophone, not an ImageView like most neighbouring controls, so
   * code that treats the control buttons alike must allow for its type.
   */
  @NonNull
  public final ButtonMicrophone microphoneButton;

  @NonNull
  public final ImageView hangupButton;

  @NonNull
  public final ImageView lockedControl;

  @NonNull
  public final ImageView muteSpeakerButton;

  @NonNull
  public final ImageView recordButton;

  @NonNull
  public final ImageView screenshotButton;

  @NonNull
  public final LinearLayout incallToWatermark;

  @NonNull
  public final ImageView settingsButton;

  @NonNull
  public final TextView bottomStatusTextView;

  @NonNull
  public final RelativeLayout callMssContainer;

  @NonNull
  public final LinearLayout infoPanel;

  /**
   * contentLayout is the only ConstraintLayout field and bottomBar the only FrameLayout.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final RelativeLayout controlLayout;

  @NonNull
  public final ImageView startChat;

  @NonNull
  public final ImageView switchCamera;

  @NonNull
  public final ImageView switchToMore;

  @NonNull
  public final ImageView zoomInButton;

  @NonNull
  public final CameraTextureView videoSurface;

  /**
   * photoEditor, ptzMenu and remoteGuidanceMenu are custom view classes from the app's own
   * packages; this class only holds their references.
   */
  @NonNull
  public final PhotoEditorMainMenu photoEditor;

  @NonNull
  public final LinearLayout messageInCallTextView;

  @NonNull
  public final LinearLayout participantsBar;

  @NonNull
  public final RelativeLayout layoutActionTop;

  @NonNull
  public final RelativeLayout localVideoContainer;

  @NonNull
  public final RelativeLayout primaryMssWrapContainer;

  @NonNull
  public final PTZMenu ptzMenu;

  @NonNull
  public final RemoteGuidanceMenu remoteGuidanceMenu;

  @NonNull
  public final LinearLayout toolsRow;

  @NonNull
  public final TextureView remoteVideoSurface;

  /**
   * bottomBinding and five other Binding-typed fields (contactInfoPanel, btnSetting, meetingInfo,
   * controlBar, reminderBinding) hold nested binding objects, not views. Their children are
   * reached through those objects.
   */
  @NonNull
  public final TableDualBinding bottomBinding;

  @NonNull
  public final MeetingInfoPanelBinding contactInfoPanel;

  @NonNull
  public final AudioRouteBinding btnSetting;

  @NonNull
  public final ImageView zoomOutButton;

  @NonNull
  public final ArSceneView arSceneView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout progressBarWrapContainer;

  @NonNull
  public final TextView contactNameTextView;

  @NonNull
  public final TextView primaryMssTextView;

  /**
   * timer is a TextView, and nothing in this class updates it.
   */
  @NonNull
  public final TextView timer;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final FrameLayout bottomBar;

  @NonNull
  public final RelativeLayout remoteVideoContainer;

  @NonNull
  public final MeetingInfoBinding meetingInfo;

  @NonNull
  public final ControlBarBinding controlBar;

  /**
   * Through this AttendeeReminderBinding the two reminder buttons and tvNumAttendee are reached,
   * and its getRoot gives their ConstraintLayout.
   */
  @NonNull
  public final AttendeeReminderBinding reminderBinding;

  @NonNull
  public final LinearLayout zoomControls;

  /**
   * With this many positional parameters, many of them ImageView, LinearLayout or RelativeLayout,
   * swapping two of the same type still compiles but stores each view in the wrong field. A caller
   * must follow this exact order.
   */
  protected CallScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout actionBar, RoundedImageView photoView, TextView bareMessageTextView,
      LinearLayout bottomRow, ImageView backButton, UVCCameraTextureView rotateViewLocal,
      HorizontalScrollView horizontalScrollView, ImageView flashButton,
      RelativeLayout bottomWrapPanel, ImageView focusButton, ButtonMicrophone microphoneButton,
      ImageView hangupButton, ImageView lockedControl, ImageView muteSpeakerButton,
      ImageView recordButton, ImageView screenshotButton, LinearLayout incallToWatermark,
      ImageView settingsButton, TextView bottomStatusTextView, RelativeLayout callMssContainer,
      LinearLayout infoPanel, ConstraintLayout contentLayout, RelativeLayout controlLayout,
      ImageView startChat, ImageView switchCamera, ImageView switchToMore,
      ImageView zoomInButton, CameraTextureView videoSurface, PhotoEditorMainMenu photoEditor,
      LinearLayout messageInCallTextView, LinearLayout participantsBar,
      RelativeLayout layoutActionTop, RelativeLayout localVideoContainer,
      RelativeLayout primaryMssWrapContainer, PTZMenu ptzMenu,
      RemoteGuidanceMenu remoteGuidanceMenu, LinearLayout toolsRow,
      TextureView remoteVideoSurface, TableDualBinding bottomBinding,
      MeetingInfoPanelBinding contactInfoPanel, AudioRouteBinding btnSetting,
      ImageView zoomOutButton, ArSceneView arSceneView, ProgressBar progressBar,
      RelativeLayout progressBarWrapContainer, TextView contactNameTextView,
      TextView primaryMssTextView, TextView timer, LinearLayout topBar, FrameLayout bottomBar,
      RelativeLayout remoteVideoContainer, MeetingInfoBinding meetingInfo,
      ControlBarBinding controlBar, AttendeeReminderBinding reminderBinding,
      LinearLayout zoomControls) {
    // Must come first, as Java requires. ViewDataBinding receives the binding component, the root
    // view and the count of observed local fields; this class keeps none of them itself.
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBar = actionBar;
    this.photoView = photoView;
    this.bareMessageTextView = bareMessageTextView;
    this.bottomRow = bottomRow;
    this.backButton = backButton;
    this.rotateViewLocal = rotateViewLocal;
    this.horizontalScrollView = horizontalScrollView;
    this.flashButton = flashButton;
    this.bottomWrapPanel = bottomWrapPanel;
    this.focusButton = focusButton;
    this.microphoneButton = microphoneButton;
    this.hangupButton = hangupButton;
    this.lockedControl = lockedControl;
    this.muteSpeakerButton = muteSpeakerButton;
    this.recordButton = recordButton;
    this.screenshotButton = screenshotButton;
    this.incallToWatermark = incallToWatermark;
    this.settingsButton = settingsButton;
    this.bottomStatusTextView = bottomStatusTextView;
    this.callMssContainer = callMssContainer;
    this.infoPanel = infoPanel;
    this.contentLayout = contentLayout;
    this.controlLayout = controlLayout;
    this.startChat = startChat;
    this.switchCamera = switchCamera;
    this.switchToMore = switchToMore;
    this.zoomInButton = zoomInButton;
    this.videoSurface = videoSurface;
    this.photoEditor = photoEditor;
    this.messageInCallTextView = messageInCallTextView;
    this.participantsBar = participantsBar;
    this.layoutActionTop = layoutActionTop;
    this.localVideoContainer = localVideoContainer;
    this.primaryMssWrapContainer = primaryMssWrapContainer;
    this.ptzMenu = ptzMenu;
    this.remoteGuidanceMenu = remoteGuidanceMenu;
    this.toolsRow = toolsRow;
    this.remoteVideoSurface = remoteVideoSurface;
    this.bottomBinding = bottomBinding;
    this.contactInfoPanel = contactInfoPanel;
    this.btnSetting = btnSetting;
    this.zoomOutButton = zoomOutButton;
    this.arSceneView = arSceneView;
    this.progressBar = progressBar;
    this.progressBarWrapContainer = progressBarWrapContainer;
    this.contactNameTextView = contactNameTextView;
    this.primaryMssTextView = primaryMssTextView;
    this.timer = timer;
    this.topBar = topBar;
    this.bottomBar = bottomBar;
    this.remoteVideoContainer = remoteVideoContainer;
    this.meetingInfo = meetingInfo;
    this.controlBar = controlBar;
    this.reminderBinding = reminderBinding;
    this.zoomControls = zoomControls;
  }

  /**
   * The four setters are left to a concrete subclass, which decides whether the values land in
   * mIntegerValue, mBooleanValue, mTextValue and mSecondaryTextValue; this class never writes
   * those fields.
   */
  public abstract void setIntegerValue(@Nullable Integer integerValue);

  public abstract void setBooleanValue(@Nullable Boolean booleanValue);

  public abstract void setTextValue(@Nullable String textValue);

  public abstract void setSecondaryTextValue(@Nullable String secondaryTextValue);
}
