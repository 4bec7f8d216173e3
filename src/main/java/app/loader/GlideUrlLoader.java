/*
 * Glide model loader that turns a GlideUrl into an HTTP InputStream fetch with a configurable
 * timeout. The Factory owns one ModelCache that every loader it builds shares. As a result, equal
 * URLs seen by different loaders resolve to one cached GlideUrl instance.
 */
package app.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;

public class GlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * 2500 is used when a request sets no value under this option. buildLoadData hands the value
     * to HttpUrlFetcher as its timeout.
     */
    public static final Option<Integer>
            TIMEOUT = Option.memory(
            "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",
            2500);

    @Nullable
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public GlideUrlLoader(@Nullable ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Nullable
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                                           @NonNull Options options) {
        if (modelCache != null) {
            // Size is fixed at 0 by 0, so the cache is keyed on the URL alone. The first instance
            // seen is stored, and later equal models are swapped for it.
            GlideUrl cachedModel = modelCache.get(model, 0, 0);
            if (cachedModel == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                model = cachedModel;
            }
        }

        // The option value is unboxed; the option's declared default is 2500.
        int timeout = options.get(TIMEOUT);
        return new ModelLoader.LoadData<>(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        return true;
    }

    /**
     * The default factory for {@link GlideUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Bounded at 500 entries and shared by all loaders this factory builds.
         */
        private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500);

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory factories) {
            return new GlideUrlLoader(modelCache);
        }

        @Override
        public void teardown() {

        }
    }
}
