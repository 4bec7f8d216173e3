/*
 * Tracks whether the app is on screen by counting activity start and stop callbacks in static
 * counters, and tells a listener when an activity is first resumed and when the system reports the
 * UI hidden. The handler has to be registered both for activity lifecycle callbacks and as
 * component callbacks, because the flag that onActivityResumed sets is cleared only in
 * onTrimMemory.
 */
package com.pelnerio.norlevan;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import org.norlevan.ngn.utils.AppLog;

/**
 * Counts activity lifecycle events to tell whether the application is visible,
 * and notifies a listener when the UI is first shown or hidden.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	public interface AppLifecycleListener {

		void onAppFirstShown();

		void onAppHidden();
	}

	private AppLifecycleListener listener;

	public AppLifecycleHandler(AppLifecycleListener listener) {

		this.listener = listener;
	}

	/**
	 * Static, so every handler instance shares them and isApplicationVisible needs no instance;
	 * resumeCount and pauseCount are only ever incremented.
	 */
	private static int resumeCount;
	private static int stopCount;
	private static int startCount;
	private static int pauseCount;

	public static boolean isApplicationVisible(){

		AppLog.info("AppLifecycleHandler isApplicationVisible ? " + (startCount > stopCount));
		// With two activities started and one stopped, 2 > 1 gives true; equal counts give false.
		return startCount > stopCount;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {

		pauseCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {

		resumeCount++;

		// Fires onAppFirstShown once per visible period: later resumes see the flag set until a
		// UI-hidden trim clears it.
		if (!notified) {
			notified = true;
			listener.onAppFirstShown();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {

		startCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {

		stopCount++;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}

	private boolean notified = false;

	@Override
	public void onTrimMemory(int level) {

		// Only this trim level resets the flag, so the shown and hidden notifications alternate.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			notified = false;
			listener.onAppHidden();
		}
	}
}
