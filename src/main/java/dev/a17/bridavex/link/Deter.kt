/*
 * Turns camera sightings and breach events into actions. Each call asks one shared DeterLogic,
 * under its monitor, what to do, passing the current time, whether deterrence is armed, whether
 * someone is home and whether it is night. A NOTICE becomes a journal entry. A WARN starts
 * separate threads for speech, torch flashing and a notification, while a TELL starts only a
 * notification thread. breach merely reports whether the step is SIREN. Speech uses one lazily
 * created TextToSpeech engine held in volatile fields, and the on/off switch and language live in
 * the "deter" shared preferences that json, settings and test read or change.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Scares off a person lingering outside while the house is armed.
 *
 * [DeterLogic] carries the remembering: how many sightings, how long ago, what is armed, who
 * is home. This object carries the executing. Stages within one incident:
 *
 *  1. first sighting by day — a journal entry, nothing spoken.
 *  2. second sighting within five minutes (or the first at night) — it speaks a warning out
 *     loud, flashes the torch and sends a notification.
 *  3. a breach event soon after — [breach] returns true so the siren can sound.
 *
 * With someone from the family home it stays silent and only sends a notification.
 */
object Deter {

    private const val TAG = "BridavexLink"

    /**
     * Created once by engine() and reused by every later utterance.
     */
    @Volatile
    private var tts: TextToSpeech? = null

    /**
     * Set from the TextToSpeech init callback, which may run on a different thread from the speech
     * thread, so it is volatile to keep the value visible across threads.
     */
    @Volatile
    private var ready = false

    /**
     * Alarm volume to put back once speech ends, or -1 when no restore is pending.
     */
    @Volatile
    private var saved = -1

    /**
     * The only instance. Every call into it is wrapped in synchronized(logic) because it keeps its
     * incident state in plain fields and person and breach may arrive from different threads.
     */
    private val logic = DeterLogic()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("deter", Context.MODE_PRIVATE)

    /** Deterrence on or off; on by default. */
    fun on(ctx: Context): Boolean = prefs(ctx).getBoolean("on", true)
    /**
     * Spanish when the stored lang is "es" or was never set. settings only ever stores "es" or
     * "en".
     */
    private fun spanish(ctx: Context) = prefs(ctx).getString("lang", "es") == "es"

    // ── what is armed ────────────────────────────────────────────────────

    private fun mode(ctx: Context, id: String) = Modes.byId(ctx, id)?.let { Modes.isOn(ctx, it) } ?: false

    /** Armed = deterrence on and one of the empty, sentry or night modes on. */
    private fun armed(ctx: Context) = on(ctx) &&
        (mode(ctx, "empty") || mode(ctx, "sentry") || mode(ctx, "night"))

    /** Someone from the house home: neither the empty nor the sentry mode is on, or
     *  [Signals] reports the owner home. */
    private fun someoneHome(ctx: Context): Boolean =
        (!mode(ctx, "empty") && !mode(ctx, "sentry")) || Signals.ownerHome(ctx)

    /**
     * Local hours 22 through 5 count as night, so 23:10 and 03:00 are night and 06:00 is not.
     */
    private fun night(): Boolean = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).let { it >= 22 || it < 6 }

    // ── intake ───────────────────────────────────────────────────────────

    /** A camera saw someone: remember it and, if proceeding, do it. [still] is the captured
     *  frame, if any, used to name the colour of the person's top. */
    fun person(ctx: Context, camera: String, still: Bitmap?) {
        // The armed, home and night checks run inside the lock together with the decision. A null
        // step means do nothing, so the function returns here.
        val step = synchronized(logic) {
            logic.person(System.currentTimeMillis(), armed(ctx), someoneHome(ctx), night())
        } ?: return
        Log.i(TAG, "deter: person on $camera → $step")
        when (step) {
            DeterLogic.Step.NOTICE -> Journal.add(
                ctx, "alert", "Person outside on $camera", "Defender is watching; it speaks if they stay."
            )

            DeterLogic.Step.WARN -> {
                // the warning names the colour of their top when the still allows it; without
                // a frame it goes out in the generic form
                speak(ctx, DeterLogic.warning(still?.let { top(it, spanish(ctx)) }, spanish(ctx)), times = 2)
                // Runs on its own thread, so the torch flashes while the voice is speaking.
                pulse(ctx)
                // Sent on a separate thread so this call does not wait for the notification.
                Thread({
                    Ntfy.send(
                        ctx,
                        "Defender warned the person on $camera",
                        "It said out loud that they're being recorded and you were alerted.",
                        priority = 4, tags = listOf("loudspeaker"), click = "bridavex://live", event = "deter-warn"
                    )
                }, "bridavex-deter").start()
            }

            // Someone is home, so there is no voice and no flash, only a notification with higher
            // priority (5 against 4 for WARN).
            DeterLogic.Step.TELL -> Thread({
                Ntfy.send(
                    ctx,
                    "Someone is staying at $camera",
                    "Someone of the family is home, so Defender stayed silent. Check the camera before opening.",
                    priority = 5, tags = listOf("eyes"), click = "bridavex://live", event = "deter-tell"
                )
            }, "bridavex-deter").start()

            // person() never answers with the siren
            DeterLogic.Step.SIREN -> {}
        }
    }

    /** Something broke in after the person was seen. Returns true when the siren should
     *  sound. */
    fun breach(ctx: Context, event: String?): Boolean {
        // Same locking as person. A null step becomes false.
        val step = synchronized(logic) {
            logic.breach(System.currentTimeMillis(), event ?: return false, armed(ctx), someoneHome(ctx))
        } ?: return false
        Log.i(TAG, "deter: $event after a person outside → $step")
        // A TELL from breach (someone home) yields false, so no siren sounds and nothing else is
        // done here.
        return step == DeterLogic.Step.SIREN
    }

    /**
     * What the person at the door had on top, in words: crop a band from under their
     * shoulders and give it its average colour. Null in any doubt — the warning then goes
     * out in the generic form.
     */
    private fun top(bmp: Bitmap, spanish: Boolean): String? {
        // Any exception or error thrown inside, including from Pose.frame or getPixel, turns into
        // null.
        return try {
            val f = Pose.frame(bmp, 0) ?: return null
            val ls = f.lShoulder ?: return null
            // Both shoulders must be present with sure of at least 0.5. The negated form also
            // rejects NaN.
            if (!(ls.sure >= 0.5f)) return null
            val rs = f.rShoulder ?: return null
            if (!(rs.sure >= 0.5f)) return null
            // Worked example: shoulders at (100,300) and (200,310) give wid 100, x 120..180, y
            // 325..395. That is a band below the lower shoulder covering the inner 60% of the
            // shoulder span. The minimum of 8 px keeps the band usable when the shoulders almost
            // overlap.
            val wid = abs(ls.x - rs.x).coerceAtLeast(8f)
            val x0 = (min(ls.x, rs.x) + wid * 0.2f).toInt().coerceIn(0, bmp.width - 1)
            // The lower bound x0+1 keeps at least one column. y1 does the same for rows, so the
            // band is never empty.
            val x1 = (max(ls.x, rs.x) - wid * 0.2f).toInt().coerceIn(x0 + 1, bmp.width)
            val y0 = (max(ls.y, rs.y) + wid * 0.15f).toInt().coerceIn(0, bmp.height - 1)
            val y1 = (y0 + wid * 0.7f).toInt().coerceIn(y0 + 1, bmp.height)
            var r = 0L; var g = 0L; var b = 0L; var n = 0
            // Samples every second pixel in both directions, about a quarter of the band.
            for (y in y0 until y1 step 2) for (x in x0 until x1 step 2) {
                val c = bmp.getPixel(x, y)
                // Reads red, green and blue from the ARGB int and ignores alpha.
                r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
            }
            if (n == 0) null else DeterLogic.colour((r / n).toInt(), (g / n).toInt(), (b / n).toInt(), spanish)
        } catch (e: Throwable) { null }
    }

    @Synchronized
    private fun engine(ctx: Context): TextToSpeech? {
        // Once an engine exists, it is returned only if its init succeeded. A failed engine is
        // never rebuilt, and later calls get null.
        tts?.let { return if (ready) it else null }
        val lock = Object()
        // The callback records success and wakes the thread waiting below.
        tts = TextToSpeech(ctx.applicationContext) { st -> synchronized(lock) { ready = st == TextToSpeech.SUCCESS; lock.notifyAll() } }
        // Waits at most 5 seconds. If the callback already ran, ready is set and no wait happens.
        // This blocks only speech threads; a second one waits here for the first engine.
        synchronized(lock) { if (!ready) lock.wait(5000) }
        return if (ready) tts else null
    }

    /**
     * Speaks it, out loud, on the ALARM stream. Turns the volume up and puts it back where it
     * was when it's done speaking.
     */
    fun speak(ctx: Context, words: String, times: Int = 1, loud: Boolean = true) {
        Thread({
            val app = ctx.applicationContext
            val engine = engine(app)
            if (engine == null) { Log.w(TAG, "deter: no voice"); return@Thread }
            val am = app.getSystemService(AudioManager::class.java)
            // Saved so the listener can restore the volume afterwards; a level still waiting to be
            // restored is kept.
            val old = if (saved >= 0) saved else am.getStreamVolume(AudioManager.STREAM_ALARM).also { saved = it }
            val top = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // full alarm volume when loud, otherwise 60% of it
            am.setStreamVolume(AudioManager.STREAM_ALARM, if (loud) top else (top * 0.6).toInt(), 0)
            engine.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            engine.language = if (spanish(app)) Locale("es", "US") else Locale.US
            engine.setSpeechRate(0.9f)   // a little slower than normal
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String) {}
                override fun onDone(id: String) {
                    // Only the final utterance, id "last", restores the volume, so it stays raised
                    // through repeats and gaps. Any failed utterance restores it at once.
                    if (id == "last") { saved = -1; am.setStreamVolume(AudioManager.STREAM_ALARM, old, 0) }
                }
                @Deprecated("keep compat") override fun onError(id: String) {
                    saved = -1
                    am.setStreamVolume(AudioManager.STREAM_ALARM, old, 0)
                }
            })
            // With times = 2 the queue is: "w0" (flushing anything queued), 1.5 s of silence
            // "gap0", then "last". With times = 1 there is a single flushing utterance "last".
            for (i in 0 until times) {
                val q = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                engine.speak(words, q, null, if (i == times - 1) "last" else "w$i")
                if (i < times - 1) engine.playSilentUtterance(1500, TextToSpeech.QUEUE_ADD, "gap$i")
            }
        }, "bridavex-deter-voice").start()
    }

    /** Flashes the first camera with a flash: half a second on, half a second off, fifteen
     *  times. */
    private fun pulse(ctx: Context) {
        Thread({
            val cm = ctx.getSystemService(CameraManager::class.java)
            val id = runCatching {
                // Picks the first camera whose characteristics report a flash. If none is found or
                // the lookup throws, the thread just ends.
                cm.cameraIdList.firstOrNull {
                    cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            }.getOrNull() ?: return@Thread
            runCatching {
                // Fifteen one-second cycles take about 15 seconds. An exception stops the loop
                // early.
                repeat(15) {
                    cm.setTorchMode(id, true); Thread.sleep(500)
                    cm.setTorchMode(id, false); Thread.sleep(500)
                }
            }
            runCatching { cm.setTorchMode(id, false) }   // cut it regardless of how it ends
        }, "bridavex-deter-light").start()
    }

    /**
     * Reads the preferences fresh on every call. lang falls back to "es" when it was never set.
     */
    fun json(ctx: Context): Report = Report(
        if (on(ctx)) "Scare off is on." else "Scare off is off.",
        JSONObject().put("on", on(ctx)).put("lang", prefs(ctx).getString("lang", "es"))
    )

    /**
     * A null argument leaves that setting unchanged. SharedPreferences apply updates the in-memory
     * values at once, so the json read-back already shows the new values.
     */
    fun settings(ctx: Context, on: Boolean?, lang: String?): Report {
        val p = prefs(ctx).edit()
        on?.let { p.putBoolean("on", it) }
        // A lang that is not exactly "es" or "en" is ignored.
        lang?.takeIf { it == "es" || it == "en" }?.let { p.putString("lang", it) }
        p.apply()
        return json(ctx)
    }

    /** Speaks the warning once, at the quieter volume, so it can be heard without waiting
     *  for anyone to show up. */
    fun test(ctx: Context): Report {
        // Uses the fixed colour "oscura" or "dark" so the test plays the colour form of the
        // warning, at the quiet 60% volume.
        speak(ctx, DeterLogic.warning("oscura".takeIf { spanish(ctx) } ?: "dark", spanish(ctx)), 1, loud = false)
        return Report("Defender is saying the warning now.", JSONObject().put("ok", true))
    }
}
