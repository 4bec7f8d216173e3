/*
 * An abstract Glide module base whose applyOptions leaves the GlideBuilder untouched and whose
 * isEnabled reports true.
 */
package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

public abstract class AppGlideModule extends GlideModuleBase {

    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {

    }

    public boolean isEnabled() {
        return true;
    }
}
