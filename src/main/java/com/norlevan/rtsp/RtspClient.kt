package com.norlevan.rtsp

import android.net.Uri
import android.util.Base64
import android.view.Surface
import com.norlevan.rtsp.codec.VideoDecodeThread
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue

/**
 * Plays the H.264 video of an RTSP stream onto a Surface: OPTIONS, DESCRIBE, SETUP and PLAY over
 * one TCP connection, RTP interleaved on that connection, the NAL units rebuilt from RTP and handed
 * to a [VideoDecodeThread]. Basic and Digest authentication are answered with the given login.
 */
class RtspClient {

    interface RtspListener {
        fun onRtspStatusConnecting()
        fun onRtspStatusConnected()
        fun onRtspStatusDisconnecting()
        fun onRtspStatusDisconnected()
        fun onRtspStatusFailedUnauthorized()
        fun onRtspStatusFailed(message: String?)
    }

    private class Response(val code: Int, val headers: Map<String, String>, val body: String)

    @Volatile private var rtspListener: RtspListener? = null
    @Volatile private var decoderListener: VideoDecodeThread.VideoDecodeListener? = null
    @Volatile private var playback = true
    @Volatile private var initWithKeyFrame = true
    @Volatile private var socket: Socket? = null
    // the session now running: one that was stopped may still be closing while the next one starts
    @Volatile private var currentSession: Any? = null
    private var cSeq = 0
    private var authorization: String? = null
    private var authChallenge: String? = null
    private var authUser = ""
    private var authPass = ""

    /** True from [play] until the session ends or [stop] is called. */
    @Volatile var isStreaming = false
        private set

    fun setRtspListener(listener: RtspListener?) {
        rtspListener = listener
    }

    fun setDecoderListener(listener: VideoDecodeThread.VideoDecodeListener?) {
        decoderListener = listener
    }

    /**
     * Whether received frames go to the decoder ([playback]) and whether decoding waits for the
     * first key frame ([initWithKeyFrame]); both may change while the stream runs.
     */
    fun setPlayback(playback: Boolean, initWithKeyFrame: Boolean) {
        this.playback = playback
        this.initWithKeyFrame = initWithKeyFrame
    }

    /** Connects on a thread of its own and plays until [stop] or the end of the stream. */
    fun play(surface: Surface, uri: Uri, username: String, password: String, userAgent: String) {
        if (isStreaming) return
        val token = Any()
        currentSession = token
        isStreaming = true
        Thread({ runSession(token, surface, uri, username, password, userAgent) }, "RtspClient").start()
    }

    /** Ends the session: the reading stops, TEARDOWN goes out and the connection closes. */
    fun stop() {
        isStreaming = false
        try {
            socket?.shutdownInput()
        } catch (e: IOException) {
            socket?.close()
        }
    }

    private fun active(token: Any) = isStreaming && currentSession === token

    private fun runSession(token: Any, surface: Surface, uri: Uri, username: String, password: String, userAgent: String) {
        val listener = rtspListener
        listener?.onRtspStatusConnecting()
        var decoder: VideoDecodeThread? = null
        try {
            Socket().use { s ->
                socket = s
                s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else DEFAULT_PORT), TIMEOUT_MS)
                s.soTimeout = TIMEOUT_MS
                val input = DataInputStream(BufferedInputStream(s.getInputStream()))
                val output = s.getOutputStream()
                val url = uri.toString().replaceFirst(Regex("//[^@/]*@"), "//")
                val user = username.ifEmpty { uri.userInfo?.substringBefore(':') ?: "" }
                val pass = password.ifEmpty { uri.userInfo?.substringAfter(':', "") ?: "" }
                authorization = null
                request(input, output, "OPTIONS", url, userAgent)
                var describe = request(input, output, "DESCRIBE", url, userAgent, "Accept: application/sdp\r\n")
                if (describe.code == 401 && user.isNotEmpty()) {
                    authChallenge = describe.headers["www-authenticate"]
                    authUser = user
                    authPass = pass
                    authorization = authorize(authChallenge, user, pass, "DESCRIBE", url)
                    describe = request(input, output, "DESCRIBE", url, userAgent, "Accept: application/sdp\r\n")
                }
                if (describe.code == 401) {
                    listener?.onRtspStatusFailedUnauthorized()
                    return
                }
                if (describe.code != 200) throw IOException("DESCRIBE failed: ${describe.code}")
                val sdp = Sdp(describe.body)
                val trackUrl = resolveControl(describe.headers["content-base"] ?: url, sdp.videoControl)
                val setup = request(input, output, "SETUP", trackUrl, userAgent, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
                if (setup.code != 200) throw IOException("SETUP failed: ${setup.code}")
                val session = setup.headers["session"]?.substringBefore(';')?.trim() ?: ""
                val play = request(input, output, "PLAY", url, userAgent, "Session: $session\r\nRange: npt=0.000-\r\n")
                if (play.code != 200) throw IOException("PLAY failed: ${play.code}")
                listener?.onRtspStatusConnected()

                val frames = LinkedBlockingQueue<ByteArray>(FRAME_QUEUE_SIZE)
                decoder = VideoDecodeThread(surface, "video/avc", sdp.width, sdp.height, sdp.sps, sdp.pps, frames, decoderListener)
                decoder!!.start()
                receive(token, input, frames) { request(null, output, "OPTIONS", url, userAgent, "Session: $session\r\n") }
                // stopped here rather than by the server: say goodbye on the still open connection
                if (!active(token)) request(null, output, "TEARDOWN", url, userAgent, "Session: $session\r\n")
            }
        } catch (e: IOException) {
            if (active(token)) listener?.onRtspStatusFailed(e.message)
        } catch (e: RuntimeException) {
            listener?.onRtspStatusFailed(e.message)
        } finally {
            listener?.onRtspStatusDisconnecting()
            decoder?.stopAsync()
            if (currentSession === token) {
                isStreaming = false
                socket = null
            }
            listener?.onRtspStatusDisconnected()
        }
    }

    /**
     * Reads interleaved RTP until the connection closes, queueing each NAL unit rebuilt from it;
     * [keepAlive] runs every half minute so that the server keeps the session.
     */
    private fun receive(token: Any, input: DataInputStream, frames: LinkedBlockingQueue<ByteArray>, keepAlive: () -> Unit) {
        val nal = ByteArrayOutputStream()
        var keyFrameSeen = false
        var lastKeepAlive = System.currentTimeMillis()
        while (active(token)) {
            if (System.currentTimeMillis() - lastKeepAlive > KEEP_ALIVE_MS) {
                keepAlive()
                lastKeepAlive = System.currentTimeMillis()
            }
            val first = input.read()
            if (first < 0) return
            if (first != '$'.code) {
                // an RTSP reply (for example to TEARDOWN) between RTP packets: skip its header lines
                while (readLine(input).isNotEmpty()) { }
                continue
            }
            val channel = input.readUnsignedByte()
            val packet = ByteArray(input.readUnsignedShort())
            input.readFully(packet)
            if (channel != 0 || packet.size <= RTP_HEADER) continue
            val csrcCount = packet[0].toInt() and 0x0f
            val payload = RTP_HEADER + 4 * csrcCount
            if (payload >= packet.size) continue
            val type = packet[payload].toInt() and 0x1f
            val units = ArrayList<ByteArray>()
            when (type) {
                in 1..23 -> units.add(packet.copyOfRange(payload, packet.size))
                STAP_A -> {
                    var i = payload + 1
                    while (i + 2 <= packet.size) {
                        val size = ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
                        if (i + 2 + size > packet.size) break
                        units.add(packet.copyOfRange(i + 2, i + 2 + size))
                        i += 2 + size
                    }
                }
                FU_A -> {
                    val header = packet[payload + 1].toInt()
                    if (header and 0x80 != 0) {
                        nal.reset()
                        nal.write((packet[payload].toInt() and 0xe0) or (header and 0x1f))
                    }
                    nal.write(packet, payload + 2, packet.size - payload - 2)
                    if (header and 0x40 != 0) units.add(nal.toByteArray())
                }
            }
            for (unit in units) {
                val unitType = unit[0].toInt() and 0x1f
                if (unitType == NAL_IDR) keyFrameSeen = true
                if (!playback || (initWithKeyFrame && !keyFrameSeen)) continue
                frames.offer(START_CODE + unit)
            }
        }
    }

    private fun request(input: DataInputStream?, output: OutputStream, method: String, url: String, userAgent: String, extra: String = ""): Response {
        val auth = authorization?.let { "Authorization: ${authorize(authChallenge, authUser, authPass, method, url)}\r\n" } ?: ""
        output.write("$method $url RTSP/1.0\r\nCSeq: ${++cSeq}\r\nUser-Agent: $userAgent\r\n$auth$extra\r\n".toByteArray())
        output.flush()
        if (input == null) return Response(0, emptyMap(), "")
        val status = readLine(input)
        val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("bad reply: $status")
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
        input.readFully(body)
        return Response(code, headers, String(body))
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) throw IOException("connection closed")
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun authorize(challenge: String?, username: String, password: String, method: String, url: String): String {
        if (challenge == null || !challenge.startsWith("Digest", true)) {
            return "Basic " + Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
        }
        val realm = param(challenge, "realm")
        val nonce = param(challenge, "nonce")
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$url")
        return "Digest username=\"$username\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$url\", response=\"${md5("$ha1:$nonce:$ha2")}\""
    }

    private fun param(header: String, name: String): String =
        Regex("$name=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun resolveControl(base: String, control: String?): String = when {
        control == null || control == "*" -> base
        control.startsWith("rtsp://") -> control
        else -> base.trimEnd('/') + "/" + control
    }

    /** The video part of a session description: its control URL, SPS and PPS, and size if given. */
    private class Sdp(text: String) {
        var videoControl: String? = null
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        var width = DEFAULT_WIDTH
        var height = DEFAULT_HEIGHT

        init {
            var inVideo = false
            for (raw in text.lines()) {
                val line = raw.trim()
                if (line.startsWith("m=")) inVideo = line.startsWith("m=video")
                if (!inVideo) continue
                when {
                    line.startsWith("a=control:") -> videoControl = line.substringAfter("a=control:")
                    line.startsWith("a=fmtp:") -> {
                        val sets = Regex("sprop-parameter-sets=([^;\\s]+)").find(line)?.groupValues?.get(1)?.split(',')
                        sets?.getOrNull(0)?.let { sps = START_CODE + Base64.decode(it, Base64.DEFAULT) }
                        sets?.getOrNull(1)?.let { pps = START_CODE + Base64.decode(it, Base64.DEFAULT) }
                    }
                    line.startsWith("a=x-dimensions:") -> line.substringAfter(':').split(',').let {
                        width = it[0].trim().toIntOrNull() ?: width
                        height = it.getOrNull(1)?.trim()?.toIntOrNull() ?: height
                    }
                }
            }
        }
    }

    companion object {
        private const val DEFAULT_PORT = 554
        private const val TIMEOUT_MS = 10000
        private const val KEEP_ALIVE_MS = 30000
        private const val RTP_HEADER = 12
        private const val STAP_A = 24
        private const val FU_A = 28
        private const val NAL_IDR = 5
        private const val FRAME_QUEUE_SIZE = 60
        private const val DEFAULT_WIDTH = 1920
        private const val DEFAULT_HEIGHT = 1080
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
