/*
 * Camera model that extends OnvifCamera with the device's manufacturer, model, firmware version,
 * serial number and hardware id, all set once at construction, plus a CameraBuffer of its own.
 */
package onvif.model;

import com.ixvatro.onvif.onvifcamera.OnvifCamera;

import camera.CameraBuffer;

public class DeviceProfile extends OnvifCamera {
    private CameraBuffer buffer = new CameraBuffer();
    private String hardwareId;
    private String manufacturer;
    private String model;
    private String firmwareVersion;
    private String serialNumber;

    public DeviceProfile(String hostName, String manufacturer, String model, String firmwareVersion, String serialNumber, String hardwareId) {
        super(hostName);
        // The host name goes to OnvifCamera; the identity strings are stored as given, nulls
        // included.
        this.setDeviceInfo(manufacturer, model, firmwareVersion, serialNumber, hardwareId);
    }

    private void setDeviceInfo(String manufacturer, String model, String firmwareVersion, String serialNumber, String hardwareId) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.hardwareId = hardwareId;
    }

}
