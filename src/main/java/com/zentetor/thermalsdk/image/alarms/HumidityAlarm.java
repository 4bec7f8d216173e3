/*
 * Humidity alarm that extends Alarm with get/set pairs over private fields for relative air
 * humidity, atmospheric temperature, the relative humidity alarm level, an ISO coverage threshold
 * and a measurement rectangle. Each setter stores its argument as is, with no range check, and
 * each getter returns the stored value. Until a setter runs, a double field reads 0.0 and the
 * rectangle reads null.
 */
package com.zentetor.thermalsdk.image.alarms;

import com.zentetor.thermalsdk.image.measurements.MeasurementRectangle;

class HumidityAlarm extends Alarm{

    private double RelativeAirHumidity;
    private double AtmosphericTemperature;
    public double getRelativeHumidityAlarmLevel() {
        return RelativeHumidityAlarmLevel;
    }

    public void setRelativeHumidityAlarmLevel(double value) {
        RelativeHumidityAlarmLevel = value;
    }

    private double RelativeHumidityAlarmLevel;
    private double IsoCoverageThreshold;
    /**
     * The setter assigns the reference it is given, so the caller and this alarm share one
     * rectangle object, and later changes to it show through the getter.
     */
    private MeasurementRectangle measurementRectangle;

    public double getRelativeAirHumidity() {
        return RelativeAirHumidity;
    }

    public void setRelativeAirHumidity(double value) {
        RelativeAirHumidity = value;
    }

    public double getAtmosphericTemperature() {
        return AtmosphericTemperature;
    }

    public void setAtmosphericTemperature(double value) {
        AtmosphericTemperature = value;
    }

    public double getIsoCoverageThreshold() {
        return IsoCoverageThreshold;
    }

    public void setIsoCoverageThreshold(double value) {
        IsoCoverageThreshold = value;
    }

    public MeasurementRectangle getMeasurementRectangle() {
        return measurementRectangle;
    }

    public void setMeasurementRectangle(MeasurementRectangle value) {
        measurementRectangle = value;
    }

    public double calculateRelativeHumidityAlarmTemperature()
    {
        return 0;
    }

	/**
	 * The static form takes dew point, humidity and alarm level as arguments and reads none of
	 * this instance's fields.
	 */
	public static double CalculateRelativeHumidityAlarmTemperature(double dewPoint,
			double relativeHumidty, double alarmLevel) {
    	return 0;
	}

}
