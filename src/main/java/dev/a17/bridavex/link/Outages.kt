/*
 * called repeatedly through tick, it times three outages at home: the phone off Wi-Fi, the router
 * not answering, and the internet unreachable while the router answers. Each outage keeps its
 * start in a DownSince field, where zero means none, and when it ends after at least two minutes
 * an alert goes out through Ntfy.send. Router and internet outages need two failed checks in a
 * row, while Wi-Fi timing starts on the first tick off Wi-Fi. The outages setting, on by default,
 * gates the alerts but not the timing.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.SharedPreferences
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Date

// reports Wi-Fi, router and internet outages seen while at home
object Outages {
    private var netFails = 0      // failed internet checks in a row
    private var routerFails = 0   // failed router checks in a row
    /**
     * zero means no internet outage is being timed.
     */
    @Volatile
    private var netDownSince = 0L
    @Volatile
    private var routerDownSince = 0L
    /**
     * set only here; others can read it.
     */
    @Volatile
    var wifiDownSince = 0L
        private set

    // drops every outage being timed
    fun forgetWifiOutage() {
        // the failure counters keep their values.
        wifiDownSince = 0; routerDownSince = 0; netDownSince = 0
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("watch", Context.MODE_PRIVATE)
    fun enabled(ctx: Context) = prefs(ctx).getBoolean("outages", true)
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("outages", on).apply()

    // Cloudflare on 443 or Google DNS on 53
    fun internetOk(): Boolean = reach(fixedAddress("1.1.1.1"), 443) || reach(fixedAddress("8.8.8.8"), 53)

    // a TCP connect within 3 s counts as reachable
    private fun reach(host: String, port: Int) = runCatching {
        // a connect error or timeout counts as unreachable; internetOk can take up to 6 s when
        // both probes fail.
        Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
    }.isSuccess

    fun tick(ctx: Context) {
        // the socket probes below block for seconds, so a tick can take a while.
        val now = System.currentTimeMillis()
        val info = lanInfo(ctx)
        // a null lanInfo counts as off Wi-Fi.
        val onWifi = info?.onWifi == true
        if (onWifi) {
            Home.onWifi(ctx)
            // away from home: nothing is timed
            if (!Home.atHome(ctx)) {
                wifiDownSince = 0; routerDownSince = 0; netDownSince = 0
                routerFails = 0; netFails = 0; return
            }
        } else {
            // off Wi-Fi: start timing only if the phone was at home
            if (wifiDownSince == 0L && Home.wasHome(ctx)) wifiDownSince = now
            // while off Wi-Fi no router or internet checks run, and their counters stay as they
            // were.
            return
        }
        // back on Wi-Fi after an outage
        if (wifiDownSince > 0L) {
            val from = wifiDownSince; wifiDownSince = 0L
            // no report when the phone moved, changed place or is being handled since it went off
            val travel = Motion.lastMovedAt >= from || Places.changedSince(from) || PowerSense.handling()
            if (!travel) {
                if (PowerWatch.cutSince > 0 && PowerWatch.unplugged(ctx)) {
                    // still unplugged during a power cut: the power watch reports it
                    PowerWatch.wifiBackWhileUnplugged(ctx, from)
                } else if (enabled(ctx) && PowerWatch.cutSince == 0L) {
                // off at 10:00 and back at 10:05 gives 300000 ms, above the 120000 threshold, so a
                // report is sent; a gap under two minutes sends nothing.
                val gone = now - from
                if (gone >= 120_000L) Ntfy.send(
                    ctx, "Defender was off the Wi-Fi",
                    "From " + hhmm.format(Date(from)) + " to " + hhmm.format(Date(now)) +
                            " (" + mins(gone) + " min). " +
                            "The network may have restarted, or Defender was out of range.",
                    priority = 2, tags = listOf("signal_strength")
                )
            }
            }
        }
        val router = info?.gateway
        // the router is up when it answers on 53 or 80 or to a reachability probe; without a gateway address it counts as up
        val host = router?.hostAddress
        // each port probe can take up to 3 s; the 1.5 s reachability probe runs only after both
        // ports failed, and an error there counts as down.
        val routerUp = if (host != null && !reach(host, 53) && !reach(host, 80))
            runCatching { router!!.isReachable(1500) }.getOrDefault(false)
            else true
        val inetUp = internetOk()
        // two failures in a row mark an outage, dated one minute back
        routerFails = if (routerUp) 0 else routerFails + 1
        netFails = if (inetUp) 0 else netFails + 1

        // the second failed check in a row sets the start to one minute before now; later failures
        // leave it unchanged.
        if (routerFails >= 2 && routerDownSince == 0L) routerDownSince = now - 60_000
        // an internet outage starts only while the router answers, so a dead router doesn't also
        // start one.
        if (netFails >= 2 && routerUp && netDownSince == 0L) netDownSince = now - 60_000
        if (routerUp && routerDownSince > 0L) {
            val from = routerDownSince; routerDownSince = 0L; netDownSince = 0L // a router outage covers the internet one
            if (enabled(ctx)) {
                val gone = now - from
                if (gone >= 120_000L) Ntfy.send(
                    ctx, "Your router was down",
                    "It stopped answering from " + hhmm.format(Date(from)) + " to " + hhmm.format(Date(now)) +
                            " (" + mins(gone) + " min). It probably restarted.",
                    priority = 3, tags = listOf("satellite")
                )
            }
        }
        // ends an internet outage only if the router branch above didn't already clear it.
        if (inetUp && netDownSince > 0L) {
            val from = netDownSince; netDownSince = 0L
            // with alerts off the outage is still cleared, just not reported.
            if (!enabled(ctx)) return
            val gone = now - from
            if (gone >= 120_000L) Ntfy.send(
                ctx, "Internet was down",
                "From " + hhmm.format(Date(from)) + " to " + hhmm.format(Date(now)) +
                        " (" + mins(gone) + " min). Your router was fine the whole time, so it was the provider.",
                priority = 3, tags = listOf("globe_with_meridians")
            )
        }
    }
}
