package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A preview size of the glasses camera: its format type and subtype, its index in the camera's
 * list, width and height, and its frame intervals (UVC units of 100 ns, the default first).
 */
public class Size implements Parcelable {
    public int type;
    public int subType;
    public int index;
    public int width;
    public int height;
    public int[] intervals;

    public Size(int type, int subType, int index, int width, int height, int[] intervals) {
        this.type = type;
        this.subType = subType;
        this.index = index;
        this.width = width;
        this.height = height;
        this.intervals = intervals != null ? intervals : new int[0];
    }

    protected Size(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.createIntArray());
    }

    /** Frames per second at the default interval; 0 when the camera gave none. */
    public float getCurrentFrameRate() {
        return intervals.length > 0 && intervals[0] > 0 ? 10000000f / intervals[0] : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(subType);
        dest.writeInt(index);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeIntArray(intervals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
