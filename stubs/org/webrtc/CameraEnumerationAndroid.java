// Stand-in for org.webrtc.CameraEnumerationAndroid of the app's WebRTC build (native media engine, not served):
// aspect-ratio checks and the choice of a capture size, from the common video sizes, at least as big as asked (the
// biggest one when none is); screen sharing takes 16:9 sizes only. extraRotation is a rotation the app adds to
// captured frames.
package org.webrtc;

public class CameraEnumerationAndroid {
    private static final int[][] SIZES = {{176, 144}, {320, 240}, {352, 288}, {640, 360}, {640, 480}, {960, 540},
            {1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}};

    public static int extraRotation;

    public static boolean isRatio4And3(int width, int height) {
        return isRatio(width, height, 4, 3);
    }

    public static boolean isRatio16And9(int width, int height) {
        return isRatio(width, height, 16, 9);
    }

    public static int[] findClosestBiggerOrEqualSize(int width, int height) {
        return closest(width, height, false);
    }

    public static int[] findClosestBiggerOrEqualSizeForSreenSharing(int width, int height) {
        return closest(width, height, true);
    }

    private static int[] closest(int width, int height, boolean only16And9) {
        int[] biggest = null;
        for (int[] size : SIZES) {
            if (only16And9 && !isRatio16And9(size[0], size[1])) {
                continue;
            }
            if (size[0] >= width && size[1] >= height) {
                return size.clone();
            }
            biggest = size;
        }
        return biggest.clone();
    }

    /** Within 1%, in either orientation. */
    private static boolean isRatio(int width, int height, int a, int b) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        return shortSide > 0 && Math.abs(longSide * b - shortSide * a) * 100 <= shortSide * a;
    }
}
