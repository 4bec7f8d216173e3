/*
 * Registers, under the USB communication interface, a factory that builds a new UsbAndroidImporter
 * bound to the given Context each time the ImporterFactory invokes it.
 */
package com.zentetor.thermalsdk.androidsdk.live.importing;

import android.content.Context;

import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.importing.ImporterFactory;

final class ImporterFactoryAndroidHelper {

    static void registerAndroidImporters(Context context) {
        ImporterFactory.getInstance().register(CommunicationInterface.USB,
                () -> new UsbAndroidImporter(context));
    }
}
