/*
 * Runs HomeBridge's HomeKit server on port 9125 over a loopback Wi-Fi link and exercises it
 * through its HAP JSON endpoints. Setup joins the network "Casa", makes it home, turns off every
 * outside channel, seeds one cached camera, runs refresh and then, by reflection, lets the private
 * root field take unpaired requests. Each test maps service and characteristic types to iids
 * through /accessories, then reads or writes values by aid and iid. After each test the bridge is
 * stopped and the link flag cleared.
 */
package dev.a17.bridavex.link

import android.app.Application
import android.net.wifi.WifiManager
import io.github.hapjava.server.impl.HomekitRoot
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class HomeBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun atHomeOnWifiWithTheLinkRunning() {
        // The Wi-Fi link is given a loopback address; the home network is the one joined.
        loopbackWifi(app)
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Casa") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // Home is the same SSID as the joined network, so the phone counts as at home.
        Home.set(app, "Casa")
        // Nothing leaves the machine: no cloud, no ntfy, no context judge, no Blink arming.
        Cloud.setUrl(app, "")
        AlertSettings.setNtfyBackup(app, false)
        ContextLayer.setEnabled(app, false)
        // One Blink camera, from the cached list.
        app.getSharedPreferences("blink", 0).edit().putString("refresh", "r")
            .putBoolean("armWithModes", false).commit()
        // enabled turns the bridge on; the cached list holds one camera whose id 42 gives the key
        // blink.42.
        app.getSharedPreferences("homekit", 0).edit().putBoolean("enabled", true)
            .putString("blinkCams", """[{"id":42,"name":"Porch","kind":"mini","serial":"S42"}]""").commit()
        LinkState.running = true
        HomeBridge.refresh(app)
        // The Home app pairs first; here the root takes requests unpaired.
        (HomeBridge::class.java.getDeclaredField("root").apply { isAccessible = true }
            .get(HomeBridge) as HomekitRoot).allowUnauthenticatedRequests(true)
    }

    @After
    fun stopBridge() {
        HomeBridge.stop()
        LinkState.running = false
    }

    private fun http(method: String, path: String, body: String? = null): String {
        // The server binds once start's future completes, so early connections are retried.
        repeat(50) {
            try {
                val c = URL("http://127.0.0.1:9125$path").openConnection() as HttpURLConnection
                c.requestMethod = method
                if (body != null) {
                    c.doOutput = true
                    // HAP bodies are sent with the application/hap+json content type.
                    c.setRequestProperty("Content-Type", "application/hap+json")
                    c.outputStream.use { it.write(body.toByteArray()) }
                }
                return c.inputStream.bufferedReader().readText()
            } catch (e: ConnectException) { Thread.sleep(100) }
        }
        error("no answer on 9125")
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * For example, "0000007E-…" becomes "7E".
     */
    private fun type(o: JSONObject) = o.getString("type").substringBefore('-').trimStart('0')

    /** aid → (service type → (characteristic type → iid)). */
    private fun accessories(): Map<Int, Map<String, Map<String, Int>>> =
        JSONObject(http("GET", "/accessories")).getJSONArray("accessories").objects().associate { a ->
            a.getInt("aid") to a.getJSONArray("services").objects().associate { s ->
                type(s) to s.getJSONArray("characteristics").objects().associate { type(it) to it.getInt("iid") }
            }
        }

    /**
     * The characteristics of accessory 2's 7E service, which these tests treat as the security
     * system; getValue throws if either is missing.
     */
    private fun security() = accessories().getValue(2).getValue("7E")

    /**
     * The id query is aid.iid; the first characteristic's value comes back as a JSON value,
     * Boolean or Int.
     */
    private fun read(aid: Int, iid: Int): Any =
        JSONObject(http("GET", "/characteristics?id=$aid.$iid")).getJSONArray("characteristics")
            .getJSONObject(0).get("value")

    private fun mode(id: String) = Modes.byId(app, id)!!

    @Test
    fun refreshServesTheSecuritySystemModeSwitchesSensorsAndCamerasOnPort9125() {
        assertTrue(HomeBridge.running)
        val acc = accessories()
        assertTrue("7E" in acc.getValue(2))
        // Each home mode is its own accessory, whose aid comes from idFor, with a service of type
        // 49.
        HomeBridge.homeModes(app).forEach { assertTrue(it.id, "49" in acc.getValue(HomeBridge.idFor("mode.${it.id}"))) }
        assertTrue("85" in acc.getValue(3))
        assertTrue("80" in acc.getValue(4))
        assertTrue("84" in acc.getValue(5))
        assertTrue("96" in acc.getValue(8))
        assertTrue("110" in acc.getValue(HomeBridge.idFor("blink.42")))
    }

    @Test
    fun targetAwayAndNightTurnOnTheEmptyAndNightModes() {
        val target = security().getValue("67")
        // Writing 1 to the target state turns empty on. Writing 2 then turns night on and empty
        // off, and reading the target back gives 2.
        http("PUT", "/characteristics", """{"characteristics":[{"aid":2,"iid":$target,"value":1}]}""")
        assertTrue(Modes.isOn(app, mode("empty")))
        http("PUT", "/characteristics", """{"characteristics":[{"aid":2,"iid":$target,"value":2}]}""")
        assertTrue(Modes.isOn(app, mode("night")))
        assertFalse(Modes.isOn(app, mode("empty")))
        assertEquals(2, read(2, target))
    }

    @Test
    fun aModeSwitchedOnElsewhereShowsOnItsSwitch() {
        val aid = HomeBridge.idFor("mode.bag")
        // Type 25 under the mode's 49 service, held as on.
        val on = accessories().getValue(aid).getValue("49").getValue("25")
        assertEquals(false, read(aid, on))
        Modes.set(app, mode("bag"), true)
        assertEquals(true, read(aid, on))
    }

    @Test
    fun anAlarmThroughNtfySetsTheCurrentStateToTriggered() {
        val current = security().getValue("66")
        // An alert sent through Ntfy must reach the bridge, whose current state then reads 4.
        Ntfy.send(app, "Moved", "Defender was moved", event = "moved")
        assertEquals(4, read(2, current))
    }

    @Test
    fun stoppingTheLinkStopsTheServer() {
        accessories()
        // Creating and destroying LinkService runs its teardown, which must stop the bridge and
        // free the port, so a connection to 9125 fails.
        Robolectric.buildService(LinkService::class.java).create().destroy()
        assertFalse(HomeBridge.running)
        assertTrue(runCatching { Socket("127.0.0.1", 9125).close() }.isFailure)
    }
}
