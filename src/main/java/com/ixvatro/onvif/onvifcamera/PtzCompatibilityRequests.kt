package com.ixvatro.onvif.onvifcamera

import app.discovery.ProfileHandle
import onvif.model.PtzSpaceInfo

/**
 * Responsible for building and parsing PTZ compatibility-related messages.
 * Handles GetCompatibleConfigurations requests and responses.
 */
abstract class PtzCompatibilityRequests {
    /**
     * Helper for building and parsing compatible configurations requests.
     */
    companion object CompatibilityHelper {
        /**
         * Builds the SOAP request to get compatible configurations for a profile.
         *
         * @param profile The [ProfileHandle] containing the profile token.
         * @return The SOAP request as a String.
         */
        fun buildCompatibleConfigurationsRequest(profile: ProfileHandle): String {
            // The profile token is the only child element, inside the ONVIF PTZ ver20 namespace.
            return "<GetCompatibleConfigurations xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>${profile.token}</ProfileToken></GetCompatibleConfigurations>"
        }

        /**
         * Parses the SOAP response for compatible configurations and updates the ptzConfigurationInfo object.
         *
         * @param response The SOAP response as a String.
         * @param ptzConfigurationInfo The [PtzSpaceInfo] object to update.
         * @return True if parsing succeeded, false otherwise.
         */
        fun parseCompatibleConfigurations(response: String, ptzConfigurationInfo: PtzSpaceInfo): Boolean {
            // Compatible-configuration responses use the PTZ configuration parser, so the same tag
            // rules and the same true/false outcome apply.
            return PtzConfigurationParser.parseConfigurations(response, ptzConfigurationInfo)
        }
    }
}
