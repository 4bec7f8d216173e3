/*
 * Groups emissivity and temperature calculations around a TemperatureUnit, relating a signal, an
 * emissivity and a temperature value to one another. Only calculateEmissivity needs an instance;
 * the other three methods are static.
 */
package com.zentetor.thermalsdk.image.utils;

import com.zentetor.thermalsdk.image.TemperatureUnit;

class ThermalCalculator {
    public double calculateEmissivity(TemperatureUnit preferredTemperatureUnit,  double correctedSignal, double emissivity, double reflectedTemperatureK, double atmosphericTemperatureK) {
        return 0;
    }

    public static double getEmissivityFromValue(TemperatureUnit temperatureUnit, double temperatureValue, double signal) {
        return 0;
    }

    public static double getValueFromSignal(int signal) {
        return 0;
    }

    public static double getValueFromEmissivity(TemperatureUnit temperatureUnit, double temperatureValue, double emissivity) {
        return 0;
    }
}
