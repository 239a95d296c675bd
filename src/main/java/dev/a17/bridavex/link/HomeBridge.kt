/*
 * Runs a HomeKit bridge on the phone's Wi-Fi address and maps app state onto HAP accessories.
 * refresh decides whether the bridge should run, starts the HTTP server and root with the
 * persisted identity from Auth, and fills the root from accessories; stop takes it all down again.
 * Accessories read live state on each controller request. Android-side signals call changed with a
 * string key, which finds the callback an accessory stored in callbacks when the controller
 * subscribed. Timestamps such as motionUntil and triggeredUntil make short-lived states readable,
 * and a delayed second notification fires once they lapse. Any change to the accessory set
 * produces a new configuration index and a full rebuild.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import android.util.Base64
import android.util.Log
import io.github.hapjava.accessories.BatteryAccessory
import io.github.hapjava.accessories.ContactSensorAccessory
import io.github.hapjava.accessories.HomekitAccessory
import io.github.hapjava.accessories.HumiditySensorAccessory
import io.github.hapjava.accessories.LightSensorAccessory
import io.github.hapjava.accessories.MotionSensorAccessory
import io.github.hapjava.accessories.OccupancySensorAccessory
import io.github.hapjava.accessories.SecuritySystemAccessory
import io.github.hapjava.accessories.SwitchAccessory
import io.github.hapjava.accessories.TemperatureSensorAccessory
import io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback
import io.github.hapjava.characteristics.impl.battery.ChargingStateEnum
import io.github.hapjava.characteristics.impl.battery.StatusLowBatteryEnum
import io.github.hapjava.characteristics.impl.contactsensor.ContactStateEnum
import io.github.hapjava.characteristics.impl.occupancysensor.OccupancyDetectedEnum
import io.github.hapjava.characteristics.impl.securitysystem.CurrentSecuritySystemStateEnum
import io.github.hapjava.characteristics.impl.securitysystem.TargetSecuritySystemStateEnum
import io.github.hapjava.server.HomekitAuthInfo
import io.github.hapjava.server.impl.HapRoots
import io.github.hapjava.server.impl.HomekitRoot
import io.github.hapjava.server.impl.HomekitServer
import io.github.hapjava.server.impl.http.impl.HomekitHttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * HomeKit, without a cloud: the phone becomes a local HAP bridge (hap-java) on
 * the LAN, so Apple Home adds it like any accessory with its setup code.
 *
 * What shows up in the Home app: a Security System tile (Away / Night / Disarm,
 * with Triggered on alerts), one switch per shown custom mode, motion, door,
 * light, mains power, occupancy, battery, a "Ring" switch, BLE sensor readings
 * and cameras. The bridge rebuilds whenever the accessory set changes.
 */
object HomeBridge {

    private const val PORT = 9125
    private const val CATEGORY_BRIDGE = 2 // HAP accessory category: bridge

    /**
     * Non-null exactly while a bridge is started. It is set only after start succeeds, so running
     * stays false through a failed refresh.
     */
    @Volatile private var root: HomekitRoot? = null
    /**
     * HTTP server that goes with root; it is assigned as soon as it is created and cleared together
     * with root in stop.
     */
    @Volatile private var web: HapWeb? = null
    /**
     * Wi-Fi address the bridge listens on. refresh compares it with the current address to decide
     * between keeping the bridge and restarting it.
     */
    @Volatile internal var boundIp: String? = null; private set
    /**
     * Application context captured by refresh, for code that gets no context passed in: identify
     * sounds and modesChanged's rebuild check.
     */
    @Volatile private var app: Context? = null
    /**
     * Held while the bridge runs. refresh creates it non-reference-counted, so the single release
     * in stop drops it.
     */
    private var multicast: WifiManager.MulticastLock? = null
    /**
     * Subscriber callbacks keyed by strings such as "motion", "mode.<id>" or
     * "ble.<address>.<metric>". An accessory's subscribe stores under the same key that changed
     * later looks up, so the two spellings must match exactly.
     */
    internal val callbacks = ConcurrentHashMap<String, HomekitCharacteristicChangeCallback>()
    private var lightListener: SensorEventListener? = null
    /**
     * Sampling thread started by startLight; stopLight interrupts it.
     */
    private var lightThread: Thread? = null

    /** Remembered event timestamps, so re-reads reflect the transient states. */
    @Volatile var motionUntil = 0L; private set
    /**
     * Set by a door alert and cleared only by doorClosed; the door contact sensor reads it.
     */
    @Volatile var doorOpen = false; private set
    /**
     * Last light reading from the sampler, used both as the change baseline and as the reported
     * level.
     */
    @Volatile private var lux = 0.0

    /** True while a bridge is up. */
    val running: Boolean get() = root != null

    /**
     * Every setting, the pairing list and Auth's identity share this one file, so reset's clear
     * wipes all of them.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("homekit", Context.MODE_PRIVATE)

    /**
     * With no stored choice, the bridge defaults to on for debuggable builds and off otherwise.
     */
    fun enabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("enabled", ctx.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0)

    /**
     * Persists the choice, then refresh starts or stops the bridge right away on the calling
     * thread.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("enabled", on).apply()
        refresh(ctx)
    }

    /**
     * Which custom modes become Home tiles: the ids the user kept, or `null`
     * (never configured) = every mode. Hidden modes keep running — they just
     * aren't exposed to HomeKit.
     */
    fun shownIds(ctx: Context): Set<String>? =
        prefs(ctx).getString("modes", null)
            ?.split(",")?.filter { it.isNotBlank() }?.toSet()

    /**
     * Keeps the order of Modes.all. An empty stored list gives an empty set, so no mode is shown,
     * unlike null, which shows every mode.
     */
    fun homeModes(ctx: Context): List<Modes.Def> {
        val shown = shownIds(ctx)
        return Modes.all(ctx).filter { shown == null || it.id in shown }
    }

    /**
     * Ids are stored comma-joined. An empty collection stores an empty string, which shownIds
     * reads back as an empty set rather than null.
     */
    fun setShown(ctx: Context, ids: Collection<String>) {
        prefs(ctx).edit().putString("modes", ids.joinToString(",")).apply()
        // Rebuild only when modes actually changed (see rebuildIfModesChanged)
        val app = ctx.applicationContext
        // refresh runs off the caller's thread. On a bridge already running at the same address it
        // ends in rebuildIfModesChanged, which rebuilds only if the accessory key really differs.
        Thread({ refresh(app) }, "bridavex-homekit-modes").start()
    }

    /** All modes with their current Home checkbox, for the settings UI. */
    fun modesJson(ctx: Context): JSONArray {
        // Shown flags come from homeModes, so with no stored choice every mode reports shown as
        // true.
        val shown = homeModes(ctx).map { it.id }.toSet()
        return JSONArray().also { arr ->
            Modes.all(ctx).forEach {
                arr.put(JSONObject()
                    .put("id", it.id).put("title", it.title)
                    .put("shown", it.id in shown))
            }
        }
    }

    /** The 8-digit setup code for the Home app. */
    fun pin(ctx: Context) = Auth(ctx.applicationContext).pin

    /** True once some controller has paired. */
    fun paired(ctx: Context) = JSONObject(prefs(ctx).getString("users", "{}")!!).length() > 0

    /** The setup payload for a HomeKit pairing QR (X-HM://<base36 word><setupId>
     *  — the word packs the 8-digit code + category). */
    fun setupUri(ctx: Context): String {
        val auth = Auth(ctx.applicationContext)
        // Worked example: setup code 123-45-678 becomes 12345678, which fits below bit 27 (2^27 is
        // 134217728). Bit 28 is set, and category 2 shifted by 31 lands at bit 32, so the three
        // parts never overlap. The base-36 text is uppercased and left-padded with zeros to 9
        // characters.
        val word = ((1L shl 28) or (CATEGORY_BRIDGE.toLong() shl 31) or auth.pin.replace("-", "").toLong())
            .toString(36).uppercase().padStart(9, '0')
        // The 4-character setup id from Auth follows the padded word directly.
        return "X-HM://$word${auth.setupId}"
    }

    /**
     * Wipes all HomeKit state (identity, pairings, shown modes) and starts the
     * bridge fresh, enabled.
     */
    fun reset(ctx: Context) {
        // Stopping first closes the server before the identity it uses is deleted.
        stop()
        // Clearing the shared file also removes mac, key, pin, setup id and users. The next Auth
        // construction therefore generates a new identity, and every existing pairing is gone.
        prefs(ctx).edit().clear().putBoolean("enabled", true).apply()
        refresh(ctx)
    }

    /** Starts, keeps or stops the bridge depending on the link state, the
     *  setting and the current Wi-Fi; restarts it when the address changed. */
    @Synchronized
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext.also { HomeBridge.app = it }
        // Only a Wi-Fi address counts; on any other network ip is null and the bridge stops.
        val ip = lanInfo(app)?.takeIf { it.onWifi }?.ip?.hostAddress
        val shouldRun = LinkState.running && enabled(app) && ip != null &&
            // With a home Wi-Fi set, only run while at home.
            (Home.ssid(app) == null || Home.atHome(app))
        // Any failing condition stops a running bridge. stop also copes when nothing is running,
        // since each of its steps tolerates null.
        if (!shouldRun) { stop(); return }
        // Already running at the same address: the bridge is kept, and it is rebuilt only if the
        // accessory key changed since the last configIndex call.
        if (root != null && ip == boundIp) { rebuildIfModesChanged(app); return }
        // Every other case restarts from scratch, including an address change.
        stop()
        try {
            // The lock is held for the bridge's lifetime and released in stop.
            multicast = app.getSystemService(WifiManager::class.java)
                .createMulticastLock("bridavex-homekit")
                .apply { setReferenceCounted(false); acquire() }
            // The server binds to the Wi-Fi address on PORT, with one thread per processor. Camera
            // snapshot requests are answered by HomeCameras.snapshot for the requested camera id.
            val server = HapWeb(HomekitHttpServer(InetAddress.getByName(ip), PORT,
                Runtime.getRuntime().availableProcessors()),
                snapshot = { id, _, _ -> HomeCameras.snapshot(app, id) })
            web = server
            // Auth(app) loads the persisted identity and pairings, creating them on first use.
            val r = HapRoots.bridge(server, InetAddress.getByName(ip), Auth(app),
                "Defender", CATEGORY_BRIDGE, "Defender", "Defender",
                Home.ssid(app) ?: "home", "1.0", "1")
            // boundIp is set before accessories are built; if a later step throws, stop in the
            // catch resets it to null.
            boundIp = ip
            try {
                accessories(app).forEach { r.addAccessory(it) }
                // configIndex also records lastAccessoryKey, so later rebuild checks compare against
                // exactly this accessory set.
                r.setConfigurationIndex(configIndex(app))
                r.start()
            } catch (e: Exception) {
                runCatching { r.stop() }
                throw e
            }
            // root is published only after start returns, so running turns true only for a
            // started bridge.
            root = r
            // startLight returns without starting a thread when the device has no light sensor.
            startLight(app)
            Log.i("BridavexLink", "homekit: bridge on $ip:$PORT (${if (paired(app)) "paired" else "not paired"})")
        } catch (e: Exception) {
            Log.w("BridavexLink", "homekit: couldn't start (${e.javaClass.simpleName}: ${e.message})")
            // Releases whatever was acquired before the failure, such as the multicast lock.
            stop()
        }
    }

    @Synchronized
    fun stop() {
        // Each teardown step is wrapped in runCatching, so one failing step cannot leave later
        // resources held.
        runCatching { HomeCameras.stopAll() }
        runCatching { root?.stop() }
        root = null
        runCatching { web?.stop() }
        web = null
        boundIp = null
        runCatching { multicast?.release() }
        multicast = null
        stopLight()
        // The subscriptions belonged to the old accessories; clearing them means changed finds no
        // stale callbacks.
        callbacks.clear()
    }

    /**
     * What counts as "in the accessory set": the shown custom modes, the BLE
     * rules (address + metric) and the cameras' key.
     */
    private fun accessoryKey(ctx: Context) =
        homeModes(ctx).joinToString(",") { it.id } + "|" +
            BleWatch.rules(ctx).joinToString(",") { it.address + it.metric } + "|" +
            HomeCameras.key(ctx)

    /**
     * The bridge's configuration number: bumped whenever the accessory set
     * changes and persisted across restarts, so controllers re-read the
     * accessory list after a change.
     */
    private fun configIndex(ctx: Context): Int {
        // Example key: shown modes a and b, one BLE rule and cameras key k give
        // "a,b|<address><metric>|k".
        val key = accessoryKey(ctx)
        val p = prefs(ctx)
        var index = p.getInt("config", 1)
        // The stored key is compared, so the index moves only when the accessory set differs from
        // the one last persisted, not on every restart.
        if (p.getString("configIds", null) != key) {
            // Worked example: 7 becomes 8, and 65000 wraps to 1.
            index = index % 65000 + 1 // stays in 1..65000
            p.edit().putInt("config", index).putString("configIds", key).apply()
        }
        // Remembered in memory for rebuildIfModesChanged, whether or not the index moved.
        lastAccessoryKey = key
        return index
    }

    /**
     * Accessory key the running bridge was built with; null until the first start.
     */
    private var lastAccessoryKey: String? = null

    private fun rebuildIfModesChanged(ctx: Context) {
        // stop clears root first, so refresh takes the full start path and builds fresh
        // accessories with a new config index.
        if (accessoryKey(ctx) != lastAccessoryKey) { stop(); refresh(ctx) }
    }

    /** Camera settings changed: refresh a running bridge so the camera
     *  accessories follow. */
    fun blinkCamerasChanged(ctx: Context) {
        // A stopped bridge is left alone; the next start reads the camera list anyway.
        if (root != null) refresh(ctx)
    }

    // — HAP events: fired from Android signals, consumed by the controller ———

    fun changed(key: String) {
        // Without a subscriber nothing happens. Exceptions from the callback are swallowed, so a
        // failing notification never reaches the caller.
        callbacks[key]?.let { runCatching { it.changed() } }
    }

    /**
     * A door alert marks the contact sensor open until doorClosed. Motion-type alerts keep motion
     * true for 30 s, then notify again at 31 s, after the window has ended, so the controller
     * re-reads false.
     */
    fun onAlert(ctx: Context, event: String?, level: Signals.Level) {
        when (event) {
            "door" -> { doorOpen = true; changed("door") }
            "moved", "motion" -> { motionUntil = System.currentTimeMillis() + 30_000; changed("motion"); later(31_000) { changed("motion") } }
        }
        // An alarm-level alert triggers the security tile when armed, and also when not armed for
        // "moved" and "help-signal". TRIGGERED lasts 180 s, with a follow-up notification at 181
        // s.
        if (level == Signals.Level.ALARM && (armed(ctx) != null || event == "moved" || event == "help-signal")) {
            triggeredUntil = System.currentTimeMillis() + 180_000
            changed("security.current")
            later(181_000) { changed("security.current") }
        }
    }

    /**
     * Time in ms until which the security system reports TRIGGERED; DISARM resets it to 0.
     */
    @Volatile var triggeredUntil = 0L; private set

    /**
     * Notifies only on a real open-to-closed change, so repeated calls stay silent.
     */
    fun doorClosed() { if (doorOpen) { doorOpen = false; changed("door") } }

    fun modesChanged(ctx: Context) { // values only; accessory set changes rebuild
        // Every mode is notified, including hidden ones, which simply have no subscriber. The
        // rebuild check runs only once refresh has stored a context.
        changed("security.current"); changed("security.target")
        Modes.all(ctx).forEach { changed("mode.${it.id}") }
        app?.let { rebuildIfModesChanged(it) }
    }

    /**
     * Mains power and charging state come from the same plugged extra, so both are notified
     * together, along with the battery level and low state the battery tile subscribes.
     */
    fun powerChanged() { changed("power"); changed("battery.charging"); changed("battery.level"); changed("battery.low") }

    /** Runs [f] on a background thread after [ms] milliseconds. */
    private fun later(ms: Long, f: () -> Unit) {
        // Each call occupies a new thread for the whole delay; an interrupt or a failure in f is
        // swallowed.
        Thread({ runCatching { Thread.sleep(ms); f() } }, "bridavex-homekit-later").start()
    }

    /** The armed state from the "empty" (away) and "night" modes, or null. */
    private fun armed(ctx: Context): TargetSecuritySystemStateEnum? {
        // Away is checked first, so if both modes are on the result is AWAY_ARM.
        val away = Modes.byId(ctx, "empty")
        if (away != null && Modes.isOn(ctx, away)) return TargetSecuritySystemStateEnum.AWAY_ARM
        val night = Modes.byId(ctx, "night")
        if (night != null && Modes.isOn(ctx, night)) return TargetSecuritySystemStateEnum.NIGHT_ARM
        return null
    }

    /** Samples the light sensor for 3 s every minute; notifies on a real change. */
    private fun startLight(ctx: Context) {
        val sensors = ctx.getSystemService(SensorManager::class.java)
        // Without a light sensor no thread starts and lux stays 0.
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return
        val thread = Thread({
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val l = object : SensorEventListener {
                        override fun onSensorChanged(e: SensorEvent) {
                            val value = e.values[0].toDouble()
                            // The threshold is 15% of the last value, but at least 2 lux. At 100
                            // lux a reading of 120 (change 20 > 15) notifies; at 5 lux a change of
                            // 3 also notifies.
                            if (abs(value - lux) > max(2.0, lux * 0.15)) {
                                lux = value
                                changed("light")
                                return
                            }
                            // Small changes still move the baseline, so slow drift causes no
                            // notifications, although reads see the new value.
                            lux = value
                        }
                        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
                    }
                    lightListener = l
                    sensors.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                    // The listener is unregistered in finally, so an interrupt during the 3 s
                    // window doesn't leave it registered.
                    try {
                        Thread.sleep(3_000)
                    } finally {
                        sensors.unregisterListener(l)
                    }
                    // An interrupt here or in the earlier sleep jumps to the catch and ends the
                    // thread.
                    Thread.sleep(60_000)
                }
            } catch (_: InterruptedException) {}
        }, "bridavex-homekit-light")
        thread.start()
        lightThread = thread
    }

    private fun stopLight() {
        // The interrupt ends the loop at its next sleep, and the loop's finally unregisters any
        // active listener.
        lightThread?.interrupt()
        lightThread = null
    }

    // — Accessories ———————————————————————————————————————————————————————————

    private abstract class Base(val aid: Int, val label: String) : HomekitAccessory {
        /**
         * The id is the accessory's HAP aid. Fixed accessories use 2 to 9; hashed ones come from
         * idFor.
         */
        override fun getId() = aid
        override fun getName() = CompletableFuture.completedFuture(label)
        /**
         * Does nothing if refresh never stored a context.
         */
        override fun identify() { app?.let { Signals.sound(it) } }
        override fun getSerialNumber() = CompletableFuture.completedFuture("DEF-$aid")
        override fun getModel() = CompletableFuture.completedFuture("Defender")
        override fun getManufacturer() = CompletableFuture.completedFuture("Defender")
        override fun getFirmwareRevision() = CompletableFuture.completedFuture("1.0")
        /**
         * The key passed here must match the one the event code passes to changed.
         */
        protected fun sub(key: String, cb: HomekitCharacteristicChangeCallback) { callbacks[key] = cb }
        protected fun unsub(key: String) { callbacks.remove(key) }
    }

    /**
     * All reads are answered synchronously with an already-completed future.
     */
    private fun <T> done(v: T): CompletableFuture<T> = CompletableFuture.completedFuture(v)

    /** The last sticky battery broadcast, or null. */
    private fun batteryIntent(ctx: Context): Intent? =
        ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    /** Accessory id derived from a stable key. */
    internal fun idFor(key: String): Int = (key.hashCode() and 0x7fff) + 100

    /**
     * Builds fresh accessory objects on every call. Ids 2 to 9 are fixed. Modes and BLE readings
     * use idFor: hashCode masked to 0..32767, plus 100, gives 100..32867, above the fixed ids. The
     * closures capture ctx and read state live on each request.
     */
    private fun accessories(ctx: Context): List<HomekitAccessory> {
        val list = ArrayList<HomekitAccessory>()

        // Security system
        list += object : Base(2, "Defender Security"),
            SecuritySystemAccessory {
            // Priority: an active trigger window wins over arming, then away, then night,
            // otherwise disarmed.
            override fun getCurrentSecuritySystemState() = done(when {
                System.currentTimeMillis() < triggeredUntil -> CurrentSecuritySystemStateEnum.TRIGGERED
                armed(ctx) == TargetSecuritySystemStateEnum.AWAY_ARM -> CurrentSecuritySystemStateEnum.AWAY_ARM
                armed(ctx) == TargetSecuritySystemStateEnum.NIGHT_ARM -> CurrentSecuritySystemStateEnum.NIGHT_ARM
                else -> CurrentSecuritySystemStateEnum.DISARMED
            })
            override fun getTargetSecuritySystemState() = done(armed(ctx) ?: TargetSecuritySystemStateEnum.DISARM)
            // Arming one mode turns the other off first, so at most one armed mode is on.
            override fun setTargetSecuritySystemState(state: TargetSecuritySystemStateEnum) {
                val away = Modes.byId(ctx, "empty")!!
                val night = Modes.byId(ctx, "night")!!
                when (state) {
                    TargetSecuritySystemStateEnum.AWAY_ARM -> {
                        if (Modes.isOn(ctx, night)) Modes.set(ctx, night, false)
                        Modes.set(ctx, away, true)
                    }
                    TargetSecuritySystemStateEnum.NIGHT_ARM -> {
                        if (Modes.isOn(ctx, away)) Modes.set(ctx, away, false)
                        Modes.set(ctx, night, true)
                    }
                    else -> { // DISARM clears any armed intention
                        triggeredUntil = 0L
                        changed("security.current") // leaving TRIGGERED
                        // Only modes that are on get switched off.
                        listOf(away, night).filter { Modes.isOn(ctx, it) }
                            .forEach { Modes.set(ctx, it, false) }
                    }
                }
            }
            override fun getTargetSecuritySystemStateValidValues() = arrayOf(
                TargetSecuritySystemStateEnum.AWAY_ARM, TargetSecuritySystemStateEnum.NIGHT_ARM,
                TargetSecuritySystemStateEnum.DISARM)
            override fun getCurrentSecuritySystemStateValidValues() = arrayOf(
                CurrentSecuritySystemStateEnum.AWAY_ARM, CurrentSecuritySystemStateEnum.NIGHT_ARM,
                CurrentSecuritySystemStateEnum.DISARMED, CurrentSecuritySystemStateEnum.TRIGGERED)
            // These keys match the notifications from onAlert, modesChanged and DISARM.
            override fun subscribeCurrentSecuritySystemState(cb: HomekitCharacteristicChangeCallback) = sub("security.current", cb)
            override fun unsubscribeCurrentSecuritySystemState() = unsub("security.current")
            override fun subscribeTargetSecuritySystemState(cb: HomekitCharacteristicChangeCallback) = sub("security.target", cb)
            override fun unsubscribeTargetSecuritySystemState() = unsub("security.target")
        }

        // One switch per shown custom mode (aid from [idFor]).
        homeModes(ctx).forEach { def ->
            list += object : Base(idFor("mode.${def.id}"), def.title), SwitchAccessory {
                // State is read from Modes on every request; the mode.<id> key matches
                // modesChanged.
                override fun getSwitchState() = done(Modes.isOn(ctx, def))
                override fun setSwitchState(state: Boolean): CompletableFuture<Void> {
                    Modes.set(ctx, def, state)
                    // Completes immediately after Modes.set returns.
                    return CompletableFuture.completedFuture(null)
                }
                override fun subscribeSwitchState(cb: HomekitCharacteristicChangeCallback) = sub("mode.${def.id}", cb)
                override fun unsubscribeSwitchState() = unsub("mode.${def.id}")
            }
        }

        list += object : Base(3, "Defender Motion"), MotionSensorAccessory {
            // True only inside the 30 s window set by onAlert.
            override fun getMotionDetected() = done(System.currentTimeMillis() < motionUntil)
            override fun subscribeMotionDetected(cb: HomekitCharacteristicChangeCallback) = sub("motion", cb)
            override fun unsubscribeMotionDetected() = unsub("motion")
        }

        list += object : Base(4, "Defender Door"), ContactSensorAccessory {
            // An open door maps to NOT_DETECTED (contact broken), a closed one to DETECTED.
            override fun getCurrentState() = done(if (doorOpen) ContactStateEnum.NOT_DETECTED else ContactStateEnum.DETECTED)
            override fun subscribeContactState(cb: HomekitCharacteristicChangeCallback) = sub("door", cb)
            override fun unsubscribeContactState() = unsub("door")
        }

        list += object : Base(5, "Defender Light"), LightSensorAccessory {
            // Clamped to 0.0001..100000, so a zero reading is reported as 0.0001.
            override fun getCurrentAmbientLightLevel() = done(lux.coerceIn(0.0001, 100_000.0))
            override fun subscribeCurrentAmbientLightLevel(cb: HomekitCharacteristicChangeCallback) = sub("light", cb)
            override fun unsubscribeCurrentAmbientLightLevel() = unsub("light")
        }

        // Mains power as a read-only contact sensor: closed while plugged in.
        list += object : Base(6, "Mains Power"), ContactSensorAccessory {
            // Any non-zero plugged source counts as mains power; a missing battery broadcast reads
            // as unplugged.
            override fun getCurrentState() = done(
                if ((batteryIntent(ctx)?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
                    ContactStateEnum.DETECTED else ContactStateEnum.NOT_DETECTED)
            override fun subscribeContactState(cb: HomekitCharacteristicChangeCallback) = sub("power", cb)
            override fun unsubscribeContactState() = unsub("power")
        }

        // Occupancy, offered only when people are configured.
        if (PresenceWatcher.people(ctx).isNotEmpty()) {
            // Whether this tile exists is decided at build time. The people list and each status
            // are re-read per request, and any one person at home counts.
            list += object : Base(7, "Someone Home"), OccupancySensorAccessory {
                override fun getOccupancyDetected() = done(
                    if (PresenceWatcher.people(ctx).any { PresenceWatcher.status(it.ip) == "home" })
                        OccupancyDetectedEnum.DETECTED else OccupancyDetectedEnum.NOT_DETECTED)
                override fun subscribeOccupancyDetected(cb: HomekitCharacteristicChangeCallback) = sub("occupancy", cb)
                override fun unsubscribeOccupancyDetected() = unsub("occupancy")
            }
        }

        list += object : Base(8, "Defender Battery"), BatteryAccessory {
            private fun level(): Int {
                val i = batteryIntent(ctx)
                // Level is scaled to percent: level 45 with scale 50 gives 90. The scale is kept
                // at least 1, so a zero scale cannot divide by zero. With no broadcast the level
                // is 0.
                return if (i != null) i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0) * 100 /
                    i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1) else 0
            }
            override fun getBatteryLevel() = done(level())
            // Low at 20% or below, computed from the same percentage.
            override fun getLowBatteryState() = done(
                if (level() <= 20) StatusLowBatteryEnum.LOW
                else StatusLowBatteryEnum.NORMAL)
            // Charging uses the same plugged test as the Mains Power sensor.
            override fun getChargingState() = done(
                if ((batteryIntent(ctx)?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
                    ChargingStateEnum.CHARGING else ChargingStateEnum.NOT_CHARGING)
            override fun subscribeBatteryLevel(cb: HomekitCharacteristicChangeCallback) = sub("battery.level", cb)
            override fun subscribeLowBatteryState(cb: HomekitCharacteristicChangeCallback) = sub("battery.low", cb)
            override fun subscribeBatteryChargingState(cb: HomekitCharacteristicChangeCallback) = sub("battery.charging", cb)
            override fun unsubscribeBatteryLevel() = unsub("battery.level")
            override fun unsubscribeLowBatteryState() = unsub("battery.low")
            override fun unsubscribeBatteryChargingState() = unsub("battery.charging")
        }

        list += object : Base(9, "Ring Defender"), SwitchAccessory {
            // Held in memory only; starts false on every rebuild.
            @Volatile var on = false
            override fun getSwitchState() = done(on)
            override fun setSwitchState(state: Boolean): CompletableFuture<Void> {
                // Turning the switch on sounds the phone and flips it back off after 2 s with a
                // notification; turning it off does nothing.
                if (state) { on = true; Signals.sound(ctx); later(2_000) { on = false; changed("ring") } }
                return CompletableFuture.completedFuture(null)
            }
            override fun subscribeSwitchState(cb: HomekitCharacteristicChangeCallback) = sub("ring", cb)
            override fun unsubscribeSwitchState() = unsub("ring")
        }

        // BLE sensor readings as Home tiles, one per (address, metric).
        val ruleSeen = HashSet<String>()
        // HashSet.add returns false for a repeat, so duplicate (address, metric) rules produce one
        // accessory and no duplicate aid.
        BleWatch.rules(ctx)
            .filter { ruleSeen.add(it.address + it.metric) }
            .forEach { r ->
            val key = "ble.${r.address}.${r.metric}"
            // key also serves as the callback key and carries the "ble." prefix that
            // sensorsUpdated filters on.
            when (r.metric) {
                "tempC" -> list += object : Base(idFor(key), "${r.label} Temperature"), TemperatureSensorAccessory {
                    // No reading yet, or no tempC field, reports 0.0.
                    override fun getCurrentTemperature() = done(BleWatch.readings[r.address]?.optDouble("tempC", 0.0) ?: 0.0)
                    override fun subscribeCurrentTemperature(cb: HomekitCharacteristicChangeCallback) = sub(key, cb)
                    override fun unsubscribeCurrentTemperature() = unsub(key)
                    // The reported range is -40 to 100.
                    override fun getMaxCurrentTemperature() = 100.0
                    override fun getMinCurrentTemperature() = -40.0
                }
                "humidity" -> list += object : Base(idFor(key), "${r.label} Humidity"), HumiditySensorAccessory {
                    // No reading yet, or no humidity field, reports 0.0.
                    override fun getCurrentRelativeHumidity() = done(BleWatch.readings[r.address]?.optDouble("humidity", 0.0) ?: 0.0)
                    override fun subscribeCurrentRelativeHumidity(cb: HomekitCharacteristicChangeCallback) = sub(key, cb)
                    override fun unsubscribeCurrentRelativeHumidity() = unsub(key)
                }
                // Other metrics are not exposed.
            }
        }

        // Cameras
        HomeCameras.list(ctx).forEach { cam ->
            list += HomeCameras.accessory(ctx, cam)
        }
        // Camera accessories come from HomeCameras and are added last.
        return list
    }

    fun sensorsUpdated() {
        // Notifies only the BLE keys that currently have a subscriber.
        callbacks.keys.filter { it.startsWith("ble.") }.forEach { changed(it) }
    }
    fun occupancyChanged() { changed("occupancy") }

    private class Auth(val ctx: Context) : HomekitAuthInfo {
        /**
         * The identity and pairing list live in the same preferences file as the settings. Every
         * instance reads them afresh, so separate instances see the same data.
         */
        private val prefs: SharedPreferences = ctx.getSharedPreferences("homekit", Context.MODE_PRIVATE)

        init { // one-time: stable identity + fresh pin, persisted
            // The mac entry marks the identity as created. All values are written in one edit and
            // appear together. The setup id is 4 characters drawn from a 34-character alphabet.
            if (prefs.getString("mac", null) == null) {
                prefs.edit()
                    .putString("mac", HomekitServer.generateMac())
                    .putString("salt", HomekitServer.generateSalt().toString(16))
                    .putString("key", Base64.encodeToString(HomekitServer.generateKey(), Base64.NO_WRAP))
                    .putString("pin", HomekitServer.generatePin())
                    .putString("setupId",
                        // Letters I and O are left out of the alphabet.
                        (1..4).map {
                            "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789"[SecureRandom().nextInt(34)]
                        }.joinToString(""))
                    .apply()
            }
        }

        override fun getPin() = prefs.getString("pin", "")!!
        override fun getSetupId() = prefs.getString("setupId", "")!!
        override fun getMac() = prefs.getString("mac", "")!!
        /**
         * The salt is stored as hex text and parsed back with radix 16.
         */
        override fun getSalt(): BigInteger = BigInteger((prefs.getString("salt", "0")!!), 16)
        override fun getPrivateKey(): ByteArray = Base64.decode(prefs.getString("key", ""), Base64.NO_WRAP)

        /**
         * Pairings are one JSON object that maps each username to its base64 public key and admin
         * flag.
         */
        private fun users(): JSONObject = JSONObject(prefs.getString("users", "{}")!!)

        /**
         * Synchronized on this instance, so the read-modify-write of the users JSON isn't
         * interleaved with removeUser on the same instance. A repeated username overwrites its
         * entry.
         */
        @Synchronized
        override fun createUser(username: String, publicKey: ByteArray, isAdmin: Boolean) {
            val u = users().put(username, JSONObject()
                .put("key", Base64.encodeToString(publicKey, Base64.NO_WRAP))
                .put("admin", isAdmin))
            prefs.edit().putString("users", u.toString()).apply()
            // Every pairing adds a journal entry.
            Journal.add(ctx, "network", "Paired with Apple Home", null)
        }
        /**
         * Without an admin flag, the user is stored as admin.
         */
        override fun createUser(username: String, publicKey: ByteArray) {
            createUser(username, publicKey, true)
        }
        @Synchronized
        override fun removeUser(username: String) {
            // Removing an unknown name rewrites the list unchanged.
            prefs.edit().putString("users", users().also { it.remove(username) }.toString()).apply()
        }
        override fun listUsers(): Collection<String> = users().keys().asSequence().toList()
        /**
         * An unknown user gives null.
         */
        override fun getUserPublicKey(username: String): ByteArray? =
            users().optJSONObject(username)?.getString("key")?.let {
                Base64.decode(it, Base64.NO_WRAP)
            }
        /**
         * An unknown user, or an entry without an admin field, counts as non-admin.
         */
        override fun userIsAdmin(username: String): Boolean =
            users().optJSONObject(username)?.optBoolean("admin") ?: false
        /**
         * The same test that paired applies from outside.
         */
        override fun hasUser(): Boolean = users().length() > 0
    }
}
