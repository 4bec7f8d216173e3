/*
 * Coordinates use of the device between apps by broadcast. A receiver that gets ACTION_SEARCHING
 * answers with ACTION_USB_USED, carrying its own app label and package name. A receiver that gets
 * ACTION_USB_USED passes the sender's label to the resource checker. Broadcasts without a package
 * name, or from this receiver's own package, are dropped, so an app never answers or flags itself.
 */
package com.selvovel.glass3.platform.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selvovel.glass3.platform.interfaces.ICheckGlxssResource;
import com.selvovel.glxss.common.utils.LogUtil;

public class MutexReceiver extends BroadcastReceiver {
    private static final String TAG = MutexReceiver.class.getSimpleName();
    public static final String ACTION_SEARCHING = "com.selvovel.glass3.platform.receiver.searching";
    public static final String ACTION_USB_USED = "com.selvovel.glass3.platform.receiver.USB_USED";
    private ICheckGlxssResource resourceChecker;
    private String appName;
    private String packageName;

    /**
     * Label and package name are resolved once here and reused in every reply and self-check.
     */
    public MutexReceiver(Context appContext, ICheckGlxssResource resourceChecker) {
        appName = getAppName(appContext);
        packageName = appContext.getPackageName();
        this.resourceChecker = resourceChecker;
    }

    /**
     * Resolves the display label from the localized labelRes string first, then nonLocalizedLabel,
     * and returns "Unknown" when package info is missing or both sources fail. The method is
     * synchronized on the class, so concurrent callers run one at a time.
     */
    public synchronized static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, e);
            return "Unknown";
        }
        if (info == null || info.applicationInfo == null) {
            return "Unknown";
        }
        ApplicationInfo applicationInfo = info.applicationInfo;
        int labelStringId = applicationInfo.labelRes;
        // Throws when labelRes names no string resource, for example when it is 0, and the catch
        // then falls back to the literal label.
        try {
            return context.getResources().getString(labelStringId);
        } catch (Exception e) {
            if (TextUtils.isEmpty(info.applicationInfo.nonLocalizedLabel)) {
                return "Unknown";
            }
            return info.applicationInfo.nonLocalizedLabel.toString();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(MutexIntentParam.APP_NAME);
        String packageName = intent.getStringExtra(MutexIntentParam.PACKAGE_NAME);
        String action = intent.getAction();

        // Without a package name the sender cannot be told apart from this app, so the broadcast
        // is ignored before any comparison.
        if (TextUtils.isEmpty(packageName)) {
            LogUtil.w(TAG, "ignore unknown broadcast receiver!");
            return;
        }
        LogUtil.d(TAG, appName + "," + String.format("call appname = %s,packagename=%s", name, packageName));
        // sendBroadcast also delivers to this app's own receivers; skipping them stops the app
        // from answering its own search or reporting itself as the holder.
        if (packageName.equals(this.packageName)) {
            return;
        }

        if (ACTION_SEARCHING.equals(action)) {
            // The reply announces that this app holds the device, and the searching app's receiver
            // takes the USB_USED branch below.
            Intent responseIntent = new Intent(ACTION_USB_USED);
            responseIntent.putExtra(MutexIntentParam.APP_NAME, appName);
            responseIntent.putExtra(MutexIntentParam.PACKAGE_NAME, this.packageName);
            context.sendBroadcast(responseIntent);
        } else if (ACTION_USB_USED.equals(action)) {
            // name is null if the replier sent no app_name extra.
            resourceChecker.onOccupied(name);
        }

    }

    public static class MutexIntentParam {
        public static final String APP_NAME = "app_name";
        public static final String PACKAGE_NAME = "package_name";
    }

}
