/*
 * A Baidu map screen that either shows a coordinate passed in the intent (view mode) or lets the
 * user pick a point and return it. In pick mode a fixed marker image sits over the map while the
 * user drags it. Each finished drag makes the map centre the selected location and
 * reverse-geocodes it through the shared address callback, which shows the address and enables the
 * send menu item. The pick button and onStart ask for the current location. The resulting
 * programmatic map move is flagged so the drag handlers skip it. Send returns "lat,lng" and the
 * address. The screen also closes when a conference ends.
 */
package com.pelnerio.norlevan.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;

import java.util.Observable;
import java.util.Observer;

import app.util.AndroidUtils;

import app.notification.NotificationEngine;

import app.conference.CallObservable;

import org.norlevan.ngn.sip.AvCallSession;

public class BaiduMapTrack extends BaseScreen implements View.OnClickListener,Observer,BaiduMap.OnMapStatusChangeListener,ViewTreeObserver.OnPreDrawListener
{
    private final boolean CAPTURE_CURRENT_LOCATION = false;
    MapView mMapView = null;
    BaiduMap mBaiduMap = null;
    TextView tvAddress;
    /**
     * One callback serves the pick button, onStart and the reverse geocoding of dragged points.
     */
    private AddressCallback onLocationResult;
    ImageView ivMarker;
    LatLng location = null;
    /**
     * True when the intent carries a non-empty "view-mode" extra; it hides picking and the send
     * item.
     */
    boolean isViewMode = false;
    boolean isAllowSend = false;
    private String mSelectedAddress;
    /**
     * Set just before the map moves to a located point. The next change-start is skipped, and the
     * next change-finish only clears the flag, so the address from the callback is not replaced by
     * a second lookup.
     */
    private boolean mIsMovingToResult = false;
    /**
     * Marker icon size in pixels, taken from the bitmap in initCustomMarker or measured in
     * onPreDraw; used to centre the marker on a point.
     */
    int height = 0;
    int width = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The location service from the base screen is created only if it does not exist yet.
        if (mLocationService == null)
        {
            initLocationService();
        }

        setTitle(R.string.string_location);
        setContentView(R.layout.screen_baidu_map);

        // Keeps the screen on while a call session is active.
        if (AvCallSession.findActiveSession() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        ivMarker = (ImageView) findViewById(R.id.ivMarker);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        UiSettings settings = mBaiduMap.getUiSettings();
        settings.setCompassEnabled(false);
        ivMarker.getViewTreeObserver().addOnPreDrawListener(this);

        onLocationResult = new AddressCallback() {
            @Override
            public void onNoLocation() {
                LocationService.log("BAIDU_MAP @onError");
            }

            @Override
            public void onAddressFound(double latitude, double longitude, String country, String city, String addinfo) {
                LocationService.log("BAIDU_MAP @onResult: " + addinfo);

                // Results that arrive after the screen has finished are dropped.
                if (!NotificationEngine.isActivityFinished(BaiduMapTrack.this)) {
                    LatLng newLoc = new LatLng(latitude, longitude);
                    location = newLoc;
                    mIsMovingToResult = true;
                    animateTo(BaiduMapTrack.this, newLoc);
                    tvAddress.setText(addinfo);
                    setSelectedAddress(BaiduMapTrack.this, addinfo);
                    isAllowSend = true;
                    invalidateOptionsMenu();
                }
            }
        };

        if (location == null) {
            Bundle bundle = getIntent().getExtras();

           if (bundle != null) {
                isViewMode = !TextUtils.isEmpty(bundle.getString("view-mode"));

                String latitude = bundle.getString("map-latitude");
                String longitude = bundle.getString("map-longitude");

                if (latitude != null && longitude != null) {
                    // Float.parseFloat keeps about seven significant digits, and a non-numeric
                    // extra throws NumberFormatException.
                    LatLng loc = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));
                    // Shows the supplied point with a marker, then looks up its address through
                    // the same callback.
                    showLocation(loc);
                    showAddress(loc);
                }
            }
        }

        View selectPointBtn = findViewById(R.id.btnLocation_PickPoint);
        selectPointBtn.setVisibility(isViewMode ? View.GONE : View.VISIBLE);

        // View mode gets no marker image, no pick button and no map-drag listener, so the shown
        // point cannot change.
        if (isViewMode) {
            ivMarker.setVisibility(View.GONE);
        } else {
            selectPointBtn.setOnClickListener(this);
            mBaiduMap.setOnMapStatusChangeListener(this);
            initCustomMarker();
        }
    }

    /**
     * Reads the icon size and the screen size, then positions the marker image at half the screen
     * size. On a 1080x1920 screen that gives margins of 540 and 960.
     */
    private void initCustomMarker() {
        BitmapDrawable icon = (BitmapDrawable) getResources().getDrawable(
               R.drawable.navi_map_gps_locked);

        width = icon.getBitmap().getWidth();
        height = icon.getBitmap().getHeight();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();

        Display display = wm.getDefaultDisplay();
        display.getSize(size);

        setCustomMarker(size, true);
        ivMarker.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a real map overlay at the coordinate, unlike the floating marker image used in pick
     * mode.
     */
    private void addMapMarker(LatLng myLocation) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked);

        MarkerOptions optiones = new MarkerOptions()
                .position(myLocation)
                .icon(bitmap);

        mBaiduMap.addOverlay(optiones);
    }

    private void moveMapToLatLng(LatLng location) {
        if (location == null) return;

        // Zooms to level 18 and animates over 2000 ms; a null location is ignored.
        MapStatusUpdate mapStatus =
                MapStatusUpdateFactory.newLatLngZoom(location, 18);
        mBaiduMap.animateMapStatus(mapStatus, 2000);
    }

    private void setCustomMarker(LatLng latLng) {
        // Does nothing until the map has a projection to convert the coordinate to screen pixels.
        if (mBaiduMap.getProjection() != null) {
            Point point = mBaiduMap.getProjection().toScreenLocation(latLng);
            setCustomMarker(point);
        }
    }

    private void setCustomMarker(Point p) {
        setCustomMarker(p, false);
    }

    private void setCustomMarker(Point p, boolean isCenterScr) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivMarker.getLayoutParams();
        // For a map point the icon's bottom centre sits on the point. For example, a point at
        // (540, 900) with a 60x80 icon gives margins 510 and 820. In centre mode the point is a
        // screen size and is halved.
        params.leftMargin = isCenterScr ? (p.x / 2) : (p.x - width / 2);
        params.topMargin = isCenterScr ? (p.y / 2) : (p.y - height);
        ivMarker.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
    }

    private void showLocation(LatLng value) {
        this.location = value;
        // Clearing first leaves only one overlay marker on the map.
        mBaiduMap.clear();
        addMapMarker(value);
        moveMapToLatLng(value);
    }

    private void showAddress(LatLng value) {
        if (value == null) return;

        LocationService.log("BAIDU_MAP @showAddress: result = " + value.toString());
        ((MultiLocationService)this.mLocationService).getAddressFromLocation(false, value, onLocationResult);
    }

    /**
     * Collapses runs of whitespace, so "  Main   St \n" becomes "Main St". A blank result shows
     * the unknown string instead.
     */
    private void showAddress(String value) {
        value = value.replaceAll("\\s+", " ").trim();
        if (TextUtils.isEmpty(value)) {
            value = getString(R.string.unknown);
        }

        tvAddress.setText(value);
        mSelectedAddress = value;

        isAllowSend = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnLocation_PickPoint)
        {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));

            // Sending stays disabled until the new location's address arrives.
            isAllowSend = false;
            invalidateOptionsMenu();

            tvAddress.setText(R.string.loading);

            getCurrentLocation(onLocationResult);
        }
    }

    @Override
    public boolean onPreDraw() {
        // Measures the marker only if no size has been set yet. The listener is removed once both
        // dimensions are non-zero. Returning true lets drawing continue.
        if (height == 0 && width == 0) {
            height = ivMarker.getMeasuredHeight();
            width = ivMarker.getMeasuredWidth();
        }
        if (height != 0 && width != 0) {
            ivMarker.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        return true;
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
        // Skipped for the programmatic move to a located point, so its address is not overwritten
        // with the loading text.
        if (mIsMovingToResult) return;
        isAllowSend = false;
        invalidateOptionsMenu();
        tvAddress.setText(R.string.loading);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {}

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {}

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        if (mIsMovingToResult) {
            mIsMovingToResult = false;
            return;
        }
        // The map centre becomes the selected location. The marker is redrawn at its screen
        // position and the address is looked up again.
        LatLng target = mapStatus.target;

        location = target;
        Point targetScreen = mapStatus.targetScreen;
        setCustomMarker(targetScreen);

        showAddress(target);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.single_menu, menu);
        // Shown only in pick mode after an address has arrived.
        menu.findItem(R.id.menu1).setVisible(!isViewMode && isAllowSend);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The MapView's destroy, pause and resume follow the activity's own lifecycle calls.
        mMapView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu1:
                SendLocation();
                break;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mMapView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mMapView.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Only pick mode asks for the current location and registers the provider-change receiver.
        if (!isViewMode) {
            getCurrentLocation(onLocationResult);

            AndroidUtils.registerExportedReceiver(this, mLocationServiceReceiver, new IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION));
        }

        CallObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Wrapped because in view mode the receiver was never registered, and unregisterReceiver
        // then throws IllegalArgumentException.
        try {
            unregisterReceiver(mLocationServiceReceiver);
        } catch (Exception e) {

        }
        CallObservable.getInstance().deleteObserver(this);
    }

    private BroadcastReceiver mLocationServiceReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkEnabled = Boolean.valueOf(lm.
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER)).booleanValue();
            boolean isGPSEnabled = Boolean.valueOf(lm.
                    isProviderEnabled(LocationManager.GPS_PROVIDER)).booleanValue();
        }
    };

    void SendLocation()
    {
        if (this.location != null) {
            MapStatusUpdate mapStatus =
                    MapStatusUpdateFactory.newLatLngZoom(this.location, 18);
            mBaiduMap.animateMapStatus(mapStatus);

            LatLng loc = this.location;

            Intent intent = new Intent();
            // The result is "latitude,longitude" from double concatenation, for example
            // "31.23,121.47". The address is null if no lookup has finished.
            intent.putExtra("LOCATION_LATLNG", loc.latitude + "," + loc.longitude);
            intent.putExtra("LOCATION_ADDRESS", mSelectedAddress);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.no_location_data_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof CallObservable) {
            Bundle value = (Bundle) data;

            if (value == null) return;

            String state = value.getString("STATE");
            if ("CONFERENCE_TERMINATED".equals(state)) {
                finish();
                return;
            }
        }
    }

    /**
     * Static helpers that let the anonymous address callback reach this screen's private members.
     */
    static void setSelectedAddress(BaiduMapTrack baiduMapTrack, String value) {
        baiduMapTrack.mSelectedAddress = value;
    }

    static void animateTo(BaiduMapTrack baiduMapTrack, LatLng newLoc) {
       baiduMapTrack.moveMapToLatLng(newLoc);
    }
}
