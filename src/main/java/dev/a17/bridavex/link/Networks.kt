/*
 * Keeps track of the Wi-Fi networks the phone has been on, using one private preferences file.
 * current() names the network joined now, and seen() stamps a network with the time. watched() and
 * setWatched() keep a per-network flag under a hashed key. json() merges these with the device
 * book's new-device counts into one sorted report. The seen map is a single JSON object from
 * network name to milliseconds, and every update reads and rewrites the whole object.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Networks Bridavex has seen.
 */
object Networks {
    /**
     * Both the seen map and the watch flags live here, so they share one store.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("networks", Context.MODE_PRIVATE)

    /**
     * The Wi-Fi Bridavex is on right now:
     *   SSID
     *   → "router <gateway address>" when the SSID is hidden or unknown
     *   → nothing (no LAN info or not on Wi-Fi).
     */
    fun current(ctx: Context): String? {
        val info = lanInfo(ctx)
        // `!= true` rejects both a null info and a false onWifi, so a name is only returned for a
        // confirmed Wi-Fi link.
        if (info?.onWifi != true) return null
        // A blank or placeholder SSID counts as missing and falls back to the gateway address; if
        // there is no gateway either, the result is null even on Wi-Fi.
        val ssid = wifiSsid(ctx)?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        return ssid
            ?: info.gateway?.hostAddress?.let { "router $it" }
    }

    /** Stable per-network key for its own stores (watch list, run counts):
     *  the first 6 bytes of the name's SHA-1, as hex. */
    fun key(id: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest(id.toByteArray()).take(6)
            .joinToString("") { "%02x".format(it) }

    /** "Watch this network": an explicit choice is stored per network;
     *  without one, home defaults to watched. */
    fun watched(ctx: Context, id: String): Boolean =
        prefs(ctx).getString("watch.${key(id)}", null)?.toBoolean() ?: (id == Home.ssid(ctx))

    /**
     * The flag is stored as the string "true" or "false" rather than a boolean, so watched() can
     * tell "never set" (null) from an explicit false and only then apply the home default.
     */
    fun setWatched(ctx: Context, id: String, on: Boolean) {
        prefs(ctx).edit().putString("watch.${key(id)}", on.toString()).apply()
    }

    /** Record that this network was seen now. */
    fun seen(ctx: Context, id: String) {
        // This is a read-modify-write of the whole map: seeing the same id again overwrites its
        // time, so each network appears once.
        val seen = JSONObject(prefs(ctx).getString("seen", "{}")!!)
        seen.put(id, System.currentTimeMillis())
        prefs(ctx).edit().putString("seen", seen.toString()).apply()
    }

    fun json(ctx: Context): Report {
        val current = current(ctx)
        val seen = JSONObject(prefs(ctx).getString("seen", "{}")!!)
        // The current network is added only to this local copy, so it always shows in the list
        // even if seen() never ran for it; the stored map is left untouched.
        if (current != null && !seen.has(current)) seen.put(current, System.currentTimeMillis())
        // current network first, then home, then most recently seen
        val list = seen.keys().asSequence().map { ssid ->
            JSONObject().put("id", ssid)
                .put("lastSeen", seen.getLong(ssid))
                .put("current", ssid == current)
                .put("home", ssid == Home.ssid(ctx))
                .put("watched", watched(ctx, ssid))
                .put("newCount", DeviceBook.newCount(ctx, ssid))
        }.sortedWith(
            compareBy<JSONObject> { !it.getBoolean("current") }
                .thenBy { !it.getBoolean("home") }
                .thenByDescending { it.getLong("lastSeen") }
        ).toList()
        // With no current network, the JSON carries an explicit null and the list still shows
        // every recorded network.
        return Report(
            when (current) {
                null -> "Not on a Wi-Fi network now."
                else -> "On “$current”."
            },
            JSONObject().put("current", current ?: JSONObject.NULL)
                .put("networks", JSONArray(list))
        )
    }
}
