/*
 * Rebuilds H.264 NAL units from RTP packets and delivers them grouped by picture, together with
 * the RTP timestamp. feed parses the fixed header, the CSRC list, the extension and the padding,
 * then handles single-NAL, STAP-A and FU-A payloads. Units collect in a shared list until flush
 * passes a copy to onPicture. A timestamp change or the marker bit triggers flush, and a sequence
 * gap drops any FU-A still being built. Packets must come from one stream in arrival order, and
 * nothing is synchronized.
 */
package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream

/**
 * Extrae unidades NAL (H.264, RFC 6184) de paquetes RTP y las entrega agrupadas por frame:
 * el bit de marcador o un cambio de timestamp cierra el frame.
 */
class H264Depacketizer(private val onPicture: (List<ByteArray>, Long) -> Unit) {
    private val units = ArrayList<ByteArray>()
    private var fragmentBuffer: ByteArrayOutputStream? = null
    private var ts = -1L
    private var lastSeq = -1

    fun feed(rtp: ByteArray) {
        // The packet needs the 12-byte fixed header plus at least one payload byte.
        if (rtp.size < 13) return
        val b0 = rtp[0].toInt() and 0xFF
        if (b0 and 0xC0 != 0x80) return                      // versión 2
        val csrc = b0 and 0x0F
        val hasExt = b0 and 0x10 != 0
        val hasPad = b0 and 0x20 != 0
        val marker = rtp[1].toInt() and 0x80 != 0
        val seq = ((rtp[2].toInt() and 0xFF) shl 8) or (rtp[3].toInt() and 0xFF)
        val pts = ((rtp[4].toLong() and 0xFF) shl 24) or ((rtp[5].toLong() and 0xFF) shl 16) or
                ((rtp[6].toLong() and 0xFF) shl 8) or (rtp[7].toLong() and 0xFF)

        var payloadStart = 12 + csrc * 4
        if (hasExt && rtp.size >= payloadStart + 4) {
            // The extension header is a 2-byte profile followed by a 2-byte length in 32-bit
            // words. Example: length 1 skips 4 + 4 = 8 bytes.
            val extWords = ((rtp[payloadStart + 2].toInt() and 0xFF) shl 8) or (rtp[payloadStart + 3].toInt() and 0xFF)
            payloadStart += 4 + extWords * 4
        }
        // The last byte gives the padding length, counting itself.
        val payloadEnd = if (hasPad) rtp.size - (rtp[rtp.size - 1].toInt() and 0xFF) else rtp.size
        if (payloadStart >= payloadEnd) return

        // si el número de secuencia no es consecutivo se perdió algún paquete:
        // se descarta el FU-A que se estaba armando.
        val gap = lastSeq >= 0 && seq != ((lastSeq + 1) and 0xFFFF)
        lastSeq = seq

        // A new timestamp closes the previous picture even if its marker packet was lost.
        if (ts >= 0 && pts != ts) flush()
        ts = pts
        if (gap) fragmentBuffer = null

        val type = rtp[payloadStart].toInt() and 0x1F
        when (type) {
            in 1..23 -> units.add(rtp.copyOfRange(payloadStart, payloadEnd))    // NAL única
            24 -> {                                                             // STAP-A
                var p = payloadStart + 1
                while (p + 2 <= payloadEnd) {
                    val size = ((rtp[p].toInt() and 0xFF) shl 8) or (rtp[p + 1].toInt() and 0xFF)
                    p += 2
                    // A zero length or one that runs past the payload stops parsing, but units
                    // already taken from this packet are kept.
                    if (size <= 0 || p + size > payloadEnd) break
                    units.add(rtp.copyOfRange(p, p + size)); p += size
                }
            }
            28 -> {                                                             // FU-A
                // The payload needs both the FU indicator and the FU header.
                if (payloadStart + 2 > payloadEnd) return
                val indicator = rtp[payloadStart].toInt() and 0xFF
                val fuh = rtp[payloadStart + 1].toInt() and 0xFF
                if (fuh and 0x80 != 0) {                                       // start
                    // Rebuilds the original NAL header from the indicator's F and NRI bits and the
                    // FU header's type bits.
                    fragmentBuffer = ByteArrayOutputStream().apply { write((indicator and 0xE0) or (fuh and 0x1F)) }
                }
                // Middle or end fragments with no start before them are ignored, because the
                // buffer is null.
                fragmentBuffer?.write(rtp, payloadStart + 2, payloadEnd - payloadStart - 2)
                if (fuh and 0x40 != 0) {                                       // end
                    // A result holding only the rebuilt header byte is dropped.
                    fragmentBuffer?.toByteArray()?.let { if (it.size > 1) units.add(it) }
                    fragmentBuffer = null
                }
            }
        }
        if (marker) flush()
    }

    private fun flush() {
        // Passes a copy because units is cleared and reused right after.
        if (units.isNotEmpty()) onPicture(units.toList(), ts)
        units.clear()
    }
}
