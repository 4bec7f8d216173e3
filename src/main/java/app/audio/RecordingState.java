/*
 * Holds a recording flag, initially false, and an output stream, initially null.
 */
package app.audio;

import java.io.FileOutputStream;

public class RecordingState {
    private boolean recording = false;
    FileOutputStream outputStream = null;
}
