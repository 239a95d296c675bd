/*
 * Builds 16 kHz 16-bit PCM and feeds it to AlarmEars in 80 ms chunks, checking which alarm kind it
 * reports. The cases are smoke T3, CO T4, a lone battery chirp and a learnt "mine" cycle, while
 * room noise must yield nothing. The seeded Random makes the noise, and so every result, identical
 * on each run. cycleOf turns collected pulses into a repeating on/off cycle, or null when they
 * show none.
 */
package dev.a17.bridavex.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class AlarmEarsTest {
    private val rnd = Random(7)

    /** 16 kHz PCM of beeps ([on, off] ms pairs, repeated) at [hz] over room noise. */
    private fun beeps(hz: Double, cycle: List<Pair<Int, Int>>, times: Int, lead: Int = 500): ByteArray {
        // Total length in ms. T3 repeated 3 times after a 500 ms lead is 500 + 4000×3 = 12500 ms,
        // which is 200000 samples and 400000 bytes.
        val ms = lead + cycle.sumOf { it.first + it.second } * times
        val out = ByteArray(ms * 16 * 2)
        val on = BooleanArray(ms * 16)
        var t = lead * 16
        // t counts in samples. Each beep marks on×16 samples, then t skips ahead by (on + off)×16.
        repeat(times) { for ((a, b) in cycle) { for (i in 0 until a * 16) on[t + i] = true; t += (a + b) * 16 } }
        for (i in on.indices) {
            // Noise at 2% of full scale runs throughout, with a 30% sine added only during beeps.
            val v = 0.02 * rnd.nextDouble(-1.0, 1.0) + if (on[i]) 0.3 * sin(2 * PI * hz * i / 16000) else 0.0
            val s = (v * 32767).toInt()
            // Little-endian: the low byte is written first, then the high byte.
            out[2 * i] = s.toByte(); out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }

    private fun hear(ears: AlarmEars, pcm: ByteArray): List<Pair<String, Double>> =
        pcm.toList().chunked(2560).mapNotNull { ears.feed(it.toByteArray()) }

    private val t3 = listOf(500 to 500, 500 to 500, 500 to 1500)

    @Test
    fun hearsSmokeT3AndNotRoomNoise() {
        val heard = hear(AlarmEars(null), beeps(3150.0, t3, 3))
        assertEquals("smoke", heard.first().first)
        // The reported frequency must be within 80 Hz of the tone.
        assertEquals(3150.0, heard.first().second, 80.0)
        // Noise, a hum and a talking-pitch warble: nothing.
        val room = ByteArray(20 * 16000 * 2)
        for (i in 0 until room.size / 2) {
            val v = 0.2 * rnd.nextDouble(-1.0, 1.0) + 0.2 * sin(2 * PI * 120 * i / 16000) +
                0.2 * sin(2 * PI * (220 + 80 * sin(i / 3000.0)) * i / 16000)
            val s = (v * 32767).toInt(); room[2 * i] = s.toByte(); room[2 * i + 1] = (s shr 8).toByte()
        }
        assertEquals(emptyList<Pair<String, Double>>(), hear(AlarmEars(null), room))
    }

    @Test
    fun hearsCoT4AndLoneBatteryChirps() {
        // T4 here is three 100 ms beeps then a 5 s pause, played twice at 3400 Hz.
        assertEquals("co", hear(AlarmEars(null), beeps(3400.0, List(3) { 100 to 100 } + (100 to 5000), 2)).first().first)
        // One chirp every 40 s, twice, is a low battery; T3's beeps never are.
        assertEquals(listOf("battery"), hear(AlarmEars(null), beeps(3000.0, listOf(80 to 40_000), 2)).map { it.first })
    }

    @Test
    fun learnsAnAlarmsCycleAndKnowsItAsMine() {
        val pulses = mutableListOf<AlarmEars.Pulse>()
        // quiet keeps the learner from reporting anything itself, while onPulse still collects
        // every pulse it hears.
        val learning = AlarmEars(null).apply { quiet = true; onPulse = { pulses += it } }
        assertEquals(emptyList<Pair<String, Double>>(), hear(learning, beeps(2600.0, listOf(200 to 300, 800 to 1200), 5)))
        val cycle = AlarmEars.cycleOf(pulses)!!
        // The 200/300 and 800/1200 pattern reduces to a two-step cycle.
        assertEquals(2, cycle.size)
        // Ends with the long pause.
        assertEquals(1200.0, cycle.last().second.toDouble(), 100.0)
        val ears = AlarmEars(AlarmEars.Mine(pulses[0].hz, cycle))
        assertEquals("mine", hear(ears, beeps(2600.0, listOf(200 to 300, 800 to 1200), 3)).first().first)
        // No pattern in scattered beeps.
        assertNull(AlarmEars.cycleOf(listOf(0L to 100, 700L to 450, 1900L to 120, 2300L to 900).map { AlarmEars.Pulse(it.first, it.second, 2600.0) }))
    }
}
