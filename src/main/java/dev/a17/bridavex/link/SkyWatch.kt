/*
 * Runs a background sky watch that photographs the sky, scores the chance of rain within the hour,
 * and serves the latest result on request. A single thread started by refresh sleeps between calls
 * to check. Each check reads the camera and the forecast, updates a learned clear-sky baseline,
 * appends one entry to a JSON series on disk, then may send a warning and re-reads weather signs.
 * status and facts read the newest entry from the in-memory `last`, or from the file after a
 * restart. Settings, the baseline, open signs, sign scores and the last warning time all live in
 * one SharedPreferences store.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Watches the sky through the back camera. Off by default; while on, it takes
 * a reading every few minutes in daylight, classifies the sky and combines
 * that reading with the forecast for this point (MET Norway) into one number:
 * the chance of rain within the hour. When another tool is using the camera
 * the reading is skipped, and a failed reading is only logged. It can warn
 * once when rain looks likely soon, rate-limited and only if warnings are on.
 */
object SkyWatch {
    /**
     * Five minutes, slept after each check, so readings come five minutes plus the duration of
     * check apart.
     */
    private const val EVERY_MS = 5 * 60 * 1000L
    /**
     * 3 days × 24 h × 12 readings per hour = 864.
     */
    private const val KEEP = 864 // three days of readings
    private const val TAG = "BridavexLink"

    /**
     * Newest entry written by check. It is null until the first check in this process, so readers
     * fall back to the file or return nothing.
     */
    @Volatile
    private var last: JSONObject? = null

    /**
     * Signs from the most recent signs() run. status lists them with windows counted from the
     * moment status is called.
     */
    @Volatile
    private var current: List<SkySigns.Sign> = emptyList()

    // One reading at a time.
    private val lock = Any()

    /**
     * Handle of the watcher thread. refresh starts one only when none is alive, so two loops never
     * run at once.
     */
    @Volatile
    private var thread: Thread? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("sky", Context.MODE_PRIVATE)
    private fun file(ctx: Context) = File(ctx.filesDir, "sky.json")

    /**
     * Both settings default so that watching is off and warnings are on until set changes them.
     */
    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)
    fun warn(ctx: Context): Boolean = prefs(ctx).getBoolean("warn", true)

    /**
     * A null argument leaves that setting untouched. SharedPreferences.apply updates the in-memory
     * values immediately, so the refresh and enabled calls that follow already see the new "on".
     */
    fun set(ctx: Context, on: Boolean?, warnOn: Boolean?): Report {
        val p = prefs(ctx).edit()
        on?.let { p.putBoolean("on", it) }
        warnOn?.let { p.putBoolean("warn", it) }
        p.apply()
        refresh(ctx)
        return Report(
            if (enabled(ctx)) "Sky watch is on: point Defender's back camera at the sky." else "Sky watch is off.",
            status(ctx),
        )
    }

    /**
     * Only interrupts the thread. The loop ends when the interrupt lands during a sleep, or at the
     * next loop test.
     */
    fun stop() {
        thread?.interrupt()
        thread = null
    }

    /**
     * Holds only the application context, because the thread outlives any caller. It starts a loop
     * when enabled and stops one when disabled; otherwise nothing changes.
     */
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        if (enabled(app) && (thread == null || !thread!!.isAlive)) {
            thread = Thread({ loop(app) }, "bridavex-sky").also { it.start() }
        } else if (!enabled(app)) {
            thread?.interrupt()
            thread = null
        }
    }

    /**
     * Primes the forecast, waits 15 s, then checks repeatedly while enabled. An error in one check
     * is logged and the loop continues, while an interrupt during a sleep ends the loop.
     */
    private fun loop(ctx: Context) {
        Log.i(TAG, "sky: watching")
        try {
            Weather.now(ctx) // prime the forecast once
            Thread.sleep(15_000)
            while (!Thread.currentThread().isInterrupted && enabled(ctx)) {
                try {
                    check(ctx)
                } catch (e: Throwable) {
                    Log.w(TAG, "sky: ${e.javaClass.simpleName}")
                }
                Thread.sleep(EVERY_MS)
            }
        } catch (_: InterruptedException) {
        }
        Log.i(TAG, "sky: stopped")
    }

    /** One reading: sky classification + forecast + combined chance. */
    fun check(ctx: Context): JSONObject = synchronized(lock) {
        // Serialized by lock, so a direct call and the loop never interleave their reads and
        // writes of the file and prefs.
        val now = System.currentTimeMillis()
        val fc = Weather.now(ctx)
        val area = Weather.area(ctx)
        val sunElev = area?.let { SkyMath.sunElevation(it.first, it.second, now) }
        // With a known position, daylight means the sun is more than 4° up. Without one, it falls
        // back to the local hours 7 through 17.
        val day = sunElev?.let { it > 4.0 } ?: (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) in 7..17)

        // Only "ok" feeds the baseline, the cloud kind and the camera part of the chance. "night",
        // "no-camera", "busy" and "needs-sky" fall back to the forecast alone.
        var state = if (day) "ok" else "night"
        var sky: SkyMath.Sky? = null
        var ev: Double? = null
        var features: SkyMath.Features? = null
        if (day) {
            // A nonzero watching count means another tool holds the camera, so this reading is
            // skipped.
            if (!LinkState.camReady || !EyesHub.permitted(ctx)) state = "no-camera"
            else if (EyesHub.watching > 0) state = "busy"
            else {
                val frame = EyesHub.snapshot(ctx, false)
                // Exposure data counts only if recorded within 15 s, so it belongs to this frame.
                // Otherwise ev stays null and no baseline work happens.
                val last = EyesHub.exposure?.takeIf { SystemClock.elapsedRealtime() - it.at < 15_000 }
                if (frame != null) {
                    // A sample size of 4 decodes at a quarter of the width and height, which is
                    // 1/16 of the pixels.
                    val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
                    BitmapFactory.decodeByteArray(frame, 0, frame.size, opts)?.let { bmp ->
                        val px = IntArray(bmp.width * bmp.height)
                        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                        sky = SkyMath.classify(px, bmp.width, bmp.height)
                        features = SkyMath.features(px, bmp.width, bmp.height, SkyMath.warmShift(sunElev))
                        bmp.recycle()
                        if (last != null) ev = SkyMath.ev(last.fNumber, last.exposureNs, last.iso, sky!!.luma)
                    }
                    // Also covers a frame that failed to decode. Less than a quarter of the frame
                    // being sky means the camera is not aimed well enough to judge.
                    if (sky == null || sky!!.skyShare < 0.25) state = "needs-sky"
                } else state = "no-camera"
            }
        }

        // The clear-sky baseline is learned continuously, one slot per 5° of
        // sun elevation, so "darker than normal" is measured against the same
        // height of the sun.
        val series = load(ctx)
        // One slot per 5° of elevation, clamped to 0..18. For example, 37.3° / 5 = 7.46, which
        // truncates to slot 7, and negative elevations land in slot 0.
        val bin = sunElev?.let { ((it / 5).toInt()).coerceIn(0, 18) }
        var darker: Double? = null
        if (state == "ok" && ev != null && bin != null) {
            val clr = try {
                JSONObject(prefs(ctx).getString("clear", "{}")!!)
            } catch (_: Throwable) {
                JSONObject()
            }
            // Only clear skies teach the baseline, and only upward: the highest
            // EV seen is the truest "clear at this hour". The ratchet resets
            // after 30 days.
            if (sky!!.cover < 0.25) {
                val cur = clr.optJSONArray("$bin")
                // The stored value survives unless the new EV is higher or the stored one is over
                // 30 days old. With 14.2 stored ten days ago, a reading of 13.9 keeps it and 14.5
                // replaces it. An empty slot is always filled.
                val keep = cur != null && !(ev!! > cur.optDouble(0)) && now - cur.optLong(1) <= 30L * 86_400_000L
                if (!keep) {
                    clr.put("$bin", JSONArray().put(ev).put(now))
                    prefs(ctx).edit().putString("clear", clr.toString()).apply()
                }
            }
            // Baseline minus the current EV, floored at 0: 14.5 − 12.1 = 2.4. It stays null when
            // this slot has never had a clear reading.
            darker = clr.optJSONArray("$bin")?.let { (it.optDouble(0) - ev!!).coerceAtLeast(0.0) }
        }

        // Refine the camera's cloud kind by how much darker than the clear
        // baseline the sky reads.
        var kind: String? = null
        if (state == "ok" && features != null) {
            kind = SkyMath.kind(features!!)
            // A storm is softened to mixed only when known to be under 0.8 EV darker. An overcast
            // sky becomes rain at 2.0 EV or more, with an unknown darkness treated as 0.
            if (kind == "storm") { if (darker != null && darker!! < 0.8) kind = "mixed" }
            else if (kind == "overcast") { if ((darker ?: 0.0) >= 2.0) kind = "rain" }
        }

        // Combine the camera's reading with the forecast into one chance of
        // rain within the hour.
        var local: SkyMath.Local? = null
        if (state == "ok" && sky != null) {
            val cover = sky!!.cover
            // The reading from 25 to 40 minutes ago, to see whether dark cloud
            // is building.
            val earlier = series.let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .asReversed().firstOrNull { now - it.optLong("t") in 25L * 60_000..40L * 60_000 && it.has("dark") }
            }
            // Uses the newest entry from 25–40 minutes ago. A dark share of 0.45 now against 0.20
            // then gives +0.25, and no such entry gives 0.
            val darkTrend = if (earlier != null) sky!!.dark - earlier.optDouble("dark") else 0.0
            local = SkyMath.Local(cover, sky!!.dark, darkTrend, darker)
        }
        // Forecast percentages become fractions in 0..1; rainfall in mm is passed unchanged, and a
        // missing value stays null.
        val forecast = SkyMath.Forecast(
            rainProb(fc)?.div(100), thunderProb(fc)?.div(100),
            fc?.cloud?.div(100), fc?.rainMm,
        )
        // With local null, the camera adds nothing and the chance rests on the forecast alone.
        val chance = SkyMath.rainChance(forecast, local)

        // Optional fields are omitted rather than stored as null, so every reader uses has() or
        // opt*().
        val entry = JSONObject()
            .put("t", now)
            .put("state", state)
            .put("chance", chance)
            .put("fcCloud", fc?.cloud ?: JSONObject.NULL)
            .put("fcRain", rainProb(fc) ?: JSONObject.NULL)
            .put("sun", sunElev?.let { (it * 10).roundToInt() / 10.0 } ?: JSONObject.NULL)
        sky?.let {
            entry.put("sky", r2(it.skyShare)).put("cover", r2(it.cover)).put("dark", r2(it.dark))
        }
        ev?.let { entry.put("ev", r2(it)) }
        kind?.let { entry.put("kind", it) }
        features?.let { entry.put("thin", r2(it.thin)) }
        fc?.gustKmh?.let { entry.put("gust", it.roundToInt()) }
        // Whether the first forecast hour is rainy. signs() later uses it to judge closed windows.
        fc?.hours?.firstOrNull()?.let { entry.put("fcRainy", it.rainy) }
        darker?.let { entry.put("darker", r2(it)) }
        series.put(entry)
        // Keep only the newest KEEP readings.
        val trimmed = JSONArray().apply {
            // Copies only the newest KEEP entries: with 865 entries the copy starts at index 1.
            for (i in maxOf(0, series.length() - KEEP) until series.length()) put(series.get(i))
        }
        // A failed write is ignored. `last` is still updated, so status shows the reading even
        // though the file lacks it.
        try { file(ctx).writeText(trimmed.toString()) } catch (_: Throwable) {}
        last = entry

        // The series passed in already contains this entry. The last argument tells maybeWarn
        // whether the camera contributed.
        maybeWarn(ctx, trimmed, chance, local != null)
        try {
            // A failure here is only logged, so the reading is still returned.
            signs(ctx, trimmed, fc, area?.first, now)
        } catch (e: Throwable) {
            Log.w(TAG, "sky: signs ${e.javaClass.simpleName}")
        }

        Log.i(TAG, "sky: $state cover=${sky?.let { r2(it.cover) }} dark=${sky?.let { r2(it.dark) }} " +
            "ev=${ev?.let { r2(it) }} forecast=${rainProb(fc)}% cloud=${fc?.cloud} → $chance%")
        entry
    }

    /** MET Norway's chance-of-precipitation for the hour (%), or null without a forecast. */
    fun rainProb(w: Weather.Now?): Double? {
        // Returns null only when there is no forecast at all.
        w ?: return null
        // Prefer the explicit probability; otherwise estimate from the symbol.
        w.rainProb1h?.let { return it }
        val s = w.symbol.orEmpty()
        // Branch order matters. "heavyrainshowers" matches 80 first, and "lightrainshowers" stops
        // at the showers branch with 35 before the rain branch is reached.
        return when {
            s.startsWith("heavyrain") || s.startsWith("heavysleet") -> 80.0
            s.contains("showers") -> if (s.startsWith("light")) 35.0 else 45.0
            s.contains("rain") || s.contains("sleet") || s.contains("thunder") ->
                if (s.startsWith("light")) 50.0 else 65.0
            (w.rainMm ?: 0.0) > 0 -> 40.0 // a measurable hour without a named rain symbol
            else -> 8.0
        }
    }

    /** Explicit thunder probability when available, else an estimate from the symbol. */
    fun thunderProb(w: Weather.Now?): Double? {
        // Returns null only without a forecast; otherwise 40 when the symbol mentions thunder,
        // else 2.
        w?.thunderProb1h?.let { return it }
        if (w == null) return null
        return if (w.symbol.orEmpty().contains("thunder")) 40.0 else 2.0
    }

    /**
     * Only usable readings: state "ok" with a cloud kind.
     */
    private fun obs(series: JSONArray): List<SkySigns.Obs> = (0 until series.length())
        .map { series.getJSONObject(it) }
        .filter { it.optString("state") == "ok" && it.has("kind") }
        .map {
            SkySigns.Obs(it.optLong("t"), it.optString("kind"),
                it.optDouble("cover"), it.optDouble("thin"), it.optDouble("dark"))
        }

    private fun signs(ctx: Context, series: JSONArray, w: Weather.Now?, lat: Double?, now: Long) {
        // Pressure tendency: the measured 3 h fall (doubled) while it is fresh,
        // else the forecast's six-hour change.
        val measured = Weather.measuredFall3h
            ?.let { if (now - Weather.measuredAt < 3 * 3_600_000L) it else null }
            ?.times(2)
        // Positive means falling pressure. The measured 3 h fall is doubled to match the 6 h span.
        // A forecast of 1012 hPa now and 1008 hPa in 6 h gives 4.
        val measuredFall = measured ?: w?.pressure?.let { p -> w.pressureIn6h?.let { p - it } }
        current = SkySigns.read(obs(series), now, lat, w?.hours ?: emptyList(), measuredFall,
            w?.stormSoon == true, Weather.area(ctx)?.second)
        // Record each new sign once while its window is open, and judge windows
        // that have passed against the readings.
        val sg = try { JSONArray(prefs(ctx).getString("signs", "[]")!!) } catch (_: Throwable) { JSONArray() }
        for (s in current) {
            // A sign counts as live while an earlier note with the same id has not reached its toH
            // end. This way each sign is noted, journaled and notified once per window.
            val live = (0 until sg.length()).map { sg.getJSONObject(it) }
                .any { it.optString("id") == s.id && now < it.optLong("at") + (it.optDouble("toH") * 3_600_000L).toLong() }
            if (!live) {
                sg.put(JSONObject().put("id", s.id).put("at", now)
                    .put("fromH", s.fromH).put("toH", s.toH).put("expect", s.expect.name)
                    .put("title", s.title))
                if (s.strength >= 2) Journal.add(ctx, "weather", "Sky sign: ${s.title}", null)
                // Strong tropical or front-veil signs also notify.
                if (s.strength >= 3 && s.id in setOf("tropical", "front-veil")) {
                    // A null agreement adds no sentence.
                    val why = when (s.agrees) {
                        true -> " The forecast agrees."
                        false -> " The forecast doesn't show it yet."
                        else -> ""
                    }
                    Ntfy.send(ctx, s.title, s.detail + why, 3, listOf("cloud"), event = "sky-sign")
                }
            }
        }
        // Maps a sign id to [right, judged], for example [3, 5].
        val sc = try { JSONObject(prefs(ctx).getString("score", "{}")!!) } catch (_: Throwable) { JSONObject() }
        val reg = obs(series)
        val rawSeries = (0 until series.length()).map { series.getJSONObject(it) }
        val kept = JSONArray()
        for (i in 0 until sg.length()) {
            val s = sg.getJSONObject(i)
            // The window is offset from when the sign was noted. Noted at 12:00 with fromH 2 and
            // toH 6, it runs 14:00–18:00.
            val from = s.optLong("at") + (s.optDouble("fromH") * 3_600_000.0).toLong()
            val to = s.optLong("at") + (s.optDouble("toH") * 3_600_000.0).toLong()
            // Notes that are not kept are gone after this pass. So every closed note is scored at
            // most once, and a null verdict drops it unscored.
            if (now < to) { kept.put(s); continue } // still open
            if (now - to > 7 * 86_400_000L) continue // stale note, drop
            val inW: (Long) -> Boolean = { it in from..to }
            val exp = SkySigns.Expect.valueOf(s.optString("expect"))
            val result = SkySigns.happened(
                exp,
                reg.filter { inW(it.t) },
                rawSeries.filter { inW(it.optLong("t")) && it.has("gust") }.map { it.optDouble("gust") },
                rawSeries.filter { inW(it.optLong("t")) && it.has("fcRainy") }.map { it.optBoolean("fcRainy") },
            ) ?: continue
            val id = s.optString("id")
            val cur = sc.optJSONArray(id) ?: JSONArray().put(0).put(0)
            // Adds one judgement, and one right answer if the expectation came true.
            sc.put(id, JSONArray().put(cur.optInt(0) + if (result) 1 else 0).put(cur.optInt(1) + 1))
        }
        // Only still-open notes are saved back, together with the updated scores.
        prefs(ctx).edit().putString("signs", kept.toString()).putString("score", sc.toString()).apply()
    }

    /**
     * Rounds to two decimals: 0.4567 becomes 0.46.
     */
    private fun r2(v: Double) = (v * 100).roundToInt() / 100.0

    /**
     * A missing or unreadable file yields an empty series.
     */
    private fun load(ctx: Context): JSONArray = try {
        JSONArray(file(ctx).readText())
    } catch (_: Throwable) {
        JSONArray()
    }

    private fun maybeWarn(ctx: Context, series: JSONArray, chance: Int, seen: Boolean) {
        // Warns only with warnings on, a chance of at least 70, and the camera having contributed.
        if (!warn(ctx) || chance < 70 || !seen) return
        val now = System.currentTimeMillis()
        // At most one warning per two hours.
        if (now - prefs(ctx).getLong("warnedAt", 0) < 2 * 60 * 60_000L) return
        // Only when the chance has risen: skip if the reading 20 to 45 minutes
        // ago was already 50% or more.
        val entries = (0 until series.length()).map { series.getJSONObject(it) }
        val earlier = entries.asReversed()
            .firstOrNull { now - it.optLong("t") in 20 * 60_000L..45 * 60_000L }
        // With 55% recorded 30 minutes ago, the chance has not risen, so no warning. A missing
        // earlier reading counts as 0.
        if ((earlier?.optInt("chance") ?: 0) >= 50) return
        // The time is stored before sending, so a failed send still counts toward the two-hour
        // limit.
        prefs(ctx).edit().putLong("warnedAt", now).apply()
        val place = runCatching {
            val t = Places.here(ctx)?.optString("title")
            if (t.isNullOrBlank()) null else t
        }.getOrNull()
        // Falls back to generic wording when the place lookup fails or has no title.
        val where = place?.let { "at $it" } ?: "where Defender is"
        Ntfy.send(ctx,
            "Rain likely $where within the hour",
            "$chance% from the forecast and the sky Defender sees: dark clouds are building. " +
                "Bring in what shouldn't get wet, close the windows.",
            3, listOf("umbrella"), event = "rain-soon")
        Journal.add(ctx, "weather", "Rain likely within the hour ($chance%)", place)
    }

    /** Headline and forecast comparison for a reading. */
    private fun words(r: JSONObject?, w: Weather.Now?): Pair<String, String?> {
        if (r == null) return "Getting the first reading…" to null
        val chance = r.optInt("chance")
        val ok = r.optString("state") == "ok"
        val forecastRain = rainProb(w) ?: 0.0
        // The "looks dry" headline needs a camera reading of "ok" plus a forecast of at least 50%,
        // below the 40% chance threshold.
        val headline = when {
            chance >= 70 -> "Rain likely here within the hour"
            chance >= 40 -> "Rain possible here within the hour"
            ok && forecastRain >= 50 -> "Rain forecast, but your sky looks dry for now"
            else -> "No rain expected here in the next hour"
        }
        var compare: String? = null
        val fc = w?.cloud
        if (ok && fc != null && r.has("cover")) {
            // Both values are compared as fractions. Camera cover 0.8 against a 40% forecast gives
            // d = 0.4, which reads "Cloudier than forecast".
            val d = r.optDouble("cover") - fc / 100
            compare = when {
                d > 0.25 -> "Cloudier than forecast"
                d < -0.25 -> "Clearer than forecast"
                else -> "As cloudy as forecast"
            }
        }
        return headline to compare
    }

    fun status(ctx: Context): JSONObject {
        val w = Weather.last
        val series = load(ctx)
        // After a restart `last` is null, so the newest entry in the file stands in for it.
        val now = last ?: series.takeIf { it.length() > 0 }?.getJSONObject(series.length() - 1)
        val (headline, compare) = words(now, w)
        return JSONObject()
            .put("on", enabled(ctx))
            .put("warn", warn(ctx))
            .put("camReady", LinkState.camReady && EyesHub.permitted(ctx))
            .put("headline", headline)
            .put("compare", compare ?: JSONObject.NULL)
            .put("now", now ?: JSONObject.NULL)
            .put("forecast", w?.let {
                JSONObject()
                    .put("summary", Weather.words(it.symbol) ?: JSONObject.NULL)
                    .put("cloud", it.cloud ?: JSONObject.NULL)
                    .put("rain1h", rainProb(it) ?: JSONObject.NULL)
                    .put("thunder1h", thunderProb(it) ?: JSONObject.NULL)
                    .put("rainMm1h", it.rainMm ?: JSONObject.NULL)
                    .put("tempC", it.tempC ?: JSONObject.NULL)
                    .put("source", "MET Norway")
            } ?: JSONObject.NULL)
            .put("series", JSONArray().apply {
                // The chart series covers only the last six hours.
                val cut = System.currentTimeMillis() - 6 * 60 * 60_000L
                for (i in 0 until series.length()) series.getJSONObject(i).takeIf { it.optLong("t") >= cut }?.let { put(it) }
            })
            .put("kind", now?.optString("kind")?.takeIf { it.isNotBlank() }?.let { id ->
                JSONObject().put("id", id)
                    .put("name", SkySigns.names[id]?.first ?: id)
                    .put("cloud", SkySigns.names[id]?.second ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            .put("signs", JSONArray().also { arr ->
                val sc = try { JSONObject(prefs(ctx).getString("score", "{}")!!) } catch (_: Throwable) { JSONObject() }
                // The windows of current signs are shown relative to this call, not to when they
                // were noted.
                val at = System.currentTimeMillis()
                current.forEach { s ->
                    arr.put(JSONObject().put("id", s.id).put("title", s.title).put("detail", s.detail)
                        .put("from", at + (s.fromH * 3_600_000.0).toLong())
                        .put("to", at + (s.toH * 3_600_000.0).toLong())
                        .put("expect", s.expect.name.lowercase(Locale.ROOT)).put("strength", s.strength)
                        .put("agrees", s.agrees ?: JSONObject.NULL)
                        .put("right", sc.optJSONArray(s.id)?.optInt(0) ?: 0)
                        .put("judged", sc.optJSONArray(s.id)?.optInt(1) ?: 0))
                }
            })
    }

    /** Ground facts about the sky the camera sees, right now. */
    fun facts(ctx: Context): String? {
        // Says nothing when there has been no reading in this process, the reading is over 30
        // minutes old, or the camera gave no "ok" reading.
        val n = last ?: return null
        if (System.currentTimeMillis() - n.optLong("t") > 30 * 60_000) return null // stale, say nothing
        if (n.optString("state") != "ok") return null
        // Percentages are truncated: a cover of 0.876 prints as 87.
        return "Sky seen by Defender: ${(n.optDouble("cover") * 100).toInt()}% cloud, " +
            "${(n.optDouble("dark") * 100).toInt()}% dark cloud; " +
            "rain chance here in the next hour ${n.optInt("chance")}%."
    }
}
