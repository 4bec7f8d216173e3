/*
 * Wraps the contact-manager screen, a ConstraintLayout root with a floating action button, a
 * RecyclerView and an included search bar, in typed references. Both inflate methods build the
 * view tree and pass it to bind. bind looks up each required child by id and either returns a
 * filled binding or throws, naming the first missing view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnerio.facepro.R;

public final class ContactManagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton floatingButton;

  @NonNull
  public final RecyclerView rvContactList;

  @NonNull
  public final SearchBarBinding searchBar;

  private ContactManagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton floatingButton, @NonNull RecyclerView rvContactList,
      @NonNull SearchBarBinding searchBar) {
    this.rootView = rootView;
    this.floatingButton = floatingButton;
    this.rvContactList = rvContactList;
    this.searchBar = searchBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactManagerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout itself rather than the parent the inflater
    // would return on attach, while parent still supplies layout params; attaching is done by hand
    // below.
    View root = inflater.inflate(com.pelnerio.facepro.R.layout.screen_personal_contact_manager,
        parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactManagerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.floating;
      FloatingActionButton floatingButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingButton == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.rvContactList;
      RecyclerView rvContactList = ViewBindings.findChildViewById(rootView, id);
      if (rvContactList == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.search_bar;
      View searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }
      // The included search bar gets its own nested binding, built from the view found under the
      // search_bar id.
      SearchBarBinding binding_searchBar = SearchBarBinding.bind(searchBar);

      return new ContactManagerBinding((ConstraintLayout) rootView, floatingButton, rvContactList,
          binding_searchBar);
    }
    // id still holds the id of the lookup that failed. For example, a layout without rvContactList
    // reports the rvContactList resource name, and the search bar is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
