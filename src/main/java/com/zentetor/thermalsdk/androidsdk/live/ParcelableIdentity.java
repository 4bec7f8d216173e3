/*
 * Wraps an Identity for an Android Parcel: its communication interface and camera type as enum
 * ordinals, its device id as a string, and its IP settings as a nested ParcelableIpSettings. The
 * Parcel constructor reads these back in that order, checks each ordinal against the enum's
 * values() before indexing, and builds a new Identity.
 */
package com.zentetor.thermalsdk.androidsdk.live;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.live.CameraType;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;

public class ParcelableIdentity implements Parcelable {

    private Identity identity;

    public ParcelableIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals follow declaration order, so the reading side needs the same
        // CommunicationInterface and CameraType constants in the same order.
        dest.writeInt(identity.communicationInterface.ordinal());
        dest.writeInt(identity.cameraType.ordinal());
        dest.writeString(identity.deviceId);
        // The nested wrapper writes its own presence flag, so a null ipSettings still round-trips.
        dest.writeParcelable(new ParcelableIpSettings(identity.ipSettings), flags);
    }

    public static final Creator<ParcelableIdentity> CREATOR = new Creator<ParcelableIdentity>() {
        @Override
        public ParcelableIdentity createFromParcel(Parcel in) {
            return new ParcelableIdentity(in);
        }

        @Override
        public ParcelableIdentity[] newArray(int size) {
            return new ParcelableIdentity[size];
        }
    };

    ParcelableIdentity(Parcel in) {
        CommunicationInterface[] interfaces = CommunicationInterface.values();
        int interfaceOrdinal = in.readInt();
        // An out-of-range ordinal, such as 3 when the enum has three constants, throws
        // BadParcelableException instead of an array index error.
        if (interfaceOrdinal < 0 || interfaceOrdinal >= interfaces.length) {
            throw new BadParcelableException("Invalid communication interface ordinal: " + interfaceOrdinal);
        }
        CommunicationInterface communicationInterface = interfaces[interfaceOrdinal];
        CameraType[] cameraTypes = CameraType.values();
        int cameraTypeOrdinal = in.readInt();
        if (cameraTypeOrdinal < 0 || cameraTypeOrdinal >= cameraTypes.length) {
            throw new BadParcelableException("Invalid camera type ordinal: " + cameraTypeOrdinal);
        }
        CameraType cameraType = cameraTypes[cameraTypeOrdinal];
        String deviceId = in.readString();
        // readParcelable uses the ParcelableIpSettings class loader to find its CREATOR;
        // getIpSettings returns null when the nested flag was 0.
        ParcelableIpSettings ipSettings = new ParcelableIpSettings(
                ((ParcelableIpSettings) in.readParcelable(ParcelableIpSettings.class.getClassLoader())).getIpSettings());
        identity = new Identity(communicationInterface, cameraType, deviceId, ipSettings.getIpSettings());
    }
}
