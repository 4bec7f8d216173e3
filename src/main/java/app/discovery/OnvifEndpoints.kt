/*
 * Holds ONVIF service paths, each starting as the device service path until reassigned.
 */
package app.discovery

class OnvifEndpoints
{
    val deviceService: String = "/onvif/device_service"

    var media: String = deviceService
    var imaging: String = deviceService
    var events: String = deviceService
    var analytics : String = deviceService
    var ptz : String = deviceService
}
