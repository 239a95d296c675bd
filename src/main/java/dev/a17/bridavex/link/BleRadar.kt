/*
 * Runs one shared Bluetooth LE scan on demand and turns what it hears into a sorted device report,
 * with a text summary and a JSON payload. snapshot starts the scan through start when needed,
 * waits, prunes stale entries and formats the shared devices map. Every scan callback feeds
 * seenInto, which smooths signal strength, records a raw signature and calls classify to decode
 * Apple, tracker, beacon and sensor advertisements. start also registers a screen receiver that
 * calls restart to swap filters, and a watchdog thread that calls stop once snapshot has been idle
 * for 30 seconds; stop clears the map. sample runs a separate short scan into its own map when the
 * shared one is idle or when asked to.
 */
package dev.a17.bridavex.link

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bluetooth LE radar: one shared scan that keeps running while snapshots are asked for,
 * with parsed advertisements, rough distances and tracker detection.
 */
object BleRadar {

    /**
     * Callbacks told about each device update from sample scans; seenInto skips them for the
     * shared map and ignores any exception they throw. The copy-on-write list lets callers add or
     * remove listeners while seenInto iterates.
     */
    val listeners = CopyOnWriteArrayList<(Dev) -> Unit>()

    /**
     * Mutable per-address state, updated in place by seenInto on scan callback threads and read by
     * snapshot while the scan may still be writing to it.
     */
    class Dev(val address: String) {
        var name: String? = null
        // Smoothed signal strength in dBm, used for sorting and distance; lastRssi keeps the
        // latest raw reading.
        var rssi: Double = -100.0
        var lastRssi: Int = -100
        // Expected RSSI at one metre, the reference for distance. It is taken from the advertised
        // TX power or, for iBeacons, from the beacon's own calibrated byte.
        var ref1m: Int = -59
        var firstSeen: Long = System.currentTimeMillis()
        // Zero until the first result; snapshot drops the device once this is more than 60 s old.
        var lastSeen: Long = 0L
        // Packets heard; zero marks the first result, whose RSSI is taken unsmoothed.
        var count: Int = 0
        var kind: String = "other"
        var label: String = "Bluetooth device"
        var tracker: Boolean = false
        var connectable: Boolean = false
        var manufacturer: String? = null
        // Raw advertisement signature, rebuilt on every packet; beacon and sensor hold parsed
        // payloads and stay set once found.
        var sig: JSONObject? = null
        var beacon: JSONObject? = null
        var sensor: JSONObject? = null
        var model: String? = null
    }

    // by address
    private val devices = ConcurrentHashMap<String, Dev>()
    /**
     * Read without the lock by the watchdog thread, sample and restart; cleared by stop and by
     * onScanFailed.
     */
    @Volatile private var scanning = false
    /**
     * Time of the latest snapshot call; the watchdog stops the scan 30 s after it.
     */
    @Volatile private var lastRequest = 0L
    @Volatile private var lastMemory = 0L
    @Volatile private var startedAt = 0L
    /**
     * Error code from onScanFailed, reset each time start begins a new scan; snapshot turns it
     * into an exception.
     */
    @Volatile private var failure: Int? = null
    /**
     * The live callback and receiver, written only inside the synchronized start, restart and
     * stop, so stop unregisters exactly what start registered.
     */
    private var callback: ScanCallback? = null
    private var screenReceiver: BroadcastReceiver? = null
    @Volatile private var screenOn = true

    /** Scan for up to [waitMs] (at most 10 s since the scan started) and report. */
    fun snapshot(ctx: Context, waitMs: Long, onlyAddress: String?): Report {
        Radar.check(ctx)
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw Unavailable("This phone has no Bluetooth.")
        if (!adapter.isEnabled) throw Unavailable("Bluetooth is off on Defender.")

        // Set before start so the running watchdog counts this request and the 30 s idle window
        // begins again.
        lastRequest = System.currentTimeMillis()
        start(ctx)
        // Waits only for what remains of the requested time since the scan began, so repeated
        // snapshots return quickly. Example: waitMs 4000 with the scan started 1500 ms ago sleeps
        // 2500 ms; waitMs 20000 is capped to 10000; a scan older than the wait gives a negative
        // remainder and no sleep.
        val remainder = waitMs.coerceIn(0L, 10_000L) - (System.currentTimeMillis() - startedAt)
        if (remainder > 0) Thread.sleep(remainder)
        // Checked after waiting, because onScanFailed arrives asynchronously after startScan.
        failure?.let { throw Unavailable("Android refused the Bluetooth scan (code $it). Try again in 30 seconds.") }

        val now = System.currentTimeMillis()
        // Pruning happens here and not in the callback, so entries expire only when a snapshot is
        // taken.
        devices.values.removeIf { now - it.lastSeen > 60_000 }
        val report = devices.values
            .filter { onlyAddress == null || it.address.equals(onlyAddress, true) }
            .sortedByDescending { it.rssi }

        // At most once a minute, hand everything heard to BleMemory in the background.
        if (onlyAddress == null && now - lastMemory > 60_000) {
            // Updated before the thread starts, so overlapping snapshots within the minute do not
            // hand the data over twice. The list is a copy, but the Dev objects inside it are
            // still shared and may change. Any failure in the background call is swallowed.
            lastMemory = now
            val observed = devices.values.toList()
            Thread { runCatching { BleMemory.heard(ctx, observed) } }.start()
        }

        // Each device becomes one JSON object; a missing name, manufacturer, sensor, beacon or sig
        // is written as JSON null, so every key is always present.
        val out = JSONArray()
        for (d in report) {
            out.put(JSONObject()
                .put("address", d.address)
                .put("name", d.name ?: JSONObject.NULL)
                .put("label", d.label)
                .put("kind", d.kind)
                .put("rssi", d.rssi.roundToInt())
                .put("rssiNow", d.lastRssi)
                .put("distanceM", distance(d))
                .put("manufacturer", d.manufacturer ?: JSONObject.NULL)
                .put("connectable", d.connectable)
                .put("tracker", d.tracker)
                .put("seenSec", (now - d.firstSeen) / 1000)
                .put("lastSeenSec", (now - d.lastSeen) / 1000)
                .put("packets", d.count)
                .put("sensor", d.sensor ?: JSONObject.NULL)
                .put("beacon", d.beacon ?: JSONObject.NULL)
                .put("sig", d.sig ?: JSONObject.NULL))
        }

        val trackers = report.count { it.tracker }
        // The wording follows the count: one tracker reads "tracker away from its owner", two read
        // "trackers away from their owners". Only the ten strongest devices are listed, each with
        // its name or label, rounded dBm and formatted distance.
        val summary = buildString {
            append("📶 ${report.size} Bluetooth devices nearby.")
            if (trackers > 0) {
                append(" ⚠️ $trackers tracker${if (trackers > 1) "s" else ""} away from ")
                append(if (trackers > 1) "their owners" else "its owner")
                append(".")
            }
            for (d in report.take(10)) {
                append("\n").append(d.name ?: d.label).append(" · ").append(d.rssi.roundToInt())
                    .append(" dBm · ~").append(fmtDistance(distance(d)))
            }
        }
        // scanningSec is measured from startedAt, so it reports the age of the shared scan, not
        // the wait of this call.
        val extra = JSONObject()
            .put("devices", out)
            .put("scanningSec", (now - startedAt) / 1000)
            .put("trackers", trackers)
        return Report(summary, extra)
    }

    /**
     * Starts the shared scan: unfiltered while the screen is on, known kinds only while it is
     * off. It stops itself once snapshot requests have stopped for 30 seconds.
     */
    private fun start(ctx: Context) {
        // The lock makes concurrent snapshot calls start only one scan; the second caller sees
        // scanning set and returns.
        synchronized(this) {
            if (scanning) return
            val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
                ?: throw Unavailable("Bluetooth is off on Defender.")
            // Cleared before startScan so that a failure from an earlier scan does not fail the
            // new one.
            failure = null
            val cb = object : ScanCallback() {
                override fun onScanResult(type: Int, result: ScanResult) = seen(result)
                override fun onBatchScanResults(results: List<ScanResult>) = results.forEach { seen(it) }
                override fun onScanFailed(errorCode: Int) {
                    // Setting scanning to false lets the watchdog loop exit, and the watchdog then
                    // calls stop to release the callback and receiver.
                    failure = errorCode; scanning = false
                    Log.w("BridavexLink", "ble scan failed $errorCode")
                }
            }
            // The first filter choice follows whether the device is interactive now; restart later
            // compares against this value.
            screenOn = ctx.applicationContext.getSystemService(PowerManager::class.java).isInteractive
            scanner.startScan(filters(screenOn), settings(), cb)
            callback = cb
            scanning = true
            // Recorded after startScan returns; snapshot's wait and scanningSec are both measured
            // from it.
            startedAt = System.currentTimeMillis()
            Log.i("BridavexLink", "ble radar: scanning (${if (screenOn) "everything" else "known kinds, screen off"})")

            // Switch the filters when the screen turns on or off.
            val onScreen = object : BroadcastReceiver() {
                // Any screen intent other than ACTION_SCREEN_ON counts as off; restart ignores it
                // when the state has not changed.
                override fun onReceive(c: Context, i: Intent) =
                    restart(ctx.applicationContext, i.action == Intent.ACTION_SCREEN_ON)
            }
            screenReceiver?.let { runCatching { ctx.applicationContext.unregisterReceiver(it) } }
            screenReceiver = onScreen
            ctx.applicationContext.registerReceiver(onScreen, IntentFilter().also {
                it.addAction(Intent.ACTION_SCREEN_ON)
                it.addAction(Intent.ACTION_SCREEN_OFF)
            })

            // Keeps running while snapshots keep coming; 30 s without one and it stops.
            Thread({
                try {
                    // Polls every 2 s, so the scan ends between 30 and about 32 s after the last
                    // snapshot, or within 2 s of a scan failure. An interrupt also falls through
                    // to stop.
                    while (scanning && System.currentTimeMillis() - lastRequest < 30_000) Thread.sleep(2_000)
                } catch (_: InterruptedException) { }
                // Uses the application context because the receiver was registered on it.
                stop(ctx.applicationContext)
            }, "bridavex-ble").apply { isDaemon = true }.start()
        }
    }

    /**
     * Low-latency mode with no report delay, so results arrive one by one through onScanResult
     * instead of in batches.
     */
    private fun settings() = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setReportDelay(0L)
        .build()

    /**
     * Screen on: one empty filter, everything is reported. Screen off: only the known
     * manufacturer ids and 16-bit service UUIDs, as service UUID or as service data.
     */
    private fun filters(screenOn: Boolean): List<ScanFilter> {
        // An empty filter matches every advertisement.
        if (screenOn) return listOf(ScanFilter.Builder().build())
        // A zero-length data array matches any payload from that company id, giving one filter per
        // entry in companies.
        val manufacturer = companies.keys.map {
            ScanFilter.Builder().setManufacturerData(it, ByteArray(0)).build()
        }
        // Each 16-bit UUID gets two filters, because classify looks for it either in the service
        // UUID list or as a service-data key. A result is delivered when it matches any filter in
        // the list.
        val services = listOf(0xFD5A, 0xFEED, 0xFEEC, 0xFE33, 0xFEAA, 0xFE2C, 0xFEF3,
            0xFCD2, 0x181A, 0xFE95, 0x180D, 0x1816, 0x1818, 0x1812, 0x180F).flatMap { u ->
            listOf(
                ScanFilter.Builder().setServiceUuid(uuid16(u)).build(),
                ScanFilter.Builder().setServiceData(uuid16(u), ByteArray(0)).build(),
            )
        }
        return manufacturer + services
    }

    /** Swaps the scan filters when the screen state changes, keeping the same callback. */
    @Synchronized
    internal fun restart(ctx: Context, on: Boolean) {
        // Nothing to do when the scan is not running or when the screen state matches the filters
        // already in use.
        if (!scanning || on == screenOn) return
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val cb = callback ?: return
        // Stops and restarts with the same callback, so seen keeps feeding the shared map and
        // collected devices survive the switch. A failed start is only logged; scanning stays true
        // and the watchdog still ends the scan later.
        runCatching { scanner.stopScan(cb) }
        screenOn = on
        runCatching { scanner.startScan(filters(on), settings(), cb) }
            .onFailure { Log.w("BridavexLink", "ble restart failed") }
        Log.i("BridavexLink", "ble radar: screen ${if (on) "on" else "off"}, filters switched")
    }

    @Synchronized
    private fun stop(ctx: Context) {
        // Each step tolerates state that is already released: a null callback or receiver is
        // skipped and platform errors are ignored.
        callback?.let { cb ->
            runCatching { ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(cb) }
        }
        callback = null
        screenReceiver?.let { runCatching { ctx.applicationContext.unregisterReceiver(it) } }
        screenReceiver = null
        scanning = false
        // Clearing the map means the next scan starts with no history; known and sample see
        // nothing until new packets arrive.
        devices.clear()
        Log.i("BridavexLink", "ble radar: stopped")
    }

    private fun seen(result: ScanResult) = seenInto(devices, result)

    /**
     * Listens for [ms] and returns what was heard. While the shared scan runs and [own] is
     * false, its current devices are returned instead. Addresses get their own filters.
     */
    fun sample(ctx: Context, ms: Long, addresses: Set<String>, own: Boolean = false): List<Dev> {
        // Returns the shared scan's current devices, copied into a new list, instead of starting a
        // second scan.
        if (scanning && !own) return devices.values.toList()
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return emptyList()
        // A private map, so seenInto notifies listeners for every result of this scan.
        val found = ConcurrentHashMap<String, Dev>()
        val cb = object : ScanCallback() {
            override fun onScanResult(type: Int, r: ScanResult) = seenInto(found, r)
            override fun onBatchScanResults(results: List<ScanResult>) = results.forEach { seenInto(found, it) }
        }
        // Always uses the screen-off filter set plus one address filter per requested device, so
        // the named addresses are heard even when their advertisements match none of the known
        // kinds.
        scanner.startScan(filters(false) + addresses.map { ScanFilter.Builder().setDeviceAddress(it).build() },
            settings(), cb)
        try {
            Thread.sleep(ms)
        } finally {
            runCatching { scanner.stopScan(cb) }
        }
        return found.values.toList()
    }

    /**
     * Tries the uppercase form first, then the address exactly as given.
     */
    fun known(address: String): Dev? = devices[address.uppercase()] ?: devices[address]

    /** Updates the device in [map]; listeners hear only results that land in a map other than the shared one. */
    internal fun seenInto(map: ConcurrentHashMap<String, Dev>, result: ScanResult) {
        val d = map.getOrPut(result.device.address) { Dev(result.device.address) }
        d.lastRssi = result.rssi
        // Exponential smoothing, 60 % old and 40 % new. Example: a first packet at -70 gives
        // -70.0; a second at -60 gives -70×0.6 + -60×0.4 = -66.0.
        d.rssi = if (d.count == 0) result.rssi.toDouble() else d.rssi * 0.6 + result.rssi * 0.4
        d.lastSeen = System.currentTimeMillis()
        d.count++
        d.connectable = result.isConnectable
        // Without a scan record only signal, time, count and connectable change; name, signature
        // and kind keep their earlier values and listeners are not called.
        val rec = result.scanRecord ?: return
        // A blank name never overwrites an earlier one.
        rec.deviceName?.let { if (it.isNotBlank()) d.name = it.trim() }
        val txPower = rec.txPowerLevel
        // Values outside -100..20 dBm are treated as missing. The reference is the advertised
        // power minus 41, clamped to -70..-50: 0 dBm gives -50 and -12 gives -53. Once an iBeacon
        // value is set, it is never overwritten here.
        if (txPower in -100..20 && d.beacon == null) d.ref1m = (txPower - 41).coerceIn(-70, -50)

        val mfg = rec.manufacturerSpecificData
        // Only the first manufacturer entry goes into the signature.
        val mfgId = if (mfg != null && mfg.size() > 0) mfg.keyAt(0) else null
        val mfgData = mfgId?.let { mfg?.get(it) }
        // Raw signature: company id, first manufacturer-data bytes, offered services
        // and the UUIDs that carry service data.
        d.sig = JSONObject()
            .put("company", mfgId ?: JSONObject.NULL)
            .put("data", mfgData?.take(24)?.joinToString("") { "%02X".format(it) } ?: JSONObject.NULL)
            .put("services", JSONArray(rec.serviceUuids?.map { shortUuid(it) } ?: emptyList<String>()))
            .put("serviceData", JSONArray(rec.serviceData?.keys?.map { shortUuid(it) } ?: emptyList<String>()))
            .put("ref1m", d.ref1m)
        classify(d, rec)
        if (map !== devices) for (h in listeners) runCatching { h(d) }
    }

    /** Log-distance path loss with n = 2.2; an approximation, never certain. */
    private fun distance(d: Dev): Double {
        // distance = 10^((ref1m − rssi)/(10·n)), rounded to 0.1 m. Example: ref1m -59 with rssi
        // -81 gives 10^(22/22) = 10.0 m; rssi -70 gives 10^0.5 ≈ 3.2 m.
        val ref = d.ref1m.toDouble()
        val n = 2.2
        val m = Math.pow(10.0, (ref - d.rssi) / (10.0 * n))
        return (m * 10).roundToInt() / 10.0
    }

    private fun fmtDistance(m: Double): String = when {
        // Example: 3.2 becomes "3 m", 0.8 becomes "<1 m" and 10.0 becomes "10+ m".
        m < 1.0 -> "<1 m"
        m < 10.0 -> "%.0f m".format(m)
        else -> "10+ m"
    }

    private fun shortUuid(u: ParcelUuid): String {
        // UUIDs on the standard base shrink to their four hex digits, so
        // 0000FEAA-0000-1000-8000-00805F9B34FB becomes FEAA; any other UUID stays in full.
        val full = u.uuid.toString().uppercase()
        return if (full.startsWith("0000") && full.endsWith("-0000-1000-8000-00805F9B34FB")) full.substring(4, 8) else full
    }

    /**
     * Builds the full UUID from a 16-bit value, so 0xFEAA gives
     * 0000feaa-0000-1000-8000-00805f9b34fb, the form classify compares service lists and
     * service-data keys against.
     */
    private fun uuid16(u: Int): ParcelUuid =
        ParcelUuid.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(u))

    /**
     * The same UUID as uuid16(0xFD5A), which is also in the screen-off filter list.
     */
    private val SMARTTAG = ParcelUuid.fromString("0000fd5a-0000-1000-8000-00805f9b34fb")

    /**
     * Dissects the advertising data and sets kind, label and tracker flag. The label is what
     * the screen shows; sensors and beacons also get their parsed readings.
     */
    private fun classify(d: Dev, rec: ScanRecord) {
        // All company ids in the record, in record order; the manufacturer name comes from the
        // first only, falling back to its hex id.
        val mfgIds = rec.manufacturerSpecificData?.let { m -> (0 until m.size()).map { m.keyAt(it) } } ?: emptyList()
        mfgIds.firstOrNull()?.let { d.manufacturer = companies[it] ?: "Company 0x%04X".format(it) }
        val svc = rec.serviceUuids ?: emptyList()
        val svcData = rec.serviceData ?: emptyMap()
        // The payload is read as a sequence of type, length and value entries: each step reads a
        // type byte and a length byte, then skips 2 + length bytes. Example: an entry 0x01 0x03
        // followed by three bytes moves i by 5 to the next type byte.
        val apple = rec.getManufacturerSpecificData(0x004C)
        if (apple != null) {
            var i = 0
            while (i + 1 < apple.size) {
                val t = apple[i].toInt() and 0xFF
                val l = apple[i + 1].toInt() and 0xFF
                when (t) {
                    // A length of 25 or more gives the away-from-owner label and the tracker flag;
                    // shorter entries are labelled but not flagged.
                    0x12 -> return if (l >= 25) classifySet(d, "tracker", "Find My item away from its owner (AirTag or similar)", true)
                        else classifySet(d, "tracker", "Find My item near its owner")
                    0x07 -> {
                        // The model code is the two bytes after the first value byte, high byte
                        // first; an unknown code leaves model null and keeps the generic label.
                        if (l >= 3 && apple.size >= i + 5) {
                            val code = ((apple[i + 3].toInt() and 0xFF) shl 8) or (apple[i + 4].toInt() and 0xFF)
                            d.model = AIRPODS[code]
                        }
                        return classifySet(d, "audio", d.model ?: "AirPods or Beats")
                    }
                    // Only the exact 21-byte length counts: 16 UUID bytes, big-endian major and
                    // minor, and a signed measured-power byte. Example: major bytes 0x01 0x02 give
                    // 258. Other lengths fall through to the next entry.
                    0x02 -> if (l == 0x15 && apple.size >= i + 2 + 0x15) {  // iBeacon
                        val p = apple.copyOfRange(i + 2, i + 2 + 0x15)
                        val uuid = p.copyOfRange(0, 16).joinToString("") { "%02x".format(it) }
                        d.beacon = JSONObject().put("type", "iBeacon")
                            .put("uuid", "${uuid.substring(0,8)}-${uuid.substring(8,12)}-${uuid.substring(12,16)}-${uuid.substring(16,20)}-${uuid.substring(20)}")
                            .put("major", ((p[16].toInt() and 0xFF) shl 8) or (p[17].toInt() and 0xFF))
                            .put("minor", ((p[18].toInt() and 0xFF) shl 8) or (p[19].toInt() and 0xFF))
                        // The signed byte becomes the 1 m reference directly, and the non-null
                        // beacon keeps seenInto from replacing it.
                        d.ref1m = p[20].toInt()
                        return classifySet(d, "beacon", "iBeacon")
                    }
                    0x05 -> return classifySet(d, "phone", "Apple device (AirDrop)")
                    0x0C -> return classifySet(d, "phone", "Apple device (Handoff)")
                    0x09 -> return classifySet(d, "media", "AirPlay device (Apple TV, speaker)")
                    0x0F, 0x10 -> return classifySet(d, "phone", "iPhone, iPad or Mac")
                }
                i += 2 + l
            }
            // Runs only when no entry returned; a kind set by an earlier packet is kept, and the
            // checks below can still relabel the device.
            if (d.kind == "other") classifySet(d, "phone", "Apple device")
        }
        // The checks run in a fixed priority, and the first match wins: trackers first, then
        // beacons, phones, audio, wearables, input, sensors and finally manufacturer ids.
        if (SMARTTAG in svc || SMARTTAG in svcData) return classifySet(d, "tracker", "Samsung SmartTag", true)
        if (uuid16(0xFEED) in svc || uuid16(0xFEEC) in svc) return classifySet(d, "tracker", "Tile tracker", true)
        if (uuid16(0xFE33) in svc) return classifySet(d, "tracker", "Chipolo tracker", true)
        // Service data on FEAA whose first byte is 0x40 or 0x41 marks a tracker; any other FEAA
        // traffic falls to the Eddystone check below.
        svcData[uuid16(0xFEAA)]?.firstOrNull()?.let {
            if (it == 0x40.toByte() || it == 0x41.toByte())
                return classifySet(d, "tracker", "Find Hub tracker (Google)", true)
        }
        if (uuid16(0xFEAA) in svc) return classifySet(d, "beacon", "Eddystone beacon")
        if (uuid16(0xFEF3) in svc || uuid16(0xFEF3) in svcData) return classifySet(d, "phone", "Android phone (Nearby)")
        if (uuid16(0xFE2C) in svc || uuid16(0xFE2C) in svcData)
            return classifySet(d, "audio", "Google Fast Pair device (earbuds, speaker)")
        if (uuid16(0x180D) in svc) return classifySet(d, "wearable", "Heart-rate sensor")
        if (uuid16(0x1816) in svc || uuid16(0x1818) in svc) return classifySet(d, "wearable", "Bike sensor")
        if (uuid16(0x1812) in svc) return classifySet(d, "input", "Keyboard, mouse or controller")
        // Sensors that broadcast their readings in the clear.
        svcData[uuid16(0xFCD2)]?.let { bthome(it)?.let { o -> d.sensor = o; return classifySet(d, "sensor", "BTHome sensor") } }
        svcData[uuid16(0x181A)]?.let { atc(it)?.let { o -> d.sensor = o; return classifySet(d, "sensor", "Thermometer (ATC/pvvx)") } }
        if (svcData.containsKey(uuid16(0xFE95))) return classifySet(d, "sensor", "Xiaomi device (Mi Home)")
        rec.getManufacturerSpecificData(0xEC88)?.let { govee(it)?.let { o -> d.sensor = o; return classifySet(d, "sensor", "Govee thermometer") } }
        rec.getManufacturerSpecificData(0x0499)?.let { ruuvi(it)?.let { o -> d.sensor = o; return classifySet(d, "sensor", "RuuviTag") } }
        if (0x0006 in mfgIds) return classifySet(d, "phone", "Windows device")
        if (0x0075 in mfgIds) return classifySet(d, "phone", "Samsung device")
        if (0x00E0 in mfgIds) return classifySet(d, "phone", "Google / Android device")
        if (0x02E5 in mfgIds) return classifySet(d, "maker", "ESP32 (Espressif)")
        if (0x0059 in mfgIds) return classifySet(d, "maker", "Nordic chip (DIY or fitness)")
        if (0x0822 in mfgIds) return classifySet(d, "maker", "Adafruit board")
        if (0x0969 in mfgIds) return classifySet(d, "home", "SwitchBot")
        if (0x0087 in mfgIds || 0x0157 in mfgIds || 0x0047 in mfgIds) return classifySet(d, "wearable", "Watch or fitness band")
        if (0x00D2 in mfgIds || 0x012D in mfgIds) return classifySet(d, "audio", "Headphones or speaker")
        // Nothing more is known, but a device that gives a name still counts.
        if (d.name != null) classifySet(d, "other", "Bluetooth device")
    }

    /**
     * Sets all three together, so a relabel also clears a tracker flag left by an earlier match.
     */
    private fun classifySet(d: Dev, kind: String, label: String, tracker: Boolean = false) {
        d.kind = kind; d.label = label; d.tracker = tracker
    }

    // BTHome v2 service data (UUID 0xFCD2): a device-info byte (bit 0 = encrypted)
    // followed by object id and value pairs, little-endian.
    private fun bthome(b: ByteArray): JSONObject? {
        // A set low bit in the first byte marks encrypted data, and nothing is parsed.
        if (b.isEmpty() || (b[0].toInt() and 1) != 0) return null // encrypted -> ignore
        val o = JSONObject()
        var i = 1
        fun u8(j: Int) = b[j].toInt() and 0xFF
        // Little-endian two-byte readers: s16 keeps the sign, u16 does not.
        fun s16(j: Int) = ((b[j].toInt() and 0xFF) or (b[j+1].toInt() shl 8)).toShort().toInt()
        fun u16(j: Int) = (b[j].toInt() and 0xFF) or ((b[j+1].toInt() and 0xFF) shl 8)
        while (i < b.size) {
            val t = u8(i)
            // value size per object id; an unknown id ends the parse
            val size = when (t) {
                0x00, 0x01 -> 1
                0x02, 0x03 -> 2
                0x04, 0x05 -> 3
                0x08, 0x0C, 0x12 -> 2
                0x15 -> 1
                0x45 -> 2
                0x0F, 0x10, 0x2D, 0x2E -> 1
                else -> return if (o.length() > 0) o else null
            }
            val v = i + 1
            val next = v + size
            // A value cut off by the end of the data stops the parse and keeps the readings read
            // so far.
            if (next > b.size) break
            // Ids without a case here still advance by their size but are not stored.
            when (t) {
                0x01 -> o.put("batteryPct", u8(v))
                // Example: bytes 02 C4 09 give 0x09C4 = 2500, stored as 25.0.
                0x02 -> o.put("tempC", s16(v) / 100.0)
                0x03 -> o.put("humidity", u16(v) / 100.0)
                // Three bytes, lowest first: v, then i + 2, then i + 3.
                0x04 -> o.put("pressureHpa", (u8(i + 3) shl 16 or (u8(i + 2) shl 8) or u8(v)) / 100.0)
                0x05 -> o.put("lux", (u8(i + 3) shl 16 or (u8(i + 2) shl 8) or u8(v)) / 100.0)
                0x0C -> o.put("volts", u16(v) / 1000.0)
                0x45 -> o.put("tempC", s16(v) / 10.0)
                0x2D -> o.put("open", u8(v) == 1)
                0x2E -> o.put("humidity", u8(v).toDouble())
            }
            i = next
        }
        return if (o.length() > 0) o else null
    }

    // ATC/pvvx service data on UUID 0x181A: the 13-byte ATC format (tempC int16 BE /10,
    // humidity %, battery %) or the 15-byte pvvx format (tempC int16 LE /100, humidity /100, battery %).
    private fun atc(b: ByteArray): JSONObject? {
        // Example: bytes 6–7 = 00 EB give 235, stored as 23.5 °C.
        if (b.size == 13) return JSONObject()
            .put("tempC", ((b[6].toInt() shl 8) or (b[7].toInt() and 0xFF)).toShort().toInt() / 10.0)
            .put("humidity", (b[8].toInt() and 0xFF).toDouble())
            .put("batteryPct", b[9].toInt() and 0xFF)
        // Example: byte 6 = 0x2C and byte 7 = 0x09 give 0x092C = 2348, stored as 23.48 °C. Any
        // length other than 13 or 15 returns null.
        if (b.size == 15) return JSONObject()
            .put("tempC", ((b[7].toInt() shl 8) or (b[6].toInt() and 0xFF)).toShort().toInt() / 100.0)
            .put("humidity", (((b[9].toInt() and 0xFF) shl 8) or (b[8].toInt() and 0xFF)) / 100.0)
            .put("batteryPct", b[12].toInt() and 0xFF)
        return null
    }

    // Govee: 3-byte big-endian value with the sign in the high bit; the thousands give
    // tempC in tenths, the remainder humidity in tenths; then battery %.
    private fun govee(b: ByteArray): JSONObject? {
        if (b.size < 5) return null
        // Bytes 1–3 form the value, and byte 0 is not read. Example: 235456 gives 23.5 °C and 45.6
        // % humidity. With the high bit set, the temperature is negated and the humidity is
        // unchanged.
        val v = ((b[1].toInt() and 0xFF) shl 16) or ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
        val neg = v and 0x800000 != 0
        val mag = v and 0x7FFFFF
        val t = (if (neg) -1 else 1) * (mag / 1000) / 10.0
        return JSONObject().put("tempC", t).put("humidity", (mag % 1000) / 10.0).put("batteryPct", b[4].toInt() and 0xFF)
    }

    // RuuviTag dataformat 5 (company 0x0499): temp int16*0.005, hum uint16*0.0025, press uint16 + 50000 Pa
    private fun ruuvi(b: ByteArray): JSONObject? {
        // Accepts only format 5 with at least nine bytes; only bytes 1–6 are read.
        if (b.size < 9 || b[0].toInt() != 5) return null
        // Example: 0x1388 = 5000 gives 25.0 °C; a pressure field of 51325 gives 101325 Pa, written
        // as 1013.25 hPa.
        val t = ((b[1].toInt() shl 8) or (b[2].toInt() and 0xFF)).toShort() * 0.005
        val h = (((b[3].toInt() and 0xFF) shl 8) or (b[4].toInt() and 0xFF)) * 0.0025
        val p = (((b[5].toInt() and 0xFF) shl 8) or (b[6].toInt() and 0xFF)) + 50000
        // Temperature and humidity are rounded to one decimal.
        return JSONObject().put("tempC", (t * 10).roundToInt()/10.0)
            .put("humidity", (h * 10).roundToInt()/10.0)
            .put("pressureHpa", p / 100.0)
    }

    /**
     * Model codes read from the Apple 0x07 entry; codes not listed here leave the generic label.
     */
    private val AIRPODS = mapOf(
        0x0220 to "AirPods (1st gen)",
        0x0F20 to "AirPods (2nd gen)",
        0x1320 to "AirPods (3rd gen)",
        0x0E20 to "AirPods Pro",
        0x1420 to "AirPods Pro (2nd gen)",
        0x0A20 to "AirPods Max",
    )

    /**
     * Maps company ids to names for the manufacturer field; its keys also form the screen-off
     * manufacturer filters. Ids not listed show as their hex value.
     */
    private val companies = mapOf(
        0x004C to "Apple", 0x0006 to "Microsoft", 0x0075 to "Samsung",
        0x00E0 to "Google", 0x038F to "Xiaomi", 0x0157 to "Huami (Amazfit)",
        0x0059 to "Nordic", 0x02E5 to "Espressif (ESP32)", 0x0087 to "Garmin",
        0x0499 to "Ruuvi", 0x0171 to "Amazon", 0x000D to "Texas Instruments",
        0x0131 to "Cypress", 0x0002 to "Intel", 0x000F to "Broadcom",
        0x001D to "Qualcomm", 0x0310 to "SGL", 0x0822 to "Adafruit",
        0x00D2 to "Bose", 0x012D to "Sony", 0x0078 to "Nike",
        0x0110 to "Nippon Seiki", 0x0969 to "Woan (SwitchBot)", 0xEC88 to "Govee",
        0x0101 to "Fugoo", 0x0047 to "Fitbit",
    )
}
