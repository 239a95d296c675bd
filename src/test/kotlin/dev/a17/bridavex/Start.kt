/*
 * The start: runs Defender under Robolectric as Android would, for a person to see and try.
 * The owner grants every permission the app asks for. With -Dstart.key it first provisions the phone through the app's own TestProvisionReceiver, as
 * a provisioning host would. It launches MainActivity (with extra open=link when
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
import android.os.Looper
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.TestProvisionReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
        System.getProperty("start.key")?.let {
            // No relay unless -Dstart.cloud names one (a blank address keeps the cloud link off).
            app.sendBroadcast(Intent(app, TestProvisionReceiver::class.java).putExtra("key", it)
                .putExtra("cloud", System.getProperty("start.cloud") ?: ""))
            settle()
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
        if (LinkState.running) println("Defender: local API on http://127.0.0.1:8642 (Bearer or ?key= the pairing key)")
        if (seconds > 0) println("Defender: running for $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) { startServices(); settle(); Thread.sleep(100) }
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
