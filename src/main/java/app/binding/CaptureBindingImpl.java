/*
 * Binds the capture screen's views to fields and keeps one variable, a rotation angle, which it
 * applies to the zoom controls. The public constructor maps 40 view slots once, using the static
 * id table for slots 6–39. It hands those slots to the superclass and schedules a first bind.
 * Setting the angle through setVariable or setRotationDegrees stores it, sets bit 0x1 in
 * dirtyFlags and asks for a rebind. executeBindings later takes and clears the flags under the
 * object's lock and, if either bit is set, rotates the zoom container and its four labels.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnerio.facepro.R;

public class CaptureBindingImpl extends app.binding.CameraFragmentBinding  {

    /**
     * Null because no included sub-layouts are bound here; mapBindings receives it as is.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; the slots start at 6 because slots
        // 0–5 are filled from the layout's binding tags, not from ids.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.viewFinder, 6);
        sViewsWithIds.put(R.id.focusParent, 7);
        sViewsWithIds.put(R.id.focusMarkerContainer, 8);
        sViewsWithIds.put(androidx.navigation.ui.R.id.fill, 9);
        sViewsWithIds.put(R.id.bgCameraAction, 10);
        sViewsWithIds.put(R.id.btnTakePicture, 11);
        sViewsWithIds.put(R.id.btnGallery, 12);
        sViewsWithIds.put(R.id.btnSwitchCamera, 13);
        sViewsWithIds.put(R.id.switchExternalCamera, 14);
        sViewsWithIds.put(R.id.bgRecorderConfig, 15);
        sViewsWithIds.put(R.id.btnTimer, 16);
        sViewsWithIds.put(R.id.tvCustomTimer, 17);
        sViewsWithIds.put(R.id.btnGrid, 18);
        sViewsWithIds.put(R.id.btnFlash, 19);
        sViewsWithIds.put(R.id.btnHdr, 20);
        sViewsWithIds.put(R.id.btnExposure, 21);
        sViewsWithIds.put(R.id.btnClose, 22);
        sViewsWithIds.put(R.id.gridVertical1, 23);
        sViewsWithIds.put(R.id.gridVertical2, 24);
        sViewsWithIds.put(R.id.gridHorizontal1, 25);
        sViewsWithIds.put(R.id.gridHorizontal2, 26);
        sViewsWithIds.put(R.id.groupGridLines, 27);
        sViewsWithIds.put(R.id.llTimerOptions, 28);
        sViewsWithIds.put(R.id.btnTimerOff, 29);
        sViewsWithIds.put(R.id.btnTimer3, 30);
        sViewsWithIds.put(R.id.btnTimer10, 31);
        sViewsWithIds.put(R.id.btnCustomTimer, 32);
        sViewsWithIds.put(R.id.llFlashOptions, 33);
        sViewsWithIds.put(R.id.btnFlashOff, 34);
        sViewsWithIds.put(R.id.btnFlashAuto, 35);
        sViewsWithIds.put(R.id.btnFlashOn, 36);
        sViewsWithIds.put(R.id.flExposure, 37);
        sViewsWithIds.put(R.id.sliderExposure, 38);
        sViewsWithIds.put(R.id.tvCountDown, 39);
    }

    /**
     * 40 is the array length: the highest slot used is 39 (tvCountDown), so adding a slot above 39
     * means raising this count.
     */
    public CaptureBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }
    /**
     * Each slot is cast to the type the superclass constructor expects at that position, so the
     * argument order must follow the slot numbers exactly; a mismatched slot fails with
     * ClassCastException during construction. The 0 is the count of observed local fields, which
     * matches onFieldChange never reacting.
     */
    private CaptureBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[10]
            , (android.view.View) bindings[15]
            , (android.widget.ImageButton) bindings[22]
            , (android.widget.TextView) bindings[32]
            , (android.widget.ImageButton) bindings[21]
            , (android.widget.ImageButton) bindings[19]
            , (android.widget.ImageButton) bindings[35]
            , (android.widget.ImageButton) bindings[34]
            , (android.widget.ImageButton) bindings[36]
            , (android.widget.ImageButton) bindings[12]
            , (android.widget.ImageButton) bindings[18]
            , (android.widget.ImageButton) bindings[20]
            , (android.widget.ImageButton) bindings[13]
            , (android.widget.ImageButton) bindings[11]
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.ImageButton) bindings[31]
            , (android.widget.ImageButton) bindings[30]
            , (android.widget.ImageButton) bindings[29]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.FrameLayout) bindings[37]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[7]
            , (android.view.View) bindings[25]
            , (android.view.View) bindings[26]
            , (android.view.View) bindings[23]
            , (android.view.View) bindings[24]
            , (androidx.constraintlayout.widget.Group) bindings[27]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[1]
            , (com.google.android.material.slider.Slider) bindings[38]
            , (android.widget.ImageButton) bindings[14]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (androidx.camera.view.PreviewView) bindings[6]
            );
        // Slots 0–5 were located through their binding tags; the tags are cleared once mapping is
        // done so the views no longer carry them.
        this.cameraControls.setTag(null);
        this.llZoomOptions.setTag(null);
        this.tvZoom1x.setTag(null);
        this.tvZoom3x.setTag(null);
        this.tvZoomMax.setTag(null);
        this.tvZoomWide.setTag(null);
        // Links the root view to this binding so the data-binding library can find the binding
        // from the view later.
        this.setRootTag(root);
        // Schedules the first pass so the rotation is applied even if no angle is ever set; an
        // unset angle unboxes to 0.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: bit 0x2 alone is enough to force a full pass because
                // executeBindings tests the mask 0x3. The assignment also replaces the all-ones
                // starting value.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock the setters use, so a bit set just before this call
        // is seen.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 9: rotationDegrees
        if (9 == variableId) {
            // A non-Integer value for id 9 throws ClassCastException here; null is accepted and
            // later unboxes to 0.
            setRotationDegrees((java.lang.Integer) variable);
        }
        else {
            // Any other id is reported back as not handled rather than ignored silently.
            variableSet = false;
        }
            return variableSet;
    }

    public void setRotationDegrees(@Nullable java.lang.Integer RotationDegrees) {
        // The value is stored before the bit is raised, so any pass triggered by that bit reads
        // the new angle.
        this.selectedIndex = RotationDegrees;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // Uses the same id 9 as setVariable so listeners of that property are told of the change.
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the count passed up is 0), so this never asks for a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step; a setter that runs after this point sets
        // its bit again and requests another pass, so its change is not lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read after the flags are cleared; an angle written later arrives with its own bit and
        // its own pass.
        java.lang.Integer rotationDegrees = this.selectedIndex;
        int rotationDegreesSafeUnboxRotationDegrees = 0;

        // Example: setRotationDegrees(90) sets 0x1, 0x1 & 0x3 is non-zero, and safeUnbox yields
        // 90. A null angle yields 0, which turns the views back to no rotation.
        if ((dirtyFlags & 0x3L) != 0) {

                    // read androidx.databinding.ViewDataBinding.safeUnbox(rotationDegrees)
                    rotationDegreesSafeUnboxRotationDegrees = androidx.databinding.ViewDataBinding.safeUnbox(rotationDegrees);
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 11
            if(getBuildSdkInt() >= 11) {

                // The same angle is applied to the zoom options and their four labels so they
                // turn together.
                this.llZoomOptions.setRotation(rotationDegreesSafeUnboxRotationDegrees);
                this.tvZoom1x.setRotation(rotationDegreesSafeUnboxRotationDegrees);
                this.tvZoom3x.setRotation(rotationDegreesSafeUnboxRotationDegrees);
                this.tvZoomMax.setRotation(rotationDegreesSafeUnboxRotationDegrees);
                this.tvZoomWide.setRotation(rotationDegreesSafeUnboxRotationDegrees);
            }
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): rotationDegrees
        flag 1 (0x2L): null
    flag mapping end*/
}
