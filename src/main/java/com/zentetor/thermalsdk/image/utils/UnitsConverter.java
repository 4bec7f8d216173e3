package com.zentetor.thermalsdk.image.utils;

/**
 * Unit converting util class. Used to convert any kind of unit supported by the SDK
 */
public class UnitsConverter {

    /**
     * Convert unit prefix to unit value, up to T, lower down to p
     *
     * @param value      which will be converted
     * @param prefixUnit which could start with T, G, M, k, m, µ, n or p
     * @return double which will converted base on the unit prefix
     */
    public static double getSiValue(double value, String prefixUnit) {
        // The match is case-sensitive and uses only the first character, so "M" means mega and "m"
        // means milli. For example, (5, "kPa") gives 5000 and (5, "mA") gives 0.005.
        if (prefixUnit.startsWith("T")) {
            value *= 1e12;
        } else if (prefixUnit.startsWith("G")) {
            value *= 1e9;
        } else if (prefixUnit.startsWith("M")) {
            value *= 1e6;
        } else if (prefixUnit.startsWith("k")) {
            value *= 1e3;
        } else if (prefixUnit.startsWith("p")) {
            value /= 1e12;
        } else if (prefixUnit.startsWith("n")) {
            value /= 1e9;
        } else if (prefixUnit.startsWith("\u00b5")) {
            value /= 1e6;
        } else if (prefixUnit.startsWith("m")) {
            value /= 1e3;
        }
        return value;
    }

    /**
     * A null scale gives false without calling equalsIgnoreCase, and a null unit also compares
     * false. Matching ignores case, so "KG", "c" and "gpp" all resolve.
     */
    private static boolean compareUnits(String scale, String unit) {
        return scale != null && scale.equalsIgnoreCase(unit);
    }

    /**
     * Interface which is used to define the elements used in {@link UnitsConverter}
     */

    public interface UnitInterface {
        /**
         * Convert the measurement to SI format
         *
         * @param value to be converted
         * @return double, converted value
         */

        double getSiValue(double value);

        /**
         * Get String from the unit used to display value to user
         *
         * @return String
         */

        String getUnit();

        /**
         * Get value of the enum
         *
         * @return int
         */

        int ordinal();

        /**
         * Convert the measurement to unit format
         *
         * @param value to be converted
         * @return double, converted value
         */

        double getValue(double value);

        /**
         * Get element from enumeration which is identified as given String value
         *
         * @param name the string value, compared case-insensitively with getUnit
         * @return UnitInteface, or null if no element matches
         */

        UnitInterface getUnitByName(String name);
    }

    /**
     * Available pressure unit, could be used to pass value as param
     */
    public enum PressureUnit implements UnitInterface {
        /**
         * The SI unit for pressure is pascal. Constants without a body use the identity
         * conversions at the end of the enum.
         */
        PASCAL("Pa"),
        BAR("Bar") {
            @Override
            public double getSiValue(double value) {
                // Dividing by 1e-5 is the same as multiplying by 1e5, so 1 Bar gives 100000 Pa.
                // getValue reverses it: 250000 Pa gives 2.5 Bar.
                return value / 1.0e-5;
            }

            @Override
            public double getValue(double value) {
                return value * 1.0e-5;
            }
        };

        private final String mUnit;

        PressureUnit(String unit) {
            mUnit = unit;
        }

        @Override
        public String getUnit() {
            return mUnit;
        }

        @Override
        public UnitInterface getUnitByName(String name) {
            for (PressureUnit unit : values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * Available Mass unit, could be used to pass value as param
     */
    public enum MassUnit implements UnitInterface {
        KILOGRAMS("kg"),
        POUNDS("lbs") {
            @Override
            public double getSiValue(double value) {
                // The factor is pounds per kilogram, so 10 lbs gives about 4.536 kg and 1 kg gives
                // 2.20462 lbs.
                return value / 2.20462;
            }

            @Override
            public double getValue(double value) {
                return value * 2.20462;
            }
        };

        private final String mUnit;

        MassUnit(String unit) {
            mUnit = unit;
        }

        @Override
        public String getUnit() {
            return mUnit;
        }

        @Override
        public UnitInterface getUnitByName(String name) {
            for (MassUnit unit : values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * Available Distance unit, could be used to pass value as param
     */
    public enum DistanceUnit implements UnitInterface {
        METERS("m"),
        FEET("ft") {
            @Override
            public double getSiValue(double value) {
                // The factor is feet per meter, so 10 ft gives about 3.048 m.
                return value / 3.28084;
            }

            @Override
            public double getValue(double value) {
                return value * 3.28084;
            }
        };

        private final String mUnit;

        DistanceUnit(String unit) {
            mUnit = unit;
        }

        @Override
        public String getUnit() {
            return mUnit;
        }

        @Override
        public UnitInterface getUnitByName(String name) {
            for (DistanceUnit unit : values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public double getValue(double value) {
            return value;
        }

    }

    /**
     * Available Humidity unit, could be used to pass value as param
     */
    public enum HumidityUnit implements UnitInterface {
        /**
         * Both humidity units override the conversions, so the SI form is kilograms of water per
         * kilogram. Here 12 g/kg gives 0.012.
         */
        GRAMS_PER_KILOGRAM("g/kg") {
            @Override
            public double getSiValue(double value) {
                return value / 1e3;
            }

            @Override
            public double getValue(double value) {
                return value * 1e3;
            }
        },
        GRAINS_PER_POUND("GPP") {
            @Override
            public double getSiValue(double value) {
                // One pound holds 7000 grains, so 70 GPP gives 0.01 kg/kg.
                return value / 7e3;
            }

            @Override
            public double getValue(double value) {
                return value * 7e3;
            }
        };

        private final String mUnit;

        HumidityUnit(String unit) {
            mUnit = unit;
        }

        @Override
        public String getUnit() {
            return mUnit;
        }

        @Override
        public UnitInterface getUnitByName(String name) {
            for (HumidityUnit unit : values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * Available Temperature unit, could be used to pass value as param
     */
    public enum TemperatureUnit implements UnitInterface {
        /**
         * The SI unit for temperature is kelvin. CELSIUS gives 25 -> 298.15 K.
         */
        KELVIN("K"),
        CELSIUS("C") {
            @Override
            public double getSiValue(double value) {
                return value + 273.15;
            }

            @Override
            public double getValue(double value) {
                return value - 273.15;
            }
        },
        FAHRENHEIGHT("F") {
            @Override
            public double getSiValue(double value) {
                // For example, 212 F gives 5*180/9 + 273.15 = 373.15 K.
                return 5.0 * (value - 32.0) / 9.0 + 273.15;
            }

            @Override
            public double getValue(double value) {
                // This is the inverse of getSiValue: 373.15 K gives 671.67 - 459.67 = 212 F.
                // 459.67 is 273.15 * 9/5, so the round trip is exact up to floating-point error.
                return 9.0 * value / 5.0 - 459.67;
            }
        };

        private final String mUnit;

        TemperatureUnit(String unit) {
            mUnit = unit;
        }

        @Override
        public String getUnit() {
            return mUnit;
        }

        @Override
        public UnitInterface getUnitByName(String name) {
            for (TemperatureUnit unit : values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }
}
