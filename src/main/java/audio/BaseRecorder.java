package audio;

import java.io.File;

/** A recorder that writes to a file and tells its listener how the recording goes. */
public abstract class BaseRecorder {

    public interface RecorderListener {
        void onPrepared();

        void onStart();

        /** The recording stopped and its file is written. */
        void onSuccess();

        /** The recording stopped but nothing usable was written. */
        void onFailure();

        /** The recording could not start. */
        void onError(String error);
    }

    protected RecorderListener listener;
    protected String outputPath;
    protected boolean recording;

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public File getOutputFile() {
        return outputPath == null ? null : new File(outputPath);
    }

    public boolean isRecording() {
        return recording;
    }

    public abstract void start();

    /** Stops the recording; a cancelled one drops its file and reports nothing. */
    public abstract void stop(boolean cancel);
}
