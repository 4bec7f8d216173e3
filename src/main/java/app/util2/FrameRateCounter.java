package app.util2;

/**
 * Counts frames reported by onFrame and, on each update, turns them into two rates: one since the
 * previous update and one since the last reset. All methods are synchronized, so counting and
 * reading may happen on different threads.
 */
public class FrameRateCounter {

    private int frames;
    private long lastNanos;
    private long startNanos;
    private int lastFrames;

    private float instantFps;
    private float averageFps;

    public FrameRateCounter() {
        reset();
    }

    public synchronized void onFrame() {
        frames++;
    }

    public synchronized float getInstantFps() {
        return instantFps;
    }

    public synchronized float getAverageFps() {
        return averageFps;
    }

    public synchronized FrameRateCounter reset() {
        lastFrames = 0;
        // Backdating the start by one nanosecond keeps an update right after reset from dividing
        // by zero.
        lastNanos = startNanos = System.nanoTime() - 1;
        frames = 0;
        return this;
    }

    public synchronized FrameRateCounter update() {
        final long nanos = System.nanoTime();
        final long elapsedInstantNanos = nanos - lastNanos;
        final long elapsedAverageNanos = nanos - startNanos;
        final int elapsedInstantFrames = frames - lastFrames;
        final int elapsedAverageFrames = frames;
        // 10e8f is 1e9, the number of nanoseconds per second. Example: 30 frames over 500,000,000
        // ns gives 60 fps.
        instantFps = (elapsedInstantFrames * 10e8f) / elapsedInstantNanos;
        lastFrames = frames;
        lastNanos = nanos;
        averageFps = (elapsedAverageFrames * 10e8f) / elapsedAverageNanos;
        return this;
    }
}
