// Stand-in for org.webrtc.EglRenderer of the app's WebRTC build (native media engine, not served): the listener
// types of a video renderer (see SurfaceViewRenderer) and the size its video shows at.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    /** Gets one frame as a bitmap, or a time-out when none comes. */
    public interface FrameListener {
        void onFrame(Bitmap frame, boolean flag);

        void onCaptureTimeOut();
    }

    /** Told of every frame drawn, and when frames stop coming. */
    public interface FrameCheckerListener {
        void noFrame();

        void onFrame(String tag, int sizeVideoDisplay, int displayRotation, int width, int height,
                     int newRotationValue, int rotation, boolean hasFrame);
    }

    public interface FrameRotationChangedListener {
        void onRotationChanged(boolean rotated, int rotation, boolean mirrored, float x, float y);
    }

    /** Where a frame shows in its view: fitted whole and centred, at mPositionX, mPositionY, mWidth by mHeight. */
    public static class SizeVideoDisplay {
        private final int mFrameWidth;
        private final int mFrameHeight;
        private final int mWidth;
        private final int mHeight;
        private final int mPositionX;
        private final int mPositionY;

        SizeVideoDisplay(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
            mFrameWidth = frameWidth;
            mFrameHeight = frameHeight;
            float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
            mWidth = Math.round(frameWidth * scale);
            mHeight = Math.round(frameHeight * scale);
            mPositionX = (viewWidth - mWidth) / 2;
            mPositionY = (viewHeight - mHeight) / 2;
        }

        public int getmFrameWidth() {
            return mFrameWidth;
        }

        public int getmFrameHeight() {
            return mFrameHeight;
        }

        public int getmWidth() {
            return mWidth;
        }

        public int getmHeight() {
            return mHeight;
        }

        public int getmPositionX() {
            return mPositionX;
        }

        public int getmPositionY() {
            return mPositionY;
        }

        /** The shown width once turned by a rotation in degrees (or a quarter-turn count). */
        public int getRotatedmWidth(int rotation) {
            return quarterTurned(rotation) ? mHeight : mWidth;
        }

        public int getRotatedmHeight(int rotation) {
            return quarterTurned(rotation) ? mWidth : mHeight;
        }

        private static boolean quarterTurned(int rotation) {
            return rotation == 90 || rotation == 270 || rotation == 1 || rotation == 3;
        }
    }
}
