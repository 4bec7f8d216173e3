package listener;

/**
 * Told that the file picker was closed without a choice.
 */
public interface FilePickerCancelListener {
    void onCanceled();
}
