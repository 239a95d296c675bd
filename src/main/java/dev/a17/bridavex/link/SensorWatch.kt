/*
 * The watches that run on Defender's own sensors while a mode asks for them: the door watch (a
 * magnet on the door next to the phone: the magnetic field learned in the first seconds, an alert
 * when it changes by more than Tuning.doorUt µT), the bag guard (an alert when the phone tilts by
 * more than Tuning.tiltDeg degrees from where it lay when armed, or takes a jolt over Tuning.jolt
 * m/s²) and the lights-on watch (an alert when a dark room suddenly turns bright). refresh starts
 * and stops each one to match Modes.doorWatch, tamperWatch and lightWatch; the listeners run on one
 * background looper. Alerts go through Ntfy as events "door", "moved" and "light", so Signals picks
 * their level and siren and HomeBridge shows them; a door that closes again tells HomeBridge too.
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
import kotlin.math.acos
import kotlin.math.sqrt

/** Door, bag-guard and lights-on watches. */
object SensorWatch {

    private var thread: HandlerThread? = null
    private var door: Door? = null
    private var tamper: Tamper? = null
    private var light: Light? = null

    /** Matches the running watches to the active modes. */
    @Synchronized
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        val sm = app.getSystemService(SensorManager::class.java) ?: return
        if (!Modes.doorWatch(app)) {
            door?.let {
                sm.unregisterListener(it)
                // Nothing watches the door any more, so it no longer shows as open.
                if (it.open) HomeBridge.doorClosed()
            }
            door = null
        } else if (door == null) {
            door = register(sm, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
                ?: sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), Door(app))
        }
        if (!Modes.tamperWatch(app)) {
            tamper?.let(sm::unregisterListener)
            tamper = null
        } else if (tamper == null) {
            tamper = register(sm, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), Tamper(app))
        }
        if (!Modes.lightWatch(app)) {
            light?.let(sm::unregisterListener)
            light = null
        } else if (light == null) {
            light = register(sm, sm.getDefaultSensor(Sensor.TYPE_LIGHT), Light(app))
        }
        if (door == null && tamper == null && light == null) {
            thread?.quitSafely()
            thread = null
        }
    }

    /**
     * Plugging or unplugging the charger shifts the magnetic field the phone measures, so the
     * door watch learns the magnet's place again.
     */
    @Synchronized
    fun powerChanged(ctx: Context) {
        door?.relearn()
    }

    /** Registers [w] for [sensor] on the watches' looper; null when the phone lacks the sensor. */
    private fun <W : SensorEventListener> register(sm: SensorManager, sensor: Sensor?, w: W): W? {
        if (sensor == null) return null
        val th = thread ?: HandlerThread("bridavex-sensors").apply { start() }.also { thread = it }
        val rate = if (sensor.type == Sensor.TYPE_LIGHT) SensorManager.SENSOR_DELAY_NORMAL else SensorManager.SENSOR_DELAY_GAME
        sm.registerListener(w, sensor, rate, Handler(th.looper))
        return w
    }

    /** Sends the alert from its own thread, with a photo when a mode wants one. */
    private fun alert(ctx: Context, title: String, message: String, tags: List<String>, event: String) {
        Log.i("BridavexLink", "sensors: $event")
        Thread({
            val pic = if (Modes.wantsPhoto(ctx)) runCatching { Clips.photo(ctx) }.getOrNull() else null
            val url = reachableHost(ctx)?.let { h ->
                pic?.let { "http://$h:${LocalApi.PORT}/clips/$it.jpg" }
            }
            Ntfy.send(
                ctx, title, message, priority = 5, tags = tags,
                click = url ?: "bridavex://eyes", attach = url, event = event,
            )
        }, "bridavex-sensor-alert").start()
    }

    private fun ms(e: SensorEvent) = e.timestamp / 1_000_000

    /** Door watch: the field learned over the first seconds, then watched for a change. */
    private class Door(val ctx: Context) : SensorEventListener {
        @Volatile var open = false
        @Volatile private var learnFrom = -1L
        private val sum = DoubleArray(3)
        private var count = 0
        @Volatile private var base: DoubleArray? = null
        private var baseOpen = false
        private var limit = 0f
        private var streak = 0

        fun relearn() { learnFrom = -1; base = null }

        override fun onSensorChanged(e: SensorEvent) {
            val t = ms(e)
            val b = base
            if (b == null) {
                if (learnFrom < 0) { learnFrom = t; sum.fill(0.0); count = 0 }
                for (i in 0..2) sum[i] += e.values[i]
                count++
                if (t - learnFrom >= LEARN_MS) {
                    base = DoubleArray(3) { sum[it] / count }
                    limit = Tuning.doorUt(ctx)
                    streak = 0
                    baseOpen = open
                }
                return
            }
            val d = sqrt((0..2).sumOf { (e.values[it] - b[it]).let { v -> v * v } })
            // Two readings in a row, so one stray reading decides nothing.
            val changed = if (open) (if (baseOpen) d > limit else d < limit / 2) else d > limit
            streak = if (changed) streak + 1 else 0
            if (streak < 2) return
            streak = 0
            open = !open
            if (open) {
                alert(ctx, "Door opened", "The magnet moved away from Defender: the door or drawer it watches opened.",
                    listOf("door"), "door")
            } else {
                HomeBridge.doorClosed()
                if (baseOpen) relearn()
            }
        }

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    /** Bag guard: where the phone lay when armed, then any tilt or jolt. */
    private class Tamper(val ctx: Context) : SensorEventListener {
        private var armAt = -1L
        private val g = DoubleArray(3)
        private var settled = false
        private var base: DoubleArray? = null
        private var tilt = 0f
        private var jolt = 0f

        override fun onSensorChanged(e: SensorEvent) {
            val t = ms(e)
            if (!settled) {
                for (i in 0..2) g[i] = e.values[i].toDouble()
                settled = true
            } else {
                // Gravity: a slow average of the readings; what's left over is a jolt.
                for (i in 0..2) g[i] += 0.1 * (e.values[i] - g[i])
            }
            if (armAt < 0) armAt = t + ARM_MS
            val b = base
            if (b == null) {
                if (t < armAt) return
                base = g.copyOf()
                tilt = Tuning.tiltDeg(ctx)
                jolt = Tuning.jolt(ctx)
                return
            }
            val shock = sqrt((0..2).sumOf { (e.values[it] - g[it]).let { v -> v * v } })
            val dot = (0..2).sumOf { g[it] * b[it] } / (norm(g) * norm(b)).coerceAtLeast(1e-9)
            val deg = Math.toDegrees(acos(dot.coerceIn(-1.0, 1.0)))
            if (deg <= tilt && shock <= jolt) return
            alert(ctx, "Defender was moved", "Someone picked up or moved Defender.", listOf("rotating_light"), "moved")
            // Armed again, where it lies then, after a minute.
            base = null
            armAt = t + REARM_MS
        }

        private fun norm(v: DoubleArray) = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    /** Lights-on watch: a reading in the dark, then a bright one straight after. */
    private class Light(val ctx: Context) : SensorEventListener {
        private var darkSince = -1L

        override fun onSensorChanged(e: SensorEvent) {
            val t = ms(e)
            val lux = e.values[0]
            if (lux < DARK_LUX) {
                if (darkSince < 0) darkSince = t
                return
            }
            // Dawn brightens step by step and passes through dim readings, which end the dark.
            val wasDark = darkSince >= 0 && t - darkSince >= DARK_MS
            darkSince = -1
            if (wasDark && lux >= LIT_LUX) {
                alert(ctx, "Lights turned on", "The dark room around Defender turned bright (${lux.toInt()} lux).",
                    listOf("bulb"), "light")
            }
        }

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private const val LEARN_MS = 3_000L
    private const val ARM_MS = 10_000L
    private const val REARM_MS = 60_000L
    private const val DARK_LUX = 10f
    private const val LIT_LUX = 50f
    private const val DARK_MS = 30_000L
}
