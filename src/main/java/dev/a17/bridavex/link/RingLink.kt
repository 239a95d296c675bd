/*
 * Ring's cloud calls that the live view makes: liveStart hands the page's WebRTC offer to Ring's
 * live-view service and brings back the answer, and liveEnd closes that session again. Both send
 * the account's access token as a bearer; the session id is made here and sent with the offer.
 * Every failure comes back as a problem sentence or is dropped, never as an exception.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/** The Ring account's live-view calls. */
object RingLink {

    /** What liveStart got: Ring's [answer] SDP and its [session], or why not. */
    class Live(val answer: String?, val session: String?, val problem: String?)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ring", Context.MODE_PRIVATE)

    /** Starts a WebRTC live view of [device] with the page's [sdp] offer. */
    fun liveStart(ctx: Context, device: Long, sdp: String): Live {
        val session = UUID.randomUUID().toString()
        val r = post(ctx, "start", RingParse.liveStart(session, device, sdp))
            ?: return Live(null, null, "Ring isn't linked, or didn't answer.")
        if (r.first !in 200..299)
            return Live(null, null, "Ring refused the live view (${RingParse.error(r.second) ?: r.first}).")
        val answer = runCatching { RingParse.liveAnswer(JSONObject(r.second)) }.getOrNull()
            ?: return Live(null, null, "Ring's answer had no video description.")
        return Live(answer, session, null)
    }

    /** Ends the live-view [session]; best effort. */
    fun liveEnd(ctx: Context, session: String) {
        runCatching { post(ctx, "end", JSONObject().put("session_id", session)) }
    }

    /** One authorised POST to the live-view service: (status, body), or null without a token or answer. */
    private fun post(ctx: Context, path: String, body: JSONObject): Pair<Int, String>? {
        val token = prefs(ctx).getString("access", null) ?: return null
        return runCatching {
            val c = URL(RingParse.LIVEVIEW + path).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.connectTimeout = 15_000; c.readTimeout = 20_000
                c.setRequestProperty("Authorization", "Bearer $token")
                c.setRequestProperty("User-Agent", RingParse.UA)
                c.setRequestProperty("Content-Type", "application/json")
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                val text = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                code to text
            } finally { c.disconnect() }
        }.getOrNull()
    }
}
