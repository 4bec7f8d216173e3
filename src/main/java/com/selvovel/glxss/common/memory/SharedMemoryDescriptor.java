package com.selvovel.glxss.common.memory;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;

/**
 * A shared memory region as it travels through a binder call, so that the receiving process can
 * map the same memory (SharedMemoryController.openShareMemory).
 */
public final class SharedMemoryDescriptor implements Parcelable {
    final SharedMemory memory;

    SharedMemoryDescriptor(SharedMemory memory) {
        this.memory = memory;
    }

    private SharedMemoryDescriptor(Parcel in) {
        memory = in.readParcelable(SharedMemory.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(memory, flags);
    }

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    public static final Creator<SharedMemoryDescriptor> CREATOR = new Creator<SharedMemoryDescriptor>() {
        @Override
        public SharedMemoryDescriptor createFromParcel(Parcel in) {
            return new SharedMemoryDescriptor(in);
        }

        @Override
        public SharedMemoryDescriptor[] newArray(int size) {
            return new SharedMemoryDescriptor[size];
        }
    };
}
