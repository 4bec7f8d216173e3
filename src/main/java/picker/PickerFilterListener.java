package picker;

/**
 * Told the directory that a file list now shows.
 */
public interface PickerFilterListener {
    void onPathChanged(String path);
}
