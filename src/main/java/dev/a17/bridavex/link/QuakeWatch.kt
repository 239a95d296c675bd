/*
 * Feels for earthquakes through the accelerometer while Defender lies on its charger, where it
 * stays put and the sensor's power costs nothing. The shaking (acceleration less its slow
 * average, gravity) is measured each second and compared with a long (30 s) average of the calm
 * seconds: four seconds in a row at four times that average, over a level people feel, while the
 * phone keeps its orientation is an earthquake, and one alert goes out. Someone picking the phone
 * up tilts it, and a knock on the table is over sooner. refresh runs at start
 * and when the charger is plugged in or out.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.sqrt

/** Earthquake watch, on while charging. */
object QuakeWatch {

    private var listener: SensorEventListener? = null
    private var thread: HandlerThread? = null

    /** Watches while plugged in, stops on battery. */
    @Synchronized
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        val b = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val sm = app.getSystemService(SensorManager::class.java) ?: return
        if (!plugged) {
            listener?.let(sm::unregisterListener)
            listener = null
            thread?.quitSafely()
            thread = null
            return
        }
        if (listener != null) return
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val l = Listener(app)
        val th = HandlerThread("bridavex-quake").apply { start() }
        listener = l
        thread = th
        sm.registerListener(l, acc, SensorManager.SENSOR_DELAY_GAME, Handler(th.looper))
        Log.i("BridavexLink", "quake: watching")
    }

    private const val WARM_MS = 30_000L
    /** Seconds in a row that must shake: longer than a knock, which spans three at most. */
    private const val HOLD_S = 4
    private const val COOLDOWN_MS = 10 * 60_000L
    /** Shaking people feel: about 0.005 g. */
    private const val FELT = 0.05
    private const val RATIO = 4.0
    private const val MAX_TILT_DEG = 5.0

    private class Listener(val ctx: Context) : SensorEventListener {
        val g = DoubleArray(3)
        var last = -1L
        var since = -1L
        var blockFrom = -1L
        var sum = 0.0
        var count = 0
        var lta = 0.0
        var run = 0
        var peak = 0.0
        var before: DoubleArray? = null
        var quietUntil = 0L

        override fun onSensorChanged(e: SensorEvent) {
            val t = e.timestamp / 1_000_000
            if (last < 0) {
                for (i in 0..2) g[i] = e.values[i].toDouble()
                last = t; since = t; blockFrom = t
                return
            }
            val dt = (t - last).coerceIn(1, 200) / 1000.0
            last = t
            // Gravity: a two-second average; what's left over is the shaking.
            for (i in 0..2) g[i] += dt / 2.0 * (e.values[i] - g[i])
            sum += (0..2).sumOf { (e.values[it] - g[it]).let { v -> v * v } }
            count++
            if (t - blockFrom < 1000) return
            // One second's shaking power, against the long average of the calm seconds.
            val p = sum / count
            sum = 0.0; count = 0; blockFrom = t
            val shaking = t - since >= WARM_MS && t >= quietUntil && p > RATIO * lta && sqrt(p) > FELT
            if (!shaking) {
                // The long average leaves out the shaking, or a quake would raise its own bar.
                lta += (p - lta) / 30.0
                run = 0
                before = g.copyOf()
                return
            }
            if (run++ == 0) peak = 0.0
            peak = max(peak, sqrt(p))
            if (run < HOLD_S) return
            val b = before ?: return
            val dot = (0..2).sumOf { g[it] * b[it] } / (norm(g) * norm(b)).coerceAtLeast(1e-9)
            // Picked up, not shaken.
            if (Math.toDegrees(acos(dot.coerceIn(-1.0, 1.0))) > MAX_TILT_DEG) return
            quietUntil = t + COOLDOWN_MS
            run = 0
            val felt = peak
            Log.i("BridavexLink", "quake: shaking, ${"%.2f".format(felt)} m/s²")
            Thread({
                Ntfy.send(
                    ctx, "Shaking at Defender",
                    "Defender felt the ground shake for several seconds (${"%.2f".format(felt)} m/s²): " +
                        "maybe an earthquake. If you're there: drop, cover and hold on.",
                    priority = 4, tags = listOf("warning"), event = "quake",
                )
            }, "bridavex-quake-alert").start()
        }

        private fun norm(v: DoubleArray) = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }
}
