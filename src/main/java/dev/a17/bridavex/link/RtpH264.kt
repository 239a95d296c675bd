/*
 * Turns H.264 access units into RTP packets and builds the matching RTCP sender reports. packetize
 * walks the NALs and calls packet once for each whole NAL or FU-A slice. packet stamps the running
 * seq and bumps the packets and octets counters that senderReport later reads. Use one instance
 * per stream, so that seq and the counters stay continuous across calls.
 */
package dev.a17.bridavex.link

/**
 * H.264 over RTP (RFC 6184) — single-NAL below the MTU, FU-A fragmentation above it — plus the
 * RTCP sender report and the rolling counters those reports carry.
 */
class RtpH264(
  private val ssrc: Long,
  private val payloadType: Int,
  private val mtu: Int,
  firstSeq: Int = (Math.random() * 0x1_0000).toInt(),
) {
  /** Counters for RTCP SRs: packets and octets sent. */
  var packets = 0L
    private set
  var octets = 0L
    private set
  /**
   * The sequence number wraps at 16 bits and starts from a random value unless firstSeq is given.
   */
  var seq = firstSeq and 0xFFFF
    private set
  /**
   * With mtu 1400, room is 1378: a NAL up to that size goes out whole, and larger ones are cut
   * into FU-A slices of 1376 bytes.
   */
  private val room get() = mtu - 22 // 12 RTP header bytes + 10 spare
  /**
   * Packetize one access unit. Parameter sets ride in-band; an AU delimiter is dropped; the marker
   * bit goes on the true last packet of the *last* NAL.
   */
  fun packetize(nals: List<ByteArray>, timestamp: Long): List<ByteArray> {
    // Empty NALs and type 9 (access unit delimiter) NALs are removed before the last index is
    // taken, so the marker still lands on the last NAL that is kept.
    val kept = nals.filter { it.isNotEmpty() && (it[0].toInt() and 0x1F) != 9 }
    val out = ArrayList<ByteArray>()
    kept.forEachIndexed { idx, nal ->
      val lastNal = idx == kept.size - 1
      if (nal.size <= room) out += packet(nal, 0, nal.size, null, null, timestamp, lastNal)
      else {
        val indicator = (nal[0].toInt() and 0xE0) or 28 // FU-A + the NRI bits from the NAL header
        val nalType = nal[0].toInt() and 0x1F
        // Slicing starts at 1 because the original NAL header byte is not sent; its NRI and type
        // travel in the FU indicator and FU header instead. A 3000-byte NAL with room 1378 gives
        // slices of 1376, 1376 and 247 bytes.
        var off = 1
        while (off < nal.size) {
          val len = minOf(room - 2, nal.size - off)
          val start = off == 1
          val end = off + len == nal.size
          val fuHeader = (if (start) 0x80 else 0) or (if (end) 0x40 else 0) or nalType
          out += packet(nal, off, len, indicator, fuHeader, timestamp, end && lastNal)
          off += len
        }
      }
    }
    return out
  }

  private fun packet(nal: ByteArray, off: Int, len: Int, fuIndicator: Int?, fuHeader: Int?, ts: Long, marker: Boolean): ByteArray {
    val hdr = if (fuIndicator != null) 14 else 12
    val p = ByteArray(hdr + len)
    p[0] = 0x80.toByte()
    p[1] = ((if (marker) 0x80 else 0) or (payloadType and 0x7F)).toByte()
    p[2] = (seq ushr 8).toByte(); p[3] = seq.toByte()
    put32(p, 4, ts); put32(p, 8, ssrc)
    if (fuIndicator != null) { p[12] = fuIndicator.toByte(); p[13] = fuHeader!!.toByte() }
    nal.copyInto(p, hdr, off, off + len)
    seq = (seq + 1) and 0xFFFF
    // octets counts payload bytes, including the FU indicator and FU header, but not the 12-byte
    // RTP header.
    packets++; octets += hdr - 12 + len
    return p
  }

  companion object {
    fun put32(p: ByteArray, at: Int, v: Long) {
      p[at] = (v ushr 24).toByte(); p[at + 1] = (v ushr 16).toByte()
      p[at + 2] = (v ushr 8).toByte(); p[at + 3] = v.toByte()
    }
  }

  /**
   * RTCP sender report. [rtpNow] is the RTP clock position mapped from the same [nowMs] instant.
   */
  fun senderReport(nowMs: Long, rtpNow: Long): ByteArray {
    // Adding 2_208_988_800 moves Unix seconds to the NTP count that starts in 1900. The fraction
    // scales milliseconds to units of 2^32, so 500 ms gives 2^31.
    val ntpSec = (nowMs / 1000) + 2_208_988_800L
    val ntpFrac = ((nowMs % 1000) shl 32) / 1000
    val r = ByteArray(28)
    r[0] = 0x80.toByte(); r[1] = 200.toByte(); r[2] = 0; r[3] = 6 // PT=SR, length=6 words
    put32(r, 4, ssrc); put32(r, 8, ntpSec); put32(r, 12, ntpFrac); put32(r, 16, rtpNow)
    put32(r, 20, packets); put32(r, 24, octets)
    return r
  }

}
