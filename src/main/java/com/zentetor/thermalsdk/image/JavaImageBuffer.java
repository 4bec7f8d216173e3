package com.zentetor.thermalsdk.image;

import java.util.Arrays;
import java.util.Objects;

/**
 * A byte array representation of a picture using a specified layout for the data.
 * <p>
 * Each pixel is encoded according to the {@link Format} specified.
 *
 * @see Format
 */
public class JavaImageBuffer {
    /**
     * The total number of bytes of each row.
     */
    public final int stride;
    /**
     * The width of the image.
     */
    public final int width;
    /**
     * The total number of rows.
     *
     * @see #width
     */
    public final int height;
    /**
     * The format of the image.
     *
     * @see Format
     */
    public final Format format;
    /**
     * The pixel data, encoded according to the specified {@link Format}.
     */
    public final byte[] pixelBuffer;

    /**
     * This constructor leaves -1 dimensions and a null buffer and format. toString dereferences
     * pixelBuffer, so it throws on such an instance.
     */
    private JavaImageBuffer() {
        this.pixelBuffer = null;

        this.height = -1;
        this.width = -1;

        this.stride = -1;

        this.format = null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final JavaImageBuffer that = (JavaImageBuffer)o;
        // Arrays.equals compares buffer contents, not array identity.
        return (height == that.height)
                && (width == that.width)
                && (stride == that.stride)
                && Arrays.equals(pixelBuffer, that.pixelBuffer)
                && (format == that.format);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(height, width, stride, format);
        // The array hash is folded in separately because Objects.hash would hash the array
        // reference, not its contents.
        result = (31 * result) + Arrays.hashCode(pixelBuffer);
        return result;
    }

    @Override
    public String toString() {
        return "JavaImageBuffer{"
                + "format=" + format
                + ", pixelBufferLength=" + pixelBuffer.length
                + ", height=" + height
                + ", width=" + width
                + ", stride=" + stride
                + '}';
    }

    /**
     * The enum defines the format of a {@link JavaImageBuffer}.
     */
    public enum Format {
        /**
         * Single byte for each RGB color with an alpha value.
         * <p>
         * Pixel consists of four bytes:<br/>
         * R, G, B, A
         */
        RGBA_8888,

        /**
         * Single byte for each RGB color.
         * <p>
         * Pixel consists of three bytes:<br/>
         * B, G, R
         * <p>
         * Note BGR NOT RGB as in {@link Format#RGBA_8888}
         */
        BGR_888,
    }

    /**
     * Helper class for creating a {@link JavaImageBuffer}.
     */
    public static class Builder {
        /**
         * Unset int fields stay 0, so a builder that never sets width, height or stride still
         * passes the negative checks with 0.
         */
        private Format format;
        private byte[] pixelBuffer;
        private int height;
        private int width;
        private int stride;

        /**
         * A negative value throws IllegalArgumentException, while a missing object throws
         * IllegalStateException from throwIfNull.
         */
        private static void throwIfNegative(final String name, final int value) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " object is not allowed to be less than 0");
            }
        }

        private static void throwIfNull(final String name, final Object object) {
            if (object == null) {
                throw new IllegalStateException(name + " object is not allowed to be null");
            }
        }

        /**
         * Builds an instance of JavaImageBuffer.
         *
         * @return an instance of JavaImageBuffer with the set values
         *
         */
        public JavaImageBuffer build() {
            // Null checks run before the range checks, so a missing format is reported even when
            // the dimensions are also negative.
            throwIfNull("format", format);
            throwIfNull("pixelBuffer", pixelBuffer);
            throwIfNegative("width", width);
            throwIfNegative("height", height);
            throwIfNegative("stride", stride);
            // The array reference from pixelBuffer(...) is passed on as is. Later writes to that
            // array show up in the built buffer.
            return new JavaImageBuffer(pixelBuffer, format, width, height, stride);
        }

        /**
         * Sets the format of the JavaImageBuffer
         *
         * @param format the format of the JavaImageBuffer
         *
         * @return an instance of JavaImage Builder with the set format
         */
        public Builder format(final Format format) {
            this.format = format;
            return this;
        }

        /**
         * Sets the height of the JavaImageBuffer
         *
         * @param height the height of the JavaImageBuffer
         *
         * @return an instance of JavaImage Builder with the set height
         */
        public Builder height(final int height) {
            this.height = height;
            return this;
        }

        /**
         * Sets the pixelBuffer of the JavaImageBuffer
         *
         * @param pixelBuffer the pixelBuffer of the JavaImageBuffer
         *
         * @return an instance of JavaImage Builder with the set pixelBuffer
         */
        public Builder pixelBuffer(final byte[] pixelBuffer) {
            this.pixelBuffer = pixelBuffer;
            return this;
        }

        /**
         * Sets the stride of the JavaImageBuffer
         *
         * @param stride the stride of the JavaImageBuffer
         *
         * @return an instance of JavaImage Builder with the set stride
         */
        public Builder stride(final int stride) {
            this.stride = stride;
            return this;
        }

        /**
         * Sets the width of the JavaImageBuffer
         *
         * @param width the width of the JavaImageBuffer
         *
         * @return an instance of JavaImage Builder with the set width
         */
        public Builder width(final int width) {
            this.width = width;
            return this;
        }
    }

    /**
     * Instantiates a new JavaImageBuffer.
     *
     * @param buffer
     *        the buffer
     * @param format
     *        the format
     * @param width
     *        the width
     * @param height
     *        the height
     * @param stride
     *        the stride
     */
    JavaImageBuffer(final byte[] buffer, final Format format, final int width, final int height, final int stride) {
        // The buffer reference is stored without copying.
        this.pixelBuffer = buffer;
        this.format = format;
        this.width = width;
        this.height = height;
        this.stride = stride;
    }
}
