/*
 * Converts chunks of interleaved 16-bit samples to mono at a target rate by averaging channels and
 * then interpolating linearly. Chunks must go through convert in stream order, because frac and
 * lastFrame carry the position from one call to the next.
 */
package dev.a17.bridavex.link

/**
 * Downmixes interleaved 16-bit PCM to mono and linearly resamples it to [outRate]
 * (16 kHz by default).
 *
 * Stateful across chunks so the resampler phase stays continuous
 * (a single example split across reads must not click).
 */
class Pcm(private val inRate: Int, channels: Int, private val outRate: Int = 16000) {

    private val chans = channels.coerceAtLeast(1)
    private var frac = 0.0          // fractional source-frame position carried over
    private var lastFrame = 0       // last mono frame of the previous chunk

    /** Downmix + resample interleaved 16-bit PCM [input] to mono at [outRate]. */
    fun convert(input: ShortArray): ShortArray {
        // 1) downmix to mono by averaging channels
        val frames = input.size / chans
        val mono = IntArray(frames) { f ->
            var sum = 0
            for (c in 0 until chans) sum += input[f * chans + c]
            // Integer division truncates toward zero, so a frame of [3, -4] averages to 0.
            sum / chans
        }
        // Equal rates skip resampling and leave frac and lastFrame untouched.
        if (inRate == outRate) return ShortArray(frames) { mono[it].toShort() }

        // 2) linear resample to outRate
        val step = inRate.toDouble() / outRate
        val out = ArrayList<Short>()
        var pos = frac
        // Prepend lastFrame so interpolation across the chunk seam is continuous.
        fun at(i: Int) = if (i < 0) lastFrame else mono[i]
        while (pos < frames) {
            val i = pos.toInt()
            val t = pos - i
            val a = at(i - 1)
            val b = mono[i]
            val v = (a + (b - a) * t).toInt()
            out.add(v.toShort())
            pos += step
        }
        // With step 3.0 and 1000 frames, outputs land at 0, 3, …, 999 and pos ends at 1002, so the
        // next chunk starts at frac 2.
        frac = pos - frames
        if (frames > 0) lastFrame = mono[frames - 1]
        return out.toShortArray()
    }
}
