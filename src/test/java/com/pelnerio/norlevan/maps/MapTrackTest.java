package com.pelnerio.norlevan.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.pelnerio.facepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.NgnProject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The location picker and viewer on the (Baidu) map (job 51): it hands back the place and its address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTrackTest.DeviceGeocoder.class)
public class MapTrackTest {
    /** The device's geocoding service: it knows one place. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address square = new Address(Locale.CHINA);
            square.setAdminArea("Shanghai");
            square.setLocality("Huangpu");
            square.setAddressLine(0, "People's Square, Huangpu, Shanghai");
            return Math.abs(latitude - 31.2304) < 0.001 && Math.abs(longitude - 121.4737) < 0.001
                    ? Collections.singletonList(square) : Collections.emptyList();
        }
    }

    @Before
    public void baiduMaps() {
        NgnProject.initialize();
        // the login reply's map type 1: Baidu's location service and map
        ((com.pelnerio.norlevan.NorleVan) RuntimeEnvironment.getApplication()).checkLocationService("CN", 1);
    }

    /** The user drags the map to a place, waits for its address, and sends it. */
    @Test
    public void aPickedPlaceComesBackWithItsAddress() throws Exception {
        BaiduMapTrack screen = Robolectric.buildActivity(BaiduMapTrack.class).setup().get();
        TextView address = screen.findViewById(R.id.tvAddress);
        ((MapView) screen.findViewById(R.id.bmapView)).getMap()
                .animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(31.2304, 121.4737), 18));
        for (int i = 0; i < 100 && !address.getText().toString().contains("People's Square"); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals("People's Square, Huangpu, Shanghai", address.getText().toString());

        Shadows.shadowOf(screen).clickMenuItem(R.id.menu1);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        assertEquals("31.2304,121.4737", result.getStringExtra("LOCATION_LATLNG"));
        assertEquals("People's Square, Huangpu, Shanghai", result.getStringExtra("LOCATION_ADDRESS"));
    }

    /** In view mode the given place is shown with its address, and nothing can be picked. */
    @Test
    public void viewModeShowsTheGivenPlace() throws Exception {
        Intent view = new Intent(RuntimeEnvironment.getApplication(), BaiduMapTrack.class)
                .putExtra("view-mode", "1").putExtra("map-latitude", "31.2304").putExtra("map-longitude", "121.4737");
        BaiduMapTrack screen = Robolectric.buildActivity(BaiduMapTrack.class, view).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.btnLocation_PickPoint).getVisibility());
        TextView address = screen.findViewById(R.id.tvAddress);
        for (int i = 0; i < 100 && !address.getText().toString().contains("People's Square"); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals("People's Square, Huangpu, Shanghai", address.getText().toString());
    }
}
