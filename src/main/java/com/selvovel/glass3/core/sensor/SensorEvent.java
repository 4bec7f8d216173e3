/*
 * Carries one sensor reading across processes as a Parcelable: a sensor type, a float array, a
 * separate value count and a status. writeToParcel and the Parcel constructor must handle the four
 * fields in the same order (type, values, size, status), or every later field is read from the
 * wrong place.
 */
package com.selvovel.glass3.core.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SensorEvent implements Parcelable {
    private int sensorType;
    private float[] values;
    /**
     * Stored as given and independent of values.length; nothing here ties the two together.
     */
    private int valueSize;
    private int status;

    public SensorEvent(int sensorType, float[] vs, int valueSize, int status) {
        this.sensorType = sensorType;
        // The array is stored and returned by reference, so changing it after construction changes
        // this event.
        this.values = vs;
        this.valueSize = valueSize;
        this.status = status;
    }

    public int getSensorType() {
        return sensorType;
    }

    public int getStatus() {
        return status;
    }

    public int getValueSize() {
        return valueSize;
    }

    public float[] getValues() {
        return values;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(sensorType);
        out.writeFloatArray(values);
        out.writeInt(valueSize);
        out.writeInt(status);
    }

    public static final Creator<SensorEvent> CREATOR = new Creator<SensorEvent>() {
        @Override
        public SensorEvent createFromParcel(Parcel in) {
            return new SensorEvent(in);
        }

        @Override
        public SensorEvent[] newArray(int size) {
            return new SensorEvent[size];
        }
    };

    protected SensorEvent(Parcel in) {
        sensorType = in.readInt();
        values = in.createFloatArray();
        valueSize = in.readInt();
        status = in.readInt();
    }

    @Override
    public String toString() {
        return "SensorEvent{" +
                "sensorType=" + sensorType +
                ", values=" + Arrays.toString(values) +
                ", valueSize=" + valueSize +
                ", status=" + status +
                '}';
    }
}
