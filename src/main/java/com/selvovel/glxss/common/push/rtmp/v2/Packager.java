package com.selvovel.glxss.common.push.rtmp.v2;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** Builds the FLV tag headers and the AVC sequence header of an RTMP stream. */
public class Packager {

    public static class FLVPackager {
        /** Audio tag header at pos: AAC, 44 kHz, 16 bit, stereo; then 0 = sequence header, 1 = raw frame. */
        public static void fillFlvAudioTag(byte[] dst, int pos, boolean isAACSequenceHeader) {
            dst[pos] = (byte) 0xAF;
            dst[pos + 1] = (byte) (isAACSequenceHeader ? 0 : 1);
        }

        /**
         * Video tag header at pos: frame type and AVC codec, packet type (0 = sequence header, 1 =
         * NAL unit), composition time 0; for a NAL unit also its 4-byte length.
         */
        public static void fillFlvVideoTag(byte[] dst, int pos, boolean isAVCSequenceHeader, boolean isIDR, int readDataLength) {
            dst[pos] = (byte) (isIDR ? 0x17 : 0x27);
            dst[pos + 1] = (byte) (isAVCSequenceHeader ? 0 : 1);
            dst[pos + 2] = 0;
            dst[pos + 3] = 0;
            dst[pos + 4] = 0;
            if (!isAVCSequenceHeader) {
                dst[pos + 5] = (byte) (readDataLength >> 24);
                dst[pos + 6] = (byte) (readDataLength >> 16);
                dst[pos + 7] = (byte) (readDataLength >> 8);
                dst[pos + 8] = (byte) readDataLength;
            }
        }
    }

    public static class H264Packager {
        /** The AVCDecoderConfigurationRecord of the SPS (csd-0) and PPS (csd-1) of an encoder format. */
        public static byte[] generateAVCDecoderConfigurationRecord(MediaFormat format) {
            byte[] sps = withoutStartCode(format.getByteBuffer("csd-0"));
            byte[] pps = withoutStartCode(format.getByteBuffer("csd-1"));
            byte[] record = new byte[11 + sps.length + pps.length];
            record[0] = 1;
            record[1] = sps[1];
            record[2] = sps[2];
            record[3] = sps[3];
            record[4] = (byte) 0xFF;
            record[5] = (byte) 0xE1;
            record[6] = (byte) (sps.length >> 8);
            record[7] = (byte) sps.length;
            System.arraycopy(sps, 0, record, 8, sps.length);
            int p = 8 + sps.length;
            record[p] = 1;
            record[p + 1] = (byte) (pps.length >> 8);
            record[p + 2] = (byte) pps.length;
            System.arraycopy(pps, 0, record, p + 3, pps.length);
            return record;
        }

        private static byte[] withoutStartCode(ByteBuffer buffer) {
            ByteBuffer b = buffer.duplicate();
            b.position(0);
            byte[] all = new byte[b.remaining()];
            b.get(all);
            int skip = all.length > 3 && all[0] == 0 && all[1] == 0 && all[2] == 1 ? 3
                    : all.length > 4 && all[0] == 0 && all[1] == 0 && all[2] == 0 && all[3] == 1 ? 4 : 0;
            byte[] out = new byte[all.length - skip];
            System.arraycopy(all, skip, out, 0, out.length);
            return out;
        }
    }
}
