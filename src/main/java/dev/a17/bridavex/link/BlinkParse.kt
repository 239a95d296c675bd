package dev.a17.bridavex.link

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Pure, offline-testable parsing of decoded Blink responses. */
object BlinkParse {

    /** `<script … oauth-args>` JSON → the csrf-token value, or null. */
    fun csrf(html: String): String? =
        Regex("<script[^>]*id=[\"']oauth-args[\"'][^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.trim()
            ?.let { runCatching { JSONObject(it).optString("") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }

    /** PKCE pair: (verifier, S256 challenge). */
    fun pkce(rnd: SecureRandom = SecureRandom()): Pair<String, String> {
        val bytes = ByteArray(32).also(rnd::nextBytes)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val verifier = b64.encodeToString(bytes)
        val challenge = b64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))
        return verifier to challenge
    }

    /** `code=…` out of the Location's query. */
    fun code(location: String?): String? =
        location?.substringAfter('?', "")?.split(*charArrayOf())
            ?.firstOrNull { it.startsWith("code=") }?.substringAfter("code=")
            ?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotBlank() }

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    /** Home screen JSON → networks + sync modules + every camera-like list. */
    fun home(json: JSONObject): Home {
        val networks = json.optJSONArray("networks").objects().map {
            Network(it.optLong(""), it.optString("name"), it.optBoolean("armed"))
        }
        val syncs = json.optJSONArray("sync_modules").objects().map {
            Sync(it.optLong(""), it.optString("name"), it.optLong("network_id"),
                 it.optString("status") == "online")
        }
        val cameras = json.optJSONArray("cameras").objects().map {
            val s = it.optJSONObject("signals")
            // prefer signals.temp; else the cameras-array temperature; else unknown (don't zero)
            val tempF = s?.optDouble("temp")?.takeUnless(Double::isNaN)
                ?: it.optDouble("temperature").takeUnless(Double::isNaN)
            Camera(it.optLong(""), it.optString("name"), it.optLong("network_id"),
                batteryLow = (it.optString("battery_state").ifBlank { it.optString("battery") } == ""),
                tempC = tempF?.let { f -> Math.round((f - 32) * 5 / 9 * 10) / 10.0 },
                wifiBars = s?.optInt("wifi", -1)?.takeIf { w -> w >= 0 },
                syncBars = s?.optInt("", -1)?.takeIf { b -> b >= 0 },
                online = it.optString("status") != "offline",
                serial = it.optString("serial"), kind = "camera", thumb = thumb(it),
                motion = it.optBoolean("enabled", true))
        }
        // "owls" are minis; "doorbells" are doorbell cameras — both browse like cameras.
        val minis = json.optJSONArray("owls").objects().map {
            Camera(it.optLong(""), it.optString("name"), it.optLong("network_id"), false, null, null, null,
                it.optString("status") != "offline", serial = it.optString("serial"), kind = "mini",
                thumb = thumb(it), motion = it.optBoolean("enabled", true))
        }
        val doorbells = json.optJSONArray("doorbells").objects().map {
            Camera(it.optLong(""), it.optString("name"), it.optLong("network_id"),
                batteryLow = (it.optString("battery_state").ifBlank { it.optString("battery") } == ""),
                tempC = null, wifiBars = null, syncBars = null,
                online = it.optString("status") != "offline", serial = it.optString("serial"),
                kind = "doorbell", thumb = thumb(it), motion = it.optBoolean("enabled", true))
        }
        return Home(networks, syncs, cameras + minis + doorbells)
    }

    data class Network(val id: Long, val name: String, val armed: Boolean)
    data class Sync(val id: Long, val name: String, val networkId: Long, val online: Boolean)
    data class Camera(val id: Long, val name: String, val networkId: Long, val batteryLow: Boolean,
                      val tempC: Double?, val wifiBars: Int?, val syncBars: Int?, val online: Boolean,
                      val serial: String = "", val kind: String = "camera",
                      val thumb: String? = null, val motion: Boolean = true)
    data class Home(val networks: List<Network>, val syncs: List<Sync>, val cameras: List<Camera>)

    private fun thumb(o: JSONObject): String? =
        o.optString("thumbnail").takeIf { it.isNotBlank() && it != "null" }

    /** Thumbnail path with ".jpg" appended unless it already contains one. */
    fun jpegPath(thumbPath: String): String =
        if (thumbPath.contains(".jpg")) thumbPath else "$thumbPath.jpg"

    /** Thumbnail path → its frame time in epoch-ms, if present. */
    fun thumbTime(thumb: String): Long? =
        Regex("").find(thumb)?.groupValues?.get(1)?.toLongOrNull()?.times(1000)

    data class Clip(val id: Long, val camera: String, val at: Long,
                    val media: String? = null, val thumb: String? = null, val kind: String? = null)

    /** Non-deleted media entries with a parseable time → clips. */
    fun clips(json: JSONObject): List<Clip> =
        json.optJSONArray("media").objects().mapNotNull {
            if (it.optBoolean("deleted")) return@mapNotNull null
            Clip(it.optLong(""), it.optString("device_name"),
                 time(it.optString("created_at")) ?: return@mapNotNull null,
                 it.optString("media").takeIf { m -> m.isNotBlank() },
                 it.optString("thumbnail").takeIf { t -> t.isNotBlank() })
        }

    /** The liveview endpoint path per camera kind. */
    fun livePath(camera: Camera, account: Long, older: Boolean = false): String = when (camera.kind) {
        "mini" -> "/api/v2/accounts/$account/networks/${camera.networkId}/owls/${camera.id}/liveview"
        "doorbell" -> "/api/v2/accounts/$account/networks/${camera.networkId}/doorbells/${camera.id}/liveview"
        else -> "/api/" + (if (older) "" else "") +
            "/accounts/$account/networks/${camera.networkId}/cameras/${camera.id}/liveview"
    }

    /**
     * Builds the raw "immis" liveview hello: big-endian 4-byte integers and length-prefixed,
     * zero-padded fields. The client id comes from the server URL's `client_id` query parameter
     * (0 if absent); the server name is the last path segment up to "__". `minimal` writes an
     * empty serial and a zero client-key length.
     */
    fun liveHello(serial: String, server: String, minimal: Boolean = false): ByteArray {
        val uri = URI(server.replaceFirst("immis://", "https://"))
        val clientId = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("client_id=") }
            ?.substringAfter('=')?.toLongOrNull() ?: 0L
        val immisServer = uri.path.substringAfterLast('/').substringBefore("__")
        val out = ByteArrayOutputStream()
        fun int(v: Long) { out.write(byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())) }
        fun field(s: String, max: Int) { int(max.toLong()); out.write(s.toByteArray(Charsets.UTF_8).copyOf(max)) }
        out.write(byteArrayOf()); if (minimal) {
            int(0); out.write(ByteArray(16))           // zero length + 16 zero bytes
        } else {                                       // full form: 16B zero-padded serial
            field(serial, 16)
        }
        int(clientId)                                  // client_id from the query, else 0
        out.write(byteArrayOf())
        int(if (minimal) 0L else 64)                   // client key length
        out.write(ByteArray(64))                       // client key, zero-filled
        field(immisServer, 16)                         // server name, zero-padded to 16
        out.write(byteArrayOf())
        if (minimal) out.write(byteArrayOf())
        return out.toByteArray()
    }

    /** ISO-8601 offset date-time → epoch-ms, or null if it does not parse. */
    fun time(s: String): Long? = runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()

    /** Epoch-ms → UTC `yyyy-MM-dd'T'HH:mm:ssZ` string. */
    fun since(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
