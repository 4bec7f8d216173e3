/*
 * Keeps one process-wide registry of force-download Boot objects, keyed by an index the caller
 * chooses. addBoot runs bootForceDownloadInit on a new Boot and stores it only on success. getBoot
 * returns the stored Boot or null. removeBoot and releaseManager tear entries down with
 * bootForceDownLoadDestroy.
 */
package com.selvovel.glass3.library.boot;

import com.selvovel.glxss.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

public class BootForceDownLoadManager {
    private static BootForceDownLoadManager instance = new BootForceDownLoadManager();
    private HashMap<Integer, Boot> bootMap;

    private BootForceDownLoadManager() {
        bootMap = new HashMap<>();
    }

    public synchronized static BootForceDownLoadManager getInstance() {
        return instance;
    }

    public void addBoot(int pid, int vid, int usbFd, int usbBusNum, int usbDeviceAddr, String usbDevName, int index) {
        // An index already present is left alone, and its Boot is not initialized again.
        if (!bootMap.containsKey(index)) {
            Boot boot = new Boot();
            int code = boot.bootForceDownloadInit(pid, vid, usbFd, usbBusNum, usbDeviceAddr, usbDevName);

            if (0 == code || -202 == code) {
                bootMap.put(index, boot);
            } else {
                LogUtil.e("addBoot error init boot code:" + code);
                // A failed Boot is torn down with bootDestroy and not stored, so getBoot returns
                // null for this index.
                boot.bootDestroy();
            }
        }
    }

    public Boot getBoot(int index) {
        if (bootMap.containsKey(index)) {
            return bootMap.get(index);
        }
        return null;
    }

    public void releaseManager() {
        Iterator<Integer> iterator = bootMap.keySet().iterator();
        while (iterator.hasNext()) {
            Integer index = iterator.next();
            Boot boot = bootMap.get(index);
            // Only inited Boots get the native teardown, but every entry is removed;
            // iterator.remove avoids a ConcurrentModificationException.
            if (null != boot && boot.bootIsInited()) {
                boot.bootForceDownLoadDestroy();
            }
            iterator.remove();
        }
    }

    public void removeBoot(int index) {
        if (bootMap.containsKey(index)) {
            Boot boot = bootMap.get(index);
            // Destroys whether or not the Boot is inited, unlike releaseManager.
            boot.bootForceDownLoadDestroy();
            bootMap.remove(index);
        }
    }
}
