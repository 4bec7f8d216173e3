package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An auto-exposure setting. The glasses camera's native library fills it; the platform passes it between its
 * camera service and clients.
 */
public class CameraAeData implements Parcelable {
    public CameraAeData() {
    }

    protected CameraAeData(Parcel in) {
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

    public static final Creator<CameraAeData> CREATOR = new Creator<CameraAeData>() {
        @Override
        public CameraAeData createFromParcel(Parcel in) {
            return new CameraAeData(in);
        }

        @Override
        public CameraAeData[] newArray(int size) {
            return new CameraAeData[size];
        }
    };
}
