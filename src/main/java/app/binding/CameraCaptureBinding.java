/*
 * Binds the capture screen's layout into the view fields declared by FragmentCaptureBinding and
 * keeps the timer-options layout and four zoom views rotated to a given angle. The constructor
 * maps the view tree into a 29-slot array, passes each slot to the superclass by type, then marks
 * everything dirty. setVariable or setRotationDegrees flags a change and requests a rebind.
 * executeBindings later reads and clears the flags under the object's lock and applies the angle,
 * so the dirty-flag word is the state these paths share.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;

public class CameraCaptureBinding extends FragmentCaptureBinding  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Maps view ids to slots 6 to 28 of the bindings array; slots 0 to 5 are not listed here and
     * mapBindings fills them without this table.
     */
    private static final SparseIntArray sparseViews = new SparseIntArray();

    static {
        sparseViews.put(R.id.previewView, 6);
        sparseViews.put(R.id.focusParent, 7);
        sparseViews.put(R.id.focusMarkerContainer, 8);
        sparseViews.put(androidx.navigation.ui.R.id.fill, 9);
        sparseViews.put(R.id.switchExternalCamera, 10);
        sparseViews.put(R.id.bgRecorderConfig, 11);
        sparseViews.put(R.id.btnSetting, 12);
        sparseViews.put(R.id.btnGrid, 13);
        sparseViews.put(R.id.tvResolution, 14);
        sparseViews.put(R.id.btnFlash, 15);
        sparseViews.put(R.id.btnMute, 16);
        sparseViews.put(R.id.btnClose, 17);
        sparseViews.put(R.id.tvCaptureDuration, 18);
        sparseViews.put(R.id.bgCameraAction, 19);
        sparseViews.put(R.id.camera_button, 20);
        sparseViews.put(R.id.parentCapture, 21);
        sparseViews.put(R.id.capture_button, 22);
        sparseViews.put(R.id.btnPauseResume, 23);
        sparseViews.put(R.id.gridVertical1, 24);
        sparseViews.put(R.id.gridVertical2, 25);
        sparseViews.put(R.id.gridHorizontal1, 26);
        sparseViews.put(R.id.gridHorizontal2, 27);
        sparseViews.put(R.id.groupGridLines, 28);
    }

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x2 at once;
     * any nonzero value means a rebind is pending.
     */
    private long mDirtyFlags = -1L;

    public CameraCaptureBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, includedLayouts, sparseViews));
    }
    private CameraCaptureBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[19]
            , (android.view.View) bindings[11]
            , (android.widget.ImageButton) bindings[17]
            , (android.widget.ImageButton) bindings[15]
            , (android.widget.ImageButton) bindings[13]
            , (com.pelnerio.norlevan.customview.ButtonMicrophone) bindings[16]
            , (android.widget.ImageButton) bindings[23]
            , (android.widget.ImageButton) bindings[12]
            , (android.widget.ImageButton) bindings[20]
            , (android.widget.ImageButton) bindings[22]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[7]
            , (android.view.View) bindings[26]
            , (android.view.View) bindings[27]
            , (android.view.View) bindings[24]
            , (android.view.View) bindings[25]
            , (androidx.constraintlayout.widget.Group) bindings[28]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.camera.view.PreviewView) bindings[6]
            , (android.widget.ImageButton) bindings[10]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the tag each of these views carries from the layout; setRootTag then links the
        // root view back to this binding.
        this.rootLayout.setTag(null);
        this.timerOptionsLayout.setTag(null);
        this.zoomOne.setTag(null);
        this.zoomThree.setTag(null);
        this.zoomMax.setTag(null);
        this.zoomHalf.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending rotation bit is dropped; executeBindings
                // treats 0x2 like 0x1 through its 0x3 mask, so the angle is still applied.
                mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
        // 9 is the rotation variable's id, matching the notifyPropertyChanged call in
        // setRotationDegrees; any other id returns false to report it was not handled, and a
        // non-Integer value for id 9 throws ClassCastException.
        if (9 == variableId) {
            setRotationDegrees((java.lang.Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setRotationDegrees(@Nullable java.lang.Integer RotationDegrees) {
        // Stores the boxed value as given, null included; the bit is then set under the same lock
        // that executeBindings uses to read and clear the flags.
        this.mRotationDegrees = RotationDegrees;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and zeroes the flags in one locked step, so a change flagged after this point
        // survives for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer rotationDegrees = mRotationDegrees;
        int getRotationDegreesInt0 = 0;

        if ((dirtyFlags & 0x3L) != 0) {
                // safeUnbox turns a null angle into 0, so clearing the variable resets the views
                // to no rotation.
                getRotationDegreesInt0 = ViewDataBinding.safeUnbox(rotationDegrees);
        }
        // The 0x3 mask fires for a rotation change or a full invalidation. Example: after
        // setRotationDegrees(90) the flags are 0x1, so 90f goes to all five views; with neither
        // bit set the views keep their current rotation.
        if ((dirtyFlags & 0x3L) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            float getRotationDegreesInt0Float0 = getRotationDegreesInt0;

            this.timerOptionsLayout.setRotation(getRotationDegreesInt0Float0);
            this.zoomOne.setRotation(getRotationDegreesInt0Float0);
            this.zoomThree.setRotation(getRotationDegreesInt0Float0);
            this.zoomMax.setRotation(getRotationDegreesInt0Float0);
            this.zoomHalf.setRotation(getRotationDegreesInt0Float0);
        }
    }
    /* flag mapping
        flag 0 (0x1L): rotationDegrees
        flag 1 (0x2L): invalidateAll
        flag mapping end*/
}
