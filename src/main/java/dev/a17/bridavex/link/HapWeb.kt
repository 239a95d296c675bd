/*
 * Wraps a HomeKit web handler so that every connection it creates goes through Conn. After the
 * session upgrade, Conn handles two kinds of request itself and forwards everything else to the
 * wrapped connection. start gives the inner handler a factory that wraps each connection, while
 * stop and resetConnections pass straight through. Image snapshots come from the snapshot
 * callback. Writes that ask for a write response are replayed to the library as a plain PUT, then
 * a GET of the same ids. Resp and Req are small in-memory response and request objects used for
 * those answers and replays.
 */
package dev.a17.bridavex.link

import android.util.Log
import io.github.hapjava.server.HomekitWebHandler
import io.github.hapjava.server.impl.http.HomekitClientConnection
import io.github.hapjava.server.impl.http.HomekitClientConnectionFactory
import io.github.hapjava.server.impl.http.HttpMethod
import io.github.hapjava.server.impl.http.HttpRequest
import io.github.hapjava.server.impl.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the library's [HomekitWebHandler]. Once a connection is upgraded it serves
 * `/resource` as a JPEG snapshot and answers `/characteristics` writes that ask for
 * a write response; everything else goes to the library.
 */
class HapWeb(
    private val inner: HomekitWebHandler,
    private val log: (String) -> Unit = { Log.i("BridavexLink", it) },
    private val snapshot: (aid: Int, w: Int, h: Int) -> ByteArray?,
) : HomekitWebHandler {

    // The lambda wraps each connection the library's factory creates, so every request reaches
    // Conn.handleRequest.
    override fun start(factory: HomekitClientConnectionFactory): CompletableFuture<Int> =
        inner.start { c -> Conn(factory.createConnection(c)) }

    override fun stop() = inner.stop()
    override fun resetConnections() = inner.resetConnections()

    inner class Conn(private val c: HomekitClientConnection) : HomekitClientConnection {
        // Set once a response reports doUpgrade and never cleared. Until then both intercepts are
        // off and all traffic goes to the library. It is volatile so a value set on one thread is
        // seen on the next request.
        @Volatile private var upgraded = false

        override fun handleRequest(request: HttpRequest): HttpResponse {
            val t = System.currentTimeMillis()
            // If reading the method throws, m is null, which matches neither intercept and is
            // logged as "null".
            val m = runCatching { request.method }.getOrNull()
            val r = when {
                upgraded && request.uri == "/resource" && m == HttpMethod.POST -> resource(request.body)
                upgraded && request.uri == "/characteristics" && m == HttpMethod.PUT -> put(request.body)
                else -> c.handleRequest(request)
            }
            // The flag is set only after routing, so the request whose response triggers the
            // upgrade is still handled by the library.
            if (r.doUpgrade()) upgraded = true
            // only non-GET requests and errors are logged
            if (m != HttpMethod.GET || r.statusCode >= 400)
                log("hap: $m ${request.uri} → ${r.statusCode} (${System.currentTimeMillis() - t} ms)")
            return r
        }

        private fun resource(body: ByteArray): HttpResponse {
            // A body that is not JSON gives null and so a 400. Example:
            // {"resource-type":"image","aid":2,"image-width":640,"image-height":480} calls
            // snapshot(2, 640, 480). A missing width or height becomes 0, and a missing aid
            // becomes 1.
            val q = runCatching { JSONObject(String(body)) }.getOrNull()
            return if (q != null && q.optString("resource-type") == "image") {
                val jpg = runCatching {
                    snapshot(
                        q.optInt("aid", 1),
                        q.optInt("image-width"), q.optInt("image-height"),
                    )
                }.getOrElse {
                    // a failed snapshot is logged and answered with 500
                    log("homekit: snapshot failed (${it.javaClass.simpleName})")
                    null
                }
                // A null JPEG, whether returned by the callback or caused by a throw, becomes a
                // 500 with an empty body.
                if (jpg != null) Resp(200, jpg, "image/jpeg")
                else Resp(500, ByteArray(0), "text/plain")
            } else Resp(400, ByteArray(0), "text/plain")
        }

        /**
         * Hands the write to the library. When any entry asks for a write response
         * ("r"), reads those characteristics back and answers 207 with status 0 for
         * every one of them.
         */
        private fun put(body: ByteArray): HttpResponse {
            // The original request is never forwarded itself, so this copy carries the same body
            // to the library.
            val req = Req("/characteristics", HttpMethod.PUT, body)
            // not the usual shape → let the library answer, never us
            val ids = runCatching { JSONObject(String(body)).getJSONArray("characteristics") }
                .getOrNull()
                ?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
                ?.filter { it.optBoolean("r") }
                ?: return c.handleRequest(req)
            // Unparseable JSON, a missing array, or no entry with "r" true all leave the answer to
            // the library.
            if (ids.isEmpty()) return c.handleRequest(req)

            // run the callbacks; if they themselves refused, don't mask it
            val r = c.handleRequest(req)
            // Only after a 2xx write is the read-back GET issued.
            if (r.statusCode !in 200..299) return r

            // Example: entries {aid:1,iid:10,r:true} and {aid:1,iid:11,r:true} give the query
            // "?id=1.10,1.11". A missing aid or iid becomes 0.
            val arg = ids.joinToString(",") { "${it.optInt("aid")}.${it.optInt("iid")}" }
            val rr = c.handleRequest(Req("/characteristics?id=$arg", HttpMethod.GET))
            val chars = runCatching {
                val buf = rr.body
                // Copies the remaining bytes out of the GET response. Any parse failure falls back
                // to an empty array, which still yields a 207 with an empty list.
                val b = ByteArray(buf.remaining()).also(buf::get)
                JSONObject(String(b)).getJSONArray("characteristics")
            }.getOrNull() ?: JSONArray()
            // Each returned entry gets status 0 whatever happened to it, and keeps the value the
            // GET returned.
            for (i in 0 until chars.length()) chars.getJSONObject(i).put("status", 0)
            val out = JSONObject().put("characteristics", chars).toString().toByteArray()
            return Resp(207, out, "application/hap+json")
        }

        // The connection's remaining methods delegate to the wrapped connection unchanged.
        override fun close() = c.close()
        override fun decryptRequest(ciphertext: ByteArray) = c.decryptRequest(ciphertext)
        override fun encryptResponse(plaintext: ByteArray) = c.encryptResponse(plaintext)
        override fun outOfBand(message: HttpResponse) = c.outOfBand(message)
    }

    private class Resp(private val code: Int, private val bytes: ByteArray, private val type: String) :
        HttpResponse {
        override fun getStatusCode() = code
        /**
         * Each call wraps the same array in a new buffer, so reading one buffer does not exhaust
         * later calls.
         */
        override fun getBody(): ByteBuffer = ByteBuffer.wrap(bytes)
        override fun getHeaders(): Map<String, String> = mapOf("Content-Type" to type)
    }

    // The body defaults to empty, which the GET read-back relies on.
    class Req(
        private val uri: String,
        private val method: HttpMethod,
        private val body: ByteArray = ByteArray(0),
    ) : HttpRequest {
        override fun getUri(): String = uri
        override fun getBody(): ByteArray = body
        override fun getMethod(): HttpMethod = method
    }
}
