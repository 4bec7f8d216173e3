/*
 * Drives a USB camera link: it claims the device's interfaces, maps its bulk endpoints (three IN
 * read requests and two OUT write endpoints), and tracks progress in an atomic connection-status
 * enum. connect() verifies NOT_INIT, claims and maps the endpoints, and switches the file-I/O
 * interface on with a SET_INTERFACE control transfer. It then marks DATA_CONNECTED, tells the
 * callback, and spawns a polling thread that waits on queued reads and forwards received bytes to
 * the callback, tagged by protocol. Outgoing config and file-I/O bytes go out as bulk transfers
 * while DATA_CONNECTED, and close() pauses streaming, releases everything and returns to NOT_INIT.
 * The configReadRequest monitor guards buffer re-queueing and the connection monitor serialises
 * transfers.
 */
package com.zentetor.thermalsdk.androidsdk.live.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import androidx.annotation.CheckResult;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.log.ThermalLog;

import java.io.Closeable;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Driver for the actual usb connection implements the connect to usb command and
 * is responsible for initializing and maintaining communications with the usb bus.
 */
@SuppressWarnings("Finalize")
class UsbDriver implements Closeable {
    /**
     * Driver lifecycle held in currentUsbConnectionStatus. The normal path is NOT_INIT,
     * INITIALIZING, INITIALIZED, DATA_CONNECTING, DATA_CONNECTED; pause() goes through
     * DATA_DISCONNECTING to DATA_DISCONNECTED. BAD_STATE is set after a failed control transfer or
     * a polling error.
     */
    @VisibleForTesting
    enum UsbConnectionStatus {
        NOT_INIT, INITIALIZING, INITIALIZED, DATA_DISCONNECTED, DATA_CONNECTING, DATA_CONNECTED,
        BAD_STATE, DATA_DISCONNECTING
    }

    /**
     * Endpoint numbers as returned by UsbEndpoint.getEndpointNumber(). mapInterfaceEndpoint turns
     * IN numbers 1, 3 and 5 into read requests and OUT numbers 2 and 4 into write endpoints; a
     * device using other numbers fails verifyEndPoints.
     */
    static final int CONFIG_READ_ENDPOINT_ID = 1;
    static final int CONFIG_WRITE_ENDPOINT_ID = 2;
    static final int FILEIO_READ_ENDPOINT_ID = 3;
    static final int FILEIO_WRITE_ENDPOINT_ID = 4;
    static final int FRAME_READ_ENDPOINT_ID = 5;
    /**
     * Timeout in MS
     */
    public static final int BULK_TRANSFER_TIMEOUT_MS = 500;
    private static final String TAG = "UsbDriver";
    /**
     * Timeout in milliseconds for the SET_INTERFACE control transfer sent by toggleCommunication.
     */
    private static final int CTRL_TRANSFER_TIMEOUT = 200;
    /**
     * Standard USB request code. toggleCommunication sends it with alternate setting 1 to turn a
     * stream on and 0 to turn it off.
     */
    private static final int SET_INTERFACE = 0x0B;
    /**
     * ORed into the request type so that the control transfer targets an interface rather than the
     * whole device.
     */
    private static final int USB_RECIP_INTERFACE = 0x01; // not in android.hardware.usb.UsbConstants
    /**
     * Shared by every instance because it is static; when non-null, Logd, Loge and Logw send to it
     * instead of ThermalLog.
     */
    private static TestLogger testLogger;
    /**
     * Buffer sizes in bytes: 4096 for config, 131072 (128 * 1024) for frames and 1048576 (1024 *
     * 1024) for file I/O. The queue calls pass these same constants as the read length, so each
     * size and its buffer must stay in step.
     */
    private final int CONFIG_BUFFER_SIZE = 4096;
    private final int FRAME_BUFFER_SIZE = 128 * 1024;
    private final int FILE_BUFFER_SIZE = 1024 * 1024;
    /**
     * Receives incoming data, errors and availability changes. It is called both on the caller's
     * thread (connect, close) and on the polling thread.
     */
    private InternalUsbTransportLayerCallback internalUsbTransportLayerCallback;
    /**
     * Responsible for polling the config data off the camera
     */
    private UsbRequest configReadRequest;
    /**
     * Backing storage for configReadRequest; pollEndpoints clears it and re-queues the request
     * after every completed config read.
     */
    private FLIRByteBuffer configBuffer = FLIRByteBuffer.allocate(CONFIG_BUFFER_SIZE);
    /**
     * Responsible for polling frames off the camera
     */
    private UsbRequest frameReadRequest;
    /**
     * Backing storage for frameReadRequest; toggleCommunication clears it before the first frame
     * read is queued.
     */
    private FLIRByteBuffer frameBuffer = FLIRByteBuffer.allocate(FRAME_BUFFER_SIZE);
    /**
     * Responsible for polling fileio off the camera
     */
    private UsbRequest fileioReadRequest;
    /**
     * Backing storage for fileioReadRequest; pollEndpoints clears it after each delivered file-I/O
     * read.
     */
    private FLIRByteBuffer fileBuffer = FLIRByteBuffer.allocate(FILE_BUFFER_SIZE);
    /**
     * Address of endpoint used by this driver
     */
    private UsbEndpoint configWriteEndpoint;
    /**
     * Address of endpoint used by this driver
     */
    private UsbEndpoint fileioWriteEndpoint;
    /**
     * Interfaces claimed on the device.
     */
    private ArrayList<UsbInterface> claimedInterfacesEndpoints = new ArrayList<>(NUMBER_OF_USB_IF_EP);
    /**
     * Used to determine the current status of driver on the usb port Not Init|Started
     * Stopped|Connected Disconnected
     */
    private AtomicReference<UsbConnectionStatus> currentUsbConnectionStatus;
    /**
     * Volatile because toggleCommunication writes these on the caller's thread while pollEndpoints
     * reads them on the polling thread. When a read completes with its flag false, the data is
     * still delivered but the read is not queued again.
     */
    private volatile boolean expectFrameData = false;
    private volatile boolean expectFileData = false;
    /**
     * Set by connect() or the test constructor and set to null by close(), so any use after close
     * needs a new connect() call to supply one.
     */
    private FLIRUsbDeviceConnection connection;
    /**
     * Number of endpoints we expect to connect to
     */
    public static final int NUMBER_OF_USB_IF_EP = 5;

    /**
     * Test constructor: it takes an already wrapped connection and moves straight from NOT_INIT to
     * INITIALIZED without claiming any interface. setupUsb can then inject requests and endpoints.
     */
    @VisibleForTesting
    UsbDriver(FLIRUsbDeviceConnection connection,
              InternalUsbTransportLayerCallback internalUsbTransportLayerCallback,
              TestLogger testLogger) {
        // These requests stay unbound until mapInterfaceEndpoint calls initialize on them with a
        // matching endpoint.
        frameReadRequest = new UsbRequest();
        fileioReadRequest = new UsbRequest();
        configReadRequest = new UsbRequest();

        currentUsbConnectionStatus = new AtomicReference<>(UsbConnectionStatus.NOT_INIT);
        verifyConnectionStatus(UsbConnectionStatus.NOT_INIT, "during construction");
        setUsbConnectionStatus(UsbConnectionStatus.INITIALIZING);
        setUsbConnectionStatus(UsbConnectionStatus.INITIALIZED);

        this.internalUsbTransportLayerCallback = internalUsbTransportLayerCallback;
        this.connection = connection;
        // Assigns the static field, so from here on it changes logging for every UsbDriver, not
        // only this one.
        this.testLogger = testLogger;
    }
    /**
     * The logging helpers are static because the static openConnection and getUsbManger also log
     * through them.
     */
    private static void Logd(String tag, String msg) {
        if (testLogger != null) {
            testLogger.logd(tag, msg);
        } else {
            ThermalLog.d(tag, msg);
        }
    }

    private static void Loge(String tag, String msg) {
        if (testLogger != null) {
            testLogger.loge(tag, msg);
        } else {
            ThermalLog.e(tag, msg);
        }
    }

    private static void Logw(String tag, String msg) {
        if (testLogger != null) {
            testLogger.logw(tag, msg);
        } else {
            ThermalLog.w(tag, msg);
        }
    }

    /**
     * Maps an endpoint id to its constant's name for log text; any other value gives the fallback
     * text, e.g. 7 gives "unknown Endpoint id:7".
     */
    private String getEpName(int ep) {
        switch (ep) {
            case CONFIG_READ_ENDPOINT_ID:
                return "CONFIG_READ_ENDPOINT_ID";
            case CONFIG_WRITE_ENDPOINT_ID:
                return "CONFIG_WRITE_ENDPOINT_ID";
            case FILEIO_READ_ENDPOINT_ID:
                return "FILEIO_READ_ENDPOINT_ID";
            case FILEIO_WRITE_ENDPOINT_ID:
                return "FILEIO_WRITE_ENDPOINT_ID";
            case FRAME_READ_ENDPOINT_ID:
                return "FRAME_READ_ENDPOINT_ID";
            default:
                return "unknown Endpoint id:" + ep;
        }
    }


    /**
     * Builds the command bytes from a hex literal with ConnectionUtil.hex2Byte.
     */
    @VisibleForTesting
    static byte[] getInitCmd() {
        return ConnectionUtil.hex2Byte("CC010000010000003E0000003203AB33"); // move into config protocol parser
    }

    /**
     * Wraps a category code in an ErrorCode. isOk compares against an OK code built the same way,
     * so matching relies on ErrorCode.equals, not on object identity.
     */
    @VisibleForTesting
    static ErrorCode getReturnCode(UsbConnectorErrorCategory.Errc err) {
        return UsbConnectorErrorCategory.createErrorCode(err);
    }

    @VisibleForTesting
    static ErrorCode getReturnCodeOk() {
        return UsbConnectorErrorCategory.createErrorCode(UsbConnectorErrorCategory.Errc.OK);
    }

    /**
     * Looks up the Android USB system service; when it is unavailable this logs and returns null,
     * which openConnection checks.
     */
    private static UsbManager getUsbManger(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Loge(TAG, "getUsbManger(), can not get Android usb service");
        }

        return usbManager;
    }

    /**
     * Initializes the driver prior to connecting, disconnects or stopping.
     * open connection, list interfaces..claim them..
     *
     * @param usbDevice
     * @return status.
     */
    private ErrorCode init(UsbDevice usbDevice) {
        // Only allowed from NOT_INIT. If initInterfaceEndpoints fails, the status stays
        // INITIALIZING, and close() (called by connect) treats that state as one whose claimed
        // interfaces and requests it must release.
        ErrorCode usbDriverState = verifyConnectionStatus(UsbConnectionStatus.NOT_INIT, "init(), unable to init, current state:" + currentUsbConnectionStatus);
        if (isNotOk(usbDriverState)) {
            Loge(TAG, "init(), can't initialize when current status is:" + currentUsbConnectionStatus);
            return usbDriverState;
        }

        setUsbConnectionStatus(UsbConnectionStatus.INITIALIZING);

        ErrorCode errorCode = initInterfaceEndpoints(usbDevice);
        if (isNotOk(errorCode)) {
            Loge(TAG, "init(), unable to initInterfaceEndpoints, errorCode:" + errorCode);
            return errorCode;
        }
        setUsbConnectionStatus(UsbConnectionStatus.INITIALIZED);
        return getReturnCodeOk();
    }

    /**
     * Reads the atomic status once per call. A chain of these calls, as in close() and pause(),
     * can see different values if another thread changes the status between them.
     */
    private boolean isConnectionStatus(UsbConnectionStatus status) {
        return currentUsbConnectionStatus.get().hashCode() == status.hashCode();
    }

    /**
     * Thin wrappers over ErrorCode.equals; left must be non-null or the call throws
     * NullPointerException.
     */
    @VisibleForTesting
    static boolean isEqual(ErrorCode left, ErrorCode right) {
        return left.equals(right);
    }

    @VisibleForTesting
    static boolean isNotEqual(ErrorCode left, ErrorCode right) {
        return !left.equals(right);
    }

    /**
     * Negates isOk, so a null errorCode counts as not OK.
     */
    @VisibleForTesting
    static boolean isNotOk(ErrorCode errorCode) {
        return !isOk(errorCode);
    }

    /**
     * @param errorCode
     * @return boolean true if errorCode is OK.
     */
    @VisibleForTesting
    static boolean isOk(ErrorCode errorCode) {
        // equals is called on the freshly built OK code, so a null argument yields false instead
        // of throwing.
        return getReturnCodeOk().equals(errorCode);
    }

    /**
     * Sorts each endpoint by direction, then by number. An IN endpoint binds the matching
     * UsbRequest to the open connection and records whether initialize succeeded. An OUT endpoint
     * is kept for bulk writes and recorded as true. Unknown numbers are only logged and add no
     * key. A repeated number overwrites the earlier key and field, so the map holds at most five
     * keys.
     */
    private void mapInterfaceEndpoint(UsbEndpoint endpoint, HashMap<String, Boolean> connectedEP) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            switch (endpoint.getEndpointNumber()) {
                case CONFIG_READ_ENDPOINT_ID:
                    // UsbRequest.initialize returns false when it cannot bind; that false is
                    // stored so that verifyEndPoints rejects the whole set.
                    connectedEP.put("CONFIG_READ_ENDPOINT_ID", configReadRequest.initialize(connection.get(), endpoint));
                    break;
                case FILEIO_READ_ENDPOINT_ID:
                    connectedEP.put("FILEIO_READ_ENDPOINT_ID", fileioReadRequest.initialize(connection.get(), endpoint));
                    break;
                case FRAME_READ_ENDPOINT_ID:
                    connectedEP.put("FRAME_READ_ENDPOINT_ID", frameReadRequest.initialize(connection.get(), endpoint));
                    break;
                default:
                    Logw(TAG, "Unknown USB_DIR_IN Endpoint on device! EndpointNumber:" + endpoint.getEndpointNumber());
            }
        } else {
            switch (endpoint.getEndpointNumber()) {
                case CONFIG_WRITE_ENDPOINT_ID:
                    configWriteEndpoint = endpoint;
                    connectedEP.put("CONFIG_WRITE_ENDPOINT_ID", true);
                    break;
                case FILEIO_WRITE_ENDPOINT_ID:
                    fileioWriteEndpoint = endpoint;
                    connectedEP.put("FILEIO_WRITE_ENDPOINT_ID", true);
                    break;
                default:
                    Logw(TAG, "Unknown USB_DIR_OUT Endpoint on device! EndpointNumber:" + endpoint.getEndpointNumber());
            }
        }
    }

    /**
     * Opens a connection to the given usb device, used before
     * {@link #connect(UsbDevice, FLIRUsbDeviceConnection)}.
     *
     * @param context
     * @param usbDevice
     * @return the opened connection, or null if it could not be opened
     */
    public static UsbDeviceConnection openConnection(Context context, UsbDevice usbDevice) {
        // Returns null in two cases: the service is missing, or UsbManager.openDevice cannot open
        // the device. The caller wraps a non-null result before passing it to connect(), which
        // rejects null.
        UsbManager usbManager = getUsbManger(context);
        if (usbManager == null) {
            Loge(TAG, "openConnection(), can't get Android usb service");
            return null;
        }

        final UsbDeviceConnection deviceConnection = usbManager.openDevice(usbDevice);
        if (deviceConnection == null) {
            Loge(TAG, "openConnection(), can't open device:" + usbDevice);
        }

        return deviceConnection;
    }

    /**
     * HasTodo if it failed, we will need an outer state machine to make sure we are in a state where
     * we can call this method..and not some other calls
     */
    private void pause() {
        // Acts only from DATA_CONNECTED, DATA_CONNECTING or BAD_STATE; in any other state it does
        // nothing. It marks DATA_DISCONNECTING first so the polling loop's status check ends the
        // loop. It then sends alternate setting 0 for frames and for file I/O, cancels all three
        // pending reads and settles on DATA_DISCONNECTED.
        if (isConnectionStatus(UsbConnectionStatus.DATA_CONNECTED) ||
            isConnectionStatus(UsbConnectionStatus.DATA_CONNECTING) ||
            isConnectionStatus(UsbConnectionStatus.BAD_STATE)
        ) {

            setUsbConnectionStatus(UsbConnectionStatus.DATA_DISCONNECTING);

            // Taking the lock the poll thread holds while it handles a completion means no
            // re-queue can run during the cancels. When the poll thread gets the lock back it sees
            // a status other than DATA_CONNECTED and leaves.
            synchronized (configReadRequest) {
                // A failure here is only logged so that the cancels still run. A failed transfer
                // also sets BAD_STATE, which the final DATA_DISCONNECTED overwrites.
                ErrorCode errorCode = toggleCommunication(ProtocolType.FRAME, false);
                if (isNotOk(errorCode)) {
                    Logw(TAG, "pause(), unable to turn off FRAME,error" + errorCode);
                }

                errorCode = toggleCommunication(ProtocolType.FILE_IO, false);
                if (isNotOk(errorCode)) {
                    Logw(TAG, "pause(), unable to turn off FRAME,error" + errorCode);
                }

                configReadRequest.cancel();
                configBuffer.clear();
                fileioReadRequest.cancel();
                frameReadRequest.cancel();  // HasTodo set available to false? More logic in protocol?
            }
            setUsbConnectionStatus(UsbConnectionStatus.DATA_DISCONNECTED);
        }
    }

    /**
     * Releases each interface that claimInterface recorded and then empties the list, so a second
     * call releases nothing.
     */
    private void releaseInterface() {
        for (UsbInterface usbInterface : claimedInterfacesEndpoints) {
            connection.releaseInterface(usbInterface);
        }

        claimedInterfacesEndpoints.clear();
    }

    /**
     * Loops bulkTransfer from offset i until all length bytes are sent, because one transfer may
     * move fewer bytes. Any result of 0 or less stops the loop with CANT_SEND_DATA. Example: with
     * length 10000, transfers returning 4096, 4096 and 1808 end at i = 10000 and return OK. With
     * length 0 the loop never runs and the result is OK.
     */
    private ErrorCode sendData(UsbEndpoint outEndPoint, byte[] data, final int length) {
        boolean success = true;
        // Checked again even though the public senders already checked, because the status can
        // change between the two checks.
        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.DATA_CONNECTED, "during sendData()");
        if (isNotOk(errorCode)) {
            return errorCode;
        }

        // Holding the connection lock keeps bulk writes from interleaving with each other or with
        // the SET_INTERFACE control transfers.
        synchronized (connection) {
            for (int i = 0; i < length; ) {
                int numBytes = connection.bulkTransfer(outEndPoint, data, i, length - i, BULK_TRANSFER_TIMEOUT_MS);
                if (numBytes > 0) {
                    i += numBytes;
                    success = true;
                } else {
                    Loge(TAG, "sendData(), Bulk Transfer Failed on Endpoint " + outEndPoint.getEndpointNumber() + " offset:" + i + " lenght:" + length + " result:" + numBytes + " data:" + ConnectionUtil.bytesToHex(data));
                    success = false;
                    break;
                }
            }
        }

        if (success) {
            errorCode = getReturnCodeOk();
        } else {
            errorCode = getReturnCode(UsbConnectorErrorCategory.Errc.CANT_SEND_DATA);
        }

        return errorCode;
    }

    /**
     * Note that since each protocol exists on several end points, this means that two entirely different
     * threads will result in this method being called.
     * These two threads will be accessing the same objects, so pay attention to synchronization.
     * HasTodo add connection status check here?
     *
     * @param data         data to be sent
     * @param protocolType type of protocol
     */
    private ErrorCode sendDataToDevice(byte[] data, ProtocolType protocolType) {
        // Picks the OUT endpoint for the protocol. FRAME and any other type leave it null, as does
        // an endpoint that was never mapped; both cases return INVALID_PARAMETERS without sending.
        // data must be non-null because its length is read.
        UsbEndpoint destinationEndpoint = null;

        switch (protocolType) {
            case FILE_IO:
                destinationEndpoint = fileioWriteEndpoint;
                break;
            case CONFIGURATION:
                destinationEndpoint = configWriteEndpoint;
                break;
            default:
                Loge(TAG, "Attempted to send data on unsupported protocol!");
        }

        if (destinationEndpoint == null) {
            Loge(TAG, "sendDataToDevice(), destination endpoint is null, can't send data");
            return getReturnCode(UsbConnectorErrorCategory.Errc.INVALID_PARAMETERS);
        }

        return sendData(destinationEndpoint, data, data.length);
    }

    /**
     * Unconditional set; each caller checks the expected prior state itself before calling.
     */
    private void setUsbConnectionStatus(UsbConnectionStatus status) {
        currentUsbConnectionStatus.set(status);
    }

    /**
     * startCommunication and stopCommunication only fix the onOff argument of toggleCommunication.
     */
    private ErrorCode startCommunication(ProtocolType protocolType) {
        return toggleCommunication(protocolType, true);
    }

    private ErrorCode stopCommunication(ProtocolType protocolType) {
        return toggleCommunication(protocolType, false);
    }

    /**
     * Turns a stream on or off. Frames use interface 2 and file I/O uses interface 1; alternate
     * setting 1 means on and 0 means off. When turning on, the read is queued before the control
     * transfer, so a request is already pending when the device starts sending. CONFIGURATION and
     * unknown types return OK without any transfer. A negative transfer result sets BAD_STATE and
     * returns GENERAL_IO_ERROR, and the read already queued stays pending.
     */
    private ErrorCode toggleCommunication(ProtocolType protocolType, boolean onOff) {
        int interfaceNr;

        switch (protocolType) {
            case FRAME:
                interfaceNr = 2; // usb interface carrying the frame stream
                // The flag is set first so that the poll thread, when this read completes,
                // re-queues it or stops according to the new value.
                expectFrameData = onOff;
                synchronized (configReadRequest) {
                    if (expectFrameData) {
                        frameBuffer.clear();
                        frameReadRequest.queue(frameBuffer.get(), FRAME_BUFFER_SIZE);
                    }
                }
                break;
            case FILE_IO:
                interfaceNr = 1; // usb interface carrying file i/o
                expectFileData = onOff;
                synchronized (configReadRequest) {
                    if (expectFileData) {
                        frameBuffer.clear();
                        fileioReadRequest.queue(fileBuffer.get(), FILE_BUFFER_SIZE);
                    }
                }
                break;
            case CONFIGURATION:
                Logw(TAG, "toggleCommunication(), Configuration Protocol cannot be started or stopped.");
                return getReturnCodeOk(); // we consider this as ok.
            default:
                Loge(TAG, "toggleCommunication(), unknown Protocol cannot be started or stopped, protocolType:" + protocolType);
                return getReturnCodeOk(); // we consider this as ok.
        }

        int result;
        // Request type = interface recipient (0x01) | standard type | host-to-device.
        // USB_TYPE_STANDARD and USB_DIR_OUT are both 0 in UsbConstants, so the value is 0x01.
        final byte requestType = USB_RECIP_INTERFACE | UsbConstants.USB_TYPE_STANDARD |
            UsbConstants.USB_DIR_OUT;
        synchronized (connection) {
            // wValue carries the alternate setting and wIndex the interface number. There is no
            // data stage, so the buffer is null and the length 0.
            result = connection.controlTransfer(requestType, SET_INTERFACE, onOff ? 1 : 0, interfaceNr,
                null, 0, CTRL_TRANSFER_TIMEOUT);
        }

        if (result < 0) {
            setUsbConnectionStatus(UsbConnectionStatus.BAD_STATE); // need to add lock?
            Loge(TAG, "toggleCommunication(), failed to send info to interfaceNr: " + interfaceNr + " protocolType:" + protocolType + "result" + result);
            return getReturnCode(UsbConnectorErrorCategory.Errc.GENERAL_IO_ERROR);
        }

        return getReturnCodeOk();
    }

    /**
     * Compares the enum by identity. On a mismatch it logs, with the caller's context text, and
     * returns INCORRECT_USB_STATE; it never changes the status.
     */
    private ErrorCode verifyConnectionStatus(UsbConnectionStatus expected, String other) {

        if (currentUsbConnectionStatus.get() != expected) {
            Loge(TAG, "verifyConnectionStatus(): unexpected usb state, expected:" + expected + " actual:" + currentUsbConnectionStatus + " " + other);
            return getReturnCode(UsbConnectorErrorCategory.Errc.INCORRECT_USB_STATE);
        }

        return getReturnCodeOk();
    }

    /**
     * Claims USBInterface for Data communication.
     *
     * @return claimUsbInterface
     */
    @VisibleForTesting
    ErrorCode claimInterface(UsbInterface usbInterface) {
        // An interface without endpoints counts as OK and is neither claimed nor recorded. With
        // force set to false, Android does not detach a kernel driver bound to the interface, so
        // such an interface fails to claim. Each successful claim is recorded so that
        // releaseInterface can undo it.
        boolean claim_interface = true;

        if (usbInterface.getEndpointCount() == 0) {
            return getReturnCodeOk();
        }

        claim_interface = connection.claimInterface(usbInterface, false);
        if (!claim_interface) {
            Loge(TAG, "claimInterface(), Unable to claim interface " + usbInterface.getName() + ", close connection and try again.");
            return getReturnCode(UsbConnectorErrorCategory.Errc.UNABLE_TO_CLAIM_INTERFACE);
        } else {
            this.claimedInterfacesEndpoints.add(usbInterface);
        }
        return getReturnCodeOk();
    }

    /**
     * Will disconnect, and cancel all pending requests, and free Resources also cleanup
     * asynchronously after camera is gone.
     */
    public void close() {
        // Teardown in two stages. Connected-like states are first paused down to
        // DATA_DISCONNECTED, which then also matches the second block: it releases interfaces,
        // closes the three requests and the connection, sets the connection to null and resets to
        // NOT_INIT. From NOT_INIT or DATA_DISCONNECTING neither block runs. Every call tells the
        // callback that communication is unavailable, and a final check logs if the state did not
        // reach NOT_INIT.
        if (isConnectionStatus(UsbConnectionStatus.DATA_CONNECTED) ||
            isConnectionStatus(UsbConnectionStatus.DATA_CONNECTING) ||
            isConnectionStatus(UsbConnectionStatus.BAD_STATE)
        ) { //objects can be "lost" if device was disconnected..
            pause();
        }

        // Because pause() ends at DATA_DISCONNECTED, this check also covers the states handled in
        // the block above.
        if (
            isConnectionStatus(UsbConnectionStatus.INITIALIZING) ||
            isConnectionStatus(UsbConnectionStatus.INITIALIZED) ||
            isConnectionStatus(UsbConnectionStatus.DATA_DISCONNECTED)
        ) {
            releaseInterface();
            configReadRequest.close();
            fileioReadRequest.close();
            frameReadRequest.close();

            connection.close();

            connection = null;

            setUsbConnectionStatus(UsbConnectionStatus.NOT_INIT);
        }

        // Sent on every call, including when close() runs after a failed connect that never
        // reported availability as true.
        internalUsbTransportLayerCallback.onCommunicationAvailabilityChange(false);

        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.NOT_INIT, "invalid connection state during close()");
        if (isNotOk(errorCode)) {
            Loge(TAG, "<< close(), invalid state after close()");
        }
    }

    /**
     * Send the config command to start frame transfer. Also available publicly as the method {@link
     * UsbTransport#connect(UsbDevice)}, uses init and open device methods of this class
     *
     * @param usbDevice            usb device
     * @param usbDeviceConnection
     * @return initialized
     * @see UsbTransport
     */
    @CheckResult
    public ErrorCode connect(UsbDevice usbDevice, FLIRUsbDeviceConnection usbDeviceConnection) {
        // Null arguments are rejected first. If the driver is already DATA_CONNECTED, this returns
        // OK without touching the new device or connection. Otherwise it requires NOT_INIT.
        if (usbDevice == null || usbDeviceConnection == null) {
            Loge(TAG, "connect(), invalid parameter, exiting, usb device was null:" + (usbDevice == null) +
                " usb connection was null:" + (usbDeviceConnection == null));
            return getReturnCode(UsbConnectorErrorCategory.Errc.INVALID_PARAMETERS);
        }
        if (currentUsbConnectionStatus.get() == UsbConnectionStatus.DATA_CONNECTED) {
            return getReturnCodeOk(); //already connected?
        }

        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.NOT_INIT, "invalid status before connect()");
        if (isNotOk(errorCode)) {
            Loge(TAG, "connect(), can't create a connection, current state is wrong:" + currentUsbConnectionStatus);
            return errorCode;
        }

        // Must be stored before init(), because claimInterface and mapInterfaceEndpoint use this
        // field.
        connection = usbDeviceConnection;
        errorCode = init(usbDevice);
        if (isNotOk(errorCode)) {
            Loge(TAG, "connect(), unable to initialize usb interfaces, errorCode:" + errorCode);
            // From INITIALIZING, close() releases whatever was claimed and returns to NOT_INIT, so
            // connect() can be tried again.
            close();
            return errorCode;
        }

        errorCode = verifyConnectionStatus(UsbConnectionStatus.INITIALIZED, "invalid status before connect()");
        if (isNotOk(errorCode)) {
            close();
            return errorCode;
        }


        // Setting DATA_CONNECTING lets close() pause if the start fails. A failed start leaves
        // BAD_STATE, which close() also pauses.
        setUsbConnectionStatus(UsbConnectionStatus.DATA_CONNECTING);
        // Only file I/O is started here; the frame stream waits for startFrames().
        errorCode = startCommunication(ProtocolType.FILE_IO); // start connection
        if (isNotOk(errorCode)) {
            Loge(TAG, "connect(), start FILE IO failed, error code:" + errorCode);
            close();
            return errorCode;
        }

        // Must be DATA_CONNECTED before startPollEndpoints, because the poll loop exits at once in
        // any other state.
        setUsbConnectionStatus(UsbConnectionStatus.DATA_CONNECTED); // by now, the connection has successfully started
        internalUsbTransportLayerCallback.onCommunicationAvailabilityChange(true);

        startPollEndpoints();

        // The poll thread may already have moved the status to BAD_STATE; in that case the
        // connection is torn down and INCORRECT_USB_STATE is returned.
        errorCode = verifyConnectionStatus(UsbConnectionStatus.DATA_CONNECTED, "invalid status after connect()");
        if (isNotOk(errorCode)) {
            close();
            return errorCode;
        }

        return getReturnCode(UsbConnectorErrorCategory.Errc.OK);
    }

    /**
     * A snapshot of the atomic status, which another thread may change right afterwards.
     */
    public UsbConnectionStatus getStatus() {
        return currentUsbConnectionStatus.get();
    }

    /**
     * Initializes the Usb interface Id's and Endpoint's Claims interfaces, so if this method ends OK
     * we know that we have it. Init the Buffers (Only 1 of each, the endpoint id determine its usage
     * (Frames, File Transfer, Config) Idea: Add a fountain buffer for frames here?
     *
     * @param usbDevice
     * @return
     */
    @VisibleForTesting
    ErrorCode initInterfaceEndpoints(UsbDevice usbDevice) {
        // Walks every interface, skips those without endpoints, claims each remaining one and maps
        // its endpoints into connectedEP. The first failed claim returns at once, leaving the
        // earlier claims recorded for close() to release. Success needs exactly the five expected
        // endpoint keys, all true.
        final int usbInterfaceCount = usbDevice.getInterfaceCount();
        // Keyed by endpoint constant name, so a repeated endpoint number on another interface
        // replaces an entry instead of adding one.
        final HashMap<String, Boolean> connectedEP = new HashMap<>(NUMBER_OF_USB_IF_EP);

        for (int i_if = 0; i_if < usbInterfaceCount; i_if++) {
            final UsbInterface usbInterface = usbDevice.getInterface(i_if);

            if (usbInterface.getEndpointCount() == 0) {
                continue;
            }

            final ErrorCode errorCode = claimInterface(usbInterface);
            if (isNotOk(errorCode)) {
                Loge(TAG, "initInterfaceEndpoints(), unable to claim interface " + usbInterface.getName() + " errorCode:" + errorCode);
                return errorCode;
            }

            for (int ep = 0; ep < usbInterface.getEndpointCount(); ep++) {
                final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(ep);
                mapInterfaceEndpoint(usbEndpoint, connectedEP);
            }
        }

        ErrorCode errorCode = verifyEndPoints(connectedEP); //TODO verify interfaces too?
        if (isNotOk(errorCode)) {
            Loge(TAG, "initInterfaceEndpoints(), unable to verify verifyEndPoints with endpoints:" + connectedEP.toString());
            return errorCode;
        }

        return getReturnCodeOk();
    }

    @VisibleForTesting
    @WorkerThread
    void pollEndpoints(InternalUsbTransportLayerCallback internalUsbTransportLayerCallback) {
        // Counts null results from requestWait in a row. Any matched completion resets it to 0,
        // and the 101st consecutive null sets BAD_STATE, reports INCORRECT_USB_STATE and ends the
        // loop.
        int nullConsecutiveCount = 0; // consecutive null responses from requestWait
        boolean exit = false;

        // Only the config read is queued here. Frame and file reads are queued by
        // toggleCommunication and re-queued below only while their flags are set.
        synchronized (configReadRequest) {
            configBuffer.clear();
            configReadRequest.queue(configBuffer.get(), CONFIG_BUFFER_SIZE);
        }

        // Runs on the thread started by startPollEndpoints until the status leaves DATA_CONNECTED
        // or an error sets exit. The status is tested again before the blocking wait and again
        // under the lock after it.
        while (isConnectionStatus(UsbConnectionStatus.DATA_CONNECTED) && !exit) {
            UsbRequest request = null;
            // Every exception branch does the same thing: it sets BAD_STATE, sends
            // GENERAL_IO_ERROR to onError, reports unavailability and leaves the loop; polling is
            // not restarted.
            try {
                if (isConnectionStatus(UsbConnectionStatus.DATA_CONNECTED)) {
                    request = connection.requestWait();
                }
            } catch (BufferOverflowException e) {
                Loge(TAG, "startPollEndpoints(), startPollEndpoints, requestWait got exceptions:" + e);
                setUsbConnectionStatus(UsbConnectionStatus.BAD_STATE);
                internalUsbTransportLayerCallback.onError(
                    UsbConnectorErrorCategory.createErrorCode(UsbConnectorErrorCategory.Errc.GENERAL_IO_ERROR));
                internalUsbTransportLayerCallback.onCommunicationAvailabilityChange(false);
                break;

            } catch (IllegalArgumentException ce) {
                Loge(TAG, "startPollEndpoints(), startPollEndpoints, requestWait got exceptions:" + ce);
                setUsbConnectionStatus(UsbConnectionStatus.BAD_STATE);
                internalUsbTransportLayerCallback.onError(
                    UsbConnectorErrorCategory.createErrorCode(UsbConnectorErrorCategory.Errc.GENERAL_IO_ERROR));
                internalUsbTransportLayerCallback.onCommunicationAvailabilityChange(false);
                break;
            } catch (Exception re) {
                Loge(TAG, "startPollEndpoints(), startPollEndpoints, requestWait got General exceptions:" + re);
                setUsbConnectionStatus(UsbConnectionStatus.BAD_STATE);
                internalUsbTransportLayerCallback.onError(
                    UsbConnectorErrorCategory.createErrorCode(UsbConnectorErrorCategory.Errc.GENERAL_IO_ERROR));
                internalUsbTransportLayerCallback.onCommunicationAvailabilityChange(false);
                break;
            }

            // Completions are handled under the same lock pause() takes, and the status is checked
            // again inside it, so a completion arriving during pause is dropped instead of being
            // re-queued.
            synchronized (configReadRequest) {
                if (!isConnectionStatus(UsbConnectionStatus.DATA_CONNECTED)) {
                    break;
                }
                if (request == configReadRequest) {
                    nullConsecutiveCount = 0;
                    // Only non-empty data reaches the callback. The config buffer is then cleared
                    // and the same request is always queued again for the next message.
                    byte[] data = configBuffer.getData();
                    if (data.length > 0) {
                        internalUsbTransportLayerCallback.onDataReceived(data, ProtocolType.CONFIGURATION);
                    }
                    configBuffer.clear();
                    configReadRequest.queue(configBuffer.get(), CONFIG_BUFFER_SIZE);
                } else if (request == frameReadRequest) {
                    nullConsecutiveCount = 0;
                    byte[] data = frameBuffer.getData();
                    if (data.length > 0) {
                        internalUsbTransportLayerCallback.onDataReceived(data, ProtocolType.FRAME);
                    }
                    // Re-queued only while frames are expected. After stopFrames, the last
                    // completion is still delivered but no new read is left pending.
                    if (expectFrameData) {
                        frameReadRequest.queue(frameBuffer.get(), FRAME_BUFFER_SIZE);
                    }
                    frameBuffer.clear();
                } else if (request == fileioReadRequest) {
                    nullConsecutiveCount = 0;
                    byte[] data = fileBuffer.getData();
                    if (data.length > 0) {
                        internalUsbTransportLayerCallback.onDataReceived(data, ProtocolType.FILE_IO);
                    }
                    fileBuffer.clear();
                    // Same rule for file I/O: the data is delivered, but the read is queued again
                    // only while expectFileData is true.
                    if (expectFileData) {
                        fileioReadRequest.queue(fileBuffer.get(), FILE_BUFFER_SIZE);
                    }
                } else if (request == null) {
                    Logw(TAG, "startPollEndpoints(), null response from requestWait");
                    if (++nullConsecutiveCount > 100) {
                        setUsbConnectionStatus(UsbConnectionStatus.BAD_STATE);
                        internalUsbTransportLayerCallback.onError(
                            UsbConnectorErrorCategory.createErrorCode(UsbConnectorErrorCategory.Errc.INCORRECT_USB_STATE));
                        internalUsbTransportLayerCallback.onCommunicationAvailabilityChange(false);
                        exit = true;
                    }
                } else {
                    Logw(TAG, "startPollEndpoints(), unknown response from requestWait" + request);
                }
            }
        }
    }

    /**
     * Sends data on the Protocol Request endPoint, used during handShake or for config data
     *
     * @param data
     */
    @CheckResult
    public ErrorCode sendConfigData(byte[] data) {
        // Requires DATA_CONNECTED, then sends the whole array on the config OUT endpoint; a failed
        // or zero-byte transfer gives CANT_SEND_DATA.
        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.DATA_CONNECTED, " invalid connection state for sending config data");
        if (isNotOk(errorCode)) {
            return errorCode;
        }
        return sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }

    /**
     * Sends data on the File EndPoint, implemented here so this module can be independent of the
     * File io protocol.
     *
     * @param data
     */
    @CheckResult
    public ErrorCode sendFileioData(byte[] data) {
        // Same flow as sendConfigData, but it targets the file-I/O OUT endpoint.
        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.DATA_CONNECTED, " invalid connection state for sending file i/o data");
        if (isNotOk(errorCode)) {
            return errorCode;
        }
        return sendDataToDevice(data, ProtocolType.FILE_IO);
    }

    /**
     * Sets the state directly with no checks, so tests can place the driver in any state.
     */
    @VisibleForTesting
    public void setStatus(UsbConnectionStatus status) {
        this.currentUsbConnectionStatus.set(status);
    }

    /**
     * Replaces the requests and write endpoints that mapInterfaceEndpoint would otherwise set; the
     * buffers stay as constructed. Call it before polling or pause() runs, since configReadRequest
     * is also the lock object those use.
     */
    @VisibleForTesting
    void setupUsb(UsbRequest frameReadRequest,
                  UsbRequest fileioReadRequest,
                  UsbRequest configReadRequest,
                  UsbEndpoint configWriteEndpoint,
                  UsbEndpoint fileioWriteEndpoint) {
        this.frameReadRequest = frameReadRequest;
        this.fileioReadRequest = fileioReadRequest;
        this.configReadRequest = configReadRequest;
        this.configWriteEndpoint = configWriteEndpoint;
        this.fileioWriteEndpoint = fileioWriteEndpoint;
    }

    /**
     * Only from DATA_CONNECTED. It clears the frame buffer, queues the frame read and sends
     * alternate setting 1 on interface 2; a transfer failure moves the driver to BAD_STATE.
     */
    @CheckResult
    public ErrorCode startFrames() {
        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.DATA_CONNECTED, "can't start frames in current connection state");
        if (isNotOk(errorCode)) {
            return errorCode;
        }
        return startCommunication(ProtocolType.FRAME);
    }

    /**
     * Each call starts another thread; connect() calls it once per successful connection, and that
     * thread ends when the status leaves DATA_CONNECTED.
     */
    @VisibleForTesting
    void startPollEndpoints() {
        Thread pollThread = new Thread(() -> pollEndpoints(internalUsbTransportLayerCallback));
        pollThread.start();
    }

    /**
     * Clears expectFrameData and sends alternate setting 0 on interface 2. A frame read already
     * pending is not cancelled, so it may still complete and be delivered once.
     */
    @CheckResult
    public ErrorCode stopFrames() {
        ErrorCode errorCode = verifyConnectionStatus(UsbConnectionStatus.DATA_CONNECTED, "can't start frames in current connection state");
        if (isNotOk(errorCode)) {
            return errorCode;
        }
        return stopCommunication(ProtocolType.FRAME);
    }

    /**
     * Requires exactly NUMBER_OF_USB_IF_EP (5) entries, all true; an empty map, a wrong count or
     * any false gives UNABLE_TO_CLAIM_INTERFACE. Example: four keys with no frame read fails the
     * count check, while five keys with the file-I/O read false pass the count but stop the loop
     * at that false value.
     */
    @VisibleForTesting
    ErrorCode verifyEndPoints(HashMap<String, Boolean> endpoints) {
        boolean allConnected = true;
        final Iterator<Boolean> valuesIterator = endpoints.values().iterator();
        if (endpoints.values().isEmpty()) {
            Loge(TAG, "verifyEndPoints(), didn't find any endpoints");
            return getReturnCode(UsbConnectorErrorCategory.Errc.UNABLE_TO_CLAIM_INTERFACE);
        } else if (endpoints.values().size() != NUMBER_OF_USB_IF_EP) {
            Loge(TAG, "verifyEndPoints(), didn't find some expected endpoints,status of endpoints:" + endpoints.toString());
            return getReturnCode(UsbConnectorErrorCategory.Errc.UNABLE_TO_CLAIM_INTERFACE);
        }

        while (valuesIterator.hasNext() && allConnected) {
            allConnected = valuesIterator.next();
        }

        if (!allConnected) {
            Loge(TAG, "verifyEndPoints(), Unable to claim all expected USB interface endpoints: " + endpoints.toString());
            return getReturnCode(UsbConnectorErrorCategory.Errc.UNABLE_TO_CLAIM_INTERFACE);
        }
        return getReturnCodeOk();
    }

    /**
     * Leaves the connection null and the status NOT_INIT; connect() supplies the connection later.
     * The static test logger is left as it was.
     */
    public UsbDriver(InternalUsbTransportLayerCallback internalUsbTransportLayerCallback) {
        frameReadRequest = new UsbRequest();
        fileioReadRequest = new UsbRequest();
        configReadRequest = new UsbRequest();
        currentUsbConnectionStatus = new AtomicReference<>(UsbConnectionStatus.NOT_INIT);
        this.internalUsbTransportLayerCallback = internalUsbTransportLayerCallback;
    }

    /**
     * Sink for the three log levels. When set through the test constructor, Logd, Loge and Logw
     * use it instead of ThermalLog.
     */
    @VisibleForTesting
    interface TestLogger {
        void logd(String tag, String msg);

        void loge(String tag, String msg);

        void logw(String tag, String msg);
    }
}
