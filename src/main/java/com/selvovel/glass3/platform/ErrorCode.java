/*
 * Maps the platform's integer error codes to user-facing text. getErrorMessage resolves permission
 * and service codes from string resources and hands any other code to ResultCode.
 * getFirmwareErrorMessage resolves firmware codes first and passes the rest to getErrorMessage, so
 * a lookup runs from firmware, to platform, to the library's ResultCode. Both return an empty
 * string when the context is null or a resource lookup throws.
 */
package com.selvovel.glass3.platform;

import android.content.Context;

import com.selvovel.glass3.library.ResultCode;
import com.selvovel.glxss.common.utils.LogUtil;

/**
 * 提供平台服务的错误码
 */
public class ErrorCode {
    /**
     * Codes 1 to 14 share one numbering across both lookups; a new code needs a case in whichever
     * method should describe it, or it falls through to ResultCode.
     */
    public static final int NOT_PERMISSION_STORAGE = 1;
    public static final int NOT_PERMISSION_AUDIO = 2;
    public static final int NOT_PERMISSION_OVERLAY = 3;
    public static final int NOT_PERMISSION_USB = 4;
    public static final int SERVICE_OCCUPIED = 5;
    public static final int SERVICE_NOT_BIND= 6;
    public static final int CLIENT_NOT_FOUND= 7;
    public static final int FIRMWARE_FILE_NULL = 8;
    public static final int FIRMWARE_WRITE_ERROR = 9;
    public static final int FIRMWARE_NO_DEVICE = 10;
    public static final int FIRMWARE_TIMEOUT = 11;
    public static final int FIRMWARE_BOOT_NOT_INIT = 12;
    public static final int FIRMWARE_INFO_NULL = 13;
    public static final int FIRMWARE_DOWNGRADE_UPSUPPORT = 14;

    public ErrorCode(int code) {  }

    public static String getErrorMessage(Context context, int code) {
        // Starts as the empty string so that a null context or a resource lookup that throws
        // yields empty text rather than null.
        String message = "";
        if(context == null) {
            LogUtil.w("getErrorMessage context is null");
            return message;
        }
        // Firmware codes 8 to 12 have no case here and go to ResultCode; only
        // getFirmwareErrorMessage gives them firmware text. Codes 13 and 14 use fixed English
        // strings instead of resources, so they are not localized.
        switch (code) {
            case NOT_PERMISSION_AUDIO:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_permission_audio);
                } catch (Exception e) {

                }
                break;
            case NOT_PERMISSION_OVERLAY:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_permission_overlay);
                } catch (Exception e) {

                }
                break;
            case NOT_PERMISSION_STORAGE:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_permission_storage);
                } catch (Exception e) {

                }
                break;
            case NOT_PERMISSION_USB:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_permission_usb);
                } catch (Exception e) {

                }
                break;
            case SERVICE_OCCUPIED:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_service_occupied);
                } catch (Exception e) {

                }
                break;

            case SERVICE_NOT_BIND:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_service_not_bind);
                } catch (Exception e) {

                }
                break;

            case CLIENT_NOT_FOUND:
                try {
                    message = context.getString(R.string.selvovel_platform_code_error_client_not_found);
                } catch (Exception e) {

                }
                break;
                
            case FIRMWARE_INFO_NULL:
                message = "Can't read FirmwareInfo";
                break;

            case FIRMWARE_DOWNGRADE_UPSUPPORT:
                message = "Can't downgrade Leion Pro's firmware below 10000030";
                break;

            // Any other code, for example 9, is looked up by ResultCode; its exceptions are
            // swallowed and leave the message empty.
            default:
                try {
                    message = ResultCode.getErrorMessage(context, code);
                } catch (Exception e) {

                }

        }
        return message;
    }

    /**
     * Example: code 11 matches FIRMWARE_TIMEOUT here, while code 5 falls to the default and
     * getErrorMessage returns the service-occupied resource text.
     */
    public static String getFirmwareErrorMessage(Context context, int code) {
        String message = "";
        if(context == null) {
            LogUtil.w("getErrorMessage context is null");
            return message;
        }
        switch (code) {
            case FIRMWARE_BOOT_NOT_INIT:
                try {
                    message = context.getString(R.string.selvovel_platform_firmware_boot_not_init);
                } catch (Exception e) {

                }
                break;
            case FIRMWARE_FILE_NULL:
                try {
                    message = context.getString(R.string.selvovel_platform_firmware_file_null);
                } catch (Exception e) {

                }
                break;
            case FIRMWARE_NO_DEVICE:
                try {
                    message = context.getString(R.string.selvovel_platform_firmware_no_device);
                } catch (Exception e) {

                }
                break;
            case FIRMWARE_TIMEOUT:
                try {
                    message = context.getString(R.string.selvovel_platform_firmware_timeout);
                } catch (Exception e) {

                }
                break;
            case FIRMWARE_WRITE_ERROR:
                try {
                    message = context.getString(R.string.selvovel_platform_firmware_write_error);
                } catch (Exception e) {

                }
                break;
            // Duplicates the fixed strings in getErrorMessage; a change to one text must be made
            // in both places to keep the two lookups consistent.
            case FIRMWARE_INFO_NULL:
                message = "Can't read FirmwareInfo";
                break;
            case FIRMWARE_DOWNGRADE_UPSUPPORT:
                message = "Can't downgrade Leion Pro's firmware below 10000030";
                break;
            // Delegation goes one way only: getErrorMessage never calls back here, so the chain
            // cannot loop.
            default:
                try {
                    message = getErrorMessage(context, code);
                } catch (Exception e) {

                }
        }
        return message;

    }

}
