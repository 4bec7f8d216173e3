/*
 * Binds the six views of the view_adjust_video layout (three spinners and three text views) to
 * typed fields, so callers reach them without repeated lookups. inflate builds the view tree and
 * hands its root to bind. bind looks up each child by ID in a fixed order and constructs the
 * binding only once all six are found. The first missing view aborts the whole bind with an
 * exception that names its resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class AdjustVideoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatSpinner bitrateSpinner;

  @NonNull
  public final AppCompatSpinner framerateSpinner;

  @NonNull
  public final AppCompatSpinner videoSizeSpinner;

  @NonNull
  public final TextView bitrateText;

  @NonNull
  public final TextView framerateText;

  @NonNull
  public final TextView videoSizeText;

  private AdjustVideoBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner bitrateSpinner, @NonNull AppCompatSpinner framerateSpinner,
      @NonNull AppCompatSpinner videoSizeSpinner, @NonNull TextView bitrateText,
      @NonNull TextView framerateText, @NonNull TextView videoSizeText) {
    this.rootView = rootView;
    this.bitrateSpinner = bitrateSpinner;
    this.framerateSpinner = framerateSpinner;
    this.videoSizeSpinner = videoSizeSpinner;
    this.bitrateText = bitrateText;
    this.framerateText = framerateText;
    this.videoSizeText = videoSizeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdjustVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view afterwards keeps the returned root
    // as the inflated layout itself, so bind searches the layout rather than the parent; when
    // attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.view_adjust_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdjustVideoBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, after a break, it still holds the resource ID of the
    // view that was not found.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below; reaching the
    // return inside it means every view was found.
    missingId: {
      id = R.id.spinnerBitrate;
      AppCompatSpinner bitrateSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, R.id.spinnerBitrate);
      if (bitrateSpinner == null) {
        break missingId;
      }

      id = R.id.spinnerFramerate;
      AppCompatSpinner framerateSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, R.id.spinnerFramerate);
      if (framerateSpinner == null) {
        break missingId;
      }

      id = R.id.spinnerVideoSize;
      AppCompatSpinner videoSizeSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, R.id.spinnerVideoSize);
      if (videoSizeSpinner == null) {
        break missingId;
      }

      id = R.id.tvBitrate;
      TextView bitrateText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvBitrate);
      if (bitrateText == null) {
        break missingId;
      }

      id = R.id.tvFramerate;
      TextView framerateText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvFramerate);
      if (framerateText == null) {
        break missingId;
      }

      id = R.id.tvVideoSize;
      TextView videoSizeText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvVideoSize);
      if (videoSizeText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type fails
      // here with a ClassCastException.
      return new AdjustVideoBinding((ConstraintLayout) rootView, bitrateSpinner, framerateSpinner,
          videoSizeSpinner, bitrateText, framerateText, videoSizeText);
    }
    // getResourceName turns the integer ID into its readable resource name, so the message
    // identifies the missing view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
