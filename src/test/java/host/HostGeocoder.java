package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoding service in what Robolectric lacks, for every run (robolectric.properties): a
 * device's asks its provider's servers, which can't be had here, and Robolectric's finds no address. This one has no
 * map data: it describes a position by what it knows, its coordinates, as one address whose only line is
 * "latitude, longitude" in the Geocoder's locale's number form (e.g. "31.23040, 121.47370").
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    @RealObject
    private Geocoder geocoder;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Locale locale = ReflectionHelpers.getField(geocoder, "mLocale");
        Address position = new Address(locale);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setAddressLine(0, String.format(locale, "%.5f, %.5f", latitude, longitude));
        return Collections.singletonList(position);
    }
}
