/*
 * A map screen that lets the user pick a place by panning the map under a fixed marker overlay or,
 * in view mode, just shows a place passed in the intent extras. onCreate sets up the views and an
 * AddressCallback, then asks for the map asynchronously; onMapReady reads the extras, marks that
 * point, starts an address lookup and, outside view mode, asks for the current location. In pick
 * mode the camera listeners take over: a gesture clears the shown address, and when the camera
 * settles its target becomes the selected point and is looked up. The callback re-centres the map,
 * shows the address and reveals the send menu item, which returns the point and address as the
 * activity result.
 */
package com.pelnerio.norlevan.maps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.sip.AvCallSession;

import app.notification.NotificationEngine;

public class MapTrack extends BaseScreen implements OnMapReadyCallback,
		View.OnClickListener,
		OnPreDrawListener,
		OnMyLocationButtonClickListener,
		OnMyLocationClickListener,
		GoogleMap.OnCameraMoveStartedListener,
		GoogleMap.OnCameraMoveListener,
		GoogleMap.OnCameraMoveCanceledListener,
		GoogleMap.OnCameraIdleListener

{
	private TextView addressView;
	private GoogleMap map;
	private Bundle intentExtras;
	private boolean viewMode;

	private ImageView markerView;

	/**
	 * x holds the marker's height and y its width; setCustomMarker uses them so the marker's
	 * bottom-centre tip lands on the point.
	 */
	int x=0;
	int y=0;

	final boolean enabled = false;
	/**
	 * Controls whether the send menu item is shown; the address callback sets it and a user
	 * gesture clears it.
	 */
	boolean addressFound;
	
    private String addressText;
    private AddressCallback addressCallback;

    /**
     * The point that SendLocation returns; it is set from the extras, the address callback and
     * onCameraIdle.
     */
    LatLng selectedLatLng = null;

	/**
	 * Set only by SendLocation; from then on updateLocation does nothing.
	 */
	boolean moving=false;

	@Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
    	setTitle(R.string.string_location);

        setContentView(R.layout.screen_maptrack);
        // Keeps the screen on while a call session is active.
        if(AvCallSession.findActiveSession()!=null){
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
        intentExtras = getIntent().getExtras();
        
        markerView = (ImageView) findViewById(R.id.ivMarker);
        addressView = (TextView) findViewById(R.id.tvAddress);
        // Used once to measure the marker view before it is first drawn.
        markerView.getViewTreeObserver().addOnPreDrawListener(this);

		addressCallback = new AddressCallback() {
			@Override
			public void onNoLocation() {
				LocationService.log("GOOGLE_MAP @onError: result = " + "");
			}

			@Override
			public void onAddressFound(double dLat, double dLng, String country, String administrative, String fullAdd) {
				LocationService.log("GOOGLE_MAP @showAddress: fullAdd = " + fullAdd);

				// The lookup can finish after the screen has closed, so views are only touched
				// while it is still open.
				if (!NotificationEngine.isActivityFinished(MapTrack.this)) {
					LatLng latLng = new LatLng(dLat,dLng);
					// Setting this before the camera moves lets onCameraIdle skip a repeat lookup
					// when the settled target equals it.
					selectedLatLng = latLng;
					moveMapToLatLng(latLng);
					addressView.setText(fullAdd);
					addressText = fullAdd;
					addressFound = true;
					// Re-runs onCreateOptionsMenu so the send item reflects addressFound.
					invalidateOptionsMenu();
				}
			}
		};

		// Obtain reference to Google Map
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// Listen onMapReady() callback
		mapFragment.getMapAsync(this);
    }

	private void addMarker(LatLng latLng) {
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
		MarkerOptions options = new MarkerOptions()
				.position(latLng).icon(icon)
				.anchor(.5f, 1);
		map.addMarker(options);
	}

	private void moveMapToLatLng(LatLng latLng) {
		LocationService.log("GOOGLE_MAP @moveMapToLatLng: latLng = " + latLng.toString());
		// Jumps straight to zoom 18, then runs a 2000 ms zoom animation to the same level.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
		// Zoom in, animating the camera.
		map.animateCamera(CameraUpdateFactory.zoomTo(18.0f), 2000, null);
	}

    private void placeMarkerAt(LatLng currentPoint) {
		/*
		 * toScreenLocation() returns the screen position where the LatLng given as a parameter
		 * is located
		 */
        Projection projection = map.getProjection();
        if(projection !=null)
        {
            // Turns the lat/lng into screen pixels for the overlay; nothing moves if the map has
            // no projection yet.
            Point screenPosition = projection.toScreenLocation(currentPoint);
            setCustomMarker(screenPosition);
        }
    }

    /**
     * Looks up the address through the base screen's location service, cast to
     * MultiLocationService; the result arrives in addressCallback.
     */
    private void showAddress(LatLng latLng) {
		LocationService.log("GOOGLE_MAP @showAddress: result = " + latLng.toString());
        ((MultiLocationService) mLocationService).getAddressFromLocation(true, latLng, addressCallback);
    }

	private void updateLocation(LatLng latLng) {
		if(moving) return;
		selectedLatLng = latLng;
		// Removes every earlier marker so only the new point is marked.
		map.clear();
		addMarker(latLng);
		moveMapToLatLng(latLng);
	}

	private void requestCurrentLocation() {
		// View mode only shows the given point, so the device location is not requested.
		if(viewMode) return;
		getCurrentLocation(addressCallback);
	}

	private void initCustomMarker() {
		BitmapDrawable big = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_marker);
		// Starts from the icon bitmap's size; onPreDraw only measures the view if both values are
		// still zero.
		y = big.getBitmap().getWidth();
		x = big.getBitmap().getHeight();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Centres the overlay on the display: for a 1080x1920 display the margins are 540 and 960.
		setCustomMarker(size, true);
		markerView.setVisibility(View.VISIBLE);
	}

	private void setCustomMarker(Point size) {
		setCustomMarker(size, false);
	}

	private void setCustomMarker(Point size, boolean center) {
		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)markerView.getLayoutParams();
		// Off-centre, the margins put the tip on the point: a 48-wide, 64-tall marker at (300,
		// 500) gets left 276 and top 436.
		par.leftMargin = center ? size.x / 2 : size.x - y / 2;
		par.topMargin = center ? size.y / 2 : size.y - x;
		markerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Closes without calling setResult, so the caller gets Android's default cancelled
        	// result.
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnLocation_PickPoint){
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
			((ImageView)v).setImageResource(R.drawable.pick_map_location_enable_ic);
			Toast.makeText(this, getString(R.string.string_pick_location), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		if(map == null) {
            openDialog(R.string.notice, R.string.gmap_not_support, R.string.string_done, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MapTrack.this.finish();
                }
            });
            // The dialog cannot be dismissed, leaving its Done button, which closes the screen, as
            // the only way out.
            mScreenDialog.setCancelable(false);
            return;
        }        

    	// This unbraced if guards the whole extras block, so the extras are read only while
    	// nothing is selected. A non-empty "view-mode" extra turns on view mode.
    	if(selectedLatLng == null)
    	if(intentExtras!=null){
    		viewMode = !TextUtils.isEmpty(intentExtras.getString("view-mode"));
    		String szLat = intentExtras.getString("map-latitude");
    		String szLng = intentExtras.getString("map-longitude");
    		if(szLat!=null && szLng!=null) {
				// The coordinates are parsed as floats, so they keep only about seven significant
				// digits, and a malformed string throws NumberFormatException.
				LatLng latLng = new LatLng(Float.parseFloat(szLat), Float.parseFloat(szLng));
				LocationService.log("GOOGLE_MAP @onMapReady: latLng = " + latLng.toString());
				updateLocation(latLng);
				showAddress(latLng);
			}
    	}

		requestCurrentLocation();
    	
    	// enabling my location layer
    	map.getUiSettings().setMyLocationButtonEnabled(!viewMode);
    	map.setMyLocationEnabled(!viewMode);

		// Applies the dark map style only when this build flag is set.
		if(NgnProject.isSgBuild)
			map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark_style));
    	if(viewMode) markerView.setVisibility(View.GONE);
        // Only pick mode listens to camera moves and shows the draggable centre marker.
        if(!viewMode){
        	map.setOnCameraMoveStartedListener(this);
        	map.setOnCameraMoveListener(this);
        	map.setOnCameraMoveCanceledListener(this);
        	map.setOnCameraIdleListener(this);
        	initCustomMarker();
        }
	}
	
    @Override
    public boolean onPreDraw() {
    	// Measures only if initCustomMarker has not already set both sizes. Returning true lets
    	// the frame draw.
    	if(x==0 && y==0){
	        x = markerView.getMeasuredHeight();
	        y = markerView.getMeasuredWidth();
    	}
    	// The listener is removed once both sizes are known; until then it runs on every frame.
    	if(x!=0 && y!=0){
	        ViewTreeObserver vto = markerView.getViewTreeObserver();
	        vto.removeOnPreDrawListener(this);
    	}
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    void SendLocation() {
        if(selectedLatLng != null) {
			// Blocks later updateLocation calls while the screen finishes.
			moving = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 18.0f));

            // Zoom in, animating the camera.
            map.animateCamera(CameraUpdateFactory.zoomTo(18.0f), 500, null);

            Intent ret = new Intent();
            // Sent as "latitude,longitude", for example "12.5,-3.25"; the address is the last one
            // the callback delivered.
            ret.putExtra("LOCATION_LATLNG", selectedLatLng.latitude + ","+ selectedLatLng.longitude);
            ret.putExtra("LOCATION_ADDRESS", addressText);
            setResult(Activity.RESULT_OK, ret);
            finish();
        } else {
            // With nothing selected the screen stays open and shows only a toast.
            Toast.makeText(getBaseContext(), getString(R.string.no_location_data_found), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onCameraIdle() {
		LatLng latLng = map.getCameraPosition().target;
		// Only a new target moves the overlay and starts a lookup, so settling on the same point
		// does nothing.
		if(selectedLatLng == null || !selectedLatLng.equals(latLng)) {
			this.selectedLatLng = latLng;
			placeMarkerAt(latLng);
			LocationService.log("GOOGLE_MAP #1 @onCameraIdle: result = " + latLng);
			showAddress(latLng);
		} else {
			LocationService.log("GOOGLE_MAP #1 @onCameraIdle:  " + addressFound);
		}
	}

	@Override
	public void onCameraMove() {
	}

	@Override
	public void onCameraMoveCanceled() {
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Only user gestures reset the address; camera moves made by code leave it shown.
		if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			LocationService.log("GOOGLE_MAP #4 @onCameraMoveStarted: " + " " + reason);
			addressFound = false;
			invalidateOptionsMenu();
			addressView.setText(R.string.loading);
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		LocationService.log("GOOGLE_MAP onMyLocationButtonClick: ");
		if(selectedLatLng != null) {
			showAddress(selectedLatLng);
		}
		// Returning true consumes the click, so the map skips its default move to the device
		// location and the selected point is looked up again instead.
		return true;
	}

	@Override
	public void onMyLocationClick(Location location) {
		LocationService.log("GOOGLE_MAP onMyLocationClick: ");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.single_menu, menu);
		MenuItem actionMenu = menu.findItem(R.id.menu1);
		// The send item shows only in pick mode after an address has been found.
		actionMenu.setVisible(!viewMode && addressFound);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.menu1:
				SendLocation();
				break;	
		}
		// Every item, known or not, is reported as handled.
		return true;
	}
}
