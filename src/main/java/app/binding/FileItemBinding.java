/*
 * Keeps a file row layout in step with a FileInfo model. setFileInfo stores the model and marks it
 * dirty, and executeBindings later reads it and pushes date text, duration, size, selection colour
 * and display name into the views. The constructor locates every view once through mapBindings and
 * hands most of them to the base class, keeping the root layout and one name text itself. A single
 * mDirtyFlags word, guarded by synchronizing on this, records what changed: 0x1 for a new model,
 * 0x2 for invalidateAll. executeBindings takes and clears it, so a change made during a pass
 * triggers another.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;

public class FileItemBinding extends FileItemBindingBase {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps ids of views that carry no binding tag to their slot in the array mapBindings builds,
   * filling slots 5 to 13. Slot 0 is the root, and slots 1 to 4 are the tagged views whose text is
   * bound.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {

    sViewsWithIds.put(R.id.iv_item_file, 5);

    sViewsWithIds.put(R.id.iv_item_file_file_type, 6);

    sViewsWithIds.put(R.id.guideline3, 7);

    sViewsWithIds.put(R.id.guideline2, 8);

    sViewsWithIds.put(R.id.guideline1, 9);

    sViewsWithIds.put(R.id.guideline0, 10);

    sViewsWithIds.put(R.id.guideline4, 11);

    sViewsWithIds.put(R.id.guideline5, 12);

    sViewsWithIds.put(R.id.tvDownload, 13);

  }

  @NonNull

  private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

  @NonNull

  private final TextView nameText;

  public FileItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The array size 14 must cover every slot index used here, 0 through 13. Adding a view needs a
    // larger count and a matching put above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
  }
  private FileItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Passes the found views in the base constructor's parameter order. Each cast must match the
    // view type in the layout, or construction fails with a ClassCastException. The 0 is the count
    // of observable fields watched, which is why onFieldChange has nothing to handle.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[2]
        , (androidx.constraintlayout.widget.Guideline) bindings[10]
        , (androidx.constraintlayout.widget.Guideline) bindings[9]
        , (androidx.constraintlayout.widget.Guideline) bindings[8]
        , (androidx.constraintlayout.widget.Guideline) bindings[7]
        , (androidx.constraintlayout.widget.Guideline) bindings[11]
        , (androidx.constraintlayout.widget.Guideline) bindings[12]
        , (android.widget.ImageView) bindings[5]
        , (android.widget.ImageView) bindings[6]
        , (android.widget.TextView) bindings[4]
        , (android.widget.TextView) bindings[13]
        );
    // Clears the marker tags mapBindings used to locate the bound views, so those tags do not stay
    // on the views after lookup.
    this.tvFileExtra.setTag(null);
    this.tvFileSubtitle.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.nameText = (android.widget.TextView) bindings[1];
    this.nameText.setTag(null);
    this.tvFileName.setTag(null);
    // Associates this binding with the root view so it can later be retrieved from that view.
    setRootTag(root);
    // Marks everything dirty, so the first executeBindings fills every view even before any
    // FileInfo is set. With no model, the texts are cleared and the background is white.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Plain assignment replaces earlier bits. 0x2 alone is enough, because executeBindings
      // rebinds every view when either 0x1 or 0x2 is set.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any set bit, from setFileInfo or invalidateAll, means the views may still show values from
      // before the last change.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only this one variable id is accepted. Any other id leaves the binding untouched and returns
    // false, so the caller can tell the variable does not belong to this layout.
    if (6 == variableId) {
      setFileInfo((com.pelnerio.norlevan.model.FileInfo) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setFileInfo(@Nullable com.pelnerio.norlevan.model.FileInfo FileInfo) {
    this.fileInfo = FileInfo;
    synchronized(this) {
      // The lock keeps this bit from being lost to a concurrent executeBindings that is copying
      // and clearing the flags.
      mDirtyFlags |= 0x1L;
    }
    // Notifies property listeners, then schedules a rebind. The views change later in
    // executeBindings, not during this call.
    notifyPropertyChanged(6);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so there is no field change to react to and no rebind
    // is requested from here.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying and then zeroing under the lock means a setFileInfo that arrives while views are
      // being written sets a fresh bit. That change is handled on the next pass instead of being
      // wiped.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // fileInfo.isSelected() ? @color/selected_color_transparent : @color/white
    int fileInfoIsSelectedBackgroundColor = 0;
    // fileInfo.getFormattedDuration()
    java.lang.String fileInfoFormattedDuration = null;
    // fileInfo
    com.pelnerio.norlevan.model.FileInfo fileInfo = this.fileInfo;
    // fileInfo.isSelected()
    boolean fileInfoSelected = false;
    // fileInfo.getFormattedSize()
    java.lang.String fileInfoFormattedSize = null;
    // fileInfo.getFile()
    java.io.File fileInfoFile = null;
    // fileInfoFile != null
    boolean fileInfoFileJavaLangObjectNull = false;
    // fileInfo.getDateText()
    java.lang.String fileInfoDateText = null;
    // fileInfoFile != null ? fileInfoFile.getName() : fileInfo.getName()
    java.lang.String fileInfoFileNameFileInfoName = null;
    // fileInfo.getName()
    java.lang.String fileInfoName = null;
    // fileInfoFile.getName()
    java.lang.String fileInfoFileName = null;

    // Mask 0x3 matches after setFileInfo (0x1) or invalidateAll (0x2). With a null model the reads
    // below are skipped and the defaults stay: null texts, unselected, no file.
    if ((dirtyFlags & 0x3L) != 0) {



        if (fileInfo != null) {
          // read fileInfo.formattedDuration
          fileInfoFormattedDuration = fileInfo.getFormattedDuration();
          // read fileInfo.isSelected()
          fileInfoSelected = fileInfo.isSelected();
          // read fileInfo.formattedSize
          fileInfoFormattedSize = fileInfo.getFormattedSize();
          // read fileInfo.file
          fileInfoFile = fileInfo.getFile();
          // read fileInfo.dateText
          fileInfoDateText = fileInfo.getDateText();
        }
        if ((dirtyFlags & 0x3L) != 0) {
          if (fileInfoSelected) {
            dirtyFlags |= 0x20L;
                  }
          else {
            dirtyFlags |= 0x10L;
                  }
        }


        // read fileInfo.isSelected() ? @color/selected_color_transparent : @color/white
        fileInfoIsSelectedBackgroundColor = ((fileInfoSelected) ? (getColorFromResource(rootLayout, R.color.selected_color_transparent)) : (getColorFromResource(rootLayout, R.color.white)));

        // The presence of a File picks the name source: 0x8 when there is one, 0x4 when not. Only
        // the matching branch below reads a name.
        fileInfoFileJavaLangObjectNull = (fileInfoFile) != (null);
        if ((dirtyFlags & 0x3L) != 0) {
          if (fileInfoFileJavaLangObjectNull) {
            dirtyFlags |= 0x8L;
          }
          else {
            dirtyFlags |= 0x4L;
          }
        }
    }

        // With no File, the model's own name is shown. If the model itself is null, the name stays
        // null and the text is cleared.
        if ((dirtyFlags & 0x4L) != 0) {

                if (fileInfo != null) {
                    // read fileInfo.name
                    fileInfoName = fileInfo.getName();
                }
        }
        // Example: a File at /sdcard/clip.mp4 yields clip.mp4 here, which is shown in place of
        // whatever fileInfo.getName() returns.
        if ((dirtyFlags & 0x8L) != 0) {

                if (fileInfoFile != null) {
                    // read fileInfo.file.name
                    fileInfoFileName = fileInfoFile.getName();
                }
        }

    if ((dirtyFlags & 0x3L) != 0) {

        // read fileInfoFile != null ? fileInfoFileName : fileInfoName
        fileInfoFileNameFileInfoName = (fileInfoFileJavaLangObjectNull? fileInfoFileName : fileInfoName);
    }
    // All five views are written whenever either bit is set, even if only one value changed. Null
    // strings clear their text views.
    if ((dirtyFlags & 0x3L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvFileExtra, fileInfoDateText);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvFileSubtitle, fileInfoFormattedDuration);
      // The colour int is wrapped in a drawable, so a selected row gets selected_color_transparent
      // and any other row, including one with no model, gets white.
      androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.rootLayout, androidx.databinding.adapters.Converters.convertColorToDrawable(fileInfoIsSelectedBackgroundColor));
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, fileInfoFileNameFileInfoName);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvFileName, fileInfoFormattedSize);
    }
  }

  /**
   * Starts with every bit set, but the constructor's invalidateAll overwrites it with 0x2 before
   * any binding pass runs.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;
}
