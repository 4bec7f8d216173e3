/*
 * Data-binding base holding a container, a photo editor, a label and a video renderer, plus a text
 * variable whose setter a subclass implements. VideoEditorBindingImpl fills these views from its
 * bindings array and copies text into label on each binding pass that finds text changed.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;

public abstract class VideoEditorBinding extends ViewDataBinding {
  /**
   * The last value given to setText; it reaches label only on the next binding pass.
   */
  protected String text;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final PhotoEditorView photoEditor;

  @NonNull
  public final TextView label;

  @NonNull
  public final VideoViewRenderer videoRenderer;

  /**
   * The views are stored as given; localFieldCount goes straight to ViewDataBinding.
   */
  protected VideoEditorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout container, PhotoEditorView photoEditor, TextView label,
      VideoViewRenderer videoRenderer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.photoEditor = photoEditor;
    this.label = label;
    this.videoRenderer = videoRenderer;
  }

  /**
   * Implementations store the value and schedule a rebind; null is passed on to the label as is.
   */
  public abstract void setText(@Nullable String text);
}
