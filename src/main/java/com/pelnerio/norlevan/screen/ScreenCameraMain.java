package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.camerax.VideoFragmentNew;

import org.json.JSONObject;

/**
 * The camera: it hosts the camerax fragments of the nav_camera graph (photo, video, preview, external USB
 * camera), starting on the one its launch asks for with the caller's arguments. The fragments answer the
 * caller through this activity's result (KEY_REQUEST_CODE and camera_results). A remote stop_recording stops the
 * video camera's recording.
 */
public class ScreenCameraMain extends BaseScreen {
    static final String EXTRA_START_DESTINATION = "camera_start_destination";
    static final String EXTRA_ARGS = "camera_args";

    /** The photo camera. */
    public static void launch(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args) {
        start(activity, launcher, args, R.id.cameraFragment);
    }

    /** The photo camera for a picture that gets a watermark. */
    public static void launchForCapture(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args) {
        start(activity, launcher, args, R.id.cameraFragment);
    }

    /** The photo camera at its highest quality (the arguments carry capturehqphoto). */
    public static void launchForHqPhoto(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args) {
        start(activity, launcher, args, R.id.cameraFragment);
    }

    /** The video camera, also when a remote command starts a recording (auto_recording). */
    public static void launchForRecording(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args) {
        start(activity, launcher, args, R.id.videoFragment);
    }

    /** Video recording with the device's own camera. */
    public static void launchMainCamera(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args) {
        start(activity, launcher, args, R.id.videoFragment);
    }

    /** Recording with a USB camera. */
    public static void launchExternalCamera(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args) {
        start(activity, launcher, args, R.id.externalCameraFragment);
    }

    static Intent createIntent(Activity activity, Bundle args, int destination) {
        Intent intent = new Intent(activity, ScreenCameraMain.class);
        intent.putExtra(EXTRA_START_DESTINATION, destination);
        intent.putExtra(EXTRA_ARGS, args == null ? new Bundle() : args);
        return intent;
    }

    private static void start(Activity activity, ActivityResultLauncher<Intent> launcher, Bundle args, int destination) {
        Intent intent = createIntent(activity, args, destination);
        if (launcher != null) {
            launcher.launch(intent);
        } else {
            int requestCode = args == null ? -1 : args.getInt("KEY_REQUEST_CODE", -1);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void handleStopRecordingRequest(String from, JSONObject command) {
        runOnUiThread(() -> {
            NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
            Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
            if (shown instanceof VideoFragmentNew) {
                ((VideoFragmentNew) shown).onBackRequested();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_camera_main);
        if (savedInstanceState != null) {
            return;
        }
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
        NavController navController = host.getNavController();
        NavGraph graph = navController.getNavInflater().inflate(R.navigation.nav_camera);
        graph.setStartDestination(getIntent().getIntExtra(EXTRA_START_DESTINATION, R.id.cameraFragment));
        Bundle args = getIntent().getBundleExtra(EXTRA_ARGS);
        navController.setGraph(graph, args == null ? new Bundle() : args);
    }
}
