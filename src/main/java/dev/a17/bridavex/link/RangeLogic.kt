/*
 * Locates chirps in recorded audio and turns their timings into a distance. chirp builds the
 * complex Hann-windowed sweep. pcm turns that sweep into 16-bit samples to play, and envelope
 * correlates it against a record through fft. arrival picks a sub-sample peak in a window of that
 * envelope, and pair runs arrival twice, once for the own sweep and once for the opposite one.
 * distance combines two such timed intervals with soundSpeed; all state is constants, and every
 * call rebuilds the chirp and its FFTs.
 */
package dev.a17.bridavex.link

import kotlin.math.hypot

/** Chirp ranging: chirp generation, cross-correlation arrival picking and
 *  distance from the timed arrivals of the own and the other chirp. */
object RangeLogic {
    const val RATE = 48000
    const val CHIRP_S = 0.04
    const val GUARD_S = 0.06         // gap between the own arrival and the search window for the other chirp
    const val DEFAULT_OFFSET_M = 0.025       // constant added to every distance, in metres
    const val F_LOW = 17500.0
    const val F_HIGH = 20500.0
    const val FIRST_SHARE = 0.45     // an earlier peak must reach this share of the main peak

    /** Frequency band in Hz: "wide" 11–19 kHz, anything else 17.5–20.5 kHz. */
    fun band(name: String): Pair<Double, Double> =
        if (name == "wide") 11000.0 to 19000.0 else F_LOW to F_HIGH

    /** One Hann-windowed linear chirp of CHIRP_S seconds (rising or falling
     *  through the band), as real and imaginary parts. */
    fun chirp(up: Boolean, rate: Int = RATE, band: String = "high"): Pair<DoubleArray, DoubleArray> {
        val n = (rate * CHIRP_S).toInt()
        val (lo0, hi0) = band(band)
        val a = if (up) lo0 else hi0
        // k is the sweep rate, e.g. (20500 - 17500) / 0.04 = 75000 Hz/s, so the instantaneous
        // frequency a + k·t ends at the other band edge after 1920 samples at 48000 Hz.
        val k = ((if (up) hi0 else lo0) - a) / CHIRP_S
        val re = DoubleArray(n); val im = DoubleArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            val w = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (n - 1))   // Hann
            // Phase is 2π times the integral of the instantaneous frequency a + k·t.
            val phase = (a * t + k * t * t / 2.0) * (2.0 * Math.PI)
            re[i] = w * Math.cos(phase); im[i] = w * Math.sin(phase)
        }
        return re to im
    }

    fun pcm(up: Boolean, amp: Double, rate: Int = RATE, band: String = "high"): ShortArray {
        val (c, _) = chirp(up, rate, band)
        val x = ShortArray(c.size)
        // Only the real part is played; amp 1.0 puts the window peak near Short.MAX_VALUE.
        for (i in x.indices) x[i] = (c[i] * amp * Short.MAX_VALUE).toInt().toShort()
        return x
    }

    /** Correlation envelope: |x ⋆ chirp| per lag, computed via FFT. */
    fun envelope(x: FloatArray, up: Boolean, rate: Int = RATE, band: String = "high"): DoubleArray {
        val (cr, ci) = chirp(up, rate, band)
        // Padding to a power of two at least x.size plus the chirp length keeps the circular
        // correlation from wrapping at non-negative lags, e.g. 48000 + 1920 samples gives n =
        // 65536.
        var n = 1; while (n < x.size + cr.size) n = n shl 1
        val xr = DoubleArray(n); val xi = DoubleArray(n)
        for (i in x.indices) xr[i] = x[i].toDouble()
        val hr = DoubleArray(n); val hi = DoubleArray(n)
        for (i in cr.indices) { hr[i] = cr[i]; hi[i] = ci[i] }
        fft(xr, xi, false); fft(hr, hi, false)
        for (i in 0 until n) {
            // Multiplying by the conjugate of the chirp spectrum gives correlation rather than
            // convolution, so a peak index is where the chirp starts in x.
            val r = xr[i] * hr[i] - xi[i] * (-hi[i])
            val im = xr[i] * (-hi[i]) + xi[i] * hr[i]
            xr[i] = r; xi[i] = im
        }
        fft(xr, xi, true)
        return DoubleArray(x.size) { hypot(xr[it], xi[it]) }   // cross-correlation with chirp, lag = start index
    }

    data class Arrival(val sample: Double, val strength: Double, val clarity: Double)

    /** Arrival time (sub-sample, parabola) of a chirp in [from,to): the
     *  strongest peak, or an earlier local maximum up to 15 ms before it that
     *  reaches FIRST_SHARE of the peak. Clarity is the peak over the median
     *  envelope of the window. Null when the window is shorter than 8 samples
     *  or the envelope has no positive peak. */
    fun arrival(x: FloatArray, up: Boolean, rate: Int = RATE, from: Int = 0, to: Int = x.size,
                band: String = "high"): Arrival? {
        val env = envelope(x, up, rate, band)
        /**
         * Clamping keeps b at or above a, so a reversed window becomes empty and returns null
         * below.
         */
        val a = from.coerceIn(0, env.size); val b = to.coerceIn(a, env.size)
        if (b - a < 8) return null
        var m = a; for (i in a until b) if (env[i] > env[m]) m = i
        val peak = env[m]
        if (peak <= 0) return null
        // median of the search window, the clarity reference
        val baseline = env.copyOfRange(a, b).sorted()[(b - a) / 2].coerceAtLeast(1e-12)
        // earliest local maximum before the peak that reaches FIRST_SHARE of it
        var first = m
        /**
         * Scans forward from up to 15 ms (720 samples at 48000 Hz) before the peak but never below
         * a + 1, so env[i - 1] and env[i + 1] stay in range; the first qualifying local maximum
         * wins, otherwise the main peak stays.
         */
        for (i in maxOf(a + 1, m - (rate * 0.015).toInt()) until m)
            if (env[i] >= peak * FIRST_SHARE && env[i] >= env[i - 1] && env[i] >= env[i + 1]) {
                first = i; break
            }
        val pl = env[(first - 1).coerceAtLeast(0)]; val p0 = env[first]; val pr = env[(first + 1).coerceAtMost(env.size - 1)]
        val den = pl - 2 * p0 + pr
        /**
         * Vertex of the parabola through the three neighbours; a flat top (den 0) gives no shift,
         * and the shift is capped at half a sample.
         */
        val off = if (den == 0.0) 0.0 else (0.5 * (pl - pr) / den).coerceIn(-0.5, 0.5)
        /**
         * Strength is read at the chosen arrival, while clarity uses the main peak.
         */
        return Arrival(first + off, env[first], peak / baseline)
    }

    /** Own chirp and the other's opposite chirp in one record: the own arrival
     *  is searched from ownFrom; the other is searched at least GUARD_S after
     *  it (otherAfter) or ending GUARD_S before it. */
    fun pair(x: FloatArray, ownUp: Boolean, otherAfter: Boolean, rate: Int = RATE, ownFrom: Int = 0,
             band: String = "high"): Pair<Arrival?, Arrival?> {
        // Without an own arrival the other chirp is not searched at all.
        val own = arrival(x, ownUp, rate, ownFrom, band = band) ?: return null to null
        val g = (GUARD_S * rate).toInt()
        // The other sweep runs opposite to the own one; with otherAfter false and own.sample below
        // g, the window end is clamped to 0 and arrival returns null.
        val other = if (otherAfter) arrival(x, !ownUp, rate, own.sample.toInt() + g, x.size, band)
            else arrival(x, !ownUp, rate, 0, own.sample.toInt() - g, band)
        return own to other
    }

    /**
     * Speed of sound in air in m/s, linear in Celsius, e.g. 331.3 + 0.606 × 20 = 343.42 at 20 °C;
     * distance halves it.
     */
    fun soundSpeed(tempC: Double): Double = 331.3 + 0.606 * tempC

    /** Distance (m): half the sound speed times the difference of the two
     *  timed intervals (each divided by its rate), plus offsetM. */
    fun distance(iOwn: Double, iOther: Double, iRate: Double,
                 dOther: Double, dOwn: Double, dRate: Double, tempC: Double, offsetM: Double = DEFAULT_OFFSET_M): Double =
        soundSpeed(tempC) / 2.0 * ((iOther - iOwn) / iRate - (dOwn - dOther) / dRate) + offsetM

    // Minimal iterative radix-2 FFT (n power of 2), inverse scaled by 1/n.
    fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        // re and im must share one power-of-two length and are transformed in place.
        val n = re.size
        var j = 0
        // Bit-reversal permutation: j is incremented in reversed bit order alongside i, and
        // swapping only when i < j exchanges each pair once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        // Butterfly stages of doubling span; the twiddle (cr, ci) is advanced by one rotation of
        // ang per k instead of calling cos and sin each time, with the sign of ang choosing
        // forward or inverse.
        while (len <= n) {
            val ang = 2.0 * Math.PI / len * (if (inverse) 1 else -1)
            val wcos = Math.cos(ang); val wsin = Math.sin(ang)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until len / 2) {
                    val ur = re[i + k]; val ui = im[i + k]
                    val vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k] = ur + vr; im[i + k] = ui + vi
                    re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi
                    val nr = cr * wcos - ci * wsin; ci = cr * wsin + ci * wcos; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
        // Scaling only the inverse makes the inverse undo the forward transform, so envelope gets
        // correlation values in the input's units.
        if (inverse) for (i in 0 until n) { re[i] /= n; im[i] /= n }
    }
}
