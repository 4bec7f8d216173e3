/*
 * Wraps a RelativeLayout search bar holding a clear-all image and an edit field. bind finds both
 * by id and returns the wrapper, or throws with the name of the first missing one.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class SearchBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Marked nullable, but bind throws before construction whenever either child is missing, so a
   * binding built by bind holds both.
   */
  @Nullable
  public final ImageView clearAllButton;

  @Nullable
  public final EditText searchEdit;

  private SearchBarBinding(@NonNull RelativeLayout rootView, @Nullable ImageView clearAllButton,
      @Nullable EditText searchEdit) {
    this.rootView = rootView;
    this.clearAllButton = clearAllButton;
    this.searchEdit = searchEdit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchBarBinding bind(@NonNull View rootView) {
    int id;
    // The clear-all button is checked before the edit field, and id records whichever lookup broke
    // out.
    missingId: {
      id = R.id.search_clearall;
      ImageView clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.search_edt;
      EditText searchEdit = ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      // A root of a type other than RelativeLayout makes this cast throw.
      return new SearchBarBinding((RelativeLayout) rootView, clearAllButton, searchEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
