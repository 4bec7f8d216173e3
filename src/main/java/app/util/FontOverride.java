/*
 * Swaps one of Typeface's static font fields by reflection, so code that reads that field
 * afterwards gets a font loaded from assets, and resetFont puts Typeface.DEFAULT back.
 * defaultFontName must match a declared static field of Typeface; views that already took the old
 * Typeface keep it. Every failure, including a missing asset or field, is only logged.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public abstract class FontOverride {
    public static void setCustomFont(Context context, String defaultFontName, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontName);
            defaultFontTypefaceField.setAccessible(true);
            // The null receiver works because the field is static.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e("font", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontName);
        }
    }

    public static void resetFont(Context context, String defaultFontName) {
        try {
            final Typeface customFontTypeface = Typeface.DEFAULT;
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontName);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("font", "Can not set DEFAULT font instead of " + defaultFontName);
        }
    }
}
