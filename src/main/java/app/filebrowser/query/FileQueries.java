/*
 * Builds MediaStore queries, column names and display strings for the file browser, and sorts
 * files into numeric categories. FileInfoLoadTask reads the cursors these queries return by the
 * column names that the per-type getters give. Many choices branch on the running API level: from
 * Q the volume-specific content URIs and RELATIVE_PATH filters are used, earlier the legacy
 * external URIs and full DATA paths. Category codes run 1 video, 2 audio, 3 image, 4 document, 5
 * other, with 0 for directories.
 */
package app.filebrowser.query;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.model.FileInfo;
import app.notification.AppContext;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public abstract class FileQueries {
  // File extensions grouped by category, used by getFileCategory to return a category code
  private static List VIDEO_EXTENSIONS = Arrays.asList("mp4", "webm", "mkv", "flv", "vob", "ogv", "mpg", "mp2", "avi",
      "mov", "wmv", "asf", "amv", "m4p", "m4v", "mpeg", "3gp");
  /**
   * Overlaps with other lists are settled by check order in getFileCategory: webm counts as video
   * and raw as audio.
   */
  private static List AUDIO_EXTENSIONS = Arrays.asList("mp3", "aa", "aac", "aax", "amr", "awb", "m4a", "m4b", "ogg",
      "oga", "raw", "voc", "vox", "wav", "wma", "webm", "wv", "ogg");
  private static List IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "tif", "tiff", "bmp", "eps", "webp",
      "raw", "heic");
  /**
   * Entries are lowercase and are matched against the lowercased extension.
   */
  private static List DOC_EXTENSIONS = Arrays.asList("pdf", "txt", "ppt", "pptx", "xls", "xlsx", "dox", "docx");

  public static String[] IMAGE_PROJECTION = new String[]{
      MediaStore.Images.Media.DATA,
      BaseColumns._ID,
      MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
      MediaStore.Images.ImageColumns.BUCKET_ID,
      MediaStore.Images.Media.DATE_TAKEN,
      MediaStore.Images.Media.SIZE
  };

  public static String[] VIDEO_PROJECTION = new String[]{
      MediaStore.Video.Media.DATA,
      BaseColumns._ID,
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.Video.Media.DURATION,
      MediaStore.Video.Media.DATE_TAKEN,
      MediaStore.Video.Media.SIZE
  };

  public static String[] AUDIO_PROJECTION = new String[]{
      MediaStore.Audio.Media.DATA,
      BaseColumns._ID,
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.Audio.Media.DURATION,
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.DATE_TAKEN : MediaStore.Audio.Media.SIZE,
      MediaStore.Audio.Media.SIZE
  };

  /**
   * Same URI choice as imageContentUri, fixed once when the class loads.
   */
  public static Uri IMAGES_URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
      : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  public static Uri VIDEO_URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
      : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
  public static Uri AUDIO_URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
      : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

  /**
   * Newest first by capture time (audio before Q, which has no such column: by the date added).
   */
  public static String IMAGE_SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN + " DESC";
  public static String VIDEO_SORT_ORDER = MediaStore.Video.Media.DATE_TAKEN + " DESC";
  public static String AUDIO_SORT_ORDER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.DATE_TAKEN : MediaStore.Audio.Media.DATE_ADDED) + " DESC";

  /**
   * Both listed permissions must be granted; from API 33 the granular image and video read
   * permissions are checked, below it the legacy external storage read and write pair.
   */
  public static boolean hasMediaPermission(Context context) {
    if (Build.VERSION.SDK_INT >= 33) {
      if (ContextCompat.checkSelfPermission(context,
          Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
          ||
          ContextCompat.checkSelfPermission(context,
              Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
        return false;
      } else {
        return true;
      }
    } else {
      if (ContextCompat.checkSelfPermission(context,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
          ||
          ContextCompat.checkSelfPermission(context,
              Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        return false;
      } else {
        return true;
      }
    }
  }

  public static String toDisplayPath(Context context, String path) {
    // First swaps the external storage root for a localized label, then every slash for the arrow
    // string; if the root is /storage/emulated/0, /storage/emulated/0/DCIM/a.jpg becomes label,
    // arrow, DCIM, arrow, a.jpg.
    return path.replace(Environment.getExternalStorageDirectory().getPath(), context.getString(R.string.str_internal_storage)).replaceAll("/", context.getString(R.string.arrow));
  }

  public static String buildTitle(Context context, FileInfo.FileType fileType, String path) {
    StringBuilder sb = new StringBuilder();
    sb.append(getCategoryTitle(context, fileType));


    // An empty or null path leaves just the category title, e.g. the images label; otherwise the
    // arrow string separates title and path.
    if (!TextUtils.isEmpty(path)) {
      sb.append(context.getString(R.string.arrow));
      sb.append(path);
    }
    return sb.toString();
  }


  public static String getCategoryTitle(Context context, FileInfo.FileType fileType) {
    switch (fileType) {
      case Video:
        return context.getString(R.string.str_videos);
      case Image:
        return context.getString(R.string.str_images);
      case Audio:
        return context.getString(R.string.str_audio);
      case Doc:
        return context.getString(R.string.str_docs);
      default:
        // Any other type gets an empty title, so buildTitle then starts with the arrow or returns
        // an empty string.
        return "";
    }
  }

  public static Bitmap loadEmbeddedArt(File file) {
    Bitmap bm = null;


    MediaMetadataRetriever metadataRetriver = new MediaMetadataRetriever();
    byte[] art;
    try {
      // An exception from setDataSource propagates to the caller, but the finally block still
      // releases the retriever first.
      metadataRetriver.setDataSource(file.getPath());
      art = metadataRetriver.getEmbeddedPicture();
    } finally {
      try {
        metadataRetriver.release();
      } catch (Exception e) {
        // ignore
      }
    }


    // Null when the file has no embedded picture; decodeByteArray also yields null for bytes it
    // cannot decode.
    if (art != null) {
      bm = BitmapFactory.decodeByteArray(art, 0, art.length);
    }
    return bm;
  }

  /**
   * All images, newest capture first; the resolver may return a null cursor.
   */
  public static Cursor queryImages(Context context) {
    return context.getContentResolver().query(imageContentUri(),
        IMAGE_PROJECTION, null, null, IMAGE_SORT_ORDER);
  }

  public static Cursor queryImageByPath(Context context, String path) {
    // Exact match on the stored file path, bound as an argument rather than inlined; the video and
    // audio path queries follow the same shape.
    String where = MediaStore.Images.Media.DATA + " = ? ";
    String[] whereArgs = {path};

    return context.getContentResolver().query(imageContentUri(),
        IMAGE_PROJECTION, where, whereArgs, null);
  }

  public static Cursor queryAudioByPath(Context context, String path) {
    String where = MediaStore.Audio.Media.DATA + " = ? ";
    String[] whereArgs = {path};

    return context.getContentResolver().query(audioContentUri(),
        AUDIO_PROJECTION, where, whereArgs, null);
  }

  public static Cursor queryImagesByDate(Context context) {
    // Issues the same query, projection and order as queryImages.
    return context.getContentResolver().query(imageContentUri(),
        IMAGE_PROJECTION, null, null, IMAGE_SORT_ORDER);
  }


  public static Cursor queryVideoByPath(Context context, String path) {
    String where = MediaStore.Video.Media.DATA + " = ? ";
    String[] whereArgs = {path};

    return context.getContentResolver().query(videoContentUri(),
        VIDEO_PROJECTION, where, whereArgs, null);
  }

  public static Cursor queryMoviesFolder(Context context) {
    String where;
    String whereArgs;

    // From Q the filter matches the relative folder, e.g. Movies/AppName/, below Q the absolute
    // file path; one pattern serves both because it matches anywhere in the column.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      where = MediaStore.MediaColumns.RELATIVE_PATH + " like ? ";
    } else {
      where = MediaStore.Video.Media.DATA + " like ?";
    }
    // With an app name of Cam this yields %Movies/Cam%.
    whereArgs = "%" + Environment.DIRECTORY_MOVIES + "/" + NorleVan.getAppName() + "%";


    return context.getContentResolver().query(videoContentUri(),
        VIDEO_PROJECTION, where, new String[]{whereArgs}, VIDEO_SORT_ORDER);
  }

  public static Cursor queryMovieById(Context context, String id) {
    String where;
    String whereArgs;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      where = MediaStore.MediaColumns.RELATIVE_PATH + " like ? ";
    } else {
      where = MediaStore.Video.Media.DATA + " like ? ";
    }
    where += " and " + BaseColumns._ID + " = ? ";
    whereArgs = "%" + Environment.DIRECTORY_MOVIES + "/" + NorleVan.getAppName() + "%";


    // The two placeholders are bound in order: the folder pattern first, then the id.
    return context.getContentResolver().query(videoContentUri(),
        VIDEO_PROJECTION, where, new String[]{whereArgs, id}, VIDEO_SORT_ORDER);
  }

  public static Cursor queryMoviesExcluding(Context context, List excludedIds) {
    String where;
    String whereArgs;

    StringBuilder sb = new StringBuilder();
    sb.append("(");
    // Ids are inlined as their toString text, comma separated: a list of 3 and 7 gives (3,7).
    for (int i = 0; i < excludedIds.size(); i++) {
      sb.append(excludedIds.get(i));
      if (i < excludedIds.size() - 1) {
        sb.append(",");
      }
    }
    sb.append(")");

    String notExist = " and " + BaseColumns._ID + " NOT IN " + sb.toString();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      where = MediaStore.MediaColumns.RELATIVE_PATH + " like ? ";
    } else {
      where = MediaStore.Video.Media.DATA + " like ? ";
    }
    // The NOT IN clause is added only for a non-empty list; with none, every video in the app
    // folder matches.
    if (excludedIds.size() > 0) {
      where += notExist;
    }
    whereArgs = "%" + Environment.DIRECTORY_MOVIES + "/" + NorleVan.getAppName() + "%";


    return context.getContentResolver().query(videoContentUri(),
        VIDEO_PROJECTION, where, new String[]{whereArgs}, VIDEO_SORT_ORDER);
  }

  public static Uri videoContentUri() {
    // From Q the external volume's URI, earlier the legacy external content URI; audioContentUri
    // and imageContentUri choose the same way.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
  }

  public static Uri audioContentUri() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
  }

  public static Uri imageContentUri() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  }

  /**
   * The media store's id of the file, or -1 when the media store does not list it.
   */
  public static long getFileId(File file) {
    // Looks in the generic files table through the application context, matching the absolute path
    // exactly; only the first row's id is read.
    Cursor cursor = AppContext.getAppContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
        new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + " = ? ", new String[]{file.getAbsolutePath()}, null);
    if (cursor == null) {
      return -1;
    }
    // The finally block closes the cursor on both the found and the not-found path.
    try {
      return cursor.moveToFirst() ? cursor.getLong(0) : -1;
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns the category code of a file by its extension (0 for directories)
   */
  public static int getFileCategory(File file) {
    if (file.isDirectory()) {
      return 0;
    }
    // Takes the text after the last dot, lowercased: photo.JPG gives jpg and code 3, clip.webm
    // gives 1 because video is checked first, and a name without a dot such as README is compared
    // whole and gives 5.
    String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
    if (VIDEO_EXTENSIONS.contains(ext)) return 1;
    else if (AUDIO_EXTENSIONS.contains(ext)) return 2;
    else if (IMAGE_EXTENSIONS.contains(ext)) return 3;
    else if (DOC_EXTENSIONS.contains(ext)) return 4;
    else return 5;
  }

  public static Uri getBaseUri(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Image) {
      // Base for the ids FileInfoLoadTask builds; these are the legacy external URIs whatever the
      // API level.
      return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    } else if (fileType == FileInfo.FileType.Video) {
      return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    } else if (fileType == FileInfo.FileType.Audio) {
      return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    } else {
      return null;
    }
  }

  public static String getDataColumn(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Image) {
      return MediaStore.Images.Media.DATA;
    } else if (fileType == FileInfo.FileType.Video) {
      return MediaStore.Video.Media.DATA;
    } else if (fileType == FileInfo.FileType.Audio) {
      return MediaStore.Audio.Media.DATA;
    } else {
      // Unmapped types get an empty column name; the other column getters do the same.
      return "";
    }
  }

  public static String getIdColumn(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Image) {
      return MediaStore.Images.Media._ID;
    } else if (fileType == FileInfo.FileType.Video) {
      return MediaStore.Video.Media._ID;
    } else if (fileType == FileInfo.FileType.Audio) {
      return MediaStore.Audio.Media._ID;
    } else {
      return "";
    }
  }

  public static String getSizeColumn(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Image) {
      return MediaStore.Images.Media.SIZE;
    } else if (fileType == FileInfo.FileType.Video) {
      return MediaStore.Video.Media.SIZE;
    } else if (fileType == FileInfo.FileType.Audio) {
      return MediaStore.Audio.Media.SIZE;
    } else if (fileType == FileInfo.FileType.Doc) {
      // Document sizes come from the generic files table's size column.
      return MediaStore.Files.FileColumns.SIZE;
    } else {
      return "";
    }
  }

  public static String getDurationColumn(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Image) {
      // Images have no duration column; the empty name finds no cursor column, so FileInfoLoadTask
      // skips setDuration.
      return "";
    } else if (fileType == FileInfo.FileType.Video) {
      return MediaStore.Video.Media.DURATION;
    } else if (fileType == FileInfo.FileType.Audio) {
      return MediaStore.Audio.Media.DURATION;
    } else {
      return "";
    }
  }

  public static String getDateColumn(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Image) {
      return MediaStore.Images.Media.DATE_TAKEN;
    } else if (fileType == FileInfo.FileType.Video) {
      return MediaStore.Video.Media.DATE_TAKEN;
    } else if (fileType == FileInfo.FileType.Audio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return MediaStore.Audio.Media.DATE_TAKEN;
    } else {
      return "";
    }
  }


  /**
   * Codes match those of getFileCategory, except that no type maps to the directory code 0.
   */
  public static int getCategoryCode(FileInfo.FileType fileType) {
    if (fileType == FileInfo.FileType.Video) {
      return 1;
    } else if (fileType == FileInfo.FileType.Audio) {
      return 2;
    } else if (fileType == FileInfo.FileType.Image) {
      return 3;
    } else if (fileType == FileInfo.FileType.Doc) {
      return 4;
    } else {
      return 5;
    }
  }
}
