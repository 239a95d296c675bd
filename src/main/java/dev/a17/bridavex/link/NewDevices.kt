/*
 * Runs the periodic new-device check for the watched network the phone is on. tick() passes
 * through a chain of gates (enabled, saver mode, a 15-minute interval, a current and watched
 * network, battery) before it scans. It then counts the run for that network and hands the scan to
 * the device book. If the book returns any devices, one notification lists them.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * The new-device alert: when a watched network shows devices the device
 * book hasn't seen before, one push lists them. On by default, watched
 * networks only, at most every 15 minutes, skipped in saver mode and on
 * low battery unless charging.
 */
object NewDevices {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("watch", Context.MODE_PRIVATE)

    /**
     * If the setting was never written, it defaults to true.
     */
    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("newDevices", true)
    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("newDevices", on).apply()
    }

    /**
     * This lives only in memory and starts at 0, so the first tick after the process starts always
     * passes the interval check.
     */
    @Volatile
    private var lastRun = 0L

    fun tick(ctx: Context) {
        val now = System.currentTimeMillis()
        if (!enabled(ctx) || Modes.saver(ctx)) return
        // 15 × 60,000 = 900,000 ms must pass since the last run that got through all gates.
        if (now - lastRun < 15 * 60_000L) return
        val ssid = Networks.current(ctx) ?: return
        if (!Networks.watched(ctx, ssid)) return
        // battery gate: at least 30%, or plugged in
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val pct = battery?.let {
            // Example: level 45, scale 150 gives 4500/150 = 30%, which passes. If the extras are
            // missing, the defaults of 100/100 give 100%, and coerceAtLeast stops a zero scale
            // from dividing by zero.
            it.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 /
                it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        } ?: 100
        val charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        if (pct < 30 && !charging) return
        // The timestamp is set only after every gate passes, so a call turned away by battery or
        // network does not use up the 15-minute window.
        lastRun = now
        // runs are counted per network; the first four are flagged to the device book
        val report = networkCheck(ctx).json
        val runsKey = "book.runs.${Networks.key(ssid)}"
        // The count is raised before use, so the first run is 1 and `runs <= 4` is true for runs 1
        // through 4.
        val runs = prefs(ctx).getInt(runsKey, 0) + 1
        prefs(ctx).edit().putInt(runsKey, runs).apply()
        val firsts = DeviceBook.update(ctx, ssid, report, true, runs <= 4)
        if (firsts.isNotEmpty()) {
            val body = firsts.joinToString("\n") { d ->
                "• ${d.name ?: d.kind?.replaceFirstChar(Char::uppercase) ?: "Unknown device"} at ${d.ip}"
            }
            // The home network is called "your Wi-Fi"; any other network is named by its quoted
            // SSID.
            val where = if (ssid == Home.ssid(ctx)) "your Wi-Fi" else "“$ssid”"
            Ntfy.send(
                ctx,
                (if (firsts.size == 1) "New device on " else "${firsts.size} new devices on ") + where,
                "$body\nOn your iPhone: Who's home → say if it's yours.",
                3,
                listOf("new"),
                "bridavex://network",
            )
        }
    }
}
