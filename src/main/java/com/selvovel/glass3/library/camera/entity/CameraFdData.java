package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The last face-detection result. The glasses camera's native library fills it; the platform passes it between its
 * camera service and clients.
 */
public class CameraFdData implements Parcelable {
    public CameraFdData() {
    }

    protected CameraFdData(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraFdData> CREATOR = new Creator<CameraFdData>() {
        @Override
        public CameraFdData createFromParcel(Parcel in) {
            return new CameraFdData(in);
        }

        @Override
        public CameraFdData[] newArray(int size) {
            return new CameraFdData[size];
        }
    };
}
