/*
 * Wraps IpSettings for an Android Parcel: after a presence flag it writes five strings, two
 * booleans as ints and the adapter info as a nested ParcelableAdapterInfo, and the Parcel
 * constructor reads them back through IpSettings.Builder in the same order.
 */
package com.zentetor.thermalsdk.androidsdk.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.live.IpSettings;

public class ParcelableIpSettings implements Parcelable {

    private IpSettings ipSettings;

    public ParcelableIpSettings(IpSettings ipSettings) {
        this.ipSettings = ipSettings;
    }

    public IpSettings getIpSettings() {
        return ipSettings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A leading flag tells the reader whether the fields follow, so null settings are
        // carried across.
        dest.writeInt(ipSettings != null ? 1 : 0);
        if (ipSettings != null) {
            dest.writeString(ipSettings.hostTarget);
            dest.writeString(ipSettings.ipAddress);
            dest.writeString(ipSettings.macAddress);
            dest.writeString(ipSettings.defaultGateway);
            dest.writeString(ipSettings.subnetMask);
            // isDhcpEnabled is written before isValid, and the reader depends on this order
            // because both are bare ints.
            dest.writeInt(ipSettings.isDhcpEnabled ? 1 : 0);
            dest.writeInt(ipSettings.isValid ? 1 : 0);
            // ParcelableAdapterInfo writes its own presence flag, so a null adapterInfo is wrapped
            // and written like any other.
            dest.writeParcelable(new ParcelableAdapterInfo(ipSettings.adapterInfo), flags);
        }
    }

    public static final Creator<ParcelableIpSettings> CREATOR = new Creator<ParcelableIpSettings>() {
        @Override
        public ParcelableIpSettings createFromParcel(Parcel in) {
            return new ParcelableIpSettings(in);
        }

        @Override
        public ParcelableIpSettings[] newArray(int size) {
            return new ParcelableIpSettings[size];
        }
    };

    ParcelableIpSettings(Parcel in) {
        // When the flag is 0, ipSettings stays null and no further fields are read.
        if (in.readInt() == 0) {
            return;
        }
        // Each boolean is true only for 1; the nested adapter info is read with the
        // ParcelableAdapterInfo class loader so its CREATOR can be found.
        ipSettings = new IpSettings.Builder()
                .hostTarget(in.readString())
                .ipAddress(in.readString())
                .macAddress(in.readString())
                .defaultGateway(in.readString())
                .subnetMask(in.readString())
                .isDhcpEnabled(in.readInt() == 1 ? true : false)
                .isValid(in.readInt() == 1 ? true : false)
                .adapterInfo(((ParcelableAdapterInfo)in
                        .readParcelable(ParcelableAdapterInfo.class.getClassLoader())).getAdapterInfo())
                .build();
    }
}
