package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Data binding base for watermark_default_style: the four corner texts and the centre text and icon of the
 * default watermark.
 */
public abstract class CornerMenuBaseBinding extends ViewDataBinding {
  @NonNull
  public final TextView textLowerLeft;

  @NonNull
  public final TextView textLowerRight;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView iconCenter;

  @NonNull
  public final TextView textUpperLeft;

  @NonNull
  public final TextView textUpperRight;

  @NonNull
  public final TextView textCenter;

  protected CornerMenuBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textLowerLeft, TextView textLowerRight, ConstraintLayout container,
      ImageView iconCenter, TextView textUpperLeft, TextView textUpperRight, TextView textCenter) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textLowerLeft = textLowerLeft;
    this.textLowerRight = textLowerRight;
    this.container = container;
    this.iconCenter = iconCenter;
    this.textUpperLeft = textUpperLeft;
    this.textUpperRight = textUpperRight;
    this.textCenter = textCenter;
  }
}
