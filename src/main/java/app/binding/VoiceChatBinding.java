/*
 * Binds a voice-input screen laid out in a ConstraintLayout: three Guidelines, a ScrollView, an
 * audio Visualizer, cancel and send images, and several status and result texts. There are two
 * inflate entry points, and the one-argument form delegates with no parent and no attaching. Both
 * end in bind, which resolves thirteen children in a fixed order and throws naming the first id it
 * cannot find. getRoot returns the root that was bound.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.audioanimation.Visualizer;

public final class VoiceChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound to R.id.glHorizontial, whose spelling differs from this field's name, so searches for
   * the id must use that spelling.
   */
  @NonNull
  public final Guideline glHorizontal;

  @NonNull
  public final Guideline glVerticalFirst;

  @NonNull
  public final Guideline glVerticalSecond;

  /**
   * Several field names are built from their ids with the prefix moved to the end: svSpeech2Text
   * becomes speech2TextScroll, and viewAudioVisualizer becomes audioVisualizer.
   */
  @NonNull
  public final ScrollView speech2TextScroll;

  @NonNull
  public final TextView speech2TextResult;

  @NonNull
  public final Visualizer audioVisualizer;

  @NonNull
  public final ImageView cancelView;

  /**
   * Only View is required here, so the layout may use any widget under the viewRelease2Send id.
   */
  @NonNull
  public final View release2SendView;

  @NonNull
  public final ImageView sendTextView;

  @NonNull
  public final TextView speech2TextView;

  @NonNull
  public final FrameLayout speech2TextResultView;

  @NonNull
  public final TextView touchingCancelStatus;

  @NonNull
  public final TextView touchingStatus;

  private VoiceChatBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline glHorizontal,
      @NonNull Guideline glVerticalFirst, @NonNull Guideline glVerticalSecond,
      @NonNull ScrollView speech2TextScroll, @NonNull TextView speech2TextResult,
      @NonNull Visualizer audioVisualizer, @NonNull ImageView cancelView,
      @NonNull View release2SendView, @NonNull ImageView sendTextView,
      @NonNull TextView speech2TextView, @NonNull FrameLayout speech2TextResultView,
      @NonNull TextView touchingCancelStatus, @NonNull TextView touchingStatus) {
    this.rootView = rootView;
    this.glHorizontal = glHorizontal;
    this.glVerticalFirst = glVerticalFirst;
    this.glVerticalSecond = glVerticalSecond;
    this.speech2TextScroll = speech2TextScroll;
    this.speech2TextResult = speech2TextResult;
    this.audioVisualizer = audioVisualizer;
    this.cancelView = cancelView;
    this.release2SendView = release2SendView;
    this.sendTextView = sendTextView;
    this.speech2TextView = speech2TextView;
    this.speech2TextResultView = speech2TextResultView;
    this.touchingCancelStatus = touchingCancelStatus;
    this.touchingStatus = touchingStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so inflate returns the
    // ConstraintLayout root itself and bind can cast it; the adding happens on the next lines.
    View root = inflater.inflate(R.layout.screen_voice_chat, parent, false);
    if (attachToParent) {
      // Callers passing attachToParent true must supply a non-null parent, because it is
      // dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceChatBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The root is not cast before these lookups, so a root of the wrong type only surfaces at
      // the cast in the constructor call below, after all thirteen lookups pass.
      id = R.id.glHorizontial;
      Guideline glHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (glHorizontal == null) {
        break missingId;
      }

      id = R.id.glVerticalFirst;
      Guideline glVerticalFirst = ViewBindings.findChildViewById(rootView, id);
      if (glVerticalFirst == null) {
        break missingId;
      }

      id = R.id.glVerticalSecond;
      Guideline glVerticalSecond = ViewBindings.findChildViewById(rootView, id);
      if (glVerticalSecond == null) {
        break missingId;
      }

      id = R.id.svSpeech2Text;
      ScrollView speech2TextScroll = ViewBindings.findChildViewById(rootView, id);
      if (speech2TextScroll == null) {
        break missingId;
      }

      id = R.id.tvSpeech2TextResult;
      TextView speech2TextResult = ViewBindings.findChildViewById(rootView, id);
      if (speech2TextResult == null) {
        break missingId;
      }

      id = R.id.viewAudioVisualizer;
      Visualizer audioVisualizer = ViewBindings.findChildViewById(rootView, id);
      if (audioVisualizer == null) {
        break missingId;
      }

      id = R.id.viewCancel;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.viewRelease2Send;
      View release2SendView = ViewBindings.findChildViewById(rootView, id);
      if (release2SendView == null) {
        break missingId;
      }

      id = R.id.viewSendText;
      ImageView sendTextView = ViewBindings.findChildViewById(rootView, id);
      if (sendTextView == null) {
        break missingId;
      }

      id = R.id.viewSpeech2Text;
      TextView speech2TextView = ViewBindings.findChildViewById(rootView, id);
      if (speech2TextView == null) {
        break missingId;
      }

      id = R.id.viewSpeech2TextResult;
      FrameLayout speech2TextResultView = ViewBindings.findChildViewById(rootView, id);
      if (speech2TextResultView == null) {
        break missingId;
      }

      id = R.id.viewTouchingCancelStatus;
      TextView touchingCancelStatus = ViewBindings.findChildViewById(rootView, id);
      if (touchingCancelStatus == null) {
        break missingId;
      }

      id = R.id.viewTouchingStatus;
      TextView touchingStatus = ViewBindings.findChildViewById(rootView, id);
      if (touchingStatus == null) {
        break missingId;
      }

      // Fourteen arguments follow in constructor order, and the three Guidelines and several
      // TextViews share types, so swapping any two of the same type would still compile.
      return new VoiceChatBinding((ConstraintLayout) rootView, glHorizontal, glVerticalFirst,
          glVerticalSecond, speech2TextScroll, speech2TextResult, audioVisualizer, cancelView,
          release2SendView, sendTextView, speech2TextView, speech2TextResultView,
          touchingCancelStatus, touchingStatus);
    }
    // Runs only after a break; e.g. if viewSendText is absent, the nine lookups before it have
    // passed, id holds R.id.viewSendText, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
