/*
 * Models one browsable media entry or a group of entries. An entry can be built from one media
 * cursor row, a local File, a bare name and type id, or a remote file record. fromCursor reads one
 * row, builds a content URI from the row id, and labels the entry with a month-and-year name.
 * Entries can be gathered under a parent through addChild, which keeps the children ordered newest
 * first by timestamp. The getters prefer the remote record when one is set and otherwise fall back
 * to the local fields or the File.
 */
package com.pelnerio.norlevan.model;

import app.databinding.shared.RemoteFileInfo;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.norlevan.ngn.utils.DateTimeUtils;

import app.util.UiHelper;

import app.filebrowser.query.FileQueries;

import app.notification.AppContext;

public class FileInfo {

    /**
     * Category ids 1 to 4. getType maps an id back to its constant and returns null for any other
     * id, such as 0 or 5.
     */
    public enum FileType {
        Image(1), Video (2),
        Doc(3), Audio(4);
        public int id;

         FileType(int val) {
            this.id = val;
        }

        public static FileType getType(int anId) {
            if (anId == Image.id)
                return Image;
            if (anId == Video.id)
                return Video;
            if (anId == Doc.id)
                return Doc;
            if (anId == Audio.id)
                return Audio;
            return null;
        }
    }

    /**
     * Raw list of FileInfo children, created lazily by addChildChecked or getChildren. It stays
     * null until then, and hasChildren treats null as having no children.
     */
    private List children;

    private String name;
    private int typeId;
    private String contentUrl;
    private long timestamp;
    private long size = 0;
    private long duration = 0;
    private File file;
    private boolean selected;
    private String dateText;
    private String url;
    private boolean marked = false;

    private RemoteFileInfo mediaInfo;

    /**
     * Formatters shared by all instances. fromCursor uses the month-year pattern for the entry
     * name, so entries from the same month share a name, and the day/month time pattern for
     * dateText.
     */
    private static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM HH:mm:ss");

    /**
     * Sorts by timestamp, descending. The arguments are swapped in Long.compare, so a larger
     * (newer) timestamp sorts first. Long.compare also avoids the overflow a subtraction could
     * hit.
     */
    final Comparator<FileInfo> dateComparator = new Comparator<FileInfo>() {
        @Override public int compare(final FileInfo x, final FileInfo y) {
            return Long.compare(y.getTimestamp(), x.getTimestamp());
        }
    };

    /**
     * Remote-backed entry: only mediaInfo is set, so getName, getDateText and getFormattedSize
     * read from it while the other fields keep their defaults.
     */
    public FileInfo(RemoteFileInfo fileInfo) { this.mediaInfo = fileInfo; }

    /**
     * Reads a single row. The id and data columns are required, and getColumnIndexOrThrow throws
     * IllegalArgumentException if either is absent. Date, duration and size use getColumnIndex,
     * which returns -1 when the column is missing. The cursor is advanced once and closed before
     * returning, so the caller hands it over and gets one entry per cursor.
     */
    public static FileInfo fromCursor(Cursor cursor, FileType type) {
        int idColumn = cursor.getColumnIndexOrThrow(FileQueries.getIdColumn(type));
        int dataColumn = cursor.getColumnIndexOrThrow(FileQueries.getDataColumn(type));

        int dateColumn = cursor.getColumnIndex(FileQueries.getDateColumn(type));
        int durationColumn = cursor.getColumnIndex(FileQueries.getDurationColumn(type));
        int sizeColumn = cursor.getColumnIndex(FileQueries.getSizeColumn(type));

        // Moves before reading, so a fresh cursor positioned before the first row yields its first
        // row.
        cursor.moveToNext();

        Uri baseUri = FileQueries.getBaseUri(type);
        String contentUrl = "";
        // Without a base URI for the type, the content URL stays empty. getId on an empty URL
        // throws NumberFormatException, because substring(0) of an empty string is empty.
        if (baseUri != null) {
            // Appends the row id as the last path segment, which getId later parses back. For
            // example, an id of 42 gives a URI ending in /42.
            Uri uri = ContentUris.withAppendedId(baseUri, cursor.getLong(idColumn));
            contentUrl = uri.toString();
        }
        // The date column is read as epoch milliseconds. The same value becomes the timestamp that
        // dateComparator sorts on.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cursor.getLong(dateColumn));

        // The month-and-year label becomes the name. The data column string becomes both url and
        // the path of the backing File, and the type id comes from the category code for the type.
        FileInfo info = new FileInfo(monthYearFormat.format(cal.getTime()), contentUrl, cursor.getString(dataColumn),
                dateTimeFormat.format(cal.getTime()), FileQueries.getCategoryCode(type));
        info.setTimestamp(cursor.getLong(dateColumn));
        // Duration and size are set only when their columns exist; otherwise they keep 0, and
        // getFormattedDuration returns an empty string for 0.
        if (durationColumn != -1)
            info.setDuration(cursor.getLong(durationColumn));
        if (sizeColumn != -1)
            info.setSize(cursor.getLong(sizeColumn));
        cursor.close();
        return info;
    }

    /**
     * id is stored as contentUrl and fullUrl as url. A File is built from that path, so fullUrl
     * must be non-null, because the File constructor throws NullPointerException on null.
     */
    public FileInfo(String name, String id, String fullUrl, String dateText, int fileType) {
        this.name = name;
        this.contentUrl = id;
        this.url = fullUrl;
        setFile(new File(url));
        this.dateText= dateText;
        this.typeId = fileType;
    }

    public FileInfo(File file) {
        this.file = file;
    }

    /**
     * Entry with no file or URL: getFile returns null and getFormattedSize returns an empty
     * string.
     */
    public FileInfo(String name, int typeId) {
        this.name = name;
        this.typeId = typeId;
    }

    private void sortChildren() {
        Collections.sort(children, dateComparator);
    }

    /**
     * Adds the child without the duplicate-path check.
     */
    public void addChild(FileInfo child) {
        addChildChecked(child, false);
    }

    /**
     * The first child only creates the list and is not sorted, since a single element is already
     * ordered. Each later child is appended and the whole list is re-sorted newest first, so each
     * add costs a full sort. With checkExist set, a child whose File path equals an existing
     * child's path is skipped, so both must have a non-null File.
     */
    public void addChildChecked(FileInfo child, boolean checkExist) {
        if (children == null) {
            children = new ArrayList();
            children.add(child);
        } else {
            if (checkExist) {
                for (FileInfo info : (List<FileInfo>)children) {
                    if (info.getFile().getPath().equals(child.getFile().getPath())) {
                        return; // Duplicate file path, already added
                    }
                }
            }
            children.add(child);
            sortChildren();
        }
    }

    /**
     * Parses the text after the last slash as a long; for example, a URL ending in /42 gives 42. A
     * non-numeric last segment throws NumberFormatException.
     */
    public long getId() {
        return Long.parseLong(contentUrl.substring(contentUrl.lastIndexOf("/")+1));
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * duration is held in milliseconds and passed to formatDuration in whole seconds; for example,
     * 65500 becomes 65. A zero or negative duration gives an empty string.
     */
    public String getFormattedDuration() {
        String duration = "";
        if (this.duration > 0) {
            duration = DateTimeUtils.formatDuration(this.duration / 1000);
        }
        return duration;
    }

    public File getFile() {
        return file;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * The size comes from the remote record first, then from the local file's length. A directory,
     * or an entry with neither source, gives an empty string.
     */
    public String getFormattedSize() {
        String fileSize = "";
        if (mediaInfo != null)
            return UiHelper.formatSize(AppContext.getContext(), mediaInfo.getSize());
        else if (file != null) {
            if (file.isDirectory())
                return "";
            return UiHelper.formatSize(AppContext.getContext(), file.length());
        }
        return fileSize;
    }

    /**
     * The remote record's name wins over the local name when mediaInfo is set.
     */
    public String getName() {
        if (mediaInfo != null)
            return mediaInfo.getName();
        else
            return name;
    }

    /**
     * Builds debug text. Group entries print only their name. File entries print both URLs, the
     * File's name and raw length, then the formatted size and duration beside their raw values.
     * The file branch needs a non-null File.
     */
    public String describe() {
        StringBuilder des = new StringBuilder();

        if (hasChildren()) {
            des.append("Directory item ").append(name);
        } else {
            des.append("File item ");
            des.append(" url = ").append(url);
            des.append(" contentUrl = ").append(contentUrl);

            des.append("\nname = ").append(file.getName());
            des.append(" length = ").append(file.length());

            des.append(" length = ").append(getFormattedSize());
            des.append(" duration = ").append(duration);
            des.append(" duration = ").append(getFormattedDuration());
        }

        return des.toString();
    }

    /**
     * Creates an empty list on first access, so callers never receive null. An empty list created
     * here still leaves hasChildren false.
     */
    public List getChildren() {
        if (children == null)
            children = new ArrayList();
        return children;
    }

    /**
     * Uses the remote creation time when mediaInfo is set; otherwise uses the dateText given at
     * construction.
     */
    public String getDateText() {
        if (mediaInfo != null)
            return mediaInfo.getCreatedAt();
        else
            return dateText;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * True only for a non-empty list, so an entry whose list was created by getChildren and left
     * empty is still described as a file.
     */
    public boolean hasChildren() {
        return (children != null) && (children.size() > 0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
