/*
 * Sends RTCP sender reports over the RTSP TCP connection using interleaved framing. setDataStream
 * stores the shared output stream. sendReport picks the video or audio channel, and each report is
 * written as a 4-byte header followed by 28 bytes of data.
 */
package com.selvovel.glxss.common.push.rtsp.rtcp;

import com.selvovel.glxss.common.push.rtsp.rtsp.RtpFrame;

import java.io.IOException;
import java.io.OutputStream;

public class SenderReportTcp extends BaseSenderReport{

    private OutputStream outputStream;
    /**
     * RTSP interleaved header: '$' (36), the channel byte, and the 16-bit big-endian length, here
     * 28.
     */
    private byte[] interleavedHeader = new byte[]{36,0x00,0x00,28};

    @Override
    public void close() {

    }

    private void sendInterleavedReport(byte[] data,byte channelNumber,String remoteAddress,int remotePort,
                                       int remotePortcontrol) throws IOException {
        // Locking on the shared stream keeps the header and the body together when other writers
        // use the same stream.
        synchronized (outputStream){
            interleavedHeader[1] = (byte) (channelNumber+1);//plus one for reports (control packet)
            outputStream.write(interleavedHeader);
            // Only the first 28 bytes of data are sent, whatever its length.
            outputStream.write(data,0,28);
            outputStream.flush();
        }

    }

    @Override
    public void sendReport(byte[] data, RtpFrame frame, String remoteAddress, int remotePort, int remotePortcontrol) throws IOException {
        if (frame.isVideo()){
            sendInterleavedReport(data,(byte) rtpInfor.videoChannel,remoteAddress,remotePort,remotePortcontrol);
        }else {
            sendInterleavedReport(data,(byte) rtpInfor.audioChannel,remoteAddress,remotePort,remotePortcontrol);
        }
    }

    @Override
    public void setDataStream(OutputStream outputStream, String localAddress) {
        this.outputStream=outputStream;
    }
}
