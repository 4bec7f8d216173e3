package com.selvovel.glass3.library.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The EXIF data of the last picture. The glasses camera's native library fills it; the platform passes it between its
 * camera service and clients.
 */
public class CameraExif implements Parcelable {
    public CameraExif() {
    }

    protected CameraExif(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraExif> CREATOR = new Creator<CameraExif>() {
        @Override
        public CameraExif createFromParcel(Parcel in) {
            return new CameraExif(in);
        }

        @Override
        public CameraExif[] newArray(int size) {
            return new CameraExif[size];
        }
    };
}
