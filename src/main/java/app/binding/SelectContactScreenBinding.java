/*
 * Binds the contact selection screen: a ConstraintLayout root holding a TabLayout, an admin
 * participants frame, and a layout wrapping a ViewPager2. inflate creates the layout from
 * resources and hands the root to bind. bind finds the four children by id in a fixed order and
 * returns the wrapper. If any is missing it throws a NullPointerException with that child's
 * resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class SelectContactScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adminParticipants;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final LinearLayout viewPagerLayout;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Parameters put tabs before the admin frame, unlike the field order. Callers must follow this
   * order when constructing.
   */
  private SelectContactScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull TabLayout tabs, @NonNull FrameLayout adminParticipants,
      @NonNull LinearLayout viewPagerLayout, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.tabs = tabs;
    this.adminParticipants = adminParticipants;
    this.viewPagerLayout = viewPagerLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectContactScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // The short form inflates with no parent and without attaching, leaving the caller to place
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectContactScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachment happens below when requested.
    View root = inflater.inflate(R.layout.screen_select_contact, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectContactScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run tabs, admin frame, pager layout, then pager. The first absent one ends the
      // search, and its id is the one reported.
      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.vgAdminParticipants;
      FrameLayout adminParticipants = ViewBindings.findChildViewById(rootView, id);
      if (adminParticipants == null) {
        break missingId;
      }

      id = R.id.vgViewPager;
      LinearLayout viewPagerLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerLayout == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; any other root type throws a
      // ClassCastException.
      return new SelectContactScreenBinding((ConstraintLayout) rootView, tabs, adminParticipants,
          viewPagerLayout, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
