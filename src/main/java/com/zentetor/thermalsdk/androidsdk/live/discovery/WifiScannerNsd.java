/*
 * Browses the local network for camera services through Android NSD and turns each resolved
 * service into a camera Identity reported to a DiscoveryEventListener. discoverDevices takes a
 * multicast lock and starts NSD browsing, and once NSD reports the start, a background thread
 * takes found services from a blocking queue and passes them one at a time to resolveService. The
 * resolveInProgress flag keeps a single resolve outstanding. Resolve callbacks add new identities
 * to foundDevices, skip hosts whose IP is already listed, and clear the flag, while lost services
 * remove the identity with the matching IP. stopDiscovery and the NSD stop and failure callbacks
 * interrupt the resolver thread and release the lock.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import com.zentetor.thermalsdk.live.AdapterInfo;
import com.zentetor.thermalsdk.live.CameraType;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;
import com.zentetor.thermalsdk.live.IpSettings;
import com.zentetor.thermalsdk.live.discovery.DiscoveryErrorCode;
import com.zentetor.thermalsdk.live.discovery.DiscoveryEventListener;
import com.zentetor.thermalsdk.log.ThermalLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Scans for Cameras using for Network using Android NSD
 * Network Service Discovery
 */
final class WifiScannerNsd implements WifiScannerWorkerInterface {

    /**
     * Used both as the log tag and as the prefix of the multicast lock name.
     */
    private static final String TAG = WifiScannerNsd.class.getSimpleName();

    /**
     * DNS-SD service type passed to discoverServices with PROTOCOL_DNS_SD, so only services of
     * this type reach the discovery listener.
     */
    private static final String SERVICE_TYPE = "_flir-ircam._tcp";

    /**
     * Every Identity built here and every finish or error callback is tagged with this interface.
     */
    private static final CommunicationInterface INTERFACE_TYPE = CommunicationInterface.NETWORK;

    /**
     * Built once in the constructor and passed to both discoverServices and stopServiceDiscovery,
     * because NSD pairs a stop with its start by this same listener instance.
     */
    private final NsdManager.DiscoveryListener mNsdDiscoveryListener;

    private final DiscoveryEventListener mDiscoveryCallback;

    private NsdManager mNsdManager;

    /**
     * Identities already reported through onCameraFound. It is cleared on each discoverDevices
     * call, so a camera seen in an earlier session is reported again.
     */
    private Set<Identity> foundDevices;

    private WifiManager wifiManager;

    /**
     * Non-null only between acquireMulticastLock and freeMulticastLock.
     */
    private WifiManager.MulticastLock multicastLock;

    // It is used as a simple job queue
    private final BlockingQueue<NsdServiceInfo> requestsQueue = new LinkedBlockingDeque<>();
    /**
     * Replaced on each startServiceResolver call and set to null by stopServiceResolver.
     */
    private Thread resolverThread;
    private NsdManager.ResolveListener nsdManagerResolveListener;
    private Runnable resolverRunnable;
    /**
     * Counts FAILURE_ALREADY_ACTIVE results. The first failure retries after 500 ms, the second
     * restarts the resolver thread, and any later failure reports INTERNAL_ERROR and stops
     * discovery.
     */
    private int serviceResolveRetryCount;
    /**
     * Set before browsing starts and read by the resolver loop on each pass. It also makes a
     * second stopDiscovery call return at once.
     */
    private boolean discoveryActive = false;
    /**
     * Cleared on every exit of both resolve callbacks. While it is true, the loop only sleeps, so
     * NSD never receives a second resolve before the first one answers.
     */
    private boolean resolveInProgress = false;

    /**
     * Only builds the runnable and the discovery listener. Nothing runs until discoverDevices is
     * called.
     */
    public WifiScannerNsd(DiscoveryEventListener discoveryCallback, NsdManager nsdManager, WifiManager wifiManager) {
        resolverRunnable = () -> {
            ThermalLog.d(TAG, "resolverRunnable: started");
            // The loop ends when discoveryActive is false at the check, or when
            // stopServiceResolver interrupts the take or the sleep.
            while (discoveryActive) {
                try {
                    ThermalLog.d(TAG, "resolverRunnable: resolveInProgress=" + resolveInProgress);
                    if (mNsdManager != null && !resolveInProgress) {
                        ThermalLog.d(TAG, "resolverRunnable: try to take QUEUE item");

                        // Blocks until onServiceFound or a retry offers an item;
                        // stopServiceResolver interrupts this wait, and the loop then exits.
                        NsdServiceInfo info = requestsQueue.take();
                        // The flag is set before resolveService so that a callback clearing it on
                        // another thread cannot be overwritten afterwards, which would leave the
                        // loop waiting forever.
                        resolveInProgress = true;

                        ThermalLog.d(TAG, "resolverRunnable: request NSD service resolution");

                        mNsdManager.resolveService(info, nsdManagerResolveListener);
                    }

                    // While a resolve is pending, this 100 ms pause is how the loop polls
                    // resolveInProgress.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ThermalLog.d(TAG, "resolverRunnable: interrupted");
                    break;
                }
            }
            ThermalLog.d(TAG, "resolverRunnable: stopped");
        };

        mNsdDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
                ThermalLog.d(TAG, "onDiscoveryStarted()");
                // The resolver thread starts only after NSD confirms browsing, so queued services
                // are consumed only during an active session.
                startServiceResolver();
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                ThermalLog.d(TAG, "onDiscoveryStopped(), serviceType: " + serviceType);
                // The resolver is interrupted before the listener hears onDiscoveryFinished and
                // before the lock is released.
                stopServiceResolver();
                mDiscoveryCallback.onDiscoveryFinished(INTERFACE_TYPE);
                freeMulticastLock();
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (serviceInfo != null) {
                    ThermalLog.d(TAG, "onServiceFound(), serviceInfo=" + serviceInfo);

                    // The id is used only in log lines.
                    String serviceId = generateServiceId(serviceInfo);
                    ThermalLog.d(TAG, "onServiceFound(), serviceId=" + serviceId);

                    ThermalLog.d(TAG, "onServiceFound(), putting item to QUEUE (size=" + requestsQueue.size() +"), serviceId=" + serviceId);
                    // offer on the unbounded deque never blocks. A service reported twice is
                    // queued twice and filtered later by the IP check in onServiceResolved.
                    requestsQueue.offer(serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                if (serviceInfo != null) {
                    ThermalLog.d(TAG, "onServiceLost(), serviceInfo=" + serviceInfo);

                    String serviceId = generateServiceId(serviceInfo);
                    ThermalLog.d(TAG, "onServiceLost(), serviceId=" + serviceId);

                    // Lost services are matched to identities only by address, so without one
                    // nothing can be removed.
                    if (serviceInfo.getHost() == null || serviceInfo.getHost().getHostAddress() == null) {
                        ThermalLog.e(TAG, "onServiceLost(), host or hostAddress are null, unable to continue");
                        return;
                    }

                    String hostAddress = serviceInfo.getHost().getHostAddress();

                    // The set is scanned linearly for a matching IP string. The break right after
                    // remove stops iteration before the modified set would be iterated again.
                    for (Identity identity : foundDevices) {

                        String ipAddress = null;
                        if (identity.ipSettings != null) {
                            ipAddress = identity.ipSettings.ipAddress;
                        }

                        if (ipAddress != null
                                && ipAddress.equals(hostAddress)) {
                            ThermalLog.d(TAG, "calling onCameraLost: " + identity);
                            mDiscoveryCallback.onCameraLost(identity);
                            foundDevices.remove(identity);

                            printFoundDevices();

                            break;
                        }
                    }
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                ThermalLog.e(TAG, "onStartDiscoveryFailed(), serviceType:" + serviceType + ", error:" + errorCode);
                // NSD may already have released the listener, so a failing stop is caught and the
                // error is still reported and the lock freed.
                try {
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                mDiscoveryCallback.onDiscoveryError(
                        INTERFACE_TYPE,
                        ExceptionErrorCategory.getInstance().createErrorCode("onStartDiscoveryFailed(), error:" + errorCode)
                );
                freeMulticastLock();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                ThermalLog.e(TAG, "onStopDiscoveryFailed(), serviceType:" + serviceType + ", error:" + errorCode);
                mNsdManager.stopServiceDiscovery(this);
                mDiscoveryCallback.onDiscoveryError(
                        INTERFACE_TYPE,
                        ExceptionErrorCategory.getInstance().createErrorCode("onStopDiscoveryFailed(), error:" + errorCode)
                );
                freeMulticastLock();
            }
        };

        mDiscoveryCallback = discoveryCallback;
        mNsdManager = nsdManager;

        foundDevices = new HashSet<>();

        this.wifiManager = wifiManager;
    }

    @Override
    public void discoverDevices() {
        ThermalLog.d(TAG, ">> discoverDevices()");

        // The lock lets the device receive the multicast traffic that DNS-SD browsing relies on.
        // It is held until freeMulticastLock runs.
        acquireMulticastLock();

        discoveryActive = true;
        foundDevices.clear();
        // Asynchronous call: results arrive later on mNsdDiscoveryListener, whose
        // onDiscoveryStarted launches the resolver.
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mNsdDiscoveryListener);

        ThermalLog.d(TAG, "<< discoverDevices()");
    }

    @Override
    public void poll() {
        // Not required for this implementation
    }

    @Override
    public void stopDiscovery() {
        ThermalLog.d(TAG, ">> stop()");

        if (!discoveryActive) {
            ThermalLog.d(TAG, "Ignore stop() while discoveryActive == false");
            return;
        }

        // Cleared first so the resolver loop will not begin another pass.
        discoveryActive = false;

        stopServiceResolver();

        // NsdManager throws IllegalArgumentException when the listener is not registered, for
        // example when discovery already ended through a failure callback.
        try {
            mNsdManager.stopServiceDiscovery(mNsdDiscoveryListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        freeMulticastLock();

        ThermalLog.d(TAG, "<< stop()");
    }

    /**
     * Synchronized with freeMulticastLock so that acquiring and releasing do not interleave on the
     * shared field. Each call creates a new lock object.
     */
    private synchronized void acquireMulticastLock() {
        multicastLock = wifiManager.createMulticastLock(TAG + "_multicastLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    /**
     * A fresh listener is made each time startServiceResolver runs.
     */
    private NsdManager.ResolveListener createNsdResolveListener() {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (serviceInfo != null) {
                    String serviceId = generateServiceId(serviceInfo);
                    ThermalLog.w(TAG, "onResolveFailed(), serviceId=" + serviceId + ", error=" + errorCode);

                    switch (errorCode) {
                        case NsdManager.FAILURE_ALREADY_ACTIVE:
                            ThermalLog.d(TAG, "onResolveFailed(), FAILURE_ALREADY_ACTIVE retry=" + serviceResolveRetryCount);
                            // The count is reset only when discovery starts the resolver, so it covers
                            // all services of the session, not one service.
                            serviceResolveRetryCount++;

                            // Trace: the first failure in a session makes the count 1, waits 500
                            // ms and requeues the service, which the loop picks up once
                            // resolveInProgress is cleared below.
                            if (serviceResolveRetryCount == 1) {
                                ThermalLog.d(TAG, "Failure for the first time, retrying...");

                                internalSleep(500);

                                // Retry
                                ThermalLog.d(TAG, "Putting item to QUEUE again (size=" + requestsQueue.size() +"), serviceId=" + serviceId);
                                requestsQueue.offer(serviceInfo);

                            } else if (serviceResolveRetryCount == 2) {
                                ThermalLog.d(TAG, "Failure for the second time, restart service resolver...");

                                internalSleep(200);
                                // Runs on the callback thread. The old resolver thread is
                                // interrupted and a new one started, with short pauses around the
                                // switch.
                                stopServiceResolver();
                                internalSleep(400);
                                startServiceResolver();
                                // startServiceResolver reset the count to 0. Setting it back to 2
                                // makes the next failure reach the final branch instead of
                                // retrying again.
                                serviceResolveRetryCount = 2;
                                internalSleep(400);

                                // Retry
                                ThermalLog.d(TAG, "Putting item to QUEUE again (size=" + requestsQueue.size() +"), serviceId=" + serviceId);
                                requestsQueue.offer(serviceInfo);

                            } else {
                                // Failures for too many times, can't do anything more...
                                ThermalLog.d(TAG, "Failure for too many times, can't do anything more...");

                                mDiscoveryCallback.onDiscoveryError(
                                        CommunicationInterface.NETWORK,
                                        DiscoveryErrorCode.INTERNAL_ERROR.toErrorCode()
                                );

                                // Ends the whole session, including the resolver thread and the
                                // multicast lock.
                                stopDiscovery();
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Reached for unknown error codes and for a null serviceInfo too, so the loop
                // always resumes taking work.
                resolveInProgress = false;
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (serviceInfo != null) {
                    String serviceId = generateServiceId(serviceInfo);
                    ThermalLog.d(TAG, "onServiceResolved(), serviceId=" + serviceId);

                    printFoundDevices();

                    if (serviceInfo.getHost() == null || serviceInfo.getHost().getHostAddress() == null) {
                        ThermalLog.e(TAG, "onServiceResolved(), host or hostAddress are null, unable to continue");
                        resolveInProgress = false;
                        return;
                    }

                    String hostAddress = serviceInfo.getHost().getHostAddress();
                    ThermalLog.d(TAG, "onServiceResolved(), IP=" + hostAddress);

                    // Duplicates are detected by address, so one host advertising under two
                    // service names is reported only once.
                    if (isSameIpAlreadyFound(hostAddress)) {
                        ThermalLog.d(TAG, "onServiceResolved(), same IP already exists in found devices list. Ignoring.");
                        resolveInProgress = false;
                        return;
                    }

                    AdapterInfo adapterInfo = new AdapterInfo.Builder()
                            .isWireless(true)
                            .build();

                    IpSettings ipSettings = new IpSettings.Builder()
                            .ipAddress(hostAddress)
                            .adapterInfo(adapterInfo)
                            .build();


                    String camId = serviceInfo.getServiceName() + "@" + hostAddress;
                    Identity identity = new Identity(
                            INTERFACE_TYPE,
                            CameraType.GENERIC,
                            camId,
                            ipSettings);

                    // Set.add returns false for an identity already present, so onCameraFound
                    // fires at most once per distinct identity.
                    if (foundDevices.add(identity)) {
                        ThermalLog.d(TAG, "onServiceResolved(), adding found Identity:" + identity);
                        mDiscoveryCallback.onCameraFound(identity);
                    } else {
                        ThermalLog.d(TAG, "onServiceResolved(), skip already listed Identity:" + identity);
                    }

                    printFoundDevices();
                }

                resolveInProgress = false;
            }
        };
    }

    /**
     * Interruption is swallowed, which only makes the wait end early.
     */
    private void internalSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Joins name and type with an underscore, giving "cam1_" followed by the service type. It is
     * used only for log lines.
     */
    private String generateServiceId(NsdServiceInfo serviceInfo) {
        return serviceInfo.getServiceName() + "_" + serviceInfo.getServiceType();
    }

    /**
     * Compares against the ipSettings address of every listed identity and skips identities
     * without ipSettings.
     */
    private boolean isSameIpAlreadyFound(String ip) {
        for (Identity identity : foundDevices) {
            if (identity.ipSettings != null
                    && ip.equals(identity.ipSettings.ipAddress)) {
                return true;
            }
        }
        return false;
    }

    private void printFoundDevices() {
        ThermalLog.d(TAG, "FOUND DEVICES: " + foundDevices.size());
        int index = 0;
        for (Identity identity : foundDevices) {
            ThermalLog.d(TAG, index + ": " + identity);
            index++;
        }
    }

    private void startServiceResolver() {
        ThermalLog.d(TAG, ">> startServiceResolver()");

        nsdManagerResolveListener = createNsdResolveListener();
        // The retry count covers one resolver start, so the restart in onResolveFailed resets it.
        serviceResolveRetryCount = 0;
        // A new Thread is created each time because a finished Java thread cannot be started
        // again.
        resolverThread = new Thread(resolverRunnable);
        resolverThread.start();

        ThermalLog.d(TAG, "<< startServiceResolver()");
    }

    private void stopServiceResolver() {
        ThermalLog.d(TAG, ">> stopServiceResolver()");

        // The null check makes a repeated stop a no-op, as when both stopDiscovery and
        // onDiscoveryStopped call this method.
        if (resolverThread != null) {
            ThermalLog.d(TAG, "stopServiceResolver(): call resolverThread.interrupt()");
            resolverThread.interrupt();
            resolverThread = null;
            nsdManagerResolveListener = null;
        }

        ThermalLog.d(TAG, "<< stopServiceResolver()");
    }

    /**
     * Null after release, so calls from stopDiscovery and the NSD callbacks release the lock only
     * once.
     */
    private synchronized void freeMulticastLock() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }
}
