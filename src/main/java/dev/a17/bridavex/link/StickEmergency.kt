/*
 * Runs at most one live emergency session at a time and keeps every session's files in a
 * subdirectory of the evidence directory. A tap goes through a debounce, a pocket check and a
 * cooldown. Then start writes the session record, copies a photo, tracks the location into a file,
 * sends alerts and launches a recorder thread. stop tears these down. The shared `active` id is
 * read by every loop and check, so clearing it is what ends recording. receive, list and file
 * serve session contents by validated names, and verify checks a signed tag carried in a URL
 * fragment.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Defender Stick emergency, started by a tap from the Defender (or by the SOS with the lights):
 *
 * - Sends an alert (Ntfy) with the location when one is known.
 * - Records 30-second clips of the microphone for up to 30 minutes.
 * - Keeps a copy of a photo, when one can be taken.
 *
 * A second tap stops everything.
 */
object StickEmergency {

    /** Length of one audio clip of evidence. */
    private const val SEGMENT_MS = 30_000L

    /** Maximum length of an emergency recording. */
    private const val MAX_MS = 30L * 60_000

    /** Live session id, or null if there is no emergency. */
    @Volatile var active: String? = null
        /**
         * Only start and stop change it, so readers elsewhere can treat a non-null value as a live
         * session.
         */
        private set

    /** Absolute base directory for emergency recordings. */
    fun dir(ctx: Context): File = File(ctx.filesDir, "evidence").apply { mkdirs() }

    /** When the last emergency ended; taps within a minute after that are ignored. */
    @Volatile private var stoppedAt = 0L


    /**
     * Does `url` carry the emergency's tag, signed with this link's key?
     * The tag is the first 12 bytes of an HMAC over "stick:" and the id, in URL-safe Base64.
     */
    fun verify(ctx: Context, url: String): Boolean = runCatching {
        if (!url.startsWith("https://sos.example/s")) return false
        // For a fragment "abc.XYZ" the id is "abc" and the tag "XYZ". A URL without '#', or a
        // fragment without '.', leaves an empty part and fails the next check.
        val frag = url.substringAfter('#', "")
        val id = frag.substringBefore('.')
        val tag = frag.substringAfter('.', "")
        if (id.isEmpty() || tag.isEmpty()) return false
        val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply {
            init(
                javax.crypto.spec.SecretKeySpec(
                    dev.a17.bridavex.link.LinkState.key(ctx).toByteArray(),
                    "HmacSHA256"
                )
            )
        }
        // Twelve bytes are 96 bits, which encode to exactly 16 Base64 characters with no padding,
        // so a valid tag is always 16 characters long.
        val expect = android.util.Base64.encodeToString(
            mac.doFinal("stick:$id".toByteArray()).copyOf(12),
            android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
        )
        // Compares in constant time. Any exception in the block, such as a failing key lookup,
        // becomes false through getOrDefault.
        java.security.MessageDigest.isEqual(expect.toByteArray(), tag.toByteArray())
    }.getOrDefault(false)

    /**
     * A tap arrived. Taps within two seconds of the last one are ignored, and so is a tap while
     * the phone is in a pocket. A tap during an emergency stops it; a new one can only start
     * a minute after the last one ended.
     */
    @Volatile private var lastTap = 0L
    fun tapped(ctx: Context): String {
        val now = System.currentTimeMillis()
        // lastTap is updated only after this check, so ignored taps do not extend the window. With
        // taps at 0, 1.5 and 2.1 seconds, the second is ignored and the third is accepted.
        if (now - lastTap < 2_000) return "ignored"
        lastTap = now
        if (inPocket(ctx)) {
            android.util.Log.i("BridavexLink", "stick: tap ignored, in a pocket")
            return "ignored"
        }
        // This check comes before the cooldown, so a stopping tap is never blocked by it.
        if (active != null) { stop(ctx, "a second tap"); return "stopped" }
        // If an emergency stopped at 10:00:00, a tap at 10:00:45 is ignored, while one at 10:01:00
        // starts a new one.
        if (now - stoppedAt < 60_000) return "ignored"
        start(ctx, "defender")
        return "started"
    }

    /** Is the phone in the pocket or in a bag? Proximity and near-zero light, at the same time. */
    private fun inPocket(ctx: Context): Boolean {
        val sm = ctx.getSystemService(SensorManager::class.java) ?: return false
        val prox = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        val light = sm.getDefaultSensor(Sensor.TYPE_LIGHT)
        var near: Boolean? = null
        var lux: Float? = null
        // A missing sensor counts down at once below, so the wait only ever covers the sensors
        // that exist.
        val done = java.util.concurrent.CountDownLatch(2)
        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                when (e.sensor.type) {
                    // Only the first reading of each sensor is kept, so a later event cannot count
                    // the latch down twice.
                    Sensor.TYPE_PROXIMITY -> if (near == null) {
                        near = e.values[0] < (prox?.maximumRange ?: 5f); done.countDown()
                    }
                    Sensor.TYPE_LIGHT -> if (lux == null) {
                        lux = e.values[0]; done.countDown()
                    }
                }
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        // Callbacks run on their own looper because the calling thread is blocked in await.
        val th = android.os.HandlerThread("bridavex-pocket").apply { start() }
        prox?.let { sm.registerListener(l, it, SensorManager.SENSOR_DELAY_FASTEST, Handler(th.looper)) } ?: done.countDown()
        light?.let { sm.registerListener(l, it, SensorManager.SENSOR_DELAY_FASTEST, Handler(th.looper)) } ?: done.countDown()
        // On timeout, any value not yet read stays null.
        done.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        sm.unregisterListener(l)
        th.quitSafely()
        // Proximity must have reported near, and a missing light reading counts as dark. Near with
        // 3 lux means in a pocket; near with 50 lux does not.
        return near == true && (lux ?: 0f) < 8f
    }

    /**
     * These fields belong to the live session and are cleared by stop.
     */
    @Volatile private var thread: Thread? = null
    private var listener: android.location.LocationListener? = null
    private var locThread: android.os.HandlerThread? = null

    /** Starts an emergency: session file, photo, location alerts and audio recording. */
    fun start(ctx: Context, source: String) {
        val app = ctx.applicationContext
        // Eight characters of a random UUID, which fits the 4–40 pattern that receive and file
        // accept.
        val id = UUID.randomUUID().toString().take(8)
        // Set first, so the recorder's loop runs and list marks this session as live.
        active = id
        val d = File(dir(app), id).apply { mkdirs() }
        File(d, "session.json").writeText(
            JSONObject()
                .put("id", id).put("source", source).put("started", System.currentTimeMillis())
                .toString()
        )
        // "source": "light" marks the SOS with the lights.
        val viaLight = source == "light"
        Journal.add(app, "alert",
            if (viaLight) "SOS with the lights: emergency on Defender"
            else "Defender Stick: emergency on Defender", null)

        // Photo, best effort: a failure does not block the alert or the recording.
        runCatching {
            // Clips.photo yields a name or null, and the image is copied out of Clips.dir into the
            // session.
            Clips.photo(app)?.let {
                File(Clips.dir(app), "$it.jpg").copyTo(File(d, "photo.jpg"), overwrite = true)
            }
        }

        // Tracks the location from now on; the track goes with the audio, and the first
        // accurate fix sends another alert with the place.
        val lm = app.getSystemService(LocationManager::class.java)
        // Location callbacks get a dedicated looper, which stop quits.
        val lt = android.os.HandlerThread("bridavex-stick-loc").apply { start() }
        locThread = lt
        // Captured by the listener, so at most one located alert is sent per session.
        var alerted = false
        val trackFile = File(d, "location.jsonl")
        val listener = android.location.LocationListener { loc ->
            runCatching {
                trackFile.appendText(
                    JSONObject().put("t", loc.time).put("lat", loc.latitude)
                        .put("lon", loc.longitude).put("acc", loc.accuracy).toString() + "\n"
                )
            }
            // The first fix under 100 m of accuracy sends a second alert with the place; coarser
            // fixes are only written to the track.
            if (!alerted && loc.accuracy < 100) {
                alerted = true
                sendAlert(app, viaLight, loc)
            }
        }
        this.listener = listener
        // GPS every 5 s and network every 10 s, with no minimum distance. Each request is wrapped
        // on its own, so a provider that fails does not stop the other.
        runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, listener, lt.looper) }
        runCatching { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0f, listener, lt.looper) }
        // A last known location from the last ten minutes lets the first alert carry the place.
        val cached = runCatching {
            // Takes the newest last known fix across both providers.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull()
        // The first alert is always sent. A fix 12 minutes old is dropped, so the alert says the
        // location is still being found.
        sendAlert(app, viaLight, cached?.takeIf { System.currentTimeMillis() - it.time < 10 * 60_000 })

        // stop interrupts this thread to end a poll early.
        thread = Thread({ record(app, d) }, "bridavex-stick-rec").apply { start() }
        android.util.Log.i("BridavexLink", "stick: emergency $id started")
    }

    private fun sendAlert(ctx: Context, viaLight: Boolean, loc: Location?) {
        // Five decimal places, about a metre of precision.
        val map = loc?.let { String.format(Locale.US, "https://maps.apple.com/?ll=%.5f,%.5f", it.latitude, it.longitude) }
        // Without a location, the notification's click opens the app's settings URI instead of a
        // map.
        Ntfy.send(
            ctx,
            title = if (viaLight) "Emergency: SOS with the lights" else "Emergency from your Defender Stick",
            message = (if (viaLight) "Someone flicked the lights in SOS. " else "") +
                "Defender is recording sound" +
                (map?.let { " · where it is: $it" } ?: " · finding its location") +
                ". Your iPhone keeps a copy.",
            priority = 5, tags = listOf("rotating_light"),
            click = map ?: "bridavex://settings", event = "stick"
        )
    }

    /** Segments the ambient microphone every SEGMENT_MS until `active` goes to null or MAX_MS. */
    private fun record(ctx: Context, d: File) {
        // Without microphone permission, the session stays active but records no audio.
        if (!MicHub.permitted(ctx)) return
        val q = MicHub.subscribe(feed = true)
        val t0 = System.currentTimeMillis()
        var segment = 0
        try {
            while (active != null && System.currentTimeMillis() - t0 < MAX_MS) {
                val buf = ByteArrayOutputStream()
                val segStart = System.currentTimeMillis()
                // The one-second poll timeout lets the loop notice a cleared `active` within about
                // a second.
                while (active != null && System.currentTimeMillis() - segStart < SEGMENT_MS) {
                    val chunk = try { q.poll(1, TimeUnit.SECONDS) } catch (e: InterruptedException) { break }
                    chunk?.let { buf.write(it) }
                }
                // Empty segments write no file and do not advance the counter, so the numbering
                // has no gaps. Thirty minutes of 30-second clips gives about 60 files, audio-000
                // to audio-059.
                if (buf.size() > 0) {
                    File(d, "audio-%03d.wav".format(segment++)).writeBytes(Clips.wav(buf.toByteArray()))
                }
            }
        } catch (e: InterruptedException) {
        } finally {
            // Always unsubscribes, whether the loop ended, timed out or was interrupted.
            MicHub.unsubscribe(q)
            // Only when the time limit ended the loop does the recorder end the session itself.
            // After an interrupt from stop, `active` is already null.
            if (active != null && System.currentTimeMillis() - t0 >= MAX_MS) stop(ctx, "30 minutes")
        }
    }

    /**
     * Ends the emergency. `discard` deletes its recordings, for an emergency started by accident.
     */
    fun stop(ctx: Context, why: String, discard: Boolean = false) {
        // Returns at once when no session is live, so a repeated stop does nothing.
        val id = active ?: return
        // Cleared before the interrupt so the recorder's loops exit and its finally block does not
        // call stop again.
        active = null
        // Starts the one-minute cooldown that tapped checks.
        stoppedAt = System.currentTimeMillis()
        // A discard waits for the recorder to write its last clip, so the delete below takes it too.
        thread?.apply { interrupt(); if (discard) join(2_000) }; thread = null
        listener?.let { runCatching { ctx.getSystemService(LocationManager::class.java).removeUpdates(it) } }
        listener = null
        locThread?.quitSafely(); locThread = null
        // Deletes the whole session directory, including the photo, track and clips.
        if (discard) File(dir(ctx), id).deleteRecursively()
        Journal.add(ctx, "alert",
            if (discard) "Defender Stick: cancelled (an accident)"
            else "Defender Stick: emergency ended ($why)", null)
        android.util.Log.i("BridavexLink", "stick: emergency $id stopped ($why)")
    }


    /**
     * Keeps a file sent for an emergency session. The session and the name are checked
     * before anything touches the file system.
     */
    @Throws(IOException::class, JSONException::class)
    fun receive(ctx: Context, session: String, name: String, body: ByteArray): Report {
        // Both names are checked before any path is built; a rejection returns a report instead of
        // throwing.
        if (!session.matches(Regex("^[A-Za-z0-9-]{4,40}$"))) return Report("Bad name.", JSONObject().put("ok", false))
        if (!name.matches(Regex("^[A-Za-z0-9._-]{1,60}$"))) return Report("Bad name.", JSONObject().put("ok", false))
        val d = File(dir(ctx), session).apply { mkdirs() }
        val meta = File(d, "session.json")
        // The first file for an unknown session creates its record, marked with the phone as its
        // source.
        if (!meta.exists()) {
            meta.writeText(
                JSONObject().put("id", session).put("source", "iphone")
                    .put("started", System.currentTimeMillis()).toString()
            )
            Journal.add(ctx, "alert", "Defender Stick: emergency on your iPhone (Defender keeps a copy)", null)
        }
        // A file with the same name is overwritten.
        File(d, name).writeBytes(body)
        return Report("Kept.", JSONObject().put("ok", true))
    }

    /** Lists the kept sessions, newest first, with their files. */
    @Throws(JSONException::class)
    fun list(ctx: Context): JSONObject {
        val arr = JSONArray()
        // Sessions are ordered by directory modification time. A null listing yields an empty
        // array.
        dir(ctx).listFiles()?.filter { it.isDirectory }
            ?.sortedByDescending { it.lastModified() }
            ?.forEach { session ->
                val meta = runCatching { JSONObject(File(session, "session.json").readText()) }
                    .getOrDefault(JSONObject().put("id", session.name))
                val files = JSONArray()
                // Sorting by name keeps the audio clips in recording order.
                session.listFiles()?.filter { it.name != "session.json" }
                    ?.sortedBy { it.name }?.forEach { f ->
                        files.put(JSONObject().put("name", f.name).put("size", f.length()))
                    }
                // Flags the session whose id equals the live `active`.
                arr.put(meta.put("files", files).put("active", session.name == active))
            }
        return JSONObject().put("sessions", arr).put("active", active ?: JSONObject.NULL)
    }

    /** One kept file, only for valid names and only if it exists. */
    fun file(ctx: Context, session: String, name: String): java.io.File? {
        val f = File(File(dir(ctx), session), name)
        // Both names must match the same patterns that receive uses.
        if (!session.matches(Regex("^[A-Za-z0-9-]{4,40}$")) || !name.matches(Regex("^[A-Za-z0-9._-]{1,60}$"))) return null
        // Returns null for directories and for paths that do not exist.
        return f.takeIf { it.isFile }
    }

}
