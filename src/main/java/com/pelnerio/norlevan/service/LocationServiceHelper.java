package com.pelnerio.norlevan.service;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.maps.LocationListener;
import com.pelnerio.norlevan.maps.LocationService;

import org.norlevan.ngn.NgnApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The bound service that finds the device's position for the screens (BaseScreen binds it).
 * Message 2 asks for a location: with "use_gps", a fix from the GPS (primary) or network
 * (secondary) provider; otherwise one from the app's location service (NorleVan's, Google or Baidu
 * as chosen), with its address. The answer is message 1 to replyTo, carrying a LocationInfo under
 * "location_info", or none when no location was found.
 */
public class LocationServiceHelper extends Service {
	private static final long GPS_TIMEOUT_MS = 30000;

	private final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);
	private final Messenger messenger = new Messenger(handler);
	private final List<Messenger> gpsClients = new ArrayList<>();
	private final List<Messenger> clients = new ArrayList<>();
	private final PrimaryLocationListener primaryListener = new PrimaryLocationListener(this);
	private final SecondaryLocationListener secondaryListener = new SecondaryLocationListener(this);
	private final Runnable gpsTimeout = () -> onNativeLocation(null);
	private LocationManager locationManager;
	private LocationService locationService;

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		stopNativeUpdates();
		if (locationService != null) {
			locationService.stopLocating();
		}
		super.onDestroy();
	}

	private boolean handleMessage(Message msg) {
		if (msg.what != 2 || msg.replyTo == null) {
			return false;
		}
		Bundle data = msg.getData();
		if (data != null && data.getBoolean("use_gps")) {
			gpsClients.add(msg.replyTo);
			if (gpsClients.size() == 1) {
				startNativeUpdates();
			}
		} else {
			clients.add(msg.replyTo);
			if (clients.size() == 1) {
				requestServiceLocation();
			}
		}
		return true;
	}

	private void requestServiceLocation() {
		if (locationService == null) {
			locationService = ((NorleVan) NgnApplication.getInstance()).getLocationService();
		}
		locationService.requestLocation(new LocationListener() {
			@Override
			public void onLocationFound(String tag, String serviceName, double latitude, double longitude,
					String province, String city, String streetAddress) {
				LocationInfo info = new LocationInfo();
				info.latitude = latitude;
				info.longitude = longitude;
				info.fullAdd = streetAddress;
				info.isViaGPS = false;
				reply(clients, info);
			}

			@Override
			public void onLocationError(String tag) {
				reply(clients, null);
			}
		}, false);
	}

	private void startNativeUpdates() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		LocationRequestCompat request = new LocationRequestCompat.Builder(2000).build();
		boolean requested = false;
		try {
			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				LocationManagerCompat.requestLocationUpdates(locationManager, LocationManager.GPS_PROVIDER, request, primaryListener, Looper.getMainLooper());
				requested = true;
			}
			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				LocationManagerCompat.requestLocationUpdates(locationManager, LocationManager.NETWORK_PROVIDER, request, secondaryListener, Looper.getMainLooper());
				requested = true;
			}
		} catch (SecurityException e) {
			LocationService.log("LocationServiceHelper @startNativeUpdates " + e);
		}
		if (requested) {
			handler.postDelayed(gpsTimeout, GPS_TIMEOUT_MS);
		} else {
			onNativeLocation(null);
		}
	}

	private void stopNativeUpdates() {
		handler.removeCallbacks(gpsTimeout);
		if (locationManager != null) {
			LocationManagerCompat.removeUpdates(locationManager, primaryListener);
			LocationManagerCompat.removeUpdates(locationManager, secondaryListener);
		}
	}

	/** A fix from the GPS provider answers every waiting GPS request. */
	public static void onPrimaryLocationChanged(LocationServiceHelper helper, Location location) {
		helper.onNativeLocation(location);
	}

	/** A fix from the network provider answers them too, when it comes first. */
	public static void onSecondaryLocationChanged(LocationServiceHelper helper, Location location) {
		helper.onNativeLocation(location);
	}

	private void onNativeLocation(Location location) {
		if (gpsClients.isEmpty()) {
			return;
		}
		stopNativeUpdates();
		if (location == null) {
			reply(gpsClients, null);
			return;
		}
		new Thread(() -> {
			LocationInfo info = new LocationInfo();
			info.latitude = location.getLatitude();
			info.longitude = location.getLongitude();
			info.isViaGPS = true;
			info.fullAdd = addressOf(location);
			handler.post(() -> reply(gpsClients, info));
		}, "LocationServiceHelper").start();
	}

	private String addressOf(Location location) {
		try {
			List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				return found.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			LocationService.log("LocationServiceHelper @addressOf " + e);
		}
		return "";
	}

	private void reply(List<Messenger> waiting, LocationInfo info) {
		List<Messenger> targets = new ArrayList<>(waiting);
		waiting.clear();
		for (Messenger target : targets) {
			Message answer = Message.obtain(null, 1);
			Bundle bundle = new Bundle();
			if (info != null) {
				bundle.putSerializable("location_info", info);
			}
			answer.setData(bundle);
			try {
				target.send(answer);
			} catch (RemoteException e) {
				LocationService.log("LocationServiceHelper @reply " + e);
			}
		}
	}
}
