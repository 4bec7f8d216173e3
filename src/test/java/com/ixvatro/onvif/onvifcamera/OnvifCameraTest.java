package com.ixvatro.onvif.onvifcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.discovery.RequestListener;
import onvif.model.PtzSpaceInfo;
import replacement.onvif.OnvifCameraServer;

/** The ONVIF connection against the camera replacement in stubs/, on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnvifCameraTest {
    private static final String STREAM = "rtsp://127.0.0.1:8554/stream";

    private final List<OnvifResponse> responses = new ArrayList<>();

    /** The next step after each reply, as the settings dialog and the call screen take them. */
    private RequestListener chain(OnvifCamera camera) {
        return response -> {
            responses.add(response);
            switch (response.getRequest().getType()) {
                case GetServices: camera.getDeviceInformation(); break;
                case GetDeviceInformation: camera.getProfiles(); break;
                case GetProfiles: if (response.isFailed()) camera.createProfiles(); else camera.requestStreamUri(); break;
                case CreateProfiles: camera.requestStreamUri(); break;
                default: break;
            }
        };
    }

    private void awaitReply(OnvifRequest.Type type, int count) throws InterruptedException {
        for (int i = 0; i < 200 && responses.stream().filter(r -> r.getRequest().getType() == type).count() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(type + " not in " + responses.size() + " replies", responses.stream().filter(r -> r.getRequest().getType() == type).count() >= count);
    }

    /** connect() leads to the stream URI and the PTZ node, whose configuration keeps its default timeout apart from its name and its pan, tilt and zoom limits apart; then a step and a preset move the camera. */
    @Test
    public void connectsReadsTheStreamAndMoves() throws Exception {
        try (OnvifCameraServer server = new OnvifCameraServer("PTZ Dome", "admin", "secret", STREAM)) {
            OnvifCamera camera = new OnvifCamera(server.deviceServiceUrl(), "admin", "secret", true);
            camera.setRequestListener(chain(camera));
            camera.connect();
            awaitReply(OnvifRequest.Type.PTZStatus, 1);
            assertEquals(STREAM, camera.getStreamUri());
            assertEquals("Replacement PTZ Dome", camera.getName());
            assertEquals(1280, camera.getMediaProfiles().get(0).width());
            assertTrue(camera.isConnected() && camera.isPanTiltSupported() && camera.isZoomSupported());
            for (OnvifResponse response : responses) assertTrue(response.getRequest().getType() + " failed", !response.isFailed());
            PtzSpaceInfo configuration = camera.getPtzConfiguration();
            assertEquals("PT5S", configuration.timeout);
            assertNull(configuration.name);
            Range<Float> limits = new Range<>(-1f, 1f);
            assertEquals(limits, configuration.panTiltRange);
            assertEquals(limits, configuration.tiltRange);
            assertEquals(limits, configuration.zoomRange);

            camera.moveOnce(OnvifCamera.PtzActions.RIGHT_UP);
            camera.setPreset("1");
            camera.resetPosition();
            camera.gotoPreset("1");
            awaitReply(OnvifRequest.Type.PTZGotoPreset, 1);
            assertArrayEquals(new float[]{0.5f, 0.5f, 0f}, server.position(), 0f);
        }
    }

    /** A wrong password fails the first request, and the chain stops there. */
    @Test
    public void wrongPasswordFails() throws Exception {
        try (OnvifCameraServer server = new OnvifCameraServer("PTZ Dome", "admin", "secret", STREAM)) {
            OnvifCamera camera = new OnvifCamera(server.deviceServiceUrl(), "admin", "wrong", true);
            camera.setRequestListener(response -> responses.add(response));
            camera.connect();
            awaitReply(OnvifRequest.Type.GetServices, 1);
            assertTrue(responses.get(0).isFailed());
            assertTrue(responses.get(0).getError().contains("NotAuthorized"));
            assertEquals(Arrays.asList(responses.get(0)), responses);
        }
    }
}
