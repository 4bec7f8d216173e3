/*
 * Talks to an authentication server by posting one form field "x": the request JSON, prefixed with
 * a digest of itself, DES-CBC encrypted and Base64 encoded. Key and IV both come from a captcha
 * built as "sfx" plus a given or configured code, and the reply's "x" field is decrypted with the
 * same captcha. login, signOut, checkUser and authenticate share this path through encrypt,
 * deriveKey and buildUrl, while syncRequest is a plain GET. Local failures come back as
 * errorResponse objects, kept apart from the server's own "c" code.
 */
package oauth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

import app.engine.SessionManager;

import app.prefs.IdentityStore;

import app.notification.AppContext;
import app.notification.NotificationEngine;

public class OAuthClient {
    /**
     * Set by login only after the server answers code 0 with an x field that decrypts.
     */
    public String password;
    /**
     * Fallback for a missing auth or verification code, kept lower-cased.
     */
    private String fixCaptcha;

    public OAuthClient() {
        // Defaults to empty, so with nothing configured the captcha is just "sfx".
        this.fixCaptcha = (String) ConfigurationStore.getFallbackValue("OAUTH_FIX_CAPTCHA", "");
        this.fixCaptcha = this.fixCaptcha.toLowerCase();
    }

    /**
     * Undoes encrypt: Base64-decodes with default flags, decrypts (mode 2 is Cipher.DECRYPT_MODE)
     * with the key derived from the same string and IV, then drops encrypt's prefix.
     */
    public static String decrypt(String key, IvParameterSpec iv, String encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key secretKey = deriveKey(key);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(2, secretKey, iv);
        byte[] dec = Base64.decode(encrypted, 0);
        byte[] utf8 = cipher.doFinal(dec);
        String decrypted = new String(utf8);
        // The plain text is prefixed with a 32-character digest
        return decrypted.substring(32);
    }

    /**
     * Prepends NgnStringUtils.digest of the clear text, encrypts the UTF-8 bytes (mode 1 is
     * Cipher.ENCRYPT_MODE) and Base64-encodes with flag 2, NO_WRAP, so no line breaks end up in
     * the form field; decrypt only strips this prefix correctly if the digest is 32 characters.
     */
    public static String encrypt(String key, IvParameterSpec iv, String clear, String fixCaptcha) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String fullTxt = NgnStringUtils.digest(clear);
        String fullTxt2 = fullTxt + clear;
        Key secretKey = deriveKey(key);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(1, secretKey, iv);
        byte[] enc = cipher.doFinal(fullTxt2.getBytes("UTF-8"));
        String base64enc = Base64.encodeToString(enc, 2);
        return base64enc;
    }

    /**
     * Copies oldFile through a DES-CBC encrypting stream into newFile in 1024-byte chunks, key and
     * IV both from one fixed string; returns newFile, or null if any exception occurs during setup
     * or copying.
     */
    public static File encryptFile(File oldFile, File newFile) {
        FileInputStream input;
        CipherOutputStream output = null;
        Cipher cipher = null;
        byte[] ivBytes = new byte[8];
        // The IV is that string's first 8 bytes, the block size DES-CBC needs.
        System.arraycopy("sfx^C0dE".getBytes(), 0, ivBytes, 0, 8);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        try {
            try {
                Key key = deriveKey("sfx^C0dE");
                cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
                cipher.init(1, key, iv);
                CipherOutputStream encryptOutputStream = new CipherOutputStream(new FileOutputStream(newFile), cipher);
                output = encryptOutputStream;
                input = new FileInputStream(oldFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = input.read(buffer);
                    if (len < 0) {
                        break;
                    }
                    output.write(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                return null;
            }
        } catch (Throwable th) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            throw th;
        }
        // Closing the cipher stream runs the cipher's final step and writes the last padded block,
        // so newFile is incomplete until this close.
        try {
            output.close();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return newFile;
    }

    // DES key: every second character of the digest's characters 8..24
    private static Key deriveKey(String clear) {
        // The 16-character slice yields 8 characters, so the key is the 8 bytes DES needs as long
        // as the digest is ASCII.
        String simple = extractKey(NgnStringUtils.digest(clear).substring(8, 24));
        return new SecretKeySpec(simple.getBytes(), "DES");
    }

    /**
     * Keeps characters at even indices: a 16-character input gives indices 0, 2, ..., 14, eight
     * characters; a 5-character input gives three.
     */
    private static String extractKey(String src) {
        String hit = "";
        for (int i = 0; i < src.length(); i += 2) {
            hit = hit + src.charAt(i);
        }
        return hit;
    }

    /**
     * Encrypts a login JSON (captcha, user, password, version fields, optional token, device
     * description) under the captcha and posts it; returns the decrypted inner JSON on success,
     * the server's reply when its code is non-zero, an errorResponse, or null if the JSON cannot
     * be built.
     */
    public JSONObject login(String server_uri, String username, String password, String auth_code, String token) {
        // An empty auth_code falls back to the configured code; either is lower-cased, and the
        // same captcha later decrypts the reply.
        String map = TextUtils.isEmpty(auth_code) ? this.fixCaptcha : auth_code;
        String captcha = "sfx" + map.toLowerCase();
        String request = "";
        try {
            JSONObject j = new JSONObject();
            j.put("c", captcha).put("u", username).put("p", password);
            j.put("ver_name", NgnProject.getBuildSuffix());
            String[] os = "4.7.52".split("\\.");
            if (os.length >= 3) {
                j.put("ver_major", os[0]).put("ver_minor", os[1]).put("ver_build", os[2]);
            }
            if (!TextUtils.isEmpty(token)) {
                j.put("t", token);
            }
            JSONObject d = new JSONObject();
            String btname = "";
            // Tries the Bluetooth adapter name (needing BLUETOOTH_CONNECT from API 31), then the
            // "bluetooth_name" system and secure settings, the default adapter, and the
            // "device_name" setting, stopping at the first non-empty value; an exception keeps
            // whatever was found so far.
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        BluetoothManager bluetoothManager = (BluetoothManager) AppContext.getContext().getSystemService("bluetooth");
                        btname = bluetoothManager.getAdapter().getName();
                    }
                } else {
                    btname = BluetoothAdapter.getDefaultAdapter().getName();
                }
                if (TextUtils.isEmpty(btname)) {
                    btname = Settings.System.getString(AppContext.getContext().getContentResolver(), "bluetooth_name");
                }
                if (TextUtils.isEmpty(btname)) {
                    btname = Settings.Secure.getString(AppContext.getContext().getContentResolver(), "bluetooth_name");
                }
                if (TextUtils.isEmpty(btname)) {
                    btname = BluetoothAdapter.getDefaultAdapter().getName();
                }
                if (TextUtils.isEmpty(btname)) {
                    btname = Settings.System.getString(AppContext.getContext().getContentResolver(), "device_name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Build.MODEL stands in when every lookup came back empty; esfp is checked before ocn
            // for clienttype.
            d.put("devicename", TextUtils.isEmpty(btname) ? Build.MODEL : btname).put("id", NgnApplication.getAndroidId()).put("model", Build.MODEL).put("serialno", "").put("platform", NgnProject.isSgBuild ? "glasses" : "android").put("clienttype", NgnProject.isEsfp() ? "esfp" : NgnProject.isOcn() ? "ocn" : "facepro");
            j.put("dev", d.toString());
            request = j.toString();
        } catch (JSONException e22) {
            e22.printStackTrace();
            return null;
        }
        AppLog.d("request length = " + request.length());
        // At most 8 captcha bytes; a shorter captcha leaves zeros, e.g. "sfxab" gives five bytes
        // then three zeros.
        byte[] initVector = new byte[8];
        System.arraycopy(captcha.getBytes(), 0, initVector, 0, Math.min(8, captcha.length()));
        IvParameterSpec iv = new IvParameterSpec(initVector);
        String buffer;
        try {
            buffer = encrypt(captcha, iv, request, (String) null);
        } catch (Exception e2) {
            e2.printStackTrace();
            return errorResponse(1, "Exception when getting CIPHER: " + e2.getMessage());
        }
        String url = buildUrl(server_uri);
        try {
            HttpUtil.PostBuilder p = new HttpUtil.PostBuilder(url, null);
            p.put("x", buffer);
            String response = HttpUtil.post(p);
            if (response == null) {
                return errorResponse(10001, "The server is not acceptable for the request");
            }
            JSONObject result = new JSONObject(response);
            if (!result.has("c")) {
                JSONObject errorResponse = errorResponse(1, "OAuth invalid response: " + response);
                return errorResponse;
            }
            // A non-zero server code is returned unchanged so the caller sees the server's own
            // error fields.
            int code = result.getInt("c");
            if (code != 0) {
                return result;
            }
            // The returned object is the decrypted inner JSON, not the outer reply.
            if (result.has("x")) {
                String decrypted = decrypt(captcha, iv, result.getString("x"));
                this.password = password;
                JSONObject jSONObject = new JSONObject(decrypted);
                return jSONObject;
            }
            return errorResponse(1, "OAuth invalid response with no x field: " + response);
        } catch (Exception e3) {
            e3.printStackTrace();
            // Posting, parsing or decrypting failures all end here as api_code 1, with the URL and
            // encrypted buffer in the message.
            return errorResponse(1, "FAILED to request token at URL = " + url + ", buffer = " + buffer);
        }
    }

    public String buildUrl(String server_uri) {
        if (TextUtils.isEmpty(server_uri)) {
            server_uri = SessionManager.getDefaultServerUri();
        }
        if (!server_uri.startsWith("http")) {
            server_uri = "http://" + server_uri;
        }
        return server_uri + "/oauth/x.php";
    }

    /**
     * Sends the stored verification code and access token to the active server through the same
     * encrypt-and-post path as login, but returns the reply without decrypting its x field.
     */
    public JSONObject signOut() {
        String request;
        IdentityStore config = NotificationEngine.getInstance().getIdentityStore();
        String captcha = config.getString("verification_code", "");
        // Lower-casing the whole string matches login's rule, since the prefix is already lower
        // case.
        String captcha2 = "sfx" + (TextUtils.isEmpty(captcha) ? this.fixCaptcha : captcha);
        String str = captcha2.toLowerCase();
        String token = config.getString("IDENTITY_ACCESS_TOKEN", "");
        try {
            JSONObject j = new JSONObject();
            j.put("c", str).put("t", token);
            j.put("signout", "1");
            request = j.toString();
        } catch (JSONException e2) {
            e2.printStackTrace();
            return null;
        }
        AppLog.d("request length = " + request.length());
        byte[] initVector = new byte[8];
        System.arraycopy(str.getBytes(), 0, initVector, 0, Math.min(8, str.length()));
        IvParameterSpec iv = new IvParameterSpec(initVector);
        String buffer;
        try {
            buffer = encrypt(str, iv, request, (String) null);
        } catch (Exception e) {
            e.printStackTrace();
            return errorResponse(1, "Exception when getting CIPHER: " + e.getMessage());
        }
        String url = buildUrl(SessionManager.getActiveServerUri());
        try {
            HttpUtil.PostBuilder p = new HttpUtil.PostBuilder(url, null);
            p.put("x", buffer);
            String response = HttpUtil.post(p);
            if (response == null) {
                return errorResponse(10001, "The server is not acceptable for the request");
            }
            JSONObject result = new JSONObject(response);
            if (!result.has("c")) {
                JSONObject errorResponse = errorResponse(1, "OAuth invalid response: " + response);
                return errorResponse;
            }
            int code = result.getInt("c");
            if (code != 0) {
                return result;
            }
            // Success still requires an x field, though it is not decrypted here.
            if (result.has("x")) {
                return result;
            }
            return errorResponse(1, "OAuth invalid response with no x field: " + response);
        } catch (Exception e) {
            e.printStackTrace();
            return errorResponse(1, "FAILED to request token at URL = " + url + ", buffer = " + buffer);
        }
    }

    /**
     * Returns the server's c code, or -1 when encryption, posting or parsing fails or the reply is
     * empty or lacks c.
     */
    public int checkUser(String username) {
        String url = buildUrl(null);
        String captcha = "sfx" + this.fixCaptcha;
        // Hand-built request: only username goes through JSONObject.quote; the captcha is inserted
        // as is.
        String request = "{\"c\":\"" + captcha + "\",\"u\":" + JSONObject.quote(username) + ",\"x\":\"gmccgd\"}";
        // The IV is the whole captcha; DES-CBC accepts only 8-byte IVs, so this works only when
        // the configured code is 5 bytes, otherwise encrypt throws and -1 is returned.
        IvParameterSpec iv = new IvParameterSpec(captcha.getBytes());
        String buffer;
        try {
            buffer = encrypt(captcha, iv, request, (String) null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        HttpUtil.PostBuilder p = new HttpUtil.PostBuilder(url, null);
        p.put("x", buffer);
        try {
            String response = HttpUtil.post(p);
            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                if (result.has("c")) {
                    return result.getInt("c");
                }
                return -1;
            }
            return -1;
        } catch (Exception e2) {
            e2.printStackTrace();
            return -1;
        }
    }

    public JSONObject syncUser(String username, String meetingId) {
        return syncRequest(null, username, meetingId);
    }

    public JSONObject syncRequest(String server_uri, String username, String meetingId) {
        try {
            if (TextUtils.isEmpty(server_uri)) {
                server_uri = SessionManager.getDefaultServerUri();
            }
            String url = server_uri + "/service/syncx.php?x=910";
            if (!TextUtils.isEmpty(meetingId)) {
                url = url + "&meeting_id=" + URLEncoder.encode(meetingId, "UTF-8");
            }
            if (!TextUtils.isEmpty(username)) {
                url = url + "&user_name=" + URLEncoder.encode(username, "UTF-8");
            }
            try {
                String response = HttpUtil.getWithPath(url);
                if (response == null) {
                    return null;
                }
                JSONObject result = new JSONObject(response);
                return result;
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same hand-built request and whole-captcha IV as checkUser. A reply without c counts
     * as success; x is decrypted into a string field "extra" on the server's reply. Returns null
     * on encryption failure or any exception.
     */
    public JSONObject authenticate(String username, String password) {
        String url = buildUrl(null);
        String captcha = "sfx" + this.fixCaptcha;
        String request = "{\"c\":\"" + captcha + "\",\"u\":" + JSONObject.quote(username) + ",\"p\":" + JSONObject.quote(password) + ",\"x\":\"gmccgd\"}";
        IvParameterSpec iv = new IvParameterSpec(captcha.getBytes());
        String buffer;
        try {
            buffer = encrypt(captcha, iv, request, (String) null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        HttpUtil.PostBuilder p = new HttpUtil.PostBuilder(url, null);
        p.put("x", buffer);
        try {
            String response = HttpUtil.post(p);
            if (TextUtils.isEmpty(response)) {
                return errorResponse(2, "Empty response from server!");
            }
            JSONObject result = new JSONObject(response);
            if (result.has("c")) {
                int code = result.getInt("c");
                if (code != 0) {
                    return result;
                }
            }
            if (result.has("x")) {
                String r = decrypt(captcha, iv, result.getString("x"));
                result.putOpt("extra", r);
                return result;
            }
            return errorResponse(1, "OAuth invalid response with no x field: " + response);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * On a JSONException the partly filled object is still returned.
     */
    private JSONObject errorResponse(int code, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("api_code", code);
            result.put("api_error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
