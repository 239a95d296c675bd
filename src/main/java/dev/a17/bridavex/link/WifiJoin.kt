/*
 * Manages Wi-Fi network suggestions sent to the device as JSON: adding, listing, removing, and
 * tracking one fallback hotspot. add() validates the JSON, replaces any same-named suggestion, and
 * records the fallback SSID and its JSON in the "watch" preferences. fallbackSsid() first reads
 * that stored name, and otherwise finds and stores the priority-1 suggestion. When a normal
 * network is added while the device sits on the fallback and the new network shows in scan
 * results, leaveFallbackFor() drops the hotspot's suggestion. A background thread then replays the
 * stored JSON through add() to restore it.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/** Installs the Wi-Fi networks the iPhone sends as [WifiNetworkSuggestion]s, so
 * Defender joins them by itself whenever one is in range. */
object WifiJoin {
    /** Lists the networks saved from the iPhone and the current one. */
    fun list(ctx: Context): Report {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        // If reading suggestions throws, the list is empty and the reply says nothing was sent
        // yet.
        val saved = runCatching { wm.networkSuggestions.mapNotNull { it.ssid } }
            .getOrDefault(emptyList())
        val say = if (saved.isEmpty()) "No networks sent from the iPhone yet."
        else "Networks from the iPhone: " + saved.joinToString()
        return Report(say, JSONObject()
            .put("networks", JSONArray(saved))
            .put("current", wifiSsid(ctx) ?: JSONObject.NULL))
    }

    fun remove(ctx: Context, ssid: String): Report {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        // Matches the exact SSID only. "ok" is false when no suggestion had that name, and nothing
        // is removed then.
        val mine = runCatching { wm.networkSuggestions.filter { it.ssid == ssid } }
            .getOrDefault(emptyList())
        if (mine.isNotEmpty()) wm.removeNetworkSuggestions(mine)
        val say = if (mine.isEmpty()) "“$ssid” wasn't saved." else "Removed “$ssid” from Defender."
        return Report(say, JSONObject().put("ok", mine.isNotEmpty()))
    }

    /**
     * Both "wifi.fallback" (the name) and "wifi.fallbackJson" (the body replayed through add())
     * live in this file.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("watch", Context.MODE_PRIVATE)

    /** The fallback hotspot's SSID: the stored one, or else the suggestion with priority 1. */
    fun fallbackSsid(ctx: Context): String? =
        prefs(ctx).getString("wifi.fallback", null) ?: runCatching {
            val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
            // With no priority-1 suggestion, this returns null and nothing is stored, so the
            // lookup runs again on the next call.
            val fb = wm.networkSuggestions.firstOrNull { it.priority == 1 } ?: return@runCatching null
            // Store the fallback and its credentials in the preferences.
            val wpa3 = wm.scanResults?.any { r: ScanResult ->
                r.SSID.removeSurrounding("\"") == fb.ssid &&
                    "SAE" in r.capabilities && "PSK" !in r.capabilities
            } == true
            val stored = JSONObject().put("ssid", fb.ssid).put("password", fb.passphrase ?: "")
                .put("security", if (fb.passphrase == null) "nopass" else if (wpa3) "WPA3" else "WPA")
                .put("hidden", fb.isHiddenSsid)
                .put("fallback", true)
            prefs(ctx).edit()
                .putString("wifi.fallback", fb.ssid)
                .putString("wifi.fallbackJson", stored.toString()).apply()
            fb.ssid
        }.getOrNull()

    /** True if Defender is currently joined to its fallback hotspot. */
    fun onFallback(ctx: Context): Boolean =
        fallbackSsid(ctx)?.let { it == wifiSsid(ctx) } ?: false

    fun add(ctx: Context, body: String): Report {
        val obj = runCatching { JSONObject(body) }.getOrNull()
            ?: throw Unavailable("Send the network as JSON.")
        // Trimmed name of 1 to 32 characters: "  Home " becomes "Home", and an empty or
        // 33-character name throws.
        val ssid = obj.optString("ssid").trim().takeIf { it.isNotEmpty() && it.length <= 32 }
            ?: throw Unavailable("The network needs a name.")
        val password = obj.optString("password")
        val security = obj.optString("security", "WPA")
        val fallback = obj.optBoolean("fallback", false)

        val suggestion = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setIsHiddenSsid(obj.optBoolean("hidden", false))
            .setPriority(if (fallback) 1 else 100)
            // A fallback hotspot gets the lowest priority and is marked metered.
            .setIsMetered(fallback)
        // "nopass" adds no passphrase, so the suggestion is an open network. Any other type string
        // is rejected before the system is called.
        when (security) {
            "nopass" -> Unit
            "WPA" -> {
                // A 7- or 64-character password throws here, so nothing is removed or added.
                if (password.length !in 8..63)
                    throw Unavailable("Wi-Fi passwords are 8 to 63 characters.")
                suggestion.setWpa2Passphrase(password)
            }
            "WPA3" -> {
                if (password.length !in 8..63)
                    throw Unavailable("Wi-Fi passwords are 8 to 63 characters.")
                suggestion.setWpa3Passphrase(password)
            }
            else -> throw Unavailable(
                "This kind of network can't be added from the iPhone. Show the QR code to Defender's camera instead.")
        }

        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        // Replace any earlier suggestion with the same name.
        var mine = emptyList<WifiNetworkSuggestion>()
        runCatching {
            mine = wm.networkSuggestions.filter { it.ssid == ssid }
            if (mine.isNotEmpty()) wm.removeNetworkSuggestions(mine)
        }
        // Only this status decides the outcome. The fallback is remembered, the switch happens,
        // and "ok" is true only on success.
        val status = wm.addNetworkSuggestions(listOf(suggestion.build()))
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS && mine.isNotEmpty())
            runCatching { wm.addNetworkSuggestions(mine) }
        if (fallback && status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            // Remember the fallback and its credentials.
            prefs(ctx).edit().putString("wifi.fallback", ssid)
                .putString("wifi.fallbackJson", obj.toString()).apply()
        }

        // If Defender sits on its fallback hotspot and this network is in range,
        // leave the hotspot so autojoin picks up this network.
        val switching = status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
            && !fallback && onFallback(ctx) && inRange(ctx, ssid)
        if (switching) leaveFallbackFor(ctx, ssid)

        // Failure messages take precedence, then switching, then the fallback notice, then the
        // plain saved message.
        val say = when {
            status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS -> when (status) {
                WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED ->
                    "Defender's Android settings block its Wi-Fi suggestions. On the phone: Settings → Apps → Defender → allow Wi-Fi suggestions (or use the QR code)."
                WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP ->
                    "Too many saved networks. Remove some first."
                else -> "Android couldn't save it (code $status). Show the QR code to Defender's camera instead."
            }
            switching ->
                "📶 “$ssid” saved, and it's in range: Defender is leaving your hotspot to join it now (about a minute). The hotspot stays saved as the fallback."
            fallback ->
                "📶 Your hotspot “$ssid” is Defender's fallback. Whenever it has no other known Wi-Fi and your Personal Hotspot is on, it joins it, and your iPhone reaches it through Defender cloud. The first time, tap Allow on Defender."
            else ->
                "📶 “$ssid” saved on Defender. It joins by itself whenever it's in range. The first time, Android asks on Defender to allow its suggestions: tap Allow there."
        }
        // The Wi-Fi-off warning is added only after a successful save.
        val wifiOff = !wm.isWifiEnabled && status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
        val say2 = if (wifiOff) "$say ⚠️ But Wi-Fi is turned off on Defender: it will join once someone turns Wi-Fi on there." else say
        return Report(say2, JSONObject().put("ok", status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
            .put("status", status).put("wifiOff", wifiOff))
    }

    /** Is [ssid] in the current scan results? */
    private fun inRange(ctx: Context, ssid: String): Boolean =
        ctx.applicationContext.getSystemService(WifiManager::class.java).scanResults
            ?.any { it.SSID.removeSurrounding("\"") == ssid } ?: false

    /** Removes the fallback hotspot's suggestion so Defender can join [ssid], then
     * waits for that network in the background and restores the fallback. */
    private fun leaveFallbackFor(ctx: Context, ssid: String) {
        val app = ctx.applicationContext
        val wm = app.getSystemService(WifiManager::class.java)
        // Does nothing when no fallback SSID is known.
        val fb = fallbackSsid(app) ?: return
        val mine = runCatching { wm.networkSuggestions.filter { it.ssid == fb } }
            .getOrDefault(emptyList())
        // Only the fallback hotspot's suggestion goes; the new one stays.
        if (mine.isNotEmpty()) {
            runCatching {
                // On API 33 and later the disconnect action also drops the current hotspot link.
                // Earlier versions only remove the suggestion.
                if (Build.VERSION.SDK_INT >= 33)
                    wm.removeNetworkSuggestions(mine, WifiManager.ACTION_REMOVE_SUGGESTION_DISCONNECT)
                else @Suppress("DEPRECATION") wm.removeNetworkSuggestions(mine)
            }
            Journal.add(app, "network", "Leaving the hotspot for “$ssid”", null)
        } else return
        Thread({
            // Polls every 3 s for up to 90 s, about 30 checks, until the current SSID equals the
            // new one. It then waits another 10 s either way before restoring.
            val deadline = System.currentTimeMillis() + 90_000
            while (System.currentTimeMillis() < deadline) {
                if (wifiSsid(app) == ssid) break
                Thread.sleep(3_000)
            }
            Thread.sleep(10_000)
            // Re-add the fallback hotspot from its stored JSON.
            prefs(app).getString("wifi.fallbackJson", null)?.let {
                // Replays the stored JSON. fallback is true there, so it returns with priority 1
                // and metered, and any Unavailable it throws is swallowed.
                runCatching { add(app, it) }
            }
            WifiBle.refresh(app)
        }, "bridavex-wifiswitch").start()
    }
}
