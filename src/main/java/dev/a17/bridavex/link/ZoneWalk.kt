/*
 * Records a walk as a JSON session that start() creates and stop() writes to zones.json in the
 * app's files directory. start() registers location listeners on a private HandlerThread, which
 * keep the latest fix fresh, and launches a scan thread running loop(). Each pass of loop() takes
 * one Bluetooth sample, turns it into a stretch with window(), and appends that stretch to the
 * session under lock. Either the loop or a caller ends the walk through stop(). sessions(),
 * session() and forget() only read or rewrite the saved file.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zone walk: a timestamped survey of what is around you — nearby phones,
 * earbuds, watches, trackers, installed devices, Wi-Fi density and location —
 * captured as one stretch roughly every ten seconds and saved as a named walk.
 *
 * The walk is refused when Protected says mapping people is off. It stops on
 * its own after MAX_WINDOWS stretches or when nothing is being sensed.
 */
object ZoneWalk {

  private const val WINDOW_MS = 10_000L
  /**
   * At about ten seconds a stretch, 2160 stretches come to roughly six hours; loop() checks this
   * limit after each append.
   */
  private const val MAX_WINDOWS = 2160            // ~6 hours, then stop

  /**
   * Volatile because the scan thread polls it without taking the lock, and stop() clears it from
   * other threads.
   */
  @Volatile private var active = false
  /**
   * Written by the location listener on the handler thread and read by window() on the scan
   * thread.
   */
  @Volatile private var fix: Location? = null

  /**
   * The live walk, guarded by lock; null when no walk is running.
   */
  private var session: JSONObject? = null
  private var listener: LocationListener? = null
  private var thread: HandlerThread? = null
  private var scan: Thread? = null
  private val lock = Any()

  private fun file(ctx: Context) = File(ctx.filesDir, "zones.json")

  /**
   * A missing or unparsable file yields an empty array, so the next save overwrites it with only
   * the new data.
   */
  private fun load(ctx: Context): JSONArray =
    runCatching { JSONArray(file(ctx).readText()) }.getOrElse { JSONArray() }

  /**
   * A second call while a walk is running creates nothing and returns the current status.
   */
  fun start(ctx: Context, name: String): Report = synchronized(lock) {
    if (Protected.mapsPeopleOff(ctx)) return Protected.refused()
    if (active) return status(ctx)
    val appCtx = ctx.applicationContext
    val country = Provider.json(appCtx)?.optString("country")
      ?.takeIf { it.isNotBlank() && it != "null" }
    session = JSONObject()
      .put("id", UUID.randomUUID().toString().take(8))
      .put("name", name.ifBlank { "Zone" }.take(60))
      .put("startedAt", System.currentTimeMillis())
      .put("country", country ?: JSONObject.NULL)
      .put("windows", JSONArray())
    active = true

    // Location callbacks arrive on this thread's looper, never on the caller's thread.
    thread = HandlerThread("bridavex-zonewalk").also { it.start() }
    val ht = thread!!
    runCatching {
      val lm = appCtx.getSystemService(LocationManager::class.java)
      val l = LocationListener { fix = it }
      listener = l
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0f, l, ht.looper)
      // Nested so that a failing network provider does not undo the GPS registration made just
      // above.
      runCatching {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, l, ht.looper)
      }
    }.onFailure {
      // Without location, stretches are recorded without coordinates.
      Log.w("BridavexLink", "zonewalk: no location (${it.javaClass.simpleName})")
    }

    scan = Thread({ loop(appCtx) }, "bridavex-zonewalk-scan").apply { isDaemon = true }.also { it.start() }
    Log.i("BridavexLink", "zonewalk: started")
    return status(appCtx)
  }

  private fun loop(ctx: Context) {
    while (active) {
      val t0 = System.currentTimeMillis()
      WifiSense.requestScan(ctx)
      // The sample lasts about 9.5 s, which paces each stretch to roughly ten seconds; a failed
      // sample counts as empty.
      val devs = runCatching { BleRadar.sample(ctx, 9500, emptySet(), own = true) }
        .getOrElse { emptyList() }
      // An empty sample that came back quickly means the device is not
      // sensing anything; stop rather than spin.
      if (!active || (devs.isEmpty() && System.currentTimeMillis() - t0 < 5_000)) break
      val w = window(ctx, t0, devs)
      synchronized(lock) {
        // If stop() has already cleared the session, return without calling stop() a second time.
        if (scan !== Thread.currentThread()) return
        val s = session ?: return
        val arr = s.optJSONArray("windows") ?: return
        arr.put(w)
        // Ends the loop on its next check; the stop() call after the loop then saves the walk.
        if (arr.length() >= MAX_WINDOWS) { active = false }
      }
    }
    synchronized(lock) { if (scan === Thread.currentThread()) stop(ctx) }   // self-stopping; stop() is idempotent and persists what exists
  }

  private fun window(ctx: Context, t: Long, devs: List<BleRadar.Dev>): JSONObject {
    // A signal of exactly -92 is dropped as well.
    val near = devs.filter { it.rssi > -92 }   // drop the faintest signals
    var phones = 0; var apple = 0; var audio = 0; var watches = 0; var trackers = 0
    var installed = 0; var premium = 0
    for (d in near) {
      // The tracker flag outranks kind. Devices with no role still count in "devices" but never in
      // "apple" or any role count.
      val role = when {
        d.tracker || d.kind == "tracker" -> "tracker"
        d.kind == "phone" -> "phone"
        d.kind == "audio" -> "earbuds"
        d.kind == "wearable" -> "watch"
        d.kind in setOf("media", "home", "sensor", "beacon", "maker", "input") -> "installed"
        else -> null
      } ?: continue
      if (d.manufacturer == "Apple") apple++
      when (role) {
        "phone" -> phones++
        "earbuds" -> { audio++; if (d.model?.contains("Pro") == true || d.model?.contains("Max") == true) premium++ }
        "watch" -> watches++
        "tracker" -> trackers++
        "installed" -> installed++
      }
    }
    // ScanResult.timestamp is in microseconds since boot, so elapsedRealtime is scaled to match.
    // Results more than 30 s old are dropped.
    val micros = SystemClock.elapsedRealtime() * 1000
    val scans = runCatching {
      val wm = ctx.getSystemService(WifiManager::class.java)
      @Suppress("DEPRECATION") wm.scanResults ?: emptyList<ScanResult>()
    }.getOrElse { emptyList() }
      .filter { micros - it.timestamp < 30_000_000L }
    // Hidden networks with blank SSIDs are excluded here but still counted in "aps".
    val ssids = scans.mapNotNull { it.SSID.takeIf { s -> !s.isNullOrBlank() } }.toSet().size
    // wifiStandard exists only from API 30, so older devices always report 0.
    val wifi6Plus = if (Build.VERSION.SDK_INT >= 30) scans.count { it.wifiStandard >= 6 } else 0
    // A fix older than 30 s by wall clock leaves the stretch without coordinates.
    val loc = fix?.takeIf { System.currentTimeMillis() - it.time < 30_000 }
    return JSONObject()
      .put("t", t)
      .put("lat", loc?.latitude ?: JSONObject.NULL)
      .put("lon", loc?.longitude ?: JSONObject.NULL)
      .put("acc", loc?.accuracy?.toInt() ?: JSONObject.NULL)
      .put("devices", near.size)
      .put("phones", phones)
      .put("apple", apple)
      .put("earbuds", audio)
      .put("premiumAudio", premium)
      .put("watches", watches)
      .put("trackers", trackers)
      .put("installed", installed)
      .put("wifi", ssids)
      .put("wifiModern", wifi6Plus)
      .put("aps", scans.size)
  }

  fun stop(ctx: Context): Report = synchronized(lock) {
    // Safe to call repeatedly: once the session is cleared, later calls only report that nothing
    // is running.
    val s = session ?: return Report("No zone walk running.", JSONObject().put("active", false))
    active = false
    listener?.let { runCatching { ctx.getSystemService(LocationManager::class.java).removeUpdates(it) } }
    listener = null
    // quitSafely lets callbacks already queued finish before the looper exits.
    thread?.quitSafely(); thread = null
    s.put("endedAt", System.currentTimeMillis())
    // Retain the last 30 walks.
    val arr = load(ctx)
    arr.put(s)
    val trimmed = JSONArray()
    for (i in maxOf(0, arr.length() - 30) until arr.length()) trimmed.put(arr.get(i))
    // A failed write keeps the session, so a later stop() can try to save that walk again.
    val saved = runCatching { file(ctx).writeText(trimmed.toString()) }
    if (saved.isFailure) {
      Log.w("BridavexLink", "zonewalk: could not save (${saved.exceptionOrNull()?.javaClass?.simpleName})")
      return Report("Could not save: ${s.optString("name")}.", JSONObject().put("active", false).put("ok", false))
    }
    session = null
    val windows = s.optJSONArray("windows")
    Log.i("BridavexLink", "zonewalk: saved ${windows?.length()} stretches")
    return Report("Saved: ${s.optString("name")}.", JSONObject().put("active", false).put("id", s.optString("id")))
  }

  fun status(ctx: Context): Report = synchronized(lock) {
    // "live" is a copy of the session, so it shows every stretch recorded so far.
    Report(if (active) "Walking." else "Not walking.",
      JSONObject().put("active", active).put("live", session?.let { JSONObject(it.toString()) } ?: JSONObject.NULL))
  }

  fun sessions(ctx: Context): Report = synchronized(lock) {
    val arr = load(ctx)
    val out = JSONArray()
    // The file is oldest first, so iterating backwards lists the newest walk first.
    for (i in arr.length() - 1 downTo 0) {
      val s = arr.getJSONObject(i)
      val w = s.optJSONArray("windows") ?: JSONArray()
      out.put(JSONObject()
        .put("id", s.optString("id"))
        .put("name", s.optString("name"))
        .put("startedAt", s.optLong("startedAt"))
        .put("endedAt", s.optLong("endedAt"))
        .put("stretches", w.length()))
    }
    Report("", JSONObject().put("sessions", out))
  }

  fun session(ctx: Context, id: String): Report = synchronized(lock) {
    val arr = load(ctx)
    // Returns the first saved walk with a matching id, including all of its stretches.
    val s = (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
    if (s != null) return Report("", s)
    return Report("Unknown walk.", JSONObject().put("ok", false))
  }

  fun forget(ctx: Context, id: String): Report = synchronized(lock) {
    val arr = load(ctx)
    val out = JSONArray()
    for (i in 0 until arr.length()) {
      val s = arr.getJSONObject(i)
      if (s.optString("id") != id) out.put(s)
    }
    if (runCatching { file(ctx).writeText(out.toString()) }.isFailure)
      return Report("Could not forget.", JSONObject().put("ok", false))
    // Reports success whether or not any walk matched the id.
    return Report("Forgotten.", JSONObject().put("ok", true))
  }
}
