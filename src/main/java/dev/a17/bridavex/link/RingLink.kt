/*
 * The Ring account: login sends Ring's password grant to its OAuth host and, when Ring asks for
 * a two-step code, keeps the email and password in pending until code resends the grant with it.
 * The tokens land in the "ring" preferences and the hardware id is registered as a session. api
 * adds the bearer, and a refused access token earns one refresh grant and one retry. json lists
 * the account's cameras and their recent events, recording hands out a ding's video address, and
 * unlink forgets it all. liveStart hands the page's WebRTC offer to Ring's live-view service and
 * brings back the answer, and liveEnd closes that session again; the session id is made here and
 * sent with the offer. Every failure comes back as a problem sentence or is dropped, never as an
 * exception.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The Ring account: sign-in, tokens, cameras and events, and the live-view calls. */
object RingLink {

    private const val TAG = "BridavexLink"

    /** What liveStart got: Ring's [answer] SDP and its [session], or why not. */
    class Live(val answer: String?, val session: String?, val problem: String?)

    /**
     * Tokens, the hardware id and the lost flag. Linked means a refresh token is stored; unlink
     * clears the whole file.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ring", Context.MODE_PRIVATE)
    fun linked(ctx: Context) = prefs(ctx).getString("refresh", null) != null

    /** A stable id for this device, made once; Ring ties the tokens and the session to it. */
    private fun hardwareId(ctx: Context): String =
        prefs(ctx).getString("hardware", null)
            ?: UUID.randomUUID().toString().uppercase(Locale.ROOT).also {
                prefs(ctx).edit().putString("hardware", it).apply()
            }

    // --- sign-in ---------------------------------------------------------------

    /** A password sign-in waiting for its two-step code; held in memory only. */
    private class Flow(val email: String, val password: String, val at: Long = System.currentTimeMillis())
    /** Only one sign-in waits at a time; a correct code and unlink clear it. */
    @Volatile private var pending: Flow? = null

    /** POST body: the email and password, as JSON. */
    fun login(ctx: Context, body: String): Report {
        val m = runCatching { JSONObject(body) }.getOrNull() ?: return fail("Send email and password.")
        val email = m.optString("email").trim()
        val password = m.optString("password")
        if (email.isEmpty() || password.isEmpty()) return fail("Send email and password.")
        return signIn(ctx, Flow(email, password), null)
    }

    /** POST body: {"code": …}, the code Ring sent after login asked for one. */
    fun code(ctx: Context, body: String): Report {
        // A sign-in older than 15 minutes is over.
        val flow = pending?.takeIf { System.currentTimeMillis() - it.at < 15 * 60_000 }
            ?: return fail("Start again: the sign-in expired.")
        val code = runCatching { JSONObject(body).optString("code").trim() }.getOrDefault("")
        if (code.isEmpty()) return fail("Type the code Ring sent you.")
        return signIn(ctx, flow, code)
    }

    /** The password grant, with the two-step [code] once there is one. */
    private fun signIn(ctx: Context, flow: Flow, code: String?): Report {
        val a = try {
            token(ctx, RingParse.grant(flow.email, flow.password), code).let { RingParse.auth(it.first, it.second) }
        } catch (e: Throwable) {
            Log.w(TAG, "ring: sign-in failed: ${e.javaClass.simpleName}")
            return fail("Couldn't reach Ring. Check Defender's internet.")
        }
        return when (a) {
            is RingParse.Auth.Tokens -> { pending = null; finish(ctx, a) }
            is RingParse.Auth.NeedsCode -> {
                pending = flow
                Report(a.prompt, JSONObject().put("ok", true).put("state", "code"))
            }
            // A wrong code leaves pending, so the owner can try again within the window.
            RingParse.Auth.BadCode -> fail("That code didn't work. Check it, or start again for a new one.")
            RingParse.Auth.TooManyCodes -> fail("Ring has sent too many codes. Wait a while and try again.")
            is RingParse.Auth.Refused -> fail(a.why)
        }
    }

    /** Keeps the tokens and opens the session the account's calls need. */
    private fun finish(ctx: Context, t: RingParse.Auth.Tokens): Report {
        save(ctx, t)
        prefs(ctx).edit().remove("lost").apply()
        if (!openSession(ctx)) return fail("Signed in, but Ring didn't open a session. Try again.")
        devicesAt = 0L
        Journal.add(ctx, "network", "Ring account linked", null)
        return Report("Ring linked.", JSONObject().put("ok", true).put("state", "linked"))
    }

    private fun save(ctx: Context, t: RingParse.Auth.Tokens) {
        prefs(ctx).edit().putString("access", t.access).putString("refresh", t.refresh).apply()
    }

    /** Sends [grant] to Ring's OAuth host: (status, body). Throws when Ring can't be reached. */
    private fun token(ctx: Context, grant: JSONObject, code: String? = null): Pair<Int, String> =
        http("POST", RingParse.TOKEN, mapOf(
            "hardware_id" to hardwareId(ctx), "2fa-support" to "true", "2fa-code" to code.orEmpty(),
        ), grant.toString())

    /** Registers this device's hardware id as the account's session; false when Ring refuses. */
    private fun openSession(ctx: Context): Boolean = runCatching {
        http("POST", RingParse.CLIENT_API + "session",
            mapOf("Authorization" to "Bearer ${prefs(ctx).getString("access", "")}"),
            RingParse.session(hardwareId(ctx), Build.MODEL ?: "Android").toString()).first in 200..299
    }.getOrDefault(false)

    /** Swaps the refresh token for new tokens and reopens the session; false when that fails. */
    private fun refresh(ctx: Context): Boolean {
        val stored = prefs(ctx).getString("refresh", null) ?: return false
        // A network failure alone never asks the owner to sign in again.
        val r = runCatching { token(ctx, RingParse.grant(refresh = stored)) }.getOrElse { return false }
        val a = RingParse.auth(r.first, r.second)
        if (a !is RingParse.Auth.Tokens) {
            // Ring refused the refresh outright: the owner has to sign in again.
            if (r.first == 400 || r.first == 401) prefs(ctx).edit().putBoolean("lost", true).apply()
            return false
        }
        save(ctx, a)
        openSession(ctx)
        return true
    }

    private fun fail(msg: String): Report =
        Report(msg, JSONObject().put("ok", false).put("state", "error"))

    fun unlink(ctx: Context): Report {
        prefs(ctx).edit().clear().apply()
        pending = null; cameras = emptyList(); events = emptyList(); devicesAt = 0L
        Journal.add(ctx, "network", "Ring account unlinked", null)
        return Report("Ring unlinked. Defender forgot its access.", JSONObject().put("ok", true))
    }

    // --- cameras and events ------------------------------------------------------

    @Volatile private var cameras: List<RingParse.Device> = emptyList()
    /** The newest events of all cameras, newest first. */
    @Volatile private var events: List<RingParse.Event> = emptyList()
    /** When the list last came in; 0 forces the next json to fetch it. */
    @Volatile private var devicesAt = 0L

    private fun refreshDevices(ctx: Context) {
        val r = authed(ctx, "GET", RingParse.CLIENT_API + "ring_devices") ?: return
        if (r.first !in 200..299) return
        val list = RingParse.devices(JSONObject(r.second))
        events = list.flatMap { history(ctx, it) }.sortedByDescending { it.at }.take(15)
        cameras = list
        devicesAt = System.currentTimeMillis()
    }

    /** The camera's latest events; none when Ring doesn't answer. */
    private fun history(ctx: Context, d: RingParse.Device): List<RingParse.Event> {
        val r = authed(ctx, "GET", RingParse.CLIENT_API + "doorbots/${d.id}/history?limit=10")
            ?.takeIf { it.first in 200..299 } ?: return emptyList()
        return runCatching { RingParse.history(JSONObject(r.second), d.id, d.name) }.getOrDefault(emptyList())
    }

    fun json(ctx: Context): Report {
        val isLinked = linked(ctx)
        // A list older than two minutes is fetched again; a failure keeps the old one.
        if (isLinked && System.currentTimeMillis() - devicesAt > 2 * 60_000)
            runCatching { refreshDevices(ctx) }
        val r = JSONObject().put("linked", isLinked)
            .put("needsSignIn", prefs(ctx).getBoolean("lost", false))
            .put("checkedAt", devicesAt)
        r.put("cameras", JSONArray().apply {
            cameras.forEach { d -> put(JSONObject().put("id", d.id).put("name", d.name).put("kind", d.kind)
                .put("doorbell", d.doorbell).put("battery", d.battery).put("online", !d.offline)
                .put("live", !d.liveOff)) }
        })
        r.put("events", JSONArray().apply {
            events.forEach { e -> put(JSONObject().put("id", e.ding).put("device", e.device)
                .put("camera", e.deviceName).put("kind", e.kind).put("person", RingParse.ringSawPerson(e.subtype))
                .put("at", e.at)) }
        })
        return Report(if (isLinked) "Ring: ${cameras.size} cameras." else "Ring isn't linked.", r)
    }

    /** The address of the video Ring recorded for the event [ding]. */
    fun recording(ctx: Context, ding: String): Report {
        if (!linked(ctx)) return fail("Ring isn't linked.")
        val r = authed(ctx, "GET", RingParse.CLIENT_API +
            "dings/${URLEncoder.encode(ding, "UTF-8")}/recording?disable_redirect=true")
            ?: return fail("Couldn't reach Ring. Check Defender's internet.")
        if (r.first !in 200..299) return fail("Ring has no recording of that (${RingParse.error(r.second) ?: r.first}).")
        val url = runCatching { RingParse.recordingUrl(JSONObject(r.second)) }.getOrNull()
            ?: return fail("Ring's recording isn't ready yet. Try again in a minute.")
        return Report("Ring's recording.", JSONObject().put("ok", true).put("url", url))
    }

    // --- live view -----------------------------------------------------------

    /** Starts a WebRTC live view of [device] with the page's [sdp] offer. */
    fun liveStart(ctx: Context, device: Long, sdp: String): Live {
        val session = UUID.randomUUID().toString()
        val r = authed(ctx, "POST", RingParse.LIVEVIEW + "start", RingParse.liveStart(session, device, sdp))
            ?: return Live(null, null, "Ring isn't linked, or didn't answer.")
        if (r.first !in 200..299)
            return Live(null, null, "Ring refused the live view (${RingParse.error(r.second) ?: r.first}).")
        val answer = runCatching { RingParse.liveAnswer(JSONObject(r.second)) }.getOrNull()
            ?: return Live(null, null, "Ring's answer had no video description.")
        return Live(answer, session, null)
    }

    /** Ends the live-view [session]; best effort. */
    fun liveEnd(ctx: Context, session: String) {
        runCatching { authed(ctx, "POST", RingParse.LIVEVIEW + "end", JSONObject().put("session_id", session)) }
    }

    // --- calls -----------------------------------------------------------------

    /**
     * One call with the stored access token as bearer: (status, body), or null without a token
     * or an answer. A 401 earns one refresh and one retry; past that the 401 is the answer.
     */
    private fun authed(ctx: Context, method: String, url: String, body: JSONObject? = null): Pair<Int, String>? {
        repeat(2) { attempt ->
            val token = prefs(ctx).getString("access", null) ?: return null
            val r = runCatching { http(method, url, mapOf("Authorization" to "Bearer $token"), body?.toString()) }
                .getOrNull() ?: return null
            if (r.first != 401 || attempt == 1 || !refresh(ctx)) return r
        }
        return null
    }

    /** One request with Ring's user agent, a JSON [body] when given: (status, body). Throws when
     *  Ring can't be reached. */
    private fun http(method: String, url: String, headers: Map<String, String>, body: String?): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000; c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", RingParse.UA)
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.setRequestProperty("Content-Type", "application/json")
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return code to text
        } finally { c.disconnect() }
    }
}
