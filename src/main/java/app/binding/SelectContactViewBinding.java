/*
 * Binds a contact picker view whose ConstraintLayout root holds a RecyclerView and a search
 * EditText. Only the three-argument inflate is offered, and it passes the root to bind. bind finds
 * both children by id and returns the wrapper, or throws with the resource name of the first
 * missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class SelectContactViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchBar;

  private SelectContactViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull EditText searchBar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.searchBar = searchBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No single-argument overload exists in this class, so callers always state the parent and
   * whether to attach.
   */
  @NonNull
  public static SelectContactViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, possibly null, is used only for layout params; attachment is done by addView
    // below.
    View root = inflater.inflate(R.layout.view_select_contact, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws here, so attaching needs a container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectContactViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The recycler view is checked first, then the search field. id keeps whichever lookup
      // failed, for the error message.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.search_bar;
      EditText searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      return new SelectContactViewBinding((ConstraintLayout) rootView, recyclerView, searchBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
