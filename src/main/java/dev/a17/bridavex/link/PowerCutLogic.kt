/*
 * Decides from Wi-Fi scans, counts of always-on Bluetooth devices and recent movement why the home
 * connection dropped, and turns that verdict into the text shown to the user. Every scan is first
 * reduced to a set of router keys, so two BSSIDs of one router count once. classify runs its
 * checks in a fixed order: recent movement, then being elsewhere, then a zone-wide outage, then a
 * home outage, then the router alone. confirmedAtHome is the separate test that PowerWatch applies
 * once power returns.
 */
package dev.a17.bridavex.link

import java.util.Locale

/**
 * ¿Se fue solo MI casa, o la zona entera?
 *
 * Se cuenta CUÁNTAS de las routers vecinas de siempre caen al mismo tiempo:
 *
 *  - caen muchas juntas (>= 30% y al menos 3) -> corte de la zona.
 *  - las vecinas siguen pero tus aparatos siempre encendidos se apagan -> corte de casa.
 *  - vecinas y aparatos siguen -> solo el router.
 *
 * Sin datos para comparar -> UNKNOWN.
 *
 * Lógica pura: los escaneos y los tiempos se pasan como parámetros, sin Android.
 */
object PowerCutLogic {

    /** Ventana antes del corte en la que un movimiento impide confirmar que fue en casa. */
    const val MOVE_WINDOW_MS = 15 * 60 * 1000L

    /** Mínimo de routers conocidas caídas juntas para llamarlo zona. */
    const val AREA_MIN = 3
    /**
     * Besides AREA_MIN, the dark routers must make up at least this fraction of the usual ones.
     */
    const val AREA_SHARE = 0.3

    /** Identifica el router por los 4 octetos del medio de la BSSID (si tiene 6);
     *  si no, la BSSID entera en minúsculas. */
    fun router(bssid: String): String {
        // Example: "AA:BB:CC:DD:EE:FF" gives "bb:cc:dd:ee", so BSSIDs that differ only in the
        // first or last octet count as one router; a string without six parts is kept whole in
        // lower case.
        val o = bssid.lowercase(Locale.ROOT).split(':')
        return if (o.size == 6) o.subList(1, 5).joinToString(":") else bssid.lowercase(Locale.ROOT)
    }

    fun routers(bssids: Set<String>): Set<String> = bssids.map(::router).toSet()

    /**
     * Counts the usual routers missing from the current scan; routers that show up only now add
     * nothing.
     */
    fun lost(before: Set<String>, now: Set<String>): Int {
        val n = routers(now)
        return routers(before).count { it !in n }
    }

    /** Las routers usuales se fueron juntas: se fue la luz de la zona. */
    fun areaDark(before: Set<String>, now: Set<String>, share: Double = AREA_SHARE): Boolean {
        val total = routers(before).size
        if (total < AREA_MIN) return false
        val gone = lost(before, now)
        // Example: 10 usual routers with 3 gone gives 3 >= 3 and 3 >= 3.0, so true; 20 usual
        // routers with 5 gone fails because 5 < 6.0.
        return gone >= AREA_MIN && gone >= total * share
    }

    /** Al menos el 80% de las routers usuales vuelven a estar a la vista. */
    fun areaBack(before: Set<String>, now: Set<String>): Boolean {
        val total = routers(before).size
        // Example: 10 usual routers with 2 still missing gives 8 >= 8.0, so true. With no usual
        // routers it is always true, since 0 >= 0.0.
        return total - lost(before, now) >= total * 0.8
    }

    /**
     * Faltan la mayoría de las routers de siempre y aparecen muchas nuevas:
     * Defender está en otro lugar.
     */
    fun elsewhere(before: Set<String>, now: Set<String>): Boolean {
        val total = routers(before).size
        if (total < AREA_MIN) return false
        val fresh = (routers(now) - routers(before)).size
        // Example: 5 usual routers with 3 gone (3 >= 3.0), and a scan of 6 routers of which 4 are
        // new, so 4 >= max(3, 3): true. Both conditions are needed, so a zone-wide outage, which
        // leaves nothing new, is not read as a move.
        return lost(before, now) >= total * 0.6 &&
            fresh >= maxOf(AREA_MIN, routers(now).size / 2)
    }

    enum class Cause { AREA_POWER, HOME_POWER, ROUTER, MOVED, UNKNOWN }

    data class Result(
        val cause: Cause,
        val neighboursLost: Int = 0,
        val neighboursTotal: Int = 0,
    )

    fun classify(
        neighboursBefore: Set<String>,
        neighboursNow: Set<String>?,
        mainsBleBefore: Int,
        mainsBleNow: Int?,
        movedRecently: Boolean,
    ): Result {
        // Un movimiento reciente lo explica todo.
        if (movedRecently) return Result(Cause.MOVED)

        // Las routers de tu casa se quedaron atrás: estás en otra zona.
        if (neighboursNow != null && elsewhere(neighboursBefore, neighboursNow))
            /**
             * Takes priority over the outage checks, because losing the usual routers would
             * otherwise look like a zone-wide outage.
             */
            return Result(Cause.MOVED, lost(neighboursBefore, neighboursNow), routers(neighboursBefore).size)

        /**
         * With no current scan nothing counts as lost, and only the Bluetooth counts can decide.
         */
        val lost = if (neighboursNow != null) lost(neighboursBefore, neighboursNow) else 0
        /**
         * This threshold checks raw BSSIDs, not routers; areaDark then enforces AREA_MIN again on
         * routers.
         */
        val scanned = neighboursNow != null && neighboursBefore.size >= AREA_MIN
        // Fracción de los aparatos siempre encendidos que siguen a la vista.
        val mainsLeft: Double? = if (mainsBleNow != null && mainsBleBefore >= 2)
            /**
             * Example: 5 devices before and 1 now gives 0.2, below 0.4, so HOME_POWER. With fewer
             * than 2 devices before, the Bluetooth evidence is ignored.
             */
            mainsBleNow.toDouble() / mainsBleBefore else null

        /**
         * The order matters: a zone-wide outage also switches off the home devices, so AREA_POWER
         * must be checked before HOME_POWER.
         */
        val cause = when {
            // 1) las routers vecinas se fueron juntas: se fue la luz de la zona.
            scanned && areaDark(neighboursBefore, neighboursNow!!) -> Cause.AREA_POWER
            // 2) se apagaron los aparatos de casa: corte de tu casa.
            mainsLeft != null && mainsLeft < 0.4 -> Cause.HOME_POWER
            // 3) vecinas o aparatos siguen: solo el router.
            scanned -> Cause.ROUTER
            // Devices still up (ratio 0.4 or above) with no usable Wi-Fi scan still point at the
            // router alone.
            mainsLeft != null -> Cause.ROUTER
            // Sin datos para comparar.
            else -> Cause.UNKNOWN
        }
        return Result(cause, lost, routers(neighboursBefore).size)
    }

    /**
     * neighboursLost and neighboursTotal are read only for AREA_POWER; for the other causes the
     * text is fixed.
     */
    fun describe(r: Result): String = when (r.cause) {
        Cause.AREA_POWER -> "${r.neighboursLost} of your ${r.neighboursTotal} usual " +
            "neighbours' routers went dark at the same moment, so the power was out in " +
            "the area (the rest probably have backup power). Nothing to do at home; if " +
            "it goes on, report it to your electricity distributor."
        Cause.HOME_POWER -> "Your neighbours' Wi-Fi stayed up but your TV and speakers " +
            "went quiet too, so only your home lost power. Check your breaker panel; " +
            "if the breaker is fine, call an electrician."
        Cause.ROUTER -> "Your neighbours' Wi-Fi and your always-on devices stayed up, so " +
            "only the router went off: unplugged, restarting, or failing. Check it's " +
            "plugged in and restart it; if it keeps happening, call your internet provider."
        Cause.MOVED -> "Defender had just moved, so it probably went out of range."
        Cause.UNKNOWN -> "Defender couldn't scan at that moment to tell why."
    }

    /**
     * El corte fue en casa si Defender volvió al Wi-Fi de casa, no cambió de
     * lugar y no se movió entre poco antes del corte y el final.
     */
    fun confirmedAtHome(
        backOnHomeWifi: Boolean, placeChanged: Boolean,
        movedAt: Long, from: Long, to: Long,
    ): Boolean = backOnHomeWifi && !placeChanged &&
        (movedAt < from - MOVE_WINDOW_MS || movedAt > to)
}
