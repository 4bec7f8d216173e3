/*
 * Holds the defaults for a stream: 1280x720 at 30 fps, 48 kHz audio with one channel, surface
 * input, and RTSP port and session name. flags keeps video in bit value 1 and audio in bit value
 * 2, and both are set by the instance initializer.
 */
package com.selvovel.glxss.common.push;

import com.selvovel.glxss.common.entity.AudioChannelType;

public class StreamParam {
    public enum EnCodeType {
        SURFACE,
        NV21;
    }
    public int width = 1280;
    public int height = 720;
    /**
     * 360 * 8192 = 2,949,120.
     */
    public int videoBitRate = 360 * 8192;
    //in fps
    public int frameRate = 30;
    public int samplingRate = 48000;
    @AudioChannelType
    public int mAudioChannel = 1;

    public int audioBitRate = 192000;

    public EnCodeType mEnCodeType = EnCodeType.SURFACE;

    /**
     * Rtsp Parm
     */
    public int mPort = 8554;
    public String mSessionName = "selvovel";

    /**
     * Only the audio bit has an accessor pair; the video bit is set but never read here.
     */
    int flags = 0;


    {
        //默认开启视频
        flags |= 1;
        //默认开启音频
        flags |= 2;
    }

    public boolean isEnableAudio() {
        return (2 == (flags & 2));
    }

    /**
     * Adds or subtracts 2 only when the bit is in the opposite state, so repeated calls can't
     * carry into or borrow from other bits.
     */
    public void setEnableAudio(boolean enable) {
        if (enable) {
            if (!isEnableAudio()) {
                flags += 2;
            }
        } else {
            if (isEnableAudio()) {
                flags -= 2;
            }
        }
    }
}
