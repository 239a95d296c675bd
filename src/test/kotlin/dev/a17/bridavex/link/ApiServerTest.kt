/*
 * Runs a real ApiServer on a free loopback port with four routes and drives it over
 * HttpURLConnection. It checks key checking, routing, error codes, a route open without a key, and
 * body framing. The last constructor argument records each request it is told about, with its ok
 * flag. LinkState.log also records refused requests, so the two can be compared. Both are written
 * after the answer is sent, which is why settled polls for up to two seconds before asserting.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiServerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private val heard = mutableListOf<Pair<String, Boolean>>()

    @Before
    fun up() {
        // Port 0 lets the system pick a free port, and boundPort reads it back for the calls.
        server = ApiServer(ctx, 0, listOf(
            Route("GET", "/v1/ring") { Report("rang", JSONObject().put("ringing", true)) },
            Route("POST", "/v1/echo/") { c -> Report(c.rest, JSONObject().put("body", c.bodyText())) },
            Route("GET", "/v1/off") { throw Unavailable("Camera is off.") },
            Route("POST", "/v1/sealed", open = true) { c -> c.message(200, "sealed ${c.query["rid"]}"); null },
        )) { what, ok -> synchronized(heard) { heard += what to ok } }
        server.start()
    }

    @After
    fun down() = server.stop()

    private fun call(path: String, method: String = "GET", bearer: String? = null, body: String? = null,
                     chunked: Boolean = false): Pair<Int, JSONObject> {
        val c = URL("http://127.0.0.1:${server.boundPort}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            // A chunk size of 3 splits the body into several chunks and exercises the server's
            // chunked reader.
            if (chunked) c.setChunkedStreamingMode(3)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // HttpURLConnection offers only the error stream for codes from 400 up, and the server
        // sends a JSON body either way.
        val text = (if (code >= 400) c.errorStream else c.inputStream).use { it.readBytes().toString(Charsets.UTF_8) }
        return code to JSONObject(text)
    }

    /** The server logs a request just after answering it. */
    private fun <T> settled(read: () -> T, want: (T) -> Boolean): T {
        val until = System.currentTimeMillis() + 2_000
        while (!want(read()) && System.currentTimeMillis() < until) Thread.sleep(10)
        return read()
    }

    @Test
    fun requestsWithoutTheRightKeyAreRefusedAndLogged() {
        val key = LinkState.key(ctx)
        // No key, a wrong 64-character bearer and a wrong query key each give 401.
        assertEquals(401, call("/v1/ring").first)
        assertEquals(401, call("/v1/ring", bearer = "0".repeat(64)).first)
        assertEquals(401, call("/v1/ring?key=wrong").first)
        val refused = settled({ LinkState.log }) { it.size >= 3 }.first()
        assertFalse(refused.ok)
        assertEquals("GET /v1/ring", refused.what)
        // The relay replays on loopback, so a loopback caller is logged as the cloud.
        assertEquals("cloud", refused.from)
        // Refused calls reach the log but never the route callback.
        assertTrue(heard.isEmpty())

        val (code, json) = call("/v1/ring", bearer = key)
        assertEquals(200, code)
        assertTrue(json.getBoolean("ringing"))
        assertEquals("rang", json.getString("message"))
        // The key works as a query parameter as well as a bearer.
        assertEquals(200, call("/v1/ring?key=$key").first)
        assertTrue(settled({ LinkState.log.first() }) { it.ok }.ok)
        // Both ok rings, by bearer and by query key, reach the callback with ok set.
        assertEquals(listOf("GET /v1/ring" to true, "GET /v1/ring" to true),
            settled({ synchronized(heard) { heard.toList() } }) { it.size == 2 })
    }

    @Test
    fun routesMatchByPathAndMethodAndReadTheBody() {
        val key = LinkState.key(ctx)
        // The "/v1/echo/" prefix matches, and the remainder "a%20b" reaches the handler decoded as
        // "a b", which it returns as the message.
        val (code, json) = call("/v1/echo/a%20b", "POST", key, "hello")
        assertEquals(200, code)
        assertEquals("a b", json.getString("message"))
        assertEquals("hello", json.getString("body"))
        assertEquals("chunked body", call("/v1/echo/x", "POST", key, "chunked body", chunked = true).second.getString("body"))
        // GET on a POST-only path gives 405; an unknown path gives 404.
        assertEquals(405, call("/v1/echo/x", bearer = key).first)
        assertEquals(404, call("/v1/nothing", bearer = key).first)
        // Unavailable thrown in a handler becomes 503, with its text as the message.
        val (off, why) = call("/v1/off", bearer = key)
        assertEquals(503, off)
        assertEquals("Camera is off.", why.getString("message"))
        // A sealed request proves itself with its seal, so it needs no key.
        assertEquals("sealed ab", call("/v1/sealed?rid=ab", "POST", body = "box").second.getString("message"))
    }

    @Test
    fun requestBodyStopsAtItsLengthOrLastChunk() {
        fun body(raw: String, headers: Map<String, String>) =
            requestBody(ByteArrayInputStream(raw.toByteArray()), headers).readBytes().toString(Charsets.UTF_8)
        // content-length 5 cuts "hello world" to "hello".
        assertEquals("hello", body("hello world", mapOf("content-length" to "5")))
        // With neither a length nor chunking, the body is empty.
        assertEquals("", body("hello", emptyMap()))
        // Chunked encoding wins over content-length: 5 and 6 bytes are read, reading stops at the
        // zero chunk, and "NEXT" is left unread.
        assertEquals("hello world", body("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\nNEXT", mapOf("transfer-encoding" to "chunked", "content-length" to "3")))
    }
}
