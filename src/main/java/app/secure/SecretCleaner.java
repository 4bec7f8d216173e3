package app.secure;

import org.norlevan.ngn.services.impl.ConfigurationStore;

/**
 * Forgets the secrets a sign-in needed only while it ran.
 */
public final class SecretCleaner {
    private SecretCleaner() {
    }

    /** The captcha (verification code) the login request carried. */
    public static void clearSecrets() {
        ConfigurationStore.getInstance().putString("verification_code", "", true);
    }
}
