package dev.a17.bridavex.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class SoundModemTest {
    private val rnd = Random(3)

    /** What a 16 kHz microphone hears of 48 kHz samples: resampled as the app does, with noise. */
    private fun heardAt16k(played: FloatArray, noise: Double = 0.05): FloatArray {
        val shorts = ShortArray(played.size) { (played[it] * 32767).toInt().toShort() }
        val pre = FloatArray(3217) { (noise * rnd.nextDouble(-1.0, 1.0)).toFloat() }
        val s = Pcm(48000, 1).convert(shorts)
        return pre + FloatArray(s.size) { (s[it] / 32768.0 + noise * rnd.nextDouble(-1.0, 1.0)).toFloat() }
    }

    private fun decode(samples: FloatArray, rx: SoundModem.Decoder = SoundModem.Decoder(16000)) =
        samples.toList().chunked(1280).flatMap { rx.feed(it.toFloatArray()) }

    @Test
    fun whatEncodeWritesTheDecoderReadsBack() {
        val msg = ByteArray(60) { (it * 37 + 5).toByte() }
        val heard = decode(heardAt16k(SoundModem.encode(msg, 48000) + SoundModem.encode(SoundModem.TEST_PATTERN, 48000)))
        assertEquals(2, heard.size)
        assertArrayEquals(msg, heard[0].bytes)
        assertEquals(120, heard[0].doubts.size)
        assertTrue(heard[0].doubts.all { it.doubt < 0.3 })
        assertEquals(0, SoundModem.testErrors(heard[1].bytes))
        assertEquals(null, SoundModem.testErrors(msg))
    }

    @Test
    fun aDamagedFrameIsRefusedOrMendedByItsGuesses() {
        val msg = ByteArray(40) { (it * 11).toByte() }
        val sym = 1440                              // 30 ms at 48 kHz
        val lead = 2 * sym + 6 * sym                // silence, then the start signal
        // A length symbol drowned by another tone: the frame is counted as bad and not heard.
        val bad = SoundModem.encode(msg, 48000)
        for (i in 0 until sym) bad[lead + i] = (0.7 * sin(2 * PI * 3500 * i / 48000)).toFloat()
        val rx = SoundModem.Decoder(16000)
        assertEquals(0, decode(heardAt16k(bad), rx).size)
        assertEquals(1, rx.badLengths)
        // A data nibble (byte 3, high half) half-hidden under a louder wrong tone: read wrong,
        // flagged most doubtful with the right value as its runner-up, so a guess mends it.
        val hurt = SoundModem.encode(msg, 48000)
        val at = lead + 4 * sym + 7 * sym
        for (i in 0 until sym) hurt[at + i] = (0.3 * hurt[at + i] + 0.45 * sin(2 * PI * 2000 * i / 48000)).toFloat()
        val heard = decode(heardAt16k(hurt, 0.01)).single()
        assertTrue(!heard.bytes.contentEquals(msg))
        val worst = heard.doubts.maxBy { it.doubt }
        assertEquals(3 to 1, worst.index to worst.nibble)
        assertEquals(1, heard.guesses().indexOfFirst { it.contentEquals(msg) })
    }
}
