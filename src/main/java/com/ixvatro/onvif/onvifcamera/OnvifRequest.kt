package com.ixvatro.onvif.onvifcamera

/** One SOAP request to a camera: the body element [xml] and what it asks for. */
class OnvifRequest(val xml: String, val type: Type) {

    enum class Type {
        Discovery,
        GetServices,
        GetDeviceInformation,
        GetProfiles,
        GetProfiles10,
        CreateProfiles,
        GetStreamURI,
        PTZNodes,
        PTZConfiguration,
        PTZCompatibleConfigurations,
        PTZMetadataConfiguration,
        PTZGetPreset,
        PTZStatus,
        PTZMove,
        PTZStop,
        PTZHome,
        PTZSetPreset,
        PTZGotoPreset,
    }
}
