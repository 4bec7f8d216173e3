/*
 * Defines the library's integer result codes and turns one into a readable message. Zero means
 * success and every error is negative: general codes run -1 to -13, -99 is LIBUSB_ERROR_OTHER, and
 * each area takes its own hundred, with LCD in the -100s, boot -200s, key -300s, camera -400s,
 * security -501, connection -600s, AI -700s, sensor -800s, and shared-memory, permission and
 * remote-call codes in the -900s. getErrorMessage maps each known constant through one switch to a
 * string resource read from the given Context, and gives a text carrying the raw number for
 * anything unmatched.
 */
package com.selvovel.glass3.library;

import android.content.Context;

/**
 * 返回值
 */
public class ResultCode {
    public ResultCode(int code){}

    /***************************************************************************************************************
     *  其他通用错误码
     */

    public static final int SUCCESS = 0;

    /**
     * General errors count down from -1 through -13 with no gaps; the blank lines that split them
     * into small groups mean nothing to the code.
     */
    public static final int ERROR_IO = -1;
    public static final int ERROR_INVALID_PARAM = -2;

    public static final int ERROR_ACCESS = -3;
    public static final int ERROR_NO_DEVICE = -4;
    public static final int ERROR_NOT_FOUND = -5;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_TIMEOUT = -7;

    public static final int ERROR_OVERFLOW = -8;
    public static final int ERROR_PIPE = -9;
    public static final int ERROR_INTERRUPTED = -10;

    public static final int ERROR_NO_MEM = -11;
    public static final int ERROR_NOT_SUPPORTED = -12;
    public static final int ERROR_BAN_CONNECTION = -13;

    /***************************************************************************************************************
     *  BOOT服务
     */

    public static final int LIBUSB_ERROR_OTHER = -99;

    /**
     * Boot codes run -201 to -206 and then jump to -210 for a failed upgrade; -207 to -209 have no
     * constant and would reach the default message.
     */
    public static final int BOOT_ERROR_NOT_INIT = -201;
    public static final int BOOT_ERROR_ALREADY_INIT = -202;
    public static final int BOOT_ERROR_OPEN_FILE = -203;
    public static final int BOOT_ERROR_MALLOC_BUFFER = -204;
    public static final int BOOT_ERROR_READ_FILE_INCOMPLETE = -205;
    public static final int BOOT_ERROR_TRASFER_DATA_FAIL = -206;
    public static final int BOOT_ERROR_UPGRADE_FAIL = -210;

    /**
     * LCD codes take -101 to -105 although declared after the boot block; field order sets neither
     * the values nor how the switch matches.
     */
    public static final int LCD_ERROR_NOT_INIT = -101;
    public static final int LCD_ERROR_ALREADY_INIT = -102;
    public static final int LCD_ERROR_TRASFER_DATA = -103;
    public static final int LCD_NOT_CREATED = -104;
    public static final int LCD_ERROR_NOT_CONNECTED = -105;

    /**
     * Camera codes use -401 to -405; -404 is the one for a camera already in use.
     */
    public static final int CAMERA_ERROR_NOT_CONNECTED = -401;
    public static final int CAMERA_ERROR_NOT_CREATED = -402;
    public static final int CAMERA_ERROR_SET_PREVIEW_SIZE = -403;
    public static final int CAMERA_ERROR_IN_USE = -404;
    public static final int CAMERA_ERROR_NOT_FOUND = -405;

    /**
     * A single security code, alone in the -500 range.
     */
    public static final int SECURITY_ERROR = -501;

    /**
     * Key codes follow the same five-step pattern as LCD and sensor, with last digits 1 to 5 for
     * not init, already init, transfer, not created and not connected.
     */
    public static final int KEY_ERROR_NOT_INIT = -301;
    public static final int KEY_ERROR_ALREADY_INIT = -302;
    public static final int KEY_ERROR_TRASFER_DATA = -303;
    public static final int KEY_ERROR_NOT_CREATED = -304;
    public static final int KEY_ERROR_NOT_CONNECT = -305;

    /**
     * Connection codes -601 to -603 cover missing permission, no connection and the ACC status.
     */
    public static final int CONNECT_ERROR_NOT_PERMISSION = -601;
    public static final int CONNECT_ERROR_NOT_CONNECTION = -602;
    public static final int CONNECT_ERROR_ACC_STATUS = -603;

    /**
     * Sensor codes repeat the LCD and key pattern at -801 to -805.
     */
    public static final int SENSOR_ERROR_NOT_INIT = -801;
    public static final int SENSOR_ERROR_ALREADY_INIT = -802;
    public static final int SENSOR_ERROR_TRASFER_DATA = -803;
    public static final int SENSOR_NOT_CREATED = -804;
    public static final int SENSOR_ERROR_NOT_CONNECT = -805;

    /**
     * AI codes are declared out of numeric order: init failure is -701 though listed last, then
     * -702 for not created and -703 for not connected.
     */
    public static final int AI_ERROR_NOT_CREATED = -702;
    public static final int AI_ERROR_NOT_CONNECTED = -703;
    public static final int AI_INIT_ERROR = -701;


    /**
     * Shared-memory read and write failures take -901 and -902, opening the -900 range that the
     * permission and remote-call codes also use.
     */
    public static final int SHARE_MEMORY_READ_ERROR = -901;
    public static final int SHARE_MEMORY_WRITE_ERROR = -902;

    /**
     * Permission codes -910 to -912 cover storage, audio and overlay permissions.
     */
    public static final int NOT_PERMISSION_STORAGE = -910;
    public static final int NOT_PERMISSION_AUDIO = -911;
    public static final int NOT_PERMISSION_OVERLAY = -912;

    /**
     * -913 follows the permission codes in the same range but reports a remote exception.
     */
    public static final int REMOTE_EXCEPTION = -913;

    /**
     * Each case label must be a distinct constant value, so two constants sharing a number cannot
     * both appear here without a compile error. Context must be non-null for every listed code
     * except ERROR_BAN_CONNECTION, because those cases call getString; the text then follows the
     * context's locale through normal Android resource lookup. Example: passing -404 matches
     * CAMERA_ERROR_IN_USE and returns the camera-in-use string resource.
     */
    public static String getErrorMessage(Context context, int code) {
        String msg;
        switch (code) {
            // Success has a message too, so callers can pass any returned code here without
            // checking for zero first.
            case SUCCESS:
                msg = context.getString(R.string.selvovel_lib_code_success);
                break;
            case ERROR_IO:
                msg = context.getString(R.string.selvovel_lib_code_error_io);
                break;
            case ERROR_INVALID_PARAM:
                msg = context.getString(R.string.selvovel_lib_code_error_invalid_param);
                break;
            case ERROR_ACCESS:
                msg = context.getString(R.string.selvovel_lib_code_error_access);
                break;
            case ERROR_NO_DEVICE:
                msg = context.getString(R.string.selvovel_lib_code_error_no_device);
                break;
            case ERROR_NOT_FOUND:
                msg = context.getString(R.string.selvovel_lib_code_error_not_found);
                break;
            case ERROR_BUSY:
                msg = context.getString(R.string.selvovel_lib_code_error_busy);
                break;
            case ERROR_TIMEOUT:
                msg = context.getString(R.string.selvovel_lib_code_error_timeout);
                break;
            case ERROR_OVERFLOW:
                msg = context.getString(R.string.selvovel_lib_code_error_overflow);
                break;
            case ERROR_PIPE:
                msg = context.getString(R.string.selvovel_lib_code_error_pipe);
                break;
            case ERROR_INTERRUPTED:
                msg = context.getString(R.string.selvovel_lib_code_error_interrupter);
                break;
            case ERROR_NO_MEM:
                msg = context.getString(R.string.selvovel_lib_code_error_no_mem);
                break;
            case ERROR_NOT_SUPPORTED:
                msg = context.getString(R.string.selvovel_lib_code_error_not_supported);
                break;
            case ERROR_BAN_CONNECTION:
                // This case alone uses a fixed English sentence instead of a resource, so its text
                // is not localized and it never touches context.
                msg = "Please contact the phone manufacturer,ban data connection!";
                break;
            // Cases are grouped by area rather than by numeric order; order inside a switch does
            // not change which case matches.
            case LCD_ERROR_NOT_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_lcd_not_init);
                break;
            case LCD_ERROR_ALREADY_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_lcd_already_init);
                break;
            case LCD_ERROR_TRASFER_DATA:
                msg = context.getString(R.string.selvovel_lib_code_error_lcd_transfer_data);
                break;
            case LCD_NOT_CREATED:
                msg = context.getString(R.string.selvovel_lib_code_error_lcd_not_created);
                break;
            case LCD_ERROR_NOT_CONNECTED:
                msg = context.getString(R.string.selvovel_lib_code_error_lcd_not_connect);
                break;
            case BOOT_ERROR_NOT_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_not_init);
                break;
            case BOOT_ERROR_ALREADY_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_already_init);
                break;
            case BOOT_ERROR_OPEN_FILE:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_open_file);
                break;
            case BOOT_ERROR_MALLOC_BUFFER:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_malloc);
                break;
            case BOOT_ERROR_READ_FILE_INCOMPLETE:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_read_file);
                break;
            case BOOT_ERROR_TRASFER_DATA_FAIL:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_transfer_data);
                break;
            case BOOT_ERROR_UPGRADE_FAIL:
                msg = context.getString(R.string.selvovel_lib_code_error_boot_upgrade);
                break;
            case KEY_ERROR_NOT_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_key_not_init);
                break;
            case KEY_ERROR_ALREADY_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_key_already_init);
                break;
            case KEY_ERROR_TRASFER_DATA:
                msg = context.getString(R.string.selvovel_lib_code_error_key_transfer_data);
                break;
            case KEY_ERROR_NOT_CREATED:
                msg = context.getString(R.string.selvovel_lib_code_error_key_not_created);
                break;
            case KEY_ERROR_NOT_CONNECT:
                msg = context.getString(R.string.selvovel_lib_code_error_key_not_connect);
                break;
            // Camera cases map -401 to -405 in order, each to its own resource.
            case CAMERA_ERROR_NOT_CONNECTED:
                msg = context.getString(R.string.selvovel_lib_code_error_camera_not_connected);
                break;
            case CAMERA_ERROR_NOT_CREATED:
                msg = context.getString(R.string.selvovel_lib_code_error_camera_not_created);
                break;
            case CAMERA_ERROR_SET_PREVIEW_SIZE:
                msg = context.getString(R.string.selvovel_lib_code_error_camera_set_preview_size);
                break;
            case CAMERA_ERROR_IN_USE:
                msg = context.getString(R.string.selvovel_lib_code_error_camera_in_use);
                break;
            case CAMERA_ERROR_NOT_FOUND:
                msg = context.getString(R.string.selvovel_lib_code_error_camera_not_exist);
                break;
            case SECURITY_ERROR:
                msg = context.getString(R.string.selvovel_lib_code_error_security_error);
                break;
            case CONNECT_ERROR_NOT_PERMISSION:
                msg = context.getString(R.string.selvovel_lib_code_error_usb_not_permission);
                break;
            case CONNECT_ERROR_NOT_CONNECTION:
                msg = context.getString(R.string.selvovel_lib_code_error_usb_not_connected);
                break;
            case CONNECT_ERROR_ACC_STATUS:
                msg = context.getString(R.string.selvovel_lib_code_error_acc_status);
                break;
            case SENSOR_ERROR_NOT_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_sensor_not_init);
                break;
            case SENSOR_ERROR_ALREADY_INIT:
                msg = context.getString(R.string.selvovel_lib_code_error_sensor_already_init);
                break;
            case SENSOR_ERROR_TRASFER_DATA:
                msg = context.getString(R.string.selvovel_lib_code_error_sensor_transfer_data);
                break;
            case SENSOR_NOT_CREATED:
                msg = context.getString(R.string.selvovel_lib_code_error_sensor_not_created);
                break;
            case SENSOR_ERROR_NOT_CONNECT:
                msg = context.getString(R.string.selvovel_lib_code_error_sensor_not_connect);
                break;
            case AI_ERROR_NOT_CREATED:
                msg = context.getString(R.string.selvovel_lib_code_error_ai_not_created);
                break;
            case AI_ERROR_NOT_CONNECTED:
                msg = context.getString(R.string.selvovel_lib_code_error_ai_not_connect);
                break;
            case AI_INIT_ERROR:
                msg = context.getString(R.string.selvovel_lib_code_error_ai_not_init);
                break;
            case SHARE_MEMORY_READ_ERROR:
                msg = context.getString(R.string.selvovel_lib_code_error_share_memory_read_error);
                break;
            case SHARE_MEMORY_WRITE_ERROR:
                msg = context.getString(R.string.selvovel_lib_code_error_share_memory_write_error);
                break;
            case NOT_PERMISSION_STORAGE:
                msg = context.getString(R.string.selvovel_lib_code_error_permission_storage);
                break;
            case NOT_PERMISSION_AUDIO:
                msg = context.getString(R.string.selvovel_lib_code_error_permission_audio);
                break;
            case NOT_PERMISSION_OVERLAY:
                msg = context.getString(R.string.selvovel_lib_code_error_permission_overlay);
                break;
            // -99 is matched near the end although declared with the boot codes; it maps to the
            // generic other-error resource.
            case LIBUSB_ERROR_OTHER:
                msg = context.getString(R.string.selvovel_lib_code_error_other);
                break;
            case REMOTE_EXCEPTION:
                msg = context.getString(R.string.selvovel_lib_code_remote_exception);
                break;
            // Any code without a case lands here, including a constant added later without a
            // matching case; for example -207 yields "Unknown error msg,error code = -207". This
            // branch needs no context.
            default:
                msg = "Unknown error msg,error code = " + code;
                break;
        }
        return msg;
    }
}
