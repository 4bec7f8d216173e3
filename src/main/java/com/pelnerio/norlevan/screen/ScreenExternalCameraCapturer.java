package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.facepro.R;

import org.json.JSONObject;

/**
 * Records from a USB camera when a remote party asks for it (the start_recording and stop_recording
 * commands), or when the user presses start. While it records, isCapturing tells the chat service so, and
 * its replies to check_ready carry capturePrefix.
 */
public class ScreenExternalCameraCapturer extends BaseScreen {
    public static volatile boolean isCapturing;
    public static String capturePrefix = "external_capture";

    private UVCCameraHelper cameraHelper;
    private TextView statusView;
    private Button startStopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_external_camera_capturer);
        statusView = findViewById(R.id.tvStatus);
        startStopButton = findViewById(R.id.startStop);
        findViewById(R.id.cancel).setOnClickListener(v -> finish());
        startStopButton.setOnClickListener(v -> setCapturing(!isCapturing));
        cameraHelper = new UVCCameraHelper();
        cameraHelper.T(this, null, null);
        cameraHelper.k0();
        if (cameraHelper.R() > 0) {
            cameraHelper.m0(cameraHelper.F());
        }
        setCapturing(false);
    }

    /** Recording needs an open USB camera; without one the status says so and nothing starts. */
    private void setCapturing(boolean capturing) {
        boolean open = cameraHelper.W();
        isCapturing = capturing && open;
        statusView.setText(!open ? R.string.external_camera_none
                : isCapturing ? R.string.external_camera_record : R.string.external_camera_ready);
        startStopButton.setText(isCapturing ? R.string.external_camera_stop : R.string.external_camera_start);
        startStopButton.setEnabled(open);
    }

    @Override
    protected void handleStartRecordingRequest(String from, JSONObject command) {
        runOnUiThread(() -> setCapturing(true));
    }

    @Override
    protected void handleStopRecordingRequest(String from, JSONObject command) {
        runOnUiThread(() -> setCapturing(false));
    }

    @Override
    protected void onDestroy() {
        isCapturing = false;
        cameraHelper.y0();
        cameraHelper.l0();
        cameraHelper.B0();
        super.onDestroy();
    }
}
