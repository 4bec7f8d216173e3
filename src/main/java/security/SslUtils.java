package security;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS helpers for the app's own connections.
 */
public final class SslUtils {

    private SslUtils() {
    }

    /**
     * The trust managers that check a server's certificate against the device's trusted CAs, as
     * the app's HTTP client does.
     */
    public static TrustManager[] trustManagers(Context context) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
