package picker.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.norlevan.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.filebrowser.DirectoryListAdapter;
import app.filebrowser.query.FileQueries;
import listener.FilePickerCancelListener;
import listener.FilePickerSelectListener;

/**
 * A dialog that browses the device's storage from its root and picks one file of the given
 * type: a tapped folder opens, a tapped file is chosen, and OK hands it to the select listener.
 * Cancel, or OK with nothing of that type chosen, tells the cancel listener.
 */
public class FilePickerDialog {
    private final Activity activity;
    private final FilePickerCancelListener cancelListener;
    private final FilePickerSelectListener selectListener;
    private final FileInfo.FileType fileType;
    private File chosen;

    public FilePickerDialog(Activity activity, FilePickerCancelListener cancelListener,
                            FilePickerSelectListener selectListener, FileInfo.FileType fileType) {
        this.activity = activity;
        this.cancelListener = cancelListener;
        this.selectListener = selectListener;
        this.fileType = fileType;
    }

    public void show() {
        File root = Environment.getExternalStorageDirectory();
        List<FileInfo> items = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                items.add(new FileInfo(file));
            }
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(root.getPath())
                .setView(list)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (chosen != null && FileQueries.getFileCategory(chosen) == FileQueries.getCategoryCode(fileType)) {
                        selectListener.onFilesSelected(chosen);
                    } else {
                        cancelListener.onCanceled();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelListener.onCanceled())
                .setOnCancelListener(d -> cancelListener.onCanceled())
                .create();
        DirectoryListAdapter adapter = new DirectoryListAdapter(activity, items,
                path -> dialog.setTitle(path), file -> chosen = file);
        list.setAdapter(adapter);
        dialog.show();
    }
}
