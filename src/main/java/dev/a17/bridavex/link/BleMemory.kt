/*
 * Keeps a registry of user-chosen Bluetooth devices and runs an optional movement lab on top of
 * BleRadar scans. tick starts a background scan at most every five minutes and hands the result to
 * heard, which passes it to the device book bridge, the registry matcher and Places. The registry
 * lives in things.json, and every read-modify-write of it, and of labruns.json, runs under lock so
 * that scans, add and forget don't overwrite each other. A lab session is started by labStart, fed
 * by a BleRadar listener and by Wi-Fi and sonar threads through labAdd, and read back through
 * labJson, labRaw, labLabels and labRuns. Its state is held in memory and reset by each labStart.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * BLE Sense: every few minutes Defender listens briefly to Bluetooth and matches everything
 * heard against "things" the user registered once, remembering when and where each was last
 * heard. Apple devices on the current network and named devices are also passed on to the
 * device book. A lab mode records signal levels while the user labels still and walking spans.
 */
object BleMemory {
    /**
     * Five minutes between listens. json reports the same interval as listenEveryMin 5, so the two
     * must change together.
     */
    private const val EVERY_MS = 300_000L
    private const val LISTEN_MS = 8000L

    private fun file(ctx: Context) = File(ctx.filesDir, "things.json")
    /**
     * Start time of the last listen. It is volatile so the check in tick sees writes made on other
     * threads.
     */
    @Volatile private var last = 0L
    private val busy = AtomicBoolean(false)
    private val lock = Any()

    /** Listens at most once per EVERY_MS, never in saver mode and never twice at once. */
    fun tick(ctx: Context) {
        val now = System.currentTimeMillis()
        // The interval check comes first. When saver mode or a running listen blocks the start,
        // last is left alone, so the next tick tries again.
        if (now - last < EVERY_MS) return
        if (Modes.saver(ctx) || !busy.compareAndSet(false, true)) return
        // last is set before the thread starts, so a listen that fails still counts toward the
        // five-minute wait.
        last = now
        Thread({
            try {
                // Scan failures are swallowed, and finally always clears busy so later ticks can
                // start again.
                heard(ctx, BleRadar.sample(ctx, LISTEN_MS, emptySet()))
            } catch (_: Exception) {
            } finally {
                busy.set(false)
            }
        }, "bridavex-blemem").apply { isDaemon = true }.start()
    }

    fun heard(ctx: Context, devs: List<BleRadar.Dev>) {
        // Every consumer gets the same list. bridge and Places still run when no things are
        // registered.
        bridge(ctx, devs)
        things(ctx, devs)
        Places.heardBle(ctx, devs)
    }

    /** Passes Bluetooth clues to the device book of the current network: Apple devices that
     *  advertise an IPv4 address on this subnet in their manufacturer data, and devices that
     *  advertise a name of at least 4 characters. */
    private fun bridge(ctx: Context, devs: List<BleRadar.Dev>) {
        // If there is no current network, no LAN info or no IPv4 text, the whole bridge is skipped
        // silently.
        val net = Networks.current(ctx) ?: return
        val lan = lanInfo(ctx) ?: return
        // myNet is the address up to its last dot, so a.b.c.d becomes a.b.c. The subnet test is
        // therefore a plain text compare of the first three octets.
        val myNet = lan.ip.hostAddress?.substringBeforeLast('.') ?: return
        devs.forEach { d ->
            val rssi = d.rssi.toInt()
            val ip = airplayIp(d)?.takeIf { it.substringBeforeLast('.') == myNet }
            // Each clue is wrapped in runCatching so that one failing DeviceBook call doesn't stop
            // the rest of the list.
            if (ip != null) runCatching {
                DeviceBook.bluetoothClue(ctx, net, ip, null,
                    "AirPlay device (Apple TV, HomePod or Mac)", rssi, d.sig)
            }
            // Devices that advertise a usable name
            d.name?.takeIf { it.length >= 4 }?.let { name ->
                runCatching {
                    DeviceBook.bluetoothClue(ctx, net, null, name, d.label, rssi, d.sig)
                }
            }
        }
    }

    /**
     * Reads the manufacturer data as hex and walks it as type-length entries. It returns bytes 4
     * to 7 of the first entry of type 0x09 with a length of at least 6, as dotted decimals.
     */
    fun airplayIp(d: BleRadar.Dev): String? {
        val sig = d.sig ?: return null
        // Only signatures whose company id is 76 are parsed. Any other or missing company gives
        // null.
        if (sig.optInt("company", -1) != 76) return null
        // Hex pairs that don't parse are dropped by mapNotNull.
        val b = sig.optString("data").chunked(2).mapNotNull { it.toIntOrNull(16) }
        var i = 0
        // Example: bytes [0x10, 2, x, y, 0x09, 6, p, q, a, b, c, d]. At i=0 the type is 0x10, so i
        // jumps by 2+2 to 4. There the type is 0x09 with length 6, and i+7=11 lies inside the
        // list, so "a.b.c.d" is returned.
        while (i + 1 < b.size) {
            val type = b[i]; val len = b[i + 1]
            if (type == 0x09 && len >= 6 && i + 7 < b.size) {
                return "${b[i + 4]}.${b[i + 5]}.${b[i + 6]}.${b[i + 7]}"
            }
            // Each step skips the two header bytes plus the entry length. Once too few bytes
            // remain, the loop ends and null is returned.
            i += 2 + len
        }
        return null
    }

    /**
     * A missing or unreadable file gives an empty array instead of an error.
     */
    private fun load(ctx: Context): JSONArray =
        runCatching { JSONArray(file(ctx).readText()) }.getOrDefault(JSONArray())

    private fun save(ctx: Context, a: JSONArray) { file(ctx).writeText(a.toString()) }

    /**
     * Scores how well a sighting matches a registered thing, and things() treats 4 or more as a
     * match. If either side lacks a signature, the score is 0.
     */
    private fun score(thing: JSONObject, d: BleRadar.Dev): Int {
        val fs = thing.optJSONObject("sig") ?: return 0
        val ds = d.sig ?: return 0
        var s = 0
        // Address agreement counts only when fixedAddress was stored as true for the thing.
        if (thing.optString("address").equals(d.address, true) && thing.optBoolean("fixedAddress")) s += 8
        // Blank names and the literal text "null" are excluded, so a stored null name never
        // matches.
        val tname = thing.optString("name").takeIf { it.isNotBlank() && it != "null" }
        if (tname != null && tname.equals(d.name, true)) s += 5
        val tco = fs.opt("company"); val dco = ds.opt("company")
        // When both companies are present but differ, the device is rejected outright with 0,
        // whatever else matches.
        if (tco is Int && dco is Int) { if (tco != dco) return 0; s += 2 }
        val tdat = fs.optString("data"); val ddat = ds.optString("data")
        if (tdat.isNotEmpty() && tdat != "null" && ddat.isNotEmpty()) {
            // The data prefixes are compared as hex text. Matching first 8 characters give 4;
            // otherwise matching first 4 characters give 2.
            if (tdat.take(8) == ddat.take(8)) s += 4
            else if (tdat.take(4) == ddat.take(4)) s += 2
        }
        fun set(name: String, j: JSONObject): Set<String> =
            j.optJSONArray(name)?.let { a -> List(a.length()) { a.getString(it) }.toSet() } ?: emptySet()
        // Shared services and shared service data each add 2 per common entry, capped at two
        // entries, so each adds at most 4.
        s += 2 * (set("services", fs).intersect(set("services", ds)).size.coerceAtMost(2))
        s += 2 * (set("serviceData", fs).intersect(set("serviceData", ds)).size.coerceAtMost(2))
        return s
    }

    private fun things(ctx: Context, devs: List<BleRadar.Dev>) {
        // The whole load-match-save runs under lock, so a concurrent add or forget isn't lost by
        // this save.
        synchronized(lock) {
            val arr = load(ctx)
            // With no registered things, nothing is written.
            if (arr.length() == 0) return
            var changed = false
            for (i in 0 until arr.length()) {
                val thing = arr.getJSONObject(i)
                // Candidates need a score of at least 4. The winner maximises rssi + 1000·score,
                // so score dominates and rssi breaks ties. Example: score 6 at −90 gives 5910,
                // which beats score 4 at −40, giving 3960.
                val bestHere = devs.map { it to score(thing, it) }
                    .filter { it.second >= 4 }
                    .maxByOrNull { it.first.rssi + 1000 * it.second } ?: continue
                val (d, _) = bestHere
                // Only things heard in this scan are updated. Others keep their old lastHeard,
                // rssi and place.
                thing.put("lastHeard", d.lastSeen).put("rssi", d.rssi.toInt())
                // Keep the stored signature when this sighting carries none
                thing.put("sig", d.sig ?: thing.optJSONObject("sig"))
                // The newest address is stored, so the address check in score compares against it
                // next time.
                thing.put("address", d.address)
                // place is overwritten only when Places knows where the phone is now.
                Places.here(ctx)?.let { thing.put("place", it) }
                changed = true
            }
            if (changed) save(ctx, arr)
        }
    }

    // ---- registration / query ----

    /** Remember one of the devices BleRadar currently knows, and whether its address looks
     *  fixed (top two bits of the first octet not both set). */
    fun add(ctx: Context, address: String, label: String): Report {
        synchronized(lock) {
            // Registration needs a current BleRadar sighting. Otherwise a failure Report is
            // returned and nothing is saved.
            val known = BleRadar.known(address)
                ?: return Report("Defender can't hear that device right now: open Nearby next to it and try again.",
                    JSONObject().put("ok", false))
            val arr = load(ctx)
            // The first octet comes from the first two hex characters. An unparseable value
            // defaults to 0xC0, which counts as not fixed.
            val firstOctet = known.address.take(2).toIntOrNull(16) ?: 0xC0
            // Example: C4 and C0 gives C0, so the address is not fixed. 7A and C0 gives 40, so it
            // is fixed.
            val fixed = (firstOctet and 0xC0) != 0xC0
            // id is the first 8 characters of a random UUID. The label is cut to 40 characters and
            // falls back to the device's name or label when blank.
            arr.put(JSONObject()
                .put("id", UUID.randomUUID().toString().take(8))
                .put("label", label.take(40).ifBlank { known.name ?: known.label })
                .put("kind", known.kind)
                .put("name", known.name ?: JSONObject.NULL)
                .put("sig", known.sig ?: JSONObject.NULL)
                .put("address", known.address)
                .put("fixedAddress", fixed)
                .put("added", System.currentTimeMillis())
                .put("lastHeard", known.lastSeen).put("rssi", known.rssi.toInt()))
            save(ctx, arr)
            return Report("Defender will remember where it last heard ${label.ifBlank { "it" }}.",
                JSONObject().put("ok", true))
        }
    }

    /**
     * Rebuilds the array without entries whose id matches. An unknown id rewrites the file
     * unchanged and still reports ok.
     */
    fun forget(ctx: Context, id: String): Report = synchronized(lock) {
        val arr = load(ctx)
        val keep = JSONArray()
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("id") != id) keep.put(arr.getJSONObject(i))
        save(ctx, keep)
        Report("Forgotten.", JSONObject().put("ok", true))
    }

    fun json(ctx: Context): Report {
        // Only the file read is locked; the report is built outside the lock.
        val things = synchronized(lock) { load(ctx) }
        return Report("", JSONObject().put("things", things).put("listenEveryMin", 5L))
    }

    // ---- Lab mode: while someone labels movement, record the signal levels of the phone's own
    // links so we can see what a human moving through the room does to each signal. ----

    private val lab = ConcurrentHashMap<String, ConcurrentHashMap<Int, DoubleArray>>()
    /**
     * labStarted and labUntil bound the session. Every recorder checks labUntil itself, so ending
     * a session needs no signal to the threads.
     */
    @Volatile private var labStarted = 0L
    @Volatile private var labUntil = 0L
    /**
     * labels stays null until labLabels arrives, and labSummary returns an empty table until then.
     */
    @Volatile private var labels: JSONObject? = null
    /**
     * Ensures the BleRadar listener is added only once per process. Later sessions reuse it
     * through its labUntil check.
     */
    @Volatile private var labListening = false
    private val rawLinks = CopyOnWriteArrayList<String>()
    /**
     * Each row is [ms since start, index into rawLinks, value]. These rows are kept alongside the
     * 5-second aggregates in lab.
     */
    private val raw = Collections.synchronizedList(ArrayList<IntArray>()) // t, linkIdx, value
    @Volatile private var lastJudgment: JSONObject? = null

    fun labStart(ctx: Context, minutes: Int, sonarHz: Int = 0): Report {
        // Starting a session wipes all earlier capture, labels and judgment, so restarting a
        // running session loses its data.
        lab.clear(); raw.clear(); rawLinks.clear(); labels = null; lastJudgment = null
        labStarted = System.currentTimeMillis()
        labUntil = labStarted + minutes * 60_000L
        // Keep scanning so the Bluetooth listener gets readings
        Thread({
            // Takes back-to-back 10-second samples until labUntil. Failures are ignored and the
            // loop simply samples again.
            while (System.currentTimeMillis() < labUntil) runCatching { BleRadar.sample(ctx, 10_000, emptySet(), true) }
        }, "bridavex-blelab").apply { isDaemon = true }.start()
        // And watch the phone's own Wi-Fi link once a second, one row like the others
        Thread({
            while (System.currentTimeMillis() < labUntil) {
                // Wi-Fi readings are keyed by the link's id, at most one per second, and only
                // while connected.
                WifiSense.connected(ctx)?.let { labAdd(it.id, it.dbm) }
                Thread.sleep(1000)
            }
        }, "bridavex-wifilab").apply { isDaemon = true }.start()
        // And the sonar's level, when a tone frequency was given
        if (sonarHz > 0) {
            // The sonar watches for the remaining session time, and each dB level is rounded to an
            // Int for labAdd.
            Thread({ Sonar.watch(ctx, sonarHz.toDouble(), labUntil - System.currentTimeMillis())
                { _, db -> labAdd("sonar", Math.round(db).toInt()) } }, "bridavex-sonarlab")
                .apply { isDaemon = true }.start()
        }
        if (!labListening) {
            labListening = true
            BleRadar.listeners += { d -> if (System.currentTimeMillis() < labUntil) labRecord(d) }
        }
        return Report("Recording Bluetooth signal wobble for $minutes minutes.",
            JSONObject().put("ok", true).put("until", labUntil))
    }

    private fun labRecord(d: BleRadar.Dev) {
        // Key by the device's advertised AirPlay address or its name, not by its Bluetooth address.
        val link = airplayIp(d)?.let { "airplay $it" } ?: d.name?.let { "name $it" } ?: return
        labAdd(link, d.lastRssi)
    }

    private fun labAdd(link: String, value: Int) {
        // Callbacks that arrive after labUntil are dropped here as well.
        if (System.currentTimeMillis() >= labUntil) return
        // t is ms since labStarted. As an Int it fits sessions of up to about 24 days.
        val t = (System.currentTimeMillis() - labStarted).toInt()
        // Past 300,000 rows the raw capture stops growing, but the 5-second aggregates keep
        // updating.
        if (raw.size < 300_000) { // caps the raw capture
            // Calling addIfAbsent and then indexOf gives every thread the same index, even when
            // two threads add the same new link at once. This holds because rawLinks is only
            // appended to until the next labStart.
            val idx = rawLinks.indexOf(link).let { if (it < 0) { rawLinks.addIfAbsent(link); rawLinks.indexOf(link) } else it }
            raw.add(intArrayOf(t, idx, value))
        }
        // Example: t = 12,345 falls in window 2, which labJson reports as second 10.
        val window = t / 5_000
        val arr = lab.getOrPut(link) { ConcurrentHashMap() }
        val s = arr.getOrPut(window) { doubleArrayOf(0.0, 0.0, 0.0) }
        // Each window holds count, sum and sum of squares. Locking the array keeps the three in
        // step for labJson.
        synchronized(s) { s[0] += 1; s[1] += value; s[2] += value.toDouble() * value }
    }

    /** The user's labels, to aim the analysis: "still" and "walking" as [[from, to]...] in
     *  epoch ms. A guided run (with "mode", "place" and "iphoneHeard") is also judged and
     *  stored in labruns.json. */
    fun labLabels(ctx: Context, body: String): Report {
        // Bad JSON is rejected before labels is replaced, so earlier labels survive.
        val l = runCatching { JSONObject(body) }.getOrNull()
            ?: return Report("Send the labels as JSON.", JSONObject().put("ok", false))
        labels = l
        // Guided runs are kept with their summary and judgment for comparing runs.
        if (l.optBoolean("guided")) synchronized(lock) {
            val f = File(ctx.filesDir, "labruns.json")
            val runs = runCatching { JSONArray(f.readText()) }.getOrDefault(JSONArray())
            val summary = labSummary()
            // The judgment is kept in lastJudgment so labJson can show it. If the JevAsk call
            // fails, lastJudgment is null.
            lastJudgment = runCatching { judgeMovement(ctx, summary, l.optString("mode", "still")) }.getOrNull()
            runs.put(JSONObject()
                .put("startedAt", labStarted).put("place", l.optString("place"))
                .put("summary", summary)
                .put("jev", lastJudgment ?: JSONObject.NULL)
                .put("iphoneHeard", l.optJSONObject("iphoneHeard") ?: JSONObject()))
            // Keep the last 20 runs
            val keep = JSONArray()
            // Copies only the last 20 entries. For example, with 23 runs, indices 3 to 22 are
            // kept.
            for (i in maxOf(0, runs.length() - 20) until runs.length()) keep.put(runs.get(i))
            f.writeText(keep.toString())
        }
        return Report("Labels saved.", JSONObject().put("ok", true))
    }

    /** The raw capture for offline analysis. */
    fun labRaw(): Report = Report("", JSONObject().put("startedAt", labStarted)
        .put("labels", labels ?: JSONObject.NULL).put("links", JSONArray(rawLinks.toList()))
        .put("rows", JSONArray().also { a -> synchronized(raw) {
            // The raw list is iterated under its own monitor, as synchronizedList requires, so
            // concurrent labAdd calls wait.
            raw.forEach { a.put(JSONArray(listOf(it[0], it[1], it[2]))) } } }))

    /** Asks JevAsk whether the labelled walking showed in the summary and which sense is most
     *  worth relying on. Returns a small verdict object or null. */
    private fun judgeMovement(ctx: Context, summary: JSONArray, mode: String): JSONObject? {
        // An empty summary, such as one with fewer than ten labelled seconds per side, skips the
        // JevAsk call.
        if (summary.length() == 0) return null
        val rows = (0 until summary.length()).map { summary.getJSONObject(it) }
        // Each summary row becomes one sentence. Sonar rows report levels; other rows report
        // wobble, ratio and drop.
        val table = rows.joinToString("\n") { r ->
            val sense = when {
                r.optString("link") == "sonar" -> "Sound sonar (high tone, energy beside it)"
                r.optString("link").startsWith("wifi home") -> "Home Wi-Fi strength"
                // This prefix is checked before the general airplay case, so those links are
                // described as a control.
                r.optString("link").startsWith("airplay 192.168.5") ->
                    "A neighbour's device (control: can't see the room)"
                r.optString("link").startsWith("airplay") -> "A fixed Apple TV/speaker/Mac's Bluetooth"
                else -> "A fixed device's Bluetooth"
            }
            if (r.optString("link") == "sonar")
                "$sense: ${r.optDouble("stillLevel")} dB still → ${r.optDouble("walkLevel")} dB walking."
            else "$sense: wobble ${r.optDouble("stillWobble")} → ${r.optDouble("walkWobble")} dB (${r.optDouble("ratio")}×), average level change ${r.optDouble("drop")} dB."
        }
        // The mode from the labels picks the scenario text. Any mode other than empty is described
        // as a seated person.
        val facts = "A 3-minute test in a home: a phone left in a room measured several senses " +
            "while the room was ${if (mode == "empty")
                "empty (1 minute), then someone walked through it (1 minute), then empty again."
            else "occupied by someone sitting still, then that person walked through it, then still again."
        }\n$table"
        val result = JevAsk.choose(ctx, facts, linkedMapOf(
            "moved" to ("Taking all the senses together, did the walking clearly show?" to linkedMapOf(
                "clear" to "yes, clearly: at least one sense changed a lot, beyond its normal wobble, and it fits the others",
                "weak" to "a little: small changes in the same direction, not enough to raise an alarm on",
                "none" to "no: the changes are within what these signals do by themselves")),
            "sense" to ("Which sense is most worth relying on for noticing movement in this room?" to linkedMapOf(
                "sound" to "the sound sonar",
                "bluetooth" to "the Bluetooth of the fixed devices",
                "wifi" to "the Wi-Fi strength",
                "none" to "none of them yet"))))
        // A null result gives no judgment. Missing answers inside a result become JSON null, with
        // confidence 0.
        result ?: return null
        return JSONObject()
            .put("moved", result["moved"]?.choice ?: JSONObject.NULL)
            .put("confidence", result["moved"]?.confidence ?: 0.0)
            .put("sense", result["sense"]?.choice ?: JSONObject.NULL)
    }

    fun labRuns(ctx: Context): Report {
        // The file is read under lock, so it never sees a half-written file from labLabels.
        val runs = synchronized(lock) {
            val f = File(ctx.filesDir, "labruns.json")
            runCatching { JSONArray(f.readText()) }.getOrDefault(JSONArray())
        }
        return Report("", JSONObject().put("runs", runs))
    }

    /** Analysis JSON: per link per 5 s window: n + mean + std.
     *  With brief=true: only the timing and whether labels arrived. */
    fun labJson(brief: Boolean = false): Report {
        // Brief mode skips all aggregation, for cheap polling while a session runs.
        if (brief) return Report("", JSONObject().put("startedAt", labStarted).put("until", labUntil)
            .put("labelled", labels != null))
        val links = JSONObject()
        lab.forEach { (link, windows) ->
            val arr = JSONArray()
            // Windows are sorted by index, so the output is in time order. Each entry is [start
            // second, n, mean, std], with mean and std rounded to 0.1.
            windows.toSortedMap().forEach { (w, s) ->
                val (n, sum, sumSq) = synchronized(s) { Triple(s[0], s[1], s[2]) }
                val mean = sum / n
                // Variance is computed as E[x²] − mean² and clamped at 0 so that rounding can't
                // make sqrt return NaN. Example: values −60 and −64 give a mean of −62 and E[x²]
                // of 3848, so the variance is 4 and std is 2.
                val std = kotlin.math.sqrt(maxOf(0.0, sumSq / n - mean * mean))
                arr.put(JSONArray().put(w * 5).put(n.toInt())
                    .put(Math.round(mean * 10) / 10.0).put(Math.round(std * 10) / 10.0))
            }
            links.put(link, JSONObject().put("windows", arr))
        }
        return Report("", JSONObject()
            .put("startedAt", labStarted).put("until", labUntil)
            .put("labels", labels ?: JSONObject.NULL)
            .put("summary", labSummary())
            .put("jev", lastJudgment ?: JSONObject.NULL)
            .put("links", links))
    }

    /** Verdict table: std during still vs walking spans, per link. Spans turned into ms-from-start. */
    private fun labSummary(): JSONArray {
        val l = labels ?: return JSONArray()
        fun spans(key: String): List<Pair<Long, Long>> = l.optJSONArray(key)?.let { a ->
            (0 until a.length()).map { a.getJSONArray(it).getLong(0) - labStarted to a.getJSONArray(it).getLong(1) - labStarted }
        } ?: emptyList()
        val walking = spans("walking"); val still = spans("still")
        // A second counts only if it lies wholly inside a span. For example, a span from 60,000 to
        // 120,000 covers seconds 60 to 119.
        fun inside(t: Int, sp: List<Pair<Long, Long>>) = sp.any { t * 1000L >= it.first && (t + 1) * 1000L <= it.second }
        fun std(vals: List<Double>): Double {
            // Population standard deviation, dividing by n.
            val mean = vals.average(); return kotlin.math.sqrt(vals.sumOf { (it - mean) * (it - mean) } / vals.size)
        }
        val out = JSONArray()
        // Per link, the strongest reading of each whole second, compared between still and
        // walking seconds: wobble (std in dB) and level change (in dB).
        val rows = synchronized(raw) { raw.toList() }
        // Raw rows are grouped by link index, then by whole second, keeping each second's
        // strongest value. This way fast and slow links count once per second.
        val bySec = rows.groupBy { it[1] }.mapValues { e ->
            e.value.groupBy { it[0] / 1000 }.mapValues { it.value.maxOf { r -> r[2] }.toDouble() }
        }
        bySec.forEach { (idx, secs) ->
            val stillVals = secs.filterKeys { inside(it, still) }.values.toList()
            val walkVals = secs.filterKeys { inside(it, walking) }.values.toList()
            // Links with fewer than 10 still or 10 walking seconds are left out of the table.
            if (stillVals.size < 10 || walkVals.size < 10) return@forEach
            val stillStd = std(stillVals); val walkStd = std(walkVals)
            fun r1(v: Double) = (Math.round(v * 10) / 10.0)
            out.put(JSONObject().put("link", rawLinks.getOrNull(idx) ?: "?")
                .put("stillWobble", r1(stillStd)).put("walkWobble", r1(walkStd))
                .put("ratio", r1(walkStd / maxOf(0.3, stillStd)))
                .put("stillLevel", r1(stillVals.average())).put("walkLevel", r1(walkVals.average()))
                .put("drop", r1(stillVals.average() - walkVals.average()))
                .put("stillWindows", stillVals.size).put("walkWindows", walkVals.size)
                .put("shows", if (rawLinks.getOrNull(idx) == "sonar")
                    walkVals.average() - stillVals.average() >= 3.0
                else walkStd / maxOf(0.3, stillStd) >= 1.8))
        }
        return out
    }
}
