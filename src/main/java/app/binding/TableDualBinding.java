package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Data binding base of the layout the call screen includes as its bottom table
 * (CallScreenBinding.bottomBinding).
 */
public abstract class TableDualBinding extends ViewDataBinding {
  protected TableDualBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }
}
