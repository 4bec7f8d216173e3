package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An auto-focus setting. The glasses camera's native library fills it; the platform passes it between its
 * camera service and clients.
 */
public class CameraAfData implements Parcelable {
    public CameraAfData() {
    }

    protected CameraAfData(Parcel in) {
    }

    /** 1 when other is this same setting, 0 otherwise. */
    public int compareTo(Object other) {
        return other == this ? 1 : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraAfData> CREATOR = new Creator<CameraAfData>() {
        @Override
        public CameraAfData createFromParcel(Parcel in) {
            return new CameraAfData(in);
        }

        @Override
        public CameraAfData[] newArray(int size) {
            return new CameraAfData[size];
        }
    };
}
