/*
 * Process-wide singleton that records the lifecycle state of every activity in the registered
 * Application objects, keyed by activity class name. It uses those states to answer two questions:
 * whether the top task's base activity is tracked but not resumed, and whether the SDK may be torn
 * down. applicationInit must register the callbacks before the queries mean anything, and
 * destroyApplication unregisters them.
 */
package com.selvovel.glass3.platform.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvovel.glass3.platform.ConnectDialogActivity;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class SelvoVelApplication {
    private static final String CLASS_NAME = "com.selvovel.glass3.platform.utils.SelvoVelApplication";
    private static SelvoVelApplication instance;
    /**
     * Maps each activity class name to its last state: 1 created, 2 started, 3 resumed, 4 paused,
     * 5 stopped, 6 state saved. Destroyed entries are removed, and instances of the same class
     * share one entry.
     */
    private HashMap<String, Integer> activityStates = new HashMap<>();
    /**
     * Static map holding one registered Application per package name.
     */
    private static HashMap<String, Application> applications = new HashMap<>();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityStates.put(activity.getClass().getName(), 1);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The entry is removed right after, so a destroyed activity never stays in the map.
            activityStates.put(activity.getClass().getName(), 7);
            if (activityStates.containsKey(activity.getClass().getName())) {
                activityStates.remove(activity.getClass().getName());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            activityStates.put(activity.getClass().getName(), 4);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityStates.put(activity.getClass().getName(), 3);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            activityStates.put(activity.getClass().getName(), 6);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStates.put(activity.getClass().getName(), 2);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStates.put(activity.getClass().getName(), 5);
        }
    };

    /**
     * Created lazily on the first call and kept for the life of the process.
     */
    public static SelvoVelApplication getInstance() {
        if (instance == null) {
            instance = new SelvoVelApplication();
        }
        return instance;
    }

    public boolean applicationInit(Context context) {
        if (context == null) {
            LogUtil.e(CLASS_NAME, "init application error!");
            return false;
        }
        // Only an Application object is accepted; an Activity or any other Context returns false
        // without registering anything.
        if (context instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            applications.put(application.getPackageName(), application);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else {
            return false;
        }
        return true;
    }

    public void destroyApplication(Context context) {
        if (context == null) {
            LogUtil.e(CLASS_NAME, "init destroyApplication error!");
            return;
        }
        if (context instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            // Unregisters only if applicationInit registered this package, so a second call does
            // nothing.
            if (applications.containsKey(application.getPackageName())) {
                applications.remove(application.getPackageName());
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    /**
     * Returns the PackageManager label, or the package name when that label is empty. It returns
     * "" if the lookup or the String cast throws.
     */
    public String getApplicationName(Context context) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String applicationName = "";
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0x80);
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
            if (TextUtils.isEmpty(applicationName)) {
                applicationName = context.getPackageName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applicationName;
    }

    /**
     * Returns true only when the base activity of the top task is tracked here and is not in state
     * 3 (resumed). For example, a paused base activity (4) gives true, while a resumed or
     * untracked one gives false. Any exception, including a null manager, also gives false.
     */
    public boolean isActivityOverly(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
            if (list.size() > 0) {
                ActivityManager.RunningTaskInfo info = list.get(0);
                if (info == null) {
                    return false;
                }
                // With an empty map nothing is tracked, so the top task cannot be judged and the
                // result is false.
                if (activityStates.size() > 0) {
                    if (!activityStates.containsKey(info.baseActivity.getClassName())) {
                        return false;
                    }
                    int state = activityStates.get(info.baseActivity.getClassName());
                    // 3 = resumed
                    if (state == 3) {
                        return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Drops ConnectDialogActivity's entry first, so an open dialog alone does not block teardown,
     * then returns true only when no other tracked activity remains. The removal also changes the
     * map seen by later isActivityOverly calls.
     */
    public boolean isCanOnDestroySDK() {
        if (activityStates == null) {
            return true;
        }
        if (activityStates.containsKey(ConnectDialogActivity.class.getName())) {
            activityStates.remove(ConnectDialogActivity.class.getName());
        }
        return activityStates.size() == 0;
    }
}
