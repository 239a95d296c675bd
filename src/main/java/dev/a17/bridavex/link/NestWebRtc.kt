/*
 * Shows a Nest camera's live stream by letting a WebView run the WebRTC session and hand each
 * received encoded frame back to Kotlin as base64. Both run and selfTest build a WebView on the
 * main looper, register a bridge object under the name the page reads, and load a page whose frame
 * taps call that bridge from the WebView's bridge thread. In run, the calling thread polls shared
 * atomic state every 250 ms. Meanwhile, helper threads send the page's SDP offer to
 * NestLink.command, post the answer back into the page, and extend or stop the media session.
 * selfTest instead streams between two local peer connections for ten seconds and counts what
 * reaches the bridge. Teardown is posted to the same main looper that created the view.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/** A Google Nest camera's live view, handed over by WebRTC through a WebView. Android's WebView speaks
 * the protocol; the page's frame taps hand every encoded frame to Kotlin as base64 through the
 * `Defender` bridge. */
object NestWebRtc {
    private const val TAG = "BridavexLink"

    /** The live page: a receive-only offer (audio, video and a data channel) whose received frames are
     * tapped and handed to the bridge. */
    private val PAGE = """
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
      D.log('frames via createEncodedStreams (' + kind + ')');
      return;
    } catch (e) { D.log('encoded streams: ' + e); }
  }
  if (window.RTCRtpScriptTransform) {
    const w = new Worker(URL.createObjectURL(new Blob([WORKER], { type: 'text/javascript' })));
    w.onmessage = m => deliver(m.data.kind, new Uint8Array(m.data.data), m.data.key, m.data.ts);
    receiver.transform = new RTCRtpScriptTransform(w, { kind });
    D.log('frames via RTCRtpScriptTransform (' + kind + ')');
    return;
  }
  D.state('unsupported');
}

async function start() {
  const cfg = { bundlePolicy: 'max-bundle', iceServers: [{ urls: 'stun:stun.l.google.com:19302' }] };
  if (!window.RTCRtpScriptTransform) cfg.encodedInsertableStreams = true;
  pc = new RTCPeerConnection(cfg);
  pc.addTransceiver('audio', { direction: 'recvonly' });
  pc.addTransceiver('video', { direction: 'recvonly' });
  pc.createDataChannel('dataSendChannel');
  pc.ontrack = e => tap(e.track.kind, e.receiver);
  pc.onconnectionstatechange = () => D.state(pc.connectionState);
  await pc.setLocalDescription(await pc.createOffer());
  await new Promise(r => { if (pc.iceGatheringState === 'complete') return r(); pc.onicegatheringstatechange = () => { if (pc.iceGatheringState === 'complete') r(); }; setTimeout(r, 3000); });
  D.offer(pc.localDescription.sdp);
}
function answer(sdp) { pc.setRemoteDescription({ type: 'answer', sdp }).catch(e => { D.log('answer: ' + e); D.state('failed'); }); }
function stop() { try { pc && pc.close(); } catch (e) {} }
start().catch(e => { D.log('start: ' + e); D.state('failed'); });
</script></body></html>""".trimIndent()

    /** Blocks until the stream ends or [cancelled] says so; returns null once pictures came, else why
     * none did. [tick] is called every 250 ms while no picture has arrived yet. */
    fun run(ctx: Context, device: String, tick: () -> Unit, cancelled: () -> Boolean,
            sink: LiveSink): String? {
        // The WebView is created, driven and destroyed only through this handler. Because run
        // blocks its own thread, calling it on the main thread would keep every posted block from
        // running.
        val main = Handler(Looper.getMainLooper())
        // This holds the first reason to stop. Every writer uses compareAndSet(null, …), so later
        // reasons are dropped. A non-null value ends the poll loop and makes the bridge ignore
        // frames.
        val ended = AtomicReference<String?>(null)
        // This is set when Google's answer arrives and replaced by each successful extension. The
        // loop reads it to time extensions, and teardown reads it to stop the session.
        val session = AtomicReference<NestParse.WebRtc?>(null)
        val web = AtomicReference<WebView?>(null)
        // This counts video frames that yielded at least one NAL unit. While it is zero, the loop
        // keeps calling tick and the 25 s timeout applies; the return value also depends on it.
        val pictures = AtomicInteger(0)
        val started = System.currentTimeMillis()
        // This keeps the loop from starting a second extension while one is in flight. The
        // extension thread clears it when done.
        val extending = AtomicBoolean(false)
        // Set in finally; a session stored after that is stopped by the thread that stored it.
        val over = AtomicBoolean(false)

        // The page calls these methods on the WebView's bridge thread, not the main thread.
        val bridge = object {
            @JavascriptInterface fun offer(sdp: String) {
                // NestLink.command blocks, so the offer exchange runs on its own thread and leaves
                // the bridge free. The page sends the offer once ICE gathering completes or after
                // 3 s.
                Thread({
                    val cmd = JSONObject().put("offerSdp", NestParse.offer(sdp))
                    val result = NestLink.command(ctx, device,
                        "sdm.devices.commands.CameraLiveStream.GenerateWebRtcStream", cmd)
                    val rtc = result?.let(NestParse::webRtc)
                    // A missing response and a response without an answer SDP both end the run.
                    // The reason quotes NestLink.lastProblem when there is one.
                    if (rtc == null || rtc.answer == null) {
                        ended.compareAndSet(null, "Google didn't start the live view (" +
                            (NestLink.lastProblem() ?: "no answer") + ").")
                        return@Thread
                    }
                    session.set(rtc)
                    if (over.get()) {
                        session.getAndSet(null)?.let { s -> runCatching { NestLink.webRtcStop(ctx, device, s.session) } }
                        return@Thread
                    }
                    // evaluateJavascript has to run on the main thread. If teardown has already
                    // cleared web, the answer is dropped. JSONObject.quote turns the multi-line
                    // SDP into a valid JavaScript string literal.
                    main.post { web.get()?.evaluateJavascript(
                        "answer(" + JSONObject.quote(rtc.answer) + ")", null) }
                }, "bridavex-nest-offer").start()
            }
            @JavascriptInterface fun video(b64: String, key: Boolean, ts: Double) {
                if (ended.get() != null) return
                // TsDemux.nals splits the frame into NAL units. A frame that yields none is
                // skipped and does not count as a picture.
                val nals = TsDemux.nals(Base64.decode(b64, Base64.NO_WRAP))
                if (nals.isEmpty()) return
                // getAndIncrement returns the previous count, so only the very first picture is
                // logged.
                if (pictures.getAndIncrement() == 0)
                    Log.i(TAG, "nest live: WebRTC first picture after " +
                        (System.currentTimeMillis() - started) + " ms (" + (if (key) "key" else "delta") + ")")
                // JavaScript delivers the timestamp as a double. Converting it to Long and masking
                // keeps the low 32 bits, so 4294967301 becomes 5. Any exception from the sink
                // counts as the viewer leaving.
                val viewerGone = runCatching { sink.picture(nals, ts.toLong() and 0xFFFFFFFFL) }.isFailure
                if (viewerGone) ended.compareAndSet(null, "viewer left")
            }
            @JavascriptInterface fun audio(b64: String, ts: Double) {
                if (ended.get() != null) return
                // Audio failures are swallowed and never end the run.
                runCatching { sink.opus(Base64.decode(b64, Base64.NO_WRAP)) }
            }
            @JavascriptInterface fun state(s: String) {
                Log.i(TAG, "nest live: WebRTC $s")
                // Only terminal states end the run; states such as connecting or connected are
                // just logged. The page reports unsupported when neither encoded-frame API is
                // available.
                if (s == "failed" || s == "closed" || s == "unsupported")
                    ended.compareAndSet(null, if (s == "unsupported") "This phone's WebView can't hand over the video." else
                        "The camera's connection $s.")
            }
            @JavascriptInterface fun log(m: String) {
                Log.i(TAG, "nest live: page: ${m.take(200)}")
            }
        }

        // The view is built from the application context. If construction throws (for example,
        // when no WebView is available), the exception's class name becomes the end reason.
        main.post {
            try {
                val w = WebView(ctx.applicationContext)
                w.settings.javaScriptEnabled = true
                // The page never gets a user gesture, so media has to start without one.
                w.settings.mediaPlaybackRequiresUserGesture = false
                // The bridge must be registered before the page loads, because the script reads
                // window.Defender as its first statement.
                w.addJavascriptInterface(bridge, "Defender")
                // resumeTimers lets the page's setTimeout calls fire, including the 3 s fallback
                // for ICE gathering.
                w.resumeTimers(); w.onResume()
                // The page gets an https origin instead of a data: URL.
                w.loadDataWithBaseURL("https://defender.invalid/", PAGE, "text/html", "utf-8", null)
                web.set(w)
            } catch (e: Exception) {
                ended.compareAndSet(null, "WebView unavailable (${e.javaClass.simpleName}).")
            }
        }

        // Interruption just leaves the loop; the finally block still tears everything down.
        try {
            while (ended.get() == null && !cancelled()) {
                Thread.sleep(250)
                val now = System.currentTimeMillis()
                // Both tick and the 25 s limit apply only before the first picture. Once video
                // flows, only the end reason or cancellation stops the loop.
                if (pictures.get() == 0) {
                    tick()
                    if (now - started > 25_000) { ended.compareAndSet(null, "No video came from the camera."); break }
                }
                val s = session.get()
                // An extension starts once the clock passes expires minus 60 000 ms; with expires
                // at 1 000 000, that is any time after 940 000. If the extension fails, session
                // stays unchanged and extending is cleared, so the next 250 ms pass tries again.
                if (s != null && !extending.get() && now > s.expires - 60_000) {
                    extending.set(true)
                    Thread({
                        val r = NestLink.command(ctx, device, "sdm.devices.commands.CameraLiveStream.ExtendWebRtcStream",
                            JSONObject().put("mediaSessionId", s.session))
                        // The parsed reply keeps the existing session id, and only a successful
                        // parse replaces session.
                        r?.let { NestParse.webRtc(it, s.session) }?.let(session::set)
                        extending.set(false)
                    }, "bridavex-nest-extend").start()
                }
            }
        } catch (e: InterruptedException) {
        } finally {
            // getAndSet(null) makes sure the view is destroyed only once and stops any late answer
            // post from reaching it. stop() closes the peer connection, and the bridge is removed
            // before destroy.
            main.post {
                web.getAndSet(null)?.let {
                    runCatching { it.evaluateJavascript("stop()", null) }
                    it.removeJavascriptInterface("Defender")
                    it.destroy()
                }
            }
            // The stop command is sent only if a session was set by now; one stored later is
            // stopped by its offer thread. It runs on its own thread with errors ignored, so run
            // returns without waiting for it.
            over.set(true)
            session.getAndSet(null)?.let { s ->
                Thread({
                    runCatching { NestLink.command(ctx, device,
                        "sdm.devices.commands.CameraLiveStream.StopWebRtcStream",
                        JSONObject().put("mediaSessionId", s.session)) }
                }, "bridavex-nest-stop").start()
            }
            Log.i(TAG, "nest live: WebRTC ended after ${(System.currentTimeMillis() - started) / 1000} s, " +
                "${pictures.get()} pictures" + (ended.get()?.let { " ($it)" } ?: ""))
        }
        // Any picture means success, even if a reason such as "viewer left" was recorded
        // afterwards. If cancellation came before any picture and before any reason was set, the
        // default message is returned.
        return if (pictures.get() > 0) null else ended.get() ?: "No video came from the camera."
    }

    /** Offline proof of the receive path: a local peer connection plays the camera, so the page, the
     * WebRTC engine and the frame taps get exercised end to end for ten seconds. */
    fun selfTest(ctx: Context): Report {
        val main = Handler(Looper.getMainLooper())
        val web = AtomicReference<WebView?>(null)
        // The bridge thread fills these counters; the calling thread reads them after the
        // ten-second sleep.
        val frames = AtomicInteger(); val keys = AtomicInteger(); val packets = AtomicInteger()
        val opusOut = AtomicInteger()
        // The set keeps NAL types sorted and distinct for the summary, and the queue collects
        // state changes and page log lines in order of arrival.
        val nalTypes = ConcurrentSkipListSet<Int>(); val notes = ConcurrentLinkedQueue<String>()
        // opusOut counts each call of the callback passed to BlinkAudio.
        val audio = BlinkAudio { opusOut.incrementAndGet() }

        val bridge = object {
            @JavascriptInterface fun video(b64: String, key: Boolean, ts: Double) {
                val nals = TsDemux.nals(Base64.decode(b64, Base64.NO_WRAP))
                frames.incrementAndGet(); if (key) keys.incrementAndGet()
                // The low five bits of a NAL unit's first byte are its H.264 unit type, so a first
                // byte of 0x65 records type 5.
                nals.forEach { nalTypes.add(it[0].toInt() and 0x1F) }
            }
            @JavascriptInterface fun audio(b64: String, ts: Double) { packets.incrementAndGet()
                // Feeding happens under the audio lock because the calling thread later takes
                // summary and closes the same object.
                synchronized(audio) { audio.feedOpus(Base64.decode(b64, Base64.NO_WRAP)) } }
            @JavascriptInterface fun state(s: String) { notes.add("state $s") }
            @JavascriptInterface fun log(m: String) { notes.add(m.take(160)) }
            // The self-test page never calls offer, so this method is empty.
            @JavascriptInterface fun offer(sdp: String) { }
        }

        main.post {
            runCatching {
                val w = WebView(ctx.applicationContext)
                w.settings.javaScriptEnabled = true
                w.settings.mediaPlaybackRequiresUserGesture = false
                w.addJavascriptInterface(bridge, "Defender")
                w.resumeTimers(); w.onResume()
                // The camera: a canvas video + an oscillator tune, through Google's own SDP shape.
                w.loadDataWithBaseURL("https://defender.invalid/", """<!doctype html><html><body><script>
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
      D.log('frames via createEncodedStreams (' + kind + ')');
      return;
    } catch (e) { D.log('encoded streams: ' + e); }
  }
  if (window.RTCRtpScriptTransform) {
    const w = new Worker(URL.createObjectURL(new Blob([WORKER], { type: 'text/javascript' })));
    w.onmessage = m => deliver(m.data.kind, new Uint8Array(m.data.data), m.data.key, m.data.ts);
    receiver.transform = new RTCRtpScriptTransform(w, { kind });
    D.log('frames via RTCRtpScriptTransform (' + kind + ')');
    return;
  }
  D.state('unsupported');
}

async function shape() {
  const p = new RTCPeerConnection({ bundlePolicy: 'max-bundle' });
  p.addTransceiver('audio', { direction: 'recvonly' }); p.addTransceiver('video', { direction: 'recvonly' }); p.createDataChannel('dataSendChannel');
  const o = (await p.createOffer()).sdp; p.close();
  const m = (o.match(/^m=\w+/gm) || []).join(',');
  D.log('google-shaped offer: ' + m + '; H264 ' + /a=rtpmap:\d+ H264/.test(o) + '; Opus ' + /opus\/48000/i.test(o));
}
async function loop() {
  const c = document.createElement('canvas'); c.width = 320; c.height = 240; const g = c.getContext('2d'); let n = 0;
  setInterval(() => { g.fillStyle = 'hsl(' + ((n++ * 7) % 360) + ',80%,50%)'; g.fillRect(0, 0, 320, 240); g.fillStyle = '#fff'; g.fillRect(n % 300, 100, 20, 20); }, 66);
  const vs = c.captureStream(15);
  const ac = new AudioContext(); const osc = ac.createOscillator(); const dest = ac.createMediaStreamDestination(); osc.connect(dest); osc.start();
  const cfg = {}; if (!window.RTCRtpScriptTransform) cfg.encodedInsertableStreams = true;
  const a = new RTCPeerConnection(), b = new RTCPeerConnection(cfg);
  a.onicecandidate = e => e.candidate && b.addIceCandidate(e.candidate); b.onicecandidate = e => e.candidate && a.addIceCandidate(e.candidate);
  b.ontrack = e => tap(e.track.kind, e.receiver);
  a.addTrack(dest.stream.getAudioTracks()[0], dest.stream);
  const vt = a.addTransceiver(vs.getVideoTracks()[0], { direction: 'sendonly' });
  const all = RTCRtpSender.getCapabilities('video').codecs;
  const h = all.filter(x => x.mimeType === 'video/H264');
  D.log('H264 send codecs: ' + h.length + '; audio context ' + ac.state);
  if (h.length) vt.setCodecPreferences(h.concat(all.filter(x => x.mimeType !== 'video/H264')));
  const off = await a.createOffer(); await a.setLocalDescription(off); await b.setRemoteDescription(off);
  const ans = await b.createAnswer(); await b.setLocalDescription(ans); await a.setRemoteDescription(ans);
  b.onconnectionstatechange = () => D.state(b.connectionState);
}
shape().then(loop).catch(e => D.log('loop: ' + e));
</script></body></html>""", "text/html", "utf-8", null)
                web.set(w)
            }.onFailure { notes.add("WebView: ${it.javaClass.simpleName}") }
        }
        // This blocks the calling thread for a fixed ten seconds, so, as with run, it must not be
        // called on the main thread.
        Thread.sleep(10_000)
        // Teardown here skips stop(); destroying the view ends the page and both of its peer
        // connections.
        main.post { web.getAndSet(null)?.let { it.removeJavascriptInterface("Defender"); it.destroy() } }
        // The summary is read and the object closed under the lock that audio feeds take.
        val tune = synchronized(audio) { audio.summary().also { audio.close() } }
        val summary = "video ${frames.get()} frames (${keys.get()} key), NAL types ${nalTypes.joinToString()}; " +
            "audio ${packets.get()} packets → $tune; ${notes.joinToString(" | ")}"
        Log.i(TAG, "nest live: self-test: $summary")
        // The report carries the human-readable summary along with the same counts as JSON.
        return Report(summary, JSONObject()
            .put("video", frames.get()).put("keys", keys.get())
            .put("nalTypes", JSONArray(nalTypes.toList()))
            .put("audio", packets.get()).put("opusOut", opusOut.get())
            .put("notes", JSONArray(notes.toList())))
    }
}
