package com.zentetor.thermalsdk.meterlink.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles the transfer of log data from the meter
 */
public class DataReading {

    /**
     * Never assigned in the code shown here, so toCsv returns null unless it is filled from
     * outside this class.
     */
    private String readingInCsvFormat;
    private String readingInJsonFormat;

    @Expose
    @SuppressWarnings("unused") // Used in native code
    private int recordingRate;

    @Expose
    private final List<String> sensors = new ArrayList<>();

    @Expose
    private final List<LogItem> log = new ArrayList<>();

    private DataReading() {
    }

    /**
     * Adds a log item to the list.
     *
     * @param value       Value of the scan reported by the meter
     * @param unit        Unit of the scan reported by the meter
     * @param time        Time of the scan reported by the meter
     */
    private void jAddLogItem(double value, String unit, Date time) {
        // Items are appended in the order the caller passes them, and duplicates are kept.
        log.add(new LogItem(value, unit, time));
    }

    /**
     * Adds a sensor description string
     *
     * @param deviceInfoString device information
     */
    @SuppressWarnings("unused") // Used in native code
    private void jAddSensorStringItem(String deviceInfoString) {
        sensors.add(deviceInfoString);
    }

    /**
     * Returns the readings from the meter
     *
     * @return Readings from the meter
     */
    public List<LogItem> getLog() {
        // Returns the live mutable list, so changes made by callers are seen by later calls.
        return log;
    }

    /**
     * Returns the recording rate
     *
     * @return the recording rate
     */
    public int getRecordingRate() {
        return recordingRate;
    }

    /**
     * Returns a list of meter sensors stored in the scan
     *
     * @return a list of meter sensors stored in the scan
     */
    public List<String> getSensors() {
        return sensors;
    }

    /**
     * Returns a string with the list in CSV format
     */
    public String toCsv() {
        return readingInCsvFormat;
    }

    /**
     * Returns a string with the list in JSON format
     */
    public String toJson() {
        // The JSON is built once and cached; items added afterwards are not reflected in later
        // calls.
        if (readingInJsonFormat == null) {
            readingInJsonFormat = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create().toJson(this);
        }
        return readingInJsonFormat;
    }
}
