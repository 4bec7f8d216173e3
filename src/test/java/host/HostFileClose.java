package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the device's closing of a file descriptor in what Robolectric lacks, for every run
 * (robolectric.properties): Android's IoBridge.closeAndSignalBlockedThreads, which BitmapFactory.decodeFile calls on
 * the picture file it read, takes the descriptor's number out of it first, and Robolectric does that by moving the
 * JDK descriptor's private fields, which this JDK's modules refuse, so no picture file could be decoded. This one
 * closes the descriptor as the JDK closes one, through a stream on it.
 */
@Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
public class HostFileClose {
    @Implementation
    protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
        if (fd != null && fd.valid()) {
            new FileInputStream(fd).close();
        }
    }
}
