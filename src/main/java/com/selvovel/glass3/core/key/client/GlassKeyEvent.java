/*
 * Client side of one opened key service session. Each KeyEventListener is wrapped in a binder stub
 * and registered with the remote key service under serviceId, and every remote key callback is
 * forwarded to the main thread. Stubs are kept per listener in listenerStubs, so registering the
 * same listener again reuses its stub and unregistering removes it. The three click setters share
 * one internal KeyEventDispatcher, registered on the first setter call, which sorts gesture
 * statuses into click, double click and long click callbacks held in ClickListeners. release drops
 * local state, asks the service to release the session and sets serviceId to 0.
 */
package com.selvovel.glass3.core.key.client;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.selvovel.glass3.core.key.IKeyEventListener;
import com.selvovel.glass3.core.key.IKeyServiceAIDL;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GlassKeyEvent implements IGlassKeyEvent {

    private static final String LOG_TAG = GlassKeyEvent.class.getSimpleName();
    private int serviceId;
    private IKeyServiceAIDL keyService;
    /**
     * Maps each registered listener to the stub the service was given; unregisterKeyEventListener
     * hands this same stub back to the service.
     */
    private ConcurrentMap<KeyEventListener, StubHolder> listenerStubs = new ConcurrentHashMap<>();
    private KeyEventDispatcher internalListener;
    /**
     * Set once the dispatcher has been registered, so later setter calls do not register it again.
     */
    private boolean internalListenerRegistered;
    private ClickListeners clickListeners;
    /**
     * Bound to the main looper, so listener and click callbacks run on the UI thread, not on the
     * binder thread that delivered them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static class StubHolder {
        IKeyEventListener.Stub stub;

        private StubHolder(IKeyEventListener.Stub stub) {
            this.stub = stub;
        }
    }

    public GlassKeyEvent(int serviceId, IKeyServiceAIDL keyService) {
        this.serviceId = serviceId;
        this.keyService = keyService;
        internalListener = new KeyEventDispatcher(this);
    }

    @Override
    public int getServiceId() {
        return serviceId;
    }

    @Override
    public boolean registerKeyEventLister(final KeyEventListener listener) {
        // A missing or dead service binder fails the registration with false before any stub is
        // made.
        if (keyService == null || !keyService.asBinder().isBinderAlive()){
            return false;
        }

        try {
            IKeyEventListener.Stub listenerStub;

            // A listener seen before reuses its stub, so the service gets the same binder object
            // again rather than a second one.
            if(!listenerStubs.containsKey(listener)){
                listenerStub = new IKeyEventListener.Stub() {
                    @Override
                    public void onKeyChanged(final int status, final int code) throws RemoteException {
                        // onKeyChanged arrives on a binder thread; posting hands each event to the
                        // main thread in arrival order.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null){
                                    listener.onKeyChanged(status, code);
                                }
                            }
                        });
                    }
                };
                listenerStubs.put(listener, new StubHolder(listenerStub));
            } else {
                listenerStub = listenerStubs.get(listener).stub;
            }

            // The result is the service's answer; the stub stays in listenerStubs even when this
            // returns false or throws.
            return keyService.registerKeyEventLister(serviceId, listenerStub);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void release() {
        if(listenerStubs != null){
            listenerStubs.clear();
        }

        // Dropping clickListeners and clearing the flag lets a later setter call start again from
        // empty ClickListeners.
        if(internalListenerRegistered){
            unregisterKeyEventListener(internalListener);
            clickListeners = null;
            internalListenerRegistered = false;
        }

        if (keyService != null && keyService.asBinder().isBinderAlive()) {
            try {
                keyService.release(serviceId);
            } catch (RemoteException e) {
                LogUtil.e(LOG_TAG, "release:", e);
            }
        }
        // A zero service id marks this session as released; KeyEventClient does not hand out a
        // cached session whose id is 0.
        serviceId = 0;
    }

    @Override
    public void setOnGlxssFnClickListener(OnGlxssClickListener listener) {
        // The listener is stored even when registration is skipped because the service is gone.
        ensureInternalListener();
        ClickListeners clickListeners = getClickListeners();
        clickListeners.clickListener = listener;
    }

    @Override
    public void setOnGlxssFnDoubleClickListener(OnGlxssDoubleClickListener listener) {
        ensureInternalListener();
        ClickListeners clickListeners = getClickListeners();
        clickListeners.doubleClickListener = listener;
    }

    @Override
    public void setOnGlxssFnLongClickListener(OnGlxssLongClickListener listener) {
        ensureInternalListener();
        ClickListeners clickListeners = getClickListeners();
        clickListeners.longClickListener = listener;
    }

    @Override
    public boolean unregisterKeyEventListener(KeyEventListener listener) {
        if(keyService == null || !keyService.asBinder().isBinderAlive()){
            LogUtil.w(LOG_TAG, "unregister listener parameters is null");
            return false;
        }
        if(listenerStubs.containsKey(listener)){
            try {
                // The stub is removed from the map before the remote call, so after a
                // RemoteException it is still forgotten locally and the method returns false.
                IKeyEventListener.Stub listenerStub = listenerStubs.remove(listener).stub;
                return keyService.unregisterKeyEventListener(serviceId, listenerStub);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private ClickListeners getClickListeners(){
        if(clickListeners != null){
            return clickListeners;
        }
        else{
            clickListeners = new ClickListeners();
            return clickListeners;
        }
    }

    private void ensureInternalListener(){
        // Skips when the service is gone or the dispatcher is already registered; the flag is set
        // before the call and stays set whatever registerKeyEventLister returns.
        if(keyService == null || !keyService.asBinder().isBinderAlive() || internalListener == null
                || internalListenerRegistered){
            return;
        }
        internalListenerRegistered = true;
        registerKeyEventLister(internalListener);
    }

    /**
     * Holder for the three optional callbacks; any of them may be null, and the dispatcher skips a
     * null one.
     */
    static class ClickListeners{
        OnGlxssClickListener clickListener;
        OnGlxssLongClickListener longClickListener;
        OnGlxssDoubleClickListener doubleClickListener;
    }

    /**
     * Internal listener that turns gesture statuses into the matching click callback; DOWN and UP
     * statuses match no case and have no effect.
     */
    private class KeyEventDispatcher implements KeyEventListener{
        private GlassKeyEvent owner;

        public KeyEventDispatcher(GlassKeyEvent owner) {
            this.owner = owner;
        }

        @Override
        public void onKeyChanged(final int status, final int code) {
            // The stub has already posted this call to the main thread; posting again makes
            // dispatch a later main-thread message that reads the listeners set at that time.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: status 4 with code 0 calls longClickListener.onLongClick(0); status
                    // 0 or 1 matches no case.
                    switch (status) {
                        case KEY_STATUS_SHOR_CLICK:
                            if (owner.getClickListeners().clickListener != null) {
                                getClickListeners().clickListener.onClick(code);
                            }
                            break;

                        case KEY_STATUS_LONG_CLICK:
                            if (owner.getClickListeners().longClickListener != null) {
                                getClickListeners().longClickListener.onLongClick(code);
                            }
                            break;

                        case KEY_STATUS_DOUBLE_CLICK:
                            if (owner.getClickListeners().doubleClickListener != null) {
                                getClickListeners().doubleClickListener.onDoubleClick(code);
                            }
                            break;
                    }
                }
            });
        }
    }
}
