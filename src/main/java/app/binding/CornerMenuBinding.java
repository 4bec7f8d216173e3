/*
 * Data-binding class for a layout whose root LinearLayout holds a ConstraintLayout with four
 * corner text views, a center text view and a center icon. The constructor maps the view tree once
 * into an eight-slot array using the ID table built in the static block. It passes those slots to
 * the base class and then marks the binding dirty. executeBindings binds no values and only clears
 * the dirty flags.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.util.WatermarkFactory.BaseWatermark;

import com.pelnerio.facepro.R;

public class CornerMenuBinding extends CornerMenuBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view ID to its slot in the bindings array; slot 0, the root layout, has no entry
     * here and is read in the private constructor.
     */
    private static final SparseIntArray sViewsWithIds;

    @NonNull
    private final LinearLayout rootLayout;

    /**
     * The initial -1 is replaced by 0x2 when the constructor calls invalidateAll; only
     * executeBindings sets it back to 0, the one value hasPendingBindings treats as clean.
     */
    private long dirtyFlags = -1L;

    static {

        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.constrainLayout, 1);
        sViewsWithIds.put(R.id.topLeft, 2);
        sViewsWithIds.put(R.id.topRight, 3);
        sViewsWithIds.put(R.id.botRight, 4);
        sViewsWithIds.put(R.id.botLeft, 5);
        sViewsWithIds.put(R.id.tvCenter, 6);
        sViewsWithIds.put(R.id.ivIconCenter, 7);

    }

    public CornerMenuBinding(DataBindingComponent bindingComponent, View root) {
        // 8 is the slot count: the root at index 0 plus the seven IDs registered above at indices
        // 1 through 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {


        // Both this write and the read in hasPendingBindings hold the same lock, because a 64-bit
        // long write is not guaranteed atomic across threads.
        synchronized (this) {
            dirtyFlags = 0L;
        }

    }

    @Override
    public boolean hasPendingBindings() {

        synchronized (this) {
            if (dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {

        synchronized (this) {
            // requestRebind then schedules a pass that will call executeBindings.
            dirtyFlags = 0x2L;
        }

        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {

        boolean variableSet = false;

        // Only variable ID 5 is recognised; any other ID returns false, so the caller knows this
        // binding did not handle it.
        if (5 == variableId) {

            setHandler(null);

            variableSet = true;

        }

        return variableSet;
    }

    public void setHandler(@Nullable BaseWatermark handler) {

    }

    /**
     * The base constructor receives 0 observable fields, so no field changes are ever reported
     * here.
     */
    @Override
    protected boolean onFieldChange(int p1, Object p2, int p3) {

        return false;
    }

    private CornerMenuBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the base class's parameter order, not index order: for example slot
        // 5 (botLeft) comes first and slot 2 (topLeft) fifth.
        super(bindingComponent, root, 0
                , (TextView) bindings[5]
                , (TextView) bindings[4]
                , (ConstraintLayout) bindings[1]
                , (ImageView) bindings[7]
                , (TextView) bindings[2]
                , (TextView) bindings[3]
                , (TextView) bindings[6]

        );
        this.rootLayout = (LinearLayout) bindings[0];
        // setRootTag records this binding on root so it can be retrieved from the view later.
        this.rootLayout.setTag(null);
        setRootTag(root);

        invalidateAll();
    }
}
