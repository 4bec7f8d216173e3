/*
 * Copies the GIF drawable's data buffer into a byte array and wraps it as a resource, without
 * re-encoding frames and without recycling the input resource.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import java.nio.ByteBuffer;

import app.bytes.ByteArrayResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.util.ByteBufferUtil;

public class GifDrawableToBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, Options options) {
        final ByteBuffer buf = toTranscode.get().getBuffer();
        final byte[] bytes = ByteBufferUtil.toBytes(buf);
        return new ByteArrayResource(bytes);
    }

}
