/*
 * Keeps one shared weather snapshot, filled either by a background download from the MET Norway
 * locationforecast API or by a JSON object passed to accept. Callers read it through now, which
 * starts a refresh on a worker thread when the snapshot is missing or older than thirty minutes.
 * facts and json both go through now, so reading them can trigger that download. fetch asks area
 * for a rounded last-known position and parses the timeseries into current values, a twelve-hour
 * gust and storm check, and up to 48 hourly windows. The volatile fields last, measuredAt,
 * measuredFall3h and fetching are shared across threads without locks.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * El tiempo de la zona. Se pide a MET Norway (locationforecast/2.0) con la ubicación aproximada del teléfono, o se recibe ya armado
 * por [accept].
 *
 * Contrato: si hay un dato de clima propio con menos de [EVERY_MS], [accept] no lo pisa.
 */
object Weather {

    private const val TAG = "BridavexLink"

    // User-Agent que identifica a la app ante MET Norway.
    private const val UA = "EscoltaDefender/1.5 https://app.example"

    // Edad a partir de la cual el dato propio se vuelve a pedir.
    private const val EVERY_MS = 30 * 60_000L

    /**
     * Último dato de clima: momento, valores actuales y pronóstico corto.
     */
    data class Now(
        val at: Long,
        val tempC: Double?,
        val windKmh: Double?,
        val gustKmh: Double?,
        val rainMm: Double?,
        val symbol: String?,       // código MET Norway, ej. "partlycloudy_day"
        val pressure: Double?,     // hPa al nivel del mar
        val pressureIn6h: Double?, // hPa pronosticada dentro de 6 h
        val stormSoon: Boolean,    // tormenta, lluvia fuerte o ráfagas de 60 km/h o más en las próximas 12 h
        val maxGust12h: Double?,   // ráfaga máxima pronosticada para las 12 h, km/h
        val cloud: Double? = null,        // % de nubosidad (instant)
        val rainProb1h: Double? = null,   // % de probabilidad de lluvia en la próxima hora
        val thunderProb1h: Double? = null,// % de probabilidad de tormenta eléctrica en la próxima hora
        val hours: List<Hour> = emptyList(), // hasta 48 horas
    )

    /** Una ventana de 1 hora de MET Norway: cuándo empieza, cuánto llueve, la racha máxima y el código del cielo. */
    data class Hour(
        val at: Long,           // ms de epoch: a partir de cuándo aplica esta hora
        val rainMm: Double,     // mm de lluvia pronosticados en la hora
        val gustKmh: Double?,   // racha máxima pronosticada para la hora, km/h
        val symbol: String?,    // código MET Norway, ej. "lightrain"
    ) {
        /** Lluviosa: 0,3 mm o más, o un código del cielo que habla de lluvia, tormenta o aguanieve. */
        val rainy get() = rainMm >= 0.3 || (symbol ?: "").let { it.contains("rain") || it.contains("thunder") || it.contains("sleet") }
    }

    /**
     * Replaced whole by fetch or accept and never changed in place, so a reader that copies it
     * once sees one consistent snapshot; null until the first successful fetch or accept.
     */
    @Volatile var last: Now? = null; private set
    /**
     * Wall-clock milliseconds set only by measured; stays 0 until the first call.
     */
    @Volatile var measuredAt = 0L; private set

    /** Guarda una caída barométrica medida en 3 h y el momento de la medida. */
    fun measured(fall3h: Double) { measuredFall3h = fall3h; measuredAt = System.currentTimeMillis() }

    /** Última caída barométrica medida en 3 h. Null si nunca se midió. */
    @Volatile var measuredFall3h: Double? = null; private set

    /**
     * Devuelve el clima propio. Si no hay o tiene más de [EVERY_MS], lanza una descarga en segundo plano (una a la vez) y devuelve el
     * que haya mientras no tenga más de tres veces [EVERY_MS] (o null).
     */
    fun now(ctx: Context): Now? {
        // Fresh means at most 1,800,000 ms old. A snapshot taken 31 minutes ago counts as stale
        // and triggers a download, but the return below still serves it because it is under 90
        // minutes old.
        val fresh = last?.takeIf { System.currentTimeMillis() - it.at <= EVERY_MS }
        if (fresh == null && !fetching) {
            // Set before the thread starts so calls arriving during the download skip starting
            // another; the finally clears it even when fetch returns early or throws.
            fetching = true
            // La red no va en el hilo que llama.
            Thread({ try { fetch(ctx.applicationContext) } finally { fetching = false } }, "bridavex-weather").start()
        }
        // Un dato demasiado viejo no se sirve.
        return last?.takeIf { System.currentTimeMillis() - it.at < EVERY_MS * 3 }
    }

    @Volatile private var fetching = false

    /**
     * Zona aproximada (redondeada a 0,1°) de la última ubicación que el teléfono ya conozca, sin pedir una nueva. Null si no hay
     * ninguna o si falla.
     */
    fun area(ctx: Context): Pair<Double, Double>? {
        // The outer catch turns any failure, such as a missing location service, into null instead
        // of an exception.
        return try {
            val lm = ctx.getSystemService(android.location.LocationManager::class.java)
            // Each provider call is wrapped on its own, so a missing permission or provider only
            // drops that candidate; among the cached fixes the newest time wins, and with none the
            // method returns null.
            val loc = listOf(android.location.LocationManager.NETWORK_PROVIDER,
                android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time } ?: return null
            // Redondeo a 0,1° (unos 10 km).
            Pair((loc.latitude * 10).roundToInt() / 10.0, (loc.longitude * 10).roundToInt() / 10.0)
        } catch (_: Throwable) { null }
    }

    /**
     * Runs on the worker thread started by now. Every early return or failure leaves last
     * unchanged, so the old snapshot is kept and the next now call retries.
     */
    private fun fetch(ctx: Context) {
        // Modo sin conexión: no se pide nada.
        if (Protected.offline(ctx)) return
        val (lat, lon) = area(ctx) ?: return
        // Any network error or missing required key (getJSONObject throws) ends in the onFailure
        // log, which records only the exception class name.
        runCatching {
            val url = URL("https://api.met.no/weatherapi/locationforecast/2.0/complete?lat=$lat&lon=$lon")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", UA)
                connectTimeout = 8000
                readTimeout = 10000
            }
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

            val series = JSONObject(body).getJSONObject("properties").getJSONArray("timeseries")
            // Without instant details on the first item there is no current reading; the return
            // leaves fetch entirely, skipping the failure log.
            val inst = details(series, 0) ?: return
            val first = series.getJSONObject(0)
            val d = first.getJSONObject("data")
            val n1 = d.optJSONObject("next_1_hours")
            val symbol = n1?.optJSONObject("summary")?.optString("symbol_code")
                ?: d.optJSONObject("next_6_hours")?.optJSONObject("summary")?.optString("symbol_code")
            // Item 6 supplies the pressure six hours on; a missing key gives NaN, which becomes
            // null.
            val pIn6h = details(series, 6)?.optDouble("air_pressure_at_sea_level")?.takeUnless { it.isNaN() }

            // Ráfaga máxima y tormenta en las próximas 12 h.
            var maxGust = 0.0
            var storm = false
            // For 20 m/s, 20 × 3.6 = 72 km/h, which meets the 60 km/h threshold used for
            // stormSoon. If no item carries a gust, maxGust stays 0.0.
            for (i in 0 until minOf(12, series.length())) {
                val e = series.getJSONObject(i).getJSONObject("data")
                val sym = e.optJSONObject("next_1_hours")?.optJSONObject("summary")?.optString("symbol_code").orEmpty()
                // A symbol such as "heavyrainshowers_day" or "rainandthunder" sets the flag;
                // "lightrain" and "heavysleet" do not.
                if (sym.contains("thunder") || sym.startsWith("heavyrain")) storm = true
                details(series, i)?.optDouble("wind_speed_of_gust")?.takeUnless { it.isNaN() }?.let { maxGust = max(maxGust, it * 3.6) }
            }

            // Ventanas de 1 hora, hasta 48: cada ítem trae data.next_1_hours (lluvia y cielo de la hora que arranca en su "time") y la
            // racha de esa hora, que sale de details(series, i).
            val hours = ArrayList<Hour>()
            for (i in 0 until minOf(48, series.length())) {
                val item = series.getJSONObject(i)
                // Items without next_1_hours or with an unparseable time are skipped, so hours can
                // hold fewer than 48 entries with gaps between them.
                val nx = item.getJSONObject("data").optJSONObject("next_1_hours") ?: continue
                val at = runCatching { java.time.Instant.parse(item.getString("time")).toEpochMilli() }.getOrNull() ?: continue
                // Missing precipitation counts as 0.0, so that hour's rainy flag then depends only
                // on its symbol.
                val rainMm = nx.optJSONObject("details")?.optDouble("precipitation_amount")?.takeUnless { it.isNaN() } ?: 0.0
                val gust = details(series, i)?.optDouble("wind_speed_of_gust")?.takeUnless { it.isNaN() }?.let { it * 3.6 }
                val sym = nx.optJSONObject("summary")?.optString("symbol_code")
                hours += Hour(at, rainMm, gust, sym)
            }
            // Detalles de la próxima hora.
            val d1 = n1?.optJSONObject("details")

            // Stamped with the local clock at download time, not the forecast's own time, so
            // freshness counts from the fetch.
            last = Now(
                at = System.currentTimeMillis(),
                tempC = inst.optDouble("air_temperature").takeUnless { it.isNaN() },
                windKmh = kmhOf(inst, "wind_speed"),
                gustKmh = kmhOf(inst, "wind_speed_of_gust"),
                rainMm = d1?.optDouble("precipitation_amount")?.takeUnless { it.isNaN() },
                symbol = symbol,
                pressure = inst.optDouble("air_pressure_at_sea_level").takeUnless { it.isNaN() },
                pressureIn6h = pIn6h,
                stormSoon = maxGust >= 60 || storm,
                maxGust12h = maxGust.takeIf { it > 0 },
                cloud = inst.optDouble("cloud_area_fraction").takeUnless { it.isNaN() },
                rainProb1h = d1?.optDouble("probability_of_precipitation")?.takeUnless { it.isNaN() },
                thunderProb1h = d1?.optDouble("probability_of_thunder")?.takeUnless { it.isNaN() },
                hours = hours,
            )
            Log.i(TAG, "weather: ${last?.symbol}, ${last?.tempC} °C, storm soon ${last?.stormSoon}")
        }.onFailure { Log.w(TAG, "weather: ${it.javaClass.simpleName}") }
    }

    /**
     * The opt chain returns null for an index past the end or any missing level instead of
     * throwing.
     */
    private fun details(series: org.json.JSONArray, i: Int): JSONObject? =
        series.optJSONObject(i)?.optJSONObject("data")?.optJSONObject("instant")?.optJSONObject("details")

    /**
     * For example, 5 m/s becomes 18.0 km/h.
     */
    private fun kmhOf(o: JSONObject, key: String): Double? =
        o.optDouble(key).takeUnless { it.isNaN() }?.times(3.6)   // m/s a km/h

    // === Recibir el clima ya armado ==========================================================

    /**
     * Toma un clima recibido en JSON, solo si el propio falta o tiene [EVERY_MS] o más. Devuelve true si lo usó.
     */
    fun accept(o: JSONObject): Boolean {
        val current = last
        // A snapshot 10 minutes old rejects the input, while one 30 minutes old is replaced. A
        // snapshot taken from an earlier accept is held to the same rule, because Now records no
        // source.
        if (current != null && System.currentTimeMillis() - current.at < EVERY_MS) return false   // propio fresco, no se pisa
        val i1h = o.optJSONArray("hours")
        // A missing "at" gives 0, a missing rainMm gives 0.0, and a blank symbol gives null; an
        // element that is not an object makes getJSONObject throw out of accept.
        val hours = if (i1h == null) emptyList() else List(i1h.length()) { j ->
            val h = i1h.getJSONObject(j)
            Hour(at = h.optLong("at"), rainMm = h.optDouble("rainMm", 0.0),
                gustKmh = h.optDouble("gustKmh").takeUnless { it.isNaN() },
                symbol = h.optString("symbol").takeIf { it.isNotBlank() })
        }
        // Dated on arrival, so received data ages from then, and now starts a download once it
        // passes thirty minutes.
        last = Now(
            at = System.currentTimeMillis(),                     // se fecha al recibirlo
            tempC = o.d("tempC"), windKmh = o.d("windKmh"), gustKmh = o.d("gustKmh"),
            rainMm = o.d("rainMm"),
            symbol = o.optString("symbol").takeIf { it.isNotBlank() },
            pressure = o.d("pressure"), pressureIn6h = o.d("pressureIn6h"),
            stormSoon = o.optBoolean("stormSoon"),
            maxGust12h = o.d("maxGust12h"),
            cloud = o.d("cloud"),
            rainProb1h = o.d("rainProb1h"),
            thunderProb1h = o.d("thunderProb1h"),
            hours = hours,
        )
        Log.i(TAG, "weather: from the iPhone, ${last?.symbol}")
        return true
    }
    /**
     * Missing or non-numeric values come back from optDouble as NaN and are mapped to null.
     */
    private fun JSONObject.d(key: String) = optDouble(key).takeUnless { it.isNaN() }

    // === Códigos de MET Norway en palabras ====================================================

    /** "clearsky_day" → "Clear sky". Null si no hay código. */
    fun words(symbol: String?): String? {
        // "clearsky_day" becomes "clearsky"; a code without '_' is kept whole.
        val code = symbol?.substringBefore('_') ?: return null   // se descarta el sufijo tras '_'
        // For example, "lightrainshowersandthunder" becomes "lightrain showers and thunder" and
        // then "light rain showers and thunder".
        val base = code
            .replace("clearsky", "clear sky")
            .replace("partlycloudy", "partly cloudy")
            .replace("andthunder", " and thunder")
            .replace("showers", " showers")
            .replace("light", "light ")
            .replace("heavy", "heavy ")
        // Runs of spaces from the inserted words are collapsed, and leading or trailing spaces are
        // trimmed before the first letter is capitalised.
        return base.replace(Regex("\\s+"), " ").trim().replaceFirstChar { it.uppercase() }
    }

    /**
     * Resumen en una línea, en inglés, del pronóstico público de la zona. Null si no hay dato.
     */
    fun facts(ctx: Context): String? {
        // Going through now means this call may start a download, and it returns null until a
        // snapshot exists.
        val n = now(ctx) ?: return null
        val temp = n.tempC?.let { "${it.roundToInt()} °C" }
        val wind = n.windKmh?.let { "wind ${it.roundToInt()} km/h" + (n.gustKmh?.let { g -> " gusting ${g.roundToInt()}" } ?: "") }
        val sky = words(n.symbol)?.lowercase()
        // Printed only when above zero, with one decimal in the device's default locale.
        val rain = n.rainMm?.takeIf { it > 0 }?.let { "%.1f".format(it) + " mm of rain this hour" }
        val pres = n.pressure?.let {
            val d = n.pressureIn6h?.minus(it)
            // A trend is added only when the six-hour difference is at least 2 hPa. For 1012.4 now
            // and 1009.9 later, d = -2.5 and the text reads "falling 3 hPa".
            val t = if (d != null && abs(d) >= 2) ", ${if (d < 0) "falling" else "rising"} ${abs(d).roundToInt()} hPa over the next 6 h" else ""
            "pressure ${it.roundToInt()} hPa$t"
        }
        // Null parts are dropped; if all are null, head is empty and the sentence ends in ": .".
        val head = listOf(temp, wind, sky, rain, pres).filterNotNull().joinToString(", ")
        val storm = if (n.stormSoon) " A storm, heavy rain or strong gusts are forecast in the next 12 hours." else ""
        return "Weather in the area now (public forecast): $head.$storm"
    }

    /** El clima en JSON, con la zona aproximada si se conoce. Null si no se tiene clima. */
    fun json(ctx: Context): JSONObject? {
        val n = now(ctx) ?: return null
        // org.json's put with a null value leaves the key out, so unknown readings are absent
        // rather than null.
        val j = JSONObject().put("tempC", n.tempC).put("windKmh", n.windKmh).put("gustKmh", n.gustKmh)
            .put("summary", words(n.symbol)).put("symbol", n.symbol).put("pressure", n.pressure)
            .put("stormSoon", n.stormSoon).put("maxGust12h", n.maxGust12h).put("source", "MET Norway")
        // area is read again here, so the coordinates come from the current last-known fix, not
        // necessarily the one used for the download.
        area(ctx)?.let { (lat, lon) -> j.put("lat", lat).put("lon", lon) }
        return j
    }
}
