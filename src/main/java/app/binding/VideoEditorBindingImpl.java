/*
 * Concrete binding that maps four views and tracks two dirty bits: 0x1 for text and 0x2 for
 * "everything". setText stores the value, sets 0x1, notifies listeners and requests a rebind.
 * executeBindings reads and clears the mask under the lock and writes text into label if either
 * bit was set. invalidateAll in the constructor sets 0x2, so the label is written on the first
 * pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.pelnerio.facepro.R;

public class VideoEditorBindingImpl extends VideoEditorBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 0 and 1 (container and label) are absent because mapBindings finds them through
        // their binding tags, which the constructor clears. Slots 2 and 3 are found by these ids.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.videoViewRenderer, 2);
        sViewsWithIds.put(R.id.photoEditorView, 3);
    }

    public VideoEditorBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the array size for slots 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private VideoEditorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.pelnerio.norlevan.customview.PhotoEditorView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (com.pelnerio.norlevan.customview.VideoViewRenderer) bindings[2]
            );
        // Clears the binding tags used to locate these two views, now that the fields hold them.
        this.container.setTag(null);
        this.label.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x2 is not the text bit, but it lies inside the 0x3
                // mask in executeBindings, so the label is rewritten.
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

    // Variable id 3 is text.
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Id 3 is the only one accepted; other ids return false. A value that is not a String
        // throws ClassCastException at the cast.
        boolean variableSet = true;
        if (3 == variableId) {
            setText((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setText(@Nullable String Text) {
        // The field is written before the bit is set, so a binding pass that sees 0x1 also sees
        // the new text.
        this.text = Text;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    /**
     * No observable fields, so the empty switch never matches and field changes trigger nothing.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the mask in one locked step; a setText during the pass sets 0x1 again
        // and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String text = this.text;
        // For example, after setText the mask is 0x1, and 0x1 & 0x3 is nonzero; after
        // invalidateAll it is 0x2, and 0x2 & 0x3 is also nonzero. Either way the label is written.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.label, text);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): text
    flag mapping end*/
}
