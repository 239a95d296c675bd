/*
 * Keeps one outbound WebSocket to a relay and turns the frames that arrive on it into calls
 * against the local HTTP API. The relay id, the bearer credential and the AES key are all hashed
 * from the pairing key. start dials, and Listener routes "req", "queued", "cancel" and "jev"
 * frames. answer and replay run the loopback call and hand its result to a Sink, which seals each
 * outgoing frame. The active and cancelled maps are shared between the reader thread, where cancel
 * runs, and the worker threads that run replay. push seals alerts, queues them in waiting while
 * the link is down, and flushWaiting drains them on the next onOpen.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Base64
import android.util.Log

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.abs

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * One outbound WebSocket from Defender to a cloud relay. Requests the
 * phone sends over it are opened with the pairing key, replayed against
 * the loopback API on port 8642, and answered sealed (AES-256-GCM), in
 * one envelope or piece by piece. Pushes ride the same link, sealed the
 * same way, and wait in memory while the link is down.
 *
 *     phone --sealed envelope--> cloud --outbound WS--> Defender
 *                                                         |
 *                                                   loopback only
 */
object Cloud {

    private const val TAG = "BridavexLink"
    const val DEFAULT_URL = "wss://relay.example"
    /**
     * replay refuses a request whose ts is more than five minutes off the local clock in either
     * direction. For example, a ts six minutes old gives 360000 > 300000, so the answer is 403.
     */
    private const val MAX_SKEW_MS = 5 * 60 * 1000L
    /// An answer whose declared length is at most this rides ONE
    /// envelope; anything bigger, or of unknown length, flows piece
    /// by piece: start, chunks, end.
    private const val WHOLE_MAX = 256 * 1024 // one envelope for anything this size
    /// Cap on the socket's own outbound backlog: past this the
    /// reader waits instead of queueing more pieces.
    private const val QUEUE_MAX = 1024 * 1024L

    /**
     * Set true only in onOpen; stop, retry and a 4401 close clear it. push checks it together with
     * socket to choose between SENT and QUEUED.
     */
    @Volatile var connected = false; private set
    @Volatile var lastError: String? = null; private set
    /**
     * Wall-clock time of the last successful open. A disconnect leaves it as it is, so status
     * keeps reporting when the link last came up.
     */
    @Volatile var since = 0L; private set

    /**
     * Every request and every queued batch gets a worker from this pool, so one long stream blocks
     * neither other requests nor the socket's reader thread.
     */
    private val work = Executors.newCachedThreadPool()
    // No read timeout on the tunnel: pings every 25 s keep it alive
    // and notice when it is gone.
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Draws a fresh 12-byte nonce for every seal. Every box is sealed under the same key derived
     * from the pairing key, and GCM must not reuse a nonce under one key.
     */
    private val random = SecureRandom()

    // rid → the in-flight loopback call, so a cancel frame can cut
    // it underneath a blocked read; and the rids the phone cancelled.
    private val active = ConcurrentHashMap<String, HttpURLConnection>()
    /**
     * Entries leave this set only in replay's finally, so a cancel that arrives before a stream's
     * pump loop begins still stops it before the first piece.
     */
    private val cancelled: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    // rid → the phone's ts of each mode request seen, live or queued; kept for a day.
    private val ran = ConcurrentHashMap<String, Long>()

    private fun firstRun(rid: String, at: Long): Boolean {
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        ran.entries.removeIf { it.value < cutoff }
        return ran.putIfAbsent(rid, at) == null
    }

    // Headers passed back to the phone along with the status.
    private val PASS_HEADERS = listOf(
        "content-type", "content-length", "content-range",
        "content-disposition", "accept-ranges", "x-rotation",
        "x-sample-rate"
    )

    /**
     * Holds the current socket, or null. Listener callbacks compare against it by identity, so
     * open, close and failure events from a socket that was stopped or replaced are ignored.
     */
    @Volatile private var socket: WebSocket? = null

    /** Whether [ws] was stopped or replaced; under start's lock, so a socket start is still
     *  storing counts as current. */
    private fun stale(ws: WebSocket) = synchronized(Cloud) { socket !== ws }
    /**
     * True from start until stop. retry, and the delayed thread it starts, re-dial only while this
     * holds.
     */
    @Volatile private var wanted = false
    /**
     * The delay before the next re-dial. It doubles after each drop up to 60 s (5, 10, 20, 40, 60,
     * 60 s) and goes back to 5 s in onOpen.
     */
    @Volatile private var backoff = 5_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    /** The edge to dial, or null for off. A blank stored URL means
     *  off; a debuggable build has no default. */
    fun url(ctx: Context): String? {
        // A missing key means the URL was never set, so the default applies. A blank value means
        // the link is off. setUrl always writes, so once it has been called the default no longer
        // applies.
        val stored = prefs(ctx).getString("url", null)
        return when {
            stored != null -> stored.ifBlank { null }
            ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 -> null
            else -> DEFAULT_URL
        }
    }

    fun setUrl(ctx: Context, url: String?) {
        // A trailing slash is input drift, not a choice.
        val clean = url?.trim()?.trimEnd('/').orEmpty()
        prefs(ctx).edit().putString("url", clean).apply()
        // Restarts so the new URL takes effect. stop clears wanted and drops the old socket before
        // start dials.
        stop(); start(ctx)
    }

    // ---- identity: everything derives from the pairing key -------

    private fun sha(s: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters. homeId
     * keeps the first 32 of them.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** This home's public id on the cloud. Derived from the key, but
     *  not a secret by itself. */
    fun homeId(key: String): String = hex(sha("defender-home:$key")).take(32)
    /** The bearer credential Defender presents to the cloud. */
    private fun secret(key: String): String = hex(sha("defender-auth:$key"))
    /**
     * The three prefixes give three unrelated values from one key: the public id, the bearer
     * credential and the seal key. The 32-byte SHA-256 output makes this an AES-256 key.
     */
    private fun sealKey(key: String): SecretKeySpec =
        SecretKeySpec(sha("defender-e2e:$key"), "AES")

    // ---- the seal: AES-256-GCM, wire = nonce || ct || tag ---------

    /** [nonce‖ct‖tag] as base64. */
    fun seal(key: String, plain: String, aad: String): String =
        sealBytes(key, plain.toByteArray(), aad)

    /** Same box, raw bytes. */
    fun sealBytes(key: String, plain: ByteArray, aad: String): String {
        // The nonce is prepended to the output so open can read it back from the first 12 bytes.
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sealKey(key), GCMParameterSpec(128, nonce))
        // The AAD ties a box to its purpose and rid, such as "res:<rid>" or "chunk:<rid>:<n>". A
        // box moved to another frame, another request or another chunk number fails to open.
        cipher.updateAAD(aad.toByteArray())
        // doFinal appends the 16-byte tag to the ciphertext, so the decoded wire length is 12 +
        // plaintext + 16 bytes.
        return Base64.encodeToString(nonce + cipher.doFinal(plain), Base64.NO_WRAP)
    }

    /** Opens with OUR key, or throws (wrong key, tampered, or not
     *  base64) — callers decide what a bad box means. */
    fun open(key: String, box: String, aad: String): String {
        val raw = Base64.decode(box, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce is taken from the box's first 12 bytes, and the rest is ciphertext plus tag. A
        // wrong key, a wrong AAD or a changed byte makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, sealKey(key), GCMParameterSpec(128, raw, 0, 12))
        cipher.updateAAD(aad.toByteArray())
        // The bytes are decoded with the platform's default charset.
        return String(cipher.doFinal(raw, 12, raw.size - 12))
    }

    // ---- the link -----------------------------------------------

    // Synchronized with the listener's stale check, so an early open, close or failure of the new
    // socket is not taken for one of a replaced socket.
    @Synchronized
    fun start(ctx: Context) {
        val appCtx = ctx.applicationContext
        app = appCtx
        // With no URL, start returns before wanted is set, so no retry will ever dial.
        val u = url(appCtx) ?: return
        // Offline mode keeps the link down.
        if (Protected.offline(appCtx)) return
        wanted = true
        // When a socket is already dialing or open, only wanted is refreshed. Repeated start calls
        // therefore never open a second link.
        if (socket != null) return
        val key = LinkState.key(appCtx)
        val scheme = Regex("^http").replaceFirst(u, "ws") // http(s):// → ws(s)://
        val req = Request.Builder()
            .url("$scheme/v1/ws?role=device&id=${homeId(key)}")
            .header("Authorization", "Bearer ${secret(key)}")
            .build()
        // newWebSocket returns at once, and connected turns true only when onOpen runs. The
        // Listener keeps the key read at dial time.
        socket = client.newWebSocket(req, Listener(appCtx, key))
    }

    fun stop() {
        wanted = false
        // The socket is nulled right after close, so its later onClosed fails the identity check
        // and starts no retry.
        socket?.close(1000, "bye")
        socket = null
        connected = false
    }

    /**
     * Called from onClosed and onFailure. The sleeping thread checks wanted and socket again
     * before dialing, so a stop or a fresh start during the wait prevents a duplicate dial.
     */
    private fun retry(ctx: Context) {
        socket = null
        connected = false
        if (!wanted) return
        val wait = backoff
        // The current wait is taken before doubling, so the first retry waits 5 s and the stored
        // backoff becomes 10 s.
        backoff = (backoff * 2).coerceAtMost(60_000)
        Thread({ Thread.sleep(wait); if (wanted && socket == null) start(ctx) },
            "bridavex-cloud-retry").start()
    }

    @Volatile private var app: Context? = null

    private class Listener(val ctx: Context, val key: String) :
        WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
            if (stale(ws)) return
            connected = true; since = System.currentTimeMillis(); lastError = null
            backoff = 5_000
            Log.i(TAG, "cloud: connected")
            // Pushes that piled up while the link was down go out first, oldest first.
            flushWaiting(ws)
        }

        override fun onMessage(ws: WebSocket, text: String) {
            // Text that isn't JSON is dropped, and a frame with an unknown "t" falls through the
            // when without effect.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            // A "jev" answer whose rid is no longer waiting, because jev timed out, makes remove
            // return null, and the frame is dropped. A "cancel" runs right on the reader thread so
            // it is not stuck in the pool behind the stream it must stop.
            when (msg.optString("t")) {
                // An answer to a jev frame this device sent — it isn't
                // a request.
                "jev" -> jevWaiting.remove(msg.optString("rid"))?.complete(msg)
                // Requests the cloud held while Defender was away, each
                // sealed for THIS key. Run off the reader thread.
                "queued" -> work.execute {
                    runQueued(ctx, key, msg.optJSONArray("items"))
                }
                "req" -> work.execute { answer(ctx, key, ws, msg) }
                "cancel" -> cancel(msg.optString("rid"))
            }
        }

        /**
         * Answers the peer's close with a normal close of its own; onClosed follows.
         */
        override fun onClosing(ws: WebSocket, code: Int, reason: String) =
            ws.close(1000, null).let {}

        /**
         * After a 4401 close the socket is cleared but retry isn't called, so nothing dials again
         * until start is called again.
         */
        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            if (stale(ws)) return
            lastError = if (code == 4401) "The cloud refused Defender's key."
                        else "Closed ($code)."
            Log.i(TAG, "cloud: closed $code")
            if (code == 4401) { socket = null; connected = false; return }
            retry(ctx)
        }

        /**
         * Covers network errors and refused handshakes alike; the exception's class and message
         * become lastError for status.
         */
        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            if (stale(ws)) return
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            Log.i(TAG, "cloud: failed (${t.javaClass.simpleName})")
            retry(ctx)
        }
    }

    // ---- one request in, streamed replies out --------------------

    /// Where a replayed answer goes.
    /// whole: the answer in one envelope; start: status and headers
    /// of a streamed answer; piece: one numbered chunk of the body,
    /// returns false to stop; done: the end, with [err] on a stream
    /// that broke. [stopped] is true once the phone cancelled — the
    /// pump checks it before each piece.
    interface Sink {
        fun whole(head: JSONObject)
        fun start(head: JSONObject)
        /**
         * n counts from 0 and rises once per piece the sink accepted; returning false ends the
         * pump without an end frame from the loop.
         */
        fun piece(n: Int, bytes: ByteArray): Boolean
        fun done(err: String?)
        val stopped: Boolean
    }

    /** Opens a request the phone sealed to our key, or null. */
    fun openRequest(key: String, rid: String, box: String): JSONObject? =
        runCatching { JSONObject(open(key, box, "req:$rid")) }.getOrNull()

    /** Replay one request into Defender and pump its answer to
     *  [sink]. Failures before a streamed head went out come back as
     *  an error answer via whole; a stream that breaks after its head
     *  says so in done(). */
    fun replay(key: String, rid: String, r: JSONObject, sink: Sink) {
        // A missing ts reads as 0, which is decades off the clock, so such a request is refused
        // with 403.
        val path = r.optString("p")
        if (abs(System.currentTimeMillis() - r.optLong("ts")) > MAX_SKEW_MS) {
            sink.whole(failure(
                403,
                "Request too old (check the iPhone's clock)."
            ))
            return
        }
        // Only absolute paths on the loopback API.
        if (!path.startsWith("/")) {
            sink.whole(failure(400, "Bad path."))
            return
        }
        // sentAny decides how the catch reports a failure: before the head went out, as a whole
        // error answer; after it, through done. streamed counts the pieces delivered, for the log.
        var conn: HttpURLConnection? = null
        var sentAny = false
        var streamed = 0
        try {
            conn = (URL("http://127.0.0.1:${LocalApi.PORT}$path")
                .openConnection() as HttpURLConnection).apply {
                // The method defaults to GET. The loopback API gets the pairing key itself as
                // bearer, and the request's "h" headers are copied onto the call.
                requestMethod = r.optString("m", "GET")
                connectTimeout = 5_000
                readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer $key")
                (r.optJSONObject("h"))?.let { h ->
                    for (k in h.keys()) setRequestProperty(k, h.getString(k))
                }
                val body = r.optString("b")
                // "b" holds the request body as base64. When it is empty, doOutput stays off and
                // no body is sent.
                if (body.isNotEmpty()) {
                    doOutput = true
                    outputStream.use {
                        it.write(Base64.decode(body, Base64.NO_WRAP))
                    }
                }
            }
            // Registered before responseCode, which is where the call blocks waiting for headers,
            // so a cancel can disconnect it even then.
            active[rid] = conn
            val status = conn.responseCode
            val headers = JSONObject()
            for (name in PASS_HEADERS) {
                conn.getHeaderField(name)?.let { headers.put(name, it) }
            }
            // For status 400 and up, HttpURLConnection throws on inputStream, so the error stream
            // is read instead. That stream can be null when there is no body, and an empty stream
            // takes its place.
            val errLeg = status >= 400
            val read = if (errLeg) conn.errorStream else conn.inputStream
            val src = read ?: ByteArrayInputStream(ByteArray(0))
            // Answers of a known length up to WHOLE_MAX ride one
            // envelope; the rest flow piece by piece.
            val declared = conn.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, so chunked answers always
            // stream. A declared 0 or 200 KB goes whole, and 300 KB streams.
            if (declared in 0..WHOLE_MAX) {
                val body = src.use { it.readBytes() }
                sink.whole(JSONObject()
                    .put("s", status)
                    .put("h", headers)
                    .put("b", Base64.encodeToString(body, Base64.NO_WRAP)))
            } else {
                sink.start(JSONObject().put("s", status).put("h", headers))
                // The head is out: from here a failure is told by done().
                sentAny = true
                // One 128 KB buffer is reused, so copyOf(n) gives each piece its own array before
                // it is handed to the sink.
                val buf = ByteArray(128 * 1024)
                src.use {
                    // Both stop signals are checked before every read, so a cancel takes effect at
                    // the latest before the next piece.
                    while (!sink.stopped && !cancelled.contains(rid)) {
                        val n = it.read(buf)
                        if (n < 0) break
                        if (!sink.piece(streamed, buf.copyOf(n))) break
                        streamed++
                    }
                }
                // No end frame follows a cancel; the phone has already given up on the stream.
                if (!sink.stopped && !cancelled.contains(rid)) {
                    sink.done(null)
                }
            }
        } catch (e: Exception) {
            // A cancel that disconnects the call makes the blocked read throw. The cancelled check
            // keeps that from being reported as a failure.
            if (!sink.stopped && !cancelled.contains(rid)) {
                if (sentAny) {
                    // The stream broke mid-delivery: say so at the
                    // end, so a download never looks complete.
                    sink.done("broken")
                } else sink.whole(failure(
                    500,
                    "Defender couldn't answer: ${e.javaClass.simpleName}"
                ))
            }
        } finally {
            if (streamed > 0) {
                Log.i(TAG, "sealed: streamed ${path.substringBefore('?')} in $streamed pieces" +
                    if (sink.stopped || cancelled.contains(rid)) ", stopped by the iPhone" else "")
            }
            // Clears both entries for this rid on every path, so neither map grows with finished
            // requests.
            active.remove(rid)
            cancelled.remove(rid)
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Runs on a worker thread. The phone's "from" is echoed as "to" on every reply so the relay
     * can route it back.
     */
    private fun answer(ctx: Context, key: String, ws: WebSocket, m: JSONObject) {
        val rid = m.optString("rid")
        val phone = m.optString("from")

        // A box that fails to open, whether sealed under another key, for another rid, or altered,
        // gets no reply at all.
        val r = openRequest(key, rid, m.optString("box")) ?: run {
            // Not ours, or tampered — drop it.
            Log.w(TAG, "cloud: a request that doesn't open with our key")
            return
        }
        if (r.optString("p").startsWith("/v1/modes/")) firstRun(rid, r.optLong("ts"))
        // A streamed answer goes out as a "res" head with more:true,
        // numbered "chunk" frames, and a closing "end".
        replay(key, rid, r, object : Sink {
            // The same membership test replay makes, so both see a cancel at once.
            override val stopped: Boolean get() = cancelled.contains(rid)

            override fun whole(head: JSONObject) {
                answerRes(ws, rid, phone, key, head, more = false)
            }

            override fun start(head: JSONObject) {
                answerRes(ws, rid, phone, key, head, more = true)
            }

            override fun piece(n: Int, bytes: ByteArray): Boolean {
                // Pause the reader while the socket's OWN buffer
                // is the bottleneck — bounded by cancel and by the link dropping.
                while (ws.queueSize() > QUEUE_MAX && !cancelled.contains(rid) && socket === ws) {
                    Thread.sleep(15)
                }
                if (cancelled.contains(rid)) return false
                // send returns false once the socket is closing or closed, which stops the pump.
                return ws.send(
                    JSONObject()
                        .put("t", "chunk")
                        .put("rid", rid).put("to", phone)
                        .put("n", n)
                        .put("box", sealBytes(key, bytes, "chunk:$rid:$n"))
                        .toString())
            }

            // The end frame carries no box; "err" appears only when the stream broke after its
            // head.
            override fun done(err: String?) {
                ws.send(JSONObject().put("t", "end")
                    .put("rid", rid).put("to", phone)
                    .also { if (err != null) it.put("err", err) }
                    .toString())
            }
        })
    }

    /**
     * The head travels sealed under "res:<rid>". The more flag stays outside the box so the relay
     * can see a stream will follow.
     */
    private fun answerRes(
        ws: WebSocket,
        rid: String,
        phone: String,
        key: String,
        head: JSONObject,
        more: Boolean
    ): Boolean = ws.send(JSONObject()
        .put("t", "res")
        .put("rid", rid).put("to", phone)
        .also { if (more) it.put("more", true) }
        .put("box", seal(key, head.toString(), "res:$rid"))
        .toString())

    /** Replays the requests the cloud held while Defender was away —
     *  only mode changes asked for within the last day — and confirms
     *  each one with a notification. */
    private fun runQueued(ctx: android.content.Context, key: String, items: JSONArray?) {
        // Runs on a worker thread; the items are replayed one after another, in the cloud's order.
        if (items == null) return
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val rid = item.optString("rid")
            // Items that don't open with this key are skipped silently.
            val r = openRequest(key, rid, item.optString("box")) ?: continue
            val at = r.optLong("ts")
            val path = r.optString("p")

            // Freshness is measured from the phone's original ts over 24 hours. A missing ts reads
            // as 0 and is never fresh.
            val fresh = System.currentTimeMillis() - at <= 24 * 60 * 60 * 1000L
            // Only paths under /v1/modes/ are replayed; any other queued request is dropped.
            if (!fresh || !path.startsWith("/v1/modes/")) continue
            if (!firstRun(rid, at)) continue

            // Restamp so replay's clock-skew check lets it through.
            r.put("ts", System.currentTimeMillis())

            // The answer's message, if any, says what was done.
            var told: String? = null
            // The sink keeps only a whole answer. A streamed answer is cut at its first piece
            // because piece returns false, so told stays null and the notice shows the path.
            replay(key, rid, r, object : Sink {
                override val stopped get() = false
                override fun whole(head: JSONObject) {
                    told = runCatching {
                        val b = Base64.decode(head.optString("b"), Base64.NO_WRAP)
                        // Error answers built by failure also carry "message", so a refusal reads
                        // as its reason in the notice.
                        JSONObject(String(b)).optString("message")
                    }.getOrNull()
                }
                override fun start(head: JSONObject) {}
                override fun piece(n: Int, bytes: ByteArray) = false
                override fun done(err: String?) {}
            })

            // The original request time, formatted as local HH:mm.
            val askedAt = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(Date(at))
            Log.i(TAG, "cloud: queued order applied ($path)")
            // The notice goes out for every replayed item, whatever status the loopback API
            // returned.
            Ntfy.send(ctx, "Done now that Defender is back",
                (told ?: path) + " (asked at $askedAt).", 2,
                emptyList(), event = "queued")
        }
    }

    /**
     * Has the same shape as a whole answer: status, a JSON content type, and a base64 body of
     * {"message": msg}.
     */
    private fun failure(status: Int, msg: String): JSONObject = JSONObject()
        .put("s", status)
        .put("h", JSONObject().put("content-type", "application/json"))
        .put("b", Base64.encodeToString(
            JSONObject().put("message", msg).toString().toByteArray(),
            Base64.NO_WRAP))

    /**
     * Runs on the socket's reader thread. Disconnecting the call from here makes a read blocked on
     * a worker thread throw.
     */
    private fun cancel(rid: String) {
        // Remember it: a running stream stops before its next piece.
        cancelled.add(rid)
        // And cut what's already running — a blocked read returns
        // on disconnect.
        active.remove(rid)?.disconnect()
    }

    /** What became of a push: sent on the link, queued for it, or
     *  no link configured. */
    enum class Delivery { SENT, QUEUED, OFF }

    /** Send one alert over the link. SENT = every line went out.
     *  QUEUED = the link is down or refused a line; the whole burst
     *  waits in memory for the next connect. OFF = no cloud URL.
     *  [attach] may name a cached clip ("/clips/<id>.jpg"), which is
     *  sent along, sealed, when it is under 3 MB. */
    fun push(
        ctx: Context,
        title: String,
        message: String,
        level: Signals.Level,
        event: String?,
        tags: List<String>,
        click: String?,
        attach: String? = null,
        id: String? = null
    ): Delivery {
        // With no URL, nothing is built or queued.
        if (url(ctx) == null) return Delivery.OFF
        val key = LinkState.key(ctx)
        val head = JSONObject()
            .put("title", title).put("message", message)
            .put("level", level.name.lowercase())
            .put("t", System.currentTimeMillis())
        if (event != null) head.put("event", event)
        if (tags.isNotEmpty()) head.put("tags", tags.joinToString(","))
        if (click != null) head.put("click", click)
        if (id != null) head.put("id", id)
        // The clip rides as a separate blob line, sent before the
        // push that names it.
        val lines = ArrayList<String>()
        attach?.let { path ->
            val clipId = Regex("""/clips/([0-9a-f]{32})\.jpg""").find(path)?.groupValues?.get(1)
                ?: return@let
            val f = Clips.file(ctx, clipId, "jpg") ?: return@let
            // Clips of 3 MB or more are left out.
            if (f.length() < 3_000_000L) {
                lines.add(JSONObject()
                    .put("t", "blob").put("id", clipId)
                    .put("box", sealBytes(key, f.readBytes(), "blob:$clipId"))
                    .toString())
                // "photo" is set only when the blob line was added, so a push never names a clip
                // that wasn't sent.
                head.put("photo", clipId)
            }
        }
        // The level is copied outside the box so the relay can read it; everything else is sealed
        // under the AAD "push".
        lines.add(JSONObject().put("t", "push").put("level", head.getString("level"))
            .put("box", seal(key, head.toString(), "push")).toString())
        // Any refused send queues the whole burst (the last 50 lines
        // are kept).
        val ws = socket
        if (connected && ws != null && lines.all { ws.send(it) }) return Delivery.SENT
        // Oldest lines are dropped first. For example, with 49 lines waiting, a two-line burst
        // pushes out the oldest one.
        synchronized(waiting) { waiting.addAll(lines); while (waiting.size > 50) waiting.removeFirst() }
        return Delivery.QUEUED
    }

    /**
     * ArrayDeque isn't thread-safe, so push and flushWaiting both touch it only inside
     * synchronized(waiting).
     */
    private val waiting = ArrayDeque<String>()

    private fun flushWaiting(ws: WebSocket) {
        var n = 0
        // Drains the whole queue in order on the new socket while holding the lock, so a push
        // racing with the flush waits its turn.
        synchronized(waiting) { while (waiting.isNotEmpty()) { ws.send(waiting.removeFirst()); n++ } }
        if (n > 0) Log.i(TAG, "cloud: sent $n waiting message(s)")
    }

    /** The link's state as JSON. */
    fun status(ctx: Context) = JSONObject()
        .put("url", url(ctx) ?: JSONObject.NULL)
        .put("connected", connected)
        .put("since", since)
        .put("home", homeId(LinkState.key(ctx)))
        .put("error", lastError ?: JSONObject.NULL)

    /** Sends a jev frame and waits up to [timeoutMs] for the cloud's
     *  answer with the same rid; null with no link, on a refused send,
     *  or on a timeout. */
    private val jevWaiting = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()

    /**
     * The future is registered before the frame is sent, so an answer that arrives quickly still
     * finds it. The finally removes it so a late answer is dropped.
     */
    fun jev(body: JSONObject, timeoutMs: Long = 8_000): JSONObject? {
        val ws = socket ?: return null
        val rid = UUID.randomUUID().toString()
        val f = CompletableFuture<JSONObject>()
        jevWaiting[rid] = f
        return try {
            val frame = JSONObject().put("t", "jev").put("rid", rid).put("body", body)
            // A timeout makes get throw, and the catch turns that into null, the same as a refused
            // send.
            if (!ws.send(frame.toString())) null else f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            null
        } finally {
            jevWaiting.remove(rid)
        }
    }
}
