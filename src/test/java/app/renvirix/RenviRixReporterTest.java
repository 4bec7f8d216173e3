package app.renvirix;

import static org.junit.Assert.assertEquals;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.engine.SessionManager;
import replacement.latency.LatencyServer;

/** Call-quality latency (job 59): the echo tails the web service knows for this device reach the media engine. */
@RunWith(RobolectricTestRunner.class)
public class RenviRixReporterTest {
    private LatencyServer server;
    private String address;

    @Before
    public void start() throws Exception {
        server = new LatencyServer(0);
        address = SessionManager.getPreferences().getString("SERVER_ADDRESS", "");
        SessionManager.setServerAddress(server.url());
    }

    @After
    public void stop() {
        server.close();
        SessionManager.setServerAddress(address);
        MediaSessionMgr.z(0);
    }

    /**
     * As the SIP service starts: the table saved after the last call comes back, then the service's echo tails for
     * this device and Android version are applied, those of another audio mode or device left out.
     */
    @Test
    public void theServiceEchoTailsForThisDeviceAreApplied() throws Exception {
        String name = RenviRixReporter.getDeviceName(), version = RenviRixReporter.getOsVersion();
        server.report(name, version, 1, 48000, 1, 120);
        server.report(name, version, 2, 44100, 0, 90);
        server.report("Other phone", version, 1, 16000, 0, 60);
        MediaSessionMgr.z(1);
        MediaSessionMgr.w(0, 44100, 0, 75);
        RenviRixReporter.getInstance().saveAndReport();
        MediaSessionMgr.z(0);

        RenviRixReporter.getInstance().restoreAndFetch();
        for (int i = 0; i < 100 && MediaSessionMgr.q() < 2; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(2, MediaSessionMgr.q());
        assertEquals(44100, MediaSessionMgr.l(0));
        assertEquals(75, MediaSessionMgr.k(0));
        assertEquals(48000, MediaSessionMgr.l(1));
        assertEquals(1, MediaSessionMgr.m(1));
        assertEquals(120, MediaSessionMgr.k(1));
    }
}
