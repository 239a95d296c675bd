/*
 * Watches nearby Bluetooth LE devices on one background thread and raises two kinds of alert:
 * sensor readings that cross a saved threshold, and trackers that stay near the phone while it
 * moves. Rules and flags live in the "watch" SharedPreferences, and every change to them calls
 * refresh, which starts or stops the loop thread. Each pass samples devices through
 * BleRadar.sample, stores the latest sensor readings in a shared map, checks the rules, and then
 * updates tracker sightings. json gathers rules, readings and nearby trackers into one status
 * object.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BleWatch {

    /**
     * Two minutes between passes. Other windows are built from it: readings stay valid for 4
     * minutes, trackers expire after 10, and saver mode waits 10.
     */
    private const val EVERY_MS = 120_000L

    // an alert on a sensor reading crossing a threshold
    data class Rule(val id: String, val address: String, val label: String,
        val metric: String, val op: String, val value: Double)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("watch", Context.MODE_PRIVATE)

    // trackers are watched when "always" is set, or when the current mode asks for it
    fun trackersAlways(ctx: Context) = prefs(ctx).getBoolean("trackersAlways", false)
    /**
     * Calls refresh right after saving, so the loop starts or stops at once.
     */
    fun setTrackersAlways(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("trackersAlways", on).apply(); refresh(ctx)
    }
    private fun trackersOn(ctx: Context) = trackersAlways(ctx) || Modes.trackerWatch(ctx)

    /**
     * toSet copies the stored set, so callers never hold the preference's own instance.
     */
    fun ignored(ctx: Context): Set<String> = prefs(ctx).getStringSet("ignored", emptySet())!!.toSet()
    /**
     * The address is uppercased to match tracker keys. Removing its live sighting hides it from
     * the nearby list at once, and later passes skip it.
     */
    fun ignore(ctx: Context, address: String) {
        prefs(ctx).edit().putStringSet("ignored", ignored(ctx) + address.uppercase()).apply()
        trackers.remove(address.uppercase())
    }

    // -- rules ------------------------------------------------------------------

    fun rules(ctx: Context): List<Rule> = runCatching {
        // runCatching wraps the whole mapping, so one bad or incomplete entry makes the entire
        // list empty rather than partial.
        val arr = JSONArray(prefs(ctx).getString("rules", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Rule(o.getString("id"), o.getString("address"), o.getString("label"),
                o.getString("metric"), o.getString("op"), o.getDouble("value"))
        }
    }.getOrDefault(emptyList())

    /**
     * Rewrites the full list and refreshes. Adding the first rule can start the loop, and deleting
     * the last can stop it.
     */
    private fun saveRules(ctx: Context, rules: List<Rule>) {
        val arr = JSONArray(rules.map {
            JSONObject().put("id", it.id).put("address", it.address).put("label", it.label)
                .put("metric", it.metric).put("op", it.op).put("value", it.value)
        })
        prefs(ctx).edit().putString("rules", arr.toString()).apply()
        refresh(ctx)
    }

    fun addRule(ctx: Context, body: String): Report {
        val b = runCatching { JSONObject(body) }.getOrNull()
            ?: throw Unavailable("Send the rule as JSON.")
        val metric = b.optString("metric")
        // These names are also the field keys read from sensor JSON in check and json.
        if (metric !in listOf("tempC", "humidity", "batteryPct"))
            throw Unavailable("Pick temperature, humidity or battery.")
        val op = b.optString("op")
        if (op !in listOf("above", "below")) throw Unavailable("Pick above or below.")
        // The address is uppercased before matching, so "a4:c1:38:00:11:22" is accepted. It must
        // be six colon-separated hex pairs.
        val address = b.optString("address").uppercase()
        if (!address.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")))
            throw Unavailable("That isn't a Bluetooth address.")

        // The id is the first 8 characters of a random UUID. A blank label becomes "Sensor", and
        // labels are cut to 40 characters.
        val rule = Rule(UUID.randomUUID().toString().take(8), address,
            b.optString("label").ifBlank { "Sensor" }.take(40), metric, op,
            runCatching { b.getDouble("value") }.getOrNull() ?: throw Unavailable("Enter a number for the alert."))
        // one rule per device/metric/direction — replace rather than stack
        val kept = rules(ctx).filterNot {
            it.address == rule.address && it.metric == rule.metric && it.op == rule.op
        }
        // A replacing rule gets a fresh id, so its arming and one-hour cooldown start anew.
        saveRules(ctx, kept + rule)
        return Report("🔔 You'll get an alert when ${rule.label} ${describe(rule)}. Defender checks every 2 minutes.",
            JSONObject().put("ok", true).put("id", rule.id))
    }

    /**
     * An unknown id leaves the list unchanged but still reports success.
     */
    fun deleteRule(ctx: Context, id: String): Report {
        saveRules(ctx, rules(ctx).filterNot { it.id == id })
        return Report("Alert removed.", JSONObject().put("ok", true))
    }

    /**
     * Every metric other than tempC gets "%", which covers humidity and battery.
     */
    private fun unit(metric: String) = if (metric == "tempC") " °C" else "%"
    private fun name(metric: String) =
        if (metric == "tempC") "temperature" else if (metric == "humidity") "humidity" else "battery"
    private fun describe(r: Rule): String =
        "${name(r.metric)} goes ${r.op} ${fmt(r.value)}${unit(r.metric)}"
    /**
     * Whole numbers drop the decimal, so 8.0 gives "8" and 21.46 gives "21.5". The format uses the
     * default locale.
     */
    private fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else "%.1f".format(v)

    // -- sensor readings ---------------------------------------------------------

    // latest sensor reading per device address
    val readings = ConcurrentHashMap<String, JSONObject>()

    /**
     * For each rule, reading is the stored value for its metric, or null if missing. readingAgoSec
     * comes from the "at" stamp, so a reading stamped 90,000 ms ago gives 90.
     */
    fun json(ctx: Context): JSONObject {
        val ruleList = JSONArray(rules(ctx).map { r ->
            val obs = readings[r.address]
            JSONObject().put("id", r.id).put("address", r.address).put("label", r.label)
                .put("metric", r.metric).put("op", r.op).put("value", r.value)
                .put("reading", if (obs?.has(r.metric) == true) obs.getDouble(r.metric) else JSONObject.NULL)
                .put("readingAgoSec", if (obs != null)
                    (System.currentTimeMillis() - obs.optLong("at")) / 1000 else JSONObject.NULL)
        })
        // minutes spans first to last sighting with integer division, so anything under a minute
        // shows 0.
        val nearby = JSONArray(trackers.entries.filter { it.value.hits > 0 }.map { (a, t) ->
            JSONObject().put("address", a).put("label", t.label)
                .put("minutes", ((t.lastSeen - t.firstSeen) / 60_000))
        })
        return JSONObject()
            .put("trackersAlways", trackersAlways(ctx))
            .put("trackersActive", trackersOn(ctx))   // always, or by mode
            .put("running", thread?.isAlive == true)
            .put("ignored", JSONArray(ignored(ctx).toList()))
            .put("newDevices", NewDevices.enabled(ctx))
            .put("outages", Outages.enabled(ctx))
            .put("powerSense", PowerSense.enabled(ctx))
            .put("powerSenseLearned", PowerSense.learned(ctx))
            .put("rules", ruleList)
            .put("trackersNearby", nearby)
    }

    // -- the loop ----------------------------------------------------------------

    @Volatile private var thread: Thread? = null

    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        // The loop is wanted only while the link runs, radar is permitted, and either trackers or
        // at least one rule need watching.
        val want = LinkState.running && Radar.permitted(app) && (trackersOn(app) || rules(app).isNotEmpty())
        if (!want) {
            // Motion is stopped only when the link itself is down. Tracker sightings are cleared
            // when tracker watching is off, so stale ones don't carry into a later session.
            thread?.interrupt(); thread = null
            if (!LinkState.running) Motion.stop(app)
            if (!trackersOn(app)) trackers.clear()
            return
        }
        // Repeated refresh calls never start a second thread while one is alive.
        if (thread?.isAlive == true) return
        // tracker-detection needs to know whether you've moved
        if (trackersOn(app)) Motion.start(app)
        thread = Thread({
            Log.i("BridavexLink", "ble watch: on")
            // An interrupt from refresh ends the loop either through the while check or through
            // InterruptedException from sleep, which is caught below.
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // runCatching would also swallow an interrupt, so it is rethrown. Any other
                    // failure is only logged, and the loop goes on.
                    runCatching { check(app) }
                        .onFailure {
                            if (it is InterruptedException) throw it
                            Log.w("BridavexLink", "ble watch: ${it.javaClass.simpleName}")
                        }
                    // battery saver waits longer between passes
                    Thread.sleep(if (Modes.saver(app)) EVERY_MS * 5 else EVERY_MS)
                }
            } catch (e: InterruptedException) {}
            Log.i("BridavexLink", "ble watch: off")
        }, "bridavex-blewatch").apply { start() }
    }

    // sightings of one tracker over time
    private class Seen(val firstSeen: Long) {
        var lastSeen = firstSeen
        /**
         * Number of passes in which this tracker was actually seen.
         */
        var hits = 0
        var checks = 0        // loop passes since this one appeared
        var label = ""
        /**
         * Set after its alert, so each sighting lifetime alerts at most once until the entry
         * expires and is recreated.
         */
        var alerted = false
    }
    /**
     * Keyed by uppercase address.
     */
    private val trackers = ConcurrentHashMap<String, Seen>()
    /**
     * A rule with no entry counts as armed. It is set false on alert and true once the value
     * clears the band.
     */
    private val armed = ConcurrentHashMap<String, Boolean>()          // re-arm after recovery
    /**
     * Time of each rule's last alert, which enforces at least an hour between alerts.
     */
    private val lastAlert = ConcurrentHashMap<String, Long>()

    // when the Wi-Fi network last changed, taken as a sign that you moved
    @Volatile private var networkChangedAt = 0L
    @Volatile private var lastBssid: String? = null

    /**
     * One pass: sample for 15,000 with the rule addresses, note Wi-Fi changes, store readings,
     * evaluate rules, then update trackers.
     */
    private fun check(ctx: Context) {
        val rules = rules(ctx)
        val saw = BleRadar.sample(ctx, 15_000, rules.map { it.address }.toSet())
        val now = System.currentTimeMillis()

        @Suppress("DEPRECATION")
        val wifi = runCatching {
            ctx.getSystemService(WifiManager::class.java).connectionInfo?.bssid
        }.getOrNull()
        // The first BSSID seen after start is only recorded. A later change, including losing the
        // connection to null, stamps networkChangedAt.
        if (wifi != lastBssid) {
            if (lastBssid != null) networkChangedAt = now
            lastBssid = wifi
        }

        for (dev in saw) {
            val s = dev.sensor ?: continue
            // The sensor JSON is copied, stamped with "at", and keyed uppercase so rule addresses
            // match.
            readings[dev.address.uppercase()] = JSONObject(s.toString()).put("at", now)
        }
        HomeBridge.sensorsUpdated()

        for (r in rules) {
            // A rule is skipped unless its device has a reading under 4 minutes old that contains
            // its metric.
            val obs = readings[r.address]?.takeIf {
                now - it.optLong("at") < EVERY_MS * 2 && it.has(r.metric)
            } ?: continue
            val v = obs.getDouble(r.metric)
            val met = if (r.op == "above") v > r.value else v < r.value
            // re-arm with a hysteresis band so a value sitting on the line
            // doesn't fire every pass
            val band = if (r.metric == "tempC") 0.5 else 2.0
            val cleared = if (r.op == "above") v < r.value - band else v > r.value + band

            // All three are required: met, not disarmed, and over an hour since the last alert. If
            // it fired at 10:00, re-armed at 10:20 and was met again at 10:30, it still waits
            // until after 11:00.
            if (met && armed[r.id] != false && now - (lastAlert[r.id] ?: 0L) > 60 * 60_000) {
                armed[r.id] = false
                lastAlert[r.id] = now
                Ntfy.send(ctx, "${r.label}: ${name(r.metric)} ${fmt(v)}${unit(r.metric)}",
                    "It went ${r.op} ${fmt(r.value)}${unit(r.metric)} at ${hhmm.format(Date())}.",
                    priority = 4, tags = listOf(if (r.metric == "tempC") "thermometer" else "droplet"),
                    click = "bridavex://radar", event = "sensor")
            } else if (cleared) {
                armed[r.id] = true
            }
        }

        if (trackersOn(ctx)) {
            val ignored = ignored(ctx)
            // Existing entries count this pass before devices are matched. New ones start at
            // checks 1 with their first hit.
            for (t in trackers.values) t.checks++
            for (dev in saw) {
                if (!dev.tracker || dev.address.uppercase() in ignored) continue
                val seen = trackers.getOrPut(dev.address.uppercase()) { Seen(now).also { it.checks = 1 } }
                seen.lastSeen = now
                seen.hits++
                seen.label = dev.label
            }
            // drop anything unseen for ten minutes
            trackers.entries.removeIf { now - it.value.lastSeen > EVERY_MS * 5 }

            trackers.forEach { (address, t) ->
                // moved: motion or a network change since its first sighting
                val moved = Motion.lastMovedAt >= t.firstSeen || networkChangedAt >= t.firstSeen
                // To alert, a tracker must be older than Tuning.trackerMs and seen in at least 60%
                // of passes, so 10 checks need 6 hits. Motion or a network change must also have
                // happened since its first sighting.
                if (!t.alerted && now - t.firstSeen >= Tuning.trackerMs(ctx) &&
                    t.hits >= t.checks * 0.6 && moved) {
                    t.alerted = true
                    Ntfy.send(ctx, "A tracker is travelling with you",
                        "${t.label} has been near Defender for ${mins(now - t.firstSeen)} min " +
                        "while you moved. Open Defender → Nearby → Bluetooth → Trackers to find " +
                        "it. If it's yours, tap it and choose “It's mine”.",
                        priority = 4, tags = listOf("warning"),
                        click = "bridavex://radar", event = "tracker")
                    Log.i("BridavexLink", "tracker alert: $address")
                }
            }
        }
    }
}
