/*
 * Holds the display state reported to SyncLCDInfoListener as public mutable fields: on/off,
 * automatic backlight, backlight level and display mode. It writes to a Parcel with each boolean
 * as one byte followed by two ints.
 */
package com.selvovel.glass3.library.lcd;

import android.os.Parcel;
import android.os.Parcelable;

public class LCDInfo implements Parcelable {

    //屏幕开关
    public boolean open;
    //背光自动
    public boolean backLightAuto;
    //背光
    public int level;
    //显示模式
    public int displayMode;

    public LCDInfo(boolean open, boolean backLightAuto, int level, int displayMode) {
        this.open = open;
        this.backLightAuto = backLightAuto;
        this.level = level;
        this.displayMode = displayMode;
    }

    @Override
    public String toString() {
        return "LCDInfo{" +
                "open=" + open +
                ", backLightAuto=" + backLightAuto +
                ", level=" + level +
                ", displayMode=" + displayMode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 or 0. The Parcel constructor reads any nonzero byte as
        // true.
        dest.writeByte(this.open ? (byte) 1 : (byte) 0);
        dest.writeByte(this.backLightAuto ? (byte) 1 : (byte) 0);
        dest.writeInt(this.level);
        dest.writeInt(this.displayMode);
    }

    /**
     * Must read in the same order writeToParcel wrote: two bytes, then level, then displayMode.
     * Any mismatch shifts every later field.
     */
    protected LCDInfo(Parcel in) {
        this.open = in.readByte() != 0;
        this.backLightAuto = in.readByte() != 0;
        this.level = in.readInt();
        this.displayMode = in.readInt();
    }

    public static final Creator<LCDInfo> CREATOR = new Creator<LCDInfo>() {
        @Override
        public LCDInfo createFromParcel(Parcel source) {
            return new LCDInfo(source);
        }

        @Override
        public LCDInfo[] newArray(int size) {
            return new LCDInfo[size];
        }
    };
}
