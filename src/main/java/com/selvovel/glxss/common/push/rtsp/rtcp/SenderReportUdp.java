/*
 * Sends RTCP sender reports as UDP datagrams through one reused DatagramPacket. setDataStream
 * resolves the destination host, and sendReport chooses the destination port: the video RTP port
 * for video frames and the audio RTP port otherwise. Every send uses 28 bytes of the given array.
 */
package com.selvovel.glxss.common.push.rtsp.rtcp;

import android.util.Log;

import com.selvovel.glxss.common.push.rtsp.rtsp.RtpFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class SenderReportUdp extends BaseSenderReport {

    private MulticastSocket socket;
    private DatagramPacket packet;

    public SenderReportUdp() {
        // A one-byte placeholder buffer; sendPacket replaces the data, port and length before each
        // send.
        packet = new DatagramPacket(new byte[]{0x00}, 1);
        try {
            socket = new MulticastSocket();
            // A TTL of 64 sets how many router hops these datagrams may cross.
            socket.setTimeToLive(64);

        } catch (IOException e) {
            // On failure only an error is logged, and socket stays null.
            Log.e("BaseSenderReport","Error", e);
        }
    }

    private void sendPacket(byte[] data,int port,String remoteAddress,int remotePort,int remotePortcontrol) throws IOException {
        // The packet is shared, so its data, port and length are overwritten on each call.
        packet.setData(data);
        packet.setPort(port);
        packet.setLength(28);//should be 28 bytes long per specification
        socket.send(packet);
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public void sendReport(byte[] data, RtpFrame frame,String remoteAddress,int remotePort,int remotePortcontrol) throws IOException {
        int controlPort=rtpInfor.audioRtpPort;
        if (frame.isVideo()){
            controlPort=rtpInfor.videoRtpPort;
        }
        sendPacket(data,controlPort,remoteAddress,remotePort,remotePortcontrol);
    }

    @Override
    public void setDataStream(OutputStream outputStream, String localAddress) {

        try {
            // The destination host comes from the localAddress argument; on an unknown host only
            // an error is logged and the previous address is kept.
            packet.setAddress(InetAddress.getByName(localAddress));
        } catch (UnknownHostException e) {
            Log.e("BaseSenderReport","Error", e);
        }
    }

}
