/*
 * Binds the screen-share settings layout: a ConstraintLayout root holding a scroll view, a radio
 * group with two radio buttons, and three layout-and-text pairs for frame rate, sample buffer and
 * video size. inflate builds the layout and passes the root to bind. bind looks up all ten
 * children by id in a fixed order and builds the wrapper only when every one is present. Otherwise
 * it throws at the first missing child, naming its resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

@SuppressWarnings("NullableProblems")
public final class ScreenShareSettingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RadioButton delayTimeButton;

  @NonNull
  public final RadioButton videoQualityButton;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout frameRateLayout;

  @NonNull
  public final TextView frameRateText;

  @NonNull
  public final LinearLayout sampleBufferLayout;

  @NonNull
  public final TextView sampleBufferText;

  @NonNull
  public final RadioGroup screenshareSettingGroup;

  @NonNull
  public final LinearLayout videoSizeLayout;

  @NonNull
  public final TextView videoSizeText;

  /**
   * The parameter order differs from the field declaration order: the three text views come before
   * the three layouts. Callers must pass arguments in this order, since several share a type and
   * swapping them would compile but wire the wrong views.
   */
  private ScreenShareSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton delayTimeButton, @NonNull RadioButton videoQualityButton,
      @NonNull ScrollView scrollView, @NonNull TextView frameRateText,
      @NonNull TextView sampleBufferText, @NonNull TextView videoSizeText,
      @NonNull LinearLayout frameRateLayout, @NonNull LinearLayout sampleBufferLayout,
      @NonNull RadioGroup screenshareSettingGroup, @NonNull LinearLayout videoSizeLayout) {
    this.rootView = rootView;
    this.delayTimeButton = delayTimeButton;
    this.videoQualityButton = videoQualityButton;
    this.scrollView = scrollView;
    this.frameRateText = frameRateText;
    this.sampleBufferText = sampleBufferText;
    this.videoSizeText = videoSizeText;
    this.frameRateLayout = frameRateLayout;
    this.sampleBufferLayout = sampleBufferLayout;
    this.screenshareSettingGroup = screenshareSettingGroup;
    this.videoSizeLayout = videoSizeLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenShareSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenShareSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachment off gives the root parent-appropriate layout params while
    // leaving the adding to the code below.
    View root = inflater.inflate(R.layout.screen_setting_screen_share, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here, so the flag needs a real container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenShareSettingBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in this order, so when several are missing, the error names the
    // earliest one: the delay-time button first, the video-size layout last.
    missingId: {
      id = R.id.cbxDelayTime;
      RadioButton delayTimeButton = ViewBindings.findChildViewById(rootView, id);
      if (delayTimeButton == null) {
        break missingId;
      }

      id = R.id.cbxVideoQuality;
      RadioButton videoQualityButton = ViewBindings.findChildViewById(rootView, id);
      if (videoQualityButton == null) {
        break missingId;
      }

      id = com.pelnerio.facepro.R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvFrameRate;
      TextView frameRateText = ViewBindings.findChildViewById(rootView, id);
      if (frameRateText == null) {
        break missingId;
      }

      id = R.id.tvSampleBuffer;
      TextView sampleBufferText = ViewBindings.findChildViewById(rootView, id);
      if (sampleBufferText == null) {
        break missingId;
      }

      id = R.id.tvVideoSize;
      TextView videoSizeText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeText == null) {
        break missingId;
      }

      id = R.id.vgFrameRate;
      LinearLayout frameRateLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameRateLayout == null) {
        break missingId;
      }

      id = R.id.vgSampleBuffer;
      LinearLayout sampleBufferLayout = ViewBindings.findChildViewById(rootView, id);
      if (sampleBufferLayout == null) {
        break missingId;
      }

      id = R.id.vgScreenshareSetting;
      RadioGroup screenshareSettingGroup = ViewBindings.findChildViewById(rootView, id);
      if (screenshareSettingGroup == null) {
        break missingId;
      }

      id = R.id.vgVideoSize;
      LinearLayout videoSizeLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeLayout == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; a layout with a different root type fails with a
      // ClassCastException here.
      return new ScreenShareSettingBinding((ConstraintLayout) rootView, delayTimeButton,
          videoQualityButton, scrollView, frameRateText, sampleBufferText, videoSizeText,
          frameRateLayout, sampleBufferLayout, screenshareSettingGroup, videoSizeLayout);
    }
    // Turns the numeric id into its resource name so the error message shows which view was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
