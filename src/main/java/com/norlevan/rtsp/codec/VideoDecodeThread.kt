package com.norlevan.rtsp.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decodes the frames of [frames] (NAL units with start codes) with MediaCodec and renders them onto
 * [surface] until [stopAsync]. [width] and [height] are the size expected; the decoder's output
 * format gives the real one.
 */
class VideoDecodeThread(
    private val surface: Surface,
    private val mimeType: String,
    private val width: Int,
    private val height: Int,
    private val csd0: ByteArray?,
    private val csd1: ByteArray?,
    private val frames: BlockingQueue<ByteArray>,
    private val listener: VideoDecodeListener?,
) : Thread("VideoDecodeThread") {

    interface VideoDecodeListener {
        fun onVideoDecoderStarted()
        fun onVideoDecoderStopped()
        fun onVideoDecoderFailed(message: String?)
        fun onVideoDecoderFirstFrameRendered()
        fun onVideoDecoderFormatChanged(width: Int, height: Int)
    }

    @Volatile private var exitFlag = false

    fun stopAsync() {
        exitFlag = true
        interrupt()
    }

    override fun run() {
        var decoder: MediaCodec? = null
        try {
            decoder = MediaCodec.createDecoderByType(mimeType)
            val format = MediaFormat.createVideoFormat(mimeType, width, height)
            csd0?.let { format.setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
            csd1?.let { format.setByteBuffer("csd-1", ByteBuffer.wrap(it)) }
            decoder.configure(format, surface, null, 0)
            decoder.start()
            listener?.onVideoDecoderStarted()
            val info = MediaCodec.BufferInfo()
            var pending: ByteArray? = null
            var firstFrameRendered = false
            val start = System.nanoTime()
            while (!exitFlag) {
                if (pending == null) pending = frames.poll(WAIT_MS, TimeUnit.MILLISECONDS)
                if (pending != null) {
                    val index = decoder.dequeueInputBuffer(WAIT_US)
                    if (index >= 0) {
                        val buffer = decoder.getInputBuffer(index)!!
                        buffer.clear()
                        buffer.put(pending, 0, minOf(pending.size, buffer.capacity()))
                        decoder.queueInputBuffer(index, 0, buffer.position(), (System.nanoTime() - start) / 1000, 0)
                        pending = null
                    }
                }
                val out = decoder.dequeueOutputBuffer(info, WAIT_US)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val output = decoder.outputFormat
                    val w = if (output.containsKey("crop-right")) output.getInteger("crop-right") - output.getInteger("crop-left") + 1 else output.getInteger(MediaFormat.KEY_WIDTH)
                    val h = if (output.containsKey("crop-bottom")) output.getInteger("crop-bottom") - output.getInteger("crop-top") + 1 else output.getInteger(MediaFormat.KEY_HEIGHT)
                    listener?.onVideoDecoderFormatChanged(w, h)
                } else if (out >= 0) {
                    decoder.releaseOutputBuffer(out, info.size != 0)
                    if (!firstFrameRendered && info.size != 0) {
                        firstFrameRendered = true
                        listener?.onVideoDecoderFirstFrameRendered()
                    }
                }
            }
        } catch (e: InterruptedException) {
            // stopAsync
        } catch (e: Exception) {
            if (!exitFlag) listener?.onVideoDecoderFailed(e.message)
        } finally {
            try {
                decoder?.stop()
            } catch (e: IllegalStateException) {
            }
            decoder?.release()
            listener?.onVideoDecoderStopped()
        }
    }

    companion object {
        private const val WAIT_MS = 10L
        private const val WAIT_US = 10000L
    }
}
