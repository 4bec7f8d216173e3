/*
 * Wraps a meeting server's HTTP API as static calls that build form parameters, post them, and
 * turn the JSON reply into values, booleans or MCUMeeting objects. Each request carries an API
 * code in the "x" field. The transport is picked per call by ServerConfig.useRestApi() and, on the
 * legacy path, by the server API version cached in ConfigurationStore under "api_ver". From 6.0.3
 * on, the legacy list and info calls pack every parameter into one encrypted "x" value. Replies
 * count as successful only when "code" equals 1, and failures come back as null, -1, 0 or false
 * rather than as exceptions. parseMeeting is the shared step that turns each meeting object into
 * an MCUMeeting with its participant list.
 */
package app.meeting.api;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MeetingUtils;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

import app.notification.AppContext;
import app.notification.NotificationEngine;
import oauth.OAuthClient;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import app.engine.SessionManager;
import app.prefs.IdentityStore;
import app.settings.UserAccount;
import app.util.ServerConfig;

public abstract class MeetingApi {

    /**
     * Legacy meeting calls send this value as "x": 191 when NgnProject.channelId equals "3",
     * otherwise 192. It is fixed once, when the class loads.
     */
    private static final int clientId = NgnProject.channelId.equals("3") ? 191 : 192;
    /**
     * Written only by getGroupedMeetings from the reply's "rec_total". It keeps the count from the
     * last successful grouped fetch. It is a plain static field with no synchronization, so
     * callers on other threads may read an older value.
     */
    public static int totalRecordCount = 0;

    /**
     * Callback used by invokeResponseHandler to pull a value out of a parsed reply. The JSONObject
     * it gets may be null when the request or parse failed, and any exception it throws is
     * swallowed by the caller.
     */
    public interface ResponseHandler {
        Object handle(JSONObject json) throws JSONException;
    }

    /**
     * Shortcut that builds the parameters with buildParams and maps the reply through
     * parseResultCode. An odd number of params throws InvalidParameterException from buildParams,
     * and it is not caught here.
     */
    public static int callForResultCode(int apiCode, String... params) {
        ContentValues p = buildParams(apiCode, params);
        return parseResultCode(p);
    }

    /**
     * Maps a reply to one int: 0 when "code" is 1, otherwise the "err" value, otherwise -1. The
     * 0-for-success rule differs from verifyUser and inviteParticipants, which return 1. When
     * postForJson yields null, json.has throws inside the handler, invokeResponseHandler catches
     * it and returns null, and the result is -1.
     */
    public static int parseResultCode(ContentValues p) {
        Object result = invokeResponseHandler(p, new ResponseHandler() {
            @Override
            public Object handle(JSONObject json) throws JSONException {
                if (json.has("code") && json.getInt("code") == 1)
                    return 0;
                if (json.has("err"))
                    return json.getInt("err");
                return null;
            }
        });
        // A null result covers three cases: no reply, a handler exception, or a reply with neither
        // a success code nor "err". All three become -1.
        return result == null
                ? -1
                : (Integer) result;
    }

    /**
     * Posts through HttpUtil.request. The catch-all also absorbs the InvalidParameterException
     * that buildParams throws for an odd argument count, so a malformed call quietly yields null.
     */
    public static JSONObject requestJson(int apiCode, String... params) {
        try {
            return postForJson(buildParams(apiCode, params));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on I/O failure, on an empty body, or on a body that is not a JSON object.
     * Callers never see the underlying exception.
     */
    public static JSONObject postForJson(ContentValues values) {
        String jsonStr;
        try {
            jsonStr = HttpUtil.request(values);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // TextUtils.isEmpty treats a null body the same as "", so a null response never reaches
        // the JSONObject constructor.
        if (TextUtils.isEmpty(jsonStr))
            return null;
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * REST counterpart of requestJson: the same "x"-plus-pairs parameters, but posted to
     * ServerConfig's base URL with path appended, for example "/meeting/info".
     */
    public static JSONObject requestJsonByPath(String path, int apiCode, String... params) {
        try {
            return postParameterGetJson(path, buildParams(apiCode, params));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts values to ServerConfig.getBaseUrl() + path. The rules match postForJson, and a reply
     * that fails to parse is also logged in full under the "api" tag for diagnosis.
     */
    public static JSONObject postParameterGetJson(String path, ContentValues values) {
        String jsonStr;
        try {
            jsonStr = ServerConfig.post(ServerConfig.getBaseUrl() + path, values);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (TextUtils.isEmpty(jsonStr))
            return null;
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("api", "Exception when trying to postParameterGetJSON at parsing response = [" + jsonStr + "]");
            return null;
        }
    }

    /**
     * Returns the named field as a string only when the reply has "code" 1 and contains that
     * field, else null. A null reply makes json.has throw, and the catch turns that into null as
     * well.
     */
    public static String getStringField(ContentValues p, String fieldName) {
        try {
            JSONObject json = postForJson(p);
            if (json.has("code") && json.getInt("code") == 1 && json.has(fieldName))
                return json.getString(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: getStringFieldByCall("mcu_id", 750, "meeting_id", "m1") posts x=750&meeting_id=m1
     * and returns the reply's "mcu_id" string.
     */
    public static String getStringFieldByCall(String fieldName, int apiCode, String... params) {
        return getStringField(buildParams(apiCode, params), fieldName);
    }

    /**
     * Runs one request and hands the parsed JSON, possibly null, to handler. Any exception from
     * the request or the handler is printed and returned as null.
     */
    public static Object invokeResponseHandler(ContentValues p, ResponseHandler handler) {
        try {
            JSONObject json = postForJson(p);
            return handler.handle(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses the API code from which arguments are set. With verifyCode non-null it sends "180",
     * putting checkCode under "verify_code" and verifyCode under "password". Otherwise it sends
     * "170", adding "check_code" only when checkCode is non-null. Returns 1 on success, the "err"
     * value on a failed reply, and -1 on no reply, a parse failure, or a reply without "code".
     */
    public static int verifyUser(String loginId, String checkCode, String verifyCode) {
        String apiCode = "170";
        HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder();
        reqBuilder.put("user_id", loginId);
        if (verifyCode != null) {
            apiCode = "180";
            reqBuilder.put("verify_code", checkCode);
            reqBuilder.put("password", verifyCode);
        } else if (checkCode != null) {
            reqBuilder.put("check_code", checkCode);
        }
        // "x" is put after the branch because apiCode may change inside it.
        reqBuilder.put("x", apiCode);
        try {
            String response = HttpUtil.post(reqBuilder);
            JSONObject json = new JSONObject(response);
            if (json.has("code")) {
                if (json.getInt("code") == 1) {
                    return 1;
                } else if (json.has("err")) {
                    return json.getInt("err");
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }

    /**
     * A missing "api_ver" defaults to "", which compareApiVersion reads as 0, so the check is
     * false until the server version has been stored.
     */
    public static boolean isApiAtLeast601() {
        String serverApiVersion = ConfigurationStore.getInstance().getString("api_ver", "");
        return (compareApiVersion(serverApiVersion, "6.0.1") >= 0);
    }

    public static boolean isApiAtLeast603() {
        String serverApiVersion = ConfigurationStore.getInstance().getString("api_ver", "");
        return (compareApiVersion(serverApiVersion, "6.0.3") >= 0);
    }

    /**
     * Compares dotted versions part by part as integers, padding the shorter one with zeros. It
     * returns the first nonzero difference, not just its sign. Example: "6.0.10" against "6.0.3"
     * gives parts 6,0,10 and 6,0,3, so d = 10 − 3 = 7 and the result is positive. "6.1" against
     * "6.1.0" gives 0.
     */
    private static int compareApiVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = versionPart(x, i) - versionPart(y, i);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * Reads part i as its leading digits only, so "1-beta" counts as 1. An index past the end, a
     * part with no leading digits, or a number too large for int all count as 0.
     */
    private static int versionPart(String[] v, int i) {
        if (i >= v.length)
            return 0;
        // The regex keeps the leading run of digits, which may be empty, and drops the rest of the
        // part. This is why suffixes never cause a NumberFormatException on the common path.
        String s = v[i].replaceAll("^(\\d*).*$", "$1");
        try {
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Posts the sign-up form to the "/account/reg.php?" path with "x" set to "verification". The
     * language goes under the key "Lang" with a capital L. Returns the parsed reply, or null when
     * the body is empty or anything throws.
     */
    public static JSONObject registerAccount(String email, String password, String firstName, String lastName, String lang) {
        HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder("/account/reg.php?");
        builder.put("x", "verification")
                .put("email", email)
                .put("password", password)
                .put("first_name", firstName)
                .put("last_name", lastName)
                .put("Lang", lang);
        try {
            String response = HttpUtil.post(builder);
            if (!TextUtils.isEmpty(response))
                return new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The REST path sends code 760 to "/meeting/cancel". The legacy path sends clientId with
     * act=cancel. Both send the current user id, secret and meeting id, and true is returned only
     * when the reply's "code" is 1.
     */
    public static boolean cancelMeeting(String meetingId) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        String userId = ngn.getUserIdentity();
        String userToken = UserAccount.getInstance().getUserSecret();
        boolean success = false;
        JSONObject json = null;
        if (ServerConfig.useRestApi()) {
            json = requestJsonByPath("/meeting/cancel", 760,
                    "user_id", userId,
                    "user_secret", userToken,
                    "meeting_id", meetingId);
        } else {
            HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder();
            reqBuilder.put("x", String.valueOf(clientId))
                    .put("act", "cancel")
                    .put("user_id", userId)
                    .put("user_secret", userToken)
                    .put("meeting_id", meetingId);
            try {
                String response = HttpUtil.post(reqBuilder);
                // An empty legacy reply returns false at once. An exception leaves json null, and
                // the shared check below then also yields false.
                if (!TextUtils.isEmpty(response))
                    json = new JSONObject(response);
                else
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (json != null && json.has("code")) {
                success = (json.getInt("code") == 1);
            }
        } catch (Exception e) {
            // ignore
        }
        return success;
    }

    /**
     * Sends code 3300. Only name and locale are URL-encoded before being handed to buildParams;
     * the three version parts go as given.
     */
    public static JSONObject checkAppVersion(String appName,
                                             String verMajor,
                                             String verMinor,
                                             String verBuild,
                                             String appLocale) {

        return requestJson(3300,
                "name", StringUtil.urlEncode(appName),
                "ver_major", verMajor,
                "ver_minor", verMinor,
                "ver_build", verBuild,
                "lang", StringUtil.urlEncode(appLocale));
    }

    /**
     * Creates a meeting, or updates one when isEditMode, after first setting the chairman to the
     * current user. Party lists come from getPartiesSequence when it is non-empty, otherwise from
     * the participant list. The REST and legacy paths send different field sets, and both return
     * the raw reply JSON, or null on any failure.
     */
    public static JSONObject saveMeeting(MCUMeeting meeting, boolean isEditMode) {
        meeting.setChairmanId(NotificationEngine.getInstance().getUserIdentity());
        String parties = meeting.getPartiesSequence();
        String participants = "";
        if (TextUtils.isEmpty(parties)) {
            String partyList = "";
            // The participant list is copied before the loop, so the meeting's own list is not
            // iterated while the request is built.
            List<MCUMeetingParticipant> data = new ArrayList<>(meeting.getParticipants().getData());
            String myId = UserAccount.getInstance().getContact().getUserId();
            for (MCUMeetingParticipant p : data) {
                // The current user is left out of both lists because they are already the
                // chairman. The comparison ignores case.
                if (p.getContact().getUserId().equalsIgnoreCase(myId))
                    continue;
                // Each participant adds an "id,roleId" pair to partyList and an "id,7" pair to
                // participants. Example: A with role 2 and B with role 3 build ",A,2,B,3", which
                // becomes "A,2,B,3" once the leading comma is cut.
                partyList += "," + p.getContact().getUserId() + "," + p.getRole().getRoleId();
                participants += "," + p.getContact().getUserId() + "," + 7;
            }
            // Stripping the leading comma only when the string is non-empty avoids calling
            // substring(1) on "". With no other participants, both lists stay "".
            parties = !TextUtils.isEmpty(partyList) ? partyList.substring(1) : partyList;
            if (!TextUtils.isEmpty(participants))
                participants = participants.substring(1);
        }

        String topic = meeting.getTitle();
        // A blank or whitespace-only title is replaced by MeetingUtils.getDefaultTopic, built from
        // the account's display name.
        if (TextUtils.isEmpty(topic) || topic.trim().equals("")) {
            UserProfile userProfile = UserAccount.getInstance().getAccountInfo();
            topic = MeetingUtils.getDefaultTopic(AppContext.getContext(),
                    userProfile.getName(), false);
        }

        if (ServerConfig.useRestApi()) {
            Bundle bundle = new Bundle();
            bundle.putString("x", String.valueOf(clientId));
            String apiPath = "/meeting/";
            if (!isEditMode) {
                bundle.putString("act", "create");
                apiPath += "create";
            } else {
                bundle.putString("act", "update");
                bundle.putString("meeting_id", meeting.getId());
                apiPath += "update";
            }

            bundle.putString("user_id", meeting.getChairmanId());
            bundle.putString("user_secret", UserAccount.getInstance().getUserSecret());

            bundle.putString("topic", topic);
            bundle.putString("password", meeting.getPassword());
            bundle.putString("description", meeting.getDescription());
            bundle.putString("duration", String.valueOf(meeting.getDuration()));
            // Date.getTimezoneOffset returns minutes to add to local time to reach UTC, so
            // multiplying by −60 gives the zone offset east of UTC in seconds. Example: UTC+2
            // gives −120, and −120 × −60 = 7200.
            bundle.putString("timezone", String.valueOf(meeting.getDate().getTimezoneOffset() * -60));
            // "start_now" is 1 only when the meeting's status is Ongoing.
            bundle.putString("start_now", String.valueOf((meeting.getStatus() == MCUMeeting.Status.Ongoing) ? 1 : 0));
            bundle.putString("start_time", MeetingUtils.formatDateTime(meeting.getDate()));
            bundle.putString("vmeetid_list", parties);
            bundle.putString("quit_on_chairman_left", "1");
            // "meeting_mode" is "1" exactly when the final topic contains the substring "111",
            // otherwise "0".
            bundle.putString("meeting_mode", topic.contains("111") ? "1" : "0");
            bundle.putString("participant_ids", participants);
            try {
                // Only the REST request carries "participant_ids" and "meeting_mode". It sends
                // password and description even when empty, and it omits "no_video" and "extra".
                return postParameterGetJson(apiPath, bundleToContentValues(bundle));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        } else {

            HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder();
            // On create the legacy request names the chairman under "chairman_vmeetid". On update
            // it names the meeting instead. Neither legacy variant sends "user_id" or
            // "user_secret".
            if (!isEditMode) {
                reqBuilder.put("x", String.valueOf(clientId))
                        .put("act", "create");
                reqBuilder.put("chairman_vmeetid", meeting.getChairmanId());
            } else {
                reqBuilder.put("x", String.valueOf(clientId))
                        .put("act", "update")
                        .put("meeting_id", meeting.getId());
            }

            try {
                JSONObject extra = new JSONObject();
                // "remote_control" and "expert" are filled in first. Entries from getExtra() are
                // put afterwards, so a key shared with them overwrites those values.
                if (meeting.isMeetingRemoteGuidance()) {
                    extra.put("remote_control", "1");
                    if (meeting.getMeetingManagerCenter().hasExpert()) {
                        Iterable<String> expertList = meeting.getMeetingManagerCenter().getExperts();
                        // The experts are joined into one comma-separated string.
                        String expert = TextUtils.join(",", expertList);
                        extra.put("expert", expert);
                    }
                }

                Map<String, String> metaExtra = meeting.getExtra();
                if (metaExtra != null) {
                    Iterator<String> keys = metaExtra.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        extra.put(key, metaExtra.get(key));
                    }
                }

                // "extra" is sent only when at least one key was set. It is URL-encoded JSON text.
                if (extra.length() != 0)
                    reqBuilder.put("extra", StringUtil.urlEncode(extra.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            reqBuilder.put("topic", topic);
            // Unlike the REST path, an empty password or description is left out of the legacy
            // request altogether.
            if (!TextUtils.isEmpty(meeting.getPassword()))
                reqBuilder.put("password", meeting.getPassword());
            if (!TextUtils.isEmpty(meeting.getDescription()))
                reqBuilder.put("description", meeting.getDescription());
            reqBuilder.put("duration", String.valueOf(meeting.getDuration()))
                    .put("timezone", String.valueOf(meeting.getDate().getTimezoneOffset() * -60))
                    .put("start_now", String.valueOf((meeting.getStatus() == MCUMeeting.Status.Ongoing) ? 1 : 0))
                    .put("start_time", MeetingUtils.formatDateTime(meeting.getDate()))
                    .put("no_video", meeting.getAudioOnly() ? "1" : "0")
                    .put("vmeetid_list", parties)
                    .put("quit_on_chairman_left", "1");
            try {
                String response = HttpUtil.post(reqBuilder);
                if (!TextUtils.isEmpty(response))
                    return new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Only the legacy transport is used here, whatever useRestApi() says. Returns false on an
     * empty reply, an exception, or a reply without "code" equal to 1.
     */
    public static boolean deleteMeeting(String meetingId) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        String userId = ngn.getUserIdentity();
        String userToken = UserAccount.getInstance().getUserSecret();
        boolean success = false;
        HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder();
        reqBuilder.put("x", String.valueOf(clientId))
                .put("act", "delete")
                .put("user_id", userId)
                .put("user_secret", userToken)
                .put("meeting_id", meetingId);
        try {
            String response = HttpUtil.post(reqBuilder);
            if (!TextUtils.isEmpty(response)) {
                JSONObject jResp = new JSONObject(response);
                if (jResp.has("code")) {
                    success = (jResp.getInt("code") == 1);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // ignore
        }
        return success;
    }

    /**
     * Both paths send the same fields: act=extend, add_time and uid_type "0". The REST path posts
     * to "/meeting/extend". Returns the raw reply, which may report failure through "code", or
     * null when no JSON was received.
     */
    public static JSONObject extendMeeting(String meetingId, String extendTime) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        String userId = ngn.getUserIdentity();
        String userToken = UserAccount.getInstance().getUserSecret();

        JSONObject result = null;
        if (ServerConfig.useRestApi()) {
            Bundle bundle = new Bundle();
            bundle.putString("x", String.valueOf(clientId));
            bundle.putString("act", "extend");
            bundle.putString("meeting_id", meetingId);
            bundle.putString("add_time", extendTime);
            bundle.putString("user_id", userId);
            bundle.putString("uid_type", "0");
            bundle.putString("user_secret", userToken);

            result = postParameterGetJson("/meeting/extend", bundleToContentValues(bundle));
        } else {
            HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder();
            reqBuilder.put("x", String.valueOf(clientId))
                    .put("act", "extend")
                    .put("user_id", userId)
                    .put("user_secret", userToken)
                    .put("uid_type", "0")
                    .put("meeting_id", meetingId).put("add_time", extendTime);
            try {
                String response = HttpUtil.post(reqBuilder);
                if (!TextUtils.isEmpty(response))
                    result = new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Asks for up to offsetCount contacts starting at offset whose text matches searchText, with
     * code 120 and "filter_no_email" set to 1. Returns the raw reply or null.
     */
    public static JSONObject searchContacts(int offset, int offsetCount, String searchText) {
        HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder();
        reqBuilder.put("x", "120")
                .put("from", String.valueOf(offset))
                .put("n_return", String.valueOf(offsetCount))
                .put("search", searchText)
                .put("filter_no_email", String.valueOf(1));
        try {
            String response = HttpUtil.post(reqBuilder);
            if (!TextUtils.isEmpty(response))
                return new JSONObject(response);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * @param apiCode    API code.
     * @param vMeetId    id of the requesting user.
     * @param userSecret user secret sent with the request.
     * @param params     extra request parameters.
     * @return URL-encoded encrypted json payload, keyed by the stored access token
     */
    public static String encryptMeetingRequest(int apiCode, String vMeetId, String userSecret, Bundle params) {
        // The key is the first 8 characters of NgnStringUtils.hash applied to the stored access
        // token. The request therefore depends on that token having been saved before the call.
        NotificationEngine ngn = NotificationEngine.getInstance();
        IdentityStore accessPrefs = ngn.getPreferences();
        String key = NgnStringUtils.hash(accessPrefs.getString("IDENTITY_ACCESS_TOKEN", "")).substring(0, 8);
        String content = "";
        try {
            JSONObject json = new JSONObject();
            // apiCode goes into the JSON as a number. Bundle entries are put afterwards, so a
            // bundle key such as "x" or "vMeetId" replaces the value set here.
            json.put("x", apiCode)
                    .put("vMeetId", vMeetId)
                    .put("user_secret", userSecret);
            if (params != null) {
                Set<String> keys = params.keySet();
                for (String k : keys) {
                    // getString is used for every key, so each bundle value is sent as a string.
                    json.put(k, params.getString(k));
                }
            }
            content = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The IV is the key's bytes, zero-padded to 8. Math.min stops the copy from overrunning
        // when the key's byte array is shorter.
        byte[] initV = new byte[8];
        System.arraycopy(key.getBytes(), 0, initV, 0, Math.min(8, key.length()));
        IvParameterSpec iv = new IvParameterSpec(initV);

        try {
            String encryptedContent = OAuthClient.encrypt(key, iv, content, null);
            return StringUtil.urlEncode(encryptedContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same steps as encryptMeetingRequest, except apiCode is a String. "x" therefore lands in the
     * JSON as a quoted string rather than a number, and password is sent under "user_secret".
     */
    public static String encryptParams(String apiCode, String vMeetId, String password, Bundle params) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        IdentityStore accessPrefs = ngn.getPreferences();
        String key = NgnStringUtils.hash(accessPrefs.getString("IDENTITY_ACCESS_TOKEN", "")).substring(0, 8);
        String content = "";
        try {
            JSONObject json = new JSONObject();
            json.put("x", apiCode)
                    .put("vMeetId", vMeetId)
                    .put("user_secret", password);
            if (params != null) {
                Set<String> keys = params.keySet();
                for (String k : keys) {
                    json.put(k, params.getString(k));
                }
            }
            content = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        byte[] initV = new byte[8];
        System.arraycopy(key.getBytes(), 0, initV, 0, Math.min(8, key.length()));
        IvParameterSpec iv = new IvParameterSpec(initV);

        try {
            String encryptedContent = OAuthClient.encrypt(key, iv, content, null);
            return StringUtil.urlEncode(encryptedContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks the meeting-info API code from the cached server version: 766 when it is strictly
     * above 5.2.0, else 760. Example: "5.2.1" gives 766, while "5.2.0" or a missing version gives
     * 760.
     */
    private static int getMeetingInfoCode() {
        String serverApiVersion = ConfigurationStore.getInstance().getString("api_ver", "");
        return (compareApiVersion(serverApiVersion, "5.2.0") > 0)
                ? 766
                : 760;
    }

    /**
     * Same rule as getMeetingInfoCode, for the meeting-list codes: 745 above 5.2.0, else 740.
     */
    private static int getMeetingListCode() {
        String serverApiVersion = ConfigurationStore.getInstance().getString("api_ver", "");
        return (compareApiVersion(serverApiVersion, "5.2.0") > 0)
                ? 745
                : 740;
    }

    /**
     * Sends code 3070 with the given user_id and returns the raw reply or null. checkUserExists
     * reuses this code to test only for success.
     */
    public static JSONObject getUserInfo(String userId) {
        return requestJson(3070, "user_id", userId);
    }

    /**
     * Returns the date daysAgo days before today as yyyy-MM-dd in the device's time zone.
     * Locale.US keeps the digits ASCII whatever the device language. Example: with daysAgo 30, an
     * "today" of 2 March returns the date 30 calendar days earlier.
     */
    private static String formatDateDaysAgo(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAgo * (-1));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * Fetches up to 30 ended meetings starting at record recordFrom, with "to_date" 30 days back.
     * Servers below 6.0.3 get plain fields; newer ones get a single encrypted "x" posted to
     * getApiUrl(). Returns the reply only when its "code" is 1. Otherwise the server error is
     * reported through notifyWebServiceApiError and null is returned.
     */
    public static JSONObject getEndedMeetings(int recordFrom) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        String userId = ngn.getUserIdentity();
        String userToken = UserAccount.getInstance().getUserSecret();

        JSONObject response = null;
        try {
            int apiCode = getMeetingListCode();
            if (!isApiAtLeast603()) {
                response = requestJson(apiCode,
                        "vMeetId", userId,
                        "user_secret", userToken,
                        "ended_meeting", "1",
                        "rec_from", String.valueOf(recordFrom),
                        "rec_size", String.valueOf(30),
                        "to_date", formatDateDaysAgo(30),
                        "participants", "1");
            } else {

                Bundle params = new Bundle();
                params.putString("ended_meeting", "1");
                params.putString("rec_from", String.valueOf(recordFrom));
                params.putString("rec_size", String.valueOf(30));
                params.putString("to_date", formatDateDaysAgo(30));
                params.putString("participants", "1");
                // Here userId and userToken travel inside the encrypted payload rather than as
                // separate form fields.
                String reqData = encryptMeetingRequest(apiCode, userId, userToken, params);

                HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder(getApiUrl(), null);
                reqBuilder.put("x", reqData);
                try {
                    // A network or parse failure is swallowed and leaves response null, which the
                    // next check turns into a null return.
                    String responseString = HttpUtil.post(reqBuilder);
                    response = new JSONObject(responseString);
                } catch (Exception e) {
                }
            }

            if (response == null)
                return null;

            // Reporting the error needs both "err" and "msg". A missing "msg" throws
            // JSONException, which the outer catch also turns into null.
            if (!response.has("code") || response.getInt("code") != 1) {
                if (response.has("err"))
                    ngn.notifyWebServiceApiError(response.getInt("err"), response.getString("msg"));
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return response;
    }

    /**
     * Generates a simulated response after a one-second delay.
     *
     * @return Simulated response.
     */
    public static JSONObject createDummyResponse() {
        // The delay runs on the calling thread, so this must not be called from the UI thread. An
        // interrupt only cuts the wait short.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reply uses key "c" rather than "code", so the success checks elsewhere in this class
        // would not treat it as successful.
        JSONObject json = new JSONObject();
        try {
            json.put("c", 0);
            JSONObject extra = new JSONObject();
            extra.put("token", "123456");
            extra.put("vmeet_id", "0104625");
            extra.put("sip_svr", "sip-server.example");
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Converts one meeting object into an MCUMeeting. "meeting_id", "meeting_status", "topic",
     * "start_time", "duration", "mcu_id", "password" and "participants" are required, and a
     * missing one throws JSONException. The other fields fall back to defaults. Participants are
     * added in reply order, except that chairmen are moved to the top.
     */
    public static MCUMeeting parseMeeting(JSONObject m) throws JSONException {
        String mId = m.getString("meeting_id");
        int mStatus = m.getInt("meeting_status");
        String mTopic = m.getString("topic");
        // Server times are in seconds and Date wants milliseconds. Example: 1000 becomes 1000000
        // ms. A missing "create_time" stays 0.
        long mTime = m.getLong("start_time") * 1000L;
        long mCreateTime = m.has("create_time") ? m.getLong("create_time") * 1000L : 0;
        long mDur = m.getLong("duration");
        String mcuId = m.getString("mcu_id");
        String mPass = m.getString("password");
        String mSecret = m.has("secret") ? m.getString("secret") : "";
        if (!TextUtils.isEmpty(mSecret)) {
            // A non-empty "secret" is decrypted with the first 8 characters of the meeting
            // password as the key, and the same bytes are used as the IV. If decryption throws,
            // the still-encrypted text is kept as the secret.
            String key = mPass.substring(0, 8);
            byte[] initV = new byte[8];
            System.arraycopy(key.getBytes(), 0, initV, 0, key.length());
            IvParameterSpec iv = new IvParameterSpec(initV);
            try {
                mSecret = OAuthClient.decrypt(key, iv, mSecret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Missing flags default to "password valid" and "password not required", so meetings
        // without these fields open without a password prompt.
        boolean isPassValid = m.has("valid_password") ? m.getBoolean("valid_password") : true;
        boolean isPassRequire = m.has("require_password") ? m.getBoolean("require_password") : false;
        int isMeetingAudioOnly = m.has("no_video") ? m.getInt("no_video") : 0;
        String extra = m.has("extra") ? StringUtil.urlDecode(m.getString("extra")) : "";

        boolean liveEl= false;
        if (m.has("live_classroom")) {
            liveEl = m.getString("live_classroom").equals("1");
        }
        MCUMeeting newMeeting = new MCUMeeting(mTopic, "", mPass, mSecret);
        newMeeting.setDate(new Date(mTime));
        newMeeting.setCreatedTime(mCreateTime);
        // Durations at or above 311040000 are clamped to that value before the cast to int, so a
        // larger long cannot wrap when narrowed.
        newMeeting.setDuration((mDur >= 311040000L) ? 311040000 : (int) mDur);
        newMeeting.setId(mId);
        newMeeting.setMcuId(mcuId);
        newMeeting.setStatus(MCUMeeting.Status.fromCode(mStatus));
        newMeeting.setAudioOnly((isMeetingAudioOnly == 1) ? true : false);
        newMeeting.setPasswordMatched(isPassValid);
        newMeeting.setPasswordRequire(isPassRequire);
        newMeeting.setElearning(liveEl);
        MCUMeetingParticipantList pList = newMeeting.getParticipants();
        JSONArray pArray = m.getJSONArray("participants");
        // The current user's formatted phone number is the id compared against each participant to
        // set the membership flag.
        String myIdentity = UserAccount.getInstance().getAccountInfo().getFormattedPhoneNumber();

        for (int idx = 0; idx < pArray.length(); idx++) {
            JSONObject p = pArray.getJSONObject(idx);
            String pIdentity = p.getString("id");
            String pName = p.has("name") ? p.getString("name") : "";
            // Empty, "null" and "(null)" names fall back to the raw id. This happens before the
            // "0" prefix is added, so the shown name has no prefix.
            if (TextUtils.isEmpty(pName) || pName.equalsIgnoreCase("null") || pName.equalsIgnoreCase("(null)"))
                pName = pIdentity;
            String pAvatar = p.has("avatar") ? p.getString("avatar") : "";
            int pRoleId = p.getInt("role_id");

            // Ids are normalized to start with "0". Example: "12345" becomes "012345", while
            // "012345" is left as is.
            if (!pIdentity.startsWith("0"))
                pIdentity = "0" + pIdentity;

            // Special roles are skipped after normalization but before the membership check, so
            // such an entry never adds a participant and never marks the user as a member.
            if (MCUMeetingParticipant.Role.isSpecialRole(pRoleId))
                continue;

            if (!newMeeting.amIMember() && pIdentity.equals(myIdentity)) {
                newMeeting.setMember(true);
            }

            NgnContact contact = new NgnContact(pIdentity, pName);
            contact.setAvatarRemoteUrl(pAvatar);
            MCUMeetingParticipant mp = new MCUMeetingParticipant(contact);
            mp.setRole(MCUMeetingParticipant.Role.getRoleFromCode(pRoleId));

            // Chairman and NewChairman both set the meeting's chairman id. A later chairman entry
            // overwrites an earlier one, and each is placed at the top of the list.
            if (mp.getRole() == MCUMeetingParticipant.Role.Chairman
                    || mp.getRole() == MCUMeetingParticipant.Role.NewChairman) {
                newMeeting.setChairmanId(pIdentity);
                mp.setOriginalChairman(true);
                pList.addParticipantTop(mp);
            } else {
                pList.addParticipant(mp);
            }
        }

        // "chairman_id" from the meeting object is used only when no participant carried a
        // chairman role.
        if (TextUtils.isEmpty(newMeeting.getChairmanId())) {
            if (m.has("chairman_id"))
                newMeeting.setChairmanId(m.getString("chairman_id"));
        }

        newMeeting.setExtra(extra);
        return newMeeting;
    }

    /**
     * Loads a meeting without a password. Like fetchMeetingInfo it is static synchronized, so the
     * two calls share the class lock and run one at a time.
     */
    public static synchronized MCUMeeting getMeetingInfo(String meetingId) {
        return fetchMeetingInfo(meetingId, null, false);
    }

    /**
     * Loads one meeting with its participants. With encryptedInput the password is assumed to be
     * already hashed and is sent unchanged; otherwise it is hashed with NgnStringUtils.hash first.
     * The REST path sends only the meeting id and ignores the password and user. Returns null when
     * there is no reply, on a failed "code" (after reporting "err"), or on a parse error.
     */
    public static synchronized MCUMeeting fetchMeetingInfo(String meetingId, String password, boolean encryptedInput) {
        JSONObject response = null;
        try {
            if (ServerConfig.useRestApi()) {
                response = requestJsonByPath("/meeting/info", 760,
                        "meeting_id", meetingId,
                        "also_participants", "1");
            } else {
                int apiCode = getMeetingInfoCode();
                String userId = NotificationEngine.getInstance().getUserIdentity();
                String userToken = UserAccount.getInstance().getUserSecret();

                // Below 6.0.3 the fields are sent in the clear. Later versions pack them through
                // encryptMeetingRequest, adding "meeting_password" only when a password was given.
                if (!isApiAtLeast603()) {
                    if (password != null) {
                        response = requestJson(apiCode,
                                "meeting_id", meetingId,
                                "vMeetId", userId,
                                "user_secret", userToken,
                                "meeting_password", encryptedInput ? password : NgnStringUtils.hash(password));
                    } else {
                        response = requestJson(apiCode,
                                "meeting_id", meetingId,
                                "vMeetId", userId,
                                "user_secret", userToken);
                    }
                } else {

                    Bundle params = new Bundle();
                    params.putString("meeting_id", meetingId);
                    if (password != null) {
                        params.putString("meeting_password", encryptedInput ? password : NgnStringUtils.hash(password));
                    }
                    String reqData = encryptMeetingRequest(apiCode, userId, userToken, params);

                    HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder(getApiUrl(), null);
                    reqBuilder.put("x", reqData);
                    try {
                        String responseData = HttpUtil.post(reqBuilder);
                        response = new JSONObject(responseData);
                    } catch (Exception e) {
                    }
                }
            }
            if (response == null)
                return null;

            if (!response.has("code") || response.getInt("code") != 1) {
                if (response.has("err"))
                    NotificationEngine.getInstance().notifyWebServiceApiError(response.getInt("err"), response.getString("msg"));
                return null;
            }
            MCUMeeting targetMeeting = parseMeeting(response.getJSONObject("meeting"));
            // The password is stored on the meeting only when the server reports it valid and one
            // was supplied. A raw password is also saved as its hash; an already-hashed input is
            // saved only as the encrypted password.
            if (targetMeeting.isPasswordMatched() && !TextUtils.isEmpty(password)) {
                if (encryptedInput) {
                    targetMeeting.setEncryptedPassword(password);
                } else {
                    targetMeeting.setPassword(password);
                    targetMeeting.setEncryptedPassword(NgnStringUtils.hash(password));
                }
            }
            return targetMeeting;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches a page of meetings and groups them by status into a TreeMap. Keys are the status
     * codes of Incoming, Ongoing and History, so iteration follows ascending code order. Each list
     * is sorted newest start date first, and a group appears only when non-empty. Returns null on
     * no reply, a failed "code", or a JSON error. The REST path always asks for 10 recent meetings
     * with an empty "page_state" and ignores recordFrom.
     */
    public static Map getGroupedMeetings(final int recordFrom) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        String userId = ngn.getUserIdentity();
        String userToken = UserAccount.getInstance().getUserSecret();

        JSONObject response = null;
        try {
            if (ServerConfig.useRestApi()) {
                response = requestJsonByPath("/meeting/listbyparticipant",
                        740,
                        "user_id", userId,
                        "also_participants", "1",
                        "status", "1",
                        "rec_size", String.valueOf(10),
                        "page_state", "",
                        "recent_meeting", "1",
                        "participants", "1");
            } else {

                int apiCode = getMeetingListCode();
                if (!isApiAtLeast603()) {
                    response = requestJson(apiCode,
                            "vMeetId", userId,
                            "user_secret", userToken,
                            "recent_meeting", "0",
                            "rec_from", String.valueOf(recordFrom),
                            "rec_size", String.valueOf(10),
                            "to_date", formatDateDaysAgo(30),
                            "participants", "1");
                } else {

                    Bundle params = new Bundle();
                    params.putString("recent_meeting", "0");
                    params.putString("rec_from", String.valueOf(recordFrom));
                    params.putString("rec_size", String.valueOf(10));
                    params.putString("to_date", formatDateDaysAgo(30));
                    params.putString("participants", "1");
                    String reqData = encryptMeetingRequest(apiCode, userId, userToken, params);

                    HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder(getApiUrl(), null);
                    reqBuilder.put("x", reqData);
                    try {
                        String responseData = HttpUtil.post(reqBuilder);
                        response = new JSONObject(responseData);
                    } catch (Exception e) {
                    }
                }
            }
            if (response == null)
                return null;

            if (!response.has("code") || response.getInt("code") != 1) {
                if (response.has("err"))
                    ngn.notifyWebServiceApiError(response.getInt("err"), response.getString("msg"));
                return null;
            }

            List<MCUMeeting> outMeetingList = new LinkedList<>();
            List<MCUMeeting> inMeetingList = new LinkedList<>();
            List<MCUMeeting> historyMeetingList = new LinkedList<>();
            JSONArray meetings = response.getJSONArray("meetings");
            try {
                // "rec_total" may arrive as a string or a number. Parsing the string form is tried
                // first; if that JSON read fails, optInt is used, defaulting to 0 when the field
                // is absent.
                totalRecordCount = Integer.parseInt(response.getString("rec_total"));
            } catch (JSONException e1) {
                totalRecordCount = response.optInt("rec_total", 0);
                Log.d("devlog", e1.toString() + "\r\nTotal:" + totalRecordCount);
            }
            for (int midx = 0; midx < meetings.length(); midx++) {
                JSONObject m = meetings.getJSONObject(midx);
                MCUMeeting newMeeting = parseMeeting(m);
                MCUMeeting.Status status = newMeeting.getStatus();
                // Cancelled meetings are filed with History. Statuses other than History,
                // Cancelled, Ongoing and Incoming are dropped.
                if (status == MCUMeeting.Status.History || status == MCUMeeting.Status.Cancelled) {
                    historyMeetingList.add(newMeeting);
                    continue;
                }
                if (status == MCUMeeting.Status.Ongoing) {
                    outMeetingList.add(newMeeting);
                } else if (status == MCUMeeting.Status.Incoming) {
                    inMeetingList.add(newMeeting);
                }
            }

            Comparator<? super MCUMeeting> meetingComparer = new Comparator<MCUMeeting>() {
                @Override
                public int compare(MCUMeeting lhs, MCUMeeting rhs) {
                    // Arguments are swapped to sort in descending date order. Example: a meeting
                    // starting at 10:00 comes before one at 09:00.
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            };

            Map targetGroup = new TreeMap();
            if (inMeetingList.size() > 0) {
                Collections.sort(inMeetingList, meetingComparer);
                targetGroup.put(MCUMeeting.Status.Incoming.getCode(), inMeetingList);
            }
            if (outMeetingList.size() > 0) {
                Collections.sort(outMeetingList, meetingComparer);
                targetGroup.put(MCUMeeting.Status.Ongoing.getCode(), outMeetingList);
            }
            if (historyMeetingList.size() > 0) {
                Collections.sort(historyMeetingList, meetingComparer);
                targetGroup.put(MCUMeeting.Status.History.getCode(), historyMeetingList);
            }
            return targetGroup;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends code 750 with the meeting id and current user. Returns the reply's "mcu_id" only when
     * "code" is 1, else null.
     */
    public static String getMcuId(String meetingId) {
        return getStringFieldByCall("mcu_id", 750,
                "meeting_id", meetingId,
                "user_id", NotificationEngine.getInstance().getUserIdentity());
    }

    public static String getApiUrl() {
        String host = SessionManager.getServerHost();
        String urlStr = host;
        if (!host.startsWith("http"))
            urlStr = "http://" + host;
        urlStr += "/service/api.php?";
        return urlStr;
    }

    /**
     * Copies each bundle entry via getString, so every value ends up as a string. An empty bundle
     * yields empty ContentValues.
     */
    public static ContentValues bundleToContentValues(Bundle extra) {
        ContentValues result = new ContentValues();
        Set<String> keys = extra.keySet();
        if (keys == null || keys.isEmpty())
            return result;
        for (String k : keys) {
            result.put(k, extra.getString(k));
        }
        return result;
    }

    /**
     * Turns (apiCode, key1, value1, key2, value2, …) into form values, with "x" set to the code.
     * Example: buildParams(3070, "user_id", "42") gives x=3070, user_id=42. A repeated key keeps
     * the last value, and an odd count throws before any request is made.
     */
    public static ContentValues buildParams(int apiCode, String... params) {
        if ((params.length & 1) != 0)
            throw new InvalidParameterException("Argument number must be even");
        ContentValues p = new ContentValues();
        p.put("x", Integer.toString(apiCode));
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        return p;
    }

    /**
     * Fetches the recent-meetings list with "recent_meeting" 1, using the same version-dependent
     * transport as getGroupedMeetings but never the REST path. Only Ongoing and Incoming meetings
     * are kept, each list newest first, in a TreeMap keyed by status code. History is never
     * grouped here.
     */
    public static Map getRecentMeetings(final int listRecentCount) {
        NotificationEngine ngn = NotificationEngine.getInstance();
        String userId = ngn.getUserIdentity();
        String userToken = UserAccount.getInstance().getUserSecret();

        JSONObject response = null;
        try {
            int apiCode = getMeetingListCode();
            if (!isApiAtLeast603()) {
                response = requestJson(apiCode,
                        "vMeetId", userId,
                        "user_secret", userToken,
                        "recent_meeting", "1");
            } else {

                Bundle params = new Bundle();
                params.putString("recent_meeting", "1");
                String reqData = encryptMeetingRequest(apiCode, userId, userToken, params);

                HttpUtil.PostBuilder reqBuilder = new HttpUtil.PostBuilder(getApiUrl(), null);
                reqBuilder.put("x", reqData);
                try {
                    String responseData = HttpUtil.post(reqBuilder);
                    response = new JSONObject(responseData);
                } catch (Exception e) {
                }
            }
            if (response == null)
                return null;

            if (!response.has("code") || response.getInt("code") != 1) {
                if (response.has("err"))
                    ngn.notifyWebServiceApiError(response.getInt("err"), response.getString("msg"));
                return null;
            }

            List<MCUMeeting> outMeetingList = new LinkedList<>();
            List<MCUMeeting> inMeetingList = new LinkedList<>();
            JSONArray meetings = response.getJSONArray("meetings");
            for (int midx = 0; midx < meetings.length(); midx++) {
                JSONObject m = meetings.getJSONObject(midx);
                MCUMeeting newMeeting = parseMeeting(m);
                MCUMeeting.Status status = newMeeting.getStatus();
                if (status == MCUMeeting.Status.Ongoing) {
                    outMeetingList.add(newMeeting);
                } else if (status == MCUMeeting.Status.Incoming) {
                    inMeetingList.add(newMeeting);
                }
            }

            Comparator<? super MCUMeeting> meetingComparer = new Comparator<MCUMeeting>() {
                @Override
                public int compare(MCUMeeting lhs, MCUMeeting rhs) {
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            };

            Map targetGroup = new TreeMap();
            if (inMeetingList.size() > 0) {
                Collections.sort(inMeetingList, meetingComparer);
                targetGroup.put(MCUMeeting.Status.Incoming.getCode(), inMeetingList);
            }
            if (outMeetingList.size() > 0) {
                Collections.sort(outMeetingList, meetingComparer);
                targetGroup.put(MCUMeeting.Status.Ongoing.getCode(), outMeetingList);
            }
            return targetGroup;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Invites users to a meeting. Returns 1 on success, 6060 when the reply has "code" 0 and "err"
     * equal to the string "6060", and 0 for every other outcome, including no reply.
     */
    public static int inviteParticipants(String meetingId, ArrayList userIdList, String usernameBySip, int allocationType) {
        // The caller is identified by the formatted phone number, not by NotificationEngine's user
        // identity.
        String userId = UserAccount.getInstance().getAccountInfo().getFormattedPhoneNumber();
        String userToken = UserAccount.getInstance().getUserSecret();

        JSONObject response = null;
        StringBuilder participantIds = new StringBuilder();
        // Builds "id,type" pairs joined by commas, with no comma after the last pair. Example:
        // ["a", "b"] with allocationType 2 gives "a,2,b,2". An empty list gives "". Each element
        // is cast to String, so the list must hold only strings.
        for (int i = 0; i < userIdList.size(); i++) {
            if (i == userIdList.size() - 1) {
                participantIds.append((String) userIdList.get(i));
                participantIds.append(",");
                participantIds.append(allocationType);
            } else {
                participantIds.append((String) userIdList.get(i));
                participantIds.append(",");
                participantIds.append(allocationType);
                participantIds.append(",");
            }
        }

        if (ServerConfig.useRestApi()) {
            Bundle params = new Bundle();
            params.putString("x", "780");
            params.putString("user_id", userId);
            params.putString("uid_type", "0");
            params.putString("meeting_id", meetingId);
            params.putString("user_secret", userToken);
            params.putString("participant_ids", participantIds.toString());

            // When a SIP user name is given, it is sent as "invited_mobilephone" after removing *,
            // +, -, spaces and parentheses. Example: "+12 (34) 5-6" becomes "sip:123456". The
            // participant list is then not sent as "invitee".
            if (!TextUtils.isEmpty(usernameBySip)) {
                usernameBySip = "sip:" + usernameBySip
                        .replace("*", "")
                        .replace("+", "")
                        .replace("-", "")
                        .replace(" ", "")
                        .replace("(", "")
                        .replace(")", "");
                params.putString("invited_mobilephone", usernameBySip);
            } else {
                params.putString("invitee", participantIds.toString());
                params.putString("invitee_type", "0");
            }

            try {
                response = postParameterGetJson("/meeting/invite", bundleToContentValues(params));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The legacy path builds its request with HttpUtil.UrlBuilder and sends it through
            // HttpUtil.request. Unlike the REST path, it does not send "participant_ids".
            HttpUtil.UrlBuilder reqBuilder = new HttpUtil.UrlBuilder();
            reqBuilder.add("x", "780")
                    .add("meeting_id", meetingId)
                    .add("user_id", userId)
                    .add("uid_type", "0")
                    .add("user_secret", userToken);
            if (!TextUtils.isEmpty(usernameBySip)) {
                usernameBySip = "sip:" + usernameBySip
                        .replace("*", "")
                        .replace("+", "")
                        .replace("-", "")
                        .replace(" ", "")
                        .replace("(", "")
                        .replace(")", "");
                reqBuilder.add("invited_mobilephone", usernameBySip);
            } else {
                reqBuilder.add("invitee", participantIds.toString());
                reqBuilder.add("invitee_type", "0");
            }

            try {
                String responseData = HttpUtil.request(reqBuilder);
                response = new JSONObject(responseData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (response != null && response.has("code") && response.getInt("code") == 1)
                return 1;
            else if (response != null && response.has("code") && response.getInt("code") == 0 && response.has("err") && response.getString("err").equals("6060"))
                return 6060;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only when code 3070 for this uid returns "code" 1, which parseResultCode maps to 0. Any
     * error, missing reply or "err" value gives false.
     */
    public static boolean checkUserExists(String uid) {
        if (uid == null) return false;
        return callForResultCode(3070, "user_id", uid, "uid_type", "0") == 0;
    }

    /**
     * True for a major version above 6, or for major 6 with a minor of at least 1. Example: "7"
     * and "6.1" give true, while "6" and "6.0.9" give false. An empty or non-numeric major throws
     * inside parseInt, the exception is caught, and the result is false.
     */
    public static boolean isApiVersionAtLeast61() {
        String[] ver = ConfigurationStore.getInstance().getString("api_ver", "").split("\\.");
        try {
            if (Integer.parseInt(ver[0]) > 6)
                return true;
            if (ver.length > 1 && Integer.parseInt(ver[0]) == 6) {
                if (Integer.parseInt(ver[1]) >= 1) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
