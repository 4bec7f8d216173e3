// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ViewRenderable (no registry serves Sceneform, a 3D engine): an Android view shown
// in the scene; the view is inflated for real, and nothing is drawn in 3D.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {

    public enum VerticalAlignment {
        BOTTOM,
        CENTER,
        TOP
    }

    private final View view;
    private final ViewSizer sizer;
    private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;

    ViewRenderable(View view, ViewSizer sizer) {
        this.view = view;
        this.sizer = sizer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public static final class Builder {

        private Context context;
        private int layoutResId;
        private View view;
        private ViewSizer sizer = new FixedHeightViewSizer(0.25f);

        public Builder setView(Context context, int layoutResId) {
            this.context = context;
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setView(Context context, View view) {
            this.context = context;
            this.view = view;
            return this;
        }

        public Builder setSizer(ViewSizer sizer) {
            this.sizer = sizer;
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            View shown = view != null ? view
                    : LayoutInflater.from(context).inflate(layoutResId, new FrameLayout(context), false);
            return CompletableFuture.completedFuture(new ViewRenderable(shown, sizer));
        }
    }
}
