/*
 * Immutable GPS record for an image: coordinates, altitude, their reference fields, dilution of
 * precision, map datum, satellites, a timestamp and a validity flag. The constructor is private,
 * and ImageBase's native getGpsInformation returns this type. equals, hashCode and toString each
 * cover all eleven fields.
 */
package com.zentetor.thermalsdk.image;

import java.util.Objects;

public class GpsInformation
{
    final public double latitude;
    final public double longitude;
    final public double altitude;
    final public String latitudeRef;
    final public String longitudeRef;
    final public long altitudeRef;
    final public double dop;
    final public String mapDatum;
    final public String satellites;
    final public long timeStamp;

    /**
     * True if the GPS information in this image is valid.
     */
    final public boolean isValid;

    private GpsInformation(double latitude, double longitude, double altitude, String latitudeRef, String longitudeRef, long altitudeRef, double dop, String mapDatum, String satellites, long timeStamp, boolean isValid)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.latitudeRef = latitudeRef;
        this.longitudeRef = longitudeRef;
        this.altitudeRef = altitudeRef;
        this.dop = dop;
        this.mapDatum = mapDatum;
        this.satellites = satellites;
        this.timeStamp = timeStamp;
        this.isValid = isValid;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GpsInformation that = (GpsInformation) o;
        // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0;
        // this matches the boxed Double equality that Objects.hash relies on, which keeps equals
        // and hashCode consistent. All fields are compared even when isValid is false.
        return isValid == that.isValid &&
                Double.compare(that.dop, dop) == 0 &&
                Double.compare(that.altitude, altitude) == 0 &&
                altitudeRef == that.altitudeRef &&
                Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                timeStamp == that.timeStamp &&
                Objects.equals(latitudeRef, that.latitudeRef) &&
                Objects.equals(longitudeRef, that.longitudeRef) &&
                Objects.equals(mapDatum, that.mapDatum) &&
                Objects.equals(satellites, that.satellites);
    }

    @Override
    public int hashCode()
    {
        // The argument order differs from equals, but the same eleven fields are covered, which is
        // all that consistency needs.
        return Objects.hash(isValid, dop, altitude, altitudeRef, latitude, latitudeRef, longitude, longitudeRef,
                mapDatum, satellites, timeStamp);
    }

    @Override
    public String toString()
    {
        return "GpsInformation{" +
                "isValid=" + isValid +
                ", dop=" + dop +
                ", altitude=" + altitude +
                ", altitudeRef=" + altitudeRef +
                ", latitude=" + latitude +
                ", latitudeRef='" + latitudeRef + '\'' +
                ", longitude=" + longitude +
                ", longitudeRef='" + longitudeRef + '\'' +
                ", mapDatum='" + mapDatum + '\'' +
                ", satellites='" + satellites + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }
}
