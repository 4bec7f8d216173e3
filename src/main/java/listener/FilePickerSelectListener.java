package listener;

import java.io.File;

/**
 * Given the files chosen in the file picker.
 */
public interface FilePickerSelectListener {
    void onFilesSelected(File... files);
}
