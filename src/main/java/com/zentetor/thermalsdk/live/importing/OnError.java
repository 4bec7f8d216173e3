package com.zentetor.thermalsdk.live.importing;

import com.zentetor.thermalsdk.ErrorCode;

/**
 * Callback to supply on error.
 */
public interface OnError {
    /**
     * @param errorCode File error code.
     */
    void onError(ErrorCode errorCode);
}
