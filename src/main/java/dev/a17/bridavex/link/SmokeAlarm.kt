/*
 * Watches the shared microphone for smoke, CO and low-battery alarm sounds and sends journal
 * entries and notifications when one is recognised. A background thread started by refresh takes
 * audio buffers from MicHub, passes them to AlarmEars and keeps recent audio for a clip that alert
 * saves with a photo. learn opens a timed window in which the listening thread collects pulses
 * into learned; a second thread then calls finishLearning, which stores the learned pitch and
 * cycle in preferences. The volatile minesChanged flag tells the listening thread to reload that
 * learned alarm.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Listens on the shared microphone for smoke and CO alarms, and learns the
 * owner's own alarm from a press-and-hold test.
 */
object SmokeAlarm {

    private const val PREFS = "smokealarm"

    @Volatile
    private var thread: Thread? = null
    /**
     * Set by finishLearning and forget on other threads and cleared by the listening thread after
     * it reloads the learned alarm, so AlarmEars is only changed on the thread that feeds it.
     */
    @Volatile
    private var minesChanged = false
    /**
     * End of the current test window in epoch milliseconds; zero or any past time means no test is
     * running.
     */
    @Volatile
    private var learnUntil = 0L
    @Volatile
    var listening = false
        private set

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", true)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("on", on).apply()
        refresh(ctx)
    }

    /**
     * Starts at most one listening thread. If it should listen and a live thread already exists,
     * nothing changes. Otherwise the old thread is interrupted, and its finally block unsubscribes
     * from the microphone.
     */
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        val shouldListen =
            enabled(app) && LinkState.micReady && MicHub.permitted(app)
        val t = thread
        when {
            shouldListen && (t == null || !t.isAlive) -> {
                thread = Thread({ listen(app) }, "bridavex-smokealarm").apply { start() }
            }
            !shouldListen -> {
                t?.interrupt()
                thread = null
            }
        }
    }

    fun stop() {
        thread?.interrupt()
        thread = null
    }

    private fun listen(ctx: Context) {
        // The subscription is released in the finally block below, so every way out of the loop
        // returns the queue to MicHub.
        val queue: LinkedBlockingQueue<ByteArray> = MicHub.subscribe(true)
        listening = true
        Log.i("BridavexLink", "smokealarm: listening")
        val ring = ArrayDeque<ByteArray>()   // the most recent buffers, for the clip
        // A null learned alarm is passed on unchanged when nothing has been saved or the saved
        // data can't be read.
        val ears = AlarmEars(mineOf(ctx))
        // While a test runs, every pulse heard is collected for learning.
        ears.onPulse = {
            if (System.currentTimeMillis() < learnUntil) {
                synchronized(learned) { learned.add(it) }
            }
        }
        // Last alert time per kind, so one alarm doesn't alert over and over.
        val lastAlertAt = mutableMapOf<String, Long>()
        try {
            while (!Thread.currentThread().isInterrupted) {
                // The three-second timeout brings the loop back to check for interruption even
                // when no audio arrives.
                val buf = queue.poll(3, TimeUnit.SECONDS) ?: continue
                // Keeps at most 125 buffers, dropping the oldest first, so the clip starts with
                // the audio just before the trigger.
                ring.addLast(buf); if (ring.size > 125) ring.removeFirst()
                // Set on every buffer so that quiet follows the test window as it opens and
                // closes.
                ears.quiet = System.currentTimeMillis() < learnUntil
                if (minesChanged) {
                    ears.mine = mineOf(ctx)
                    minesChanged = false
                }
                val (kind, hz) = ears.feed(buf) ?: continue
                val now = System.currentTimeMillis()
                // Cooldown per kind: 86,400,000 ms (one day) for battery chirps and 300,000 ms
                // (five minutes) for the rest. A kind with no entry counts from 0, so its first
                // detection always alerts. A smoke alert at now=1,000,000 blocks the next smoke
                // alert until 1,300,000.
                if (now - (lastAlertAt[kind] ?: 0L) >= (if (kind == "battery") 86_400_000L else 300_000L)) {
                    lastAlertAt[kind] = now
                    alert(ctx, kind, hz, ring, queue)
                    // Cleared so the next clip doesn't reuse audio from this alert.
                    ring.clear()
                }
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            Log.w("BridavexLink", "smokealarm: failed ${e.javaClass.simpleName}")
        } finally {
            MicHub.unsubscribe(queue)
            listening = false
            Log.i("BridavexLink", "smokealarm: stopped")
        }
    }

    /**
     * Records the time and kind of the detection, then either reports a low battery or builds a
     * clip and sends an urgent notification. The clip step blocks the listening thread while it
     * collects audio.
     */
    private fun alert(
        ctx: Context,
        kind: String,
        hz: Double,
        ring: ArrayDeque<ByteArray>,
        q: LinkedBlockingQueue<ByteArray>,
    ) {
        // If the place lookup throws, the location counts as unknown and the message says "near"
        // instead of naming a place.
        val (where, placeName) = runCatching { Places.where(ctx) }
            .getOrDefault(PlaceLogic.Where.UNKNOWN to null)
        val location = when (where) {
            PlaceLogic.Where.HOME -> "home"
            PlaceLogic.Where.AWAY -> placeName ?: "away from home"
            else -> null
        }
        prefs(ctx).edit().putLong("heardAt", System.currentTimeMillis())
            .putString("heardKind", kind).apply()
        Log.i("BridavexLink", "smokealarm: heard $kind at ${hz.toInt()} Hz ($where)")

        if (kind == "battery") {
            Journal.add(
                ctx, "alarm", "A smoke alarm's battery is low",
                location?.let { "Heard at $it." },
            )
            when (where) {
                PlaceLogic.Where.HOME ->
                    Ntfy.send(
                        ctx, "A smoke alarm at home needs a battery",
                        "Defender hears the short chirp a smoke alarm " +
                            "makes when its battery is low. Change it so it works when it matters.",
                        3, listOf("battery"),
                        event = "alarm-battery",
                    )
                // A low battery heard away from home is only written to the journal, with no
                // notification.
                PlaceLogic.Where.AWAY -> Unit
                else ->
                    Ntfy.send(
                        ctx, "A smoke alarm near Defender needs a battery",
                        "Defender hears the short chirp a smoke alarm " +
                            "makes when its battery is low. If Defender is at home, change it so it works when it matters.",
                        3, listOf("battery"),
                        event = "alarm-battery",
                    )
            }
            return
        }

        // Clip: the buffered audio before the trigger plus up to 125 buffers after it.
        val out = ByteArrayOutputStream()
        for (b in ring) out.write(b)
        // Takes the following audio straight from the listening queue, one poll per second at
        // most, so this can block for up to 125 seconds. The listening loop makes no detections
        // during this time.
        repeat(125) { q.poll(1, TimeUnit.SECONDS)?.let(out::write) }
        val clip = runCatching { Clips.save(ctx, out.toByteArray()) }.getOrNull()
        val photo = runCatching { Clips.photo(ctx) }.getOrNull()
        val host = reachableHost(ctx)
        // The clip and photo links are only built when a reachable host name is known. Without
        // one, the notification falls back to the in-app live view.
        val base = if (host != null) "http://$host:${LocalApi.PORT}/clips/" else null

        val place = location?.let { " at $it" } ?: " near Defender"
        val title = when (kind) {
            "co" -> "CO alarm sounding$place"
            "mine" -> (
                if (where == PlaceLogic.Where.HOME) "Your alarm is sounding"
                else "An alarm like yours is sounding"
                ) + place
            else -> "Smoke alarm sounding$place"
        }
        val advice = if (kind == "co") "Carbon monoxide has no smell: if someone is there, they should get out to fresh air and call 911."
        else "If someone is there, they should get out and call 911. Check the photo and the sound."

        Journal.add(ctx, "alarm", title, null)
        Ntfy.send(
            ctx,
            title,
            "Defender recognised the alarm's beeps. $advice",
            5,
            listOf(if (kind == "co") "warning" else "fire"),
            if (base != null && clip != null) "$base$clip.wav" else "bridavex://eyes",
            if (base != null && photo != null) "$base$photo.jpg" else null,
            listOfNotNull(
                if (base != null && clip != null) "view, Hear 10 s, $base$clip.wav" else null,
                "view, Live view, bridavex://eyes",
            ).joinToString("; "),
            if (kind == "co") "co-alarm" else "fire-alarm",
        )
    }

    // --- Hear your alarm ---------------------------------------------------

    /** pulses pushed from the ear thread during a test */
    private val learned = mutableListOf<AlarmEars.Pulse>()

    /**
     * Returns null when nothing is stored or the stored text isn't valid JSON.
     */
    private fun mine(ctx: Context): JSONObject? =
        prefs(ctx).getString("mine", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun mineOf(ctx: Context): AlarmEars.Mine? {
        val saved = mine(ctx) ?: return null
        val a = saved.optJSONArray("cycle") ?: return null
        val hz = saved.optDouble("hz")
        // Each cycle entry is stored as an [on, off] pair of integers, the format finishLearning
        // writes.
        val cycle = (0 until a.length()).map { i -> a.getJSONArray(i).let { p -> p.getInt(0) to p.getInt(1) } }
        return AlarmEars.Mine(hz, cycle)
    }

    /**
     * Starts a test: collects the pulses heard for [sec] seconds, then learns
     * the alarm's pitch and beep cycle from them.
     */
    fun learn(ctx: Context, sec: Int = 45): Report {
        // A test needs the listening thread, since only that thread adds pulses to learned.
        if (!listening)
            return Report(
                "Defender isn't listening for alarms: turn it on and allow the microphone first.",
                status(ctx),
            )
        synchronized(learned) { learned.clear() }
        // For sec=45, the window ends 45,000 ms from now and the worker below sleeps 45,500 ms,
        // leaving half a second for the last pulses to arrive.
        val until = System.currentTimeMillis() + sec * 1000L
        learnUntil = until
        Thread({
            Thread.sleep(sec * 1000L + 500)
            // A later test replaces this window; only the worker of the current window finishes it.
            if (learnUntil == until) finishLearning(ctx)
        }, "bridavex-smokealarm-learn").apply { isDaemon = true }.start()
        val note = "Press and hold your alarm's test button now. Defender listens for $sec seconds."

        return Report(note, status(ctx).put("learning", true))
    }

    private fun finishLearning(ctx: Context) {
        // Takes a copy under the lock, because the listening thread may still be adding pulses.
        val events = synchronized(learned) { learned.toList() }
        learnUntil = 0

        val cycle = AlarmEars.cycleOf(events)
        // The test time is stored whatever the outcome. The editor is applied on each branch
        // below.
        val edit = prefs(ctx).edit().putLong("testedAt", System.currentTimeMillis())
        if (cycle == null) {
            edit.putString(
                "lastTest",
                if (events.isEmpty()) "none" else "unclear",
            ).apply()
            Journal.add(
                ctx, "alarm",
                if (events.isEmpty()) "Alarm test: nothing heard"
                else "Alarm test: heard beeps, but no clear pattern",
                null,
            )
            return
        }
        // Median pitch: for five pulses the sorted index is 2. For an even count such as four, 4/2
        // = 2 picks the upper of the two middle values.
        val hz = events.map { it.hz }.sorted()[events.size / 2]
        val json = JSONArray().apply {
            cycle.forEach { (on, off) ->
                put(JSONArray().put(on).put(off))
            }
        }
        edit.putString(
            "mine",
            JSONObject().put("hz", hz).put("cycle", json).put("at", System.currentTimeMillis()).toString(),
        )
            .putString("lastTest", "heard")
            .apply()
        // Takes effect on the next buffer the listening thread receives.
        minesChanged = true
        Journal.add(ctx, "alarm", "Alarm tested: heard \u2713",
            "${(hz / 100).toInt() / 10.0} kHz, ${cycle.size} beeps per cycle")
        Ntfy.send(
            ctx, "Alarm tested: heard \u2713",
            "Defender learned your alarm's sound and will recognise it.",
            2, listOf("white_check_mark"),
            event = "alarm-test",
        )
    }

    /**
     * Clears only the learned alarm. Test and detection history in preferences stay as they were.
     */
    fun forget(ctx: Context): Report {
        prefs(ctx).edit().remove("mine").apply()
        minesChanged = true
        return Report(
            "Forgot your alarm's sound. Standard smoke and CO alarms are still recognised.",
            status(ctx),
        )
    }

    /**
     * Gathers settings and history for display. Stored times of zero or less, and missing strings,
     * become JSON null.
     */
    fun status(ctx: Context): JSONObject {
        val p = prefs(ctx)
        val saved = mine(ctx)
        return JSONObject()
            .put("on", enabled(ctx))
            .put("listening", listening)
            .put("learning", System.currentTimeMillis() < learnUntil)
            .put("micReady", LinkState.micReady && MicHub.permitted(ctx))
            .put("learned", saved != null)
            .put("learnedHz", saved?.optDouble("hz") ?: JSONObject.NULL)
            .put(
                "learnedBeeps", saved?.optJSONArray("cycle")?.length()
                    ?: JSONObject.NULL,
            )
            .put("testedAt", p.getLong("testedAt", 0).let { if (it <= 0) JSONObject.NULL else it })
            .put("lastTest", p.getString("lastTest", null) ?: JSONObject.NULL)
            .put("heardAt", p.getLong("heardAt", 0).let { if (it <= 0) JSONObject.NULL else it })
            .put("heardKind", p.getString("heardKind", null) ?: JSONObject.NULL)
    }
}
