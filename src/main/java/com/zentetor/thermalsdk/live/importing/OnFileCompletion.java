package com.zentetor.thermalsdk.live.importing;

/**
 * Callback to supply on file transfer completion.
 */
public interface OnFileCompletion {

    /**
     * @param fileObject File object.
     */
    void onFileCompletion(FileObject fileObject);
}
