package com.selvovel.glass3.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.selvovel.glass3.platform.utils.Constacts;
import com.selvovel.glxss.common.exception.BaseException;

/**
 * The platform's notices about the glasses, shown over whatever app is in front: connected, in use
 * by another app, unplugged, and the firmware steps (update offered, updating, downloading,
 * result). The intent's "update_frimware" extra says which.
 */
public class ConnectDialogActivity extends Activity {
    private static final long NOTICE_MILLIS = 2000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int what = getIntent().getIntExtra(Constacts.UPDATE_FRIMEWARE_INTENT, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setOnDismissListener(d -> finish());
        if (what == Constacts.UPGRADE_FIRMWARE_VERSION) {
            final int productId = getIntent().getIntExtra(Constacts.PLATFORMSERVICE_PRODUCTID, 0);
            dialog = builder.setTitle("Firmware update")
                    .setMessage("New firmware is available for your glasses. Update now?")
                    .setPositiveButton("Update", (d, w) -> updateFirmware(productId))
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }
        dialog = builder.setMessage(message(what)).show();
        if (what != Constacts.UPDATE_INTENT_CODE || getIntent().hasExtra(Constacts.UPDATE_INTENT_ERROR_CODE)) {
            handler.postDelayed(dialog::dismiss, NOTICE_MILLIS);
        }
    }

    private String message(int what) {
        if (what == Constacts.UPDATE_INTENT_CODE) {
            if (!getIntent().hasExtra(Constacts.UPDATE_INTENT_ERROR_CODE)) {
                return "Updating the firmware. Keep the glasses connected.";
            }
            int code = getIntent().getIntExtra(Constacts.UPDATE_INTENT_ERROR_CODE, 0);
            return code == 0 ? "Firmware updated." : "Firmware update failed: " + ErrorCode.getErrorMessage(this, code);
        } else if (what == Constacts.SERVICE_OCCUPIED) {
            return "The glasses are in use by " + getIntent().getStringExtra(Constacts.APP_NAME) + ".";
        } else if (what == Constacts.DOWNLOAD_G26FIRMWARE) {
            return "Downloading the firmware to the glasses. Keep them connected.";
        } else if (what == Constacts.UNPLUG_DEVICE) {
            return "The glasses were unplugged.";
        }
        return "Glasses connected.";
    }

    /** Runs the platform service's firmware update on the connected glasses of that product. */
    private void updateFirmware(int productId) {
        try {
            for (IGlass3Device device : SelvoVelGlass3SDK.getInstance().getGlass3DeviceList()) {
                if (device instanceof Glass3Device && device.getUsbDeviceProductId() == productId) {
                    ((Glass3Device) device).setUpdateFirmWareCallback(new DeviceManager.UpdateFirmWareCallBack() {
                        @Override
                        public void onSuccess() {
                            showResult(0);
                        }

                        @Override
                        public void onFail(int code) {
                            showResult(code);
                        }
                    });
                    return;
                }
            }
        } catch (BaseException e) {
            // the service is gone: nothing to update
        }
    }

    private void showResult(int code) {
        startActivity(new Intent(getApplicationContext(), ConnectDialogActivity.class)
                .putExtra(Constacts.UPDATE_FRIMEWARE_INTENT, Constacts.UPDATE_INTENT_CODE)
                .putExtra(Constacts.UPDATE_INTENT_ERROR_CODE, code)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
