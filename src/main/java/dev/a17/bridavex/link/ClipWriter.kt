/*
 * Muxes H.264 pictures into an MP4 track, creating the MediaMuxer only at the first IDR picture
 * that carries both SPS and PPS, whose frame size sets the track format. Each later call turns the
 * 90 kHz timestamp into microseconds relative to that first picture and writes the remaining NAL
 * units with start codes. Callers feed pictures until picture returns true, then call close, which
 * reports whether a usable clip was written.
 */
package dev.a17.bridavex.link

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes H.264 pictures into an MP4 file.
 *
 * The SPS and PPS go into the track format as csd-0 and csd-1 and are left
 * out of the samples.
 */
class ClipWriter(private val file: File, private val maxMs: Long) {

    private var muxer: MediaMuxer? = null
    private var track = -1
    private var ts0 = -1L
    private var lastUs = -1L

    var pictures = 0
        private set

    /** How long the clip is so far, in milliseconds. */
    var durationMs = 0L
        private set

    /**
     * Adds one picture's NAL units at a 90 kHz timestamp. Returns true once
     * the clip has reached [maxMs].
     */
    fun picture(nals: List<ByteArray>, ts: Long): Boolean {
        // The low five bits of each NAL unit's first byte give its type: 5 is an IDR slice, 7 SPS,
        // 8 PPS, 9 an access unit delimiter.
        val kinds = nals.map { it[0].toInt() and 0x1F }
        if (muxer == null) {
            // Start only on a key frame that carries its SPS and PPS.
            if (5 !in kinds) return false
            val sps = nals.find { it[0].toInt() and 0x1F == 7 } ?: return false
            val pps = nals.find { it[0].toInt() and 0x1F == 8 } ?: return false
            val (w, h) = H264Sps.size(sps) ?: return false
            val anc = byteArrayOf(0, 0, 0, 1)
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
            fmt.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(anc + sps))
            fmt.setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(anc + pps))

            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            track = muxer!!.addTrack(fmt)
            muxer!!.start()
            ts0 = ts
        }

        // Masking to 32 bits survives timestamp wrap; 9000 ticks after ts0 give 9000*1000/90 =
        // 100000 µs, and a ts just past wraparound still yields a small positive offset.
        var us = ((ts - ts0) and 0xFFFFFFFFL) * 1000 / 90
        // Keeps sample times strictly rising, so a repeated timestamp gets one microsecond more
        // than the last.
        if (us <= lastUs) us = lastUs + 1
        lastUs = us

        // Parameter sets and access unit delimiters stay out of the samples;
        // the parameter sets are already in the track format.
        val out = ByteArrayOutputStream()
        val anc = byteArrayOf(0, 0, 0, 1)
        for (n in nals.filter { (it[0].toInt() and 0x1F) !in setOf(7, 8, 9) }) {
            out.write(anc); out.write(n)
        }
        val data = out.toByteArray()
        if (data.isEmpty()) return false

        val info = MediaCodec.BufferInfo()
        info.set(0, data.size, us, if (5 in kinds) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        muxer!!.writeSampleData(track, java.nio.ByteBuffer.wrap(data), info)
        pictures++
        durationMs = us / 1000
        return durationMs >= maxMs
    }

    fun close(): Boolean {
        val m = muxer ?: return false
        // release runs even when stop throws, and muxer is cleared so a second close returns
        // false.
        val ok = runCatching { m.stop() }.isSuccess
        runCatching { m.release() }
        muxer = null
        // A one-frame MP4 is not a clip.
        return ok && pictures > 1
    }
}
