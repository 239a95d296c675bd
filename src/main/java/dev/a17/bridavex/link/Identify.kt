/*
 * Identifies devices on the local network by browsing a fixed list of mDNS service types and
 * gathering names, models and service labels for each IPv4 address, then probing whether an
 * address answers. announcedAll runs every browse for a fixed wait and then tears it down.
 * announced narrows that result to one address as JSON. report validates the address and joins
 * that JSON with a ping result and a Bluetooth entry from DeviceBook. All service callbacks run on
 * the single exec thread, and announcedAll blocks its caller for the whole wait.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Identify {
    /**
     * Holds everything heard for one address; the sets are concurrent because callbacks fill them
     * while other threads may read them, and repeated announcements collapse into one entry.
     */
    class Said {
        val names     = ConcurrentHashMap.newKeySet<String>()
        val models    = ConcurrentHashMap.newKeySet<String>()
        val services  = ConcurrentHashMap.newKeySet<String>()
    }

    // mDNS service types browsed for device announcements.
    private val TYPES = listOf(
        "_device-info._tcp",
        "_companion-link._tcp",
        "_airplay._tcp",
        "_raop._tcp",
        "_rdlink._tcp",
        "_googlecast._tcp",
        "_ipp._tcp",
        "_hap._tcp",
        "_smb._tcp",
        "_spotify-connect._tcp",
        "_http._tcp",
    )

    // TXT record keys that may carry a device model.
    private val MODEL_KEYS = listOf("model", "rpMd", "am", "md", "ty", "usb_MDL")

    /**
     * Decodes a TXT value with the platform default charset and trims it; an empty result becomes
     * null, so blank values are skipped.
     */
    private fun text(b: ByteArray?): String? =
        b?.let { String(it).trim() }?.ifEmpty { null }

    /**
     * One thread delivers every service-info callback, so updates for a scan are applied one at a
     * time.
     */
    val exec: ExecutorService = Executors.newSingleThreadExecutor()

    fun announcedAll(ctx: Context, waitMs: Long = 4000L): Map<String, Said> {
        val byIp = ConcurrentHashMap<String, Said>()
        // Below API 34 this returns an empty map, since registerServiceInfoCallback and
        // hostAddresses need API 34.
        if (Build.VERSION.SDK_INT < 34) return byIp
        val nsd = ctx.getSystemService(NsdManager::class.java)
        val listeners = ArrayList<NsdManager.DiscoveryListener>()
        val cbsAll = java.util.ArrayList<NsdManager.ServiceInfoCallback>()
        var done = false
        TYPES.forEach { t ->
            val l = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onServiceFound(info: NsdServiceInfo) {
                    val cb = object : NsdManager.ServiceInfoCallback {
                        override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {}
                        override fun onServiceInfoCallbackUnregistered() {}
                        override fun onServiceLost() {}
                        override fun onServiceUpdated(si: NsdServiceInfo) {
                            si.hostAddresses.filterIsInstance<Inet4Address>().forEach { a ->
                                val d = byIp.getOrPut(a.hostAddress!!) { Said() }
                                // Example: "_googlecast._tcp" is stored as "googlecast".
                                d.services.add(t.removePrefix("_").substringBefore("._"))
                                // Part of the service name after '@', unless it is blank or looks like a hex/MAC id
                                si.serviceName?.substringAfter('@')?.takeIf { it.isNotBlank() && !it.matches(Regex("[0-9A-Fa-f:]{12,}")) }?.let { d.names.add(it) }
                                // A TXT value is kept as a model only if it contains at least one
                                // letter, so purely numeric values are dropped.
                                MODEL_KEYS.forEach { k -> text(si.attributes[k])?.takeIf { it.any { c -> c.isLetter() } }?.let { d.models.add(it) } }
                                // For cast devices, the "fn" TXT key adds a friendly name.
                                if (t == "_googlecast._tcp") text(si.attributes["fn"])?.let { d.names.add(it) }
                            }
                        }
                    }
                    // A callback is recorded only after registration succeeds, and under a lock
                    // because onServiceFound can run while the cleanup loop reads the list.
                    try { synchronized(cbsAll) { if (!done) { nsd.registerServiceInfoCallback(info, exec, cb); cbsAll.add(cb) } } } catch (e: Exception) {}
                }
            }
            // Listeners are recorded only when discovery started, so the stop loop covers just
            // those; a failing type is skipped.
            try { nsd.discoverServices(t, NsdManager.PROTOCOL_DNS_SD, l); listeners.add(l) } catch (e: Exception) {}
        }
        Thread.sleep(waitMs)
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        synchronized(cbsAll) { done = true; cbsAll.forEach { runCatching { nsd.unregisterServiceInfoCallback(it) } } }
        return byIp
    }

    fun announced(ctx: Context, ip: String, waitMs: Long = 3500L): JSONObject {
        // Every call runs a full scan; an address that was not heard yields three empty arrays.
        val s = announcedAll(ctx, waitMs)[ip]
        return JSONObject()
            .put("names",    JSONArray((s?.names    ?: emptySet<String>()).toList()))
            .put("models",   JSONArray((s?.models   ?: emptySet<String>()).toList()))
            .put("services", JSONArray((s?.services ?: emptySet<String>()).toList()))
    }

    // Latency + whether ANYTHING answers on the box: a quick reachability/port probe.
    fun ping(ip: String): JSONObject {
        // An unresolvable address returns online false with no "ms" key.
        val addr = runCatching { InetAddress.getByName(ip) }.getOrElse { return JSONObject().put("online", false) }
        val t = System.nanoTime()
        // Falls back to TCP ports, tried in order until one answers within 300 ms; a refused
        // connection still counts as up, because something on the host replied; timeouts count as
        // down. Worst case is about 600 + 5×300 ms.
        val up = runCatching { addr.isReachable(600) }.getOrDefault(false) ||
            listOf(62078, 80, 443, 7000, 8009).any { runCatching { Socket().use { s -> s.connect(InetSocketAddress(addr, it), 300) }; true }.recoverCatching { it is ConnectException }.getOrDefault(false) }
        // "ms" spans the whole probe, failed attempts included, and is null when down; "t" is
        // wall-clock time.
        return JSONObject().put("online", up).put("ms", if (up) (System.nanoTime() - t) / 1_000_000 else JSONObject.NULL).put("t", System.currentTimeMillis())
    }

    // Everything known about one LAN device: its announced names/models/services,
    // its current reachability, and its Bluetooth entry from the device book.
    fun report(ctx: Context, net: String?, ip: String): Report {
        if (!ip.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")))
            return Report("Bad address.", JSONObject().put("ok", false))
        val out = announced(ctx, ip).put("ip", ip).put("now", ping(ip))
        // With no network from either source, no lookup runs; any exception from DeviceBook just
        // leaves out the "bt" key.
        val bt = (net ?: Networks.current(ctx))?.let { runCatching { DeviceBook.btAt(ctx, it, ip) }.getOrNull() }
        if (bt != null) out.put("bt", bt)
        return Report("", out)
    }
}
