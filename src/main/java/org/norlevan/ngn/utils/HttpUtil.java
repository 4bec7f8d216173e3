/*
 * Sends the app's HTTP requests to its web service through the shared OkHttp client and returns
 * the reply body as a String, with null standing for a failed request. URLs come from
 * getServiceUrl or getSyncUrl, usually through UrlBuilder for GETs and PostBuilder for form POSTs,
 * and every GET or POST except downloadBitmap carries the SF-ACCESS-TOKEN and SF-USER-ID headers
 * from SessionManager. Two pieces of static state are shared: the httpsEnabled flag that
 * updateSslMode keeps in step with the last URL, and a session cookie that downloadBitmap stores
 * in CookieManager and the next POST sends once and clears. The wrapper methods give callers
 * either that null or an IOException.
 */
package org.norlevan.ngn.utils;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.services.impl.ConfigurationStore;

import app.engine.SessionManager;

public abstract class HttpUtil {

    /**
     * Whether the last URL passed to updateSslMode was HTTPS; the SSL setup runs only when this
     * flips from false to true.
     */
    private static boolean httpsEnabled = false;

    /**
     * Example: an http URL then an https one installs the SSL context; further https URLs do
     * nothing; an http URL only resets the flag, so the next https URL installs it again.
     */
    private static void updateSslMode(String serviceUrl) {
        boolean useHttps = serviceUrl.startsWith("https");
        if (useHttps != httpsEnabled) {
            httpsEnabled = useHttps;
            if (httpsEnabled)
                installTrustAllSsl();
        }
    }

    /**
     * Removes every cookie in the WebView cookie store, not only the session cookie, and does not
     * wait for the result since no callback is given.
     */
    private static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            cookieManager.removeAllCookies(null);
        }
    }

    /**
     * Reads a zlib-format (deflate with header) body byte by byte and decodes it with the platform
     * default charset; an IOException, including data that is not zlib, is logged and gives null,
     * which callers report as a failed reply.
     */
    private static String decompressStream(InputStream inputStream) {
        try {
            InflaterInputStream inflater = new InflaterInputStream(inputStream);
            ByteArrayOutputStream output = new ByteArrayOutputStream(512);
            int c;
            while ((c = inflater.read()) != -1)
                output.write(c);
            output.close();
            return output.toString();
        } catch (IOException e) {
            log("Exception when decompress Zip: " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return null;
    }

    public static String getWithPath(String path) {
        return getBody(path, null);
    }

    public static String getWithBuilder(UrlBuilder upb) {
        return getBody(upb.build(), null);
    }

    /**
     * Blocking GET with the session headers; a non-2xx status, a malformed URL or a network error
     * all leave response null.
     */
    public static String getBody(String urlAddress, Bundle params) {
        String response = null;
        updateSslMode(urlAddress);

        try {
            log("GET url: " + urlAddress);
            Request.Builder requestBuilder = new Request.Builder();

            URL url = new URL(urlAddress);

            // A missing token is sent as an empty header rather than left out.
            String access_token = SessionManager.getInstance().getConfiguration().getString("IDENTITY_ACCESS_TOKEN", "");
            String userId = SessionManager.getInstance().getUserId();

            Request request = requestBuilder
                    .url(url)
                    .get()
                    .addHeader("SF-ACCESS-TOKEN", access_token)
                    .addHeader("SF-USER-ID", userId).build();

            // execute() blocks the calling thread until the reply arrives.
            Response okHttpResponse = NgnApplication.getHttpClient().newCall(request).execute();
            if (okHttpResponse.isSuccessful()) {
                // string() reads the whole body into memory and must run before close() below.
                response = okHttpResponse.body().string();
            }
            okHttpResponse.close();

        } catch (Exception ex) {
            log("GET failed: url = " + urlAddress + ", exception = " + Log.getStackTraceString(ex));
        }

        log("GET successfully: url = " + urlAddress + ", response = " + response);
        return response;
    }

    /**
     * Form POST to getSyncUrl; empty values make doPost throw.
     */
    public static String postSync(ContentValues values) {
        return doPost(getSyncUrl(), values, false);
    }

    public static String postBuilder(PostBuilder ppb) {
        return doPost(PostBuilder.urlOf(ppb), PostBuilder.valuesOf(ppb), false);
    }

    /**
     * Same request as postBuilder, but the reply body is inflated by decompressStream.
     */
    public static String postBuilderCompressed(PostBuilder ppb) {
        return doPost(PostBuilder.urlOf(ppb), PostBuilder.valuesOf(ppb), true);
    }

    // The names the callers use for the requests above.
    public static String post(PostBuilder ppb) throws IOException {
        return execute(ppb);
    }

    /**
     * Like postBuilder, but a failed request (no answer, or not 2xx) is an IOException.
     */
    public static String execute(PostBuilder ppb) throws IOException {
        String response = postBuilder(ppb);
        if (response == null) {
            throw new IOException("POST failed: " + PostBuilder.urlOf(ppb));
        }
        return response;
    }

    public static String postParameters(PostBuilder ppb) {
        return postBuilder(ppb);
    }

    /** The directory sync, whose reply the server compresses. */
    public static String postRequest(PostBuilder ppb) {
        return postBuilderCompressed(ppb);
    }

    /** postSync, with a failed request (no answer, or not 2xx) as an IOException. */
    public static String request(ContentValues values) throws IOException {
        String response = postSync(values);
        if (response == null) {
            throw new IOException("POST failed: " + getSyncUrl());
        }
        return response;
    }

    public static String request(UrlBuilder upb) {
        return getWithBuilder(upb);
    }

    public static String get(String path) {
        return getWithPath(path);
    }

    public static String get(UrlBuilder upb) {
        return getWithBuilder(upb);
    }

    public static String sendRequest(UrlBuilder upb) {
        return getWithBuilder(upb);
    }

    /**
     * Empty values throw InvalidParameterException before the try, so it reaches the caller
     * instead of becoming null.
     */
    private static String doPost(String url, ContentValues values, boolean compressed) {
        if (values.size() == 0) {
            throw new InvalidParameterException("POST method need paramaters, no parameter found here!");
        }

        updateSslMode(url);

        String response = null;
        log("doPost: url = " + url);

        try {
            Request.Builder requestBuilder = new Request.Builder();
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            URL urlObj = new URL(url);

            for (String key : values.keySet()) {
                bodyBuilder.add(key, values.getAsString(key));
            }

            String access_token = SessionManager.getInstance().getConfiguration().getString("IDENTITY_ACCESS_TOKEN", "");
            String userId = SessionManager.getInstance().getUserId();

            RequestBody formBody = bodyBuilder.build();

            // The cookie saved by downloadBitmap is sent in this request's Cookie header and the
            // store is then cleared, so it goes out once; later POSTs send none until another
            // download stores a new one.
            String sessionCookie = getSessionCookie();

            if (!TextUtils.isEmpty(sessionCookie)) {
                requestBuilder.addHeader("Cookie", sessionCookie);
                clearCookies();
            }

            Request request = requestBuilder
                    .url(urlObj)
                    .addHeader("SF-ACCESS-TOKEN", access_token)
                    .addHeader("SF-USER-ID", userId)
                    .post(formBody).build();

            Response okHttpResponse = NgnApplication.getHttpClient().newCall(request).execute();
            if (okHttpResponse.isSuccessful()) {
                if (!compressed)
                    response = okHttpResponse.body().string();
                else
                    response = decompressStream(okHttpResponse.body().byteStream());
            }
            log("POST: url = " + url + ", val = " + response);
            okHttpResponse.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            log("WS POST failed, exception = " + Log.getStackTraceString(ex));
        }

        log("POST successfully: Response = " + response);
        return response;
    }

    /**
     * Posts a body the caller has already form-encoded, such as "a=1&b=x%20y", with the same
     * cookie, header and compression handling as doPost; unlike doPost it does not reject an empty
     * body.
     */
    public static String postQuery(String url, String request, boolean compressed) {
        updateSslMode(url);
        String response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            URL urlObj = new URL(url);

            String sessionCookie = getSessionCookie();

            if (!TextUtils.isEmpty(sessionCookie)) {
                requestBuilder.addHeader("Cookie", sessionCookie);
                clearCookies();
            }

            RequestBody formBody = RequestBody.create(request, MediaType.Companion.get("application/x-www-form-urlencoded"));

            String access_token = SessionManager.getInstance().getConfiguration().getString("IDENTITY_ACCESS_TOKEN", "");
            String userId = SessionManager.getInstance().getUserId();

            Request okHttpRequest = requestBuilder
                    .url(urlObj)
                    .addHeader("SF-ACCESS-TOKEN", access_token)
                    .addHeader("SF-USER-ID", userId)
                    .post(formBody).build();

            Response okhttpResponse = NgnApplication.getHttpClient().newCall(okHttpRequest).execute();
            if (okhttpResponse.isSuccessful()) {
                if (!compressed)
                    response = okhttpResponse.body().string();
                else
                    response = decompressStream(okhttpResponse.body().byteStream());
            }
            log("POST doPostQuery url = " + url + ", parameters = " + request);
            okhttpResponse.close();
        } catch (Exception ex) {
            log("POST doPostQuery failed, request = " + request + ", exception = " + Log.getStackTraceString(ex));
        }

        log("POST doPostQuery successfully: request = " + request + "\nResponse = " + response);
        return response;
    }

    /**
     * Fetches without the session headers or updateSslMode; on a 2xx reply it also stores the
     * Set-Cookie values, which is how the next POST gets its session cookie. Any exception gives
     * null.
     */
    public static Bitmap downloadBitmap(String urlAddress) {
        try {
            URL url = new URL(urlAddress);
            Request okHttpRequest = new Request.Builder().url(url).get().build();

            Response okhttpResponse = NgnApplication.getHttpClient().newCall(okHttpRequest).execute();
            InputStream responseInputStream = null;

            try {
                if (okhttpResponse.isSuccessful()) {
                    responseInputStream = okhttpResponse.body().byteStream();
                    saveCookies(okhttpResponse);
                }

                // Decoding happens inside the try so the body stream is still open; the finally
                // closes the response only after decodeStream has read it. On a non-2xx status the
                // stream is still null.
                return BitmapFactory.decodeStream(responseInputStream);
            } finally {
                okhttpResponse.close();
            }
        } catch (Exception e) {
            Log.e("HttpUtil", "Error: download failed, caused by " + e.getMessage());
        }
        return null;
    }

    public static String getServiceUrl() {
        String serviceUrl = SessionManager.getWebServiceAddress();
        if (TextUtils.isEmpty(serviceUrl))
            throw new IllegalStateException("No web service address available now, please check project configuration file or web service returned by SIP server!");
        if (!serviceUrl.startsWith("http")) {
            boolean useHttps = SessionManager.getInstance().getConfiguration().getBoolean("NETWORK_USE_HTTPS",
                    false);
            serviceUrl = (useHttps ? "https://" : "http://") + serviceUrl;
        }

        return serviceUrl;
    }

    /**
     * Reads back what saveCookies stored under the CookieManager URL argument "CapchaSession"; any
     * exception gives null, which callers treat as no cookie.
     */
    private static String getSessionCookie() {
        String ret = null;

        try {
            ret = CookieManager.getInstance().getCookie("CapchaSession");
        } catch (Exception e) {

        }

        return ret;
    }

    public static String getSyncUrl() {
        String serviceUrl = getServiceUrl();
        return serviceUrl.endsWith("/") ? serviceUrl + "service/syncx.php?" : (serviceUrl + "/service/syncx.php?");
    }

    /**
     * NETWORK_PROXY_TYPE 0 means no proxy, 1 an HTTP proxy and any other value SOCKS.
     */
    public static Proxy getProxy() {
        Proxy proxy = null;
        ConfigurationStore configurationStore = ConfigurationStore.getInstance();
        final int proxyType = configurationStore.getInt(
                "NETWORK_PROXY_TYPE", 0);

        if (proxyType != 0) {
            final String username = configurationStore.getString(
                    "NETWORK_PROXY_USERNAME", "");
            final String password = configurationStore.getString(
                    "NETWORK_PROXY_PASSWORD", "");
            // The process-wide default Authenticator is set before the host is checked, so it
            // stays in place even when the method then returns null.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password
                            .toCharArray());
                }
            });

            String proxyAddr = configurationStore.getString(
                    "NETWORK_PROXY_HOST", "");
            // Without a numeric port in NETWORK_PROXY_HOST the proxy is turned off.
            if (!proxyAddr.matches(".*:\\d{1,5}")) {
                return null;
            }
            // Splitting at the last colon, "proxy.host:3128" gives host "proxy.host" and port
            // 3128; a five-digit port above 65535 still matches the pattern and makes
            // InetSocketAddress throw IllegalArgumentException, which is not caught here.
            String host = proxyAddr.substring(0, proxyAddr.lastIndexOf(":"));
            String port = proxyAddr.substring(proxyAddr.lastIndexOf(":") + 1);
            Proxy.Type pType = (proxyType == 1) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
            proxy = new Proxy(pType,
                    new InetSocketAddress(host, Integer.parseInt(port)));
        }
        return proxy;
    }

    private static void log(String log) {
        AppLog.log(log);
    }

    /**
     * Null key and trust manager arguments make the context use the platform defaults; its socket
     * factory becomes the HttpsURLConnection default, and failures are only printed.
     */
    private static void installTrustAllSsl() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the form fields and the target URL, which is fixed in the constructor.
     */
    public static class PostBuilder {
        private ContentValues values;
        private String url;

        static String urlOf(PostBuilder builder) {
            return builder.url;
        }

        static ContentValues valuesOf(PostBuilder builder) {
            return builder.values;
        }

        public PostBuilder() {
            this(null, null);
        }

        public PostBuilder(String path) {
            this(null, path);
        }

        /**
         * A non-null urlPrefix is the whole URL and path is not appended; otherwise a null path
         * gives getSyncUrl and any other path is appended to getServiceUrl, whose
         * IllegalStateException can surface here.
         */
        public PostBuilder(String urlPrefix, String path) {
            values = new ContentValues();
            if (urlPrefix != null) {
                url = urlPrefix;
            } else if (path == null) {
                url = HttpUtil.getSyncUrl();
            } else {
                url = HttpUtil.getServiceUrl() + path;
            }
        }

        /**
         * Chainable; putting the same key again replaces the earlier value.
         */
        public PostBuilder put(String key, String value) {
            values.put(key, value);
            return this;
        }
    }

    /**
     * Keeps each Set-Cookie header's part before the first ';', so "sid=abc; Path=/" stores
     * "sid=abc", under the key getSessionCookie reads.
     */
    private static void saveCookies(Response res) {
        List<String> cookies = res.headers().values("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                String[] rr = cookie.split(";");
                CookieManager.getInstance().setCookie("CapchaSession", rr[0]);
            }
        }
    }

    /**
     * Builds a GET URL by appending to a StringBuilder; add never writes '?', so a custom path
     * must end with one before parameters are added.
     */
    public static class UrlBuilder {
        private StringBuilder query;
        private boolean hasParams = false;

        public UrlBuilder() {
            this(null, null);
        }

        public UrlBuilder(String path) {
            this(null, path);
        }

        /**
         * baseUrl plus an optional path, or with no baseUrl either getSyncUrl (null path) or
         * getServiceUrl plus path.
         */
        public UrlBuilder(String baseUrl, String path) {
            query = new StringBuilder();
            if (baseUrl != null) {
                query.append(baseUrl);
                if (path != null)
                    query.append(path);
            } else {
                if (path == null) {
                    query.append(HttpUtil.getSyncUrl());
                } else {
                    query.append(HttpUtil.getServiceUrl());
                    query.append(path);
                }
            }
        }

        /**
         * Only the value is percent-encoded, not the key: new UrlBuilder().add("a", "x
         * y").add("b", "1") gives the sync URL followed by "a=x%20y&b=1".
         */
        public UrlBuilder add(String key, String value) {
            if (hasParams) {
                query.append("&");
            } else {
                hasParams = true;
            }
            query.append(key).append("=").append(StringUtil.urlEncode(value));
            return this;
        }

        public String build() {
            return query.toString();
        }
    }
}
