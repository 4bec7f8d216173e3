package com.zentetor.thermalsdk.androidsdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AndroidFilesUtil offer a set of functions to handle the files
 */
public class AndroidFilesUtil {

    private final static String THERMAL_IMAGE_EXTENSION = ".jpg";

    public static enum ListSortFlag {SORT_BY_LAST_MODIFIED, SORT_BY_NAME}

    /**
     * Copies a file that resides in a source directory to a target directory
     *
     * @param sourcePath The directory holding the file
     * @param filename   The name of the file to copy
     * @param targetDir  The directory to copy the file to
     * @return True if the file was copied without exceptions
     */
    private static boolean copyFile(String sourcePath, String filename, String targetDir) {
        // If the read or write fails, the streams are not closed and the method returns false.
        try {
            InputStream in = new FileInputStream(sourcePath + File.separator + filename);
            OutputStream out = new FileOutputStream(targetDir + File.separator + filename);

            // Copies in 1 KB chunks until read returns -1.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies all files from the sourceDir to the targetDir.
     *
     * @param sourceDir   The directory to copy files from
     * @param targetDir   The directory to copy files to
     * @param scanEnabled Not used
     * @return Return the number of files copies or -1 if the input sourceDir is invalid
     */
    public static int copyFiles(String sourceDir,
                                String targetDir,
                                boolean scanEnabled) {
        // Returns -1 only when the source is missing or is not a directory; a missing target is
        // created.
        File srcDirFile = new File(sourceDir);
        File targetDirFile = new File(targetDir);
        if (srcDirFile.exists() && srcDirFile.isDirectory()) {
            int numberOfImportedFiles = 0;
            targetDirFile.mkdirs();
            // Only files ending in ".jpg" are copied. A failed copy is counted out, so a result of
            // 3 from 5 files means two copies failed.
            String[] filesStrings = listFilesUnderDir(sourceDir);
            if (filesStrings != null) {
                for (String curSrcFileName : filesStrings) {
                    if (copyFile(sourceDir, curSrcFileName, targetDir)) {
                        numberOfImportedFiles++;
                    }
                }
            }
            return numberOfImportedFiles;
        } else {
            return -1;
        }
    }

    /**
     * Makes the filePath available for services like a gallery
     * @param context  The context used for the media scan
     * @param filePath The file to scan
     */
    public static void scanMedia(Context context, String filePath) {
        // Wraps the single path so the set-based overload does the scan.
        Set<String> filesSet = new HashSet(1);
        filesSet.add(filePath);
        scanMedia(context, filesSet);
    }

    /**
     * Finds the thumbnail for an image file
     * @param contentResolver The resolver used to query the media store
     * @param filePath        The path of the image file
     * @return A thumbnail of a picture specified by the filePath
     */
    public static Bitmap getThumbnail(ContentResolver contentResolver, String filePath) {
        Cursor imagesCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[]{filePath}, null);
        // Only the first media store row matching the exact path is used; no match gives null.
        if (imagesCursor != null && imagesCursor.moveToFirst()) {
            // The cursor is closed before fetching the thumbnail because only the id is needed
            // from it.
            int id = imagesCursor.getInt(imagesCursor.getColumnIndex(MediaStore.Images.Media._ID));
            imagesCursor.close();
            Bitmap ret = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            return ret;
        } else {
            if (imagesCursor != null) {
                imagesCursor.close();
            }
            return null;
        }
    }

    /**
     * Retrieve files in a directory (thermal images only).
     *
     * @param dir The directory to retrieve files from.
     * @return Return a list of all files inside dir or null if the dir is not an actual directory.
     */
    public static String[] listFilesUnderDir(String dir) {
        return listFilesUnderDir(dir, null);
    }

    /**
     * Retrieve sorted array of files in a directory (thermal images only).
     *
     * @param dir      The directory to retrieve files from.
     * @param sortType How to sort the files, or null to leave them unsorted
     * @return Return a sorted list of all files inside dir or null if the dir is not an actual directory.
     */
    public static String[] listFilesUnderDir(String dir, ListSortFlag sortType) {
        File dirFile = new File(dir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            // The filter works on the name only, so a directory whose name ends in ".jpg" is also
            // listed.
            String[] dirFilesStrings = dirFile.list((file, filename) -> filename.endsWith(THERMAL_IMAGE_EXTENSION));
            // A null sort type returns the names in whatever order File.list produces them.
            if (sortType != null) {
                if (sortType == ListSortFlag.SORT_BY_NAME) {
                    Arrays.sort(dirFilesStrings);
                } else if (sortType == ListSortFlag.SORT_BY_LAST_MODIFIED) {
                    // Sorts oldest first; a file that no longer exists has lastModified 0 and
                    // sorts to the front.
                    Arrays.sort(dirFilesStrings, (s1, s2) -> {
                        File f1 = new File(dirFile, s1);
                        File f2 = new File(dirFile, s2);
                        return Long.compare(f1.lastModified(), f2.lastModified());
                    });
                }
            }
            return dirFilesStrings;
        } else {
            return null;
        }
    }

    /**
     * The completion callback does nothing, so the caller is never told when the scan ends.
     */
    public static void scanMedia(Context context, Set<String> pathsFilesSet) {
        // scanFile can receive a list of paths, so no need to use a loop
        MediaScannerConnection.scanFile(context,
                pathsFilesSet.toArray(new String[0]),
                null,
                (s, uri) -> {
                });
    }

}
