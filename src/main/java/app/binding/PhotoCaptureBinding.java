/*
 * Binds the photo-capture layout for data binding. The constructor maps the tree into ten slots,
 * passes slots 1 to 9 to PhotoCaptureBindingBase by type and keeps slot 0, the RelativeLayout
 * root, in its own field. This class defines no variables or expressions, so the dirty flags only
 * record that an initial pass is pending, and executeBindings just clears them.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;

public class PhotoCaptureBinding extends PhotoCaptureBindingBase  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Lists slots 1 to 9; slot 0 is not listed and holds the root, which the constructor keeps in
     * rootLayout.
     */
    private static final SparseIntArray sparseViews = new SparseIntArray();

    static {
        sparseViews.put(R.id.external_camera_view, 1);
        sparseViews.put(R.id.ll_camera_view, 2);
        sparseViews.put(R.id.tvStatus, 3);
        sparseViews.put(R.id.startStop, 4);
        sparseViews.put(R.id.tvDuration, 5);
        sparseViews.put(R.id.picturePreview, 6);
        sparseViews.put(R.id.photoView, 7);
        sparseViews.put(R.id.cancel, 8);
        sparseViews.put(R.id.save, 9);
    }

    @NonNull
    private final android.widget.RelativeLayout rootLayout;

    private long mDirtyFlags = -1L;

    public PhotoCaptureBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, includedLayouts, sparseViews));
    }
        private PhotoCaptureBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[8]
            , (com.serenegiant.usb.widget.UVCCameraTextureView) bindings[1]
            , (com.selvovel.glxss.common.ui.CameraTextureView) bindings[2]
            , (com.pelnerio.norlevan.customview.photoview.PhotoView) bindings[7]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.Button) bindings[9]
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Sets the single 0x1 flag and requests a rebind, so hasPendingBindings stays true until
        // the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Reports every id as handled yet stores nothing, as this class has no variables to set.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // No view is updated; clearing the flags under the lock is all a pass does, and
        // hasPendingBindings is false afterwards.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
