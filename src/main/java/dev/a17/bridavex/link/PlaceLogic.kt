/*
 * Holds the stateless decisions behind place tracking; callers keep all state and pass it in.
 * where classifies one sample as home, away or unknown. mayHaveMoved feeds step, which chooses to
 * stay, wait, arrive or create a place. similarity scores a wifi scan against a learned place, and
 * travellers finds access points shared by many places.
 */
package dev.a17.bridavex.link

import kotlin.math.max

/**
 * Pure rules for recognising places from wifi scans.
 */
object PlaceLogic {

    /** The three outcomes of one sample. */
    enum class Where { HOME, AWAY, UNKNOWN }

    /**
     * @param onHomeWifi connected to the home wifi.
     * @param placeIsHome whether the matched place is home, or null when that is not known.
     * @param onOtherWifi connected to a wifi other than the home one.
     */
    fun where(onHomeWifi: Boolean, placeIsHome: Boolean?, onOtherWifi: Boolean): Where = when {
        // Home wifi wins unless the matched place is known not to be home; that conflict falls
        // through to UNKNOWN below.
        onHomeWifi && placeIsHome != false -> Where.HOME
        !onHomeWifi && placeIsHome == true -> Where.HOME
        onHomeWifi -> Where.UNKNOWN
        // With no home wifi, being on another wifi is enough for AWAY. No wifi and no known place
        // gives UNKNOWN.
        placeIsHome == false || onOtherWifi -> Where.AWAY
        else -> Where.UNKNOWN
    }

    /** What to do with a place sample. */
    enum class Step { HERE, WAIT, ARRIVE, CREATE }

    /**
     * Arrival needs two samples over different scans: one scan does not make a place.
     */
    fun step(
        best: String?,
        current: String?,
        pending: String?,
        pendingScanAt: Long,
        scanAt: Long,
        unknownTicks: Int,
        mayHaveMoved: Boolean,
        onItsWifi: Boolean,
    ): Step = when {
        // Already at the best match.
        best != null && best == current -> Step.HERE
        // No sign of movement: stay put.
        !mayHaveMoved -> Step.WAIT
        // Somewhere that was never a place: create one only after NEW_AFTER unknown ticks.
        best == null -> if (unknownTicks >= NEW_AFTER) Step.CREATE else Step.WAIT
        // On the place's own wifi: arrive at once.
        onItsWifi -> Step.ARRIVE
        // The same place was pending from an earlier scan and a newer scan confirms it.
        pending == best && scanAt > pendingScanAt -> Step.ARRIVE
        else -> Step.WAIT
    }

    /**
     * Whether the phone may have moved since it settled at the current place.
     *
     * False only when there is a current place, motion has been seen, and both the motion start and
     * the last move lie more than [MOTION_SLACK_MS] before [hereAt].
     */
    fun mayHaveMoved(hasCurrent: Boolean, hereAt: Long, motionSince: Long, lastMovedAt: Long): Boolean {
        // No current place, or no motion ever seen, counts as having moved.
        if (!hasCurrent || motionSince == 0L) return true
        // Example: hereAt 1,000,000 gives a cutoff of 700,000. motionSince 600,000 with
        // lastMovedAt 650,000 gives false, while lastMovedAt 700,000 gives true.
        return motionSince > hereAt - MOTION_SLACK_MS || lastMovedAt >= hereAt - MOTION_SLACK_MS
    }

    /**
     * Five minutes.
     */
    const val MOTION_SLACK_MS = 300_000L

    /** An access point's sighting count and signal strength. */
    data class Ap(val n: Int, val rssi: Double)

    fun similarity(now: Map<String, Int>, place: Map<String, Ap>, ignore: Set<String> = emptySet()): Double {
        // Ignored APs count on neither side.
        val trusted = place.filterKeys { it !in ignore }
        /**
         * A place that is empty, or whose APs are all ignored, scores 0.
         */
        val strongest = trusted.values.maxOfOrNull { it.n } ?: return 0.0
        /**
         * Example: if the most-seen count is 10, an AP needs n of at least 3 to count.
         */
        val eligible = trusted.filterValues { it.n >= strongest * MATCH }.mapValues { it.value.rssi }
        // Weighted by signal, not counted, so strong signal outweighs weak.
        val keys = eligible.keys + now.keys.filter { it !in ignore }
        var shared = 0.0
        var total = 0.0
        /**
         * Weighted Jaccard score. An AP in only one of the scan and the eligible set adds to the
         * total alone and lowers the score. Example: scan A at -50 and place A at -60 give weights
         * 50 and 40, so the score is 40/50 = 0.8.
         */
        for (b in keys) {
            val a = now[b]?.toDouble()?.weight() ?: 0.0
            val rssi = eligible[b]?.weight() ?: 0.0
            shared += minOf(a, rssi)
            total += max(a, rssi)
        }
        // Nothing to compare.
        return if (total == 0.0) 0.0 else shared / total
    }

    /** Signal strength as a positive weight: dBm offset by 100, at least 1. */
    private fun Double.weight(): Double = (this + 100).coerceAtLeast(1.0)

    fun travellers(places: List<Map<String, Ap>>): Set<String> {
        val seen = HashMap<String, Int>()
        val strong = HashMap<String, Int>()
        // Per AP: in how many places it was seen, and in how many it was heard strongly.
        for (place in places) for ((bssid, ap) in place) {
            seen[bssid] = (seen[bssid] ?: 0) + 1
            // Each place map holds an AP once, so these count places, not sightings.
            if (ap.rssi >= TRAVELLER_DBM) strong[bssid] = (strong[bssid] ?: 0) + 1
        }
        // An AP must appear in at least four places and be heard at -55 dBm or stronger in at
        // least three of them.
        return seen.filter { it.value >= TRAVELLER_PLACES && (strong[it.key] ?: 0) >= TRAVELLER_STRONG }.keys
    }

    const val TRAVELLER_PLACES = 4
    const val TRAVELLER_STRONG = 3
    const val TRAVELLER_DBM = -55.0

    // APs seen less than this fraction of the place's most-seen AP count are left out of matching.
    const val MATCH = 0.3
    /** Unknown ticks needed before a new place is created. */
    const val NEW_AFTER = 3
}
