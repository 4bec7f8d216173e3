package com.zentetor.thermalsdk.live.importing;

import com.zentetor.thermalsdk.ErrorCode;

/**
 * Callback to supply on file error.
 */
public interface OnFileError {
    /**
     * @param fileObject File object.
     * @param errorCode  File error code.
     */
    void onFileError(FileObject fileObject, ErrorCode errorCode);
}
