package com.pelnerio.norlevan.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One location backend (Google or Baidu): it keeps the requests waiting for a fix and hands its raw
 * results to the listener that MultiLocationService sets.
 */
public abstract class AbstractLocationService {

	/** A caller waiting for a location: its tag, its listener, and whether it is a map screen that keeps receiving updates. */
	public static class LocationWaiter {
		public final String tag;
		public final LocationListener callback;
		public final boolean viewingMap;

		public LocationWaiter(String tag, LocationListener callback, boolean viewingMap) {
			this.tag = tag;
			this.callback = callback;
			this.viewingMap = viewingMap;
		}
	}

	public final String sourceName;
	/** Copy-on-write, so a request can be removed while the list is walked. */
	protected final List<LocationWaiter> requests = new CopyOnWriteArrayList<>();
	protected volatile boolean gettingLocation;
	protected boolean timeoutPending;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected MultiLocationService.ServiceResultListener listener;

	protected AbstractLocationService(String sourceName) {
		this.sourceName = sourceName;
	}

	public abstract void start();

	public abstract void getCurrentLocation();

	public abstract void registerRequest(String tag, LocationListener cb, boolean viewingMap);

	public abstract void unregisterListener(boolean fromMapActivity);

	public abstract void requestReverseGeocode(Object target, AddressCallback cb);

	public abstract double getLatitude(Object location);

	public abstract double getLongitude(Object location);

	public abstract boolean isValidLocation(Object location);

	public abstract void notifyLocationEvent(Object location, String province, String city, String streetAddr);

	public abstract void sendLocation(String tag, double latitude, double longitude, String province, String city,
			String streetAddr, LocationListener listener);

	public abstract void setListener(MultiLocationService.ServiceResultListener listener);
}
