/*
 * Stand-in for the cloud relay that Cloud dials (not rebuilt here): a small WebSocket server on
 * loopback that passes frames between the device connection and the phone connections of the same
 * id. It opens nothing sealed; it only routes:
 *  - /v1/ws?role=device&id=<home id> with "Authorization: Bearer <credential>": the first
 *    credential seen for an id is kept, and a device presenting another one is closed with 4401;
 *  - /v1/ws?role=phone&id=<home id>: each phone connection gets a name, put as "from" on the
 *    frames it sends to the device; device frames with "to" go to that phone only, the rest
 *    (pushes, blobs) to every phone of the id, or wait for the next phone to connect;
 *  - a phone's "req" while no device is connected waits, and reaches the device as one
 *    {"t":"queued","items":[{rid, box}…]} frame when it connects.
 */
package dev.a17.bridavex.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class Relay(private val port: Int = 0) {
    private var server: ServerSocket? = null
    private val devices = ConcurrentHashMap<String, Conn>()
    private val phones = ConcurrentHashMap<String, CopyOnWriteArrayList<Conn>>()
    private val credentials = ConcurrentHashMap<String, String>()
    private val heldReqs = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val heldPushes = ConcurrentHashMap<String, MutableList<String>>()
    private val names = AtomicInteger()

    /** The address to give Cloud.setUrl. */
    val url: String get() = "http://127.0.0.1:${server!!.localPort}"

    fun start(): Relay {
        val ss = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        }
        server = ss
        Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: Exception) { break }
                Thread({ runCatching { serve(s) }; runCatching { s.close() } }, "relay-conn")
                    .apply { isDaemon = true }.start()
            }
        }, "relay-accept").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        runCatching { server?.close() }
        (devices.values + phones.values.flatten()).forEach { it.close(1001) }
    }

    /** One WebSocket connection: the handshake, then frames until it closes. */
    private fun serve(s: Socket) {
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val target = lines[0].split(" ").getOrNull(1) ?: return
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val q = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val wsKey = headers["sec-websocket-key"]
        val id = q["id"].orEmpty()
        val role = q["role"]
        val out = s.getOutputStream()
        if (target.substringBefore('?') != "/v1/ws" || wsKey == null || id.isEmpty() ||
            (role != "device" && role != "phone")) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        out.flush()

        val conn = Conn(out, if (role == "phone") "phone-${names.incrementAndGet()}" else "device")
        if (role == "device") {
            val bearer = headers["authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
            if (credentials.putIfAbsent(id, bearer).let { it != null && it != bearer }) {
                conn.close(4401); return
            }
            devices.put(id, conn)?.close(1000)
            heldReqs.remove(id)?.takeIf { it.isNotEmpty() }?.let { items ->
                conn.text(JSONObject().put("t", "queued").put("items", JSONArray(items)).toString())
            }
        } else {
            phones.getOrPut(id) { CopyOnWriteArrayList() }.add(conn)
            heldPushes.remove(id)?.forEach(conn::text)
        }
        try {
            read(input, conn) { text -> if (role == "device") fromDevice(id, text) else fromPhone(id, conn, text) }
        } finally {
            if (role == "device") devices.remove(id, conn) else phones[id]?.remove(conn)
        }
    }

    private fun fromPhone(id: String, phone: Conn, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        m.put("from", phone.name)
        val device = devices[id]
        if (device != null) device.text(m.toString())
        else if (m.optString("t") == "req") synchronized(heldReqs) {
            heldReqs.getOrPut(id) { mutableListOf() }
                .add(JSONObject().put("rid", m.optString("rid")).put("box", m.optString("box")))
        }
    }

    private fun fromDevice(id: String, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        val to = m.optString("to")
        val all = phones[id].orEmpty()
        if (to.isNotEmpty()) { all.firstOrNull { it.name == to }?.text(text); return }
        // A device's "jev" asks the relay itself, which has nothing to answer with here.
        if (m.optString("t") == "jev") return
        if (all.isEmpty()) synchronized(heldPushes) { heldPushes.getOrPut(id) { mutableListOf() }.add(text) }
        else all.forEach { it.text(text) }
    }

    /** Reads frames (unmasking the client's), joins fragments, answers pings and closes, and
     *  hands each whole text or binary message to [onText]. */
    private fun read(input: DataInputStream, conn: Conn, onText: (String) -> Unit) {
        val msg = ByteArrayOutputStream()
        while (true) {
            val b0 = input.read()
            if (b0 < 0) return
            val b1 = input.readUnsignedByte()
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong()
            else if (len == 127L) len = input.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also(input::readFully) else null
            val payload = ByteArray(len.toInt()).also(input::readFully)
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (b0 and 0x0f) {
                0, 1, 2 -> {
                    msg.write(payload)
                    if (b0 and 0x80 != 0) { onText(msg.toString("UTF-8")); msg.reset() }
                }
                8 -> { conn.close(1000); return }
                9 -> conn.frame(0xA, payload)
            }
        }
    }

    private fun readHead(input: DataInputStream): String? {
        val b = ByteArrayOutputStream()
        var tail = 0
        while (b.size() < 16 * 1024) {
            val c = input.read()
            if (c < 0) return null
            b.write(c)
            tail = (tail shl 8) or c
            if (tail == 0x0d0a0d0a) return b.toString("ISO-8859-1").trimEnd()
        }
        return null
    }

    /** One open connection; writes are serialised so frames never interleave. */
    private class Conn(private val out: OutputStream, val name: String) {
        @Volatile private var closed = false

        fun text(s: String) = frame(0x1, s.toByteArray())

        @Synchronized
        fun frame(opcode: Int, payload: ByteArray) {
            if (closed) return
            runCatching {
                val n = payload.size
                out.write(0x80 or opcode)
                when {
                    n < 126 -> out.write(n)
                    n < 65536 -> { out.write(126); out.write(n ushr 8); out.write(n and 0xff) }
                    else -> { out.write(127); for (i in 7 downTo 0) out.write(((n.toLong() ushr (8 * i)) and 0xff).toInt()) }
                }
                out.write(payload); out.flush()
            }.onFailure { closed = true }
        }

        fun close(code: Int) {
            frame(0x8, byteArrayOf((code ushr 8).toByte(), code.toByte()))
            closed = true
        }
    }
}
