/*
 * Immutable compass reading: a heading in degrees plus pitch, roll and tilt, all stored as
 * integers. The constructor is private, and equality and hashing compare all four fields.
 */
package com.zentetor.thermalsdk.image;

import java.util.Objects;

public class CompassInformation
{

    /**
     * Compass heading in degrees.
     */
    final public int degrees;
    /**
     * Pitch angle.
     */
    final public int pitch;
    /**
     * Roll angle.
     */
    final public int roll;
    /**
     * Tilt angle.
     */
    final public int tilt;

    private CompassInformation(int degrees, int pitch, int roll, int tilt)
    {
        this.degrees = degrees;
        this.pitch = pitch;
        this.roll = roll;
        this.tilt = tilt;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance never equals an object of another
        // class, even a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        CompassInformation that = (CompassInformation) o;
        return degrees == that.degrees &&
                pitch == that.pitch &&
                roll == that.roll &&
                tilt == that.tilt;
    }

    @Override
    public int hashCode()
    {
        // Boxes the four ints for Objects.hash, so equal readings always hash alike.
        return Objects.hash(degrees, pitch, roll, tilt);
    }

    @Override
    public String toString()
    {
        return "CompassInformation{" +
                "degrees=" + degrees +
                ", pitch=" + pitch +
                ", roll=" + roll +
                ", tilt=" + tilt +
                '}';
    }
}
