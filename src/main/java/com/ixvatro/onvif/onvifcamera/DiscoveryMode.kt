package com.ixvatro.onvif.onvifcamera

/** What discovery looks for, and the UDP port its probe goes to. */
enum class DiscoveryMode(@JvmField val port: Int) {
    /** WS-Discovery of ONVIF devices. */
    ONVIF(3702),

    /** SSDP search of UPnP devices. */
    UPNP(1900),
}
