/*
 * Glide loader that fetches MediaStore video Uris from the platform's thumbnail store. It builds
 * load data only for thumbnail-sized requests that ask for no particular frame, and returns null
 * otherwise.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import java.io.InputStream;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import app.signature.ObjectKey;

public class VideoUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public VideoUriLoader(Context context) {
        // Stores the application context rather than the one passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * True only when the VideoDecoder target-frame option reads -1. A null value or any real
     * timestamp counts as a chosen frame.
     */
    private boolean isFrameUnspecified(Options options) {
        Long frameTimeUs = options.get(VideoDecoder.TARGET_FRAME);
        return frameTimeUs != null && frameTimeUs == -1;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri model, int width, int height,
                                                           Options options) {
        // Both tests must pass. Example: a thumbnail-sized request with a target frame of
        // 5,000,000 µs gets null, so this loader does not serve it.
        return MediaStoreUtil.isThumbnailSize(width, height) && isFrameUnspecified(options)
                ? new ModelLoader.LoadData<>(new ObjectKey(model), ThumbFetcher.buildVideoFetcher(context, model))
                : null;
    }

    @Override
    public boolean handles(Uri o) {
        return MediaStoreUtil.isMediaStoreVideoUri(o);
    }

    /**
     * Factory for loading {@link InputStream}s from Uris pointing to videos.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new VideoUriLoader(context);
        }

        @Override
        public void teardown() {

        }
    }
}
