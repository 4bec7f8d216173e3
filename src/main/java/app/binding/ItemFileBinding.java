/*
 * Binds one FileInfo to a file row. The background reflects the selected state, a label shows the
 * formatted duration, and the name text shows the File's name when a File is present, otherwise
 * the FileInfo name. setFileInfo stores the item, sets a dirty bit and requests a rebind.
 * executeBindings later takes and clears the dirty bits under the object lock, then writes all
 * three views. The constructor pulls views from a ten-slot array that mapBindings fills using the
 * static ID-to-slot table.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.model.FileInfo;

import java.io.File;

public class ItemFileBinding extends FileInfoBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final ConstraintLayout mboundView0;
    @NonNull
    private final TextView tvFileName;
    /**
     * Dirty bits: 1 means fileInfo changed and 2 means a full invalidation. executeBindings also
     * sets 4 and 8 locally to pick the name source.
     */
    private long mDirtyFlags;

    static {
        sIncludes = null;
        // Maps view IDs to slots in the bindings array. Slots 0 to 2 are not listed here, and the
        // constructor clears the tags of exactly those three views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_item_file, 3);
        sViewsWithIds.put(R.id.guideline3, 4);
        sViewsWithIds.put(R.id.guideline0, 5);
        sViewsWithIds.put(R.id.iv_item_file_file_type, 6);
        sViewsWithIds.put(R.id.guideline4, 7);
        sViewsWithIds.put(R.id.guideline5, 8);
        sViewsWithIds.put(R.id.guideline6, 9);

    }

    public ItemFileBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    /**
     * Slot numbers must match the table above: bindings[3] and [6] are the two image views, [2] is
     * passed as the text view, and slots 0 and 1 are the root and the name text kept in this
     * class.
     */
    private ItemFileBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (TextView) bindings[2]
                , (Guideline) bindings[5]
                , (Guideline) bindings[4]
                , (Guideline) bindings[7]
                , (Guideline) bindings[8]
                , (Guideline) bindings[9]
                , (ImageView) bindings[3]
                , (ImageView) bindings[6]
        );
        // Starts with all bits set; invalidateAll at the end then replaces this with 2 and
        // schedules the first binding.
        this.mDirtyFlags = -1L;
        this.label.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvFileName = (TextView) bindings[1];
        this.tvFileName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setFileInfo(FileInfo fileInfo) {
        this.mFileInfo = fileInfo;
        // The lock guards mDirtyFlags, which executeBindings reads and clears under the same lock.
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies the flags and then resets them, so a change arriving while the views are being
        // written sets fresh bits and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        FileInfo fileInfo = this.mFileInfo;

        int viewBackgroundColor = 0;
        File fileInfoFile = null;
        String fileInfoFormattedDuration = null;
        boolean fileInfoIsSelected = false;
        boolean fileInfoFileNotNull = false;
        java.lang.String fileInfoName = null;
        java.lang.String fileInfoFileName = null;

        // Mask 3 covers both a new FileInfo and invalidateAll. With a null FileInfo every value
        // stays at its default, which gives a white background and null texts.
        if ((dirtyFlags & 3) != 0) {


            if (fileInfo != null) {
                // read fileInfo.isSelected
                fileInfoIsSelected = fileInfo.isSelected();
                // read fileInfo.formattedDuration
                fileInfoFormattedDuration = fileInfo.getFormattedDuration();
                // read fileInfo.file
                fileInfoFile = fileInfo.getFile();
            }
            if ((dirtyFlags & 3) != 0) {
                if (fileInfoIsSelected) {
                    dirtyFlags |= 32;
                } else {

                    dirtyFlags |= 16;
                }
            }


            // selected items get the transparent highlight color, others white
            viewBackgroundColor =
                    fileInfoIsSelected ? ViewDataBinding
                            .getColorFromResource(mboundView0, R.color.selected_color_transparent)
                            : ViewDataBinding
                                    .getColorFromResource(mboundView0, R.color.white);
            // Chooses the name source. With a File present, bit 8 reads File.getName, so a File at
            // /x/a.mp4 shows a.mp4; without a File, bit 4 reads FileInfo.getName.
            fileInfoFileNotNull = (fileInfoFile) != (null);
            if ((dirtyFlags & 3) != 0) {
                if (fileInfoFileNotNull) {
                    dirtyFlags |= 8;
                } else {

                    dirtyFlags |= 4;
                }
            }
        }
        if ((dirtyFlags & 8) != 0) {


            if (fileInfo != null) {
                // read fileInfo.file.name
                if (fileInfoFile != null) {
                    fileInfoFileName = fileInfoFile.getName();
                }
            }
        }
        if ((dirtyFlags & 4) != 0) {


            if (fileInfo != null) {
                // read fileInfo.name
                fileInfoName = fileInfo.getName();
            }
        }

        if ((dirtyFlags & 3) != 0) {
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(viewBackgroundColor));
        }
        if ((dirtyFlags & 3) != 0) {

            TextViewBindingAdapter.setText(this.label, fileInfoFormattedDuration);
            // Only one of the two name values was read, and the same non-null test picks it here.
            TextViewBindingAdapter.setText(this.tvFileName, (fileInfoFileNotNull) ? (fileInfoFileName) : (fileInfoName));
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets the flags rather than ORing into them, so a pending bit 1 is replaced; bit 2
            // still passes every mask 3 check, so nothing is skipped.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Any other ID returns false. A value that is not a FileInfo fails the cast with
        // ClassCastException.
        if (6 == variableId) {
            setFileInfo((FileInfo) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the field count passed up is 0), so there is never
        // a field change to react to.
        return false;
    }
}
