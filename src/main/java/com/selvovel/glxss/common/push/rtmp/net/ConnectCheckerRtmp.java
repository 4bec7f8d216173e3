package com.selvovel.glxss.common.push.rtmp.net;

/** Told how an RTMP publication goes: connected, failed (with the reason), disconnected. */
public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onDisconnectRtmp();
}
