/*
 * Events raised by the RTSP server wrapper, most of them posted to the main thread.
 */
package com.selvovel.glxss.common.push.rtsp;

public interface RtspServerCallBack {

    void onAccept();

    void onVideoEncoderStarted();

    void onAudioEncoderStarted();

    void onClientConnected(String remoteAddr);

    void onClientDisconnect(String remoteAddr);

    void onError(int errorCode);

}
