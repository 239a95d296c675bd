package dev.a17.bridavex.link

import android.app.Application
import android.net.wifi.WifiManager
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class LanJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The Wi-Fi link on 127.0.0.1/24 with its router at .254, and a printer listening at .47. */
    private fun <T> onLoopbackWifi(body: () -> T): T {
        loopbackWifi(app)
        return ServerSocket().use { it.bind(InetSocketAddress("127.0.0.47", 9100)); body() }
    }

    @Test
    fun networkCheckSweepsTheLoopbackSubnetAndListsWhoAnswers() {
        val json = onLoopbackWifi { networkCheck(app) }.json
        assertEquals("127.0.0.0/24", json.getString("subnet"))
        val devices = json.getJSONArray("devices").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val byIp = devices.associateBy { it.getString("ip") }
        assertTrue(devices.all { it.getString("ip").startsWith("127.0.0.") })
        assertNull(byIp["127.0.0.1"]) // self left out
        assertEquals("router", byIp.getValue("127.0.0.254").getString("kind"))
        val printer = byIp.getValue("127.0.0.47")
        assertEquals("printer", printer.getString("kind"))
        assertTrue("printer" in printer.getJSONArray("services").toString())
    }

    @Test
    fun presenceFindsLanPhonesAndAddsEachAddressOnce() {
        val found = onLoopbackWifi { PresenceWatcher.lanDevices(app) }
        assertTrue("127.0.0.47" to "" in found)
        assertTrue(found.none { it.first == "127.0.0.254" || it.first == "127.0.0.1" })
        PresenceWatcher.add(app, PresenceWatcher.Person("127.0.0.47", "Ana"))
        PresenceWatcher.add(app, PresenceWatcher.Person("127.0.0.47", "Ana's phone"))
        val people = PresenceWatcher.people(app)
        assertEquals(listOf("Ana's phone"), people.map { it.name })
        assertFalse(people.single().away) // never watched yet: not away
    }

    /** The journal's alert entries carrying an event, waited for (the journal writes off-thread). */
    private fun alerted(n: Int): List<JSONObject> {
        repeat(100) {
            val a = Journal.day(app, null, "alert").json.getJSONArray("entries")
            val es = (0 until a.length()).map { a.getJSONObject(it) }.filter { it.has("event") }
            if (es.size >= n) return es
            Thread.sleep(50)
        }
        throw AssertionError("no alert journaled")
    }

    @Test
    fun sendsReachNtfyWithTheirEventAndSignalsLevel() {
        // Cloud link off and ntfy backup off (its default): nothing leaves the machine.
        Cloud.setUrl(app, "")
        assertFalse(AlertSettings.ntfyBackup(app))
        // Home Wi-Fi seen, then unplugged off the link: a power cut opens; the Wi-Fi back on
        // battery, unmoved, confirms it at home.
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("home") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        Home.set(app, "home"); Home.onWifi(app)
        // Unmoved all along, whatever an earlier test's shake left behind.
        Motion::class.java.getDeclaredField("lastMovedAt").apply { isAccessible = true }.setLong(null, 0L)
        PowerWatch.onUnplugged(app)
        repeat(100) { if (PowerWatch.cutSince == 0L) Thread.sleep(50) }
        PowerWatch.wifiBackWhileUnplugged(app, System.currentTimeMillis())
        alerted(1).last().let {
            assertEquals("powercut", it.getString("event")); assertEquals("attention", it.getString("level"))
        }
        // The Stick's emergency goes out as "stick", at the sender's top priority.
        StickEmergency.start(app, "stick")
        StickEmergency.stop(app, "test", discard = true)
        alerted(2).last().let {
            assertEquals("stick", it.getString("event")); assertEquals("alarm", it.getString("level"))
        }
        assertTrue(Ntfy.lastResult.startsWith("Not sent"))
    }

    @Test
    fun internetCheckProbesTheFixedAddressSetting() {
        val was = System.getProperty("bridavex.fixedAddress")
        System.setProperty("bridavex.fixedAddress", "127.0.0.93")
        try {
            ServerSocket().use { it.bind(InetSocketAddress("127.0.0.93", 443)); assertTrue(Outages.internetOk()) }
            assertFalse(Outages.internetOk()) // nothing listens there now
        } finally {
            System.setProperty("bridavex.fixedAddress", was)
        }
    }
}
