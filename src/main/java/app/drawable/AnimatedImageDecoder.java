/*
 * Builds Glide decoders for animated WebP and, on API 31 and later, animated AVIF, producing an
 * AnimatedImageDrawable through the platform ImageDecoder. Both factory methods wrap one core
 * instance. Glide asks handles first, which sniffs the image type from the header with the
 * supplied parsers. decode then turns the source into an ImageDecoder.Source and calls
 * decodeAnimated. The stream variant reads the whole stream into a ByteBuffer before decoding,
 * while the buffer variant passes its buffer straight through.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.resource.DefaultOnHeaderDecodedListener;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.util.Util;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class AnimatedImageDecoder {
  private final List parsers;

  private final ArrayPool bitmapPool;

  public static ResourceDecoder createStreamDecoder(
      List parsers, ArrayPool bitmapPool) {
    return new StreamDecoder(new AnimatedImageDecoder(parsers, bitmapPool));
  }

  public static ResourceDecoder createByteBufferDecoder(
      List parsers, ArrayPool bitmapPool) {
    return new ByteBufferDecoder(new AnimatedImageDecoder(parsers, bitmapPool));
  }

  private AnimatedImageDecoder(List parsers, ArrayPool bitmapPool) {
    this.parsers = parsers;
    this.bitmapPool = bitmapPool;
  }

  /**
   * Reads the header from the stream, using the array pool for temporary buffers, and then maps
   * the detected type.
   */
  boolean isAnimated(InputStream is) throws IOException {
    ImageType type = ImageHeaderParserUtils.getType(parsers, is, bitmapPool);
    return isAnimatedType(type);
  }

  boolean isAnimated(ByteBuffer byteBuffer) throws IOException {
    ImageType type = ImageHeaderParserUtils.getType(parsers, byteBuffer);
    return isAnimatedType(type);
  }

  /**
   * Animated WebP counts at any API level, and animated AVIF only at API 31 (S) or higher. Every
   * other type, including still images, gives false.
   */
  private boolean isAnimatedType(ImageType type) {
    return (type == ImageType.ANIMATED_WEBP)
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == ImageType.ANIMATED_AVIF);
  }

  /**
   * The listener applies the requested size and options once the header is decoded. If the result
   * is not an AnimatedImageDrawable, the load fails with an IOException instead of returning a
   * still image.
   */
  Resource decodeAnimated(ImageDecoder.Source source,
      int requestedWidth,
      int requestedHeight,
      Options options) throws IOException {
    Drawable drawable =
        ImageDecoder.decodeDrawable(
            source, new DefaultOnHeaderDecodedListener(requestedWidth, requestedHeight, options));
    if (drawable instanceof AnimatedImageDrawable) {
      return new AnimatedImageResource((AnimatedImageDrawable) drawable);
    } else {
      throw new IOException("Received unexpected drawable type for animated image, failing: " + drawable);
    }
  }

  private static final class AnimatedImageResource
      implements Resource {
    private final AnimatedImageDrawable animatedDrawable;

    AnimatedImageResource(AnimatedImageDrawable animatedDrawable) {
      this.animatedDrawable = animatedDrawable;
    }

    @Override
    public int getSize() {
      // Estimates memory as width times height times 4 bytes per ARGB_8888 pixel, doubled; a 100 x
      // 100 image gives 100*100*4*2 = 80000.
      return animatedDrawable.getIntrinsicWidth()
          * animatedDrawable.getIntrinsicHeight()
          * Util.getBytesPerPixel(Bitmap.Config.ARGB_8888) * 2;
    }

    @Override
    public void recycle() {
      // Stops the animation and removes all registered animation callbacks, so a recycled drawable
      // neither runs nor reports animation events.
      animatedDrawable.stop();
      animatedDrawable.clearAnimationCallbacks();
    }

    @Override
    public Class getResourceClass() {
      // Reports Drawable, not AnimatedImageDrawable, as the resource class.
      return Drawable.class;
    }

    @Override
    public AnimatedImageDrawable get() {
      return animatedDrawable;
    }
  }

  private static final class ByteBufferDecoder implements ResourceDecoder {
    private final AnimatedImageDecoder decoder;

    ByteBufferDecoder(AnimatedImageDecoder decoder) {
      this.decoder = decoder;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
      // The source must be a ByteBuffer; any other type throws ClassCastException at this cast.
      return handles((ByteBuffer) source, options);
    }

    @Override
    public Resource decode(Object source,
        int width,
        int height,
        Options options) throws IOException {
      return decode((ByteBuffer) source, width, height, options);
    }

    public Resource decode(ByteBuffer source,
        int width,
        int height,
        Options options) throws IOException {
      ImageDecoder.Source imageDecoderSource = ImageDecoder.createSource(source);
      return decoder.decodeAnimated(imageDecoderSource, width, height, options);
    }

    public boolean handles(ByteBuffer source, Options options) throws IOException {
      return decoder.isAnimated(source);
    }
  }

  private static final class StreamDecoder implements ResourceDecoder {
    private final AnimatedImageDecoder decoder;

    StreamDecoder(AnimatedImageDecoder decoder) {
      this.decoder = decoder;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
      return handles((InputStream) source, options);
    }

    @Override
    public Resource decode(Object source,
        int width,
        int height,
        Options options) throws IOException {
      return decode((InputStream) source, width, height, options);
    }

    public Resource decode(InputStream source,
        int width,
        int height,
        Options options) throws IOException {
      // ImageDecoder is fed a buffer, so the whole stream is read into memory first, and this call
      // consumes the stream.
      ImageDecoder.Source imageDecoderSource =
          ImageDecoder.createSource(ByteBufferUtil.fromStream(source));
      return decoder.decodeAnimated(imageDecoderSource, width, height, options);
    }

    public boolean handles(InputStream source, Options options) throws IOException {
      return decoder.isAnimated(source);
    }
  }
}
