/*
 * Splits identifier strings at the first slash or the last at sign; every method returns null for
 * null input.
 */
package app.util;

public abstract class StringParts {
    public static String getPrefixBeforeSlash(String s) {
        String partBeforeSlash = s;
        if (partBeforeSlash == null) {
            return null;
        }
        // "a/b/c" gives "a"; with no slash the whole string is returned.
        int b = partBeforeSlash.indexOf("/");
        if (b < 0) {
            return partBeforeSlash;
        }
        if (b == 0) {
            // starts with / so there is nothing before it
            return "";
        }
        partBeforeSlash = partBeforeSlash.substring(0, b);
        return partBeforeSlash;
    }

    public static String getPartBeforeAt(String s) {
        String partBeforeAt = s;
        if (partBeforeAt == null) {
            return null;
        }
        // lastIndexOf keeps earlier at signs: "a@b@c" gives "a@b". Unlike the slash case, no at
        // sign returns "", not the input.
        int slash = partBeforeAt.lastIndexOf("@");
        if (slash <= 0) {
            return "";
        }
        partBeforeAt = partBeforeAt.substring(0, slash);
        return partBeforeAt;
    }

    public static String getPartAfterSlash(String s) {
        String partAfterSlash = s;
        if (partAfterSlash == null) {
            return null;
        }
        // Adding 1 turns a missing slash into 0, which returns ""; "a/b/c" gives "b/c" and "a/"
        // gives "".
        int b = partAfterSlash.indexOf("/") + 1;
        if (b > partAfterSlash.length() || (b == 0)) {
            return "";
        }
        partAfterSlash = partAfterSlash.substring(b);
        return partAfterSlash;
    }

}
