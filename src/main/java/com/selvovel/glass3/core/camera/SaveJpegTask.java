/*
 * Turns the frame captured by TakePictureCallback into a JPEG file. It wraps the copied bytes as
 * an NV21 YuvImage of the callback's width and height and compresses the whole image at quality
 * 100 into outputFile through a buffered stream. Only after a successful write does it call the
 * camera thread's handleUpdateMedia with mediaPath. Any failure is logged, and the streams are
 * closed in finally.
 */
package com.selvovel.glass3.core.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.selvovel.glxss.common.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveJpegTask implements Runnable {
    final TakePictureCallback takePictureCallback;

    SaveJpegTask(TakePictureCallback takePictureCallback) {
        this.takePictureCallback = takePictureCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // With null strides, frameData needs at least width*height*3/2
            // bytes, for example 640x480 needs 460800.
            YuvImage image = new YuvImage(this.takePictureCallback.frameData, ImageFormat.NV21, this.takePictureCallback.width, this.takePictureCallback.height, null);
            fos = new FileOutputStream(this.takePictureCallback.outputFile);
            bos = new BufferedOutputStream(fos);
            // The rectangle covers the full frame, from 0,0 to width,height, so nothing is
            // cropped. Quality 100 is the top of the 0 to 100 scale.
            image.compressToJpeg(new Rect(0, 0, this.takePictureCallback.width, this.takePictureCallback.height), 100, bos);
            // Flushing pushes the buffered JPEG bytes to the file before the media update below,
            // which runs before the streams are closed.
            bos.flush();
            // Reached only when encoding and writing did not throw, so a failed save never
            // triggers the media update.
            this.takePictureCallback.cameraThread.handleUpdateMedia(this.takePictureCallback.mediaPath, 0);
        } catch (Exception e) {
            // Any exception, including a frameData array too short for the dimensions, ends up
            // here and the method returns normally.
            LogUtil.e("CameraServer", "", e);
        } finally {
            // Each close has its own try, so an error closing the buffered stream does not prevent
            // the attempt on the file stream.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
