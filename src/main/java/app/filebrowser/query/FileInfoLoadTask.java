/*
 * Turns the rows of the first cursor passed to execute into FileInfo items on the background
 * thread. loadFiles takes the type's column names and base URI from FileQueries, builds one item
 * per row, keeps only files still on disk and closes the cursor; doInBackground just delegates to
 * it.
 */
package app.filebrowser.query;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnerio.norlevan.model.FileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Takes Cursor and transforms into FileInfo list
 */
public abstract class FileInfoLoadTask extends AsyncTask<Cursor, Void, ArrayList> {

  /**
   * Created once per task and returned by reference, so items from every loadFiles call on this
   * instance accumulate in this one list.
   */
  private ArrayList items = new ArrayList();
  private FileInfo.FileType fileType;
  private int category;
  private Context context;

  public FileInfoLoadTask(Context context, FileInfo.FileType fileType) {
    this.context = context;
    this.fileType = fileType;
    category = FileQueries.getCategoryCode(fileType);
  }

  protected ArrayList loadFiles(Cursor... cursors) {
    Cursor cursor = cursors[0];

    if (cursor != null) {
      SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm:ss");


      // Id and data columns are required and throw if absent; date, duration and size use
      // getColumnIndex, which gives -1 when the column is missing.
      int idIdx = cursor.getColumnIndexOrThrow(FileQueries.getIdColumn(fileType));
      int dataIdx = cursor.getColumnIndexOrThrow(FileQueries.getDataColumn(fileType));
      int dateIdx = cursor.getColumnIndex(FileQueries.getDateColumn(fileType));
      int durationIdx = cursor.getColumnIndex(FileQueries.getDurationColumn(fileType));
      int sizeIdx = cursor.getColumnIndex(FileQueries.getSizeColumn(fileType));

      while (cursor.moveToNext()) {
        String id;
        Uri uri = FileQueries.getBaseUri(fileType);
        if (uri != null) {
          id = ContentUris.withAppendedId(uri, cursor.getLong(idIdx)).toString();
        } else {
          id = "";
        }

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(cursor.getLong(dateIdx));
        // One timestamp, two labels: 5 March 2021 at 14:30 gives March 2021 for grouping and 05/03
        // 14:30:00 for display, in an English default locale.
        String yearMonth = monthFormat.format(date.getTime());
        String day = dateFormat.format(date.getTime());
        FileInfo item = new FileInfo(yearMonth, id, cursor.getString(dataIdx), day, category);
        item.setTimestamp(cursor.getLong(dateIdx));

        if (durationIdx != -1) {
          item.setDuration(cursor.getLong(durationIdx));
        }

        if (sizeIdx != -1) {
          item.setSize(cursor.getLong(sizeIdx));
        }
        // Only add entries whose file still exists
        if (item.getFile() != null && item.getFile().exists()) {
          items.add(item);
        }
      }
      cursor.close();
    }

    return items;
  }


  @Override
  protected ArrayList doInBackground(Cursor... cursors) {
    return loadFiles(cursors);
  }
}
