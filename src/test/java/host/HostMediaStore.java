package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric lacks. Set up for
 * every run (robolectric.properties): this shadow of the package manager resolves the authority to {@link Provider},
 * as a device's package manager resolves it to its media provider. {@link Scanner} is the device's media scanner.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostMediaStore extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected ProviderInfo resolveContentProvider(String authority, int flags) {
        if (!MediaStore.AUTHORITY.equals(authority)) return super.resolveContentProvider(authority, flags);
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = Provider.class.getName();
        info.exported = true;
        info.applicationInfo = new ApplicationInfo(); // as a device's media provider: an app of its own
        info.applicationInfo.packageName = "com.android.providers.media";
        return info;
    }

    /** MediaScannerConnection.scanFile, whose caller hears of each file scanned (Robolectric's only records them). */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (int i = 0; callback != null && i < paths.length; i++) {
                callback.onScanCompleted(paths[i], null);
            }
        }
    }

    /**
     * The media rows in SQLite, by collection (content://media/external/video/media and the others): an insert
     * (relative path and display name) makes the item's file under the external storage, which the writer fills
     * through openFileDescriptor; once the item is no longer pending, its size and, for an MP4, its duration (the
     * movie header's) are read from the file. Pending items are left out of queries.
     */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table files (_id integer primary key autoincrement, media_type text, _display_name text,"
                    + " mime_type text, relative_path text, _data text, datetaken integer, date_added integer,"
                    + " is_pending integer default 0, _size integer, duration integer, bucket_id text, bucket_display_name text)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                dir.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            row.put("media_type", collection(uri));
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            long id = db.insertOrThrow("files", null, row);
            scan(id);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int count = db.update("files", values, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
            scan(ContentUris.parseId(uri));
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> values = new ArrayList<>(Collections.singletonList(collection(uri)));
            if (isItem(uri)) values.add(String.valueOf(ContentUris.parseId(uri)));
            if (args != null) values.addAll(Arrays.asList(args));
            String where = "media_type = ? and is_pending = 0" + (isItem(uri) ? " and _id = ?" : "")
                    + (selection == null ? "" : " and (" + selection + ")");
            return db.query("files", projection, where, values.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        @Override
        public String getType(Uri uri) {
            return isItem(uri) ? column(ContentUris.parseId(uri), MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(column(ContentUris.parseId(uri), MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /** "video", "images", "audio" or "file": the collection's name in the uri. */
        private static String collection(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        private static boolean isItem(Uri uri) {
            return uri.getPathSegments().size() > 3;
        }

        private String column(long id, String name) {
            try (Cursor row = db.query("files", new String[]{name}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
                return row.moveToFirst() ? row.getString(0) : null;
            }
        }

        /** As the device's media scanner: the size and duration of an item that is no longer pending. */
        private void scan(long id) {
            if (!"0".equals(column(id, MediaStore.MediaColumns.IS_PENDING))) return;
            File file = new File(column(id, MediaStore.MediaColumns.DATA));
            ContentValues scanned = new ContentValues();
            scanned.put(MediaStore.MediaColumns.SIZE, file.length());
            try {
                scanned.put(MediaStore.MediaColumns.DURATION, durationMs(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            db.update("files", scanned, "_id = ?", new String[]{String.valueOf(id)});
        }

        /** The duration that an MP4's movie header (moov/mvhd) gives, in milliseconds; 0 without one. */
        static long durationMs(ByteBuffer mp4) {
            for (int at = 0, end = mp4.limit(); at + 8 <= end; ) {
                int size = mp4.getInt(at);
                String type = new String(mp4.array(), at + 4, 4, StandardCharsets.US_ASCII);
                if (type.equals("moov")) {
                    end = at + size;
                    at += 8;
                } else if (type.equals("mvhd")) {
                    boolean wide = mp4.get(at + 8) == 1;
                    long scale = mp4.getInt(at + (wide ? 28 : 20));
                    long units = wide ? mp4.getLong(at + 32) : mp4.getInt(at + 24) & 0xffffffffL;
                    return units * 1000 / scale;
                } else if (size < 8) {
                    break;
                } else {
                    at += size;
                }
            }
            return 0;
        }
    }
}
