/*
 * Holds a local network's IPv4 address, prefix length, optional gateway, and Wi-Fi flag.
 */
package dev.a17.bridavex.link

import java.net.Inet4Address
import java.net.InetAddress

data class LanInfo(val ip: Inet4Address, val prefix: Int, val gateway: InetAddress?, val onWifi: Boolean)
