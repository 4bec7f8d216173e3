/*
 * Glide loader that serves MediaStore image Uris from the platform's thumbnail store, but only for
 * thumbnail-sized requests. handles picks out those Uris, and buildLoadData declines other sizes
 * by returning null.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import app.signature.ObjectKey;

public class UriModelLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public UriModelLoader(Context context) {
        // Keeping only the application context stops the loader from holding on to an activity
        // passed to it.
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri model, int width, int height,
                                                           Options options) {
        // The ObjectKey of the Uri is the cache key. For sizes outside MediaStoreUtil's thumbnail
        // range no LoadData is built, so this loader takes no part in that request.
        return MediaStoreUtil.isThumbnailSize(width, height)
                ? new ModelLoader.LoadData<>(new ObjectKey(model), ThumbFetcher.buildImageFetcher(context, model))
                : null;
    }

    @Override
    public boolean handles(Uri model) {
        return MediaStoreUtil.isMediaStoreImageUri(model);
    }

    /**
     * Factory for loading {@link InputStream}s from Uris.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UriModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }
}
