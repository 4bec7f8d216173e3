package app.binding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Data binding base for watermark_text, whose TextViews all show one text.
 */
public abstract class TextListBinding extends ViewDataBinding {
  protected TextListBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  protected String text;
}
