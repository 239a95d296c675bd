package dev.a17.bridavex.link

import android.app.Application
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LanTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    @Test
    fun lanInfoDescribesTheWifiLinkAndGivesItsAddressForLinks() {
        val net = cm.activeNetwork!!
        assertNull(lanInfo(app)) // no link properties yet: no LAN
        // The Wi-Fi link is given a loopback address, router at .254.
        val props = LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 24))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.254"), "wlan0"))
        }
        shadowOf(cm).setLinkProperties(net, props)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(net, caps)

        val info = lanInfo(app)!!
        assertEquals("127.0.0.1", info.ip.hostAddress)
        assertEquals(24, info.prefix)
        assertEquals("127.0.0.254", info.gateway?.hostAddress)
        assertTrue(info.onWifi)
        assertEquals(tailnetIp() ?: "127.0.0.1", reachableHost(app))
    }
}
