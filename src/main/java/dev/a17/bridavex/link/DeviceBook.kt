/*
 * Keeps a per-network record of the devices that scans report, stored as one JSON file per Wi-Fi
 * network. Every public call takes the shared lock, loads the whole file into a fresh Book,
 * changes it and writes it all back with save. Device objects are therefore throwaway copies, and
 * edits reach disk only through a save. update merges a scan, assigns states, tracks online
 * sessions and starts a thread that asks Cloud.jev for kind guesses; that thread reloads and saves
 * under the lock once answers arrive. mark and forget keep PresenceWatcher's followed list in step
 * with the devices.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * DEVICES: what is on this phone's Wi-Fi, and what has changed. Each Wi-Fi network
 * keeps its own list in its own file.
 *
 * Read only: nothing here joins, changes or blocks anything on the network.
 */
object DeviceBook {

    /**
     * SETUP is for the gateway and for devices first seen while learning; PENDING holds a watched
     * arrival until a second scan; NEW is reported by update; OURS and UNKNOWN are only set by
     * mark.
     */
    enum class State { SETUP, PENDING, NEW, OURS, UNKNOWN }

    /**
     * id comes from idOf and never changes; the mutable fields are overwritten by update and the
     * setters, and everything is saved through json with full = true plus scans.
     */
    class Device(
        val id: String,
        var ip: String,
        var name: String?,
        var kind: String?,
        var services: List<String>,
        val firstSeen: Long,
        var lastSeen: Long,
        var state: State,
        var label: String?,
        var scans: Int,
    ) {
        // The kind of device as guessed by the cloud, its confidence and the guess version.
        var guess: String? = null
        var guessConfidence: Double = 0.0
        /**
         * update asks for a guess again when this is below GUESS_VERSION, so the default 0 of a
         * never-guessed device always qualifies.
         */
        var guessVersion: Int = 0

        // The model, if known, and what the device is worth.
        var model: String? = null
        /**
         * null means unknown; load turns a negative or missing value into null, and setValue
         * clamps anything it stores.
         */
        var own: Int? = null

        // The last Bluetooth reading: what, rssi, when ("at") and, if given, "sig".
        var bt: org.json.JSONObject? = null

        // Online periods as [start, end] pairs; scans less than SCAN_GAP apart
        // extend the same period.
        val sessions: MutableList<LongArray> = mutableListOf()

        // Whether this device is followed as a person.
        var person: Boolean = false

        /**
         * True either from the scan's kind or from a "camera" service, so an unnamed device
         * streaming video still counts.
         */
        val camera: Boolean get() = kind == "camera" || "camera" in services

        /**
         * With no sessions recorded the device never counts as online at any time.
         */
        fun onlineAt(t: Long): Boolean {
            if (sessions.isEmpty()) return false
            val grace = 10 * 60_000L  // margin around each session
            // Example: a session [100 min, 110 min] with the 10-minute grace covers any t from 90
            // to 120 minutes.
            return sessions.any { t in (it[0] - grace)..(it[1] + grace) }
        }

        /**
         * online means seen within a minute before the list's last scan; e.g. lastScan at 50 min
         * and lastSeen at 49.5 min gives true. full adds sessions, which only save needs.
         */
        fun json(lastScan: Long, full: Boolean = false): JSONObject = JSONObject()
            .put("id", id).put("ip", ip).put("name", name).put("kind", kind)
            .put("services", JSONArray(services)).put("firstSeen", firstSeen)
            .put("lastSeen", lastSeen).put("online", lastSeen >= lastScan - 60_000L)
            .put("state", state.name.lowercase()).put("label", label)
            .put("person", person).put("camera", camera)
            .put("guess", guess ?: JSONObject.NULL).put("guessConfidence", guessConfidence)
            .put("guessVersion", guessVersion)
            .put("model", model ?: JSONObject.NULL).put("own", own ?: JSONObject.NULL)
            .also { o ->
                if (person) {
                    // Presence is looked up by address, so it follows whatever address the device
                    // has now.
                    o.put("presence", PresenceWatcher.status(ip))
                    PresenceWatcher.since(ip)?.let { o.put("presenceSince", it) }
                }
                if (bt != null) o.put("bt", bt)
                // Display output leaves sessions out; only the saved form carries them, which is
                // how load gets them back.
                if (full) o.put("sessions", JSONArray().also { a ->
                    sessions.forEach { a.put(JSONArray().put(it[0]).put(it[1])) }
                })
            }

    }

    /**
     * Guards every load-change-save so two calls can't each load the file and then overwrite the
     * other's changes.
     */
    private val lock = Any()

    // Guesses saved with an older version are asked for again.
    private const val GUESS_VERSION = 2

    /**
     * 20 minutes. Example: a session ending at minute 0 is extended by a scan at minute 15, but a
     * scan at minute 25 opens a new session.
     */
    private const val SCAN_GAP = 20 * 60_000L  // a longer gap starts a new session

    // Words in a device name that hint at what the device is.
    private val DEVICE_WORDS = Regex("(?i)\\b(iphone|ipad|mac(book)?|imac|apple-?tv|watch|galaxy|android|pixel|tv|roku|fire-?tv|echo|alexa|nest|google-?home|chromecast|sonos|printer|hp|epson|canon|brother|esp(32|8266)?|tasmota|shelly|tuya|smart-?plug|switch|ps[45]|playstation|xbox|nintendo|cam(era)?|ipc|dvr|nvr|doorbell|ring|wyze|blink|reolink|hikvision|dahua|kasa|tp-?link|hue|bridge|laptop|desktop|pc|windows|linux|raspberrypi|nas|synology|router|extender|mesh|eero|deco|orbi|thermostat|vacuum|roomba|fridge|washer|dryer|ac|inverter|homepod|appletv|spotify(connect)?|airplay|speaker|soundbar|sensor|hub|living ?room|bedroom|kitchen|office|garage|sala|cocina|dormitorio|habitaci[o\u00f3]n|cuarto|estudio|oficina|comedor)\\b")

    // Plain descriptions of the services a scan reports.
    private val SERVICE_CLUES = mapOf(
        "apple" to "answers on port 62078 (Apple's iPhone/iPad/Apple TV/HomePod sync port)",
        "web" to "has a web page (port 80)",
        "https" to "has a secure web page (443)",
        "ssh" to "accepts remote logins (ssh)",
        "mqtt" to "speaks MQTT (smart-home messages)",
        "home-assistant" to "runs Home Assistant",
        "klipper" to "runs a 3D-printer controller",
        "camera" to "streams video (RTSP or a camera port)",
    )

    /**
     * Networks.key(net) builds the file name. The old unkeyed file is renamed only when the keyed
     * file is absent and net is the home network, so the move happens at most once.
     */
    private fun file(ctx: Context, net: String): File =
        File(ctx.filesDir, "devices-${Networks.key(net)}.json").also { f ->
            // A devices.json without a network key becomes the home network's list.
            val legacy = File(ctx.filesDir, "devices.json")
            if (!f.exists() && legacy.exists() && net == Home.ssid(ctx)) legacy.renameTo(f)
        }

    /**
     * The loaded state of one network: the time of its last scan and a mutable list that the
     * callers change and hand back to save.
     */
    private class Book(val lastScan: Long, val devices: MutableList<Device>)

    /**
     * Any failure (no file, bad JSON, a missing required key or an unknown state name) yields an
     * empty Book with lastScan 0, so one bad entry makes the whole list read as empty.
     */
    private fun load(ctx: Context, net: String): Book = runCatching {
        val o = JSONObject(file(ctx, net).readText())
        val arr = o.getJSONArray("devices")
        val list = (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            Device(
                id = d.getString("id"),
                ip = d.getString("ip"),
                name = d.optString("name").takeIf { it.isNotBlank() && it != "null" },
                kind = d.optString("kind").takeIf { it.isNotBlank() && it != "null" },
                services = d.optJSONArray("services")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                } ?: emptyList(),
                firstSeen = d.getLong("firstSeen"),
                lastSeen = d.getLong("lastSeen"),
                state = State.valueOf(d.getString("state").uppercase()),
                label = d.optString("label").takeIf { it.isNotBlank() && it != "null" },
                scans = d.optInt("scans"),
            ).also {
                it.person = d.optBoolean("person")
                // Blank and "null" strings both read as no guess, so such a device is asked about
                // again by update.
                it.guess = d.optString("guess").takeIf { s -> s.isNotBlank() && s != "null" }
                it.guessConfidence = d.optDouble("guessConfidence", 0.0)
                it.guessVersion = d.optInt("guessVersion", 0)
                // Each session is restored as a two-element [start, end] array, the form update
                // extends in place.
                d.optJSONArray("sessions")?.let { arr ->
                    for (k in 0 until arr.length()) arr.getJSONArray(k).let { s ->
                        it.sessions.add(longArrayOf(s.getLong(0), s.getLong(1)))
                    }
                }
                // The Bluetooth reading is kept as the raw JSON object that bluetoothClue wrote.
                it.bt = d.optJSONObject("bt")
                it.model = d.optString("model").takeIf { s -> s.isNotBlank() && s != "null" }
                // Falls back to the "usd" key when "own" is missing.
                it.own = d.optInt("own", d.optInt("usd", -1)).takeIf { v -> v >= 0 }
            }
        }
        /**
         * A file without lastScan reads as 0.
         */
        Book(o.optLong("lastScan"), list.toMutableList())
    }.getOrElse { Book(0L, mutableListOf()) }

    /**
     * The file is rewritten whole each time; scans is added here because Device.json doesn't
     * include it.
     */
    private fun save(ctx: Context, net: String, lastScan: Long, devices: List<Device>) {
        val o = JSONObject().put("lastScan", lastScan).put("devices", JSONArray().also { arr ->
            devices.forEach { d -> arr.put(d.json(lastScan, full = true).put("scans", d.scans)) }
        })
        file(ctx, net).writeText(o.toString())
    }

    /**
     * The label or, failing that, the name saved for a device at this address;
     * null if none is known.
     */
    fun nameAt(ctx: Context, net: String, ip: String): String? =
        synchronized(lock) {
            // Several entries can share an address; the first one with a non-blank label, or
            // failing that a non-blank name, wins.
            load(ctx, net).devices.filter { it.ip == ip }
                .firstNotNullOfOrNull { it.label?.takeIf { s -> s.isNotBlank() } ?: it.name?.takeIf { s -> s.isNotBlank() } }
        }

    /**
     * Writes down what Bluetooth saw of the devices at this address or with this
     * name. A reading with the same [what], an RSSI within 6 of the saved one and
     * less than an hour old is not written again.
     */
    fun bluetoothClue(ctx: Context, net: String, ip: String?, name: String?, what: String, rssi: Int, sig: JSONObject? = null) = synchronized(lock) {
        val b = load(ctx, net)
        // Matches by address or by a case-insensitive name, so one reading can update several
        // entries.
        val known = b.devices.filter { (ip != null && it.ip == ip) || (name != null && it.name.equals(name, ignoreCase = true)) }
        // Example: same what, saved rssi -60, new -64 (difference 4) and 30 minutes old is
        // skipped; -66 (difference 6) is written.
        val fresh = known.filter {
            val old = it.bt
            old == null || old.optString("what") != what ||
                kotlin.math.abs(old.optInt("rssi") - rssi) >= 6 ||
                System.currentTimeMillis() - old.optLong("at") > 60 * 60_000L
        }
        // Nothing is saved when no reading is new.
        if (fresh.isEmpty()) return@synchronized
        fresh.forEach {
            it.bt = JSONObject().put("what", what).put("rssi", rssi).put("at", System.currentTimeMillis())
                .also { o -> if (sig != null) o.put("sig", sig) }
        }
        save(ctx, net, b.lastScan, b.devices)
    }

    /**
     * A copy of the saved devices as they are, PENDING ones included.
     */
    fun list(ctx: Context, net: String): List<Device> = synchronized(lock) {
        // The Device objects come from a fresh load, so changing them never touches the file.
        load(ctx, net).devices.toList()
    }

    /**
     * Sets the model found for each address and, where the device has no name,
     * the name found with it.
     */
    fun setModels(ctx: Context, net: String, found: Map<String, Pair<String?, String?>>) = synchronized(lock) {
        // found is keyed by address; each pair holds the model and name.
        val b = load(ctx, net)
        var changed = false
        for (device in b.devices) {
            // Devices whose address isn't in found are left alone.
            val (model, name) = found[device.ip] ?: continue
            if (model != null && device.model != model) { device.model = model; changed = true }
            // Used as the device name only when it has none.
            if (name != null && device.name == null) { device.name = name; changed = true }
        }
        // The file is rewritten only when something actually changed.
        if (changed) save(ctx, net, b.lastScan, b.devices)
    }

    /**
     * Sets what this device is worth, clamped to 0..100,000,000; null clears it.
     */
    fun setValue(ctx: Context, net: String, id: String, usd: Int?): Report = synchronized(lock) {
        // Looks the device up by id, not by address.
        val b = load(ctx, net)
        val d = b.devices.firstOrNull { it.id == id }
            ?: return Report("Unknown device.", JSONObject().put("ok", false))
        // Example: 150,000,000 is stored as 100,000,000 and -5 as 0; null clears the value.
        d.own = usd?.coerceIn(0, 100_000_000)
        save(ctx, net, b.lastScan, b.devices)
        Report("Saved.", JSONObject().put("ok", true))
    }

    /** The most recent Bluetooth reading saved for a device at this address, if any. */
    fun btAt(ctx: Context, net: String, ip: String): JSONObject? = synchronized(lock) {
        // Among all entries at the address, the reading with the latest "at" wins.
        load(ctx, net).devices.filter { it.ip == ip }.mapNotNull { it.bt }.maxByOrNull { it.optLong("at") }
    }

    /**
     * Example: a name "Den TV" gives "name:den tv", while an unnamed device gives "ip:" plus its
     * address, so a named device keeps its id when its address changes.
     */
    private fun idOf(name: String?, ip: String) = if (name != null) "name:${name.lowercase()}" else "ip:$ip"

    /** Every saved device, unfiltered. */
    fun all(ctx: Context, net: String): List<Device> = synchronized(lock) { load(ctx, net).devices }

    /**
     * Merges what one scan saw and returns the devices that became NEW. While
     * learning, or during the first hour of a list, devices seen for the first time
     * are saved as SETUP; after that they come in as PENDING when watching, else NEW.
     */
    fun update(ctx: Context, net: String, scan: JSONObject, watch: Boolean, learning: Boolean): List<Device> = synchronized(lock) {
        // Everything from here to the save runs under the lock.
        val b = load(ctx, net)
        val devices = b.devices
        val now = System.currentTimeMillis()
        val self = scan.optString("self")
        val gateway = scan.optString("gateway")
        // True while learning or during the first hour of this network's list.
        val known = learning || devices.isEmpty() || now - devices.minOf { it.firstSeen } < 60 * 60_000L
        val newOnes = mutableListOf<Device>()
        // A scan without a devices array returns before Networks.seen and saves nothing.
        val arr = scan.optJSONArray("devices") ?: return@synchronized emptyList()

        Networks.seen(ctx, net)

        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Entries without an address are skipped.
            val ip = o.optString("ip").takeIf { it.isNotBlank() } ?: continue
            if (ip == self) continue  // not us
            // A blank or "null" name counts as unnamed, which decides between a name id and an
            // address id.
            val name = o.optString("name").takeIf { it.isNotBlank() && it != "null" }
            val kind = o.optString("kind").takeIf { it.isNotBlank() && it != "null" }
            val services = o.optJSONArray("services")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            } ?: emptyList()

            // Same device by name; without a name the address decides (and a named
            // arrival takes over an unnamed entry at the same address, or an address-id entry
            // that took that name).
            val d = devices.firstOrNull { it.id == idOf(name, ip) }
                ?: devices.firstOrNull { name != null && it.id.startsWith("ip:") && it.name?.lowercase() == name.lowercase() }
                ?: devices.firstOrNull { name != null && it.name == null && it.ip == ip }
            // A known device is refreshed in place; otherwise a new entry is created.
            val device = when {
                d != null -> {
                    // A followed device changed address: move the follow along.
                    if (d.person && d.ip != ip) follow(ctx, d.ip, ip, d.label ?: d.name ?: ip)
                    // Values the scan left out keep their saved ones, so a device that stops
                    // announcing its name keeps the old one.
                    d.ip = ip; d.name = name ?: d.name; d.kind = kind ?: d.kind
                    // An empty service list from this scan keeps the saved one.
                    d.services = services.ifEmpty { d.services }
                    d.lastSeen = now; d.scans += 1
                    // PENDING becomes NEW after a second scan, or at once when not watching.
                    if (d.state == State.PENDING && (d.scans >= 2 || !watch)) {
                        // Example: when watching, a device first saved as PENDING with scans 1
                        // reaches scans 2 on its next scan, turns NEW and is returned.
                        d.state = State.NEW; newOnes.add(d)
                    }
                    d
                }
                else -> {
                    // The gateway check comes first, so the router is SETUP even on a list past
                    // its first hour.
                    val state = when {
                        ip == gateway -> State.SETUP             // the router
                        // Example: not learning, the oldest entry was first seen two hours ago and
                        // watching is on, so an unseen device is saved PENDING.
                        !known -> if (watch) State.PENDING else State.NEW
                        else -> State.SETUP                      // still learning this network
                    }
                    // The gateway is always the router.
                    val resolvedKind = if (ip == gateway) "router" else kind
                    // A new entry starts with one scan, no label and first and last seen both at
                    // now.
                    val fresh = Device(idOf(name, ip), ip, name, resolvedKind, services, now, now, state, null, 1)
                    devices.add(fresh)
                    // Only NEW arrivals are returned; PENDING ones wait for a second scan.
                    if (state == State.NEW) newOnes.add(fresh)
                    fresh
                }
            }

            // Extend the last session if it ended within SCAN_GAP, else open a new one.
            val last = device.sessions.lastOrNull()
            // Example: last session [0, 10 min] and now is 25 min, a gap of 15 minutes, so the
            // session becomes [0, 25 min].
            if (last != null && now - last[1] <= SCAN_GAP) last[1] = now
            else device.sessions.add(longArrayOf(now, now))
            // Keep at most 60 sessions.
            while (device.sessions.size > 60) device.sessions.removeAt(0)
        }

        // Ask for a guess on devices without a current one, in the background; failures are ignored.
        val fresh = devices.filter { (it.guess == null || it.guessVersion < GUESS_VERSION) && it.kind != "router" && it.state != State.PENDING }
        // Only ids are passed because guess reloads the file. The thread blocks on the lock until
        // this call has saved, so the new devices are already on disk; runCatching swallows any
        // failure.
        if (fresh.isNotEmpty()) Thread({ runCatching { guess(ctx, net, fresh.map { it.id }) } }, "bridavex-guess").start()

        // PENDING devices not seen for a day are dropped.
        devices.removeAll { it.state == State.PENDING && now - it.lastSeen > 24 * 3600_000L }
        // This scan's time becomes the list's lastScan, which Device.json uses for online.
        save(ctx, net, now, devices)
        newOnes
    }

    /**
     * Asks the cloud what kind of device each of up to 20 devices is. When no
     * answer comes back, the guesses stay as they were.
     */
    private fun guess(ctx: Context, net: String, ids: List<String>) {
        // The lock is held only for the read, so the network request doesn't block other calls.
        val devices = synchronized(lock) { load(ctx, net).devices }
        // At most 20 per request; those left over still lack a current guess and are picked up by
        // a later update.
        val batch = devices.filter { it.id in ids }.take(20)
        if (batch.isEmpty()) return
        // Example: a name "Sala TV" becomes "sala tv"; matched words are lowercased and repeats
        // dropped.
        val lines = batch.mapIndexed { i, d ->
            // Only the device words found in the name are sent, never the name itself.
            val pattern = d.name?.let { n ->
                DEVICE_WORDS.findAll(n)
                    .map { it.value.lowercase() }.distinct().joinToString(" ")
            }.orEmpty().ifEmpty { if (d.name != null) "a name with no device words" else "announces no name" }
            // Services without a plain description are sent as their raw names.
            val services = d.services.map { SERVICE_CLUES[it] ?: it }.ifEmpty { listOf("none answered") }.joinToString("; ")
            "d$i: name clues: $pattern; services: $services"
        }.joinToString("\n")

        // The keys of these criteria are the choices an answer can return and are stored as the
        // guess.
        val criteria = org.json.JSONObject()
            .put("phone", "A phone or tablet (an iPhone or iPad answers on Apple's sync port and often announces no name)")
            .put("computer", "A laptop or desktop computer")
            .put("tv", "A TV, streaming box (Apple TV, Chromecast) or smart speaker (HomePod, Sonos, Echo, Spotify Connect)")
            .put("camera", "A security camera or doorbell")
            .put("smart", "A smart-home gadget: plug, bulb, sensor, thermostat, appliance")
            .put("printer", "A printer")
            .put("console", "A game console")
            .put("network", "Network gear: a mesh unit, extender or storage")
            .put("unknown", "Can't tell")
        // Question keys d0, d1 and so on line up with the numbered lines of the state text and
        // with batch indices.
        val questions = org.json.JSONObject().also { q ->
            batch.indices.forEach { i ->
                q.put("d$i", org.json.JSONObject().put("type", "choice")
                    .put("instructions", "What kind of device is d$i?")
                    .put("criteria", criteria))
            }
        }
        // No result, or no answers in it, leaves every guess untouched.
        val res = Cloud.jev(org.json.JSONObject().put("state", lines).put("questions", questions)) ?: return
        val a = res.optJSONObject("answers") ?: return
        // Reloads because another scan may have saved since the batch was read; devices removed
        // meanwhile are skipped.
        synchronized(lock) {
            val b = load(ctx, net)
            batch.forEachIndexed { i, wanted ->
                val o = a.optJSONObject("d$i") ?: return@forEachIndexed
                b.devices.firstOrNull { it.id == wanted.id }?.let {
                    it.guess = o.optString("choice")
                    it.guessConfidence = o.optDouble("confidence", 0.0)
                    it.guessVersion = GUESS_VERSION
                }
            }
            // Saves even when no answer matched a device.
            save(ctx, net, b.lastScan, b.devices)
        }
    }

    /** How many NEW devices this network has (0 without a network). */
    fun newCount(ctx: Context, net: String? = Networks.current(ctx)): Int =
        net?.let { synchronized(lock) { load(ctx, it).devices.count { d -> d.state == State.NEW } } } ?: 0

    /**
     * The saved devices of a network for display, PENDING ones left out; with a
     * null network there is no list to read.
     */
    fun json(ctx: Context, net: String?): Report = synchronized(lock) {
        // With no network the same fields come back empty, so a caller needs no separate case.
        if (net == null) return@synchronized Report("Not on a Wi-Fi network now.", JSONObject().put("devices", JSONArray()).put("newCount", 0).put("lastScan", 0))
        val b = load(ctx, net)
        // person and label set here change only these loaded copies and are not saved. Sorting
        // puts NEW, then UNKNOWN, OURS and SETUP, newest lastSeen first within each.
        val visible = b.devices.filter { it.state != State.PENDING }.also { ev ->
            // On the home network, followed people show as persons with their names.
            if (net == Home.ssid(ctx)) {
                val byIp = PresenceWatcher.people(ctx).associateBy { it.ip }
                // A followed person's name fills the label only when the device has none.
                for (d in ev) byIp[d.ip]?.let { p -> d.person = true; if (d.label == null) d.label = p.name }
            }
        }
            .sortedWith(compareBy({ listOf(State.NEW, State.UNKNOWN, State.OURS, State.SETUP).indexOf(it.state) }, { -it.lastSeen }))
        val newCount = visible.count { it.state == State.NEW }
        // Devices marked OURS don't count toward the camera total.
        val cams = visible.count { it.camera && it.state != State.OURS }
        val summary = if (newCount == 0) "No new devices on “$net”." else "New devices on “$net”: $newCount."
        return@synchronized Report(summary, JSONObject()
            .put("network", net).put("current", net == Networks.current(ctx)).put("watched", Networks.watched(ctx, net))
            .put("home", net == Home.ssid(ctx))
            .put("lastScan", b.lastScan).put("newCount", newCount).put("cameras", cams)
            .put("watching", NewDevices.enabled(ctx)).put("notifyLeave", PresenceWatcher.notifyLeave(ctx))
            .put("devices", JSONArray().also { a -> visible.forEach { a.put(it.json(b.lastScan)) } }))
    }

    /**
     * Marks a device OURS or UNKNOWN, with an optional label (trimmed, at most 40
     * characters). [person] true follows it as a person, which only works on the
     * home Wi-Fi; false stops following it; null leaves following as it is.
     */
    fun mark(ctx: Context, net: String?, id: String, state: String, label: String?, person: Boolean? = null): Report = synchronized(lock) {
        if (net == null) return@synchronized Report("Not on a Wi-Fi network now.", JSONObject().put("ok", false))
        val b = load(ctx, net)
        val d = b.devices.firstOrNull { it.id == id }
            ?: return@synchronized Report("That device isn't in the list anymore.", JSONObject().put("ok", false))
        // Following a person only works on the home Wi-Fi.
        if (person == true && net != Home.ssid(ctx))
            return@synchronized Report("Following people works on your home Wi-Fi (Someone home).", JSONObject().put("ok", false))
        // Any state other than "unknown" marks the device OURS.
        d.state = if (state == "unknown") State.UNKNOWN else State.OURS
        // Example: "  Den TV  " is saved as "Den TV", and a blank label clears it; a null label
        // leaves the old one.
        if (label != null) d.label = label.trim().take(40).ifEmpty { null }
        // The first of label, name, kind and address names the device in messages and in the
        // followed entry.
        val what = d.label ?: d.name ?: d.kind ?: d.ip
        // Following starts only for OURS; person true with "unknown" ends up unfollowed by the
        // next check.
        if (person == true && d.state == State.OURS) {
            d.person = true
            // Passing the same address twice replaces any existing entry at it instead of adding a
            // duplicate.
            follow(ctx, d.ip, d.ip, what)
        }
        // Marking UNKNOWN always stops following, even when person is null.
        if (person == false || d.state == State.UNKNOWN) {
            if (d.person) unfollow(ctx, d.ip)
            d.person = false
        }
        // Saved before the journal entry and the reply, so the list is on disk whatever follows.
        save(ctx, net, b.lastScan, b.devices)
        if (person == true && d.person) {
            Journal.add(ctx, "presence", "Following $what", "Defender tells you when this phone joins your Wi-Fi.")
            return@synchronized Report("Following $what: Defender tells you when they get home.", JSONObject().put("ok", true))
        }
        if (person == false) return@synchronized Report("Stopped following $what.", JSONObject().put("ok", true))
        // Only a change of state is journalled; follows that took effect and unfollow requests
        // returned above.
        Journal.add(ctx, "network", if (d.state == State.OURS) "Marked “$what” as yours" else "Marked “$what” as not recognised", null)
        return@synchronized Report(
            if (d.state == State.OURS) "Saved: “$what” is yours."
            else "Flagged: Defender keeps an eye on “$what”.",
            JSONObject().put("ok", true)
        )
    }

    /** Follows the device at [ip] as [name], replacing any followed entry at [oldIp] or [ip]. */
    private fun follow(ctx: Context, oldIp: String, ip: String, name: String) {
        // Entries at either address are dropped before the new one is added, so a device that
        // moved isn't followed twice.
        val keep = PresenceWatcher.people(ctx).filter { it.ip != oldIp && it.ip != ip }
        PresenceWatcher.setPeople(ctx, keep + PresenceWatcher.Person(ip, name))
        // Refreshes after every change so PresenceWatcher acts on the new list.
        PresenceWatcher.refresh(ctx)
    }

    private fun unfollow(ctx: Context, ip: String) {
        // Removes every followed entry at the address.
        PresenceWatcher.setPeople(ctx, PresenceWatcher.people(ctx).filter { it.ip != ip })
        PresenceWatcher.refresh(ctx)
    }

    /** Takes it out of the list (if it returns it comes in as a new one) and unfollows it if it was followed. */
    fun forget(ctx: Context, net: String?, id: String): Report = synchronized(lock) {
        if (net == null) return@synchronized Report("Not on a Wi-Fi network now.", JSONObject().put("ok", false))
        val b = load(ctx, net)
        // Unfollows before removing, while the entry still holds the address.
        b.devices.firstOrNull { it.id == id }?.let { if (it.person) unfollow(ctx, it.ip) }
        b.devices.removeAll { it.id == id }
        // A device that turns up again gets a fresh entry whose state follows update's rules for
        // first sightings.
        save(ctx, net, b.lastScan, b.devices)
        Report("Removed from the list. If it comes back, it shows up as new.", JSONObject().put("ok", true))
    }
}
