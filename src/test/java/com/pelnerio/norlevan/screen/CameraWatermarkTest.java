package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ZoomState;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.camera.mlkit.vision.MlKitAnalyzer;
import androidx.camera.view.CameraController;
import androidx.camera.view.PreviewView;
import androidx.navigation.fragment.NavHostFragment;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.interfaces.Detector;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.camerax.CameraFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.notification.NotificationEngine;
import app.prefs.IdentityStore;
import app.util.WatermarkFactory;

/** The photo camera of ScreenCameraMain: the watermark of its request on the picture it captured, and the barcode-assisted capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraWatermarkTest {
    // the engine's settings store outlives a test: put back what it held
    private final IdentityStore prefs = NotificationEngine.getPreferences();
    private final String watermark = prefs.getString("WATERMARK_FOR_HQ", "");
    private final boolean autoTake = prefs.getBoolean("AUTO_TAKE_PHOTO_WHEN_QR_DETECTED", false);
    private final int timer = prefs.getInt("USE_CUSTOM_TIMER_WHEN_TAKING_PHOTO", 3);

    @After
    public void putBackTheSettings() {
        prefs.putString("WATERMARK_FOR_HQ", watermark, true);
        prefs.putBoolean("AUTO_TAKE_PHOTO_WHEN_QR_DETECTED", autoTake, true);
        prefs.putInt("USE_CUSTOM_TIMER_WHEN_TAKING_PHOTO", timer, true);
    }

    @Test
    public void capturedPictureCarriesTheWatermarkOfItsRequest() throws Exception {
        // The HQ-photo watermark is on and writes a centre text, as the watermark settings screen saves it.
        JSONObject settings = WatermarkFactory.getSettings("WATERMARK_FOR_HQ");
        settings.put("ENABLE_WATERMARK", true);
        JSONObject center = WatermarkFactory.getCenterSettings("WATERMARK_FOR_HQ");
        center.put("tile_mode", 0);
        center.put("text_center", "INSPECTED");
        WatermarkFactory.saveSetting("WATERMARK_FOR_HQ", settings, true, center.toString());
        // as BaseScreen.startHqPhotoCapture asks for it
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 112);
        args.putBoolean("capturehqphoto", true);
        args.putString("watermarktype", "WATERMARK_FOR_HQ");
        CameraFragment photo = openPhotoCamera(args).second;

        File picture = capture(photo);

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

    @Test
    public void barcodeCameraTakesThePictureOfARequiredCodeOnly() throws Exception {
        Bundle args = barcodeCameraArgs();
        args.putStringArrayList("required_codes", new ArrayList<>(Collections.singletonList("PUMP-7")));
        Pair<ScreenCameraMain, CameraFragment> camera = openPhotoCamera(args);

        analyze(camera.second, "VALVE-2");
        assertEquals("a code not asked for is refused, and nothing is taken",
                camera.first.getString(R.string.warning_require_code_incorrect), ShadowToast.getTextOfLatestToast());
        analyze(camera.second, "PUMP-7");
        capture(camera.second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("PUMP-7", shadowOf(camera.first).getResultIntent().getStringExtra("qrcode_result"));
        assertTrue(camera.first.isFinishing());
    }

    @Test
    public void barcodeCameraTriesAgainAfterAFailedCapture() throws Exception {
        Bundle args = barcodeCameraArgs();
        Pair<ScreenCameraMain, CameraFragment> camera = openPhotoCamera(args);
        Field controller = CameraFragment.class.getDeclaredField("cameraController");
        controller.setAccessible(true);
        Field analyzer = CameraController.class.getDeclaredField("mAnalysisAnalyzer");
        analyzer.setAccessible(true);

        // CameraX fails the capture that the code starts: no camera is bound here
        analyze(camera.second, "PUMP-7");
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" Photo capture failed"));
        assertNotNull("the QR analysis runs again", analyzer.get(controller.get(camera.second)));
        analyze(camera.second, "PUMP-7");
        assertEquals("the code in front of the camera starts another capture", 2, ShadowToast.shownToastCount());
    }

    @Test
    public void wideZoomButtonWithoutAnUltraWideLensZoomsTheMainCameraOut() throws Exception {
        CameraFragment photo = openPhotoCamera(new Bundle()).second;
        // CameraX reports a back camera that zooms out to 0.6x by itself, with no ultra wide lens beside it
        Method zoomState = CameraFragment.class.getDeclaredMethod("onZoomStateChanged", ZoomState.class);
        zoomState.setAccessible(true);
        zoomState.invoke(photo, ImmutableZoomState.create(1f, 8f, 0.6f, 0f));
        TextView wide = photo.requireView().findViewById(R.id.tvZoomWide);
        assertEquals(View.VISIBLE, wide.getVisibility());

        wide.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the wide button takes the camera to its widest ratio", "0.6x", wide.getText().toString());
    }

    private static boolean mlKitStarted;

    /** The photo camera's QR mode, taking a photo of a code at once. The system starts ML Kit's provider with the app; ML Kit keeps its context for the process, as these tests share one. */
    private static Bundle barcodeCameraArgs() {
        if (!mlKitStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.pelnerio.facepro.mlkitinitprovider");
            mlKitStarted = true;
        }
        NotificationEngine.getPreferences().putBoolean("AUTO_TAKE_PHOTO_WHEN_QR_DETECTED", true, true);
        NotificationEngine.getPreferences().putInt("USE_CUSTOM_TIMER_WHEN_TAKING_PHOTO", 0, true);
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 114);
        args.putBoolean("ai_recognition", true);
        return args;
    }

    private static Pair<ScreenCameraMain, CameraFragment> openPhotoCamera(Bundle args) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCameraMain camera = Robolectric.buildActivity(ScreenCameraMain.class,
                ScreenCameraMain.createIntent(caller, args, R.id.cameraFragment)).setup().get();
        NavHostFragment host = (NavHostFragment) camera.getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
        return Pair.create(camera, (CameraFragment) host.getChildFragmentManager().getFragments().get(0));
    }

    /** A frame in which the scanner found one QR code, as the camera's analyzer hands it over. */
    private static void analyze(CameraFragment photo, String code) throws Exception {
        Barcode barcode = new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, methodArgs) -> {
                    switch (method.getName()) {
                        case "getFormat": return Barcode.FORMAT_QR_CODE;
                        case "getValueType": return Barcode.TYPE_TEXT;
                        case "getBoundingBox": return new Rect(10, 10, 60, 60);
                        case "getRawValue": case "getDisplayValue": return code;
                        default: return null;
                    }
                }));
        Field scanner = CameraFragment.class.getDeclaredField("barcodeScanner");
        scanner.setAccessible(true);
        Map<Detector<?>, Object> values = new HashMap<>();
        values.put((Detector<?>) scanner.get(photo), Collections.singletonList(barcode));
        Constructor<MlKitAnalyzer.Result> result = MlKitAnalyzer.Result.class.getDeclaredConstructor(Map.class);
        result.setAccessible(true);
        Method onAnalyzed = CameraFragment.class.getDeclaredMethod("onCaptureAnalyzed", PreviewView.class, MlKitAnalyzer.Result.class);
        onAnalyzed.setAccessible(true);
        onAnalyzed.invoke(photo, photo.requireView().findViewById(R.id.viewFinder), result.newInstance(values));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** CameraX reports the picture it saved to the fragment's callback (there is no camera device here). */
    static File capture(CameraFragment photo) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "capture.jpg");
        Bitmap gray = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            gray.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Field callback = CameraFragment.class.getDeclaredField("imageSavedCallback");
        callback.setAccessible(true);
        ((ImageCapture.OnImageSavedCallback) callback.get(photo))
                .onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(picture)));
        // Once processed, the picture is handed to the media scanner before the camera answers its caller.
        for (int i = 0; i < 200 && !ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
        return picture;
    }
}
