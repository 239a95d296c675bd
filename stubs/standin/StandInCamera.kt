/*
 * STAND-IN: a network camera on loopback, for tests and runs on this machine (a real camera is a
 * device and is not rebuilt). It answers what IpCams asks of a camera:
 *  - ONVIF over HTTP (device and media services): GetSystemDateAndTime, GetDeviceInformation,
 *    GetCapabilities (media only, no event service), GetProfiles (one H.264 profile),
 *    GetStreamUri, GetSnapshotUri; every call but the clock checks the WS-Security
 *    UsernameToken digest and answers a NotAuthorized fault to a wrong login;
 *  - the snapshot, GET /snapshot.jpg behind HTTP Digest, serving the JPEG file chosen by [show];
 *  - RTSP (OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN) behind Digest, playing an
 *    Annex B H.264 file in a loop over TCP-interleaved RTP (channel 0), about 25 pictures a second;
 *  - WS-Discovery: a Probe sent to its UDP port gets a ProbeMatch naming its ONVIF address.
 * Everything listens on 127.0.0.1 only. Start it with start(), stop it with close().
 */
package standin

import dev.a17.bridavex.link.RtpH264
import dev.a17.bridavex.link.TsDemux
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** A camera on 127.0.0.1 serving [stills] (JPEG files) and [stream] (an Annex B H.264 file). */
class StandInCamera(
    private val stills: List<File>,
    private val stream: File,
    val user: String = "admin",
    val password: String = "secret",
    discoveryPort: Int = 0,
) : Closeable {
    private val lo = InetAddress.getByName("127.0.0.1")
    private val http = ServerSocket(0, 50, lo)
    private val rtsp = ServerSocket(0, 50, lo)
    private val udp = DatagramSocket(discoveryPort, lo)
    private val realm = "StandInCamera"
    /**
     * One nonce is made per camera and accepted on every request until it closes; nc and cnonce go
     * into the hash but are never tracked, so an Authorization header that passed once keeps
     * passing, and the server never marks a nonce stale as RFC 7616 allows.
     */
    private val nonce = UUID.randomUUID().toString().replace("-", "")
    private val endpoint = "urn:uuid:" + UUID.randomUUID()
    @Volatile private var shown = 0
    @Volatile private var closed = false

    val xaddr get() = "http://127.0.0.1:${http.localPort}/onvif/device_service"
    val rtspUrl get() = "rtsp://127.0.0.1:${rtsp.localPort}/stream1"
    val snapshotUrl get() = "http://127.0.0.1:${http.localPort}/snapshot.jpg"
    val discoveryPort get() = udp.localPort

    /** Serves [stills][index] from now on. */
    fun show(index: Int) { shown = index }

    fun start(): StandInCamera {
        accept(http) { serveHttp(it) }
        accept(rtsp) { serveRtsp(it) }
        Thread({
            val buf = ByteArray(65_000)
            while (!closed) runCatching {
                val p = DatagramPacket(buf, buf.size)
                udp.receive(p)
                val probe = String(p.data, 0, p.length)
                // Any datagram holding a Probe element gets a ProbeMatch, whatever Types or Scopes
                // it asks for, whereas WS-Discovery has a service answer only a probe whose types
                // and scopes it matches.
                if (probe.contains("Probe>") || probe.contains(":Probe ")) {
                    val id = Regex("MessageID>([^<]*)<").find(probe)?.groupValues?.get(1) ?: ""
                    val answer = probeMatch(id).toByteArray()
                    udp.send(DatagramPacket(answer, answer.size, p.address, p.port))
                }
            }
        }, "standin-discovery").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        closed = true
        runCatching { http.close() }; runCatching { rtsp.close() }; runCatching { udp.close() }
    }

    private fun accept(server: ServerSocket, serve: (Socket) -> Unit) =
        Thread({
            while (!closed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ s.use { runCatching { serve(it) } } }, "standin-conn").apply { isDaemon = true }.start()
            }
        }, "standin-accept").apply { isDaemon = true }.start()

    // ── HTTP: ONVIF and the snapshot ───────────────────────────────────────

    private fun serveHttp(s: Socket) {
        val inp = BufferedInputStream(s.getInputStream())
        val (line, headers) = head(inp) ?: return
        val body = headers["content-length"]?.toIntOrNull()?.let { String(inp.readNBytes(it)) } ?: ""
        val (method, path) = line.split(' ').let { it[0] to it.getOrElse(1) { "/" } }
        val out = s.getOutputStream()
        when {
            method == "GET" && path == "/snapshot.jpg" ->
                if (!digestOk(headers["authorization"], method)) respond(out, "HTTP/1.1 401 Unauthorized", challenge(), ByteArray(0))
                else respond(out, "HTTP/1.1 200 OK", "Content-Type: image/jpeg\r\n", stills[shown].readBytes())
            method == "POST" && path.startsWith("/onvif/") -> {
                val (status, xml) = soap(body)
                respond(out, status, "Content-Type: application/soap+xml; charset=utf-8\r\n", envelope(xml).toByteArray())
            }
            else -> respond(out, "HTTP/1.1 404 Not Found", "", ByteArray(0))
        }
    }

    private fun respond(out: OutputStream, status: String, headers: String, body: ByteArray) {
        out.write("$status\r\n${headers}Content-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body); out.flush()
    }

    /** (status line, body XML) for one SOAP request. */
    private fun soap(req: String): Pair<String, String> {
        val ok = "HTTP/1.1 200 OK"
        // The operation is picked by finding its name anywhere in the request body, not by reading
        // the SOAP action or the Body element.
        if ("GetSystemDateAndTime" in req) {
            val f = SimpleDateFormat("yyyy M d H m s", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val t = f.format(Date()).split(' ')
            return ok to "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:UTCDateTime>" +
                "<tt:Time><tt:Hour>${t[3]}</tt:Hour><tt:Minute>${t[4]}</tt:Minute><tt:Second>${t[5]}</tt:Second></tt:Time>" +
                "<tt:Date><tt:Year>${t[0]}</tt:Year><tt:Month>${t[1]}</tt:Month><tt:Day>${t[2]}</tt:Day></tt:Date>" +
                "</tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"
        }
        if (!tokenOk(req)) return "HTTP/1.1 400 Bad Request" to "<s:Fault><s:Code><s:Value>s:Sender</s:Value>" +
            "<s:Subcode><s:Value>ter:NotAuthorized</s:Value></s:Subcode></s:Code>" +
            "<s:Reason><s:Text xml:lang=\"en\">Sender not Authorized</s:Text></s:Reason></s:Fault>"
        val media = "http://127.0.0.1:${http.localPort}/onvif/media_service"
        // A Receiver fault goes out here with HTTP 400, whereas the SOAP 1.2 HTTP binding sends
        // 400 only for Sender faults and 500 for others.
        return when {
            "GetDeviceInformation" in req -> ok to "<tds:GetDeviceInformationResponse><tds:Manufacturer>Loopback</tds:Manufacturer>" +
                "<tds:Model>StandIn</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion>" +
                "<tds:SerialNumber>SI-0001</tds:SerialNumber></tds:GetDeviceInformationResponse>"
            "GetCapabilities" in req -> ok to "<tds:GetCapabilitiesResponse><tds:Capabilities>" +
                "<tt:Media><tt:XAddr>$media</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>"
            "GetProfiles" in req -> ok to "<trt:GetProfilesResponse><trt:Profiles token=\"main\"><tt:Name>main</tt:Name>" +
                "<tt:VideoSourceConfiguration token=\"vsc\"><tt:SourceToken>vs1</tt:SourceToken></tt:VideoSourceConfiguration>" +
                "<tt:VideoEncoderConfiguration token=\"vec\"><tt:Encoding>H264</tt:Encoding>" +
                "<tt:Resolution><tt:Width>160</tt:Width><tt:Height>96</tt:Height></tt:Resolution>" +
                "</tt:VideoEncoderConfiguration></trt:Profiles></trt:GetProfilesResponse>"
            "GetStreamUri" in req -> ok to "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>$rtspUrl</tt:Uri>" +
                "</trt:MediaUri></trt:GetStreamUriResponse>"
            "GetSnapshotUri" in req -> ok to "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>$snapshotUrl</tt:Uri>" +
                "</trt:MediaUri></trt:GetSnapshotUriResponse>"
            else -> "HTTP/1.1 400 Bad Request" to "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code>" +
                "<s:Reason><s:Text xml:lang=\"en\">Action not supported</s:Text></s:Reason></s:Fault>"
        }
    }

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:ter=\"http://www.onvif.org/ver10/error\"" +
        " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"" +
        " xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body>$body</s:Body></s:Envelope>"

    /** The UsernameToken's PasswordDigest: Base64(SHA-1(nonce + created + password)). */
    private fun tokenOk(req: String): Boolean {
        fun tag(name: String) = Regex("<(?:\\w+:)?$name[^>]*>([^<]*)</").find(req)?.groupValues?.get(1)?.trim()
        // Created is only hashed, never compared with the clock, and nonces are not remembered;
        // the WS-Security UsernameToken profile advises rejecting stale timestamps and reused
        // nonces.
        val nonce = tag("Nonce")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return false
        val created = tag("Created") ?: return false
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + password.toByteArray())
        return tag("Username") == user && tag("Password") == Base64.getEncoder().encodeToString(digest)
    }

    // ── Digest, shared by the snapshot and RTSP ────────────────────────────

    private fun challenge() = "WWW-Authenticate: Digest realm=\"$realm\", nonce=\"$nonce\", qop=\"auth\"\r\n"

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun digestOk(header: String?, method: String): Boolean {
        if (header == null || !header.startsWith("Digest ", true)) return false
        val p = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""").findAll(header)
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        if (p["username"] != user || p["nonce"] != nonce) return false
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("$method:${p["uri"]}")
        val want = if (p["qop"] != null) md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2") else md5("$ha1:$nonce:$ha2")
        return p["response"] == want
    }

    /** A message head: its first line and lowercased headers; null at end of stream. */
    private fun head(inp: BufferedInputStream): Pair<String, Map<String, String>>? {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n")) { val b = inp.read(); if (b < 0) return null; sb.append(b.toChar()) }
        val lines = sb.split("\r\n").filter { it.isNotEmpty() }
        return lines[0] to lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    }

    // ── RTSP ───────────────────────────────────────────────────────────────

    private fun serveRtsp(s: Socket) {
        val inp = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        val nals = TsDemux.nals(stream.readBytes())
        val sps = nals.first { it[0].toInt() and 0x1F == 7 }
        val pps = nals.first { it[0].toInt() and 0x1F == 8 }
        var player: Thread? = null
        try {
            while (true) {
                val (line, h) = head(inp) ?: break
                h["content-length"]?.toIntOrNull()?.let { inp.readNBytes(it) }
                val (method, url) = line.split(' ').let { it[0] to it.getOrElse(1) { "" } }
                val cseq = "CSeq: ${h["cseq"]}\r\n"
                fun reply(status: String, extra: String = "", body: String = "") = synchronized(out) {
                    out.write(("RTSP/1.0 $status\r\n$cseq$extra" + (if (body.isEmpty()) "" else "Content-Length: ${body.length}\r\n") +
                        "\r\n$body").toByteArray()); out.flush()
                }
                if (method != "OPTIONS" && !digestOk(h["authorization"], method)) { reply("401 Unauthorized", challenge()); continue }
                // Every connection gets the same session id, and SETUP answers TCP interleaved
                // channels 0-1 without reading the client's Transport header, where RFC 2326 has
                // the server answer with the transport the client asked for or refuse it.
                val session = "Session: 5eed1e55;timeout=60\r\n"
                when (method) {
                    "OPTIONS" -> reply("200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n")
                    "DESCRIBE" -> reply("200 OK", "Content-Base: $rtspUrl/\r\nContent-Type: application/sdp\r\n",
                        "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=StandIn\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n" +
                        "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;sprop-parameter-sets=" +
                        Base64.getEncoder().encodeToString(sps) + "," + Base64.getEncoder().encodeToString(pps) +
                        "\r\na=control:trackID=0\r\n")
                    "SETUP" -> reply("200 OK", session + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
                    "PLAY" -> { reply("200 OK", session); if (player == null) player = play(out, nals) }
                    "GET_PARAMETER" -> reply("200 OK", session)
                    "TEARDOWN" -> { reply("200 OK", session); break }
                    else -> reply("501 Not Implemented")
                }
            }
        } finally {
            player?.interrupt()
        }
    }

    /** Sends the file's pictures in a loop, one access unit per VCL NAL, 40 ms apart. */
    private fun play(out: OutputStream, nals: List<ByteArray>) = Thread({
        val rtp = RtpH264(0x5151L, 96, 1400)
        var ts = 0L
        try {
            while (!closed) {
                val au = ArrayList<ByteArray>()
                for (n in nals) {
                    au += n
                    // Each slice NAL closes an access unit, so a picture coded as several slices
                    // goes out as several pictures 3600 ticks (40 ms at 90 kHz) apart, whereas an
                    // H.264 camera gives all slices of one picture the same RTP timestamp.
                    if (n[0].toInt() and 0x1F !in 1..5) continue
                    synchronized(out) {
                        for (p in rtp.packetize(au, ts)) {
                            out.write(byteArrayOf('$'.code.toByte(), 0, (p.size shr 8).toByte(), p.size.toByte())); out.write(p)
                        }
                        out.flush()
                    }
                    au.clear(); ts += 3600
                    Thread.sleep(40)
                }
            }
        } catch (_: Exception) {}
    }, "standin-rtp").apply { isDaemon = true; start() }

    private fun probeMatch(relatesTo: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
        " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">" +
        "<s:Header><a:MessageID>uuid:${UUID.randomUUID()}</a:MessageID><a:RelatesTo>$relatesTo</a:RelatesTo>" +
        "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header>" +
        "<s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>$endpoint</a:Address></a:EndpointReference>" +
        "<d:Types>dn:NetworkVideoTransmitter</d:Types>" +
        "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/Stand-in%20Camera " +
        "onvif://www.onvif.org/hardware/StandIn</d:Scopes><d:XAddrs>$xaddr</d:XAddrs>" +
        "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>"
}

/** Runs the stand-in camera until killed: args are the H.264 file, then one or more JPEG files. */
fun main(args: Array<String>) {
    val cam = StandInCamera(args.drop(1).map(::File), File(args[0]), discoveryPort = 3702).start()
    println("ONVIF ${cam.xaddr}\nRTSP ${cam.rtspUrl}\nsnapshot ${cam.snapshotUrl}\nlogin ${cam.user} / ${cam.password}")
    Thread.currentThread().join()
}
