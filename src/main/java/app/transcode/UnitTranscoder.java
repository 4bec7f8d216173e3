package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * An {@link ResourceTranscoder} that returns the given {@link Resource} from
 * {@link #transcode(Resource, Options)} as is.
 */
public class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    /**
     * One shared instance serves every type. The unchecked cast holds because transcode returns
     * its argument unchanged.
     */
    private static final UnitTranscoder<Object> instance = new UnitTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> getInstance() {
        return (UnitTranscoder<Z>) instance;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> toTranscode, Options options) {
        // Returns the same resource object. Nothing is copied or recycled.
        return toTranscode;
    }
}
