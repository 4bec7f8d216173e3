/*
 * Picks the capture size and a shared bitrate from StreamSettings.getVideoSize() on construction,
 * and a frame rate from the static batterySaver and charging flags.
 */
package app.settings2;

import app.chat.ui.StreamSettings;

public class VideoSettings {

    public static boolean batterySaver;

    public static boolean charging;

    /**
     * Static, so each construction overwrites the value that every instance and caller reads.
     */
    public static int bitrate = 300;

    private int width = 640;

    private int height = 480;

    public VideoSettings() {
        int resolution = StreamSettings.getVideoSize();

        if (resolution == 2) {
            width = 1920;
            height = 1080;
            bitrate = 900;
        } else if(resolution == 1){
            width = 1280;
            height = 720;
            bitrate = 500;
        } else {
            width = 640;
            height = 480;
            bitrate = 300;
        }
    }

    /**
     * Returns 30 only when charging is set and batterySaver is off; otherwise 15.
     */
    public int getFrameRate() {
        if(batterySaver) return 15;

        if(charging) return 30;

        return 15;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
