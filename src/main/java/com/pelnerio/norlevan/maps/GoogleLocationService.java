/*
 * Finds the device position with the fused location provider and turns coordinates into address
 * text with the platform Geocoder. registerRequest and getCurrentLocation start a high-accuracy
 * update stream and also ask for the last known location. Both sources feed
 * handleReceivedLocation, which geocodes a valid fix on a background task and a 5-second timeout
 * resolves anyway if only invalid fixes arrive. Valid results go to the waiters in the inherited
 * requests list through notifyLocationEvent, and invalid ones go to the ServiceResultListener
 * given to setListener. The inherited gettingLocation flag stops a second stream from starting
 * until a fix arrives or unregisterListener runs.
 */
package com.pelnerio.norlevan.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnerio.facepro.R;

import app.notification.AppContext;
import app.util.AsyncTaskHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class GoogleLocationService extends AbstractLocationService
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private Context context;
	private Geocoder geocoder;
	private FusedLocationProviderClient fusedLocationClient;

	/**
	 * Latest fix from the update stream, which is the only place that sets it; timeoutRunnable
	 * geocodes this value, so it can still be null when only the last-known query has answered.
	 */
	Location lastLocation;
	LocationRequest locationRequest;
	/**
	 * Receives each periodic update while the stream runs. It records the fix before handling it,
	 * so a later timeout resolves the most recent update.
	 */
	LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			lastLocation = locationResult.getLastLocation();
			handleReceivedLocation(lastLocation);
		}
	};

	public GoogleLocationService(Context context) {
		// The source name is the enum constant name "Google"; MultiLocationService compares result
		// names against it to tell primary from fallback.
		super(LocationService.SourceService.Google.name());
		this.context = context;
		// The default locale makes the geocoded address text follow the device language.
		geocoder = new Geocoder(AppContext.getContext(), Locale.getDefault());

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
	}





	/** @return a map with the key "address" and, where found, the keys "country", "state" and "city"
	 */
	private Map reverseGeocode(double lat, double lng) {
		String streetAddr = "";
		Map result = new TreeMap();
		try {
			List<Address> addresses;
			// Asks for up to five candidates; this call can throw (for example with no network),
			// which the catch below absorbs.
			addresses = geocoder.getFromLocation(lat, lng, 5);
			if (addresses.size() > 0) {
				Address adr = addresses.get(0);
				String countryCode = adr.getCountryName();
				streetAddr = adr.getAddressLine(0);
				for (int i = 1; i < adr
						.getMaxAddressLineIndex(); i++) {
					streetAddr += ", " + adr.getAddressLine(i);
				}
				if (!TextUtils.isEmpty(countryCode)) {
					streetAddr = streetAddr + ", " + countryCode;
				}
			}
			// "address" is put even when no candidate came back, as an empty string, which callers
			// replace with the "unknown" text.
			result.put("address", streetAddr);

			// Later candidates overwrite country, state and city whenever they carry a non-null
			// value, so a city missing from the first candidate can come from the second.
			for (int i = 0; i < addresses.size(); i++) {
				Address address = addresses.get(i);
				String country = address.getCountryName();
				String state = address.getAdminArea();
				String city = address.getLocality();

				if (country != null) {
					result.put("country", country);
				}
				if (state != null) {
					result.put("state", state);
				}
				if (city != null) {
					result.put("city", city);
				}
				// Four keys means address, country, state and city are all present, so the
				// remaining candidates are skipped.
				if (result.size() == 4) {
					return result;
				}
			}
			// no city was found: shift state into city and country into state
			if (!result.containsKey("city")) {
				// Example: country "Japan" and state "Tokyo" with no locality become city "Tokyo"
				// and state "Japan". With no candidates at all, both keys are set to null.
				result.put("city", result.get("state"));
				result.put("state", result.get("country"));
			}

		} catch (Exception e) {
			// Could not process address know
			e.printStackTrace();
		}

		// After an exception the map may be empty or partial; callers read missing keys as null.
		return result;
	}

	private void handleReceivedLocation(Location location) {
		// Cleared on every arrival, valid or not, so a later request can start a new update
		// stream.
		gettingLocation = false;

		if (isValidLocation(location)) {
			// The first valid fix cancels the timeout armed by an earlier invalid one, so the
			// timeout does not geocode a second time.
			if (timeoutPending) {
				timeoutPending = false;
				handler.removeCallbacks(timeoutRunnable);
			}

			resolveAddressAsync(location);

		} else {
			// The guard arms only one timer, however many invalid fixes arrive while it is
			// pending.
			if(!timeoutPending) {
				LocationService.log("GoogleLocationService @handleReceivedLocation: received an location is not valid");
				timeoutPending = true;
				handler.postDelayed(timeoutRunnable, 5000);
			}
		}
	}

	/**
	 * Carries the coordinate object and its callback together into the background task of
	 * requestReverseGeocode.
	 */
	class PendingRequest {
		PendingRequest(Object target, AddressCallback cb) {
			this.target = target;
			this.callback = cb;
		}

		Object target;
		AddressCallback callback;
	}

	private void resolveAddressAsync(Location target) {
		// Geocoding runs in doInBackground because Geocoder blocks; onPostExecute delivers the
		// result on the UI thread.
		AsyncTaskHelper.executeParallel(new AsyncTask<Location, Void, Map>() {
			Location resolvedLocation;

			@Override
			protected Map doInBackground(Location... params) {
				// Kept in a field so onPostExecute can check validity and report the same
				// location.
				resolvedLocation = params[0];
				if (resolvedLocation != null) {
					LatLng currentPosition = new LatLng(resolvedLocation.getLatitude(), resolvedLocation.getLongitude());
					return reverseGeocode(currentPosition.latitude, currentPosition.longitude);
				} else {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Map addressData) {
				super.onPostExecute(addressData);
				String streetAddr = "";
				String province = "";
				String city = "";
				// A null map comes only from a null location, and then all three strings stay
				// empty.
				if (addressData != null) {
					streetAddr = (String) addressData.get("address");
					if (TextUtils.isEmpty(streetAddr)) {
						streetAddr = GoogleLocationService.this.context.getString(R.string.unknown);
					}
					province = (String) addressData.get("state");
					city = (String) addressData.get("city");
				}

				LocationService.log("GoogleLocationService @processLocationEvent: isValidLocation ? " + isValidLocation(resolvedLocation));
				// Valid fixes go straight to waiters. Invalid ones go to the listener so
				// MultiLocationService can try its fallback; with no listener set, nobody is told.
				if (isValidLocation(resolvedLocation)) {
					notifyLocationEvent(resolvedLocation, province, city, streetAddr);
				} else {
					if (listener != null) {
						listener.onLocationResult(resolvedLocation, sourceName, province, city, streetAddr);
					}
				}
			}
		}, new Location[]{target});
	}

	@Override
	public void requestReverseGeocode(Object target, AddressCallback cb) {

		AsyncTaskHelper.executeParallel(new AsyncTask<PendingRequest, Void, Map>() {
			PendingRequest request;
			LatLng latLng;

			@Override
			protected Map doInBackground(PendingRequest... params) {
				request = params[0];
				// Baidu coordinates are converted before geocoding
				if (request.target.getClass().getName().contains("baidu")) {
					com.baidu.mapapi.model.LatLng target = (com.baidu.mapapi.model.LatLng) request.target;
					double[] coord = CoordTransform.wgs84ToGcj02(target.longitude, target.latitude);
					// The transform takes (longitude, latitude) and returns them in that order, so
					// indices 1 and 0 are swapped back here.
					latLng = new LatLng(coord[1], coord[0]);
				} else {
					latLng = (LatLng) request.target;
				}
				return reverseGeocode(latLng.latitude, latLng.longitude);
			}

			@Override
			protected void onPostExecute(Map addressData) {
				super.onPostExecute(addressData);
				String streetAddr = "";
				String province = "";
				String city = "";
				if (addressData != null) {
					streetAddr = (String) addressData.get("address");

					if (TextUtils.isEmpty(streetAddr)) {
						streetAddr = context.getString(R.string.unknown);
					}
					province = (String) addressData.get("state");
					city = (String) addressData.get("city");
				}
				// The callback gets the converted coordinates used for geocoding, not the values
				// passed in.
				request.callback.onAddressFound(latLng.latitude, latLng.longitude, province, city, streetAddr);
			}
		}, new PendingRequest[]{new PendingRequest(target, cb)});
	}

	@Override
	public void getCurrentLocation() {
		if (gettingLocation) {
			LocationService.log("GoogleLocationService @getCurrentLocation: getting location ");
			return;
		}
		gettingLocation = true;

		// High accuracy, a 5000 ms interval, waiting for an accurate first fix, and at least 2000
		// ms between updates.
		LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,5000);
		builder.setWaitForAccurateLocation(true);
		builder.setMinUpdateIntervalMillis(2000);
		locationRequest = builder.build();
		// Updates continue after the first fix until unregisterListener removes locationCallback.
		fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

		// A successful query reaches handleReceivedLocation from both the success and complete
		// listeners. A null result (no cached fix) counts as invalid and arms the timeout.
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(
						new OnSuccessListener<Location>() {
							public void handleLocation(Location location) {
								LocationService.log("GoogleLocationService @onSuccess " + (location == null ? "null" : location.toString()));
								handleReceivedLocation(location);
							}

							@Override
							public void onSuccess(Location result) {
								handleLocation(result);
							}
						})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						LocationService.log("GoogleLocationService @onFailure " + e.toString());
						e.printStackTrace();
					}
				}).addOnCompleteListener(new OnCompleteListener<Location>() {
					@Override
					public void onComplete(Task<Location> task) {
						if(task.isSuccessful()) {
							Location l = task.getResult();
							handleReceivedLocation(l);
							LocationService.log("GoogleLocationService @onComplete " + (l == null ? "null" : l.toString()));
						} else {
							LocationService.log("GoogleLocationService @onComplete " + task.getException().toString());
						}
					}
				});
	}

	@Override
	public void registerRequest(String tag, LocationListener cb, boolean viewingMap) {
		synchronized (requests) {
			boolean saved = false;
			// Duplicates are found by callback identity; a repeat registration keeps the first tag
			// and viewingMap.
			for (LocationWaiter r : requests) {
				if (r.callback == cb) {
					saved = true;
					break;
				}
			}
			if (!saved) {
				requests.add(new LocationWaiter(tag, cb, viewingMap));
			}
		}

		LocationService.log("GoogleLocationService @getCurrentLocation " + tag + ", " + viewingMap + ", gettingLocation?" + gettingLocation);

		// A waiter added while a stream is already running is served by the next
		// notifyLocationEvent.
		if (gettingLocation) {
			return;
		}
		gettingLocation = true;

		LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,5000);
		builder.setWaitForAccurateLocation(true);
		builder.setMinUpdateIntervalMillis(2000);
		locationRequest = builder.build();
		fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(
						new OnSuccessListener<Location>() {
							public void handleLocation(Location location) {
								LocationService.log("GoogleLocationService @onSuccess " + (location == null ? "null" : location.toString()));
								handleReceivedLocation(location);
							}

							@Override
							public void onSuccess(Location result) {
								handleLocation(result);
							}
						})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						LocationService.log("GoogleLocationService @onFailure " + e.toString());
						e.printStackTrace();
					}
				}).addOnCompleteListener(new OnCompleteListener<Location>() {
					@Override
					public void onComplete(Task<Location> task) {
						if(task.isSuccessful()) {
							Location l = task.getResult();
							handleReceivedLocation(l);
							LocationService.log("GoogleLocationService @onComplete " + (l == null ? "null" : l.toString()));
						} else {
							LocationService.log("GoogleLocationService @onComplete " + task.getException().toString());
						}
					}
				});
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
		if (location == null) {
			return false;
		}
		Location ll = (Location) location;
		// A zero in either coordinate counts as no fix, e.g. (0.0, 103.8) is rejected.
		return ll.getLatitude() != 0 && ll.getLongitude() != 0;
	}

	@Override
	public void notifyLocationEvent(Object location, String province, String city, String streetAddr) {
		synchronized (requests) {
			for (LocationWaiter r : requests) {
				// Non-map waiters are served once and dropped; map-viewing waiters stay for later
				// updates.
				if (!r.viewingMap) {
					requests.remove(r);
				}
				// MultiLocationService passes null here when every service failed, which turns
				// into onLocationError for each waiter.
				if (location == null || ((Location) location).getLatitude() == 0 || ((Location) location).getLongitude() == 0) {
					r.callback.onLocationError(r.tag);
				} else {
					Location ll = (Location) location;
					sendLocation(r.tag, ll.getLatitude(), ll.getLongitude(), province, city, streetAddr, r.callback);
				}
			}
		}
		gettingLocation = false;
	}

	@Override
	public void sendLocation(String tag, double latitude, double longitude, String province, String city, String streetAddr, LocationListener listener) {
		LocationService.log("GoogleLocationService #1 @sendLocation: latitude = " + latitude + " longitude = " + longitude
				+ " province = " + province + " city = " + city + " fullAdd = " + streetAddr);
		// Reports this service's sourceName, so a fallback delivering for the primary's waiters
		// shows its own name.
		listener.onLocationFound(tag, sourceName, latitude, longitude, province, city, streetAddr);
	}

	@Override
	public void setListener(MultiLocationService.ServiceResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		LocationService.log("GoogleLocationService @start");
	}

	@Override
	public void unregisterListener(boolean fromMapActivity) {
		boolean isViewingMap = false;
		synchronized (requests) {
			for (LocationWaiter r : requests) {
				if (r.viewingMap) {
					isViewingMap = true;
					break;
				}
			}
		}
		LocationService.log("GoogleLocationService @unRegisterLocationListener fromMapActivity ? " + fromMapActivity + " isViewingMap ? " + isViewingMap);
		// While a map-viewing waiter exists, only a call from the map screen stops updates.
		if (!fromMapActivity && isViewingMap) {
			return;
		}

		gettingLocation = false;
		synchronized (requests) {
			// Only map waiters are dropped here; one-shot waiters stay until a result serves them.
			for (LocationWaiter r : requests) {
				if (r.viewingMap) {
					requests.remove(r);
				}
			}
		}
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}

	}

    /**
     * Runs 5000 ms after an invalid fix and geocodes lastLocation anyway. A null or invalid value
     * then reaches the listener through resolveAddressAsync.
     */
    private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			LocationService.log("GoogleLocationService @run: timeout to waiting location callback");
			resolveAddressAsync(lastLocation);
		}
	};

	@Override
	public void onConnected(Bundle bundle) {
		Location result = fusedLocationClient.getLastLocation().getResult();
		LocationService.log("GoogleLocationService @onConnected " + (result == null ? "null" : result.toString()));
	}

	@Override
	public void onConnectionSuspended(int i) {
		LocationService.log("GoogleLocationService @onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		LocationService.log("GoogleLocationService @onConnectionFailed");
	}


}
