/*
 * Holds fixed integer resource identifiers under readable names, for other code to use in place of
 * the raw numbers.
 */
package app.logging;

public abstract class DeviceFilterResources {
    public static final int device_filter = 2132082688;

    public static final int devices_filter_api29 = 2132082689;

    public static final int selvovel_camera_device_filter = 2132082691;
    public static final int selvovel_device_filter = 2132082692;
}
