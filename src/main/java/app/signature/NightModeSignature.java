/*
 * Combines the app-version key with the night-mode bits of the current UI configuration, so cache
 * entries differ between light and dark mode as well as across app versions.
 */
package app.signature;

import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A {@link Key} implementations that wraps another {@link
 * Key} and adds night mode added to it.
 */
public final class NightModeSignature implements Key {
    private final int uiMode;
    private final Key delegate;

    private NightModeSignature(int uiMode, Key delegate) {
        this.uiMode = uiMode;
        this.delegate = delegate;
    }

    /** Obtain a Key instance. */
    public static Key obtain(Context context) {
        Key signature = AppVersionSignature.obtain(context);
        // Masking with UI_MODE_NIGHT_MASK keeps only the night bits, so other uiMode changes, such
        // as the device type, do not alter the key.
        return new NightModeSignature(context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK, signature);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        delegate.updateDiskCacheKey(messageDigest);
        // Feeds the delegate first, then uiMode as four big-endian bytes. equals and hashCode use
        // the same two fields, so equal keys also hash equally.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NightModeSignature) {
            NightModeSignature other = (NightModeSignature) o;
            return uiMode == other.uiMode && delegate.equals(other.delegate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(delegate, uiMode);
    }
}
