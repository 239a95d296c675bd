/*
 * Splits one RTP packet into raw audio frames and passes each one to onFrame in order. The payload
 * starts with a bit-length field and a section of per-frame headers. Each header holds a size
 * field followed by an index field. The frames follow that section back to back.
 */
package dev.a17.bridavex.link

class AacDepacketizer(
    private val sizeLength: Int = 13,
    private val indexLength: Int = 3,
    private val onFrame: (ByteArray) -> Unit,
) {
    fun feed(rtp: ByteArray) {
        if (rtp.size < 12 + 2) return
        // fixed 12-byte RTP header plus the CSRC list
        val cc = (rtp[0].toInt() and 0x0F) * 4
        val pay = 12 + cc
        if (pay + 2 > rtp.size) return
        // length of the header section in bits
        val headersBits = ((rtp[pay].toInt() and 0xFF) shl 8) or (rtp[pay + 1].toInt() and 0xFF)
        // Rounds the bit count up to whole bytes, e.g. 16 bits gives 2 and 17 gives 3.
        val headersBytes = (headersBits + 7) / 8
        val perUnit = sizeLength + indexLength
        if (perUnit == 0) return
        // With the default 13+3 bits, a 16-bit section yields one unit, and leftover bits are
        // ignored.
        val units = headersBits / perUnit
        var data = pay + 2 + headersBytes
        for (i in 0 until units) {
            val bitBase = i * perUnit
            // read the size field bit by bit, most significant first
            var size = 0
            for (b in 0 until sizeLength) {
                val bi = bitBase + b
                val byteIdx = pay + 2 + bi / 8
                if (byteIdx >= rtp.size) return
                val bit = (rtp[byteIdx].toInt() shr (7 - (bi % 8))) and 1
                size = (size shl 1) or bit
            }
            // A zero size or an overrun ends parsing and drops any remaining units.
            if (size <= 0 || data + size > rtp.size) return
            onFrame(rtp.copyOfRange(data, data + size))
            data += size
        }
    }
}
