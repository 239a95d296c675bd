/*
 * Starts and stops a set of background alert watchers from one singleton. On start it registers a
 * power and battery receiver and a screen-on receiver, starts the other watchers, and runs a
 * per-minute tick thread. A separate noise thread turns microphone buffers into a decibel level
 * and sends an alert with a clip. Receivers run on the main thread, while the tick and noise
 * threads are separate, so the fields read across threads are volatile. A null check or a liveness
 * check guards each registration and thread, so calling start again does not duplicate them; stop
 * undoes the receiver and the threads.
 */
package dev.a17.bridavex.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Owns the alert watchers' lifetime. */
object AlertsEngine {

    /** Latest microphone level (dBFS). */
    @Volatile var level: Double = -90.0
        /**
         * Only the noise thread writes this, and it drops back to -90 when that thread ends.
         */
        private set

    /**
     * Set when watchNoise begins; cleared in its finally block and again by stop.
     */
    @Volatile var watchingNoise = false
        private set

    /**
     * Non-null means the power receiver is registered, which keeps repeated start calls from
     * registering it twice.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Replaced only by refreshNoise, and only when no earlier thread is still alive.
     */
    @Volatile private var noiseThread: Thread? = null
    @Volatile private var ticker: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    /** Low-battery step already announced; re-arms when the charger goes
     *  back on. */
    private var lowAlerted = 100

    /**
     * The null check in start keeps this screen-on receiver to a single registration.
     */
    private var screenRx: BroadcastReceiver? = null

    fun start(ctx: Context) {
        val app = ctx.applicationContext
        Journal.app = app

        if (receiver == null) {
            val power = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) = onPower(app, i)
            }
            receiver = power
            app.registerReceiver(power, IntentFilter().apply {
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction(Intent.ACTION_POWER_CONNECTED)
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so onPower gets the current
                // battery state right after registration.
                addAction(Intent.ACTION_BATTERY_CHANGED)
            })
        }

        // Was plugged before and is unplugged now: re-check after 20 s and
        // report if power is still gone.
        if (AlertSettings.power(app)
            && PowerWatch.wasPlugged(app) && PowerWatch.unplugged(app)
        ) {
            main.postDelayed({
                if (PowerWatch.unplugged(app)) PowerWatch.onUnplugged(app)
            }, 20_000L)
        }

        refreshNoise(app)
        PresenceWatcher.refresh(app)
        BleWatch.refresh(app)
        // A throw from a call wrapped in runCatching is swallowed, so startup carries on. The
        // unwrapped calls here would instead throw out of start and skip every step after them.
        runCatching { SensorWatch.refresh(app) }
        runCatching { BlinkLink.start(app) }
        runCatching { CsiLink.start(app) }
        runCatching { NestLink.start(app) }
        runCatching { IpCams.start(app) }
        runCatching { Sentry.refresh(app) }
        PowerSense.start(app)
        QuakeWatch.refresh(app)
        WifiBle.refresh(app)
        runCatching { DoorBeacon.refresh(app) }
        runCatching { SkyWatch.refresh(app) }

        if (screenRx == null) {
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) = StickReadyActivity.screenOn(app)
            }
            app.registerReceiver(rx, IntentFilter(Intent.ACTION_SCREEN_ON))
            screenRx = rx
        }
        // Bridge startup runs on its own thread, off the main thread.
        Thread({ HomeBridge.refresh(app) }, "bridavex-homekit-start").start()

        // Runs the per-minute ticks until interrupted.
        val t = ticker
        // Starts a new ticker only when none exists or the old one has died.
        if (t == null || !t.isAlive) {
            val thread = Thread({
                try {
                    // Each tick is wrapped so one failing watcher can't stop the rest. The loop
                    // sleeps after all of them, so one round takes 60 s plus however long the
                    // ticks ran.
                    while (!Thread.currentThread().isInterrupted) {
                        runCatching { Modes.tick(app) }
                        runCatching { Outages.tick(app) }
                        runCatching { NewDevices.tick(app) }
                        runCatching { NetQuality.tick(app) }
                        runCatching { BleMemory.tick(app) }
                        runCatching { Places.tick(app) }
                        runCatching { Protected.tick(app) }
                        runCatching { WifiBle.refresh(app) }
                        runCatching { WeekReport.tick(app) }
                        runCatching { PowerSense.learn(app) }
                        Thread.sleep(60_000)
                    }
                } catch (_: InterruptedException) {
                }
            }, "bridavex-tick")
            thread.start()
            ticker = thread
        }
    }

    fun stop(ctx: Context) {
        PresenceWatcher.stop()
        MachineWatcher.stop(ctx)
        // The interrupt makes the sleep throw InterruptedException, which the catch swallows, so
        // the thread ends.
        ticker?.interrupt()
        ticker = null
        PowerSense.stop(ctx)
        HomeBridge.stop()
        BleWatch.refresh(ctx)
        // unregisterReceiver throws if the receiver was never registered, so the call is wrapped.
        receiver?.let { runCatching { ctx.applicationContext.unregisterReceiver(it) } }
        receiver = null
        screenRx?.let { runCatching { ctx.applicationContext.unregisterReceiver(it) } }
        screenRx = null
        noiseThread?.interrupt()
        noiseThread = null
        watchingNoise = false
        SmokeAlarm.stop()
        SkyWatch.stop()
    }

    // ---- power + battery ----

    private fun battery(i: Intent): Int {
        // A missing level gives -1, which yields -1 at the default scale. Scale is kept at 1 or
        // more to avoid dividing by zero. Example: level 37, scale 50 gives 74.
        val l = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val s = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        return l * 100 / s
    }

    private fun onPower(ctx: Context, i: Intent) {
        if (i.action != Intent.ACTION_BATTERY_CHANGED) HomeBridge.powerChanged()
        if (i.action == Intent.ACTION_BATTERY_CHANGED) {
            // The plugged state is recorded before the settings check, so PowerWatch stays current
            // even while power alerts are off.
            PowerWatch.remember(ctx, i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
        }
        if (i.action == Intent.ACTION_POWER_CONNECTED
            || i.action == Intent.ACTION_POWER_DISCONNECTED
        ) {
            QuakeWatch.refresh(ctx)
            SensorWatch.powerChanged(ctx)
        }

        if (!AlertSettings.power(ctx)) return
        when (i.action) {
            Intent.ACTION_POWER_CONNECTED -> {
                lowAlerted = 100 // recharged: re-arm the low-battery steps
                PowerWatch.onPlugged(ctx)
            }
            Intent.ACTION_POWER_DISCONNECTED -> {
                // Report only if power is still gone 20 seconds later.
                main.postDelayed({
                    if (PowerWatch.unplugged(ctx)) PowerWatch.onUnplugged(ctx)
                }, 20_000L)
            }
            Intent.ACTION_BATTERY_CHANGED -> {
                val pct = battery(i)
                val plugged = i.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0
                if (plugged) {
                    // Plugged in, the low-battery steps re-arm above 55%, or above 25% outside
                    // storm mode. In storm mode at 40%, lowAlerted keeps its value.
                    if (pct > 55 || (pct > 25 && !Modes.storm(ctx))) {
                        lowAlerted = 100
                        return
                    }
                } else for (mark in Modes.batteryMarks(ctx)) {
                    if (pct <= mark && lowAlerted > mark) {
                        lowAlerted = mark
                        Ntfy.send(ctx, "Defender battery low",
                            "$pct% left. Plug it in to keep Defender Link running.",
                            priority = if (mark == 10) 4 else 3,
                            tags = listOf("battery"),
                            event = if (mark <= 10) "battery-critical" else null)
                    }
                }
            }
        }
    }

    // ---- noise watcher ----
    // Listens while the sound alert or a mode needs decibels, stopped otherwise.

    /** (Re)start or stop the listener to match current demand. */
    fun refreshNoise(ctx: Context) {
        runCatching { SmokeAlarm.refresh(ctx) }
        // The sound alert counts only when modes allow sound; a mode needing decibels wants the
        // mic on its own.
        val want = (AlertSettings.noise(ctx) && Modes.soundAllowed(ctx)) || Modes.needsNoise(ctx)
        // Even when wanted, listening needs the mic to be ready and permitted.
        val ready = want && LinkState.micReady && MicHub.permitted(ctx)
        val current = noiseThread
        // When ready and a listener is already alive, nothing changes.
        if (ready && (current == null || !current.isAlive)) {
            val t = Thread({ watchNoise(ctx.applicationContext) }, "bridavex-noise")
            t.start()
            noiseThread = t
        } else if (!ready) {
            // The loop sees the interrupt flag within one 3 s poll timeout and exits through
            // finally.
            noiseThread?.interrupt(); noiseThread = null
        }
    }

    private fun watchNoise(ctx: Context) {
        // The lease is always released in the finally block.
        val lease = MicHub.subscribe(true)
        watchingNoise = true

        // pre holds the last 125 buffers as pre-roll; window holds loud or quiet flags for the
        // last 25 buffers.
        val pre = ArrayDeque<ByteArray>()
        val window = ArrayDeque<Boolean>()
        var lastTriggerMs = 0L
        try {
            while (!Thread.currentThread().isInterrupted) {
                val buf = lease.poll(3, TimeUnit.SECONDS) ?: continue
                val db = dbfs(buf)
                level = db
                pre.addLast(buf)
                if (pre.size > 125) pre.removeFirst()
                window.addLast(db >= Modes.noiseDb(ctx))
                if (window.size > 25) window.removeFirst()

                val over = window.count { it }
                // An alert needs at least 8 of the last 25 buffers at or above the mode threshold,
                // and the cooldown must have passed. lastTriggerMs starts at 0, so the first
                // trigger is gated only by loudness.
                if (over >= 8 && System.currentTimeMillis() - lastTriggerMs > Modes.noiseCooldownMs(ctx)) {
                    lastTriggerMs = System.currentTimeMillis()
                    val ts = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                    // Peak starts from the pre-roll and then takes in the aftermath buffers.
                    var peak = pre.maxOf { dbfs(it) }
                    val clip = ByteArrayOutputStream()
                    pre.forEach { clip.write(it) }
                    repeat(125) { // then 10 s of aftermath
                        // An empty poll skips only that one step. The loop still runs 125 times,
                        // so the aftermath can take up to 125 s to collect.
                        val b = lease.poll(1, TimeUnit.SECONDS) ?: return@repeat
                        clip.write(b)
                        peak = maxOf(peak, dbfs(b))
                    }
                    // Save the clip; a failed save still sends the alert.
                    val file = runCatching { Clips.save(ctx, clip.toByteArray()) }.getOrNull()
                    // With no reachable host, base is null and the alert goes out without
                    // attachments or playback links.
                    val base = reachableHost(ctx)?.let { "http://$it:${LocalApi.PORT}/clips/" }
                    // A photo too when the mode wants one.
                    val pic = if (Modes.wantsPhoto(ctx)) Clips.photo(ctx) else null
                    val mode = Modes.active(ctx).joinToString { it.title }
                    Ntfy.send(ctx, "Loud sound near Defender",
                        "Peak ${peak.toInt()} dB at $ts${if (mode.isNotEmpty()) " ($mode)" else ""}. " +
                            "Tap to hear 10 seconds${if (tailnetIp() == null) " (works on your home Wi-Fi)" else ""}.",
                        priority = 4, tags = listOf("loud_sound"),
                        attach = if (base != null && file != null) "$base$file.wav" else null,
                        click = if (base != null && pic != null) "$base$pic.jpg" else null,
                        actions = listOfNotNull(
                            if (base != null && file != null) "view, Hear 10 s, $base$file.wav" else null,
                            if (base != null && pic != null) "view, Photo, $base$pic.jpg" else null,
                            "view, Live view, bridavex://eyes").joinToString("; "),
                        event = "sound")
                    // Both buffers are cleared, so the next alert needs 8 fresh loud buffers and
                    // never reuses audio already sent.
                    window.clear(); pre.clear()
                }
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            // Any other exception ends listening; it resumes only on the next refreshNoise call.
            Log.w("BridavexLink", "noise watcher failed: ${e.javaClass.simpleName}")
        } finally {
            MicHub.unsubscribe(lease)
            // Resetting here keeps readers from seeing a stale level after the thread ends.
            watchingNoise = false; level = -90.0
            Log.i("BridavexLink", "noise watcher stopped")
        }
    }

}
