package app.discovery;

import static org.junit.Assert.assertEquals;

import com.ixvatro.onvif.onvifcamera.OnvifCamera;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import callback.ListReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.onvif.OnvifCameraServer;

/** ONVIF discovery finds the camera replacement on the loopback, with its service address and name. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryClientTest {

    @Test
    public void findsCamera() throws Exception {
        try (OnvifCameraServer server = new OnvifCameraServer("Dome Cam", "admin", "pw", "rtsp://127.0.0.1:8554/s")) {
            DiscoveryClient client = new DiscoveryClient();
            client.setDiscoveryTimeout(1500);
            InetSocketAddress target = server.discoveryAddress();
            client.setProbeTarget(target);
            AtomicReference<List> found = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            client.discoverOnvif(new ListReceiver() {
                @Override
                public void onItemsLoaded(List list) {
                    found.set(list);
                    done.countDown();
                }

                @Override
                public void onCancel() {
                    // told when the probes start
                }
            });
            done.await(10, TimeUnit.SECONDS);
            assertEquals(1, found.get().size());
            OnvifCamera camera = (OnvifCamera) found.get().get(0);
            assertEquals(server.deviceServiceUrl(), camera.getAddress());
            assertEquals("Dome_Cam", camera.getName());
        }
    }
}
