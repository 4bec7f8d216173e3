package app.binding;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.ar.sceneform.ArSceneView;
import com.selvovel.glxss.common.ui.CameraTextureView;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;

/**
 * The base InCallBinding2 extends: the call_video_remote_guidance binding under the name the call
 * screen keeps its AR binding by.
 */
public abstract class InCallBaseBinding extends CallVideoRemoteGuidanceBinding {
  protected InCallBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout connectingCall, ImageView deleteLocalRenderer,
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
    super(_bindingComponent, _root, _localFieldCount, connectingCall, deleteLocalRenderer,
        externalCameraView, incallDuration, incallExternalCamera, incallMore, personalControl,
        incallStopControlling, incallTvUnseenMessage, incallVideoControl, mainControl,
        incallVideoControlMore, ivArCore, llCameraView, lnMainControl, localRenderer,
        videoContainer, moreContent, ptzMenuLocal, remoteGuidanceMenu, remoteRenderer,
        screenShareView, sheetSpeakerSetting, showLocalPreview, startChat, arSceneView,
        tvConnectState, controlsLayout);
  }
}
