/*
 * Streams camera and microphone over RTSP. The constructor checks permissions and starts one
 * background HandlerThread. configureServer and startServer post their work to that thread, so
 * they run in call order: first the server, sender and encoders are built, then the server and
 * sender are started. Encoder callbacks pass H.264, AAC and SPS/PPS data to the RtspSender, and
 * client connects and disconnects add or remove sender sessions. Most events reach the
 * RtspServerCallBack through the main looper; onAccept calls it directly.
 */
package com.selvovel.glxss.common.push.rtsp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.push.StreamParam;
import com.selvovel.glxss.common.push.rtsp.rtsp.RequestInfo;
import com.selvovel.glxss.common.push.rtsp.rtsp.RtspSender;
import com.selvovel.glxss.common.push.rtsp.rtsp.RtspServer;
import com.selvovel.glxss.common.push.rtsp.rtsp.StreamInfo;
import com.selvovel.glxss.common.push.rtsp.stream.CameraStream;
import com.selvovel.glxss.common.push.rtsp.stream.MicStream;
import com.selvovel.glxss.common.push.rtsp.stream.onStreamDataCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DefultRtspServer implements StreamInfo, onStreamDataCallback {

    private RtspServer rtspServer;

    private StreamParam streamParam;

    private CameraStream cameraStream;

    private MicStream micStream;

    private Context context;

    private RtspSender rtspSender;

    private RtspServerCallBack callBack;

    private Handler workHandler;

    /**
     * Filled by onSpsPps, SPS first and then PPS, and handed out through getSpsPps.
     */
    private List<byte[]> spsPpsList = new ArrayList<>();

    /**
     * Bound to the context's main looper, so callbacks posted here run on the UI thread.
     */
    private final Handler mainHandler;

    /**
     * All three must be granted, or checkPermissions makes the constructor throw.
     */
    private String[] requiredPermissions = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
            Manifest.permission.RECORD_AUDIO};

    public DefultRtspServer(StreamParam streamParam, Context activity,
                            RtspServerCallBack callBack) throws Exception {
        this.streamParam=streamParam;
        this.context=activity;
        this.callBack=callBack;
        // Runs before the worker thread exists, so a missing permission aborts the constructor
        // without starting a thread.
        checkPermissions();
        // One worker thread runs posted tasks in order, which keeps startServer's task after
        // configureServer's.
        HandlerThread handlerThread = new HandlerThread("DefultRtspServer");
        handlerThread.start();
        this.workHandler=new Handler(handlerThread.getLooper());
        this.mainHandler=new Handler(activity.getMainLooper());
    }


    /**
     * Frames are silently dropped until configureServer's task has created cameraStream.
     */
    public void addNV21Data(byte[] imageData) {
        if (cameraStream!=null){
            cameraStream.addData(imageData);
        }
    }

    public void configureServer() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                rtspServer=new RtspServer(streamParam.mPort,DefultRtspServer.this,
                        streamParam.samplingRate,1,streamParam.frameRate);
                rtspSender=new RtspSender();
                // If CameraStream cannot be built, a dialog is shown and the task returns.
                // rtspServer and rtspSender already exist, but cameraStream stays null and nothing
                // is started.
                try {
                    cameraStream=new CameraStream(streamParam,DefultRtspServer.this);
                } catch (BaseException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error").setMessage("It seems that your device does not support this resolution").setPositiveButton("ok",null);
                    builder.show();
                    e.printStackTrace();
                    return;
                }
                micStream=new MicStream(streamParam.samplingRate,1,DefultRtspServer.this);
                // The AAC packetizer is set up with the sampling rate before micStream.start
                // begins producing audio data.
                rtspSender.addAacPacket(streamParam.samplingRate);
                cameraStream.start();
                // A failed mic start is only logged, and video keeps running.
                try {
                    micStream.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
        });
    }


    /**
     * Returns null before configureServer's task has run or before the camera stream reports
     * started.
     */
    public Surface getEncodeSurface() {
        if (cameraStream!=null&&cameraStream.isStarted()){
            return cameraStream.getInputSurface();
        }
        return null;
    }

    /**
     * rtspServer is null until configureServer's task has run.
     */
    public String getServerUrl(){
        return rtspServer.getServerUrl();
    }

    @Override
    public List<byte[]> getSpsPps() {
        return spsPpsList;
    }

    @Override
    public void onAACData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (rtspSender!=null){
            rtspSender.sendAudioFrame(byteBuffer,bufferInfo);
        }
    }

    @Override
    public void onAudioStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                    callBack.onAudioEncoderStarted();
                }
            }
        });
    }

    @Override
    public void onClientConnect(final RequestInfo requestInfo) {
        // Sessions are added only when the sender exists; the callback is posted either way.
        if (rtspSender!=null){
            rtspSender.addRtspSession(requestInfo);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                    // The host address is read inside the posted task on the main thread.
                    callBack.onClientConnected(requestInfo.infor.host.getHostAddress());
                }
            }
        });

    }

    @Override
    public void onClientDisConnect(final RequestInfo requestInfo) {
        if (rtspSender!=null){
            rtspSender.removeRtspSession(requestInfo);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                    callBack.onClientDisconnect(requestInfo.infor.host.getHostAddress());
                }
            }
        });
    }

    @Override
    public void onH264Data(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (rtspSender!=null){
            rtspSender.sendVideoFrame(byteBuffer,bufferInfo);
        }
    }

    @Override
    public void onSpsPps(byte[] sps, byte[] pps) {
        // Each call appends two entries, so repeated SPS/PPS events make the list grow.
        spsPpsList.add(sps);
        spsPpsList.add(pps);
        rtspSender.addH264Packet(sps,pps);

    }

    @Override
    public void onStart() {
        // Unlike the other events, this calls the callback directly on the calling thread.
        if (callBack!=null){
            callBack.onAccept();
        }
    }


    @Override
    public void onVideoStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                    callBack.onVideoEncoderStarted();
                }
            }
        });
    }


    /**
     * Posted to the same worker looper, so it runs after a configureServer task that was queued
     * earlier.
     */
    public void startServer() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                rtspServer.start();
                rtspSender.start();
            }
        });
    }


    /**
     * Runs on the caller's thread. It stops the encoders first, then the RTSP server, then the
     * sender.
     */
    public void stop() {
        //Stop the video encoder
        if (cameraStream!=null){
            cameraStream.stop();
        }
        //Stop the audio encoder
        if (micStream!=null){
            micStream.stop();
        }
        //Stop the rtsp server
        if (rtspServer!=null){
            rtspServer.stop();
        }
        //Stop the send server;
        if (rtspSender!=null){
            rtspSender.stop();
        }
        spsPpsList = null;
        // Looper.quit drops tasks still queued, such as a startServer that has not run yet.
        workHandler.getLooper().quit();
    }

    /**
     * Collects every denied permission into one comma-separated message. For example, if only
     * RECORD_AUDIO is denied it throws "permission error:android.permission.RECORD_AUDIO,". It
     * returns true only when all permissions are granted.
     */
    private boolean checkPermissions() throws Exception {
        boolean flag = true;
        StringBuilder failPermission = new StringBuilder();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (context.checkSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                failPermission.append(requiredPermissions[i] + ",");
            }
        }
        if (!flag) {
            throw new Exception("permission error:" + failPermission.toString());
        }
        return flag;
    }

}
