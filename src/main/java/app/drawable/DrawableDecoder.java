/*
 * Glide decoder that accepts any source and wraps it, cast to Drawable, in a
 * SimpleDrawableResource; width, height and options are ignored, so no resizing happens.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class DrawableDecoder implements ResourceDecoder {
  @Override
  public boolean handles(Object source, Options options) {
    return isDrawableDecodable((Drawable) source, options);
  }

  public Resource decodeResource(Drawable source,
      int width,
      int height,
      Options options) {
    return SimpleDrawableResource.create(source);
  }

  /**
   * Always true, so handles never rejects a source; a non-Drawable source instead throws
   * ClassCastException at the cast.
   */
  public boolean isDrawableDecodable(Drawable source, Options options) {
    return true;
  }

  @Override
  public Resource decode(Object source, int width, int height, Options options) {
    return decodeResource((Drawable) source, width, height, options);
  }
}
