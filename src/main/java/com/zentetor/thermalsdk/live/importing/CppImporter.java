package com.zentetor.thermalsdk.live.importing;

import com.zentetor.thermalsdk.log.ThermalLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The CppImporter will import files from the connected camera.
 * <p>
 * FileObject is typed on the camera file system, use a destination path in the import to get
 * file on file system.
 */
class CppImporter implements Importer {

    private static final String TAG = CppImporter.class.getSimpleName();
    // Maximum number of files passed to native code per import call.
    private static final int LIST_IMAGES_ITEMS_MAX_COUNT = 100;
    private static native FileObject[] nativeListImages(long nativeInstance, FolderObject folder, boolean recursive, boolean showHidden);
    private static native FolderObject[] nativeListWorkfolders(long nativeInstance);

    private static native void nativeCancelAll(long nativeInstance);
    private static native void nativeImportFiles(long nativeInstance, FileObject[] fileObject, String destination,
        CollisionOption collisionOption, OnFileCompletion onFileCompletion, OnFileError onFileError, ProgressCallback progressCallback);

    private static native void nativeImportFile(long nativeInstance, FileObject fileObject, String destination,
        CollisionOption collisionOption, OnCompletion onCompletion, OnError onError, ProgressCallback progressCallback);

    private static native void nativeImportFileToMemory(long nativeInstance, FileObject fileObject,
        OnReceived<byte[]> onReceived, OnError onError, ProgressCallback progressCallback);

    /**
     * Splits the input list into arrays of at most arrayItemsMaxCount items each.
     * A list that is not larger than arrayItemsMaxCount is returned as a single array.
     *
     * @param largeList          Larger list to be split.
     * @param arrayItemsMaxCount Maximum number of items per array, must be greater than 0.
     * @return List of item arrays.
     */
    private List<FileObject[]> splitListIntoMultipleArrays(List<FileObject> largeList, int arrayItemsMaxCount) {
       // The log line reads largeList.size() before any check, so a null list throws
       // NullPointerException here.
       ThermalLog.d(TAG, "splitListIntoMultipleArrays() input list size="+largeList.size()+", chunk size="+arrayItemsMaxCount);
        if (arrayItemsMaxCount <= 0) {
            throw new IllegalArgumentException("Parameter arrayItemsMaxCount must be greater than 0");
        } else if (largeList.size() <= arrayItemsMaxCount) {
            ThermalLog.d(TAG, "Input list size="+largeList.size()+" - returning whole list, no need to split it");
            List<FileObject[]> list = new ArrayList<>(1);
            list.add(largeList.toArray(new FileObject[0]));
            return list;
        } else {
            int fullChunksCount = largeList.size() / arrayItemsMaxCount;
            int lastChunkSize = largeList.size() % arrayItemsMaxCount;
            // Example: 250 items with a maximum of 100 gives 2 full chunks, a remainder of 50, and
            // 3 chunks in total.
            int allChunksCount = lastChunkSize != 0 ? (fullChunksCount + 1) : fullChunksCount;
            ThermalLog.d(TAG, "Input " + largeList.size() + " items divided into " + allChunksCount + " chunks");
            ThermalLog.d(TAG, "Full chunks (size=" + arrayItemsMaxCount + "): " + fullChunksCount + ", lastChunkSize=" + lastChunkSize);

            List<FileObject[]> chunks = new ArrayList<>(allChunksCount);

            for (int chunkNumber=0; chunkNumber<allChunksCount; chunkNumber++) {
                int fromIndex = chunkNumber * arrayItemsMaxCount;
                int toIndex = fromIndex + arrayItemsMaxCount;
                // Clamps the last chunk; for 250 items chunk #2 covers indexes 200 to 250 rather
                // than 200 to 300.
                toIndex = Math.min(toIndex, largeList.size());
                ThermalLog.d (TAG, "Populate chunk #"+chunkNumber + ", LargeList-fromIndex (inclusive):"+fromIndex+", LargeList-toIndex (exclusive):"+toIndex);
                List<FileObject> subList = largeList.subList(fromIndex, toIndex);
                // Copies each subList view into its own array, so later changes to the input list
                // do not reach arrays already built.
                chunks.add(subList.toArray(new FileObject[0]));
            }

            return chunks;
        }
    }

    /**
     * Lists workfolders on the connected camera file system.
     *
     * @param folder Ignored.
     * @param flags  Ignored.
     * @return Workfolders on the camera file system.
     * @throws IOException Thrown if IO issues occurred.
     * @deprecated use {@link Importer#listWorkfolders()} instead.
     */
    @Override
    @Deprecated
    public List<FolderObject> listWorkfolders(FolderObject folder, ListFlag... flags) throws IOException {
        // The folder and flags are not read; this behaves the same as listWorkfolders().
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling listWorkfolders()");
        }

        return Arrays.asList(nativeListWorkfolders(mNativeInstance));
    }

    /**
     * Lists images on the connected camera file system.
     *
     * @param folder Current path.
     * @param flags  Options to control the behaviour.
     * @return Images in path on the camera file system.
     * @throws IOException Thrown if IO issues occurred.
     * @deprecated use {@link Importer#listImages(FolderObject)} instead.
     */
    @Override
    @Deprecated
    public List<FileObject> listImages(FolderObject folder, ListFlag... flags) throws IOException {
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling listImages()");
        }

        // A null or empty flags array means neither recursion nor hidden files.
        boolean isRecursive = ListFlag.isRecursive(flags);
        boolean isShowHidden = ListFlag.isShowHidden(flags);

        // Arrays.asList returns a fixed-size list backed by the native array; callers cannot add
        // or remove elements.
        return Arrays.asList(nativeListImages(mNativeInstance, folder, isRecursive, isShowHidden));
    }

    /**
     * Lists workfolders on the connected camera file system. To get the contents of a workfolder, call
     * {@link Importer#listImages(FolderObject)} passing the FolderObject returned from {@link Importer#listWorkfolders()}.
     *
     * @return Workfolders on the camera file system.
     * @throws IOException if the file could not be accessed.
     */
    @Override
    public List<FolderObject> listWorkfolders() throws IOException {
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling listWorkfolders()");
        }

        return Arrays.asList(nativeListWorkfolders(mNativeInstance));
    }

    /**
     * Lists images in the given folder on the connected camera file system, neither recursively nor
     * including hidden files.
     *
     * @param folder Folder to list.
     * @return Images in the folder.
     * @throws IOException if the file could not be accessed.
     */
    @Override
    public List<FileObject> listImages(FolderObject folder) throws IOException {
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling listImages()");
        }

        // Equivalent to the deprecated overload called with no flags.
        return Arrays.asList(nativeListImages(mNativeInstance, folder, false, false));
    }

    /**
     * Imports one file from connected camera file system and either overrides or skips host file system
     * on collision (based on CollisionOption enum passed to method).
     * @param fileObject       File object detected by list image methods.
     * @param destination      Destination file on host file system.
     * @param collisionOption  Option on collision with local file.
     * @param onFileCompletion Callback on completed import.
     * @param onFileError      Callback on error.
     * @param progressCallback Callback on progress.
     */
    @Override
    public void importFile(FileObject fileObject, String destination, CollisionOption collisionOption,
                           OnCompletion onFileCompletion, OnError onFileError,
                           ProgressCallback progressCallback) {
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling importFile()");
        }
        nativeImportFile(mNativeInstance, fileObject, destination, collisionOption,
            onFileCompletion, onFileError, progressCallback);
    }

    /**
     * Imports file(s) from connected camera file system and either overrides or skips host file system
     * on collision (based on CollisionOption enum passed to method).
     * <p>
     * The file(s) are sent to native code in chunks of at most 100 items.
     *
     * @param fileObjectList     File object detected by list image methods.
     * @param destinationLocalPc Destination folder on host file system.
     * @param collisionOption    Option on collision with local file.
     * @param onFileCompletion   Callback on completed import.
     * @param onFileError        Callback on error.
     * @param progressCallback   Callback on progress.
     */
    @Override
    public void importFiles(List<FileObject> fileObjectList, String destinationLocalPc,
                            CollisionOption collisionOption,
                            OnFileCompletion onFileCompletion, OnFileError onFileError,
                            ProgressCallback progressCallback) {
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling importFile()");
        }

        // Chunks go to native code one after another with the same callbacks, so callbacks for all
        // chunks arrive on the same callback objects.
        List<FileObject[]> imagesListChunks = splitListIntoMultipleArrays(fileObjectList, LIST_IMAGES_ITEMS_MAX_COUNT);
        int count=0;
        for (FileObject[] items : imagesListChunks) {
            ThermalLog.d(TAG, "nativeImportFiles() chunk="+count+", size="+items.length);
            // Whether a chunk finishes before the next call starts depends on native code; this
            // loop does not wait.
            nativeImportFiles(mNativeInstance, items, destinationLocalPc, collisionOption, onFileCompletion, onFileError, progressCallback);
            count++;
        }


    }

    /**
     * Cancels all current import operations.
     */
    @Override
    public void cancelAll() {
        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling cancelAll()");
        }
        nativeCancelAll(mNativeInstance);
    }

    /**
     * Imports one file from the connected camera into memory.
     *
     * @param fileObject       File to import.
     * @param onReceived       Callback on received buffer.
     * @param onFileError      Callback on error.
     * @param progressCallback Callback on progress.
     */
    @Override
    public void importFile(FileObject fileObject, OnReceived<byte[]> onReceived,
                           OnError onFileError, ProgressCallback progressCallback) {

        if (mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling importFileToMemory()");
        }

        nativeImportFileToMemory(mNativeInstance, fileObject, onReceived, onFileError, progressCallback);
    }

    /**
     * Instances are made from native code with an existing handle; this class never deletes that
     * handle.
     */
    private CppImporter(long nativeInstance) {
        this.mNativeInstance = nativeInstance;
    }

    private long mNativeInstance = 0;

}
