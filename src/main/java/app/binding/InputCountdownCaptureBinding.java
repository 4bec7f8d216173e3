/*
 * Gives typed access to the countdown-capture view's cancel and take-photo buttons, countdown
 * input field and countdown text, under a ConstraintLayout root. The one-argument inflate
 * delegates to the three-argument one with no parent; that one inflates the layout and passes its
 * root to bind. bind resolves the four children in order and throws on the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class InputCountdownCaptureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnTakePhoto;

  @NonNull
  public final EditText edtCountDown;

  @NonNull
  public final TextView tvCountDown;

  private InputCountdownCaptureBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnTakePhoto, @NonNull EditText edtCountDown,
      @NonNull TextView tvCountDown) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnTakePhoto = btnTakePhoto;
    this.edtCountDown = edtCountDown;
    this.tvCountDown = tvCountDown;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputCountdownCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root takes no layout params from a container and is attached
    // nowhere, so the caller must add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputCountdownCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_input_countdown_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputCountdownCaptureBinding bind(@NonNull View rootView) {
    int id;
    // Reaching the end of this block means all four views exist; any break skips the constructor
    // and goes to the exception, with id still holding the failed lookup.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      Button btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.edtCountDown;
      EditText edtCountDown = ViewBindings.findChildViewById(rootView, id);
      if (edtCountDown == null) {
        break missingId;
      }

      id = R.id.tvCountDown;
      TextView tvCountDown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountDown == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a ConstraintLayout.
      return new InputCountdownCaptureBinding((ConstraintLayout) rootView, btnCancel, btnTakePhoto,
          edtCountDown, tvCountDown);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
