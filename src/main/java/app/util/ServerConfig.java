package app.util;

import android.content.ContentValues;

import java.io.IOException;
import java.util.Map;

import org.norlevan.ngn.utils.HttpUtil;

import app.engine.SessionManager;
import app.meeting.api.MeetingApi;
import app.settings.UserAccount;

/**
 * What the web service of the signed-in account offers, as its login reply announced it.
 */
public final class ServerConfig {
    private ServerConfig() {
    }

    /** The meeting calls go to the REST routes (/meeting/...) when system_ext has rest_api 1. */
    public static boolean useRestApi() {
        return "1".equals(UserAccount.getInstance().getSystemExtValue("rest_api"));
    }

    /** Servers from API 6.0.3 on give meeting roles the new codes. */
    public static boolean isNewRoleSystem() {
        return MeetingApi.isApiAtLeast603();
    }

    public static String getBaseUrl() {
        return SessionManager.getServerUrl();
    }

    /** Posts the values as a form to the URL; a failed request is an IOException. */
    public static String post(String url, ContentValues values) throws IOException {
        HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder(url, null);
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            builder.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return HttpUtil.execute(builder);
    }
}
