/*
 * Records phone sensor readings, GNSS and location summaries, WiFi changes and a place marker into
 * one CSV for a set number of minutes, and keeps a separate JSON file of user labels. start sets a
 * deadline in until and opens the writer. It then registers every listener on one private
 * HandlerThread, so all rows are written from that thread. A 10-second loop on the same thread
 * flushes the file and calls stop once the deadline has passed. stop can also be called directly;
 * it releases everything and pulls the deadline back to now.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import org.json.JSONObject

/**
 * The motion/context lab: a timed recorder that captures the raw on-device
 * signals (IMU at ~50 Hz, a GNSS summary, location, WiFi snapshots, the
 * Places place-id) into one CSV, plus a labels sidecar for the ground truth
 * ("i was walking now"). The Maps-off gate blocks start.
 */
object MotionLab {

    /**
     * The writer and the registered callbacks are kept here only so that stop can release them;
     * start's own row helper writes through its captured local copy.
     */
    private var out: BufferedWriter? = null
    private var thread: HandlerThread? = null
    private var listener: SensorEventListener? = null
    private var gnss: GnssStatus.Callback? = null
    private var loc: LocationListener? = null

    /**
     * These are read by status from other threads, hence volatile; until alone decides whether
     * recording is active.
     */
    @Volatile private var started = 0L
    @Volatile private var until = 0L
    @Volatile private var lines = 0L

    /** BSSIDs seen in the previous WiFi snapshot. */
    @Volatile private var lastWifi = emptySet<String>()

    val active: Boolean get() = System.currentTimeMillis() < until
    private fun file(ctx: Context) = File(ctx.filesDir, "motionlab.csv")
    private fun labelsFile(ctx: Context) = File(ctx.filesDir, "motionlab-labels.json")

    @Synchronized
    fun start(ctx: Context, minutes: Int): Report {
        // A refused start returns before stop, so any recording already running is left untouched.
        if (Protected.mapsPeopleOff(ctx)) return Protected.refused()
        // Restarting first tears down the previous session, so listeners are never registered
        // twice and the old writer is closed.
        stop(ctx)
        val app = ctx.applicationContext
        // The multiplication uses a Long, so large minute counts cannot overflow Int; for example,
        // 5 minutes gives until = started + 300000.
        started = System.currentTimeMillis(); until = started + minutes * 60_000L
        // Labels belong to a single recording and are cleared only here.
        lines = 0; labelsFile(app).delete()
        val w = file(app).bufferedWriter()
        out = w
        w.write("t,type,a,b,c\n")
        val ht = HandlerThread("bridavex-motionlab").apply { start() }; thread = ht
        val h = Handler(ht.looper)
        // Each row fills the columns t,type,a,b,c, with unused columns set to 0. A failed write is
        // swallowed and is not counted in lines.
        fun row(type: String, a: Number, b: Number = 0, c: Number = 0) {
            runCatching { w.write("${System.currentTimeMillis()},$type,$a,$b,$c\n"); lines++ }
        }
        val sm = app.getSystemService(SensorManager::class.java)
        val l = object : SensorEventListener {
            override fun onAccuracyChanged(s: Sensor, accuracy: Int) {}
            override fun onSensorChanged(e: SensorEvent) {
                // Events can still arrive after the deadline, until the periodic loop calls stop.
                if (!active) return
                when (e.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> row("A", e.values[0], e.values[1], e.values[2])
                    Sensor.TYPE_GYROSCOPE -> row("G", e.values[0], e.values[1], e.values[2])
                    Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> row("M", e.values[0], e.values[1], e.values[2])
                    Sensor.TYPE_LIGHT -> row("L", e.values[0])
                }
            }
        }
        listener = l
        // The sampling period is given in microseconds: 20000 µs is about 50 Hz.
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(l, it, 20_000, h) }
        sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sm.registerListener(l, it, 20_000, h) }
        sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)?.let { sm.registerListener(l, it, SensorManager.SENSOR_DELAY_FASTEST, h) }
        sm.getDefaultSensor(Sensor.TYPE_LIGHT)?.let { sm.registerListener(l, it, SensorManager.SENSOR_DELAY_NORMAL, h) }
        val lm = app.getSystemService(LocationManager::class.java)
        // If GNSS or location registration throws, for example without location permission, only a
        // warning is logged and the sensor and WiFi recording go on.
        runCatching {
            val g = object : GnssStatus.Callback() {
                override fun onSatelliteStatusChanged(s: GnssStatus) {
                    if (!active) return
                    val cn0 = (0 until s.satelliteCount).map { s.getCn0DbHz(it) }
                    val used = (0 until s.satelliteCount).count { s.usedInFix(it) }
                    // The S row holds satellites used in the fix, the mean C/N0 of the four
                    // strongest, and the total count. For C/N0 values 40,35,30,28,20 the mean is
                    // 33.25. With no satellites the average is NaN, so 0.0 is written.
                    row("S", used, cn0.sortedDescending().take(4).average().takeIf { !it.isNaN() } ?: 0.0, s.satelliteCount)
                }
            }.also { gnss = it }
            lm.registerGnssStatusCallback(g, h)
            // This asks for a fix at most once a second, with no minimum distance. The row holds
            // speed, accuracy, and 1 or 0 for whether a speed was reported.
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f,
                LocationListener { p -> if (active) row("V", p.speed, p.accuracy, if (p.hasSpeed()) 1 else 0) }
                    .also { loc = it },
                ht.looper,
            )
        }.onFailure { Log.w("BridavexLink", "motionlab: no GPS (${it.javaClass.simpleName})") }
        // The loop runs once straight away and then every 10 s. It is also what ends a timed
        // recording.
        h.post(object : Runnable {
            override fun run() {
                if (!active) { stop(app); return }
                WifiSense.requestScan(app)
                // This converts milliseconds to microseconds to match ScanResult.timestamp, so
                // only results seen in the last 60 s are kept.
                val nowUs = SystemClock.elapsedRealtime() * 1000
                val res = runCatching { app.getSystemService(WifiManager::class.java).scanResults ?: emptyList() }
                    .getOrDefault(emptyList())
                val set = res.filter { nowUs - it.timestamp < 60_000_000L }.map { it.BSSID }.toSet()
                // For a previous snapshot {x,y} and a current {y,z,w}, the row holds a = 3 and b =
                // 2 new BSSIDs.
                row("W", set.size, (set - lastWifi).size, set.size - set.intersect(lastWifi).size)
                lastWifi = set
                val pid = Places.currentId
                // Only the hash of the place id is stored, or 0 when there is none.
                row("P", pid?.hashCode() ?: 0)
                // The flush makes the bytes figure in status grow during a recording.
                runCatching { w.flush() }
                h.postDelayed(this, 10_000)
            }
        })
        Log.i("BridavexLink", "motionlab: recording $minutes min")
        return status(app)
    }

    @Synchronized
    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        listener?.let { app.getSystemService(SensorManager::class.java).unregisterListener(it) }; listener = null
        val lm = app.getSystemService(LocationManager::class.java)
        gnss?.let { runCatching { lm.unregisterGnssStatusCallback(it) } }; gnss = null
        loc?.let { runCatching { lm.removeUpdates(it) } }; loc = null
        runCatching { out?.flush(); out?.close() }
        out = null
        // Messages already queued may still run after quitSafely; their writes hit the closed
        // writer and are swallowed by row.
        thread?.quitSafely(); thread = null
        // The deadline is only ever pulled back, never extended.
        if (until > System.currentTimeMillis()) until = System.currentTimeMillis()
    }

    /** The ground truth: merged into the labels file, never touched by stop. */
    fun labels(ctx: Context, body: String): Report {
        // A body that is not valid JSON leaves the labels file unchanged.
        val add = runCatching { JSONObject(body) }.getOrNull()
            ?: return Report("Bad labels.", JSONObject().put("ok", false))
        val f = labelsFile(ctx)
        val cur = runCatching { JSONObject(f.readText()) }.getOrNull() ?: JSONObject()
        // Incoming keys overwrite existing ones: {"a":1} merged with {"a":2,"b":3} gives
        // {"a":2,"b":3}.
        add.keys().forEach { cur.put(it, add.get(it)) }
        f.writeText(cur.toString())
        return Report("Labels saved.", JSONObject().put("ok", true))
    }

    /**
     * File.length() gives 0 when no recording file exists yet.
     */
    fun status(ctx: Context) = Report(
        if (active) "Recording." else "Not recording.",
        JSONObject().put("active", active).put("startedAt", started).put("until", until)
            .put("lines", lines).put("bytes", file(ctx).length()),
    )
}
