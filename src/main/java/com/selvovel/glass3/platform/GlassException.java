/*
 * Exception carrying a platform error code whose message is resolved through
 * ErrorCode.getErrorMessage, so the message is empty when the context is null.
 */
package com.selvovel.glass3.platform;

import android.content.Context;

import com.selvovel.glxss.common.exception.BaseException;

/**
 * 用于获取平台的一些异常
 */
public class GlassException  extends BaseException {
    public GlassException(Context context, int code) {
        super(code, ErrorCode.getErrorMessage(context, code));
    }

    public GlassException(Context context, int code,  Throwable cause ) {
        super(code, ErrorCode.getErrorMessage(context, code), cause);

    }

}
