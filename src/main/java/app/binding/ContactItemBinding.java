/*
 * Binds the contact-row layout. mapBindings fills nine view slots: slot 0 is the root, and slots 1
 * to 8 are the ids listed in sViewsWithIds. The private constructor hands those slots to the base
 * class and binds slot 1 through RootViewBinding. With no variables, the dirty flag only records
 * whether a pass is pending: invalidateAll sets it, and executeBindings clears it without writing
 * to any view.
 */
package app.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;

public class ContactItemBinding extends ContactItemBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Fixes each child id to its slot in the bindings array. Every slot number must stay below 9,
     * the array size passed to mapBindings.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.bottom_row, 1);
        sViewsWithIds.put(R.id.contact_item_checkbox, 2);
        sViewsWithIds.put(R.id.contact_item_avatar, 3);
        sViewsWithIds.put(R.id.layout_contact_info, 4);
        sViewsWithIds.put(R.id.contact_item_name, 5);
        sViewsWithIds.put(R.id.contact_item_title, 6);
        sViewsWithIds.put(R.id.contact_item_status_img, 7);
        sViewsWithIds.put(R.id.contact_item_status_msg, 8);
    }

    /**
     * @param bindingComponent The Binding Component instance to be used by this Binding.
     * @param root The root View instance from which views are to be retrieved.
     */

    public ContactItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root
                , ViewDataBinding.mapBindings(bindingComponent, root, 9, includes, sViewsWithIds));
    }

    private ContactItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count is 0, so no observable fields are watched. An empty slot 1 passes null
        // rather than calling RootViewBinding.bind with null. Slot 0, the root, goes last.
        super(bindingComponent, root, 0
                , (app.binding.RootViewBinding) (bindings[1] != null ? RootViewBinding.bind((android.view.View) bindings[1]) : null)
                , (com.pelnerio.norlevan.customview.circleimageview.CircularImageView) bindings[3]
                , (android.widget.CheckBox) bindings[2]
                , (android.widget.TextView) bindings[5]
                , (android.widget.ImageView) bindings[7]
                , (android.widget.TextView) bindings[8]
                , (android.widget.TextView) bindings[6]
                , (android.widget.LinearLayout) bindings[4]
                , (android.widget.RelativeLayout) bindings[0]
        );
        // Clears the tag on the base class's root view. Then setRootTag links root to this
        // binding, and invalidateAll queues the first pass.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
            synchronized(this) {
                    // Assigns rather than ORs, replacing any pending bits; 0x1 is the only flag
                    // this binding defines.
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
    public boolean setVariable(int variableId, Object variable)  {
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
            // Nothing is written to views, so clearing the flags is the whole pass and makes
            // hasPendingBindings report false until the next invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
