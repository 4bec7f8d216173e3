package com.selvovel.glxss.common.push.rtmp;

/** Follows an RtmpSender's connection: opened, failed on write, closed. */
public interface RtmpConnectionListener {
    void onOpenConnectionResult(int result);

    void onWriteError(int error);

    void onCloseConnectionResult(int result);
}
