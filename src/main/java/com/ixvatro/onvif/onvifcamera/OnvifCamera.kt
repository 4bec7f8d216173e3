package com.ixvatro.onvif.onvifcamera

import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.discovery.OnvifEndpoints
import app.discovery.ProfileHandle
import app.discovery.RequestListener
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import onvif.model.PtzNode
import onvif.model.PtzSpaceInfo
import onvif.soap.PtzRequests
import onvif.soap.StopRequests
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * One ONVIF camera: its address and login, and the SOAP requests that find its services, identity,
 * media profiles, RTSP stream URI and PTZ node, and that move it. Requests go out one after another
 * on a thread of the camera's, each signed with a WS-Security password digest; each ends in
 * [RequestListener.requestPerformed] on the main thread, where the caller picks the next step
 * (connect, device information, profiles, stream URI). Once the stream URI is known the camera
 * reads its PTZ node, configurations, presets and status by itself.
 */
open class OnvifCamera @JvmOverloads constructor(
    /** Host, host:port or the device service URL. */
    var address: String,
    val username: String,
    val password: String,
    /** Whether this camera's PTZ may be offered to the remote side of a call. */
    val isPtzEnabled: Boolean = false,
) : Comparable<OnvifCamera> {

    /** A camera known by its address alone, as discovery finds it. */
    constructor(address: String) : this(address, "", "")

    /** A media profile: its token, and the size of its video. */
    class MediaProfile(val name: String, val token: String, private val width: Int, private val height: Int) {
        fun width(): Int = width
        fun height(): Int = height
    }

    /** The PTZ actions that the menus and the remote side send, as the camera controllers name them. */
    object PtzActions {
        const val UP = "Up"
        const val DOWN = "Down"
        const val LEFT = "Left"
        const val RIGHT = "Right"
        const val LEFT_UP = "LeftUp"
        const val LEFT_DOWN = "LeftDown"
        const val RIGHT_UP = "RightUp"
        const val RIGHT_DOWN = "RightDown"
        const val RESET = "Reset"
        const val ZOOM_IN = "ZoomIn"
        const val ZOOM_OUT = "ZoomOut"
    }

    var name: String? = null
    var isSelected = false
    var streamUri: String? = null
        private set
    val mediaProfiles = ArrayList<MediaProfile>()

    private val endpoints = OnvifEndpoints()
    private var hasPtzService = false
    private val ptzNode = PtzNode()
    private val ptzConfiguration = PtzSpaceInfo()
    private val replies = HashMap<OnvifRequest.Type, String>()
    @Volatile private var requestListener: RequestListener? = null
    // one request at a time, in order; the thread ends when the camera has been idle a while
    private val worker = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setRequestListener(listener: RequestListener?) {
        requestListener = listener
    }

    fun hasProfileToken(): Boolean = mediaProfiles.isNotEmpty()

    /** True once the stream URI has been read from the camera. */
    val isConnected: Boolean
        get() = streamUri != null

    val isPanTiltSupported: Boolean
        get() = ptzNode.continuousPanTiltVelocitySpaceXRange != null

    val isZoomSupported: Boolean
        get() = ptzNode.continuousZoomVelocitySpaceXRange != null

    val isPtzSupported: Boolean
        get() = isPanTiltSupported || isZoomSupported

    /** Starts the chain of requests with the services of the device. */
    fun connect() = send(OnvifRequest("<GetServices xmlns=\"$DEVICE_NS\"><IncludeCapability>false</IncludeCapability></GetServices>", OnvifRequest.Type.GetServices))

    fun getDeviceInformation() = send(OnvifRequest("<GetDeviceInformation xmlns=\"$DEVICE_NS\"/>", OnvifRequest.Type.GetDeviceInformation))

    fun getProfiles() = send(OnvifRequest("<GetProfiles xmlns=\"$MEDIA2_NS\"><Type>All</Type></GetProfiles>", OnvifRequest.Type.GetProfiles))

    fun getProfiles10() = send(OnvifRequest("<GetProfiles xmlns=\"$MEDIA_NS\"/>", OnvifRequest.Type.GetProfiles10))

    fun createProfiles() = send(OnvifRequest("<CreateProfile xmlns=\"$MEDIA2_NS\"><Name>$PROFILE_NAME</Name></CreateProfile>", OnvifRequest.Type.CreateProfiles))

    fun requestStreamUri() = send(OnvifRequest("<GetStreamUri xmlns=\"$MEDIA2_NS\"><Protocol>RTSP</Protocol><ProfileToken>${profileToken()}</ProfileToken></GetStreamUri>", OnvifRequest.Type.GetStreamURI))

    fun getPtzNodes(): PtzNode = ptzNode

    fun getPtzConfiguration(): PtzSpaceInfo = ptzConfiguration

    fun getPtzCompatibleConfigurations(): PtzSpaceInfo = ptzConfiguration

    fun getPtzMetadataConfiguration(): String? = replies[OnvifRequest.Type.PTZMetadataConfiguration]

    fun getPtzPreset(): String? = replies[OnvifRequest.Type.PTZGetPreset]

    fun getPtzStatus(): String? = replies[OnvifRequest.Type.PTZStatus]

    /** Moves until [stopMovement] when [continuous], else one step; zoom actions zoom. */
    fun startMove(direction: String, continuous: Boolean) {
        if (direction == PtzActions.RESET) return resetPosition()
        val (x, y, zoom) = vector(direction) ?: return
        val space = if (zoom != 0f) "<Zoom x=\"$zoom\" xmlns=\"$SCHEMA_NS\"/>" else "<PanTilt x=\"$x\" y=\"$y\" xmlns=\"$SCHEMA_NS\"/>"
        val body = if (continuous) "<ContinuousMove xmlns=\"$PTZ_NS\"><ProfileToken>${profileToken()}</ProfileToken><Velocity>$space</Velocity></ContinuousMove>"
        else "<RelativeMove xmlns=\"$PTZ_NS\"><ProfileToken>${profileToken()}</ProfileToken><Translation>$space</Translation></RelativeMove>"
        send(OnvifRequest(body, OnvifRequest.Type.PTZMove))
    }

    fun moveOnce(direction: String) = startMove(direction, false)

    fun stopMovement(panTilt: Boolean) = send(OnvifRequest(StopRequests.buildStop(profileToken(), panTilt), OnvifRequest.Type.PTZStop))

    fun resetPosition() = send(OnvifRequest("<GotoHomePosition xmlns=\"$PTZ_NS\"><ProfileToken>${profileToken()}</ProfileToken></GotoHomePosition>", OnvifRequest.Type.PTZHome))

    fun setPreset(preset: String) = send(OnvifRequest(PtzRequests.buildSetPreset(profileToken(), preset), OnvifRequest.Type.PTZSetPreset))

    fun gotoPreset(preset: String) = send(OnvifRequest("<GotoPreset xmlns=\"$PTZ_NS\"><ProfileToken>${profileToken()}</ProfileToken><PresetToken>$preset</PresetToken></GotoPreset>", OnvifRequest.Type.PTZGotoPreset))

    override fun compareTo(other: OnvifCamera): Int = address.compareTo(other.address)

    private fun profileToken(): String = mediaProfiles.firstOrNull()?.token ?: ""

    private fun vector(direction: String): Triple<Float, Float, Float>? = when (direction) {
        PtzActions.UP -> Triple(0f, SPEED, 0f)
        PtzActions.DOWN -> Triple(0f, -SPEED, 0f)
        PtzActions.LEFT -> Triple(-SPEED, 0f, 0f)
        PtzActions.RIGHT -> Triple(SPEED, 0f, 0f)
        PtzActions.LEFT_UP -> Triple(-SPEED, SPEED, 0f)
        PtzActions.LEFT_DOWN -> Triple(-SPEED, -SPEED, 0f)
        PtzActions.RIGHT_UP -> Triple(SPEED, SPEED, 0f)
        PtzActions.RIGHT_DOWN -> Triple(SPEED, -SPEED, 0f)
        PtzActions.ZOOM_IN -> Triple(0f, 0f, SPEED)
        PtzActions.ZOOM_OUT -> Triple(0f, 0f, -SPEED)
        else -> null
    }

    private fun send(request: OnvifRequest) {
        worker.execute {
            val response = OnvifResponse(request)
            try {
                val connection = URL(serviceUrl(request.type)).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
                connection.outputStream.use { it.write(envelope(request.xml).toByteArray()) }
                val ok = connection.responseCode == HttpURLConnection.HTTP_OK
                val text = (if (ok) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) } ?: ""
                connection.disconnect()
                response.setResult(!ok, text)
                if (ok) read(request.type, text, response)
            } catch (e: IOException) {
                response.setResult(true, e.toString())
            } catch (e: RuntimeException) {
                response.setResult(true, e.toString())
            }
            mainHandler.post { requestListener?.requestPerformed(response) }
            if (!response.isFailed) continuePtzChain(request.type)
        }
    }

    /** Takes what the reply tells into this camera; the label says it in a few words. */
    private fun read(type: OnvifRequest.Type, xml: String, response: OnvifResponse) {
        val elements = elements(xml)
        fun text(name: String) = elements.firstOrNull { it.name == name }?.text?.trim()
        when (type) {
            OnvifRequest.Type.GetServices -> {
                var namespace = ""
                for (element in elements) {
                    if (element.name == "Namespace") namespace = element.text.trim()
                    if (element.name != "XAddr") continue
                    val path = URL(element.text.trim()).path
                    when (namespace) {
                        MEDIA2_NS -> endpoints.media = path
                        MEDIA_NS -> if (endpoints.media == endpoints.deviceService) endpoints.media = path
                        PTZ_NS -> { endpoints.ptz = path; hasPtzService = true }
                        IMAGING_NS -> endpoints.imaging = path
                        EVENTS_NS -> endpoints.events = path
                        ANALYTICS_NS -> endpoints.analytics = path
                    }
                }
                response.setLabel("Services read")
            }
            OnvifRequest.Type.GetDeviceInformation -> {
                if (name.isNullOrEmpty()) name = listOfNotNull(text("Manufacturer"), text("Model")).joinToString(" ")
                response.setLabel("Device: $name")
            }
            OnvifRequest.Type.GetProfiles, OnvifRequest.Type.GetProfiles10 -> {
                mediaProfiles.clear()
                var token: String? = null
                var profileName = ""
                var width = 0
                fun add(height: Int) {
                    token?.let { mediaProfiles.add(MediaProfile(profileName, it, width, height)) }
                    token = null
                }
                for (element in elements) {
                    when {
                        element.name == "Profiles" -> { add(0); token = element.token; profileName = ""; width = 0 }
                        element.name == "Name" && profileName.isEmpty() -> profileName = element.text.trim()
                        element.name == "Width" && width == 0 -> width = element.text.trim().toInt()
                        element.name == "Height" && token != null && width != 0 -> add(element.text.trim().toInt())
                    }
                }
                add(0)
                if (mediaProfiles.isEmpty()) response.setResult(true, xml)
                response.setLabel("${mediaProfiles.size} profiles")
            }
            OnvifRequest.Type.CreateProfiles -> text("Token")?.let { mediaProfiles.add(0, MediaProfile(PROFILE_NAME, it, 0, 0)) }
            OnvifRequest.Type.GetStreamURI -> {
                streamUri = text("Uri")
                if (streamUri == null) response.setResult(true, xml)
                response.setLabel("Stream URI: $streamUri")
            }
            OnvifRequest.Type.PTZNodes -> PtzNodeParser.parseNodes(xml, ptzNode)
            OnvifRequest.Type.PTZConfiguration -> PtzConfigurationParser.parseConfigurations(xml, ptzConfiguration)
            OnvifRequest.Type.PTZCompatibleConfigurations -> PtzCompatibilityRequests.parseCompatibleConfigurations(xml, ptzConfiguration)
            else -> replies[type] = xml
        }
    }

    /** After the stream URI, the PTZ facts are read one after another when the camera has PTZ. */
    private fun continuePtzChain(done: OnvifRequest.Type) {
        if (!hasPtzService) return
        val body = when (done) {
            OnvifRequest.Type.GetStreamURI -> PtzNodeParser.buildGetNodesRequest()
            OnvifRequest.Type.PTZNodes -> PtzConfigurationParser.buildGetConfigurationsRequest()
            OnvifRequest.Type.PTZConfiguration -> PtzCompatibilityRequests.buildCompatibleConfigurationsRequest(ProfileHandle(PROFILE_NAME, profileToken()))
            OnvifRequest.Type.PTZCompatibleConfigurations -> "<GetMetadataConfigurations xmlns=\"$MEDIA_NS\"/>"
            OnvifRequest.Type.PTZMetadataConfiguration -> "<GetPresets xmlns=\"$PTZ_NS\"><ProfileToken>${profileToken()}</ProfileToken></GetPresets>"
            OnvifRequest.Type.PTZGetPreset -> "<GetStatus xmlns=\"$PTZ_NS\"><ProfileToken>${profileToken()}</ProfileToken></GetStatus>"
            else -> return
        }
        send(OnvifRequest(body, PTZ_CHAIN[PTZ_CHAIN.indexOf(done) + 1]))
    }

    private fun serviceUrl(type: OnvifRequest.Type): String {
        val base = if (address.startsWith("http")) URL(address).let { "${it.protocol}://${it.authority}" } else "http://$address"
        val path = when (type) {
            OnvifRequest.Type.GetServices, OnvifRequest.Type.GetDeviceInformation -> endpoints.deviceService
            OnvifRequest.Type.GetProfiles, OnvifRequest.Type.GetProfiles10, OnvifRequest.Type.CreateProfiles,
            OnvifRequest.Type.GetStreamURI, OnvifRequest.Type.PTZMetadataConfiguration -> endpoints.media
            else -> endpoints.ptz
        }
        return base + path
    }

    /** The SOAP envelope with a WS-Security UsernameToken: Base64(SHA-1(nonce + created + password)). */
    private fun envelope(body: String): String {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val sha1 = MessageDigest.getInstance("SHA-1")
        sha1.update(nonce)
        sha1.update(created.toByteArray())
        val digest = Base64.encodeToString(sha1.digest(password.toByteArray()), Base64.NO_WRAP)
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>" +
            "<Security s:mustUnderstand=\"1\" xmlns=\"$WSSE_NS\"><UsernameToken><Username>$username</Username>" +
            "<Password Type=\"$PASSWORD_DIGEST\">$digest</Password>" +
            "<Nonce EncodingType=\"$BASE64_BINARY\">${Base64.encodeToString(nonce, Base64.NO_WRAP)}</Nonce>" +
            "<Created xmlns=\"$WSU_NS\">$created</Created></UsernameToken></Security></s:Header><s:Body>$body</s:Body></s:Envelope>"
    }

    private class Element(val name: String, val token: String?) {
        var text = ""
    }

    /** Every element of the document in order, by local name, with its token attribute and text. */
    private fun elements(xml: String): List<Element> {
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        parser.setInput(StringReader(xml))
        val all = ArrayList<Element>()
        val open = ArrayDeque<Element>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> Element(parser.name, parser.getAttributeValue(null, "token")).also { all.add(it); open.addLast(it) }
                XmlPullParser.TEXT -> open.lastOrNull()?.let { it.text += parser.text }
                XmlPullParser.END_TAG -> open.removeLastOrNull()
            }
            event = parser.next()
        }
        return all
    }

    companion object {
        private const val TIMEOUT_MS = 10000
        private const val SPEED = 0.5f
        private const val PROFILE_NAME = "FacePro"
        private const val DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl"
        private const val MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl"
        private const val MEDIA2_NS = "http://www.onvif.org/ver20/media/wsdl"
        private const val PTZ_NS = "http://www.onvif.org/ver20/ptz/wsdl"
        private const val IMAGING_NS = "http://www.onvif.org/ver20/imaging/wsdl"
        private const val EVENTS_NS = "http://www.onvif.org/ver10/events/wsdl"
        private const val ANALYTICS_NS = "http://www.onvif.org/ver20/analytics/wsdl"
        private const val SCHEMA_NS = "http://www.onvif.org/ver10/schema"
        private const val WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
        private const val WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
        private const val PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"
        private const val BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"
        private val PTZ_CHAIN = listOf(
            OnvifRequest.Type.GetStreamURI, OnvifRequest.Type.PTZNodes, OnvifRequest.Type.PTZConfiguration,
            OnvifRequest.Type.PTZCompatibleConfigurations, OnvifRequest.Type.PTZMetadataConfiguration,
            OnvifRequest.Type.PTZGetPreset, OnvifRequest.Type.PTZStatus,
        )
    }
}
