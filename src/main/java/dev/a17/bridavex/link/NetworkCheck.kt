/*
 * The LAN sweep: networkCheck probes every address of the Wi-Fi subnet on a few TCP ports, keeps
 * the hosts that answer, and joins what they announce over mDNS (Identify) into one device list
 * that the device book, the room check and the presence screen read.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// TCP ports probed on every host, with the service name a device book reads for each.
private val SWEEP_PORTS = linkedMapOf(
    62078 to "apple", 80 to "web", 443 to "https", 22 to "ssh", 1883 to "mqtt",
    8123 to "home-assistant", 7125 to "klipper", 554 to "camera", 631 to "printer", 9100 to "printer",
)

/**
 * Sweeps the Wi-Fi subnet (at most the /24 around this phone) and lists the hosts that answer:
 * a port that accepts or refuses means a host is there. Names, models and services come from
 * mDNS ([Identify.announcedAll]). Blocks for the sweep, a few seconds.
 * json: `{self, gateway, subnet, devices: [{ip, name, model, kind, services}]}`.
 */
fun networkCheck(ctx: Context): Report {
    val lan = lanInfo(ctx)?.takeIf { it.onWifi }
        ?: return Report("Defender isn't on a Wi-Fi network.", JSONObject().put("ok", false))
    val self = lan.ip.hostAddress!!
    val gateway = lan.gateway?.hostAddress
    val base = lan.ip.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
    val prefix = lan.prefix.coerceIn(24, 30)
    val mask = (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
    val network = base and mask
    val hosts = (1 until (1L shl (32 - prefix)) - 1).map { network + it }
        .filter { it != base }
        .map { ip -> InetAddress.getByAddress(ByteArray(4) { i -> (ip shr (24 - 8 * i)).toByte() }) }

    val pool = Executors.newFixedThreadPool(64)
    try {
        // mDNS listens while the sweep runs.
        val said = pool.submit(Callable { runCatching { Identify.announcedAll(ctx, 3000L) }.getOrDefault(emptyMap()) })
        val probes = hosts.map { a -> a to pool.submit(Callable { probe(a) }) }
        val found = probes.mapNotNull { (a, f) -> f.get()?.let { a.hostAddress!! to it } }
        val announced = runCatching { said.get(10, TimeUnit.SECONDS) }.getOrDefault(emptyMap())
        val devices = JSONArray()
        for ((ip, open) in found) {
            val s = announced[ip]
            val services = (open + (s?.services ?: emptySet())).distinct()
            val model = s?.models?.firstOrNull()
            val kind = when {
                ip == gateway -> "router"
                "camera" in services -> "camera"
                "printer" in services || "ipp" in services -> "printer"
                model?.startsWith("iPhone") == true -> "phone"
                services.any { it in setOf("googlecast", "airplay", "raop", "spotify-connect") } -> "tv"
                else -> null
            }
            devices.put(JSONObject().put("ip", ip)
                .put("name", s?.names?.firstOrNull() ?: JSONObject.NULL)
                .put("model", model ?: JSONObject.NULL)
                .put("kind", kind ?: JSONObject.NULL)
                .put("services", JSONArray(services)))
        }
        val subnet = "${InetAddress.getByAddress(ByteArray(4) { i -> (network shr (24 - 8 * i)).toByte() }).hostAddress}/$prefix"
        return Report("${devices.length()} devices on $subnet.", JSONObject()
            .put("self", self).put("gateway", gateway ?: JSONObject.NULL)
            .put("subnet", subnet).put("devices", devices))
    } finally {
        pool.shutdownNow()
    }
}

/** The services that accepted on [a]; empty when only refusals answered, null when nothing did. */
private fun probe(a: InetAddress): List<String>? {
    var answered = false
    val open = SWEEP_PORTS.mapNotNull { (port, name) ->
        try {
            Socket().use { it.connect(InetSocketAddress(a, port), 300) }
            answered = true; name
        } catch (e: ConnectException) {
            // A refusal comes from the host itself; unreachable networks count as silence.
            answered = answered || e.message?.contains("refused", ignoreCase = true) == true; null
        } catch (_: Exception) { null }
    }.distinct()
    return if (answered || runCatching { a.isReachable(500) }.getOrDefault(false)) open else null
}
