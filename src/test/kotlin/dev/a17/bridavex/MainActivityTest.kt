/*
 * Launches MainActivity under Robolectric on a tall 400×1600 dp screen and walks it as a user
 * would. It goes through every screen and back, handles the "open"="link" extra at launch and on a
 * new intent, and checks the protected mode credential gate. It also checks the one-time battery
 * prompt after provisioning and that LinkService starts on resume. All interaction goes through
 * Ui, which lays out the Compose semantics tree and reads it. settle idles three times so that
 * navigation and effects finish before texts are read.
 */
package dev.a17.bridavex

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.provider.Settings
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.Provisioning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts and as a user moves through it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainActivityTest {
    @get:Rule val ui = Ui()
    private val app = RuntimeEnvironment.getApplication()
    private val home = "Your spare phone, on guard at home."
    /**
     * The link screen's heading, used to tell that this screen is the one showing.
     */
    private val linkHeader = "Pair the Defender app on your iPhone: it then sees and controls this phone from anywhere, sealed with your key."

    private fun shows(text: String) = text in ui.texts()
    /**
     * Goes through the activity's OnBackPressedDispatcher, the same path the system back takes,
     * then idles so the popped screen is laid out.
     */
    private fun back() { ui.activity.onBackPressedDispatcher.onBackPressed(); ui.idle() }
    private fun settle() = repeat(3) { ui.idle() }

    @Test
    fun opensOnHomeOpensEveryScreenAndBackReturnsThroughTheStack() {
        ui.launch()
        assertTrue(shows(home))
        val tool = Content.nfc.tools.first()
        ui.tap(Content.nfc.name); settle()
        assertTrue(shows(Content.nfc.tagline))
        ui.tap(tool.name); settle()
        assertTrue(shows("What it does"))
        ui.tap("Open the glossary"); settle()
        assertTrue(shows("Every technical word used in Defender, in plain language."))
        // Three backs undo the three forward steps (category, tool, glossary), which shows that
        // the back stack kept each screen in order.
        repeat(3) { back(); settle() }
        assertTrue(shows(home))
        // Each home row is opened and closed in turn. The situations row embeds the book's
        // scenario count, so with 12 scenarios it reads "See all 12 situations".
        for ((row, header) in listOf(
            "Glossary" to "Every technical word used in Defender, in plain language.",
            "Your iPhone" to linkHeader,
            "Alerts" to "What it watches",
            "See all ${Readiness.book(app).scenarios.size} situations" to "Ready for…",
        )) {
            ui.tap(row); settle()
            assertTrue(header, shows(header))
            back(); settle()
            assertTrue(shows(home))
        }
    }

    @Test
    fun anOpenLinkIntentOpensTheLinkScreenAtLaunchAndWhileRunning() {
        // launch returns the controller so that this same activity can later be handed a new
        // intent.
        val controller = ui.launch(Intent(app, MainActivity::class.java).putExtra("open", "link"))
        assertTrue(shows(linkHeader))
        back(); settle()
        assertTrue(shows(home))
        // The intent goes to the activity that is already running, so the link screen must open
        // from there too and not only on creation.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "link"))
        settle()
        assertTrue(shows(linkHeader))
    }

    @Test
    fun protectedModeShowsOnlyTheUnlockButtonUntilTheCredentialIsConfirmedAndAsksAgainAfterLeaving() {
        // The gate is turned on by committing "on" to the "protected" preferences synchronously
        // before launch and by having the keyguard report a secure device.
        app.getSharedPreferences("protected", 0).edit().putBoolean("on", true).commit()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val controller = ui.launch()
        // While locked, the only composed text is the unlock button's.
        assertEquals(listOf(strap("mainactivity.000")), ui.texts())
        val ask = shadowOf(ui.activity).nextStartedActivityForResult
        // The action constant is read from KeyguardManager by reflection and compared with the
        // intent that was started for a result.
        assertEquals(KeyguardManager::class.java.getDeclaredField("ACTION_CONFIRM_DEVICE_CREDENTIAL").get(null), ask.intent.action)
        shadowOf(ui.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue(shows(home))
        ui.tap("Glossary"); settle()

        // Stopping and restarting counts as leaving the app, so the gate must show again and ask
        // for the credential once more.
        controller.pause().stop().restart().start().resume()
        settle()
        assertEquals(listOf(strap("mainactivity.000")), ui.texts())
        assertTrue(shadowOf(ui.activity).nextStartedActivityForResult != null)

        // The credential screen covers the app while it asks and answers as it closes: a cancel
        // leaves the button, and an unlock returns to the screen left open.
        fun answer(code: Int) {
            // Stopping before the result arrives mirrors the credential screen covering the
            // activity.
            controller.pause().stop()
            shadowOf(ui.activity).receiveResult(ask.intent, code, null)
            controller.restart().start().resume(); settle()
        }
        answer(Activity.RESULT_CANCELED)
        // After a cancel no new request starts, so only the button stays until it is tapped.
        assertNull(shadowOf(ui.activity).nextStartedActivityForResult)
        assertEquals(listOf(strap("mainactivity.000")), ui.texts())
        ui.tap(strap("mainactivity.000"))
        answer(Activity.RESULT_OK)
        assertTrue(shows("Every technical word used in Defender, in plain language."))
    }

    @Test
    fun afterProvisioningTheBatteryPromptShowsOnce() {
        ui.launch()
        assertNull(shadowOf(app).nextStartedActivity)
        // take followed by finish leaves the phone provisioned. The next launch then asks once to
        // ignore battery optimisations, and the launch after that asks nothing.
        Provisioning.take(app, "k-1", null, "Hall", null)
        Provisioning.finish(app)
        ui.launch()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        ui.launch()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aResumeStartsLinkServiceOnlyWhenTheLinkIsEnabled() {
        // The microphone permission is granted first, so only the link flag decides whether
        // LinkService starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ui.launch()
        assertNull(shadowOf(app).nextStartedService)
        LinkState.setEnabled(app, true)
        ui.launch()
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
