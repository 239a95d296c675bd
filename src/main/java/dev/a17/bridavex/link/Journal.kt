/*
 * Records diary entries as JSON lines appended to one file per day under the app's files
 * directory, and reads them back as Report summaries. Writes go through a single-thread executor,
 * so appends, the periodic cleanup of old files and location callbacks all run in order off the
 * caller's thread. Location fixes are limited to one request per ten minutes and dropped when
 * within 150 metres of the last stored fix, unless forced. fromRequest records nothing until app
 * has been assigned.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Activity diary, one JSON-lines file per day. Places are only recorded
 * when switched on; nothing older than [KEEP_DAYS] days stays.
 */
object Journal {

    /**
     * The last location actually written; new fixes are measured against it to skip
     * near-duplicates.
     */
    @Volatile private var lastFix: Location? = null
    /**
     * Set before the request is made, so a fix that fails or returns nothing still counts toward
     * the ten-minute limit.
     */
    @Volatile private var lastFixAt = 0L
    @Volatile var app: Context? = null
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private const val KEEP_DAYS = 30

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("journal", Context.MODE_PRIVATE)
    fun activityOn(ctx: Context) = prefs(ctx).getBoolean("activity", true)
    /**
     * Places need either their own switch or Modes.wantsPlaces, and Protected.on overrides both.
     */
    fun placesOn(ctx: Context) = (prefs(ctx).getBoolean("places", false) || Modes.wantsPlaces(ctx)) && !Protected.on(ctx)

    fun set(ctx: Context, activity: Boolean?, places: Boolean?) {
        // A null argument leaves that setting unchanged; only non-null values are written.
        prefs(ctx).edit().apply { activity?.let { putBoolean("activity", it) }; places?.let { putBoolean("places", it) } }.apply()
        if (places == true) {
            // Logged before the forced fix, so this entry exists even if no location ever arrives.
            add(ctx, "place", "Places journal on", null)
            // see where she now is and say how far off it says it is
            fix(ctx, "Places journal on", force = true)
        }
        if (places == false) add(ctx, "place", "Places journal off", null)
    }

    private fun dir(ctx: Context) = File(ctx.filesDir, "journal").apply { mkdirs() }

    /**
     * A new formatter on every access because SimpleDateFormat is not thread-safe; days follow the
     * device's default time zone.
     */
    private val day get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * The day file's date [back] calendar days before [now]. Counting calendar days rather than
     * 24-hour spans keeps a 23-hour day, the day clocks spring forward, from being skipped.
     */
    fun dayBack(now: Long, back: Int): String =
        day.format(Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_MONTH, -back) }.time)

    fun add(ctx: Context, kind: String, title: String, detail: String?, extra: JSONObject? = null) {
        val app = ctx.applicationContext
        // places journal on doesn't switch the rest of the diary on with it
        if (!activityOn(app) && kind != "place") return
        // The fields go into the caller's extra object, so t, kind and title replace any
        // same-named keys there. The timestamp is taken now but the file's day is chosen later on
        // the io thread, so an entry made just before midnight can land in the next day's file.
        val e = (extra ?: JSONObject()).put("t", System.currentTimeMillis()).put("kind", kind).put("title", title)
        detail?.let { e.put("detail", it) }
        io.execute {
            // Any write failure is swallowed and the entry is lost without notice.
            runCatching {
                val f = File(dir(app), "${day.format(Date())}.jsonl")
                f.appendText(e.toString() + "\n")
                cleanup(app)
            }
        }
    }

    private var lastCleanup = 0L
    private fun cleanup(ctx: Context) {
        // Runs at most once every six hours; lastCleanup is only read and written on the io
        // thread.
        if (System.currentTimeMillis() - lastCleanup < 6 * 3600_000L) return
        lastCleanup = System.currentTimeMillis()
        // 30 × 24 × 3,600,000 ms is thirty days back from now. Day names are compared as text,
        // which orders correctly because yyyy-MM-dd is zero-padded. Only files sorting strictly
        // before the cutoff are deleted, so the cutoff day itself is kept.
        val cutoff = day.format(Date(System.currentTimeMillis() - KEEP_DAYS * 24 * 3600_000L))
        dir(ctx).listFiles()?.filter { it.name.removeSuffix(".jsonl") < cutoff }?.forEach { it.delete() }
    }

    /** Turns a phone request into an access entry; requests that aren't
     *  recognised are not recorded. */
    fun fromRequest(what: String, ok: Boolean) {
        val app = app ?: return
        // The first matching branch wins; anything unrecognised returns without an entry.
        val title = when {
            what.startsWith("📷 stream") || what == "📷 stream" -> "Your iPhone watched (Eyes)"
            what.startsWith("📷 snapshot") -> "Your iPhone took a photo"
            what.startsWith("📷 torch") -> "Your iPhone used the flashlight"
            what.startsWith("🎙 listening") -> "Your iPhone listened (Ears)"
            what.contains("/v1/ring") -> "Your iPhone rang Defender"
            what.contains("/v1/record/start") -> "Recording started from the iPhone"
            what.contains("/v1/record/stop") -> "Recording stopped from the iPhone"
            what.contains("/v1/inbox") -> "Your iPhone sent something to Defender"
            what.contains("/v1/nfc/write") -> "Your iPhone asked for an NFC tag"
            what.contains("/v1/wifi/add") -> "Your iPhone gave Defender a Wi-Fi network"
            what.startsWith("▶ recording") -> "Your iPhone played a recording"
            else -> return
        }
        // A success is recorded with no detail.
        add(app, "access", title, if (ok) null else "didn't work")
    }

    /** One location fix for a moment in the diary — only when she switched
     *  it on — with the Wi-Fi it was on and how far off the phone says it is. */
    fun fix(ctx: Context, why: String, force: Boolean = false) {
        val app = ctx.applicationContext
        if (!placesOn(app) || app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Without force, at most one request per ten minutes.
        if (!force && System.currentTimeMillis() - lastFixAt < 10 * 60_000L) return
        lastFixAt = System.currentTimeMillis()
        val lm = app.getSystemService(LocationManager::class.java)
        // first enabled provider, in order of preference
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return
        runCatching {
            // The callback runs on the io executor, so the write from add is queued behind it on
            // the same thread.
            lm.getCurrentLocation(provider, null, io) { loc ->
                if (loc == null) return@getCurrentLocation
                // if nothing changed we don't touch it again & again
                val prev = lastFix
                // A fix 120 m from the stored one is skipped and lastFix stays put, so slow drift
                // is only recorded once it reaches 150 m from that stored point.
                if (!force && prev != null && prev.distanceTo(loc) < 150f) return@getCurrentLocation
                lastFix = loc
                val ssid = wifiSsid(app)
                // The detail is null when wifiSsid gives no name.
                val place = ssid?.let { "on “$it”" }
                add(app, "place", why, place, JSONObject().put("lat", loc.latitude).put("lon", loc.longitude).put("acc", loc.accuracy.toInt()))
            }
        }.onFailure { Log.w("BridavexLink", "journal fix: ${it.javaClass.simpleName}") }
    }

    // ---------- reading ----------

    /** d: a "yyyy-MM-dd" day; anything else means today */
    fun day(ctx: Context, d: String?, kind: String? = null, since: Long = 0): Report {
        // Null or anything not matching the pattern falls back to today.
        val dd = d?.takeIf { it.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) } ?: day.format(Date())
        val lines = File(dir(ctx), "$dd.jsonl")
        val arr = org.json.JSONArray()
        if (lines.exists()) lines.readLines().forEach { l ->
            runCatching { val e = JSONObject(l); if ((kind == null || e.optString("kind") == kind) && e.optLong("t") > since) arr.put(e) }
        }
        return Report("${arr.length()} entries on $dd.", JSONObject().put("day", dd).put("entries", arr))
    }

    fun days(ctx: Context): Report {
        val arr = org.json.JSONArray()
        // Newest day first, because the date-based names sort chronologically.
        dir(ctx).listFiles()?.filter { it.name.endsWith(".jsonl") }?.sortedByDescending { it.name }?.forEach { f ->
            val es = f.readLines().mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            arr.put(JSONObject().put("day", f.name.removeSuffix(".jsonl")).put("entries", es.size)
                .put("alerts", es.count { it.optString("kind") == "alert" })
                .put("places", es.count { it.optString("kind") == "place" && it.has("lat") }))
        }
        return Report("${arr.length()} days in the journal.",
            JSONObject().put("days", arr).put("activity", activityOn(ctx)).put("places", placesOn(ctx)))
    }

    fun clear(ctx: Context): Report {
        // Deletes every file in the directory, not only .jsonl files, and runs on the caller's
        // thread rather than the io thread.
        dir(ctx).listFiles()?.forEach { it.delete() }
        return Report("Journal cleared on Defender.", JSONObject().put("ok", true))
    }
}
