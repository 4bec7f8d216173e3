/*
 * Produces one cache key per package name, built from the app's version code, so cache entries
 * keyed with it stop matching after the version code changes. Keys are created once and kept in a
 * static concurrent map for the life of the process.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bumptech.glide.load.Key;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A factory for {@link Key}s used to uniquely identify apps. */
public abstract class AppVersionSignature {

    private static final ConcurrentMap signatureCache = new ConcurrentHashMap<>();

    /** Returns a {@link Key} based on the app version, cached per package name. */
    public static Key obtain(Context context) {
        String packageName = context.getPackageName();

        Key result = (Key) signatureCache.get(packageName);
        if (result == null) {
            result = createSignature(context);
            // Two threads may both build a key; putIfAbsent keeps the first one stored, and the
            // other thread adopts it, so all callers share one instance.
            Key current = (Key) signatureCache.putIfAbsent(packageName, result);
            if (current != null) {
                result = current;
            }
        }

        return result;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), /*flags=*/
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
            return null;
        }
    }

    private static String versionString(PackageInfo packageInfo) {
        // If package info cannot be read, a random UUID is used, so the key is unique to this
        // process and a new one is drawn after a restart.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    private static Key createSignature(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        String version = versionString(packageInfo);
        return new ObjectKey(version);
    }
}
