/*
 * Receives Firebase Cloud Messaging callbacks, logs each one through PushServiceManager.logPush,
 * and passes data payloads and token changes to the NotificationEngine singleton. A non-empty data
 * map is forwarded with engine id 4, and a non-empty new token restarts Firebase push through
 * startFirebasePush. A send error schedules one delayed startFirebasePush retry on mHandler. The
 * static mScheduled flag keeps at most one retry pending across instances.
 */
package com.pelnerio.norlevan.push;

import android.os.Handler;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.notification.AppContext;
import app.notification.NotificationEngine;

public class FaceproFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "firebase";
    /**
     * Static, so every instance shares it. It is set when a retry is posted and cleared when the
     * retry runs, so repeated send errors within the delay post only one retry.
     */
    static boolean mScheduled = false;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, and the
     * delayed retry runs on that looper.
     */
    Handler mHandler = new Handler();

    public FaceproFirebaseMessagingService() {
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        PushServiceManager.logPush("Firebase: @onDeletedMessages");

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        PushServiceManager.logPush("Firebase: @onMessage from=" + remoteMessage.getFrom() + ", to=" + remoteMessage.getTo() +
            ", title=" + remoteMessage.getTtl() + ", msgId=" + remoteMessage.getMessageId() + ", type=" + remoteMessage.getMessageType() +
                ", sent-time=" + remoteMessage.getSentTime() + "size=" + remoteMessage.getData().size());

        // Messages with no data entries are only logged, not forwarded.
        if (remoteMessage.getData().size() > 0) {
            // 4 = Firebase push engine
            NotificationEngine.getInstance().forwardPushReceived(4, AppContext.getContext(), remoteMessage.getData(), false);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);

        PushServiceManager.logPush("Firebase: @onMessageSent msgId =" + msgId);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        PushServiceManager.logPush("Firebase: @onNewToken > " + token);
        if (!TextUtils.isEmpty(token)) {
            NotificationEngine.getInstance().startFirebasePush();
        }
    }

    @Override
    public void onSendError(String msgId, Exception ex) {
        super.onSendError(msgId, ex);
        PushServiceManager.logPush("Firebase: @onSendError err=" + msgId + ", reason=" + ex.getMessage());

        // The delay in seconds comes from preferences and defaults to 60 when the key is absent.
        // For example, 60 becomes a postDelayed of 60000 ms.
        retryRegister(NotificationEngine.getInstance().getPreferences().getInt("TESTING_GCM_RETRY_REGISTER_INTERVAL", 60));
        ex.printStackTrace();

    }

    /**
     * Posts startFirebasePush after timeoutSeconds. It does nothing while an earlier retry is
     * still pending.
     */
    void retryRegister(int timeoutSeconds) {
        if (!mScheduled) {
            mScheduled = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the restart, so a send error raised during the
                    // restart can schedule a fresh retry.
                    mScheduled = false;
                    NotificationEngine.getInstance().startFirebasePush();
                }
            }, timeoutSeconds * 1000);
        }
    }
}
