/*
 * The concrete binding for the watermark settings layout. The public constructor has mapBindings
 * walk the root into a 35-slot array, with slot 0 the root ConstraintLayout and slots 1 to 34 the
 * views listed in sViewsWithIds; the private constructor then hands those slots to
 * WatermarkSettingsBinding in its parameter order. The layout declares no variables or observed
 * fields, so the binding cycle only sets and clears mDirtyFlags: invalidateAll marks it dirty and
 * asks for a rebind, and executeBindings clears it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;

public class WatermarkSettingsBindingImpl extends WatermarkSettingsBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Each put pairs a view's resource ID with its slot in the bindings array. Slot numbers must
    // match the indexes read in the private constructor: centerIconParent goes to slot 13, and
    // bindings[13] is the first view argument.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.parentUseWM, 1);
    sViewsWithIds.put(R.id.chbEnableWatermark, 2);
    sViewsWithIds.put(R.id.parentImagePreview, 3);
    sViewsWithIds.put(R.id.previewImage, 4);
    sViewsWithIds.put(R.id.tvDes, 5);
    sViewsWithIds.put(R.id.tileModeParent, 6);
    sViewsWithIds.put(R.id.tileMode, 7);
    sViewsWithIds.put(R.id.vgCenterSetting, 8);
    sViewsWithIds.put(R.id.rotationParent, 9);
    sViewsWithIds.put(R.id.rotation, 10);
    sViewsWithIds.put(R.id.centerTextParent, 11);
    sViewsWithIds.put(R.id.centerValue, 12);
    sViewsWithIds.put(R.id.centerIconParent, 13);
    sViewsWithIds.put(R.id.ivIconCenter, 14);
    sViewsWithIds.put(R.id.textSizeCenterParent, 15);
    sViewsWithIds.put(R.id.textSizeCenter, 16);
    sViewsWithIds.put(R.id.textColorCenterParent, 17);
    sViewsWithIds.put(R.id.textColorCenter, 18);
    sViewsWithIds.put(R.id.textBgColorCenterParent, 19);
    sViewsWithIds.put(R.id.textBackgroundCenter, 20);
    sViewsWithIds.put(R.id.upperLeftParent, 21);
    sViewsWithIds.put(R.id.upperLeftValue, 22);
    sViewsWithIds.put(R.id.upperRightParent, 23);
    sViewsWithIds.put(R.id.upperRightValue, 24);
    sViewsWithIds.put(R.id.lowerLeftParent, 25);
    sViewsWithIds.put(R.id.lowerLeftValue, 26);
    sViewsWithIds.put(R.id.lowerRightParent, 27);
    sViewsWithIds.put(R.id.lowerRightValue, 28);
    sViewsWithIds.put(R.id.textSizeParent, 29);
    sViewsWithIds.put(R.id.textSize, 30);
    sViewsWithIds.put(R.id.textColorParent, 31);
    sViewsWithIds.put(R.id.textColor, 32);
    sViewsWithIds.put(R.id.textBgColorParent, 33);
    sViewsWithIds.put(R.id.textBackground, 34);
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  public WatermarkSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 35 is the array length: slot 0 plus the 34 IDs mapped above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds));
  }
  private WatermarkSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 0 means no observable local fields. Each later argument is cast from the slot for the
    // matching superclass parameter, so reordering either list or the ID table miswires views or
    // fails a cast.
    super(bindingComponent, root, 0
        , (android.widget.RelativeLayout) bindings[13]
        , (android.widget.RelativeLayout) bindings[11]
        , (android.widget.TextView) bindings[12]
        , (android.widget.CheckBox) bindings[2]
        , (android.widget.ImageView) bindings[14]
        , (android.widget.LinearLayout) bindings[25]
        , (android.widget.TextView) bindings[26]
        , (android.widget.LinearLayout) bindings[27]
        , (android.widget.TextView) bindings[28]
        , (android.widget.LinearLayout) bindings[3]
        , (android.widget.RelativeLayout) bindings[1]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.TextView) bindings[10]
        , (android.widget.LinearLayout) bindings[9]
        , (android.view.View) bindings[34]
        , (android.view.View) bindings[20]
        , (android.widget.LinearLayout) bindings[19]
        , (android.widget.LinearLayout) bindings[33]
        , (android.view.View) bindings[32]
        , (android.view.View) bindings[18]
        , (android.widget.LinearLayout) bindings[17]
        , (android.widget.LinearLayout) bindings[31]
        , (android.widget.TextView) bindings[30]
        , (android.widget.TextView) bindings[16]
        , (android.widget.LinearLayout) bindings[15]
        , (android.widget.LinearLayout) bindings[29]
        , (android.widget.TextView) bindings[7]
        , (android.widget.LinearLayout) bindings[6]
        , (android.widget.TextView) bindings[5]
        , (android.widget.LinearLayout) bindings[21]
        , (android.widget.TextView) bindings[22]
        , (android.widget.LinearLayout) bindings[23]
        , (android.widget.TextView) bindings[24]
        , (android.widget.LinearLayout) bindings[8]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the root's tag; setRootTag then records this binding on the root view.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the single dirty bit. Any nonzero value makes hasPendingBindings report true
        // until executeBindings resets it.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // There are no variables to set, so it returns true for any id and stores nothing.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // With no expressions to evaluate, the pass only clears the dirty bits, under the same
        // lock that invalidateAll uses.
        mDirtyFlags = 0;
    }
  }
  /**
   * Starts as all ones, but the constructor's invalidateAll call replaces it with 0x1.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
