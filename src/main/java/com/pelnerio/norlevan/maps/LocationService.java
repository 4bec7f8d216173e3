/*
 * Chooses a Google or Baidu backend once in the constructor and forwards location requests and
 * listener removal to it. log sends its text to AppLog.info.
 */
package com.pelnerio.norlevan.maps;

import android.content.Context;

import org.norlevan.ngn.utils.AppLog;

public abstract class LocationService {
	public enum SourceService {
		Google,
		Baidu
	}

	public static void log(String log) {
		AppLog.info(log);
	}

	protected AbstractLocationService service;
	protected boolean useGoogle;
	public LocationService(Context context, boolean useGoogleAsMainService) {
		this.useGoogle = useGoogleAsMainService;
		log("LocationService Constructor useGoogleAsMainService ? " + this.useGoogle);

		if (this.useGoogle) {
			this.service = new GoogleLocationService(context);
		} else {
			this.service = new BaiduLocationService(context);
		}
	}

	public void requestLocation(LocationListener listener, boolean resetListener) {
		// The listener and the reset flag go to the backend with an empty first argument.
		service.registerRequest("", listener, resetListener);
	}

	public boolean isUseGoogle() {
		return useGoogle;
	}

	/**
	 * Stops the backend's updates unless a map screen still holds a request:
	 * service.unregisterListener(false).
	 */
	public void stopLocating() {
		service.unregisterListener(false);
	}

	/**
	 * Passes the value straight to unregisterListener, so setTracking(false) does the same as
	 * stopLocating.
	 */
	public void setTracking(boolean value) {
		service.unregisterListener(value);
	}
}
