// Stand-in for Baidu Cloud Push's com.baidu.android.pushservice.PushManager (no registry serves that SDK;
// there is no push server here). startWork binds this device: it hands a channel id, made once and kept in
// the app's preferences, to the app's PushMessageReceiver through onBind; stopWork unbinds it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushManager {

    private static final String PREFS = "baidu_push_stand_in";

    private PushManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The user's consent to push; this stand-in has nothing to send, so it keeps nothing. */
    public static void setAuthorizedState(boolean authorized) {
    }

    /** The vendor push proxies run on those vendors' phones only; the stand-in has none. */
    public static void enableVivoProxy(Context context, boolean enabled) {
    }

    public static void enableMeizuProxy(Context context, boolean enabled, String appId, String appKey) {
    }

    public static void enableOppoProxy(Context context, boolean enabled, String appKey, String appSecret) {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = prefs(context);
        String channelId = prefs.getString("channelId", null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putString("channelId", channelId).putString("apiKey", apiKey).putBoolean("enabled", true).apply();
        PushMessageReceiver.send(context, PushMessageReceiver.METHOD_BIND, apiKey, channelId);
    }

    public static void resumeWork(Context context) {
        startWork(context, 0, prefs(context).getString("apiKey", null));
    }

    public static void stopWork(Context context) {
        prefs(context).edit().putBoolean("enabled", false).apply();
        PushMessageReceiver.send(context, PushMessageReceiver.METHOD_UNBIND, null, null);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }
}
