package app.binding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Data binding base for watermark_multiline_icon, rows of icon tiles that WatermarkFactory draws over a photo.
 */
public abstract class WatermarkMultilineIconBinding extends ViewDataBinding {
  protected WatermarkMultilineIconBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
