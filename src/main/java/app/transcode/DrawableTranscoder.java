/*
 * Encodes a Drawable resource to bytes by dispatching on its runtime type to one of two injected
 * transcoders. Bitmap drawables go through the Bitmap transcoder after their bitmap is wrapped in
 * a BitmapResource backed by the pool, GIF drawables go to the GIF transcoder, and any other
 * drawable type yields null, so callers must handle a null result.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Options;

public final class DrawableTranscoder implements ResourceTranscoder<Drawable, byte[]> {

    private final BitmapPool                                 bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]>         bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]>    drawableTranscoder;

    public DrawableTranscoder(@NonNull BitmapPool bitmapPool,
                              @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                              @NonNull ResourceTranscoder<GifDrawable, byte[]> drawableTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.drawableTranscoder = drawableTranscoder;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
        final Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The bitmap is rewrapped as a Bitmap resource because the Bitmap transcoder accepts
            // only that type.
            return bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable)
                    .getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            return drawableTranscoder.transcode(passThrough(toTranscode), options);
        } else {
            return null;
        }
    }

    /**
     * Unchecked cast through a wildcard; it holds because transcode calls it only after the
     * instanceof GifDrawable check.
     */
    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> passThrough(Resource<Drawable> toTranscode) {
        return (Resource<GifDrawable>) (Resource<?>) toTranscode;
    }
}
