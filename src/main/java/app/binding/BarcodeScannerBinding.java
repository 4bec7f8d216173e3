/*
 * Binds three nullable variables to the visibility of a crop layout, a floating action button and
 * an image view. Each setter stores its value in a field inherited from CropScannerBinding, sets
 * one dirty bit and requests a rebind. executeBindings then takes and clears the dirty mask under
 * the instance lock and updates only the views whose bits are set. The constructor finds the views
 * once through mapBindings and calls invalidateAll, so the first pass sets every view.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.cropimage.CropLayout;

public class BarcodeScannerBinding extends CropScannerBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the scanner view's id to slot 4 of the bindings array; slots 0 to 3 hold the tagged,
     * bound views that mapBindings finds.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces this with 8, the
     * full-rebind bit.
     */
    private long mDirtyFlags = -1L;
    private final ConstraintLayout constraintRoot;

    static {
        sIncludes = null;
        sViewsWithIds.put(R.id.zxing_barcode_scanner, 4);
    }

    public BarcodeScannerBinding(DataBindingComponent bindingComponent, View root) {
        // The array size 5 must cover every slot index used in the constructor and in
        // sViewsWithIds, the highest being 4.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private BarcodeScannerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,  (CropLayout) bindings[2], (FloatingActionButton) bindings[1],  (ImageView) bindings[3],  (DecoratedBarcodeView) bindings[4]);
        // Clears the binding tags that mapBindings used to find these views; the scanner view was
        // found by id, so its tag is left as is.
        this.cropLayout.setTag(null);
        this.fabButton.setTag(null);
        this.constraintRoot = (ConstraintLayout) bindings[0];
        this.constraintRoot.setTag(null);
        this.imageView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setCropVisibility( Integer CropVisibility) {
        this.mCropVisibility = CropVisibility;
        synchronized (this) {
            // Set under the lock because executeBindings reads and resets the mask under the same
            // lock.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setImageEnabled( Boolean ImageEnabled) {
        this.mImageEnabled = ImageEnabled;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setFabVisible( Boolean FabVisible) {
        this.mFabVisible = FabVisible;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        // Property id 11 differs from dirty bit 4; setVariable uses the same id 11 to route a
        // value to this setter.
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        boolean ImageEnabled;
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Integer cropVisibility = this.mCropVisibility;
        Boolean imageEnabled = this.mImageEnabled;
        Boolean fabVisible = this.mFabVisible;
        int imageViewVisibility = 0;
        // Mask 9 is bit 1 or the full-rebind bit 8; safeUnbox turns a null Integer into 0, so a
        // null crop visibility gives 0 (View.VISIBLE).
        int cropLayoutmCropVisibilityInt0 = (9 & dirtyFlags) != 0 ? safeUnbox(cropVisibility) : 0;
        // bits 1/2/4 mark the three variables as dirty, 8 marks a full rebind
        if ((11 & dirtyFlags) != 0) {
            // safeUnbox maps a null Boolean to false, so an unset imageEnabled hides the image
            // view below.
            ImageEnabled = safeUnbox(imageEnabled);
            if (ImageEnabled) {
                dirtyFlags |= 32;
            } else {
                dirtyFlags |= 16;
            }
        } else {
            ImageEnabled = false;
        }
        int fabButtonFabVisibleViewVISIBLEViewGONE = 0;
        if ((12 & dirtyFlags) != 0) {
            boolean FabVisible = safeUnbox(fabVisible);
            if (FabVisible) {
                dirtyFlags |= 128;
            } else {
                dirtyFlags |= 64;
            }
            // true gives 0 (View.VISIBLE); false or null gives 8 (View.GONE).
            fabButtonFabVisibleViewVISIBLEViewGONE = FabVisible ? 0 : 8;
        }
        if ((11 & dirtyFlags) != 0) {
            // The image view depends on both variables, hence mask 11 (bits 1, 2 and 8). Example:
            // imageEnabled true with cropVisibility 4 gives 4, while imageEnabled false gives 8
            // whatever cropVisibility holds.
            imageViewVisibility = safeUnbox(Integer.valueOf(ImageEnabled ? safeUnbox(cropVisibility) : 8));
        }
        if ((9 & dirtyFlags) != 0) {
            this.cropLayout.setVisibility(cropLayoutmCropVisibilityInt0);
        }
        if ((12 & dirtyFlags) != 0) {
            this.fabButton.setVisibility(fabButtonFabVisibleViewVISIBLEViewGONE);
        }
        if ((11 & dirtyFlags) != 0) {
            this.imageView.setVisibility(imageViewVisibility);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true while any dirty bit is set, including right after construction.
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // An unknown id returns false, so the caller can tell the variable is not part of this
        // layout; a value of the wrong type throws ClassCastException at the cast.
        boolean variableSet = true;
        if (1 == variableId) {
            setCropVisibility((Integer) variable);
        } else if (2 == variableId) {
            setImageEnabled((Boolean) variable);
        } else if (11 == variableId) {
            setFabVisible((Boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count passed up is 0), so there is
        // nothing to react to.
        return false;
    }
}
