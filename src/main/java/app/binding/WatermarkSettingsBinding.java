/*
 * An abstract data-binding holder for the watermark settings screen. The protected constructor
 * passes the binding component, root and local field count to ViewDataBinding and stores each
 * remaining view in the final field of the same name. No variables, setters or behaviour are
 * declared here; WatermarkSettingsBindingImpl supplies the binding cycle.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class WatermarkSettingsBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout centerIconParent;

  @NonNull
  public final RelativeLayout centerTextParent;

  @NonNull
  public final TextView centerValue;

  /**
   * chbEnableWatermark is the one CheckBox among these fields; all reading and setting of its
   * checked state happens outside this class.
   */
  @NonNull
  public final CheckBox chbEnableWatermark;

  @NonNull
  public final ImageView ivIconCenter;

  /**
   * The corner settings come in pairs for upperLeft, upperRight, lowerLeft and lowerRight: a
   * LinearLayout parent and a TextView value. Several centre settings follow the same
   * parent-and-value pattern with a Center suffix.
   */
  @NonNull
  public final LinearLayout lowerLeftParent;

  @NonNull
  public final TextView lowerLeftValue;

  @NonNull
  public final LinearLayout lowerRightParent;

  @NonNull
  public final TextView lowerRightValue;

  @NonNull
  public final LinearLayout parentImagePreview;

  @NonNull
  public final RelativeLayout parentUseWM;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final TextView rotation;

  @NonNull
  public final LinearLayout rotationParent;

  /**
   * textBackground, textBackgroundCenter, textColor and textColorCenter are plain View objects
   * rather than TextViews. Without a cast, only generic View methods such as background changes
   * apply to them.
   */
  @NonNull
  public final View textBackground;

  @NonNull
  public final View textBackgroundCenter;

  @NonNull
  public final LinearLayout textBgColorCenterParent;

  @NonNull
  public final LinearLayout textBgColorParent;

  @NonNull
  public final View textColor;

  @NonNull
  public final View textColorCenter;

  @NonNull
  public final LinearLayout textColorCenterParent;

  @NonNull
  public final LinearLayout textColorParent;

  @NonNull
  public final TextView textSize;

  @NonNull
  public final TextView textSizeCenter;

  @NonNull
  public final LinearLayout textSizeCenterParent;

  @NonNull
  public final LinearLayout textSizeParent;

  @NonNull
  public final TextView tileMode;

  @NonNull
  public final LinearLayout tileModeParent;

  @NonNull
  public final TextView tvDes;

  @NonNull
  public final LinearLayout upperLeftParent;

  @NonNull
  public final TextView upperLeftValue;

  @NonNull
  public final LinearLayout upperRightParent;

  @NonNull
  public final TextView upperRightValue;

  @NonNull
  public final LinearLayout vgCenterSetting;

  /**
   * Fields and parameters are both in alphabetical order of name, and many parameters share a
   * type, so two swapped LinearLayout or TextView arguments would compile but bind the wrong
   * views. WatermarkSettingsBindingImpl supplies them from its bindings array in exactly this
   * order.
   */
  protected WatermarkSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout centerIconParent, RelativeLayout centerTextParent, TextView centerValue,
      CheckBox chbEnableWatermark, ImageView ivIconCenter, LinearLayout lowerLeftParent,
      TextView lowerLeftValue, LinearLayout lowerRightParent, TextView lowerRightValue,
      LinearLayout parentImagePreview, RelativeLayout parentUseWM, ImageView previewImage,
      TextView rotation, LinearLayout rotationParent, View textBackground,
      View textBackgroundCenter, LinearLayout textBgColorCenterParent,
      LinearLayout textBgColorParent, View textColor, View textColorCenter,
      LinearLayout textColorCenterParent, LinearLayout textColorParent, TextView textSize,
      TextView textSizeCenter, LinearLayout textSizeCenterParent, LinearLayout textSizeParent,
      TextView tileMode, LinearLayout tileModeParent, TextView tvDes,
      LinearLayout upperLeftParent, TextView upperLeftValue, LinearLayout upperRightParent,
      TextView upperRightValue, LinearLayout vgCenterSetting) {
    // ViewDataBinding must be constructed first. _localFieldCount is the number of observable
    // fields it tracks, and WatermarkSettingsBindingImpl passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.centerIconParent = centerIconParent;
    this.centerTextParent = centerTextParent;
    this.centerValue = centerValue;
    this.chbEnableWatermark = chbEnableWatermark;
    this.ivIconCenter = ivIconCenter;
    this.lowerLeftParent = lowerLeftParent;
    this.lowerLeftValue = lowerLeftValue;
    this.lowerRightParent = lowerRightParent;
    this.lowerRightValue = lowerRightValue;
    this.parentImagePreview = parentImagePreview;
    this.parentUseWM = parentUseWM;
    this.previewImage = previewImage;
    this.rotation = rotation;
    this.rotationParent = rotationParent;
    this.textBackground = textBackground;
    this.textBackgroundCenter = textBackgroundCenter;
    this.textBgColorCenterParent = textBgColorCenterParent;
    this.textBgColorParent = textBgColorParent;
    this.textColor = textColor;
    this.textColorCenter = textColorCenter;
    this.textColorCenterParent = textColorCenterParent;
    this.textColorParent = textColorParent;
    this.textSize = textSize;
    this.textSizeCenter = textSizeCenter;
    this.textSizeCenterParent = textSizeCenterParent;
    this.textSizeParent = textSizeParent;
    this.tileMode = tileMode;
    this.tileModeParent = tileModeParent;
    this.tvDes = tvDes;
    this.upperLeftParent = upperLeftParent;
    this.upperLeftValue = upperLeftValue;
    this.upperRightParent = upperRightParent;
    this.upperRightValue = upperRightValue;
    this.vgCenterSetting = vgCenterSetting;
  }
}
