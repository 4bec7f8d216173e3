/*
 * Wraps an AdapterInfo so it can be written to and read from an Android Parcel: a presence flag,
 * then four strings and a wireless flag in a fixed order that the Parcel constructor mirrors.
 */
package com.zentetor.thermalsdk.androidsdk.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.live.AdapterInfo;

public class ParcelableAdapterInfo implements Parcelable {

    private AdapterInfo adapterInfo;

    public ParcelableAdapterInfo(AdapterInfo adapterInfo) {
        this.adapterInfo = adapterInfo;
    }
    public AdapterInfo getAdapterInfo() {
        return adapterInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A leading int marks whether an adapterInfo follows, so a null value survives a round trip.
        dest.writeInt(adapterInfo != null ? 1 : 0);
        if (adapterInfo != null) {
            dest.writeString(adapterInfo.name);
            dest.writeString(adapterInfo.macAddress);
            dest.writeString(adapterInfo.ipAddress);
            dest.writeString(adapterInfo.mask);
            // The boolean travels as an int, with true as 1 and false as 0.
            dest.writeInt(adapterInfo.isWireless ? 1: 0);
        }
    }

    public static final Creator<ParcelableAdapterInfo> CREATOR = new Creator<ParcelableAdapterInfo>() {
        @Override
        public ParcelableAdapterInfo createFromParcel(Parcel in) {
            return new ParcelableAdapterInfo(in);
        }

        @Override
        public ParcelableAdapterInfo[] newArray(int size) {
            return new ParcelableAdapterInfo[size];
        }
    };

    ParcelableAdapterInfo(Parcel in) {
        // A 0 flag leaves adapterInfo null and reads nothing more, matching a writer that skipped
        // every field.
        if (in.readInt() == 0) {
            return;
        }
        // The builder reads name, macAddress, ipAddress and mask in write order; isWireless is
        // true only when the int is 1.
        adapterInfo =  new AdapterInfo.Builder()
                .name(in.readString())
                .macAddress(in.readString())
                .ipAddress(in.readString())
                .mask(in.readString())
                .isWireless(in.readInt() == 1 ? true : false)
                .build();
    }
}
