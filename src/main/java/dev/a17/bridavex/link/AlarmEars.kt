/*
 * Recognises alarm sounds in 16 kHz mono 16-bit little-endian PCM. Each 10 ms step looks at the
 * spectrum of the last 16 ms: a frame counts as "on" when one strong, pure tone in the band where
 * alarm buzzers sound (1.5 to 6 kHz) holds most of its energy. Runs of on frames at one pitch
 * become pulses, which go to onPulse and into a short history. The history is matched against the
 * standard patterns: temporal-three (T3, smoke: three 0.5 s beeps 0.5 s apart, then 1.5 s off),
 * temporal-four (T4, CO: four 0.1 s beeps 0.1 s apart, then 5 s off), the lone low-battery chirp
 * that repeats every half minute or so, and the owner's learned alarm (pitch and beep cycle). All
 * times are counted from the audio itself, so the ears run on the thread that feeds them.
 */
package dev.a17.bridavex.link

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max

/**
 * Listens for smoke (T3), CO (T4), low-battery chirps and the owner's own alarm ([mine]) in
 * the PCM that [feed] receives.
 */
class AlarmEars(var mine: Mine?) {

    /** One beep: start [at] and length [ms] in milliseconds of audio fed so far, pitch [hz]. */
    data class Pulse(val at: Long, val ms: Int, val hz: Double)

    /** A learned alarm: its pitch, and its cycle as (on, off) milliseconds per beep. */
    data class Mine(val hz: Double, val cycle: List<Pair<Int, Int>>)

    /** Called for every pulse heard, also while [quiet]. */
    var onPulse: (Pulse) -> Unit = {}

    /** While true, pulses are only reported to [onPulse]; nothing is recognised. */
    var quiet = false

    private val carry = FloatArray(FRAME)
    private var filled = 0
    private var frame = 0L              // 10 ms steps analysed so far

    // The pulse being heard, if any.
    private var pulseStart = -1L
    private var pulseLast = -1L
    private var hzSum = 0.0
    private var hzCount = 0

    /** Recent pulses, oldest first, for pattern matching. */
    private val history = ArrayDeque<Pulse>()
    /** Short pulses waiting to be judged alone (no other beep close before or after). */
    private val chirpCandidates = ArrayDeque<Pulse>()
    /** Lone chirps already judged, for the repeat that makes a low-battery warning. */
    private val chirps = ArrayDeque<Pulse>()

    /**
     * Feeds one buffer. Returns (kind, Hz) when an alarm is recognised — kind is "smoke", "co",
     * "battery" or "mine" — else null.
     */
    fun feed(pcm: ByteArray): Pair<String, Double>? {
        var found: Pair<String, Double>? = null
        val n = pcm.size / 2
        for (i in 0 until n) {
            val s = ((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)).toShort() / 32768f
            carry[filled++] = s
            if (filled == FRAME) {
                val r = step()
                if (found == null) found = r
                // Keep the last FRAME - HOP samples: the next frame overlaps this one.
                System.arraycopy(carry, HOP, carry, 0, FRAME - HOP)
                filled = FRAME - HOP
            }
        }
        return found
    }

    /** Analyses the frame in [carry]; one call per 10 ms of audio. */
    private fun step(): Pair<String, Double>? {
        val hz = tone()
        val now = frame
        frame++
        var result: Pair<String, Double>? = null
        if (hz != null) {
            val mean = if (hzCount > 0) hzSum / hzCount else 0.0
            if (pulseStart >= 0 && abs(hz - mean) > SAME_HZ) result = endPulse()
            if (pulseStart < 0) { pulseStart = now; hzSum = 0.0; hzCount = 0 }
            pulseLast = now
            hzSum += hz; hzCount++
        } else if (pulseStart >= 0 && now - pulseLast > GAP_FRAMES) {
            result = endPulse()
        }
        return result ?: judgeChirps(now * HOP_MS)
    }

    /** Closes the pulse being heard, reports it and matches the history. */
    private fun endPulse(): Pair<String, Double>? {
        val p = Pulse(pulseStart * HOP_MS, ((pulseLast - pulseStart + 1) * HOP_MS).toInt(), hzSum / hzCount)
        pulseStart = -1
        // Clicks and knocks are shorter than any alarm beep.
        if (p.ms < MIN_PULSE_MS) return null
        onPulse(p)
        if (quiet) {
            history.clear(); chirpCandidates.clear(); chirps.clear()
            return null
        }
        history.addLast(p)
        while (history.size > 24 || p.at - history.first().at > 30_000) history.removeFirst()
        if (p.ms <= CHIRP_MS) chirpCandidates.addLast(p)
        val heard = mineIn() ?: t3() ?: t4() ?: return null
        history.clear(); chirpCandidates.clear()
        return heard
    }

    /** The owner's alarm: its cycle, at its pitch, heard twice over (at least four beeps). */
    private fun mineIn(): Pair<String, Double>? {
        val m = mine ?: return null
        val cycle = m.cycle
        if (cycle.isEmpty()) return null
        val count = cycle.size * max(2, (4 + cycle.size - 1) / cycle.size)
        if (history.size < count) return null
        val ps = history.toList().takeLast(count)
        if (ps.any { abs(it.hz - m.hz) > m.hz * 0.08 }) return null
        for (r in cycle.indices) {
            val fits = ps.indices.all { j ->
                val (on, off) = cycle[(r + j) % cycle.size]
                near(ps[j].ms, on) && (j == ps.lastIndex || near(gap(ps[j], ps[j + 1]), off))
            }
            if (fits) return "mine" to median(ps)
        }
        return null
    }

    /** Two T3 groups: three long beeps with short gaps, a long gap, three more. */
    private fun t3(): Pair<String, Double>? {
        if (history.size < 6) return null
        val ps = history.toList().takeLast(6)
        if (!samePitch(ps) || ps.any { it.ms !in 300..800 }) return null
        val gaps = (0 until 5).map { gap(ps[it], ps[it + 1]) }
        val ok = gaps.withIndex().all { (i, g) -> if (i == 2) g in 1000..3000 else g in 250..900 }
        return if (ok) "smoke" to median(ps) else null
    }

    /** Two T4 groups: four short beeps with short gaps, a long gap, four more. */
    private fun t4(): Pair<String, Double>? {
        if (history.size < 8) return null
        val ps = history.toList().takeLast(8)
        if (!samePitch(ps) || ps.any { it.ms !in 50..250 }) return null
        val gaps = (0 until 7).map { gap(ps[it], ps[it + 1]) }
        val ok = gaps.withIndex().all { (i, g) -> if (i == 3) g in 3000..8000 else g in 50..300 }
        return if (ok) "co" to median(ps) else null
    }

    /**
     * A short beep with no other beep within [LONE_MS] either side is a lone chirp; two lone
     * chirps of one pitch 15 s to 2 min apart are a smoke alarm asking for a battery.
     */
    private fun judgeChirps(nowMs: Long): Pair<String, Double>? {
        if (quiet) return null
        val c = chirpCandidates.firstOrNull() ?: return null
        if (nowMs - (c.at + c.ms) < LONE_MS) return null
        chirpCandidates.removeFirst()
        val alone = history.none { it !== c && abs(it.at - c.at) < LONE_MS } &&
            (pulseStart < 0 || pulseStart * HOP_MS - (c.at + c.ms) >= LONE_MS)
        if (!alone) return null
        while (chirps.isNotEmpty() && c.at - chirps.first().at > 120_000) chirps.removeFirst()
        val before = chirps.lastOrNull { c.at - it.at >= 15_000 && abs(it.hz - c.hz) < c.hz * 0.1 }
        chirps.addLast(c)
        if (before == null) return null
        chirps.clear()
        return "battery" to c.hz
    }

    /**
     * Pitch of the frame's dominant tone, or null when the frame holds no loud, pure tone in the
     * alarm band.
     */
    private fun tone(): Double? {
        var energy = 0.0
        for (i in 0 until FRAME) {
            val v = carry[i] * WINDOW[i]
            re[i] = v; im[i] = 0.0
            energy += carry[i].toDouble() * carry[i]
        }
        // Below about -50 dBFS nothing is loud enough to be an alarm in the room.
        if (energy / FRAME < MIN_POWER) return null
        RangeLogic.fft(re, im, false)
        var total = 0.0
        var peak = LOW_BIN
        for (k in 1 until FRAME / 2) {
            val p = re[k] * re[k] + im[k] * im[k]
            power[k] = p
            total += p
            if (k in LOW_BIN..HIGH_BIN && p > power[peak]) peak = k
        }
        if (total <= 0.0) return null
        val around = power[peak - 1] + power[peak] + power[peak + 1]
        if (around / total < PURE) return null
        // Parabolic interpolation on log power between the neighbouring bins.
        val a = ln(power[peak - 1] + 1e-12); val b = ln(power[peak] + 1e-12); val c = ln(power[peak + 1] + 1e-12)
        val d = a - 2 * b + c
        val shift = if (d < 0) (0.5 * (a - c) / d).coerceIn(-0.5, 0.5) else 0.0
        return (peak + shift) * RATE / FRAME
    }

    private val re = DoubleArray(FRAME)
    private val im = DoubleArray(FRAME)
    private val power = DoubleArray(FRAME / 2 + 1)

    private fun gap(a: Pulse, b: Pulse) = (b.at - (a.at + a.ms)).toInt()
    private fun near(x: Int, want: Int) = abs(x - want) <= max(80.0, want * 0.35)
    private fun samePitch(ps: List<Pulse>): Boolean {
        val m = median(ps)
        return ps.all { abs(it.hz - m) <= m * 0.1 }
    }

    companion object {
        private const val RATE = 16000
        private const val FRAME = 256            // 16 ms analysed
        private const val HOP = 160              // every 10 ms
        private const val HOP_MS = 10L
        private const val LOW_BIN = 1500 * FRAME / RATE + 1
        private const val HIGH_BIN = 6000 * FRAME / RATE
        private const val MIN_POWER = 1e-5       // mean square, about -50 dBFS
        private const val PURE = 0.6             // share of the energy in the peak
        private const val SAME_HZ = 150.0
        private const val GAP_FRAMES = 3         // dropouts up to 30 ms stay one pulse
        private const val MIN_PULSE_MS = 30
        private const val CHIRP_MS = 300
        private const val LONE_MS = 4_000L

        private val WINDOW = DoubleArray(FRAME) { 0.5 - 0.5 * cos(2 * PI * it / FRAME) }

        private fun median(ps: List<Pulse>) = ps.map { it.hz }.sorted()[ps.size / 2]

        /**
         * Learns an alarm's cycle from the pulses of a test: the shortest run of beeps that
         * repeats, as (on, off) ms pairs ending with the longest pause, or null when fewer than
         * two cycles were heard or no run repeats.
         */
        fun cycleOf(pulses: List<Pulse>): List<Pair<Int, Int>>? {
            if (pulses.size < 2) return null
            // Beeps far from the usual pitch are other sounds of the room.
            val hz = pulses.map { it.hz }.sorted()[pulses.size / 2]
            val ps = pulses.filter { abs(it.hz - hz) <= hz * 0.1 }.sortedBy { it.at }
            val offs = (0 until ps.size - 1).map { (ps[it + 1].at - (ps[it].at + ps[it].ms)).toInt() }
            fun near(x: Int, y: Int) = abs(x - y) <= max(60.0, max(x, y) * 0.3)
            for (n in 1..8) {
                if (ps.size < 2 * n) break
                var ok = 0
                var tried = 0
                for (i in 0 until ps.size - n) {
                    tried++
                    if (near(ps[i].ms, ps[i + n].ms) && (i + n >= offs.size || near(offs[i], offs[i + n]))) ok++
                }
                if (tried < n || ok < tried * 0.8) continue
                // Median on and off time of each beep of the cycle.
                val on = (0 until n).map { p -> ps.indices.filter { it % n == p }.map { ps[it].ms }.sorted().let { it[it.size / 2] } }
                val off = (0 until n).map { p ->
                    offs.indices.filter { it % n == p }.map { offs[it] }.sorted().let { if (it.isEmpty()) 0 else it[it.size / 2] }
                }
                val last = off.indices.maxBy { off[it] }
                return (1..n).map { (last + it) % n }.map { on[it] to off[it] }
            }
            return null
        }
    }
}
