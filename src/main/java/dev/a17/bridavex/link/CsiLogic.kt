/*
 * Averages incoming CSI packets into 100 ms rows of subcarrier amplitudes and keeps them in a
 * sliding window that add fills and trim caps. read takes in the open slot without closing it,
 * cleans each subcarrier with hampel and detrend, and derives a motion percentage from the cleaned
 * traces. It then fuses
 * the subcarriers with the most 0.1–0.6 Hz energy and takes the peak frequency of the fused trace
 * as the breathing rate. The companion helpers are pure array functions; rows, bucket and slot are
 * shared instance state with no synchronization.
 */
package dev.a17.bridavex.link

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Turns CSI subcarrier amplitudes into a breathing rate + motion score.
 *
 * Hampel spike rejection, detrending, band-limited DFT filtering, a fine DFT
 * peak search and a subcarrier fusion step, driven by packet timestamps.
 *
 * Packets are bucketed into 10 Hz slots and each slot is averaged to one row
 * of subcarrier amplitudes.
 */
class CsiLogic(private val windowS: Int = 30) {
    private val fs = 10                          // slots per second (analysis rate)
    /**
     * Oldest rows are dropped from the front; newest is last.
     */
    private val rows = ArrayDeque<DoubleArray>() // trimmed to windowS*fs rows
    /**
     * -1 means no packet seen yet; the first packet adopts its own slot.
     */
    private var slot = -1L
    /**
     * Packets of the current slot, waiting to be averaged by flush.
     */
    private val bucket = ArrayList<DoubleArray>()

    /** One CSI packet → its 10 Hz slot bucket. */
    fun add(tsMs: Long, amps: DoubleArray) {
        if (amps.isEmpty()) return
        // 100 ms per slot, so 1234 ms falls in slot 12.
        val s = tsMs / (1000 / fs)
        if (slot < 0) slot = s
        if (s > slot) {
            flush()
            // Slot 12 followed by slot 15 gives gap 2, so the last row is repeated twice. More
            // than 20 empty slots clears the window instead of padding it.
            val gap = s - slot - 1 // freeze gaps up to 2 s, reset after longer ones
            if (gap > 2 * fs) rows.clear()
            else rows.lastOrNull()?.let { repeat(gap.toInt()) { _ -> rows.addLast(it) } }
            trim(); slot = s
        }
        bucket.add(amps)
    }

    private fun flush() {
        if (bucket.isEmpty()) return
        rows.addLast(bucketRow())
        bucket.clear(); trim()
    }

    /** The open slot's packets averaged into one row. */
    private fun bucketRow(): DoubleArray {
        // Packets can differ in length; using the shortest keeps every a[i] in range.
        val subs = bucket.minOf { it.size }
        return DoubleArray(subs) { i ->
            var sum = 0.0
            for (a in bucket) sum += a[i]
            sum / bucket.size
        }
    }

    /**
     * With the default 30 s window the cap is 300 rows.
     */
    private fun trim() { while (rows.size > windowS * fs) rows.removeFirst() }

    /** Window at least 80% full? */
    fun ready() = rows.size >= windowS * fs * 0.8

    data class Reading(
        val bpm: Double?,         // null when nothing periodic is trusted
        val confidence: Double,   // periodicity strength in the breathing band
        val motion: Double,       // mean step change as % of mean amplitude
        val presence: String,     // warming up / nobody detected / someone, unclear / moving / still, breathing
        val wave: List<Double>,   // filtered trace, newest last, peak-normalized
    )

    companion object {
        const val MOVING = 4.0     // motion % → presence "moving"
        const val STIRRING = 1.2   // motion % → presence "someone, unclear"
        const val MIN_CONF = 0.35  // confidence needed to report a rate

        /** Hampel: windowed median + MAD; |z| > k outliers become the local median. */
        fun hampel(x: DoubleArray, half: Int = 5, k: Double = 3.0): DoubleArray {
            // The input is never modified; replacements go into the copy.
            val out = x.copyOf()
            for (i in x.indices) {
                // Window of up to 11 samples, clipped at both ends of the array.
                val w = x.copyOfRange(
                    max(0, i - half), (i + half + 1).coerceAtMost(x.size)
                ).sorted()
                // For the even-sized windows near the edges this picks the upper middle value.
                val med = w[w.size / 2]
                // Multiplying by 1.4826 turns the median absolute deviation into a
                // standard-deviation estimate for Gaussian data.
                val mad = w.map { abs(it - med) }.sorted()[w.size / 2] * 1.4826
                if (abs(x[i] - med) > k * mad.coerceAtLeast(1e-9)) out[i] = med
            }
            return out
        }

        /** Least-squares line subtraction. */
        fun detrend(x: DoubleArray): DoubleArray {
            val n = x.size
            // Centring t on the mean index makes the t values sum to zero, so the fitted intercept
            // is just the mean of x.
            val tb = (n - 1) / 2.0
            val ib = x.average()
            var sxy = 0.0; var sxx = 0.0
            for (i in 0 until n) { val t = i - tb; sxy += t * (x[i] - ib); sxx += t * t }
            val b = if (sxx == 0.0) 0.0 else sxy / sxx
            return DoubleArray(n) { i -> x[i] - ib - b * (i - tb) }
        }

        /** Magnitude of each byte pair. */
        fun amplitudes(iq: ByteArray): DoubleArray =
            DoubleArray(iq.size / 2) { k -> hypot(iq[2 * k + 1].toDouble(), iq[2 * k].toDouble()) }

        /** Keeps only the DFT bins between lo and hi Hz and transforms back. */
        fun band(x: DoubleArray, lo: Double, hi: Double, rate: Double = 10.0): DoubleArray {
            val n = x.size; val re = DoubleArray(n); val im = DoubleArray(n)
            for (k in 0 until n) {
                // Bins above n/2 mirror the lower ones, so both halves of a pair pass or fail
                // together and the inverse stays real. For n=300, k=3 maps to 0.1 Hz.
                val f = min(k, n - k) * rate / n
                if (f < lo || f > hi) continue
                for (t in 0 until n) { val a = -2 * PI * k * t / n; re[k] += x[t] * cos(a); im[k] += x[t] * sin(a) }
            }
            return DoubleArray(n) { t ->
                var v = 0.0
                for (k in 0 until n) {
                    // Bins outside the band were never filled and stay zero, so they are skipped.
                    if (re[k] == 0.0 && im[k] == 0.0) continue
                    val a = 2 * PI * k * t / n; v += re[k] * cos(a) - im[k] * sin(a)
                }
                v / n
            }
        }

        /** Strongest frequency in [lo, hi] and the share of power within 0.03 Hz of it. */
        fun peak(x: DoubleArray, lo: Double, hi: Double, rate: Double = 10.0): Pair<Double, Double> {
            // Ten divided by 1024 gives a step of about 0.0098 Hz. The 0.1–0.6 Hz range is
            // therefore about 52 probes.
            val step = rate / max(x.size, 1024)   // zero-padded grid: ~0.6 bpm resolution
            var bestF = 0.0; var bestP = 0.0; var total = 0.0
            val powers = ArrayList<Pair<Double, Double>>()
            var f = lo
            while (f <= hi) {
                var re = 0.0; var im = 0.0
                for (t in x.indices) { val a = -2 * PI * f * t / rate; re += x[t] * cos(a); im += x[t] * sin(a) }
                val p = re * re + im * im
                powers.add(f to p); total += p
                if (p > bestP) { bestP = p; bestF = f }
                f += step
            }
            // About seven grid points fall within ±0.03 Hz of the winner.
            val near = powers.filter { abs(it.first - bestF) <= 0.03 }.sumOf { it.second }
            return bestF to (if (total == 0.0) 0.0 else near / total)
        }

        private fun dot(a: DoubleArray, b: DoubleArray): Double {
            var s = 0.0
            for (i in a.indices) s += a[i] * b[i]
            return s
        }
    }

    /** Compute the current reading from the whole window. */
    fun read(): Reading {
        // Include the partial slot in a copy so later packets of that slot still share one row.
        val rows = ArrayDeque(this.rows)
        if (bucket.isNotEmpty()) {
            rows.addLast(bucketRow())
            while (rows.size > windowS * fs) rows.removeFirst()
        }
        // 100 rows is 10 s of slots.
        if (rows.size < 100) return Reading(null, 0.0, 0.0, "warming up", emptyList())
        val n = rows.size
        // Hampel + detrend per subcarrier.
        val subs = Array(rows.minOf { it.size }) { k ->
            detrend(hampel(DoubleArray(n) { i -> rows[i][k] }))
        }
        // Means come from the raw rows, not the cleaned traces.
        val mean = DoubleArray(subs.size) { k -> var s = 0.0; for (i in 0 until n) s += rows[i][k]; s / n }
        val baseline = mean.average().coerceAtLeast(1e-6)
        // A mean step of 0.5 on a baseline of 25 gives 2 %, which is stirring but not moving.
        val motion = subs.map { x -> var d = 0.0; for (i in 1 until x.size) d += abs(x[i] - x[i - 1]); d / (x.size - 1) }.average() / baseline * 100

        // Breathing-band fusion: keep the max(3, n/4) subcarriers with the most
        // 0.1–0.6 Hz energy, align their signs to the strongest one, scale each
        // to unit RMS, sum them and peak the fused trace.
        val top = subs.indices.sortedByDescending { k -> band(subs[k], 0.1, 0.6).sumOf { it * it } }.take(maxOf(3, subs.size / 4))
        // The strongest subcarrier's band trace is the sign reference.
        val ref = band(subs[top.first()], 0.1, 0.6)
        val fused = DoubleArray(n)
        for (k in top) {
            val b = band(subs[k], 0.1, 0.6)
            // Opposite-phase subcarriers are flipped so they add instead of cancelling.
            val sign = if (dot(b, ref) >= 0) 1.0 else -1.0
            val scale = sqrt(b.sumOf { it * it } / n).coerceAtLeast(1e-9)
            for (i in 0 until n) fused[i] += sign * b[i] / scale
        }
        val (hz, conf) = peak(fused, 0.1, 0.6)

        // Hz to breaths per minute: 0.25 Hz gives 15.
        val bpmReading = if (conf >= MIN_CONF && motion < MOVING) hz * 60 else null
        // Motion is checked first, so heavy motion overrides any rate.
        val presence = when {
            motion >= MOVING -> "moving"
            bpmReading != null -> "still, breathing"
            motion >= STIRRING -> "someone, unclear"
            else -> "nobody detected"
        }
        val scale = fused.maxOf { abs(it) }.coerceAtLeast(1e-9)
        // Only the newest 200 samples (20 s) are returned, scaled by the peak over the whole fused
        // trace.
        return Reading(bpmReading, conf, motion, presence, fused.takeLast(200).map { it / scale })
    }
}
