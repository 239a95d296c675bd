/*
 * The start: runs Defender under Robolectric as Android would, for a person to see and try.
 * The owner grants every permission the app asks for. The phone is one at home: on Wi-Fi (the
 * loopback network, 127.0.0.1/24), with accelerometer, magnetic field, light and proximity
 * sensors, and a microphone in a quiet room (silence at the real pace). The stand-in camera runs
 * beside it (discovery on 3702). With -Dstart.key it first provisions the phone through the app's
 * own TestProvisionReceiver, as a provisioning host would, with the relay stand-in as its cloud
 * unless -Dstart.cloud names another. It launches MainActivity (with extra open=link when
 * -Dstart.open=link), starts each service the app asks for, lets the screen settle, writes a
 * picture of the screen to target/start.png and prints the texts on it, then keeps the app and
 * its local API running for -Dstart.seconds seconds. The host's part only: no app logic lives
 * here. The command is in the README ("Start").
 */
package dev.a17.bridavex

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioFormat
import android.os.Looper
import dev.a17.bridavex.link.Cloud
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.LocalApi
import dev.a17.bridavex.link.TestProvisionReceiver
import dev.a17.bridavex.link.loopbackWifi
import dev.a17.bridavex.stubs.Relay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import standin.StandInCamera
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The owner answers yes to every permission the app asks for.
        @Suppress("DEPRECATION")
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked.orEmpty())
        // A phone at home: on Wi-Fi, with a phone's sensors and a microphone in a quiet room.
        loopbackWifi(app)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY))
            sensors.addSensor(ShadowSensor.newInstance(type))
        ShadowAudioRecord.setSourceProvider(::quietRoom)
        val camera = StandInCamera(listOf(data("still-a.jpg"), data("still-b.jpg")), data("stream.h264"), discoveryPort = 3702).start()
        println("Defender: stand-in camera, ONVIF ${camera.xaddr}, login ${camera.user} / ${camera.password}")
        println("  add it: POST /v1/ipcams/add {\"xaddr\":\"${camera.xaddr}\",\"user\":\"${camera.user}\",\"password\":\"${camera.password}\"}")
        System.getProperty("start.key")?.let {
            // The relay stand-in, unless -Dstart.cloud names another (a blank address keeps the cloud link off).
            val cloud = System.getProperty("start.cloud")
            val relay = if (cloud == null) Relay().start() else null
            app.sendBroadcast(Intent(app, TestProvisionReceiver::class.java).putExtra("key", it)
                .putExtra("cloud", cloud ?: relay!!.url))
            settle()
            relay?.let { r ->
                val ws = r.url.replace("http", "ws")
                val home = Cloud.homeId(LinkState.key(app))
                println("Defender: relay stand-in on $ws, home id $home\n  a phone connects to $ws/v1/ws?role=phone&id=$home")
            }
        }
        val launch = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        System.getProperty("start.open")?.let { launch.putExtra("open", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle(); startServices(); settle()

        val root = activity.window.decorView
        val png = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        png.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Defender: picture of the screen in $png")
        println("Defender: texts on the screen:")
        Ui().also { it.activity = activity }.texts().forEach { println("  $it") }

        val seconds = (System.getProperty("start.seconds") ?: "0").toLong()
        if (LinkState.running) println("Defender: local API on http://127.0.0.1:${LocalApi.PORT} (Bearer or ?key= the pairing key)")
        if (seconds > 0) println("Defender: running for $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) { startServices(); settle(); Thread.sleep(100) }
    }

    private fun data(name: String) = File(javaClass.getResource("/camera/$name")!!.toURI())

    /** A quiet room: silence, handed over no faster than the recorder's rate and format would fill it. */
    private fun quietRoom(rec: android.media.AudioRecord): ShadowAudioRecord.AudioRecordSource {
        val bytesPerSample = when (rec.audioFormat) { AudioFormat.ENCODING_PCM_8BIT -> 1; AudioFormat.ENCODING_PCM_FLOAT -> 4; else -> 2 }
        val bytesPerSecond = rec.sampleRate.toLong() * rec.channelCount * bytesPerSample
        val begun = System.nanoTime()
        var given = 0L
        fun pace(bytes: Int) {
            given += bytes
            val wait = begun + given * 1_000_000_000 / bytesPerSecond - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                b.fill(0, off, off + len); pace(len); return len
            }
            override fun readInShortArray(s: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                s.fill(0, off, off + len); pace(len * 2); return len
            }
        }
    }

    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Starts every service the app asked for, as Android would. */
    private fun startServices() {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadow.nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<android.app.Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            println("Defender: started ${cls.simpleName}")
        }
    }
}
