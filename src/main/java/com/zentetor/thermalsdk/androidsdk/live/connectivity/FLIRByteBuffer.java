package com.zentetor.thermalsdk.androidsdk.live.connectivity;

import java.nio.ByteBuffer;

/**
 * A read buffer for a queued UsbRequest: the request fills it from position 0, and getData
 * returns the bytes it filled.
 */
final class FLIRByteBuffer {
    private final ByteBuffer buffer;

    private FLIRByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    static FLIRByteBuffer allocate(int capacity) {
        return new FLIRByteBuffer(ByteBuffer.allocate(capacity));
    }

    ByteBuffer get() {
        return buffer;
    }

    void clear() {
        buffer.clear();
    }

    byte[] getData() {
        byte[] data = new byte[buffer.position()];
        System.arraycopy(buffer.array(), buffer.arrayOffset(), data, 0, data.length);
        return data;
    }
}
