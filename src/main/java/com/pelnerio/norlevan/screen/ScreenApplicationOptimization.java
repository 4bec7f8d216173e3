package com.pelnerio.norlevan.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.pelnerio.facepro.R;

/**
 * Lets the user keep the app running in the background: exempt it from battery optimization (the
 * button hides once it is), or open its system settings page.
 */
public class ScreenApplicationOptimization extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_optimization);
        setContentView(R.layout.screen_application_optimization);
        findViewById(R.id.btBattery).setOnClickListener(v -> open(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))));
        findViewById(R.id.btAppSettings).setOnClickListener(v -> open(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean exempt = powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
        findViewById(R.id.btBattery).setVisibility(exempt ? View.GONE : View.VISIBLE);
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
