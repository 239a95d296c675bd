/*
 * Keeps the home SSID in the "watch" preferences and the last seen SSID in memory. onWifi must run
 * on network changes for lastSsid and wasHome to mean anything, and it also seeds the home SSID on
 * first sight. atHome reads the live SSID on every call, while wasHome uses the cached one.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences

/**
 * Which Wi-Fi network counts as home, and whether the device is or was on it.
 */
object Home {

    private fun sharedPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("watch", Context.MODE_PRIVATE)

    /** The SSID saved as home, or null when none is set. */
    fun ssid(ctx: Context): String? = sharedPrefs(ctx).getString("home.ssid", null)

    /**
     * Replaces any saved home. apply writes to disk asynchronously.
     */
    fun set(ctx: Context, s: String) =
        sharedPrefs(ctx).edit().putString("home.ssid", s).apply()

    /** The last SSID seen by [onWifi]. */
    @Volatile var lastSsid: String? = null
        /**
         * Only onWifi writes this, and never to null, so it keeps the last network seen.
         */
        private set

    /**
     * Records the current SSID in [lastSsid] and, when no home is saved yet,
     * saves one.
     */
    fun onWifi(ctx: Context) {
        val s = wifiSsid(ctx) ?: return
        lastSsid = s
        // Seeding happens only while no home exists, so onWifi never changes a saved home.
        if (ssid(ctx) == null) {
            // Prefer the SSID from the `alerts` people config, else the current one.
            set(ctx, ctx.getSharedPreferences("alerts", Context.MODE_PRIVATE).getString("peopleSsid", null) ?: s)
        }
    }

    /** True when the current Wi-Fi is the home SSID. */
    fun atHome(ctx: Context): Boolean {
        // With no home saved the answer is false, even when wifiSsid is also null.
        val want = ssid(ctx) ?: return false
        return wifiSsid(ctx) == want
    }

    /** True when the last SSID seen is the home SSID. */
    fun wasHome(ctx: Context): Boolean {
        val want = ssid(ctx) ?: return false
        return lastSsid == want
    }

}
