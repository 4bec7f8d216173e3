/*
 * Declares typed references for a data-binding file-item layout: badge and thumbnail images, a
 * label and five guidelines. How a FileInfo reaches those views is left to a subclass's
 * setFileInfo.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.norlevan.model.FileInfo;

public abstract class FileInfoBinding extends ViewDataBinding {
  @NonNull
  public final ImageView badge;

  @NonNull
  public final Guideline bottomGuide;

  @NonNull
  public final Guideline centerGuide;

  @NonNull
  public final Guideline leftGuide;

  @NonNull
  public final TextView label;

  @NonNull
  public final Guideline rightGuide;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final Guideline topGuide;

  /**
   * Holds the bound FileInfo for subclasses; nothing in this class writes it.
   */
  protected FileInfo mFileInfo;

  /**
   * Parameters arrive in a different order from the fields, with label first and the two
   * ImageViews last, so a caller that swaps two Guideline arguments compiles yet binds the wrong
   * view.
   */
  protected FileInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView label, Guideline bottomGuide, Guideline centerGuide, Guideline leftGuide,
      Guideline rightGuide, Guideline topGuide, ImageView badge, ImageView thumbnail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.badge = badge;
    this.bottomGuide = bottomGuide;
    this.centerGuide = centerGuide;
    this.leftGuide = leftGuide;
    this.label = label;
    this.rightGuide = rightGuide;
    this.thumbnail = thumbnail;
    this.topGuide = topGuide;
  }

  public abstract void setFileInfo(@Nullable FileInfo fileInfo);
}
