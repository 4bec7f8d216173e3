/*
 * Asks the user for screen-capture consent and routes the result by Android version. On Q and
 * later it forwards the raw result to the ScreenRecorder foreground service and finishes. On
 * earlier versions it builds the MediaProjection itself and binds LCDService. LcdServiceConnection
 * then passes the projection to startSyncScreen and finishes the activity. The service id comes
 * from the launch intent under KEY_SERVICE_ID and travels with either path.
 */
package com.selvovel.glass3.core.lcd;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.support.uvc.utils.BuildCheck;

public class SyncScreenActivity extends Activity {

    /**
     * Static, so the last projection outlives the activity until clear() resets it.
     */
    private static MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private LcdServiceConnection connection;
    private int serviceId;
    protected static final String KEY_SERVICE_ID = "serviceId";

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapture() {
        // Permission requests are asynchronous and do not hold back the capture request below.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 103);
        }

        MediaProjectionManager manager = (MediaProjectionManager) getApplication().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        this.projectionManager = manager;
        if (manager != null) {
            Intent requestScreenCaptureIntent = manager.createScreenCaptureIntent();
            // onActivityResult does not check the request code, so any result returned here is
            // treated as the capture result.
            startActivityForResult(requestScreenCaptureIntent, 1);
        }
    }

    public static synchronized void clear() {
        mediaProjection = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent, as when consent is refused, ends the activity without starting
        // anything.
        if (data == null) {
            finish();
            return;
        }

        // From Q onward the projection must come from a foreground service, so only the raw code
        // and data are forwarded.
        if (BuildCheck.isAndroidQ()) {
            Intent intent = new Intent(this, ScreenRecorder.class);
            intent.putExtra(KEY_SERVICE_ID, serviceId);
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            // Always true once isAndroidQ passed, but required for the API level check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            finish();
        } else {
            MediaProjection projection = this.projectionManager.getMediaProjection(resultCode, data);
            if (projection == null) {
                LogUtil.e("SyncScreenActivity", "media projection is null");
                finish();
                return;
            }
            mediaProjection = projection;

            // The connection keeps the activity so that it can finish it once the service answers.
            connection = new LcdServiceConnection(this, serviceId);
            connection.setProjection(mediaProjection);
            Intent intent = new Intent(this, LCDService.class);
            // BIND_AUTO_CREATE creates LCDService if it is not running. The activity stays open
            // until the connection callback finishes it.
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceId = getIntent().getIntExtra(KEY_SERVICE_ID, 0);
        requestScreenCapture();
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();
        // connection is set only on the pre-Q path, so unbinding happens only there.
        if (connection != null) {
            unbindService(connection);
        }
    }

    /**
     * Static nested class with an explicit activity reference instead of an implicit outer one.
     */
    private static class LcdServiceConnection implements ServiceConnection {

        private SyncScreenActivity activity;
        private int serviceId;
        private MediaProjection projection;
        private LCDService.LCDBinder binder;

        public LcdServiceConnection(SyncScreenActivity activity, int serviceId) {
            this.activity = activity;
            this.serviceId = serviceId;
        }

        public void setProjection(MediaProjection projection) {
            this.projection = projection;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes LCDService returns its LCDBinder, which holds only for an
            // in-process bind.
            binder = (LCDService.LCDBinder) service;
            if (projection != null) {
                // With no projection the connection only finishes the activity.
                binder.startSyncScreen(serviceId, projection);
            }
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder is dropped when the service process goes away, and the activity is
            // closed.
            binder = null;
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
