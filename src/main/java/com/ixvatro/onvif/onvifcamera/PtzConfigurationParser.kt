package com.ixvatro.onvif.onvifcamera

import android.util.Range
import java.io.IOException
import java.io.StringReader
import java.util.HashMap
import javax.vecmath.Vector2f
import onvif.model.PtzSpaceInfo
import org.norlevan.ngn.utils.LogUtil
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Handles parsing of PTZ Configuration parameters from SOAP responses.
 * Reads limits and default values.
 */
abstract class PtzConfigurationParser {
    /**
     * Helper for parsing PTZ configuration parameters.
     */
    companion object ConfigurationParsing {
        /**
         * Builds the SOAP request to get PTZ configurations.
         *
         * @return The SOAP request as a String.
         */
        fun buildGetConfigurationsRequest(): String {
            // An empty GetConfigurations element in the PTZ ver20 namespace asks for every PTZ
            // configuration.
            return "<GetConfigurations xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"></GetConfigurations>"
        }

        /**
         * Parses the SOAP response for PTZ configurations and updates the provided [PtzSpaceInfo] object.
         *
         * @param response The SOAP response as a String.
         * @param ptzConfigurationInfo The [PtzSpaceInfo] object to update.
         * @return True if parsing was successful, false otherwise.
         */
        fun parseConfigurations(response: String, ptzConfigurationInfo: PtzSpaceInfo): Boolean {
            val factory: XmlPullParserFactory
            var xpp: XmlPullParser
            try {
                factory = XmlPullParserFactory.newInstance()
                // With namespace awareness, xpp.name gives the local name without prefix, so a tag
                // like tt:PanTilt matches the unprefixed constants.
                factory.isNamespaceAware = true
                xpp = factory.newPullParser()
                xpp.setInput(StringReader(response))
                var eventType = xpp.eventType
                // Every matching start tag overwrites fields on ptzConfigurationInfo, so with
                // several PTZConfiguration elements the last value read for each field is kept.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                        "onvif",
                        "@parseXML " + xpp.name
                    )
                    if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.PTZ_CONFIGURATION) {
                        val token = xpp.getAttributeValue(null, "token")
                        // A missing or empty token attribute leaves the earlier token in place.
                        if (!token.isNullOrEmpty()) ptzConfigurationInfo.token = token
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.DEFAULT_PTZ_TIMEOUT) {
                        xpp.next()
                        ptzConfigurationInfo.timeout = xpp.text
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.DEFAULT_PTZ_SPEED) {
                        // Step past the DefaultPTZSpeed start tag so the helper begins inside the
                        // section.
                        xpp.next()
                        parsePtzSpeed(xpp, ptzConfigurationInfo)
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.PAN_TILT_LIMITS) {
                        xpp.next()
                        val panTiltHashMap = parsePanTiltLimits(xpp)
                        ptzConfigurationInfo.panTiltRange = panTiltHashMap[ConfigurationTags.X_RANGE]
                        ptzConfigurationInfo.tiltRange = panTiltHashMap[ConfigurationTags.Y_RANGE]
                    } else if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.ZOOM_LIMITS) {
                        xpp.next()
                        ptzConfigurationInfo.zoomRange = parseZoomRange(xpp)
                    }
                    eventType = xpp.next()
                }
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
                return false
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            // True means the document was read to its end, not that any tag was found; a response
            // with none of these tags still returns true.
            return true
        }

        /**
         * Parses the DefaultPTZSpeed section and updates the [PtzSpaceInfo] object.
         *
         * @param xpp The XmlPullParser at the DefaultPTZSpeed tag.
         * @param ptzConfigurationInfo The [PtzSpaceInfo] object to update.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parsePtzSpeed(xpp: XmlPullParser, ptzConfigurationInfo: PtzSpaceInfo) {
            // The search is not bounded by the DefaultPTZSpeed end tag. It stops once both PanTilt
            // and Zoom are read, otherwise at END_DOCUMENT, and the caller continues from wherever
            // it stopped.
            var isPanTiltSet = false
            var isZoomSet = false
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                    "onvif",
                    "@retrievePTZSpeed " + xpp.name
                )
                if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.PAN_TILT) {
                    // A missing attribute gives null and non-numeric text fails in toFloat();
                    // neither exception is caught by parseConfigurations.
                    val x = xpp.getAttributeValue(null, "x").toFloat()
                    val y = xpp.getAttributeValue(null, "y").toFloat()
                    ptzConfigurationInfo.defaultPanTilt = Vector2f(x, y)
                    isPanTiltSet = true
                } else if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.ZOOM) {
                    val x = xpp.getAttributeValue(null, "x").toFloat()
                    ptzConfigurationInfo.defaultZoom = Vector2f(x, Float.MIN_VALUE)
                    isZoomSet = true
                }
                if (isPanTiltSet && isZoomSet) break
                eventType = xpp.next()
            }
        }

        /**
         * Parses the PanTiltLimits section and returns a map of ranges.
         *
         * @param xpp The XmlPullParser at the PanTiltLimits tag.
         * @return A map with "XRange" and "YRange" mapped to Range<Float> objects.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parsePanTiltLimits(xpp: XmlPullParser): HashMap<String, Range<Float>> {
            // Keys are the tag names XRange and YRange, so callers look them up with the
            // ConfigurationTags constants, and a range that was not found gives null.
            val panTiltHashMap = HashMap<String, Range<Float>>()
            var isXRangeSet = false
            var isYRangeSet = false
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                    "onvif",
                    "@retrieveXAYRange " + xpp.name
                )
                if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.X_RANGE) {
                    panTiltHashMap[xpp.name] = parseXRange(xpp)
                    isXRangeSet = true
                } else if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.Y_RANGE) {
                    panTiltHashMap[xpp.name] = parseYRange(xpp)
                    isYRangeSet = true
                }
                // Stops as soon as both ranges are read; if one is missing, the scan runs to
                // END_DOCUMENT.
                if (isXRangeSet && isYRangeSet) break
                eventType = xpp.next()
            }
            return panTiltHashMap
        }

        /**
         * Parses a section such as ZoomLimits and returns the first XRange found in it.
         *
         * @param xpp The XmlPullParser at the section's tag.
         * @return The parsed range, or null if not found.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseZoomRange(xpp: XmlPullParser): Range<Float>? {
            // Only the first XRange after the current position is taken; null when none follows
            // before END_DOCUMENT.
            var retRange: Range<Float>? = null
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                    "onvif",
                    "@retrieveXRange " + xpp.name
                )
                if (eventType == XmlPullParser.START_TAG && xpp.name == ConfigurationTags.X_RANGE) {
                    retRange = parseXRange(xpp)
                    break
                }
                eventType = xpp.next()
            }
            return retRange
        }

        /**
         * Parses the XRange section and returns a [Range] object.
         *
         * @param xpp The XmlPullParser at the XRange tag.
         * @return The parsed X range.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseXRange(xpp: XmlPullParser): Range<Float> {
            var min = Float.MIN_VALUE
            var max = Float.MAX_VALUE
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG && xpp.name == ConfigurationTags.X_RANGE) {
                if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                    "onvif",
                    "@retrieveXRange " + xpp.name
                )
                // The text is read from the event after the start tag. For an empty element that
                // event is END_TAG with null text, so the default stays. Non-numeric text throws
                // from toFloat().
                if (eventType == XmlPullParser.START_TAG && xpp.name == "Min") {
                    xpp.next()
                    val minString = xpp.text
                    if (minString != null) min = minString.toFloat()
                } else if (eventType == XmlPullParser.START_TAG && xpp.name == "Max") {
                    xpp.next()
                    val maxString = xpp.text
                    if (maxString != null) max = maxString.toFloat()
                }
                if (min != Float.MIN_VALUE && max != Float.MAX_VALUE) break
                eventType = xpp.next()
            }
            // android.util.Range throws IllegalArgumentException when min is greater than max, and
            // parseConfigurations does not catch it.
            return Range(min, max)
        }

        /**
         * Parses the YRange section and returns a [Range] object.
         *
         * @param xpp The XmlPullParser at the YRange tag.
         * @return The parsed Y range.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseYRange(xpp: XmlPullParser): Range<Float> {
            // Same reading rules as parseXRange; only the log tag and the named end tag differ.
            var min = Float.MIN_VALUE
            var max = Float.MAX_VALUE
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG && xpp.name == ConfigurationTags.Y_RANGE) {
                if (eventType == XmlPullParser.START_TAG && !xpp.name.isNullOrEmpty()) LogUtil.error(
                    "onvif",
                    "@retrieveYRange " + xpp.name
                )
                if (eventType == XmlPullParser.START_TAG && xpp.name == "Min") {
                    xpp.next()
                    val minString = xpp.text
                    if (minString != null) min = minString.toFloat()
                } else if (eventType == XmlPullParser.START_TAG && xpp.name == "Max") {
                    xpp.next()
                    val maxString = xpp.text
                    if (maxString != null) max = maxString.toFloat()
                }
                if (min != Float.MIN_VALUE && max != Float.MAX_VALUE) break
                eventType = xpp.next()
            }
            return Range(min, max)
        }

        /**
         * Tag name constants for configuration parsing.
         */
        internal object ConfigurationTags {
            /**
             * Internal so PtzNodeParser can use X_RANGE and Y_RANGE as map keys. All values are
             * local names, without namespace prefixes.
             */
            const val PTZ_CONFIGURATION = "PTZConfiguration"
            const val PAN_TILT_LIMITS = "PanTiltLimits"
            const val ZOOM_LIMITS = "ZoomLimits"

            const val DEFAULT_PTZ_TIMEOUT = "DefaultPTZTimeout"
            const val DEFAULT_PTZ_SPEED = "DefaultPTZSpeed"
            const val PAN_TILT = "PanTilt"
            const val ZOOM = "Zoom"

            const val X_RANGE = "XRange"
            const val Y_RANGE = "YRange"
        }
    }
}
