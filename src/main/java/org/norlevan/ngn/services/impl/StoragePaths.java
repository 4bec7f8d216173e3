package org.norlevan.ngn.services.impl;

import org.norlevan.ngn.NgnApplication;
import w6.ContactServiceApi;
import w6.DataPathProvider;

public class StoragePaths implements ContactServiceApi, DataPathProvider {

    /**
     * The app's own data folder (/data/data/ followed by the package name for the device's first
     * user). storageDir is fixed and is not returned by any method here.
     */
    private final String dataDir = NgnApplication.getContext().getApplicationInfo().dataDir;
    private final String storageDir;

    public StoragePaths() {
        storageDir = "/sdcard/wiPhone";
    }

    @Override
    public String getDataPath() {
        return dataDir;
    }

    @Override
    public boolean start() {
        return true;
    }
}
