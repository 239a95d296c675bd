/*
 * Records walking as step times and compass headings from the accelerometer and rotation-vector
 * sensors, each stamped in milliseconds since the time passed to start. start clears old data,
 * resets the step detector and registers this object as listener; onSensorChanged appends to two
 * synchronised lists, steps and headings return copies, and stop unregisters. A new start discards
 * the previous walk.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Collections

/**
 * Walking, read from the phone's own sensors, as times in milliseconds
 * since the start:
 *  - steps     — acceleration peaks above the slowly tracked gravity.
 *  - headings  — azimuth in degrees from the rotation vector.
 *
 * This is dead reckoning: it drifts slowly.
 */
internal object WalkMotion : SensorEventListener {
    // step detection — a peak above the slow-moving gravity, with
    // hysteresis and a refractory period so one step never counts twice
    private var gravity = 9.81
    /**
     * True while the current peak is still above the release level, so one peak adds one step.
     */
    private var above = false
    /**
     * Wall-clock time of the last counted step; start resets it to 0, so the first peak always
     * passes the 280 ms gap.
     */
    private var lastStep = 0L

    /**
     * Sensor callbacks add while other threads read; the readers still lock the list themselves
     * while copying, since copying iterates.
     */
    private val stepTimes = Collections.synchronizedList(mutableListOf<Int>())
    /**
     * Pairs of milliseconds since start and heading in whole degrees from 0 to 359.
     */
    private val heads = Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())
    private var lastHead = 0L
    private var startTime = 0L
    private var sensorManager: SensorManager? = null

    fun start(ctx: Context, startedAt: Long) {
        // gravity is not reset, so its estimate carries over from the previous walk.
        stepTimes.clear(); heads.clear(); startTime = startedAt; lastStep = 0; above = false
        // Without a sensor service nothing is registered and both lists stay empty.
        val sm = ctx.getSystemService(SensorManager::class.java) ?: return
        sensorManager = sm
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    /**
     * Unregisters from every sensor at once; stop without a prior start does nothing.
     */
    fun stop(ctx: Context) { sensorManager?.unregisterListener(this); sensorManager = null }

    fun steps(): List<Int> = synchronized(stepTimes) { stepTimes.toList() }
    fun headings(): List<Pair<Int, Int>> = synchronized(heads) { heads.toList() }

    override fun onSensorChanged(e: SensorEvent) {
        val now = System.currentTimeMillis()
        when (e.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val mag = kotlin.math.sqrt(
                    e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]
                )
                // With gravity at 9.81 and a magnitude of 12.0, the estimate becomes about 9.85
                // and dyn about 2.15, which crosses 1.3.
                gravity = gravity * 0.98 + mag * 0.02          // slow estimate of 1 g
                val dyn = mag - gravity                         // movement, without the gravity
                if (!above && dyn > 1.3 && now - lastStep > 280) {  // at most one step per 280 ms
                    // Stored as an Int offset, so a step at startTime + 1500 ms is stored as 1500.
                    above = true; lastStep = now; stepTimes.add((now - startTime).toInt())
                } else if (above && dyn < 0.3) above = false
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                if (now - lastHead < 200) return               // 5 fixes/s is plenty to dead-reckon on
                lastHead = now
                val r = FloatArray(9); val o = FloatArray(3)
                SensorManager.getRotationMatrixFromVector(r, e.values)
                SensorManager.getOrientation(r, o)             // radians, around magnetic north
                // Azimuth from getOrientation lies in -180..180 degrees; adding 360 and taking the
                // remainder maps -90 to 270, and toInt drops the fraction.
                heads.add((now - startTime).toInt() to (((Math.toDegrees(o[0].toDouble()) + 360) % 360).toInt()))
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(s: Sensor, a: Int) {}
}
