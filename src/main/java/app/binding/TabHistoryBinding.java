/*
 * Binds the history tab: a RelativeLayout root holding an empty-state view, a floating action
 * image and a history RecyclerView. inflate builds the layout and calls bind. bind finds the
 * empty-state view and binds it through EmptyViewBinding before looking up the other two children.
 * Any missing child stops the process with an exception naming it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class TabHistoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A nested binding rather than a raw view, so the empty state's image and text are reached
   * through its own fields.
   */
  @NonNull
  public final EmptyViewBinding emptyView;

  @NonNull
  public final ImageView fabButton;

  @NonNull
  public final RecyclerView historyRecyclerView;

  private TabHistoryBinding(@NonNull RelativeLayout rootView, @NonNull EmptyViewBinding emptyView,
      @NonNull ImageView fabButton, @NonNull RecyclerView historyRecyclerView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.fabButton = fabButton;
    this.historyRecyclerView = historyRecyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller adds the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachment is handled below.
    View root = inflater.inflate(R.layout.screen_tab_history, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this line throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabHistoryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.emptyView;
      // Found as a plain View, because its children are resolved by the nested bind call below.
      View emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      // Binding the empty view first means a missing image or text inside it throws from
      // EmptyViewBinding.bind with that child's id, before the action image or recycler is
      // checked.
      EmptyViewBinding binding_emptyView = EmptyViewBinding.bind(emptyView);

      id = R.id.fabbuttonV2;
      ImageView fabButton = ViewBindings.findChildViewById(rootView, id);
      if (fabButton == null) {
        break missingId;
      }

      id = R.id.rvHistory;
      RecyclerView historyRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (historyRecyclerView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws a ClassCastException.
      return new TabHistoryBinding((RelativeLayout) rootView, binding_emptyView, fabButton,
          historyRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
