/*
 * Builds the GetNodes request body and reads a GetNodes response in a single pull-parser pass,
 * copying the node token, the range of each movement space and the home flag into a PtzNode the
 * caller supplies. When the pass meets a known section's start tag, it moves one event forward and
 * hands the same parser to the range helpers in PtzConfigurationParser. Those helpers read ahead
 * until they find the XRange or YRange they need, and the outer loop carries on from wherever they
 * stop. Sections are therefore read strictly in document order, and nothing is ever read twice.
 */
package com.ixvatro.onvif.onvifcamera

import com.ixvatro.onvif.onvifcamera.PtzConfigurationParser.ConfigurationParsing.ConfigurationTags
import java.io.IOException
import java.io.StringReader
import onvif.model.PtzNode
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.norlevan.ngn.utils.LogUtil

/**
 * Handles parsing of PTZ Node information from SOAP responses.
 * Reads supported movement spaces and limits for each node.
 */
abstract class PtzNodeParser {
    /**
     * Helper for parsing PTZ node information.
     */
    companion object NodeParsing {
        /**
         * Builds the SOAP request to get PTZ nodes.
         *
         * @return The SOAP request as a String.
         */
        fun buildGetNodesRequest(): String {
            // An empty GetNodes element in the ver20 PTZ namespace; it carries no token, so it
            // does not select a node.
            return "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"></GetNodes>"
        }

        /**
         * Parses the SOAP response for PTZ nodes and updates the provided [PtzNode] object.
         *
         * @param response The SOAP response as a String.
         * @param ptzNode The [PtzNode] object to update.
         * @return True if parsing was successful, false otherwise.
         */
        fun parseNodes(response: String, ptzNode: PtzNode): Boolean {
            val factory: XmlPullParserFactory
            var xpp: XmlPullParser
            try {
                factory = XmlPullParserFactory.newInstance()
                // With namespace awareness on, xpp.name is the local name, so a prefixed tag such
                // as tptz:PTZNode still matches the bare constants in NodeTags.
                factory.isNamespaceAware = true
                xpp = factory.newPullParser()
                xpp.setInput(StringReader(response))
                var eventType = xpp.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Logs every start-tag name at error level; this only aids diagnosis and does
                    // not change what is parsed.
                    if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                        "onvif",
                        "@parseXML " + xpp.name
                    )
                    // Each PTZNode, and each later section, overwrites the earlier values, so when
                    // a response holds several nodes, the last one read wins field by field.
                    if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.PTZ_NODE) {
                        val token = xpp.getAttributeValue(null, "token")
                        // A missing or empty token attribute leaves the token already held by
                        // ptzNode unchanged.
                        if (!token.isNullOrEmpty()) ptzNode.setToken(token)
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.ABSOLUTE_PAN_TILT_POSITION_SPACE) {
                        xpp.next()
                        // The helper does not stop at this section's end tag: it reads on until it
                        // has seen both an XRange and a YRange. A missing key gives null, and that
                        // null is passed to the setter.
                        val panTiltHashMap = PtzConfigurationParser.parsePanTiltLimits(xpp)
                        ptzNode.setAbsolutePanTiltPositionSpaceXRange(panTiltHashMap[ConfigurationTags.X_RANGE])
                        ptzNode.setAbsolutePanTiltPositionSpaceYRange(panTiltHashMap[ConfigurationTags.Y_RANGE])
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.ABSOLUTE_ZOOM_POSITION_SPACE) {
                        xpp.next()
                        // parseZoomRange returns the first XRange found after this point, or null
                        // if the document ends first.
                        ptzNode.setAbsoluteZoomPositionSpaceXRange(PtzConfigurationParser.parseZoomRange(xpp))
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.RELATIVE_PAN_TILT_TRANSLATION_SPACE) {
                        xpp.next()
                        val panTiltHashMap = PtzConfigurationParser.parsePanTiltLimits(xpp)
                        ptzNode.setRelativePanTiltTranslationSpaceXRange(panTiltHashMap[ConfigurationTags.X_RANGE])
                        ptzNode.setRelativePanTiltTranslationSpaceYRange(panTiltHashMap[ConfigurationTags.Y_RANGE])
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.RELATIVE_ZOOM_TRANSLATION_SPACE) {
                        xpp.next()
                        ptzNode.setRelativeZoomTranslationSpaceXRange(PtzConfigurationParser.parseZoomRange(xpp))
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.CONTINUOUS_PAN_TILT_VELOCITY_SPACE) {
                        xpp.next()
                        val panTiltHashMap = PtzConfigurationParser.parsePanTiltLimits(xpp)
                        ptzNode.setContinuousPanTiltVelocitySpaceXRange(panTiltHashMap[ConfigurationTags.X_RANGE])
                        ptzNode.setContinuousPanTiltVelocitySpaceYRange(panTiltHashMap[ConfigurationTags.Y_RANGE])
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.CONTINUOUS_ZOOM_VELOCITY_SPACE) {
                        xpp.next()
                        ptzNode.setContinuousZoomVelocitySpaceXRange(PtzConfigurationParser.parseZoomRange(xpp))
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.PAN_TILT_SPEED_SPACE) {
                        xpp.next()
                        // Read with the single-XRange helper, so only the XRange of this space is
                        // stored; its YRange falls through the outer loop unmatched.
                        ptzNode.setPanTiltSpeedSpaceXRange(PtzConfigurationParser.parseZoomRange(xpp))
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.ZOOM_SPEED_SPACE) {
                        xpp.next()
                        ptzNode.setZoomSpeedSpaceXRange(PtzConfigurationParser.parseZoomRange(xpp))
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == NodeTags.HOME_SUPPORTED) {
                        // Moves to the element's text; for an empty element, the parser lands on
                        // the end tag, where text is null and the flag is left unset.
                        xpp.next()
                        val homeSupported = xpp.text
                        // The match ignores case, so "TRUE" gives true, while any other text, such
                        // as "1", gives false.
                        if (homeSupported != null) ptzNode.setHomeSupported(
                            homeSupported.lowercase() == "true")
                    }
                    // Advances past wherever the branch above left the parser, which after a
                    // helper call may be deep inside the section.
                    eventType = xpp.next()
                }
            } catch (e: XmlPullParserException) {
                // Returns false on a malformed document or a read error, but any fields already
                // written to ptzNode stay set.
                e.printStackTrace()
                return false
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Tag name constants for node parsing.
         */
        private object NodeTags {
            const val PTZ_NODE = "PTZNode"

            const val ABSOLUTE_PAN_TILT_POSITION_SPACE = "AbsolutePanTiltPositionSpace"
            const val ABSOLUTE_ZOOM_POSITION_SPACE = "AbsoluteZoomPositionSpace"

            const val RELATIVE_PAN_TILT_TRANSLATION_SPACE = "RelativePanTiltTranslationSpace"
            const val RELATIVE_ZOOM_TRANSLATION_SPACE = "RelativeZoomTranslationSpace"

            const val CONTINUOUS_PAN_TILT_VELOCITY_SPACE = "ContinuousPanTiltVelocitySpace"
            const val CONTINUOUS_ZOOM_VELOCITY_SPACE = "ContinuousZoomVelocitySpace"

            const val PAN_TILT_SPEED_SPACE = "PanTiltSpeedSpace"
            const val ZOOM_SPEED_SPACE = "ZoomSpeedSpace"
            const val HOME_SUPPORTED = "HomeSupported"
        }
    }
}
