package com.selvovel.support.uvc.utils;

/**
 * Counts frames: count() for each frame, update() now and then, getFps() for the rate between
 * the last two updates.
 */
public class FpsCounter {
    private int frames;
    private long lastUpdate = System.nanoTime();
    private float fps;

    public synchronized void count() {
        frames++;
    }

    public synchronized void update() {
        long now = System.nanoTime();
        if (now > lastUpdate) {
            fps = frames * 1e9f / (now - lastUpdate);
        }
        frames = 0;
        lastUpdate = now;
    }

    public synchronized float getFps() {
        return fps;
    }
}
