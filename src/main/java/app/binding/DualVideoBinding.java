/*
 * Wraps an already inflated layout whose ConstraintLayout root holds two VideoViewRenderer
 * children, found by the ids main_video and sub_video. Only bind is offered, so the caller
 * inflates the view tree itself, and bind fails at once when either child is missing.
 */
package app.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.VideoViewRenderer;

public final class DualVideoBinding implements ViewBinding {
    public final VideoViewRenderer mainVideo;
    private final ConstraintLayout rootView;
    public final VideoViewRenderer subVideo;

    private DualVideoBinding( ConstraintLayout rootView2, VideoViewRenderer mainVideo2, VideoViewRenderer subVideo2) {
        this.rootView = rootView2;
        this.mainVideo = mainVideo2;
        this.subVideo = subVideo2;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * main_video is checked first, so when both are missing the exception names main_video. A root
     * that is not a ConstraintLayout fails with ClassCastException after both children are found.
     */
    public static DualVideoBinding bind( View rootView2) {
        String name;
        VideoViewRenderer mainVideo = (VideoViewRenderer) ViewBindings.findChildViewById(rootView2, R.id.main_video);
        if (mainVideo != null) {
            VideoViewRenderer subVideo = (VideoViewRenderer) ViewBindings.findChildViewById(rootView2, R.id.sub_video);
            if (subVideo != null) {
                return new DualVideoBinding((ConstraintLayout) rootView2, mainVideo, subVideo);
            }
            name = rootView2.getResources().getResourceName(R.id.sub_video);
        } else {
            name = rootView2.getResources().getResourceName(R.id.main_video);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
