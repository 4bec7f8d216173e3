/*
 * Creates a Notification.Builder tied to the given notification channel id through the
 * channel-taking constructor.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {


    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

}
