package app.settings;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.Observable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.services.impl.AccountManagerImpl;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.utils.AppLog;

import app.engine.SessionManager;
import app.meeting.api.MeetingApi;

/**
 * The signed-in user: the profile, and the rights the login reply grants in user_acl together
 * with the system_ext settings. A right holds when user_acl has its key with the value 1 (or
 * true); a missing key grants nothing. user_acl keys: p2p, mcu, inspection, send_file,
 * take_photo, app_share, trans, h323, extra_attachment, server_translation, ski_trans, ski_mode,
 * guest, managed, private_deployment, media_restricted, location_disabled,
 * location_restricted, third_party_push_disabled (each 0 or 1), max_video ("sd", "720", "1080",
 * "2k", "4k" or "8k") and ski_trans_key. Observers hear of profile changes.
 */
public class UserAccount extends Observable {
    private static UserAccount instance;

    /** The user's profile, as the account list keeps it. */
    public UserProfile accountInfo;
    private JSONObject acl = new JSONObject();
    private JSONObject systemExt = new JSONObject();

    private UserAccount() {
        loadUserAcl();
        accountInfo = findProfile();
    }

    public static synchronized UserAccount getInstance() {
        if (instance == null) {
            instance = new UserAccount();
        }
        return instance;
    }

    /**
     * Reads the user again after a sign-in; the observers stay.
     */
    public static synchronized UserAccount resetInstance() {
        UserAccount account = getInstance();
        account.loadUserAcl();
        account.accountInfo = account.findProfile();
        return account;
    }

    private UserProfile findProfile() {
        AccountManagerImpl accounts = SessionManager.getInstance().getAccountRepository();
        UserProfile profile = accounts.getAccount(SessionManager.getCurrentUserId());
        if (profile == null) {
            profile = new UserProfile();
            profile.setPhoneNumber(SessionManager.getCurrentUserId());
            profile.setName(SessionManager.getCurrentUserId());
        }
        return profile;
    }

    /**
     * Reads user_acl and system_ext as the login reply stored them.
     */
    public void loadUserAcl() {
        ConfigurationStore store = ConfigurationStore.getInstance();
        acl = parse(store.getString("user_acl", ""));
        systemExt = parse(store.getString("system_ext", ""));
    }

    private static JSONObject parse(String json) {
        try {
            return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private boolean granted(String key) {
        String value = acl.optString(key, "0");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public boolean isP2PEnabled() {
        return granted("p2p");
    }

    public boolean isMcuEnabled() {
        return granted("mcu");
    }

    public boolean isInspectingEnabled() {
        return granted("inspection");
    }

    public boolean hasInspectionAccess() {
        return isInspectingEnabled();
    }

    public boolean isSendFileEnabled() {
        return granted("send_file");
    }

    /** Without this right the screens may not be captured (FLAG_SECURE) and photos are not offered. */
    public boolean canTakePhoto() {
        return granted("take_photo");
    }

    public boolean isAppShareEnabled() {
        return granted("app_share");
    }

    public boolean isTransAvailable() {
        return granted("trans");
    }

    public boolean isH323Enabled() {
        return granted("h323");
    }

    public boolean isExtraAttachmentEnabled() {
        return granted("extra_attachment");
    }

    public boolean isServerTranslationEnabled() {
        return granted("server_translation");
    }

    public boolean isSkiTransEnabled() {
        return granted("ski_trans");
    }

    public boolean isSkiMode() {
        return granted("ski_mode");
    }

    public String getSkiTransKey() {
        return acl.optString("ski_trans_key", "");
    }

    public boolean isGuest() {
        return granted("guest");
    }

    public boolean isManagedAccount() {
        return granted("managed");
    }

    public boolean isPrivateDeployment() {
        return granted("private_deployment");
    }

    public boolean isMediaRestricted() {
        return granted("media_restricted");
    }

    public boolean isLocationDisabled() {
        return granted("location_disabled");
    }

    public boolean isLocationRestricted() {
        return granted("location_restricted");
    }

    public boolean isThirdPartyPushDisabled() {
        return granted("third_party_push_disabled");
    }

    /** The largest video the user may send: "sd", "720", "1080", "2k", "4k" or "8k". */
    public String getMaxVideoSize() {
        return acl.optString("max_video", "sd");
    }

    /** getMaxVideoSize as a QOS_VIDEOSIZE profile (3 VGA, 4 HD, 5 Full HD, 6 4K, 7 8K). */
    public int getMaxVideoLevel() {
        switch (getMaxVideoSize()) {
            case "8k":
                return 7;
            case "4k":
            case "2k":
                return 6;
            case "1080":
                return 5;
            case "720":
                return 4;
            default:
                return 3;
        }
    }

    public String getSystemExtValue(String key) {
        return systemExt.optString(key, "");
    }

    /** The file server of a managed account (system_ext fileserver). */
    public String getFileServer() {
        return getSystemExtValue("fileserver");
    }

    /** The secret that the web service calls carry (the SIP password of the login reply). */
    public String getUserSecret() {
        return SessionManager.getPreferences().getString("IDENTITY_PASSWORD", "");
    }

    public UserProfile getAccountInfo() {
        return accountInfo;
    }

    /** The user as a contact. */
    public NgnContact getContact() {
        String id = SessionManager.getCurrentUserId();
        return new NgnContact(id, accountInfo.getAccountName(), accountInfo.getName());
    }

    /**
     * Fetches the user's profile from the web service (3070) into the account list.
     */
    public void syncAccountInfo() {
        JSONObject info = MeetingApi.getUserInfo(SessionManager.getCurrentUserId());
        if (info == null) {
            return;
        }
        JSONObject user = info.has("user_id") ? info : info.optJSONObject("user");
        if (user == null) {
            return;
        }
        AccountManagerImpl accounts = SessionManager.getInstance().getAccountRepository();
        accounts.addAccountFromJson(user);
        accountInfo = findProfile();
        notifyInfoChanged(null);
    }

    /** Keeps the profile in the account list. */
    public void pushAccount() {
        SessionManager.getInstance().getAccountRepository().addAccount(accountInfo, true);
    }

    public void notifyInfoChanged(Bundle info) {
        setChanged();
        notifyObservers(info);
    }

    /**
     * Sends the image file as the user's avatar (update true), or removes the avatar, to the
     * avatar service (vfonx.php). Returns the new avatar URL, "" once removed, null on failure.
     */
    public String uploadAvatar(String path, boolean update) {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", SessionManager.getCurrentUserId())
                    .addFormDataPart("user_secret", getUserSecret());
            if (update) {
                File file = new File(path);
                body.addFormDataPart("avatar", file.getName(), RequestBody.create(file, MediaType.parse("image/*")));
            } else {
                body.addFormDataPart("delete", "1");
            }
            Request request = new Request.Builder().url(SessionManager.getServerUrl() + "/service/vfonx.php")
                    .post(body.build()).build();
            try (Response response = NgnApplication.getHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return null;
                }
                return update ? new JSONObject(response.body().string()).optString("avatar", null) : "";
            }
        } catch (Exception e) {
            AppLog.log("UserAccount @uploadAvatar failed: " + e);
            return null;
        }
    }
}
