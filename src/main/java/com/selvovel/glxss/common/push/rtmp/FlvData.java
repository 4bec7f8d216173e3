package com.selvovel.glxss.common.push.rtmp;

/**
 * One FLV tag body ready for RTMP: tag type 8 (audio) or 9 (video), its decoding time in ms, and
 * whether it may be dropped when the link falls behind (sequence headers may not).
 */
public class FlvData {
    public boolean droppable;
    public byte[] byteBuffer;
    public int size;
    public long dts;
    public int flvTagType;
    public int videoFrameType;
}
