/*
 * Presents each linked camera as a HomeKit accessory with two stream services, a mute service and
 * a motion sensor, and feeds it live video, sound and stills. The camera list comes from the Blink
 * and Nest links, with Blink's last list cached in shared preferences, and accessory ids are
 * derived from each camera's "source.id" key. A stream moves from setup, where its sockets, keys
 * and SSRCs are held as a Pending, to start, where they become a Session. Each Session joins the
 * one Feeds per camera, whose thread pulls the source and fans pictures and sound out to every
 * viewer. Motion, mute and streaming status reach the hub through HomeBridge.changed on keys
 * shaped "source.kind.id".
 */
package dev.a17.bridavex.link

import io.github.hapjava.characteristics.Characteristic
import io.github.hapjava.services.Service
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Blink and Nest cameras offered to Apple Home through the HomeKit bridge:
 * live streams, stills and motion.
 */
object HomeCameras {
    private const val TAG = "BridavexLink"
    /** key → motion active until this time (a person was seen there). */
    private val motionUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /** key → the last Blink thumbnail fetched, with its time. */
    private val thumbs = java.util.concurrent.ConcurrentHashMap<String, Still>()
    /**
     * Keys whose Blink thumbnail is being fetched in the background; when add returns false, a
     * fetch thread for that camera is already running and no second one starts.
     */
    private val fetching = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /** key → when its still was last logged. */
    private val stillLogged = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** The video sizes and frame rates offered to the hub, largest first. */
    private val sizes = listOf(
        Triple(1920, 1080, 30), Triple(1280, 720, 30), Triple(640, 480, 30),
        Triple(640, 360, 30), Triple(480, 360, 30), Triple(480, 270, 30),
        Triple(320, 240, 30), Triple(320, 240, 15), Triple(320, 180, 30),
    )

    /** The streams being fed to Apple Home. */
    private val active = java.util.concurrent.ConcurrentHashMap.newKeySet<StreamService>()


    /**
     * A camera as offered to HomeKit; source is "blink" or "nest" as set in this file, and serial
     * is empty for Nest cameras.
     */
    class Cam(val source: String, val id: String, val name: String, val kind: String,
              val serial: String) {
        // Unique across sources, e.g. source "blink" and id "123" give "blink.123"; it keys every
        // map and accessory id here.
        val key get() = "$source.$id"
        // Blink's numeric id; 0 if the id is not a number.
        val blinkId get() = id.toLongOrNull() ?: 0L
    }

    private fun prefs(ctx: android.content.Context) =
        ctx.getSharedPreferences("homekit", android.content.Context.MODE_PRIVATE)
    /** Blink's cameras; the last known list is kept in prefs for when Blink's home is not loaded. */
    private fun blink(ctx: android.content.Context): List<Cam> {
        // When Blink is not linked the cached list is dropped too, so an unlink leaves no stale
        // cameras on offer.
        if (!BlinkLink.linked(ctx)) {
            if (prefs(ctx).contains("blinkCams")) prefs(ctx).edit().remove("blinkCams").apply()
            return emptyList()
        }
        // Read once so the home cannot change between the null check and its use.
        val home = BlinkLink.home
        val list = if (home != null) {
            val res = home.cameras.map { Cam("blink", it.id.toString(), it.name, it.kind, it.serial) }
            val arr = JSONArray()
            for (c in res) arr.put(JSONObject().put("id", c.id).put("name", c.name)
                .put("kind", c.kind).put("serial", c.serial))
            // Written only on change, so each listing does not rewrite prefs.
            if (prefs(ctx).getString("blinkCams", null) != arr.toString())
                prefs(ctx).edit().putString("blinkCams", arr.toString()).apply()
            res
        } else {
            // A missing or unreadable cache gives an empty list rather than an exception.
            val arr = runCatching { JSONArray(prefs(ctx).getString("blinkCams", "[]")) }.getOrDefault(JSONArray())
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                Cam("blink", it.optLong("id").toString(),
                    it.optString("name"), it.optString("kind"), it.optString("serial"))
            }
        }
        return list
    }

    /** Blink's cameras, then Nest's. */
    fun list(ctx: android.content.Context): List<Cam> = blink(ctx) +
        NestLink.cameras(ctx).map { Cam("nest", it.id, it.name, it.kind, "") }

    /** A fingerprint of the camera list: ids and names. */
    fun key(ctx: android.content.Context) = list(ctx).joinToString(",") {
        (if (it.source == "blink") it.id else it.key) + ":" + it.name
    }

    /** The accessory id HomeKit knows this camera by, derived from its key. */
    internal fun aidOf(cam: Cam): Int = HomeBridge.idFor(cam.key)

    /** A person seen on a Blink camera, found by name. */
    fun person(ctx: android.content.Context, name: String) {
        // Only Blink cameras are matched by name. With duplicate names the first in the list wins,
        // and an unknown name does nothing.
        list(ctx).firstOrNull { it.source == "blink" && it.name == name }?.let { person(it) }
    }

    /** A person seen on a camera, found by source and id. */
    fun person(ctx: android.content.Context, source: String, id: String) {
        // Nothing happens when no camera has this source and id.
        list(ctx).firstOrNull { it.source == source && it.id == id }?.let { person(it) }
    }

    private fun person(cam: Cam) {
        // Each sighting moves the end of motion to 30 s past now, so repeated sightings keep
        // motion on.
        motionUntil[cam.key] = System.currentTimeMillis() + 30_000L
        HomeBridge.changed("${cam.source}.motion.${cam.id}")
        // Report again once the 30 s have run out, so motion turns off.
        Thread({ runCatching {
            // One second past the 30 s window, so the reread of motionUntil finds it expired. If a
            // later sighting extended it, the report still says motion.
            Thread.sleep(31_000L)
            HomeBridge.changed("${cam.source}.motion.${cam.id}")
        }}, "bridavex-homekit-later").start()
        android.util.Log.i(TAG, "homekit: person on ${cam.name} → motion in Apple Home")
    }

    /**
     * A still for HomeKit: Nest's last stored frame; for Blink the kept person
     * frame or Blink's thumbnail, whichever is recent.
     */
    fun snapshot(ctx: android.content.Context, aid: Int): ByteArray? {
        // The hub asks by accessory id, so the camera is found by recomputing each camera's id; an
        // unknown id gives no still.
        val cam = list(ctx).firstOrNull { aidOf(it) == aid } ?: return null
        // Nest stills come only from NestLink.still; nothing is fetched here.
        if (cam.source == "nest") {
            val still = NestLink.still(ctx, cam.id)
            // Log at most once every 5 minutes per camera.
            if (System.currentTimeMillis() - (stillLogged[cam.key] ?: 0) > 300_000) {
                stillLogged[cam.key] = System.currentTimeMillis()
                android.util.Log.i(TAG, "homekit: still for ${cam.name}: " +
                    (still?.let { "last event's, ${it.first.size / 1024} KB" }
                        ?: "none yet (comes with its first event)"))
            }
            return still?.first
        }
        // Refresh Blink's home if it is older than 2 minutes.
        BlinkLink.refreshHomeIfOlder(ctx, 120_000)
        // Blink's current thumbnail URL for this camera, matched by numeric id. It is null when
        // the home is not loaded or the camera is absent.
        val blinkThumb = BlinkLink.home?.cameras?.firstOrNull { it.id == cam.blinkId }?.thumb
        // The last fetched still; its url tells whether Blink's thumbnail has changed since.
        var best = thumbs[cam.key]
        // A new thumbnail: fetched now the first time, later in the background.
        if (blinkThumb != null && best?.url != blinkThumb) {
            // With nothing cached, the request waits for the download so the first answer has a
            // picture. A failed download leaves best null.
            if (best == null) best = fetchThumb(ctx, cam.key, blinkThumb) // first time only
            else if (fetching.add(cam.key)) Thread({
                try { fetchThumb(ctx, cam.key, blinkThumb) } finally { fetching.remove(cam.key) }
            }, "bridavex-homekit-still").start()
        }
        // The kept person frame, unless it is much older than Blink's thumbnail.
        val latest = BlinkLink.latestStill(ctx, cam.name)
        // The kept frame wins unless it is over 2 minutes older than Blink's still. With Blink's
        // at time t, a kept frame from t − 90 s is used; one from t − 180 s gives way to Blink's.
        val useKept = latest != null && (best == null || latest.second >= best.at - 120_000)
        // If the kept file cannot be read, Blink's still is used instead.
        val jpeg = if (useKept) runCatching { latest.first.readBytes() }.getOrNull() ?: best?.jpeg
            else best?.jpeg
        // Same 5-minute log limit as for Nest, shared per camera through stillLogged.
        if (System.currentTimeMillis() - (stillLogged[cam.key] ?: 0) > 300_000) {
            stillLogged[cam.key] = System.currentTimeMillis()
            android.util.Log.i(TAG, "homekit: still for ${cam.name}: " +
                (jpeg?.let { (if (useKept) "kept person frame" else "Blink's") + ", ${it.size / 1024} KB" } ?: "none"))
        }
        return jpeg
    }

    /**
     * A fetched Blink still: the thumbnail URL it came from, its bytes and its time in
     * milliseconds.
     */
    private class Still(val url: String, val jpeg: ByteArray, val at: Long)

    /**
     * Stores and returns the still only on success. A failed download or a body not starting FF D8
     * gives null and leaves the cache as it was.
     */
    private fun fetchThumb(ctx: android.content.Context, key: String, blinkThumb: String): Still? {
        val body = BlinkLink.download(ctx, BlinkParse.jpegPath(blinkThumb), 8000)
        // Kept only if it is a JPEG.
        val jpeg = body?.takeIf { it.size >= 4 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }
            ?: return null
        /**
         * The time parsed from the thumbnail when BlinkParse can read one, else the fetch time;
         * snapshot compares kept frames against it.
         */
        val at = BlinkParse.thumbTime(blinkThumb) ?: System.currentTimeMillis()
        return Still(blinkThumb, jpeg, at).also { thumbs[key] = it }
    }

    /**
     * One live pull per camera, shared by its viewers: a single thread runs while anyone watches
     * and passes each picture and sound frame to every Session.
     */
    internal class Feeds(val ctx: android.content.Context, val cam: Cam) {
        /**
         * Used only for Blink, whose live view takes the numeric id.
         */
        private val camId = cam.blinkId
        /**
         * Copy-on-write so the feed thread can iterate while sessions are added and removed from
         * other threads.
         */
        val viewers = java.util.concurrent.CopyOnWriteArrayList<Session>()
        /**
         * The latest SPS and PPS seen, so a session starting on a keyframe that lacks them can be
         * given them first.
         */
        @Volatile private var sps: ByteArray? = null
        @Volatile private var pps: ByteArray? = null
        // Started and cleared from different threads.
        @Volatile private var thread: Thread? = null

        /**
         * Shares the lock with the checks in run and runNest, so adding a viewer and clearing
         * thread never interleave. A viewer added after thread is cleared starts a new thread.
         */
        @Synchronized
        fun add(s: Session) {
            viewers.add(s)
            // Only one thread per feed; null means none is running.
            if (thread == null) thread = Thread({
                if (cam.source == "nest") runNest() else run()
            }, "bridavex-homekit-${cam.source}").also { it.start() }
        }
        /**
         * The feed thread notices the empty list on its next check or through its stop condition,
         * and ends.
         */
        fun remove(s: Session) { viewers.remove(s) }

        /** Blink's live view, reopened until no one watches, 10 minutes pass or it keeps failing. */
        private fun run() {
            // Start of the whole run, for the 10-minute limit and the logged duration; the limit
            // counts from the first open, not from each reopen.
            val t0 = System.currentTimeMillis()
            var endedBecause = "Blink ended the live view"
            var dry = 0
            while (true) {
                // Checked under the lock so add cannot slip a viewer in between this check and
                // clearing thread.
                synchronized(this) {
                    if (viewers.isEmpty()) { thread = null; return }
                }
                if (System.currentTimeMillis() - t0 > 10 * 60_000) {
                    endedBecause = "10 minutes: the camera rests (batteries)"; break
                }
                val start = System.currentTimeMillis()
                var gotPictures = 0
                var loggedTypes = false
                // Sound frames go straight to every viewer; sessions without Opus drop them.
                val audio = BlinkAudio { packet -> viewers.forEach { it.sound(packet) } }
                // Each call carries one picture's NAL units. The low five bits of a unit's first
                // byte give its H.264 type.
                val demux = TsDemux({ framed, ts ->
                    gotPictures++
                    for (au in framed) when (au[0].toInt() and 0x1F) {
                        7 -> sps = au
                        8 -> pps = au
                    }
                    viewers.forEach { s -> s.picture(framed, ts, sps, pps) }
                })
                // The stream type and payload go to BlinkAudio; the timestamp is not used.
                demux.onAudio = { type, es, pts -> audio.feed(type, es) }
                // A failure becomes its exception class name, which is logged and may become the
                // end reason.
                val err = runCatching {
                    // The second lambda returns true when no one watches or when 12 s pass without
                    // a picture. The third passes each transport-stream chunk to the demultiplexer
                    // as it arrives.
                    BlinkLive.feed(ctx, camId, {},
                        { viewers.isEmpty() || (gotPictures == 0 && System.currentTimeMillis() - start > 12_000) },
                        { ts ->
                            demux.feed(ts)
                            if (!loggedTypes && demux.streamTypes.isNotEmpty()) {
                                loggedTypes = true
                                android.util.Log.i(TAG, "homekit: Blink stream has " +
                                    "${demux.streamTypes.joinToString { "0x%02x".format(it) }} " +
                                    "(sound ${demux.audioType?.let { "0x%02x".format(it) } ?: "none"})")
                            }
                        })
                }.getOrElse { it.javaClass.simpleName }
                // Flushes what the demultiplexer still holds so its last picture reaches the
                // viewers, then closes the sound.
                demux.flush()
                audio.close()
                // Retrying would not change the codec, so the loop stops at once.
                if (demux.unsupported != null) {
                    endedBecause = "the camera sends H.265, not H.264"; break
                }
                android.util.Log.i(TAG, "homekit: Blink session for camera $camId ended after " +
                    "${(System.currentTimeMillis() - t0) / 1000} s, $gotPictures pictures, " +
                    "${audio.summary()}" +
                    (err?.let { " ($it)" } ?: ""))
                // Give up after two tries in a row without pictures.
                dry = if (gotPictures == 0) dry + 1 else 0
                // Two runs in a row with no picture end the loop with the last error or "no video
                // from Blink"; one run with pictures resets the count.
                if (dry >= 2) { endedBecause = err ?: "no video from Blink"; break }
                // The wait is shorter after a run that delivered pictures. An interrupt stops the
                // loop.
                try { Thread.sleep(if (gotPictures == 0) 3_000 else 1_000) }
                catch (_: InterruptedException) { break }
            }
            // The viewers left are taken under the lock as the thread is cleared, then told the
            // source ended, which ends each of their streams.
            val rest = synchronized(this) { thread = null; viewers.toList() }
            rest.forEach { it.lost(endedBecause) }
        }

        /** The Nest: the same pipeline, another way in. */
        private fun runNest() {
            // Same loop as run, with Nest's live call; the only stop condition passed is an empty
            // viewer list, with no 12 s picture timeout.
            val t0 = System.currentTimeMillis()
            var endedBecause = "the camera ended the live view"
            var dry = 0
            while (true) {
                synchronized(this) {
                    if (viewers.isEmpty()) { thread = null; return }
                }
                if (System.currentTimeMillis() - t0 > 10 * 60_000) { endedBecause = "10 minutes"; break }
                var pictures = 0
                val audio = BlinkAudio { packet -> viewers.forEach { it.sound(packet) } }
                val err = runCatching {
                    // Pictures arrive already split into units and sound arrives as ADTS or Opus,
                    // so no demultiplexer is needed.
                    NestLink.live(ctx, cam.id, {}, { viewers.isEmpty() },
                        object : LiveSink {
                            override fun picture(framed: List<ByteArray>, ts: Long?) {
                                pictures++
                                for (au in framed) when (au[0].toInt() and 0x1F) {
                                    7 -> sps = au
                                    8 -> pps = au
                                }
                                viewers.forEach { it.picture(framed, ts, sps, pps) }
                            }
                            // Fed under 0x0F, the transport-stream type for ADTS AAC, so
                            // BlinkAudio handles it as it handles Blink's sound.
                            override fun adts(frames: ByteArray) = audio.feed(0x0F, frames)
                            // Opus packets take their own path through BlinkAudio.
                            override fun opus(packet: ByteArray) = audio.feedOpus(packet)
                        })
                }.getOrElse { it.javaClass.simpleName }
                audio.close()
                android.util.Log.i(TAG, "homekit: Nest session for ${cam.name} ended after " +
                    "${(System.currentTimeMillis() - t0) / 1000} s, $pictures pictures, " +
                    "${audio.summary()}" +
                    (err?.let { " ($it)" } ?: ""))
                // Give up after two tries in a row without pictures.
                dry = if (pictures == 0) dry + 1 else 0
                if (dry >= 2) { endedBecause = err ?: "no video from the camera"; break }
                try { Thread.sleep(if (pictures == 0) 3_000 else 1_000) }
                catch (_: InterruptedException) { break }
            }
            // As in run: clear the thread and end the remaining streams.
            val rest = synchronized(this) { thread = null; viewers.toList() }
            rest.forEach { it.lost(endedBecause) }
        }

        /**
         * Feeds are never removed here, so a camera's feed is reused by every later stream for it.
         */
        companion object {
            private val all = java.util.concurrent.ConcurrentHashMap<String, Feeds>()

            /** One feed per camera, shared by all its viewers. */
            fun of(ctx: android.content.Context, cam: Cam): Feeds =
                all.getOrPut(cam.key) { Feeds(ctx.applicationContext, cam) }
        }
    }

    /** One viewer has opened a stream: both sockets are already set up. */
    internal class Session(
        val owner: StreamService,
        val cam: Cam,
        p: Pending,
        val rtp: RtpH264,
        private val rtcpMs: Long,
        /** Sound, when the hub chose Opus and gave keys for it. */
        val opus: RtpOpus?,
    ) {
        /**
         * Compared with later start and end commands, so only the matching session reacts.
         */
        val sessionId: ByteArray = p.sessionId
        private val sock = p.sock
        private val dest = p.dest
        private val srtp = p.srtp
        private val audioSock = p.audioSock
        private val audioDest = p.audioDest
        private val audioSrtp = p.audioSrtp
        /**
         * Cleared by close; the sender-report and receive threads stop on it.
         */
        @Volatile private var open = true
        // Set by commands 2 and 3.
        @Volatile var paused = false
        /**
         * False until the first keyframe is sent; no sound is sent before it either.
         */
        @Volatile private var started = false
        /**
         * Together with lastTs, lets sender reports carry the video clock forward to the moment
         * they are sent.
         */
        @Volatile private var lastTsAt = 0L
        private val t0 = System.currentTimeMillis()
        /**
         * -1 until the first picture, when sender reports fall back to time since t0.
         */
        @Volatile private var lastTs = -1L
        /**
         * Updated by any packet received back; the sender-report loop ends the stream after 30 s
         * without one.
         */
        @Volatile private var heard = System.currentTimeMillis()

        /**
         * Starts one sender-report thread and two receive threads, one per socket; all of them
         * stop once open turns false.
         */
        fun start() {
            // Sender reports: the video clock interpolated to now, and the wall clock.
            Thread({ try {
                while (open) {
                    Thread.sleep(rtcpMs)
                    val now = System.currentTimeMillis()
                    // A 90 kHz clock is 90 ticks per millisecond: lastTs 900000 set 200 ms ago
                    // gives 918000. The result is masked to 32 bits because RTP timestamps wrap.
                    val rtp90 = if (lastTs >= 0) lastTs + (now - lastTsAt) * 90 else (now - t0) * 90
                    send(srtp.protectRtcp(rtp.senderReport(now, rtp90 and 0xFFFFFFFFL)))
                    // And the same for the sound.
                    val o = opus
                    val osrtp = audioSrtp
                    // Sound reports go out only once a sound packet has been sent.
                    if (o != null && osrtp != null && o.packets > 0) {
                        // Locked on the packetizer because the feed thread adds sound frames to
                        // it.
                        val sr = synchronized(o) { o.senderReport(now) }
                        sendAudio(osrtp.protectRtcp(sr))
                    }
                    // Nothing heard back for 30 s: the Home app is gone.
                    if (now - heard > 30_000) { owner.end("Home app stopped answering"); break }
                }
            } catch (_: Exception) {} }, "bridavex-homekit-rtcp").start()
            // Whatever comes back on either socket counts as a sign of life.
            for (s in listOf(sock, audioSock)) Thread({
                // Only the arrival matters, so one buffer is reused and its content ignored.
                val buf = ByteArray(2048)
                // The 1 s timeout lets the loop see open turn false.
                try { s.soTimeout = 1000 } catch (_: Exception) {}
                // A timeout just loops. Any other error, such as the socket being closed by close,
                // ends the thread.
                while (open) try { s.receive(DatagramPacket(buf, buf.size)); heard = System.currentTimeMillis() }
                    catch (_: java.net.SocketTimeoutException) {} catch (_: Exception) { return@Thread }
            }, "bridavex-homekit-rtcp-in").start()
        }

        /**
         * Called on the feed thread for each picture.
         */
        fun picture(framed: List<ByteArray>, ts: Long?, sps: ByteArray?, pps: ByteArray?) {
            if (!open || paused) return
            // Unit types of this picture: 5 is a keyframe slice, 7 SPS, 8 PPS.
            val types = framed.map { it[0].toInt() and 0x1F }
            var out = framed
            // A viewer joining mid-stream waits for a keyframe, since earlier pictures cannot be
            // decoded without one.
            if (!started) {
                // Start only at a keyframe.
                if (5 !in types) return
                // Put SPS and PPS in front when the keyframe comes without them.
                if (7 !in types && sps != null && pps != null) out = listOf(sps, pps) + out
                started = true
                android.util.Log.i(TAG, "homekit: ${cam.name} first picture after ${System.currentTimeMillis() - t0} ms")
            }
            val now = System.currentTimeMillis()
            // The source's timestamp is used when given. Otherwise the time since the session
            // began is used at 90 ticks per ms, e.g. 2 s gives 180000.
            val ts90 = (ts ?: ((now - t0) * 90)) and 0xFFFFFFFFL
            lastTs = ts90
            lastTsAt = now
            // Every packet is encrypted with the video SRTP context before it is sent.
            for (rtpPacket in rtp.packetize(out, ts90)) send(srtp.protectRtp(rtpPacket))
        }

        /** One sound frame, packed for RTP and sent unless muted. */
        fun sound(frame: ByteArray) {
            // A session without Opus sends no sound.
            val o = opus ?: return
            if (!open || paused || !started) return
            // Mute is kept per camera, so it affects both of its streams.
            if (HomeCameras.muted[cam.key] == true) return
            // The packetizer returns null until it has a full packet.
            val pkt = synchronized(o) { o.add(frame) } ?: return
            sendAudio(audioSrtp!!.protectRtp(pkt))
        }

        /**
         * Send errors are ignored so a viewer that is gone cannot stop the feed thread; the 30 s
         * silence check ends such a stream.
         */
        private fun send(b: ByteArray) {
            runCatching { sock.send(DatagramPacket(b, b.size, dest)) }
        }
        private fun sendAudio(b: ByteArray) {
            runCatching { audioSock.send(DatagramPacket(b, b.size, audioDest)) }
        }
        /**
         * Closing the sockets also ends the receive threads, which are blocked in receive.
         */
        fun close() {
            open = false
            runCatching { sock.close() }
            runCatching { audioSock.close() }
        }
        /** The source ended: end the stream. */
        fun lost(why: String) = owner.end(why)
    }

    /** One per camera and stream: it carries the state from the setup to the start. */
    internal class StreamService(val ctx: android.content.Context, val cam: Cam, val index: Int) {
        /**
         * The hub writes 117 and 118 and reads them back. 120 reads 1 while a session runs and 0
         * otherwise, and has its own change key per stream.
         */
        val service = Svc(uuid("110"), listOf(
            Tlv("114", "Supported Video Stream Configuration", { HapTlv.supportedVideo(sizes) }),
            Tlv("115", "Supported Audio Stream Configuration", { HapTlv.supportedAudio() }),
            Tlv("116", "Supported RTP Configuration", { HapTlv.supportedRtp() }),
            Tlv("117", "Selected RTP Stream Configuration",
                get = { selectedValue },
                set = { b -> selected(b) }),
            Tlv("120", "Streaming Status", { HapTlv.streamingStatus(if (session != null) 1 else 0) }, events = "${cam.source}.status.${cam.id}.$index"),
            Tlv("118", "Setup Endpoints",
                get = { setupAnswer },
                set = { b -> setup(b) })))

        /**
         * Set by setup, taken by a start command, or dropped after a minute.
         */
        @Volatile private var pending: Pending? = null
        /**
         * At most one running session per stream service.
         */
        @Volatile private var session: Session? = null
        /**
         * Shares the lock with selected, end and the timeout thread, so setup and start never
         * interleave.
         */
        @Synchronized
        private fun setup(b: ByteArray) {
            // An unreadable request leaves the previous answer unchanged.
            val ep = HapTlv.endpoints(b) ?: run {
                android.util.Log.w(TAG, "homekit: camera setup unreadable")
                return
            }
            // The address the bridge is bound to; the sockets listen there and the answer reports
            // it.
            val ip = HomeBridge.boundIp?.let { InetAddress.getByName(it) }
            val v = ep.video
            // Refuses when busy, without a bound address or video parameters, for IPv6, or for a
            // suite other than 0, a key other than 16 bytes or a salt other than 14 bytes.
            if (session != null || ip == null || v == null || ep.ipv6 || v.suite != 0 || v.key.size != 16 || v.salt.size != 14) {
                // Status 1 when a stream already runs here, 2 for any other refusal.
                val status = if (session != null) 1 else 2
                android.util.Log.w(TAG, "homekit: ${cam.name} stream $index setup refused " +
                    "(${if (status == 1) "busy" else "ipv6 ${ep.ipv6}, suite ${v?.suite}"})")
                setupAnswer = HapTlv.endpointsAnswer(ep.sessionId, status, null, 0, 0, null, null, 0, 0)
                return
            }
            // A new setup replaces one that was never started and frees its sockets.
            pending?.close()
            // Port 0 lets the system pick a free port, which the answer then reports.
            val sock = DatagramSocket(InetSocketAddress(ip, 0))
            val audioSock = DatagramSocket(InetSocketAddress(ip, 0))
            val random = java.security.SecureRandom()
            // Random 32-bit SSRCs, kept non-negative in a Long.
            val ssrc = random.nextInt().toLong() and 0xFFFFFFFFL
            val audioSsrc = random.nextInt().toLong() and 0xFFFFFFFFL
            // Sound only with a usable key.
            val au = ep.audio?.takeIf { it.suite == 0 && it.key.size == 16 && it.salt.size == 14 }
            val destAddr = InetAddress.getByName(ep.address)
            // Video and sound go to the address the hub gave, each on its own port. Sound gets no
            // SRTP context when its parameters fail the check above.
            pending = Pending(ep.sessionId, sock, InetSocketAddress(destAddr, ep.videoPort),
                Srtp(v.key, v.salt), ssrc, System.currentTimeMillis(),
                audioSock, InetSocketAddress(destAddr, ep.audioPort),
                au?.let { Srtp(it.key, it.salt) }, audioSsrc)
            // Status 0 with the bound address, the local ports and the hub's own video and sound
            // parameters sent back.
            setupAnswer = HapTlv.endpointsAnswer(ep.sessionId, 0, ip, sock.localPort,
                audioSock.localPort, v, ep.audio, ssrc, audioSsrc)
            android.util.Log.i(TAG, "homekit: ${cam.name} stream $index set up → ${ep.address}:${ep.videoPort}/${ep.audioPort} from :${sock.localPort}/${audioSock.localPort}")
            // Drop a setup that was not started within a minute.
            val mine = pending
            // Compared by identity, so a newer setup, or one already started, is left alone.
            Thread({ runCatching { Thread.sleep(60_000)
                synchronized(this) { if (pending === mine) { pending = null; mine?.close() } } } },
                "bridavex-homekit-later").start()
        }

        /**
         * Returned to the hub when it reads the setup characteristic after writing it.
         */
        @Volatile private var setupAnswer = ByteArray(0)
        @Volatile private var selectedValue = ByteArray(0)

        /**
         * Shares the lock with setup, so a start sees the pending stream whole.
         */
        @Synchronized
        private fun selected(b: ByteArray) {
            // Stored first so a read returns what was written, even when it cannot be parsed.
            selectedValue = b
            val s = HapTlv.selected(b) ?: return
            android.util.Log.i(TAG, "homekit: ${cam.name} stream $index command ${s.command} " +
                "${s.width}x${s.height}@${s.fps} pt ${s.payloadType} ${s.maxKbps} kbps " +
                "mtu ${s.mtu} rtcp ${s.rtcpInterval}s" +
                (s.audio?.let { " · sound codec ${it.codec} ${it.sampleRate} Hz " +
                    "${it.packetMs} ms pt ${it.payloadType} ${it.maxKbps} kbps" } ?: ""))
            when (s.command) {
                1 -> {  // start
                    val p = pending
                    // A start must follow a setup with the same session id; otherwise it is
                    // ignored.
                    if (p == null || !p.sessionId.contentEquals(s.sessionId)) {
                        android.util.Log.w(TAG, "homekit: start without setup")
                        return
                    }
                    // Taken here, so the one-minute timeout no longer closes its sockets.
                    pending = null
                    val au = s.audio
                    // Sound only when the hub picked codec 3 and the setup had a usable sound key;
                    // otherwise the session drops sound frames.
                    val opus = if (au != null && au.codec == 3 && p.audioSrtp != null)
                        RtpOpus(p.audioSsrc, au.payloadType, au.packetMs, au.sampleRate) else null
                    // The hub's RTCP interval in seconds, turned into milliseconds and kept
                    // between 500 and 5000: 0.5 s gives 500, 10 s gives 5000.
                    val newSession = Session(this, cam, p, RtpH264(p.ssrc, s.payloadType, s.mtu),
                        (s.rtcpInterval * 1_000).toLong().coerceIn(500, 5_000), opus)
                    session = newSession
                    // Kept in active so stopAll can end it.
                    active.add(this)
                    HomeBridge.changed("${cam.source}.status.${cam.id}.$index")
                    newSession.start()
                    // The session starts its threads before joining the feed, and the feed starts
                    // its thread when this is its first viewer.
                    Feeds.of(ctx, cam).add(newSession)
                }
                // Only an end for this session's id ends it.
                0 -> session?.let { if (it.sessionId.contentEquals(s.sessionId)) end("Home app ended it") }
                // Pause and resume only stop and restart sending; the feed keeps running.
                2 -> session?.paused = true
                3 -> session?.paused = false
            }
        }

        /**
         * Reached from the hub, the session's silence check, the feed when its source ends, and
         * stopAll.
         */
        fun end(why: String) {
            // Takes and clears the session under the lock, so only the first caller runs the rest.
            val s = synchronized(this) { session.also { session = null } } ?: return
            active.remove(this)
            s.close()
            // With the last viewer removed, the feed thread stops at its next check.
            Feeds.of(ctx, cam).remove(s)
            HomeBridge.changed("${cam.source}.status.${cam.id}.$index")
            android.util.Log.i(TAG, "homekit: ${cam.name} stream $index ended ($why): " +
                "${s.rtp.packets} packets, ${s.rtp.octets / 1024} KB" +
                (s.opus?.let { "; sound ${it.packets} packets, ${it.octets / 1024} KB" } ?: ""))
        }
    }

    /** A stream set up but not yet started: its sockets, keys and SSRCs. */
    internal class Pending(
        val sessionId: ByteArray, val sock: DatagramSocket, val dest: InetSocketAddress,
        val srtp: Srtp, val ssrc: Long, val at: Long,
        val audioSock: DatagramSocket, val audioDest: InetSocketAddress,
        val audioSrtp: Srtp?, val audioSsrc: Long,
    ) { fun close() { runCatching { sock.close() }; runCatching { audioSock.close() } } }

    /** A service with a fixed list of characteristics. */
    internal class Svc(private val typeId: String, private val chars: List<Characteristic>) : Service {
        /**
         * Fixed lists; linked services are not supported, and adding one does nothing.
         */
        override fun getCharacteristics() = chars
        override fun getType() = typeId
        override fun getLinkedServices() = emptyList<Service>()
        override fun addLinkedService(service: Service) {}
    }

    /** Mute per camera key, kept in memory only. */
    private val muted = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    /**
     * Builds the accessory for one camera: two stream services, so two streams can run at once,
     * plus mute and motion.
     */
    fun accessory(ctx: android.content.Context, cam: Cam): io.github.hapjava.accessories.HomekitAccessory {
        return object : io.github.hapjava.accessories.HomekitAccessory {
            private val streams = listOf(StreamService(ctx, cam, 0), StreamService(ctx, cam, 1))
            /**
             * Mute and motion read shared maps. Their change callbacks are kept in
             * HomeBridge.callbacks under the same keys that HomeBridge.changed is called with.
             */
            private val services = streams.map { it.service } + listOf(
                    Svc(uuid("112"), listOf(
                        io.github.hapjava.characteristics.impl.audio.MuteCharacteristic(
                            { done(muted[cam.key] == true) },
                            { b ->
                                muted[cam.key] = b
                                // Announces the change so subscribers reread the value.
                                HomeBridge.changed("${cam.source}.mute.${cam.id}")
                            },
                            { cb -> HomeBridge.callbacks["${cam.source}.mute.${cam.id}"] = cb },
                            { HomeBridge.callbacks.remove("${cam.source}.mute.${cam.id}") })))
                    ) + listOf(
                    Svc(uuid("85"), listOf(
                        io.github.hapjava.characteristics.impl.motionsensor.MotionDetectedCharacteristic(
                            { done(System.currentTimeMillis() < (motionUntil[cam.key] ?: 0L)) },
                            { cb -> HomeBridge.callbacks["${cam.source}.motion.${cam.id}"] = cb },
                            { HomeBridge.callbacks.remove("${cam.source}.motion.${cam.id}") })))
            )
            /**
             * The same id that snapshot uses to find the camera.
             */
            override fun getId() = aidOf(cam)
            override fun getName() = done(cam.name)
            /**
             * Nest cameras have no serial, so the id, cut to 32 characters, is used instead.
             */
            override fun getSerialNumber() = done(cam.serial.ifBlank { cam.id.take(32) })
            override fun getModel() = done(
                if (cam.source == "nest") if (cam.kind == "doorbell") "Nest Doorbell" else "Nest Cam"
                else when (cam.kind) { "mini" -> "Blink Mini"; "doorbell" -> "Blink Doorbell"; else -> "Blink camera" }
            )
            override fun getManufacturer() = done(if (cam.source == "nest") "Google Nest, through Defender" else "Blink, through Defender")
            override fun getFirmwareRevision() = done("1.0")
            override fun getServices() = services
            override fun identify() {}
        }
    }

    /** Ends every running stream. */
    fun stopAll() { active.toList().forEach { it.end("bridge stopped") } }

    /**
     * Every value here is known at once, so the futures are already complete.
     */
    private fun <T> done(value: T): java.util.concurrent.CompletableFuture<T> =
        java.util.concurrent.CompletableFuture.completedFuture(value)


    // Apple's HAP types: a short id in Apple's base UUID.
    private fun uuid(short: String) = "${short.padStart(8, '0')}-0000-1000-8000-0026BB765291"

    /** A TLV8 characteristic: bytes, carried as base64. */
    private class Tlv(
        short: String,
        desc: String,
        private val get: () -> ByteArray,
        private val set: ((ByteArray) -> Unit)? = null,
        /** The key its change callback is registered under. */
        events: String? = null,
    ) : io.github.hapjava.characteristics.impl.base.BaseCharacteristic<String>(uuid(short), "tlv8", desc,
        true, set != null,
        // Typed explicitly for the overload resolution.
        if (events == null) java.util.Optional.empty<java.util.function.Consumer<io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback>>()
        else java.util.Optional.of(java.util.function.Consumer<io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback> { cb -> HomeBridge.callbacks[events] = cb }),
        if (events == null) java.util.Optional.empty<Runnable>()
        else java.util.Optional.of(Runnable { HomeBridge.callbacks.remove(events) })) {
        // Expects the hub's value to be a JSON string.
        override fun convert(jsonValue: javax.json.JsonValue) = (jsonValue as javax.json.JsonString).string
        // The Base64 is decoded before the setter is called; nothing happens for read-only
        // characteristics.
        override fun setValue(value: String) { set?.invoke(Base64.getDecoder().decode(value)) }
        // get runs at each read, so every read returns the current value.
        override fun getValue() = done(Base64.getEncoder().encodeToString(get.invoke()))
        override fun getDefault() = ""
    }
}
