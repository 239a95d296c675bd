package dev.a17.bridavex.link

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Answers sealed requests over the LAN. A request that is malformed, already
 * answered or not sealed with this device's key is refused with a plain JSON
 * message; otherwise it is replayed through [Cloud] and the sealed reply is
 * streamed back as length-prefixed frames, ending in an empty frame.
 */
object SealedLan {
    private const val TAG = "BridavexLink"
    /** Request ids already answered, with the time they were seen. Entries
     * older than 15 minutes are pruned on each check. */
    private val seen = ConcurrentHashMap<String, Long>()

    const val MAX_BODY = 30 * 1024 * 1024

    /** Serve one sealed request on [out]: a plain refusal, or a 200 followed
     * by the sealed frames. */
    fun serve(ctx: Context, out: OutputStream, rid: String?, box: String) {
        check(ctx, rid, box)?.let { (code, msg) ->
            plain(out, code, msg); return
        }
        out.write(
            ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
        )
        out.flush()
        frames(ctx, rid!!, box) { bytes ->
            try {
                out.write(bytes)
                out.flush()
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /** Replay a sealed request and hand each sealed reply frame, prefixed with
     * its 4-byte big-endian length, to [write]; an empty frame ends the reply. */
    fun frames(ctx: Context, rid: String, box: String, write: (ByteArray) -> Boolean) {
        val key = LinkState.key(ctx)
        val req = Cloud.openRequest(key, rid, box) ?: return
        // Set once a write fails, so the replay can stop.
        var gone = false
        fun frame(bs: ByteArray): Boolean = write(
            byteArrayOf(
                (bs.size ushr 24).toByte(), (bs.size ushr 16).toByte(),
                (bs.size ushr 8).toByte(), bs.size.toByte(),
            ) + bs
        ).also { if (!it) gone = true }

        fun sealed(key: String, rid: String, head: JSONObject) = Base64.decode(
            Cloud.seal(key, head.toString(), "res:$rid"), Base64.NO_WRAP)

        Cloud.replay(key, rid, req, object : Cloud.Sink {
            override fun whole(head: JSONObject) {
                val bs = sealed(key, rid, head)
                // An empty frame ends the answer.
                if (frame(bs)) frame(ByteArray(0))
            }

            override fun start(head: JSONObject) {
                frame(sealed(key, rid, head.put("more", true)))
            }

            override fun piece(n: Int, bytes: ByteArray): Boolean {
                return frame(Base64.decode(
                    Cloud.sealBytes(key, bytes, "chunk:$rid:$n"), Base64.NO_WRAP))
            }

            override fun done(err: String?) {
                // Only a clean finish gets the closing empty frame.
                if (err == null) frame(ByteArray(0))
            }

            override val stopped get() = gone
        })
    }

    /** Returns the HTTP status and message to refuse the request with, or null
     * when it may be answered. Marks [rid] as answered. */
    fun check(ctx: Context, rid: String?, box: String): Pair<Int, String>? {
        if (rid == null || !Regex("""[0-9a-f]{32}""").matches(rid)) return 400 to "Bad request."
        val now = System.currentTimeMillis()
        seen.entries.removeIf { now - it.value > 15 * 60_000 }
        if (seen.putIfAbsent(rid, now) != null) return 409 to "Already answered."
        if (Cloud.openRequest(LinkState.key(ctx), rid, box) == null) {
            return 401 to "This request isn't sealed with this Defender's key. Pair again."
        }
        return null
    }

    private fun plain(out: OutputStream, code: Int, message: String) {
        val body = JSONObject().put("message", message).toString().toByteArray()
        out.write(
            ("HTTP/1.1 $code X\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray()
        )
        out.write(body); out.flush()
        Log.i(TAG, "sealed: refused ($code)")
    }
}
