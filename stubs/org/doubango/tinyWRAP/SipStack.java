// Stand-in for org.doubango.tinyWRAP.SipStack, the SIP stack of the doubango engine (a native library that no
// registry serves). It keeps the identity the app gives it; once started it reaches the SIP server stand-in
// (SipServer), which runs in this process. Its events go to the app's SipCallback on the stack's own thread, in
// the order they happen: start gives 950 then 951, stop gives 952, a 903 for each dialog still up, then 953.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public class SipStack {
    // Settings for every stack: transport, network proxy, enabled codecs (a mask of tmedia_codec_id_t values)
    // and whether H265 has a hardware codec. No transport or media runs here, so nothing reads them back.
    private static boolean sipOverTls;
    private static sf_proxy_type_t proxyType = sf_proxy_type_t.proxy_type_none;
    private static String proxyAddress = "";
    private static int codecs;
    private static boolean h265HwSupported;

    private final SipCallback callback;
    private String realm;
    private String impi;
    private String impu;
    private String password = "";
    private String proxyCscf = "";
    private String stunServer = "";
    private boolean started;
    final Map<Long, SipSession> sessions = new LinkedHashMap<>();
    // The stack's thread; it ends when the stack has had nothing to do for a minute.
    final ScheduledThreadPoolExecutor thread = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "SipStack");
        t.setDaemon(true);
        return t;
    });

    public SipStack(SipCallback callback, String realmUri, String impiString, String impuUri) {
        this.callback = callback;
        this.realm = realmUri;
        this.impi = impiString;
        this.impu = impuUri;
        thread.setKeepAliveTime(1, TimeUnit.MINUTES);
        thread.allowCoreThreadTimeOut(true);
    }

    /** SIP over TLS on or off. */
    public static void o(boolean enabled) {
        sipOverTls = enabled;
    }

    /** The network proxy SIP goes through, or none. */
    public static void n(boolean enabled, sf_proxy_type_t type, String host, int port, String username, String password) {
        proxyType = enabled ? type : sf_proxy_type_t.proxy_type_none;
        proxyAddress = enabled ? username + "@" + host + ":" + port : "";
    }

    /** The enabled codecs, a mask of tmedia_codec_id_t values. */
    public static void g(int codecMask) {
        codecs = codecMask;
    }

    /** Whether the device has a hardware H265 codec. */
    public static void c(boolean supported) {
        h265HwSupported = supported;
    }

    public boolean setRealm(String realm) {
        if (!set(realm)) {
            return false;
        }
        this.realm = realm;
        return true;
    }

    public boolean setIMPI(String impi) {
        if (!set(impi)) {
            return false;
        }
        this.impi = impi;
        return true;
    }

    public boolean setIMPU(String impu) {
        if (!set(impu)) {
            return false;
        }
        this.impu = impu;
        return true;
    }

    public boolean setPassword(String password) {
        this.password = password == null ? "" : password;
        return true;
    }

    /** The outbound proxy (P-CSCF) the stack sends through. */
    public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
        if (!set(host) || port <= 0) {
            return false;
        }
        proxyCscf = transport + ":" + host + ":" + port + " " + ipVersion;
        return true;
    }

    /** The STUN server for the media layer. */
    public boolean setSTUNServer(String host, int port) {
        stunServer = host + ":" + port;
        return true;
    }

    public boolean isValid() {
        return callback != null && set(realm) && set(impi) && set(impu);
    }

    public boolean start() {
        synchronized (SipServer.LOCK) {
            if (!isValid() || proxyCscf.isEmpty()) {
                return false;
            }
            if (started) {
                return true;
            }
            started = true;
            post(cb -> cb.OnStackEvent(new StackEvent(950, "Stack starting")));
            post(cb -> cb.OnStackEvent(new StackEvent(951, "Stack started")));
            return true;
        }
    }

    public boolean stop() {
        synchronized (SipServer.LOCK) {
            if (!started) {
                return true;
            }
            post(cb -> cb.OnStackEvent(new StackEvent(952, "Stack stopping")));
            for (SipSession session : new ArrayList<>(sessions.values())) {
                session.stackStopping();
            }
            started = false;
            post(cb -> cb.OnStackEvent(new StackEvent(953, "Stack stopped")));
            return true;
        }
    }

    boolean isStarted() {
        return started;
    }

    /** Whether the stack's media layer is set up (a STUN server given), so its calls run the engine's media. */
    boolean hasMedia() {
        return !stunServer.isEmpty();
    }

    String impu() {
        return impu;
    }

    interface Delivery {
        int to(SipCallback callback);
    }

    void post(Delivery delivery) {
        post(delivery, null);
    }

    /** Hands an event to the app on the stack's thread, then gives what the app returned to {@code then}. */
    void post(Delivery delivery, IntConsumer then) {
        thread.execute(() -> {
            SipCallback cb = callback;
            int result = -1;
            try {
                result = cb == null ? -1 : delivery.to(cb);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (then != null) {
                then.accept(result);
            }
        });
    }

    private static boolean set(String value) {
        return value != null && !value.isEmpty();
    }
}
