package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.pelnerio.norlevan.customview.photoview.PhotoView;

/**
 * Shows one photo full screen, from a file path or a URL (photo_uri), to zoom and pan; the title is who sent
 * it (sender).
 */
public class ScreenPhotoViewer extends AppCompatActivity {
    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoView = new PhotoView(this);
        setContentView(photoView);
        String sender = getIntent().getStringExtra("sender");
        if (!TextUtils.isEmpty(sender)) {
            setTitle(sender);
        }
        String uri = getIntent().getStringExtra("photo_uri");
        if (TextUtils.isEmpty(uri)) {
            finish();
            return;
        }
        Glide.with(this).load(uri).into(photoView);
    }

}
