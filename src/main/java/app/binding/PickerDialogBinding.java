/*
 * Binds a title string to one text view in a layout rooted in a CoordinatorLayout, and passes
 * twelve id-mapped views to the PickerBinding base. setTitle stores the title in the inherited
 * field, sets dirty bit 1 and requests a rebind. executeBindings writes the title when bit 1 or
 * the full-rebind bit 2 is set.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnerio.facepro.R;

public class PickerDialogBinding extends PickerBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * All bits stay set until the constructor's invalidateAll narrows the mask to 2.
     */
    private long mDirtyFlags =  -1L;
    private final CoordinatorLayout mboundView0;
    private final TextView mboundView1;

    static {
        sIncludes = null;
        // Slots 2 to 13 come from these ids; slots 0 and 1 are the root and the title view, found
        // through binding tags. Each index must match the cast applied to that slot in the
        // constructor.
        sViewsWithIds.put(R.id.constrainLayout, 2);
        sViewsWithIds.put(R.id.iv_close, 3);
        sViewsWithIds.put(R.id.iv_up, 4);
        sViewsWithIds.put(R.id.textView, 5);
        sViewsWithIds.put(R.id.view, 6);
        sViewsWithIds.put(com.pelnerio.facepro.R.id.search_bar, 7);
        sViewsWithIds.put(R.id.parentVideoView, 8);
        sViewsWithIds.put(R.id.video_view, 9);
        sViewsWithIds.put(R.id.iv_close_video_view, 10);
        sViewsWithIds.put(R.id.iv_resize_video_view, 11);
        sViewsWithIds.put(R.id.rv_dialog_picker_directories, 12);
        sViewsWithIds.put(R.id.fab, 13);
    }

    public PickerDialogBinding(DataBindingComponent bindingComponent, View root) {
        // Array size 14 covers the highest slot, 13.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private PickerDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base takes views in its own parameter order, not in slot order; for example, slot 13
        // (fab) is passed second. Changing either list means updating the other to match.
        super(bindingComponent, root, 0,
                (ConstraintLayout) bindings[2],
                (FloatingActionButton) bindings[13],
                (ImageView) bindings[3],
                (ImageView) bindings[10],
                (ImageView) bindings[11],
                (ImageView) bindings[4],
                (RelativeLayout) bindings[8],
                (RecyclerView) bindings[12],
                (EditText) bindings[7],
                (HorizontalScrollView) bindings[5],
                (VideoView) bindings[9],
                (View) bindings[6]);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        // Only the views found by tag have their tags cleared; views found by id are left alone.
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setTitle( String Title) {
        this.title = Title;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Property id 8 is the id setVariable routes to setTitle.
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        String title_ = null;
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // The title is read only when a rebind is due, and it is written even when null.
        if ((dirtyFlags & 3) != 0) {
            title_ = this.title;
            TextViewBindingAdapter.setText(this.mboundView1, title_);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 alone is enough to make the next pass rewrite the title.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only id 8 is accepted; any other id returns false, and a non-String value throws
        // ClassCastException.
        if (8 == variableId) {
            setTitle((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable objects are tracked, since the local field count passed up is 0.
        return false;
    }
}
