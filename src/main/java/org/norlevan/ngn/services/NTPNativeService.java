package org.norlevan.ngn.services;

import android.text.TextUtils;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.utils.AppLog;

/**
 * Keeps the offset between this device's clock and the NTP server the login reply names
 * (MISC_NTP_SERVER). A sync runs on its own thread; unless forced, it is skipped within ten
 * minutes of the last one.
 */
public final class NTPNativeService {
    private static final long MIN_INTERVAL_MS = 10 * 60 * 1000;
    private static volatile long offsetMillis;
    private static volatile long lastSync;

    private NTPNativeService() {
    }

    public static void sync(boolean force) {
        final String server = ConfigurationStore.getInstance().getString("MISC_NTP_SERVER", "");
        long now = System.currentTimeMillis();
        if (TextUtils.isEmpty(server) || (!force && now - lastSync < MIN_INTERVAL_MS)) {
            return;
        }
        lastSync = now;
        new Thread("NTP sync") {
            @Override
            public void run() {
                NTPUDPClient client = new NTPUDPClient();
                client.setDefaultTimeout(5000);
                try {
                    TimeInfo info = client.getTime(InetAddress.getByName(server.split(":")[0]));
                    info.computeDetails();
                    if (info.getOffset() != null) {
                        offsetMillis = info.getOffset();
                    }
                    AppLog.log("NTP offset = " + offsetMillis + " ms from " + server);
                } catch (Exception e) {
                    AppLog.log("NTP sync with " + server + " failed: " + e);
                } finally {
                    client.close();
                }
            }
        }.start();
    }
}
