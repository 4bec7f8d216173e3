/*
 * Builds watermarked copies of photos by filling Android layouts with text and icons, rendering
 * each layout to a bitmap and drawing that bitmap over the source image. Settings are JSON objects
 * stored in preferences under a key per watermark type, with a "center" part and a "corners" part;
 * the static getters read one field from them and fall back to defaults. createWatermark chooses
 * among three layouts by the center "tile_mode". For tile mode 1 it draws a repeated pattern first
 * and then the corner text over that result. applyWatermarkAndSave loads the images off the main
 * thread, builds the watermark on the main thread and writes it over the original file.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.maps.LocationInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.binding.CornerMenuBaseBinding;
import app.binding.WatermarkMultilineBinding;
import app.binding.WatermarkMultilineIconBinding;
import image.glide2.ImageLoader;
import app.notification.AppContext;
import app.notification.NotificationEngine;

/**
 * Most settings helpers are static, but the rendering methods need an instance for its Context;
 * createWatermark calls them through the shared instance field, so getInstance must have run
 * before it.
 */
public class WatermarkFactory {
    public final String tag = getClass().getSimpleName();

    private Context context;
    private static WatermarkFactory instance;

    /**
     * The Context is used only to inflate layouts, read string resources and create image loaders.
     */
    public WatermarkFactory(Context context){
        this.context = context;
    }

    /**
     * Returns the corner text color, or white when the key is missing.
     */
    public static int getCornerTextColor(String setting) {
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so a stored white and a missing value
        // both come out as white.
        int color = getCornerSettings(setting).optInt("text_color",  -1);
        return color == -1 ? Color.WHITE : color;
    }

    /**
     * Reads "text_background_color" from the center settings; it is used as the shadow color
     * behind the center text, and black when missing.
     */
    public static int getTextBackgroundColor(String setting) {
        int color = getCenterSettings(setting).optInt("text_background_color",  -1);
        return color == -1 ? Color.BLACK : color;
    }

    /**
     * Maps the center size code to an sp value: 0 gives 15, 2 gives 31, and any other code gives
     * 23; a missing key reads as 0, so it gives 15 rather than the medium size.
     */
    public static int getCenterTextSize(String setting) {
        int textSize = getCenterSettings(setting).optInt("text_size");
        if(textSize == 0) return 15;
        else if(textSize == 2) return 31;
        else return 23;
    }

    /**
     * Turns the comma-separated index list for the upper-left corner into one line per entry,
     * skipping empty entries; for example "3,1" becomes the address, a newline, then the device
     * model.
     */
    public static String resolveUpperLeft(final String setting, final String value) {
        String result = "";

        String [] indexs = getUpperLeftIndexText(setting).split(",");
        for (String index : indexs) {
            if (!TextUtils.isEmpty(index)) {
                // A newline is added only once something has been appended, so no line break comes
                // first; an entry that resolves to "" (index "-1") can still leave a blank line
                // between later entries.
                if (!TextUtils.isEmpty(result)) {
                    result += "\n";
                }

                result += WatermarkFactory.resolveValue(index, value);
            }
        }

        return result;
    }

    public static String resolveUpperRight(String setting, final String value) {
        String result = "";

        String [] indexs = getUpperRightIndexText(setting).split(",");
        for (String index : indexs) {
            if (!TextUtils.isEmpty(index)) {
                if (!TextUtils.isEmpty(result)) {
                    result += "\n";
                }

                result += WatermarkFactory.resolveValue(index, value);
            }
        }

        return result;
    }

    /**
     * Returns the "center" part as its own JSONObject, whether it is stored as a nested object or
     * as a JSON string; a missing or unparsable part gives an empty object, so every opt* reader
     * gets its default.
     */
    public static JSONObject getCenterSettings(String setting) {
        JSONObject settings = getSettings(setting);
        try {
            // getString throws when "center" is absent, so a missing key goes straight to the
            // catch and the empty result.
            logDebug("@getWatermarkCenterSettingJSON >> "+settings.getString("center"));
            if(settings.has("center")) return new JSONObject(settings.getString("center"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Same as getCenterSettings for the "corners" part, which holds the corner colors, the size
     * and the four index lists.
     */
    public static JSONObject getCornerSettings(String setting) {
        JSONObject settings = getSettings(setting);
        try {
            logDebug("@getWatermarkCornerSettingJSON >> "+settings.getString("corners"));
            if(settings.has("corners")) return new JSONObject(settings.getString("corners"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Builds the settings used when a type has none stored. tile_mode 2 means only corner text is
     * drawn, and watermarking is marked as disabled.
     */
    public static JSONObject defaultSettings() {
        JSONObject settings = new JSONObject();
        try {
            //center
            JSONObject center = new JSONObject();
            center.put("rotation", 90);
            center.put("tile_mode", 2);
            center.put("text_color", Color.WHITE); //-1 for default color
            center.put("text_size", 2); // 0: small, 1: medium, 2: big
            center.put("text_background_color", Color.BLACK);
            settings.put("center", center);

            //corners
            JSONObject corners = new JSONObject();
            corners.put("text_color", Color.WHITE); //-1 for default color
            corners.put("text_size", 1); // 0: small, 1: medium, 2: big
            corners.put("text_background_color", Color.BLACK);
            settings.put("corners", corners);

            //enable
            settings.put("ENABLE_WATERMARK", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Reads the stored JSON for a watermark type key. A missing or unparsable stored value is
     * replaced in preferences by the defaults, so later reads find valid JSON.
     */
    public static JSONObject getSettings(String setting) {
        //empty key: default settings
        if(TextUtils.isEmpty(setting)) return defaultSettings();

        String settingStr = NotificationEngine.getInstance().getPreferences().getString(setting, "");
        if(!TextUtils.isEmpty(settingStr)) {
            try {
                return new JSONObject(settingStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //if setting not exists, then create default!
        JSONObject defaults = defaultSettings();
        NotificationEngine.getInstance().getPreferences().putString(
                setting, defaults.toString(), true);
        return defaults;
    }

    /**
     * Same line building as resolveUpperLeft, using the lower-left index list.
     */
    public static String resolveLowerLeft(String setting, final String value) {
        String result = "";

        String [] indexs = getLowerLeftIndexText(setting).split(",");
        for (String index : indexs) {
            if (!TextUtils.isEmpty(index)) {
                if (!TextUtils.isEmpty(result)) {
                    result += "\n";
                }
                result += WatermarkFactory.resolveValue(index, value);
            }
        }

        return result;
    }

    /**
     * Same line building as resolveUpperLeft, using the lower-right index list.
     */
    public static String resolveLowerRight(String setting, final String value) {
        String result = "";

        String [] indexs = getLowerRightIndexText(setting).split(",");
        for (String index : indexs) {
            if (!TextUtils.isEmpty(index)) {
                if (!TextUtils.isEmpty(result)) {
                    result += "\n";
                }
                result += WatermarkFactory.resolveValue(index, value);
            }
        }

        return result;
    }

    /**
     * A missing rotation gives 30 degrees; the default settings store 90.
     */
    public static int getCenterRotation(String setting) {
        int rotation = getCenterSettings(setting).optInt("rotation", -1);
        return rotation == -1 ? 30 : rotation;
    }

    /**
     * Center text shown in tile modes 0 and 1; an empty result makes createWatermark fall back to
     * the app name unless only an icon is set.
     */
    public static String getTextCenter(String setting) {
        return getCenterSettings(setting).optString("text_center", "");
    }

    /**
     * Corner size code to sp: 0 gives 11, 2 gives 21, and any other code gives 15; a missing key
     * reads as 0.
     */
    public static int getCornerTextSize(String setting) {
        int textSize = getCornerSettings(setting).optInt("text_size");
        if(textSize == 0) return 11;
        else if(textSize == 2) return 21;
        else return 15;
    }

    public static int getCornerBackgroundColor(String setting) {
        int color = getCornerSettings(setting).optInt("text_background_color", -1);
        return color == -1 ? Color.BLACK : color;
    }

    public static int getCenterTextColor(String setting) {
        int color = getCenterSettings(setting).optInt("text_color", -1);
        return color == -1 ? Color.WHITE : color;
    }

    /**
     * File path of the center icon image; applyWatermarkAndSave loads it and createWatermark
     * checks whether it is empty.
     */
    public static String getIconCenter(String setting) {
        return getCenterSettings(setting).optString("icon_center", "");
    }

    /**
     * The four index getters return comma-separated codes as read by resolveValue, or "" when not
     * set, which gives an empty corner.
     */
    private static String getUpperLeftIndexText(String setting) {
        return getCornerSettings(setting).optString("text_upper_left_index", "");
    }

    private static String getUpperRightIndexText(String setting) {
        return getCornerSettings(setting).optString("text_upper_right_index", "");
    }

    private static String getLowerLeftIndexText(String setting) {
        return getCornerSettings(setting).optString("text_lower_left_index", "");
    }

    private static String getLowerRightIndexText(String setting) {
        return getCornerSettings(setting).optString("text_lower_right_index", "");
    }

    /**
     * Replaces the "center" or "corners" entry with the given JSON text and writes the whole
     * object back under the key. The value is stored as a string, which getCenterSettings and
     * getCornerSettings parse again on read.
     */
    public static void saveSetting(String setting, JSONObject settingJson, boolean isCenter, String value) {
        logDebug("@saveWatermarkSetting "+isCenter + ", "+value);
        try {
            if(isCenter)
                settingJson.put("center", value);
            else
                settingJson.put("corners", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NotificationEngine.getInstance().getPreferences().putString(setting, settingJson.toString(), true);
    }

    /**
     * Logs at error level under the fixed tag "mywatermark", so these messages show even when
     * debug logging is filtered out.
     */
    public static void logDebug(String s) {
        Log.e("mywatermark", s);
    }

    /**
     * Maps one index code to corner text: "-1" gives nothing, "0" the device id, "1" the device
     * model, "2" the current date and time, and "3" the given address. Any other entry is used as
     * literal text.
     */
    public static String resolveValue(String index, final String address) {
        String result;

        if ("-1".equals(index)){
            result = "";
        }
        else if ("0".equals(index)) {
            // Device ID
            result = NotificationEngine.getInstance().getDeviceId();
        } else if ("1".equals(index)) {
            // Model
            result = Build.MODEL;
        } else if ("2".equals(index)) {
            // DateTime
            result = DateFormatter.formatDateWithSeconds(System.currentTimeMillis(), false, true, true, true);
        } else if ("3".equals(index)) {
            // address
            result = address;
        } else {
            result = index;
        }

        return result;
    }

    /**
     * Lazily creates the shared instance with the application context; createWatermark and the
     * AsyncTask in applyWatermarkAndSave both go through it.
     */
    public static WatermarkFactory getInstance() {
        if (instance == null) {
            instance = new WatermarkFactory(AppContext.getContext());
        }

        return instance;
    }

    public Bitmap createHqWatermark(@NonNull Bitmap src, Bitmap waterMarkLogo, LocationInfo locationInfo) {
        return createWatermark(src, waterMarkLogo, locationInfo, "WATERMARK_FOR_HQ");
    }

    /**
     * Lets the anonymous AsyncTask below read the Context of its enclosing instance.
     */
    static Context getContext(WatermarkFactory watermarkFactory) {
        return watermarkFactory.context;
    }

    /**
     * Result of applyWatermarkAndSave, called on the main thread from onPostExecute.
     */
    public interface WatermarkCallback{
        void onSuccess();
        void onFailure();
    }

    /**
     * watermarkType must be one of the three type keys handled in applyWatermark; any other value
     * leads to onFailure without changing the file.
     */
    public void applyWatermarkAndSave(File originalImage, LocationInfo locationInfo, String watermarkType, WatermarkCallback callback) {
        AsyncTaskHelper.execute(new AsyncTask<Void, Object, Bitmap>() {
            // Set in doInBackground and read in onPostExecute; it stays null if the icon cannot be
            // loaded.
            Bitmap iconBitmap;

            // Runs on the background thread, where the blocking Glide submit().get() calls are
            // allowed.
            protected Bitmap loadImages(Void... voids) {
                try {
                    // A missing or empty icon path makes this load throw; the exception is
                    // dropped, so the watermark is built without an icon.
                    iconBitmap = ImageLoader.createGlide(getContext(WatermarkFactory.this)).asBitmap().load(
                            new File(WatermarkFactory.getIconCenter(watermarkType))
                    ).submit().get();
                }catch (Exception ignored){}

                // A failure to decode the original returns null, which later gives onFailure.
                try {
                    return ImageLoader.createGlide(getContext(WatermarkFactory.this)).asBitmap().load(originalImage)
                            .submit()
                            .get();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Runs on the main thread, so the layouts used by the create methods are inflated and
            // drawn there.
            protected void applyWatermark(Bitmap result) {
                Bitmap final_bm = null;
                if(result != null) {
                Bitmap waterMarkLogo = iconBitmap;
                if(watermarkType.equals("WATERMARK_FOR_HQ"))
                    final_bm = WatermarkFactory.getInstance().createHqWatermark(result, waterMarkLogo, locationInfo);
                else if(watermarkType.equals("WATERMARK_FOR_INSPECTION"))
                    final_bm = WatermarkFactory.getInstance().createInspectionWatermark(result, waterMarkLogo, locationInfo);
                else if(watermarkType.equals("WATERMARK_FOR_MESSAGE"))
                    final_bm = WatermarkFactory.getInstance().createMessageWatermark(result, waterMarkLogo, locationInfo);
                }
                if(final_bm != null) {
                    // Writes the result back to the original file, so the unmarked image is
                    // replaced.
                    MediaFileHelper.saveBitmap(final_bm, originalImage);
                    callback.onSuccess();
                }else
                    callback.onFailure();
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return loadImages(voids);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                applyWatermark(result);
            }

        }, new Void[0]);
    }

    /**
     * Same as createHqWatermark with the inspection settings key.
     */
    public Bitmap createInspectionWatermark(@NonNull Bitmap src, Bitmap waterMarkLogo, LocationInfo locationInfo) {
        return createWatermark(src, waterMarkLogo, locationInfo, "WATERMARK_FOR_INSPECTION");
    }

    /**
     * Same as createHqWatermark with the message settings key.
     */
    public Bitmap createMessageWatermark(@NonNull Bitmap src, Bitmap waterMarkLogo, LocationInfo locationInfo) {
        return createWatermark(src, waterMarkLogo, locationInfo, "WATERMARK_FOR_MESSAGE");
    }

    /**
     * Builds the watermark for one settings key. tile_mode 0 draws a single center text or icon
     * with the corners, 1 draws a tiled text or icon pattern and then the corners over it, and any
     * other value draws the corners only. A missing tile_mode reads as 0.
     */
    private Bitmap createWatermark(@NonNull Bitmap sourceBitmap, Bitmap waterMarkLogo, LocationInfo locationInfo, String setting) {
        Bitmap final_bm;
        int tile_mode = getCenterSettings(setting).optInt("tile_mode");
        String center_text = getTextCenter(setting);

        context.getString(R.string.unknown);
        // Uses the given location's address only when it has a non-zero longitude; otherwise it
        // uses the last address kept by AppContext.
        String address = locationInfo != null && locationInfo.longitude != 0 ? locationInfo.fullAdd : AppContext.getLastAddress();

        // The address is resolved into each corner only where that corner's index list contains
        // "3".
        String upperLeftAddress = resolveUpperLeft(setting, address);
        String upperRightAddress = resolveUpperRight(setting, address);
        String lowerLeftAddress = resolveLowerLeft(setting, address);
        String lowerRightAddress = resolveLowerRight(setting, address);

        if(tile_mode == 0) {
            // With no center text and no icon path, the app name is shown, so mode 0 always has a
            // center element.
            if(TextUtils.isEmpty(center_text) && TextUtils.isEmpty(getIconCenter(setting)))
                center_text = context.getString(com.pelnerio.facepro.R.string.app_name);

            final_bm = instance.createDefaultWatermark(sourceBitmap,
                    upperLeftAddress,
                    upperRightAddress,
                    lowerLeftAddress,
                    lowerRightAddress,
                    center_text,
                    waterMarkLogo,
                    getCenterTextSize(setting),
                    getCenterTextColor(setting),
                    getTextBackgroundColor(setting),

                    getCornerTextSize(setting),
                    getCornerTextColor(setting),
                    getCornerBackgroundColor(setting)
                    );
        }
        else if(tile_mode == 1) {
            Bitmap icon_wm;
            // Icon path set and no text: the pattern shows only icons.
            if(TextUtils.isEmpty(center_text) && !TextUtils.isEmpty(getIconCenter(setting))) {//only icon
                icon_wm = instance.createIconMultilineWatermark(context, sourceBitmap, waterMarkLogo, getCenterRotation(setting));
            }
            else{ // text, icon
                if(TextUtils.isEmpty(center_text))
                    center_text = context.getString(com.pelnerio.facepro.R.string.app_name);
                // Text, with or without an icon: each tile shows both; a null logo just hides the
                // icon views.
                icon_wm = instance.createMultilineWatermark(sourceBitmap, waterMarkLogo,
                        center_text,
                        getCenterRotation(setting), getCenterTextSize(setting), getCenterTextColor(setting), getTextBackgroundColor(setting));
            }

            // The corner pass gets no center text or icon, because the pattern already fills the
            // center; if icon_wm is null, it returns null through the null check in overlayBitmap.
            final_bm = instance.createDefaultWatermark(icon_wm,
                    upperLeftAddress,
                    upperRightAddress,
                    lowerLeftAddress,
                    lowerRightAddress,
                    null,
                    null,
                    getCenterTextSize(setting),
                    getCenterTextColor(setting),
                    getTextBackgroundColor(setting),

                    getCornerTextSize(setting),
                    getCornerTextColor(setting),
                    getCornerBackgroundColor(setting));
        }
        else{
            final_bm = instance.createDefaultWatermark(sourceBitmap,
                    upperLeftAddress,
                    upperRightAddress,
                    lowerLeftAddress,
                    lowerRightAddress,
                    null,
                    null,
                    getCenterTextSize(setting),
                    getCenterTextColor(setting),
                    getTextBackgroundColor(setting),

                    getCornerTextSize(setting),
                    getCornerTextColor(setting),
                    getCornerBackgroundColor(setting));
        }

        return final_bm;
    }

    public abstract class BaseWatermark{

    }

    /**
     * Puts one value in one position chosen by target: 0 upper left, 1 upper right, 2 lower left,
     * 3 lower right, 4 center. Any other target leaves every text empty. Colors are fixed to white
     * text on a black shadow.
     */
    public Bitmap createSingleCornerWatermark(@NonNull Bitmap sourceImg, String value, int textSize, int target) {
        String leftAddress = target == 0 ? value : "";
        String rightAddress = target == 1 ? value : "";
        String lowerLeftAddress = target == 2 ? value : "";
        String lowerRightAddress = target == 3 ? value : "";
        String centerAddress = target == 4 ? value : "";

        return instance.createDefaultWatermark(sourceImg,
                leftAddress,
                rightAddress,
                lowerLeftAddress,
                lowerRightAddress,
                centerAddress,
                null,
                textSize,
                Color.WHITE,
                Color.BLACK,

                textSize,
                Color.WHITE,
                Color.BLACK

        );
    }

    /**
     * Tiles the center text and optional icon over the image. The layout is expected to hold rows
     * of containers, each with an ImageView at child 0 and a TextView at child 1; other view types
     * there would fail the casts.
     */
    public Bitmap createMultilineWatermark(Bitmap sourceBitmap, Bitmap overlayIcon, String centerText, int rotation,
                                           int textSizeInSp, int textColor, int backgroundColor) {
        Bitmap waBitmap;

        Log.e(tag, "loadBitmapFromView value = " + centerText);
        WatermarkMultilineBinding watermarkText = DataBindingUtil
                .inflate(LayoutInflater.from(context), R.layout.watermark_multiline, null, false);
        ViewGroup root = (ViewGroup) watermarkText.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) root.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                ViewGroup container = (ViewGroup) row.getChildAt(j);
                // Each tile is drawn at 40% opacity and rotated by the configured angle.
                container.setAlpha(0.4f);
                container.setRotation(rotation);
                ImageView icon = (ImageView) container.getChildAt(0);
                if (overlayIcon == null) {
                    icon.setVisibility(View.GONE);
                } else {
                    icon.setImageBitmap(overlayIcon);
                }
                TextView text = (TextView) container.getChildAt(1);
                text.setText(centerText);
                text.setTextSize((float) textSizeInSp);
                text.setTextColor(textColor);
                // The background color is used as a 1-pixel shadow offset up and left, which keeps
                // text readable on both light and dark photos.
                text.setShadowLayer(1.0f, -2.0f, -2.0f, backgroundColor);
            }
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            // A width of -1 is MATCH_PARENT, which has no parent to match when measured
            // unspecified, so it is replaced by the source width.
            if (lp.width == -1) {
                lp.width = sourceBitmap.getWidth();
                row.setLayoutParams(lp);
            }
        }
        // Minimum sizes make the unspecified measure in createBitmapFromView come out at least as
        // large as the source.
        watermarkText.getRoot().setMinimumWidth(sourceBitmap.getWidth());
        watermarkText.getRoot().setMinimumHeight(sourceBitmap.getHeight());
        Bitmap bitmap = createBitmapFromView(watermarkText.getRoot());
        if (bitmap == null) {
            Log.e(tag, "loadBitmapFromView error !!, bitmapView is null");
            return null;
        }
        // Drawn at the origin without scaling, so any part of the render larger than the source is
        // cut off.
        waBitmap = drawOverlay(sourceBitmap, bitmap);
        if (waBitmap == null) {
            Log.e(tag, "addWaterMark error !!, waBitmap is null");
            return null;
        }
        return waBitmap;
    }

    /**
     * Renders corner and center texts plus an optional center icon in one layout the size of the
     * source, then stretches that render over the source.
     */
    public Bitmap createDefaultWatermark(@NonNull Bitmap src, String leftAddress, String rightAddress, String lowerLeftAddress,
                                         String lowerRightAddress, String centerAddress, Bitmap overlayIcon, int centerTextSize, int centerTextColor, int centerBackgroundColor,
                                         int cornerTextSize, int cornerTextColor, int cornerBackgroundColor) {

        CornerMenuBaseBinding binding = DataBindingUtil
                .inflate(LayoutInflater.from(context), R.layout.watermark_default_style, null, false);
        binding.textUpperLeft.setText(leftAddress);
        binding.textUpperLeft.setTextSize((float) cornerTextSize);
        binding.textUpperLeft.setTextColor(cornerTextColor);
        // The corner shadow uses a 3-pixel blur, wider than the 1-pixel shadow of the tiled text.
        binding.textUpperLeft.setShadowLayer(3.0f, -2.0f, -2.0f, cornerBackgroundColor);

        binding.textUpperRight.setText(rightAddress);
        binding.textUpperRight.setTextSize((float) cornerTextSize);
        binding.textUpperRight.setTextColor(cornerTextColor);
        binding.textUpperRight.setShadowLayer(3.0f, -2.0f, -2.0f, cornerBackgroundColor);

        binding.textLowerLeft.setText(lowerLeftAddress);
        binding.textLowerLeft.setTextSize((float) cornerTextSize);
        binding.textLowerLeft.setTextColor(cornerTextColor);
        binding.textLowerLeft.setShadowLayer(3.0f, -2.0f, -2.0f, cornerBackgroundColor);

        binding.textLowerRight.setText(lowerRightAddress);
        binding.textLowerRight.setTextSize((float) cornerTextSize);
        binding.textLowerRight.setTextColor(cornerTextColor);
        binding.textLowerRight.setShadowLayer(3.0f, -2.0f, -2.0f, cornerBackgroundColor);

        // The center text view is hidden when empty, so it takes no space in the layout.
        if(TextUtils.isEmpty(centerAddress)) binding.textCenter.setVisibility(View.GONE);
        else {
            binding.textCenter.setText(centerAddress);
            binding.textCenter.setTextSize((float) centerTextSize);
            binding.textCenter.setTextColor(centerTextColor);
            binding.textCenter.setShadowLayer(3.0f, -2.0f, -2.0f, centerBackgroundColor);
        }

        if (overlayIcon == null) {
            binding.iconCenter.setVisibility(View.GONE);
        } else {
            binding.iconCenter.setImageBitmap(overlayIcon);
        }

        // Sizing the container to the source keeps the corner views at the image edges.
        ViewGroup.LayoutParams lp = binding.container.getLayoutParams();
        lp.width = src.getWidth();
        lp.height = src.getHeight();
        binding.container.setLayoutParams(lp);

        binding.getRoot().setMinimumWidth(src.getWidth());
        binding.getRoot().setMinimumHeight(src.getHeight());

        // With no upper-right text, upper-left may take 80% of the width; for a 1000 px wide
        // source, that is 800 px.
        if (TextUtils.isEmpty(rightAddress)) {
            ViewGroup.LayoutParams lp2 = binding.textUpperLeft.getLayoutParams();
            lp2.width = (int) ((((double) lp.width) * 0.8d));
            binding.textUpperLeft.setLayoutParams(lp2);
        }

        Bitmap bitmap = createBitmapFromView(binding.getRoot());
        if (bitmap == null) {
            Log.e(tag, "getImageWaterMarkFromView error !!, bitmapView is null");
            return null;
        }
        // resize true stretches the render to the source size, in case measuring made it larger.
        Bitmap waBitmap = overlayBitmap(src, bitmap, true);

        if (waBitmap == null) {
            Log.e(tag, "getImageWaterMarkFromView error !!, waBitmap is null");
            return null;
        }
        return waBitmap;
    }

    /**
     * Same tiling as createMultilineWatermark, but each row holds only ImageViews. The ctx
     * parameter is not used; the layout is inflated with the instance's Context.
     */
    public Bitmap createIconMultilineWatermark(Context ctx, Bitmap src , Bitmap waterMarkLogo, int rotation) {
        Bitmap waBitmap;

        WatermarkMultilineIconBinding watermarkMLIcon = DataBindingUtil
                .inflate(LayoutInflater.from(context), R.layout.watermark_multiline_icon, null, false);
        ViewGroup root = (ViewGroup) watermarkMLIcon.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) root.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                ImageView icon = (ImageView) row.getChildAt(j);
                // With no logo, each ImageView keeps whatever image the layout gives it, but it is
                // still rotated and faded.
                if (waterMarkLogo != null) {
                    icon.setImageBitmap(waterMarkLogo);
                }
                icon.setRotation(rotation);
                icon.setAlpha(0.4f);
            }
            // MATCH_PARENT rows get the source width, for the same reason as in
            // createMultilineWatermark.
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp.width == -1) {
                lp.width = src.getWidth();
                row.setLayoutParams(lp);
            }
        }
        watermarkMLIcon.getRoot().setMinimumWidth(src.getWidth());
        watermarkMLIcon.getRoot().setMinimumHeight(src.getHeight());

        Bitmap bitmap = createBitmapFromView(watermarkMLIcon.getRoot());
        if (bitmap == null) {
            Log.e(tag, "loadBitmapFromView error !!, bitmapView is null");
            return null;
        }
        waBitmap = drawOverlay(src, bitmap);
        if (waBitmap == null) {
            Log.e(tag, "addWaterMark error !!, waBitmap is null");
            return null;
        }
        return waBitmap;
    }

    /**
     * Returns a new bitmap with the size and config of the source, with the overlay drawn on top.
     * The source itself is not changed. Null inputs or any drawing error give null.
     */
    private Bitmap overlayBitmap(Bitmap sourceBitmap, Bitmap targetBitmap, boolean resize) {
        try {
            if (sourceBitmap == null || targetBitmap == null) {
                Log.e(tag, "src or waterMark is null !!");
                return null;
            }
            Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
            // When resize is true, the overlay is scaled to fill the source exactly; otherwise it
            // is drawn 1:1 from the top-left corner.
            if (resize) {
                // stretch the overlay over the whole source
                Rect dest = new Rect();
                dest.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                canvas.drawBitmap(targetBitmap, null, dest, null);
            } else {
                canvas.drawBitmap(targetBitmap, 0.0f, 0.0f, null);
            }
            return result;
        } catch (Exception e) {
            Log.e(tag, "addWaterMark error !! ", e);
            return null;
        }
    }

    /**
     * Draws a detached view into a new ARGB_8888 bitmap. The view has no parent, so it must be
     * measured and laid out here before drawing.
     */
    private Bitmap createBitmapFromView(View view) {
        try {
            if (view == null) {
                Log.e(tag, "view is null !!");
                return null;
            }
            // Measure specs of 0 mean UNSPECIFIED, so the view takes its own wanted size, which is
            // at least the minimums set by the callers.
            view.measure(0, 0);
            view.getMeasuredWidth();
            view.getMeasuredHeight();
            // A measured width or height of 0 makes createBitmap throw; the catch turns that into
            // a null result.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(tag, "loadBitmapFromView error !! ", e);
            return null;
        }
    }

    /**
     * Overlay drawn unscaled at the origin, used by both tiled layouts.
     */
    private Bitmap drawOverlay(Bitmap src, Bitmap overlay) {
        return overlayBitmap(src, overlay, false);
    }
}
