/*
 * Builds the OAuth authorization request and turns the JSON replies of the device and Pub/Sub
 * endpoints into small immutable records, doing no network or storage work itself. A caller picks
 * a redirect and callback scheme from the client id, opens authUrl, then reads code and state back
 * with callback. Device lists go through devices; pulled messages go through pulled, then event or
 * changesDevices; stream and image command replies go through rtsp, webRtc and image. The parsers
 * treat missing fields as null, empty strings or empty lists rather than throwing, and all
 * timestamps go through time.
 */
package dev.a17.bridavex.link

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** The Google Device Access calls the Nest stream — pure builders and parsers, network and storage apart. */
object NestParse {
    const val SDM = "https://smartdevicemanagement.googleapis.com/v1"
    const val PUBSUB = "https://pubsub.googleapis.com/v1"
    const val TOKEN = "https://oauth2.googleapis.com/token"
    const val WEB_REDIRECT = "https://oauth.example/nest/"
    const val APP_SCHEME = "bridavex"

    /**
     * Joined with a single space, these become one percent-encoded scope parameter in authUrl.
     */
    private val SCOPES = listOf(
        "https://www.googleapis.com/auth/sdm.service",
        "https://www.googleapis.com/auth/pubsub",
    )

    /**
     * URLEncoder form-encodes a space as "+", which is swapped for %20, so "a b" becomes "a%20b";
     * a literal plus was already encoded as %2B and is unaffected.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Web OAuth client authorizes to the https page; Android OAuth client to the reversed-client-id redirect. */
    fun redirect(clientId: String, hasSecret: Boolean): String =
        if (hasSecret) WEB_REDIRECT else reversed(clientId) + ":/oauth2redirect"

    /** The custom scheme the auth callback returns on, per client kind. */
    fun callbackScheme(clientId: String, hasSecret: Boolean): String =
        if (hasSecret) APP_SCHEME else reversed(clientId)

    /**
     * With a made-up id, "123-abc.apps.googleusercontent.com" becomes
     * "com.googleusercontent.apps.123-abc"; an id lacking that suffix is kept whole after the
     * prefix.
     */
    private fun reversed(clientId: String): String =
        "com.googleusercontent.apps." + clientId.removeSuffix(".apps.googleusercontent.com")

    /**
     * Every value passes through enc before it is placed in the query string.
     */
    fun authUrl(projectId: String, clientId: String, redirect: String, state: String): String =
        "https://nestservices.google.com/partnerconnections/${enc(projectId)}/auth" +
            "?redirect_uri=${enc(redirect)}&access_type=offline&prompt=consent" +
            "&client_id=${enc(clientId)}&response_type=code&scope=${enc(SCOPES.joinToString(" "))}" +
            "&state=${enc(state)}"

    /** `code`/`state` query params of the callback URL. */
    fun callback(url: String): Map<String, String> =
        url.substringAfter('?', "").substringBefore('#').split('&')
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /**
     * A null array gives an empty list, so callers need no null checks; getJSONObject throws if an
     * element is not an object.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    /** Nest cameras from a device list, with their preferred live protocol (CameraLiveStream protocols). */
    fun devices(o: JSONObject): List<Device> = o.optJSONArray("devices").objects().mapNotNull { d ->
        val type = d.optString("type").substringAfterLast('.')
        // A missing traits object becomes an empty one, so the has checks below just return false.
        val traits = d.optJSONObject("traits") ?: JSONObject()
        val live = traits.optJSONObject("sdm.devices.traits.CameraLiveStream")
        // A device is kept only if it has a live stream, event image or clip preview trait; one
        // lacking all three yields null and mapNotNull drops it.
        if (live == null && !traits.has("sdm.devices.traits.CameraEventImage") &&
            !traits.has("sdm.devices.traits.CameraClipPreview")) return@mapNotNull null
        // The id is the last path segment of the resource name; a blank segment drops the device.
        val id = d.optString("name").substringAfterLast('/').ifBlank { return@mapNotNull null }
        // The room is the displayName of the first parent relation, or empty when there is none.
        val room = d.optJSONArray("parentRelations").objects().firstOrNull()?.optString("displayName").orEmpty()
        val named = traits.optJSONObject("sdm.devices.traits.Info")?.optString("customName").orEmpty()
        // type is the text after the last dot, so "x.y.DOORBELL" gives "doorbell"; any other type
        // counts as a camera.
        val kind = when (type) { "DOORBELL" -> "doorbell"; "DISPLAY" -> "display"; else -> "camera" }
        // With no live trait this list is empty, and live below becomes "".
        val protos = live?.optJSONArray("supportedProtocols").toStrings()
        // The name falls back from the custom name to the room: room "Porch" gives "Porch
        // doorbell" for a doorbell and "Porch" for a camera, while no room gives "Doorbell" or
        // "Nest camera". WEB_RTC wins over RTSP when both are listed, and width is 0 when it is
        // absent.
        Device(
            id = id,
            name = named.ifBlank { if (room.isBlank()) if (kind == "doorbell") "Doorbell" else "Nest camera"
            else if (kind == "doorbell") "$room doorbell" else room },
            room = room,
            kind = kind,
            live = when { "WEB_RTC" in protos -> "WEB_RTC"; "RTSP" in protos -> "RTSP"; else -> "" },
            eventImage = traits.has("sdm.devices.traits.CameraEventImage"),
            clipPreview = traits.has("sdm.devices.traits.CameraClipPreview"),
            audio = live?.optJSONArray("audioCodecs").toStrings(),
            width = live?.optJSONObject("maxVideoResolution")?.optInt("width") ?: 0,
        )
    }

    private fun JSONArray?.toStrings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

    /** Pub/Sub pull: each message's decoded event body with its ack id. */
    fun pulled(o: JSONObject): List<Message> = o.optJSONArray("receivedMessages").objects().map { m ->
        val raw = m.optJSONObject("message")?.optString("data").orEmpty()
        // A message whose data is not base64-encoded JSON still keeps its ackId, with a null body.
        Message(
            ackId = m.optString("ackId"),
            body = runCatching { JSONObject(String(Base64.getDecoder().decode(raw), Charsets.UTF_8)) }.getOrNull(),
        )
    }

    /** A Nest resourceUpdate → device id + what happened, or null. ClipPreview specs ride the same event. */
    fun event(o: JSONObject): Event? {
        val update = o.optJSONObject("resourceUpdate") ?: return null
        val events = update.optJSONObject("events") ?: return null
        // Null is returned when the update, its events or its device name is missing.
        val deviceId = update.optString("name").substringAfterLast('/').ifBlank { return null }
        val kinds = hashSetOf<String>()
        var session = ""
        var triggerId: String? = null
        var preview: String? = null
        events.keys().forEach { type ->
            val e = events.optJSONObject(type) ?: return@forEach
            // optString returns "" for a missing field, so session stays empty until some event
            // object carries an id.
            if (session.isEmpty()) session = e.optString("eventSessionId")
            // Only types in KINDS add a kind, and the set removes duplicates; triggerId is the
            // first non-blank eventId among them in key iteration order.
            KINDS[type]?.let { kind ->
                kinds += kind
                val id = e.optString("eventId").takeIf { it.isNotBlank() }
                if (id != null && triggerId == null) triggerId = id
            }
            // A clip preview adds no kind, only its previewUrl.
            if (type == "sdm.devices.events.CameraClipPreview.ClipPreview")
                preview = e.optString("previewUrl").takeIf { it.isNotBlank() }
        }
        // An update carrying only a clip preview still yields an Event, with empty kinds.
        if (kinds.isEmpty() && preview == null) return null
        // A missing or unparsable timestamp falls back to the current time.
        val at = time(o.optString("timestamp")) ?: System.currentTimeMillis()
        // When no event carried a session id, the top-level eventId stands in for it.
        return Event(deviceId, at, session.ifEmpty { o.optString("eventId") }, kinds, triggerId, preview,
            state = o.optString("eventThreadState").takeIf { it.isNotBlank() })
    }

    /**
     * Event types not listed here are ignored by event.
     */
    private val KINDS = mapOf(
        "sdm.devices.events.CameraMotion.Motion" to "motion",
        "sdm.devices.events.CameraPerson.Person" to "person",
        "sdm.devices.events.CameraSound.Sound" to "sound",
        "sdm.devices.events.DoorbellChime.Chime" to "chime",
    )

    /** Whether an event changes the device list: relation updates or Info trait changes. */
    fun changesDevices(o: JSONObject): Boolean =
        o.has("relationUpdate") || (o.optJSONObject("resourceUpdate")?.optJSONObject("traits")
            ?.has("sdm.devices.traits.Info") == true)

    /**
     * Null, blank or non-ISO-8601 input gives null, never an exception.
     */
    fun time(s: String?): Long? =
        s?.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    fun rtsp(o: JSONObject, oldUrl: String? = null): Rtsp? {
        val r = o.optJSONObject("results") ?: return null
        // When the reply has no rtspUrl, oldUrl is reused; with neither, the result is null.
        val url = r.optJSONObject("streamUrls")?.optString("rtspUrl")?.takeIf { it.isNotBlank() } ?: oldUrl ?: return null
        return Rtsp(url, r.optString("streamExtensionToken"),
            time(r.optString("expiresAt")) ?: (System.currentTimeMillis() + 300_000))
    }

    fun webRtc(o: JSONObject, oldSession: String? = null): WebRtc? {
        val r = o.optJSONObject("results") ?: return null
        // The session falls back to oldSession, and the result is null when both are missing; a
        // blank answerSdp becomes a null answer.
        val session = r.optString("mediaSessionId").ifBlank { oldSession ?: return null }
        return WebRtc(r.optString("answerSdp").takeIf { it.isNotBlank() }, session,
            time(r.optString("expiresAt")) ?: (System.currentTimeMillis() + 300_000))
    }

    fun image(o: JSONObject): Pair<String, String>? {
        val results = o.optJSONObject("results") ?: return null
        // Null when the url is blank; the token may be "".
        return (results.optString("url").takeIf { it.isNotBlank() } ?: return null) to results.optString("token")
    }

    /** Ensures the SDP offer ends with CRLF. */
    fun offer(sdp: String): String = if (sdp.endsWith("\r\n")) sdp else sdp.trimEnd() + "\r\n"

    /** Google error bodies → a short message, or null. */
    fun error(body: String): String? {
        // A nested error.message is tried first and cut to 160 characters.
        runCatching { JSONObject(body).optJSONObject("error")?.optString("message") }
            .getOrNull()?.let { return it.take(160) }
        // Otherwise error_description is used, then error; a body that is not JSON, or a blank
        // result, gives null.
        return runCatching { JSONObject(body).optString("error_description").ifBlank { JSONObject(body).optString("error") } }
            .getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * live is "WEB_RTC", "RTSP" or "", and width is 0 when unknown.
     */
    data class Device(val id: String, val name: String, val room: String, val kind: String, val live: String,
        val eventImage: Boolean, val clipPreview: Boolean, val audio: List<String>, val width: Int)
    /**
     * at is epoch milliseconds, and eventId is the first trigger's id, or null.
     */
    data class Event(val device: String, val at: Long, val session: String, val kinds: Set<String>,
        val eventId: String?, val preview: String?, val state: String?)
    /**
     * expires is epoch milliseconds, and extension is "" when the reply had no token.
     */
    data class Rtsp(val url: String, val extension: String, val expires: Long)
    data class WebRtc(val answer: String?, val session: String, val expires: Long)
    data class Message(val ackId: String, val body: JSONObject?)
}
