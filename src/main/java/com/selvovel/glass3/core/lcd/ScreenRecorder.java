/*
 * Foreground service that turns a screen-capture consent result into a MediaProjection and hands
 * it to LCDService listeners over EventBus. It is started with the extras code, data and
 * serviceId. It goes foreground with a notification first, then builds the projection and posts a
 * ShowLogoEvent. It joins the bus in onCreate and leaves it in onDestroy. Binding is not
 * supported.
 */
package com.selvovel.glass3.core.lcd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import java.util.Objects;

public class ScreenRecorder extends Service {

    private int serviceId;
    private int resultCode;
    private Intent resultData;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private ApplicationInfo appInfo;

    public ScreenRecorder() {
    }

    private void showForegroundNotification() {
        Notification.Builder builder;
        builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent;
        nfIntent = new Intent(this, SyncScreenActivity.class);
        String appName;
        try {
            // getString fails when labelRes names no resource, and the fallback then uses the
            // literal label.
            appName = getString(appInfo.labelRes);
        } catch (Exception e) {
            appName = appInfo.nonLocalizedLabel.toString();
        }
        builder.setSmallIcon(appInfo.icon)
                .setContentText(appName + " is synchronize screen in background......")
                .setWhen(System.currentTimeMillis());
        // The channel id must match the channel created below on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("notification_id",
                    "notification_name", NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists with the same id is a no-op, so repeated
            // starts are harmless.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Going foreground comes before getMediaProjection in onStartCommand. On Android 10 and
        // later a projection must be obtained from a running foreground service.
        startForeground(110, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        EventBus.getInstance().register(this);
        appInfo = getApplicationContext().getApplicationInfo();
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart of the service, skips all setup.
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }
        showForegroundNotification();
        // Missing extras default to code -1 and serviceId 0.
        resultCode = intent.getIntExtra("code", -1);
        resultData = intent.getParcelableExtra("data");
        serviceId = intent.getIntExtra("serviceId", 0);
        // requireNonNull throws NullPointerException when the data extra is absent.
        mediaProjection = projectionManager.getMediaProjection(resultCode, Objects.requireNonNull(resultData));
        // Delivered asynchronously on the bus thread to listeners registered under the LCDService
        // class.
        EventBus.getInstance().post(new EventMessage(ScreenRecorder.class, LCDService.class, new ShowLogoEvent(serviceId, mediaProjection)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
