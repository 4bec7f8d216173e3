package com.pelnerio.norlevan.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * The location source used where Google's is not: fixes from the platform's network and GPS providers,
 * addresses from the platform's Geocoder. Results go to the registered requests or, when not valid, to
 * the listener set by setListener, as GoogleLocationService does.
 */
public class BaiduLocationService extends AbstractLocationService {

	private final Context context;
	private final LocationManager locationManager;
	private final android.location.LocationListener updates = this::handleReceivedLocation;

	public BaiduLocationService(Context context) {
		super(LocationService.SourceService.Baidu.name());
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void start() {
		LocationService.log("BaiduLocationService @start");
	}

	@Override
	public void getCurrentLocation() {
		if (gettingLocation) {
			return;
		}
		gettingLocation = true;
		requestUpdates();
	}

	@Override
	public void registerRequest(String tag, LocationListener cb, boolean viewingMap) {
		boolean saved = false;
		for (LocationWaiter r : requests) {
			if (r.callback == cb) {
				saved = true;
				break;
			}
		}
		if (!saved) {
			requests.add(new LocationWaiter(tag, cb, viewingMap));
		}
		getCurrentLocation();
	}

	private void requestUpdates() {
		Location last = null;
		boolean requested = false;
		for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			try {
				if (locationManager == null || !locationManager.isProviderEnabled(provider)) {
					continue;
				}
				locationManager.requestLocationUpdates(provider, 2000, 0, updates, Looper.getMainLooper());
				requested = true;
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				LocationService.log("BaiduLocationService @requestUpdates " + provider + ": " + e);
			}
		}
		if (last != null || !requested) {
			handleReceivedLocation(last);
		}
	}

	private void handleReceivedLocation(Location location) {
		gettingLocation = false;
		new Thread(() -> {
			String[] address = reverseGeocode(location);
			handler.post(() -> {
				if (isValidLocation(location)) {
					notifyLocationEvent(location, address[0], address[1], address[2]);
				} else if (listener != null) {
					listener.onLocationResult(location, sourceName, address[0], address[1], address[2]);
				}
			});
		}, "BaiduLocationService").start();
	}

	/** @return province, city and street address; empty strings where the Geocoder finds none */
	private String[] reverseGeocode(Location location) {
		String[] result = {"", "", ""};
		if (!isValidLocation(location)) {
			return result;
		}
		return reverseGeocode(location.getLatitude(), location.getLongitude());
	}

	private String[] reverseGeocode(double lat, double lng) {
		String[] result = {"", "", ""};
		try {
			List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (found != null && !found.isEmpty()) {
				Address adr = found.get(0);
				result[0] = adr.getAdminArea() != null ? adr.getAdminArea() : "";
				result[1] = adr.getLocality() != null ? adr.getLocality() : "";
				StringBuilder street = new StringBuilder();
				for (int i = 0; i <= adr.getMaxAddressLineIndex(); i++) {
					street.append(i > 0 ? ", " : "").append(adr.getAddressLine(i));
				}
				result[2] = street.toString();
			}
		} catch (Exception e) {
			LocationService.log("BaiduLocationService @reverseGeocode " + e);
		}
		return result;
	}

	@Override
	public void requestReverseGeocode(Object target, AddressCallback cb) {
		final double lat;
		final double lng;
		if (target instanceof Location) {
			lat = ((Location) target).getLatitude();
			lng = ((Location) target).getLongitude();
		} else {
			com.baidu.mapapi.model.LatLng point = (com.baidu.mapapi.model.LatLng) target;
			lat = point.latitude;
			lng = point.longitude;
		}
		new Thread(() -> {
			String[] address = reverseGeocode(lat, lng);
			handler.post(() -> cb.onAddressFound(lat, lng, address[0], address[1], address[2]));
		}, "BaiduLocationService").start();
	}

	@Override
	public double getLatitude(Object location) {
		return ((Location) location).getLatitude();
	}

	@Override
	public double getLongitude(Object location) {
		return ((Location) location).getLongitude();
	}

	@Override
	public boolean isValidLocation(Object location) {
		if (!(location instanceof Location)) {
			return false;
		}
		Location ll = (Location) location;
		return ll.getLatitude() != 0 && ll.getLongitude() != 0;
	}

	@Override
	public void notifyLocationEvent(Object location, String province, String city, String streetAddr) {
		for (LocationWaiter r : requests) {
			if (!r.viewingMap) {
				requests.remove(r);
			}
			if (!isValidLocation(location)) {
				r.callback.onLocationError(r.tag);
			} else {
				Location ll = (Location) location;
				sendLocation(r.tag, ll.getLatitude(), ll.getLongitude(), province, city, streetAddr, r.callback);
			}
		}
		if (!hasMapRequest()) {
			stopUpdates();
		}
		gettingLocation = false;
	}

	@Override
	public void sendLocation(String tag, double latitude, double longitude, String province, String city, String streetAddr, LocationListener listener) {
		listener.onLocationFound(tag, sourceName, latitude, longitude, province, city, streetAddr);
	}

	@Override
	public void setListener(MultiLocationService.ServiceResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void unregisterListener(boolean fromMapActivity) {
		if (!fromMapActivity && hasMapRequest()) {
			return;
		}
		gettingLocation = false;
		for (LocationWaiter r : requests) {
			if (r.viewingMap) {
				requests.remove(r);
			}
		}
		stopUpdates();
	}

	private boolean hasMapRequest() {
		for (LocationWaiter r : requests) {
			if (r.viewingMap) {
				return true;
			}
		}
		return false;
	}

	private void stopUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(updates);
		}
	}
}
