/*
 * How many people seem to be around, from the Bluetooth devices the shared radar hears: phones,
 * accessories (earbuds, watches, trackers) and devices of no clear kind go to CrowdMath, at home
 * with one device per person and elsewhere with the general ratio.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONObject

object Crowd {
    /**
     * `{people, low, high, devices}` from what the radar heard recently, or null when scans aren't
     * permitted, Bluetooth is unavailable or nothing was heard.
     */
    fun brief(ctx: Context): JSONObject? {
        if (!Radar.permitted(ctx) || !LinkState.locReady) return null
        val devices = runCatching { BleRadar.snapshot(ctx, 0L, null).json.optJSONArray("devices") }
            .getOrNull() ?: return null
        if (devices.length() == 0) return null
        var phones = 0; var accessories = 0; var unsure = 0
        for (i in 0 until devices.length()) {
            val d = devices.getJSONObject(i)
            when {
                d.optString("kind") == "phone" -> phones++
                d.optBoolean("tracker") || d.optString("kind") in setOf("audio", "wearable", "tracker") -> accessories++
                d.optString("kind") == "other" -> unsure++
            }
        }
        val est = CrowdMath.people(phones, accessories, unsure, null, if (Home.atHome(ctx)) "home" else "other")
        return JSONObject().put("people", est.mid).put("low", est.low).put("high", est.high)
            .put("devices", phones + accessories + unsure)
    }
}
