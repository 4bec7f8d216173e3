/*
 * Holds a firmware version number, project name and chip id, and passes them between processes as
 * a Parcelable. writeToParcel writes the int and the two strings in the order the parcel
 * constructor reads them back. CREATOR builds instances from a parcel through that constructor.
 */
package com.selvovel.glass3.library.boot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 固件版本信息
 */
public class FirmwareInfo implements Parcelable {
    public int version;
    public String projectName;
    public String chipId;

    public FirmwareInfo(int version, String projectName, String chipId) {
        this.version = version;
        this.projectName = projectName;
        this.chipId = chipId;
    }

    @Override
    public String toString() {
        return "FirmwareInfo{" +
                "version=" + version +
                ", projectName='" + projectName + '\'' +
                ", chipId=" + chipId +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is version, projectName, chipId; any change here needs the same change in the
        // parcel constructor.
        dest.writeInt(this.version);
        dest.writeString(this.projectName);
        dest.writeString(this.chipId);
    }

    protected FirmwareInfo(Parcel in) {
        this.version = in.readInt();
        this.projectName = in.readString();
        this.chipId = in.readString();
    }

    public static final Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
        @Override
        public FirmwareInfo createFromParcel(Parcel source) {
            return new FirmwareInfo(source);
        }

        @Override
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };
}
