/*
 * Plays one RTSP stream from a camera on the home network over a single TCP connection, with the
 * RTP media interleaved on it (RFC 2326 §10.12), and feeds an RtspSink. play sends OPTIONS,
 * DESCRIBE, SETUP and PLAY, answering a 401 once with Digest or Basic credentials, then reads
 * frames: channel 0 goes through H264Depacketizer, channel 2 through AacDepacketizer or G711.
 * Access units that start a picture without in-band parameter sets get the SDP's SPS and PPS in
 * front, so a decoder can start there. A probe stops after the first picture. Every way the
 * session ends becomes a Result with a Reason, never an exception.
 */
package dev.a17.bridavex.link

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/** An RTSP client for H.264 cameras, TCP-interleaved only (it works through any Wi-Fi). */
class RtspClient(
    private val url: String,
    private val user: String,
    private val password: String,
    private val log: ((String) -> Unit)? = null,
) {
    /** Why a play ended. */
    enum class Reason {
        /** It played (or a probe saw a picture) and then ended or was cancelled. */
        ENDED,
        /** The camera refused the username or password. */
        AUTH,
        /** Nothing took the connection. */
        UNREACHABLE,
        /** The camera answered a request with an error, or hung up before playing. */
        REFUSED,
        /** Its video is H.265 only. */
        H265,
        /** No H.264 track, or no picture came. */
        NO_VIDEO,
        /** The pictures are larger than the caller lets through. */
        TOO_BIG,
    }

    /** How a play went: [ok] once pictures came and the session ended normally. */
    class Result(val reason: Reason, val detail: String, val pictures: Int, val ms: Long) {
        val ok: Boolean get() = reason == Reason.ENDED && pictures > 0
        override fun toString() = "$reason ($detail), $pictures pictures in ${ms / 1000} s"
    }

    private class Failed(val reason: Reason, msg: String) : Exception(msg)

    private val target = IpUrl.split(url).first
    private var cseq = 0
    private var session: String? = null
    private var challenge: DigestAuth.Challenge? = null
    private var nc = 0

    /**
     * Plays until [cancelled] says so, the camera ends, or (with [probe]) the first picture
     * arrives. [sink] may be null for a probe. Audio is set up only when [listenAudio]; a stream
     * whose SPS gives an edge above [decodeMaxEdge] pixels ends with TOO_BIG.
     */
    fun play(
        sink: RtspSink?, cancelled: () -> Boolean, probe: Boolean = false,
        listenAudio: Boolean = true, decodeMaxEdge: Int = 3840,
    ): Result {
        val t0 = System.currentTimeMillis()
        var pictures = 0
        fun result(reason: Reason, detail: String) =
            Result(reason, detail, pictures, System.currentTimeMillis() - t0).also { log?.invoke("RTSP: $it") }

        val uri = runCatching { URI(target) }.getOrNull()
        val host = uri?.host ?: return result(Reason.UNREACHABLE, "not an rtsp:// address")
        val port = if (uri.port > 0) uri.port else 554
        val sock = Socket()
        try {
            sock.connect(InetSocketAddress(host, port), 4000)
        } catch (e: Exception) {
            runCatching { sock.close() }
            return result(Reason.UNREACHABLE, "nothing answered on $host:$port")
        }
        sock.use {
            val out = sock.getOutputStream()
            val inp = BufferedInputStream(sock.getInputStream(), 65_536)
            sock.soTimeout = 8000
            var playing = false
            try {
                // Some cameras want a login even here; others don't know OPTIONS at all.
                ask(out, inp, "OPTIONS", target, strict = false)
                val describe = ask(out, inp, "DESCRIBE", target, mapOf("Accept" to "application/sdp"))
                val base = describe.headers["content-base"] ?: describe.headers["content-location"] ?: target
                val media = Sdp.parse(describe.body, base)
                val video = media.firstOrNull { it.type == "video" && it.codec == "H264" }
                    ?: return if (media.any { it.type == "video" && (it.codec == "H265" || it.codec == "HEVC") })
                        result(Reason.H265, "its video is H.265")
                    else result(Reason.NO_VIDEO, "no H.264 video offered")
                // Static payload types 0 and 8 need no rtpmap line.
                fun g711(m: Sdp.Media) = m.codec == "PCMU" || m.codec == "PCMA" || (m.codec.isEmpty() && (m.pt == 0 || m.pt == 8))
                val audio = if (!listenAudio || probe || sink == null) null
                    else media.firstOrNull { it.type == "audio" && (it.codec == "MPEG4-GENERIC" || g711(it)) }

                val setup = ask(out, inp, "SETUP", video.control, mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1"))
                session = setup.session
                val withAudio = audio != null && runCatching {
                    ask(out, inp, "SETUP", audio.control, mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=2-3"))
                }.isSuccess
                ask(out, inp, "PLAY", base, mapOf("Range" to "npt=0.000-"))
                playing = true
                log?.invoke("RTSP: playing ${video.codec}" + (if (withAudio) " with ${audio!!.codec.ifEmpty { "G.711" }}" else "") +
                    " in ${System.currentTimeMillis() - t0} ms")
                sink?.started(video, if (withAudio) audio else null)

                val sets = Sdp.parameterSets(video)
                var sized = false
                val h264 = H264Depacketizer { nals, ts ->
                    val types = nals.map { it[0].toInt() and 0x1F }
                    val au = if (5 in types && 7 !in types && sets.size >= 2) sets + nals else nals
                    if (!sized) au.firstOrNull { (it[0].toInt() and 0x1F) == 7 }?.let { sps ->
                        sized = true
                        H264Sps.size(sps)?.let { (w, h) ->
                            if (maxOf(w, h) > decodeMaxEdge) throw Failed(Reason.TOO_BIG, "${w}×$h is above $decodeMaxEdge")
                        }
                    }
                    pictures++
                    sink?.picture(au, ts)
                }
                val aac = if (withAudio && audio!!.codec == "MPEG4-GENERIC") Sdp.aacConfig(audio)?.let { cfg ->
                    AacDepacketizer(audio.fmtp["sizelength"]?.toIntOrNull() ?: 13,
                        audio.fmtp["indexlength"]?.toIntOrNull() ?: 3) { raw ->
                        sink?.aac(Adts.wrap(raw, cfg.sampleRate, cfg.channels, cfg.profile))
                    }
                } else null
                val mu = audio?.let { it.codec == "PCMU" || it.pt == 0 } ?: true

                // Keep-alive at half the session timeout (60 s if unstated), within 5-25 s.
                val keepAliveEvery = ((setup.timeoutSec ?: 60) * 500L).coerceIn(5_000, 25_000)
                var lastKeepAlive = System.currentTimeMillis()
                sock.soTimeout = 10_000
                var ended = "the camera ended the stream"
                while (true) {
                    if (cancelled()) { ended = "stopped"; break }
                    if (probe && pictures > 0) { ended = "probed"; break }
                    if (System.currentTimeMillis() - lastKeepAlive > keepAliveEvery) {
                        send(out, "GET_PARAMETER", base)
                        lastKeepAlive = System.currentTimeMillis()
                    }
                    val b = inp.read()
                    if (b < 0) break
                    // A text message, such as a keep-alive's answer: skipped with its body.
                    if (b != '$'.code) { head(inp, b); continue }
                    val ch = inp.read()
                    val len = (inp.read() shl 8) or inp.read()
                    if (len <= 0) continue
                    val pkt = NestRtsp.readN(inp, len)
                    when (ch) {
                        0 -> h264.feed(pkt)
                        2 -> if (aac != null) aac.feed(pkt)
                            else if (withAudio && g711(audio!!)) payloadStart(pkt)?.let { sink?.pcm(G711.decode(pkt, it, mu), audio.clock) }
                    }
                }
                runCatching { send(out, "TEARDOWN", base) }
                return if (pictures > 0) result(Reason.ENDED, ended) else result(Reason.NO_VIDEO, "no picture came")
            } catch (e: Failed) {
                return result(e.reason, e.message ?: "")
            } catch (e: Exception) {
                // After PLAY a timeout or hang-up ends a stream that may have played well.
                return if (!playing) result(Reason.REFUSED, "${e.javaClass.simpleName} before playing")
                    else if (pictures > 0) result(Reason.ENDED, e.javaClass.simpleName)
                    else result(Reason.NO_VIDEO, "no picture came (${e.javaClass.simpleName})")
            }
        }
    }

    /** One request and its answer; a 401 is answered once with the credentials. */
    private fun ask(out: OutputStream, inp: BufferedInputStream, method: String, target: String,
                    headers: Map<String, String> = emptyMap(), strict: Boolean = true): RtspReply {
        send(out, method, target, headers)
        var (r, auth) = reply(inp)
        if (r.status == 401 && challenge == null && user.isNotEmpty()) {
            challenge = DigestAuth.pick(auth)
            if (challenge != null) {
                send(out, method, target, headers)
                r = reply(inp).first
            }
        }
        if (r.status == 401) throw Failed(Reason.AUTH, "$method refused the login")
        if (r.status != 200 && strict) throw Failed(Reason.REFUSED, "$method → ${r.status}")
        return r
    }

    private fun send(out: OutputStream, method: String, target: String, headers: Map<String, String> = emptyMap()) {
        cseq++
        val req = buildString {
            append("$method $target RTSP/1.0\r\nCSeq: $cseq\r\nUser-Agent: Defender\r\n")
            challenge?.let { append("Authorization: ${DigestAuth.header(it, user, password, method, target, ++nc)}\r\n") }
            session?.let { append("Session: $it\r\n") }
            for ((k, v) in headers) append("$k: $v\r\n")
            append("\r\n")
        }
        out.write(req.toByteArray())
        out.flush()
    }

    /** The next answer, frames racing it skipped, with every WWW-Authenticate value. */
    private fun reply(inp: BufferedInputStream): Pair<RtspReply, List<String>> {
        var b = inp.read()
        while (b == '$'.code) {
            inp.read()
            val len = (inp.read() shl 8) or inp.read()
            if (len > 0) NestRtsp.readN(inp, len)
            b = inp.read()
        }
        if (b < 0) throw EOFException()
        return head(inp, b)
    }

    /** Reads a message head that began with [first], and its body. */
    private fun head(inp: BufferedInputStream, first: Int): Pair<RtspReply, List<String>> {
        val sb = StringBuilder().append(first.toChar())
        while (!sb.endsWith("\r\n\r\n")) {
            val nb = inp.read()
            if (nb < 0) throw EOFException()
            sb.append(nb.toChar())
        }
        val r = RtspReply.parse(sb.toString())
        val body = r.headers["content-length"]?.toIntOrNull()?.takeIf { it > 0 }?.let { String(NestRtsp.readN(inp, it)) } ?: ""
        val auth = sb.split("\r\n").filter { it.startsWith("www-authenticate:", true) }.map { it.substringAfter(':').trim() }
        return RtspReply(r.status, r.headers, body) to auth
    }

    /** Where an RTP packet's payload starts, past the CSRCs and any extension. */
    private fun payloadStart(rtp: ByteArray): Int? {
        if (rtp.size < 12) return null
        var p = 12 + (rtp[0].toInt() and 0x0F) * 4
        if (rtp[0].toInt() and 0x10 != 0 && rtp.size >= p + 4)
            p += 4 + (((rtp[p + 2].toInt() and 0xFF) shl 8) or (rtp[p + 3].toInt() and 0xFF)) * 4
        return p.takeIf { it <= rtp.size }
    }
}
