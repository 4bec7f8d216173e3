/*
 * Immutable camera description holding filter, lens, model, serial number and the bounds of the
 * measurement range. The constructor is private, so other Java classes cannot create instances,
 * and every field is public and final. equals, hashCode and toString all cover the same six
 * fields, so equal objects always get equal hashes.
 */
package com.zentetor.thermalsdk.image;

import java.util.Objects;

/**
 * Info about different camera aspects
 */
public final class CameraInformation
{

    final public String filter;
    final public String lens;
    final public String model;
    final public String serialNumber;
    final public ThermalValue rangeMin;
    final public ThermalValue rangeMax;

    private CameraInformation(String filter, String lens, String model, String serialNumber, ThermalValue rangeMin,
                              ThermalValue rangeMax)
    {
        this.filter = filter;
        this.lens = lens;
        this.model = model;
        this.serialNumber = serialNumber;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because the class is final, this exact class check accepts the same objects an
        // instanceof test would.
        if (o == null || getClass() != o.getClass()) return false;
        CameraInformation that = (CameraInformation) o;
        // Objects.equals treats two null fields as equal; the range bounds depend on
        // ThermalValue's own equals.
        return Objects.equals(that.rangeMin, rangeMin) &&
                Objects.equals(that.rangeMax, rangeMax) &&
                Objects.equals(that.filter, filter) &&
                Objects.equals(that.lens, lens) &&
                Objects.equals(that.model, model) &&
                Objects.equals(that.serialNumber, serialNumber);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(filter, lens, model, serialNumber, rangeMin, rangeMax);
    }

    @Override
    public String toString()
    {
        return "CameraInformation{" +
                "filter='" + filter + '\'' +
                ", lens='" + lens + '\'' +
                ", model='" + model + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", rangeMin=" + rangeMin +
                ", rangeMax=" + rangeMax +
                '}';
    }
}
