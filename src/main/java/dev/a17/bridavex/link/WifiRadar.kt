/*
 * Scans nearby Wi-Fi access points through WifiManager and turns the results into a short text
 * summary plus a JSON report. scan starts a fresh scan when asked or when the last one is over 20
 * seconds old, waits for the results broadcast, and converts each ScanResult into a Net. It then
 * hands that list to channelPlan, which scores the load on each 2.4 GHz channel by overlap and on
 * each 5 GHz channel by occupied block. channelPlan picks the quietest channels through
 * recommend24 and recommend5 and stores a verdict in lastAdvice, which scan reads straight
 * afterwards.
 */
package dev.a17.bridavex.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Nearby Wi-Fi radar and channel analysis. Scans (`WifiManager.startScan`,
 * on-device; flags the result when Android throttles the scan), maps who sits
 * on which channel, scores how strongly each channel is clogged (a network's
 * signal weighted by how many channels its width spreads over), recommends the
 * quietest channel, reports each network's security, and reads which channel
 * you are on right now.
 */
object WifiRadar {

    /**
     * One scanned access point in the units the rest of the object uses: channel number, band as
     * "2.4", "5" or "6", width in MHz and age in whole seconds; connected is true only for the
     * BSSID the device is associated with.
     */
    private data class Net(
        val ssid: String, val bssid: String, val rssi: Int, val freq: Int,
        val channel: Int, val band: String, val width: Int, val security: String,
        val standard: String, val ageSec: Long, val connected: Boolean,
    )

    /**
     * Elapsed-realtime millis of the last scan Android accepted; 0 means none yet, which scan
     * reports as a null scannedAgoSec. It is shared across calls and is volatile so writes are
     * seen by other threads.
     */
    @Volatile private var lastScanAt: Long = 0L
    /**
     * Written by channelPlan on every call and read back by scan right after, so it holds the
     * verdict of the most recent scan.
     */
    @Volatile private var lastAdvice: String? = null

    fun scan(ctx: Context, fresh: Boolean): Report {
        Radar.check(ctx)
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        // Scanning works with Wi-Fi on or with always-available scanning enabled; the call fails
        // only when both are off.
        if (!wm.isWifiEnabled && !wm.isScanAlwaysAvailable)
            throw Unavailable("Wi-Fi is off on Defender.")

        // Trigger and wait if fresh/asked; Android throttles rounds - don't spam.
        var throttled = false
        // A scan is started when fresh is requested or more than 20 000 ms have passed since the
        // last accepted one; otherwise the cached scanResults are used as they are.
        if (fresh || SystemClock.elapsedRealtime() - lastScanAt > 20_000) {
            val latch = CountDownLatch(1)
            // Releases the wait below as soon as the new results are in.
            val rx = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    latch.countDown()
                }
            }
            // The receiver is registered before startScan so a results broadcast that arrives
            // quickly is not missed.
            ctx.applicationContext.registerReceiver(
                rx, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            try {
                @Suppress("DEPRECATION")
                val started = wm.startScan()
                // false means the request was refused, so throttled is set and older cached
                // results are reported; lastScanAt advances only on an accepted scan. The await
                // gives up after 8 seconds, and the code then continues with whatever results
                // exist.
                if (!started) throttled = true
                else { lastScanAt = SystemClock.elapsedRealtime(); latch.await(8, TimeUnit.SECONDS) }
            } finally {
                // Runs even if startScan throws; runCatching swallows any error from
                // unregistering.
                runCatching { ctx.applicationContext.unregisterReceiver(rx) }
            }
        } else throttled = false   // cached results are fine

        val conn = wm.connectionInfo
        @Suppress("DEPRECATION")
        val myBssid = conn?.bssid?.lowercase()
        // ScanResult.timestamp is in microseconds since boot, so elapsedRealtime millis are scaled
        // by 1000. For example, now 5 000 000 000 and timestamp 4 997 000 000 give ageSec 3, and a
        // negative gap is clamped to 0.
        val nowUs = SystemClock.elapsedRealtime() * 1000L
        // A null list counts as empty. Sorting strongest first fixes the JSON order and the eight
        // networks shown in the text.
        val nets = (wm.scanResults ?: emptyList()).map { r ->
            Net(
                ssid = r.SSID.orEmpty().removeSurrounding("\""),
                bssid = r.BSSID.lowercase(),
                rssi = r.level,
                freq = r.frequency,
                channel = channel(r.frequency),
                band = band(r.frequency),
                width = widthMhz(r.channelWidth),
                security = security(r.capabilities),
                standard = standard(r.wifiStandard),
                ageSec = ((nowUs - r.timestamp) / 1_000_000).coerceAtLeast(0),
                connected = r.BSSID.equals(myBssid, ignoreCase = true),
            )
        }.sortedByDescending { it.rssi }

        val json = org.json.JSONObject().put("networks", org.json.JSONArray().also { a ->
            for (n in nets) a.put(org.json.JSONObject()
                .put("ssid", n.ssid).put("bssid", n.bssid).put("rssi", n.rssi)
                .put("frequency", n.freq).put("channel", n.channel).put("band", n.band)
                .put("widthMhz", n.width).put("security", n.security)
                .put("standard", n.standard).put("ageSec", n.ageSec)
                .put("connected", n.connected))
        })
        val myNet = nets.firstOrNull { it.connected }

        // The channel plan: per-channel load (2.4 by overlap, 5 by true occupied
        // block) + the recommended quiet channel + a plain-words verdict.
        val (chans, best24, best5) = channelPlan(nets)

        // scannedAgoSec counts from the last accepted scan, not from when these results were read.
        json.put("channels", chans)
             .put("throttled", throttled)
             .put("scannedAgoSec",
                  if (lastScanAt == 0L) JSONObject.NULL
                  else (SystemClock.elapsedRealtime() - lastScanAt) / 1000)
             .put("best24", best24).put("best5", best5 ?: JSONObject.NULL)
             .put("advice", lastAdvice ?: JSONObject.NULL)
             .put("connected", myNet?.let {
                 org.json.JSONObject().put("ssid", it.ssid).put("bssid", it.bssid)
                    .put("channel", it.channel).put("band", it.band).put("rssi", it.rssi) }
                 ?: JSONObject.NULL)

        val text = buildString {
            append("📡 ${nets.size} Wi-Fi networks in range")
            if (throttled) append(" (Android limits scans: these are up to a minute old)")
            append(".")
            if (myNet != null) append("\nYours: ${myNet.ssid.ifEmpty { "hidden" }}, channel ${myNet.channel}")
                .append(" (${myNet.band} GHz), ${myNet.rssi} dBm.")
            append("\nQuietest 2.4 GHz channel: $best24.")
            if (best5 != null) append(" Quietest 5 GHz channel: $best5.")
            // The text lists only the eight strongest networks; the JSON holds all of them.
            for (n in nets.take(8)) {
                append("\n${bars(n.rssi)} ${n.ssid.ifEmpty { "(hidden)" }} · ch ${n.channel} · ${n.rssi} dBm · ${n.security}")
            }
        }
        return Report(text, json)
    }

    /**
     * Signal weight of one network: rssi -30..-90 maps to 60..0.
     */
    private fun weight(rssi: Int): Double = (rssi + 90).coerceIn(0, 60).toDouble()

    /**
     * The 5 GHz channels a network actually lights up: from its primary channel
     * (stored as `channel`) and its width, the channels of the occupied block in
     * steps of 4 channel numbers (36,40,…). A 40 MHz network on ch 48 occupies
     * 44/48.
     */
    fun occupied5(primary: Int, width: Int): List<Int> {
        // span counts 20 MHz slots, clamped to 1..8, so both 160 and 320 MHz give 8. idx is the
        // slot within the group that starts at 36 or 149, and start rounds it down to a multiple
        // of span. For example, primary 48 at width 40 gives span 2, idx 3 and start 2, which
        // yields 44 and 48.
        val span = (width / 20).coerceIn(1, 8)
        val base = if (primary >= 149) 149 else 36
        val idx = (primary - base) / 4
        if (idx < 0) return listOf(primary)  // below the first block: use it as is
        val start = idx - idx % span
        return (start until start + span).map { base + it * 4 }
    }

    /**
     * The only channels recommend5 may start from; channelPlan also always lists them in the 5 GHz
     * plan.
     */
    private val NON_DFS_5 = listOf(36, 40, 44, 48, 149, 153, 157, 161)

    /**
     * Sums the load over every channel the block covers; a channel with no neighbour counts as 0.
     */
    private fun blockLoad(load5: Map<Int, Double>, primary: Int, width: Int) =
        occupied5(primary, width).sumOf { load5[it] ?: 0.0 }

    /**
     * Least-congested 5-GHz base channel for YOUR width (at most 80 MHz): the
     * block starts that hold the safe (non-DFS) channels, scored by the load of
     * the whole block.
     */
    private fun recommend5(load5: Map<Int, Double>, yours: Net?): Int {
        // Your width is capped at 80 MHz and defaults to 80 when you are not connected on 5 GHz.
        val width = yours?.width?.coerceAtMost(80) ?: 80
        // Each channel is rounded down to its block start. At 80 MHz, 36..48 all map to 36 and
        // 149..161 to 149, which leaves two candidates; at 40 MHz the candidates are 36, 44, 149
        // and 157.
        val candidates = NON_DFS_5.map { occupied5(it, width).first() }.distinct()
        // minBy keeps the first candidate on ties, so the lower channel wins an even score.
        val best = candidates.minBy { blockLoad(load5, it, width) }
        // Keep your current channel if sliding is only marginally better.
        if (yours != null &&
            blockLoad(load5, yours.channel, width) - blockLoad(load5, best, width) < CLEAR_GAIN)
            // For example, your block load 40 against a best of 30 is a gap of 10, under
            // CLEAR_GAIN, so your own channel is returned even when it is not a block start.
            return yours.channel
        return best
    }

    /** Min-load of the non-overlapping 2.4 GHz trio 1/6/11; keeps yours unless that is clearly quieter. */
    private fun recommend24(load24: Map<Int, Double>, yours: Net?): Int {
        // A load missing from the map counts as 0; on ties 1 beats 6, which beats 11.
        val default = listOf(1, 6, 11).minBy { load24[it] ?: 0.0 }
        if (yours != null) {
            val mine = load24[yours.channel] ?: 0.0
            val best  = load24[default] ?: 0.0
            // For example, mine 50 against a best of 30 gives 20, so the trio channel is returned.
            // A channel outside the trio, such as 3, can still be kept this way.
            if (mine - best < CLEAR_GAIN) return yours.channel
        }
        return default
    }

    /**
     * The minimum load gap, on the 0..60-per-network weight scale, that counts as a clear gain;
     * advice also uses it as the level below which your channel is called fine.
     */
    private const val CLEAR_GAIN = 15.0  // below it, not worth a hop

    private fun advice(yours: Net?, load24: Map<Int, Double>, load5: Map<Int, Double>,
                       best24: Int, best5: Int?): String? {
        // There is no advice without a connected network, or on 6 GHz, which has no channel plan,
        // and scan then writes a JSON null.
        yours ?: return null
        if (yours.band == "6") return null
        // Measured the same way as the recommenders: block load at your width capped to 80 on 5
        // GHz, and single-channel overlap load otherwise.
        val mine = if (yours.band == "5")
            blockLoad(load5, yours.channel, yours.width.coerceAtMost(80))
        else load24[yours.channel] ?: 0.0
        val target = if (yours.band == "5") best5 else best24
        // The recommenders return your own channel unless another is at least CLEAR_GAIN quieter,
        // so a different target already means a clear gain.
        if (target != null && target != yours.channel)
            return "Strong neighbours share your channel and slow it down. Channel $target is clearly " +
                   "quieter${if (yours.band == "5") " for your ${yours.width} MHz width" else ""}: " +
                   "change it in your router's settings, or let the router pick its channel automatically."
        // With no better channel, your own load picks between the two no-change messages.
        return if (mine < CLEAR_GAIN)
            "Your channel is fine: the networks around it are faint. Changing it wouldn't make a noticeable difference."
        else
            "Some neighbours share your channel, but no other channel is clearly better. Leave it as it is."
    }

    /**
     * The whole channel plan: per-channel network load, the quietest channel to
     * move to, and a verdict in plain words.
     */
    private fun channelPlan(nets: List<Net>): Triple<org.json.JSONArray, Int, Int?> {
        // The neighbour filter drops your AP and every AP sharing your non-empty SSID; hidden
        // networks are always kept as neighbours.
        val yours = nets.firstOrNull { it.connected }
        // Neighbours only: your own AP and the other APs of your network don't count.
        // Always report "best" channels for 2.4 (return non-optional Int); 5 can be null.
        val others = nets.filter { !it.connected && (yours == null || it.ssid != yours.ssid || it.ssid.isEmpty()) }

        // 2.4 GHz: overlap model. A network of width W on channel c bothers every
        // channel within max(W/5/2, 2) of c, fading linearly with the distance.
        val load24: Map<Int, Double> = (1..13).associateWith { c ->
            others.filter { it.band == "2.4" }.sumOf { n ->
                val span = (n.width / 5 / 2).coerceAtLeast(2)
                // span is half the width in channels, at least 2, so 20 MHz gives 2 and 40 MHz
                // gives 4. For span 2, distances 0, 1 and 2 give factors 1, 2/3 and 1/3, so a -60
                // dBm network with weight 30 adds 30, 20 and 10.
                val d = kotlin.math.abs(n.channel - c)
                if (d <= span) weight(n.rssi) * (1.0 - d.toDouble() / (span + 1)) else 0.0
            }
        }
        // 5 GHz: true occupied blocks only - score each exact channel by the
        // signal of the networks that actually cover it.
        val load5mut = mutableMapOf<Int, Double>()
        // Each 5 GHz neighbour adds its full weight to every channel of its block, with no fading.
        for (n in others.filter { it.band == "5" })
            for (ch in occupied5(n.channel, n.width))
                load5mut[ch] = (load5mut[ch] ?: 0.0) + weight(n.rssi)

        // Your network steers a band's recommendation only when it is on that band.
        val best24 = recommend24(load24, yours?.takeIf { it.band == "2.4" })
        // best5 stays null when no 5 GHz network is in range, your own included.
        val best5 = if (nets.any { it.band == "5" })
            recommend5(load5mut, yours?.takeIf { it.band == "5" }) else null

        val plan = org.json.JSONArray()
        // Gives rows 1..13 for 2.4 GHz. networks counts every network on that exact primary
        // channel, yours included, while load counts neighbours only.
        for ((ch, load) in load24)
            plan.put(org.json.JSONObject().put("band", "2.4").put("channel", ch)
                .put("load", load.roundToInt())
                .put("networks", nets.count { it.band == "2.4" && it.channel == ch }))
        // Report the non-DFS 5 GHz channels plus every channel a 5 GHz network sits on.
        val occupied5 = nets.filter { it.band == "5" }.map { it.channel }
        // The sorted set drops duplicates and orders the 5 GHz rows by channel.
        for (ch in (occupied5 + NON_DFS_5).toSortedSet())
            plan.put(org.json.JSONObject().put("band", "5").put("channel", ch)
                .put("load", (load5mut[ch] ?: 0.0).roundToInt())
                .put("networks", nets.count { it.band == "5" && it.channel == ch }))

        // Set before returning because scan reads lastAdvice right after this call.
        lastAdvice = advice(yours, load24, load5mut, best24, best5)
        return Triple(plan, best24, best5)
    }

    /**
     * Maps a centre frequency in MHz to a channel number: 2412 gives 1, 2437 gives 6, 5180 gives
     * 36 and 5955 gives 1 on 6 GHz. 2484 is special-cased to 14, and anything else gives 0.
     */
    fun channel(f: Int): Int = when {
        f == 2484 -> 14
        f in 2412..2472 -> (f - 2407) / 5
        f in 5150..5925 -> (f - 5000) / 5
        f in 5926..7125 -> (f - 5950) / 5   // 6 GHz
        else -> 0
    }

    /**
     * Frequencies below 3000 MHz are "2.4", those below 5925 are "5", and all others are "6".
     */
    private fun band(freq: Int): String = when {
        freq < 3000 -> "2.4"
        freq < 5925 -> "5"
        else -> "6"
    }

    /**
     * Order matters: a network advertising both SAE and PSK matches first, and EAP is checked
     * before PSK.
     */
    private fun security(caps: String): String = when {
        "SAE" in caps && "PSK" in caps -> "WPA2/WPA3"
        "SAE" in caps -> "WPA3"
        "EAP" in caps -> "Enterprise"
        "PSK" in caps -> "WPA2"
        "WEP" in caps -> "WEP (unsafe)"
        "OWE" in caps -> "Enhanced Open"
        else -> "Open"
    }

    /**
     * Unlisted codes yield an empty string.
     */
    private fun standard(code: Int): String = when (code) {
        ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
        ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
        ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
        ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
        ScanResult.WIFI_STANDARD_LEGACY -> "Legacy"
        else -> ""
    }

    /**
     * Thresholds are in dBm; for example, -60 gives three bars.
     */
    private fun bars(rssi: Int): String = when {
        rssi >= -55 -> "▂▄▆█"
        rssi >= -67 -> "▂▄▆_"
        rssi >= -78 -> "▂▄__"
        else -> "▂___"
    }

    /**
     * 80+80 MHz counts as 160, and unknown codes default to 20 MHz.
     */
    private fun widthMhz(code: Int): Int = when (code) {
        ScanResult.CHANNEL_WIDTH_20MHZ -> 20
        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
        ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
        ScanResult.CHANNEL_WIDTH_320MHZ -> 320
        else -> 20
    }
}
