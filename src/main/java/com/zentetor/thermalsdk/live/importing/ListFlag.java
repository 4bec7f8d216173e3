package com.zentetor.thermalsdk.live.importing;

/**
 * Options for list method calls. Used to control
 * the behaviour.
 * @deprecated use {@link Importer#listImages(FolderObject)} instead.
 */
@Deprecated
public enum ListFlag {

    /**
     * List images recursively.
     */
    RECURSIVE,

    /**
     * Show hidden files and folders.
     */
    SHOW_HIDDEN;

    /**
     * Is recursive list flag in passed array.
     *
     * @param flags Array of flags.
     * @return True if RECURSIVE enum is in passed array.
     */
    public static boolean isRecursive(ListFlag... flags) {
        // A null array, which a caller can pass explicitly to the varargs method, counts as no
        // flags.
        if (flags != null) {
            for (ListFlag flag : flags) {
                // Returns at the first match; duplicate flags have no further effect.
                if (flag == ListFlag.RECURSIVE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is show hidden list flag in passed array.
     *
     * @param flags Array of flags.
     * @return True if SHOW_HIDDEN enum is in passed array.
     */
    public static boolean isShowHidden(ListFlag... flags) {
        if (flags != null) {
            for (ListFlag flag : flags) {
                if (flag == ListFlag.SHOW_HIDDEN) {
                    return true;
                }
            }
        }
        return false;
    }
}
