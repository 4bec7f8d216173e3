/*
 * Talks to the contact server and turns its JSON replies into NgnContact objects. The constructor
 * reads the session user id and the hashed stored password once, and the instance methods send
 * numbered requests (3040, 3100, 3500) with them. When isApiVersionSupported is true, requests
 * carry one encrypted "x" parameter built by buildEncryptedParams. That method derives a DES key
 * and IV from the hashed access token and calls encryptDes. Every contact entry goes through
 * parseContactWithBase, which normalizes ids, names and avatar hosts.
 */
package app.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

import com.pelnerio.facepro.R;
import app.engine.SessionManager;
import app.meeting.api.MeetingApi;
import org.norlevan.ngn.services.impl.ConfigurationStore;

public class ContactApi {
    private final String userId;
    private final String password;

    /**
     * The session is read only here, so this instance never sees a later change of user or
     * password. An empty stored password stays empty instead of being hashed.
     */
    public ContactApi() {
        userId = SessionManager.getInstance().getUserId();
        String pwd = SessionManager.getInstance().getPreferences().getString("IDENTITY_PASSWORD", "");
        if (!NgnStringUtils.isEmpty(pwd)) {
            pwd = NgnStringUtils.hash(pwd);
        }
        this.password = pwd;
    }

    /**
     * Encrypts with DES/CBC/PKCS5Padding, using a key from createDesKey(accessToken) and the
     * caller's IV, and returns single-line Base64. Every crypto or encoding failure propagates to
     * the caller.
     */
    public static String encryptDes(String accessToken, IvParameterSpec ivParameterSpec,
                                    String jsonData, String unusedKey) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The payload is prefixed with its own hash before encryption
        String dataToEncrypt = NgnStringUtils.hash(jsonData) + jsonData;
        Key desKey = createDesKey(accessToken);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, desKey, ivParameterSpec);
        byte[] encryptedBytes = cipher.doFinal(dataToEncrypt.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    /**
     * Builds JSON with x, vMeetId, user_secret and every extra entry, encrypts it and URL-encodes
     * it. It returns null if the JSON or the encryption fails, and callers put that result
     * straight into their "x" parameter.
     */
    public static String buildEncryptedParams(int x, String userId, String password, Bundle extraParams) {
        String token = NgnStringUtils.hash(SessionManager.getInstance().getPreferences().getString("IDENTITY_ACCESS_TOKEN", ""));
        // substring(0, 8) throws StringIndexOutOfBoundsException, uncaught here, if the hash has
        // fewer than eight characters.
        String token8 = token.substring(0, 8);
        String jsonString;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("x", x)
                    .put("vMeetId", userId)
                    .put("user_secret", password);

            // Extras are written after the fixed keys, so an extra named x, vMeetId or user_secret
            // replaces that value. A non-string Bundle value is read as null, and JSONObject.put
            // with null removes the key. A null extraParams throws NullPointerException outside
            // the try block's JSON handling.
            for (String key : extraParams.keySet()) {
                jsonObject.put(key, extraParams.getString(key));
            }
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The IV reuses the bytes of the same eight token characters that key the cipher, copying
        // at most eight.
        byte[] keyBytes = new byte[8];
        System.arraycopy(token8.getBytes(), 0, keyBytes, 0, Math.min(8, token8.length()));
        IvParameterSpec iv = new IvParameterSpec(keyBytes);

        try {
            // The already-hashed eight characters are passed on, and createDesKey hashes them
            // again.
            String encrypted = encryptDes(token8, iv, jsonString, null);
            return StringUtil.urlEncode(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null base makes parseContactWithBase rebase avatars onto SessionManager.getServerUrl().
     */
    public static NgnContact parseContact(JSONObject obj) {
        return parseContactWithBase(obj, null);
    }

    /**
     * user_id, avatar and user_email are required: a missing one throws JSONException and the
     * method returns null. The display name falls back from user_name to name to the user id, and
     * a non-empty user_alias overrides all of these.
     */
    public static NgnContact parseContactWithBase(JSONObject obj, String baseHost) {
        try {
            String userId = obj.getString("user_id");
            String displayName = obj.has("user_name") ? obj.getString("user_name") : "";
            if (displayName.isEmpty() && obj.has("name")) {
                displayName = obj.getString("name");
            }
            if (displayName.isEmpty()) {
                displayName = userId;
            }
            if (obj.has("user_alias")) {
                String alias = obj.getString("user_alias");
                if (alias != null && !alias.isEmpty()) {
                    displayName = alias;
                }
            }

            String avatar = obj.getString("avatar");
            String accountName = obj.has("accountName") ? obj.getString("accountName") : "";
            String email = obj.getString("user_email");
            String title = obj.has("user_title") ? obj.getString("user_title") : "";
            // Ids are stored with a leading zero: "123" becomes "0123" and "0123" is unchanged.
            if (!userId.startsWith("0")) {
                userId = "0" + userId;
            }
            // This catches an empty user_id. At that point displayName was set to "" and userId
            // has just become "0", so the display name becomes "0".
            if (TextUtils.isEmpty(displayName)) {
                displayName = userId;
            }
            // The server may send the literal text "null" or "(null)" for a missing account name.
            // Both are treated as empty and replaced by the user id.
            if (TextUtils.isEmpty(accountName) || accountName.equals("null") || accountName.equals("(null)")) {
                accountName = userId;
            }
            int priority = obj.has("priority") ? obj.getInt("priority") : 0;
            if (!TextUtils.isEmpty(avatar)) {
                // Rebase the avatar URL onto the given (or default) server host
                String suffix = avatar.replace("\\", "").split("service/vfonx.php")[1];
                String host = TextUtils.isEmpty(baseHost) ? SessionManager.getServerUrl() : baseHost;
                avatar = host + "/service/vfonx.php" + suffix;
            }
            NgnContact contact = new NgnContact(userId, accountName, displayName);
            contact.setAvatarRemoteUrl(avatar);
            contact.setRegisterEmail(email);
            contact.setAccountName(accountName);
            contact.setTitle(title);
            contact.setPriority(priority);
            String phone = obj.has("user_phone") ? obj.getString("user_phone") : "";
            contact.setPhoneNumber(phone);
            return contact;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // DES key made of every second character of the middle part of the hashed token
    private static Key createDesKey(String token) {
        // Characters 8 to 23 of the re-hashed token give 16 characters, and takeEvenChars halves
        // them to 8. Their default-charset bytes form the 8-byte DES key.
        String token24 = NgnStringUtils.hash(token).substring(8, 24);
        String desKey = takeEvenChars(token24);
        return new SecretKeySpec(desKey.getBytes(), "DES");
    }

    protected static String getCompanyName() {
        return NgnApplication.getContext().getString(R.string.company_group);
    }

    /**
     * Keeps indices 0, 2, 4 and so on: "abcdef" gives "ace", and an empty string gives an empty
     * result.
     */
    private static String takeEvenChars(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i += 2) {
            result += s.charAt(i);
        }
        return result;
    }

    /**
     * Any network or JSON failure is logged and turned into null, which fetchHashStatus uses as
     * its signal to retry.
     */
    private static JSONObject postForJson(HttpUtil.PostBuilder postBuilder) {
        try {
            String response = HttpUtil.postParameters(postBuilder);
            return new JSONObject(response);
        } catch (Exception e) {
            AppLog.log("postParameterGetJSON: " + Log.getStackTraceString(e));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends request 3040 and returns the friends list followed by the members of each group. It
     * returns null when the request fails, when code is missing or not 1, or when total or
     * group_num is missing.
     */
    public List getRemoteContacts() {
        List<NgnContact> contacts = new ArrayList<>();
        String baseHost = SessionManager.getServerUrl();
        String rawResponse = null;
        try {
            JSONObject jsonResult;
            // The encrypted form goes to /service/api.php with an empty extras Bundle. The plain
            // form sends x and user_id only.
            if (isApiVersionSupported()) {
                Bundle getParams = new Bundle();
                String encryptedParams = buildEncryptedParams(3040, userId, password, getParams);
                HttpUtil.UrlBuilder urlBuilder = new HttpUtil.UrlBuilder("/service/api.php?");
                urlBuilder.add("x", encryptedParams);
                rawResponse = HttpUtil.sendRequest(urlBuilder);
                jsonResult = new JSONObject(rawResponse);
            } else {
                HttpUtil.UrlBuilder urlBuilder = new HttpUtil.UrlBuilder();
                urlBuilder.add("x", "3040");
                urlBuilder.add("user_id", userId);
                rawResponse = HttpUtil.sendRequest(urlBuilder);
                jsonResult = new JSONObject(rawResponse);
            }
            if (!jsonResult.has("code") || jsonResult.getInt("code") != 1) {
                return null;
            }
            int total = jsonResult.getInt("total");
            if (total > 0) {
                try {
                    JSONArray contactsArray = jsonResult.getJSONArray("contacts");
                    // The loop runs to the reported total, not the array length. If total is
                    // larger, getJSONObject throws, and the inner catch keeps the contacts parsed
                    // so far and moves on to the groups.
                    for (int i = 0; i < total; i++) {
                        JSONObject contactObj = contactsArray.getJSONObject(i);
                        NgnContact contact = parseContactWithBase(contactObj, baseHost);
                        if (contact == null) {
                            continue;
                        }
                        contact.setGroupName(NgnApplication.getContext().getResources().getString(R.string.friends));
                        contacts.add(contact);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A missing group_num throws into the outer catch, which discards the friends already
            // collected and returns null.
            int groupNum = jsonResult.getInt("group_num");
            if (groupNum > 0) {
                try {
                    JSONArray groupContactsArray = jsonResult.getJSONArray("group_contacts");
                    for (int i = 0; i < groupContactsArray.length(); i++) {
                        JSONObject groupObj = groupContactsArray.getJSONObject(i);
                        String groupName = groupObj.getString("group");
                        // Known English, Vietnamese and Chinese group names are mapped to the
                        // app's localized strings. Any other name is kept as sent.
                        if (groupName.equals("Friends") || groupName.equals("Bạn") || groupName.equals("好友") || groupName.equals("好友")) {
                            groupName = NgnApplication.getContext().getResources().getString(R.string.friends);
                        } else if (groupName.equals("Family") || groupName.equals("Gia đình") || groupName.equals("家人") || groupName.equals("家人")) {
                            groupName = NgnApplication.getContext().getResources().getString(R.string.family);
                        } else if (groupName.equals("Colleagues") || groupName.equals("Đồng nghiệp") || groupName.equals("同事") || groupName.equals("同事")) {
                            groupName = NgnApplication.getContext().getResources().getString(R.string.colleagues);
                        }
                        String groupIdVal = groupObj.getString("group_id");
                        JSONArray groupContactsInner = groupObj.getJSONArray("contacts");
                        for (int j = 0; j < groupContactsInner.length(); j++) {
                            JSONObject contactObj = groupContactsInner.getJSONObject(j);
                            NgnContact contact = parseContactWithBase(contactObj, baseHost);
                            if (contact == null) {
                                continue;
                            }
                            contact.setGroupName(groupName);
                            contact.setGroupId(groupIdVal);
                            contacts.add(contact);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return contacts;
        } catch (Exception e) {
            // The raw response is logged so a reply that cannot be parsed can be inspected.
            Log.e("api", "REMOTE_CONTACT" + " @getRemotePersonalContacts error, response = " + rawResponse);
            return null;
        }
    }

    /**
     * Always returns a ContactTreeParser, even on failure. It is left unparsed when all attempts
     * fail or code is not 1. This request always uses plain parameters, and the hash is sent only
     * when non-empty.
     */
    public ContactTreeParser fetchHashStatus(String hash) {
        AppLog.log("3100 running with hash = [" + hash + "], ID = " + userId);
        ContactTreeParser result = new ContactTreeParser();
        try {
            HttpUtil.PostBuilder postBuilder = new HttpUtil.PostBuilder();
            postBuilder.put("x", "3100")
                    .put("user_id", userId)
                    .put("user_secret", password);
            if (!TextUtils.isEmpty(hash)) {
                postBuilder.put("hash", hash);
            }
            JSONObject json = null;
            // Makes up to three attempts 100 ms apart, with no sleep after the last one. An
            // interrupt during the sleep is swallowed, and the loop continues.
            for (int i = 0; i < 3; i++) {
                json = postForJson(postBuilder);
                if (json != null) break;
                AppLog.log("3100 RETRY at i =" + i);
                if (i < 2) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (json != null && json.has("code") && json.getInt("code") == 1) {
                result.parseGroups(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends request 3500 and returns the parsed ContactTreeLoader. It returns null when every
     * attempt throws or when parse rejects the response. The hash goes out only in plain mode, and
     * only when non-empty.
     */
    public ContactTreeLoader fetchSyncResponse(String hash) {
        AppLog.log("3500 running with hash = [" + hash + "], ID = " + userId);
        HttpUtil.PostBuilder postBuilder;
        if (isApiVersionSupported()) {
            Bundle params = new Bundle();
            params.putString("user_id", userId);
            String x = buildEncryptedParams(3500, userId, password, params);
            postBuilder = new HttpUtil.PostBuilder("/service/api.php?");
            postBuilder.put("x", x);
        } else {
            postBuilder = new HttpUtil.PostBuilder();
            postBuilder.put("x", "3500").put("user_id", userId).put("user_secret", password);
            if (!TextUtils.isEmpty(hash)) {
                postBuilder.put("hash", hash);
            }
        }
        String response = null;
        // Only an exception causes a retry. A null response from postRequest ends the loop and
        // leads to a null return.
        for (int i = 0; i < 3; i++) {
            try {
                response = HttpUtil.postRequest(postBuilder);
                break;
            } catch (Exception e) {
                AppLog.log("3500 error: " + Log.getStackTraceString(e));
                e.printStackTrace();
                AppLog.log("3500 RETRY at i =" + i);
                if (i < 2) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        if (response == null) {
            return null;
        }
        ContactTreeLoader loader = new ContactTreeLoader();
        if (loader.parse(response)) {
            return loader;
        }
        return null;
    }

    /**
     * The encrypted request format is chosen entirely by MeetingApi.isApiAtLeast603().
     */
    public boolean isApiVersionSupported() {
        return MeetingApi.isApiAtLeast603();
    }
}
