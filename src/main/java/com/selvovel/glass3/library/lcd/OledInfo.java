/*
 * Holds four OLED calibration values, horizontal and vertical for the left and right sides, with
 * getters and setters. It is Parcelable as four ints in a fixed order.
 * LCD.syncDeviceParaOledCalibration builds one from its native callback.
 */
package com.selvovel.glass3.library.lcd;

import android.os.Parcel;
import android.os.Parcelable;

public class OledInfo implements Parcelable {
    private int leftHorzinal;
    private int leftVertical;
    private int rightHorzinal;
    private int rightVertical;


    public OledInfo(int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical) {
        this.leftHorzinal = leftHorzinal;
        this.leftVertical = leftVertical;
        this.rightHorzinal = rightHorzinal;
        this.rightVertical = rightVertical;
    }


    public int getLeftHorzinal() {
        return leftHorzinal;
    }

    public int getLeftVertical() {
        return leftVertical;
    }

    public int getRightHorzinal() {
        return rightHorzinal;
    }

    public int getRightVertical() {
        return rightVertical;
    }


    /**
     * The setters change only this object. The display receives values only when they are passed
     * to LCD.setDeviceParaOledCalibration or setOledCalibration.
     */
    public void setLeftHorzinal(int leftHorzinal) {
        this.leftHorzinal = leftHorzinal;
    }

    public void setLeftVertical(int leftVertical) {
        this.leftVertical = leftVertical;
    }

    public void setRightHorzinal(int rightHorzinal) {
        this.rightHorzinal = rightHorzinal;
    }

    public void setRightVertical(int rightVertical) {
        this.rightVertical = rightVertical;
    }

    @Override
    public String toString() {
        return "OledInfo{" +
                "leftHorzinal=" + leftHorzinal +
                ", leftVertical=" + leftVertical +
                ", rightHorzinal=" + rightHorzinal +
                ", rightVertical=" + rightVertical +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is left horizontal, left vertical, right horizontal, right vertical. The
        // Parcel constructor must read in exactly this order, or values land in the wrong fields.
        dest.writeInt(this.leftHorzinal);
        dest.writeInt(this.leftVertical);
        dest.writeInt(this.rightHorzinal);
        dest.writeInt(this.rightVertical);
    }

    /**
     * Protected, so outside the package and its subclasses, instances are rebuilt from a Parcel
     * only through CREATOR.
     */
    protected OledInfo(Parcel in) {
        this.leftHorzinal = in.readInt();
        this.leftVertical = in.readInt();
        this.rightHorzinal = in.readInt();
        this.rightVertical = in.readInt();
    }

    /**
     * CREATOR is the static field the Android Parcelable mechanism looks up to rebuild instances.
     * newArray only allocates an array of nulls.
     */
    public static final Creator<OledInfo> CREATOR = new Creator<OledInfo>() {
        @Override
        public OledInfo createFromParcel(Parcel source) {
            return new OledInfo(source);
        }

        @Override
        public OledInfo[] newArray(int size) {
            return new OledInfo[size];
        }
    };
}
