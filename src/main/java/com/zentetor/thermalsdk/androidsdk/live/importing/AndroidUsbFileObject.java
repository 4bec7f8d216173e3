/*
 * Couples a FileObject's name, URL, modification time and size with the libaums UsbFile it
 * describes, so imports can read the bytes straight from the device.
 */
package com.zentetor.thermalsdk.androidsdk.live.importing;

import com.zentetor.thermalsdk.live.importing.FileObject;
import com.github.mjdev.libaums.fs.UsbFile;

class AndroidUsbFileObject extends FileObject
{
    public final UsbFile fileHandle;

    public AndroidUsbFileObject(String Name, String Url, long LastModified, long FileSize, UsbFile fileHandle) {
        super(Name, Url, LastModified, FileSize,false);

        this.fileHandle = fileHandle;
    }
}
