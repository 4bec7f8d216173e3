package com.zentetor.thermalsdk.live.importing;

import java.io.IOException;
import java.util.List;

/**
 * Imports images from a camera.
 */
public interface Importer {

    /**
     * Lists workfolders on the camera file system.
     *
     * @param folder        Current path.
     * @param flags         Options to control the behaviour.
     * @return Workfolders on the camera file system.
     * @throws IOException  Thrown if IO issues occurred.
     * @deprecated use {@link Importer#listWorkfolders()} instead.
     */
    @Deprecated
    List<FolderObject> listWorkfolders(FolderObject folder, ListFlag... flags) throws IOException;

    /**
     * Lists images on the camera file system.
     *
     * @param folder         Current path.
     * @param flags          Options to control the behaviour.
     * @return Images in path on the camera file system.
     * @throws IOException   Thrown if IO issues occurred.
     * @deprecated use {@link Importer#listImages(FolderObject)} instead.
     */
    @Deprecated
    List<FileObject> listImages(FolderObject folder, ListFlag... flags) throws IOException;

    /**
     * Lists workfolders on the connected camera file system. To get the contents of a workfolder, call
     * {@link Importer#listImages(FolderObject)} passing the FolderObject returned from {@link Importer#listWorkfolders()}.
     *
     * @return Workfolders on the camera file system.
     * @throws IOException if the file could not be accessed.
     */
    List<FolderObject> listWorkfolders() throws IOException;

    /**
     * Lists images in the given folder on the connected camera file system.
     *
     * @param folder Folder to list.
     * @return Images in the folder.
     * @throws IOException if the file could not be accessed.
     */
    List<FileObject> listImages(FolderObject folder) throws IOException;

    /**
     * Imports one file from connected camera file system and either overrides or skips host file system
     * on collision (based on CollisionOption enum passed to method).
     *
     * @param fileObject        File object detected by list image methods.
     * @param destinationLocal  Destination file on host file system.
     * @param collisionOption   Option on collision with local file.
     * @param onFileCompletion  Callback on completed import.
     * @param onFileError       Callback on error.
     * @param progressCallback  Callback on progress.
     */
    void importFile(FileObject fileObject, String destinationLocal, CollisionOption collisionOption,
            OnCompletion onFileCompletion, OnError onFileError,
            ProgressCallback progressCallback
    );

    /**
     * Imports file(s) from connected camera file system and either overrides or skips host file system
     * on collision (based on CollisionOption enum passed to method).
     *
     * @param fileObjectList     List of file objects to import, file object detected by list image methods.
     * @param destinationLocalPc Destination folder on host file system.
     * @param collisionOption    Option on collision with local file.
     * @param onFileCompletion   Callback on completed import.
     * @param onFileError        Callback on error.
     * @param progressCallback   Callback on progress.
     */
    void importFiles(List<FileObject> fileObjectList, String destinationLocalPc,
                     CollisionOption collisionOption,
                     OnFileCompletion onFileCompletion, OnFileError onFileError,
                     ProgressCallback progressCallback);

    /**
     * Cancels all current import operations.
     */
    void cancelAll();

    /**
     * Imports one file from the connected camera into memory.
     *
     * @param fileObject        File to import.
     * @param onReceived        Callback on received buffer.
     * @param onFileError       Callback on error.
     * @param progressCallback  Callback on progress.
     */
    void importFile(FileObject fileObject, OnReceived<byte[]> onReceived,
                    OnError onFileError, ProgressCallback progressCallback
    );


}
