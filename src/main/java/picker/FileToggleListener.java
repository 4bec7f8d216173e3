package picker;

import java.io.File;

/**
 * Told the file that was tapped in a file list, or null when the choice was cleared.
 */
public interface FileToggleListener {
    void onFileToggled(File file);
}
