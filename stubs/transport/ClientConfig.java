// Part of the stand-in for Fast-Android-Networking (no registry serves that library): the OkHttp client
// and the User-Agent that every request uses.
package transport;

import okhttp3.OkHttpClient;

public final class ClientConfig {
    private static OkHttpClient client;
    private static String userAgent;

    private ClientConfig() {
    }

    /** A null client leaves a plain OkHttpClient in use. */
    public static synchronized void setClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static synchronized void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static synchronized String getUserAgent() {
        return userAgent;
    }
}
