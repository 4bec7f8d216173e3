// Stand-in for Filament's com.google.android.filament.Stream (no registry serves filament-android, a native rendering engine): a stream of external images.
// The engine is done with an image at once, so its release callback runs right away on the given handler.
package com.google.android.filament;

import android.os.Handler;

public class Stream {

    public static class Builder {

        public Builder width(int width) {
            return this;
        }

        public Builder height(int height) {
            return this;
        }

        public Stream build(Engine engine) {
            return new Stream();
        }
    }

    public void setAcquiredImage(Object hardwareBuffer, Handler handler, Runnable callback) {
        handler.post(callback);
    }
}
