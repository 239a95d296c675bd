/*
 * Probes the room with near-ultrasound by driving the speaker and microphone together. A tone or
 * noise buffer plays through a static AudioTrack while capture() reads N-sample blocks from the
 * first AudioRecord source that initializes, and spectrum(), band() and db() turn each block into
 * decibel levels for chosen frequency ranges. The three public entry points share one flow: call
 * MicHub.permitted, claim the busy flag, raise the music stream inside withVolume, play and
 * capture, then clear the flag in a finally block. echo() reads its own 10 ms frames instead of
 * going through capture() and works only in the time domain.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * Near-ultrasound sonar, in three parts:
 *
 * 1. Self-test: play each tone from 17 to 21 kHz, capture, and score it against the band just
 *    above it; report the highest tone that comes within 6 dB of the best score.
 *
 * 2. Watch: play one tone and report, per captured block, the side bands' level minus the
 *    tone's level (timestamp, dB).
 *
 * 3. Echo: play a noise burst and estimate from the energy left after it how long the room
 *    keeps ringing.
 *
 * Only one of these runs at a time.
 */
object Sonar {
    /**
     * Sample rate used for both playback and capture; tone() and bin() both depend on it.
     */
    private const val RATE = 48_000
    /**
     * FFT length, which must stay a power of two for the radix-2 loop in spectrum(); capture()
     * hands out blocks of exactly this size. Bin k sits at k*48000/4096 Hz, so 18000 Hz falls
     * exactly on bin 1536.
     */
    private const val N = 4096 // @ 48 kHz: ~11.7 Hz/bin

    /**
     * selfTest, watch and echo each claim this flag with compareAndSet and clear it in finally, so
     * a second caller is turned away instead of opening a second recorder.
     */
    private val busy = AtomicBoolean(false)

    /** A looping sine at about [freq]. */
    private fun tone(freq: Double, amp: Double): ShortArray {
        // An integer number of periods inside the buffer, so the loop is phase-continuous.
        val periods = Math.round(0.5 * freq).toInt()
        // For 18000 Hz, periods is 9000 and n = 9000*48000/18000 = 24000 samples, which is half a
        // second, and f comes back as exactly 18000. For other inputs n is rounded, so f is close
        // to freq but not always equal to it.
        val n = Math.round(periods * RATE / freq).toInt()
        val f = periods.toDouble() * RATE / n
        // amp is a fraction of full scale; 0.5 peaks at about 16383.
        return ShortArray(n) { i -> (amp * sin(2.0 * PI * f * i / RATE) * Short.MAX_VALUE).toInt().toShort() }
    }

    /**
     * MODE_STATIC with a buffer exactly the size of pcm, so the whole clip is written once and
     * played from that buffer.
     */
    private fun track(pcm: ShortArray, loop: Boolean): AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size * Short.SIZE_BYTES).build()
        .also {
            it.write(pcm, 0, pcm.size)
            // A loop count of -1 repeats the whole buffer until stop(). The loop points are set
            // after write so the buffer already holds the data being looped.
            if (loop) it.setLoopPoints(0, pcm.size, -1)
        }

    /** UNPROCESSED first, then VOICE_RECOGNITION, then MIC; the first one that initializes wins. */
    private fun recorder(): AudioRecord? {
        // getMinBufferSize can return a negative error code; taking maxOf with 16384 bytes (8192
        // samples, about 170 ms) still gives a usable size.
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        for (src in listOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
            // A source the device rejects may throw from the constructor or come back
            // uninitialized; both cases fall through to the next source.
            val rec = runCatching {
                AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 16384))
            }.getOrNull()
            if (rec != null && rec.state == AudioRecord.STATE_INITIALIZED) return rec
            rec?.release()
        }
        return null
    }

    /** Runs [block] with the music stream at two thirds of its maximum, then restores the old volume. */
    private fun <T> withVolume(ctx: Context, block: () -> T): T {
        val am = ctx.getSystemService(AudioManager::class.java)
        val vol = am.getStreamVolume(STREAM_MUSIC)
        // A maximum index of 15 gives 10. Flags 0 shows no volume UI, and a failed change is
        // swallowed so the measurement still runs.
        runCatching { am.setStreamVolume(STREAM_MUSIC, am.getStreamMaxVolume(STREAM_MUSIC) * 2 / 3, 0) }
        return try {
            block()
        } finally {
            // This runs even when block throws, so the previous volume is restored in every case.
            runCatching { am.setStreamVolume(STREAM_MUSIC, vol, 0) }
        }
    }

    /** Hann-windowed power spectrum (the first N/2 bins). */
    private fun spectrum(x: ShortArray): DoubleArray {
        val n = N
        // This reads x[0 until N], so callers must pass at least N samples. Samples are scaled to
        // -1..1, and a symmetric Hann window (denominator n-1) is applied.
        val re = DoubleArray(n) { i -> x[i] / 32768.0 * (0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))) }
        val im = DoubleArray(n)
        // The bit-reversal permutation comes first, so the butterflies below can work in place and
        // leave the output in natural order.
        run { // in-place iterative FFT
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                // The swap happens only when i < j, so each pair moves once; swapping again at j
                // would undo it.
                if (i < j) { re[i] = re[j].also { re[j] = re[i] } }
            }
            // Each pass doubles the butterfly span. The twiddle factor for angle ang*k is
            // recomputed for every butterfly rather than taken from a table.
            var len = 2
            while (len <= n) {
                val ang = -2.0 * PI / len
                val half = len / 2
                var s = 0
                while (s < n) {
                    for (k in 0 until half) {
                        val wr = cos(ang * k); val wi = sin(ang * k)
                        val a = s + k; val b = a + half
                        val tr = re[b] * wr - im[b] * wi; val ti = re[b] * wi + im[b] * wr
                        re[b] = re[a] - tr; im[b] = im[a] - ti
                        re[a] += tr; im[a] += ti
                    }
                    s += len
                }
                len = len shl 1
            }
        }
        // Only bins below Nyquist are kept, because the input is real and the upper half mirrors
        // them. The output is not normalized, so levels only mean something compared with each
        // other.
        return DoubleArray(n / 2) { re[it] * re[it] + im[it] * im[it] }
    }

    /**
     * Returns the nearest FFT bin: 18020 Hz gives round(1537.7) = 1538.
     */
    private fun bin(f: Double) = Math.round(f * N / RATE).toInt()

    private fun band(p: DoubleArray, lo: Double, hi: Double): Double {
        var sum = 0.0
        // Both ends are inclusive. Bins outside 0 until N/2 are skipped, and lo above hi sums to
        // 0.
        for (b in bin(lo)..bin(hi)) {
            if (b >= 0 && b < p.size) sum += p[b]
        }
        return sum
    }

    /**
     * The 1e-12 floor maps silence to -120 dB instead of negative infinity.
     */
    private fun db(x: Double) = 10 * log10(x.coerceAtLeast(1e-12))

    /**
     * Capture into N-frame blocks until [ms] elapses; [block] gets each one.
     * False if no recorder could be opened or a read failed.
     */
    private fun capture(ms: Long, block: (ShortArray) -> Unit): Boolean {
        val rec = recorder() ?: return false
        return try {
            rec.startRecording()
            val buf = ShortArray(N)
            val end = System.currentTimeMillis() + ms
            // The clock is checked only between blocks, so the last block can end up to one block
            // (about 85 ms) after ms.
            while (System.currentTimeMillis() < end) {
                var got = 0
                while (got < N) {
                    val r = rec.read(buf, got, N - got)
                    // A negative read is an error code. Returning here still passes through
                    // finally, so the recorder is stopped and released.
                    if (r <= 0) return false
                    got += r
                }
                // Each block is copied because buf is overwritten by the next read.
                block(buf.copyOf())
            }
            true
        } finally {
            runCatching { rec.stop() }
            rec.release()
        }
    }

    /**
     * Play each tone from 17 to 21 kHz and score it in dB against the band 300–500 Hz above it.
     * The report names the highest tone within 6 dB of the best score.
     */
    fun selfTest(ctx: Context): Report {
        if (!MicHub.permitted(ctx)) return Report("Defender needs the microphone for this.", JSONObject().put("ok", false))
        // When the flag is already taken, this returns before the try, so the finally cannot clear
        // the other run's claim.
        if (!busy.compareAndSet(false, true)) return Report("Sonar is busy.", JSONObject().put("ok", false))
        return try {
            val tones = JSONArray()
            var captured = true
            withVolume(ctx) {
                for (tone in doubleArrayOf(17000.0, 18000.0, 18500.0, 19000.0, 19500.0, 20000.0, 20500.0, 21000.0)) {
                    val track = track(tone(tone, 0.5), loop = true)
                    track.play()
                    // Lets the looping tone start before capture begins.
                    Thread.sleep(150)
                    var sig = 0.0; var noise = 0.0; var n = 0
                    // For 18000 Hz the signal covers bins 1534..1538 (5 bins) and the noise covers
                    // bins 1562..1579 (18 bins), so ring is scaled by 5/18 to compare equal
                    // widths.
                    val sigBins = bin(tone + 20) - bin(tone - 20) + 1
                    val noiseBins = bin(tone + 500) - bin(tone + 300) + 1
                    captured = capture(700) { blk ->
                        val s = spectrum(blk)
                        val ring = band(s, tone + 300, tone + 500)
                        sig += band(s, tone - 20, tone + 20)
                        noise += ring * sigBins / noiseBins // per-bin match to the signal estimate's width
                        n++
                    }
                    track.stop(); track.release()
                    if (!captured) break
                    // Both levels are averaged over the captured blocks.
                    val snr = db(sig / n) - db(noise / n)
                    tones.put(JSONObject().put("hz", tone.toInt()).put("snrDb", Math.round(snr).toInt()))
                }
            }
            if (!captured) return Report("Sonar could not record.", JSONObject().put("ok", false))
            val good = (0 until tones.length()).map { tones.getJSONObject(it) }
            val max = good.maxOfOrNull { it.getInt("snrDb") } ?: 0
            // Scores of 30, 28, 25 and 20 at 17000, 18000, 18500 and 19000 Hz give a threshold of
            // 24, so 18500 Hz is chosen.
            val best = good.filter { it.getInt("snrDb") >= max - 6 }.maxByOrNull { it.getInt("hz") }
            val line = "Best tone: ${best?.getInt("hz")} Hz, ${best?.getInt("snrDb")} dB above the room's noise."
            Report(line, JSONObject().put("ok", true).put("tones", tones).put("best", best ?: JSONObject.NULL))
        } finally {
            // selfTest catches nothing, so an exception escapes to the caller, but the flag is
            // still cleared first.
            busy.set(false)
        }
    }

    /**
     * Play [hz] for [ms] and call [onScore] with (timestamp, side bands' dB minus the tone's dB)
     * for every captured block.
     *
     * @return false if the mic is not permitted, the sonar is busy, recording failed or an
     *         exception was thrown.
     */
    fun watch(ctx: Context, hz: Double, ms: Long, onScore: (Long, Double) -> Unit): Boolean {
        if (!MicHub.permitted(ctx)) return false
        if (!busy.compareAndSet(false, true)) return false
        return try {
            withVolume(ctx) {
                val track = track(tone(hz, 0.5), loop = true)
                track.play()
                // The 200 ms lead-in lets playback start before the first block is read.
                Thread.sleep(200)
                // capture's Boolean becomes watch's return value. The track is stopped in finally,
                // also when capture throws.
                try { capture(ms) { blk ->
                    val s = spectrum(blk)
                    // For 18000 Hz the tone band covers bins 1535..1537, and the side bands cover
                    // 1517..1534 and 1538..1555, 18 bins each and directly adjacent. A steady tone
                    // on bin 1536 puts its Hann main lobe only into 1535..1537, so the score is
                    // strongly negative and rises as energy spreads into the side bands.
                    val signal = band(s, hz - 12, hz + 12)
                    val noise = band(s, hz - 220, hz - 25) + band(s, hz + 25, hz + 220)
                    // The timestamp is taken when the block is scored, after its samples were
                    // read.
                    onScore(System.currentTimeMillis(), db(noise) - db(signal))
                } } finally { track.stop(); track.release() }
            }
        } catch (e: Exception) {
            // Only the exception's class name is logged, and finally still clears busy.
            Log.w("BridavexLink", "sonar: ${e.javaClass.simpleName}")
            false
        } finally {
            busy.set(false)
        }
    }

    /**
     * Echo feature: play a 300 ms noise burst, record 10 ms frame energies, and return 60 times the
     * number of frames after the burst's drop until 90% of the energy above the room floor has
     * passed, or null if that cannot be measured.
     */
    fun echo(ctx: Context): Int? {
        if (!MicHub.permitted(ctx)) return null
        if (!busy.compareAndSet(false, true)) return null
        return try {
            withVolume(ctx) {
                val rng = Random(7L)
                // 14400 samples at 48 kHz is 300 ms of Gaussian noise with a standard deviation of
                // 0.4 full scale, clipped to ±32767. The fixed seed makes every burst identical.
                val burst = ShortArray(300 * 48) { (rng.nextGaussian() * 0.4 * Short.MAX_VALUE).toInt().coerceIn(-32767, 32767).toShort() }
                val rec = recorder() ?: return@withVolume null
                val frames = mutableListOf<Double>()
                try {
                    // Recording starts before playback so that the burst's onset falls inside the
                    // captured frames.
                    rec.startRecording()
                    val track = track(burst, loop = false)
                    track.play()
                    // ~1.3 s of 10 ms frame energies: 300 ms burst + a ~1 s capture tail.
                    val frame = ShortArray(480)
                    // 1300 ms of 480-sample (10 ms) frames gives about 130 levels in dB.
                    val end = System.currentTimeMillis() + 1300
                    outer@ while (System.currentTimeMillis() < end) {
                        var got = 0
                        while (got < frame.size) {
                            val r = rec.read(frame, got, frame.size - got)
                            if (r <= 0) { frames.clear(); break@outer }
                            got += r
                        }
                        var e = 0.0
                        for (i in 0 until 480) {
                            val x = frame[i] / 32768.0
                            e += x * x
                        }
                        frames += db(e / 480)
                    }
                    track.release()
                } finally {
                    runCatching { rec.stop() }
                    rec.release()
                }
                // The loudest frame, then the first frame more than 5 frames later that is 6 dB below it.
                val burstEnd = frames.indices.maxByOrNull { frames[it] } ?: return@withVolume null
                // The search skips the first 5 frames after the peak. If no later frame is 6 dB
                // below the peak, echo returns null.
                val silence = (burstEnd until frames.size).firstOrNull { it > burstEnd + 5 && frames[it] < frames[burstEnd] - 6 } ?: return@withVolume null
                // Linear energies from 3 frames after the drop, minus the room floor (mean of the last 10 frames).
                val tail = frames.drop(silence + 3).map { 10.0.pow(it / 10) }
                // With at least 20 frames, the last 10 used for the floor never overlap the first
                // 10 of the decay.
                if (tail.size < 20) return@withVolume null
                val floorE = tail.takeLast(10).average()
                // Frames below the floor count as zero, so they never reduce the total.
                val excess = tail.map { (it - floorE).coerceAtLeast(0.0) }
                val total = excess.sum()
                // If every frame is at or below the floor, there is no decay to measure.
                if (total <= 0.0) return@withVolume null
                // Number of frames until at most a tenth of the excess energy is left.
                var acc = total; var lag = -1
                for (i in excess.indices) {
                    acc -= excess[i]
                    // Excess values of 4, 3, 2, 1, 0 give a total of 10. acc falls to 6, then 3,
                    // then 1 ≤ 1 at i = 2, so lag is 3 and echo returns 180. Because the excesses
                    // sum to total, the condition is met by the last frame at the latest.
                    if (acc <= total / 10) { lag = i + 1; break }
                }
                if (lag <= 0) null else lag * 60
            }
        } finally {
            // This also clears the flag when withVolume returns null early or throws.
            busy.set(false)
        }
    }
}
