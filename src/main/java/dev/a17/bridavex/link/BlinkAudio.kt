/*
 * Turns camera audio into 16 kHz Opus packets through two MediaCodec stages. feed or feedOpus
 * lazily opens a decoder matched to the first usable input, plus the Opus encoder. decode then
 * queues each frame with a synthetic timestamp and drains the decoder. Its PCM goes through Pcm,
 * built from the decoder's reported rate and channels, into encode, and drainEncoder hands each
 * packet to onOpus. Both drains share one BufferInfo, all work runs on the caller's thread, and
 * any exception sets failed and releases the codecs; close frees them otherwise.
 */
package dev.a17.bridavex.link

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

/**
 * Transcodes camera sound (ADTS AAC, MPEG audio or Opus packets) to 16 kHz mono Opus with
 * MediaCodec, handing each encoded packet to [onOpus].
 */
class BlinkAudio(
  private val bitrate: Int = 24_000,
  private val onOpus: (ByteArray) -> Unit,
) {
  /** True once decoding failed; further input is ignored. */
  var failed = false
    private set

  /**
   * Shared by both drain loops; each dequeueOutputBuffer overwrites it, so its fields are read
   * only right after their own dequeue.
   */
  private val info = MediaCodec.BufferInfo()
  private var decoder: MediaCodec? = null
  private var encoder: MediaCodec? = null

  /**
   * Advanced by a fixed frameUs per queued frame rather than by decoded length.
   */
  private var inUs = 0L        // decoder input timestamps
  private var encUs = 0L       // encoder input timestamps
  var frames = 0L              // Opus packets emitted
    private set
  var aacIn = 0L               // AAC frames (or Opus packets) fed in
    private set
  var pcmOut = 0L              // PCM samples that came out of the decoder
    private set
  var encIn = 0L               // samples actually queued to the encoder
    private set
  var peak = 0                 // loudest decoded PCM sample seen (32767 = full scale)
    private set
  private var pcm: Pcm? = null // decoder PCM → encoder input converter, set from the decoder's output format

  companion object {
    /** Opus identification header, used as csd-0 for a MediaCodec Opus decoder. */
    fun opusHead(channels: Int): ByteArray = "OpusHead".toByteArray() +
      byteArrayOf(
        1,                                  // version
        channels.toByte(),                  // channel count
        0, 0,                               // pre-skip
        0x80.toByte(), 0xBB.toByte(), 0, 0, // input sample rate 48000
        0, 0, 0)                            // output gain 0, channel mapping family 0

    /**
     * Whether MediaCodec can run AAC → 16 kHz Opus on this host: encodes two seconds of a
     * 440 Hz tone to AAC, feeds it back through a [BlinkAudio] and reports the counts.
     * Returns a one-line report for the log together with the same counts as JSON.
     */
    fun selfTest(): Report {
      // Two seconds at 16 kHz is 32 000 samples; amplitude 8000 sits near -12 dBFS, well below
      // clipping.
      val tone = ShortArray(16_000 * 2) { (8000 * sin(it * (2 * PI * 440) / 16_000)).toInt().toShort() }
      val aac = ArrayList<ByteArray>()
      val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
      try {
      enc.apply {
        configure(
          MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
          }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        start()
      }
      val info = MediaCodec.BufferInfo()
      var pos = 0; var done = false; var t = 0L
      // At most 2000 rounds, each waiting up to 10 ms for input and 10 ms for output; end of
      // stream breaks out sooner once reached.
      for (loop in 0 until 2000) {
        if (!done) enc.dequeueInputBuffer(10_000).let { i ->
          if (i >= 0) {
            val bb = enc.getInputBuffer(i)!!.apply { order(ByteOrder.LITTLE_ENDIAN); clear() }
            val n = minOf(tone.size - pos, bb.remaining() / 2)
            bb.asShortBuffer().put(tone, pos, n)
            pos += n
            // The last chunk carries the end-of-stream flag with its data, and done stops further
            // input requests.
            if (pos >= tone.size) { enc.queueInputBuffer(i, 0, n * 2, t, MediaCodec.BUFFER_FLAG_END_OF_STREAM); done = true }
            else enc.queueInputBuffer(i, 0, n * 2, t, 0)
            // Integer division makes the step 62 µs per sample, so a 1024-sample buffer moves t by
            // 63 488 µs.
            t += n * (1_000_000L / 16_000)
          }
        }
        val o = enc.dequeueOutputBuffer(info, 10_000)
        if (o >= 0) {
          // Codec config buffers are skipped; each raw AAC frame gets an ADTS header so feed's
          // type-15 path can parse it like camera input.
          if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
            val bb = enc.getOutputBuffer(o)!!.apply { position(info.offset); limit(info.offset + info.size) }
            aac += Adts.wrap(ByteArray(info.size).also(bb::get), 16_000, 1)
          }
          val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
          enc.releaseOutputBuffer(o, false)
          if (end) break
        }
      }
      } finally { runCatching { enc.stop() }; enc.release() }
      var opus = 0; var opusBytes = 0
      val probe = BlinkAudio(onOpus = { opus++; opusBytes += it.size })
      // Three ADTS frames are joined per call to exercise Adts.frames splitting a chunk; the last
      // group may hold fewer.
      aac.chunked(3).forEach { probe.feed(15, it.reduce { a, b -> a + b }) }
      val line = "AAC frames made ${aac.size}; ${probe.summary()}; $opusBytes Opus bytes" +
        if (probe.failed) " (failed)" else ""
      probe.close()
      Log.i("BridavexLink", "homekit: sound self-test: $line")
      return Report(line, JSONObject().apply {
        put("aacMade", aac.size); put("aacIn", probe.aacIn); put("pcmOut", probe.pcmOut)
        put("encIn", probe.encIn); put("opusOut", opus); put("opusBytes", opusBytes)
      })
    }
  }

  /** Decode one chunk of elementary stream: MPEG audio for types 3 and 4, ADTS AAC for 15; other types are ignored. */
  fun feed(mediaType: Int, es: ByteArray) {
    // A failed instance stays silent; nothing resets failed, so new codecs need a new BlinkAudio.
    if (failed) return
    try {
      when (mediaType) {
        3, 4 -> {
          if (decoder == null) openMp3()
          decode(es)
        }
        15 -> Adts.frames(es).forEach { frame ->
          if (decoder == null) {
            // Frames before the first parsable header are dropped and not counted in aacIn.
            val h = Adts.header(frame) ?: return@forEach // no codec to describe yet
            open(h)
          }
          // The ADTS header is stripped: the decoder takes raw AAC, described instead by the csd-0
          // built in open.
          aacIn++
          decode(frame.copyOfRange(Adts.headerSize(frame), frame.size))
        }
        else -> return
      }
    } catch (t: Exception) {
      // Any codec or parse exception ends sound for this instance: codecs are released, counters
      // stay as they were.
      failed = true
      Log.w("BridavexLink", "homekit: sound off for this view (${t.javaClass.simpleName}: ${t.message?.take(80)})")
      close()
    }
  }

  /** Feed one complete, self-contained Opus packet. */
  fun feedOpus(packet: ByteArray) {
    if (failed || packet.isEmpty()) return
    try {
      if (decoder == null) openOpus()
      // aacIn counts Opus packets too, and each advances the decoder timestamp by 20 ms.
      aacIn++
      decode(packet, frameUs = 20_000L)
    } catch (t: Exception) {
      failed = true
      Log.w("BridavexLink", "homekit: sound off for this view (${t.javaClass.simpleName}: ${t.message?.take(80)})")
      close()
    }
  }

  private fun openOpus() {
    Log.i("BridavexLink", "homekit: camera sound is Opus 48 kHz → Opus 16 kHz")
    // Configured as 48 kHz stereo, matching the two channels declared in opusHead; the real layout
    // reaches Pcm through the output format.
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 2)
    format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead(2)))
    // Codec delay 0 ns and seek pre-roll 80 ms, both in nanoseconds.
    format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 0L))
    // Absolute putLong leaves position at 0, so the codec reads all eight bytes of each value.
    format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 80_000_000L))
    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
      configure(format, null, null, 0)
      start()
    }
    openEncoder()
  }

  private fun openMp3() {
    // MPEG audio frames describe themselves, so no csd-0 is set.
    Log.i("BridavexLink", "homekit: Blink sound is MPEG audio → Opus 16 kHz")
    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG).apply {
      configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16_000, 1), null, null, 0)
      start()
    }
    openEncoder()
  }

  /**
   * Every open path calls this after creating its decoder; the encoder is always 16 kHz mono at
   * bitrate.
   */
  private fun openEncoder() {
    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
      configure(
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16_000, 1).apply {
          setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        }, null, null,
        MediaCodec.CONFIGURE_FLAG_ENCODE)
      start()
    }
  }

  private fun open(h: Adts.Header) {
    Log.i("BridavexLink", "homekit: Blink sound is AAC profile ${h.profile}, ${h.sampleRate} Hz, ${h.channels} ch → Opus 16 kHz")
    val format = MediaFormat.createAudioFormat(
      MediaFormat.MIMETYPE_AUDIO_AAC, h.sampleRate, h.channels.coerceAtLeast(1))
    format.setByteBuffer("csd-0", ByteBuffer.wrap(Adts.audioSpecificConfig(h)))
    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
      configure(format, null, null, 0)
      start()
    }
    openEncoder()
  }

  /**
   * Default frameUs of 64 000 µs equals 1024 samples at 16 kHz.
   */
  private fun decode(frame: ByteArray, frameUs: Long = 64_000L) {
    val dec = decoder ?: return
    // If no input buffer frees within 10 ms the frame is dropped and inUs stays put, but both
    // drains still run.
    val ii = dec.dequeueInputBuffer(10_000)
    if (ii >= 0) {
      // A frame larger than the buffer throws BufferOverflowException, which the feed methods
      // catch, setting failed.
      dec.getInputBuffer(ii)!!.apply { clear(); put(frame) }
      dec.queueInputBuffer(ii, 0, frame.size, inUs, 0)
      inUs += frameUs
    }
    drainDecoder()
    drainEncoder()
  }

  private fun drainDecoder() {
    val dec = decoder ?: return
    while (true) {
      // Timeout 0 only polls; try-again and any other negative code reach else and end the drain.
      val oi = dec.dequeueOutputBuffer(info, 0)
      when {
        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
          dec.outputFormat.let {
            pcm = Pcm(it.getInteger(MediaFormat.KEY_SAMPLE_RATE), it.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
          }
        oi >= 0 -> {
          if (info.size > 0) {
            val n = info.size / 2
            val samples = ShortArray(n)
            dec.getOutputBuffer(oi)!!.order(ByteOrder.LITTLE_ENDIAN).apply {
              position(info.offset); limit(info.offset + info.size)
            }.asShortBuffer().get(samples)
            // Count decoded samples and track the peak for summary().
            pcmOut += n
            for (i in 0 until n) {
              val s = samples[i].toInt()
              // Taking the magnitude as Int means -32768 yields 32768, so peak can exceed 32767.
              val a = if (s < 0) -s else s
              if (a > peak) peak = a
            }
            // No format change seen yet: take rate and channels from the current output format.
            val src = pcm ?: Pcm(dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                 dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
              .also { pcm = it }
            encode(src.convert(samples))
          }
          dec.releaseOutputBuffer(oi, false)
        }
        else -> return
      }
    }
  }

  /** Feed decoded mono samples to the encoder, draining as it goes. */
  private fun encode(mono: ShortArray) {
    val enc = encoder ?: return
    var pos = 0; var stalls = 0
    while (pos < mono.size) {
      val ii = enc.dequeueInputBuffer(10_000)
      // No free input buffer: drain output to make room; after 51 misses in one call, about half a
      // second of waits, the rest is dropped.
      if (ii < 0) { drainEncoder(); if (++stalls > 50) return; continue }
      val bb = enc.getInputBuffer(ii)!!.apply { order(ByteOrder.LITTLE_ENDIAN); clear() }
      val n = minOf(mono.size - pos, bb.remaining() / 2)
      bb.asShortBuffer().put(mono, pos, n)
      enc.queueInputBuffer(ii, 0, n * 2, encUs, 0); encIn += n
      // Multiplying before dividing keeps whole-frame steps exact, e.g. 320 samples advance encUs
      // by exactly 20 000 µs.
      encUs += n * 1_000_000L / 16_000
      pos += n
      drainEncoder()
    }
  }

  private fun drainEncoder() {
    val enc = encoder ?: return
    while (true) {
      val oi = enc.dequeueOutputBuffer(info, 0)
      when {
        // Only try-again ends the drain; a format change or other negative code just polls again.
        oi == MediaCodec.INFO_TRY_AGAIN_LATER -> return
        oi >= 0 -> {
          // Codec config output is not forwarded or counted; frames counts only packets passed to
          // onOpus.
          if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
            val bb = enc.getOutputBuffer(oi)!!.apply { position(info.offset); limit(info.offset + info.size) }
            ByteArray(info.size).also(bb::get).let { frames++; onOpus(it) }
          }
          enc.releaseOutputBuffer(oi, false)
        }
      }
    }
  }

  /** Counters so far, for the log. */
  fun summary(): String =
    "sound: $aacIn AAC in, $pcmOut samples decoded (peak $peak of 32767), $encIn encoded, $frames Opus out"

  fun close() {
    // Each call sits in runCatching so a failing stop still lets release run; nulling lets a later
    // feed reopen codecs unless failed is set.
    runCatching { decoder?.stop() }; runCatching { decoder?.release() }; decoder = null
    runCatching { encoder?.stop() }; runCatching { encoder?.release() }; encoder = null
  }
}
