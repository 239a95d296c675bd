/*
 * Local-network helpers shared across link/: lanInfo reads the active link's IPv4 address, prefix
 * and gateway from ConnectivityManager; reachableHost and tailnetIp give the address the owner's
 * iPhone reaches the local API on. fixedAddress is the one setting that points the fixed internet
 * and LAN addresses the code names at another host (this machine, in runs and tests).
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * [real], or the address in the system property `bridavex.fixedAddress` when it is set. The
 * probes of 1.1.1.1 and 8.8.8.8, the CSI broadcast and the WS-Discovery multicast all go through
 * here, so one setting keeps every run and test on this machine.
 */
fun fixedAddress(real: String): String =
    System.getProperty("bridavex.fixedAddress")?.takeIf { it.isNotBlank() } ?: real

/** The active link's IPv4 address, prefix and default gateway; null with no IPv4 link. */
fun lanInfo(ctx: Context): LanInfo? = runCatching {
    val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
    val net = cm.activeNetwork ?: return null
    val props = cm.getLinkProperties(net) ?: return null
    val addr = props.linkAddresses.firstOrNull { it.address is Inet4Address } ?: return null
    // The default IPv4 route names the router; 0.0.0.0 means a link without one.
    val gateway = props.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
        ?.gateway?.takeIf { !it.isAnyLocalAddress }
    val wifi = cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    LanInfo(addr.address as Inet4Address, addr.prefixLength, gateway, wifi)
}.getOrNull()

/** This phone's tailnet (100.64.0.0/10) address, which reaches it from anywhere; null without one. */
fun tailnetIp(): String? = runCatching {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .firstOrNull { val b = it.address; (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 64 }
        ?.hostAddress
}.getOrNull()

/** The host for `http://<host>:8642/…` links: the tailnet address, else the Wi-Fi address. */
fun reachableHost(ctx: Context): String? =
    tailnetIp() ?: lanInfo(ctx)?.takeIf { it.onWifi }?.ip?.hostAddress
