/*
 * Checks that the microphone hub refuses until RECORD_AUDIO is granted, then pushes captured PCM
 * into a subscriber's queue and stops feeding it after unsubscribe. A Robolectric shadow
 * AudioRecord stands in for the hardware, so the bytes heard are known in advance.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.app.Application
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicHubTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Clearing the shadow source after each test keeps its fake samples from reaching other tests.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    @Test
    fun subscriberGetsTheMicrophonesPcmUntilItUnsubscribes() {
        assertFalse(MicHub.permitted(app))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(MicHub.permitted(app))
        // The "microphone" hears samples of 0x4000 (16384), little-endian.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                // Even offsets get the low byte 0x00 and odd offsets the high byte 0x40, whatever
                // off and len are, and returning len reports a full read.
                for (i in off until off + len) b[i] = if ((i - off) % 2 == 0) 0x00 else 0x40
                return len
            }
        })

        val q = MicHub.subscribe(true)
        val buf = q.poll(5, TimeUnit.SECONDS)
        assertNotNull(buf)
        // 16000 samples/s × 0.08 s = 1280 samples, and 1280 × 2 bytes = 2560.
        assertEquals(2560, buf!!.size) // 80 ms of 16 kHz 16-bit mono
        assertEquals(0x00, buf[0].toInt()); assertEquals(0x40, buf[1].toInt())

        MicHub.unsubscribe(q)
        // The pause and clear drop any buffer captured before unsubscribe took effect, so the last
        // poll fails only if nothing new arrives.
        Thread.sleep(200)
        q.clear()
        assertNull(q.poll(500, TimeUnit.MILLISECONDS))
    }
}
