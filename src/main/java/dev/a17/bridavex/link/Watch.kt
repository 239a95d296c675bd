/*
 * Holds shared Wi-Fi helpers: reading the current SSID, a fresh per-call clock formatter, and a
 * millisecond-to-minutes conversion.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.wifi.WifiManager
import java.text.SimpleDateFormat
import java.util.Locale

internal val hhmm get() = SimpleDateFormat("HH:mm", Locale.getDefault())

/** The current Wi-Fi SSID without quotes, or null when it is blank, unknown or can't be read. */
fun wifiSsid(ctx: Context): String? = runCatching {
    val wm = ctx.getSystemService(WifiManager::class.java)
    @Suppress("DEPRECATION")
    wm.connectionInfo?.ssid?.removeSurrounding("\"")
}.getOrNull()?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }

/**
 * Integer division floored at 1: 30_000 ms gives 0, raised to 1; 150_000 ms gives 2.
 */
internal fun mins(ms: Long) = (ms / 60000).coerceAtLeast(1)
