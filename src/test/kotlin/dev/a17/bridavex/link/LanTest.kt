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

    @Test
    fun lanInfoDescribesTheWifiLinkAndGivesItsAddressForLinks() {
        assertNull(lanInfo(app)) // no link properties yet: no LAN
        loopbackWifi(app)

        val info = lanInfo(app)!!
        assertEquals("127.0.0.1", info.ip.hostAddress)
        assertEquals(24, info.prefix)
        assertEquals("127.0.0.254", info.gateway?.hostAddress)
        assertTrue(info.onWifi)
        assertEquals(tailnetIp() ?: "127.0.0.1", reachableHost(app))
    }
}

/** Gives the active link, as Wi-Fi, the loopback address 127.0.0.1/24 with its router at .254. */
internal fun loopbackWifi(app: Application) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // The !! makes the test fail outright if Robolectric offers no active network, instead of
    // setting properties on nothing.
    val net = cm.activeNetwork!!
    shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
        interfaceName = "wlan0"
        addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 24))
        // This default route through .254 is what lanInfo reports as the gateway.
        addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.254"), "wlan0"))
    })
    val caps = ShadowNetworkCapabilities.newInstance()
    // The Wi-Fi transport is what makes onWifi true.
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(net, caps)
}
