/*
 * Runs a sign-in and the SIP registration reporting that follows it. Callers set credentials, an
 * optional server URL and a LoginListener, then call login(). authenticate() sends the credentials
 * through the OAuthClient on a background AsyncTask and hands the JSON reply to
 * handleLoginResponse on the main thread. handleLoginResponse writes the account's servers, ports,
 * tokens and TLS choice into the per-user identity store and the ConfigurationStore, then calls
 * onLoginSuccess or onError. registerReceiver() then listens for registration broadcasts and
 * reports them through the same listener, while the static helpers split, rebuild and prefix
 * server addresses and SIP URIs.
 */
package app.databinding.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Random;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;

import app.notification.NotificationEngine;
import oauth.OAuthClient;
import app.engine.SessionManager;
import app.prefs.IdentityStore;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.AsyncTaskHelper;

public class LoginManager {

    private Context context;
    private LoginListener listener;
    /**
     * Passed to api.login as the first two parameters and, after a successful reply, stored in the
     * user's identity store as OAUTH_USER and OAUTH_PASS.
     */
    private String oauthUser, oauthPass;
    /**
     * authenticate() fills an empty captcha from configuration before sending it. The captcha is
     * stored as verification_code and is part of the key for the error 500 payload. deviceCode is
     * read straight from this field by the auth task rather than passed in its parameters.
     */
    private String captcha, deviceCode;
    private BroadcastReceiver receiver;
    /**
     * Starts as the engine's shared identity store; a successful reply swaps it for the store of
     * the signed-in SIP URI, so every later write goes to that user.
     */
    private IdentityStore settings;
    /**
     * Decides in login() whether to authenticate or only set up the registration receiver.
     */
    private boolean needsAuth = true;
    private OAuthClient api;
    /**
     * An empty value makes authenticate() use SessionManager.getLoginServer(). The auth task
     * clears it only after handleLoginResponse has read it, so each login must set it again.
     */
    private String serverUrl;
    /**
     * Set by every registerReceiver() call, even when no receiver is created because receivers are
     * suppressed.
     */
    private boolean receiverStarted;
    /**
     * When false, registerReceiver() creates no receiver but still starts the popup controller.
     */
    private boolean receiverEnabled = true;
    /**
     * Volatile because isRunning() may be read on other threads while the auth task runs. It is
     * true from authenticate() until the result arrives or stop() is called.
     */
    private volatile boolean running;
    /**
     * Kept only so stop() can cancel the login in progress.
     */
    private AsyncTask authTask;
    private String deviceId;
    private SessionManager.UserSession session;
    private boolean includingIm;
    private boolean silent;

    /**
     * The context is kept for registering and unregistering the receiver. One OAuthClient serves
     * each manager, and its password is what a successful login saves as SECRET.
     */
    public LoginManager(Context context) {
        this.context = context;
        settings = NotificationEngine.getInstance().getIdentityStore();
        api = new OAuthClient();
    }

    /**
     * All four fields are overwritten, so every public setter clears whichever of captcha and
     * device code it does not pass. For example, setBasicCredentials leaves both null, and
     * authenticate() then falls back to the configured captcha.
     */
    private void setCredentials(
            String user, String pass,
            String captcha, String deviceCode) {
        oauthUser = user;
        oauthPass = pass;
        this.captcha = captcha;
        this.deviceCode = deviceCode;
    }

    public void setBasicCredentials(String user, String pass) {
        setCredentials(user, pass, null, null);
    }

    public void setCredentialsWithCaptcha(String user, String pass, String captcha) {
        setCredentials(user, pass, captcha, null);
    }

    public void setCredentialsWithDeviceCode(String user, String pass, String deviceCode) {
        setCredentials(user, pass, null, deviceCode);
    }

    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public void setReceiverSuppressed(boolean suppressed) {
        this.receiverEnabled = !suppressed;
    }

    public boolean isReceiverStarted() {
        return this.receiverStarted;
    }

    public static String toHttpUrl(String url) {
        if (url.startsWith("http")) {
            return url;
        }

        return "http://" + url;
    }

    /**
     * Only a non-empty, all-digit account that does not already start with 0 gains a zero: "12345"
     * becomes "012345", while "0123", "ab12" and "" come back unchanged.
     */
    private static String addLeadingZero(String account) {
        if (account.length() > 0
                && !account.startsWith("0")
                && TextUtils.isDigitsOnly(account)) {
            return "0" + account;
        }

        return account;
    }

    public void login() {
        if (needsAuth) {
            authenticate();
        } else {
            registerReceiver();
        }
    }

    /**
     * Calls api.signOut() on the calling thread and returns true only when the reply has c equal
     * to 0. A null reply, a missing c (which stays at -1) or a parse exception all give false.
     */
    public boolean logout() {
        JSONObject json = api.signOut();

        if (json == null) {
            return false;
        }

        int c = -1;
        boolean ok = false;

        try {
            AppLog.d("Logout result = " + json.toString());

            if (json.has("c")) {
                c = json.getInt("c");
            }

            ok = (c == 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Marks the manager as running and picks the login server. It then runs a local AsyncTask
     * whose three string parameters must stay in the order user, password, captcha, because
     * queryAuth reads them as params[0] to params[2].
     */
    public void authenticate() {
        running = true;
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = SessionManager.getLoginServer();
        }

        // doInBackground does the network call off the main thread. onPostExecute runs on the main
        // thread, so handleLoginResponse and all listener calls from it happen there.
        class AuthTask extends AsyncTask<String, Object, JSONObject> {
            @Override
            protected JSONObject doInBackground(String... params) {
                return queryAuth(params);
            }

            protected JSONObject queryAuth(String... params) {
                return api.login(serverUrl, params[0], params[1], params[2], deviceCode);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                handleAuthResult(result);
            }

            protected void handleAuthResult(JSONObject result) {
                super.onPostExecute(result);

                // A successful response carries the account tokens, so it is not written to the log
                logLogin("Authentication response > " + (result == null ? "null"
                        : result.has("vmeet_id") ? "signed in" : result.toString()));

                // Cleared before handleLoginResponse, so a listener that checks isRunning() in its
                // callback already sees false.
                running = false;
                handleLoginResponse(result);

                // Cleared only after handleLoginResponse has used it to pick the server address
                // and to call saveSignInServer.
                serverUrl = null;
            }
        }

        // Without a captcha, fall back to the configured one; it is also part of the key for the error 500 payload.
        if (TextUtils.isEmpty(captcha)) {
            // The value is lowercased and kept in the field, so later logins and the error 500 key
            // reuse it unless new credentials are set.
            captcha = ((String) ConfigurationStore.getFallbackValue(
                    "OAUTH_FIX_CAPTCHA", "^C0dE")).toLowerCase();
        }
        // Stored so stop() can cancel this task.
        authTask = new AuthTask();
        AsyncTaskHelper.executeParallel(
                authTask,
                new String[]{oauthUser, oauthPass, captcha}
        );
    }

    public static String[] parseServerAddress(String url) {
        String scheme = "http";
        String port = "80";

        if (url.startsWith("https://")) {
            scheme = "https";
            port = "443";
            url = url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        }

        int pos = url.lastIndexOf(":");

        if (pos > 0) {
            port = url.substring(pos + 1);
            url = url.substring(0, pos);
        }

        pos = url.lastIndexOf("/");
        if (pos > 0) {
            url = url.substring(0, pos);
        }

        return new String[]{ scheme, url, port };
    }

    public static String toSipUri(String sipId, String sipDomain) {
        String IMPU = addLeadingZero(sipId);
        if (IMPU.indexOf("@") >= 0){
            return IMPU ;
        }

        return IMPU + "@" + sipDomain;
    }

    public static String stripScheme(String url) {
        if (url.startsWith("https://")) {
            return url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            return url.substring("http://".length());
        }

        return url;
    }

    /**
     * Build server url from given address
     * @param usingHttps    Whether it's a https url
     */
    public static String buildServerUrl(String serverAddress, boolean usingHttps) {
        // Passes port 0, so no port is ever appended.
        return buildUrlWithPort(serverAddress, usingHttps, 0);
    }

    public static String buildUrlWithPort(String serverAddress, boolean usingHttps, int port) {
        StringBuilder sb = new StringBuilder();
        sb.append(usingHttps ? "https://" : "http://");

        // If it starts with http(s) already
        // try to detect and strip scheme,
        // and ignore given https setting
        if (serverAddress.startsWith("https://")) {
            serverAddress = serverAddress.substring("https://".length());
        } else if (serverAddress.startsWith("http://")) {
            serverAddress = serverAddress.substring("http://".length());
        }
        sb.append(serverAddress);
        if (port > 0) {
            if (usingHttps && port != 443 || !usingHttps && port != 80) {
                sb.append(":" + port);
            }
        }

        return sb.toString();
    }

    public static String refineServerAddress(String address) {
        logLogin("@refineServerAddress > " + address);
        if (TextUtils.isEmpty(address)) return "";

        if (address.startsWith("https")) {
            int colonsInHttpScheme = address.lastIndexOf(":");
        } else if (address.startsWith("http")) {
            int colonsInHttpScheme = address.lastIndexOf(":");
        } else {
            int colonIdx = address.indexOf(":");

            address = "http://" + address;
        }

        logLogin("@refineServerAddress done > " + address);

        return address;
    }

    public static String normalizeServerAddress(String address) {
        if (TextUtils.isEmpty(address)) return "";

        int colon = address.lastIndexOf(":");
        // Note, strip any port value from url
        if (colon > 5) {
            address = address.substring(0, colon);
        }

        if (!address.startsWith("http")) {
            address = "http://" + address;
        }

        return address;
    }

    /**
     * Prefers sip_svr2: "host:6000" splits into {"host", "6000"}, and a bare host gets port 5088.
     * Without sip_svr2 it returns sip_svr, or "", with 5088. A JSONException is logged and
     * rethrown as InvalidParameterException, so callers never see a JSONException from here.
     */
    private static String[] parseSipServer(JSONObject json) {
        String sipSvrs;
        String sipServer = "";

        try {
            // Parse primary sip server
            if (json.has("sip_svr2")) {
                sipSvrs = json.getString("sip_svr2");
            } else {
                sipSvrs = "";
            }

            if (!TextUtils.isEmpty(sipSvrs)) {
                // sip_svrs exists
                if (sipSvrs.contains(":")) {
                    // A value with more than one colon splits into more than two parts;
                    // handleLoginResponse treats any length other than 2 as no port and falls back
                    // to sip_svr.
                    return sipSvrs.split(":");
                } else {
                    return new String[]{ sipSvrs, String.valueOf(5088) };
                }
            } else {
                // Fall back to sip_svr with the default port
                if (json.has("sip_svr")) {
                    sipServer = json.getString("sip_svr");
                } else {
                    sipServer = "";
                }

                return new String[]{ sipServer, String.valueOf(5088) };
            }
        } catch (JSONException e) {
            e.printStackTrace();

            AppLogger.logCrashMessage("Something wrong at json > " + json.toString());

            throw new InvalidParameterException("Unexpected SIP server info in response: "
            + json.toString());
        }
    }

    /**
     * sip_proxy is a semicolon-separated list, and one entry is picked at random on every call.
     * For example, "p1:7000;p2" yields either {"p1", "7000"} or {"p2", "5088"}. The method returns
     * null when the key is missing or empty, on a JSON error, or when the value holds only
     * separators such as ";", which splits into an empty array.
     */
    private static String[] parseSipProxy(JSONObject json) {
        try {
            String sipProxy = "";

            if (json.has("sip_proxy")) {
                sipProxy = json.getString("sip_proxy");
            } else {
                sipProxy = "";
            }

            if (!TextUtils.isEmpty(sipProxy)) {
                String[] proxies = sipProxy.split(";");

                if (proxies.length > 0) {
                    String proxy = proxies.length == 1
                            ? proxies[0]
                            : proxies[new Random().nextInt(proxies.length)];

                    if (proxy.contains(":")) {
                        return proxy.split(":");
                    } else {
                        return new String[]{ proxy, String.valueOf(5088) };
                    }
                }
            }

            return null;
        } catch (JSONException e) {
            e.printStackTrace();

            AppLogger.logCrashMessage("Something wrong at json > " + json.toString());
        }

        return null;
    }

    /**
     * Always returns true, so it can be used inside boolean expressions.
     */
    public static boolean logLogin(String content) {
        AppLog.log("LOGIN: " + content);
        return true;
    }

    /**
     * This method handles the login response by the {@code vmeet_id} value or special error
     * codes. After receiving login information, it saves the current settings into preferences
     * and notifies the listener; otherwise the error code is reported.
     */
    public void handleLoginResponse(JSONObject json) {

        // A null reply reports code -1 with no data and stores nothing.
        if (json == null) {
            if (listener != null) {

                listener.onError(-1, null);
            }
            return;
        }

        String identityPassword;
        String accessToken;
        String chatServerProxy;
        String chatServer;
        String stunServer = "";
        String turnServer = "";
        String sipUri;
        String sipServer;
        String webServer;
        String[] sipSvr;
        String[] sipProxy;
        JSONObject jsaclry = null;

        // Success is decided only by whether vmeet_id is present. The token, vmeet_id and sip_svr
        // values are required: a missing one throws JSONException, which the outer handler reports
        // as -1.
        if (json.has("vmeet_id")) {
            try {
                identityPassword = json.getString("token");
                accessToken = json.getString("vmeet_id");
                sipServer = json.getString("sip_svr");
                sipUri = toSipUri(accessToken, sipServer);

                if (json.has("chat_server")) {
                    chatServerProxy = json.getString("chat_server");
                } else {
                    chatServerProxy = "";
                }

                if (json.has("stun_servers")) {
                    stunServer = json.getString("stun_servers");
                } else {
                    stunServer = "";
                }

                if (json.has("turn_servers")) {
                    turnServer = json.getString("turn_servers");
                } else {
                    turnServer = "";
                }

                if (json.has("web_server")) {
                    webServer = json.getString("web_server");
                } else {
                    webServer = "";
                }

                // Unlike the other reads here, this may throw InvalidParameterException rather
                // than JSONException.
                sipSvr = parseSipServer(json);

                sipProxy = parseSipProxy(json);

                // Get settings for specific user
                settings = NotificationEngine
                        .getInstance()
                        .getUserIdentityStore(sipUri);
                // Remember password of the OAuth client
                SessionManager.getEditor().putString("SECRET", api.password);
                // before saving user, let's save the full account info
                try {
                    JSONObject accountObj = new JSONObject();
                    accountObj.put("sip_id", accessToken);
                    accountObj.put("server", webServer);
                    accountObj.put("login_server", SessionManager.getLoginServer());
                    // The account summary holds sip_id, the web server and the login server. It is
                    // committed together with SECRET by the single commit that follows.
                    SessionManager.getEditor().putString("FULL_ACCOUNT_INFO", accountObj.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SessionManager.getEditor().commit();

                // Then get the even more settings ...
                ConfigurationStore prefUtil = ConfigurationStore.getInstance();

                settings.putString("OAUTH_USER", oauthUser);
                settings.putString("OAUTH_PASS", oauthPass);

                // When this flag is set, the entered password replaces the server token both as
                // IDENTITY_PASSWORD and in the file service set up below.
                if (NgnProject.enabled) {
                    identityPassword = oauthPass;
                }

                settings.putString("IDENTITY_PASSWORD", identityPassword);
                settings.putString("IDENTITY_IMPI", accessToken);
                SessionManager.refresh();
                settings.putString("IDENTITY_ACCESS_TOKEN", json.optString("access_token"));
                settings.putString("verification_code", captcha);

                // Two parts means sip_svr2 carried a port. Any other result falls back to sip_svr
                // and writes 5088 with putInt, while the other paths write the port as a string.
                if (sipSvr.length == 2) {
                    settings.putString("NETWORK_REALM", sipSvr[0]);
                    settings.putString("NETWORK_PCSCF_PORT", sipSvr[1]);
                } else {
                    settings.putString("NETWORK_REALM", sipServer);
                    settings.putInt("NETWORK_PCSCF_PORT", 5088);
                }

                // A proxy with host and port also overwrites NETWORK_PCSCF_PORT written above.
                // Without one, the host is cleared and the server's port stays.
                if (sipProxy == null || sipProxy.length != 2) { // Or there is no proxy available
                    settings.putString("NETWORK_PCSCF_HOST", "");
                } else {
                    settings.putString("NETWORK_PCSCF_HOST", sipProxy[0]);
                    settings.putString("NETWORK_PCSCF_PORT", sipProxy[1]);
                }

                // optString stores "" for any missing key here and below.
                settings.putString(
                        "XPERT_INSPECTION_SERVER",
                        json.optString("xpert_work_server"));

                settings.putString("user_expiry_time",
                        json.optString("user_expiry_time"));

                settings.putString("SIP_OVER_TLS_PROXY_VALUE",
                        json.optString("sip_proxy_tls"));

                settings.putString("report_url",
                        json.optString("report_url"));

                // Use the first chat server, or the sip server when none is given
                if (!TextUtils.isEmpty(chatServerProxy)) {
                    // Only the first entry of a list is used: "c1;c2" gives "c1".
                    if (chatServerProxy.contains(";")) {
                        chatServer = chatServerProxy.split(";")[0];
                    } else {
                        chatServer = chatServerProxy;
                    }
                } else {
                    chatServer = sipServer;
                }

                AppLog.print("LoginServiceManager Server: " + chatServer);

                prefUtil.putString("api_ver", json.optString("api_ver"));
                prefUtil.putString("CHAT_SERVER", chatServer);

                // The STUN value is written only when present, so an earlier one survives. The
                // TURN value is always overwritten, even with "".
                if (!TextUtils.isEmpty(stunServer)) {
                    prefUtil.putString("CUSTOM_STUN_SERVER", stunServer);
                }

                prefUtil.putString("MISC_TURN_SERVER", turnServer);

                prefUtil.putString("MISC_NTP_SERVER", json.optString("ntp_server"));

                // A user_acl that is not a JSON object throws JSONException. That ends this block
                // with error -1 before the commits below run, although SECRET and
                // FULL_ACCOUNT_INFO are already committed.
                if (json.has("user_acl")) {
                    jsaclry = json.getJSONObject("user_acl");
                    prefUtil.putValue("user_acl", jsaclry.toString());
                }

                // A missing system_ext gives "", which new JSONObject rejects with JSONException;
                // the handler below ignores it.
                String systemExt = json.optString("system_ext");
                prefUtil.putValue("system_ext", systemExt);
                try {
                    JSONObject jsonObject = new JSONObject(systemExt);
                    // A file service is created only for one particular customer tag that also
                    // carries a fileserver entry. The global holder is replaced on every matching
                    // login and uses the vmeet_id and identity password.
                    if (jsonObject.has("customer")) {
                        String customerTag = jsonObject.optString("customer", "");
                        String fileServerCustomer = "acmegrid";
                        if (customerTag.equals(fileServerCustomer)) {
                            if (jsonObject.has("fileserver")) {
                                String fileserver = jsonObject.optString("fileserver", "");

                                FileServiceHolder.instance = new FileServiceManager(fileserver, accessToken, identityPassword);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed system_ext is ignored
                } catch (Exception e) {
                    // The file server setup is optional
                }

                // Save changes of SharedPreference and PreferenceManager
                try {
                    // Only the exact string "1" turns force_sips on; any other value, or malformed
                    // JSON, leaves it false.
                    boolean forceSips = false;
                    if (!TextUtils.isEmpty(systemExt)) {
                        try {
                            JSONObject jsonObj = new JSONObject(systemExt);
                            if (jsonObj.has("force_sips")) {
                                forceSips = jsonObj.getString("force_sips").equals("1");
                            }
                        }catch (JSONException exce){
                            forceSips = false;
                        }
                    }

                    // TLS is used when enabled in the settings, or when the setting is 0 and the server forces SIPS
                    ConfigurationStore configurationStore = ConfigurationStore.getInstance();
                    boolean oldUseTls = configurationStore.getBoolean("NETWORK_SIP_OVER_TLS",
                            ConfigDefaults.DEFAULT_SIP_OVER_TLS);

                    // Worked cases: the old boolean true forces 1, so TLS is on. A new setting of
                    // 0 with force_sips "1" turns it on. A new setting of 2 leaves it off even
                    // when the server forces SIPS.
                    int useTls = configurationStore.getInt("NEW_NETWORK_SIP_OVER_TLS", 0);
                    if (oldUseTls) {
                        useTls = 1;
                    }
                    boolean useTlsPhy = false;
                    if (useTls == 1 || (useTls == 0 && forceSips)) {
                        useTlsPhy = true;
                    }

                    AppLog.log("USE_SIP_OVER_TLS: sip = " + useTls + " oldTls ? " + oldUseTls + " forceSip ? " + forceSips
                    + " enableSipTls ? " + useTlsPhy);

                    configurationStore.putBoolean("USE_SIP_OVER_TLS", useTlsPhy, true);

                    prefUtil.commit();
                    prefUtil.commit();
                    settings.commit(); // Commit user preferences in the end!

                    // Prefer the web server from the response, then the entered address,
                    // then the default login server
                    String properServerUrl;
                    if (!TextUtils.isEmpty(webServer)){
                        properServerUrl = webServer;
                    } else if (!TextUtils.isEmpty(serverUrl)) {
                        properServerUrl = refineServerAddress(serverUrl);
                    } else {
                        properServerUrl = SessionManager.getLoginServer();
                    }

                    SessionManager.setServerAddress(properServerUrl);

                    // serverUrl is still the entered value here, because the auth task clears it
                    // only after this method returns.
                    AppLog.log("Signed in, save: " + serverUrl);

                    if (!TextUtils.isEmpty(serverUrl)) {
                        SessionManager.saveSignInServer(serverUrl);
                    }

                    // Success is reported only after all stores are committed; any runtime
                    // exception in this block becomes onError(-1) instead.
                    if (listener != null) {

                        listener.onLoginSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(-1, null);
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
                if (listener != null ) {
                        listener.onError(-1, null);
                }
            }

        } else {
            // Without c, the server's api_code is reported, and -1 when that is missing too.
            int ce = json.optInt("c", -1);

            if (listener != null) {
                if (ce == -1) {
                    try {
                        listener.onError(json.getInt("api_code"), null);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        listener.onError(-1, null);
                    }
                } else {
                     String key;
                     byte[] dec;

                         Bundle data = new Bundle();

                         if (ce == 2500) {
                            JSONObject app = null;
                             try {
                                 if (json.has("app")) {
                                     app = json.getJSONObject("app");
                                 }

                                 if (app != null) {
                                     String url = app.getString("url");
                                     String name = url.substring(url.lastIndexOf("/")+1);

                                     data.putString("url", url);
                                     data.putString("name", name);
                                 }
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         } else if (ce == 500) {
                             try {

                                 String sfx = null;
                                 if (json.has("x")) {
                                     sfx = json.getString("x");
                                 }

                                 if (!TextUtils.isEmpty(sfx)) {
                                     IvParameterSpec IV;
                                     key = "sfx" + captcha;

                                     if (TextUtils.isEmpty(captcha)) {
                                         throw new InvalidParameterException("Empty captcha value after authentication!");
                                     }

                                     dec = new byte[8];
                                     System.arraycopy(key.getBytes(), 0, dec, 0, Math.min(key.getBytes().length, dec.length));
                                     IV = new IvParameterSpec(key.getBytes());


                                     try {
                                         // A failed decryption or bad JSON is only logged, and the
                                         // error is still reported with whatever the bundle
                                         // already holds.
                                         sfx = OAuthClient.decrypt(key, IV, sfx);
                                         JSONObject errJson = new JSONObject(sfx);

                                         long rsvFrom = errJson.getLong("time");
                                         // The payload time is in seconds and is stored in
                                         // milliseconds: 1700000000 becomes 1700000000000.
                                         data.putLong("time", rsvFrom * 1000);

                                         if (errJson.has("device")) {
                                             Object obj = errJson.get("device");

                                             if (obj instanceof JSONObject) {
                                                 JSONObject deviceJson = (JSONObject) obj;
                                                 String deviceName = deviceJson.getString("devicename");
                                                 data.putString("devicename", deviceName);
                                             } else {
                                                 if (obj instanceof String) {
                                                     // A plain string carries no device name
                                                 }
                                             }
                                         }

                                         AppLog.d("Error 500: " + sfx);

                                     } catch (Exception e) {
                                         AppLog.d("Error 500 exception > "+e.getMessage()+", text = " + sfx);
                                         e.printStackTrace();
                                     }
                                 }

                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         }

                         // Every code other than -1 reaches the listener with a bundle, which is
                         // empty for codes other than 2500 and 500 or when nothing could be
                         // parsed.
                         listener.onError(ce, data);
            }
        }
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    // ---- The names the screens and receivers use.

    public void setLoginListener(LoginListener listener) {
        setListener(listener);
    }

    /** The user, password and access token of a sign-in that the app repeats on its own. */
    public void setCredentials(String user, String pass, String token) {
        // The third value is stored as deviceCode and the captcha is cleared, so authenticate()
        // falls back to the configured captcha.
        setCredentialsWithDeviceCode(user, pass, token);
    }

    /** After a successful login: registers with the SIP server and reports the result. */
    public void registerSip() {
        // Only sets up the registration receiver and starts the popup controller; no registration
        // request is sent from here.
        registerReceiver();
    }

    public boolean isRunning() {
        return running;
    }

    /** Cancels a login in progress and stops listening for the registration. */
    public void stop() {
        // cancel(true) may interrupt the background call. A cancelled AsyncTask does not run
        // onPostExecute, so neither handleLoginResponse nor the clearing of serverUrl happens.
        AsyncTask task = authTask;
        if (task != null) {
            task.cancel(true);
        }
        running = false;
        unregisterReceiver();
    }

    /** The device the sign-in comes from. */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** The session (user) the sign-in renews. */
    public void setSession(SessionManager.UserSession session) {
        this.session = session;
    }

    /** Whether chat (XMPP) signs in again too. */
    public void setIncludingIm(boolean includingIm) {
        this.includingIm = includingIm;
    }

    /** A sign-in in the background, with no screen to report to. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * The receiver is created once and reused while it is non-null; the popup controller is
     * started on every call.
     */
    public void registerReceiver() {
        // Record whether the receiver was started
        receiverStarted = true;

        if (receiver == null && receiverEnabled) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.e("serverinfo", "RECEIVED action = " + action);

                    // Registration Event
                    if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                        NgnRegistrationEventArgs args = (NgnRegistrationEventArgs) intent
                                .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                        if (args == null) {
                            return;
                        }

                        NgnRegistrationEventTypes eventType = args.getEventType();

                        if (eventType == NgnRegistrationEventTypes.REGISTRATION_OK) {
                            if (listener != null)
                                listener.onRegistrationOk();
                        } else if (eventType == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
                            // The receiver already exists at this point, so this only starts the
                            // popup controller again.
                            registerReceiver();
                        } else if (eventType == NgnRegistrationEventTypes.REGISTRATION_NOK) {
                            // A SIP code of -1 means there is none, so the event's error code is
                            // reported instead; otherwise a code such as 403 is passed on as is.
                            short errorPhrase = args.getSipCode();
                            if (listener != null) {
                                if (errorPhrase == -1) {
                                    listener.onRegistrationFailed(args.getErrorCode());
                                } else {
                                    listener.onRegistrationFailed(errorPhrase);
                                }
                            }
                        }

                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
            AndroidUtils.registerNotExportedReceiver(context, receiver, filter);
        }
        NotificationEngine
                    .getInstance()
                    .getPopupController()
                    .start(context, 0);
    }

    /**
     * A failing unregister, for example when the receiver was never registered, is only printed.
     * The field is nulled either way, so the next registerReceiver() creates a fresh receiver.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver = null;
        }

    }

    /**
     * Login results arrive on the main thread through the auth task; registration results arrive
     * through the broadcast receiver.
     */
    public interface LoginListener {
        /**
         * Once we get successful login response, the listener method will be notified
         */
        void onLoginSuccess();

        /**
         * Once we get something wrong from authentication check
         */
        void onError(int errorCode, Bundle data);

        /**
         * Notified when the SIP registration succeeds.
         */
        void onRegistrationOk();

        /**
         * Notified when "REGISTRATION_NOK" is received for this attempt.
         */
        void onRegistrationFailed(int code);
    }

}
