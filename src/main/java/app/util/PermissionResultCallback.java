package app.util;

/**
 * Told by PermissionHelper whether the storage permissions it asked for are held.
 */
public interface PermissionResultCallback {
    void onResult(Boolean granted);
}
