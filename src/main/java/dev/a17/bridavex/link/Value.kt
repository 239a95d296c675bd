/*
 * Turns device records and a place's device list into worth estimates and a rolled-up summary.
 * `book` loads a per-country price book from SharedPreferences. When that book is missing, lacks a
 * phone kind or is over seven days old, `book` refetches it on a daemon thread, so the first call
 * for a country returns null and later calls see the stored book. `estimate`, `carried` and
 * `forKind` try the book's model entry, then its kind entry, else the built-in tables, and
 * `fromBook` applies depreciation and the currency factor. `of` merges devices per IP, adds the
 * place's other devices by kind and totals them, while `index` and `level` read the USD high
 * figures.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estimates what the devices seen on a network are worth, from a price
 * book fetched per country when there is one, else from built-in tables.
 */
object Value {
    /**
     * low and high are the range in the book's currency, replace is the new price, by names the
     * source ("owner", "model" or "kind"), and usdHigh is the high end in USD, which `level` and
     * `index` use.
     */
    data class Est(val low: Int, val high: Int, val replace: Int, val by: String, val usdHigh: Int)

    // Built-in USD ranges (low to high) by model, matched exactly or by prefix.
    private val MODELS = linkedMapOf(
        "Mac14,7" to (700 to 1000),
        "Mac14,2" to (600 to 850),
        "Mac15,12" to (800 to 1100),
        "Mac15,3" to (1100 to 1500),
        "AudioAccessory5,1" to (60 to 99),
        "AudioAccessory6,1" to (200 to 299),
        "AppleTV14,1" to (100 to 150),
        "AppleTV11,1" to (80 to 130),
        "AppleTV6,2" to (60 to 100),
        "iPad" to (200 to 700),
        "Watch" to (120 to 400),
        "MacBook" to (500 to 1500),
        "iMac" to (600 to 1500),
        "Mac" to (500 to 1500),
    )
    // Built-in USD ranges (low to high) by kind.
    private val KINDS = mapOf(
        "computer" to (400 to 1200), "tv" to (150 to 600),
        "media" to (80 to 400), "speaker" to (60 to 300),
        "printer" to (60 to 250), "console" to (200 to 500),
        "camera" to (30 to 150), "network" to (30 to 150),
        "smart" to (10 to 60), "sensor" to (10 to 40), "home" to (10 to 60),
        "tablet" to (150 to 600),
    )

    /** A country's price book, cached for 7 days. */
    class Book(
        val currency: String,
        val factor: Double,
        val usdFactor: Double,
        val year: Int,
        val models: JSONObject,   // model → [new price in USD, ship year, kind]
        val kinds: JSONObject,    // kind  → [new price in USD, age in years]
        val loss: JSONObject      // kind  → annual loss fraction
    )

    /**
     * Keeps a second fetch thread from starting while one runs; the thread clears it in finally,
     * whether the fetch worked or not.
     */
    @Volatile private var fetching = false

    /**
     * Returns the stored book for a country, even a stale one, while any refresh runs in the
     * background; returns null while Protected is on or when nothing is stored yet.
     */
    fun book(ctx: Context, country: String?): Book? {
        // nothing is priced while Protected is on
        if (Protected.on(ctx)) return null
        // A missing country falls back to "US", and the code is upper-cased so "de" and "DE" share
        // one pair of "book:" and "at:" keys.
        val cc = (country ?: "US").uppercase()
        val p = ctx.getSharedPreferences("prices", Context.MODE_PRIVATE)
        val raw = p.getString("book:$cc", null)
        // A stored body that no longer parses counts as missing, so it is refetched.
        val cached = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A cached book without a "phone" kind is refetched, as is one
        // older than 7 days.
        val stale = cached == null ||
            cached.optJSONObject("kinds")?.has("phone") != true ||
            System.currentTimeMillis() - p.getLong("at:$cc", 0L) > 604_800_000L
        if (stale && !fetching) {
            fetching = true
            Thread({
                try {
                    val root = Cloud.url(ctx)
                        ?.replaceFirst("wss://", "https://")
                        ?.replaceFirst("ws://", "http://")
                        ?: "https://prices-host.example"
                    // Both timeouts are 10 seconds; any failure, such as an error status or an
                    // unparseable body, lands in the empty catch and leaves the old cache in
                    // place.
                    val conn = (URL("$root/v1/prices?country=$cc")
                        .openConnection() as HttpURLConnection)
                        .apply { connectTimeout = 10_000; readTimeout = 10_000 }
                    val body = try { conn.inputStream.bufferedReader().use { it.readText() } }
                        finally { conn.disconnect() }
                    // Parsing here throws on a bad body before anything is written.
                    JSONObject(body) // validate before caching
                    p.edit().putString("book:$cc", body)
                        .putLong("at:$cc", System.currentTimeMillis()).apply()
                    // Lets readers of modelsAt see that new prices were stored.
                    modelsAt = System.currentTimeMillis()
                } catch (_: Exception) {
                } finally { fetching = false }
            }, "bridavex-prices").apply { isDaemon = true }.start()
        }
        // Stale data is still used; with nothing cached the caller falls back to the built-in
        // tables.
        val b = cached ?: return null
        val fx = b.optDouble("fx", 1.0)
        val tax = b.optDouble("tax", 0.0)
        val markup = b.optDouble("markup", 1.0)
        // The factor turns USD into the local price: for fx 0.9, tax 0.2 and markup 1.1 it is 0.9
        // × 1.2 × 1.1 = 1.188. Missing fields default to no change, "USD" and year 2026.
        return Book(
            b.optString("currency", "USD"),
            // exchange rate, tax and markup as one factor; usdFactor is 1.0
            fx * (1 + tax) * markup, 1.0,
            b.optInt("year", 2026),
            b.optJSONObject("models") ?: JSONObject(),
            b.optJSONObject("kinds") ?: JSONObject(),
            b.optJSONObject("loss") ?: JSONObject())
    }

    /**
     * Example: new 1000 USD, loss 0.20 and age 2 give 0.8² = 0.64, so dep is 640; with factor 1.0,
     * low is 544 (×0.85), high 736 (×1.15), replace 1000 and usdHigh 736. Ages under half a year
     * count as 0.5, and a missing loss defaults to 0.20.
     */
    private fun fromBook(book: Book, newUsd: Double, ageYears: Double, kind: String, by: String): Est {
        val floor = 0.85
        val dep = (Math.pow(1 - book.loss.optDouble(kind, 0.20), max(0.5, ageYears)) )
            .coerceAtLeast(0.15) * newUsd
        // The value decays by the kind's annual loss over its age, never
        // below 15% of new; `replace` is the new price.
        return Est((dep * floor * book.factor).toInt(),
            (dep * 1.15 * book.factor).toInt(), (newUsd * book.factor).toInt(), by, (dep * 1.15).toInt())
    }

    /**
     * Order matters: an explicit guess wins over printer services, the camera flag and the
     * device's own kind, and the device's kind is used only when the built-in KINDS table knows
     * it.
     */
    private fun kindOf(d: DeviceBook.Device): String? {
        // iPads are tablets; iPhones, phones and people's devices get no kind.
        if (d.model?.startsWith("iPad") == true) return "tablet"
        return if (d.model?.startsWith("iPhone") == true
                || d.guess == "phone" || d.person) null
            else when {
            d.guess == "tv" -> "tv"
            d.guess != null && d.guess != "unknown" -> d.guess
            d.services.contains("printer") -> "printer"
            d.camera -> "camera"
            d.kind?.lowercase() in KINDS -> d.kind!!.lowercase()
            else -> null
        }
    }

    /** One estimate for a device, from the price book when we have it,
     *  else from the built-in tables. */
    fun estimate(d: DeviceBook.Device, book: Book?): Est? {
        // An owner's price is taken as is; usdHigh divides it back by the book factor, floored at
        // 0.0001 so a zero factor cannot divide by zero. For example, 1188 with factor 1.188 gives
        // 1000.
        d.own?.let {
            return Est(it, it, it, "owner", if (book == null) it else (it / max(book.factor, 0.0001)).toInt())
        }
        // iPhones are not priced
        if (d.model?.startsWith("iPhone") == true) return null
        // With a book, the built-in tables are never consulted: a model missing from the book goes
        // to the book's kinds, and a kind the book lacks gives null.
        if (book != null) {
            d.model?.let { m -> book.models.optJSONArray(m)?.let {
                // Age is the book's year minus the ship year, e.g. 2026 − 2023 = 3, and the
                // entry's third element picks the loss rate.
                return fromBook(book, it.optDouble(0), (book.year - it.optInt(1)).toDouble(), it.optString(2), "model") } }
            val k = kindOf(d) ?: return null
            return book.kinds.optJSONArray(k)?.let {
                fromBook(book, it.optDouble(0), it.optDouble(1), k, "kind") }
        }
        // no book: the built-in tables
        MODELS.entries.firstOrNull { val m = d.model; m != null && (m == it.key || m.startsWith(it.key)) }
            ?.let { return Est(it.value.first, it.value.second, it.value.second, "model", it.value.second) }
        // kindOf returning null (iPhones, phones, people's devices) means no estimate.
        val k = kindOf(d) ?: return null
        KINDS[k]?.let { return Est(it.first, it.second, it.second, "kind", it.second) }
        return null
    }

    /** A carried thing's estimate: the book's model, then its kind, then
     *  a built-in table scaled by the book's factor. */
    fun carried(book: Book?, model: String?, kind: String): Est? {
        // Same model-then-kind order as estimate, but the kind comes from the caller instead of
        // kindOf.
        if (book != null) {
            model?.let { m -> book.models.optJSONArray(m)?.let {
                return fromBook(book, it.optDouble(0), (book.year - it.optInt(1)).toDouble(), it.optString(2), "model") } }
            book.kinds.optJSONArray(kind)?.let {
                return fromBook(book, it.optDouble(0), it.optDouble(1), kind, "kind") }
        }
        // built-in USD ranges for carried kinds
        val dep = mapOf("phone" to (300 to 800), "earbuds" to (60 to 200),
            "watch" to (100 to 300), "tracker" to (15 to 30))[kind] ?: return null
        // The built-in range is scaled by the book's factor when a book exists but lacks this
        // kind; usdHigh stays the unscaled USD high.
        val f = book?.factor ?: 1.0
        return Est((dep.first * f).toInt(), (dep.second * f).toInt(), (dep.second * f).toInt(), "kind", dep.second)
    }

    /** A device's estimate from just its kind: the book's kind curve,
     *  or the built-in KINDS table when there is no book. */
    fun forKind(kind: String?, book: Book?): Est? {
        kind ?: return null
        // With a book, a kind it lacks gives null rather than the built-in value.
        if (book != null) {
            return book.kinds.optJSONArray(kind)?.let {
                fromBook(book, it.optDouble(0), it.optDouble(1), kind, "kind") } ?: return null
        }
        KINDS[kind]?.let { return Est(it.first, it.second, it.second, "kind", it.second) }
        return null
    }

    /** Rolls up the network's own devices (one line per IP) and the
     *  place's other devices into totals, an index and one item each. */
    fun of(ctx: Context, place: JSONObject, net: String?): JSONObject {
        // A blank country is passed as null, which book treats as "US".
        val b = book(ctx, place.optString("country").ifBlank { null })
        val items = JSONArray()
        val ours = HashSet<String>()
        // Running totals in the book's currency, plus usd for the index and unknown for devices
        // that could not be priced.
        var low = 0; var high = 0; var replace = 0; var usd = 0; var unknown = 0
        if (net != null) {
            // A failed list is treated as no devices; only devices in the OURS or SETUP state are
            // counted.
            val devs = runCatching { DeviceBook.list(ctx, net) }.getOrElse { emptyList() }
                .filter { it.state.name in setOf("OURS", "SETUP") }
            // Several records can share an IP, and each IP yields at most one item.
            for ((ip, group) in devs.groupBy { it.ip }) {
                if (group.all { it.person }) continue // only people's devices at this IP
                // one line per IP: prefer the device with an owner's
                // price, then one with a model
                val rep = group.firstOrNull { it.own != null }
                    ?: group.firstOrNull { it.model != null } ?: group.first()
                // the merged device takes what any device at the IP knows
                val d = DeviceBook.Device(rep.id, rep.ip, rep.name, rep.kind,
                    group.flatMap { it.services }.distinct(),
                    group.minOf { it.firstSeen }, group.maxOf { it.lastSeen },
                    rep.state, rep.label, rep.scans).apply {
                    // Each field takes the first non-null value in group order, so it may come
                    // from a different record than rep.
                    model = group.firstNotNullOfOrNull { it.model }
                    own = group.firstNotNullOfOrNull { it.own }
                    guess = group.firstNotNullOfOrNull { it.guess }
                    // Any person flag at the IP makes kindOf give the merged device no kind.
                    person = group.any { it.person } }
                // the first chosen label, else the nicest name
                val label =
                    group.firstNotNullOfOrNull { it.label?.let(::clean) }
                        ?: group.mapNotNull { it.name?.let(::clean) }
                            .minByOrNull { niceness(it) }
                    ?: continue
                // Unpriced devices only raise unknown; their labels are not added to ours, so a
                // place device with the same label can still be listed.
                val est = estimate(d, b) ?: run { unknown++; continue }
                // Labels are kept lower-cased so the place's devices are matched
                // case-insensitively below.
                ours.add(label.lowercase())
                low += est.low; high += est.high
                replace += est.replace; usd += est.usdHigh
                items.put(JSONObject().put("id", rep.id).put("label", label).put("model", d.model ?: JSONObject.NULL)
                    .put("level", level(est.usdHigh)).put("low", est.low).put("high", est.high)
                    .put("replace", est.replace).put("usdHigh", est.usdHigh).put("by", est.by)
                    .put("first", d.firstSeen))
            }
        }
        // the place's other devices, priced by kind
        val outs = place.optJSONObject("devs")
        if (outs != null) {
            // Each value under "devs" must be an object; getJSONObject throws otherwise, and that
            // ends the whole roll-up.
            for (k in outs.keys()) {
                val o = outs.getJSONObject(k)
                val lbl = o.optString("label")
                if (lbl.lowercase() in ours)
                    continue // already listed above
                if (lbl.startsWith("AirPlay device")) continue
                // A missing kind reads as an empty string, which neither the book nor KINDS holds,
                // so the device is skipped without counting as unknown.
                val est = forKind(o.optString("kind"), b) ?: continue
                low += est.low; high += est.high; replace += est.replace; usd += est.usdHigh
                items.put(JSONObject().put("label", lbl).put("model", JSONObject.NULL)
                    .put("level", level(est.usdHigh)).put("low", est.low).put("high", est.high)
                    .put("replace", est.replace).put("usdHigh", est.usdHigh)
                    .put("by", "kind").put("first", o.optLong("first")))
            }
        }
        // The summary always carries every field, with zero totals and an empty items array when
        // nothing was priced; "at" stamps when it was built.
        return JSONObject()
            .put("currency", b?.currency ?: "USD")
            .put("low", low).put("high", high).put("replace", replace)
            .put("index", index(usd))
            .put("items", items).put("unknown", unknown)
            .put("at", System.currentTimeMillis())
            // false = no price book, only the built-in tables
            .put("priced", b != null)
    }

    /** One 0-100 index on a log scale of the USD total; $25,000 reaches 100. */
    fun index(usd: Int) =
        if (usd <= 0) 0 else (100 * kotlin.math.ln(1 + usd / 100.0) / kotlin.math.ln(251.0)).toInt().coerceIn(0, 100)

    /** Strips a leading 12-hex-digit prefix ending in "@" and surrounding whitespace. */
    private fun clean(n: String) = n.replace(Regex("^[0-9A-Fa-f]{12}@"), "").trim()

    /** Lower is nicer: shorter names, with "HomePodSensor" names and long
     *  hex strings ranked last. */
    private fun niceness(n: String) = (if (n.startsWith("HomePodSensor") || Regex("[0-9a-f]{16,}").matches(n)) 100 else 0) + n.length

    // when models or prices were last stored
    @Volatile var modelsAt = 0L
        /**
         * Readable anywhere, but set only by the two background threads here.
         */
        private set
    /**
     * In-memory throttle stamp; it starts at 0, so the first call in a process always runs.
     */
    @Volatile private var lastModels = 0L

    /** At most every 12 hours, stores the first model and name each
     *  device announced into DeviceBook, on a background thread. */
    fun refreshModels(ctx: Context) {
        val now = System.currentTimeMillis()
        if (now - lastModels < 12 * 3_600_000L) return
        // The stamp is set before the network check and before the thread runs, so a call with no
        // current network or a failed refresh still waits the full 12 hours.
        lastModels = now
        val net = Networks.current(ctx) ?: return
        Thread({
            try {
                // For each announced entry, pairs its first model with its first name; either is
                // null when its list is empty.
                val book = Identify.announcedAll(ctx).mapValues { (_, a) ->
                    a.models.firstOrNull() to a.names.firstOrNull()
                }
                DeviceBook.setModels(ctx, net, book)
                modelsAt = System.currentTimeMillis()
            } catch (_: Throwable) {
                // the next refresh retries
            }
        }, "bridavex-value-models").apply { isDaemon = true }.start()
    }

    /**
     * For example, range(1200, 3400, "EUR") gives "EUR 1,200–3,400" and range(500, 500) gives
     * "$500"; the grouping separators follow the default locale.
     */
    fun range(low: Int, high: Int, currency: String = "USD"): String {
        val s = if (currency == "USD") "$" else "$currency "
        return if (low == high) String.format("$s%,d", low) else String.format("$s%,d–%,d", low, high)
    }

    /**
     * Buckets a USD figure: 40 gives 1, 120 gives 2, 250 gives 3, 600 gives 4, and 800 and up give
     * 5.
     */
    fun level(usd: Int) = when {
        usd < 50 -> 1; usd < 150 -> 2; usd < 300 -> 3; usd < 800 -> 4; else -> 5
    }
}
