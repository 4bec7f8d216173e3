/*
 * Keeps one process-wide registry of Boot objects opened through bootloaderInit, keyed by an index
 * the caller chooses. addBoot stores a Boot only when its init succeeds. getBoot returns it or
 * null. removeBoot and releaseManager tear entries down with bootDestroy.
 */
package com.selvovel.glass3.library.boot;

import com.selvovel.glxss.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

public class BootManager {
    private static BootManager instance = new BootManager();
    private HashMap<Integer, Boot> bootMap;

    private BootManager() {
        bootMap = new HashMap<>();
    }

    public synchronized static BootManager getInstance() {
        return instance;
    }

    public void addBoot(int pid, int vid, int usbFd, int usbBusNum, int usbDeviceAddr, String usbDevName, int index) {
        // An existing index is kept, and no second init runs for it.
        if (!bootMap.containsKey(index)) {
            Boot boot = new Boot();
            int code = boot.bootloaderInit(pid, vid, usbFd, usbBusNum, usbDeviceAddr, usbDevName);

            // bootloaderInit already maps -202 to 0, so 0 is the code seen for both.
            if (0 == code || -202 == code) {
                bootMap.put(index, boot);
            } else {
                LogUtil.e("addBoot error init boot code:" + code);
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
            // Only inited Boots are destroyed, but every entry is removed through the iterator,
            // which avoids a ConcurrentModificationException.
            if (null != boot && boot.bootIsInited()) {
                boot.bootDestroy();
            }
            iterator.remove();
        }
    }

    public void removeBoot(int index) {
        if (bootMap.containsKey(index)) {
            Boot boot = bootMap.get(index);
            // Destroys whether or not the Boot is inited.
            boot.bootDestroy();
            bootMap.remove(index);
        }
    }
}
