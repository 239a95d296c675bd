/*
 * Samples network quality on a timer and turns the stored history into a report. tick gates itself
 * to one sample per five minutes. Each sample times TCP connects to the gateway and to two public
 * addresses, checks whether the resolver answers, and now and then measures download speed. It is
 * appended to a per-network JSON file trimmed to two weeks. json reads that file under the same
 * lock, flags samples that were slow or down against the median internet time, links them to
 * devices that were online at those moments, and may call diagnose, which keeps each answer for
 * half an hour per network.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps track of how the home network is doing: every 5 minutes, while Defender is on its Wi-Fi,
 * a little test: reaching the router, reaching the internet, resolving a name. The results are
 * saved per network, and over time they show patterns: the hours when it gets slow and the devices
 * that were online during the slow moments.
 */
object NetQuality {
    private const val EVERY_MS = 5 * 60_000L        // a sample every 5 minutes
    private const val KEEP_MS = 14 * 24 * 3_600_000L // two weeks of measuring per network
    private const val SPEED_EVERY_MS = 60 * 60_000L  // at most one real speed test an hour
    /**
     * Bytes requested per speed test; downloadMbps rejects any result under half of this,
     * 1,500,000 bytes.
     */
    private const val SPEED_BYTES = 3_000_000
    /**
     * Zero at start, so the first tick that finds a network and LAN info always samples.
     */
    @Volatile
    private var lastRun = 0L
    @Volatile
    private var lastSpeed = 0L
    /**
     * Guards the read, trim and write of the history file in tick and the read in json, so a
     * report in this process never reads a half-written file.
     */
    private val lock = Any()

    private fun file(ctx: Context, net: String) = 
        File(ctx.filesDir, "quality-${Networks.key(net)}.json")

    /** One sample, if the time is right and Defender is on a network. */
    fun tick(ctx: Context) {
        val now = System.currentTimeMillis()
        // These early returns leave lastRun untouched, so the next tick tries again.
        if (now - lastRun < EVERY_MS || Modes.saver(ctx) || NetLoad.busy) return
        val net = Networks.current(ctx) ?: return
        val info = lanInfo(ctx) ?: return
        // Set before measuring, so a sample whose measurements all fail still counts toward the
        // five-minute gap.
        lastRun = now
        // Gateway: TCP connection to the router on common ports
        val gw = info.gateway?.let { gwAddr ->
            listOf(80, 53, 443).firstNotNullOfOrNull { port -> connectMs(gwAddr, port, 1000) }
        }
        // Internet: outside the router to two providers
        val wan = connectMs(InetAddress.getByName(fixedAddress("1.1.1.1")), 443, 3000) 
            ?: connectMs(InetAddress.getByName(fixedAddress("8.8.8.8")), 53, 3000)
        // Name resolution of a unique name that cannot be cached; an answer, or a "not found"
        // that took more than 2 ms, counts as the resolver answering
        val start = System.nanoTime()
        // A successful lookup is true. An UnknownHostException counts only after more than
        // 2,000,000 ns. Any other failure is false: a not-found after 15 ms gives dns 15, while
        // one after 1 ms gives null.
        val resolverUp = runCatching {
            InetAddress.getByName("q${UUID.randomUUID().toString().take(8)}.example.com")
            true
        }.recover { e -> e is UnknownHostException && System.nanoTime() - start > 2_000_000L }
            .getOrDefault(false)
        val dns = if (resolverUp) (System.nanoTime() - start) / 1_000_000 else null
        // Occasional real speed test (less often, and not on low battery)
        val speed = if (wan != null && now - lastSpeed >= SPEED_EVERY_MS && !lowBattery(ctx)) {
            lastSpeed = now
            downloadMbps()
        } else null
        
        // Failed measurements are stored as JSON null, which json and diagnose detect with isNull
        // or an optLong fallback of -1.
        val sample = JSONObject().put("t", now)
            .put("gw", gw ?: JSONObject.NULL).put("net", wan ?: JSONObject.NULL)
            .put("dns", dns ?: JSONObject.NULL)
        if (speed != null) sample.put("down", speed)
        synchronized(lock) {
            val f = file(ctx, net)
            // A missing or unreadable file starts a fresh, empty history.
            val arr = runCatching { JSONArray(f.readText()) }.getOrElse { JSONArray() }
            val kept = JSONArray()
            for (i in 0 until arr.length())
                // Anything two weeks old or older is dropped on each write, so at one sample per
                // five minutes the file holds about 4,032 samples.
                if (now - arr.getJSONObject(i).getLong("t") < KEEP_MS) kept.put(arr.getJSONObject(i))
            kept.put(sample); f.writeText(kept.toString())
        }
        Networks.seen(ctx, net)
    }

    /** Time to open a TCP connection, honest, without DNS or TLS in the middle. */
    fun connectMs(addr: InetAddress, port: Int, timeout: Int): Long? = runCatching {
        // use closes the socket whether connect succeeds or throws. A timeout or refusal becomes
        // null through getOrNull.
        Socket().use { s ->
            val t = System.nanoTime()
            s.connect(InetSocketAddress(addr, port), timeout)
            (System.nanoTime() - t) / 1_000_000
        }
    }.getOrNull()

    /** Low battery without charging: look at the battery broadcast. False if unknown. */
    fun lowBattery(ctx: Context): Boolean {
        // With a null receiver this returns the current sticky battery intent without registering
        // anything; no intent means not low.
        val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        // Percent from level and scale: level 30 of scale 50 gives 60. Missing extras give 100,
        // and scale is kept at least 1.
        val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / 
            b.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Any non-zero plugged value counts as charging; only below 40 percent and unplugged is
        // low.
        return level < 40 && !charging
    }

    /** Real (very occasional) download speed in Mbps; null if it fails or data is not enough. */
    private fun downloadMbps(): Double? = runCatching {
        val conn = (URL("https://speed.cloudflare.com/__down?bytes=$SPEED_BYTES")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 15000
        }
        val buf = ByteArray(64 * 1024)
        // Timing starts before inputStream opens the connection, so connection setup is included
        // in the measured time.
        val t = System.nanoTime(); var bytes = 0L
        // A read timeout throws here, and the whole result becomes null.
        try { conn.inputStream.use { while (true) { val n = it.read(buf); if (n < 0) break; bytes += n } } }
        finally { conn.disconnect() }
        val secs = (System.nanoTime() - t) / 1_000_000_000.0
        // conversion bytes/s -> Mbps = bytes*8/secs/1e6
        if (bytes < SPEED_BYTES / 2 || secs <= 0) null else (bytes * 8 / secs / 1_000_000)
            .let { mbps -> Math.round(mbps * 10) / 10.0 }
    }.getOrNull()

    /**
     * Upper median: [10, 20, 30, 40] gives 30, and an empty list gives null.
     */
    private fun median(v: List<Long>): Long? = v.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

    /** How the network has been behaving and who to watch. Device analysis comes from DeviceBook. */
    fun json(ctx: Context, net: String?, hours: Int, withDiagnosis: Boolean = true): Report {
        if (net == null) return Report("Not on a Wi-Fi network now.", JSONObject().put("samples", JSONArray()))
        // hours only narrows what is read; the file itself keeps two weeks.
        val cutoff = System.currentTimeMillis() - hours * 3_600_000L
        val arr = synchronized(lock) { runCatching { JSONArray(file(ctx, net).readText()) }.getOrElse { JSONArray() } }
        val all = (0 until arr.length()).map { arr.getJSONObject(it) }
        val samples = all.filter { it.getLong("t") >= cutoff }
        // Samples without an internet time fall back to -1 and are left out of the median.
        val netRtt = samples.mapNotNull { if (it.optLong("net", -1) >= 0) it.getLong("net") else null }
        val baseline = median(netRtt)
        val speeds = samples.mapNotNull { if (it.has("down")) it.getDouble("down") else null }.sorted()
        val typicalMbps = if (speeds.isEmpty()) null else speeds[speeds.size / 2]
        // Slow means at least three times the median, with a floor of 150 ms: a 20 ms median gives
        // 150 and an 80 ms median gives 240. No answer at all also counts.
        val slowOrDown = samples.filter {
            it.isNull("net") || (baseline != null && it.getLong("net") >= maxOf(baseline * 3, 150))
        }
        
        // The subtraction matches the same JSONObject instances, since both lists come from
        // samples.
        val good = samples - slowOrDown.toSet()
        val suspects = JSONArray()
        // A device becomes a suspect if it was online in at least 60 percent of slow samples and
        // that share beats its share of good samples by 0.3 or more. For example, 4 of 5 slow
        // (0.8) against 3 of 10 good (0.3) qualifies.
        if (slowOrDown.size >= 2 && good.size >= 6) {
            for (d in DeviceBook.all(ctx, net)) {
                if (d.kind == "router") continue
                val badShare = slowOrDown.count { d.onlineAt(it.getLong("t")) }.toDouble() / slowOrDown.size
                val goodShare = good.count { d.onlineAt(it.getLong("t")) }.toDouble() / good.size
                if (badShare >= 0.6 && badShare - goodShare >= 0.3) suspects.put(
                    JSONObject().put("id", d.id)
                        .put("title", d.label ?: d.name ?: d.kind ?: d.ip)
                        .put("slowShare", badShare).put("normalShare", goodShare)
                )
            }
        }
        val outages = samples.count { it.isNull("net") }
        val summary = when {
            samples.isEmpty() -> "No measurements yet on “$net”: Defender measures every 5 minutes " +
                "while it's on this Wi-Fi."
            slowOrDown.isEmpty() -> "The internet on “$net” was steady" +
                (baseline?.let { " (usually $it ms)" } ?: "") + "."
            else -> "The internet on “$net” was slow ${slowOrDown.size} of ${samples.size} times" +
                (if (outages > 0) ", with $outages without connection" else "") + "."
        }
        
        // A diagnosis is requested only with two or more slow samples, and callers can turn it
        // off.
        val diag = if (withDiagnosis && slowOrDown.size >= 2)
            diagnose(ctx, net, samples, slowOrDown, baseline, typicalMbps, outages, suspects.length())
        else null
        return Report(summary, JSONObject().put("network", net).put("hours", hours)
            .put("typicalMs", baseline ?: JSONObject.NULL)
            .put("diagnosis", diag ?: JSONObject.NULL)
            .put("typicalMbps", typicalMbps ?: JSONObject.NULL)
            .put("slowCount", slowOrDown.size).put("outages", outages)
            .put("suspects", suspects).put("samples", JSONArray(samples)))
    }

    // Diagnoses per network, reused for half an hour.
    private val diagnosed = ConcurrentHashMap<String, Pair<Long, JSONObject>>()

    /** Asks Cloud for the most likely cause of the slowness, given a summary of the history. */
    private fun diagnose(ctx: Context, net: String, samples: List<JSONObject>, slow: List<JSONObject>,
                         baseline: Long?, typicalMbps: Double?, outages: Int, suspects: Int): JSONObject? {
        // A cached answer younger than 30 minutes is returned without asking again; entries are
        // replaced, never removed.
        diagnosed[net]?.takeIf { System.currentTimeMillis() - it.first < 30 * 60_000L }?.let { return it.second }
        val gwBaseline = median(samples.mapNotNull { if (it.optLong("gw", -1) >= 0) it.getLong("gw") else null })
        // The router counts as slow at three times its own median, with a floor of 60 ms; samples
        // without a router time are not counted.
        val gwSlow = slow.count { !it.isNull("gw") && gwBaseline != null &&
            it.getLong("gw") >= maxOf(gwBaseline * 3, 60) }
        // Slow samples are grouped by local hour of day, keeping the four busiest, as in "21:00
        // (5), 22:00 (3)".
        val busyHours = slow.groupingBy {
            Calendar.getInstance().apply { timeInMillis = it.getLong("t") }
                .get(Calendar.HOUR_OF_DAY) }
            .eachCount().entries.sortedByDescending { it.value }.take(4)
            .joinToString { "${it.key}:00 (${it.value})" }
        val speeds = samples.mapNotNull { if (it.has("down")) it.getDouble("down") else null }
        // The facts, one per line.
        val facts = buildString {
            // Uses the first and last samples, which tick appends oldest first; the list is never
            // empty here, because slow has at least two entries.
            val days = (samples.last().getLong("t") - samples.first().getLong("t")) / 86_400_000 + 1
            appendLine("Measurements of a home's internet, taken every 5 minutes over $days day(s) " +
                "by a phone on the Wi-Fi: ${samples.size} samples.")
            appendLine("Usual time for the router to answer: ${gwBaseline ?: "?"} ms. Usual time for the " +
                "internet to answer: ${baseline ?: "?"} ms.")
            appendLine("Slow moments (internet 3x slower than usual): ${slow.size}. In $gwSlow of them " +
                "the router itself was also slow.")
            appendLine("Times with no internet at all: $outages.")
            appendLine("Hours with the most slow moments: ${busyHours.ifEmpty { "none" }}.")
            if (speeds.isNotEmpty())
                appendLine("Download speed: usually ${"%.0f".format(typicalMbps ?: 0.0)} Mbps, " +
                    "lowest ${"%.0f".format(speeds.min())}, highest ${"%.0f".format(speeds.max())}.")
            appendLine("Devices that were online clearly more during the slow moments than otherwise: $suspects.")
        }
        val questions = JSONObject().put("cause", JSONObject().put("type", "choice")
            .put("instructions", "What most likely makes this internet slow?").put("criteria", JSONObject()
                .put("wifi", "The home network itself: the router answers slowly too, so it's weak Wi-Fi, interference or an overloaded router")
                .put("provider", "The provider's line: the router answers fast but the internet doesn't")
                .put("busy", "Busy hours: it gets slow at the same times of day, when many people use the internet")
                .put("device", "One device in the home using a lot at those moments")
                .put("drops", "The connection drops: the main problem is moments with no internet at all")
                .put("fine", "Nothing worth fixing: the slow moments are few and short")))
        // If any part of the answer is missing, null is returned and nothing is cached, so the
        // next report asks again.
        val r = Cloud.jev(JSONObject().put("state", facts).put("questions", questions))
            ?.optJSONObject("answers")?.optJSONObject("cause") ?: return null
        val confidence = r.optDouble("confidence").takeIf { !it.isNaN() } ?: return null
        val out = JSONObject().put("cause", r.optString("choice")).put("confidence", confidence)
        diagnosed[net] = System.currentTimeMillis() to out
        return out
    }
}
