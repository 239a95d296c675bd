/*
 * Expands 8-bit G.711 samples into signed 16-bit PCM, using u-law or A-law as chosen per call.
 * decode converts every byte from offset from to the end, one short per byte.
 */
package dev.a17.bridavex.link

/** Decodifica G.711 (u-law = PCMU, a-law = PCMA) a PCM corto 16-bit. Sin dependencias. */
object G711 {
    fun decode(payload: ByteArray, from: Int, mu: Boolean): ShortArray {
        // If from is larger than payload.size, the array size is negative and this throws.
        val out = ShortArray(payload.size - from)
        for (i in out.indices) {
            val b = payload[from + i].toInt() and 0xFF
            out[i] = if (mu) ulaw(b) else alaw(b)
        }
        return out
    }

    fun ulaw(b: Int): Short {
        val u1 = b.inv()
        // Example: byte 0xFF inverts to low bits 0, so t = 0x84 with shift 0. The sign bit is
        // clear, so the result is 0x84 - 0x84 = 0.
        val t = ((u1 and 0x0F) shl 3) + 0x84
        val v = t shl ((u1 and 0x70) shr 4)
        return (if (u1 and 0x80 != 0) 0x84 - v else v - 0x84).toShort()
    }

    fun alaw(b: Int): Short {
        val a = b xor 0x55
        var t = (a and 0x0F) shl 4
        val seg = (a and 0x70) shr 4
        // Segment 0 is linear. Higher segments add the implicit 0x100 bit and shift left by seg -
        // 1.
        t = when (seg) {
            0 -> t + 8
            1 -> t + 0x108
            else -> (t + 0x108) shl (seg - 1)
        }
        return (if (a and 0x80 != 0) t else -t).toShort()
    }
}
