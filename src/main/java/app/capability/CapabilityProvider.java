/*
 * Lets callers ask whether an int-keyed capability is enabled, and its profile, frame rate and
 * bitrate, plus a level.
 */
package app.capability;

public interface CapabilityProvider {

    boolean isEnabled(int capability);

    int getLevel();

    int getProfileFor(int capability);

    int getFrameRateFor(int capability);

    int getBitrateFor(int capability);
}
