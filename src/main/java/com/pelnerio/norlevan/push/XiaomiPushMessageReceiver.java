/*
 * Handles Xiaomi push callbacks: registration and command results, arriving and clicked
 * notifications, and pass-through messages. A successful "register" reply in
 * onReceiveRegisterResult stores the first command argument as the registration id and reports it
 * to NotificationEngine with engine id 2. Result code 70000001 on "register" or "Registration"
 * replies calls onXiaomiPushUnavailable. Message content has &quot; unescaped to a double quote,
 * and the shown notification is cleared. The content is then forwarded either as received text or
 * as a click, and pass-through messages follow the arrived-notification path.
 */
package com.pelnerio.norlevan.push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import app.notification.NotificationEngine;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {
    /**
     * Each field holds the last value seen. The id, alias and topic change only on a zero result
     * code, while mMessage changes on every delivered message.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mMessage;

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // This is the first command argument, or null when the list is null or empty. For
        // "register" it is the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        PushServiceManager.logPush("XiaomiPushService @onReceiveRegisterResult : " + message.toString() +
                ",Process:" + NotificationEngine.getProcessName(context));
        if ("register".equals(command)) {
            // Only result 0 stores the id and reports the service as connected. Any other code
            // except 70000001 is just logged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // 2 = Xiaomi push engine
                NotificationEngine.getInstance().onPushServiceConnected(2, mRegId);

            } else if (message.getResultCode() == 70000001L) {
                NotificationEngine.getInstance().onXiaomiPushUnavailable();
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        PushServiceManager.logPush("XiaomiPushService @onCommandResult Result: " + message.toString());
        // A successful "register" here only records the id. Unlike onReceiveRegisterResult, it
        // does not call onPushServiceConnected.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

            } else if (message.getResultCode() == 70000001L) {
                NotificationEngine.getInstance().onXiaomiPushUnavailable();
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time results need no handling
        } else if ("Registration".equals(command)) {
            if (message.getResultCode() == 70000001L) {
                NotificationEngine.getInstance().onXiaomiPushUnavailable();
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        mMessage = message.getContent();

        PushServiceManager.logPush("XiaomiPushService @onNotificationMessageArrived Message: " + message.toString() +
                "\n Content: " + mMessage + ",Process:" + NotificationEngine.getProcessName(context));
        // Null or empty content stops here, so nothing is cleared or forwarded.
        if (TextUtils.isEmpty(mMessage)) {
            return;
        }

        // Unescape the quotes in the content
        mMessage = mMessage.replaceAll("&quot;", "\"");

        // The notification is cleared before the content is forwarded. An exception from either
        // call is caught and logged together with the content, so it does not leave this callback.
        try {
            MiPushClient.clearNotification(context, message.getNotifyId());
            NotificationEngine.getInstance().forwardPushReceivedText(2, context, mMessage, false);
        } catch (Exception e) {
            e.printStackTrace();
            PushServiceManager.logPush("@onNotificationMessageArrived for XIAOMI but failed by exception: " + e.getMessage() + ", content = " + mMessage);
        }


    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        PushServiceManager.logPush("XiaomiPushService @onNotificationMessageClicked Message: " + message.toString() + ",Process:" + NotificationEngine.getProcessName(context));
        if (TextUtils.isEmpty(mMessage)) {
            return;
        }
        // Clears the shown notification by its notify id, then passes the unescaped content as a
        // click with engine id 2.
        MiPushClient.clearNotification(context, message.getNotifyId());

        // Unescape the quotes in the content
        mMessage = mMessage.replaceAll("&quot;", "\"");

        NotificationEngine.getInstance().onNotificationClicked(2, context, mMessage);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Pass-through messages reuse the arrived path: the same empty check, clearNotification,
        // unescaping and forwardPushReceivedText with engine id 2.
        this.onNotificationMessageArrived(context, message);

    }
}
