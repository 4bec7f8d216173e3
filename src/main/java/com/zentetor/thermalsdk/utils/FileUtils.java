package com.zentetor.thermalsdk.utils;

import com.zentetor.thermalsdk.log.ThermalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Utility class for reading and writing to and from files
 */
@SuppressWarnings({"unused", "WeakerAccess", "UnusedDeclaration"})
public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    @SuppressWarnings("SameParameterValue")

    private static boolean containsFile(File dir, String fileName) {
        // Names are compared with String.equals, so the match is case-sensitive whatever the file
        // system does.
        for (File file : dir.listFiles()) {
            String fileNameCurrent = file.getName();
            if (fileNameCurrent.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * From url - get name path (url should have name path in it)
     *
     * @param url - with name path
     * @return extracted name
     */
    public static String urlToName(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        int index = url.lastIndexOf("/");
        return url.substring(index + 1);
    }

    /**
     * From absolutePath - get name path (absolutePath should have name path in it)
     *
     * @param absolutePath - with name path
     * @return extracted name
     */
    public static String absolutePathToName(String absolutePath) {
        File file = new File(absolutePath);
        return file.getName();
    }

    /**
     * Looking for a sufficient file name. Base file path and file name is given.
     * In case file already exists "use" option (recursively - if needed),
     * checking is file exists already and even more appending successive number to
     * search for file name to be used.
     *
     * @param names     - list of all dir names
     * @param subPrefix - file prefix
     * @param subExt    - file extension
     * @return usable name
     */
    private static String findUniqueName(String[] names, String subPrefix, String subExt) {
        // list() gives null for a missing or unreadable directory; that case and an empty
        // directory keep the prefix unchanged.
        if (names == null || names.length == 0) {
            return subPrefix;
        } else {
            int i = 1;
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                // Every name is expected to end with subExt, which the caller's filter ensures, so
                // stripping its length leaves the bare name.
                String proposedName = name.substring(0, name.length() - subExt.length());
                if (proposedName.equals(subPrefix)) {
                    // The first clash appends "-1". Later clashes replace the old number, e.g.
                    // "A-9" becomes "A-10" at i = 10, then "A-11" at i = 11, where two digits are
                    // cut.
                    if (i == 1) {
                        subPrefix = subPrefix.concat("-" + i);
                    } else {
                        int oneOrTwo = 1;
                        if (i > 10) {
                            oneOrTwo = 2;
                        }
                        subPrefix = subPrefix.substring(0, subPrefix.length() - oneOrTwo).concat(i + "");
                    }
                    i++;
                    // check all entries again against the new name
                    j = -1;
                }
            }
        }
        return subPrefix;
    }

    /**
     * Generate date - into string as follows:
     * year_month_day_hour-minute-second, every part after the year padded to two digits
     *
     * @return produced string
     */
    private static String getDateString() {
        // Calendar.MONTH counts from 0, so January appears as "00".
        return Calendar.getInstance().get(Calendar.YEAR) + "_"
                + timePadding(Calendar.getInstance().get(Calendar.MONTH)) + "_"
                + timePadding(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "_"
                + timePadding(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + "-"
                + timePadding(Calendar.getInstance().get(Calendar.MINUTE)) + "-"
                + timePadding(Calendar.getInstance().get(Calendar.SECOND));
    }

    /**
     * Extract extension from name path
     *
     * @param name - with extension
     * @return extension found or empty string in other case
     */
    private static String plainExt(String name) {
        int lastIndexOf = name.lastIndexOf(".");
        // The index must be above 0, so a name like ".hidden" is treated as having no extension.
        if (lastIndexOf > 0) {
            String substring = name.substring(lastIndexOf + 1);
            return substring;
        }
        return "";
    }

    /**
     * Extract name from name path
     *
     * @param name - with extension
     * @return name found or whole string in other case
     */
    private static String plainName(String name) {
        // A leading dot is not taken as an extension separator, so ".hidden" is returned whole.
        int lastIndexOf = name.lastIndexOf(".");
        if (lastIndexOf > 0) {
            return name.substring(0, lastIndexOf);
        }
        return name;
    }

    /**
     * From absolute file path generate new target file.
     * Final absolutePath will be obtained (just like this):
     * return parentPath + File.separator + fileNamePlain + "_" + number + "." + extension;
     *
     * @param absoluteFilePath - file path to use as patter for this method
     * @return produced path
     */
    public static String prepareFileNameCopy(String absoluteFilePath) {
        File f = new File(absoluteFilePath);
        // directory path
        File parentPath = f.getParentFile();
        String fileName = absolutePathToName(absoluteFilePath);
        String fileNamePlain = plainName(fileName);
        String extension = plainExt(fileName);

        // Numbering starts at 1 and the original name is never returned: "a.txt" becomes
        // "a_1.txt", or "a_2.txt" if that exists.
        int i = 1;
        do {
            fileName = fileNamePlain + "_" + i + (extension.isEmpty() ? "" : "." + extension);
            i++;
        } while (containsFile(parentPath, fileName));

        return parentPath.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * Returns absolutePath for a new file like this:
     * return parentPath + File.separator + fileNamePlain + extension;
     * Calling this method has a side effect as it creates the directories if they don't exist yet.
     *
     * @param parentPath - absolute path of the output directory
     * @param filePrefix - file name prefix (eg. "IMAGE_")
     * @param fileExt    - file name extension (eg. ".jpg")
     * @return absolute path of the new file, its name made of prefix, date and extension
     */
    public static String prepareUniqueFileName(String parentPath, String filePrefix, String fileExt) {
        // The arguments are checked before anything is created on disk.
        if (parentPath == null) {
            throw new IllegalArgumentException("Parent directory path cannot be null!");
        }
        File parentDir = new File(parentPath);

        if (parentDir.exists() && !parentDir.isDirectory()) {
            throw new IllegalArgumentException("Given path does not point to a directory: " + parentPath);
        }

        if (filePrefix == null) {
            throw new IllegalArgumentException("File prefix cannot be null! It may be empty instead.");
        }

        if (fileExt == null || fileExt.isEmpty()) {
            throw new IllegalArgumentException("File extension cannot be null or empty.");
        }

        // "jpg" and ".jpg" are treated alike. This must happen before filtering and
        // findUniqueName, which both rely on the dotted form.
        if (!fileExt.startsWith(".")) {
            fileExt = "." + fileExt;
        }

        // The directory is created before listing. A new directory lists empty, so the dated name
        // is used as is.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // The timestamp separates names to the second. Clashes within the same second get a "-N"
        // suffix from findUniqueName.
        String fileNamePlain = filePrefix + getDateString();
        final String extension = fileExt;

        // Only names ending in the same extension are candidates for a clash.
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        };

        String[] fileNamesAvailable = parentDir.list(filter);
        String fileNameUnique = findUniqueName(fileNamesAvailable, fileNamePlain, fileExt);
        // parentPath is joined exactly as given, not made absolute.
        return parentPath + File.separator + fileNameUnique + fileExt;
    }

    /**
     * Timestamp part padding
     *
     * @param part - to use padding for
     * @return with 2 digit
     */
    private static String timePadding(int part) {
        // Single digits get a leading zero, so 5 becomes "05" and 12 stays "12".
        return part > 9 ? part + "" : "0" + part;
    }

    /**
     * Save string data to file
     *
     * @param absolutePath - to save file
     * @param data         - file data as string
     * @return if file has been saved
     */
    public static boolean saveToFile(String absolutePath, String data) {
        try {
            File file = new File(absolutePath);
            // An existing file is not an error. The stream below truncates and overwrites it.
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            // No charset is given, so the platform default encoding is used.
            OutputStreamWriter streamWriter = new OutputStreamWriter(stream);
            streamWriter.write(data);
            streamWriter.flush();
            streamWriter.close();

            return true;
        } catch (IOException e) {
            ThermalLog.e(TAG, "IOException: saveToFile() failed: " + e.toString());
            return false;
        }
    }

    /**
     * Save byte data to file
     *
     * @param absolutePath - to save file
     * @param data         - file data as byte array
     * @return if file has been saved
     */
    public static boolean saveToFile(String absolutePath, byte[] data) {
        try {
            File file = new File(absolutePath);
            // An existing file is overwritten from the start.
            file.createNewFile();

            FileOutputStream stream = new FileOutputStream(file);
            stream.write(data);
            stream.flush();
            stream.close();

            return true;
        } catch (IOException e) {
            ThermalLog.e(TAG, "IOException: saveToFile() failed: " + e.toString());
            return false;
        }
    }

}
