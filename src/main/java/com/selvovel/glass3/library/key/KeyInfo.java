/*
 * Holds a key number and status, which no method changes after construction, and writes them to an
 * Android Parcel as two ints, number first.
 */
package com.selvovel.glass3.library.key;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyInfo implements Parcelable {

    private int number;

    private int status;



    public KeyInfo(int num, int st) {
        number = num;
        status = st;
    }

    public int getNumber() {
        return number;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "KeyInfo{" +
                " number=" + number +
                ", status=" + status +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.number);
        dest.writeInt(this.status);
    }

    /**
     * Reads in the same order writeToParcel wrote, so swapping these two reads would silently
     * exchange number and status.
     */
    public KeyInfo(Parcel in) {
        this.number = in.readInt();
        this.status = in.readInt();
    }

    public static final Creator<KeyInfo> CREATOR = new Creator<KeyInfo>() {
        @Override
        public KeyInfo createFromParcel(Parcel source) {
            return new KeyInfo(source);
        }

        @Override
        public KeyInfo[] newArray(int size) {
            return new KeyInfo[size];
        }
    };
}
