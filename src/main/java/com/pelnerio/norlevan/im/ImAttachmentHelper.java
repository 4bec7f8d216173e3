package com.pelnerio.norlevan.im;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnerio.norlevan.maps.BaiduMapTrack;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.maps.MapTrack;
import com.pelnerio.norlevan.screen.ScreenCameraMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;

import app.ar.ChatUtils;
import app.notification.AppContext;

/**
 * Gets the attachments a chat sends: photos and videos from the app's camera (results come back
 * with KEY_REQUEST_CODE), videos and pictures from the gallery, a place picked on the map screen
 * (returned to the screen's onActivityResult under request code 16, read as a location:// URI),
 * contact cards written as vCard files; and shows a received location on the map screen. Also
 * decides Google or Baidu maps.
 */
public class ImAttachmentHelper {

    private static final int PICK_VIDEO = 15;
    private static final int PICK_LOCATION = 16;
    private static final int PICK_PHOTO = 13;

    /** -1: decided by Google Play services; 0: Google; 1: Baidu (the login's map_type). */
    private static int mapOverride = -1;
    /** A capture whose result may come back without data; the chat screen replays it on resume. */
    private static String pendingPath;

    private final Activity activity;

    public ImAttachmentHelper(Activity activity) {
        this.activity = activity;
    }

    // --- maps ---

    public static boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isGoogleServiceAvailable(Context context) {
        return checkPlayServices(context);
    }

    public static void setMapOverride(int mapType) {
        mapOverride = mapType;
    }

    public static boolean shouldUseGoogleMaps(Context context) {
        if (mapOverride == 0) {
            return true;
        }
        if (mapOverride == 1) {
            return false;
        }
        return checkPlayServices(context);
    }

    /** The map screen of the chosen service, to pick a place; it comes back to the screen under request code 16. */
    public void openMapForService(LocationService.SourceService source) {
        Class<?> screen = source == LocationService.SourceService.Google ? MapTrack.class : BaiduMapTrack.class;
        activity.startActivityForResult(new Intent(activity, screen), PICK_LOCATION);
    }

    /** Shows a location a message carries on the map screen, in view mode. */
    public void showReceivedLocation(String latitude, String longitude) {
        Intent intent = new Intent(activity, shouldUseGoogleMaps(activity) ? MapTrack.class : BaiduMapTrack.class);
        intent.putExtra("view-mode", "1").putExtra("map-latitude", latitude).putExtra("map-longitude", longitude);
        activity.startActivity(intent);
    }

    // --- camera and gallery ---

    /** The app's camera for photos with the given watermark; results come back as camera_results. */
    public void openCamera(int maxCount, String watermarkType, ActivityResultLauncher<Intent> launcher) {
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 11);
        args.putBoolean("capture", true);
        args.putInt("max_count", maxCount);
        args.putString("watermarktype", watermarkType);
        ScreenCameraMain.launch(activity, launcher, args);
    }

    public void captureVideo(ActivityResultLauncher<Intent> launcher) {
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 12);
        ScreenCameraMain.launchForRecording(activity, launcher, args);
    }

    public void openCameraOrGallery(boolean gallery, ActivityResultLauncher<Intent> launcher) {
        if (gallery) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, PICK_PHOTO);
        } else {
            openCamera(1, "", launcher);
        }
    }

    /** Any file (pick source 20). */
    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, 20);
    }

    public void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_VIDEO);
    }

    public String processPickResult(int requestCode, Intent data) {
        return resolveResultPath(requestCode, data);
    }

    /** The file (or location URI) a picker returned: its data URI as a path, else a "path" extra, else the pending capture. */
    public String resolveResultPath(int requestCode, Intent data) {
        if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            if ("location".equals(uri.getScheme())) {
                return uri.toString();
            }
            String path = getPathFromUri(uri);
            return TextUtils.isEmpty(path) ? copyToCache(uri) : path;
        }
        if (data != null && data.hasExtra("LOCATION_LATLNG")) {
            return ChatUtils.buildLocationUri(data.getStringExtra("LOCATION_LATLNG"), data.getStringExtra("LOCATION_ADDRESS"), null);
        }
        if (data != null && !TextUtils.isEmpty(data.getStringExtra("path"))) {
            return data.getStringExtra("path");
        }
        return pendingPath;
    }

    private String copyToCache(Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        String name = "attachment_" + System.currentTimeMillis();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String display = new File(cursor.getString(0)).getName();
                if (!display.isEmpty() && !".".equals(display) && !"..".equals(display)) {
                    name = display;
                }
            }
        } catch (Exception e) {
            AppLog.info("ATTACHMENT name of " + uri + ": " + e);
        }
        File target = new File(activity.getCacheDir(), name);
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            AppLog.info("ATTACHMENT copy of " + uri + ": " + e);
            return null;
        }
    }

    public static String getPendingPath() {
        return pendingPath;
    }

    public static void clearPendingPath() {
        pendingPath = null;
    }

    /** A file: URI's path, or the file a content: URI of the media store stands for; else null. */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = AppContext.getContext().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                AppLog.info("ATTACHMENT path of " + uri + ": " + e);
            }
        }
        return null;
    }

    // --- voice messages and contact cards ---

    private static MediaPlayer player;

    /** Plays a received or sent voice message; a new one stops the one playing. */
    public void playAudio(String path) {
        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(activity, Uri.fromFile(new File(path)));
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /** Hands a received contact card to the device's contacts app to import. */
    public void importContact(File card) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", card);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/x-vcard")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }


    /** Writes the contact as a vCard file in the chat directory; null when it can't be written. */
    public String getContactCardPath(NgnContact contact) {
        File dir = AppContext.getChatDir();
        dir.mkdirs();
        File file = new File(dir, contact.getUserId() + ".vcf");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            writer.write("FN:" + contact.getDisplayName() + "\r\n");
            if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                writer.write("TEL:" + contact.getPhoneNumber() + "\r\n");
            }
            writer.write("UID:" + contact.getUserId() + "\r\n");
            writer.write("END:VCARD\r\n");
            return file.getAbsolutePath();
        } catch (Exception e) {
            AppLog.info("ATTACHMENT vcard of " + contact.getUserId() + ": " + e);
            return null;
        }
    }

    /** The name (FN) and phone (TEL) of a vCard file, under "name" and "phone". */
    public HashMap<String, String> parseVCard(String path) throws java.io.IOException {
        HashMap<String, String> card = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).split(";")[0].toUpperCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("FN")) {
                    card.put("name", value);
                } else if (key.equals("TEL") && !card.containsKey("phone")) {
                    card.put("phone", value);
                }
            }
        }
        return card;
    }
}
