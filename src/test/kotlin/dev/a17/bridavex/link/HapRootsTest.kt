/*
 * Starts a hapjava bridge root on a free loopback port with freshly generated keys, lets it take
 * unauthenticated requests, and reads its /accessories JSON over plain HTTP. The auth object
 * returns a fixed PIN with the generated MAC, salt and key, and knows no paired users. The test
 * checks that accessory 1 carries an information service whose characteristics hold the strings
 * passed to HapRoots.bridge.
 */
package dev.a17.bridavex.link

import io.github.hapjava.server.HomekitAuthInfo
import io.github.hapjava.server.impl.HapRoots
import io.github.hapjava.server.impl.HomekitServer
import io.github.hapjava.server.impl.http.impl.HomekitHttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HapRootsTest {
    /**
     * Key, salt and MAC are generated anew for each test instance by the server's own helpers.
     */
    private val key = HomekitServer.generateKey()
    private val salt = HomekitServer.generateSalt()
    private val mac = HomekitServer.generateMac()

    private val auth = object : HomekitAuthInfo {
        override fun getPin() = "031-45-154"
        override fun getMac(): String = mac
        override fun getSalt(): java.math.BigInteger = salt
        override fun getPrivateKey() = key
        override fun removeUser(username: String) {}
        // No user is paired, so no user has a public key.
        override fun getUserPublicKey(username: String): ByteArray? = null
    }

    private fun get(url: String): String {
        // The server binds once start's future completes, so early connections are retried.
        repeat(50) {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                return c.inputStream.bufferedReader().readText()
            } catch (e: java.io.IOException) { Thread.sleep(100) }
        }
        error("no answer from $url")
    }

    @Test
    fun bridgeRootServesItsInfoAccessoryOverHttpOnLoopback() {
        val host = InetAddress.getByName("127.0.0.1")
        // Port 0 picks a free port, which is released at once so HomekitHttpServer can bind it.
        val port = ServerSocket(0, 1, host).use { it.localPort }
        val web = HapWeb(HomekitHttpServer(host, port, 1), log = {}, snapshot = { _, _, _ -> null })
        val root = HapRoots.bridge(web, host, auth, "Defender", 2,
            "Maker", "Model X", "SER-1", "1.0", "7")
        root.allowUnauthenticatedRequests(true)
        root.start()
        try {
            val acc = JSONObject(get("http://127.0.0.1:$port/accessories"))
                .getJSONArray("accessories").getJSONObject(0)
            assertEquals(1, acc.getInt("aid"))
            // The information service's characteristics, by their HAP type ids.
            val info = acc.getJSONArray("services").getJSONObject(0).getJSONArray("characteristics")
            // A key is the type's first UUID group without its leading zeros; for example,
            // "00000023-…" becomes "23".
            val byType = (0 until info.length()).map { info.getJSONObject(it) }
                .associate { it.getString("type").substringBefore('-').trimStart('0') to it.opt("value") }
            assertEquals("Defender", byType["23"])
            assertEquals("Maker", byType["20"])
            assertEquals("Model X", byType["21"])
            assertEquals("SER-1", byType["30"])
            assertEquals("1.0", byType["52"])
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            root.stop()
        }
    }
}
