/*
 * Reads an H.264 sequence parameter set just far enough to get the cropped picture width and
 * height. size removes emulation-prevention bytes, then reads the fields in SPS order through Bits
 * and skips the ones it doesn't need. A read past the end or a malformed Exp-Golomb code throws,
 * which runCatching turns into null.
 */
package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream

/** Saca el tamaño (ancho x alto) desde un SPS de H.264; null si no se puede leer o queda fuera de 16..8192. */
object H264Sps {
    fun size(sps: ByteArray): Pair<Int, Int>? = runCatching {
        val r = ByteArrayOutputStream()
        var z = 0
        // Starts at index 1 to skip the NAL header byte. A 03 byte after two zero bytes is
        // dropped.
        for (i in 1 until sps.size) {
            val v = sps[i].toInt() and 0xFF
            if (z >= 2 && v == 3) { z = 0; continue }      // emulation prevention
            r.write(v); z = if (v == 0) z + 1 else 0
        }
        val bs = Bits(r.toByteArray())
        // Reads profile_idc, then skips the constraint flags and level_idc together as 16 bits.
        val profile = bs.u(8); bs.u(16)
        bs.ue()
        var chroma = 1
        // Only these profiles carry chroma format, bit depths and scaling matrices.
        if (profile in profHigh) { chroma = bs.ue(); if (chroma == 3) bs.u(1); bs.ue(); bs.ue(); bs.u(1)
            if (bs.u(1) == 1) { val lists = if (chroma != 3) 8 else 12
                repeat(lists) { if (bs.u(1) == 1) { val n = if (it < 6) 16 else 64; var last = 8; var next = 8
                    // Scaling list values are read only to move the bit position forward.
                    repeat(n) { if (next != 0) next = (last + bs.se() + 256) % 256; last = if (next == 0) last else next } } } }
        }
        bs.ue()
        val poc = bs.ue()
        if (poc == 0) bs.ue() else if (poc == 1) { bs.u(1); bs.se(); bs.se(); val n = bs.ue(); repeat(n) { bs.se() } }
        bs.ue(); bs.u(1)
        // Width and height are coded minus one, in 16-pixel macroblocks.
        val mbw = bs.ue() + 1; val mbh = bs.ue() + 1
        val frame = bs.u(1); if (frame == 0) bs.u(1)
        bs.u(1)
        var cl = 0; var cr = 0; var ct = 0; var cb = 0
        if (bs.u(1) == 1) { cl = bs.ue(); cr = bs.ue(); ct = bs.ue(); cb = bs.ue() }
        // fm is 2 when frame_mbs_only is 0, which doubles the height for field coding.
        val fm = 2 - frame
        val subW = if (chroma == 0 || chroma == 3) 1 else 2
        val subH = (if (chroma == 1) 2 else 1) * fm
        // Example: 1080p in 4:2:0 is usually coded as 120x68 macroblocks with bottom crop 4,
        // giving a width of 1920 and a height of 1088 - 4*2 = 1080.
        val w = mbw * 16 - (cl + cr) * subW
        val h = fm * mbh * 16 - (ct + cb) * subH
        if (w in 16..8192 && h in 16..8192) w to h else null
    }.getOrNull()

    private val profHigh = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    private class Bits(private val d: ByteArray) {
        private var p = 0
        fun u(n: Int): Int { var r = 0; repeat(n) { r = (r shl 1) or bit() }; return r }
        fun bit(): Int { val i = p / 8; if (i >= d.size) throw IndexOutOfBoundsException(); val r = (d[i].toInt() shr (7 - p % 8)) and 1; p++; return r }
        // Exp-Golomb: count the leading zeros n, then the value is 2^n - 1 plus the next n bits.
        // Example: bits 011 give 1 + 1 = 2.
        fun ue(): Int { var n = 0; while (bit() == 0) { n++; if (n > 31) throw IllegalStateException() }; return (1 shl n) - 1 + u(n) }
        // Maps the codes 1, 2, 3, 4 to 1, -1, 2, -2.
        fun se(): Int { val k = ue(); return if (k % 2 == 1) (k + 1) / 2 else -(k / 2) }
    }
}
