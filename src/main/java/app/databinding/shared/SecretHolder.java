/*
 * Holds one static string that clear() resets to null.
 */
package app.databinding.shared;

public abstract class SecretHolder {

    private static String secret;

    public static void clear() {
        secret = null;
    }
}
