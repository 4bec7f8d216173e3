package com.pelnerio.norlevan.maps;

/**
 * Receives location results, or an error for a request identified by its tag.
 */
public interface LocationListener {

	/**
	 * Callback notification after LocationService got a location.
	 * @param tag user defined string for identifying the source of the request
	 */
	public void onLocationFound(String tag, String serviceName, double latitude, double longitude, String province, String city, String streetAddress);

	/**
	 * Called when a service reports no usable location, with a null fix or a zero latitude or
	 * longitude.
	 */
	public void onLocationError(String tag);

}
