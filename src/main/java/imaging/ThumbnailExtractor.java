package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the picture that stands for a video (its frame at a given time) or an image file. With a
 * cache directory set, the picture is kept there as a JPEG and read back on the next call.
 */
public class ThumbnailExtractor {
    private final String sourcePath;
    private String cacheDirectory;

    public ThumbnailExtractor(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setCacheDirectory(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /** The frame at the given second of a video, or the image itself; null when neither can be read. */
    public Bitmap extract(double seconds) {
        File cached = cacheDirectory == null ? null
                : new File(cacheDirectory, "thumb_" + Integer.toHexString(sourcePath.hashCode()) + ".jpg");
        if (cached != null && cached.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        if (bitmap == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(sourcePath);
                bitmap = retriever.getFrameAtTime((long) (seconds * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        if (bitmap != null && cached != null) {
            cached.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cached)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException ignored) {
                // the picture is still returned; only the cache copy is missing
            }
        }
        return bitmap;
    }
}
