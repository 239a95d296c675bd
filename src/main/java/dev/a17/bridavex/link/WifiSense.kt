/*
 * The phone's own Wi-Fi link as a sensor: connected reads the access point it is joined to and
 * the signal it hears from it; requestScan asks Android for a fresh scan of nearby networks,
 * whose results arrive in WifiManager.scanResults (Android rations scans, so it may refuse).
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.wifi.WifiManager

object WifiSense {
    /** The joined access point: [id] "wifi <BSSID>" and its signal in dBm. */
    data class Link(val id: String, val dbm: Int)

    /** The current Wi-Fi link, or null when not joined (or the access point is hidden from us). */
    fun connected(ctx: Context): Link? = runCatching {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION")
        val info = wm.connectionInfo ?: return null
        val bssid = info.bssid?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" && it != "00:00:00:00:00:00" }
            ?: return null
        Link("wifi $bssid", info.rssi)
    }.getOrNull()

    /** Asks for a fresh scan; true when Android accepted it. */
    fun requestScan(ctx: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        ctx.applicationContext.getSystemService(WifiManager::class.java).startScan()
    }.getOrDefault(false)
}
