package com.pelnerio.molive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnerio.facepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.NgnProject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import replacement.rtsp.RtspCameraServer;

/** The sample RTSP player (job 62) plays a camera's stream, here the RTSP camera replacement's. */
@RunWith(RobolectricTestRunner.class)
public class SampleVideoActivityTest {
    @Test
    public void playsTheCameraStream() throws Exception {
        NgnProject.initialize();
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
            out.put(unit);
        }));
        byte[] sps = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xd9, 0x01, 0x40, 0x7b, 0x20};
        byte[] pps = {0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20};
        byte[] key = new byte[3000];
        key[0] = 0x65;
        try (RtspCameraServer camera = new RtspCameraServer(Arrays.asList(sps, pps, key), "", "")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleVideoActivity.class).putExtra("URL", camera.url());
            SampleVideoActivity screen = Robolectric.buildActivity(SampleVideoActivity.class, intent).setup().get();
            SurfaceView view = screen.findViewById(R.id.surfaceView);
            ShadowSurfaceView.FakeSurfaceHolder fake = Shadows.shadowOf(view).getFakeSurfaceHolder();
            // the surface the view's window gives it, as SurfaceView hands it to its callbacks
            android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
            SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) callback.surfaceCreated(holder);
            for (int i = 0; i < 200 && decoded.isEmpty(); i++) Thread.sleep(50);
            assertEquals(1, decoded.size());
            byte[] unit = new byte[key.length + 4];
            unit[3] = 1;
            System.arraycopy(key, 0, unit, 4, key.length);
            assertArrayEquals(unit, decoded.get(0));
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) callback.surfaceDestroyed(holder);
        }
    }
}
