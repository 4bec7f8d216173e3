/*
 * Runs a started service that holds an ongoing foreground notification while a call or meeting is
 * in progress. Callers use startConference with a Bundle describing the conference, and
 * stopConference to end it. onCreate sets up the channel; each start command then builds a
 * notification from the intent extras and promotes the service to the foreground with it. Tapping
 * the notification sends a broadcast to NotificationReceiver tagged with category "conference",
 * and the service does not support binding.
 */
package com.pelnerio.norlevan.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.NotificationReceiver;

import org.norlevan.ngn.model.NgnContact;

import app.notification.AppContext;
import app.notification.NotificationEngine;

public class ConferenceHelperService extends Service {

    /**
     * These are static because onCreate sets them and both the channel setup and the API 26+
     * builder read them; the id is the package name plus "_conference".
     */
    private static String channelId = null;
    private static String channelName = null;

    private Notification.Builder builder = null;
    private Notification notification = null;
    private NotificationCompat.Builder compatBuilder = null;
    private NotificationManager notificationManager;

    /**
     * Builds into the notification field from the extras. For "p2p" the title is the contact's
     * display name, falling back to the raw remoteUserId, and the text names a voice or video
     * call. For "meeting" the title is a fixed label and the text is meetingTitle. If title or
     * text ends up empty, which includes null extras or any other conferenceType, it returns
     * without touching the field.
     */
    private void buildNotification(Bundle extras) {
        String contentTitle = null;

        String contentText = null;
        Intent resultIntent = new Intent(getBaseContext(), NotificationReceiver.class);
        resultIntent.setAction("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED");
        Bundle bundle = new Bundle();
        bundle.putString("category", "conference");
        bundle.putInt("action", 2);
        resultIntent.putExtras(bundle);

        PendingIntent resultPendingIntent = null;
        // On API 30 and up the PendingIntent is created immutable; below that only
        // FLAG_UPDATE_CURRENT is used. In both cases, request code 993 with FLAG_UPDATE_CURRENT
        // makes each build reuse one broadcast PendingIntent and replace its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            resultPendingIntent
                    = PendingIntent.getBroadcast(
                    getBaseContext(), 993, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent
                    = PendingIntent.getBroadcast(
                    getBaseContext(), 993, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (extras != null) {
            String conferenceType = extras.getString("conferenceType");
            if (conferenceType.equalsIgnoreCase("p2p")) {
                String remoteUserId = extras.getString("remoteUserId");
                NgnContact contact = NotificationEngine.getInstance().getContactManager().getContact(remoteUserId);
                if (contact != null) {
                    contentTitle = contact.getDisplayName();
                } else {
                    contentTitle = remoteUserId;
                }

                boolean isVideoCall = extras.getBoolean("videoCall");
                if (isVideoCall) {
                    contentText = getString(R.string.string_video_call);
                } else {
                    contentText = getString(R.string.string_voice_call);
                }

            } else if (conferenceType.equalsIgnoreCase("meeting")) {
                String meetingId = extras.getString("meetingId");
                String meetingTitle = extras.getString("meetingTitle");

                contentTitle = getString(R.string.label_mcu_meeting);
                contentText = meetingTitle;
            }
        }

        if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentText)) {
            return;
        }
        Notification ongoingNoti = null;
        // Builders that take a channel id exist from API 26 and match the channel registered in
        // onCreate. Older releases use the compat builder, which takes no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(getBaseContext(), channelId);
            builder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notification_icon_new_logo)
                    .setAutoCancel(false);

            ongoingNoti = builder.build();

        } else {
            compatBuilder = new NotificationCompat.Builder(getBaseContext());
            compatBuilder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notification_icon_new_logo)
                    .setAutoCancel(false);

            ongoingNoti = compatBuilder.build();
        }
        notification =  ongoingNoti;
        // Plain assignment replaces any flags the builder set, leaving FLAG_ONGOING_EVENT so the
        // user cannot swipe the notification away. contentIntent is set directly on the built
        // object rather than through the builder.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = resultPendingIntent;


    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW together with a null sound keeps the ongoing notification silent,
            // though vibration stays enabled.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(true);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Uses startService rather than startForegroundService; onStartCommand then calls
     * startForeground itself once a notification has been built.
     */
    public static void startConference(Context context, Bundle bundle) {
        Intent serviceIntent = new Intent(context, ConferenceHelperService.class);
        serviceIntent.putExtras(bundle);
        context.startService(serviceIntent);
    }

    public static void stopConference(Context context) {
        Intent serviceIntent = new Intent(context, ConferenceHelperService.class);
        context.stopService(serviceIntent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id and name, and notificationManager, must all be set before
        // createNotificationChannel runs, because the channel is built from the first two and
        // registered through the manager.
        channelId = AppContext.getContext().getPackageName() + "_conference";
        channelName = AppContext.getContext().getString(R.string.notification_channel_update_app_progress);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ConferenceHelperService", "on destroy");

        // Drops the builders and the last notification so a later onCreate and start begin with
        // empty fields.
        notificationManager = null;
        compatBuilder = null;
        builder = null;
        notification = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent arrives when the system restarts a sticky service. Nothing is rebuilt
        // then, and the service keeps running.
        if(intent == null) {
            return START_STICKY;
        }
        Bundle extras = intent.getExtras();
        buildNotification(extras);

        // If this build returned early, notification still holds the value from any earlier start,
        // and startForeground reuses it. The id 777 is the same on every call, so each start
        // updates one notification.
        if (notification != null) {
            int notificationId = 777;
            startForeground(notificationId, notification);
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("ConferenceHelperService", "on task removed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
