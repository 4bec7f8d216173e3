package com.selvovel.support.uvc.glutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Copies the frames drawn into its input Surface to every Surface added to it (previews, an
 * encoder), scaled to each, and can save a frame as a JPEG. It draws with a Canvas.
 */
public class RendererHolder {
    private static final String TAG = "RendererHolder";
    private final RenderHolderCallback callback;
    private final HandlerThread thread = new HandlerThread(TAG);
    private final Handler handler;
    private final SparseArray<Surface> outputs = new SparseArray<>();
    private ImageReader reader;
    private Bitmap frame;
    private String stillPath;

    public RendererHolder(int width, int height, RenderHolderCallback callback) {
        this.callback = callback;
        thread.start();
        handler = new Handler(thread.getLooper());
        createReader(width, height);
    }

    private synchronized void createReader(int width, int height) {
        if (reader != null) {
            reader.close();
        }
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onImage, handler);
        if (callback != null) {
            callback.onCreate(reader.getSurface());
        }
    }

    /** The Surface to draw the frames into. */
    public synchronized Surface getSurface() {
        return reader != null ? reader.getSurface() : null;
    }

    public synchronized void addSurface(int id, Surface surface, boolean isRecordable) {
        outputs.put(id, surface);
    }

    public synchronized void removeSurface(int id) {
        outputs.remove(id);
    }

    public void resize(int width, int height) {
        createReader(width, height);
    }

    /** Saves the next frame as a JPEG at path; its folder must exist. */
    public synchronized void captureStill(String path) throws FileNotFoundException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) {
            throw new FileNotFoundException(path);
        }
        stillPath = path;
    }

    public synchronized void release() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
        outputs.clear();
        thread.quitSafely();
        if (callback != null) {
            callback.onDestroy();
        }
    }

    private void onImage(ImageReader imageReader) {
        Image image;
        try {
            image = imageReader.acquireLatestImage();
        } catch (IllegalStateException e) {
            return;
        }
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            if (frame == null || frame.getWidth() != rowPixels || frame.getHeight() != image.getHeight()) {
                frame = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
            }
            ByteBuffer pixels = plane.getBuffer();
            frame.copyPixelsFromBuffer(pixels);
            draw(new Rect(0, 0, image.getWidth(), image.getHeight()));
        } finally {
            image.close();
        }
        if (callback != null) {
            callback.onFrameAvailable();
        }
    }

    private synchronized void draw(Rect source) {
        for (int i = 0; i < outputs.size(); i++) {
            Surface surface = outputs.valueAt(i);
            if (!surface.isValid()) {
                continue;
            }
            try {
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawBitmap(frame, source, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.w(TAG, "can't draw into surface " + outputs.keyAt(i), e);
            }
        }
        if (stillPath != null) {
            try (OutputStream out = new FileOutputStream(stillPath)) {
                Bitmap.createBitmap(frame, 0, 0, source.width(), source.height()).compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                Log.e(TAG, "can't save " + stillPath, e);
            }
            stillPath = null;
        }
    }
}
