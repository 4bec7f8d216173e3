/*
 * Wraps the dialog_input layout, either inflating it or taking an existing root, and exposes its
 * TextInputLayout and TextInputEditText as final fields. Both inflate overloads end in bind, which
 * looks up each child by id. If a child is missing, bind throws a NullPointerException naming the
 * first id not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnerio.facepro.R;

public final class DialogInputBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final TextInputLayout layout;

  public final TextInputEditText value;

  private DialogInputBinding(FrameLayout rootView, TextInputLayout layout,
      TextInputEditText value) {
    this.rootView = rootView;
    this.layout = layout;
    this.value = value;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static DialogInputBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogInputBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the view by hand afterwards. parent may be null
    // only when attachToParent is false; otherwise addView throws.
    View root = inflater.inflate(com.pelnerio.facepro.R.layout.dialog_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogInputBinding bind(View rootView) {
    // On a missing child view, id holds the resource that was not found.
    int id;
    // A break leaves this labelled block early and falls through to the error path after it.
    missingId: {
      id = R.id.layout;
      TextInputLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.value;
      TextInputEditText value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // Reached only when both lookups succeed. A root that is not a FrameLayout fails here with a
      // ClassCastException.
      return new DialogInputBinding((FrameLayout) rootView, layout, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
