package com.zentetor.thermalsdk.image;

import java.util.Objects;

/**
 * Represents a temperature value together with its unit and state.
 *
 */
public class ThermalValue  {
    /**
     * The temperature value.
     */
    public final double value;

    /**
     * The unit of the temperature value.
     */
    public final TemperatureUnit unit;

    /**
     * The state of the temperature value, e.g. if it is a valid value or not.
     */
    public final ThermalValueState state;

    /**
     * Instantiates a new thermal value.
     * <p>
     * Sets the ThermalValueState to <code>OK</code>.
     *
     * @param value
     *        the temperature value
     * @param unit
     *        the temperature unit
     */
    public ThermalValue(final double value, final TemperatureUnit unit) {
        // Public callers can only create OK values. Other states come through the private
        // constructor.
        this(value, unit, ThermalValueState.OK);
    }

    /**
     * Instantiates a new thermal value.
     *
     * @param value
     *        the value
     * @param unit
     *        the unit
     * @param state
     *        the state
     *
     */
    private ThermalValue(final double value, final TemperatureUnit unit, final ThermalValueState state) {
        this.value = value;
        this.unit = unit;
        this.state = state;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final ThermalValue other = (ThermalValue)obj;
        // Double.compare makes NaN equal to NaN and separates 0.0 from -0.0, consistent with
        // hashCode.
        return (Double.compare(other.value, value) == 0) && (unit == other.unit) && (state == other.state);
    }

    /**
     * Converts ThermalValue to Celsius.
     *
     * @return ThermalValue in Celsius.
     *
     */
    public native ThermalValue asCelsius();

    /**
     * Converts ThermalValue to Fahrenheit.
     *
     * @return ThermalValue in Fahrenheit.
     *
     */
    public native ThermalValue asFahrenheit();

    /**
     * Converts ThermalValue to Kelvin.
     *
     * @return ThermalValue in Kelvin.
     *
     */
    public native ThermalValue asKelvin();

    @Override
    public int hashCode() {
        // Boxing value keeps this consistent with the Double.compare test in equals.
        return Objects.hash(value, unit, state);
    }

    @Override
    public String toString() {
        return "ThermalValue{" + "value=" + value + ", unit=" + unit + ", state=" + state + '}';
    }
}
