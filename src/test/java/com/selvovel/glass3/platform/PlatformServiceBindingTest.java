package com.selvovel.glass3.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.core.camera.IUVCService;
import com.selvovel.glass3.platform.proxy.camera.CameraSession;
import com.selvovel.glass3.platform.proxy.camera.CameraSessionListener;
import com.selvovel.glass3.platform.service.SelvoVelPlatformService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformServiceBindingTest {

    /**
     * The app binds the platform service through ServiceConnectionManager; a call made on the
     * binder it gets travels as a Parcel through the AIDL Proxy and Stub, and the service answers
     * the glasses' disconnection with its broadcast, carrying the same device.
     */
    @Test
    public void clientReachesPlatformServiceThroughItsBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final IBinder stub = Robolectric.buildService(SelvoVelPlatformService.class).create().get().onBind(new Intent());
        // Another process's view of the service: a binder without the local interface.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        Intent bind = new Intent(IPlatformServiceAIDL.class.getName()).setClassName(app, SelvoVelPlatformService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SelvoVelPlatformService.class), remote);

        ServiceConnectionManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        IPlatformServiceAIDL platform = IPlatformServiceAIDL.Stub.asInterface(ServiceConnectionManager.getInstance().getService(1));
        assertNotNull(platform);
        assertFalse(platform instanceof IPlatformServiceAIDL.Stub);

        final List<UsbDevice> disconnected = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnected.add(intent.getParcelableExtra("device"));
            }
        }, new IntentFilter("com.selvovel.glass3.sdk.device.disConnect"));
        platform.onDisconnect(glasses());
        for (int i = 0; i < 500 && disconnected.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, disconnected.size());
        assertEquals("/dev/bus/usb/001/002", disconnected.get(0).getDeviceName());
        assertEquals(49, disconnected.get(0).getProductId());
    }

    /**
     * A camera session opened on the glasses before the platform service has connected, as an
     * app can at its start, tells its listener that the camera could not be set up.
     */
    @Test
    public void cameraSessionBeforeServiceConnectsReportsInitError() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceConnectionManager.getInstance().destroy();
        IGlass3Device device = new Glass3Device.Builder(app, glasses()).build();
        final List<Integer> errors = new ArrayList<>();
        CameraSession session = new CameraSession(device, new CameraSessionListener() {
            @Override public void onCameraAlreadyConnected(int width, int height, int format) {}
            @Override public void onCameraConnected() {}
            @Override public void onCameraClosed() {}
            @Override public void onCameraOpened() {}
            @Override public void onError(int errorCode) {
                errors.add(errorCode);
            }
            @Override public void onResolutionChanged(int width, int height, int format) {}
        });
        session.openCamera(device, 1280, 720, 0);
        assertEquals(1, errors.size());
        assertEquals(CameraSessionListener.ErrorCode.CAMERA_INIT_ERROR, (int) errors.get(0));
        session.release();
    }

    /**
     * The glasses camera's service, bound as the platform binds it, answers a focus callback set
     * on a camera it does not hold (a released one) with false, not an exception.
     */
    @Test
    public void autoFocusCallbackOnUnknownCameraReportsFalse() throws Exception {
        ServiceConnectionManager.getInstance().destroy();
        ServiceConnectionManager.getInstance().init(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        IUVCService camera = IUVCService.Stub.asInterface(ServiceConnectionManager.getInstance().getService(2));
        try {
            assertFalse(camera.setAutoFocusCallback(1, 1, null));
        } finally {
            ServiceConnectionManager.getInstance().destroy();
        }
    }

    private static UsbDevice glasses() {
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "G1";
            }
        };
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 11785), ClassParameter.from(int.class, 49),
                ClassParameter.from(int.class, 239), ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "Selvovel"), ClassParameter.from(String.class, "Glass3"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, serial),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }
}
