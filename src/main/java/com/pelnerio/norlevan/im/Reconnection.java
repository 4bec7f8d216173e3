/*
 * Runs XMPP reconnect attempts on its own looper thread and reports each step to an optional
 * listener. The constructor starts the thread; onLooperPrepared creates the handler and signals
 * ready, and scheduleReconnect and cancel wait for that signal before using the handler.
 * scheduleReconnect queues one delayed reconnectTask, which disconnects and reconnects IMService's
 * connection, and cancel clears the queue and ends the thread once its queue is idle.
 */
package com.pelnerio.norlevan.im;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.norlevan.ngn.utils.AppLog;

public class Reconnection extends HandlerThread {

    public interface ConnectionStateListener {
        void onStateChanged(long threadId, ReconnectionState state);
    }

    public enum ReconnectionState {
        STARTED,
        WAITING,
        CONNECTING,
        CONNECTING_NOK,
        CONNECTED,
        TERMINATED
    }

    private Handler handler;
    private ConnectionStateListener listener;
    private ReconnectionState state;
    /**
     * Set once the handler exists; serves both as the flag and as the monitor awaitReady waits on.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    public Reconnection(int alt) {
        super("XMPP-ReconnectionThread " + alt);
        // start runs before any listener can be set, so STARTED is stored but reported to no one.
        start();
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 is the quit request from cancel. Quitting waits for an idle queue, so
                // messages already queued run first; returning false drops the idle handler after
                // its single run.
                if(msg.what == 1) {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            handler.getLooper().quit();
                            applyState(ReconnectionState.TERMINATED);
                            setListener(null);
                            return false;
                        }
                    });
                }
            }
        };

        // Wakes a caller blocked in awaitReady, and only after handler has been assigned on this
        // looper thread.
        synchronized (ready) {
            ready.set(true);
            ready.notify();
        }
    }

    @Override
    synchronized public void start() {
        super.start();
        applyState(ReconnectionState.STARTED);
    }

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // The old connection is disconnected first; a failure there is only logged, so the
            // reconnect still runs.
            applyState(ReconnectionState.CONNECTING);

            try {
                AppLog.debug("XMPP-ReconnectionThread: disconnect before reconnect");
                XMPPTCPConnection connection = (XMPPTCPConnection) IMService.getInstance().getConnection();
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Throwable e) {
                AppLog.debug("XMPP-ReconnectionThread: disconnect failed by : " + e.getMessage());
            }

            try {
                if(IMService.getInstance().getConnection() != null) {
                    XMPPTCPConnection connection = (XMPPTCPConnection) IMService.getInstance().getConnection();

                    ConnectionConfiguration conf = connection.getConfiguration();
                    AppLog.debug("XMPP-ReconnectionThread: reconnect with " + conf.getUsername());
                    connection.connect();

                    AppLog.debug("XMPP-ReconnectionThread: re-connect successfully!");
                    connection.login();

                    AppLog.debug("XMPP-ReconnectionThread: re-authenticate successfully!");
                }

                // Reported also when IMService has no connection, since the null check skips only
                // connect and login; any throwable from connect or login reports CONNECTING_NOK
                // instead.
                applyState(ReconnectionState.CONNECTED);
            } catch (Throwable e) {
                AppLog.debug("XMPP-ReconnectionThread: reconnect failed by : " + e.getMessage());
                applyState(ReconnectionState.CONNECTING_NOK);
                e.printStackTrace();
            }
        }
    };

    /**
     * The listener runs on whichever thread changes the state, with that thread's id: the looper
     * thread for reconnect steps, the caller's thread for WAITING and for TERMINATED from cancel.
     */
    private void applyState(ReconnectionState newState) {
        state = newState;
        if(listener != null) {
            listener.onStateChanged(Thread.currentThread().getId(), newState);
        }
    }

    /**
     * Blocks at most 3000 ms for onLooperPrepared; after a signal, a timeout or an interrupt,
     * ready is left true so later calls return at once.
     */
    private void awaitReady() {
        synchronized (ready) {
            if(!ready.get()) {
                try {
                    ready.wait(3000);
                } catch (InterruptedException e) {
                    ready.set(true);
                    e.printStackTrace();
                }
            }

            ready.set(true);
        }
    }

    public void cancel() {
        AppLog.debug("XMPP-ReconnectionThread: cancel thread");
        // TERMINATED is reported right away and again from the idle handler when the looper quits.
        applyState(ReconnectionState.TERMINATED);

        awaitReady();
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1);
    }

    public ReconnectionState getReconnectionState() {
        return state;
    }

    /**
     * A pending reconnect is removed before posting, so repeated calls keep only the latest, which
     * runs delay milliseconds after this call.
     */
    public void scheduleReconnect(int delay) {
        awaitReady();
        applyState(ReconnectionState.WAITING);
        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, delay);
    }

    public void setListener(ConnectionStateListener listener) {
        this.listener = listener;
    }
}
