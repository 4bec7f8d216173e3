// Stand-in for Sceneform's com.google.ar.sceneform.rendering.FixedHeightViewSizer (no registry serves Sceneform, a 3D engine): a view of a fixed
// height in metres, its width following the view's aspect ratio.
package com.google.ar.sceneform.rendering;

import android.view.View;

import com.google.ar.sceneform.math.Vector3;

public class FixedHeightViewSizer implements ViewSizer {

    private final float heightMeters;

    public FixedHeightViewSizer(float heightMeters) {
        this.heightMeters = heightMeters;
    }

    @Override
    public Vector3 getSize(View view) {
        float aspect = view.getHeight() == 0 ? 0 : view.getWidth() / (float) view.getHeight();
        return new Vector3(heightMeters * aspect, heightMeters, 0);
    }
}
