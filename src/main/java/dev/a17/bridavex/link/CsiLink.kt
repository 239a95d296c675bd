package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives WiFi channel state (CSI) amplitudes from sensors over UDP [PORT]
 * and derives presence, motion and breathing readings with CsiLogic.
 */
object CsiLink {
  private const val TAG = "BridavexLink"
  const val PORT = 8650

  private val sensors = ConcurrentHashMap<String, Sensor>()
  @Volatile private var worker: Thread? = null

  class Sensor(val mac: String) {
    val logic = CsiLogic()
    @Volatile var lastAt = 0L
    @Volatile var ip = ""
    @Volatile var subs = 0
    @Volatile var channel = 0
    @Volatile var rssi = 0
    @Volatile var rate = 0.0     // packets per second
    @Volatile var reading: CsiLogic.Reading? = null
    @Volatile var readAt = 0L
    var count = 0L
    var countAt = 0L
    var loggedAt = 0L
  }

  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences("csi", Context.MODE_PRIVATE)

  /** User-visible name; defaults to "Sensor" and the last two bytes of the MAC. */
  fun name(ctx: Context, mac: String): String =
    prefs(ctx).getString("name.$mac", null) ?: "Sensor ${mac.takeLast(5).replace(":", "")}"

  /** Starts the listener thread unless one is already running. */
  fun start(ctx: Context) {
    if (worker?.isAlive == true) return
    val app = ctx.applicationContext
    worker = Thread({
      try {
        DatagramSocket(null as SocketAddress?).use { s ->
          s.reuseAddress = true
          s.broadcast = true
          s.bind(InetSocketAddress(PORT))
          val buf = ByteArray(1500)
          // Beacons to every broadcast address, re-sent every 5 s.
          Thread({
            val sreq = "DCSR".toByteArray(Charsets.US_ASCII)
            while (!s.isClosed) {
              runCatching {
                broadcastAddresses().forEach { dst ->
                  s.send(DatagramPacket(sreq, sreq.size, dst, PORT))
                }
              }
              try { Thread.sleep(5000) } catch (e: InterruptedException) { break }
            }
          }, "bridavex-csi-beacon").start()

          while (!Thread.currentThread().isInterrupted) {
            val pk = DatagramPacket(buf, buf.size)
            s.receive(pk)
            runCatching { handle(app, s, pk) }
          }
        }
      } catch (e: Exception) {
        Log.w(TAG, "csi: listener stopped (${e.javaClass.simpleName})")
      }
    }, "bridavex-csi").apply { start() }
  }

  // Broadcast addresses of all up, non-loopback wlan interfaces, plus the
  // limited broadcast 255.255.255.255; only the latter, moved, when fixedAddress
  // points it at this machine.
  private fun broadcastAddresses(): List<InetAddress> {
    val limited = InetAddress.getByName(fixedAddress("255.255.255.255"))
    if (limited.isLoopbackAddress) return listOf(limited)
    val out = Collections.list(NetworkInterface.getNetworkInterfaces())
      .filter { it.isUp && !it.isLoopback && it.name.startsWith("wlan") }
      .flatMap { it.interfaceAddresses }
      .mapNotNull { it.broadcast }
    return out + limited
  }

  private fun mac(b: ByteArray, at: Int) =
    (0 until 6).joinToString(":") { "%02x".format(b[at + it]) }

  private fun handle(ctx: Context, s: DatagramSocket, pk: DatagramPacket) {
    val b = pk.data
    val n = pk.length
    if (n < 11) return
    val type = String(b, 0, 4, Charsets.US_ASCII)
    val srcMac = mac(b, 5)
    if (type == "DCSH") {  // announcement from a sensor → answer with DCSR and register it
      val srsp = "DCSR".toByteArray(Charsets.US_ASCII)
      s.send(DatagramPacket(srsp, srsp.size, pk.address, PORT))
      val known = sensors.getOrPut(srcMac) {
        Sensor(srcMac).also { Log.i(TAG, "csi: new sensor ${name(ctx, srcMac)} at ${pk.address.hostAddress}") }
      }
      known.ip = pk.address.hostAddress ?: ""
      return
    }
    if (type != "DCSI" || n < 20) return
    val sensor = sensors.getOrPut(srcMac) { Sensor(srcMac) }
    val subs = b[15].toInt() and 0xFF
    if (n < 20 + subs || subs == 0) return
    val amp = DoubleArray(subs) { (b[20 + it].toInt() and 0xFF).toDouble() }
    val now = System.currentTimeMillis()
    sensor.ip = pk.address.hostAddress ?: ""
    sensor.lastAt = now
    sensor.rssi = b[13].toInt()
    sensor.channel = b[14].toInt() and 0xFF
    sensor.subs = subs
    synchronized(sensor.logic) { sensor.logic.add(now, amp) }
    sensor.count++
    if (now - sensor.countAt >= 5000) {
      sensor.rate = sensor.count * 1000.0 / (now - sensor.countAt).coerceAtLeast(1)
      sensor.count = 0
      sensor.countAt = now
    }
    // Log a human-readable line every ~15 s per sensor.
    if (now - sensor.loggedAt >= 15000) {
      sensor.loggedAt = now
      val r = reading(sensor) ?: return
      Log.i(TAG, "csi: ${name(ctx, srcMac)}: ${r.presence}, " +
        "${r.bpm?.let { "%.1f breaths/min".format(it) } ?: "no breathing"}, " +
        "confidence %.2f, motion %.1f, ${Math.round(sensor.rate)} packets/s, $subs sub-frequencies"
          .format(r.confidence, r.motion))
    }
  }

  // Recompute the reading at most every 2 s.
  private fun reading(sensor: Sensor): CsiLogic.Reading? {
    val now = System.currentTimeMillis()
    if (now - sensor.readAt > 2000) {
      sensor.reading = synchronized(sensor.logic) { sensor.logic.read() }
      sensor.readAt = now
    }
    return sensor.reading
  }

  /** Every known sensor, sorted by MAC, with its name and latest reading. */
  fun json(ctx: Context): Report {
    val now = System.currentTimeMillis()
    return Report("", JSONObject().put("sensors", JSONArray().apply {
      sensors.values.sortedBy { it.mac }.forEach { s ->
        val live = now - s.lastAt < 10_000
        val r = if (live) reading(s) else null
        put(JSONObject()
          .put("id", s.mac)
          .put("name", name(ctx, s.mac))
          .put("live", live)
          .put("lastAt", s.lastAt)
          .put("rssi", s.rssi)
          .put("channel", s.channel)
          .put("subs", s.subs)
          .put("rate", Math.round(s.rate))
          .put("bpm", r?.bpm?.let { Math.round(it * 10) / 10.0 })
          .put("confidence", r?.let { Math.round(it.confidence * 100) / 100.0 } ?: 0)
          .put("motion", r?.let { Math.round(it.motion * 10) / 10.0 } ?: 0)
          .put("presence", r?.presence ?: if (live) "warming up" else "offline")
          .put("wave", JSONArray((r?.wave ?: emptyList()).map { Math.round(it * 1000) / 1000.0 })))
      }
    }))
  }

  /** Stores a display name (at most 40 characters) for a sensor and returns the updated report. */
  fun rename(ctx: Context, mac: String, name: String): Report {
    prefs(ctx).edit().putString("name.$mac", name.take(40)).apply()
    return json(ctx)
  }
}
