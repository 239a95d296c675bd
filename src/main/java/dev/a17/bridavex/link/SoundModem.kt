/*
 * The sound link's modem: bytes as tones a phone speaker plays and a phone microphone hears.
 * Each 30 ms symbol carries one nibble as one of 16 tones, 2.0 to 3.5 kHz in 100 Hz steps, so a
 * 20 ms look at the middle of the symbol tells the tones apart and a few ms of timing error do no
 * harm. A frame is: a start signal (120 ms at 1.2 kHz, then 60 ms at 1.6 kHz, whose change marks
 * the time), the length byte and its complement (four symbols), then the bytes, low nibble first.
 * encode writes a frame at any rate that is a multiple of 100 Hz; a Decoder reads frames out of a
 * stream of samples at its own rate, in chunks of any size, and gives every nibble a doubt (how
 * close the second-best tone came) so that a reader can try the likeliest other readings.
 */
package dev.a17.bridavex.link

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object SoundModem {

    private const val START_A = 1200.0
    private const val START_B = 1600.0
    private const val BASE = 2000.0
    private const val STEP = 100.0
    private const val A_SYMBOLS = 4
    private const val B_SYMBOLS = 2
    private const val LEAD_SYMBOLS = 2                // silence before and after
    private const val AMPLITUDE = 0.7f

    /** Sent to check the link: every nibble value in both halves of a byte. */
    val TEST_PATTERN: ByteArray = intArrayOf(
        0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF,
        0xFE, 0xDC, 0xBA, 0x98, 0x76, 0x54, 0x32, 0x10,
    ).map { it.toByte() }.toByteArray()

    private fun tone(nibble: Int) = BASE + STEP * nibble
    /** Samples in one 30 ms symbol. */
    private fun symbol(rate: Int) = rate * 3 / 100

    /**
     * One frame for [data] (1 to 255 bytes) as samples in -1..1 at [rate] Hz, with silence
     * around it.
     */
    fun encode(data: ByteArray, rate: Int): FloatArray {
        require(data.size in 1..255) { "a frame holds 1 to 255 bytes" }
        val freqs = ArrayList<Double>()
        repeat(A_SYMBOLS) { freqs += START_A }
        repeat(B_SYMBOLS) { freqs += START_B }
        val len = data.size
        val inv = len xor 0xFF
        for (n in intArrayOf(len and 15, len shr 4, inv and 15, inv shr 4)) freqs += tone(n)
        for (b in data) {
            freqs += tone(b.toInt() and 15)
            freqs += tone((b.toInt() shr 4) and 15)
        }
        val n = symbol(rate)
        val lead = LEAD_SYMBOLS * n
        val out = FloatArray(lead + freqs.size * n + lead)
        // The phase runs on from symbol to symbol, so the changes make no clicks.
        var phase = 0.0
        for ((s, f) in freqs.withIndex()) {
            val step = 2 * PI * f / rate
            for (i in 0 until n) {
                out[lead + s * n + i] = (AMPLITUDE * sin(phase)).toFloat()
                phase += step
            }
            phase %= 2 * PI
        }
        // 5 ms fades at both ends.
        val fade = rate / 200
        val end = lead + freqs.size * n
        for (i in 0 until fade) {
            val g = i.toFloat() / fade
            out[lead + i] *= g
            out[end - 1 - i] *= g
        }
        return out
    }

    /**
     * How many nibbles of [bytes] differ from [TEST_PATTERN], when they are the test pattern read
     * with at most half its nibbles wrong; null for anything else.
     */
    fun testErrors(bytes: ByteArray): Int? {
        if (bytes.size != TEST_PATTERN.size) return null
        var wrong = 0
        for (i in bytes.indices) {
            val d = (bytes[i].toInt() xor TEST_PATTERN[i].toInt()) and 0xFF
            if (d and 0x0F != 0) wrong++
            if (d and 0xF0 != 0) wrong++
        }
        return wrong.takeIf { it <= TEST_PATTERN.size }
    }

    /**
     * How sure the decoder was of one nibble: [doubt] is the second-best tone's strength over the
     * best one's (0 sure, 1 a toss-up), [nibble] 0 for the low half of byte [index], 1 for the
     * high half, [alt] the second-best value.
     */
    class Doubt(val doubt: Double, val index: Int, val nibble: Int, val alt: Int)

    /** A frame as read, with a doubt for each nibble. */
    class Heard(val bytes: ByteArray, val doubts: List<Doubt>) {
        /**
         * The reading as heard first, then readings with the most doubtful nibbles (up to 12)
         * swapped for their second-best values, fewest swaps first: 4096 readings at most.
         */
        fun guesses(): Sequence<ByteArray> = sequence {
            val top = doubts.sortedByDescending { it.doubt }.take(12)
            for (k in 0..top.size) {
                val pick = IntArray(k) { it }
                while (true) {
                    val b = bytes.copyOf()
                    for (p in pick) {
                        val d = top[p]
                        val v = b[d.index].toInt() and 0xFF
                        b[d.index] = (if (d.nibble == 0) (v and 0xF0) or d.alt else (v and 0x0F) or (d.alt shl 4)).toByte()
                    }
                    yield(b)
                    // Next combination of k out of top.size, in order.
                    var i = k - 1
                    while (i >= 0 && pick[i] == top.size - k + i) i--
                    if (i < 0) break
                    pick[i]++
                    for (j in i + 1 until k) pick[j] = pick[j - 1] + 1
                }
            }
        }
    }

    /** Reads frames out of a stream of samples at [rate] Hz. */
    class Decoder(private val rate: Int) {

        /** Start signals followed by a length that didn't check out. */
        var badLengths = 0
            private set

        private val n = symbol(rate)
        private val look = n / 2            // window while searching for the start signal
        private val read = n * 2 / 3        // window on each symbol
        private val hop = n / 8

        private var buf = FloatArray(n * 64)
        private var bufStart = 0L           // stream index of buf[0]
        private var bufLen = 0
        private var pos = 0L                // where the search goes on
        private var runA = 0                // hops in a row that heard the first start tone
        private var sinceA = 0              // hops since the last one that did
        private var frameAt = -1L           // first symbol after the start signal, once found

        private val coefA = coef(START_A)
        private val coefB = coef(START_B)
        private val coefData = DoubleArray(16) { coef(tone(it)) }

        private fun coef(f: Double) = 2 * cos(2 * PI * f / rate)

        /** Takes more samples; returns the frames they complete. */
        fun feed(samples: FloatArray): Iterable<Heard> {
            append(samples)
            val out = ArrayList<Heard>()
            while (true) {
                if (frameAt < 0) {
                    if (!search()) break
                } else if (!frame(out)) break
            }
            // Drop what no search or frame can need again.
            val keep = min(pos, if (frameAt >= 0) frameAt else pos) - 2 * n
            if (keep > bufStart) {
                val drop = (keep - bufStart).toInt()
                System.arraycopy(buf, drop, buf, 0, bufLen - drop)
                bufLen -= drop
                bufStart = keep
            }
            return out
        }

        private fun append(samples: FloatArray) {
            if (bufLen + samples.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, bufLen + samples.size))
            System.arraycopy(samples, 0, buf, bufLen, samples.size)
            bufLen += samples.size
        }

        private fun has(from: Long, count: Int) = from >= bufStart && from + count <= bufStart + bufLen

        /** Share of the window's energy in the tone of [c] (about 1 for a pure tone). */
        private fun share(from: Long, count: Int, c: Double): Double {
            val off = (from - bufStart).toInt()
            var s1 = 0.0; var s2 = 0.0; var e = 0.0
            for (i in off until off + count) {
                val x = buf[i].toDouble()
                e += x * x
                val s = x + c * s1 - s2
                s2 = s1; s1 = s
            }
            if (e < 1e-9) return 0.0
            val p = s1 * s1 + s2 * s2 - c * s1 * s2
            return 2 * p / (count * e)
        }

        /** Power of the tone of [c] over the window. */
        private fun power(off: Int, count: Int, c: Double): Double {
            var s1 = 0.0; var s2 = 0.0
            for (i in off until off + count) {
                val s = buf[i] + c * s1 - s2
                s2 = s1; s1 = s
            }
            return s1 * s1 + s2 * s2 - c * s1 * s2
        }

        /**
         * Steps through the samples looking for the start signal; true when it found one (and
         * [frameAt] is set), false when it needs more samples.
         */
        private fun search(): Boolean {
            while (has(pos, look)) {
                val a = share(pos, look, coefA)
                val b = share(pos, look, coefB)
                if (a > 0.5) {
                    runA++
                    sinceA = 0
                } else if (b > 0.5 && runA >= 16) {
                    // The change from A to B lies within a window's length of here.
                    val from = pos - look - hop
                    val to = pos + look
                    if (!has(from, (to - from).toInt() + look + 2 * n)) return false
                    var edge = -1L
                    var q = from
                    while (q <= to) {
                        if (share(q, look, coefA) <= share(q, look, coefB)) { edge = q + look / 2; break }
                        q += 4
                    }
                    runA = 0
                    if (edge >= 0 &&
                        share(edge + n / 4, look, coefB) > 0.5 &&
                        share(edge + n + n / 4, look, coefB) > 0.5
                    ) {
                        frameAt = edge + B_SYMBOLS * n
                        pos = frameAt
                        return true
                    }
                } else if (++sinceA > look / hop + 1) {
                    // Longer than a window's width since A: not the change from A to B.
                    runA = 0
                }
                pos += hop
            }
            return false
        }

        /** Reads symbol [i] of the frame: its nibble, the runner-up and the doubt. */
        private fun symbolAt(i: Int): Triple<Int, Int, Double> {
            val off = (frameAt + i.toLong() * n + (n - read) / 2 - bufStart).toInt()
            var best = 0; var second = 1
            val p = DoubleArray(16) { power(off, read, coefData[it]) }
            if (p[1] > p[0]) { best = 1; second = 0 }
            for (k in 2 until 16) {
                if (p[k] > p[best]) { second = best; best = k } else if (p[k] > p[second]) second = k
            }
            val doubt = if (p[best] <= 0.0) 1.0 else sqrt(p[second] / p[best])
            return Triple(best, second, doubt)
        }

        /**
         * Reads the frame at [frameAt] into [out]; false when more samples are needed. A bad
         * length is counted and the search goes on after the start signal.
         */
        private fun frame(out: MutableList<Heard>): Boolean {
            if (!has(frameAt, 4 * n)) return false
            val l = IntArray(4) { symbolAt(it).first }
            val len = l[0] or (l[1] shl 4)
            val check = (l[2] or (l[3] shl 4)) xor 0xFF
            if (len == 0 || len != check) {
                badLengths++
                frameAt = -1
                return true
            }
            if (!has(frameAt, (4 + 2 * len) * n)) return false
            val bytes = ByteArray(len)
            val doubts = ArrayList<Doubt>(2 * len)
            for (i in 0 until 2 * len) {
                val (v, alt, doubt) = symbolAt(4 + i)
                val half = i % 2
                bytes[i / 2] = (bytes[i / 2].toInt() or (v shl (4 * half))).toByte()
                doubts += Doubt(doubt, i / 2, half, alt)
            }
            pos = frameAt + (4 + 2 * len).toLong() * n
            frameAt = -1
            out += Heard(bytes, doubts)
            return true
        }
    }
}
