package com.selvovel.glass3.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selvovel.glxss.common.utils.LogUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds the platform's services: the platform service itself (1), camera (2), display (3),
 * sensors (4) and keys (5). Each is bound with its AIDL interface's name as the action; its
 * binder is then kept under that client type. The services count as connected once all of them
 * are bound, and listeners hear each change of that state.
 */
class ServiceConnectionManager {
    private static final String TAG = "ServiceConnectionManager";
    private static volatile ServiceConnectionManager instance;

    /** key "<service>_<client type>" -> {service class, AIDL interface (the bind action)}. */
    private static final Map<String, String[]> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put("SelvoVelPlatformService_1", new String[]{
                "com.selvovel.glass3.platform.service.SelvoVelPlatformService", "com.selvovel.glass3.platform.IPlatformServiceAIDL"});
        SERVICES.put("UVCService_2", new String[]{
                "com.selvovel.glass3.core.camera.UVCService", "com.selvovel.glass3.core.camera.IUVCService"});
        SERVICES.put("LCDService_3", new String[]{
                "com.selvovel.glass3.core.lcd.LCDService", "com.selvovel.glass3.core.lcd.ILCDServiceAIDL"});
        SERVICES.put("SensorService_4", new String[]{
                "com.selvovel.glass3.core.sensor.SensorService", "com.selvovel.glass3.core.sensor.ISensorServiceAIDL"});
        SERVICES.put("KeyService_5", new String[]{
                "com.selvovel.glass3.core.key.KeyService", "com.selvovel.glass3.core.key.IKeyServiceAIDL"});
    }

    private final Map<String, IBinder> binders = new ConcurrentHashMap<>();
    private final List<ServiceConnection> connections = new ArrayList<>();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private Context context;
    private boolean connected;

    private ServiceConnectionManager() {
    }

    static ServiceConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ServiceConnectionManager.class) {
                if (instance == null) {
                    instance = new ServiceConnectionManager();
                }
            }
        }
        return instance;
    }

    /** Binds every service not bound yet. */
    synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        if (!connections.isEmpty()) {
            return;
        }
        for (final Map.Entry<String, String[]> service : SERVICES.entrySet()) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder != null) {
                        binders.put(service.getKey(), binder);
                    }
                    update();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    binders.remove(service.getKey());
                    update();
                }
            };
            Intent intent = new Intent(service.getValue()[1]).setClassName(this.context, service.getValue()[0]);
            if (this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                connections.add(connection);
            } else {
                LogUtil.e(TAG, "can't bind " + service.getValue()[0]);
            }
        }
    }

    private void update() {
        boolean old;
        boolean now;
        synchronized (this) {
            old = connected;
            now = binders.size() == SERVICES.size();
            connected = now;
        }
        changes.firePropertyChange("connected", old, now);
    }

    boolean isServiceConnected() {
        return connected;
    }

    /** The binder of a client type's service; null while it is not bound. */
    IBinder getService(int clientType) {
        for (Map.Entry<String, IBinder> entry : binders.entrySet()) {
            if (entry.getKey().endsWith("_" + clientType)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The keys of the bound services, "<service>_<client type>". */
    Set<String> getServiceKey() {
        return binders.keySet();
    }

    /** Listens for the connected state; a listener added while connected hears it at once. */
    void registerServiceConnectListener(IServiceConnectListener listener) {
        changes.addPropertyChangeListener(listener);
        if (connected) {
            listener.propertyChange(new java.beans.PropertyChangeEvent(this, "connected", false, true));
        }
    }

    synchronized void destroy() {
        for (ServiceConnection connection : connections) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, e);
            }
        }
        connections.clear();
        binders.clear();
        connected = false;
        for (PropertyChangeListener listener : changes.getPropertyChangeListeners()) {
            changes.removePropertyChangeListener(listener);
        }
    }
}
