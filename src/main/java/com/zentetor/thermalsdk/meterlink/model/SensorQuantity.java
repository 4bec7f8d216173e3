package com.zentetor.thermalsdk.meterlink.model;

/**
 * An enumeration of the conversions that are provided for the sensor value.
 */
public enum SensorQuantity {

    /**
     * Passed to native code by ordinal in Channel.getFormatted, so every constant's position
     * matters, including placeholders such as FREE_SLOT and NO_IMPL.
     */
    INVALID,            // Quantity is invalid.
    CURRENT,            // Current in Amperes
    VOLTAGE,            // Voltage in volts.
    RESISTANCE,         // Resistance in Ohms.
    REACTANCE,          // Reactance in Ohms.
    IMPEDANCE,          // Impedance in Ohms.
    CONDUCTANCE,        // Conductance in Siemens.
    CAPACITANCE,        // Capacitance in Farads.
    INDUCTANCE,         // Inductance in Henrys.
    EL_FIELD,           // Electric Field in V/m
    MAG_FIELD,          // Magnetic Flux density in Tesla
    MAG_FLUX,           // Magnetic Flux in Webers
    CHARGE,             // Electric Charge in Coulombs
    TEMPERATURE,        // Temperature in Kelvin.
    FREE_SLOT,
    TIME,               // Time in seconds.
    FREQUENCY,          // Frequency in Hertz.
    MASS,               // Mass in Kilograms.
    FORCE,              // Force in Newtons.
    PRESSURE,           // Pressure in Pascals.
    MOMENTUM,           // Momentum in Newton-second.
    TORQUE,             // Torque in Newton-meter or Joules.
    SPEED,              // Linear speed in meters per second.
    ACCELERATION,       // Linear acceleration in meters per (second squared).
    ENERGY,             // Energy in Joules.
    POWER,              // Power in Watts.
    ENTHALPY,           // Enthalpy in Joules per kilogram.
    REL_HUMIDITY,       // Percentage of moisture by weight in air.
    ABS_HUMIDITY,       // Absolute humidity in grams per cubic meter.
    REL_MOISTURE,       // Percentage of moisture by weight in solids.
    DISTANCE,           // Distance in meters.
    ANGLE,              // Angle in degrees
    RADIOACTIVITY,      // Radioactivity in Becquerel.
    RAD_EXPOSURE,       // Radiation exposure in Roentgens.
    RAD_ABS_DOSE,       // Radiation absorbed dose in Gray.
    RAD_EQ_DOSE,        // Radiation equivalent dose in Sievert.
    MASS_MASS_FRAC,     // Mass fraction normalized by mass.
    MASS_VOL_FRAC,      // Mass fraction normalized by volume.
    VOL_VOL_FRAC,       // Volume fraction normalized by volume.
    RAD_FLUX,           // Spectral radiant fluxdensity in [W m^{-2}] or [W m^{-2} sr^{-1}].
    LUM_FLUX,           // Luminous flux in [lm] or [lm sr^{-1}].
    LUM_INTENSITY,      // Luminous intensity in [cd].
    ILLUMINANCE,        // Illuminance in [lx].
    POWER_FACTOR,       // Power factor.
    NONE,               // None, will not perform any conversion.
    NO_IMPL,            // NOT IMPLEMENTED.
    ADMITTANCE,         // Admittance in Siemens
    RPM,                // Rotations per minute
    DUTY_CYCLE,         // Percent Duty cycle

    TEST_VOLT,          // Test voltage for testing megohms
    POLAR_INDEX,        // Polar index, for ec rc easy
    DAR,                // DAR, for ec rc easy
    EBOND_TEST_VOLT,    // EBOND Test voltage
    EBOND_TEST,         // EBOND, for ebond meters
    MA20,               // 20mA
    PHASE,              // Phase measurement
    HARMONIC_LEV,       // VA harmonic levels
    HARMONIC_THD,       // VA harmonic THD
    CREST,              // Crest factor
    QUALITY_FACT,       // Quality factor of the capacitance
    DISSIPATION,        // Dissipation of the capacitance
    ESR,                // Equivalent series resistance

    AC_TESTER_LOAD,             // AC tester load
    AC_TESTER_UNLOAD_VOLT,      // AC tester unload
    AC_TESTER_LOAD_VOLT,        // AC tester load
    AC_TESTER_DROP,             // Voltage drop
    RECEPTACLE_TEST,
    AFCI,
    GFCI,                       // Ground fault Circuit interrupter
    GFCI_TRIP_CURR,             // Trip curr test for GFCI
    GFCI_TRIP_TIME,             // Trip time test for GFCI
    EDP_TRIP_CURR,              // Equipment leakage test
    NEUTRAL_GROUND,             // Neutral to ground test
    HOT_IMP,                    // Power line impedance
    NEUTRAL_IMP,
    GROUND_IMP,
    SHORT_CIRC_CURRENT,

    EMISSIVITY,                 // Emissivity

    RES_MOISTURE,
    GROUP,
    CAP_MOISTURE,
    SOIL_MOISTURE,

    AREA,                       // Area in meter squared.
    VOLUME,                     // Volume in meter cubed.
    EMF_FREQ,                   // rf frequency
    EMF_STRENGTH,
    WEIGHT,                     // A weight
    IRRADIANCE,                 // solar irradiance

    COMPBEARING,                // Compass bearing in degrees.
    PITCH,                      // Inclinometer in degrees.
    LATITUDE,                   // Latitude.
    LONGITUDE,                  // Longitude.
    ALTITUDE,                   // Altitude.

    LAST;                       // Last item in list

    /**
     * Private and not called within this enum. Quantities without a case return their constant
     * name, for example RPM gives "RPM".
     */
    private String getUnit() {
        String out;
        switch (this) {
            case INVALID:
                out = "INVALID";
                break;
            case CURRENT:
                out = "A";
                break;
            // Power factor is shown as a percentage, grouped with the humidity and moisture
            // quantities.
            case POWER_FACTOR:
                out = "%";
                break;
            case VOLTAGE:
                out = "V";
                break;
            case RESISTANCE:
            case REACTANCE:
            case IMPEDANCE:
                // Reactance and impedance share the resistance unit.
                out = "Ohm";
                break;
            case CONDUCTANCE:
                out = "S";
                break;
            case CAPACITANCE:
                out = "F";
                break;
            case INDUCTANCE:
                out = "H";
                break;
            case EL_FIELD:
                out = "V/m";
                break;
            case MAG_FIELD:
                out = "T";
                break;
            case MAG_FLUX:
                out = "Wb";
                break;
            case CHARGE:
                out = "C";
                break;
            case TEMPERATURE:
                out = "K";
                break;
            case FREE_SLOT:
                out = "FREESLOT";
                break;
            case TIME:
                out = "s";
                break;
            case FREQUENCY:
                out = "Hz";
                break;
            case MASS:
                out = "kg";
                break;
            case FORCE:
                out = "N";
                break;
            case PRESSURE:
                out = "Pa";
                break;
            case MOMENTUM:
                // Units containing a space, such as "kg m/s" and "N m", would fail the
                // single-space split in Channel if they appeared in the formatted output.
                out = "kg m/s";
                break;
            case TORQUE:
                out = "N m";
                break;
            case SPEED:
                out = "m/s";
                break;
            case ACCELERATION:
                out = "m/s^2";
                break;
            case ENERGY:
                out = "J";
                break;
            case POWER:
                out = "W";
                break;
            case ENTHALPY:
                out = "J/kg";
                break;
            case REL_HUMIDITY:
                out = "%";
                break;
            case ABS_HUMIDITY:
                out = "g/m^3";
                break;
            case REL_MOISTURE:
                out = "%";
                break;
            case DISTANCE:
                out = "m";
                break;
            case ANGLE:
                out = "deg";
                break;
            case RADIOACTIVITY:
                out = "Bq";
                break;
            case RAD_EXPOSURE:
                out = "R";
                break;
            case RAD_ABS_DOSE:
                out = "Gy";
                break;
            case RAD_EQ_DOSE:
                out = "Sv";
                break;
            case MASS_MASS_FRAC:
                out = "kg/kg";
                break;
            case MASS_VOL_FRAC:
                out = "kg/V";
                break;
            case VOL_VOL_FRAC:
                out = "V/V";
                break;
            case RAD_FLUX:
                out = "W m^2";
                break;
            case LUM_FLUX:
            case LUM_INTENSITY:
                // LUM_INTENSITY reuses "lm" even though its declaration comment gives cd.
                out = "lm";
                break;
            case ILLUMINANCE:
                out = "lx";
                break;
            case LAST:
                out = "LAST";
                break;
            default:
                // All remaining quantities, including NONE, NO_IMPL and every constant after
                // ILLUMINANCE other than LAST, fall through to this default.
                out = this.name();
        }

        return out;
    }
}
