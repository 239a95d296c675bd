/*
 * Checks Home's rule that the first Wi-Fi network seen becomes home. joinWifi puts a shadow
 * WifiInfo carrying the SSID on the WifiManager, and onWifi reads it from there. Joining a second
 * network keeps Kitchen as home, and atHome and wasHome are then both false.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Each call replaces the connection info, so the latest SSID is the one onWifi sees.
     */
    private fun joinWifi(ssid: String) {
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    @Test
    fun firstWifiSeenBecomesHomeAndLaterOnesDoNotReplaceIt() {
        joinWifi("Kitchen")
        Home.onWifi(ctx)
        assertEquals("Kitchen", Home.ssid(ctx))
        assertTrue(Home.atHome(ctx))

        joinWifi("Cafe")
        Home.onWifi(ctx)
        assertEquals("Kitchen", Home.ssid(ctx))
        assertFalse(Home.atHome(ctx))
        assertFalse(Home.wasHome(ctx))
    }
}
