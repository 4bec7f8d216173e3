package com.selvovel.glxss.common.memory;

import android.content.Context;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A shared memory region that one process writes frames into and another reads them from. The
 * writer makes it (new SharedMemoryController), sends getSharedMemoryDescriptor() through a
 * binder call, and the reader maps it with openShareMemory.
 */
public class SharedMemoryController {
    private static final String TAG = "SharedMemoryController";
    private final SharedMemory memory;
    private ByteBuffer buffer;

    public SharedMemoryController(Context context, String name, int size) throws IllegalStateException {
        try {
            memory = SharedMemory.create(name, size);
            buffer = memory.mapReadWrite();
        } catch (ErrnoException e) {
            throw new IllegalStateException("can't create shared memory " + name, e);
        }
    }

    private SharedMemoryController(SharedMemory memory) throws ErrnoException {
        this.memory = memory;
        this.buffer = memory.mapReadWrite();
    }

    /** Maps the memory another process shared; null when it can't be mapped. */
    public static SharedMemoryController openShareMemory(Context context, SharedMemoryDescriptor descriptor) {
        if (descriptor == null || descriptor.memory == null) {
            return null;
        }
        try {
            return new SharedMemoryController(descriptor.memory);
        } catch (ErrnoException e) {
            Log.e(TAG, "can't map shared memory", e);
            return null;
        }
    }

    public SharedMemoryDescriptor getSharedMemoryDescriptor() {
        return new SharedMemoryDescriptor(memory);
    }

    public int getSharedMemoryFileLength() {
        return memory.getSize();
    }

    /** Copies count bytes from memory offset srcOffset into buffer at destOffset; returns count. */
    public synchronized int read(byte[] dest, int srcOffset, int destOffset, int count) throws IOException {
        ByteBuffer view = view(srcOffset, count);
        view.get(dest, destOffset, count);
        return count;
    }

    /** Copies count bytes of buffer from srcOffset into memory at destOffset. */
    public synchronized void write(byte[] src, int srcOffset, int destOffset, int count) throws IOException {
        ByteBuffer view = view(destOffset, count);
        view.put(src, srcOffset, count);
    }

    private ByteBuffer view(int offset, int count) throws IOException {
        if (buffer == null) {
            throw new IOException("shared memory is closed");
        }
        if (offset < 0 || count < 0 || offset + count > buffer.capacity()) {
            throw new IOException("out of bounds: " + offset + "+" + count + " > " + buffer.capacity());
        }
        ByteBuffer view = buffer.duplicate();
        view.position(offset);
        return view;
    }

    public synchronized void close() {
        if (buffer != null) {
            SharedMemory.unmap(buffer);
            buffer = null;
        }
        memory.close();
    }
}
