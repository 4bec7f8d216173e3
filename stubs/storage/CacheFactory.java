// Part of the stand-in for Fast-Android-Networking (no registry serves that library): makes the HTTP
// response cache that AppSetup gives a client that has none.
package storage;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;

public final class CacheFactory {
    private CacheFactory() {
    }

    /** An OkHttp cache of maxSize bytes in the app's cache folder, under dirName. */
    public static Cache create(Context context, long maxSize, String dirName) {
        return new Cache(new File(context.getCacheDir(), dirName), maxSize);
    }
}
