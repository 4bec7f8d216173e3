/*
 * Finds cameras on the Wi-Fi network through multicast DNS using JmDNS. discoverDevices acquires a
 * Wi-Fi multicast lock, starts JmDNS on the phone's Wi-Fi IPv4 address and registers one listener
 * for the camera service type. When a service appears, the listener asks JmDNS to resolve it. The
 * resolved service is turned into an Identity, stored in foundDevices and reported through
 * onCameraFound, and a removed service is reported through onCameraLost. stopDiscovery clears
 * discoveryActive and releases JmDNS and the lock, which this code creates and holds between those
 * two calls.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zentetor.thermalsdk.live.AdapterInfo;
import com.zentetor.thermalsdk.live.CameraType;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;
import com.zentetor.thermalsdk.live.IpSettings;
import com.zentetor.thermalsdk.live.discovery.DiscoveryEventListener;
import com.zentetor.thermalsdk.log.ThermalLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

// Discovers WIFI cameras using the Bonjour service (_flir-ircam._tcp)
@Deprecated
@SuppressLint("MissingPermission")
final class WifiScannerJmDns implements WifiScannerWorkerInterface
{
    private static final String TAG = WifiScannerJmDns.class.getSimpleName();
    /**
     * Every Identity and every discovery error this scanner reports is tagged with this network
     * interface type.
     */
    private static final CommunicationInterface INTERFACE_TYPE = CommunicationInterface.NETWORK;

    /**
     * The same string registers and removes the listener, so both calls must keep using this one
     * constant.
     */
    private static final String TYPE = "_flir-ircam._tcp.local.";
    /**
     * Passed to JmDNS.create as this device's host name on the multicast DNS network.
     */
    private static final String ANDROID_DEVICE_TAG = "Android";

    private static final String COMMAND_PING = "ping -c ";
    private static final int PING_PROCESS_SLEEP_TIME = 100;

    private final DiscoveryEventListener mDiscoveryCallback;
    private final WifiManager mWifiManager;

    /**
     * Created in handleBonjour and null before discovery and after cleanup; the listener's
     * serviceAdded dereferences it.
     */
    private JmDNS mJmdns;
    /**
     * Android's Wi-Fi stack filters incoming multicast packets unless a multicast lock is held, so
     * JmDNS needs this lock while it runs.
     */
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * Holds the identities that were resolved and not yet removed; it is allocated in the
     * constructor so it exists before any callback fires.
     */
    private List<Identity> foundDevices;
    /**
     * Volatile so that a change made by stopDiscovery is seen by code reading the flag on another
     * thread.
     */
    private volatile boolean discoveryActive;

    private final ServiceListener mNetworkServiceListener = new ServiceListener()
    {
        @Override
        public void serviceAdded(ServiceEvent event)
        {
            // With persistent set to true, JmDNS keeps resolving the service, and the result
            // arrives later in serviceResolved rather than here.
            mJmdns.requestServiceInfo(event.getType(), event.getName(), true);
        }

        @Override
        public void serviceRemoved(ServiceEvent event)
        {
            ServiceInfo sinfo = event.getInfo();

            // Both address lists must be non-empty because the first InetAddress is read below; a
            // removal without addresses is ignored.
            boolean isValidServiceInfo = sinfo.getHostAddresses() != null
                    && sinfo.getHostAddresses().length > 0
                    && sinfo.getInetAddresses() != null
                    && sinfo.getInetAddresses().length > 0;
            if(isValidServiceInfo)
            {
                // Only the first address is used, so a service with several addresses is known by
                // whichever one JmDNS lists first.
                String ip = sinfo.getInetAddresses()[0].getHostAddress();
                ThermalLog.d(TAG, "serviceRemoved() -> Read CameraInformation for device at IP=" + ip);

                AdapterInfo adapterInfo = new AdapterInfo.Builder()
                        .isWireless(true)
                        .build();

                IpSettings ipSettings = new IpSettings.Builder()
                        .ipAddress(ip)
                        .adapterInfo(adapterInfo)
                        .build();

                final String name = sinfo.getName() + "@" + ip;

                Identity item = new Identity(INTERFACE_TYPE, CameraType.GENERIC, name, ipSettings);

                ThermalLog.d(TAG, "serviceRemoved() Bonjour device -> Identity:" + item );
                // A fresh Identity is built from the same fields as in serviceResolved so that it
                // can match the stored entry by equality; if the two constructions diverge, the
                // stored entry stays in the list.
                foundDevices.remove(item);
                // The loss is reported whether or not an entry was actually removed from the list.
                mDiscoveryCallback.onCameraLost(item );
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event)
        {
            ThermalLog.d(TAG, "serviceResolved, found a Bonjour device with name:" + event.getName() );
            ServiceInfo sinfo = event.getInfo();
            boolean isValidServiceInfo = sinfo.getHostAddresses() != null
                    && sinfo.getHostAddresses().length > 0
                    && sinfo.getInetAddresses() != null
                    && sinfo.getInetAddresses().length > 0;
            if(isValidServiceInfo)
            {
                String ip = sinfo.getInetAddresses()[0].getHostAddress();

                AdapterInfo adapterInfo = new AdapterInfo.Builder()
                        .isWireless(true)
                        .build();

                IpSettings ipSettings = new IpSettings.Builder()
                        .ipAddress(ip)
                        .adapterInfo(adapterInfo)
                        .build();

                final String name = sinfo.getName() + "@" + ip;

                Identity item = new Identity(INTERFACE_TYPE, CameraType.GENERIC, name, ipSettings);

                ThermalLog.d(TAG, "serviceResolved() Bonjour device -> Identity:" + item );
                // Each resolution appends, so a service that resolves again is added and reported
                // again.
                foundDevices.add(item);
                mDiscoveryCallback.onCameraFound(item );
            }
            else
            {
                ThermalLog.w(TAG, "Found a device with bad IP settings:" + event.getDNS());
            }
        }
    };

    public WifiScannerJmDns(DiscoveryEventListener discoveryEventListener, WifiManager wifiManager)
    {
        mDiscoveryCallback = discoveryEventListener;
        mWifiManager = wifiManager;
        foundDevices = new ArrayList<>();
    }

    /**
     * Can be called repeatedly, since each resource is nulled after release and a second call
     * finds nothing to do. The IOException from close is swallowed so that the multicast lock
     * below is still released.
     */
    private void cleanupJmDns()
    {
        if (mJmdns != null)
        {
            mJmdns.removeServiceListener(TYPE, mNetworkServiceListener);

            mJmdns.unregisterAllServices();

            try
            {
                mJmdns.close();
            }
            catch ( IOException ex) {}

            mJmdns = null;
        }

        if (mMulticastLock != null)
        {
            mMulticastLock.release();
            mMulticastLock = null;
        }
    }

    @SuppressLint("DefaultLocale")
    private InetAddress getLocalIpAddress() throws UnknownHostException
    {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int intaddr = wifiInfo.getIpAddress();
        byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
        InetAddress addr = InetAddress.getByAddress(byteaddr);
        ThermalLog.d(TAG, String.format("getLocalIpAddress: found intaddr=%d, addr=%s, hostname = %s", intaddr, addr.toString(), addr.getHostName()));
        return addr;
    }

    private void handleBonjour() throws IOException
    {
        ThermalLog.d(TAG, "handleBonjour()");
        // With reference counting on, each acquire needs its own release; cleanupJmDns releases
        // the lock once for this single acquire.
        mMulticastLock = mWifiManager.createMulticastLock(WifiScannerJmDns.class.getName());
        mMulticastLock.setReferenceCounted(true);
        // The lock is taken before JmDNS starts so that multicast replies reach it from its first
        // query.
        mMulticastLock.acquire();
        // Binding to the Wi-Fi address keeps JmDNS on the Wi-Fi interface rather than on another
        // active network.
        mJmdns = JmDNS.create(getLocalIpAddress(), ANDROID_DEVICE_TAG);
        // mJmdns is assigned before the listener is added because serviceAdded calls
        // requestServiceInfo on it.
        mJmdns.addServiceListener(TYPE, mNetworkServiceListener);
    }

    private int ping(String ip, final int packetCount)
    {
        if(!discoveryActive) {
            return -1;
        }

        Runtime runtime = Runtime.getRuntime();
        Process ipProcess = null;
        int exitValue = -1;
        try
        {
            ipProcess = runtime.exec(COMMAND_PING + packetCount + " " + ip);

            int waitTimes = 50;
            while(exitValue == -1)
            {
                try
                {
                    exitValue = ipProcess.exitValue();
                }
                catch (Exception e) {}

                if(!discoveryActive) {
                    break;
                }

                if(--waitTimes <= 0)
                {
                    break;
                }

                sleep(PING_PROCESS_SLEEP_TIME);
            }
        }
        catch (Exception e)
        {
            ThermalLog.w(TAG, "Cannot create PING process");
        }
        finally
        {
            if (ipProcess != null)
            {
                ipProcess.destroy();
            }
        }

        return exitValue;
    }

    private void pingAvailableDevices()
    {
        if(foundDevices.isEmpty()) return;

        List<Identity> updatedCameras = new ArrayList<>();

        for(Identity item : foundDevices)
        {
            if(!discoveryActive) continue;

            if(item.ipSettings == null || item.ipSettings.ipAddress == null)
            {
                updatedCameras.add(item);
                continue;
            }

            final int ip = ping(item.ipSettings.ipAddress, 1);
            if(ip < 0)
            {
                ThermalLog.d(TAG, "device doesn't response for ping (1): " + item.ipSettings.ipAddress);

                // second try
                sleep(300);
                final int ip2 = ping(item.ipSettings.ipAddress, 1);
                ThermalLog.d(TAG, "device doesn't response for ping (2): " + item.ipSettings.ipAddress);
                if(ip2 < 0)
                {
                    updatedCameras.add(item);
                }
            }
        }

        if (!updatedCameras.isEmpty())
        {
            for (Identity item : updatedCameras)
            {
                mDiscoveryCallback.onCameraLost(item);
            }
            foundDevices.removeAll(updatedCameras);
        }
    }

    private void sleep(final int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {}
    }

    /**
     * discoveryActive becomes true only when handleBonjour returns normally. Each caught failure
     * reports onDiscoveryError and leaves the flag false.
     */
    @Override
    public void discoverDevices()
    {
        ThermalLog.d(TAG, ">> discoverDevices()" );

        try
        {
            handleBonjour();
            discoveryActive = true;
        }
        catch (UnsupportedOperationException e)
        {
            // An UnsupportedOperationException is reported as an invalid network, while the IO
            // failures below carry their exception message.
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, WifiErrorCategory.createErrorCode(WifiErrorCategory.Errc.INVALID_NETWORK));
            discoveryActive = false;
            ThermalLog.d(TAG, "Exception: " + e.getMessage() );
        }
        catch (UnknownHostException e)
        {
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, ExceptionErrorCategory.getInstance().createErrorCode(e.getMessage()));
            discoveryActive = false;
            ThermalLog.d(TAG, "Exception: " + e.getMessage() );
        }
        catch (IOException e)
        {
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, ExceptionErrorCategory.getInstance().createErrorCode(e.getMessage()));
            discoveryActive = false;
            ThermalLog.d(TAG, "Exception: " + e.getMessage() );
        }

        ThermalLog.d(TAG, "<< discoverDevices()" );
    }

    @Override
    public void poll()
    {
        if(!discoveryActive) return;

        ThermalLog.d(TAG, ">> poll()" );

        ThermalLog.d(TAG, "<< poll()" );
    }

    /**
     * The flag is cleared before teardown. Because cleanupJmDns checks each resource for null,
     * this also works when discovery never started or already failed.
     */
    @Override
    public void stopDiscovery()
    {
        ThermalLog.d(TAG, ">> stop()" );
        discoveryActive = false;
        cleanupJmDns();
        ThermalLog.d(TAG, "<< stop()" );
    }
}
