/*
 * Gives typed access to the preview fragment layout: accept and retake buttons, an image view, a
 * photo pager and a video area with its video view, under a ConstraintLayout root. inflate builds
 * the layout and passes its root to bind. bind looks up six children in order, throws on the first
 * one absent, and otherwise returns the filled instance.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.pelnerio.facepro.R;

public final class PreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnRetake;

  /**
   * Refers to the same object as the private root, not to a child; bind fills it by casting the
   * root rather than by a lookup.
   */
  @NonNull
  public final ConstraintLayout containerLayout;

  @NonNull
  public final ImageView imageViewer;

  @NonNull
  public final ViewPager2 pagerPhotos;

  @NonNull
  public final RelativeLayout vgVideo;

  @NonNull
  public final VideoView videoViewer;

  private PreviewBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAccept,
      @NonNull Button btnRetake, @NonNull ImageView imageViewer,
      @NonNull ConstraintLayout containerLayout, @NonNull ViewPager2 pagerPhotos,
      @NonNull RelativeLayout vgVideo, @NonNull VideoView videoViewer) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnRetake = btnRetake;
    this.imageViewer = imageViewer;
    this.containerLayout = containerLayout;
    this.pagerPhotos = pagerPhotos;
    this.vgVideo = vgVideo;
    this.videoViewer = videoViewer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which bind requires; when
    // attachToParent is set, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.fragment_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnAccept;
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnRetake;
      Button btnRetake = ViewBindings.findChildViewById(rootView, id);
      if (btnRetake == null) {
        break missingId;
      }

      id = R.id.image_viewer;
      ImageView imageViewer = ViewBindings.findChildViewById(rootView, id);
      if (imageViewer == null) {
        break missingId;
      }

      // No lookup happens here, so this step cannot break out of the block; a root that is not a
      // ConstraintLayout throws ClassCastException at this cast, before the pager and video
      // lookups run.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.pagerPhotos;
      ViewPager2 pagerPhotos = ViewBindings.findChildViewById(rootView, id);
      if (pagerPhotos == null) {
        break missingId;
      }

      id = R.id.vgVideo;
      RelativeLayout vgVideo = ViewBindings.findChildViewById(rootView, id);
      if (vgVideo == null) {
        break missingId;
      }

      id = R.id.video_viewer;
      VideoView videoViewer = ViewBindings.findChildViewById(rootView, id);
      if (videoViewer == null) {
        break missingId;
      }

      return new PreviewBinding((ConstraintLayout) rootView, btnAccept, btnRetake, imageViewer,
          containerLayout, pagerPhotos, vgVideo, videoViewer);
    }
    // id holds the lookup that broke out of the block, so the message names the first absent view
    // in the order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
