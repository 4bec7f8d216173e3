/*
 * Holds typed references to an audio-route picker layout whose root is a ConstraintLayout
 * containing five RadioButtons, a RadioGroup and one plain View. Callers inflate the layout
 * themselves and pass its root to bind. bind looks up each child by id in a fixed order and either
 * builds the binding with every reference set or throws at the first absent id. getRoot returns
 * the same root that was bound.
 */
package app.binding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class AudioRouteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind casts the root once and passes that result for both; it
   * is public so callers can reach the root container by name.
   */
  @NonNull
  public final ConstraintLayout clParent;

  @NonNull
  public final RadioButton cbxBluetooth;

  @NonNull
  public final RadioButton cbxHandset;

  @NonNull
  public final RadioButton cbxSpeaker;

  @NonNull
  public final RadioButton cbxUSB;

  @NonNull
  public final RadioButton cbxWired;

  @NonNull
  public final RadioGroup rgParent;

  @NonNull
  public final View viewHand;

  private AudioRouteBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clParent,
      @NonNull RadioButton cbxBluetooth, @NonNull RadioButton cbxHandset,
      @NonNull RadioButton cbxSpeaker, @NonNull RadioButton cbxUSB, @NonNull RadioButton cbxWired,
      @NonNull RadioGroup rgParent, @NonNull View viewHand) {
    this.rootView = rootView;
    this.clParent = clParent;
    this.cbxBluetooth = cbxBluetooth;
    this.cbxHandset = cbxHandset;
    this.cbxSpeaker = cbxSpeaker;
    this.cbxUSB = cbxUSB;
    this.cbxWired = cbxWired;
    this.rgParent = rgParent;
    this.viewHand = viewHand;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioRouteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The root itself becomes clParent, so a root that is not a ConstraintLayout fails here with
      // ClassCastException before any lookup runs.
      ConstraintLayout clParent = (ConstraintLayout) rootView;

      // id is overwritten before each lookup so a break leaves the failing one in it; e.g. if
      // cbxBluetooth and cbxHandset exist but cbxSpeaker does not, id holds R.id.cbxSpeaker.
      id = R.id.cbxBluetooth;
      RadioButton cbxBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (cbxBluetooth == null) {
        break missingId;
      }

      id = R.id.cbxHandset;
      RadioButton cbxHandset = ViewBindings.findChildViewById(rootView, id);
      if (cbxHandset == null) {
        break missingId;
      }

      id = R.id.cbxSpeaker;
      RadioButton cbxSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (cbxSpeaker == null) {
        break missingId;
      }

      id = R.id.cbxUSB;
      RadioButton cbxUSB = ViewBindings.findChildViewById(rootView, id);
      if (cbxUSB == null) {
        break missingId;
      }

      id = R.id.cbxWired;
      RadioButton cbxWired = ViewBindings.findChildViewById(rootView, id);
      if (cbxWired == null) {
        break missingId;
      }

      id = R.id.rgParent;
      RadioGroup rgParent = ViewBindings.findChildViewById(rootView, id);
      if (rgParent == null) {
        break missingId;
      }

      id = R.id.viewHand;
      View viewHand = ViewBindings.findChildViewById(rootView, id);
      if (viewHand == null) {
        break missingId;
      }

      return new AudioRouteBinding((ConstraintLayout) rootView, clParent, cbxBluetooth, cbxHandset,
          cbxSpeaker, cbxUSB, cbxWired, rgParent, viewHand);
    }
    // Reached only after a break, since success returns inside the block; getResourceName turns
    // the int id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
