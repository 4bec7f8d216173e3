/*
 * Holds one Resources object and uses it for every bitmap it wraps, leaving creation of the
 * drawable to LazyBitmapDrawableResource.
 */
package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.util.Preconditions;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into {@link BitmapDrawable}s using
 * a {@link Resources} object.
 */
public class ResourcesDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public ResourcesDrawableTranscoder(Resources resources) {
        // Fails at construction on a null Resources rather than at the first transcode.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
        // No pixels are copied; the returned resource wraps toTranscode and builds the drawable
        // only when get is called.
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
