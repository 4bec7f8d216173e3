/*
 * Carries one snapshot of sensor readings and moves it between processes as a Parcelable. The
 * snapshot holds acceleration, gravity, magnetometer, gyroscope and euler vectors, each with a
 * status int, plus temperature and light values. It is the type handed to
 * SyncSensorListener.onSensorChanged. The public constructor stores the given arrays by reference,
 * so later changes made by the caller show through. writeToParcel and the Parcel constructor must
 * keep the same field order. toString formats the arrays with Arrays.toString.
 */
package com.selvovel.glass3.library.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SensorInfo implements Parcelable {
    public int en;

    // sync info
    public int mark;
    public float[] acceleration;     //acceleration data
    public int acceleration_status;
    public float[] gravity;          //gravity data
    public int gravity_status;
    public float[] magnetometer;     //magnetic data
    public int magnetometer_status;
    public float[] gyroscope;        //gyroscope data
    public int gyroscope_status;
    public float temperature;
    public int light;
    public float[] euler;
    public int orientation_status;

    /**
     * No argument is checked: null arrays are stored as they are, print as "null" in toString and
     * are written to a Parcel as null.
     */
    public SensorInfo(int en, int mark,
                      float[] acceleration, int acceleration_status,
                      float[] gravity, int gravity_status,
                      float[] magnetometer, int magnetometer_status,
                      float[] gyroscope, int gyroscope_status,
                      float temperature, int light,
                      float[] euler, int orientation_status) {
        this.en = en;
        this.mark = mark;
        this.acceleration = acceleration;
        this.acceleration_status = acceleration_status;
        this.gravity = gravity;
        this.gravity_status = gravity_status;
        this.magnetometer = magnetometer;
        this.magnetometer_status = magnetometer_status;
        this.gyroscope = gyroscope;
        this.gyroscope_status = gyroscope_status;
        this.temperature = temperature;
        this.light = light;
        this.euler = euler;
        this.orientation_status = orientation_status;
    }

    @Override
    public String toString() {
        // The euler array is labelled orientation in this text.
        return "SensorInfo{" +
                "en=" + en +
                ", mark=" + mark +
                ", acceleration=" + Arrays.toString(acceleration) +
                ", acceleration_status=" + acceleration_status +
                ", gravity=" + Arrays.toString(gravity) +
                ", gravity_status=" + gravity_status +
                ", magnetometer=" + Arrays.toString(magnetometer) +
                ", magnetometer_status=" + magnetometer_status +
                ", gyroscope=" + Arrays.toString(gyroscope) +
                ", gyroscope_status=" + gyroscope_status +
                ", temperature=" + temperature +
                ", light=" + light +
                ", orientation=" + Arrays.toString(euler) +
                ", orientation_status=" + orientation_status +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the layout the Parcel constructor reads back: two ints, then each
        // float array followed by its status, with temperature and light before euler.
        dest.writeInt(this.en);

        dest.writeInt(this.mark);
        // writeFloatArray records the array length first, so arrays of any size, or null,
        // round-trip.
        dest.writeFloatArray(this.acceleration);
        dest.writeInt(this.acceleration_status);
        dest.writeFloatArray(this.gravity);
        dest.writeInt(this.gravity_status);
        dest.writeFloatArray(this.magnetometer);
        dest.writeInt(this.magnetometer_status);
        dest.writeFloatArray(this.gyroscope);
        dest.writeInt(this.gyroscope_status);
        dest.writeFloat(this.temperature);
        dest.writeInt(this.light);
        dest.writeFloatArray(this.euler);
        dest.writeInt(this.orientation_status);
    }

    protected SensorInfo(Parcel in) {
        this.acceleration = new float[3];
        this.gravity = new float[3];
        this.magnetometer = new float[3];
        this.gyroscope = new float[3];
        this.euler = new float[3];
        // Reads in the same order as writeToParcel; a mismatch would put every later value into
        // the wrong field.
        this.en = in.readInt();

        this.mark = in.readInt();
        // createFloatArray allocates a new array of the recorded length, or returns null when null
        // was written.
        this.acceleration = in.createFloatArray();
        this.acceleration_status = in.readInt();
        this.gravity = in.createFloatArray();
        this.gravity_status = in.readInt();
        this.magnetometer = in.createFloatArray();
        this.magnetometer_status = in.readInt();
        this.gyroscope = in.createFloatArray();
        this.gyroscope_status = in.readInt();
        this.temperature = in.readFloat();
        this.light = in.readInt();
        this.euler = in.createFloatArray();
        this.orientation_status = in.readInt();
    }

    /**
     * The Parcel framework uses this to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SensorInfo> CREATOR = new Parcelable.Creator<SensorInfo>() {
        @Override
        public SensorInfo createFromParcel(Parcel source) {
            return new SensorInfo(source);
        }

        @Override
        public SensorInfo[] newArray(int size) {
            return new SensorInfo[size];
        }
    };
}
