// Stand-in for Baidu Cloud Push's com.baidu.android.pushservice.PushMessageReceiver (no registry serves that
// SDK): the app's receiver gets the bind and unbind results that PushManager sends to this app's package.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.baidu.android.pushservice.action.RECEIVE";
    static final String METHOD_BIND = "method_bind";
    static final String METHOD_UNBIND = "method_unbind";

    static void send(Context context, String method, String appId, String channelId) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("method", method);
        intent.putExtra("appid", appId);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String requestId = intent.getStringExtra("request_id");
        if (METHOD_BIND.equals(intent.getStringExtra("method"))) {
            String channelId = intent.getStringExtra("channel_id");
            onBind(context, 0, intent.getStringExtra("appid"), channelId, channelId, requestId);
        } else if (METHOD_UNBIND.equals(intent.getStringExtra("method"))) {
            onUnbind(context, 0, requestId);
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
                                String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString, int contentType,
                                   int flags);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
                                   String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
                                   String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
