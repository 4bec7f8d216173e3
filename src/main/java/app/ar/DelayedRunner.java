/*
 * A lazily created singleton that posts tasks to an Android Handler after the configured
 * auto-erase delay.
 */
package app.ar;

import android.os.Handler;

import com.pelnerio.norlevan.im.ChatEngine;

public class DelayedRunner {

    private static DelayedRunner instance = null;

    private Handler handler = new Handler();

    public static DelayedRunner getInstance() {
        if (instance == null) {
            instance = new DelayedRunner();
        }

        return instance;
    }

    public void runAfterDelay(Runnable task) {
        // The delay is read on each call, so 30 seconds becomes 30000 ms; 1000L keeps the product
        // in long arithmetic.
        long delayMillis = ChatEngine.getAutoEraseDelaySeconds() * 1000L;
        handler.postDelayed(task, delayMillis);
    }
}
