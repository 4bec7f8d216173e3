/*
 * Lists the files of one directory in a RecyclerView and lets the user open folders, step back up,
 * and select files either singly or up to a limit. Opening a folder (onItemClick) or going up
 * (reloadCurrentDirectory) rebuilds items as fresh FileInfo rows, updates currentPath and reports
 * it to the PickerFilterListener. Selection is held in two places: the selected flag on each
 * FileInfo row, and selectedFiles, a list that bindFile matches by path to flag rows again after
 * navigation. Each row gets a thumbnail suited to its file type. Missing video and image
 * thumbnails are generated in the background, and the row is rebound once one is made.
 */
package app.filebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.FileInfoBinding;
import app.filebrowser.query.FileQueries;
import app.util.AsyncTaskHelper;
import app.util.MediaFileHelper;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.model.FileInfo;

import image.glide2.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import picker.FileToggleListener;
import picker.PickerFilterListener;

public class DirectoryListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, and new File("") has no parent, so canNavigateUp and reloadCurrentDirectory
     * report false until a folder row has been opened.
     */
    private String currentPath = "";
    /**
     * Raw list of FileInfo rows for currentPath, so every access casts to FileInfo. It is
     * replaced, not edited, on each navigation.
     */
    private List items = null;
    /**
     * multiSelect follows setSelectionLimit. When directoriesOnly is true, both listing paths drop
     * entries that are not directories.
     */
    private boolean multiSelect = false, directoriesOnly = false;
    /**
     * -1 means there is no cap on how many files multi-select mode may collect.
     */
    private int selectionLimit = -1;
    private LayoutInflater inflater;
    private Context context;
    private PickerFilterListener navigator;
    private FileToggleListener callback;
    /**
     * Files chosen in multi-select mode. The list outlives directory changes, which replace every
     * FileInfo, so bindFile compares paths to mark rows again.
     */
    private List<File> selectedFiles;


    public DirectoryListAdapter(Context context, List items, PickerFilterListener navigator, FileToggleListener callback) {
        this.context = context;
        this.items = items;
        this.navigator = navigator;
        this.callback = callback;
        selectedFiles = new ArrayList<>();
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Moves up: lists the parent of currentPath and makes that parent current. Returns false when
     * there is no parent or it can't be listed.
     */
    public boolean reloadCurrentDirectory() {
        File target = new File(currentPath);
        // Example: with currentPath "/sdcard/DCIM" the parent is "/sdcard", which is listed and
        // becomes currentPath.
        File parent = target.getParentFile();
        if (parent != null) {
            File[] childirs = parent.listFiles();
            List<FileInfo> tmp = new ArrayList<FileInfo>();
            // If the parent can't be listed, the items, the path and the listeners stay unchanged.
            if (childirs != null) {
                if (directoriesOnly) {
                    for (File childir : childirs) {
                        if (childir.isDirectory()) {
                            tmp.add(new FileInfo(childir));
                        }
                    }
                } else {
                    for (File childir : childirs) {
                        tmp.add(new FileInfo(childir));
                    }
                }
                items = tmp;
                notifyDataSetChanged();
                currentPath = parent.getPath();
                navigator.onPathChanged(currentPath);
                // In single-select mode a null toggle tells the callback that no file is chosen
                // any more, since the rows just changed. Multi-select keeps its choices in
                // selectedFiles.
                if (!multiSelect && callback != null)
                    callback.onFileToggled(null);
            }
            return childirs != null;
        } else {
            return false;
        }
    }

    /**
     * Uses the same parent test as reloadCurrentDirectory but does no listing, so it can be true
     * while reloading still fails on an unreadable parent. Example: "" and "/" both give false.
     */
    public boolean canNavigateUp() {
        File target = new File(currentPath);
        File parent = target.getParentFile();
        return parent != null;
    }

    public void bindItem(FileViewHolder holder, int position) {
        holder.bindFile(context, (FileInfo) items.get(position));
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new FileViewHolder(DataBindingUtil.inflate(inflater, R.layout.item_file,
                parent, false));
    }

    /**
     * Flips the row at position. In multi-select mode it adds or removes that file in
     * selectedFiles and redraws only that row. In single-select mode it clears every flagged row
     * in the current list and flags this one.
     */
    public void toggleSelection(int position) {
        if (multiSelect) {
            if (((FileInfo) items.get(position)).isSelected()) {
                ((FileInfo) items.get(position)).setSelected(false);
                for (int j = 0; j < selectedFiles.size(); j++) {
                    // Files are matched by path string, so entries added while another directory
                    // was shown are still found.
                    if (selectedFiles.get(j).getPath().equals(((FileInfo) items.get(position)).getFile().getPath())) {
                        selectedFiles.remove(j);
                    }
                }
            } else {
                // Only adding is capped. Example: with limit 3 and three files already held, a
                // fourth tap shows the toast and leaves the row unflagged. With -1 the check never
                // blocks.
                if (selectedFiles.size() >= selectionLimit && selectionLimit != -1) {
                    Toast.makeText(context, context.getString(R.string.selection_limiter_pix, selectionLimit), Toast.LENGTH_SHORT).show();
                    return;
                }
                ((FileInfo) items.get(position)).setSelected(true);
                selectedFiles.add(((FileInfo) items.get(position)).getFile());
            }
            notifyItemChanged(position);
        } else {
            // Single-select touches only the flags in items, not selectedFiles. The earlier choice
            // is unflagged before the new one is set, so at most one row here shows as selected.
            for (int i = 0; i < items.size(); i++) {
                if (((FileInfo) items.get(i)).isSelected()) {
                    ((FileInfo) items.get(i)).setSelected(false);
                    notifyItemChanged(i);
                }
            }
            ((FileInfo) items.get(position)).setSelected(true);
            notifyItemChanged(position);
        }
    }

    /**
     * Example: 5 turns on multi-select with a cap of 5. A value of 1, 0 or -1 leaves single-select
     * mode, where the cap is not consulted.
     */
    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
        multiSelect = selectionLimit > 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FileViewHolder) holder, position);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private FileInfoBinding binding;

        public FileViewHolder(FileInfoBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * A folder replaces the rows with its listing and becomes currentPath. Any other file is
         * toggled and then reported to the callback.
         */
        private void onItemClick(FileInfo info, View view) {
            File selected = info.getFile();
            if (selected.isDirectory()) {
                final List<FileInfo> tmp = new ArrayList<FileInfo>();
                File[] files = selected.listFiles();
                // If listing fails, the old rows, currentPath and the navigator stay.
                if (files != null) {
                    if (directoriesOnly) {
                        for (File file : files) {
                            if (file.isDirectory()) {
                                tmp.add(new FileInfo(file));
                            }
                        }
                    } else {
                        for (File file : files) {
                            tmp.add(new FileInfo(file));
                        }
                    }
                    items = tmp;
                    notifyDataSetChanged();
                    currentPath = selected.getPath();
                    navigator.onPathChanged(currentPath);
                    if (!multiSelect && callback != null)
                        callback.onFileToggled(null);
                }
            } else {
                // Toggling runs first, so the row's flag and selectedFiles are updated before the
                // callback hears about the file. The callback gets the file even when the limit
                // check refused it.
                toggleSelection(getAdapterPosition());
                callback.onFileToggled(selected);
            }
        }

        public void bindFile(Context context, FileInfo info) {
            // Restores the flag for files picked in multi-select mode before the directory was
            // listed again. It only ever sets true and never clears.
            for (File file : selectedFiles) {
                if (file.getPath().equals(info.getFile().getPath())) {
                    info.setSelected(true);
                }
            }

            // Integer codes from FileQueries choose the thumbnail. The case comments name them,
            // and any other value falls to the unknown-format icon.
            int category = FileQueries.getFileCategory(info.getFile());
            switch (category) {
                case 2: // audio
                    // Embedded art is read on the binding thread during each bind. When art is
                    // found it becomes the thumbnail, with a play badge on top.
                    Bitmap art = FileQueries.loadEmbeddedArt(info.getFile());
                    if (art != null) {
                        ImageLoader.createGlide(context).load(art).into(binding.thumbnail);
                        binding.badge.setVisibility(View.VISIBLE);
                        ImageLoader.createGlide(context).load(R.drawable.ic_play_music).into(binding.badge);
                    } else {
                        ImageLoader.createGlide(context).load(R.drawable.ic_music).into(binding.thumbnail);
                        binding.badge.setVisibility(View.GONE);
                    }
                    break;
                case 1: // video
                    String thumbPath = MediaFileHelper.getCachedThumbnailPath(info.getFile());
                    if (TextUtils.isEmpty(thumbPath)) {
                        binding.thumbnail.setImageResource(R.drawable.thumb_video);
                        // The marked flag lets each FileInfo start at most one generation task,
                        // even though the row may be bound many times while the placeholder shows.
                        if (!info.isMarked()) {
                            info.setMarked(true);
                            // Tasks run one at a time through AsyncTaskHelper.executeSerial. On
                            // success the row is rebound, which repeats the cached-path lookup.
                            AsyncTaskHelper.executeSerial(new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Void... voids) {
                                    return MediaFileHelper.createVideoThumbnail(info.getFile());
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    super.onPostExecute(bitmap);
                                    if (bitmap != null) {
                                        notifyItemChanged(getBindingAdapterPosition());
                                    }
                                }


                            });
                        }
                    } else {
                        ImageLoader.createGlide(context).load(new File(thumbPath)).into(binding.thumbnail);
                    }
                    // Each branch sets the badge visibility, because a recycled view would
                    // otherwise keep the badge from the file it showed before.
                    binding.badge.setVisibility(View.VISIBLE);
                    ImageLoader.createGlide(context).load(R.drawable.ic_play_video).into(binding.badge);
                    break;
                case 3: // image
                    String imageThumbPath = MediaFileHelper.getCachedThumbnailPath(info.getFile());
                    if (TextUtils.isEmpty(imageThumbPath)) {
                        binding.thumbnail.setImageResource(R.drawable.thumb_image);
                        if (!info.isMarked()) {
                            info.setMarked(true);
                            // Uses the same one-task-per-row scheme as the video case, but makes
                            // an image thumbnail and shows no badge.
                            AsyncTaskHelper.executeSerial(new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Void... voids) {
                                    return MediaFileHelper.createImageThumbnail(info.getFile());
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    super.onPostExecute(bitmap);
                                    if (bitmap != null) {
                                        notifyItemChanged(getBindingAdapterPosition());
                                    }
                                }
                            });
                        }
                    } else {

                        ImageLoader.createGlide(context).load(new File(imageThumbPath)).into(binding.thumbnail);
                    }
                    binding.badge.setVisibility(View.GONE);
                    break;
                case 4: // document
                    // Suffix checks are case-sensitive: "report.PDF" misses every test and gets
                    // the unknown-format icon.
                    if (info.getFile().getName().endsWith(".pdf")) {
                        ImageLoader.createGlide(context).load(R.drawable.ic_pdf_format).into(binding.thumbnail);
                    } else if (info.getFile().getName().endsWith(".txt")) {
                        ImageLoader.createGlide(context).load(R.drawable.ic_text_format).into(binding.thumbnail);
                    } else if (info.getFile().getName().endsWith(".ppt") || info.getFile().getName().endsWith(".pptx")) {
                        ImageLoader.createGlide(context).load(R.drawable.ic_ppt_format).into(binding.thumbnail);
                    } else if (info.getFile().getName().endsWith(".xls") || info.getFile().getName().endsWith(".xlsx")) {
                        ImageLoader.createGlide(context).load(R.drawable.ic_xsl_format).into(binding.thumbnail);
                    } else if (info.getFile().getName().endsWith(".doc") || info.getFile().getName().endsWith(".docx")) {
                        ImageLoader.createGlide(context).load(R.drawable.ic_doc_format).into(binding.thumbnail);
                    } else {
                        ImageLoader.createGlide(context).load(R.drawable.ic_unknown_format).into(binding.thumbnail);
                    }
                    binding.badge.setVisibility(View.GONE);
                    break;
                case 0: // directory
                    // The folder icon is requested at a fixed 200 by 200 pixels, whatever size the
                    // thumbnail view has.
                    ImageLoader.createGlide(context).load(R.drawable.ic_folder).override(200, 200).into(binding.thumbnail);
                    binding.badge.setVisibility(View.GONE);
                    break;
                default:
                    ImageLoader.createGlide(context).load(R.drawable.ic_unknown_format).into(binding.thumbnail);
                    binding.badge.setVisibility(View.GONE);
                    break;
            }
            binding.setFileInfo(info);
            // The listener captures this row's FileInfo, so a click acts on the item last bound to
            // this view.
            binding.getRoot().setOnClickListener(view -> {
                onItemClick(info, view);
            });

            // Pushes the new FileInfo into the layout now rather than on the next frame, so a
            // recycled row does not briefly show the old file.
            binding.executePendingBindings();
        }
    }

}
