/*
 * Drives the RTSP client, the WS-Discovery probe and parser, and MotionDiff, both against a
 * StandInCamera on loopback and against hand-built inputs. JUnit builds a new instance for each
 * test, so every test starts its own camera from the stills and H.264 stream under /camera in the
 * test resources, and the @After hook closes it. The live test joins RtspClient to LiveOutSink to
 * a collecting LiveSink and stops the play once twelve pictures are in. The probe tests read only
 * the result's reason and picture count.
 */
package dev.a17.bridavex.link

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInCamera

/** The camera pieces against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner::class)
class CamerasTest {
    /**
     * Resolves a file under /camera on the test classpath; the !! turns a missing resource into an
     * immediate failure.
     */
    private fun data(name: String) = File(javaClass.getResource("/camera/$name")!!.toURI())
    /**
     * The stills are listed in order, so index 1 is still-b. The tests then read the running
     * camera's addresses and login from it.
     */
    private val cam = StandInCamera(listOf(data("still-a.jpg"), data("still-b.jpg")), data("stream.h264")).start()

    @After fun stop() = cam.close()

    @Test
    fun livePlaysTheCamerasPicturesIntoALiveSink() {
        // The sink appends to this list and the stop predicate counts it, and both lock on the
        // list, so the count the predicate sees matches what has been appended.
        val pictures = ArrayList<List<ByteArray>>()
        val sink = object : LiveSink {
            override fun picture(nals: List<ByteArray>, pts: Long?) { synchronized(pictures) { pictures += nals } }
        }
        // Counts calls to LiveOutSink's first callback; the test expects exactly one per picture.
        var ticks = 0
        // As IpCams.live joins them: RtspClient → LiveOutSink → the LiveSink.
        val r = RtspClient(cam.rtspUrl, cam.user, cam.password)
            .play(LiveOutSink({ ticks++ }, sink, PcmToAac { }), { synchronized(pictures) { pictures.size >= 12 } })
        // The predicate turning true after the twelfth picture ends the play normally, which is
        // reported as ENDED with ok set.
        assertEquals(RtspClient.Reason.ENDED, r.reason)
        assertTrue(r.ok)
        assertEquals(12, ticks)
        // The first picture carries its parameter sets, so a decoder can start on it.
        val types = pictures[0].map { it[0].toInt() and 0x1F }
        // The low five bits of an H.264 NAL header byte are its unit type: 7 and 8 are the
        // sequence and picture parameter sets, and 5 is an IDR slice. For example, a header byte
        // 0x67 gives 0x67 and 0x1F = 7.
        assertTrue("types $types", 7 in types && 8 in types && 5 in types)
        // Pictures come whole: every one holds exactly one slice.
        assertTrue(pictures.all { p -> p.count { (it[0].toInt() and 0x1F) in 1..5 } == 1 })
    }

    /**
     * A probe is a play with no sink, a predicate that never asks to stop, and true as the third
     * argument. A good login ends after exactly one picture, a wrong or empty login gives AUTH,
     * and a port with nothing listening gives UNREACHABLE.
     */
    @Test
    fun probeTellsAGoodLoginFromAWrongOneAndAnAbsentCamera() {
        val ok = RtspClient(cam.rtspUrl, cam.user, cam.password).play(null, { false }, true)
        assertEquals(RtspClient.Reason.ENDED, ok.reason)
        assertEquals(1, ok.pictures)
        assertEquals(RtspClient.Reason.AUTH, RtspClient(cam.rtspUrl, cam.user, "wrong").play(null, { false }, true).reason)
        assertEquals(RtspClient.Reason.AUTH, RtspClient(cam.rtspUrl, "", "").play(null, { false }, true).reason)
        // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves it
        // unbound, so a connection to it is refused.
        val free = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(RtspClient.Reason.UNREACHABLE,
            RtspClient("rtsp://127.0.0.1:$free/x", cam.user, cam.password).play(null, { false }, true).reason)
    }

    @Test
    fun aPictureLargerThanAllowedEndsThePlay() {
        // A limit of 100 on a picture's edge is below the stream's picture size, so the play ends
        // with TOO_BIG, which counts as not ok.
        val r = RtspClient(cam.rtspUrl, cam.user, cam.password).play(null, { false }, true, decodeMaxEdge = 100)
        assertEquals(RtspClient.Reason.TOO_BIG, r.reason)
        assertFalse(r.ok)
    }

    @Test
    fun discoveryProbeSentToTheCameraOnLoopbackFindsItsOnvifAddress() {
        // Sends one probe by unicast UDP straight to the camera's discovery port and waits up to 3
        // s for the answer; if no answer comes, receive throws SocketTimeoutException and the test
        // fails.
        val answer = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { s ->
            s.soTimeout = 3000
            val probe = WsDiscovery.probe("8d2e5a1c-0000-4000-8000-000000000001", "dn:NetworkVideoTransmitter").toByteArray()
            s.send(DatagramPacket(probe, probe.size, InetAddress.getByName("127.0.0.1"), cam.discoveryPort))
            // 65 000 bytes holds any answer that fits in one datagram; a longer one would be cut
            // to the buffer.
            val p = DatagramPacket(ByteArray(65_000), 65_000)
            s.receive(p)
            String(p.data, 0, p.length)
        }
        // single() also asserts that the answer parses to exactly one match.
        val m = WsDiscovery.parse(answer).single()
        assertEquals(cam.xaddr, m.xaddr)
        assertEquals("127.0.0.1", m.host)
        assertEquals("Stand-in Camera", m.name)
        assertEquals("StandIn", m.hardware)
        assertTrue(m.endpoint.startsWith("urn:uuid:"))
        // Text that isn't XML parses to an empty list rather than throwing.
        assertTrue(WsDiscovery.parse("not xml").isEmpty())
    }

    @Test
    fun discoveryPrefersAnIpv4AddressAndSkipsMatchesWithoutOne() {
        // The first match lists an IPv6 and an IPv4 XAddr separated by a space, and the second
        // lists none. Parse therefore keeps only the first match and picks its IPv4 address, and
        // name is null because the match carries nothing but its address and XAddrs.
        val xml = """<Envelope xmlns:d="d" xmlns:a="a"><Body><d:ProbeMatches>
            <d:ProbeMatch><a:EndpointReference><a:Address>urn:uuid:1</a:Address></a:EndpointReference>
              <d:XAddrs>http://[fe80::1]/onvif/device_service http://192.168.1.64/onvif/device_service</d:XAddrs></d:ProbeMatch>
            <d:ProbeMatch><a:EndpointReference><a:Address>urn:uuid:2</a:Address></a:EndpointReference>
              <d:XAddrs></d:XAddrs></d:ProbeMatch>
            </d:ProbeMatches></Body></Envelope>"""
        val m = WsDiscovery.parse(xml).single()
        assertEquals("http://192.168.1.64/onvif/device_service", m.xaddr)
        assertEquals(null, m.name)
    }

    @Test
    fun motionDiffSeesAMovingPatchButNotALightChange() {
        // Grids are 64 × 36 = 2304 brightness cells. The first feed only sets the reference, and
        // feed returns true when it sees motion.
        val d = MotionDiff()
        val still = IntArray(64 * 36) { 100 }
        assertFalse(d.feed(still))   // the first grid is the reference
        assertFalse(d.feed(still))
        // The whole picture a little brighter, as when a lamp comes on: no motion.
        assertFalse(d.feed(IntArray(64 * 36) { 140 }))
        // reset drops the reference, so the feed that follows sets a new one.
        d.reset(); d.feed(still)
        // A patch of 8×6 cells (about 2 %) goes bright.
        val patch = still.copyOf().also { g -> for (y in 10 until 16) for (x in 20 until 28) g[y * 64 + x] = 220 }
        // The patch is 6 rows by 8 columns, 48 cells lifted from 100 to 220.
        assertTrue(d.feed(patch))
        // lastArea is the moving fraction of the grid: 48 / 2304 ≈ 0.0208.
        assertEquals(48.0 / (64 * 36), d.lastArea, 1e-9)
        // A patch of 2 cells is noise.
        d.reset(); d.feed(still)
        // Two cells, 2 / 2304 ≈ 0.09 %, stay below the area MotionDiff counts as motion.
        assertFalse(d.feed(still.copyOf().also { it[5] = 250; it[6] = 250 }))
    }
}
