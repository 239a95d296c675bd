/*
 * Runs the sensor, sound and recording engines the way modes and listeners start them, inside
 * Robolectric, with a scripted microphone and injected sensor events, and checks the alerts they
 * write to today's journal. Before each test the RECORD_AUDIO permission is granted and
 * ShadowAudioRecord reads from the pcm array at pos. play() swaps in new audio and blocks until it
 * has been read. After each test every engine is stopped, every mode still on is switched off and
 * the link flags are cleared, because these objects keep their state from one test to the next.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor

/** The engines' jobs, as the modes and listeners start them, with Robolectric's sensors and microphone. */
@RunWith(RobolectricTestRunner::class)
class EnginesJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(SensorManager::class.java)
    /**
     * Seeded, so the noise is the same on every run.
     */
    private val rnd = Random(5)

    /** The "microphone": plays [pcm] at about 25 times real speed, then silence. */
    @Volatile private var pcm = ByteArray(0)
    /**
     * pcm and pos are shared between the test thread, which sets them, and the thread reading from
     * the audio source, which advances pos.
     */
    @Volatile private var pos = 0

    @Before fun mic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(3)
                // n is what remains of the clip, clamped at 0. For example, len 640 with 100 bytes
                // left copies 100 and zero-fills 540.
                val n = minOf(len, pcm.size - pos).coerceAtLeast(0)
                System.arraycopy(pcm, pos, b, off, n); pos += n
                b.fill(0, off + n, off + len)
                // Returning the full length even after the data runs out keeps reads whole, so the
                // recorder hears silence instead of a short read.
                return len
            }
        })
    }

    /**
     * Engines are stopped directly, and then each mode still on goes through Modes.set(false), so
     * nothing one test started carries into the next.
     */
    @After fun off() {
        SmokeAlarm.stop(); SoundLink.stop(); Recorder.stop(); MachineWatcher.stop(app)
        Modes.all(app).filter { Modes.isOn(app, it) }.forEach { Modes.set(app, it, false) }
        LinkState.running = false; LinkState.micReady = false
        // Removes the scripted microphone installed in mic().
        ShadowAudioRecord.clearSource()
    }

    /**
     * Rewinds to the start of the new clip, polls every 20 ms until the reader has used it all,
     * then gives the engines 0.5 s more to act on its tail.
     */
    private fun play(p: ByteArray) { pos = 0; pcm = p; while (pos < pcm.size) Thread.sleep(20); Thread.sleep(500) }

    /**
     * Encodes 16-bit little-endian mono PCM: f(i) is clamped to ±1 and scaled by 32767, low byte
     * first. For example, 0.5 gives 16383, written as the bytes 0xFF then 0x3F.
     */
    private fun pcmOf(samples: Int, f: (Int) -> Double) = ByteArray(samples * 2).also { b ->
        for (i in 0 until samples) { val s = (f(i).coerceIn(-1.0, 1.0) * 32767).toInt(); b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte() }
    }

    /** Events of the alerts Ntfy wrote to today's journal, waiting up to [ms] for [want]. */
    private fun alerts(want: String? = null, ms: Long = 5_000): List<String> {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val es = Journal.day(app, null, "alert").json.getJSONArray("entries")
            val got = (0 until es.length()).map { es.getJSONObject(it).optString("event") }
            // With no want, the first read is returned. Otherwise it polls every 50 ms until want
            // appears or the deadline passes, so a missing event shows up as a failed list
            // comparison rather than a hang.
            if (want == null || want in got || System.currentTimeMillis() > end) return got
            Thread.sleep(50)
        }
    }

    /**
     * Adds a new shadow sensor of this type to the SensorManager, so that engines looking one up
     * find it.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sm).addSensor(it) }
    /**
     * Delivers one event to the sensor's listeners; ms is converted to the nanoseconds SensorEvent
     * timestamps use.
     */
    private fun feel(s: Sensor, ms: Long, vararg v: Float) = shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(ms * 1_000_000).build(), s)

    @Test
    fun smokeAlarmAlertsOnAT3PatternAndNotOnRoomNoise() {
        // The microphone is marked ready before SmokeAlarm.refresh, and the test then expects the
        // alarm to be listening.
        LinkState.micReady = true
        SmokeAlarm.refresh(app)
        // 20 s of a room: noise, a hum and a talking-pitch warble.
        play(pcmOf(20 * 16000) { 0.2 * rnd.nextDouble(-1.0, 1.0) + 0.2 * sin(2 * PI * 120 * it / 16000) +
            0.2 * sin(2 * PI * (220 + 80 * sin(it / 3000.0)) * it / 16000) })
        assertTrue(SmokeAlarm.listening)
        // Room noise must leave the alert journal empty; with no want the journal is read once.
        assertEquals(emptyList<String>(), alerts(ms = 0))
        // T3 at 3.1 kHz: three 0.5 s beeps 0.5 s apart, then 1.5 s off; three times.
        play(pcmOf(13 * 16000) { i -> val ms = i / 16 - 500
            // ms is the time after a 0.5 s lead-in, at 16 samples per ms. A beep sounds while ms %
            // 4000 < 2500 and ms % 1000 < 500, that is at 0–0.5, 1–1.5 and 2–2.5 s of each 4 s
            // cycle, for three cycles. For example, ms 2200 is on and ms 3200 is off.
            0.02 * rnd.nextDouble(-1.0, 1.0) + if (ms >= 0 && ms < 12_000 && ms % 4000 < 2500 && ms % 1000 < 500) 0.3 * sin(2 * PI * 3100 * i / 16000) else 0.0 })
        // Up to 15 s are allowed for the alert, and exactly one fire-alarm entry is expected.
        assertEquals(listOf("fire-alarm"), alerts("fire-alarm", 15_000))
    }

    /** What the iPhone sends: the Wi-Fi record sealed with the pairing key, as SoundLink.open reads it. */
    private fun sealed(ssid: String, pass: String): ByteArray {
        // The plaintext is bytes 1 and 0, the current Unix time in seconds as a 4-byte big-endian
        // int, then a length byte and the SSID, then a length byte and the password. For example,
        // "Home" with "hunter2hunter2" gives 2 + 4 + 1 + 4 + 1 + 14 = 26 bytes.
        val plain = byteArrayOf(1, 0) + ByteBuffer.allocate(4).putInt((System.currentTimeMillis() / 1000).toInt()).array() +
            byteArrayOf(ssid.length.toByte()) + ssid.toByteArray() + byteArrayOf(pass.length.toByte()) + pass.toByteArray()
        // Each record gets a fresh random 12-byte nonce, which is sent in front of the ciphertext.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        // SHA-256 of the prefixed pairing key gives the 32 bytes an AES-256 key needs.
        val key = MessageDigest.getInstance("SHA-256").digest("defender-wifi:${LinkState.key(app)}".toByteArray())
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // SoundLink.AAD is authenticated with the record, so a record sealed without it fails the
        // tag check.
        c.updateAAD(SoundLink.AAD.toByteArray())
        // doFinal appends the 16-byte GCM tag, so 26 plaintext bytes make a record of 12 + 26 + 16
        // = 54 bytes.
        return nonce + c.doFinal(plain)
    }

    /** The sound of [data] as the 16 kHz microphone hears it. */
    private fun sound(data: ByteArray): ByteArray {
        val played = SoundModem.encode(data, 48000)
        // The modem's float samples are scaled by 32767 into 16-bit values before Pcm(48000, 1)
        // converts them.
        val s = Pcm(48000, 1).convert(ShortArray(played.size) { (played[it] * 32767).toInt().toShort() })
        // 4000 samples of faint noise (0.25 s at 16 kHz) lead in, and 8000 zeros (0.5 s) follow
        // the signal.
        return pcmOf(4000) { 0.01 * rnd.nextDouble(-1.0, 1.0) } + pcmOf(s.size + 8000) { if (it < s.size) s[it] / 32768.0 else 0.0 }
    }

    @Test
    fun soundLinkHandsASealedWifiRecordToWifiJoinAndRefusesADamagedOne() {
        LinkState.running = true; LinkState.micReady = true
        SoundLink.listenFor(app, 60)
        val wm = app.getSystemService(WifiManager::class.java)
        // Byte 20 lies in the ciphertext, past the 12-byte nonce. Flipping one of its bits must
        // fail GCM authentication, so nothing is heard and no network suggestion is added.
        val bad = sealed("Cafe", "espresso42").also { it[20] = (it[20].toInt() xor 0x10).toByte() }
        play(sound(bad))
        assertNull(SoundLink.lastHeard)
        assertEquals(emptyList<String>(), wm.networkSuggestions.map { it.ssid })
        play(sound(sealed("Home", "hunter2hunter2")))
        // lastHeard is also the assertion message, so a mismatch shows what was heard.
        assertTrue(SoundLink.lastHeard!!, SoundLink.lastHeard!!.startsWith("📶 “Home” saved on Defender"))
        assertEquals(listOf("Home"), wm.networkSuggestions.map { it.ssid })
    }

    @Test
    fun machineWatchRunsOnVibrationFinishesWhenStillAndAlerts() {
        val acc = sensor(Sensor.TYPE_ACCELEROMETER)
        Modes.set(app, Modes.byId(app, "machine")!!, true, kind = "printer")
        assertEquals(MachineWatcher.State.CALIBRATING, MachineWatcher.state)
        var t = 0L
        // Sends 20 readings per simulated second, 50 ms apart: gravity on z plus a sine of
        // amplitude amp and tiny noise. An amp of 0 is a machine at rest.
        fun shake(sec: Int, amp: Double) = repeat(sec * 20) {
            feel(acc, t, 0f, 0.1f, (9.81 + amp * sin(t / 7.0) + 0.002 * rnd.nextDouble(-1.0, 1.0)).toFloat()); t += 50 }
        // 11 s at rest ends calibration.
        shake(11, 0.0)
        assertEquals(MachineWatcher.State.WAITING, MachineWatcher.state)
        // 20 s of vibration at amplitude 0.3 counts as a run.
        shake(20, 0.3)
        assertEquals(MachineWatcher.State.RUNNING, MachineWatcher.state)
        shake(10 * 60, 0.3)
        // Two minutes at rest is not yet enough to end the run; 70 s more, 190 s in all, is.
        shake(2 * 60, 0.0)
        assertEquals(MachineWatcher.State.RUNNING, MachineWatcher.state)
        shake(70, 0.0)
        assertEquals(MachineWatcher.State.FINISHED, MachineWatcher.state)
        // 20 + 600 = 620 s of vibration is 10.3 minutes, reported as 10 whole minutes.
        assertEquals(10, MachineWatcher.lastRunMinutes)   // 620 s of shaking
        assertEquals(listOf("machine"), alerts("machine"))
    }

    @Test
    fun doorAndBagGuardModesAlertOnAMagnetChangeAndAMove() {
        val mag = sensor(Sensor.TYPE_MAGNETIC_FIELD); val acc = sensor(Sensor.TYPE_ACCELEROMETER)
        Modes.set(app, Modes.byId(app, "door")!!, true)
        Modes.set(app, Modes.byId(app, "bag")!!, true)
        var t = 0L
        // 4 × 50 readings 20 ms apart make 4 s of steady field.
        repeat(4 * 50) { feel(mag, t, 20f, -5f, 40f); t += 20 }      // the magnet's field, learned
        // Two readings with z raised from 40 to 60 count as the door opening.
        feel(mag, t, 20f, -5f, 60f); feel(mag, t + 20, 20f, -5f, 60f)  // the door opens
        assertEquals(listOf("door"), alerts("door"))
        SensorWatch.powerChanged(app)                                  // the charger, while the door is open
        repeat(4 * 50) { feel(mag, t, 20f, -5f, 60f); t += 20 }      // learned again, still open
        assertTrue(HomeBridge.doorOpen)
        repeat(2) { feel(mag, t, 20f, -5f, 40f); t += 20 }            // the door closes
        assertFalse(HomeBridge.doorOpen)
        // 11 × 50 readings at 20 ms are 11 s lying flat.
        repeat(11 * 50) { feel(acc, t, 0f, 0f, 9.81f); t += 20 }      // lying still: armed
        // Arming alone writes no alert, so the journal still holds only the door entry.
        assertEquals(listOf("door"), alerts(ms = 0))
        // One second with 5 on y and z lowered to 8.5.
        repeat(50) { feel(acc, t, 0f, 5f, 8.5f); t += 20 }            // picked up and tilted
        assertEquals(listOf("door", "moved"), alerts("moved"))
        Modes.set(app, Modes.byId(app, "door")!!, false); Modes.set(app, Modes.byId(app, "bag")!!, false)
        // Once both modes are off, no sensor listener may stay registered.
        assertEquals(0, shadowOf(sm).listeners.size)
    }

    @Test
    fun aRecordingModeStartsAndStopsTheRecorderAndSaysSo() {
        LinkState.micReady = true
        val meeting = Modes.byId(app, "meeting")!!
        assertTrue(Modes.set(app, meeting, true).contains("recording the parts with sound"))
        assertNotNull(Recorder.active)
        // Plays 1 s of silence, 2 s of a 440 Hz tone, then 5 s of silence.
        play(pcmOf(16000) { 0.0 } + pcmOf(2 * 16000) { 0.3 * sin(2 * PI * 440 * it / 16000) } + pcmOf(5 * 16000) { 0.0 })
        assertEquals("Meeting off. Recording stopped: 4 s of sound kept.", Modes.set(app, meeting, false))
        assertNull(Recorder.active)
        // Baby monitor starts the recording and ends first: Meeting, still on, takes it over.
        val baby = Modes.byId(app, "baby")!!
        // The recording outlives the mode that started it while another mode that wants it is
        // still on.
        Modes.set(app, baby, true); Modes.set(app, meeting, true); Modes.set(app, baby, false)
        assertNotNull(Recorder.active)
        Modes.set(app, meeting, false)
        assertNull(Recorder.active)
    }

    @Test
    fun aStickEmergencyStoppedMidClipKeepsTheSoundSoFar() {
        StickEmergency.start(app, "stick")
        // Clips are written under a folder named after the active emergency.
        val clip = File(File(StickEmergency.dir(app), StickEmergency.active!!), "audio-000.wav")
        Thread.sleep(1_000)
        StickEmergency.stop(app, "a second tap")
        // Waits up to 5 s (100 × 50 ms) for the clip to grow past 44 bytes, the size of a bare WAV
        // header.
        repeat(100) { if (clip.length() <= 44) Thread.sleep(50) }
        assertTrue(clip.length() > 44)
    }
}
