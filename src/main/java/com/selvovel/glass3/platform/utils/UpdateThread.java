/*
 * Runs a firmware upgrade on a worker thread. It picks an image name from the device pid, reads
 * that image from a file path or from the app assets into memory, and hands it to the boot object
 * registered under bootId. The worker then waits on its own monitor until the upgrade callback
 * notifies it or two minutes pass. Outcomes are reported through onCode as integer codes, with 0
 * meaning the upgrade status was successful.
 */
package com.selvovel.glass3.platform.utils;

import android.content.Context;

import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.boot.Boot;
import com.selvovel.glass3.library.boot.BootManager;
import com.selvovel.glass3.library.boot.IBootUpgradeCallback;
import com.selvovel.glass3.library.utils.IOUtils;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UpdateThread extends Thread{
    private static final String TAG = UpdateThread.class.getSimpleName();
    private Context context;
    private IOnUpdateCallback callback;
    private int bootId;
    private int pid;
    /**
     * Set from the upgrade callback on status 0; the finally block reads it to decide whether to
     * report code 11.
     */
    boolean upgradeDone = false;
    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    public final static int UPGRADE_TIMEOUT = 1000 * 60 * 2;
    /**
     * Set only for pids 0x62 and 0x52, then passed to bootUpgrade along with the image.
     */
    boolean bootPlusApp = false;

    /**
     * Gives the anonymous upgrade callback access to the log tag.
     */
    static String getTag() {
        return TAG;
    }

    public interface IOnUpdateCallback{
        /**
         * Receives numeric results: 0 on upgrade success, 8 if opening fails, 9 for an empty
         * image, 11 when no success was flagged, and 12 for other failures.
         */
        public void onCode(int code);
    }

    public UpdateThread(Context context, int bootId, IOnUpdateCallback callback, int pid){
        this.callback = callback;
        this.context = context;
        this.bootId = bootId;
        this.pid = pid;
    }

    @Override
    public void run() {
        String fileName;
        InputStream ipStream = null;
        try {
            // Pids 0x32 and 0x31 both read the same FirmwareNameR10 property.
            if (pid == 0x32){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameR10");
            }else if (pid == 0x31){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameR10");
            }else if (pid == 0x50){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameG26X");
            }else if (pid == 0x60){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameG30");
            }else if (pid == 0x41){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameG26");
            }else if (pid == 0x70){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameG40");
            }else if (pid == 0x80){
                fileName = PropertiesUtils.getProperties(context, pid).getProperty("FirmwareNameG40A");
            }else if (pid == 0x62 || pid == 0x52){
                fileName = "boot_plus_app.img";
                bootPlusApp = true;
            }
            else {
                // An unknown pid returns before any stream is opened, so the finally block further
                // down never runs for it.
                ToastUtils.showShort(GodApplicationHolder.sContext, "Un-support pid:" + pid);
                callback.onCode(12);
                return;
            }

            // A file on disk with this name takes precedence; otherwise the name is opened as an
            // asset path.
            File file = new File(fileName);
            if (file.exists()) {
                ipStream = new FileInputStream(file);
            } else {
                ipStream = context.getAssets().open(fileName);
            }
        }catch (Exception e){
            if (callback!=null) callback.onCode(8);
            return;
        }
        if (ipStream==null) {
            if (callback!=null) callback.onCode( 8);
            return;
        }
        ByteArrayOutputStream baos = null;

        try{
            baos = new ByteArrayOutputStream();
            int len = 0;
            // Uses a 1 MiB read buffer; the loop copies the whole image into memory before the
            // boot is looked up.
            byte buf[] = new byte[1048576];
            while((len=ipStream.read(buf))!=-1){
                baos.write(buf, 0, len);
            }
            final Boot boot = BootManager.getInstance().getBoot(bootId);
            // The finally block still runs after this return, so code 12 is followed by code 11.
            if(boot == null || !boot.bootIsInited()){
                if (callback!=null) callback.onCode(12);
                LogUtil.e(TAG, "boot is null or not initial");
                return;
            }
            byte[] arr = baos.toByteArray();
            // An image that reads as zero bytes is reported as code 9, again followed by 11 from
            // finally.
            if(arr == null || arr.length == 0){
                if (callback!=null) callback.onCode(9);
                return;
            }

            Thread.sleep(2000);
            // upgrade the firmware
            LogUtil.i(TAG, "Begin update firmware...");
            // The callback may fire on another thread; it must lock this thread object before
            // calling notify, matching the wait below.
            int ret = boot.bootUpgrade(bootPlusApp, arr, arr.length,new IBootUpgradeCallback(){
                @Override
                public void onBootUpgradeStatus(int status) {
                    LogUtil.i(getTag(), "upgrade status = " + status);
                    // Only status 0 marks success, reports it and requests a reboot after 1000;
                    // exceptions there are swallowed. Any status, success or not, wakes the
                    // waiting worker.
                    if (status == 0){
                        try {
                            upgradeDone = true;
                            callback.onCode(status);
                            boot.bootReboot(1000);
                        } catch ( Exception e) {
                        }
                    }

                    synchronized (UpdateThread.this) {
                        UpdateThread.this.notify();
                    }
                }
            });
            // A nonzero return means the upgrade did not start; code 12 is reported and then 11
            // from finally.
            if (ret != 0) {
                callback.onCode(12);
                return;
            }

            synchronized (this) {
                long startTime = System.currentTimeMillis();
                // Returns on notify or after about 120000 ms; only an elapsed time above the
                // timeout logs the failure warning.
                this.wait(UPGRADE_TIMEOUT);
                long endTime = System.currentTimeMillis();
                if (endTime - startTime > UPGRADE_TIMEOUT){
                    LogUtil.w(TAG, "Upgrade firmware to " + fileName + " failed!!!");
                }
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "", e);
        } catch (IOException e) {
            LogUtil.e(TAG, "", e);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "", e);
        }finally{
            IOUtils.closeIO(ipStream);
            if(baos != null){
                IOUtils.closeIO(baos);
            }

            // Reports code 11 whenever success was never flagged, including after earlier failure
            // codes from this try block.
            if (!upgradeDone && callback!=null) callback.onCode(11);
            LogUtil.i(TAG, "Upgrade thread done");
        }
    }
}
