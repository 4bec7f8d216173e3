/*
 * Carries a JavaImageBuffer through an Android Parcel as its pixel bytes, format, width, height
 * and stride, and rebuilds it with JavaImageBuffer.Builder when read back. writeToParcel and the
 * Parcel constructor must stay in step field by field, and CREATOR sends Android's unparcelling
 * into that constructor.
 */
package com.zentetor.thermalsdk.androidsdk.image;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.image.JavaImageBuffer;

public class ParcelableJavaImageBuffer implements Parcelable {

    private JavaImageBuffer javaImageBuffer;

    public ParcelableJavaImageBuffer(JavaImageBuffer javaImageBuffer) {
        this.javaImageBuffer = javaImageBuffer;
    }
    public JavaImageBuffer getJavaImageBuffer() {
        return javaImageBuffer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This length lets the reader check it before allocating; writeByteArray then records its
        // own length, which readByteArray consumes.
        dest.writeInt(javaImageBuffer.pixelBuffer.length);
        dest.writeByteArray(javaImageBuffer.pixelBuffer);
        // The format travels as its enum ordinal, so both sides need the same Format constant
        // order: ordinal 0 maps back to formats[0].
        dest.writeInt(javaImageBuffer.format.ordinal());
        dest.writeInt(javaImageBuffer.width);
        dest.writeInt(javaImageBuffer.height);
        dest.writeInt(javaImageBuffer.stride);
    }

    public static final Creator<ParcelableJavaImageBuffer> CREATOR = new Creator<ParcelableJavaImageBuffer>() {
        @Override
        public ParcelableJavaImageBuffer createFromParcel(Parcel in) {
            return new ParcelableJavaImageBuffer(in);
        }

        @Override
        public ParcelableJavaImageBuffer[] newArray(int size) {
            return new ParcelableJavaImageBuffer[size];
        }
    };

    ParcelableJavaImageBuffer(Parcel in) {
        int length = in.readInt();
        // A negative length, or one larger than the bytes left (say 5000 with 4000 available),
        // throws before any array of that size is allocated.
        if (length < 0 || length > in.dataAvail()) {
            throw new BadParcelableException("Invalid pixel buffer length: " + length);
        }
        byte[] pixelBuffer = new byte[length];
        in.readByteArray(pixelBuffer);
        int formatOrdinal = in.readInt();
        JavaImageBuffer.Format[] formats = JavaImageBuffer.Format.values();
        if (formatOrdinal < 0 || formatOrdinal >= formats.length) {
            throw new BadParcelableException("Invalid format ordinal: " + formatOrdinal);
        }
        // Width, height and stride are read in the same order they were written.
        javaImageBuffer = new JavaImageBuffer.Builder()
                .pixelBuffer(pixelBuffer)
                .format(formats[formatOrdinal])
                .width(in.readInt())
                .height(in.readInt())
                .stride(in.readInt())
                .build();
    }
}
