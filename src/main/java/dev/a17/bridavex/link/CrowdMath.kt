/*
 * Estimates how many people are present from counts of phones, accessories and unsure devices, as
 * a mid value with a low and high band. ratio derives devices per person from a sample where both
 * counts are known, and people can take that ratio.
 */
package dev.a17.bridavex.link

import kotlin.math.max
import kotlin.math.roundToInt

// Estimación de personas a partir del conteo de dispositivos.
object CrowdMath {
    data class Est(val mid: Int, val low: Int, val high: Int)

    // Entre SMALL y CROWD dispositivos el peso del prior sube linealmente de 0 a 1.
    const val CROWD = 40
    const val SMALL = 10

    fun devicesPerPerson(kind: String): Double =
        when (kind) { "home" -> 1.0; else -> 0.70 }

    fun people(phones: Int, accessories: Int, unsure: Int, ratio: Double?, kind: String = "other"): Est {
        val devices = (phones + accessories + unsure).toDouble()
        if (devices <= 0) return Est(0, 0, 0)
        if (ratio != null) {
            // Con una proporción dispositivos/persona conocida se usa directamente.
            val mid = devices / ratio
            // Example: 20 devices at ratio 2.0 gives mid 10, low 8, high 12.
            return Est(mid.roundToInt(), (0.9 * mid - 1.0).coerceAtLeast(0.0).roundToInt(), (1.1 * mid + 1.0).roundToInt())
        }
        val floor = phones.toDouble() + 0.5 * unsure
        val prior = devices / devicesPerPerson(kind)
        // Example: 15 phones and 10 accessories make 25 devices, so w is 0.5. Floor is 15, prior
        // is about 35.7, and mid is about 25.4.
        val w = ((devices - SMALL) / (CROWD - SMALL)).coerceIn(0.0, 1.0)
        val mid = max(floor, floor + w * (prior - floor))
        return Est(mid.roundToInt(),
            minOf(max(phones.toDouble(), 0.85 * mid), mid).roundToInt(),
            (1.15 * mid).roundToInt().coerceAtLeast(mid.roundToInt()))
    }

    fun ratio(phones: Int, accessories: Int, unsure: Int, people: Int): Double? =
        (phones + accessories + unsure).let { if (people > 0 && it > 0) (it.toDouble() / people).coerceIn(0.3, 5.0) else null }
}
