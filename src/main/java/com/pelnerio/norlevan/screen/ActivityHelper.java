package com.pelnerio.norlevan.screen;

import android.app.ActivityManager;
import android.content.Context;

import com.pelnerio.norlevan.NorleVan;
import app.notification.AppContext;
import storage.PrefStore;

import org.norlevan.ngn.utils.LogUtil;

import java.util.List;

public abstract class ActivityHelper
{
	/**
	 * Codes match declaration order, 0 for Created through 5 for Destroyed.
	 */
	protected enum ActivityState
	{
		Created(0),
		Started(1),
		Resumed(2),
		Paused(3),
		Stopped(4),
		Destroyed(5);

		private int code;

		ActivityState(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Compares the top task's activity class name against the package of NorleVan as a prefix; no
	 * tasks returns false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAppInForeground(Context context)
	{
		// Returns the most recent running task
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		if ((tasks != null) && !tasks.isEmpty())
		{
			// current task is in the top of the stack
			ActivityManager.RunningTaskInfo tasksInfo = tasks.get(0);

			LogUtil.error("activity", "@isActivityRunningForeground: " + tasksInfo.topActivity.getClassName());
			return tasksInfo.topActivity.getClassName().startsWith(NorleVan.class.getPackage().getName());
		}
		return false;
	}

	/**
	 * Reads a state name stored under the class name; case is ignored and a missing entry returns
	 * false.
	 */
	public static boolean isActivityResumedOrStarted(Class activityClass)
	{
		PrefStore ps = new PrefStore(AppContext.getAppContext(), "");
		String ss = ps.getString(activityClass.getName(), "");
		if (ss.equalsIgnoreCase(ActivityState.Resumed.name()) ||
				ss.equalsIgnoreCase(ActivityState.Started.name()))
			return true;
		return false;
	}

}
