/*
 * The Alerts screen's jobs, tried as a user would: the page is shown through the Ui rule and its
 * links, switches, slider and dialogs are tapped. Nothing leaves the machine: the relay and ntfy
 * backup are off when a test alert is sent, and the Wi-Fi sweep runs on a loopback /24.
 */
package dev.a17.bridavex

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.a17.bridavex.link.AlertSettings
import dev.a17.bridavex.link.AlertsEngine
import dev.a17.bridavex.link.BleWatch
import dev.a17.bridavex.link.Journal
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.loopbackWifi
import dev.a17.bridavex.link.MachineWatcher
import dev.a17.bridavex.link.Modes
import dev.a17.bridavex.link.NewDevices
import dev.a17.bridavex.link.Outages
import dev.a17.bridavex.link.PresenceWatcher
import dev.a17.bridavex.link.SmokeAlarm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor

/**
 * The 411 by 9000 dp screen gives the whole Alerts page one very tall window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h9000dp")
class AlertsScreenTest {
    /**
     * Every test composes and works the page through this rule: show, tap, toggle, slide, type,
     * texts and idle.
     */
    @get:Rule val ui = Ui()
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with the link marked off and the mic not ready, so the page shows its
     * link-off and mic-needed states until a test sets these flags. commit writes the empty relay
     * url before the page reads it.
     */
    @Before fun linkOff() {
        LinkState.running = false; LinkState.micReady = false
        ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putString("url", "").commit() // relay off
    }

    /**
     * The watchers and the audio source are shared by the whole process, so they are stopped here.
     * Noise is turned off and the engine is refreshed with that setting, so the next test does not
     * start with a live noise watcher.
     */
    @After fun quiet() {
        MachineWatcher.stop(ctx); PresenceWatcher.stop(); ShadowAudioRecord.clearSource()
        AlertSettings.setNoise(ctx, false); AlertsEngine.refreshNoise(ctx)
    }

    private fun show(onOpenLink: () -> Unit = {}) = ui.show { AlertsScreenView(onOpenLink) }

    /** Lets the page's 250 ms poll tick pass, real time included, until [done]. */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        // Polls [done] every 20 ms of wall-clock time and lets Compose settle through ui.idle on
        // each round. With ms = 2_000 that is about 100 rounds. The final assert checks once more
        // and lists the page's texts when it fails.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); ui.idle() }
        assertTrue("not seen in time; texts: ${ui.texts()}", done())
    }

    /**
     * nextStartedService takes each start off Robolectric's queue, so a call counts only the
     * LinkService starts made since the previous call.
     */
    private fun linkStarts() = generateSequence { shadowOf(ctx).nextStartedService }
        .count { it.component?.className == LinkService::class.java.name }

    @Test fun theNoticeOpensTheLinkScreenWhileTheLinkIsOff() {
        var opened = false
        show { opened = true }
        // The notice appears because linkOff has marked the link as not running.
        ui.tap("Alerts need the link to your iPhone, which is off. Tap to turn it on →")
        assertTrue(opened)
    }

    @Test fun modesTurnOnAndOffAskingFirstForSensorPartsAndShowUntilWhenAndTheirSchedule() {
        val night = Modes.builtIns.first { it.id == "night" }
        val saver = Modes.builtIns.first { it.id == "saver" }
        // The schedule is saved before the page opens, so the first read of the page includes it
        // and the description ends with ⏰ 22:00–06:00.
        Modes.setSchedule(ctx, night, """{"on":"22:00","off":"06:00"}""")
        show()
        ui.toggle(saver.title); assertTrue(Modes.isOn(ctx, saver))
        ui.toggle(saver.title); assertFalse(Modes.isOn(ctx, saver))

        ui.toggle(night.title) // Night watch has a light part: it asks first
        assertTrue("Turn on Night watch?" in ui.texts())
        ui.tap("Cancel")
        assertFalse(Modes.isOn(ctx, night)); assertFalse("Turn on Night watch?" in ui.texts())
        // Confirming the dialog is the only path by which Night watch turns on.
        ui.toggle(night.title); ui.tap("Turn on")
        assertTrue(Modes.isOn(ctx, night))
        // Once on, the switch's label gains its until-time, so the later toggle has to use the
        // longer label.
        assertTrue(ui.isOn("Night watch · until 07:00"))
        assertTrue(ui.texts().any { it.startsWith(night.what) && it.endsWith("⏰ 22:00–06:00") })
        ui.toggle("Night watch · until 07:00"); assertFalse(Modes.isOn(ctx, night))
    }

    @Test fun houseEmptyByItselfSwitchesOnceThereArePhonesToWatch() {
        show()
        // With no phones to watch the switch is disabled, so this toggle leaves autoEmpty false.
        ui.toggle("House empty by itself"); assertFalse(Modes.autoEmpty(ctx))
        PresenceWatcher.setPeople(ctx, listOf(PresenceWatcher.Person("127.0.0.2", "Marlo")))
        // An enabled node has no Disabled property, so the wait ends once the page has picked up
        // the new person.
        waitFor(2_000) { ui.switchOf("House empty by itself").config.getOrNull(SemanticsProperties.Disabled) == null }
        ui.toggle("House empty by itself"); assertTrue(Modes.autoEmpty(ctx)); assertTrue(ui.isOn("House empty by itself"))
        ui.toggle("House empty by itself"); assertFalse(Modes.autoEmpty(ctx))
    }

    @Test fun deliveryShowsAndCopiesTheTopicAndSendsATestAlert() {
        // The backup is turned on first so that the topic row is shown.
        AlertSettings.setNtfyBackup(ctx, true)
        show()
        val topic = AlertSettings.topic(ctx)
        assertTrue(topic in ui.texts())
        ui.tap("Copy")
        assertEquals(topic, ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        AlertSettings.setNtfyBackup(ctx, false) // relay and backup off: the test stays here
        ui.tap("Send test alert")
        // With both the relay and the backup off, the page reports the post as not sent rather
        // than sending it.
        waitFor(3_000) { ui.texts().any { it.startsWith("Last post: Not sent") } }
    }

    @Test fun alertSwitchesPersistAndRestartTheWatchersButTheMicSwitchesWaitForTheMic() {
        // The link counts as running, but the mic is still not ready, so the Loud sounds switch is
        // disabled and the toggle leaves noise false.
        LinkState.running = true
        show()
        ui.toggle("Loud sounds"); assertFalse(AlertSettings.noise(ctx))
        assertTrue("Needs the microphone: allow it under Your iPhone first." in ui.texts())
        LinkState.micReady = true
        waitFor(2_000) { ui.switchOf("Loud sounds").config.getOrNull(SemanticsProperties.Disabled) == null }

        // Power and smoke start on and noise starts off; these three toggles must produce exactly
        // two LinkService starts.
        ui.toggle("Power"); assertFalse(AlertSettings.power(ctx))
        ui.toggle("Loud sounds"); assertTrue(AlertSettings.noise(ctx))
        ui.toggle("Smoke and CO alarms"); assertFalse(SmokeAlarm.enabled(ctx))
        assertEquals(2, linkStarts())
    }

    @Test fun theThresholdSavesOnReleaseAndTheMeterShowsTheLiveLevel() {
        // The permission lets the noise watcher open the shadow AudioRecord.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A steady quiet "room": samples of 256, about -42 dBFS.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                // Each little-endian 16-bit sample is 0x0100 = 256. As a fraction of full scale
                // that is 256/32768 = 1/128, and 20·log10(1/128) ≈ -42.1, which the meter shows as
                // -42.
                for (i in off until off + len) b[i] = if ((i - off) % 2 == 0) 0x00 else 0x01
                return len
            }
        })
        LinkState.micReady = true
        show()
        ui.toggle("Loud sounds") // starts the noise watcher
        // The assert reads the value back from AlertSettings right after the slide, which shows
        // that it was saved when the slider was released.
        ui.slide(-20f)
        assertEquals(-20, AlertSettings.noiseDb(ctx))
        assertTrue("alert above -20 dB" in ui.texts())
        // This uses the default 10 s wait, since the meter needs the watcher to read some audio
        // first.
        waitFor { ui.texts().any { it.startsWith("Now: -42 dB") } }

        // Showing the view again rebuilds its state, so the label must come from the saved
        // setting.
        ui.show { AlertsScreenView {} } // the page opened again shows the saved threshold
        assertTrue("alert above -20 dB" in ui.texts())
    }

    @Test fun machineWatchStartsForTheChosenKindShowsItsStateAndStops() {
        // An accelerometer is registered on the shadow SensorManager so the machine watcher has a
        // sensor to calibrate with.
        shadowOf(ctx.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        show()
        // The kind is chosen first; the start button's label then names that kind.
        ui.tap("Dishwasher")
        ui.tap("Start watching the dishwasher")
        assertEquals(MachineWatcher.Kind.DISHWASHER, MachineWatcher.kind)
        assertEquals(MachineWatcher.State.CALIBRATING, MachineWatcher.state)
        assertEquals(1, linkStarts()) // the link was off: starting the watch switches it on
        waitFor(2_000) { "Measuring the resting machine… keep it still for 10 s." in ui.texts() }
        ui.tap("Stop watching")
        assertEquals(MachineWatcher.State.OFF, MachineWatcher.state)
        waitFor(2_000) { "Not watching." in ui.texts() }
    }

    @Test fun someoneHomeScansTheWifiAndAddsAFoundPhoneWithAName() {
        // The Wi-Fi link is given a loopback /24, so the sweep stays on this machine.
        loopbackWifi(ctx)

        show()
        // A sweep of a whole /24 can take a while, hence the 30 s wait.
        ui.tap("Add device by scan")
        waitFor(30_000) { "PHONES ON YOUR NETWORK" in ui.texts() }
        // Only the address part of the chip's label is fixed, so the chip is found by its suffix.
        val chip = ui.texts().first { it.endsWith(" · 127.0.0.2") }
        ui.tap(chip)
        ui.type("Marlo")
        ui.tap("Add")
        assertEquals(listOf(PresenceWatcher.Person("127.0.0.2", "Marlo")), PresenceWatcher.people(ctx))
        // Once the phone is added, its chip leaves the found list and its name is shown instead.
        assertFalse(chip in ui.texts())
        assertTrue("Marlo" in ui.texts())
    }

    @Test fun someoneHomeRenamesAndRemovesAPhoneRefusingAnEmptyNameAndTheLeaveSwitchPersists() {
        PresenceWatcher.setPeople(ctx, listOf(PresenceWatcher.Person("127.0.0.2", "Marlo")))
        show()
        ui.tap("Marlo")
        assertTrue("Name this device" in ui.texts())
        // A blank name is refused, so the stored name stays Marlo.
        ui.type("   "); ui.tap("Save")
        assertEquals("Marlo", PresenceWatcher.people(ctx).single().name)
        ui.tap("Marlo"); ui.type("Partner"); ui.tap("Save")
        assertEquals("Partner", PresenceWatcher.people(ctx).single().name)
        ui.tap("Remove")
        assertTrue(PresenceWatcher.people(ctx).isEmpty()); assertFalse("Partner" in ui.texts())
        // The leave switch starts off, so one toggle turns it on and stores true.
        ui.toggle("Also tell me when they leave"); assertTrue(PresenceWatcher.notifyLeave(ctx))
    }

    @Test fun backgroundWatchSwitchesPersist() {
        // Both permissions are granted up front so the switches that depend on them can be
        // toggled.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        show()
        // Trackers and places start off and turn on; new devices, outages and the journal start on
        // and turn off.
        ui.toggle("Trackers travelling with you"); assertTrue(BleWatch.trackersAlways(ctx))
        ui.toggle("New devices on your Wi-Fi"); assertFalse(NewDevices.enabled(ctx))
        ui.toggle("Internet and router outages"); assertFalse(Outages.enabled(ctx))
        ui.toggle("Journal"); assertFalse(Journal.activityOn(ctx))
        ui.toggle("Places in the journal"); assertTrue(Journal.placesOn(ctx))
        // The two journal switches are independent: turning the journal off leaves places on.
        assertFalse(ui.isOn("Journal")); assertTrue(ui.isOn("Places in the journal"))
    }
}
