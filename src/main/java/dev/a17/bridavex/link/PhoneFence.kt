/*
 * Stores the phone's last home or away report in the alerts preferences, or clears it on off. A
 * valid report is passed on to the journal, Modes and HelpWatch. An unknown state changes nothing
 * and replies with ok false.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** The iPhone's reported home/away state, kept in the shared `alerts` prefs. */
object PhoneFence {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("alerts", Context.MODE_PRIVATE)
    fun state(ctx: Context): String? = prefs(ctx).getString("fence.state", null)
    /**
     * Zero when no report is stored, including after an off report.
     */
    fun at(ctx: Context): Long = prefs(ctx).getLong("fence.at", 0L)
    /** The IP the phone last reported while home. */
    fun ip(ctx: Context): String? = prefs(ctx).getString("fence.ip", null)

    /** Records a fence report from the phone and returns the reply to it. */
    fun report(ctx: Context, state: String, ip: String?): Report {
        if (state == "off") {
            // The last home IP is left in place.
            prefs(ctx).edit().remove("fence.state").remove("fence.at").apply()
            return Report("Defender no longer uses your iPhone's location.",
                JSONObject().put("ok", true))
        }
        if (state != "home" && state != "away") {
            return Report("Unknown state.", JSONObject().put("ok", false))
        }
        val was = state(ctx)
        val edit = prefs(ctx).edit()
            .putString("fence.state", state)
            .putLong("fence.at", System.currentTimeMillis())
        // An away report keeps the earlier home IP.
        if (ip != null && state == "home") edit.putString("fence.ip", ip)
        edit.apply()
        if (was != state) Journal.add(ctx, "presence",
            if (state == "home") "Your iPhone arrived home" else "Your iPhone left home", "From its location")
        // This runs on every valid report, even a repeat. The flag is true only for away to home.
        // A first-ever home report (was null) logs an arrival but passes false and skips
        // HelpWatch.
        Modes.fenceChanged(ctx, was == "away" && state == "home")
        if (was == "away" && state == "home") HelpWatch.arriving(ctx, "your iPhone")
        return Report("Defender knows your iPhone is ${if (state == "home") "home" else "away"}.",
            JSONObject().put("ok", true))
    }
}
