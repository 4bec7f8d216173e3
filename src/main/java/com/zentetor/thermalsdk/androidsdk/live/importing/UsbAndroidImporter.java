/*
 * Implements Importer for a USB mass-storage device attached to Android, finding JPEG images under
 * the DCIM folder through libaums. Storage is prepared lazily: every public method first calls
 * ensureStorageReady, which caches the DCIM directory handle on success and otherwise records the
 * reason in mLastException. Listing methods walk the tree from DCIM or a chosen folder and return
 * FolderObjects and AndroidUsbFileObjects holding the live UsbFile handle. The import methods need
 * those handle-carrying objects and copy the bytes in 4096-byte chunks to a file or a byte array,
 * reporting through callbacks. A shared cancelled flag, set by cancelAll, ends current and later
 * imports on this instance.
 */
package com.zentetor.thermalsdk.androidsdk.live.importing;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.live.importing.CollisionOption;
import com.zentetor.thermalsdk.live.importing.FileObject;
import com.zentetor.thermalsdk.live.importing.FolderObject;
import com.zentetor.thermalsdk.live.importing.Importer;
import com.zentetor.thermalsdk.live.importing.ListFlag;
import com.zentetor.thermalsdk.live.importing.OnCompletion;
import com.zentetor.thermalsdk.live.importing.OnError;
import com.zentetor.thermalsdk.live.importing.OnFileCompletion;
import com.zentetor.thermalsdk.live.importing.OnFileError;
import com.zentetor.thermalsdk.live.importing.OnReceived;
import com.zentetor.thermalsdk.live.importing.ProgressCallback;
import com.zentetor.thermalsdk.log.ThermalLog;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class UsbAndroidImporter implements Importer {

    private final static String TAG = UsbAndroidImporter.class.getSimpleName();

    /**
     * Name of the top-level folder sought on the storage root; the match ignores case, so dcim or
     * Dcim also count.
     */
    private static final String USB_IMAGES_ROOT_DIR_NAME = "DCIM";
    /**
     * Chunk size for every read; each pass copies min(4096, bytes left), so a 10,000-byte file is
     * read as 4096, 4096 and 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Cached DCIM directory handle, set only by prepareMassStorage; once non-null it makes
     * ensureStorageReady skip all further preparation.
     */
    private UsbFile mMassStorageImagesRoot;
    /**
     * Last failure recorded by prepareMassStorage; nothing in this class clears it, and
     * ensureStorageReady reports not-ready while it is set and no root is cached.
     */
    private IOException mLastException;

    /**
     * Only used to reach the USB system service and libaums when storage is first prepared.
     */
    private Context mContext;

    /**
     * Set by cancelAll and never cleared in this class, so after it is raised the copy loops stop
     * at their next check and importFiles stops before its next file.
     */
    private boolean cancelled;

    /**
     * No device access happens here; the USB device is first touched by the first public call.
     */
    UsbAndroidImporter(Context context) {
        this.mContext = context;
    }

    /**
     * While no root is cached, each call retries prepareMassStorage; true comes back only when no
     * exception is recorded and the DCIM root was found.
     */
    private boolean ensureStorageReady() {
        if (mMassStorageImagesRoot != null) {
            return true;

        } else {
            prepareMassStorage(mContext);
            return (mLastException == null && mMassStorageImagesRoot != null);
        }
    }

    /**
     * Builds the exception the listing methods throw: the recorded failure if any, otherwise a
     * no-DCIM message, which applies when preparation ran without error but the root held no such
     * directory.
     */
    private IOException storageException() {
        return mLastException != null
                ? mLastException
                : new IOException("No " + USB_IMAGES_ROOT_DIR_NAME + " folder found on USB storage.");
    }

    /**
     * Collects JPEG files under startingDir, descending depth-first into subdirectories when
     * recursive. Each URL joins only the immediate parent's name and the file name, e.g. IMG_1.jpg
     * inside 100_A gives 100_A/IMG_1.jpg. An IOException while listing ends that directory's scan
     * silently and keeps entries gathered before it; a failing subdirectory loses only its own
     * entries.
     */
    private List<FileObject> getFiles(UsbFile startingDir, ListFlag... flags) {
        ThermalLog.d(TAG, ">> getFiles() for dir: " + startingDir.getName());

        List<FileObject> files = new ArrayList<>();

        // Defaults apply only when flags is null itself; a call with no flags passes an empty
        // array, and both values then come from ListFlag.
        boolean recursive = true;
        boolean incHidden = false;

        if (flags != null) {
            recursive = ListFlag.isRecursive(flags);
            incHidden = ListFlag.isShowHidden(flags);
        }

        try {
            UsbFile[] fileList = startingDir.listFiles();
            String parentDirUrl = startingDir.getName();

            for (UsbFile file : fileList) {
                printFileInfo(file);

                boolean create = false;

                // With recursion off, a directory falls to the else branch and is judged by its
                // name like a file.
                if (file.isDirectory() && recursive) {
                    // -- case 1: hit recursive dir
                    files.addAll(getFiles(file, flags));
                } else {
                    // -- case 2: any image is taken, hidden or not
                    boolean isJpeg = FileChecker.isJpegType(file.getName());
                    // The condition reduces to isJpeg, so incHidden has no effect: .thumb.jpg is
                    // listed whether or not hidden entries were requested.
                    if ((incHidden && FileChecker.isHiddenType(file.getName()) && isJpeg) || isJpeg) {
                        create = true;
                    }
                }

                if (create) {
                    String imgName = file.getName();;

                    String imgUrl = parentDirUrl + File.separator + imgName;
                    long imgDate = file.lastModified();
                    long imgSize = file.getLength();

                    files.add(
                            new AndroidUsbFileObject(
                                    imgName, imgUrl, imgDate, imgSize, file));
                }
            }

        } catch (IOException ignore) {
        }

        ThermalLog.d(TAG, "<< getFiles() for dir: " + startingDir.getName());
        return files;
    }

    /**
     * Resolves where a listing starts; a null folder means the cached DCIM root, which is
     * dereferenced here, so callers must have passed ensureStorageReady first.
     */
    private UsbFile getStartingDir(FolderObject folder) {
        UsbFile returnDir;

        if (folder == null) {
            returnDir = mMassStorageImagesRoot;
        } else {
            returnDir = null;
            try {
                // Searches from the DCIM root by folder.url, less its leading DCIM name; when the
                // search fails or finds nothing, the listing starts at the root instead.
                String url = folder.url;
                // Example: with the root named DCIM, a url of DCIM/100_A becomes 100_A before the
                // search; a url without that prefix is searched as given.
                String rootPrefix = mMassStorageImagesRoot.getName() + File.separator;
                if (url != null && url.startsWith(rootPrefix)) url = url.substring(rootPrefix.length());
                returnDir = mMassStorageImagesRoot.search(url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (returnDir == null) returnDir = mMassStorageImagesRoot;
        }
        return returnDir;
    }

    /**
     * Lists directories under startingDir in depth-first pre-order: each FolderObject is followed
     * at once by its own subfolders when recursive. URLs join only the parent name and the child
     * name, so DCIM/100_A is followed by 100_A/SUB. Listing errors are swallowed as in getFiles,
     * keeping what was gathered.
     */
    private List<FolderObject> getWorkfolders(UsbFile startingDir, ListFlag... flags) {
        ThermalLog.d(TAG, ">> getWorkfolders() for dir: " + startingDir.getName());

        List<FolderObject> folders = new ArrayList<>();

        boolean recursive = true;
        boolean incHidden = false;

        if (flags != null) {
            recursive = ListFlag.isRecursive(flags);
            incHidden = ListFlag.isShowHidden(flags);
        }

        try {
            UsbFile[] fileList = startingDir.listFiles();
            String parentDirUrl = startingDir.getName();

            for (UsbFile file : fileList) {
                printFileInfo(file);

                boolean create = false;

                // -- any dir is taken, hidden or not
                boolean isDir = file.isDirectory();
                // This reduces to isDir, so hidden directories are listed with or without the
                // show-hidden flag.
                if ((incHidden && FileChecker.isHiddenType(file.getName()) && isDir) || isDir) {
                    create = true;
                }

                if (create) {
                    String dirName = file.getName();;

                    String dirUrl = parentDirUrl + File.separator + dirName;
                    long dirModifDate = file.lastModified();

                    folders.add(
                            new FolderObject(
                                    dirName, dirUrl, dirModifDate));

                    if (recursive) {
                        // --- hit folder - create more sub-folders too
                        // recursively:
                        folders.addAll(getWorkfolders(file, flags));
                    }
                }
            }

        } catch (IOException ignore) {
        }

        ThermalLog.d(TAG, "<< getWorkfolders() for dir: " + startingDir.getName());
        return folders;
    }

    /**
     * Locates the DCIM folder on the first partition of the first mass-storage device and caches
     * it in mMassStorageImagesRoot. Each failure path stores an IOException in mLastException and
     * returns without a root; finding no DCIM entry ends with neither field set.
     */
    private void prepareMassStorage(Context appContext) {
        ThermalLog.d(TAG, ">> prepareMassStorage()");

        UsbDevice usbDevice = null;

        UsbManager usbManager = (UsbManager)appContext.getSystemService(Context.USB_SERVICE);

        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (deviceList == null || deviceList.isEmpty()) {
            mLastException = new IOException("Unable to communicate with USB device. No device attached.");
            ThermalLog.e(TAG, mLastException.getMessage());
            return;
        }

        // Only the first device the map's iterator yields is checked for permission; other
        // attached devices are not considered.
        usbDevice = deviceList.values().iterator().next();

        if (usbDevice != null) {

            if (usbManager.hasPermission(usbDevice) == false) {
                mLastException = new IOException("USB permission not obtained.");
                ThermalLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());

            } else {

                // The storage device is taken as index 0 of the libaums scan, separately from the
                // UsbDevice whose permission was checked above.
                UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(appContext);

                if (storageDevices != null && storageDevices.length > 0) {

                    UsbMassStorageDevice massStorage = storageDevices[0];

                    IOException massStorageOpenExeption = null;
                    try {
                        // init must succeed before partitions can be read; on failure its own
                        // exception becomes mLastException.
                        massStorage.init();
                    } catch (IOException e) {
                        massStorageOpenExeption = e;
                        ThermalLog.e(TAG, "Exception while preparing mass storage: " + massStorageOpenExeption.getMessage());
                        e.printStackTrace();
                        mLastException = massStorageOpenExeption;
                        return;
                    }

                    List<Partition> ptnL = massStorage.getPartitions();

                    if (ptnL.size() == 0) {
                        mLastException = new IOException("No supported file system.");
                        ThermalLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
                        return;
                    }

                    // Only the first partition's file system is used, even when several exist.
                    FileSystem currentFs = massStorage.getPartitions().get(0).getFileSystem();

                    if (currentFs != null) {
                        UsbFile root = currentFs.getRootDirectory();

                        UsbFile[] fileInfos = null;

                        try {
                            fileInfos = root.listFiles();
                        } catch (IOException e) {
                            mLastException = new IOException("Unable to list files on ROOT.");
                            ThermalLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
                            e.printStackTrace();
                            return;
                        }

                        // analyze loop for well-known root dir:
                        for (UsbFile file : fileInfos) {

                            ThermalLog.d(TAG, "Check for root: " + file.getName());

                            // Case-insensitive match on direct children of the root only; the
                            // first matching entry wins and ends preparation.
                            if (USB_IMAGES_ROOT_DIR_NAME.equalsIgnoreCase(file.getName())) {
                                mMassStorageImagesRoot = file;
                                ThermalLog.d(TAG, "Found mass storage images root: " + mMassStorageImagesRoot.getName());

                                return;
                            }
                        }
                    } else {
                        mLastException = new IOException("Unable to read the camera file system.");
                        ThermalLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
                    }
                } else {
                    mLastException = new IOException("Unable to find any UsbMassStorageDevice.");
                    ThermalLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());

                }
            }

        } else {
            mLastException = new IOException("Unable to communicate with USB device");
            ThermalLog.e(TAG, mLastException.getMessage());
        }
    }

    /**
     * Debug logging only; it reads metadata but changes no state. A root directory logs a single
     * line and returns before the parent and date fields.
     */
    private void printFileInfo(UsbFile file) {
        ThermalLog.d(TAG, ">> printFileInfo()");

        if (file == null) {
            ThermalLog.d(TAG, "file is null");

        } else {
            // -- name, dir/file
            if (file.isDirectory()) {
                if (file.isRoot()) {
                    ThermalLog.d(TAG, "file is ROOT");
                    return;
                } else {
                    ThermalLog.d(TAG, "name=" + file.getName());
                    ThermalLog.d(TAG, "IS directory");
                }

            } else {
                ThermalLog.d(TAG, "name=" + file.getName());
                ThermalLog.d(TAG, "IS file");

                // -- length
                ThermalLog.d(TAG, "len=" + file.getLength());
            }

            // -- create, access, modified
            ThermalLog.d(TAG, "parent=" + file.getParent());
            ThermalLog.d(TAG, "created=" + file.createdAt());
            ThermalLog.d(TAG, "accessed=" + file.lastAccessed());
            ThermalLog.d(TAG, "modif=" + file.lastModified());
        }
        ThermalLog.d(TAG, "<< printFileInfo()");
    }

    @Override
    public void cancelAll() {
        // Only raises the flag; loops notice it at their next chunk boundary, so a read already in
        // flight completes first.
        cancelled = true;
    }

    /**
     * Copies the device file to saveToPath/name, replacing any existing file there since the
     * stream opens without append. Outcomes are exclusive: onCompletion after a full copy, one
     * onError on failure, or no callback when cancelled mid-copy. onProgress is not called. A
     * zero-size file skips the loop and yields an empty file and onCompletion.
     */
    @Override
    /**
     *  /!\ In this implementation @param overwrite is IGNORED!
     */
    public void importFile(FileObject imgFile, String saveToPath, final CollisionOption overwrite, OnCompletion onCompletion, OnError onError, ProgressCallback onProgress) {
        if (!ensureStorageReady()) {
            onError.onError(
                    ImportErrorCategory.createErrorCode(
                            ImportErrorCategory.Errc.MASS_STORAGE_NOT_READY));
            return;
        }

        // Only objects from this class's listings carry the UsbFile handle needed for reading, so
        // any other FileObject is rejected.
        if (!(imgFile instanceof AndroidUsbFileObject)) {
            onError.onError(
                    ImportErrorCategory.createErrorCode(
                            ImportErrorCategory.Errc.GENERAL_IO_ERROR));
            return;
        }

        try {
            AndroidUsbFileObject androidUsbImgFile =
                    (AndroidUsbFileObject) imgFile;

            UsbFile usbImgFile = androidUsbImgFile.fileHandle;

            long totalSizeInBytes = imgFile.size;

            File destFile = new File(saveToPath, imgFile.name);

            // TODO - check storage avail before write

            final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

            long readOffset = 0;
            // The stream is closed in every case; on cancel or an exception the partly written
            // file is removed.
            FileOutputStream outStream = new FileOutputStream(destFile);
            boolean written = false;

            try {
                while (readOffset < totalSizeInBytes) {
                    if (cancelled) {
                        // Returning here runs the finally block, which closes and deletes the
                        // partial file; no callback fires.
                        return;
                    }

                    int currLimit =
                            (int) Math.min(
                                    buffer.capacity(),
                                    (totalSizeInBytes - readOffset)
                            );

                    buffer.limit(currLimit);

                    // The read fills the buffer from position 0 up to the limit, so the array's
                    // first currLimit bytes are the chunk.
                    usbImgFile.read(readOffset, buffer);
                    byte[] bytes = buffer.array();

                    outStream.write(bytes, 0, buffer.limit());
                    buffer.clear();

                    // clear() has reset the limit to capacity, so the offset always advances by
                    // 4096; on the last, shorter chunk it passes the total and the loop ends.
                    readOffset += buffer.limit();

                    //TODO: Progress notification here, if we need it!
                }
                written = true;
            } finally {
                outStream.close();
                if (!written) {
                    destFile.delete();
                }
            }

            onCompletion.onCompletion();

        } catch (FileNotFoundException e) {
            // FileOutputStream's constructor throws this when the target cannot be opened, e.g.
            // when saveToPath is not an existing directory; after cancelAll no error is reported.
            if (!cancelled) onError.onError(ImportErrorCategory.createErrorCode(ImportErrorCategory.Errc.FILE_NOT_FOUND));
        } catch (IOException ioe) {
            if (!cancelled) onError.onError(ImportErrorCategory.createErrorCode(ImportErrorCategory.Errc.GENERAL_IO_ERROR));
        }
    }

    @Override
    /**
     *  /!\ In this implementation @param overwrite is IGNORED!
     */
    public void importFiles(List<FileObject> imgFiles, String saveToPath, CollisionOption overwrite, OnFileCompletion onCompletion, OnFileError onError, ProgressCallback onProgress) {
        // Reports MASS_STORAGE_NOT_READY once against a FileObject named N/A with zero date and
        // size; each file then goes through importFile, which makes its own readiness check.
        if (!ensureStorageReady()) {
            onError.onFileError(
                    new FileObject("N/A", "N/A", 0, 0),
                    ImportErrorCategory.createErrorCode(
                            ImportErrorCategory.Errc.MASS_STORAGE_NOT_READY));
        }

        // Files are imported one after another on the calling thread; the per-file callbacks are
        // wrapped so each carries the FileObject it concerns.
        for (FileObject file : imgFiles) {
            // Checked before each file, so cancelAll stops the batch at the next file boundary as
            // well as inside the current copy.
            if (cancelled) {
                return;
            }

            importFile(
                    file,
                    saveToPath,
                    overwrite,
                    () -> onCompletion.onFileCompletion(file),
                    errorCode -> onError.onFileError(file, errorCode),
                    onProgress);
        }
    }

    /**
     * @deprecated Use listImages(FolderObject) instead.
     */
    @Deprecated
    @Override
    public List<FileObject> listImages(FolderObject imagesStore, ListFlag... params) throws IOException {
        // Throws the recorded preparation failure, or the no-DCIM exception, before any listing is
        // attempted.
        if (!ensureStorageReady()) {
            throw storageException();
        }

        final UsbFile startingDir = getStartingDir(imagesStore);

        return getFiles(startingDir, params);
    }

    /**
     * @deprecated Use listWorkfolders() instead.
     */
    @Deprecated
    @Override
    public List<FolderObject> listWorkfolders(FolderObject rootPath, ListFlag... params) throws IOException {
        if (!ensureStorageReady()) {
            throw storageException();
        }

        final UsbFile startingDir = getStartingDir(rootPath);

        return getWorkfolders(startingDir, params);
    }

    @Override
    public List<FileObject> listImages(FolderObject imagesStore) throws IOException {
        if (!ensureStorageReady()) {
            throw storageException();
        }

        final UsbFile startingDir = getStartingDir(imagesStore);

        // Passes a one-element array holding null, which is itself non-null, so getFiles asks
        // ListFlag for the recursion and hidden settings instead of using its defaults.
        return getFiles(startingDir, new ListFlag[]{null});
    }

    @Override
    public List<FolderObject> listWorkfolders() throws IOException {
        if (!ensureStorageReady()) {
            throw storageException();
        }

        // Always starts at the DCIM root.
        final UsbFile startingDir = getStartingDir(null);

        // Uses the same one-null-element flag array as listImages, so ListFlag again decides
        // recursion.
        return getWorkfolders(startingDir, new ListFlag[]{null});
    }

    @Override
    public void importFile(FileObject imgFile, OnReceived<byte[]> onReceived, OnError onError, ProgressCallback onProgress) {
        if (!ensureStorageReady()) {
            onError.onError(
                    ImportErrorCategory.createErrorCode(
                            ImportErrorCategory.Errc.MASS_STORAGE_NOT_READY));
            return;
        }

        if (!(imgFile instanceof AndroidUsbFileObject)) {
            onError.onError(
                    ImportErrorCategory.createErrorCode(
                            ImportErrorCategory.Errc.GENERAL_IO_ERROR));
            return;
        }

        final AndroidUsbFileObject androidUsbImgFile=(AndroidUsbFileObject) imgFile;

        try {
            UsbFile usbImgFile = androidUsbImgFile.fileHandle;

            final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

            int bufferLen = (int)imgFile.size;

            long readOffset = 0;

            // Presized to the file size so the stream need not regrow during the copy.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(bufferLen);

            while (readOffset < bufferLen) {
               // TODO: onProgress

                if (cancelled) {
                    return;
                }

                int currLimit =
                        (int) Math.min(
                                buffer.capacity(),
                                (bufferLen - readOffset)
                        );

                buffer.limit(currLimit);

                usbImgFile.read(readOffset, buffer);
                byte[] byteArray = buffer.array();

                outStream.write(byteArray, 0, buffer.limit());
                buffer.clear();

                readOffset += buffer.limit();
            }

            outStream.close();

            // A cancel raised during the final read still suppresses delivery here, even though
            // the loop has finished.
            if (!cancelled) {
                onReceived.onReceived(outStream.toByteArray());
            }

        } catch (FileNotFoundException e) {
            if (!cancelled) onError.onError(ImportErrorCategory.createErrorCode(ImportErrorCategory.Errc.FILE_NOT_FOUND));
        } catch (IOException ioe) {
            if (!cancelled) onError.onError(ImportErrorCategory.createErrorCode(ImportErrorCategory.Errc.GENERAL_IO_ERROR));
        }
    }

    /**
     * Name-only checks, case-insensitive through lower-casing; a null name is neither hidden nor
     * JPEG.
     */
    private static class FileChecker {
        private static final String HIDDEN_FILE_PREFIX = ".";
        private static final String FILE_EXTENSION_IMAGE_IR = ".jpg";
        private static final String FILE_EXTENSION_IMAGE_IR_ALT = ".jpeg";


        /**
         * True when the name begins with a dot, e.g. .trash.
         */
        private static boolean isHiddenType(String fileName) {
            if (fileName != null) {
                return fileName.toLowerCase().startsWith(HIDDEN_FILE_PREFIX);
            } else {
                return false;
            }
        }

        /**
         * Example: IMG_0001.JPEG lowercases to img_0001.jpeg and matches; photo.jpg.bak ends with
         * neither suffix and is rejected.
         */
        private static boolean isJpegType(String fileName) {
            if (fileName != null) {
                String lowerCase = fileName.toLowerCase();
                return lowerCase.endsWith(FILE_EXTENSION_IMAGE_IR) || lowerCase.endsWith(FILE_EXTENSION_IMAGE_IR_ALT);
            } else {
                return false;
            }
        }
    }
}
