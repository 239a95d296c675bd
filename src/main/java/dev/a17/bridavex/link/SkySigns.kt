/*
 * Turns a run of timestamped sky observations into weather signs, each with a window in hours from
 * now, an expected outcome and a strength, and cross-checks every sign against forecast hours.
 * read keeps only readings from the last 40 minutes as current and works out a local hour and the
 * hours left in the day. It then applies rules to the newest reading, adds a clearing rule and a
 * fair-day rule, and runs either the tropical or the mid-latitude high-cloud rules. agrees fills
 * in each sign's agrees field as the last step. happened judges a sign's outcome afterwards, using
 * family to treat related cloud kinds as one. Observations must be oldest-first, because several
 * rules compare the first and last readings of a filtered run.
 */
package dev.a17.bridavex.link

import java.util.Calendar

/** Reads weather signs from a run of sky observations. */
object SkySigns {

    /** For each cloud kind: the plain name and, where there is one, the
     *  meteorological name. */
    val names: Map<String, Pair<String, String?>> = mapOf(
        "clear" to ("Clear sky" to null),
        "cumulus" to ("Fair-weather clouds" to "cumulus"),
        "towering" to ("Towering clouds" to "towering cumulus"),
        "storm" to ("Storm clouds" to "cumulonimbus"),
        "overcast" to ("Grey sheet" to "stratus"),
        "rain" to ("Rain clouds" to "nimbostratus"),
        "veil" to ("High veil, sun dimmed" to "altostratus"),
        "stratocumulus" to ("Lumpy grey layer" to "stratocumulus"),
        "cirrus" to ("High wispy clouds" to "cirrus"),
        "jet-cirrus" to ("Long high streaks" to "jet-stream cirrus"),
        "cloudlets" to ("Small cloudlets in rows" to "cirrocumulus / altocumulus"),
        "contrails" to ("Lasting plane trails" to "contrails"),
        "mixed" to ("Mixed clouds" to null),
    )

    /** One reading of the sky. */
    data class Obs(
        val t: Long,
        val kind: String,
        val cover: Double,
        val thin: Double,
        val dark: Double,
    )

    /** What a sign expects the weather to do. */
    enum class Expect { RAIN, WIND, FAIR, SAME }

    /**
     * One sign read from the sky, expected between [fromH] and [toH] hours
     * from now. [agrees] tells whether the forecast backs it, if known.
     */
    data class Sign(
        val id: String,
        val title: String,
        val detail: String,
        val fromH: Double,
        val toH: Double,
        val expect: Expect,
        val strength: Int,
        val agrees: Boolean? = null,
    )

    /**
     * [obs] must be oldest-first. [lat]/[lon] are used for the tropics check,
     * the hour of day and the hours left until sunset. [pressureFall6h] is hPa
     * fallen over the last 6 hours (it strengthens the tropical-wave sign).
     */
    fun read(
        obs: List<Obs>, now: Long, lat: Double?, hours: List<Weather.Hour>,
        pressureFall6h: Double?, stormSoon: Boolean, lon: Double? = null,
    ): List<Sign> {
        /**
         * Only readings at most 40 minutes old count as current. If there are none, no signs are
         * produced even when older readings exist. Since obs is oldest-first, the last entry is
         * the newest reading.
         */
        val recent = obs.filter { now - it.t <= 40 * MIN }
        if (recent.isEmpty()) return emptyList()
        val last = recent.last()
        /**
         * lastMin filters the full obs list, not recent, so windows such as 180 minutes or 12
         * hours reach back past the 40-minute cut. Each call scans the whole list again.
         */
        fun lastMin(min: Long) = obs.filter { now - it.t <= min * MIN }
        fun count(kind: String, minutes: Long) = lastMin(minutes).count { it.kind == kind }
        /**
         * The tropics are taken as within 23.5 degrees of the equator. A null latitude counts as
         * not tropical, so the mid-latitude branch runs instead.
         */
        val tropics = lat != null && kotlin.math.abs(lat) < 23.5
        // With a longitude, the local solar hour; otherwise the clock's hour of day.
        // Hours left run to sunset when the position is known, else to 18:00.
        val hour = if (lon != null) SkyMath.solarHour(lon, now).toInt()
            else Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        /**
         * When SkyMath cannot give a sunset time, 12 hours is assumed. Without a position the
         * value is 18 minus the hour: hour 14 gives 4, and hour 20 gives -2. The signs that use it
         * raise it to at least 1 with coerceAtLeast.
         */
        val hoursLeft = if (lat != null && lon != null)
            (SkyMath.hoursToSunset(lat, lon, now) ?: 12.0) else (18 - hour).toDouble()
        /**
         * Signs are collected in the order the rules run, and more than one rule can add a sign
         * for the same reading.
         */
        val out = ArrayList<Sign>()

        // Just-now signs.
        when (last.kind) {
            "towering" ->
                if (count("towering", 45) >= 2 || last.dark >= 0.20) out += Sign(
                    "towers", "Towering clouds: showers likely within a couple of hours",
                    "Clouds growing tall mean rising air strong enough for showers.",
                    0.0, 2.0, Expect.RAIN, 2,
                )
            "stratocumulus", "overcast" -> {
                // This needs at least four readings of the current layer kind within two hours,
                // for example overcast seen 10, 40, 70 and 100 minutes ago. The newest reading is
                // always one of them.
                if (count(last.kind, 120) >= 4) out += Sign(
                    "steady", "The weather shouldn't change much soon",
                    "A settled grey layer (stratus or stratocumulus) usually stays for hours, with no big change.",
                    0.0, 6.0, Expect.SAME, 1,
                )
            }
            "rain" -> out += Sign(
                "rain-cloud", "Rain clouds overhead: steady rain likely",
                "A dark, even grey sheet (nimbostratus) is the cloud of long, steady rain.",
                0.0, 3.0, Expect.RAIN, 2,
            )
            "storm" -> out += Sign(
                "storm", "Storm clouds: heavy rain, gusts and lightning likely soon",
                "Thunderstorm clouds usually bring a burst of wind just before, then heavy rain; a single storm cloud passes in about half an hour.",
                0.0, 1.0, Expect.RAIN, 3,
            )
        }

        // Clear or light cloud after gloom = improving.
        val bad = obs.any { (now - it.t) in 30 * MIN..6 * HOUR &&
            (it.kind in setOf("storm", "rain", "towering") || it.dark >= 0.3) }
        /**
         * bad only looks at readings between 30 minutes and 6 hours old, so the gloom must be in
         * the past and not the present. Clearing also needs a light sky now, with dark under 0.10.
         */
        if (bad && last.kind in setOf("cirrus", "cumulus", "clear") && last.dark < 0.10)
            out += Sign(
                "clearing", "Improving within 1–2 hours",
                "High wispy clouds after rain mean the rain band has passed.",
                0.0, 2.0, Expect.FAIR, 2,
            )

        // "Fair for the rest of the day" after scattered flat cumulus late in the morning.
        if (!bad && last.kind == "cumulus" && last.cover < 0.45 && hour in 10..15 &&
            count("towering", 180) == 0
        ) out += Sign(
            "fair-day", "Fair for the rest of the day",
            "Small, flat fair-weather clouds after mid-morning mean the air isn't building showers.",
            0.0, hoursLeft.coerceAtLeast(1.0), Expect.FAIR, 1,
        )

        // Tropics: towering cloud already before noon → storms by afternoon.
        if (tropics) {
            // Here hour is the solar hour when a longitude was given, so "before noon" means
            // before local solar noon.
            if (last.kind == "towering" && hour < 12) out += Sign(
                "afternoon-storms", "Afternoon showers or storms likely",
                "Towering clouds already before noon in the tropics usually grow into storms by afternoon.",
                0.0, hoursLeft.coerceAtLeast(1.0), Expect.RAIN, 2,
            )

            // Tropical-wave outflow: high cloud spreading over the last six hours;
            // stronger with falling pressure or a storm expected soon.
            val window = lastMin(6 * 60)
            // These are the high-cloud readings from the last six hours, oldest first. At least
            // six are needed. Cover then has to grow by 0.20 from the first to the last: for
            // example, 0.30 rising to 0.55 gives 0.25, and the sign fires.
            val high = window.filter { it.kind in setOf("cirrus", "veil", "jet-cirrus", "cloudlets") }
            if (high.size >= 6) {
                val first = high.first()
                val day = high.last()
                if (day.cover - first.cover >= 0.20) {
                    // A null pressure fall counts as 0. A fall of 2 hPa or more, or a storm
                    // expected soon, raises the strength from 1 to 3 and changes the title.
                    val falling = (pressureFall6h ?: 0.0) >= 2.0 || stormSoon
                    out += Sign(
                        "tropical",
                        if (falling) "High cloud spreading and pressure falling: a tropical wave or storm may arrive in 1–2 days"
                        else "High cloud spreading: often ahead of a tropical wave in 1–2 days",
                        "High clouds fanning out from one side of the sky for hours are the outflow of a tropical system. Check the official forecast (ONAMET, the National Hurricane Center).",
                        24.0, 48.0, Expect.RAIN, if (falling) 3 else 1,
                    )
                }
            }
        } else {
            // Outside the tropics: high cloud ahead of a front.
            fun cirrusRun(minutes: Long): Int =
                count("cirrus", minutes) + count("jet-cirrus", minutes)
            // spreading is true if any cirrus or jet-cirrus reading appears in the last 12 hours.
            // It strengthens the cloudlets and veil signs.
            val spreading = cirrusRun(12 * 60) > 0
            when (last.kind) {
                "cirrus" -> {
                    // This needs three or more cirrus readings in the last three hours whose cover
                    // grew by at least 0.10 from the oldest to the newest. For example, 0.20, 0.25
                    // and 0.32 give a rise of 0.12.
                    val half = lastMin(3 * 60).filter { it.kind == "cirrus" }
                    if (half.size >= 3 && half.last().cover - half.first().cover >= 0.10)
                        out += Sign(
                            "front-cirrus", "A front may arrive in 12–24 hours",
                            "Lots of high cirrus, spreading, often run ahead of a warm or occluded front.",
                            12.0, 24.0, Expect.RAIN, 1,
                        )
                }
                "jet-cirrus" -> out += Sign(
                    "jet", "Wind will likely pick up a lot in 6–12 hours",
                    "Long streaks of high cloud mark a jet stream above: a vigorous low is often on its way.",
                    6.0, 12.0, Expect.WIND, 2,
                )
                "cloudlets" -> out += if (hour < 11) Sign(
                    "cloudlets-am", "Heavy showers or storms possible later today",
                    "Rows of small cloudlets in the morning mean unstable air at height.",
                    3.0, 10.0, Expect.RAIN, 1,
                ) else Sign(
                    "front-cloudlets", "A front may arrive in about 10 hours",
                    "Cirrocumulus after cirrus is the next step of an approaching front.",
                    8.0, 12.0, Expect.RAIN, if (spreading) 2 else 1,
                )
                "contrails" -> {
                    // Four contrail readings within two hours are needed, and the current reading
                    // counts toward that total.
                    val run = count("contrails", 2 * 60)
                    if (run >= 4) out += Sign(
                        "contrails", "Moist air high up: a front may come in 15–30 hours",
                        "Plane trails that stay and spread mean the high air is moist, as ahead of a front.",
                        15.0, 30.0, Expect.RAIN, 1,
                    )
                }
                "veil" -> out += Sign(
                    "front-veil",
                    if (spreading) "A front is coming: rain likely in about 8 hours"
                    else "Rain possible in about 8 hours",
                    if (spreading)
                        "Cirrus earlier, now a veil dimming the sun: the classic run-up to a warm front."
                    else
                        "A veil of altostratus dimming the sun often thickens into rain.",
                    6.0, 10.0, Expect.RAIN, if (spreading) 3 else 2,
                )
            }
        }
        // Cross-check each sign with the forecast.
        return out.map { it.copy(agrees = agrees(it, now, hours)) }
    }

    /** Does the forecast back this sign? Looks at the forecast hours from an
     *  hour before the sign's start to its end; null when none fall there. */
    private fun agrees(s: Sign, now: Long, hours: List<Weather.Hour>): Boolean? {
        // The window runs from one hour before the sign's start to its end, both ends included. A
        // 0–2 h sign looks at forecast hours from an hour before now to two hours ahead. A 24–48 h
        // sign looks from 23 to 48 hours ahead.
        val window = hours.filter {
            val at = it.at
            at >= now + (s.fromH * HOUR).toLong() - HOUR && at <= now + (s.toH * HOUR).toLong()
        }
        if (window.isEmpty()) return null
        // RAIN agrees if any hour in the window is rainy. WIND agrees if any gust reaches 40 km/h,
        // with a null gust counted as 0. FAIR agrees when no hour is rainy. SAME always gives
        // null, so it is never judged here.
        return when (s.expect) {
            Expect.RAIN -> window.any { it.rainy }
            Expect.WIND -> window.any { (it.gustKmh ?: 0.0) >= 40.0 }
            Expect.FAIR -> window.none { it.rainy }
            Expect.SAME -> null
        }
    }

    /**
     * Did the sign happen? Judged from the observations seen since the sign,
     * the gusts measured and the rainy flags of the forecast for its span.
     * Null when there is nothing to judge by.
     */
    fun happened(expect: Expect, seen: List<Obs>, gusts: List<Double>, rainyForecast: List<Boolean>): Boolean? =
        when (expect) {
            Expect.RAIN -> when {
                // RAIN gives null only when both lists are empty. Towering cloud or dark of 0.30
                // counts as rain. Failing that, two or more rainy forecast hours also count as
                // true.
                seen.isEmpty() && rainyForecast.isEmpty() -> null
                seen.any { it.kind in setOf("storm", "rain", "towering") || it.dark >= 0.30 } -> true
                rainyForecast.count { it } >= 2 -> true // the forecast says so too — not a miss
                else -> false
            }
            // WIND is judged only from measured gusts, using the same 40 km/h threshold as agrees.
            Expect.WIND -> if (gusts.isEmpty()) null else gusts.any { it >= 40.0 }
            // FAIR is spoiled only by storm, rain or dark of 0.30. Towering cloud alone still
            // counts as fair here, although it counts as rain for RAIN.
            Expect.FAIR -> if (seen.isEmpty()) null
                else !seen.any { it.kind in setOf("storm", "rain") || it.dark >= 0.30 }
            // SAME needs at least two readings, and it is true only when they all share one
            // family. For example, overcast then rain are both "layer", so it is true;
            // stratocumulus then cumulus gives false.
            Expect.SAME -> if (seen.size < 2) null
                else seen.map { family(it.kind) }.distinct().size == 1
        }

    /**
     * This groups towering with storm, and the grey layers with each other. Every other kind is
     * its own family.
     */
    private fun family(k: String) = when (k) {
        "towering", "storm" -> "storm"
        "stratocumulus", "rain", "veil", "overcast" -> "layer"
        else -> k
    }

    /**
     * These are milliseconds per minute and per hour, so Obs.t, now and Weather.Hour.at are all
     * compared in milliseconds.
     */
    private const val MIN = 60_000L
    private const val HOUR = 3_600_000L
}
