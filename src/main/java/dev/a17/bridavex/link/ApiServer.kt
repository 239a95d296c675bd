/*
 * The HTTP server under the link's local API: one thread accepts, and each connection gets a
 * worker that reads one request, checks the pairing key, hands the request to the first Route
 * whose path fits and closes the connection. Every request, refused or answered, is recorded in
 * LinkState's log with the client's address (a loopback caller is the relay's replay, "cloud").
 * Routes answer with a Report (sent as its JSON) or write their own answer on the Call; an
 * Unavailable answers 503, a bad argument (IllegalArgumentException) 400, anything else 500.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One path of the API. A [path] ending in "/" takes everything under it (the part after it is
 * [Call.rest]); any other path must match exactly. [method] "*" takes any method. An [open] route
 * is reached without the pairing key: it checks its caller itself (sealed requests).
 * [handle] returns the answer, or null once it has answered on the call itself.
 */
class Route(
    val method: String,
    val path: String,
    val open: Boolean = false,
    val handle: (Call) -> Report?,
)

/** One request: what was asked, and the ways to answer it. */
class Call(
    val ctx: Context,
    val method: String,
    /** The decoded path, without the query. */
    val path: String,
    val query: Map<String, String>,
    /** Header names in lowercase. */
    val headers: Map<String, String>,
    /** The request body, bounded as its headers say. */
    val body: InputStream,
    val out: OutputStream,
    /** The client's address, or "cloud" for the relay's loopback replay. */
    val from: String,
) {
    /** What the log shows for this request; the path unless a route names it better. */
    var what = "$method $path"
    /** The part of the path under the route's own. */
    var rest = ""
        internal set
    /** The status answered, 0 while nothing went out. */
    var status = 0

    fun bodyText(): String = body.readBytes().toString(Charsets.UTF_8)

    fun send(code: Int, type: String, bytes: ByteArray, extra: String = "") {
        out.write(("HTTP/1.1 $code ${reason(code)}\r\nContent-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\n${extra}Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n").toByteArray())
        out.write(bytes); out.flush()
        status = code
    }

    fun json(code: Int, o: JSONObject) = send(code, "application/json", o.toString().toByteArray())

    fun html(page: String) = send(200, "text/html; charset=utf-8", page.toByteArray())

    /** {"message": …} with [code], the shape every refusal has. */
    fun message(code: Int, text: String) = json(code, JSONObject().put("message", text))

    /** A file, honouring the request's Range header. */
    fun file(f: File, mime: String, downloadName: String? = null) {
        serveFile(out, f, mime, headers["range"], downloadName)
        status = 200
    }

    /** The head of an answer whose length isn't known; the route writes the body on [out]. */
    fun start(code: Int, type: String, extra: String = "") {
        out.write(("HTTP/1.1 $code ${reason(code)}\r\nContent-Type: $type\r\n$extra" +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray())
        out.flush()
        status = code
    }

    /** A Report goes out as its JSON with its text as "message". */
    fun report(r: Report) {
        val o = JSONObject(r.json.toString())
        if (!o.has("message")) o.put("message", r.text)
        json(200, o)
    }

    private fun reason(code: Int) = when (code) {
        200 -> "OK"; 206 -> "Partial Content"; 302 -> "Found"; 400 -> "Bad Request"
        401 -> "Unauthorized"; 404 -> "Not Found"; 405 -> "Method Not Allowed"
        413 -> "Payload Too Large"; 500 -> "Internal Server Error"; 503 -> "Service Unavailable"
        else -> "X"
    }
}

/**
 * Serves [routes] on [port] (all interfaces) while started. [after] hears each request's log
 * line and outcome once it was answered.
 */
class ApiServer(
    ctx: Context,
    private val port: Int,
    private val routes: List<Route>,
    private val after: (what: String, ok: Boolean) -> Unit = { _, _ -> },
) {
    private val app = ctx.applicationContext
    @Volatile private var work = newPool()
    @Volatile private var socket: ServerSocket? = null

    /** The port actually bound (useful when [port] is 0). */
    val boundPort: Int get() = socket?.localPort ?: -1

    /** Binds the port (throws when it is taken) and starts accepting. */
    fun start() {
        if (socket != null) return
        if (work.isShutdown) work = newPool()
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        socket = ss
        Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: Exception) { break }
                work.execute { s.use { runCatching { one(it) } } }
            }
        }, "bridavex-api-accept").apply { isDaemon = true }.start()
        Log.i(TAG, "api: listening on $boundPort")
    }

    fun stop() {
        runCatching { socket?.close() }
        socket = null
        work.shutdownNow()
    }

    private fun one(s: Socket) {
        s.soTimeout = 60_000
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val parts = lines[0].split(" ")
        if (parts.size < 2) return
        val method = parts[0].uppercase()
        val target = parts[1]
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val path = decode(target.substringBefore('?').replace("+", "%2B"))
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val from = s.inetAddress.let { if (it.isLoopbackAddress) "cloud" else it.hostAddress ?: "?" }
        val call = Call(app, method, path, query, headers, requestBody(input, headers), out, from)

        val found = routes.filter { r -> if (r.path.endsWith("/")) path.startsWith(r.path) else path == r.path }
        val route = found.firstOrNull { it.method == "*" || it.method == method }
        var reached = false
        when {
            route != null && !route.open && !keyOk(headers, query) ->
                call.message(401, "Wrong or missing key. Pair the iPhone with Defender again.")
            found.isEmpty() -> call.message(404, "Nothing here.")
            route == null -> call.message(405, "Not with $method.")
            else -> {
                reached = true
                call.rest = path.removePrefix(route.path)
                if (headers["expect"].equals("100-continue", true)) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); out.flush()
                }
                try {
                    route.handle(call)?.let(call::report)
                } catch (e: Unavailable) {
                    if (call.status == 0) call.message(503, e.message ?: "Not available.")
                } catch (e: IllegalArgumentException) {
                    if (call.status == 0) call.message(400, e.message ?: "Bad request.")
                } catch (e: Exception) {
                    Log.w(TAG, "api: ${call.what} failed", e)
                    if (call.status == 0) call.message(500, "Defender couldn't answer: ${e.javaClass.simpleName}")
                }
            }
        }
        val ok = call.status in 1..399
        LinkState.record(call.from, call.what, ok)
        if (reached) after(call.what, ok)
    }

    /** The key as Bearer header (the relay's replay) or ?key= (pages and links). */
    private fun keyOk(headers: Map<String, String>, query: Map<String, String>): Boolean {
        val given = headers["authorization"]?.takeIf { it.startsWith("Bearer ", true) }
            ?.substring(7)?.trim() ?: query["key"] ?: return false
        return MessageDigest.isEqual(given.toByteArray(), LinkState.key(app).toByteArray())
    }

    /** The request line and headers, without the blank line; null when the client went away or
     *  sent more than 16 KB of head. */
    private fun readHead(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        var tail = 0
        while (b.size() < 16 * 1024) {
            val c = input.read()
            if (c < 0) return null
            b.write(c)
            // The last four bytes read, so the blank line (CR LF CR LF) shows as one value.
            tail = (tail shl 8) or c
            if (tail == 0x0d0a0d0a) return b.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r\n\r\n")
        }
        return null
    }

    private fun decode(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun newPool() =
        Executors.newCachedThreadPool { r -> Thread(r, "bridavex-api").apply { isDaemon = true } }

    private companion object { const val TAG = "BridavexLink" }
}
