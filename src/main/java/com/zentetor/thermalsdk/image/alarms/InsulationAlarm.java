/*
 * Insulation alarm that extends Alarm with get/set pairs over private fields for outdoor and
 * indoor air temperature, an insulation factor, a Reserved flag, an ISO coverage threshold and a
 * measurement rectangle. Setters store values without validation, and nothing in the class derives
 * other values from them. Until set, the doubles read 0.0, the flag reads false and the rectangle
 * reads null.
 */
package com.zentetor.thermalsdk.image.alarms;

import com.zentetor.thermalsdk.image.measurements.MeasurementRectangle;

class InsulationAlarm extends Alarm {

    public double getOutdoorAirTemperature() {
        return OutdoorAirTemperature;
    }

    public void setOutdoorAirTemperature(double value) {
        OutdoorAirTemperature = value;
    }

    private double OutdoorAirTemperature;
    private double InsulationFactor;
    private boolean Reserved;
    private double IsoCoverageThreshold;
    private double IndoorAirTemperature;

    /**
     * Held by the same reference the setter receives, so callers share this rectangle object with
     * the alarm.
     */
    private MeasurementRectangle measurementRectangle;

    public double getInsulationFactor() {
        return InsulationFactor;
    }

    public void setInsulationFactor(double value) {
        InsulationFactor = value;
    }

    public boolean isReserved() {
        return Reserved;
    }

    public void setReserved(boolean value) {
        Reserved = value;
    }

    public double getIsoCoverageThreshold() {
        return IsoCoverageThreshold;
    }

    public void setIsoCoverageThreshold(double value) {
        IsoCoverageThreshold = value;
    }

    public double getIndoorAirTemperature() {
        return IndoorAirTemperature;
    }

    public void setIndoorAirTemperature(double value) {
        IndoorAirTemperature = value;
    }

    public MeasurementRectangle getMeasurementRectangle() {
        return measurementRectangle;
    }

    public void setMeasurementRectangle(MeasurementRectangle value) {
        measurementRectangle = value;
    }
}
