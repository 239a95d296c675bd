/*
 * Reads, builds and splits ADTS audio frames. header decodes the fixed header, wrap puts a header
 * in front of a raw frame, and frames cuts a stream into whole frames. audioSpecificConfig packs a
 * Header into a two-byte decoder config. The rates table maps each sample rate to its 4-bit index
 * in both directions.
 */
package dev.a17.bridavex.link

object Adts {
    private val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    class Header(
        val sampleRate: Int,
        val channels: Int,
        val profile: Int,
    )

    fun header(b: ByteArray, at: Int = 0): Header? {
        if (b.size < at + 7) return null
        if ((b[at].toInt() and 0xFF) != 0xFF || (b[at + 1].toInt() and 0xF0) != 0xF0) return null
        // The 2-bit field holds profile minus one, matching what wrap writes.
        val profile = ((b[at + 2].toInt() shr 6) and 0x3) + 1
        // Index values 13 to 15 fall outside the table, so header returns null.
        val rate = rates.getOrNull((b[at + 2].toInt() shr 2) and 0xF) ?: return null
        val channels = ((b[at + 2].toInt() and 1) shl 2) or ((b[at + 3].toInt() shr 6) and 3)
        return Header(rate, channels, profile)
    }

    // protection-absent bit set means no CRC follows the header
    fun headerSize(b: ByteArray): Int = if ((b[1].toInt() and 1) == 1) 7 else 9

    fun audioSpecificConfig(h: Header): ByteArray {
        val f = rates.indexOf(h.sampleRate).coerceAtLeast(0)
        // For example, profile 2 at 44100 (index 4) with 2 channels gives 0x1210.
        val v = (h.profile shl 11) or (f shl 7) or (h.channels shl 3)
        return byteArrayOf((v shr 8).toByte(), v.toByte())
    }

    fun wrap(raw: ByteArray, sampleRate: Int, channels: Int, profile: Int = 2): ByteArray {
        val f = rates.indexOf(sampleRate).coerceAtLeast(0)
        // The 13-bit length includes the 7-byte header, and 0xF1 sets protection-absent so no CRC
        // follows.
        val len = raw.size + 7
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            ((((profile - 1) shl 6) or (f shl 2) or (channels shr 2))).toByte(),
            ((((channels and 3) shl 6) or (len shr 11))).toByte(),
            (len shr 3).toByte(),
            (((len and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte(),
        ) + raw
    }

    fun frames(b: ByteArray): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i + 7 <= b.size) {
            // Bytes without a sync word are skipped one at a time.
            if ((b[i].toInt() and 0xFF) != 0xFF || (b[i + 1].toInt() and 0xF0) != 0xF0) { i++; continue }
            val len = ((b[i + 3].toInt() and 3) shl 11) or ((b[i + 4].toInt() and 0xFF) shl 3) or ((b[i + 5].toInt() and 0xFF) shr 5)
            // A bad length or a truncated last frame ends the scan.
            if (len < 7 || i + len > b.size) break
            out.add(b.copyOfRange(i, i + len))
            i += len
        }
        return out
    }
}
