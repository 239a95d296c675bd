/*
 * Tracks whether each saved IP address answers probes, with one background thread doing all
 * probing and writing shared maps that status and since read from other threads. The people list
 * and home SSID are stored in the "alerts" preferences. setPeople saves both and calls refresh,
 * which starts the loop only when there are people, LinkState.running is true and
 * Protected.mapsPeopleOff is false, and stops it otherwise.
 */
package dev.a17.bridavex.link

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches whether household members' phones are on the home Wi-Fi.
 * A phone that answers this phone's probes is home; one that stays
 * silent for [AWAY_MS] has left. One slow loop. Presence only counts
 * while this phone is on the home network (the SSID saved with the
 * people list).
 */
object PresenceWatcher {

    /**
     * Everything is keyed by ip, so two people with the same address share one state.
     */
    data class Person(val ip: String, val name: String) {
        /** Marked away by the watch loop (silent for [AWAY_MS]). */
        val away: Boolean get() = status(ip) == "away"
    }

    private const val AWAY_MS = 15 * 60_000L

    /**
     * A missing entry means the address has never answered since the process started, which status
     * reports as "checking".
     */
    private val lastSeen = ConcurrentHashMap<String, Long>()
    /**
     * Set to true on a leave edge and to false on any answer; a missing entry means no decision
     * yet.
     */
    private val away = ConcurrentHashMap<String, Boolean>()
    /** When each person last changed state. */
    private val changedAt = ConcurrentHashMap<String, Long>()
    @Volatile private var thread: Thread? = null

    /** Epoch millis of the person's last arrive/leave edge (null = unknown). */
    fun since(ip: String): Long? = changedAt[ip]

    private fun prefs(ctx: android.content.Context) =
        ctx.getSharedPreferences("alerts", android.content.Context.MODE_PRIVATE)

    /**
     * A malformed array, or any entry without ip or name, empties the whole list rather than
     * skipping that entry.
     */
    fun people(ctx: android.content.Context): List<Person> = try {
        val a = JSONArray(prefs(ctx).getString("people", "[]"))
        List(a.length()) { i ->
            val o = a.getJSONObject(i)
            Person(o.getString("ip"), o.getString("name"))
        }
    } catch (_: Throwable) { emptyList() }

    fun setPeople(ctx: android.content.Context, list: List<Person>) {
        val ed = prefs(ctx).edit().putString("people", JSONArray(list.map {
            JSONObject().put("ip", it.ip).put("name", it.name)
        }).toString())
        // The SSID is overwritten only when one is readable now, so saving while off Wi-Fi keeps
        // the earlier home network.
        val ssid = wifiSsid(ctx)
        if (ssid != null) ed.putString("peopleSsid", ssid)
        ed.apply()
        refresh(ctx)
    }

    /** Adds a person, replacing any saved at the same address. */
    fun add(ctx: android.content.Context, p: Person) =
        setPeople(ctx, people(ctx).filterNot { it.ip == p.ip } + p)

    /**
     * The hosts on the local network, as (ip, host name) pairs; the name is "" when the host
     * announces none. The router and this phone are left out. Blocks for the whole sweep.
     */
    fun lanDevices(ctx: android.content.Context): List<Pair<String, String>> {
        val devices = networkCheck(ctx).json.optJSONArray("devices") ?: return emptyList()
        return (0 until devices.length()).map { devices.getJSONObject(it) }
            .filter { it.optString("kind") != "router" }
            .map { it.getString("ip") to it.optString("name").takeIf { n -> n != "null" }.orEmpty() }
    }

    fun notifyLeave(ctx: android.content.Context) = prefs(ctx).getBoolean("notifyLeave", false)

    /** On the household network right now? SSID match when the people
     *  list recorded one; the Home check otherwise. */
    fun atHome(ctx: android.content.Context): Boolean {
        // A null current SSID never matches a saved one.
        val home = prefs(ctx).getString("peopleSsid", null) ?: return Home.atHome(ctx)
        return wifiSsid(ctx) == home
    }

    fun setNotifyLeave(ctx: android.content.Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("notifyLeave", on).apply()
    }

    /** "home" / "away" / "checking". */
    fun status(ip: String): String = when {
        // away is checked first, so a person seen earlier but now gone reports "away" even though
        // lastSeen has an entry.
        away[ip] == true -> "away"
        lastSeen[ip] != null -> "home"
        else -> "checking"
    }

    private fun seen(ip: String): Boolean {
        val addr = runCatching { java.net.InetAddress.getByName(ip) }.getOrNull() ?: return false
        // Hosts that ignore ping can still answer on a TCP port;
        // a refused connection means the host IS on the network
        return runCatching { addr.isReachable(1500) }.getOrDefault(false) ||
            listOf(62078, 80).any { port ->
                try {
                    java.net.Socket().use { it.connect(java.net.InetSocketAddress(addr, port), 800) }
                    true
                } catch (e: java.net.ConnectException) {
                    // Only a refusal whose message contains ECONNREFUSED counts as present;
                    // timeouts and other errors count as absent.
                    e.message?.contains("ECONNREFUSED") == true
                } catch (_: Exception) { false }
            }
    }

    /**
     * The interrupt wakes the loop from its sleep, and the caught InterruptedException ends it.
     */
    fun stop() { thread?.interrupt(); thread = null }

    fun refresh(ctx: android.content.Context) {
        val app = ctx.applicationContext
        if (people(app).isEmpty() || !LinkState.running ||
            Protected.mapsPeopleOff(app)) { stop(); return }
        // This keeps a second loop from starting; lastTick and offHomeSince are touched only by
        // that thread.
        if (thread?.isAlive == true) return
        // People never seen age from this point, so they turn away AWAY_MS after the loop starts.
        var lastTick = System.currentTimeMillis()
        var offHomeSince = 0L
        // while this phone is off the home network, probes (and the ntfy
        // pushes behind them) stop outright — and the vanished interval is
        // credited back to every lastSeen, so nobody ages past AWAY_MS
        // unobserved
        val t = Thread({
            try { while (!Thread.currentThread().isInterrupted) {
                val now = System.currentTimeMillis()
                if (!atHome(app)) {
                    if (offHomeSince == 0L) offHomeSince = now
                    Thread.sleep(60_000)
                    continue
                }
                if (offHomeSince > 0L) {
                    // For example, if the phone is off the network from 10:00 to 10:40, someone
                    // last seen at 9:50 is shifted to 10:30, so at 10:41 they have been unseen for
                    // 11 minutes, not 51.
                    val offHomeMs = now - offHomeSince
                    lastSeen.replaceAll { _, ts -> ts + offHomeMs }
                    lastTick += offHomeMs
                    offHomeSince = 0L
                }
                people(app).forEach { p ->
                    if (seen(p.ip)) {
                        // These three calls fire only on a return from away; a first-ever
                        // sighting, where away is missing, fires none.
                        if (away[p.ip] == true) HomeBridge.occupancyChanged()
                        if (away[p.ip] == true) HelpWatch.arriving(app, p.name)
                        if (away[p.ip] == true) Ntfy.send(app, "${p.name} is home",
                            "Back on your Wi-Fi at ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(Date())}.",
                            3, listOf("house"))
                        if (away[p.ip] != false) changedAt[p.ip] = now
                        away[p.ip] = false
                        lastSeen[p.ip] = now
                    } else {
                        val last = lastSeen[p.ip] ?: lastTick
                        // For example, with last at 10:00, a pass at 10:14 does nothing and a pass
                        // at 10:15 marks the person away. The away check makes this fire once per
                        // absence.
                        if (now - last >= AWAY_MS && away[p.ip] != true) {
                            // This is true only for someone seen at least once; people never seen
                            // go away silently.
                            val wasSeen = lastSeen[p.ip] != null
                            if (wasSeen && notifyLeave(app)) {
                                Ntfy.send(app, "${p.name} left",
                                    "Not on your Wi-Fi for 15 minutes.", 2, listOf("wave"))
                            } else if (wasSeen) {
                                Journal.add(app, "presence", "${p.name} left",
                                    "Not on your Wi-Fi for 15 minutes.")
                            }
                            // For a person never seen, last is lastTick.
                            changedAt[p.ip] = last    // truthful: they left around their last sighting
                            away[p.ip] = true
                            HomeBridge.occupancyChanged()
                        }
                    }
                }
                Thread.sleep(60_000)
            } } catch (_: InterruptedException) {}
        }, "bridavex-presence")
        t.start(); thread = t
    }
}
