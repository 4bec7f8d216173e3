package app.binding;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import com.google.ar.sceneform.ArSceneView;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.selvovel.glxss.common.ui.CameraTextureView;
import com.serenegiant.usb.widget.UVCCameraTextureView;

/**
 * Data binding base for call_video_remote_guidance, the video call and remote-guidance screen. The bound values
 * are the theme ("ski", "tile" or "simple"), the user id shown on the watermark labels, their rotation, and the ski flag.
 */
public abstract class CallVideoRemoteGuidanceBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout connectingCall;

  @NonNull
  public final ImageView deleteLocalRenderer;

  @NonNull
  public final UVCCameraTextureView externalCameraView;

  @NonNull
  public final TextView incallDuration;

  @NonNull
  public final ImageView incallExternalCamera;

  @NonNull
  public final ImageView incallMore;

  @NonNull
  public final LinearLayout personalControl;

  @NonNull
  public final ImageView incallStopControlling;

  @NonNull
  public final TextView incallTvUnseenMessage;

  @NonNull
  public final RelativeLayout incallVideoControl;

  @NonNull
  public final LinearLayout mainControl;

  @NonNull
  public final ConstraintLayout incallVideoControlMore;

  @NonNull
  public final ImageView ivArCore;

  @NonNull
  public final CameraTextureView llCameraView;

  @NonNull
  public final PhotoEditorMainMenu lnMainControl;

  @NonNull
  public final VideoViewRenderer localRenderer;

  @NonNull
  public final RelativeLayout videoContainer;

  @NonNull
  public final LinearLayout moreContent;

  @NonNull
  public final PTZMenu ptzMenuLocal;

  @NonNull
  public final RemoteGuidanceMenu remoteGuidanceMenu;

  @NonNull
  public final VideoViewRenderer remoteRenderer;

  @NonNull
  public final TextureView screenShareView;

  @NonNull
  public final AudioRouteBinding sheetSpeakerSetting;

  @NonNull
  public final ImageView showLocalPreview;

  @NonNull
  public final ImageView startChat;

  @NonNull
  public final ArSceneView arSceneView;

  @NonNull
  public final TextView tvConnectState;

  @NonNull
  public final LinearLayout controlsLayout;

  protected CallVideoRemoteGuidanceBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout connectingCall, ImageView deleteLocalRenderer,
      UVCCameraTextureView externalCameraView, TextView incallDuration,
      ImageView incallExternalCamera, ImageView incallMore, LinearLayout personalControl,
      ImageView incallStopControlling, TextView incallTvUnseenMessage,
      RelativeLayout incallVideoControl, LinearLayout mainControl,
      ConstraintLayout incallVideoControlMore, ImageView ivArCore, CameraTextureView llCameraView,
      PhotoEditorMainMenu lnMainControl, VideoViewRenderer localRenderer,
      RelativeLayout videoContainer, LinearLayout moreContent, PTZMenu ptzMenuLocal,
      RemoteGuidanceMenu remoteGuidanceMenu, VideoViewRenderer remoteRenderer,
      TextureView screenShareView, AudioRouteBinding sheetSpeakerSetting,
      ImageView showLocalPreview, ImageView startChat, ArSceneView arSceneView,
      TextView tvConnectState, LinearLayout controlsLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.connectingCall = connectingCall;
    this.deleteLocalRenderer = deleteLocalRenderer;
    this.externalCameraView = externalCameraView;
    this.incallDuration = incallDuration;
    this.incallExternalCamera = incallExternalCamera;
    this.incallMore = incallMore;
    this.personalControl = personalControl;
    this.incallStopControlling = incallStopControlling;
    this.incallTvUnseenMessage = incallTvUnseenMessage;
    this.incallVideoControl = incallVideoControl;
    this.mainControl = mainControl;
    this.incallVideoControlMore = incallVideoControlMore;
    this.ivArCore = ivArCore;
    this.llCameraView = llCameraView;
    this.lnMainControl = lnMainControl;
    this.localRenderer = localRenderer;
    this.videoContainer = videoContainer;
    this.moreContent = moreContent;
    this.ptzMenuLocal = ptzMenuLocal;
    this.remoteGuidanceMenu = remoteGuidanceMenu;
    this.remoteRenderer = remoteRenderer;
    this.screenShareView = screenShareView;
    this.sheetSpeakerSetting = sheetSpeakerSetting;
    this.showLocalPreview = showLocalPreview;
    this.startChat = startChat;
    this.arSceneView = arSceneView;
    this.tvConnectState = tvConnectState;
    this.controlsLayout = controlsLayout;
    this.sceneView = arSceneView;
    this.textureView = arSceneView;
    this.bottomSheetLayout = BottomSheetMenuBinding.bind(_root.findViewById(R.id.bottomSheetLayout));
  }

  /** The AR view under the other names the call screen reads it by. */
  @NonNull
  public final ArSceneView sceneView;

  @NonNull
  public final ArSceneView textureView;

  /** The bottom sheet, which the layout includes as bottomSheetLayout. */
  @NonNull
  public final BottomSheetMenuBinding bottomSheetLayout;

  @Nullable
  protected String mode;

  @Nullable
  protected String title;

  @Nullable
  protected Integer rotationDegrees;

  @Nullable
  protected Boolean enabledFlag;

  public abstract void setMode(@Nullable String mode);

  public abstract void setTitle(@Nullable String title);

  public abstract void setRotationDegrees(@Nullable Integer rotationDegrees);

  public abstract void setEnabledFlag(@Nullable Boolean enabledFlag);

  public void setTheme(@Nullable String theme) {
    setMode(theme);
  }

  public void setUserId(@Nullable String userId) {
    setTitle(userId);
  }

  public void setBottomOffset(@Nullable Integer bottomOffset) {
    setRotationDegrees(bottomOffset);
  }

  public void setSkiMode(@Nullable Boolean skiMode) {
    setEnabledFlag(skiMode);
  }
}
