/*
 * Turns Wi-Fi connectivity changes and periodic calls to learn into power-cut notifications, using
 * neighbouring routers seen in scans and counts of nearby Bluetooth devices. While at home on
 * Wi-Fi, learn stores a router baseline and recent Bluetooth counts in the "watch" preferences,
 * and runs the area-dark check on its own scan schedule. When Wi-Fi drops at home on battery,
 * onWifiLost classifies a fresh reading into result, and onWifiBack later waits for the internet
 * and reports it. The volatile lostAt and result fields link those two halves, and a nonzero
 * lostAt pauses learning. Nothing is watched until start registers the callback.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Tells power cuts apart by listening to the neighbourhood. While at home on
 * Wi-Fi it learns the neighbours' routers that are always there and how many
 * mains-powered Bluetooth devices are usually around. When Defender loses its
 * Wi-Fi at home while on battery, it compares a fresh reading with that
 * baseline to name the cause, and reports it once the internet is back. On a
 * schedule it also watches for the whole area going dark while home stays on.
 */
object PowerSense {
    /**
     * Bluetooth device kinds counted as mains-powered in both the learned counts and the reading
     * taken at a loss.
     */
    private val mainsKinds = setOf("media", "home")

    /**
     * Every persisted value here lives in this one preferences file, under keys prefixed "ps."
     * apart from the enable flag.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("watch", Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean("powerSense", true)

    fun setEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("powerSense", on).apply()

    @Volatile private var homeSsid: String? = null

    /**
     * Wall-clock time Wi-Fi was lost at home on battery. While nonzero, learn and onWifiLost
     * return early; only the 20-second recheck or the onWifiBack thread resets it.
     */
    @Volatile private var lostAt = 0L
    /**
     * Classification of the current loss, written by the onWifiLost thread and read by onWifiBack
     * and handling; null until classification finishes or fails.
     */
    @Volatile private var result: PowerCutLogic.Result? = null
    /**
     * Non-null exactly while a callback is registered, so start and stop each act only once.
     */
    @Volatile private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * lastLearn throttles baseline writes to one per ten minutes; lastBleLearn throttles Bluetooth
     * counts to one per half hour.
     */
    @Volatile private var lastLearn = 0L
    @Volatile private var lastBleLearn = 0L

    // Share of the baseline used by the area-dark test.
    fun share(ctx: Context): Double = Tuning.areaShare(ctx)

    /**
     * Stored count under ps.falseAlarms, zero when absent.
     */
    fun falseAlarms(ctx: Context) = prefs(ctx).getInt("ps.falseAlarms", 0)
    fun clearFalseAlarms(ctx: Context) {
        prefs(ctx).edit().remove("ps.falseAlarms").apply()
    }

    fun falseAlarm(ctx: Context): String = Tuning.lessSensitive(ctx, "powercut")

    /**
     * areaSince is the time of the first dark reading of a confirmed spell, zero when the area is
     * lit; areaMaxLost is the most routers missing in any reading of that spell.
     */
    @Volatile private var areaSince = 0L
    @Volatile private var areaMaxLost = 0

    @Volatile private var areaPending = 0L          // first dark reading, waiting for a second to confirm it
    @Volatile private var lastAreaScan = 0L

    /**
     * True only after two consecutive dark readings; a single pending reading does not count.
     */
    fun areaDark() = areaSince > 0

    /* A cut is being investigated right now and its cause is known. */
    fun handling() = lostAt > 0 && result != null && result?.cause != PowerCutLogic.Cause.UNKNOWN

    /** What has been learned about the neighbourhood. */
    fun learned(ctx: Context): JSONObject =
        JSONObject()
            .put("neighbours", baseline(ctx).size)
            .put("bluetooth", prefs(ctx).getString("ps.ble", ""))
            .put("home", prefs(ctx).getString("ps.ssid", null) ?: JSONObject.NULL)
            .put("areaDarkSince", if (areaSince > 0) areaSince else JSONObject.NULL)

    /** The routers seen in every recent reading. */
    private fun baseline(ctx: Context) =
        prefs(ctx).getStringSet("ps.neighbours", emptySet())!!

    /**
     * Called twice, the second call returns at the callback check, so Motion.start runs again but
     * no second callback is registered.
     */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        if (callback != null) return
        Motion.start(app)   // movement feeds the classification of cuts
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                Journal.add(app, "network", "Left the Wi-Fi", null)
                // HomeBridge.refresh runs on its own thread so the callback returns promptly.
                Thread({ HomeBridge.refresh(app) }, "bridavex-homekit-stop").start()
                onWifiLost(app)
                // WifiBle.refresh waits five seconds on a separate thread before running.
                Thread({ Thread.sleep(5000); WifiBle.refresh(app) }, "bridavex-wifible").start()
            }

            override fun onAvailable(network: Network) {
                // The journal entry waits three seconds so the SSID can be read, while onWifiBack
                // and WifiBle.refresh below run at once on the callback thread.
                Thread({
                    // give the connection a moment to settle
                    Thread.sleep(3000)
                    Home.onWifi(app)
                    val ssid = wifiSsid(app)
                    Journal.add(app, "network", if (ssid != null) "Joined “$ssid”" else "Joined a Wi-Fi", null)
                    HomeBridge.refresh(app)
                    Journal.fix(app, if (ssid != null) "On “$ssid”" else "New network")
                }, "bridavex-journal").start()
                onWifiBack(app)
                WifiBle.refresh(app)
            }
        }
        val req = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // callback is set only if registration succeeds, so a failed start can be retried.
        runCatching { cm.registerNetworkCallback(req, cb); callback = cb }
    }

    fun stop(ctx: Context) {
        val cb = callback ?: return
        // callback is cleared even when unregistering throws.
        runCatching { ctx.applicationContext.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) }
        callback = null
    }

    private fun currentSsid(ctx: Context): String? {
        val raw = runCatching {
            ctx.getSystemService(WifiManager::class.java).connectionInfo?.ssid?.removeSurrounding("\"")
        }.getOrNull()
        // Android reports "<unknown ssid>" when the name cannot be read, so that and blanks become
        // null.
        return raw?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
    }

    /** BSSIDs of the other networks seen since [sinceMs]; null if no scan result is that fresh. */
    @Suppress("DEPRECATION")
    private fun neighboursNow(ctx: Context, ssid: String?, sinceMs: Long, minLevel: Int): Set<String>? {
        val wm = ctx.getSystemService(WifiManager::class.java)
        // Wall-clock time at boot. ScanResult.timestamp is microseconds since boot, so
        // timestamp/1000 + boot is wall time: with elapsedRealtime 1,000,000 ms and a timestamp of
        // 990,000,000 µs, the scan was ten seconds ago.
        val boot = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val fresh = wm.scanResults.orEmpty().filter { it.timestamp / 1000 + boot > sinceMs }
        // Null means no fresh scan, while an empty set means a scan that saw no neighbours;
        // callers treat these differently.
        if (fresh.isEmpty()) return null  // no scan, nothing to say
        // Drops weak signals and every network named like ours, then lowercases BSSIDs so stored
        // and fresh sets compare equal.
        return fresh.filter { it.level >= minLevel && it.SSID.removeSurrounding("\"") != ssid }
            .map { it.BSSID.lowercase() }.toSet()
    }

    /**
     * While at home on Wi-Fi, keep the neighbourhood written down: the
     * baseline is the intersection of the last six readings, and every half
     * hour the nearby mains-powered Bluetooth devices are counted. On its own
     * schedule it also scans to watch for the whole area going dark.
     */
    fun learn(ctx: Context) {
        if (!enabled(ctx) || !Radar.permitted(ctx) || lostAt > 0) return
        val now = System.currentTimeMillis()
        val info = lanInfo(ctx)
        if (info == null || !info.onWifi) return
        val home = currentSsid(ctx) ?: return

        Home.onWifi(ctx)
        if (!Home.atHome(ctx)) return
        homeSsid = home
        val remembered = prefs(ctx).getString("ps.ssid", null)
        if (remembered != null && remembered != home) {
            // A different home network: the old neighbours no longer apply.
            prefs(ctx).edit().remove("ps.history").remove("ps.neighbours").apply()
        }
        // Only trust a scan that also saw our own network.
        val scanMin = Modes.areaScanMinutes(ctx)
        // Runs only when area scans are enabled; lastAreaScan is updated before scanning, so a
        // scan with no result still waits a full interval.
        if (scanMin > 0 && now - lastAreaScan >= scanMin * 60_000L) {
            lastAreaScan = now
            ctx.getSystemService(WifiManager::class.java).startScan()
            // Blocks the calling thread eight seconds for the scan to finish; the reading uses the
            // looser -90 dBm threshold.
            Thread.sleep(8_000)
            if (ownSeen(ctx, home, now - 1_000)) {
                neighboursNow(ctx, home, now - 1_000, -90)?.let { areaCheck(ctx, it, now) }
            }
        }
        // Placed after the area scan, so area checks keep running during a dark spell while
        // learning stops.
        if (areaSince > 0 || areaPending > 0) return   // while the area is dark we do not write down the darkness
        // lastLearn is set before the scan read, so a missing scan still waits ten minutes.
        if (now - lastLearn < 10 * 60_000L) return
        lastLearn = now
        val set = neighboursNow(ctx, home, now - 5 * 60_000L, -80) ?: return

        var hist = runCatching {
            JSONArray(prefs(ctx).getString("ps.history", "[]"))
        }.getOrNull() ?: JSONArray()
        // The stricter -80 dBm threshold keeps marginal routers out of the baseline.
        hist.put(JSONArray(set.toList()))
        // Keeps the six newest readings by dropping the oldest first.
        while (hist.length() > 6) hist.remove(0)
        val readings = (0 until hist.length()).map { i ->
            hist.getJSONArray(i).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        }
        // The list is never empty because a reading was just appended. Readings {a,b,c}, {a,b} and
        // {a,b,d} give a baseline of {a,b}.
        val common = readings.reduce { acc, s -> acc.intersect(s) }

        val ed = prefs(ctx).edit()
            .putString("ps.history", hist.toString())
            .putStringSet("ps.neighbours", common)
            .putString("ps.ssid", home)
        // Every half hour count the mains-powered Bluetooth devices around,
        // keeping the last three counts.
        if (now - lastBleLearn > 30 * 60_000L) {
            lastBleLearn = now
            runCatching {
                // Any failure of the Bluetooth sample skips the count and leaves ps.ble unchanged.
                BleRadar.sample(ctx, 6_000L, emptySet()).map { it.kind }.count { it in mainsKinds }
            }.getOrNull()?.let { count ->
                val hourly = (prefs(ctx).getString("ps.ble", "") ?: "").split(",").mapNotNull { it.toIntOrNull() }
                // Stored "5,4,2" plus a new count of 3 becomes "4,2,3". An empty string parses to
                // no counts, so the first write is just "3".
                ed.putString("ps.ble", (hourly.takeLast(2) + count).joinToString(","))
            }
        }
        // History, baseline, home SSID and the count are committed together.
        ed.apply()
    }

    /** Whether a scan since [sinceMs] saw our own network. */
    private fun ownSeen(ctx: Context, ssid: String, sinceMs: Long): Boolean {
        val boot = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // Uses the same boot-time conversion as neighboursNow, matching our own SSID instead of
        // excluding it.
        return ctx.getSystemService(WifiManager::class.java).scanResults.orEmpty()
            .any { it.timestamp / 1000 + boot > sinceMs && it.SSID.removeSurrounding("\"") == ssid }
    }

    /**
     * The usual neighbours' routers went dark together while home stayed on:
     * a cut in the area. Reported once they come back.
     */
    private fun areaCheck(ctx: Context, visible: Set<String>, now: Long) {
        val before = baseline(ctx)
        // A baseline cleared after changing home networks is empty, so area checks wait until
        // learning rebuilds it.
        if (PowerCutLogic.routers(before).size < 3) return   // too few routers to judge an area

        val gone = PowerCutLogic.lost(before, visible)
        if (areaSince == 0L) {
            if (PowerCutLogic.areaDark(before, visible, share(ctx))) {
                // One dark reading is only pending; the next one confirms it.
                if (areaPending == 0L) { areaPending = now; return }
                // The spell is dated from the pending reading, so a first dark reading at 10:00
                // confirmed at 10:20 gives areaSince 10:00.
                areaSince = areaPending; areaPending = 0L; areaMaxLost = gone
                Log.i("BridavexLink", "powersense: area dark ($gone/${before.size}), home still on")
            } else areaPending = 0L  // not dark: drop the pending reading
        } else {
            areaMaxLost = maxOf(areaMaxLost, gone)
            // The spell ends only when areaBack agrees, and the pending time is not involved.
            if (PowerCutLogic.areaBack(before, visible)) {
                val since = areaSince; areaSince = 0L
                Log.i("BridavexLink", "powersense: area back")
                // Spells under five minutes are not reported.
                val elapsed = now - since
                // With the spell started at 10:00 and back at 10:03, elapsed is 180,000 ms and
                // nothing is sent.
                if (elapsed < 300_000L) return
                Ntfy.send(ctx, "Power cut in your area",
                    "From ${hhmm.format(Date(since))} to ${hhmm.format(Date(now))} (${mins(elapsed)} min). $areaMaxLost of your ${PowerCutLogic.routers(before).size} usual neighbours' routers went dark together; your home stayed on (backup power, or a different circuit).",
                    3, listOf("zap"), event = "powercut")
            }
        }
    }

    private fun onWifiLost(ctx: Context) {
        // Acts only on the first loss, with radar permission, after being at home, and while
        // unplugged.
        if (!enabled(ctx) || lostAt > 0 || !Radar.permitted(ctx) || !Home.wasHome(ctx)) return
        if (!PowerWatch.unplugged(ctx)) return
        val startedAt = System.currentTimeMillis()
        // Set on the callback thread before the worker starts, so a second loss during the
        // investigation is ignored.
        lostAt = startedAt
        result = null

        val pm = ctx.getSystemService(PowerManager::class.java)
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bridavex:powersense")
        // The 180-second timeout covers the 20 + 10 + 8 seconds of waiting and sampling; finally
        // releases it sooner.
        wake.acquire(180_000)

        Thread {
            try {
                // Wait in case the connection comes straight back.
                Thread.sleep(20_000)
                val li = lanInfo(ctx)
                // Wi-Fi already back: the loss is abandoned and result stays null.
                if (li != null && li.onWifi) { lostAt = 0; return@Thread }   // it came back

            val remembered = prefs(ctx).getString("ps.ssid", null)
            // Here ssid holds the remembered home SSID, falling back to the in-memory homeSsid, and
            // is excluded from the reading.
            val ssid = remembered ?: homeSsid
            // Take a fresh reading of the neighbours' routers.
            ctx.getSystemService(WifiManager::class.java).startScan()
            Thread.sleep(10_000)
            // Only scans since the loss count; null if none arrived, which classify receives as
            // is.
            val visible = neighboursNow(ctx, ssid, startedAt, -90)
            // Null when the Bluetooth sample fails.
            val mainsNow = runCatching {
                BleRadar.sample(ctx, 8_000L, emptySet()).map { it.kind }.count { it in mainsKinds }
            }.getOrNull()

            // The lowest of the learned Bluetooth counts.
            val mainsBefore =
                (prefs(ctx).getString("ps.ble", "") ?: "").split(",").mapNotNull { it.toIntOrNull() }.minOrNull() ?: 0

            // Moved in the quarter hour before the loss.
            val movedRecently = Motion.lastMovedAt > (startedAt - 15 * 60_000L)

            // Reached only if no step above threw; otherwise result stays null and the catch
            // leaves it so.
            result = PowerCutLogic.classify(
                baseline(ctx), visible, mainsBefore, mainsNow, movedRecently)
            Log.i("BridavexLink", "powersense: wifi lost → $result (ble $mainsNow/$mainsBefore)")
            } catch (_: Exception) {
                // nothing to classify
            } finally {
                if (wake.isHeld) wake.release()
            }
        }.apply { name = "bridavex-powersense"; start() }
    }

    private fun onWifiBack(ctx: Context) {
        // Nothing to report unless a loss at home was recorded.
        val since = lostAt; if (since == 0L) return
        // Captured now, so a classification finishing later is not reported.
        val res = result
        val now = System.currentTimeMillis()
        Thread {
            // Wait up to twenty minutes for the internet to answer.
            val until = System.currentTimeMillis() + 20 * 60_000L
            // Polls every 15 seconds; after twenty minutes it continues even without internet.
            while (System.currentTimeMillis() < until && !Outages.internetOk())
                Thread.sleep(15_000)
            // Cleared before any early return, which resumes learning and allows the next loss to
            // be handled.
            lostAt = 0; result = null
            if (res == null || res.cause == PowerCutLogic.Cause.UNKNOWN) return@Thread
            if (res.cause == PowerCutLogic.Cause.MOVED) return@Thread
            val took = now - since
            // A 45-second loss gives took 45,000 and nothing is sent.
            if (took < 60_000L) return@Thread  // under a minute is not reported
            val back = Home.atHome(ctx)
            // Drops the report unless confirmedAtHome accepts the home check, place changes and
            // last movement across the outage window.
            if (!PowerCutLogic.confirmedAtHome(back, Places.changedSince(since),
                    Motion.lastMovedAt, since, now)) {
                Log.i("BridavexLink", "powersense: not back home, or Defender moved during the outage → dropped")
                return@Thread
            }

            Outages.forgetWifiOutage()
            val time = "From ${hhmm.format(Date(since))} to ${hhmm.format(Date(now))} (${mins(took)} min)."
            // Reads the sticky battery broadcast without registering a receiver. Level 57 of scale
            // 100 gives 57; a missing broadcast gives -1, and the scale is floored at 1 so the
            // division cannot be by zero.
            val level = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.let { it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                        it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1) } ?: -1

            // Area and home cuts carry priority 4 and the battery level; other causes get priority
            // 3 and no battery level.
            when (res.cause) {
                PowerCutLogic.Cause.AREA_POWER ->
                    Ntfy.send(ctx, "Power cut in your area",
                        "$time ${PowerCutLogic.describe(res)} Defender is at $level%.",
                        4, listOf("zap"), event = "powercut")
                PowerCutLogic.Cause.HOME_POWER ->
                    Ntfy.send(ctx, "Power cut at home",
                        "$time ${PowerCutLogic.describe(res)} Defender is at $level%.",
                        4, listOf("zap"), event = "powercut")
                else ->
                    Ntfy.send(ctx, "Your router was off", "$time ${PowerCutLogic.describe(res)}",
                        3, listOf("satellite"))
            }
        }.apply { name = "bridavex-powersense"; start() }
    }
}
