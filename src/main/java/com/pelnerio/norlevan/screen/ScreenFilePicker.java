package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.filebrowser.DirectoryListAdapter;
import app.filebrowser.query.FileInfoLoadTask;
import app.filebrowser.query.FileQueries;
import permissions.PermissionUtils;
import picker.FileToggleListener;
import picker.PickerFilterListener;

/**
 * Picks up to maxCount files of one type: the media store's images, the app's recorded videos, or
 * audio; or, for documents or when asked to browse, the folders of the device's storage. The chosen
 * paths go back to the caller as "camera_results".
 */
public class ScreenFilePicker extends BaseScreen implements PickerFilterListener, FileToggleListener {
    private static final String EXTRA_TYPE = "file_type";
    private static final String EXTRA_MAX_COUNT = "max_count";
    private static final String EXTRA_BROWSE = "browse_folders";

    private FileInfo.FileType fileType;
    private int maxCount;
    private boolean browseFolders;
    private String rootPath;
    private String currentPath;
    private final ArrayList<String> selected = new ArrayList<>();
    private RecyclerView listView;
    private DirectoryListAdapter adapter;
    private TextView pathView;
    private Button doneButton;

    /** Opens the picker; the result comes back to the activity under requestCode. */
    public static void startPicker(Activity activity, int requestCode, FileInfo.FileType fileType, int maxCount, boolean browseFolders) {
        Intent intent = new Intent(activity, ScreenFilePicker.class);
        intent.putExtra(EXTRA_TYPE, fileType.id);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_BROWSE, browseFolders);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_file_picker);
        fileType = FileInfo.FileType.getType(getIntent().getIntExtra(EXTRA_TYPE, FileInfo.FileType.Doc.id));
        if (fileType == null) {
            fileType = FileInfo.FileType.Doc;
        }
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        browseFolders = getIntent().getBooleanExtra(EXTRA_BROWSE, false) || fileType == FileInfo.FileType.Doc;
        setTitle(FileQueries.getCategoryTitle(this, fileType));
        pathView = findViewById(R.id.tvPath);
        listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        doneButton = findViewById(R.id.btDone);
        doneButton.setOnClickListener(v -> deliver());
        String[] missing = checkRequiredPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        pendingActionCode = 9;
        if (missing == null) {
            handleAccessStorageSuccess();
        } else {
            requestRequiredPermissions(missing);
        }
    }

    @Override
    protected boolean handleAccessStorageSuccess() {
        if (browseFolders) {
            File root = Environment.getExternalStorageDirectory();
            rootPath = root.getPath();
            List<FileInfo> items = new ArrayList<>();
            File[] children = root.listFiles();
            if (children != null) {
                for (File child : children) {
                    items.add(new FileInfo(child));
                }
            }
            onPathChanged(rootPath);
            show(items);
        } else {
            new FileInfoLoadTask(this, fileType) {
                @Override
                protected void onPostExecute(ArrayList items) {
                    if (!isFinishing()) {
                        show(items);
                    }
                }
            }.execute(queryMedia());
        }
        return true;
    }

    private Cursor queryMedia() {
        if (fileType == FileInfo.FileType.Image) {
            return FileQueries.queryImages(this);
        } else if (fileType == FileInfo.FileType.Video) {
            return FileQueries.queryMoviesFolder(this);
        }
        return getContentResolver().query(FileQueries.audioContentUri(), FileQueries.AUDIO_PROJECTION, null, null, FileQueries.AUDIO_SORT_ORDER);
    }

    private void show(List items) {
        adapter = new DirectoryListAdapter(this, items, this, this);
        adapter.setSelectionLimit(maxCount);
        listView.setAdapter(adapter);
    }

    @Override
    public void onPathChanged(String path) {
        currentPath = path;
        pathView.setText(FileQueries.toDisplayPath(this, path));
    }

    @Override
    public void onFileToggled(File file) {
        if (maxCount <= 1) {
            selected.clear();
            if (file != null) {
                selected.add(file.getPath());
            }
        } else if (file != null) {
            if (selected.contains(file.getPath())) {
                selected.remove(file.getPath());
            } else if (selected.size() < maxCount) {
                selected.add(file.getPath());
            }
        }
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void deliver() {
        Intent result = new Intent();
        result.putStringArrayListExtra("camera_results", new ArrayList<>(selected));
        result.putExtra(KEY_REQUEST_CODE, getIntent().getIntExtra(KEY_REQUEST_CODE, -1));
        setResult(selected.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (browseFolders && adapter != null && currentPath != null && !currentPath.equals(rootPath)) {
            if (!adapter.reloadCurrentDirectory()) super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
