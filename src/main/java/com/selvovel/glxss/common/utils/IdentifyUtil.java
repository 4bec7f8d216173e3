package com.selvovel.glxss.common.utils;

import java.util.Arrays;

public final class IdentifyUtil {
    private IdentifyUtil() {
    }

    /** One id for a combination of keys, e.g. a device key and a camera id; never 0, which means "none". */
    public static int createIdentifyHashCode(int... keys) {
        int hash = Arrays.hashCode(keys);
        return hash == 0 ? 1 : hash;
    }
}
