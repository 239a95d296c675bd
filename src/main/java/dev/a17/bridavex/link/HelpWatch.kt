/*
 * Watches one chosen entrance camera for the help gesture, on a live stream or across a saved
 * clip, and raises an alert when HelpSignal.feed returns true for a pose frame. Settings and
 * timestamps live in the "help" shared preferences, and every entry point rereads them, so
 * arriving, checkClip, settings and practice coordinate only through those keys and the watching
 * flag. A live watch runs on its own thread: NAL units from the stream go through a MediaCodec,
 * and at most one decoded frame per 500 ms goes through bitmap, Pose and HelpSignal. The stream
 * stops once a signal is seen or the deadline passes. raise stores a JPEG named by its millisecond
 * timestamp, which json lists and still returns.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Help signal alert.
 *
 * When someone arrives, a short live watch starts on the entrance camera.
 * If someone rests a hand on their head long enough for the signal to be
 * recognised, an alert goes out (ntfy + a saved snapshot). Clips from the
 * entrance camera, or captured soon after an arrival, are checked the same
 * way.
 */
object HelpWatch {

    private const val TAG = "BridavexLink"
    private const val LIVE_MS = 90_000L              // how long a live watch runs
    private const val WINDOW_MS = 10 * 60_000L       // re-check clips captured
                                                     // within 10 min of arrival
    private val watching = AtomicBoolean(false)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("help", Context.MODE_PRIVATE)

    /**
     * The feature is on unless explicitly turned off, the clip window applies unless anytime is
     * set, and an entrance of 0 means no numeric Blink camera is chosen.
     */
    fun on(ctx: Context) = prefs(ctx).getBoolean("on", true)
    fun anytime(ctx: Context) = prefs(ctx).getBoolean("anytime", false)
    fun entrance(ctx: Context) = prefs(ctx).getLong("entrance", 0L)
    // The entrance camera as "blink:<id>" or "nest:<id>". A stored key wins;
    // otherwise a non-zero numeric Blink id is used.
    fun entranceKey(ctx: Context): String? =
        prefs(ctx).getString("entranceKey", null)
            ?: entrance(ctx).takeIf { it != 0L }?.let { "blink:$it" }

    /**
     * True only while the clock is before the stored practiceUntil; with the default of 0 this is
     * always false.
     */
    private fun practicing(ctx: Context) =
        System.currentTimeMillis() < prefs(ctx).getLong("practiceUntil", 0L)

    /**
     * A new formatter is built on every call, so the watch thread and callers never share one
     * formatter instance.
     */
    private fun hhmm() = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Someone entered -- open a live watch on the entrance camera. */
    fun arriving(ctx: Context, who: String) {
        // The arrival time is recorded before any early return, so clip checks still get their
        // 10-minute window even when no live watch can start.
        prefs(ctx).edit().putLong("arrivedAt", System.currentTimeMillis()).apply()
        val key = entranceKey(ctx) ?: return
        if (!on(ctx)) return
        val linked =
            if (key.startsWith("nest:")) NestLink.linked(ctx) else BlinkLink.linked(ctx)
        if (!linked) return
        // Only one live watch runs at a time; an arrival during a running watch is dropped, and
        // the finally block in the thread clears the flag whatever happens.
        if (!watching.compareAndSet(false, true)) return
        Thread({
            try {
                // The thread keeps only the application context, not the caller's.
                watchLive(ctx.applicationContext, who)
            } catch (e: Exception) {
                Log.w(TAG, "help: watch failed (${e.javaClass.simpleName})")
            } finally { watching.set(false) }
        }, "bridavex-help-watch").start()
    }

    /**
     * For example, a clip checked 9 minutes after arrival is in the window (540,000 < 600,000 ms),
     * and one at 11 minutes is not, unless anytime or practice is on.
     */
    private fun inWindow(ctx: Context): Boolean =
        anytime(ctx) || practicing(ctx) ||
            System.currentTimeMillis() - prefs(ctx)
                .getLong("arrivedAt", 0L) < WINDOW_MS

    private fun watchLive(ctx: Context, who: String) {
        val key = entranceKey(ctx) ?: return
        val fromNest = key.startsWith("nest:")
        val id = key.substringAfter(':')
        // For Blink, a missing cached home is refreshed once; if the camera id is not found there,
        // or the Nest device has no name, the watch ends without opening a stream.
        val name = if (!fromNest) {
            val h = BlinkLink.home
                ?: run { BlinkLink.refreshHome(ctx); BlinkLink.home }
            h?.cameras?.firstOrNull { it.id == id.toLongOrNull() }?.name
        } else {
            NestLink.device(ctx, id)?.name
        } ?: return
        Log.i(TAG, "help: arrival watch on $name ($who)")
        val sig = HelpSignal()
        // The stop predicates passed to the stream calls check this deadline and the captured
        // flag, so the stream ends 90 s after the start or right after a signal.
        val deadline = System.currentTimeMillis() + LIVE_MS
        val captured = AtomicBoolean(false)
        var codec: MediaCodec? = null
        var lastInfer = 0L
        val bi = MediaCodec.BufferInfo()
        // Called for each picture from the stream; once captured is set, further pictures are
        // ignored while the stream winds down.
        fun feed(nals: List<ByteArray>) {
            if (captured.get()) return
            // The decoder is created lazily from the first batch that holds both an SPS (NAL type
            // 7) and a PPS (type 8), the low five bits of the first byte; earlier batches are
            // dropped.
            if (codec == null) {
                val sps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 7 }
                    ?: return
                val pps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 8 }
                    ?: return
                val sc = byteArrayOf(0, 0, 0, 1)
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .apply {
                        configure(
                            MediaFormat.createVideoFormat(
                                MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080
                            ).apply {
                                // The codec-specific data needs each parameter set in Annex B
                                // form, so the 4-byte start code is prepended.
                                setByteBuffer("csd-0", ByteBuffer.wrap(sc + sps))
                                setByteBuffer("csd-1", ByteBuffer.wrap(sc + pps))
                            }, null, null, 0
                        )
                        start()
                    }
            }
            val c = codec ?: return
            val out = java.io.ByteArrayOutputStream()
            // Every batch is rejoined into one Annex B buffer with a start code before each NAL
            // unit.
            for (n in nals) { out.write(byteArrayOf(0, 0, 0, 1)); out.write(n) }
            val bytes = out.toByteArray()
            // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer; if none
            // frees up, the batch is skipped.
            val ibi = c.dequeueInputBuffer(10_000)
            if (ibi >= 0) {
                c.getInputBuffer(ibi)!!.apply { clear(); put(bytes) }
                // The presentation time is wall-clock microseconds, since the decoder needs only
                // increasing timestamps here.
                c.queueInputBuffer(ibi, 0, bytes.size, System.nanoTime() / 1000, 0)
            }
            while (true) {
                // The output is drained without waiting; any negative index, including
                // format-change and try-later codes, ends the drain until the next batch.
                val obi = c.dequeueOutputBuffer(bi, 0)
                if (obi < 0) break
                // Run pose detection on at most one frame every 500 ms.
                val now = System.currentTimeMillis()
                // Frames between samples are released without inference, so a 30 fps stream yields
                // about two pose checks per second.
                if (now - lastInfer >= 500) {
                    lastInfer = now
                    c.getOutputImage(obi)?.use { img ->
                        bitmap(img)?.let { bmp ->
                            Pose.frame(bmp, now)?.let { f ->
                                if (sig.feed(f)) {
                                    // Setting captured before raising stops later feeds and makes
                                    // the stop predicate end the stream.
                                    captured.set(true)
                                    raise(ctx, name, jpeg(bmp), "live")
                                }
                            }
                            bmp.recycle()
                        }
                    }
                }
                // Each buffer is released without rendering, since no output surface was
                // configured.
                c.releaseOutputBuffer(obi, false)
            }
        }
        try {
            if (fromNest) {
                NestLink.live(ctx, id, {}, {
                    captured.get() || System.currentTimeMillis() > deadline
                }, object : LiveSink {
                    override fun picture(nals: List<ByteArray>, pts: Long?) =
                        feed(nals)
                })
            } else {
                val demux = TsDemux { nals, _ -> feed(nals) }
                BlinkLive.feed(ctx, id.toLong(), {}, {
                    captured.get() || System.currentTimeMillis() > deadline
                }, { demux.feed(it) })
            }
        } finally {
            // Each call is wrapped, so a codec that was never created, or failed to start, does
            // not mask the log below.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            Log.i(TAG, "help: arrival watch ended (${if (!captured.get()) "no signal" else "signal seen"})")
        }
    }

    /** Converts a decoded YUV frame to a downscaled bitmap (via NV21 and
     * JPEG); null on failure. */
    private fun bitmap(img: Image): Bitmap? = try {
        val w = img.width; val h = img.height
        // NV21 needs a full-size Y plane plus interleaved V/U at quarter size: 1920×1080 gives
        // 2,073,600 + 1,036,800 = 3,110,400 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)
        val planes = img.planes
        var off = 0
        val y = planes[0]
        for (r in 0 until h) for (c in 0 until w) {
            // Reading through rowStride and pixelStride copes with padded rows and with chroma
            // planes that share a buffer.
            nv21[off++] = y.buffer.get(r * y.rowStride + c * y.pixelStride)
        }
        val u = planes[1]; val v = planes[2]
        for (r in 0 until h / 2) for (c in 0 until w / 2) {
            // NV21 stores V before U for each 2×2 block, hence this order.
            nv21[off++] = v.buffer.get(r * v.rowStride + c * v.pixelStride)
            nv21[off++] = u.buffer.get(r * u.rowStride + c * u.pixelStride)
        }
        val baos = java.io.ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, w, h, null)
            .compressToJpeg(Rect(0, 0, w, h), 80, baos)
        val opts = BitmapFactory.Options().apply {
            // For 1920-wide frames this asks for 3, which BitmapFactory rounds down to a power of
            // two, so it decodes at 960×540.
            inSampleSize = maxOf(1, w / 640)  // snapshot-sized
        }
        BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), opts)
    } catch (e: Throwable) { null }

    /** Compresses a bitmap to JPEG bytes for the snapshot. */
    private fun jpeg(bmp: Bitmap): ByteArray {
        val baos = java.io.ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, baos)
        return baos.toByteArray()
    }

    /** Runs the detection over a saved clip, sampling a frame every 500 ms.
     * Only for clips from the entrance camera or within the arrival
     * window. */
    fun checkClip(ctx: Context, clip: File, camera: String) {
        // Only a "blink:" key or a numeric entrance yields an id here; with a Nest entrance,
        // fromThisCamera is false and only the time window lets a clip through.
        val entrance = entranceKey(ctx)?.removePrefix("blink:")?.toLongOrNull()
        val fromThisCamera = entrance?.let { BlinkLink.nameOf(it) } == camera
        if (!on(ctx) || (!fromThisCamera && !inWindow(ctx))) return
        Log.i(TAG, "help: checking a clip from $camera")
        val mmr = android.media.MediaMetadataRetriever()
        try {
            mmr.setDataSource(clip.absolutePath)
            // Without a readable duration, the clip is skipped silently.
            val durationMs = mmr
                .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return
            val sig = HelpSignal()
            var saw = 0
            var onHead = 0
            var t = 0L
            // Durations are in milliseconds, sampled every 500 ms and passed as microseconds; a
            // 12,300 ms clip is checked at 0, 500 … 12,000, which is 25 frames.
            while (t <= durationMs) {
                mmr.getScaledFrameAtTime(
                    t * 1000, android.media.MediaMetadataRetriever.OPTION_CLOSEST,
                    640, 360
                )?.let { bmp ->
                    val f = Pose.frame(bmp, t)
                    if (f != null) {
                        // These counters only feed the closing log line, to show how often a body
                        // and a hand on the head were found.
                        saw++
                        if (HelpSignal.handOnHead(f)) onHead++
                    }
                    // The first positive result raises an alert and ends the check, so one clip
                    // yields at most one alert.
                    if (f != null && sig.feed(f)) {
                        raise(ctx, camera, jpeg(bmp), "clip")
                        bmp.recycle()
                        return
                    }
                    bmp.recycle()
                }
                t += 500
            }
            Log.i(TAG, "help: no signal in the clip from $camera " +
                "(${durationMs / 1000.0} s, body in $saw frames, hand on head in $onHead)")
        } catch (e: Exception) {
            Log.w(TAG, "help: clip check failed (${e.javaClass.simpleName})")
        } finally { runCatching { mmr.release() } }
    }

    private fun dir(ctx: Context) =
        java.io.File(ctx.filesDir, "help").apply { mkdirs() }

    private fun raise(ctx: Context, camera: String, jpeg: ByteArray?, how: String) {
        val now = System.currentTimeMillis()
        // The snapshot is named by its millisecond timestamp, which json and still read back; a
        // failed write is ignored and the alert still goes out.
        jpeg?.let { runCatching {
            java.io.File(dir(ctx), "$now.jpg").writeBytes(it)
        } }
        // During practice only a lower-priority confirmation is sent, and nothing is added to the
        // journal.
        if (practicing(ctx)) {
            Log.i(TAG, "help: practice signal recognised on $camera ($how)")
            Ntfy.send(
                ctx, "Help signal recognised (practice)", "Defender saw the " +
                    "signal on $camera at ${hhmm().format(java.util.Date(now))}. " +
                    "In a real arrival this would alert you and your Home members.",
                priority = 3, tags = listOf("white_check_mark"),
                click = "bridavex://blink", event = "help-practice"
            )
            return
        }
        Log.i(TAG, "help: SIGNAL on $camera ($how)")
        // A real signal is journaled and sent at priority 5.
        Journal.add(ctx, "alert", "Help signal at $camera",
            null, org.json.JSONObject().put("camera", camera))
        Ntfy.send(
            ctx, "Help signal: $camera", "Someone made the help signal (a hand " +
                "on the head) in front of $camera at " +
                "${hhmm().format(java.util.Date(now))}. Watch it live and call " +
                "if needed.",
            priority = 5, tags = listOf("sos"),
            click = "bridavex://blink", event = "help-signal"
        )
    }

    fun json(ctx: Context): Report {
        val signals = org.json.JSONArray()
        // Names of equal length sort newest first, and at most ten are listed; a name that is not
        // a number appears as 0.
        dir(ctx).listFiles { f -> f.extension == "jpg" }
            ?.sortedByDescending { it.name }?.take(10)
            ?.forEach { signals.put(it.nameWithoutExtension.toLongOrNull() ?: 0L) }
        return Report(
            if (on(ctx))
                "Help signal on." else "Help signal off.",
            JSONObject().put("on", on(ctx))
                .put("anytime", anytime(ctx))
                .put("entrance", entrance(ctx))
                .put("entranceKey", entranceKey(ctx) ?: JSONObject.NULL)
                .put("practicing", practicing(ctx))
                .put("watching", watching.get())
                .put("signals", signals)
        )
    }

    fun settings(
        ctx: Context, on: Boolean?, anytime: Boolean?, entrance: Long?,
        entranceKey: String? = null
    ): Report {
        prefs(ctx).edit().apply {
            on?.let { putBoolean("on", it) }
            anytime?.let { putBoolean("anytime", it) }
            // A numeric entrance clears any stored key, so entranceKey falls back to "blink:<id>".
            entrance?.let { putLong("entrance", it); remove("entranceKey") }
            // Handled after entrance, so a key given in the same call wins.
            entranceKey?.let {
                when {
                    // An empty key clears the selection entirely.
                    it.isEmpty() -> { remove("entranceKey"); putLong("entrance", 0) }
                    it.startsWith("blink:") -> {
                        // Blink keys are stored as the numeric entrance; a non-numeric id stores
                        // 0, which means no camera.
                        putLong("entrance", it.substringAfter(':').toLongOrNull() ?: 0)
                        remove("entranceKey")
                    }
                    // A Nest key is stored only if NestLink.validId accepts its id; any other key
                    // leaves the stored values unchanged.
                    it.startsWith("nest:") && NestLink.validId(it.substringAfter(':')) -> {
                        putString("entranceKey", it)
                        putLong("entrance", 0)
                    }
                }
            }
        }.apply()
        return json(ctx)
    }

    /** Practice: open a watch on the entrance camera right now. */
    fun practice(ctx: Context): Report {
        if (entranceKey(ctx) == null) return Report(
            "Choose the entrance camera first.", JSONObject().put("ok", false)
        )
        // Practice lasts 300,000 ms, which also puts clip checks in the window and routes alerts
        // to the practice message.
        prefs(ctx).edit().putLong("practiceUntil", System.currentTimeMillis() + 5 * 60_000).apply()
        // Reuses the arrival path, so practice also requires the feature to be on and the camera
        // linked, and is ignored while a watch is already running.
        arriving(ctx, "practice")
        return Report(
            "Practice on for 5 minutes: stand in front of the entrance camera " +
                "and rest a hand on your head for 3 seconds.",
            JSONObject().put("ok", true)
        )
    }

    /** A saved signal snapshot, by its timestamp name. */
    fun still(ctx: Context, at: String): File? {
        // Only 1 to 20 digits are accepted, so the name cannot contain path separators and always
        // points inside the help directory.
        val name = at.matches(Regex("^[0-9]{1,20}$")).let { if (it) at else null }
        name?.let {
            val f = java.io.File(dir(ctx), "$it.jpg")
            // Returns the file only if it exists as a regular file; otherwise the result is null.
            if (f.isFile) return f
        }
        return null
    }
}
