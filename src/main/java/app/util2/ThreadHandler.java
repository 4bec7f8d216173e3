/*
 * create starts a named HandlerThread and returns a Handler on its Looper, so posted work runs on
 * that thread. The private constructor makes create the only way to get one.
 */
package app.util2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHandler extends Handler {

    private ThreadHandler(Looper looper) {
        super(looper);
    }

    public static final ThreadHandler create(String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new ThreadHandler(thread.getLooper());
    }

}
