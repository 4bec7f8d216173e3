/*
 * DrawableResource for any drawable, with a rough size estimate and nothing to release on recycle.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableResource extends DrawableResource {

  private SimpleDrawableResource(Drawable drawable) {
    super(drawable);
  }

  static Resource create(Drawable drawable) {
    // A null drawable gives a null resource, so the constructor's non-null check is never reached
    // with null.
    return drawable != null ? new SimpleDrawableResource(drawable) : null;
  }

  @Override
  public Class getResourceClass() {
    return drawable.getClass();
  }

  @Override
  public int getSize() {
    // Drawables without an intrinsic size report -1, so for example -1 x 10 x 4 = -40 is clamped
    // to 1.
    return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
  }

  @Override
  public void recycle() {
    // Nothing to do.
  }
}
