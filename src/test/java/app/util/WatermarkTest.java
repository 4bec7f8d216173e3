package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;


import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.screen.ScreenWatermarkSetting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.notification.NotificationEngine;

/** The watermark settings screen and the rules by which WatermarkFactory lays a setting out on a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {
    private static final String TYPE = "WATERMARK_FOR_INSPECTION";
    // the engine's settings store outlives a test: each puts back what it found
    private final String found = NotificationEngine.getPreferences().getString(TYPE, "");

    @After
    public void putBackTheSetting() {
        NotificationEngine.getPreferences().putString(TYPE, found, true);
    }

    @Test
    public void settingsScreenSavesTheTileModeThePictureGets() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenWatermarkSetting.class).putExtra("type", TYPE);
        ScreenWatermarkSetting screen = Robolectric.buildActivity(ScreenWatermarkSetting.class, intent).setup().get();
        screen.findViewById(R.id.tileModeParent).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1); // "Tiled"

        assertEquals(1, WatermarkFactory.getCenterSettings(TYPE).optInt("tile_mode"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rotationParent).getVisibility());
    }

    @Test
    public void tileModePlacesTheCentreText() throws Exception {
        // 0: one text in the middle
        Bitmap centred = watermark(center(0, 0), new JSONObject());
        assertTrue(marked(centred, 0.4f, 0.4f, 0.6f, 0.6f));
        assertTrue(!marked(centred, 0f, 0f, 0.3f, 0.3f) && !marked(centred, 0.7f, 0.7f, 1f, 1f));
        // 1: the text repeated over the whole picture
        Bitmap tiled = watermark(center(1, 0), new JSONObject());
        assertTrue(marked(tiled, 0f, 0f, 0.34f, 0.25f) && marked(tiled, 0.66f, 0.75f, 1f, 1f));
        // 2: corners only, the centre text is left out
        Bitmap corners = watermark(center(2, 0), new JSONObject());
        assertTrue(!marked(corners, 0f, 0f, 1f, 1f));
    }

    @Test
    public void tilesTurnByTheRotationSetting() throws Exception {
        Rect flat = markedBounds(watermark(center(1, 0), new JSONObject()), 0, 0, 341, 192);
        Rect upright = markedBounds(watermark(center(1, 90), new JSONObject()), 0, 0, 341, 192);
        assertTrue("unturned text is wide", flat.width() > 2 * flat.height());
        assertTrue("turned by 90 it stands", upright.height() > 2 * upright.width());
    }

    @Test
    public void cornerShowsTheValuesOfItsIndices() throws Exception {
        JSONObject corners = new JSONObject().put("text_upper_left_index", "1,3");
        Bitmap picture = watermark(center(2, 0), corners);
        assertEquals(Build.MODEL + "\nRiverside 5", WatermarkFactory.resolveUpperLeft(TYPE, "Riverside 5"));
        assertTrue(marked(picture, 0f, 0f, 0.4f, 0.2f));
        assertTrue(!marked(picture, 0.5f, 0.5f, 1f, 1f));
    }

    private static JSONObject center(int tileMode, int rotation) throws Exception {
        return new JSONObject().put("tile_mode", String.valueOf(tileMode)).put("rotation", String.valueOf(rotation))
                .put("text_center", "CHECKED").put("text_size", 2);
    }

    /** Saved as the settings screen saves it, then drawn on a grey picture as the camera's capture is. */
    private static Bitmap watermark(JSONObject center, JSONObject corners) throws Exception {
        JSONObject settings = WatermarkFactory.getSettings(TYPE);
        WatermarkFactory.saveSetting(TYPE, settings, true, center.toString());
        WatermarkFactory.saveSetting(TYPE, settings, false, corners.toString());
        Bitmap picture = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        LocationInfo location = new LocationInfo();
        location.longitude = 1;
        location.fullAdd = "Riverside 5";
        return WatermarkFactory.getInstance().createInspectionWatermark(picture, null, location);
    }

    private static boolean marked(Bitmap picture, float left, float top, float right, float bottom) {
        Rect box = markedBounds(picture, (int) (left * picture.getWidth()), (int) (top * picture.getHeight()),
                (int) (right * picture.getWidth()), (int) (bottom * picture.getHeight()));
        return !box.isEmpty();
    }

    private static Rect markedBounds(Bitmap picture, int left, int top, int right, int bottom) {
        Rect box = new Rect();
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (Math.abs(Color.red(picture.getPixel(x, y)) - Color.red(Color.GRAY)) > 40) box.union(x, y, x + 1, y + 1);
            }
        }
        return box;
    }
}
