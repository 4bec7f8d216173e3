package com.zentetor.thermalsdk.meterlink.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * A log item representing a "reading" or "scan". It is not to be confused
 * with any explicit log that may be stored in the meter firmware.
 */
public class LogItem {

    @Expose
    private final double value;
    @Expose
    private final String unit;
    @Expose
    private final Date date;

    /* package private*/ LogItem(double value, String unit, Date date) {
        // date is stored by reference, so changes made to the Date elsewhere show up here.
        this.value = value;
        this.unit = unit;
        this.date = date;
    }

    /**
     * Returns the time
     *
     * @return the time
     */
    public Date getTime() {
        return date;
    }

    /**
     * Returns the unit
     *
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Returns the value
     *
     * @return the value
     */
    public double getValue() {
        return value;
    }
}
