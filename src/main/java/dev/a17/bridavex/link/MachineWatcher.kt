/*
 * Watches a machine Defender lies on (washer, dishwasher, 3D printer) through the accelerometer
 * and alerts once when it has finished. The shaking is measured each second as the spread of the
 * acceleration's size around its mean, which doesn't depend on how the phone lies. start learns
 * the resting level for 10 s (CALIBRATING) and sets the threshold above it, then waits for 15 s of
 * shaking over the threshold (WAITING) before the cycle counts as RUNNING. Once the shaking has
 * stayed under the threshold for the kind's quiet minutes the watch is FINISHED: the listener is
 * let go and one alert goes out, with a photo when a mode wants one. Times come from the sensor
 * events, so a late callback doesn't stretch them; runningSince is wall-clock time for display.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlin.math.max
import kotlin.math.sqrt

/** The "machine finished" watch. */
object MachineWatcher {

    /** What Defender lies on, and how long it must stay still to count as done. */
    enum class Kind(val label: String, val quietMinutes: Int) {
        WASHER("Washer or dryer", 5),
        DISHWASHER("Dishwasher", 25),
        PRINTER("3D printer", 3),
    }

    enum class State { OFF, CALIBRATING, WAITING, RUNNING, FINISHED }

    @Volatile var state = State.OFF
        private set
    @Volatile var kind = Kind.WASHER
        private set
    /** Shaking in the last second, m/s². */
    @Volatile var level = 0.0
        private set
    /** Shaking above this counts as running; 0 until calibrated. */
    @Volatile var threshold = 0.0
        private set
    /** Wall-clock ms when watching began, then when the cycle started running. */
    @Volatile var runningSince = 0L
        private set
    /** Minutes the last finished cycle ran. */
    @Volatile var lastRunMinutes = 0
        private set

    private const val CALIBRATE_MS = 10_000L
    private const val START_SECONDS = 15
    /** Floor of the threshold, above a still phone's sensor noise. */
    private const val MIN_THRESHOLD = 0.02

    private var listener: SensorEventListener? = null
    private var thread: HandlerThread? = null

    /** Starts watching for [k], from calibration; a watch already on starts over. */
    @Synchronized
    fun start(ctx: Context, k: Kind) {
        val app = ctx.applicationContext
        release(app)
        kind = k
        val sm = app.getSystemService(SensorManager::class.java)
        val acc = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (acc == null) {
            Log.w("BridavexLink", "machine: no accelerometer")
            state = State.OFF
            return
        }
        level = 0.0
        threshold = 0.0
        runningSince = System.currentTimeMillis()
        state = State.CALIBRATING
        val l = Listener(app)
        val th = HandlerThread("bridavex-machine").apply { start() }
        listener = l
        thread = th
        sm.registerListener(l, acc, SensorManager.SENSOR_DELAY_GAME, Handler(th.looper))
        Log.i("BridavexLink", "machine: watching the ${k.name.lowercase()}")
    }

    /** Stops watching. A finished watch keeps showing FINISHED until the next start. */
    @Synchronized
    fun stop(ctx: Context) {
        release(ctx.applicationContext)
        if (state != State.FINISHED) state = State.OFF
    }

    private fun release(ctx: Context) {
        listener?.let { ctx.getSystemService(SensorManager::class.java)?.unregisterListener(it) }
        listener = null
        thread?.quitSafely()
        thread = null
    }

    /** One watch's measurements; a new start makes a new one. */
    private class Listener(val ctx: Context) : SensorEventListener {
        var startMs = -1L
        var windowMs = -1L
        var sum = 0.0
        var sumSq = 0.0
        var count = 0
        val resting = ArrayList<Double>()
        var over = 0               // seconds over the threshold, less the seconds under it
        var runStartMs = 0L
        var lastShakeMs = 0L

        override fun onSensorChanged(e: SensorEvent) {
            if (listener !== this) return
            val t = e.timestamp / 1_000_000
            if (startMs < 0) { startMs = t; windowMs = t }
            val m = sqrt(e.values[0].toDouble() * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
            sum += m; sumSq += m * m; count++
            if (t - windowMs < 1000) return
            val mean = sum / count
            val v = sqrt(max(0.0, sumSq / count - mean * mean))
            sum = 0.0; sumSq = 0.0; count = 0
            windowMs = t
            level = v
            second(v, t)
        }

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}

        private fun second(v: Double, t: Long) {
            when (state) {
                State.CALIBRATING -> {
                    resting += v
                    if (t - startMs >= CALIBRATE_MS) {
                        val median = resting.sorted()[resting.size / 2]
                        threshold = max(median * 4, MIN_THRESHOLD)
                        state = State.WAITING
                    }
                }
                State.WAITING -> {
                    over = if (v > threshold) over + 1 else max(0, over - 1)
                    if (over >= START_SECONDS) {
                        state = State.RUNNING
                        runStartMs = t - START_SECONDS * 1000L
                        lastShakeMs = t
                        runningSince = System.currentTimeMillis() - START_SECONDS * 1000L
                    }
                }
                State.RUNNING -> {
                    if (v > threshold) lastShakeMs = t
                    if (t - lastShakeMs >= kind.quietMinutes * 60_000L) finished()
                }
                else -> {}
            }
        }

        private fun finished() {
            lastRunMinutes = ((lastShakeMs - runStartMs + 30_000) / 60_000).toInt()
            state = State.FINISHED
            synchronized(MachineWatcher) { if (listener === this) release(ctx) }
            val k = kind
            val minutes = lastRunMinutes
            Log.i("BridavexLink", "machine: ${k.name.lowercase()} finished after $minutes min")
            // The photo waits for the camera, so the alert goes out from its own thread.
            Thread({
                val pic = if (Modes.wantsPhoto(ctx)) runCatching { Clips.photo(ctx) }.getOrNull() else null
                val url = reachableHost(ctx)?.let { h -> pic?.let { "http://$h:${LocalApi.PORT}/clips/$it.jpg" } }
                Ntfy.send(
                    ctx, "${k.label} finished",
                    "It ran for about $minutes min and has been still for ${k.quietMinutes} min.",
                    priority = 4, tags = listOf("white_check_mark"),
                    click = url, attach = url, event = "machine",
                )
            }, "bridavex-machine-alert").start()
        }
    }
}
