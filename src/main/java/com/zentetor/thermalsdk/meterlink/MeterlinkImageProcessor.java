package com.zentetor.thermalsdk.meterlink;

import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.utils.FileUtils;

import java.io.File;

/**
 * Helper class to do post-processing of a valid MeterLink image packet.
 */
@SuppressWarnings("unused")
public final class MeterlinkImageProcessor {

    private static final String TAG = MeterlinkImageProcessor.class.getSimpleName();
    private static final String METERLINK_IMAGE_FILE_NAME_PREFIX = "Img_";
    private static final String METERLINK_IMAGE_FILE_NAME_EXTENSION = ".jpg";

    // A simple POJO to notify the caller of success or failure of this helper,
    // and store the absolute path location of the MeterLink JPEG data stored on the file system.
    public static final class ProcessingResult {
        public final boolean success;
        public final String absoluteFilePath;

        private ProcessingResult(final boolean success, final String absoluteFilePath) {
            this.success = success;
            this.absoluteFilePath = absoluteFilePath;
        }
    }

    /**
     * Creates a helper-class instance to persist image data to the filesystem.
     */
    public MeterlinkImageProcessor() {
        super();
    }

    /**
     * Checks existence, directory and write permission together and reports all three in the
     * message, so a failure shows which one failed.
     */
    private void throwIfInvalidDirectory(final String outputDirectory) {
        final File destFile = new File(outputDirectory);
        final boolean exists = destFile.exists();
        final boolean isDir = destFile.isDirectory();
        final boolean canWrite = destFile.canWrite();
        final boolean ok = exists && isDir && canWrite;
        if (!ok) {
            String message = "processImageData, Can't process image, outputDirectory:" + outputDirectory;
            message += " exist:" + exists;
            message += " is a Directory:" + isDir;
            message += " canWrite:" + canWrite;
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Stores the MeterLink image data in a uniquely named file in the given directory.
     *
     * @param meterlinkImage  JPEG image data from a MeterLink device.
     * @param outputDirectory The directory where to store the image file.
     * @return ProcessingResult with the outcome and the path of the stored file.
     */
    public ProcessingResult processImageData(final byte[] meterlinkImage,
                                                   final String outputDirectory) {
        return processImageData(meterlinkImage, outputDirectory, null);
    }

    /**
     * Stores the MeterLink image data to the file system at the specified location.
     *
     * @param meterlinkImage  JPEG image data from a MeterLink device.
     * @param outputDirectory The directory where to store the image file.
     * @param outputFileName  The name of the file, or null to generate a unique name.
     * @return ProcessingResult with the outcome and the path of the stored file.
     */
    public ProcessingResult processImageData(final byte[] meterlinkImage,
                                                    final String outputDirectory,
                                                    final String outputFileName) {
        ThermalLog.d(TAG, "processImageData() imageData length:" + (meterlinkImage != null ? meterlinkImage.length : "null") + " bytes, outputDir=" + outputDirectory + ", outputFile=" + outputFileName);
        /* Fail early in parameter checks */
        if (meterlinkImage == null) {
            throw new IllegalArgumentException("processImageData, Can't process image data when data is null");
        }
        // Checked before any file name is built, so no file is attempted in a directory that is
        // unusable.
        throwIfInvalidDirectory(outputDirectory);

        /* Create output file name */
        String absoluteFilePath;
        // A null name gets a unique name made from the "Img_" prefix and ".jpg" extension.
        if (outputFileName == null) {
            absoluteFilePath = FileUtils.prepareUniqueFileName(outputDirectory,
                                                               METERLINK_IMAGE_FILE_NAME_PREFIX,
                                                               METERLINK_IMAGE_FILE_NAME_EXTENSION);
        } else {
            // A given name is joined to the directory as it is, with no extension added, and can
            // replace an existing file.
            final String stringFileName = outputDirectory + File.separator + outputFileName;
            absoluteFilePath = stringFileName;
        }

        // A write failure is reported through success being false, not by an exception; the path
        // is returned either way.
        boolean success = FileUtils.saveToFile(absoluteFilePath, meterlinkImage);
        return new ProcessingResult(success, absoluteFilePath);
    }
}
