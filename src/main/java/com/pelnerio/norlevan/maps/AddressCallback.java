package com.pelnerio.norlevan.maps;

/**
 * 命名为： 地址回拨接口
 *
 */
public interface AddressCallback {

	/**
	 * Result callback for reverseGeocode
	 */
	public void onAddressFound(double latitude, double longitude, String province, String city, String streetAddr);

	/**
	 * Called when no service can handle the address type requested.
	 */
	public void onNoLocation();
}
