package com.pelnerio.norlevan.runtimepermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import permissions.PermissionUtils;
import com.pelnerio.norlevan.screen.BaseScreen;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * This class handles all runtime permission calls for single permission or multiple permissions.
 */
public abstract class RuntimePermissionHandler
{
	/**
	 * Reason passed to onDenied: USER on the rationale and result paths, PENDING when
	 * another request is still outstanding.
	 */
	public static enum DENIED_REASON
	{
		/**
		 * The permission was denied because the user explicitly denied it
		 * either from the rationale or from the OS prompt.
		 */
		USER,

		/**
		 * The permission was denied because the request is pending.
		 */
		PENDING
	}

	/**
	 * This interface provides all callbacks for requesting system permissions.
	 */
	public interface PermissionRequester
	{
		/**
		 * The default implementation shows the OS prompt and sets the shared pending flag until a
		 * result is reported.
		 */
		void proceed(Activity activity, int requestCode, String... permissions);

		/**
		 * Reports the current state of the given permissions to the callback registered for the activity.
		 */
		void cancel(Activity activity, int requestCode, Bundle savedState, String... permissions);
	}

	/**
	 * Per-screen listener, looked up by the BaseScreen id; onAllowed is the call made
	 * when every permission is already held or granted.
	 */
	public interface PermissionCallback
	{
		/**
		 * This callback is invoked when the app should show its rationale for the given permissions.
		 * <p>
		 * Show the rationale to the user and call the {@code requester} when the user accepts the
		 * rationale.
		 */
		void onShowRationale(final PermissionRequester requester, final Activity activity, int requestCode, String[] permissions, Bundle savedState);

		/**
		 * This callback is invoked when the given permissions are denied and no rationale should be shown.
		 */
		void onNeverAskAgain(final Activity activity, int requestCode, String[] permissions, int[] grantResults, Bundle savedState);

		/**
		 * This callback is invoked when all the requested permissions are granted.
		 */
		long onAllowed(final Activity activity, int requestCode, String[] permissions, Bundle savedState);

		/**
		 * This callback is invoked with the current grant results and the reason they are reported.
		 */
		void onDenied(final PermissionRequester requester, final Activity activity, int requestCode, String[] permissions, int[] grantResults, DENIED_REASON reason, Bundle savedState);
	}

	/** This is a very simple implementation of the {@link PermissionRequester} interface. */
	private static final class DefaultPermissionRequester implements PermissionRequester
	{
		@Override
		public void proceed(Activity activity, int requestCode, String... permissions)
		{
			// And request the permission
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
			// Set after the prompt so later requestPermissions calls report PENDING instead of
			// prompting again.
			pending = true;
		}

		@Override
		public void cancel(Activity activity, int requestCode, Bundle savedState, String... permissions)
		{
			// No grant array is passed, so each permission is checked against the live state.
			HashMap<String, Integer> permissionResults = getPermissionResults(activity, permissions, null);
			int[] grandResults = new int[permissionResults.size()];
			for(int i = 0; i < grandResults.length; i++)
			{
				grandResults[i] = permissionResults.get(permissions[i]);
			}

			// Only a BaseScreen has a callback stored; any other activity has none.
			PermissionCallback callback = activity instanceof BaseScreen ? callbacks.get(((BaseScreen)activity).getId()) : null;
			if(callback != null)
			{
				callback.onDenied(getDefaultRequester(), activity, requestCode, permissions, grandResults, RuntimePermissionHandler.DENIED_REASON.USER, savedState);
			}

			// Cleared only after the callback returns, so a request made from inside the callback
			// still sees pending as true.
			pending = false;
		}
	}

	private static boolean pending = false;
	/**
	 * Keyed by screen id; a later put for the same id replaces the callback, and a weak key lets
	 * an entry go once nothing else holds that id string.
	 */
	private static WeakHashMap<String, PermissionCallback> callbacks = new WeakHashMap<>();

	/**
	 * One shared instance, handed to callbacks as the requester.
	 */
	private static final DefaultPermissionRequester defaultRequester = new DefaultPermissionRequester();

	/**
	 * @return the shared default {@link PermissionRequester}.
	 */
	static DefaultPermissionRequester getDefaultRequester()
	{
		return defaultRequester;
	}

	static WeakHashMap<String, PermissionCallback> getCallbacks()
	{
		return callbacks;
	}

	static void setPending(boolean pending)
	{
		RuntimePermissionHandler.pending = pending;
	}

	// Maps each permission to its grant result; missing or mismatched results are read from the current permission state.
	public static HashMap<String, Integer> getPermissionResults(Activity activity, String[]permissions, int[] grantResults)
	{
		// Null permissions give null, not an empty map.
		if(permissions != null)
		{
			// A missing or wrong-length result array is replaced by the current state, e.g. two
			// permissions with one result gives two fresh checks.
			if(grantResults == null || grantResults.length != permissions.length)
			{
				grantResults = new int[permissions.length];
				for(int i=0;i<grantResults.length;i++){
					grantResults[i] = PermissionUtils.hasPermissions(activity, permissions[i])?PackageManager.PERMISSION_GRANTED:PackageManager.PERMISSION_DENIED;
				}
			}

			HashMap<String, Integer> permResult = new HashMap<String, Integer>(permissions.length);
			for(int i=0;i<permissions.length;i++){
				try {
					permResult.put(permissions[i], grantResults[i]);
				} catch (ArrayIndexOutOfBoundsException e) {}
			}

			return permResult;
		}

		return null;
	}

	/**
	 * Dispatches the results of a permission request to the callback registered for the activity.
	 *
	 * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
	 *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, Bundle savedState, String[] permissions, int[] grantResults)
	{
		// The prompt is over, even when it was cancelled (empty arrays) or its screen's callback is gone.
		pending = false;
		if((permissions.length < 1) || (grantResults.length < 1)) return;

		PermissionCallback callback = activity instanceof BaseScreen ? callbacks.get(((BaseScreen)activity).getId()) : null;
		if(callback == null) return;

		// Counts as success if the reported results are all granted or the permissions are held
		// now.
		if(PermissionUtils.allGranted(grantResults) || PermissionUtils.hasPermissions(activity, permissions))
		{
			callback.onAllowed(activity, requestCode, permissions, savedState);
		}
		else if(!PermissionUtils.shouldShowRationale(activity, permissions))
		{
			// Without a rationale to show this goes to onNeverAskAgain; otherwise the result
			// is reported with USER.
			callback.onNeverAskAgain(activity, requestCode, permissions, grantResults, savedState);
		}
		else
		{
			callback.onDenied(getDefaultRequester(), activity, requestCode, permissions, grantResults, DENIED_REASON.USER, savedState);
		}
	}

	public static void removeCallback(BaseScreen screen)
	{
		// Removes by screen id, the same key requestPermissions stores under.
		if(callbacks != null)
		{
			callbacks.remove(screen.getId());
		}
	}

	/**
	 * Requests the given permissions for the activity. The callback is told when the permissions are
	 * already granted, when a rationale should be shown, or when an earlier request is still pending.
	 * Always returns -1.
	 */
	public static synchronized long requestPermissions(int requestCode, Activity activity, Bundle savedState, PermissionCallback callback, String... permissions)
	{
		// Null input returns -1 without registering the callback or prompting.
		if((activity == null) || (permissions == null)) return -1L;

		// Only BaseScreen activities get a callback stored, so only they can receive
		// onRequestPermissionsResult dispatch.
		if(activity instanceof BaseScreen)
		{
			String screenId = ((BaseScreen)activity).getId();
			callbacks.put(screenId, callback);
		}

		// While a request is outstanding no new prompt is shown; the callback gets the current
		// state with PENDING.
		if(pending)
		{
			// requests are pending due to a previous call
			HashMap<String, Integer> permissionResults = getPermissionResults(activity, permissions, null);
			int[] grantResults = new int[permissionResults.size()];
			for(int i = 0; i < grantResults.length; i++)
			{
				grantResults[i] = permissionResults.get(permissions[i]);
			}

			if(callback != null)
			{
				callback.onDenied(getDefaultRequester(), activity, requestCode, permissions, grantResults, RuntimePermissionHandler.DENIED_REASON.PENDING, savedState);
			}
			return -1L;
		}

		// Already held: reported at once, no prompt.
		if(PermissionUtils.hasPermissions(activity, permissions))
		{
			if(callback != null)
				callback.onAllowed(activity, requestCode, permissions, savedState);
			pending = false;
		}
		else if(PermissionUtils.shouldShowRationale(activity, permissions))
		{
			if(callback != null)
				callback.onShowRationale(getDefaultRequester(), activity, requestCode, permissions, savedState);
			pending = false;
		}
		else
		{
			// Only this path leaves pending set; onRequestPermissionsResult clears it.
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
			pending = true;
		}
		return -1L;
	}

	/**
	 * This function is equivalent to {@link #requestPermissions(int, Activity, Bundle, PermissionCallback, String...)}
	 * but with no savedState.
	 */
	public static synchronized void requestPermissionsNoBundle(int requestCode, Activity activity, PermissionCallback callback, String... permissions)
	{
		// The nested call re-enters the same class lock.
		requestPermissions(requestCode, activity, null, callback, permissions);
	}
}
