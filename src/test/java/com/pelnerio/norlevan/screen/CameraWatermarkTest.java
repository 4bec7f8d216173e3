package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.camera.core.ImageCapture;
import androidx.navigation.fragment.NavHostFragment;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.camerax.CameraFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.notification.NotificationEngine;
import app.util.WatermarkFactory;

/** The photo camera of ScreenCameraMain puts the watermark of its request on the picture it captured. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraWatermarkTest {
    // the engine's settings store outlives a test: put back what it held
    private final String found = NotificationEngine.getPreferences().getString("WATERMARK_FOR_HQ", "");

    @After
    public void putBackTheSetting() {
        NotificationEngine.getPreferences().putString("WATERMARK_FOR_HQ", found, true);
    }

    @Test
    public void capturedPictureCarriesTheWatermarkOfItsRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The HQ-photo watermark is on and writes a centre text, as the watermark settings screen saves it.
        JSONObject settings = WatermarkFactory.getSettings("WATERMARK_FOR_HQ");
        settings.put("ENABLE_WATERMARK", true);
        JSONObject center = WatermarkFactory.getCenterSettings("WATERMARK_FOR_HQ");
        center.put("tile_mode", 0);
        center.put("text_center", "INSPECTED");
        WatermarkFactory.saveSetting("WATERMARK_FOR_HQ", settings, true, center.toString());

        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 7);
        args.putString("watermarktype", "WATERMARK_FOR_HQ");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The photo camera reads its rotation from its activity's display, which Robolectric gives an activity
        // only when it makes activity contexts.
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<ScreenCameraMain> camera;
        try {
            camera = Robolectric.buildActivity(ScreenCameraMain.class,
                    ScreenCameraMain.createIntent(caller, args, R.id.cameraFragment)).setup();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        NavHostFragment host = (NavHostFragment) camera.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
        CameraFragment photo = (CameraFragment) host.getChildFragmentManager().getFragments().get(0);

        File picture = new File(app.getFilesDir(), "capture.jpg");
        Bitmap gray = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            gray.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // CameraX reports the picture it saved to the fragment's callback (there is no camera device here).
        Field callback = CameraFragment.class.getDeclaredField("imageSavedCallback");
        callback.setAccessible(true);
        ((ImageCapture.OnImageSavedCallback) callback.get(photo))
                .onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(picture)));
        // Once watermarked, the picture is handed to the media scanner before the camera answers its caller.
        for (int i = 0; i < 200 && !ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
        byte[] jpeg = java.nio.file.Files.readAllBytes(picture.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int marked = 0;
        for (int x = saved.getWidth() / 4; x < saved.getWidth() * 3 / 4; x++) {
            for (int y = saved.getHeight() / 3; y < saved.getHeight() * 2 / 3; y++) {
                if (Math.abs(Color.red(saved.getPixel(x, y)) - Color.red(Color.GRAY)) > 60) marked++;
            }
        }
        assertTrue("the centre carries the watermark text", marked > 100);
        assertTrue("the corners keep the picture", Math.abs(Color.red(saved.getPixel(4, 4)) - Color.red(Color.GRAY)) < 12);
    }
}
