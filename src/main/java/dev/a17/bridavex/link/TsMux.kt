package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream

/**
 * MPEG-TS multiplexer for one H.264 program with optional AAC-ADTS audio:
 * 188-byte packets, PAT/PMT, a PCR on the video PID and continuity counters
 * per PID.
 */
internal class TsMux(private val withAudio: Boolean, private val out: (ByteArray) -> Unit) {
    private val cc = IntArray(8192)                  // continuity counter per PID
    private var tablesSent = false
    private var sinceTables = 0

    /** One picture: AUD + the NALs (AUs + param sets), in Annex-B. `idr` when any
     *  NAL starts an IDR slice — tables go out in front of those, and at least every 60 pictures. */
    fun picture(nals: List<ByteArray>, pts: Long) {
        val idr = nals.any { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 5 }
        if (!tablesSent || idr || ++sinceTables >= 60) { tables(); tablesSent = true; sinceTables = 0 }
        val es = java.io.ByteArrayOutputStream()
        es.write(byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte()))   // AUD: ours only
        for (n in nals) {                                        // drop foreign AUDs
            if (n.isEmpty() || (n[0].toInt() and 0x1F) == 9) continue
            es.write(byteArrayOf(0, 0, 0, 1))
            es.write(n)
        }
        write(VIDEO_PID, pes(0xE0, es.toByteArray(), pts, false), pts)
    }

    /** One AAC access unit, 90 kHz PTS. */
    fun audio(adts: ByteArray, pts: Long) {
        if (!withAudio || !tablesSent) return
        write(AUDIO_PID, pes(0xC0, adts, pts, true), null)
    }

    private fun tables() {
        write(0, psi(0x00, 1, byteArrayOf(0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())), null)
        val s = java.io.ByteArrayOutputStream()
        s.write(byteArrayOf(0x1B, (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0))   // H.264
        if (withAudio) s.write(byteArrayOf(0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0))   // AAC-ADTS
        val body = byteArrayOf((0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0) + s.toByteArray()
        write(PMT_PID, psi(0x02, 1, body), null)                 // PCR rides the video PID
    }

    /** table_id, 16-bit id (program/tsid), version 0 — pointer field + section + CRC32. */
    private fun psi(table: Int, id: Int, body: ByteArray): ByteArray {
        val len = 5 + body.size + 4
        val head = byteArrayOf(table.toByte(), (0xB0 or (len shr 8)).toByte(), len.toByte(),
            (id shr 8).toByte(), id.toByte(), 0xC1.toByte(), 0, 0) + body
        val crc = crc32(head)
        return byteArrayOf(0) + head + byteArrayOf(
            (crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    /** PES header with a PTS in front of the elementary stream data. */
    private fun pes(stream: Int, es: ByteArray, pts: Long, lenient: Boolean): ByteArray {
        val pl = if (lenient && es.size + 8 <= 0xFFFF) es.size + 8 else 0   // 0 = unbounded (video)
        val p = pts and 0x1FFFFFFFFL
        return byteArrayOf(0, 0, 1, stream.toByte(), (pl shr 8).toByte(), pl.toByte(),
            0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or (((p shr 30) and 0x7).toInt() shl 1)).toByte(),
            (p shr 22).toByte(),
            ((((p shr 15) and 0x7F) shl 1) or 1).toByte(),
            (p shr 7).toByte(),
            (((p and 0x7F) shl 1) or 1).toByte()) + es
    }

    /** Split one PES across as many 188-byte packets as it needs; pcr (90 kHz)
     *  rides the first packet when given. */
    private fun write(pid: Int, pes: ByteArray, pcr: Long?) {
        var off = 0
        var start = true
        while (start || off < pes.size) {
            val pkt = ByteArray(188) { 0xFF.toByte() }
            pkt[0] = 0x47
            pkt[1] = (((if (start) 0x40 else 0) or (pid shr 8))).toByte()
            pkt[2] = pid.toByte()
            var pos = 4
            val pcrField = if (start && pcr != null) {
                val p = pcr and 0x1FFFFFFFFL
                byteArrayOf(0x10, (p shr 25).toByte(), (p shr 17).toByte(), (p shr 9).toByte(),
                    (p shr 1).toByte(), (((p and 1) shl 7) or 0x7E).toByte(), 0)
            } else {
                null
            }
            // adaptation_field_length; -1 means no adaptation field
            var adaptLen = pcrField?.size ?: -1
            var n = 184 - (if (adaptLen >= 0) adaptLen + 1 else 0)
            val left = pes.size - off
            if (left < n) {                               // stuff the rest of the last packet
                val stuff = n - left
                if (adaptLen < 0) adaptLen = stuff - 1 else adaptLen += stuff
                n = left
            }
            if (adaptLen >= 0) {
                pkt[3] = (cc[pid] or 0x30).toByte()
                pkt[4] = adaptLen.toByte()
                if (adaptLen > 0) {
                    if (pcrField != null) {
                        pcrField.copyInto(pkt, 5)
                    } else {
                        pkt[5] = 0x00                      // remaining stuffing bytes already 0xFF
                    }
                }
                pos = adaptLen + 5
            } else {
                pkt[3] = (cc[pid] or 0x10).toByte()
            }
            cc[pid] = (cc[pid] + 1) and 0xF
            pes.copyInto(pkt, pos, off, off + n)
            off += n
            start = false
            out(pkt)
        }
    }

    companion object {
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        const val AUDIO_PID = 0x101

        /** CRC-32/MPEG-2 — the PSI variant (poly 0x04C11DB7, init ~0, no reflection);
         *  check value of “123456789” is 0x0376E6E7. */
        fun crc32(b: ByteArray): Long {
            var crc = 0xFFFFFFFFL
            for (x in b) {
                crc = crc xor ((x.toLong() and 0xFF) shl 24)
                repeat(8) {
                    crc = if (crc and 0x80000000L != 0L) (crc shl 1) xor 0x04C11DB7L else crc shl 1
                    crc = crc and 0xFFFFFFFFL
                }
            }
            return crc
        }
    }
}
