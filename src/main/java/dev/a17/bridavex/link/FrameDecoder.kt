/*
 * Decodes H.264 frames into YUV images with MediaCodec and passes at most one image to the
 * callback per interval. feed builds the decoder the first time it gets a frame that holds both an
 * SPS and a PPS. It then queues each frame as Annex B data and drains all ready output without
 * blocking. The synthetic timestamp inUs and the throttle clock last carry over between calls.
 * close releases the codec and clears it, so the next feed waits again for a frame with an SPS and
 * a PPS.
 */
package dev.a17.bridavex.link

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Decodificador H.264 con MediaCodec. Entrega al callback como mucho una imagen YUV cada everyMs;
 * la imagen se cierra al volver del callback (no se encolan).
 */
class FrameDecoder(private val everyMs: Long, private val onImage: (Image) -> Unit) {
    private var codec: MediaCodec? = null
    private var inUs = 0L
    private var last = 0L
    private val info = MediaCodec.BufferInfo()

    fun feed(nals: List<ByteArray>) {
        if (codec == null) {
            // The NAL type is the low five bits of the header byte: 7 is SPS and 8 is PPS. Frames
            // that lack either one are dropped until both arrive in the same frame.
            val sps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 7 } ?: return
            val pps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 8 } ?: return
            // If the SPS can't be parsed, the size falls back to 1920x1080.
            val (w, h) = H264Sps.size(sps) ?: (1920 to 1080)
            val start = byteArrayOf(0, 0, 0, 1)
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                // The codec-specific data is given with a four-byte start code in front.
                setByteBuffer("csd-0", ByteBuffer.wrap(start + sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(start + pps))
                setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            }
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                .also { it.configure(fmt, null, null, 0); it.start() }
        }
        val c = codec ?: return
        // Builds Annex B data: each NAL gets a 00 00 00 01 start code, and all of them are joined
        // into one input buffer.
        val data = ByteArrayOutputStream().apply { for (n in nals) { write(byteArrayOf(0, 0, 0, 1)); write(n) } }.toByteArray()
        // Waits up to 20 ms for an input slot. If none is free, this frame is skipped, but output
        // is still drained.
        val idx = c.dequeueInputBuffer(20000)
        if (idx >= 0) {
            c.getInputBuffer(idx)!!.apply { clear(); put(data) }
            c.queueInputBuffer(idx, 0, data.size, inUs, 0)
            // Each queued frame adds a fixed 33333 µs to the timestamp, about 30 fps, whatever the
            // stream's own clock says.
            inUs += 33333
        }
        while (true) {
            // With timeout 0 the call returns at once. When no output is ready it gives a negative
            // code, which ends the loop through the else branch.
            val out = c.dequeueOutputBuffer(info, 0)
            when {
                out >= 0 -> {
                    val now = System.currentTimeMillis()
                    // Example: with everyMs = 500 and frames about 33 ms apart, roughly one
                    // decoded frame in 15 reaches the callback, and the others are released
                    // unseen.
                    if (now - last >= everyMs) {
                        last = now
                        // use closes the Image once onImage returns, so the callback must not keep
                        // it.
                        c.getOutputImage(out)?.use(onImage)
                    }
                    c.releaseOutputBuffer(out, false)
                }
                // cambios de buffers o de formato: seguir drenando la salida
                out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {}
                else -> return
            }
        }
    }

    /**
     * Each step is wrapped on its own, so release is still tried if stop fails.
     */
    fun close() { runCatching { codec?.stop() }; runCatching { codec?.release() }; codec = null }
}
