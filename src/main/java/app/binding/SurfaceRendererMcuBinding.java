/*
 * Binds a video tile laid out in a ConstraintLayout: a WebRTC SurfaceViewRenderer, camera-off and
 * fill images, a microphone button, a loading bar, focus containers and several text labels.
 * inflate creates the tile from view_surface_renderer_mcu, optionally adds it to the parent and
 * passes it to bind. bind looks up sixteen children in order and throws on the first one missing.
 * Field names do not always match their ids: the constructor maps parameters named after ids onto
 * other field names, for example ivMicroState onto microphoneButton and rlAvatar onto
 * avatarLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.ui.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.RoundedImageView;

import org.webrtc.SurfaceViewRenderer;

public final class SurfaceRendererMcuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, because bind casts the root once as clVideoContainer and
   * passes that result again as rootView.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView fillImage;

  @NonNull
  public final FrameLayout focusMarkerContainer;

  @NonNull
  public final ImageView icPinVideo;

  @NonNull
  public final RoundedImageView cameraOffImage;

  @NonNull
  public final ButtonMicrophone microphoneButton;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final FrameLayout parentFocus;

  @NonNull
  public final RelativeLayout avatarLayout;

  @NonNull
  public final TextView arStateText;

  /**
   * Typed only as View, so callers must cast it themselves before using any text-specific method.
   */
  @NonNull
  public final View avatarName;

  @NonNull
  public final TextView noticeCameraOff;

  @NonNull
  public final TextView videoZoomText;

  @NonNull
  public final TextView userDisplayName;

  @NonNull
  public final RelativeLayout vgInfo;

  /**
   * The renderer comes from the org.webrtc library; this binding only stores it and does no
   * initialisation of its own.
   */
  @NonNull
  public final SurfaceViewRenderer videoRenderer;

  @NonNull
  public final TextView videoResolution;

  private SurfaceRendererMcuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clVideoContainer, @NonNull ImageView fill,
      @NonNull FrameLayout focusMarkerContainer, @NonNull ImageView icPinVideo,
      @NonNull RoundedImageView ivCameraOff, @NonNull ButtonMicrophone ivMicroState,
      @NonNull ProgressBar loading, @NonNull FrameLayout parentFocus,
      @NonNull RelativeLayout rlAvatar, @NonNull TextView tvARState, @NonNull View tvAvatarName,
      @NonNull TextView tvNoticeCameraOff, @NonNull TextView tvVideoZoom,
      @NonNull TextView userDisplayname, @NonNull RelativeLayout vgInfo,
      @NonNull SurfaceViewRenderer videoRenderer, @NonNull TextView videoResolution) {
    this.rootView = rootView;
    this.container = clVideoContainer;
    this.fillImage = fill;
    this.focusMarkerContainer = focusMarkerContainer;
    this.icPinVideo = icPinVideo;
    this.cameraOffImage = ivCameraOff;
    this.microphoneButton = ivMicroState;
    this.loadingBar = loading;
    this.parentFocus = parentFocus;
    this.avatarLayout = rlAvatar;
    this.arStateText = tvARState;
    this.avatarName = tvAvatarName;
    this.noticeCameraOff = tvNoticeCameraOff;
    this.videoZoomText = tvVideoZoom;
    this.userDisplayName = userDisplayname;
    this.vgInfo = vgInfo;
    this.videoRenderer = videoRenderer;
    this.videoResolution = videoResolution;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SurfaceRendererMcuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout name is fully qualified because the R imported in this class is a different
    // class, and a plain R.layout would resolve against that import.
    View root = inflater.inflate(com.pelnerio.facepro.R.layout.view_surface_renderer_mcu,
        parent, false);
    // Callers passing attachToParent true must supply a non-null parent, because it is
    // dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SurfaceRendererMcuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException and never reaches the missing-id message.
      ConstraintLayout clVideoContainer = (ConstraintLayout) rootView;

      // This id is resolved through the imported R, not com.pelnerio.facepro.R like the lookups
      // that follow.
      id = R.id.fill;
      ImageView fill = ViewBindings.findChildViewById(rootView, id);
      if (fill == null) {
        break missingId;
      }

      // From here on, ids are named through com.pelnerio.facepro.R. That class and the imported
      // R are separate classes that both define ids.
      id = com.pelnerio.facepro.R.id.focusMarkerContainer;
      FrameLayout focusMarkerContainer = ViewBindings.findChildViewById(rootView, id);
      if (focusMarkerContainer == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.ic_pin_video;
      ImageView icPinVideo = ViewBindings.findChildViewById(rootView, id);
      if (icPinVideo == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.ivCameraOff;
      RoundedImageView ivCameraOff = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraOff == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.iv_micro_state;
      ButtonMicrophone ivMicroState = ViewBindings.findChildViewById(rootView, id);
      if (ivMicroState == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.parentFocus;
      FrameLayout parentFocus = ViewBindings.findChildViewById(rootView, id);
      if (parentFocus == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.rlAvatar;
      RelativeLayout rlAvatar = ViewBindings.findChildViewById(rootView, id);
      if (rlAvatar == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.tvARState;
      TextView tvARState = ViewBindings.findChildViewById(rootView, id);
      if (tvARState == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.tvAvatarName;
      // Looked up as a plain View to match the avatarName field, so a view of any type under this
      // id passes.
      View tvAvatarName = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarName == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.tvNoticeCameraOff;
      TextView tvNoticeCameraOff = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeCameraOff == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.tvVideoZoom;
      TextView tvVideoZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoZoom == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.user_displayname;
      TextView userDisplayname = ViewBindings.findChildViewById(rootView, id);
      if (userDisplayname == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.vgInfo;
      RelativeLayout vgInfo = ViewBindings.findChildViewById(rootView, id);
      if (vgInfo == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.video_renderer;
      // The result of findChildViewById is cast to the local type on assignment, so a view under
      // this id that is not a SurfaceViewRenderer throws ClassCastException instead of breaking
      // out.
      SurfaceViewRenderer videoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (videoRenderer == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.video_resolution;
      TextView videoResolution = ViewBindings.findChildViewById(rootView, id);
      if (videoResolution == null) {
        break missingId;
      }

      // Arguments follow the lookup order, which matches the constructor's parameter order;
      // reordering either side could silently swap views of the same type, such as the TextViews
      // tvARState and tvNoticeCameraOff, and still compile.
      return new SurfaceRendererMcuBinding((ConstraintLayout) rootView, clVideoContainer, fill,
          focusMarkerContainer, icPinVideo, ivCameraOff, ivMicroState, loading, parentFocus,
          rlAvatar, tvARState, tvAvatarName, tvNoticeCameraOff, tvVideoZoom, userDisplayname,
          vgInfo, videoRenderer, videoResolution);
    }
    // id holds whichever constant was assigned last; e.g. if loading is absent, the lookups from
    // fill through iv_micro_state have already passed and the message names the loading id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
