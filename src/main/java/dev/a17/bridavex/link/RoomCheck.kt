/*
 * Runs one room check: it takes the device list from networkCheck, flags entries whose services or
 * label mention RTSP, 554, ONVIF or a camera, adds a BLE snapshot when it can, and sends a short
 * summary through Ntfy. The BLE snapshot is taken only when Radar.permitted and LinkState.locReady
 * both hold. Any failure there only drops the Bluetooth figures.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * A quick "is there anything in here I don't know about?" pass. Combines the Wi-Fi device sweep,
 * a short BLE snapshot and the location state in [LinkState] into one short card, pushed to ntfy.
 */
object RoomCheck {
  /** One pass. Call off the main thread; it blocks for the device sweep + a short BLE window. */
  fun run(ctx: Context) {
    try {
      val lanJ = networkCheck(ctx).json
      val lanDevs = lanJ.optJSONArray("devices") ?: JSONArray()

      // Cameras / video streams: anything that offers RTSP (554) or ONVIF, matched on the reported
      // services, plus a device label that names a camera.
      val v = (0 until lanDevs.length()).map { lanDevs.getJSONObject(it) }
      // The services array is matched as its JSON text, so a service entry such as rtsp:554 meets
      // two of the tests but still flags its device once.
      val flagged = v.filter { d ->
        val svcText = (d.optJSONArray("services")?.toString() ?: "").lowercase()
        val label = (d.optString("kind") + " " + d.optString("name")).lowercase()
        svcText.contains("rtsp") || svcText.contains("554") || svcText.contains("onvif") ||
          label.contains("camera") || label.contains("ipcam")
      }

      // The BLE sweep needs its permissions and location on; skip it quietly otherwise or on failure.
      val ble = try {
        if (Radar.permitted(ctx) && LinkState.locReady) BleRadar.snapshot(ctx, 6_000L, null).json else null
      } catch (_: Throwable) { null }
      // With no snapshot, both counts fall back to 0, and the summary then says that Bluetooth
      // was not scanned.
      val trackers = ble?.optInt("trackers") ?: 0
      val bleDevs = ble?.optJSONArray("devices")?.length() ?: 0

      val netPart = buildString {
        append("${lanDevs.length()} devices on this Wi-Fi")
        if (ble != null) append(", $bleDevs on Bluetooth")
        append(". ")
        // Each flagged device is listed by name, or by ip when the name is empty.
        if (flagged.isEmpty()) append("Nothing announces itself as a camera or video stream. ")
        else append("⚠️ ${flagged.size} offer video streams: " +
          flagged.joinToString { it.optString("name").ifEmpty { it.optString("ip") } } + ". ")
        if (ble == null) append("Bluetooth was not scanned, so trackers were not checked.")
        else if (trackers == 0) append("No trackers away from their owners.")
        else append("⚠️ $trackers tracker(s) away from their owners nearby.")
      }

      // Priority goes from 3 to 4 when any camera or tracker was found.
      Ntfy.send(ctx, "Room check", netPart, if (flagged.isEmpty() && trackers == 0) 3 else 4,
        listOf("mag"), "bridavex://radar")
    } catch (e: Exception) {
      // Only the exception class name is logged, not its message.
      Log.w("BridavexLink", "room check failed: ${e.javaClass.simpleName}")
    }
  }
}
