/*
 * Abstract data-binding base for a file list row. It keeps public final references to the row's
 * text views, image views and guidelines, all handed in by a subclass constructor. It also holds a
 * protected FileInfo variable that subclasses fill through setFileInfo.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.norlevan.model.FileInfo;

public abstract class FileItemBindingBase extends ViewDataBinding {

    /**
     * Bound variable visible only to subclasses; nothing in this class assigns it, so subclasses
     * store the value in setFileInfo.
     */
    protected FileInfo fileInfo;
    @NonNull
    public final TextView tvFileExtra;
    @NonNull
    public final TextView tvFileSubtitle;
    @NonNull
    public final Guideline guideline0;
    @NonNull
    public final Guideline guideline3;
    @NonNull
    public final Guideline guideline4;
    @NonNull
    public final Guideline guideline5;
    @NonNull
    public final Guideline guideline6;
    @NonNull
    public final Guideline guideline7;
    @NonNull
    public final ImageView ivFileIcon;
    @NonNull
    public final ImageView ivFileType;
    @NonNull
    public final TextView tvFileName;
    @NonNull
    public final TextView tvFileInfo;

    protected FileItemBindingBase(Object bindingComponent, View root, int localFieldCount
            , TextView tvFileExtra
            , TextView tvFileSubtitle
            , Guideline guideline0
            , Guideline guideline3
            , Guideline guideline4
            , Guideline guideline5
            , Guideline guideline6
            , Guideline guideline7
            , ImageView ivFileIcon
            , ImageView ivFileType
            , TextView tvFileName
            , TextView tvFileInfo
    ) {
        // Passes the binding component, root view and observable field count to ViewDataBinding
        // before any view field is assigned.
        super(bindingComponent, root, localFieldCount);
        this.tvFileExtra = tvFileExtra;
        this.tvFileSubtitle = tvFileSubtitle;
        this.guideline0 = guideline0;
        this.guideline3 = guideline3;
        this.guideline4 = guideline4;
        this.guideline5 = guideline5;
        this.guideline6 = guideline6;
        this.guideline7 = guideline7;
        this.ivFileIcon = ivFileIcon;
        this.ivFileType = ivFileType;
        this.tvFileName = tvFileName;
        this.tvFileInfo = tvFileInfo;
    }

    /**
     * Subclasses implement this to store the item, which may be null, and to bring the views up to
     * date with it.
     */
    public abstract void setFileInfo(@Nullable FileInfo filesInfo);}
