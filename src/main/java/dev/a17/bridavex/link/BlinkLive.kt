/*
 * Blink's live view as a stream of MPEG-TS chunks. feed asks Blink's REST API to start a live
 * view of one camera, which answers with an immis:// server; it then opens a TLS connection to
 * that server, sends the hello BlinkParse.liveHello builds, and reads framed packets: a 9-byte
 * head (type, sequence, length) and a payload. Type 0 payloads are transport stream and go to
 * onChunk; others are the server's own and are skipped. The result is null for a stream that ran
 * and ended, otherwise a sentence saying why none came.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import java.io.DataInputStream
import java.io.EOFException
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/** One Blink live-view session, fed chunk by chunk. */
object BlinkLive {
    private const val TAG = "BridavexLink"

    /**
     * Streams camera [cameraId] until [cancelled] or the server ends; [tick] runs on every
     * packet. Returns null when it played and ended, else why it didn't.
     */
    fun feed(ctx: Context, cameraId: Long, tick: () -> Unit, cancelled: () -> Boolean,
             onChunk: (ByteArray) -> Unit): String? {
        // The camera's network, kind and serial come from the home; it is loaded once if missing.
        if (BlinkLink.home == null) runCatching { BlinkLink.refreshHome(ctx) }
        val cam = BlinkLink.home?.cameras?.firstOrNull { it.id == cameraId } ?: return "No such Blink camera."
        val body = JSONObject().put("intent", "liveview").toString()
        val account = BlinkLink.account(ctx)
        // Older cameras are reached on the older path.
        val reply = BlinkLink.api(ctx, "POST", BlinkParse.livePath(cam, account), body)
            ?: BlinkLink.api(ctx, "POST", BlinkParse.livePath(cam, account, older = true), body)
            ?: return "Blink didn't start the live view."
        val server = reply.optString("server").takeIf { it.startsWith("immis://") }
            ?: return "Blink gave no live-view server."
        val uri = URI(server.replaceFirst("immis://", "https://"))
        val sock = try {
            (SSLSocketFactory.getDefault().createSocket(uri.host, if (uri.port > 0) uri.port else 443) as SSLSocket)
                .apply {
                    soTimeout = 15_000; startHandshake()
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.host, session)) {
                        close(); throw SSLPeerUnverifiedException("Certificate does not match ${uri.host}")
                    }
                }
        } catch (e: Exception) { return "Couldn't reach Blink's video server." }
        var chunks = 0
        try {
            sock.getOutputStream().apply { write(BlinkParse.liveHello(cam.serial, server)); flush() }
            val inp = DataInputStream(sock.getInputStream().buffered(65_536))
            val head = ByteArray(9)
            while (!cancelled()) {
                inp.readFully(head)
                val len = ((head[5].toInt() and 0xFF) shl 24) or ((head[6].toInt() and 0xFF) shl 16) or
                    ((head[7].toInt() and 0xFF) shl 8) or (head[8].toInt() and 0xFF)
                if (len < 0 || len > 4_000_000) return "Blink's stream broke off."
                val payload = ByteArray(len).also { inp.readFully(it) }
                tick()
                if (head[0].toInt() == 0 && len > 0) { chunks++; onChunk(payload) }
            }
        } catch (e: EOFException) {
            // The server ended the view.
        } catch (e: Exception) {
            Log.i(TAG, "blink live: ended (${e.javaClass.simpleName}) after $chunks chunks")
            if (chunks == 0) return "Blink's video server stopped (${e.javaClass.simpleName})."
        } finally {
            runCatching { sock.close() }
        }
        return if (chunks > 0) null else "No video came from Blink."
    }
}
