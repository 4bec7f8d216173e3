/*
 * Builds an overlay view from the trash layout and gives access to its image and frame, including
 * a setter for the frame's background color.
 */
package com.pelnerio.norlevan.chatheadbased.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnerio.facepro.R;

public class ChatheadTrashView extends RelativeLayout {

    private ImageView imageView;
    private FrameLayout trashFrame;

    /**
     * The layout is inflated with attachToRoot true, so its views become children of this
     * RelativeLayout before the constructor looks them up.
     */
    public ChatheadTrashView(Context context, WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_chathead_trash, this, true);

        imageView = (ImageView) findViewById(R.id.chathead_trash_image);
        trashFrame = (FrameLayout) findViewById(R.id.chathead_trash_frame);
    }

    /**
     * A second lookup, under a different id, runs only when the constructor's lookup found
     * nothing.
     */
    public ImageView getImageView() {
        if (imageView == null) {
            imageView = (ImageView) findViewById(R.id.chathead_imageview);
        }
        return imageView;
    }

    public FrameLayout getTrashFrame() {
        if (trashFrame == null)
            trashFrame = (FrameLayout) findViewById(R.id.chathead_image_frame);

        return trashFrame;
    }

    /**
     * The color is a packed ARGB int, as View.setBackgroundColor expects.
     */
    public void setFrameBackgroundColor(int frameBackgroundColor) {
        getTrashFrame().setBackgroundColor(frameBackgroundColor);
    }
}
