/*
 * Drives the motion watcher with fake accelerometer events through Robolectric's SensorManager
 * shadow. Start must stamp watchingSince, a resting reading must leave lastMovedAt alone, a hard
 * reading must set it, and stop must zero watchingSince.
 */
package dev.a17.bridavex.link

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class MotionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aJoltMarksThePhoneMovedButRestingDoesNot() {
        val sm = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        // Delivers one accelerometer reading to the listeners registered with the shadow
        // SensorManager, so Motion.start has to register before feel is called.
        fun feel(x: Float, y: Float, z: Float) = shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accel, floatArrayOf(x, y, z)).build())

        val before = System.currentTimeMillis()
        Motion.start(app)
        assertTrue(Motion.watchingSince >= before)
        val moved = Motion.lastMovedAt
        // This vector's length is about 9.8, the pull of gravity alone.
        feel(0f, 0.3f, 9.8f)            // lying still
        assertEquals(moved, Motion.lastMovedAt)
        // Its length is √(16+9+196) = √221 ≈ 14.9, well above gravity.
        feel(4f, 3f, 14f)               // picked up
        assertTrue(Motion.lastMovedAt >= before)

        Motion.stop(app)
        assertEquals(0L, Motion.watchingSince)
    }
}
