/*
 * Shared path and key constants. Per-device folders sit under SELVOVEL_GLXSS on external storage,
 * each with .private, firmware and image subfolders, and R10, G26X and G30 also get a crash
 * folder. The rest are property keys for project names, firmware versions and firmware file names,
 * plus intent extra names and request codes.
 */
package com.selvovel.glass3.platform.utils;

import android.os.Environment;

import java.io.File;

public class Constacts {
    /*外部存储路径*/
    public static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS";
    /**
     * Built once at class load from the external storage root, so EXTERNAL_DIR_G25 reads as
     * <root>/SELVOVEL_GLXSS/G25; being static final, it keeps that value for the life of the
     * process.
     */
    public static final String EXTERNAL_DIR_G25 = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS" + File.separator + "G25";
    /**
     * The leading dot makes this a hidden folder by Unix convention.
     */
    public static final String EXTERNAL_DIR_G25_PRIVATE = EXTERNAL_DIR_G25 + File.separator + ".private";
    public static final String EXTERNAL_DIR_G25_FIRMWARE = EXTERNAL_DIR_G25 + File.separator + "firmware";
    public static final String EXTERNAL_DIR_G25_IMAGE = EXTERNAL_DIR_G25 + File.separator + "image";

    public static final String EXTERNAL_DIR_G26 = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS" + File.separator + "G26";
    public static final String EXTERNAL_DIR_G26_PRIVATE = EXTERNAL_DIR_G26 + File.separator + ".private";
    public static final String EXTERNAL_DIR_G26_FIRMWARE = EXTERNAL_DIR_G26 + File.separator + "firmware";
    public static final String EXTERNAL_DIR_G26_IMAGE = EXTERNAL_DIR_G26 + File.separator + "image";

    /**
     * Unlike G25 and G26, this device folder also has a crash subfolder.
     */
    public static final String EXTERNAL_DIR_R10 = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS" + File.separator + "R10";
    public static final String EXTERNAL_DIR_R10_PRIVATE = EXTERNAL_DIR_R10 + File.separator + ".private";
    public static final String EXTERNAL_DIR_R10_FIRMWARE = EXTERNAL_DIR_R10 + File.separator + "firmware";
    public static final String EXTERNAL_DIR_R10_IMAGE = EXTERNAL_DIR_R10 + File.separator + "image";
    public static final String EXTERNAL_DIR_R10_CRASH = EXTERNAL_DIR_R10 + File.separator + "crash";

    public static final String EXTERNAL_DIR_G26X = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS" + File.separator + "G26X";
    public static final String EXTERNAL_DIR_G26X_PRIVATE = EXTERNAL_DIR_G26X + File.separator + ".private";
    public static final String EXTERNAL_DIR_G26X_FIRMWARE = EXTERNAL_DIR_G26X + File.separator + "firmware";
    public static final String EXTERNAL_DIR_G26X_IMAGE = EXTERNAL_DIR_G26X + File.separator + "image";
    public static final String EXTERNAL_DIR_G26X_CRASH = EXTERNAL_DIR_G26X + File.separator + "crash";

    public static final String EXTERNAL_DIR_G30 = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS" + File.separator + "G30";
    public static final String EXTERNAL_DIR_G30_PRIVATE = EXTERNAL_DIR_G30 + File.separator + ".private";
    public static final String EXTERNAL_DIR_G30_FIRMWARE = EXTERNAL_DIR_G30 + File.separator + "firmware";
    public static final String EXTERNAL_DIR_G30_IMAGE = EXTERNAL_DIR_G30 + File.separator + "image";
    public static final String EXTERNAL_DIR_G30_CRASH = EXTERNAL_DIR_G30 + File.separator + "crash";
    /**
     * The Lock folder sits directly under SELVOVEL_GLXSS rather than under a device folder, so one
     * location serves every device type.
     */
    public static final String EXTERNAL_DIR_LOCK = Environment.getExternalStorageDirectory() + File.separator + "SELVOVEL_GLXSS" + File.separator + "Lock";

    /**
     * These are key strings, not the project names themselves. G40 and G40A have keys here and in
     * the groups below, but no storage folders above.
     */
    public static final String PROJECTNAME_SDK_G26 = "ProjectNameG26";
    public static final String PROJECTNAME_SDK_G26X = "ProjectNameG26X";
    public static final String PROJECTNAME_SDK_R10 = "ProjectNameR10";
    public static final String PROJECTNAME_SDK_G30 = "ProjectNameG30";
    public static final String PROJECTNAME_SDK_G40 = "ProjectNameG40";
    public static final String PROJECTNAME_SDK_G40A = "ProjectNameG40A";

    /**
     * One device-level firmware version key, followed by one key per supported device type.
     */
    public static final String FIRMWAREVERSION_DEVICE = "FirmwareVersionDevice";
    public static final String FIRMWAREVERSION_SDK_G26 = "FirmwareVersionG26";
    public static final String FIRMWAREVERSION_SDK_G26X = "FirmwareVersionG26X";
    public static final String FIRMWAREVERSION_SDK_R10 = "FirmwareVersionR10";
    public static final String FIRMWAREVERSION_SDK_G30 = "FirmwareVersionG30";
    public static final String FIRMWAREVERSION_SDK_G40 = "FirmwareVersionG40";
    public static final String FIRMWAREVERSION_SDK_G40A = "FirmwareVersionG40A";

    public static final String SDK_CONFIG_FIRMWARE_NAME_G26 = "FirmwareNameG26";
    public static final String SDK_CONFIG_FIRMWARE_NAME_G26X = "FirmwareNameG26X";
    public static final String SDK_CONFIG_FIRMWARE_NAME_R10 = "FirmwareNameR10";
    public static final String SDK_CONFIG_FIRMWARE_NAME_G30 = "FirmwareNameG30";
    public static final String SDK_CONFIG_FIRMWARE_NAME_G40 = "FirmwareNameG40";
    public static final String SDK_CONFIG_FIRMWARE_NAME_G40A = "FirmwareNameG40A";

    public static final String PLATFORMSERVICE_PRODUCTID = "productID";
    public static final String PLATFORMSERVICE_DEVICEID = "deviceID";

    /**
     * The misspelling in "update_frimware" is part of the value, so senders and readers must use
     * these constants rather than retyped strings.
     */
    public static final String UPDATE_FRIMEWARE_INTENT = "update_frimware";
    public static final String UPDATE_INTENT_ERROR_CODE = "errorCode";

    public static final String APP_NAME = "app_name";
    /**
     * Request codes run from 101 to 105 and must stay distinct from one another.
     */
    public static final int UPDATE_INTENT_CODE = 101;
    public static final int UPGRADE_FIRMWARE_VERSION = 102;
    public static final int SERVICE_OCCUPIED = 103;
    public static final int DOWNLOAD_G26FIRMWARE = 104;
    /**
     * Unlike its neighbours this code is not final, so it can be reassigned at runtime, and
     * readers see whatever value it currently holds.
     */
    public static int UNPLUG_DEVICE = 105;
    public static final String USB_USED_FILE_LOCK = "usb_used";
    /**
     * Asset file name that PropertiesUtils.getProperties(Context, int) always opens.
     */
    public static final String SDK_CONFIG_NAME = "sdkConfig";
}
