package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's activity manager in what Robolectric lacks, for every run (robolectric.properties):
 * getRunningTasks answers the app's own task, its screens that are neither finishing nor destroyed, with the one
 * resumed last on top (none while no screen has resumed), as a phone answers an app about its own task. The
 * instrumentation's resume calls (Resumes) tell it the order.
 */
@Implements(ActivityManager.class)
public class RunningTasks extends ShadowActivityManager {
    @Implementation
    protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        List<Activity> task = new ArrayList<>();
        for (Activity a : ((Resumes) Shadow.extract(ShadowInstrumentation.getInstrumentation())).order) {
            if (!a.isFinishing() && !a.isDestroyed()) task.add(a);
        }
        if (task.isEmpty() || maxNum < 1) return Collections.emptyList();
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.baseActivity = new ComponentName(task.get(0), task.get(0).getClass());
        info.topActivity = new ComponentName(task.get(task.size() - 1), task.get(task.size() - 1).getClass());
        info.numActivities = task.size();
        return Collections.singletonList(info);
    }

    /** Robolectric's instrumentation, keeping the order in which the screens resumed, the last at the end. */
    @Implements(Instrumentation.class)
    public static class Resumes extends ShadowInstrumentation {
        final List<Activity> order = new CopyOnWriteArrayList<>();

        @Implementation
        protected void callActivityOnResume(Activity activity) {
            order.remove(activity);
            order.add(activity);
            reflector(ResumeCall.class, realObject).callActivityOnResume(activity);
        }
    }

    @ForType(Instrumentation.class)
    interface ResumeCall {
        @Direct
        void callActivityOnResume(Activity activity);
    }
}
