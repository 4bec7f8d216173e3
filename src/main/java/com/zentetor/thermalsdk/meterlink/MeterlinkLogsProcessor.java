package com.zentetor.thermalsdk.meterlink;

import java.io.File;

import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.meterlink.model.DataReading;
import com.zentetor.thermalsdk.utils.FileUtils;

/**
 * Helper class to save a valid MeterLink log packet to persistent storage.
 */
@SuppressWarnings("unused")
public final class MeterlinkLogsProcessor {

    // Type of log contents that can be saved to the file system.
    public enum LogFormat {
        JSON,
        CSV
    }

    private static final String TAG = MeterlinkLogsProcessor.class.getSimpleName();
    private static final String METERLINK_LOG_FILE_NAME_PREFIX_JSON = "Log_JSON_";
    private static final String METERLINK_LOG_FILE_NAME_PREFIX_CSV = "Log_CSV_";
    private static final String METERLINK_LOG_FILE_NAME_EXTENSION = ".log";

    /**
     * Creates a helper-class instance to do persistence of MeterLink data to the filesystem.
     */
    public MeterlinkLogsProcessor() {
        super();
    }

    /**
     * Saves the MeterLink log data provided in a file on the filesystem.
     *
     * @param dataReading     A DataReading object containing a parsed MeterLink log packet.
     * @param outputDirectory The directory where to store file containing the MeterLink log data.
     * @param format          The format of contents to be saved in the file on the filesystem.
     *
     * @return True, if the data was saved on the filesystem; False, otherwise.
     */
    public boolean processLogData(final DataReading dataReading,
                                  final String outputDirectory,
                                  final LogFormat format) {
        return processLogData(dataReading, outputDirectory, null, format);
    }

    /**
     * Saves the MeterLink log data provided in a specific file with the given name.
     *
     * @param dataReading     A DataReading object containing a parsed MeterLink log packet.
     * @param outputDirectory The directory where to store file containing the MeterLink log data.
     * @param outputFileName  The name of the file, where the MeterLink log data is stored.
     * @param format          The format of contents to be saved in the file on the filesystem.
     *
     * @return True, if the data was saved on the filesystem; False, otherwise.
     */
    public boolean processLogData(final DataReading dataReading,
                                  final String outputDirectory,
                                  final String outputFileName,
                                  final LogFormat format) {

        // dataReading and format are not checked for null; a null format throws from the switch
        // and a null reading throws when converted.
        ThermalLog.d(TAG, "processLogData() reading=" + dataReading + ", outputDir=" + outputDirectory + ", outputFile=" + outputFileName);

        switch (format) {
        case JSON:
            // A given file name is joined to outputDirectory unless it is already an absolute path,
            // and the directory is not validated.
            final String jsonFileName = (outputFileName == null) ?
                    FileUtils.prepareUniqueFileName(outputDirectory,
                                                    METERLINK_LOG_FILE_NAME_PREFIX_JSON,
                                                    METERLINK_LOG_FILE_NAME_EXTENSION) :
                    resolveFileName(outputDirectory, outputFileName);
            return FileUtils.saveToFile(jsonFileName, dataReading.toJson());
        case CSV:
            final String csvFileName = (outputFileName == null) ?
                    FileUtils.prepareUniqueFileName(outputDirectory,
                                                    METERLINK_LOG_FILE_NAME_PREFIX_CSV,
                                                    METERLINK_LOG_FILE_NAME_EXTENSION) :
                    resolveFileName(outputDirectory, outputFileName);
            return FileUtils.saveToFile(csvFileName, dataReading.toCsv());
        default:
            break;
        }
        // Reached only through the default branch, which no current LogFormat value hits.
        return false;
    }

    private static String resolveFileName(final String outputDirectory, final String outputFileName) {
        if (outputDirectory == null || new File(outputFileName).isAbsolute()) {
            return outputFileName;
        }
        return new File(outputDirectory, outputFileName).getPath();
    }
}
