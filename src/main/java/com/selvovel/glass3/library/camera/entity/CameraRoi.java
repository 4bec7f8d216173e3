package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The camera's region of interest, in preview pixels.
 */
public class CameraRoi implements Parcelable {
    public int x;
    public int y;
    public int width;
    public int height;

    public CameraRoi(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    protected CameraRoi(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    /** 1 when other is the same region, 0 otherwise. */
    public int compareTo(CameraRoi other) {
        return other != null && x == other.x && y == other.y && width == other.width && height == other.height ? 1 : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraRoi> CREATOR = new Creator<CameraRoi>() {
        @Override
        public CameraRoi createFromParcel(Parcel in) {
            return new CameraRoi(in);
        }

        @Override
        public CameraRoi[] newArray(int size) {
            return new CameraRoi[size];
        }
    };
}
