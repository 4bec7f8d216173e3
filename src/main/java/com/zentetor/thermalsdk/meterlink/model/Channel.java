package com.zentetor.thermalsdk.meterlink.model;

import com.zentetor.thermalsdk.image.TemperatureUnit;
import com.zentetor.thermalsdk.log.ThermalLog;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds information about an individual channel from a meter.
 */
@SuppressWarnings("unused") // Used in native
public class Channel {

    private static final String TAG = Channel.class.getSimpleName();
    public SensorQuantity quantity;
    public SensorAuxInfo auxInfo;
    public SensorMeasureInfo measure;
    @Deprecated
    public double rawValue;
    public long timestamp;
    public int timestampMillis;
    public int precision;
    public boolean isDifference;
    public boolean isValueValid;
    public boolean isActive;
    public String rawQuantity;
    @Deprecated
    public String rawUnit;
    public Integer index;
    public Integer unitPrefix;

    /* package private */ Channel() {
    }

    /**
     * Gets the formatted string representation of the channels value, using the Locale.getDefault() and Kelvin unit.
     * Same as getFormatted(Locale.getDefault(), TemperatureUnit.KELVIN)
     */
    public String getFormatted() {
        // Uses Kelvin as the target unit, the same as getFormatted(Locale.getDefault(),
        // TemperatureUnit.KELVIN).
        return getFormatted(Locale.getDefault());
    }

    /**
     * Gets the unit of the channel independently of what temperature unit the formatted value returns.
     *
     * NOTE: this can differ from rawUnit if the returned formatted string uses a different prefix
     *
     * @return Unit as string representation
     */
    public String getUnit() {
        // Derived by splitting the formatted string, so the result follows the default locale and
        // Kelvin, not rawUnit.
        return getUnit(TemperatureUnit.KELVIN);
    }

    /**
     * Gets the value of the channel independently of what temperature unit the formatted value returns.
     *
     * NOTE: this can differ from rawValue if the returned formatted string uses a different prefix
     *
     * @return Value as double
     */
    public double getValue() {
        // Parsed back from the formatted string, so prefix scaling applied by the formatter is
        // kept; for example "1,5 kV" gives 1.5, not the raw volts.
        return getValue(TemperatureUnit.KELVIN);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits hash below.
        if (Double.compare(channel.rawValue, rawValue) != 0) return false;
        if (timestamp != channel.timestamp) return false;
        if (timestampMillis != channel.timestampMillis) return false;
        if (precision != channel.precision) return false;
        if (isDifference != channel.isDifference) return false;
        if (isValueValid != channel.isValueValid) return false;
        if (isActive != channel.isActive) return false;
        // Enum fields are compared by identity, which is valid because each enum constant is a
        // singleton.
        if (quantity != channel.quantity) return false;
        if (auxInfo != channel.auxInfo) return false;
        if (measure != channel.measure) return false;
        if (!Objects.equals(rawQuantity, channel.rawQuantity))
            return false;
        if (!Objects.equals(rawUnit, channel.rawUnit))
            return false;
        if (!Objects.equals(index, channel.index))
            return false;
        return Objects.equals(unitPrefix, channel.unitPrefix);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = quantity != null ? quantity.hashCode() : 0;
        result = 31 * result + (auxInfo != null ? auxInfo.hashCode() : 0);
        result = 31 * result + (measure != null ? measure.hashCode() : 0);
        temp = Double.doubleToLongBits(rawValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        // Shifting an int by 32 is shifting by 0 in Java, so this term is the int XOR itself,
        // which is always 0; the field still contributes 31 * result.
        result = 31 * result + (timestampMillis ^ (timestampMillis >>> 32));
        result = 31 * result + (precision ^ (precision >>> 32));
        result = 31 * result + (isDifference ? 1 : 0);
        result = 31 * result + (isValueValid ? 1 : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (rawQuantity != null ? rawQuantity.hashCode() : 0);
        result = 31 * result + (rawUnit != null ? rawUnit.hashCode() : 0);
        result = 31 * result + (index != null ? index.hashCode() : 0);
        result = 31 * result + (unitPrefix != null ? unitPrefix.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        return "Channel{" +
                "quantity=" + quantity +
                ", auxInfo=" + auxInfo +
                ", measure=" + measure +
                ", value=" + rawValue +
                ", timestamp=" + timestamp +
                ", timestampMillis=" + timestampMillis +
                ", precision=" + precision +
                ", isDifference=" + isDifference +
                ", isValueValid=" + isValueValid +
                ", isActive=" + isActive +
                ", rawQuantity='" + rawQuantity + '\'' +
                ", rawUnit='" + rawUnit+ '\'' +
                ", index='" + index+ '\'' +
                ", unitPrefix='" + unitPrefix + '\'' +
                '}';
    }

    /**
     * Gets the formatted string representation of the channels value.
     *
     * @param locale the locale
     * @return a string representation of the value with unit and prefix
     */
    public String getFormatted(Locale locale) {
        return getFormatted(locale, TemperatureUnit.KELVIN);
    }

    /**
     * Gets the unit of the channel independently of what temperature unit the formatted value returns.
     *
     * NOTE: this can differ from rawUnit if the returned formatted string uses a different prefix
     *
     * @return Unit as string representation
     */
    public String getUnit(TemperatureUnit temperatureUnit) {
        // Expects the form "<value> <unit>"; any other number of spaces, such as a unit with an
        // inner space like "N m", falls back to rawUnit.
        String formatted = getFormatted(temperatureUnit);
        String[] split = formatted.split(" ");

        if (split.length != 2) {
            ThermalLog.e(TAG, "getValue(): returning rawUnit, because can't split input: " + formatted);
            return rawUnit;
        }

        String unit = split[1];

        return unit;
    }

    /**
     * Gets the value of the channel independently of what temperature unit the formatted value returns.
     *
     * NOTE: this can differ from rawValue if the returned formatted string uses a different prefix
     *
     * @param temperatureUnit desired unit
     * @return Value as double
     */
    public double getValue(TemperatureUnit temperatureUnit) {
        String formatted = getFormatted(temperatureUnit);
        String[] split = formatted.split(" ");

        // Exactly one space is required; "12.3 N m" splits into three parts and returns rawValue
        // unchanged.
        if (split.length != 2) {
            ThermalLog.e(TAG, "getValue(): returning rawValue, because can't split input: " + formatted);
            return rawValue;
        }

        double value;

        try {
            String replace = split[0];

            // Java's parser expects '.' as the decimal separator
            value = Double.parseDouble(replace.replace(',', '.'));
        } catch (NumberFormatException e) {
            ThermalLog.e(TAG, "getValue(): NumberFormatException parsing value: " + split[0]);
            // Falls back to the unscaled raw value, so the result may not match the unit returned
            // by getUnit.
            value = rawValue;
        }

        return value;
    }

    /**
     * Gets the formatted string representation of the channels value.
     *
     * @param temperatureUnit the temperature unit
     * @return a string representation of the value with unit and prefix
     */
    public String getFormatted(TemperatureUnit temperatureUnit) {
        return getFormatted(Locale.getDefault(), temperatureUnit);
    }

    /**
     * Gets the formatted string representation of the channels value.
     *
     * @param locale the locale
     * @param temperatureUnit the temperature unit
     * @return a string representation of the value with unit and prefix
     */
    public String getFormatted(Locale locale, TemperatureUnit temperatureUnit) {
        // Only the decimal separator from the locale is passed on; grouping and digits are left to
        // the native formatter.
        final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        final char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // Enums are passed by ordinal, so the Java enum order must match the native side exactly;
        // reordering or inserting constants changes the meaning. quantity, auxInfo and measure
        // must be set or this throws NullPointerException.
        return getFormattedNative(decimalSeparator, temperatureUnit.ordinal(), quantity.ordinal(), auxInfo.ordinal(), measure.ordinal(), rawValue, timestamp, timestampMillis, precision, isDifference, isValueValid, isActive, rawQuantity, rawUnit, index, unitPrefix);
    }

    private static native String getFormattedNative(char decimalSeparator, int targetUnit, int quantity, int auxInfo, int measure, double value, long timestamp, int timestampMillis, int precision, boolean isDifference, boolean isValueValid, boolean isActive, String rawQuantity, String rawUnit, Integer index, Integer unitPrefix);
}
