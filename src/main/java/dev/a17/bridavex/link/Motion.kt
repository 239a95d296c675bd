/*
 * Notices when the phone itself is moved: start arms Android's significant-motion sensor (a
 * low-power one-shot trigger, re-armed after each firing) or, on phones without one, listens to
 * the accelerometer for a shake well above gravity. lastMovedAt is the epoch ms of the last
 * movement and watchingSince the epoch ms the watch began (0 while stopped).
 */
package dev.a17.bridavex.link

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import kotlin.math.abs
import kotlin.math.sqrt

object Motion {
    /** m/s² away from gravity that counts as being moved. */
    private const val JOLT = 2.5

    @Volatile var lastMovedAt = 0L
        private set
    @Volatile var watchingSince = 0L
        private set

    private var sm: SensorManager? = null
    private var trigger: Sensor? = null

    private val triggered = object : TriggerEventListener() {
        override fun onTrigger(e: TriggerEvent) {
            lastMovedAt = System.currentTimeMillis()
            // One-shot: arm it again for the next movement.
            trigger?.let { sm?.requestTriggerSensor(this, it) }
        }
    }

    private val shaken = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val (x, y, z) = Triple(e.values[0], e.values[1], e.values[2])
            if (abs(sqrt((x * x + y * y + z * z).toDouble()) - SensorManager.GRAVITY_EARTH) > JOLT)
                lastMovedAt = System.currentTimeMillis()
        }
        override fun onAccuracyChanged(s: Sensor, accuracy: Int) {}
    }

    /** Starts watching; a second call while watching does nothing. */
    @Synchronized
    fun start(ctx: Context) {
        if (watchingSince != 0L) return
        val m = ctx.applicationContext.getSystemService(SensorManager::class.java) ?: return
        val sig = m.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
        val on = if (sig != null) {
            trigger = sig; m.requestTriggerSensor(triggered, sig)
        } else {
            m.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                ?.let { m.registerListener(shaken, it, SensorManager.SENSOR_DELAY_NORMAL) } == true
        }
        if (!on) return
        sm = m
        watchingSince = System.currentTimeMillis()
    }

    @Synchronized
    fun stop(ctx: Context) {
        val m = sm ?: return
        trigger?.let { m.cancelTriggerSensor(triggered, it) }
        m.unregisterListener(shaken)
        sm = null; trigger = null; watchingSince = 0L
    }
}
