/*
 * Wraps one JSON message in a public JSONObject, params, that every getter reads and every setter
 * writes, and serialises it back with toJsonString. A message is built empty, from id, sender and
 * category, or by parsing text; a parse failure leaves params empty and marks the message invalid.
 * String getters go through getStringParam and object getters through getJsonObjectParam, so a
 * missing key reads as "" or an empty object rather than throwing. Beside the JSON it carries an
 * enabled flag and an optional TimerTask, and a static helper turns URL-encoded user JSON into a
 * Bundle.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixvatro.onvif.onvifcamera.OnvifCamera;

import org.norlevan.ngn.utils.StringUtil;

public class JsonMessage {

    /**
     * The PTZ actions, as OnvifCamera.PtzActions names them.
     */
    public static final String VALUE_ZOOM_IN = OnvifCamera.PtzActions.ZOOM_IN;
    public static final String VALUE_ZOOM_OUT = OnvifCamera.PtzActions.ZOOM_OUT;
    public static final String VALUE_DOWN = OnvifCamera.PtzActions.DOWN;
    public static final String VALUE_UP = OnvifCamera.PtzActions.UP;
    public static final String VALUE_RIGHT = OnvifCamera.PtzActions.RIGHT;
    public static final String VALUE_LEFT = OnvifCamera.PtzActions.LEFT;
    public static final String VALUE_RESET = OnvifCamera.PtzActions.RESET;
    public static final String VALUE_RIGHTDOWN = OnvifCamera.PtzActions.RIGHT_DOWN;
    public static final String VALUE_RIGHTUP = OnvifCamera.PtzActions.RIGHT_UP;
    public static final String VALUE_LEFTDOWN = OnvifCamera.PtzActions.LEFT_DOWN;
    public static final String VALUE_LEFTUP = OnvifCamera.PtzActions.LEFT_UP;
    // The camera-control screens name the same actions as moves.
    public static final String ZOOM_IN = VALUE_ZOOM_IN;
    public static final String ZOOM_OUT = VALUE_ZOOM_OUT;
    public static final String MOVE_UP = VALUE_UP;
    public static final String MOVE_DOWN = VALUE_DOWN;
    public static final String MOVE_LEFT = VALUE_LEFT;
    public static final String MOVE_RIGHT = VALUE_RIGHT;
    public static final String MOVE_LEFT_UP = VALUE_LEFTUP;
    public static final String MOVE_LEFT_DOWN = VALUE_LEFTDOWN;
    public static final String MOVE_RIGHT_UP = VALUE_RIGHTUP;
    public static final String MOVE_RIGHT_DOWN = VALUE_RIGHTDOWN;
    public static final String RESET_POSITION = VALUE_RESET;

    /**
     * Holds every field of the message; being public, changes made to it directly show up in the
     * getters and in toJsonString.
     */
    public JSONObject params = new JSONObject();
    /**
     * Starts true and turns false only when the String constructor fails to parse its input.
     */
    private boolean valid = true;
    /**
     * Only setEnabled changes this, and only isEnabled reads it in this class.
     */
    private boolean enabled = true;
    /**
     * Kept so cancelTimer can stop whatever task setTimer last stored.
     */
    private TimerTask timer;

    public JsonMessage() { }

    /**
     * Stores the third argument under "category", not "command", so getCategory returns it while
     * getCommand stays "" until setCommand runs. Any JSONException is only printed, leaving
     * whatever keys were already put.
     */
    public JsonMessage(String id, String sender, String command) {
        super();
        try {
            params.put("id", id);
            params.put("sender", sender);
            params.put("category", command);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing params with a fresh empty object on failure keeps the getters working: each then
     * returns "" or an empty object, and isValid reports false.
     */
    public JsonMessage(String data) {
        super();
        try {
            params = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            params = new JSONObject();
            valid = false;
        }
    }

    /**
     * Returns the same task it stores, so a caller can pass the result straight on, for example to
     * a Timer. A later call replaces the reference without cancelling the earlier task.
     */
    public TimerTask setTimer(TimerTask timer) {
        this.timer = timer;
        return timer;
    }

    /**
     * Does nothing when no task was set; the reference is kept, so calling this again just cancels
     * the same task again.
     */
    public void cancelTimer() {
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     *
     * Static utilities
     *
     */

    public static Bundle toUserBundle(String data) {
        // Null or empty input gives null, as does text that is not a JSON object after URL
        // decoding.
        if(TextUtils.isEmpty(data)) {
            return null;
        }
        String userInfo = StringUtil.urlDecode(data);
        try {
            JSONObject jsonData = new JSONObject(userInfo);
            Bundle result = new Bundle();
            // optString yields "" for any of the three keys that is absent, so a returned Bundle
            // has all three entries.
            result.putString("user_name", jsonData.optString("user_name"));
            result.putString("user_avatar", jsonData.optString("user_avatar"));
            result.putString("user_device", jsonData.optString("user_device"));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Information query methods
     */

    public String getWaitingRoomState() {
        // Most getters below just pass a fixed key to getStringParam, so an absent key gives ""
        // rather than null.
        return getStringParam("waiting_room_state");
    }

    public String getUserId() {
        return getStringParam("user_id");
    }

    public String getStreamType() {
        return getStringParam("stream_type");
    }

    public String getUserProperties() {
        return getStringParam("user_properties");
    }

    public String getUserGroup() {
        return getStringParam("user_group");
    }

    public String getStreamId() {
        return getStringParam("stream_id");
    }

    public String getUserSpec() {
        return getStringParam("user_spec");
    }

    public String getStreamCreator() {
        return getStringParam("stream_creator");
    }

    public String getAction() {
        return getStringParam("action");
    }

    public String getId() {
        return getStringParam("id");
    }

    public String getParentId() {
        return getStringParam("parent_id");
    }

    public String getSender() {
        return getStringParam("sender");
    }

    /**
     * Same value as getSender: both read the "sender" key.
     */
    public String getSenderId() {
        return getSender();
    }

    /** Which drawings a clear command removes. */
    public String getScope() {
        return getStringParam("scope");
    }

    public String getCategory() {
        return getStringParam("category");
    }

    public String getMode() {
        return getStringParam("mode");
    }

    public String getSpeed() {
        return getStringParam("speed");
    }

    public String getSize() {
        return getStringParam("size");
    }

    public String getLatlng() {
        return getStringParam("latlng");
    }

    public String getResolution() {
        return getStringParam("resolution");
    }

    public String getDuration() {
        return getStringParam("duration");
    }

    /**
     * TransferQueue.enqueueMessage prefers this value over getType whenever it is non-empty.
     */
    public String getCommand() {
        return getStringParam("command");
    }

    public String getCode() {
        return getStringParam("code");
    }

    public String getPosition() {
        return getStringParam("position");
    }

    public String getReportState() {
        return getStringParam("report_state");
    }

    public String getAdjust() {
        return getStringParam("adjust");
    }

    public String getCount() {
        return getStringParam("count");
    }

    public String getName() {
        return getStringParam("name");
    }

    public String getValue() {
        return getStringParam("value");
    }

    public String getFlashlight() {
        return getStringParam("flashlight");
    }

    public String getFocusMode() {
        return getStringParam("focus_mode");
    }

    public String getRole() {
        return getStringParam("role");
    }

    public String getTarget() {
        return getStringParam("target");
    }

    public String getException() {
        return getStringParam("exception");
    }

    public String getExceptionId() {
        return getStringParam("exception_id");
    }

    public String getFixed() {
        return getStringParam("fixed");
    }

    /**
     * Returns an empty JSONObject, not null, when the key is missing or holds no object.
     */
    public JSONObject getRemoteGuidanceSession() { return getJsonObjectParam("remote_guidance_session"); }

    public String getExpert() {
        return getStringParam("expert");
    }

    public String getExperts() {
        return getStringParam("experts");
    }

    public String getVictim() {
        return getStringParam("victim");
    }

    public String getColor() {
        return getStringParam("color");
    }

    public String getWidth() {
        return getStringParam("width");
    }

    public String getPollingVideos() {
        return getStringParam("polling_videos");
    }

    public String getPolycomInfo() {
        return getStringParam("polycom_info");
    }

    public String getType() {
        return getStringParam("type");
    }

    public String getPolicy() {
        return getStringParam("policy");
    }

    public String getZoom() {
        return getStringParam("zoom");
    }

    public String getPolling() {
        return getStringParam("polling");
    }

    public String getAmount() {
        return getStringParam("amount");
    }

    public String getFileName() {
        return getStringParam("file_name");
    }

    public String getFileSize() {
        return getStringParam("file_size");
    }

    public String getFileType() {
        return getStringParam("file_type");
    }

    public String getFileUrl() {
        return getStringParam("file_url");
    }

    public String getItemCode() {
        return getStringParam("item_code");
    }

    public String getState() {
        return getStringParam("state");
    }

    /**
     * The key has no underscore, matching what setFreezeId writes.
     */
    public String getFreezeId() {
        return getStringParam("freezeid");
    }

    public String getReason() { return getStringParam("reason"); }

    public String getAdminIds() {
        return getStringParam("admin_ids");
    }

    public String getVersion() {
        return getStringParam("version");
    }

    /**
     * Any JSONException from getString, such as for a missing key, is swallowed and the initial ""
     * is returned, so callers cannot tell an absent key from an empty value; hasKey tells them
     * apart.
     */
    public String getStringParam(String fieldName) {
        String value = "";
        try {
            value = params.getString(fieldName);
        } catch (JSONException e) {
        }
        return value;
    }

    public JSONObject getJsonObjectParam(String fieldName) {
        // Starts as a fresh empty object so a missing key or a non-object value gives an empty
        // JSONObject; writes to that fallback object do not reach params.
        JSONObject value = new JSONObject();
        try {
            value = params.getJSONObject(fieldName);
        } catch (JSONException e) {
        }
        return value;
    }

    public JSONObject getChairmanExtras() {
        return getJsonObjectParam("chairman_extras");
    }

    public JSONObject getArAnnotate() {
        return getJsonObjectParam("ar_annotate");
    }

    public JSONObject getFreeze() {
        return getJsonObjectParam("freeze");
    }

    /**
     * True whenever the key is present, even if getStringParam would return "" for it.
     */
    public boolean hasKey(String key) {
        return params.has(key);
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean val) {
        this.enabled = val;
    }

    public boolean isSupportedVersion() {
        // An absent version reads as "", which has no underscore and so counts as supported.
        String version = getVersion().toLowerCase();
        // Only the text after the last underscore is compared; for example "client_Android4.6.0"
        // lowercases and yields "android4.6.0".
        int pivot = version.lastIndexOf("_");
        // Pivot 0 (a leading underscore only) is treated like no underscore, and a suffix that
        // starts with none of the three platform names also falls through to true.
        if(pivot > 0) {
            version = version.substring(pivot + 1);
            if(version.startsWith("win")) {
                // Comparison is character by character, not numeric: "android4.6.0" sorts after
                // "android4.5.24" at the '6' versus '5' and passes, while a version equal to or
                // sorting before its platform's threshold returns false.
                if(version.compareToIgnoreCase("win4.5.22") <= 0) {
                    return false;
                }
            } else if (version.startsWith("ios")) {
                if(version.compareToIgnoreCase("ios4.6.35") <= 0) {
                    return false;
                }
            } else if(version.startsWith("android")) {
                if(version.compareToIgnoreCase("android4.5.24") <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setSender(String sender) {
        this.putValue("sender", sender);
    }

    /**
     * Overwrites any earlier "command", since a JSON object holds one value per key.
     */
    public void setCommand(String command) {
        this.putValue("command", command);
    }

    public void setModeAndTarget(String mode, String target) {
        putValue("mode", mode);
        putValue("target", target);
    }

    public void setFreezeId(String freezeId) {
        this.putValue("freezeid", freezeId);
    }

    /**
     * Put methods
     */
    public void putValue(String fieldName, Object value) {
        try {
            // In org.json, putting a null value removes the key instead of storing it, so
            // setSender(null) deletes "sender"; errors are printed and the message keeps its
            // previous state.
            params.put(fieldName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as putValue but typed for a nested object; a null value likewise removes the key.
     */
    public void putJsonObject(String fieldName, JSONObject value) {
        try {
            params.put(fieldName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putJsonArray(String fieldName, JSONArray value) {
        try {
            params.put(fieldName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises params as it is now, including any keys added directly through the public field.
     */
    public String toJsonString() {
        return  params.toString();
    }

}
