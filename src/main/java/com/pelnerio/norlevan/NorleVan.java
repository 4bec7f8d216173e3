package com.pelnerio.norlevan;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.firebase.FirebaseApp;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.maps.MultiLocationService;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnTokenEventArgs;
import org.norlevan.ngn.services.impl.NgnSipService;

import app.net.AppSetup;
import app.util.AndroidUtils;

/**
 * The application: this edition's build values, the default server settings that
 * ConfigurationStore.getFallbackValue reads (res/values/configuration.xml), whether the app is in
 * the foreground, and the location service that the map type or country chooses. It registers the app's
 * GlobalBroadcastReceiver for the broadcasts that Android hands only to a receiver registered at run time
 * (the manifest's takes the others).
 */
public class NorleVan extends NgnApplication implements AppLifecycleHandler.AppLifecycleListener {
    public static boolean inForeground;
    public static boolean appInForeground;
    public static String appName = "";

    private LocationService locationService;
    private Boolean useGoogleLocation;

    static {
        // Set before NgnProject loads, since it copies brand and app code once.
        appVersion = "4.7.52";
        appSuffix = "2024-10-22";
        brandCode = "facepro";
        appCode = "facepro";
        NgnProject.initialize(); // NgnProject may have loaded first, under another application in the same class loader
    }

    public static String getAppName() {
        return appName;
    }

    /** The glasses and boards whose audio the app handles itself (no phone call manager). */
    public static boolean isKnownDeviceModel() {
        return isNibiru() || isHiar() || isRk30Board() || isQualcommTm68();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        appName = getString(R.string.app_name);
        String[][] defaults = {
                {"OAUTH_SERVER", getString(R.string.default_oauth_server)},
                {"OAUTH_FIX_CAPTCHA", getString(R.string.default_oauth_fix_captcha)},
        };
        for (String[] setting : defaults) {
            if (!prefs.contains(setting[0])) {
                prefs.edit().putString(setting[0], setting[1]).apply();
            }
        }
        AppLifecycleHandler lifecycleHandler = new AppLifecycleHandler(this);
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);
        AppSetup.initialize(this, getHttpClient());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, ConnectivityManager.CONNECTIVITY_ACTION,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT, NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnTokenEventArgs.ACTION_TOKEN_EVENT, NgnSipService.ACTION_SIP_MESSAGE}) {
            filter.addAction(action);
        }
        // an instance of its own (anonymous) class: a broadcast that names GlobalBroadcastReceiver, the incoming
        // call, is the manifest's alone, and Robolectric hands such a broadcast to each receiver of the class named
        AndroidUtils.registerNotExportedReceiver(this, new GlobalBroadcastReceiver() {}, filter);
    }

    @Override
    public void onAppFirstShown() {
        inForeground = true;
        appInForeground = true;
    }

    @Override
    public void onAppHidden() {
        inForeground = false;
        appInForeground = false;
    }

    public LocationService getLocationService() {
        if (locationService == null) {
            boolean useGoogle = useGoogleLocation != null ? useGoogleLocation : ImAttachmentHelper.shouldUseGoogleMaps(this);
            locationService = new MultiLocationService(this, useGoogle);
        }
        return locationService;
    }

    /**
     * Chooses the location backend: map type 0 is Google and 1 Baidu; with -1 the country decides,
     * Baidu in China ("CN") and Google elsewhere when Play services are there. A change of backend
     * drops the current service, and the next getLocationService makes the chosen one.
     */
    public void checkLocationService(String countryCode, int mapType) {
        boolean useGoogle = mapType == -1
                ? !"CN".equalsIgnoreCase(countryCode) && ImAttachmentHelper.checkPlayServices(this)
                : mapType == 0;
        if (useGoogleLocation == null || useGoogleLocation != useGoogle) {
            useGoogleLocation = useGoogle;
            locationService = null;
        }
    }
}
