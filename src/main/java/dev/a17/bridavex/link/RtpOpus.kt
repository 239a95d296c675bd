/*
 * Packs Opus frames into RTP packets, optionally several frames per packet as one code-3 payload,
 * and builds sender reports from the running counters. add banks frames in pending until perPacket
 * is reached, then emits one packet and advances seq, ts, packets and octets. senderReport reads
 * ts and the counters as they stand at that moment. join is the pure repacking step that add uses
 * when more than one frame is banked.
 */
package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream

/**
 * Opus over RTP (RFC 7587): packet timestamps in a stable clock domain, a marker bit on the first
 * packet, and the octet/packet counters RTCP sender reports are built from.
 *
 * Frames are batched N-per-RTP-packet (up to 120 ms). The repack is pure framing — Opus TOC byte
 * (0xFC mask), code-3 frame-count byte, length prefixes, all frames sharing one configuration — and
 * [join] declines (returns null) the moment a superframe wouldn't qualify.
 */
class RtpOpus(
  private val ssrc: Long,
  private val payloadType: Int,
  /** Target ms of audio per RTP packet (20 = one frame per packet, no repack). */
  packetMs: Int,
  private val clockRate: Int = 16_000,
  firstSeq: Int = (Math.random() * 0x1_0000).toInt(),
  firstTs: Long = (Math.random() * 4_000_000_000L).toLong(),
) {
  /** Packets and octets sent, for the sender report — same contract as [RtpH264]'s counters. */
  var packets = 0L
    private set
  var octets = 0L
    private set
  var seq = firstSeq and 0xFFFF
    private set
  var ts = firstTs and 0xFFFFFFFFL
    private set
  /**
   * A packetMs of 60 gives 3 frames per packet; anything below 40 gives 1, and anything from 120
   * up gives 6.
   */
  private val perPacket = (packetMs / FRAME_MS).coerceIn(1, 6) // superframes cap at 120 ms
  private val pending = ArrayList<ByteArray>()
  private var first = true

  /** Feed one Opus frame; returns a finished RTP packet once enough frames are banked. */
  fun add(frame: ByteArray): ByteArray? {
    pending += frame
    if (pending.size < perPacket) return null
    val payload: ByteArray = if (pending.size == 1) pending[0]
    else join(pending) ?: run { pending.clear(); return null } // non-qualifying run → drop
    val p = ByteArray(12 + payload.size)
    p[0] = 0x80.toByte()
    // Marker goes on the very first packet only.
    p[1] = ((if (first) 0x80 else 0) or (payloadType and 0x7F)).toByte()
    p[2] = (seq ushr 8).toByte(); p[3] = seq.toByte()
    RtpH264.put32(p, 4, ts); RtpH264.put32(p, 8, ssrc)
    payload.copyInto(p, 12)
    first = false
    seq = (seq + 1) and 0xFFFF
    // One 20 ms frame at 16000 Hz is 320 ticks, so a 3-frame packet moves ts by 960, kept to 32
    // bits.
    ts = ((ts + clockRate.toLong() * FRAME_MS * pending.size / 1000) and 0xFFFFFFFFL) // the span actually sent
    packets++; octets += payload.size
    pending.clear()
    return p
  }

  /** RTCP sender report (see [RtpH264.senderReport]). */
  fun senderReport(nowMs: Long): ByteArray {
    val r = ByteArray(28)
    r[0] = 0x80.toByte(); r[1] = 200.toByte(); r[3] = 6 // PT=SR, length=6 words
    RtpH264.put32(r, 4, ssrc)
    RtpH264.put32(r, 8, nowMs / 1000 + 2_208_988_800L)
    RtpH264.put32(r, 12, ((nowMs % 1000) shl 32) / 1000)
    RtpH264.put32(r, 16, ts)
    RtpH264.put32(r, 20, packets); RtpH264.put32(r, 24, octets)
    return r
  }

  companion object {
    const val FRAME_MS = 20

    /**
     * Join equal-config, single-frame (code 0) Opus packets into one code-3 superframe payload,
     * or null if the run can't qualify (an empty frame, code≠0, or a TOC config change).
     */
    fun join(frames: List<ByteArray>): ByteArray? {
      // Every frame must be non-empty and code 0 (one frame per packet), and all frames must share
      // the same TOC config bits; otherwise the result is null.
      if (frames.any { it.isEmpty() || (it[0].toInt() and 3) != 0 }) return null
      val toc = frames[0][0].toInt() and 0xFC
      if (frames.any { (it[0].toInt() and 0xFC) != toc }) return null
      val out = ByteArrayOutputStream()
      out.write(toc or 3) // code 3 + identical config
      // The top bit marks frames of varying size, which is why a length follows for every frame
      // but the last.
      out.write(frames.size or 0x80) // frame count, high flag bit set
      for (f in frames.dropLast(1)) { // one- or two-byte length coding
        var l = f.size - 1
        // Lengths of 252 and up take two bytes: 300 is written as 252 and then 12, since 252 +
        // 4*12 = 300.
        if (l >= 252) { val b = 252 + (l and 3); out.write(b); l = (l - b) / 4 }
        out.write(l) // last frame's length is implied by the packet end
      }
      // Each frame adds only its data after the TOC byte, which is why the lengths above were
      // taken as size - 1.
      for (f in frames) out.write(f, 1, f.size - 1) // strip the TOC byte each sub-frame echoes
      return out.toByteArray()
    }
  }
}
