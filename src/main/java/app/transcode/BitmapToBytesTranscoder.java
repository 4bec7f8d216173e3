/*
 * Compresses a Bitmap resource into an encoded byte array with a fixed format and quality,
 * releasing the input resource once encoding is done.
 */
package app.transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;

import java.io.ByteArrayOutputStream;

import app.bytes.ByteArrayResource;
import com.bumptech.glide.load.Options;

public class BitmapToBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {

    private final Bitmap.CompressFormat format;
    private final int                   quality;

    public BitmapToBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapToBytesTranscoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> toTranscode, Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        // Compression has to finish before recycle, since recycling the input resource may hand
        // its bitmap back to a pool; the bitmap must not be used after this.
        bitmap.compress(this.format, this.quality, os);
        toTranscode.recycle();
        return new ByteArrayResource(os.toByteArray());
    }

}
