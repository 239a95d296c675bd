/*
 * Exercises IpCams end to end against a StandInCamera on loopback: adding cameras over ONVIF or by
 * RTSP address, the home-network check, stills, live play, the motion watcher and discovery.
 * IpCams keeps its camera list and watchers in an object that outlives each test, so @After
 * removes every camera before closing the camera server. NATIVE graphics mode runs Robolectric's
 * real graphics code instead of its shadows.
 */
package dev.a17.bridavex.link

import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.StandInCamera

/** IpCams as a new user meets it, against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IpCamsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun data(name: String) = File(javaClass.getResource("/camera/$name")!!.toURI())
    private val cam = StandInCamera(listOf(data("still-a.jpg"), data("still-b.jpg")), data("stream.h264")).start()

    // IpCams keeps its list and watchers in the object, which outlives a test: remove what was added.
    @After fun stop() {
        IpCams.cameras(app).forEach { IpCams.remove(app, it.id) }
        cam.close()
    }

    private fun addOnvif(): IpCams.Cam {
        // On failure, r.text becomes the assertion message; on success, the new camera's id is the
        // first entry of the cameras array.
        val r = IpCams.addOnvif(app, cam.xaddr, cam.user, cam.password, null)
        assertTrue(r.text, r.json.getBoolean("ok"))
        return IpCams.camera(app, r.json.getJSONArray("cameras").getString(0))!!
    }

    /**
     * Polls every 100 ms until what() holds or ms pass, then checks once more, so a condition met
     * right at the deadline still counts.
     */
    private fun until(ms: Long, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(100)
        return what()
    }

    @Test
    fun addingOverOnvifFindsTheStreamAndSnapshotAndTellsAWrongPassword() {
        // A refused login stores nothing, so the list stays empty.
        val wrong = IpCams.addOnvif(app, cam.xaddr, cam.user, "wrong", null)
        assertEquals("The camera refused the username or password.", wrong.text)
        assertTrue(IpCams.cameras(app).isEmpty())

        val c = addOnvif()
        assertEquals(cam.rtspUrl, c.best!!.url)
        assertEquals(160 to 96, c.best!!.width to c.best!!.height)
        assertEquals(cam.snapshotUrl, c.snapshot)
        assertEquals("Loopback StandIn", c.name)
        // No event service: Defender watches it itself.
        assertEquals("defender", c.motion)
        assertNull(c.events)
        // Adding the same device again is refused with a message and stores no duplicate.
        assertEquals("This camera is already added.", IpCams.addOnvif(app, cam.xaddr, cam.user, cam.password, null).text)
    }

    @Test
    fun addingByRtspAddressTakesTheLoginInTheUrlAndTellsAWrongPassword() {
        val url = cam.rtspUrl
        assertEquals("The camera refused the username or password.",
            IpCams.addManual(app, "generic", null, url, 1, cam.user, "wrong", null).text)
        // The login is given inside the URL, with empty user and password fields. The stored URL
        // has it removed, and the login is kept in user and password.
        val r = IpCams.addManual(app, "generic", null, url.replace("rtsp://", "rtsp://${cam.user}:${cam.password}@"), 1, "", "", null)
        assertTrue(r.text, r.json.getBoolean("ok"))
        val c = IpCams.cameras(app).single()
        assertEquals(url, c.best!!.url)
        assertEquals(cam.user to cam.password, c.user to c.password)
        // Without ONVIF data the name falls back to the host, and no snapshot address is known.
        assertEquals("Camera 127.0.0.1", c.name)
        assertNull(c.snapshot)
    }

    @Test
    fun loopbackCountsAsHomeOnlyWhileTheFixedAddressPointsThere() {
        // The property is process-wide, so it is saved here and restored in finally.
        val was = System.getProperty("bridavex.fixedAddress")
        try {
            assertTrue(IpUrl.isLocal("127.0.0.1"))
            // With the property cleared, loopback no longer counts as local and adding is refused,
            // while a 192.168 address stays local and a public one does not.
            System.clearProperty("bridavex.fixedAddress")
            assertFalse(IpUrl.isLocal("127.0.0.1"))
            assertEquals("That isn't a camera on your home network.",
                IpCams.addOnvif(app, cam.xaddr, cam.user, cam.password, null).text)
            assertTrue(IpUrl.isLocal("192.168.1.64"))
            assertFalse(IpUrl.isLocal("8.8.8.8"))
        } finally {
            if (was != null) System.setProperty("bridavex.fixedAddress", was)
        }
    }

    @Test
    fun stillGivesTheCamerasPicture() {
        val c = addOnvif()
        // still returns the JPEG and the time it was taken, which must be within the last 10 s.
        val (jpeg, at) = IpCams.still(app, c.id)!!
        assertArrayEquals(data("still-a.jpg").readBytes(), jpeg)
        assertTrue(System.currentTimeMillis() - at < 10_000)
    }

    @Test
    fun livePlaysTheCameraIntoALiveSinkAndTellsAWrongPassword() {
        val c = addOnvif()
        val pictures = ArrayList<List<ByteArray>>()
        val sink = object : LiveSink {
            override fun picture(nals: List<ByteArray>, pts: Long?) { synchronized(pictures) { pictures += nals } }
        }
        var ticks = 0
        // null means no error. The predicate ends the play after 5 pictures, with one tick per
        // picture.
        assertNull(IpCams.live(app, c.id, { ticks++ }, { synchronized(pictures) { pictures.size >= 5 } }, sink))
        assertEquals(5, ticks)
        // The first picture holds an IDR slice, NAL type 5.
        assertTrue(pictures[0].any { it[0].toInt() and 0x1F == 5 })

        // update takes a JSON object of the fields to change.
        IpCams.update(app, c.id, """{"password":"wrong"}""")
        assertEquals("The camera refused the username or password.", IpCams.live(app, c.id, {}, { pictures.size >= 10 }, sink))
    }

    @Test
    fun theWatcherSeesTheSnapshotChangeAndRecordsTheMotion() {
        val c = addOnvif()   // adding starts its watcher, on stills (the stand-in has no events)
        Thread.sleep(1000)   // its first still is the reference
        // Switches the served picture to still-b, which the watcher must count as motion.
        cam.show(1)
        assertTrue("no motion", until(10_000) { !IpCams.json(app).json.getJSONArray("cameras").getJSONObject(0).isNull("lastMotion") })
        // The clip is recorded and looked at; Vision has no model here, so what it saw is "nothing"
        // and no alert goes out (an alert needs a person, animal or vehicle).
        assertTrue("no event", until(60_000) { IpCams.json(app).json.getJSONArray("events").length() > 0 })
        val e = IpCams.json(app).json.getJSONArray("events").getJSONObject(0)
        assertEquals(c.id, e.getString("id"))
        // how names who saw the change and gives the changed share as a whole percentage.
        assertTrue(e.getString("how"), e.getString("how").matches(Regex("Defender \\(\\d+% changed\\)")))
        assertEquals("nothing", e.getString("kind"))
    }

    @Test
    fun discoveryPointedAtThisMachineFindsTheCamera() {
        // A second camera answers on port 3702, the standard WS-Discovery port, where
        // discoverJson's probe reaches it; use closes it afterwards.
        StandInCamera(listOf(data("still-a.jpg")), data("stream.h264"), discoveryPort = 3702).start().use { found ->
            val r = IpCams.discoverJson(app)
            val m = r.json.getJSONArray("found").getJSONObject(0)
            assertEquals("1 found.", r.text)
            assertEquals(found.xaddr, m.getString("xaddr"))
            assertEquals("127.0.0.1", m.getString("host"))
            assertEquals("Stand-in Camera", m.getString("name"))
            // added is false because this camera was never added through IpCams.
            assertFalse(m.getBoolean("added"))
        }
    }
}
