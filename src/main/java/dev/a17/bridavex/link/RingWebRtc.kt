/*
 * Runs one live-view session and blocks the calling thread until it ends. run() posts a hidden
 * WebView onto the main thread. It then polls every 250 ms until something records an end reason
 * or the caller cancels. The page's script calls offer() once ICE gathering is done, a worker
 * thread gets Ring's answer and session id, and the answer is passed back into the page. The
 * atomics ended, session, pictures and web are how the bridge callbacks, the main-thread WebView
 * code and the polling loop share state. The first end reason recorded through compareAndSet wins.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ring's live stream through a hidden WebView. The page sets up a receive-only
 * WebRTC peer connection, Ring answers its offer, and the page hands each encoded
 * frame out through the "Defender" bridge before it is decoded.
 *
 * Video frames are split into NAL units and passed to the [LiveSink]; audio frames
 * are passed on as Opus.
 */
object RingWebRtc {

    private const val TAG = "BridavexLink"

    fun run(
        ctx: Context,
        device: Long,
        tick: () -> Unit,
        cancelled: () -> Boolean,
        sink: LiveSink,
    ): String? {
        // A WebView must be created, driven and destroyed on the main looper, so every use of it
        // is posted through this handler.
        val main = Handler(Looper.getMainLooper())
        // Any non-null value stops the polling loop and makes the frame callbacks drop data, and
        // later causes cannot overwrite the first.
        val ended = AtomicReference<String?>(null)
        // Set only once Ring has answered, and read in finally to close that session with Ring.
        val session = AtomicReference<String?>(null)
        // Set in finally; a session id stored after that is closed by the thread that stored it.
        val over = AtomicBoolean(false)
        // Counts frames that yielded NAL units; any count above zero makes run() return null
        // whatever ended holds.
        val pictures = AtomicInteger(0)
        val web = AtomicReference<WebView?>(null)
        val t0 = System.currentTimeMillis()

        val bridge = object {
            @JavascriptInterface
            fun offer(sdp: String) {
                // Hands the page's offer to Ring and feeds Ring's answer back to the page.
                Thread({
                    val live = RingLink.liveStart(ctx, device, sdp)
                    val answer = live.answer
                    if (answer == null) {
                        // With no answer, the session id is never stored, so no liveEnd is sent
                        // for this attempt.
                        ended.compareAndSet(null, live.problem ?: "Ring didn't start the live view.")
                        return@Thread
                    }
                    session.set(live.session)
                    if (over.get()) {
                        session.getAndSet(null)?.let { s -> RingLink.liveEnd(ctx, s) }
                        return@Thread
                    }
                    main.post {
                        // JSONObject.quote makes the SDP a quoted, escaped string literal, so its
                        // newlines and quotes can be spliced into the JavaScript call.
                        web.get()?.evaluateJavascript("answer(${org.json.JSONObject.quote(answer)})", null)
                    }
                }, "bridavex-ring-offer").start()
            }

            @JavascriptInterface
            fun video(b64: String, key: Boolean, ts: Double) {
                if (ended.get() != null) return
                val au = Base64.decode(b64, Base64.NO_WRAP)
                // Frames in which no NAL units are found are dropped and not counted as pictures.
                val units = TsDemux.nals(au)
                if (units.isEmpty()) return
                // Only the frame that moves the count from 0 to 1 logs the startup delay.
                if (pictures.getAndIncrement() == 0) {
                    Log.i(TAG, "ring live: first picture after ${System.currentTimeMillis() - t0} ms (${if (key) "key" else "delta"})")
                }
                // The timestamp keeps only its low 32 bits, so 4294967306.0 becomes 10; if the
                // sink throws, the session ends as "viewer left".
                runCatching { sink.picture(units, ts.toLong() and 0xFFFFFFFFL) }
                    .onFailure { ended.compareAndSet(null, "viewer left") }
            }

            @JavascriptInterface
            fun audio(b64: String, @Suppress("UNUSED_PARAMETER") ts: Double) {
                if (ended.get() != null) return
                // A failing audio sink is ignored and does not end the session.
                runCatching { sink.opus(Base64.decode(b64, Base64.NO_WRAP)) }
            }

            @JavascriptInterface
            fun state(s: String) {
                Log.i(TAG, "ring live: WebRTC $s")
                // Other connection states, such as connecting or connected, are only logged.
                when (s) {
                    "closed", "failed", "unsupported" -> ended.compareAndSet(
                        null,
                        if (s == "unsupported") "This phone's WebView can't hand over the video."
                        else "The camera's connection $s.",
                    )
                }
            }

            @JavascriptInterface
            fun log(m: String) { Log.i(TAG, "ring live: page: ${m.take(200)}") }
        }

        main.post {
            try {
                // The application context is used, so the WebView outlives no shorter-lived caller
                // context.
                val w = WebView(ctx.applicationContext)
                w.settings.javaScriptEnabled = true
                w.settings.mediaPlaybackRequiresUserGesture = false
                w.addJavascriptInterface(bridge, "Defender")
                w.resumeTimers()
                w.onResume()
                // An https base URL gives the inline page a secure origin, which RTCPeerConnection
                // requires.
                w.loadDataWithBaseURL("https://defender.invalid/", page(), "text/html", "utf-8", null)
                web.set(w)
            } catch (e: Exception) {
                ended.compareAndSet(null, "WebView unavailable (${e.javaClass.simpleName}).")
            }
        }

        // getAndSet(null) means only one posted teardown finds the view. The page's stop() closes
        // the peer connection before the bridge is removed and the view destroyed.
        fun teardown() {
            main.post {
                val w = web.getAndSet(null) ?: return@post
                runCatching { w.evaluateJavascript("stop()", null) }
                w.removeJavascriptInterface("Defender")
                w.destroy()
            }
        }

        // Returned only when no pictures arrived and no end reason was recorded, for example when
        // the caller cancels first.
        var err: String? = "No video came from the camera."
        try {
            while (ended.get() == null && !cancelled()) {
                Thread.sleep(250)
                // Until the first picture arrives, keep the caller informed and give
                // up after 25 s.
                if (pictures.get() == 0) {
                    // tick() fires about four times a second only while waiting for the first
                    // picture. After that, the loop just sleeps until an end reason or cancel.
                    tick()
                    if (System.currentTimeMillis() - t0 > 25_000) {
                        ended.compareAndSet(null, "No video came from the camera.")
                        break
                    }
                }
            }
        } catch (e: InterruptedException) {
            // an interrupt simply ends the live view
        } finally {
            teardown()
            // liveEnd runs on its own thread so finally does not wait on it.
            over.set(true)
            session.getAndSet(null)?.let { s -> Thread({ RingLink.liveEnd(ctx, s) }, "bridavex-ring-end").start() }
            val secs = (System.currentTimeMillis() - t0) / 1000
            Log.i(TAG, "ring live: ended after $secs s, ${pictures.get()} pictures" + (ended.get()?.let { " ($it)" } ?: ""))
        }
        return if (pictures.get() > 0) null else (ended.get() ?: err)
    }

    /** The page that runs the peer connection and taps the encoded frames. */
    private fun page(): String {
        // Each ICE URL becomes a {"urls": ...} object, and the array is inlined into the page's
        // RTCPeerConnection config.
        val ice = JSONArray(RingParse.ICE.map { JSONObject().put("urls", it) })
        // tap() prefers createEncodedStreams and falls back to an RTCRtpScriptTransform worker,
        // reporting "unsupported" if neither exists. Each frame is copied out and then re-enqueued
        // so decoding continues. b64 builds its string in 32768-byte chunks to keep the
        // fromCharCode.apply argument count bounded. The offer waits up to 4 s for ICE gathering
        // so the SDP sent to Ring already carries its candidates.
        return """
            <!doctype html><html><body><script>
            const D = window.Defender;
            let pc;
            function b64(u8) { let s = ''; for (let i = 0; i < u8.length; i += 0x8000) s += String.fromCharCode.apply(null, u8.subarray(i, i + 0x8000)); return btoa(s); }
            function deliver(kind, u8, key, ts) { if (kind === 'video') D.video(b64(u8), key, ts); else D.audio(b64(u8), ts); }
            const WORKER = "onrtctransform = e => { const t = e.transformer; const kind = t.options.kind; t.readable.pipeThrough(new TransformStream({ transform(f, c) { const copy = f.data.slice(0); postMessage({ kind, data: copy, key: f.type === 'key', ts: f.timestamp }, [copy]); c.enqueue(f); } })).pipeTo(t.writable); };";
            function tap(kind, receiver) {
              if (receiver.createEncodedStreams) {
                try {
                  const s = receiver.createEncodedStreams();
                  s.readable.pipeThrough(new TransformStream({ transform(f, c) { deliver(kind, new Uint8Array(f.data), f.type === 'key', f.timestamp); c.enqueue(f); } })).pipeTo(s.writable);
                  return;
                } catch (e) { D.log('encoded streams: ' + e); }
              }
              if (window.RTCRtpScriptTransform) {
                const w = new Worker(URL.createObjectURL(new Blob([WORKER], { type: 'text/javascript' })));
                w.onmessage = m => deliver(m.data.kind, new Uint8Array(m.data.data), m.data.key, m.data.ts);
                receiver.transform = new RTCRtpScriptTransform(w, { kind });
                return;
              }
              D.state('unsupported');
            }
            async function start() {
              const cfg = { iceServers: ${ice} };
              if (!window.RTCRtpScriptTransform) cfg.encodedInsertableStreams = true;
              pc = new RTCPeerConnection(cfg);
              pc.addTransceiver('audio', { direction: 'recvonly' });
              pc.addTransceiver('video', { direction: 'recvonly' });
              pc.ontrack = e => tap(e.track.kind, e.receiver);
              pc.onconnectionstatechange = () => D.state(pc.connectionState);
              await pc.setLocalDescription(await pc.createOffer());
              await new Promise(r => { if (pc.iceGatheringState === 'complete') return r(); pc.onicegatheringstatechange = () => { if (pc.iceGatheringState === 'complete') r(); }; setTimeout(r, 4000); });
              D.offer(pc.localDescription.sdp);
            }
            function answer(sdp) { pc.setRemoteDescription({ type: 'answer', sdp }).catch(e => { D.log('answer: ' + e); D.state('failed'); }); }
            function stop() { try { pc && pc.close(); } catch (e) {} }
            start().catch(e => { D.log('start: ' + e); D.state('failed'); });
            </script></body></html>
        """.trimIndent()
    }
}
