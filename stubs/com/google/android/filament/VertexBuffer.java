// Stand-in for Filament's com.google.android.filament.VertexBuffer (no registry serves filament-android, a native rendering engine): vertex data.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {

    public enum VertexAttribute {
        POSITION,
        UV0
    }

    public enum AttributeType {
        FLOAT2
    }

    public static class Builder {

        public Builder bufferCount(int count) {
            return this;
        }

        public Builder vertexCount(int count) {
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type, int byteOffset,
                                 int byteStride) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer();
        }
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
    }
}
