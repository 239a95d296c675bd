/*
 * Streams a camera's live view over one TLS socket. run starts a session through NestLink, sends
 * OPTIONS, DESCRIBE, SETUP and PLAY, then reads interleaved frames, sending channel 0 to an H.264
 * depacketizer and channel 2 to an AAC one, both of which feed a LiveSink. stream supplies a sink
 * that writes an HTTP header on the first picture, then muxes pictures and ADTS audio into
 * MPEG-TS. Requests and media share the socket, so replies and frames are each skipped where the
 * other is expected. However the session ends, the socket is closed and the session is stopped on
 * a background thread.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.jvm.internal.Ref

/**
 * Live view through Google's RTSP server over TLS, TCP-interleaved (RTP
 * over the RTSP socket), so DESCRIBE/SETUP/PLAY and the media share one
 * connection. H.264 + AAC go out as a live MPEG-TS.
 *
 * The session lasts minutes: [NestLink.rtspExtend] re-fetches it a minute
 * before it expires, in the background.
 */
internal object NestRtsp {

    private const val TAG = "BridavexLink"

    /** Stream [device] into [out] as an HTTP response carrying MPEG-TS. */
    fun stream(ctx: Context, device: String, out: OutputStream, delivered: () -> Unit): String? {
        // The header is written once, on the first picture (see StreamSink); if no picture ever
        // comes, nothing reaches out and the caller gets run's message instead.
        val sink = StreamSink(Ref.BooleanRef(), BufferedOutputStream(out, 65_536), Ref.ObjectRef(), Ref.LongRef(), delivered)
        // cancelled is always false here, so the stream ends only when the server stops, the
        // socket fails or a write to out throws inside run's try.
        return run(ctx, device, tick = delivered, cancelled = { false }, sink)
    }

    /**
     * The whole RTSP session, feeding [sink], until [cancelled] or the
     * stream ends. Returns null once pictures were delivered, otherwise a
     * message saying why none came.
     */
    fun run(
        ctx: Context,
        device: String,
        tick: () -> Unit,
        cancelled: () -> Boolean,
        sink: LiveSink,
    ): String? {
        // desc is reassigned by the background extension, so the final stop uses the newest
        // session.
        var desc = NestLink.rtspStart(ctx, device)
            ?: return "Google didn't start the live view (${NestLink.lastProblem() ?: "no answer"})."
        val base = URI(desc.url)
        val t0 = System.currentTimeMillis()

        var pictures = 0
        // A URI without a port reports -1, so 443 is used; the 15 s timeout also covers the
        // handshake.
        val sock = try {
            (SSLSocketFactory.getDefault()
                .createSocket(base.host, if (base.port > 0) base.port else 443) as SSLSocket)
                .apply {
                    soTimeout = 15_000
                    startHandshake()
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(base.host, session)) {
                        close(); throw SSLPeerUnverifiedException("Certificate does not match ${base.host}")
                    }
                }
        } catch (e: Exception) {
            // The session already exists, so it is stopped even though the socket never connected.
            stop(ctx, device, desc); return "Couldn't reach Google's video server."
        }
        val out = sock.getOutputStream()
        val inp = BufferedInputStream(sock.getInputStream(), 65_536)

        var cseq = 0
        var session: String? = null

        // CSeq counts every request, keep-alives included; the Session header appears only after
        // SETUP sets session.
        fun send(method: String, target: String, headers: Map<String, String> = emptyMap()) {
            cseq++
            val req = buildString {
                append("$method $target RTSP/1.0\r\nCSeq: $cseq\r\nUser-Agent: Defender\r\n")
                session?.let { append("Session: $it\r\n") }
                for ((k, v) in headers) append("$k: $v\r\n")
                append("\r\n")
            }
            synchronized(out) {
                out.write(req.toByteArray())
                out.flush()
            }
        }
        // Reads the header byte by byte up to the blank line, then exactly content-length bytes of
        // body; end of stream throws EOFException.
        fun reply(): RtspReply {
            var b = inp.read()
            while (b == '$'.code) { skipFrame(inp); b = inp.read() } // a frame racing the reply on the wire
            if (b < 0) throw EOFException()
            val sb = StringBuilder().append(b.toChar())
            while (!sb.endsWith("\r\n\r\n")) {
                val nb = inp.read()
                if (nb < 0) throw EOFException()
                sb.append(nb.toChar())
            }
            val r = RtspReply.parse(sb.toString())
            val body = r.headers["content-length"]?.toIntOrNull()?.let {
                if (it > 0) String(readN(inp, it)) else ""
            } ?: ""
            return RtspReply(r.status, r.headers, body)
        }
        // Ticking on both sides of the round trip reports progress during a slow handshake; any
        // non-200 status throws RtspFailed.
        fun ask(method: String, target: String, headers: Map<String, String> = emptyMap()): RtspReply {
            tick()
            send(method, target, headers)
            val r = reply()
            tick()
            if (r.status != 200) throw RtspFailed("$method → ${r.status}")
            return r
        }

        var refusal: String? = null
        try {
            val target = desc.url
            ask("OPTIONS", target)

            val describe = ask("DESCRIBE", target, mapOf("Accept" to "application/sdp"))
            // content-base, when present, is the base that relative control URLs are resolved
            // against.
            val media = Sdp.parse(describe.body, describe.headers["content-base"] ?: target)
            // This return happens inside try, so finally still closes the socket and stops the
            // session.
            val video = media.firstOrNull { it.type == "video" && it.codec == "H264" }
                ?: return "This camera's video isn't H.264."
            val audio = media.firstOrNull { it.type == "audio" && it.codec == "MPEG4-GENERIC" }

            // Interleaved channels: 0-1 video (RTP/RTCP), 2-3 audio if it agreed.
            val vSetup = ask("SETUP", video.control, mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1"))
            session = vSetup.session
            // A failed audio SETUP is swallowed and video carries on; channel 2 then never
            // arrives.
            audio?.let { runCatching { ask("SETUP", it.control, mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=2-3")) } }

            // Keep-alive at half the server's session timeout (60 s if
            // unstated), kept within 5-25 s.
            val timeoutSec = vSetup.timeoutSec ?: 60
            // Examples: 60 s gives 30000 ms, clamped to 25000; 30 s gives 15000; 8 s gives 4000,
            // raised to 5000.
            val keepAliveEvery = (timeoutSec * 500L).coerceIn(5_000, 25_000)

            ask("PLAY", target, mapOf("Range" to "npt=0.000-"))
            Log.i(TAG, "nest live: RTSP playing (video ${video.codec}, sound ${audio?.codec ?: "none"}) in ${System.currentTimeMillis() - t0} ms")

            val parameterSets = Sdp.parameterSets(video)
            val audioConfig = audio?.let { Sdp.aacConfig(it) }

            // sawSps turns true once any access unit carries NAL type 7. Until then, an access
            // unit containing type 5 gets the SDP parameter sets prepended, if at least two exist,
            // so a decoder can start there.
            var sawSps = false
            val h264 = H264Depacketizer { nals, pts ->
                val types = nals.map { it[0].toInt() and 0x1f }
                if (types.contains(7)) sawSps = true
                val au = if (types.contains(5) && !sawSps && parameterSets.size >= 2)
                    parameterSets + nals else nals
                pictures++
                sink.picture(au, pts)
            }
            // 13 and 3 are used when the fmtp line omits sizelength or indexlength.
            val aac = audio?.let { desc ->
                AacDepacketizer(desc.fmtp["sizelength"]?.toIntOrNull() ?: 13,
                                desc.fmtp["indexlength"]?.toIntOrNull() ?: 3) { raw ->
                    audioConfig?.let { cfg ->
                        sink.adts(Adts.wrap(raw, cfg.sampleRate, cfg.channels, cfg.profile))
                    }
                }
            }

            var lastKeepAlive = System.currentTimeMillis()
            val extending = AtomicBoolean(false)
            // A read timeout throws and ends the session through the generic catch below.
            sock.soTimeout = 10_000 // a silent socket is a dead stream, not a hang
            while (!cancelled()) {
                val now = System.currentTimeMillis()
                // The reply is not awaited; the text branch below skips it when it arrives.
                if (now - lastKeepAlive > keepAliveEvery) {
                    send("GET_PARAMETER", target)
                    lastKeepAlive = now
                }
                // Extend the session a minute before it expires, in the
                // background so the feed isn't held up.
                if (!extending.get() && now > desc.expires - 60_000) {
                    extending.set(true)
                    val ext = desc
                    Thread({
                        // A failed extension is tried again after a pause, not on the next packet.
                        NestLink.rtspExtend(ctx, device, ext)?.let { desc = it } ?: Thread.sleep(5_000)
                        extending.set(false)
                    }, "bridavex-nest-extend").start()
                }
                val b = inp.read()
                if (b < 0) break // EOF
                if (b != '$'.code) {
                    // A text message, such as a GET_PARAMETER reply: skip it with its body.
                    val sb = StringBuilder().append(b.toChar())
                    while (!sb.endsWith("\r\n\r\n")) {
                        val nb = inp.read()
                        if (nb < 0) break
                        sb.append(nb.toChar())
                    }
                    val ra = RtspReply.parse(sb.toString())
                    ra.headers["content-length"]?.toIntOrNull()?.let { if (it > 0) readN(inp, it) }
                    continue
                }
                // Frame layout after '$': channel byte, 16-bit big-endian length, payload; bytes
                // 00 05 DC mean channel 0, 1500 bytes. RTCP on channels 1 and 3 is read and
                // dropped.
                val ch = inp.read()
                val len = (inp.read() shl 8) or inp.read()
                // A zero length has no payload to read.
                if (len <= 0) continue
                val pkt = readN(inp, len)
                when (ch) {
                    0 -> h264.feed(pkt)
                    2 -> aac?.feed(pkt)
                }
                if (pictures == 0) tick() // tick until the first picture arrives
            }
            // TEARDOWN is sent only when the loop exits normally; exceptions bypass it.
            runCatching { send("TEARDOWN", target) }
        } catch (e: RtspFailed) {
            Log.w(TAG, "nest live: ${e.message}")
            // A refusal after pictures arrived still counts as success.
            if (pictures == 0) refusal = "The camera refused the live view (${e.message})."
        } catch (e: Exception) {
            // Timeouts, EOF and write failures end up here; the result then depends only on
            // pictures.
            Log.i(TAG, "nest live: ended (${e.javaClass.simpleName}) after ${(System.currentTimeMillis() - t0) / 1000} s, $pictures pictures")
        } finally {
            runCatching { sock.close() }
            stop(ctx, device, desc)
        }
        // Priority: a refusal, then null if any picture arrived, otherwise the no-video message.
        return refusal ?: if (pictures > 0) null else "No video came from the camera."
    }

    private fun stop(ctx: Context, device: String, s: NestParse.Rtsp) {
        // Runs on its own thread so callers aren't blocked; failures are ignored.
        Thread({ runCatching { NestLink.rtspStop(ctx, device, s) } }, "bridavex-nest-stop").start()
    }

    /**
     * Reads the channel byte and the two length bytes, then discards the payload.
     */
    private fun skipFrame(inp: BufferedInputStream) { // the '$' marker already read
        inp.read()
        val len = (inp.read() shl 8) or inp.read()
        if (len > 0) readN(inp, len)
    }

    /**
     * One read may return fewer bytes than asked, so it loops; EOF before n bytes throws.
     */
    internal fun readN(inp: BufferedInputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = inp.read(b, off, n - off)
            if (r < 0) throw EOFException()
            off += r
        }
        return b
    }

    /**
     * Marks a non-200 reply, as distinct from transport errors, so run can report it as a refusal.
     */
    private class RtspFailed(msg: String) : Exception(msg)
}
