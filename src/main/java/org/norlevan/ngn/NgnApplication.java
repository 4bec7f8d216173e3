/*
 * Holds process-wide state for the Android app: the Application instance, a context that can be
 * rebuilt for an overriding Configuration, a lazily built shared OkHttp client, a cached
 * AudioManager and a weak reference to the last resumed activity. Device checks read Build fields,
 * and a firmware version code is read from a system property. Most static getters go through
 * getContext, so instance must already be set; attachBaseContext sets it before onCreate runs.
 * onCreate opens the preference store, whose file name is chosen by NgnProject.isUnlistedBuild,
 * and registers the callback that tracks the resumed activity.
 */
package org.norlevan.ngn;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.utils.ConnectionUtils;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.HttpUtil;

import storage.PrefStore;

public class NgnApplication extends MultiDexApplication {
    /**
     * Null until attachBaseContext runs. getContext, getPreference and getInstance read it without
     * a null check, while getTargetSdk falls back when it is null.
     */
    private static NgnApplication instance;
    /**
     * Cached configuration context. setConfiguration and onCreate both clear it, so the next
     * getContext call rebuilds it from the current configuration.
     */
    private static Context appContext;
    public static String appVersion = "0.0.0";
    public static String appSuffix = "";
    private static Configuration configuration;
    private static AudioManager audioManager;
    /**
     * NgnProject copies brandCode and appCode once when it loads and again in
     * NgnProject.initialize. A value set after loading reaches it only through initialize.
     */
    public static String brandCode;
    public static String appCode;
    public static int buildNumber;
    /**
     * Built once by getUnsafeOkHttpClient and then returned on every later call.
     */
    protected static OkHttpClient httpClient;
    /**
     * Created in onCreate. getPreference reaches it through instance.
     */
    protected PrefStore prefs;
    /**
     * Replaced on every resume and never cleared on pause or destroy, so it can still point to an
     * activity that has left the foreground until that activity is collected.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * The activity last resumed, or null before the first.
     */
    public static Activity getCurrentActivity() {
        // get() returns null once the referenced activity has been garbage-collected.
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Like most device checks here, this lowercases Build fields and tests for a substring, so any
     * brand or manufacturer containing the text matches.
     */
    public static boolean isSmartisan() {
        return Build.BRAND.toLowerCase().contains("smartisan") || Build.MANUFACTURER.toLowerCase().contains("smartisan");
    }

    public static boolean isSony() {
        return Build.MANUFACTURER.toLowerCase().contains("sony") || Build.MODEL.toLowerCase().contains("sony");
    }

    /**
     * Unlike the substring checks, all three fields must match exactly, ignoring case.
     */
    public static boolean isQualcommTm68(){
        return Build.MANUFACTURER.equalsIgnoreCase("QUALCOMM") &&
                Build.BRAND.equalsIgnoreCase("Android") &&
                Build.MODEL.equalsIgnoreCase("TM68");
    }

    public static boolean isVivo() {
        return Build.BRAND.toLowerCase().contains("vivo") || Build.MANUFACTURER.toLowerCase().contains("vivo");
    }

    public static boolean isXiaomi() {
        return Build.BRAND.toLowerCase().contains("xiaomi");
    }

    /**
     * Gives the same result as isXiaomi, so only BRAND is tested and MANUFACTURER is not.
     */
    public static boolean isXiaomiDevice() {
        return isXiaomi();
    }

    /**
     * Only a MODEL prefix is tested, so a model with the text elsewhere does not match.
     */
    public static boolean isZte() {
        return Build.MODEL.toLowerCase().startsWith("zte");
    }

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Because of this early return, the proxy and credentials read on the first call stay
            // fixed for the life of the process.
            if (httpClient != null)
                return httpClient;

            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager trustManager = getX509TrustManager(trustManagerFactory.getTrustManagers());

            AppLog.log("NgnApp @getUnsafeOkHttpClient");

            // Install the platform's default trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // With null key managers, no client certificate is offered during the handshake.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            /**
             * New OkHttpClient build options
             */
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // 30 s to connect, and 120 s for each read or write on the socket.
            builder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS);

            /**
             * For client ssl
             */
            builder.sslSocketFactory(sslSocketFactory, trustManager);

            /**
             * For proxy
             */
            Proxy proxy = HttpUtil.getProxy();
            // A proxy is used only when HttpUtil.getProxy returns one. Unset credentials default
            // to empty strings.
            if (proxy != null) {
                ConfigurationStore store = ConfigurationStore.getInstance();
                String proxyUsername = store.getString("NETWORK_PROXY_USERNAME", "");
                String proxyPassword = store.getString("NETWORK_PROXY_PASSWORD", "");
                Log.e("androidnetworking", "username = " + proxyUsername);
                builder.proxy(proxy);
                // OkHttp calls this when the proxy answers 407. The lambda captures the
                // credentials read above, and the returned request is retried with them.
                builder.proxyAuthenticator((route, response) -> addProxyAuth(proxyUsername, proxyPassword, route, response));
            }

            httpClient = builder.build();

            return httpClient;
        } catch (Exception e) {
            // Any failure, such as an unknown algorithm, a failed init or no X509 manager, is
            // rethrown unchecked. Callers of getHttpClient therefore handle no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first X509TrustManager in array order. When there is none it throws
     * IllegalStateException, which getUnsafeOkHttpClient wraps.
     */
    private static X509TrustManager getX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    private static Request addProxyAuth(String username, String password, Route route, Response response) {
        // Builds a Basic credential, for example "user" and "pw" give "Basic dXNlcjpwdw==".
        String credential = Credentials.basic(username, password);
        // header() replaces any Proxy-Authorization already on the rejected request instead of
        // adding a second one.
        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
    }

    public static void setConfiguration(Configuration conf) {
        // Passing null makes getContext return the Application itself again.
        configuration = conf;
        // Cleared so the next getContext call builds a context for the new configuration instead
        // of returning the old one.
        appContext = null;
    }

    public static String getAndroidId() {
        // Goes through getContext, so it needs instance to be set.
        return Settings.Secure.getString(NgnApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppPackage() {
        // A constant. getAppPackageName, getAppTag, getIncomingCallAction and
        // NgnProject.getBuildSuffix all derive from it.
        return "com.pelnerio.facepro";
    }

    public static String getAppPackageName() {
        return getAppPackage();
    }

    /**
     * The prefix of the app's wake lock tags.
     */
    public static String getAppTag() {
        return getAppPackage();
    }

    /**
     * The app's one HTTP client (see getUnsafeOkHttpClient).
     */
    public static OkHttpClient getHttpClient() {
        return getUnsafeOkHttpClient();
    }

    public static AudioManager getAudioManager() {
        // Fetched lazily through getContext, so it comes from the configuration context if one is
        // set at the first call.
        if (audioManager == null)
            audioManager = (AudioManager) NgnApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    public static ConnectionUtils.ConnectionType getConnectionType() {
        return ConnectionUtils.toConnectionType(ConnectionUtils.getNetworkType(getContext()));
    }

    public static Context getContext() {
        // With a configuration, the context is created from instance on first use and then reused.
        // Without one, the Application is returned, and that is null before attachBaseContext.
        if (configuration != null) {
            if (appContext == null) {
                appContext = instance.createConfigurationContext(configuration);
            }
            return appContext;
        } else {
            return instance;
        }
    }

    // Not named getDeviceId: Context.getDeviceId() (API 34) is an instance method of the same signature.
    public static String getDeviceIdentifier() {
        String deviceId = Settings.Secure.getString(NgnApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only the suffix is trimmed, which drops trailing spaces of MODEL. For example, id "abc",
        // manufacturer "Acme" and model "X1 " give "abc_Acme_X1". A null ANDROID_ID becomes the
        // text "null" by string concatenation.
        deviceId += ("_" + Build.MANUFACTURER + "_" + Build.MODEL).trim();
        return deviceId;
    }

    public static boolean isHuawei() {
        return Build.BRAND.toLowerCase().contains("huawei") || Build.MANUFACTURER.toLowerCase().contains("huawei");
    }

    public static boolean isRk30Board() {
        // HARDWARE is null-checked before an exact, case-insensitive comparison.
        return Build.HARDWARE != null && Build.HARDWARE.equalsIgnoreCase("rk30board");
    }

    public static boolean isHiar() {
        return Build.BRAND.toLowerCase().contains("hiar");
    }

    public static boolean isLeeco() {
        return Build.BRAND.toLowerCase().contains("leeco") || Build.MANUFACTURER.toLowerCase().contains("leeco");
    }

    public static boolean isMeizu() {
        return Build.BRAND.toLowerCase().contains("meizu") || Build.MANUFACTURER.toLowerCase().contains("meizu");
    }

    public static boolean isNibiru(){
        return Build.BRAND.equalsIgnoreCase("Nibiru");
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.toLowerCase().contains("oppo") || Build.BRAND.toLowerCase().contains("oppo");
    }

    public static boolean isPoco() {
        return Build.BRAND.toLowerCase().contains("poco") || Build.MANUFACTURER.toLowerCase().contains("poco");
    }

    public static boolean isSamsung() {
        return Build.BRAND.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static NgnApplication getInstance() {
        return instance;
    }

    public static int getTargetSdk() {
        if (instance == null) {
            // Without an Application yet, the fixed value 27 is returned instead of the manifest's
            // target SDK.
            return 27;
        } else {
            return instance.getApplicationInfo().targetSdkVersion;
        }
    }

    public static String getFotaVersion() {
        try {
            // SystemProperties is a hidden platform class, so it is reached through reflection.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, "ro.fota.version");
        } catch (Exception e) {
            // Any reflection or invocation failure is printed and turned into an empty result.
            e.printStackTrace();
        }
        return "";
    }

    public static int getFotaVersionCode() {
        String s = getFotaVersion();
        if (TextUtils.isEmpty(s))
            return Integer.MAX_VALUE;

        // The part after the first '-' is dropped, then the first three dot-separated parts are
        // weighted 100, 10 and 1. For example, "2.3.5-beta" becomes 200 + 30 + 5 = 235, and any
        // fourth part is ignored.
        s = s.split("-")[0];
        String[] vcodes = s.split("\\.");
        int vcode = 0;
        int w = Math.min(vcodes.length, 3);
        int m = 100;
        for (int ii = 0; ii < w; ii++) {
            try {
                int c = Integer.parseInt(vcodes[ii]) * m;
                vcode += c;
                m /= 10;
            } catch (Exception e) {
            }
        }
        return vcode;
    }

    public static String getIncomingCallAction() {
        // Produces the package constant followed by ".ACTION_INCOMING_CALL".
        return getAppPackage() + "" + ".ACTION_INCOMING_CALL";
    }

    public static Object getPreference(String key, Object defaultValue) {
        // Returns null, not the default, when the store is missing or the key is absent. instance
        // must be set.
        if (instance.prefs != null && instance.prefs.contains(key)) {
            // The default's type picks the getter: Integer uses getInt and Boolean uses
            // getBoolean. Anything else is cast to String, so a default of another type throws
            // ClassCastException.
            return (defaultValue instanceof Integer) ? instance.prefs.getInt(key, (int) defaultValue) : ((defaultValue instanceof Boolean) ? instance.prefs.getBoolean(key, (boolean) defaultValue) : instance.prefs.getString(key, (String) defaultValue));
        }
        return null;
    }

    /** Receivers the manifest declares may be made before onCreate; their fields reach the system services through getContext. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Drops any configuration context built before onCreate, so getContext rebuilds it from
        // the now-created Application.
        appContext = null;
        prefs = new PrefStore(NgnApplication.getContext(),
                NgnProject.isUnlistedBuild() ? "ski_APP_CONFIGURATION" : "APP_CONFIGURATION");
        // Keeps the activity in the foreground for getCurrentActivity.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // Only resume updates the reference. The other callbacks do nothing.
                currentActivity = new WeakReference<>(activity);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
