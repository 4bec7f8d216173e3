// Stand-in for Filament's com.google.android.filament.IndexBuffer (no registry serves filament-android, a native rendering engine): index data.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {

    public static class Builder {

        public enum IndexType {
            USHORT
        }

        public Builder indexCount(int count) {
            return this;
        }

        public Builder bufferType(IndexType type) {
            return this;
        }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer();
        }
    }

    public void setBuffer(Engine engine, Buffer buffer) {
    }
}
