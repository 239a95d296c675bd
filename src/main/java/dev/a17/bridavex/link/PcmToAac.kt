/*
 * Converts PCM chunks with a Pcm set up for the input rate and 16 kHz, feeds them to a MediaCodec
 * AAC-LC encoder at 32 kbps, and passes each encoded frame to onAdts once an ADTS header is added.
 * feed builds the encoder on first use and rebuilds it whenever the input rate changes. drain runs
 * after each queued input and on each stall, so output is pulled in step with input. Any exception
 * turns the encoder off for good through failed.
 */
package dev.a17.bridavex.link

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Encodes 16-bit PCM into 16 kHz mono AAC and hands each encoded frame out wrapped in an ADTS header.
 */
class PcmToAac(private val onAdts: (ByteArray) -> Unit) {

    private var encoder: MediaCodec? = null
    private var pcm: Pcm? = null
    private var rate = 0
    /**
     * Presentation time in microseconds for the next queued input. Each queue advances it by the
     * number of samples queued, counted at 16 kHz.
     */
    private var us = 0L
    /**
     * Reused for every output dequeue; drain reads its size, offset and flags.
     */
    private val info = MediaCodec.BufferInfo()
    var failed = false
        private set

    fun feed(samples: ShortArray, inRate: Int) {
        if (failed) return
        try {
            // A new rate tears down the old encoder and converter, because the converter is built
            // for a single input rate.
            if (encoder == null || rate != inRate) {
                close()
                rate = inRate
                pcm = Pcm(inRate, 1, 16_000)
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                }
                // Held before configure, so close() frees an encoder whose configure or start throws.
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also { encoder = it }.apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            }
            val mc = encoder!!
            val converted = pcm!!.convert(samples)
            var offset = 0
            var stalls = 0
            while (offset < converted.size) {
                val index = mc.dequeueInputBuffer(10_000)
                if (index < 0) {
                    drain()
                    // Give up on this feed after too many attempts without a free input buffer.
                    if (++stalls > 50) return
                    continue
                }
                val input = mc.getInputBuffer(index)!!.order(ByteOrder.LITTLE_ENDIAN)
                input.clear()
                // Buffer space is in bytes and each sample takes two. A 4096-byte buffer therefore
                // holds at most 2048 samples, and longer input spans several buffers.
                val n = min(converted.size - offset, input.remaining() / 2)
                input.asShortBuffer().put(converted, offset, n)
                mc.queueInputBuffer(index, 0, n * 2, us, 0)
                // For example, 1024 samples add 64,000 µs.
                us += n * 1_000_000L / 16_000
                offset += n
                // Draining after every queue frees output slots, so the encoder keeps taking
                // input.
                drain()
            }
        } catch (e: Exception) {
            // Any encoder error disables encoding for good.
            failed = true
            close()
        }
    }

    private fun drain() {
        val mc = encoder ?: return
        while (true) {
            // A zero timeout returns at once, so drain never blocks. Format-change and
            // buffer-change codes are also negative; they just loop again.
            val index = mc.dequeueOutputBuffer(info, 0)
            if (index < 0) {
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
                continue
            }
            // Codec config buffers are skipped; only encoded frames are wrapped.
            if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                val output = mc.getOutputBuffer(index)!!
                output.position(info.offset)
                output.limit(info.offset + info.size)
                val frame = ByteArray(info.size)
                output.get(frame)
                onAdts(Adts.wrap(frame, 16_000, 1, 2))
            }
            // Every dequeued buffer is released, including config and empty ones, so the encoder
            // gets its output slots back.
            mc.releaseOutputBuffer(index, false)
        }
    }

    fun close() {
        // Each call is wrapped on its own, so a stop that throws still lets release run and the
        // field still gets cleared.
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        encoder = null
    }
}
