package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Measures how much extra latency the internet line gets when it is busy.
 * The public DNS 1.1.1.1 (and the router, when it answers) is probed while
 * the line is idle, while downloading and while uploading. The added delay
 * under load is graded, and each test is kept in a per-network history
 * together with where the delay seems to come from (Wi-Fi or the line).
 */
object NetLoad {
  /**
   * Phases run back to back from t0: idle 0–4000 ms, download 4000–12000 ms and upload 12000–20000
   * ms. The end of each load phase is the deadline passed to load().
   */
  const val IDLE_MS = 4_000L
  const val LOAD_MS = 8_000L
  private const val PROBE_EVERY_MS = 250L
  private const val PROBE_TIMEOUT = 2_000
  private const val STREAMS = 4
  private const val DOWN_CAP = 250_000_000L
  private const val UP_CAP = 100_000_000L
  /**
   * Ramp-up that the sample windows skip: the down window starts at 4000 + 1500 = 5500 ms. It is
   * also the join wait for each load worker.
   */
  private const val RAMP_MS = 1_500L
  /** Tests kept per network. */
  private const val KEEP = 20

  /**
   * Set by compareAndSet in run, so a second caller is turned away. It is cleared in finally on
   * every exit from the try, including the no-answer return.
   */
  private val running = AtomicBoolean(false)
  /**
   * Guards every read-modify-write of the history files, so run's append and phone's annotation
   * cannot overwrite each other.
   */
  private val lock = Any()
  /** Sample windows of each phase (start/end ms from the test start). */
  private val windows = linkedMapOf(
    "idle" to (500L to 4_000L),
    "down" to (5_500L to 12_000L),
    "up" to (13_500L to 20_000L),
  )

  val busy: Boolean
    get() = running.get()

  private fun file(ctx: Context, net: String) =
    File(ctx.filesDir, "netload-${Networks.key(net)}.json")

  /**
   * Upper bounds are inclusive: 30 gives A, 45 gives B, 61 gives C and 401 gives F.
   */
  fun grade(addedMs: Long): String = when {
    addedMs <= 30 -> "A"
    addedMs <= 60 -> "B"
    addedMs <= 200 -> "C"
    addedMs <= 400 -> "D"
    else -> "F"
  }

  /**
   * Blocks for about 20 s plus setup. The three checks before the try return without touching the
   * running flag.
   */
  fun run(ctx: Context): Report {
    val net = Networks.current(ctx)
      ?: return Report("Not on a Wi-Fi network now.", JSONObject().put("ok", false))
    if (NetQuality.lowBattery(ctx)) return Report(
      "Defender's battery is low: plug it in to run this test.",
      JSONObject().put("ok", false),
    )
    if (!running.compareAndSet(false, true)) return Report(
      "A test is already running.",
      JSONObject().put("ok", false),
    )
    try {
      val gw = lanInfo(ctx)?.gateway
      // Picks the first of ports 80, 53 and 443 that accepts a connection within 1 s. It is null
      // when there is no gateway or none answers, and then no router samples are taken.
      val gwPort = gw?.let { g ->
        listOf(80, 53, 443).firstOrNull { NetQuality.connectMs(g, it, 1_000) != null }
          ?.let { g to it }
      }
      val wanAddr = InetAddress.getByName(fixedAddress("1.1.1.1"))
      val t0 = System.nanoTime()
      val wan = Collections.synchronizedList(mutableListOf<Pair<Long, Long>>())
      val lan = Collections.synchronizedList(mutableListOf<Pair<Long, Long>>())
      val stop = AtomicBoolean(false)
      fun now() = (System.nanoTime() - t0) / 1e6.toLong()
      fun prober(addr: InetAddress, port: Int, out: MutableList<Pair<Long, Long>>) =
        thread(isDaemon = true) {
          while (!stop.get()) {
            val at = now()
            // a non-answer counts as the full timeout.
            val ms = NetQuality.connectMs(addr, port, PROBE_TIMEOUT)
              ?: PROBE_TIMEOUT.toLong()
            out.add(at to ms)
            // Keeps a 250 ms cadence: a probe that took 60 ms sleeps 190 ms, and a probe that
            // timed out still sleeps 20 ms.
            Thread.sleep((PROBE_EVERY_MS - (now() - at)).coerceAtLeast(20L))
          }
        }
      val probers = listOfNotNull(
        prober(wanAddr, 443, wan),
        gwPort?.let { prober(it.first, it.second, lan) },
      )
      Thread.sleep(IDLE_MS)
      // Each load stops at its deadline or once its byte cap is reached. If the cap comes first,
      // the rest of that phase runs unloaded.
      val down = load(download = true, t0, IDLE_MS + LOAD_MS, DOWN_CAP)
      val up = load(download = false, t0, IDLE_MS + LOAD_MS * 2, UP_CAP)
      stop.set(true)
      // A prober may be mid-probe for up to PROBE_TIMEOUT, so each join waits 2.5 s. They are
      // daemon threads either way.
      probers.forEach { it.join(2_500) }

      fun med(src: List<Pair<Long, Long>>, key: String): Long? {
        val (a, b) = windows.getValue(key)
        // Copies the list under its own monitor because a prober may still be adding to it.
        val s = synchronized(src) { src.filter { it.first in a..b }.map { it.second }.sorted() }
        // Upper median: for [10, 20, 30, 40] it returns s[2] = 30.
        return if (s.isEmpty()) null else s[s.size / 2]
      }

      val idle = med(wan, "idle")?.takeIf { it < PROBE_TIMEOUT }
        ?: return Report(
          "The internet didn't answer, so there's nothing to measure.",
          JSONObject().put("ok", false),
        )
      // A phase with no samples falls back to idle and gives 0, and a median faster than idle is
      // clamped to 0. For example, idle 25 ms and a down median of 140 ms give 115.
      val addDown = maxOf((med(wan, "down") ?: idle) - idle, 0L)
      val addUp = maxOf((med(wan, "up") ?: idle) - idle, 0L)
      val added = maxOf(addDown, addUp)
      // Where the delay comes from: if the router itself got much slower
      // too, it is the Wi-Fi; otherwise it is the internet line.
      val lanIdle = med(lan, "idle")
      val lanLoad = lanIdle?.let { maxOf(med(lan, "down") ?: it, med(lan, "up") ?: it) - it }
      val where = when {
        added <= 60 -> null
        // With added at 200 ms and a router rise of 130 ms, 130 ≥ 120, so the cause is Wi-Fi. At
        // or below 60 ms (grades A and B) no cause is named.
        lanLoad != null && lanLoad >= added * 0.6 -> "wifi"
        else -> "line"
      }
      val mbps = { (bytes, ms): Pair<Long, Long> ->
        Math.round(bytes * 8.0 / maxOf(ms, 1L) / 1000 * 10) / 10.0
      }
      val now = System.currentTimeMillis()
      val g = grade(added)
      val test = JSONObject().put("ok", true).put("network", net).put("t", now).put("grade", g)
        .put("idleMs", idle).put("downAddMs", addDown).put("upAddMs", addUp)
        .put("routerIdleMs", lanIdle ?: JSONObject.NULL)
        .put("routerAddMs", lanLoad ?: JSONObject.NULL)
        .put("downMbps", mbps(down)).put("upMbps", mbps(up))
        .put("where", where ?: JSONObject.NULL)
        .put("windows", JSONObject().also { o ->
          windows.forEach { (k, v) -> o.put(k, JSONArray().put(v.first).put(v.second)) }
        })
      // The last entry is read before appending, so previous is the prior test on this network, or
      // null for the first.
      val previous = synchronized(lock) {
        val arr = history(ctx, net)
        val last = if (arr.length() > 0) arr.getJSONObject(arr.length() - 1) else null
        arr.put(
          JSONObject().put("t", now).put("grade", g).put("add", added)
            .put("where", where ?: JSONObject.NULL)
        )
        save(ctx, net, arr)
        last
      }
      test.put("previous", previous ?: JSONObject.NULL)
      val msg = "Grade $g: with the line busy, the internet answered " +
        "$added ms slower than when calm."
      return Report(msg, test)
    } finally {
      running.set(false)
    }
  }

  /** Attaches a phone-measured added delay and its grade to the stored test with timestamp [t]. */
  fun phone(ctx: Context, t: Long, addedMs: Long): Report {
    val net = Networks.current(ctx)
      ?: return Report("Not on a Wi-Fi network now.", JSONObject().put("ok", false))
    synchronized(lock) {
      val arr = history(ctx, net)
      for (i in 0 until arr.length()) {
        val e = arr.getJSONObject(i)
        // Matches the t written by run, the wall-clock ms of that test. Only the first equal entry
        // is updated.
        if (e.getLong("t") == t) {
          e.put("phoneAdd", addedMs).put("phoneGrade", grade(addedMs))
          save(ctx, net, arr)
          return Report("Saved.", JSONObject().put("ok", true))
        }
      }
    }
    return Report("No such test.", JSONObject().put("ok", false))
  }

  /** Test history of a network: oldest first, each graded. */
  fun json(ctx: Context, net: String?): Report {
    if (net == null) return Report(
      "Not on a Wi-Fi network now.", JSONObject().put("tests", JSONArray())
    )
    val obj = JSONObject().put("network", net)
    val arr = synchronized(lock) { history(ctx, net) }
    return Report("", obj.put("tests", arr))
  }

  /**
   * Most recent grade of a network, preferring the phone's grade when one
   * was saved; null if no test was run on that network.
   */
  fun latest(ctx: Context, net: String): JSONObject? = synchronized(lock) {
    val arr = history(ctx, net)
    if (arr.length() == 0) null else {
      val e = arr.getJSONObject(arr.length() - 1)
      // optString yields an empty string for a missing key, so an entry without a phone grade
      // falls back to its own grade.
      val g = e.optString("phoneGrade").ifEmpty { e.getString("grade") }
      JSONObject().put("grade", g).put("t", e.getLong("t"))
    }
  }

  /**
   * A missing or unparseable file reads as an empty history instead of failing.
   */
  private fun history(ctx: Context, net: String): JSONArray =
    runCatching { JSONArray(file(ctx, net).readText()) }.getOrElse { JSONArray() }

  private fun save(ctx: Context, net: String, arr: JSONArray) {
    val kept = JSONArray()
    // Keeps only the newest KEEP entries: with 21 entries it copies indices 1 to 20.
    for (i in (arr.length() - KEEP).coerceAtLeast(0) until arr.length()) kept.put(arr[i])
    file(ctx, net).writeText(kept.toString())
  }

  /**
   * Loads the line with [STREAMS] parallel transfers until [untilMs] after [t0]
   * or until [cap] bytes; returns (bytes, elapsed ms).
   */
  private fun load(download: Boolean, t0: Long, untilMs: Long, cap: Long): Pair<Long, Long> {
    // Ms left before untilMs, counted from the same t0 the probers use.
    fun left() = untilMs - (System.nanoTime() - t0) / 1e6.toLong()
    val start = System.nanoTime()
    val bytes = AtomicLong(0)
    val workers = (1..STREAMS).map {
      thread(isDaemon = true) {
        val buf = ByteArray(65_536)
        while (left() > 300 && bytes.get() < cap) {
          // A failed connection is dropped here, and the outer loop opens another while more than
          // 300 ms remain.
          runCatching {
            val conn = (URL(
              if (download) "https://speed.cloudflare.com/__down?bytes=25000000"
              else "https://speed.cloudflare.com/__up"
            ).openConnection() as HttpURLConnection).apply {
              connectTimeout = 3_000
              readTimeout = 3_000
            }
            try {
              if (download) conn.inputStream.use { input ->
                while (left() > 0 && bytes.get() < cap) {
                  val n = input.read(buf)
                  if (n < 0) break
                  // The counter can overshoot cap by up to one read per worker, because the cap is
                  // checked before the add.
                  bytes.addAndGet(n.toLong())
                }
              } else {
                conn.requestMethod = "POST"
                conn.doOutput = true
                // Fixed-length mode streams the 25,000,000-byte body without buffering it; the
                // bytes sent are the zero-filled buffer.
                conn.setFixedLengthStreamingMode(25_000_000)
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.outputStream.use { out ->
                  var sent = 0
                  while (left() > 0 && bytes.get() < cap && sent < 25_000_000) {
                    val c = minOf(65_536, 25_000_000 - sent)
                    out.write(buf, 0, c)
                    sent += c
                    bytes.addAndGet(c.toLong())
                  }
                }
              }
            } finally { conn.disconnect() }
          }
        }
      }
    }
    // The caller polls every 100 ms, so elapsed ends at the deadline or the cap, not when the
    // workers finish.
    while (left() > 0 && bytes.get() < cap) Thread.sleep(100)
    val elapsed = (System.nanoTime() - start) / 1e6.toLong()
    // Don't wait long for streams stuck on the congested line: bytes/elapsed
    // is what matters, and the bounded join keeps one stalled connection from
    // holding up the whole test.
    workers.forEach { it.join(RAMP_MS) }
    return bytes.get() to elapsed
  }
}
