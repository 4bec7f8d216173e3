/*
 * Answers a location request whose sender is the reply target. When an address is found, its
 * coordinates are stored on the screen and sent. When none is found, the screen's reply location
 * is used, or else the app's current location. A target equal to the local user id goes through
 * sendOwnLocation, and any other gets a "latitude,longitude" string via sendLocationTo. Without a
 * location, a local target gets a toast and a remote one gets sendLocationFailed.
 */
package com.pelnerio.norlevan.screen;

import android.text.TextUtils;

import com.pelnerio.facepro.R;
import app.notification.AppContext;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.JsonMessage;

class LocationReplyCallback implements AddressCallback
{
	final ScreenAvMcuListener owner;
	final JsonMessage message;
	/**
	 * Reply target taken from the message sender. An empty or null value ends both callbacks
	 * before anything is sent.
	 */
	String address;

	LocationReplyCallback(ScreenAvMcuListener owner, JsonMessage message)
	{
		this.owner = owner;
		this.message = message;
		this.address = message.getSender();
	}

	@Override
	public void onNoLocation()
	{
		if (TextUtils.isEmpty(address))
		{
			return;
		}

		LocationInfo locationInfo = owner.screen.getAddressReplyLocation();
		// Falls back to the app-wide current location when the screen holds no reply location.
		if (locationInfo == null)
		{
			locationInfo = AppContext.getCurrentLocation();
		}

		if (locationInfo != null)
		{
			// When the sender equals getLocalUserId the location goes out through sendOwnLocation;
			// otherwise it is sent to the sender.
			if (address.equals(owner.screen.getLocalUserId()))
			{
				owner.screen.conferenceController.sendOwnLocation(String.valueOf(locationInfo.latitude), String.valueOf(locationInfo.longitude));
			}
			else
			{
				// For example, latitude 51.5 and longitude -0.12 become "51.5,-0.12".
				String getFullAddress = locationInfo.latitude + "," + locationInfo.longitude;
				owner.screen.conferenceController.sendLocationTo(getFullAddress, address);
			}
		}
		else
		{
			if (address.equals(owner.screen.getLocalUserId()))
			{
				owner.screen.showToast(owner.screen.getString(R.string.failed_to_get_this_location), 0);
			}
			else
			{
				owner.screen.conferenceController.sendLocationFailed(address);
			}
		}
	}

	@Override
	public void onAddressFound(double latitude, double longitude, String locality, String postal, String fullAdd)
	{
		// A new LocationInfo is set and then filled through getAddressReplyLocation before the
		// target check. This happens even when no reply is sent.
		owner.screen.setLocationInfo(new LocationInfo());
		owner.screen.getAddressReplyLocation().latitude = latitude;
		owner.screen.getAddressReplyLocation().longitude = longitude;
		owner.screen.getAddressReplyLocation().fullAdd = fullAdd;

		if (TextUtils.isEmpty(address))
		{
			return;
		}

		if (address.equals(owner.screen.getLocalUserId()))
		{
			owner.screen.conferenceController.sendOwnLocation(String.valueOf(latitude),
					String.valueOf(longitude));
		}
		else
		{
			String getFullAddress = latitude + "," + longitude;
			owner.screen.conferenceController.sendLocationTo(getFullAddress, address);
		}
	}
}
