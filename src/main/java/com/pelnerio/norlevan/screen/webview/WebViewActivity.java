/*
 * Runs a web page in a landscape WebView and acts as its native side: the page calls this
 * activity's public methods through the JavaScript object registered in onCreate, and results go
 * back by evaluating named page functions such as setPhotoData3, setVideoData3, setScanningResult,
 * addScanningResult and the upload callbacks. Actions that need runtime permissions first store
 * pendingActionCode, then run directly or resume in onPermissionGranted once the request is
 * answered. Camera and picker results come through handleActivityResult into onActivityResult,
 * keyed by request code. Location is fetched at start and cached in two LocationInfo fields, which
 * are attached to every photo and video JSON. Upload progress comes from the UploadManager
 * observer added in onCreate and removed in onDestroy.
 */
package com.pelnerio.norlevan.screen.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenCameraMain;
import com.pelnerio.norlevan.screen.ScreenMCUCreateNewMeeting_ChinaMobile;
import com.pelnerio.norlevan.screen.ScreenPDFViewer;
import com.pelnerio.norlevan.screen.ScreenPhotoViewer;
import com.pelnerio.norlevan.screen.ScreenVideoPlayer;
import com.jalterix.algorithm.Recognition;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

import audio.AudioRecorder;
import audio.BaseRecorder;
import app.conference.ConferenceCallMaker;
import app.filebrowser.query.FileQueries;
import app.notification.AppContext;
import app.notification.AppFlags;
import app.notification.DialogHelper;
import permissions.PermissionUtils;
import app.settings.UserAccount;
import upload.UploadManager;
import upload.UploadTask;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.MediaFileHelper;
import app.util.UiHelper;
import app.util.WatermarkFactory;

public class WebViewActivity extends BaseScreen implements Observer {

    /**
     * Fixed when the class loads, from the NgnProject build flag; when true, showView drops the
     * MIME type so every file goes to an external viewer app.
     */
    private static final boolean OPEN_EXTERNAL_APP = NgnProject.isSgBuild;

    /**
     * Full-screen view handed over by the page (for example HTML5 video); null when none is
     * showing, which is how onShowCustomView tells a second show request from a first.
     */
    private View mCustomView;
    private WebView mWebView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * System UI flags saved before going full screen, so onHideCustomView can put the window back
     * exactly as it was.
     */
    private int mOriginalSystemUiVisibility;
    private View vLoadingView;
    /**
     * Stays false until the page calls contentLoad; until then the back key closes the activity
     * instead of asking the page to step back.
     */
    private boolean mWebContentLoaded = false;

    private String mUrl;
    private String mTitle;
    /**
     * Latest page media request, kept so onRequestPermissionsResult can grant or deny it once the
     * system permission dialog is answered; each new request replaces it.
     */
    private PermissionRequest webRequest = null;
    /**
     * Intent action and extras for the broadcast speech path used by speech when bRealwearGlass is
     * set; ACTION_TTS_FINISHED is the reply that ttsReceiver listens for.
     */
    private String ACTION_TTS = "com.realwear.ttsservice.intent.action.TTS";
    private String ACTION_TTS_FINISHED = "com.realwear.ttsservice.intent.action.TTS_FINISHED";
    private String EXTRA_TEXT = "text_to_speak";
    private String EXTRA_ID = "tts_id";
    private String EXTRA_PAUSE = "pause_speech_recognizer";

    /**
     * Resumes the action whose code was stored in pendingActionCode before permissions were
     * requested; returns true when the code is one of these five and false otherwise, so other
     * codes stay with the base class.
     */
    @Override
    protected boolean onPermissionGranted(String[] permissions) {
        switch (pendingActionCode) {
            case ACTION_PERMISSION_CAPTURE_PHOTO -> {
                getMyLocation();
                startHqPhotoCapturer("", 12, false);
                return true;
            }
            // Code 14 is set by aiRecognition and takes capture request code 13; the plain photo
            // path uses 12, the same mapping handleCameraCaptureImage applies.
            case 14 -> {
                // AI recognition capture
                startHqPhotoCapturer("", 13, false);
                return true;
            }
            case ACTION_PERMISSION_CAPTURE_VIDEO -> {
                getMyLocation();
                handleRecordVideo();
                return true;
            }
            case ACTION_PERMISSION_RECORD_VOICE -> {
                handleRecordVoice();
                return true;
            }
            case ACTION_PERMISSION_GET_LOCATION -> {
                getMyLocation();
                return true;
            }
        }

        return false;
    }

    /**
     * Sets up the WebView, its JavaScript bridge and clients, loads the URL from the intent,
     * starts text-to-speech when bRealwearGlass is false, and asks for location.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base screen can read it while it sets up;
        // recordVideoByMainCamera passes it on to the camera as KEY_FORCE_LANDSCAPE.
        alwaysLandscape = true;

        // Registered before the page loads so no upload status is missed; onDestroy removes it,
        // because update writes into the WebView.
        UploadManager.getInstance().addObserver(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle(R.string.title_activity_web_view);

        vLoadingView = findViewById(R.id.top_row);
        mWebView = findViewById(R.id.id_webview);

        WebSettings webSettings = mWebView.getSettings();
        // The page drives the whole screen through script and the bridge object below, so scripts
        // must run; DOM storage keeps the page's own local state.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        // File access lets the page open local files by path, such as the capture results that
        // setPhotoData3 and setVideoData3 hand back.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSupportMultipleWindows(true);
        // The page is always fetched again instead of read from the cache, so each start shows the
        // latest version.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes a WebAppInterface under the name FaceProNative; its methods are how the page
        // reaches takePhoto, recordVideo, showDialog, speech, uploadFileV2 and the other public
        // methods here.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "FaceProNative");
        mWebView.setWebViewClient(new MyWebViewClient(this));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            // Puts the page's full-screen view over the whole window in immersive mode; if one is
            // already showing, the new call hides it and returns, so at most one is attached at a
            // time.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if (mCustomView != null) {
                    onHideCustomView();
                    return;
                }
                mCustomView = view;
                mCustomView.setBackgroundColor(0xffffffff);
                // Saved before the flags change so the hide path can restore them.
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                mCustomViewCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }

            // Undoes onShowCustomView in reverse order: removes the view, restores the saved UI
            // flags, then tells the page through the saved callback that the view is gone.
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
                mCustomView = null;
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }

            // Turns the page's media request into Android permissions: video capture adds CAMERA,
            // audio capture adds RECORD_AUDIO, and storage or media-read permissions are always
            // added according to SDK level and target SDK.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                webRequest = request; // store the request for later use
                ArrayList<String> permissionList = new ArrayList<>();
                String[] myArray = request.getResources();
                if (myArray != null) {
                    for (String permission : myArray) {
                        // Compares string references with the PermissionRequest constants; a
                        // resource string that matches neither adds nothing.
                        if (permission == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                            // Add camera permissions to list
                            permissionList.add(Manifest.permission.CAMERA);
                        }
                        if (permission == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                            // Add microphone permissions to list
                            permissionList.add(Manifest.permission.RECORD_AUDIO);
                        }
                    }
                }
                // On Android 13 and later with a target SDK of at least R, the three READ_MEDIA
                // permissions take the place of the external storage pair.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && NgnApplication.getTargetSdk() >= Build.VERSION_CODES.R) {
                    permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
                    permissionList.add(Manifest.permission.READ_MEDIA_AUDIO);
                    permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
                } else {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                // A null or empty result means nothing is missing, so the else branch grants every
                // resource the page asked for.
                String[] not_allow_perms = checkRequiredPermissions(permissionList.toArray(new String[permissionList.size()]));
                if (not_allow_perms != null && not_allow_perms.length > 0) {
                    // When no rationale is due, the system dialog is shown with code 1010,
                    // answered in onRequestPermissionsResult; otherwise the request is denied and
                    // the app's system settings page is opened so the user can allow it there.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(WebViewActivity.this, not_allow_perms[0])) {
                        Log.i("whl", "Request Permission");
                        ActivityCompat.requestPermissions(WebViewActivity.this, not_allow_perms, 1010);
                    } else {
                        request.deny();
                        Log.i("whl", "Request Deny");
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                } else {
                    // All needed permissions for the webpage have been granted, proceed with allowing page access
                    Log.i("whl", "Permission already granted");
                    request.grant(request.getResources());
                }
            }

            // Page console output goes to logcat at debug level; returning true stops the WebView
            // from logging it again.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("console", consoleMessage.messageLevel().toString() + ":" + consoleMessage.message());
                return true;
            }
        });

        // Both extras may be missing; mTitle is only read by makeCall, which skips it when null or
        // empty.
        mUrl = getIntent().getStringExtra("url");
        mTitle = getIntent().getStringExtra("title");

        AppLog.info(getLogPrefix() + " URL = " + mUrl);

        mWebView.loadUrl(mUrl);

        if (!bRealwearGlass) {
            // Outcome goes into mTTLSReady: 1 when the default locale is usable, -1 when its data
            // is missing or unsupported, and 0 when the engine did not start; speech chooses what
            // to do by this value.
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    Log.d("Console", "TextToSpeech status:" + i);
                    if (i == TextToSpeech.SUCCESS) {
                        int result = TextToSpeech.LANG_AVAILABLE;
                        // tts may have been cleared by onDestroy before this callback runs; in
                        // that case result stays LANG_AVAILABLE and mTTLSReady becomes 1.
                        if (tts != null) {
                            result = tts.setLanguage(Locale.getDefault());
                        }

                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.d("Console", "TextToSpeech Language:" + result);
                            mTTLSReady = -1;
                        } else {
                            mTTLSReady = 1;
                        }
                    } else {
                        mTTLSReady = 0;
                    }
                }
            });
        }

        // The window is not resized or panned for the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        checkLocationPermissionAndStartLocationService();
    }

    /**
     * Asks for coarse and fine location; when both are already granted it fetches the location at
     * once, otherwise it resumes through onPermissionGranted with the get-location code.
     */
    private void checkLocationPermissionAndStartLocationService() {
        String[] permissions = checkRequiredPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        });
        // call onPermissionGranted by requestPermissions if don't have permission
        pendingActionCode = ACTION_PERMISSION_GET_LOCATION;
        if (permissions == null) {
            getMyLocation();
        } else {
            requestRequiredPermissions(permissions);
        }
    }

    /**
     * Two callbacks and their last results: locationInfo from the address lookup and
     * nativeLocationInfo from native GPS; photo, video and recognition JSON prefer locationInfo
     * and fall back to nativeLocationInfo.
     */
    private AddressCallback onLocationResult;
    private AddressCallback nativeLocationResult;
    private LocationInfo locationInfo;
    private LocationInfo nativeLocationInfo;

    /**
     * Nothing is fetched while the account restricts location. Callbacks are made once and reused,
     * so repeated calls before each capture start new lookups without adding new listeners.
     */
    private void getMyLocation() {
        if (UserAccount.getInstance().isLocationRestricted()) return;
        if (onLocationResult == null) {
            onLocationResult = new AddressCallback() {
                @Override
                public void onNoLocation() {
                    LocationService.log("location onError");
                }

                @Override
                public void onAddressFound(double lat, double lon, String adminArea, String subLocality, String fullAdd) {
                    LocationService.log("location onResult " + lat + ", " + lon + ", " + fullAdd);
                    locationInfo = new LocationInfo();
                    locationInfo.latitude = lat;
                    locationInfo.longitude = lon;
                    locationInfo.fullAdd = fullAdd;
                    AppContext.saveLocation(locationInfo);
                }
            };
        }
        // Native GPS results are always cached here but only saved to AppContext when an address
        // came back; e.g. a fix at 25.0, 121.5 with an empty fullAdd is used in JSON but not
        // saved.
        if (nativeLocationResult == null) {
            nativeLocationResult = new AddressCallback() {
                @Override
                public void onNoLocation() {
                    LocationService.log("native GPS onError");
                }

                @Override
                public void onAddressFound(double lat, double lon, String adminArea, String subLocality, String fullAdd) {
                    LocationService.log("native GPS onResult " + lat + ", " + lon + ", " + fullAdd);
                    nativeLocationInfo = new LocationInfo();
                    nativeLocationInfo.latitude = lat;
                    nativeLocationInfo.longitude = lon;
                    nativeLocationInfo.fullAdd = fullAdd;
                    if (!TextUtils.isEmpty(fullAdd)) {
                        AppContext.saveLocation(nativeLocationInfo);
                    }
                }
            };
        }
        getCurrentLocation(onLocationResult, nativeLocationResult);
    }

    /**
     * An ACTION_CALL intent sent to the running activity opens the meeting screen through
     * makeCall; other actions are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.verbose("WebViewActivitiy onNewIntent...");
        String action = intent.getAction();
        if (Intent.ACTION_CALL.equals(action)) {
            makeCall();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles capture, picker and contact results, reached directly or through
     * handleActivityResult. A result that is not RESULT_OK is dropped at once, so every branch
     * below runs only for RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        // Barcode results return here without work; the scanned text reaches the page through
        // handleQRContent.
        if (resultCode == RESULT_OK && requestCode == getRequestCodeForBarCodeScanner()) {
            // for scan qr code
            return;
        }

        // tryToHandleCaptureHqPhoto returns a bundle only for its own photo requests, so a
        // non-null result selects the photo branch and null falls through to the request-code
        // checks.
        BaseBundle result = null;
        try {
            result = tryToHandleCaptureHqPhoto(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String id = "";
        if (result != null) {
            if (resultCode == RESULT_OK) {
                String path = result.getString("path");

                String json = path;
                try {
                    JSONObject j = new JSONObject();
                    j.put("path", path);
                    j.put("time", String.valueOf(System.currentTimeMillis() / 1000));
                    // Location is added only when one of the cached fixes exists; position removes
                    // single quotes because the JSON is placed inside a single-quoted JavaScript
                    // string.
                    if (locationInfo != null || nativeLocationInfo != null) {
                        JSONObject l = new JSONObject();
                        try {
                            l.put("lat", (locationInfo == null ? nativeLocationInfo : locationInfo).latitude);
                            l.put("lon", (locationInfo == null ? nativeLocationInfo : locationInfo).longitude);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        j.put("location", l);
                        j.put("position", (locationInfo != null ? locationInfo.fullAdd != null ? locationInfo.fullAdd : "" : nativeLocationInfo.fullAdd != null ? nativeLocationInfo.fullAdd : "").replaceAll("'", ""));
                    }

                    json = j.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // id is always empty here, so the second argument is itemId from setItemInfo, or
                // '' when none was set.
                String script = "javascript:setPhotoData3('" + json + "', '" + (itemId != null ? itemId : id) + "');";
                AppLog.trace("INSPECTION picture: " + script);
                callJavascriptFunction(script);
            }
        } else if (requestCode == REQUEST_CALL_CONTACT) {
            // client app request to make a video conference call[with contact]
            ArrayList<String> contacts = data.getStringArrayListExtra("selected_contacts");
            // Only the first selected contact is called; its id is trimmed first, and an id that
            // is empty after trimming is logged and no call is made.
            String uid = contacts.get(0).trim();
            if (TextUtils.isEmpty(uid)) {
                Log.e("myapp", "User ID is empty!");
            } else {
                new ConferenceCallMaker(this).callAudioVideo(uid);
            }
        } else if (requestCode == 777) {
            if (resultCode == RESULT_OK) {
                // Handles request code 777, which both record-video launchers put into
                // KEY_REQUEST_CODE; every returned path is sent to the page separately through
                // uploadVideo.
                List<String> mSelected = data.getStringArrayListExtra("camera_results");
                if (mSelected == null || mSelected.isEmpty()) {
                    Toast.makeText(this, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show();
                    return;
                }

                for (String filePath : mSelected) {
                    // for video id = content://media/external_primary/video/media/27389
                    AppLog.trace("INSPECTION #1 path = " + filePath);
                    if (filePath.startsWith("content:")) {
                        String _id = filePath.substring(filePath.lastIndexOf("/") + 1);
                        if (!TextUtils.isEmpty(_id) && TextUtils.isDigitsOnly(_id)) {
                            Cursor cursor = FileQueries.queryMovieById(WebViewActivity.this, _id);
                            if (cursor.getCount() > 0) {
                                FileInfo info = FileInfo.fromCursor(cursor, FileInfo.FileType.Video);
                                AppLog.debug("INSPECTION  getContentUrl = " + info.getContentUrl() + " getUrl() " + info.getUrl() + " getAbsolutePath() " + info.getFile().getAbsolutePath());
                                filePath = info.getUrl();
                            }
                        }
                    }
                    AppLog.trace("INSPECTION #2 path = " + filePath);
                    uploadVideo(filePath);
                }
            }
        } else if (requestCode == ACTION_CAPTURE_VIDEO) {
            // The recorded file's path is read from mRecordFile rather than from the result
            // intent.
            uploadVideo(mRecordFile);
        } else if (requestCode == REQUEST_CAPTURE_PHOTO_AND_AI_RECOGNITION) {

            if (resultCode == RESULT_OK) {
                List<String> mSelected = data.getStringArrayListExtra("camera_results");

                // Only the first image is used; the scan needs both that image and the QR text
                // from the same capture, or the user sees the QR-not-found notice instead.
                String imagePath = mSelected.size() >= 1 ? mSelected.get(0) : "";
                String qrContent = data.getStringExtra("qrcode_result");

                if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(qrContent)) {
                    RecognitionThread recognitionThread = new RecognitionThread(this, imagePath, qrContent);
                    recognitionThread.start();

                    // A progress dialog is shown only if none is already up and the activity is
                    // not finishing; RecognitionThread dismisses it and clears the field when it
                    // finishes.
                    if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                        mProgressDialog = UiHelper.createProgressDialog(getActivityContext(), R.string.waiting);

                        if (!isFinishing()) {
                            mProgressDialog.show();
                        }
                    }
                } else {
                    String error = "error: " + imagePath + "," + qrContent;
                    AppLog.trace("INSPECTION REQUEST_CAPTURE_PHOTO_AND_AI_RECOGNITION " + error);

                    openDialog(R.string.notice, getString(R.string.warning_qr_code_not_found), R.string.string_ok, null);
                }
            }
        }
    }

    /**
     * Text-to-speech state set by the init listener: 0 not started or failed, 1 ready, -1 language
     * unavailable.
     */
    private int mTTLSReady = 0;
    /**
     * Set when AppFlags reports either glass model; it chooses between broadcast speech and the
     * local TextToSpeech engine in onCreate, speech, stopSpeech and the receiver lifecycle.
     */
    private boolean bRealwearGlass = AppFlags.isRealwearOne() || AppFlags.isRealwearTwo();
    private MediaPlayer mPlayer = null;
    private AudioRecorder recorder = null;

    /**
     * Pauses the screen's media: unregisters the speech-finished receiver that onResume
     * registered, stops playback, and stops an ongoing voice recording.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bRealwearGlass && ttsReceiver != null) {
            unregisterReceiver(ttsReceiver);
        }

        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }

        if (recorder != null && recorder.isRecording()) {
            recorder.stop(true);
        }
        Log.d("whlwhl", "onPause");
    }

    /**
     * Registers the speech-finished receiver each time the screen returns, matching the unregister
     * in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bRealwearGlass) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_TTS_FINISHED);
            AndroidUtils.registerExportedReceiver(this, ttsReceiver, filter);
        }
        Log.d("whlwhl", "onResume");
    }

    /**
     * Removes the upload observer first so no later status tries to reach the page, shuts down
     * speech, then empties and destroys the WebView before the base class runs.
     */
    @Override
    public void onDestroy() {
        UploadManager.getInstance().deleteObserver(this);

        if (tts != null) {
            tts.shutdown();
            tts = null;
        }

        try {
            // Loading about:blank stops the current page's scripts and media before the view is
            // taken apart.
            mWebView.stopLoading();
            mWebView.loadUrl("about:blank");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mWebView != null) {
                // The WebView is detached from its parent before destroy is called, which the
                // WebView requires; errors during teardown are swallowed so super.onDestroy still
                // runs.
                ViewParent parent = mWebView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(mWebView);
                }

                mWebView.getSettings().setJavaScriptEnabled(false);
                mWebView.clearHistory();
                mWebView.clearView();
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Back never closes the screen here; it asks the page to go one step back and leaves any
     * closing to the page.
     */
    @Override
    public void onBackPressed() {
        callJavascriptFunction("javascript:backToPrevStep();");
    }

    /**
     * Before contentLoad has marked the page ready the back key finishes the activity, because the
     * page may not yet define backToPrevStep; after that it calls the page like onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebContentLoaded) {
                callJavascriptFunction("javascript:backToPrevStep();");
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page-load hooks: while a page loads the WebView is made invisible and the top loading row
     * shown, and once it finishes they swap back.
     */
    public void onPageFinished(WebView view, String url) {
        if (vLoadingView != null) {
            vLoadingView.setVisibility(View.GONE);
        }
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (vLoadingView != null) {
            vLoadingView.setVisibility(View.VISIBLE);
        }
        if (mWebView != null) {
            mWebView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only logs the id of the finished utterance; speech sends TTS_REQUEST_CODE as that id.
     */
    private BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_TTS_FINISHED)) {
                Log.d("TTSExample", "Done Speaking, TTS_ID=" + intent.getIntExtra(EXTRA_ID, 0));
            }
        }
    };

    /**
     * evaluateJavascript must be called on the UI thread, which is why the background callbacks in
     * this class post through runOnUiThread before calling this.
     */
    public void callJavascriptFunction(String script) {
        mWebView.evaluateJavascript(script, null);
    }

    private TextToSpeech tts;

    /**
     * Called by the page when its content is ready; from then on the back key goes to the page.
     */
    public void contentLoad() {
        mWebContentLoaded = true;
    }

    /**
     * Opens a file with the viewer that fits its MIME type. When the type is empty it is guessed
     * from the path; e.g. a null type for clip.mp4 that guesses video/mp4 opens ScreenVideoPlayer
     * with a one-item playlist.
     */
    public void showView(String filePath, String fileType) {
        // Forcing the type to empty makes every prefix test below fail and skips the PDF branch
        // too, so each file is handed to an external app through createOpenFileIntent.
        if (OPEN_EXTERNAL_APP) {
            fileType = "";
        } else {
            if (fileType == null || fileType.isEmpty()) {
                fileType = UiHelper.guessMimeType(this, filePath);
            }
        }

        if (fileType.startsWith("image/")) {
            Bundle photoBundle = new Bundle();
            photoBundle.putString("photo_uri", filePath);
            photoBundle.putInt("img_w", 0);
            photoBundle.putInt("img_h", 0);
            photoBundle.putString("sender", "");
            photoBundle.putString("uniqueid", UUID.randomUUID().toString());
            photoBundle.putBoolean("income", true);

            showScreen(ScreenPhotoViewer.class, photoBundle);
        } else if (fileType.startsWith("video/")) {
            Intent intent = new Intent(this, ScreenVideoPlayer.class);
            ArrayList<String> playList = new ArrayList();
            playList.add(filePath);

            Log.d("console", "View File:" + filePath);
            intent.putStringArrayListExtra("VP-playlist", playList);
            startActivity(intent);
        } else if (fileType.startsWith("audio/")) {
            // Audio toggles: a call while playing stops playback, and the next call starts the
            // file again from the beginning; the player is made once and reused.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            } else {
                try {
                    mPlayer.reset();
                    mPlayer.setDataSource(filePath);
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (!fileType.equalsIgnoreCase("application/pdf") && !fileType.equalsIgnoreCase("pdf")) {
            // Any type that is not image, video, audio or PDF goes to an external app; when none
            // can open it, the path is logged as a crash message and the exception is thrown
            // again.
            try {
                startActivity(UiHelper.createOpenFileIntent(this, filePath));
            } catch (ActivityNotFoundException e) {
                AppLogger.logCrashMessage("WebView view file > " + filePath);
                throw e;
            }
        } else {
            // Both application/pdf and the bare type pdf open the built-in PDF viewer.
            Bundle bundle = new Bundle();
            bundle.putString("file_path", filePath);
            showScreen(ScreenPDFViewer.class, bundle);
        }
    }

    /**
     * Opens the meeting creation screen with the participant list shown, passing the page title
     * when one was given.
     */
    public void makeCall() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_participants", true);
        if (mTitle != null && !mTitle.isEmpty()) {
            bundle.putString("title", mTitle);
        }
        BaseScreen.showScreen(this, ScreenMCUCreateNewMeeting_ChinaMobile.class, bundle);
    }

    /**
     * Path of the last recorded video; read when the ACTION_CAPTURE_VIDEO result comes back.
     */
    private String mRecordFile;
    public static final int ACTION_CAPTURE_VIDEO = 15;
    public static final int REQUEST_CALL_CONTACT = 101;
    private static final int TTS_REQUEST_CODE = 16;
    /**
     * Values stored in pendingActionCode so onPermissionGranted knows which action to resume after
     * a permission request.
     */
    private static final int ACTION_PERMISSION_CAPTURE_PHOTO = 900;
    private static final int ACTION_PERMISSION_CAPTURE_VIDEO = 901;
    private static final int ACTION_PERMISSION_RECORD_VOICE = 902;
    private static final int ACTION_PERMISSION_GET_LOCATION = 903;

    /**
     * Captures a photo with request code 12 once camera and storage permissions are granted;
     * location is requested first so the result JSON can carry it.
     */
    public void takePhoto() {
        String[] permissions = checkRequiredPermissions(PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
        pendingActionCode = ACTION_PERMISSION_CAPTURE_PHOTO;
        if (permissions == null) {
            getMyLocation();
            startHqPhotoCapturer("", 12, false);
        } else {
            requestRequiredPermissions(permissions);
        }
    }

    /**
     * Same pattern as takePhoto for video: with camera, audio and storage permissions granted it
     * refreshes the location and chooses a camera in handleRecordVideo.
     */
    public void recordVideo() {
        String[] perms = checkRequiredPermissions(PermissionUtils.CAMERA_AUDIO_STORAGE_PERMISSIONS);
        pendingActionCode = ACTION_PERMISSION_CAPTURE_VIDEO;
        if (perms == null) {
            getMyLocation();
            handleRecordVideo();
        } else {
            requestRequiredPermissions(perms);
        }
    }

    /**
     * Builds a dialog from a JSON array of buttons and reports the chosen index to the page
     * function named by callback. Invalid JSON is swallowed, and the dialog is still shown with
     * whatever was set before the failure.
     */
    public void showDialog(String title, String message, String callback, String json) {
        Log.e("console", "JS showConfirm:" + title + ", " + message + "," + json + ", " + callback);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        try {
            JSONArray buttons = new JSONArray(json);
            int length = buttons.length();
            // More than three entries turn the dialog into a list: the message becomes the title,
            // cancel entries become the negative button and all other texts become list items.
            boolean isListType = length > 3;

            ArrayList<String> array = new ArrayList<>();

            if(isListType) {
                builder.setTitle(message);
            } else {
                builder.setTitle(title);
                builder.setMessage(message);
            }

            boolean bCancelable = false;
            // Without the list layout, a button marked cancel closes the dialog with no callback;
            // the last entry in the array becomes the positive button, earlier entries the neutral
            // one; each reports its own array index.
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = buttons.getJSONObject(i);
                boolean isCancel = jsonObject.has("cancel") ? jsonObject.getBoolean("cancel") : false;
                if (isListType) {
                    if (!isCancel) {
                        array.add(jsonObject.has("text") ? jsonObject.getString("text") : "");
                    } else {
                        builder.setNegativeButton(jsonObject.has("text") ? jsonObject.getString("text") : "Cancel", null);
                        bCancelable = true;
                    }
                } else {
                    if (isCancel) {
                        builder.setNegativeButton(jsonObject.has("text") ? jsonObject.getString("text") : "", null);
                        bCancelable = true;
                    } else {
                        if (i < length - 1) {
                            int index = i;
                            builder.setNeutralButton(jsonObject.has("text") ? jsonObject.getString("text") : "", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (callback != null) {
                                                callJavascriptFunction("javascript:" + callback + "(" + index + ");");
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            int index = i;
                            builder.setPositiveButton(jsonObject.has("text") ? jsonObject.getString("text") : "", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (callback != null) {
                                                callJavascriptFunction("javascript:" + callback + "(" + index + ");");
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }

            // The dialog can be dismissed from outside only when some entry was marked cancel.
            builder.setCancelable(bCancelable);

            if(isListType) {
                // List picks are reported one-based; e.g. with five entries the first item calls
                // callback(1). Because cancel entries are left out of the list, a cancel entry
                // before the items shifts the numbers relative to the array.
                builder.setItems(array.toArray(new CharSequence[array.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (callback != null) {
                                    callJavascriptFunction("javascript:" + callback + "(" + (whichButton+1) + ");");
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
        }

        builder.create().show();
    }

    /**
     * Two-button confirm: the positive button calls callback with which+1, and the negative button
     * only closes the dialog, with no callback.
     */
    public void showConfirm(String title, String message, String yes, String no, String callback) {
        Log.e("console", "JS showConfirm:" + title + ", " + message + "," + yes + ", " + no + ", " + callback);
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (callback != null) {
                                    callJavascriptFunction("javascript:" + callback + "(" + (i + 1) + ");");
                                }
                            }
                        });
                    }
                }).setNegativeButton(no, null).show();

    }

    /**
     * Both launchers tag the camera with KEY_REQUEST_CODE 777, which handleActivityResult uses to
     * route the result to the 777 branch of onActivityResult.
     */
    private void recordVideoByExternalCamera() {
        // Stops listening for USB devices before the camera screen takes over.
        unregisterUsbReceiverBS();

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_REQUEST_CODE", 777);
        ScreenCameraMain.launchExternalCamera(WebViewActivity.this, activityResultLauncher, bundle);
    }

    /**
     * The USB listener is dropped only when no call is active, matching handleRecordVideo, which
     * registers it only in that case.
     */
    private void recordVideoByMainCamera() {
        if (AvCallSession.findActiveSession() == null) {
            unregisterUsbReceiverBS();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_REQUEST_CODE", 777);
        bundle.putBoolean("KEY_FORCE_LANDSCAPE", alwaysLandscape);
        ScreenCameraMain.launchMainCamera(WebViewActivity.this, activityResultLauncher, bundle);
    }

    /**
     * Handles code 1010 from onPermissionRequest: the stored page request is granted only when
     * every asked permission was granted and denied otherwise; all other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("CONSOLE", "camera allow:" + requestCode + ", webRequest=" + webRequest);

        // simulate handleRequestPermissionsResult from webview api
        if (requestCode == 1010 && webRequest != null) {
            boolean permissionsAccepted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsAccepted = false;
                    break;
                }
            }

            if (permissionsAccepted == true) {
                Log.e("CONSOLE", "camera allow");
                webRequest.grant(webRequest.getResources());
            } else {
                Log.e("CONSOLE", "camera deny");
                webRequest.deny();
            }

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Chooses the camera for video. The stored setting, falling back to AppFlags.connectionType,
     * decides: 1 or 2 means a USB camera may be used, but only when no call is active and the
     * helper reports one attached.
     */
    private void handleRecordVideo() {
        if (AvCallSession.findActiveSession() == null) {
            registerUsbReceiverBS();
        }

        int cameraType = getEngine().getSettings().getInt("WHICH_CAMERA_USE_TAKING_RECORD", app.util.AppFlags.connectionType);
        boolean isUSBCameraFound = cameraType == 1 || cameraType == 2;

        if (isUSBCameraFound && AvCallSession.findActiveSession() == null) {
            // R() on the camera helper must be above zero for a USB camera to count as found;
            // otherwise the main camera is used even with setting 1 or 2.
            isUSBCameraFound = mCameraHelperBS != null && mCameraHelperBS.R() > 0;

            if (isUSBCameraFound) {
            	// Setting 2 lets the user choose: item 0 is the main camera and item 1 the
            	// external one. Setting 1 goes straight to the external camera.
            	if(cameraType == 2) {
                    DialogHelper.createItemsDialog(this,
                            0,
                            getString(R.string.text_camera),
                            getResources().getStringArray(R.array.menu_camera_for_hq_photo),
                            (dialog, which) -> {
                                if (which == 1) {
                                    recordVideoByExternalCamera();
                                } else if (which == 0) {
                                    recordVideoByMainCamera();
                                }
                            }, null, null);
                    return;
                }else{
                    recordVideoByExternalCamera();
                    return;
                }
            }
        }

        recordVideoByMainCamera();
    }

    /**
     * Plain barcode scan; the result reaches the page through handleQRContent.
     */
    public void startScanning() {
        openBarcodeScanner();
    }

    /**
     * Same permission pattern as takePhoto, but stores code 14 and captures with request code 13,
     * the AI recognition capture whose result needs a QR code on the image.
     */
    private void aiRecognition() {
        String[] permissions = checkRequiredPermissions(PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
        pendingActionCode = 14;
        if (permissions == null) {
            startHqPhotoCapturer("", 13, false);
        } else {
            requestRequiredPermissions(permissions);
        }
    }

    /**
     * Decides between AI recognition and a plain barcode scan. Only type aiassistance with JSON
     * content that has a non-empty meth or a set boolean flag starts recognition; every other
     * case, including parse errors, falls through to the barcode scanner.
     */
    public void startScanning(String type, String content) {
        Log.d("inspection", "Key:" + type + ", Param:" + content);

        if (!TextUtils.isEmpty(content)) {
            try {
                // Undoes the page's quoting; e.g. "{\"meth\":\"m\"}" with its outer quotes becomes
                // {\"meth\":\"m\"} in trimmed and {"meth":"m"} in value, which is then parsed.
                String trimmed = NgnStringUtils.removeSurrounding(content, "\"");
                String value = trimmed.replace("\\\"", "\"");
                Log.d("inspection", "Key:" + type + ", Param:" + value);

                JSONObject jsonObject = new JSONObject(value);
                String meth = jsonObject.optString("meth", "");
                if (!meth.isEmpty() || jsonObject.optBoolean("taipowerAI")) {
                    if ("aiassistance".equals(type)) {
                        // the param is handed back to the page still in its escaped form
                        scanningParam = trimmed;

                        // The required codes come from data.rows[key].requires; any missing level
                        // leaves requires null and no list is sent.
                        String key = jsonObject.optString("key");

                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray requires = null;
                        if(data != null) {
                            JSONObject rows = data.optJSONObject("rows");
                            if(rows != null) {
                                JSONObject info = rows.optJSONObject(key);
                                if(info != null) {
                                    requires = info.optJSONArray("requires");
                                }
                            }
                        }
                        Log.d("inspection", "Requires:" + requires);

                        // pendingBundle is made again on each AI scan so required codes from an
                        // earlier scan don't carry over; empty strings in requires are skipped.
                        pendingBundle = new Bundle();
                        if (requires != null) {
                            AppLog.trace("Requires:" + requires.toString());
                            ArrayList<String> req = new ArrayList<>();
                            try {
                                for (int i = 0; i < requires.length(); i++) {
                                    String r = requires.get(i).toString();
                                    if (!TextUtils.isEmpty(r)) {
                                        req.add(r);
                                    }
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            pendingBundle.putStringArrayList("required_codes", req);
                        }

                        aiRecognition();
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }

        openBarcodeScanner();
    }

    /**
     * Sends scanned text to the page. Backslashes are doubled before quotes and line breaks are
     * escaped, so the backslashes those steps add are not doubled again.
     */
    @Override
    protected void handleQRContent(String content) {
        if (TextUtils.isEmpty(content)) {
            UiHelper.showToast(this, R.string.qr_code_wrong_format, 0);
        } else {
            // escape the scanned text so it stays a plain JS string literal
            String escaped = content.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String script = "javascript:setScanningResult('" + escaped + "');";
            AppLog.trace("INSPECTION handleActionContent scan content: " + script);
            callJavascriptFunction(script);
        }
    }

    /**
     * Param of the last AI scan, kept for RecognitionThread, which passes it back when the result
     * is ready.
     */
    private String scanningParam = "";

    /**
     * Reports a recognition result as JSON inside a single-quoted JavaScript string. Each field is
     * escaped twice: first as JSON, then for the JavaScript literal; param is inserted raw, since
     * it already holds escaped JSON text.
     */
    protected void setTaipowerAIResult(String code, String name, String value, String accuracy, String param) {
        AppLog.trace("INSPECTION handleActionContent param: " + param);
        String index = String.format("{\"result\": {\"code\": \"%s\", \"name\": \"%s\", \"value\": \"%s\", \"accuracy\": \"%s\"}, \"param\": %s}",
                toJsLiteralText(jsonFieldText(code)), toJsLiteralText(jsonFieldText(name)),
                toJsLiteralText(jsonFieldText(value)), toJsLiteralText(jsonFieldText(accuracy)), param);
        String script = "javascript:addScanningResult('" + index + "');";
        AppLog.trace("INSPECTION handleActionContent scan content: " + script);
        callJavascriptFunction(script);
    }

    /**
     * JSONObject.quote escapes the text and wraps it in quotes; the quotes are cut off so the text
     * can go between the format's own quotes. e.g. a"b gives a\"b, and a null field gives the text
     * null.
     */
    private static String jsonFieldText(String s) {
        String quoted = JSONObject.quote(String.valueOf(s));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Continuing the a"b example, a\"b becomes a\\"b; the page's string literal turns that back
     * into a\"b, which parses as JSON to a"b.
     */
    private static String toJsLiteralText(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Speaks the given text. With bRealwearGlass set it goes out as a broadcast tagged with
     * TTS_REQUEST_CODE; otherwise the local engine speaks it, cutting off any speech in progress,
     * or a notice explains why it can't.
     */
    public void speech(String text) {
        if (bRealwearGlass) {
            Intent ttsIntent = new Intent(ACTION_TTS);
            ttsIntent.putExtra(EXTRA_TEXT, text);
            ttsIntent.putExtra(EXTRA_ID, TTS_REQUEST_CODE);
            ttsIntent.putExtra(EXTRA_PAUSE, false);
            sendBroadcast(ttsIntent);
        } else {
            if (tts != null) {
                if (mTTLSReady == 1) {
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                    // The speech plays on the notification audio stream; QUEUE_ADD has nothing to
                    // queue behind because any speech in progress was stopped just before.
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
                    tts.speak(text, TextToSpeech.QUEUE_ADD, params);
                } else if (mTTLSReady == 0) {
                    openDialog(R.string.notice, R.string.not_support_tts, R.string.string_ok, null);
                } else {
                    openDialog(R.string.notice, R.string.tts_not_support_current_lang, R.string.string_ok, null);
                }
            }
        }
    }

    /**
     * Only stops the local engine; nothing is sent for the broadcast path.
     */
    public void stopSpeech() {
        if (!bRealwearGlass && tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the player is kept for reuse.
     */
    public void stopPlaying() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mPlayer != null) {
                    mPlayer.stop();
                }
            }
        });
    }

    /**
     * Requests audio and storage permissions with the record-voice code, then starts recording
     * directly or resumes through onPermissionGranted.
     */
    public void startVoiceRecording() {
        Log.e("console", "JS startVoiceRecording2: ");
        String[] perms = checkRequiredPermissions(new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        pendingActionCode = ACTION_PERMISSION_RECORD_VOICE;
        if (perms == null) {
            handleRecordVoice();
        } else {
            requestRequiredPermissions(perms);
        }
    }

    private void handleRecordVoice() {
        Log.d("console", "handleRecordVoice");
        startRecordVoice();
    }

    /**
     * Records audio to a new timestamped m4a file in the media directory, stopping any playback
     * first. The recorder and its listener are made once and reused, so the listener reads the
     * recorder field as it is when each callback runs.
     */
    private void startRecordVoice() {
        if (recorder == null) {
            recorder = new AudioRecorder();
            recorder.setListener(new BaseRecorder.RecorderListener() {
                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AppContext.getContext(), R.string.can_not_record_your_audio, Toast.LENGTH_SHORT).show();
                            Log.d("console", "onFailure");
                            // State codes sent to the page: -1 with an empty text for failure, 0
                            // with an empty text when recording starts, and 0 with a path JSON
                            // when it ends.
                            callJavascriptFunction("javascript:setVoiceRecordingState(-1, '');");
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    onFailure();
                }

                @Override
                public void onStart() {
                    Log.d("console", "onStart");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            callJavascriptFunction("javascript:setVoiceRecordingState(0, '');");
                        }
                    });
                }

                // A finished recording is reported only when the output file exists; a missing
                // file or recorder is reported as a failure.
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("console", "onSuccess");
                            if (recorder == null) {
                                Log.d("console", "onSuccess2");
                                onFailure();
                            } else {
                                File outputFile = recorder.getOutputFile();
                                if (outputFile != null && outputFile.exists()) {
                                    String json = String.format("{\"path\":\"%s\", \"content\":\"\"}", outputFile.getAbsolutePath());
                                    Log.d("console", "onSuccess:" + json);
                                    callJavascriptFunction("javascript:setVoiceRecordingState(0, '" + json + "');");
                                } else {
                                    Log.d("console", "onSuccess1");
                                    onFailure();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onPrepared() {
                }
            });
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
        DateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
        recorder.setOutputPath(AppContext.getMediaDir().getAbsolutePath() + "/AUD_" + df.format(new Date()).toString() + ".m4a");
        recorder.start();
    }

    /**
     * Stopping uses stop(false), while onPause uses stop(true); exceptions from the recorder are
     * swallowed.
     */
    public void stopVoiceRecording() {
        Log.e("console", "JS stopVoiceRecording: ");
        stopRecord();
    }

    private void stopRecord() {
        try {
            if (recorder != null) {
                recorder.stop(false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Results from the activity-result launcher carry their request code in the KEY_REQUEST_CODE
     * extra; results without data or without that extra are dropped, and the rest go through
     * onActivityResult.
     */
    @Override
    protected void handleActivityResult(ActivityResult result) {
        int requestCode = -1;
        if (result.getData() != null) {
            requestCode = result.getData().getIntExtra("KEY_REQUEST_CODE", -1);
        }

        if (requestCode != -1) {
            onActivityResult(requestCode, result.getResultCode(), result.getData());
        }
    }

    /**
     * Context of the current page item set by setItemInfo; itemId is sent with photo and video
     * results and attached to new uploads.
     */
    private String task;
    private String code;
    private String itemId;

    public void setItemInfo(String code, String task, String id) {
        this.code = code;
        this.task = task;
        this.itemId = id;
    }

    /**
     * Base-class capture hook: refreshes location, then captures with request code 13 for action
     * 14 and 12 for any other action.
     */
    @Override
    protected boolean handleCameraCaptureImage(int action) {
        getMyLocation();

        String description = "";
        int requestCode = action == 14 ? 13 : 12;
        startHqPhotoCapturer(description, requestCode, false);
        return true;
    }

    /**
     * Sends a video to the page as JSON with path, Unix time in seconds, cached location and
     * rounded duration in seconds.
     */
    private void uploadVideo(String filePath) {
        AppLog.trace("INSPECTION @uploadVideo mRecordFile = " + filePath);

        try {
            // wait up to one second for the recorded file to be written
            int count = 0;
            while (count < 5 && new File(filePath).length() <= 0) {
                Thread.sleep(200);
                count++;
            }
        } catch (Exception e) {

        }

        // If building the JSON fails, the bare path is sent instead.
        String j = filePath;
        try {
            JSONObject json = new JSONObject();
            json.put("path", filePath);
            json.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            if (locationInfo != null || nativeLocationInfo != null) {
                JSONObject l = new JSONObject();
                try {
                    l.put("lat", (locationInfo != null ? locationInfo : nativeLocationInfo).latitude);
                    l.put("lon", (locationInfo != null ? locationInfo : nativeLocationInfo).longitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                json.put("location", l);
                json.put("position", (locationInfo != null ? locationInfo.fullAdd != null ? locationInfo.fullAdd : "" : nativeLocationInfo.fullAdd != null ? nativeLocationInfo.fullAdd : "").replaceAll("'", ""));
            }

            // Duration comes from a temporary MediaPlayer that is always released; when it can't
            // be read the field is left out. Rounding adds half a second: 12499 ms gives 12 and
            // 12500 ms gives 13.
            int videoDuration = -1;
            MediaPlayer player = null;
            try {
                player = MediaPlayer.create(getBaseContext(), Uri.parse(filePath));
                videoDuration = player.getDuration();
                videoDuration = (videoDuration + 500) / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (player != null) {
                    player.release();
                }
            }

            if (videoDuration != -1) {
                json.put("duration", videoDuration);
            }

            j = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The second argument is itemId, or '' when setItemInfo was never called.
        String script = "javascript:setVideoData3('" + j + "', '" + (itemId != null ? itemId : "") + "');";
        AppLog.trace("INSPECTION video: " + script);
        callJavascriptFunction(script);
    }

    /**
     * Cancels every queued and running upload in UploadManager, not only those started from this
     * page.
     */
    public void cancelUpload() {
        UploadManager.getInstance().cancelAll();
    }

    /**
     * Queues one upload tagged with the current itemId; the token is stored as the task's folder.
     * Progress and outcome come back through update.
     */
    public void uploadFileV2(String token, String url, String fileName, String fileId, String multipart, String id, Map<String, String> headers) {
        UploadTask task = new UploadTask(fileName, url, "", itemId);
        task.setMetadata(fileId, multipart, id);
        task.folder = token;
        task.headers = headers;
        UploadManager.getInstance().enqueue(task);
    }

    /**
     * Relays UploadManager status to the page. Calls may come from an upload thread, so every
     * script is posted to the UI thread; the item id is taken from the status bundle, not the
     * itemId field.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof UploadManager) {
            // statusCode: 1 progress, 2 finished, above 2 failed
            Bundle b = (Bundle) o;
            String itemId = b.getString("itemId");
            String fileName = b.getString("fileName");
            int statusCode = b.getInt("statusCode");
            Thread t = Thread.currentThread();
            if (statusCode == 1) {
                int progress = b.getInt("progress");
                // Progress is logged only at multiples of ten, e.g. 30 but not 35, while every
                // value is still sent to the page.
                if (progress % 10 == 0) {
                    UploadManager.log("WebView update 1: " + StringUtil.bundleToString(b) + ", " + t.getId() + ", " + t.getName());
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        String script = "javascript:setUploadProgress2(" + progress + ", '" + itemId + "', '" + toJsLiteralText(String.valueOf(fileName)) + "')";
                        callJavascriptFunction(script);
                    }
                });
            } else {
                UploadManager.log("WebView update 2: " + StringUtil.bundleToString(b));
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Status 2 reports a finished upload; codes above 2 report a failure with
                        // the error text from the bundle. Any other status sends nothing.
                        if (statusCode == 2) {
                            callJavascriptFunction("javascript:setUploadFinished('" + itemId + "', '" + toJsLiteralText(String.valueOf(fileName)) + "')");
                        } else if (statusCode > 2) {
                            String err = b.getString("error");
                            callJavascriptFunction("javascript:setUploadFailed('" + toJsLiteralText(String.valueOf(err)) + "', '" + itemId + "', '" + toJsLiteralText(String.valueOf(fileName)) + "')");
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs native pointer recognition off the UI thread, then on the UI thread dismisses the
     * progress dialog, watermarks the image, and sends both the reading and the photo JSON to the
     * page.
     */
    class RecognitionThread extends Thread {
        final String qrContent;
        final String imagePath;
        final WebViewActivity activity;

        RecognitionThread(WebViewActivity activity, String path, String content) {
            this.activity = activity;
            imagePath = path;
            qrContent = content;
        }

        @Override
        public void run() {
            setName("Recognition Thread");

            AppLog.trace("INSPECTION pointerRecognitionFromJNI begin ");
            // One-element arrays act as output parameters for the native call: name, values, error
            // status, output type, and the result image's width and height.
            String resultName[] = new String[1];
            double resultValue[] = new double[3];
            int error_status[] = new int[1];
            int output_type[] = new int[1];
            int output_wh[] = new int[2];
            int[] output_image = Recognition.pointerRecognitionFromJNI(imagePath, qrContent, resultName, resultValue, error_status, output_type, output_wh);
            AppLog.trace("INSPECTION pointerRecognitionFromJNI end: " + resultName[0] + "," + resultValue[0] + "," + error_status[0] + "," + output_type[0]);

            // Checked here to avoid posting to a closing activity, and again inside the runnable
            // because the activity may finish before it runs.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                int w = output_wh[0];
                int h = output_wh[1];
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
                            activity.mProgressDialog.dismiss();
                        }
                        activity.mProgressDialog = null;

                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            // Output type -1 shows the error with the returned name, but the image
                            // and result are still processed below.
                            if (output_type[0] == -1) {
                                activity.openDialog(R.string.notice, activity.getString(R.string.str_aiscan_error) + "\n\n" + resultName[0], R.string.string_ok, null);
                            }
                            Bitmap output = null;
                            // The native pixels are ARGB ints in rows of w; if the bitmap can't be
                            // built the error is swallowed, output stays null and the image on
                            // disk is left unwatermarked.
                            if (output_image != null) {
                                try {
                                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                    bitmap.setPixels(output_image, 0, w, 0, 0, w, h);
                                    output = bitmap;
                                } catch (Throwable th) {
                                }
                            }
                            // Turns the reading into text by output type: 0 gives three decimals
                            // (12.3456 becomes 12.346), 1 gives OPEN for 0 and CLOSE otherwise, 2
                            // gives OFF for 0 and ON otherwise, and any other type gives an empty
                            // string.
                            String value = output_type[0] == 0 ? String.format("%.3f", resultValue[0]) : output_type[0] == 1 ? resultValue[0] == 0 ? "OPEN" : "CLOSE" : output_type[0] == 2 ? resultValue[0] == 0 ? "OFF" : "ON" : "";
                            String accuracy = "";
                            // Accuracy is set only for output types 0 and up: error status 0 is
                            // correct, -1 warning, -2 alarm, and any other value incorrect.
                            if (output_type[0] >= 0) {
                                accuracy = error_status[0] == 0 ? activity.getString(R.string.str_correct) : error_status[0] == -1 ? activity.getString(R.string.str_warning) : error_status[0] == -2 ? activity.getString(R.string.str_alarm) : activity.getString(R.string.str_incorrect);
                            }
                            if (output != null) {
                                // The watermark holds the QR text, the result name and the user
                                // name, and overwrites the original image file; by width the size
                                // is 51 from 2500, 41 from 2000, 10 up to 1200, and 31 between,
                                // e.g. 1600 gives 31.
                                String username = UserAccount.getInstance().getAccountInfo().getName();
                                Log.d("whlwhl", w + "x" + h);

                                // watermark size follows the image width
                                if (w >= 2500) {
                                    Bitmap watermarked = WatermarkFactory.getInstance().createSingleCornerWatermark(output, qrContent + " " + resultName[0] + " - " + username, 51, 0);
                                    MediaFileHelper.saveBitmapToPath(watermarked, imagePath);
                                } else if (w >= 2000) {
                                    Bitmap watermarked = WatermarkFactory.getInstance().createSingleCornerWatermark(output, qrContent + " " + resultName[0] + " - " + username, 41, 0);
                                    MediaFileHelper.saveBitmapToPath(watermarked, imagePath);
                                } else if (w <= 1200) {
                                    Bitmap watermarked = WatermarkFactory.getInstance().createSingleCornerWatermark(output, qrContent + " " + resultName[0] + " - " + username, 10, 0);
                                    MediaFileHelper.saveBitmapToPath(watermarked, imagePath);
                                } else {
                                    Bitmap watermarked = WatermarkFactory.getInstance().createSingleCornerWatermark(output, qrContent + " " + resultName[0] + " - " + username, 31, 0);
                                    MediaFileHelper.saveBitmapToPath(watermarked, imagePath);
                                }
                            }

                            // The reading goes to the page before the photo, and carries the scan
                            // param saved by startScanning.
                            activity.setTaipowerAIResult(qrContent, resultName[0], value, accuracy, activity.scanningParam);

                            // The photo JSON is built like the one in onActivityResult, with the
                            // path of the watermarked file; the bare path is sent if building it
                            // fails.
                            String json = imagePath;
                            try {
                                JSONObject j = new JSONObject();
                                j.put("path", imagePath);
                                j.put("time", String.valueOf(System.currentTimeMillis() / 1000));
                                if (activity.locationInfo != null || activity.nativeLocationInfo != null) {
                                    JSONObject l = new JSONObject();
                                    try {
                                        l.put("lat", (activity.locationInfo != null ? activity.locationInfo : activity.nativeLocationInfo).latitude);
                                        l.put("lon", (activity.locationInfo != null ? activity.locationInfo : activity.nativeLocationInfo).longitude);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    j.put("location", l);
                                    j.put("position", (activity.locationInfo != null ? activity.locationInfo.fullAdd != null ? activity.locationInfo.fullAdd : "" : activity.nativeLocationInfo.fullAdd != null ? activity.nativeLocationInfo.fullAdd : "").replaceAll("'", ""));
                                }
                                json = j.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String script = "javascript:setPhotoData3('" + json + "', '" + (activity.itemId != null ? activity.itemId : "") + "');";
                            AppLog.trace("INSPECTION picture: " + script);
                            activity.callJavascriptFunction(script);
                        }
                    }
                });
            }
        }
    }

}
