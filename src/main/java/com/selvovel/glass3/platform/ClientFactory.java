package com.selvovel.glass3.platform;

import android.os.IBinder;
import android.util.SparseArray;

import com.selvovel.glass3.core.camera.client.CameraClient;
import com.selvovel.glass3.core.key.client.KeyEventClient;
import com.selvovel.glass3.core.lcd.client.LCDClient;
import com.selvovel.glass3.core.sensor.client.SensorClient;
import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.ParameterHolder;

/**
 * Makes the client of each type over its service's binder (the holder's, or the bound one), one a
 * type while that binder lives. The platform has no AI service, so type 6 gives null.
 */
class ClientFactory {
    private static final ClientFactory instance = new ClientFactory();
    private final SparseArray<IBaseClient> clients = new SparseArray<>();
    private final SparseArray<IBinder> clientBinders = new SparseArray<>();

    private ClientFactory() {
    }

    static ClientFactory getInstance() {
        return instance;
    }

    synchronized IBaseClient createClient(ParameterHolder holder) {
        int type = holder.parameterHolderType;
        IBinder binder = holder.iBinder != null ? holder.iBinder : ServiceConnectionManager.getInstance().getService(type);
        IBaseClient client = clients.get(type);
        if (client != null && clientBinders.get(type) == binder && binder != null && binder.isBinderAlive()) {
            return client;
        }
        switch (type) {
            case IBaseClient.ClientType.CAMERA:
                client = new CameraClient(binder);
                break;
            case IBaseClient.ClientType.LCD:
                client = new LCDClient(binder);
                break;
            case IBaseClient.ClientType.SENSOR:
                client = new SensorClient(binder);
                break;
            case IBaseClient.ClientType.KEY:
                client = new KeyEventClient(binder);
                break;
            default:
                return null;
        }
        clients.put(type, client);
        clientBinders.put(type, binder);
        return client;
    }

    /** Releases every client made so far. */
    synchronized void release() {
        for (int i = 0; i < clients.size(); i++) {
            clients.valueAt(i).releaseAll();
        }
        clients.clear();
        clientBinders.clear();
    }
}
