/*
 * Carries a CameraInformation through an Android Parcel as a flat run of nine strings, two ints
 * and a final string, and rebuilds it with CameraInformation.Builder in the Parcel constructor. No
 * tags are written, so only the order of the values matches each one to its field.
 */
package com.zentetor.thermalsdk.androidsdk.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.live.CameraInformation;

public class ParcelableCameraInformation implements Parcelable {

    private CameraInformation cameraInformation;

    public ParcelableCameraInformation(CameraInformation cameraInformation) {
        this.cameraInformation = cameraInformation;
    }

    public CameraInformation getCameraInformation() {
        return cameraInformation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // cameraInformation is dereferenced with no presence flag, so it must be non-null when
        // written; reordering any write needs the same change in the constructor.
        dest.writeString(cameraInformation.name);
        dest.writeString(cameraInformation.displayName);
        dest.writeString(cameraInformation.description);
        dest.writeString(cameraInformation.serialNumber);
        dest.writeString(cameraInformation.osImageKitName);
        dest.writeString(cameraInformation.swCombinationVersion);
        dest.writeString(cameraInformation.confKitName);
        dest.writeString(cameraInformation.article);
        dest.writeString(cameraInformation.date);
        // The two ints sit between date and firmwareRevision, so reading firmwareRevision before
        // width would shift every later value.
        dest.writeInt(cameraInformation.width);
        dest.writeInt(cameraInformation.height);
        dest.writeString(cameraInformation.firmwareRevision);
    }

    public static final Creator<ParcelableCameraInformation> CREATOR = new Creator<ParcelableCameraInformation>() {
        @Override
        public ParcelableCameraInformation createFromParcel(Parcel in) {
            return new ParcelableCameraInformation(in);
        }

        @Override
        public ParcelableCameraInformation[] newArray(int size) {
            return new ParcelableCameraInformation[size];
        }
    };

    ParcelableCameraInformation(Parcel in) {
        // Each builder call consumes the next value, so the chained calls follow the exact write
        // order.
        cameraInformation = new CameraInformation.Builder()
                .name(in.readString())
                .displayName(in.readString())
                .description(in.readString())
                .serialNumber(in.readString())
                .osImageKitName(in.readString())
                .swCombinationVersion(in.readString())
                .confKitName(in.readString())
                .article(in.readString())
                .date(in.readString())
                .width(in.readInt())
                .height(in.readInt())
                .firmwareRevision(in.readString())
                .build();
    }
}
