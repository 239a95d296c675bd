package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONObject
import kotlin.math.abs

/**
 * Per-trigger sensitivity — a 1–5 level per detector, 1 least and 5 most
 * sensitive, 3 by default. Settings stored before levels existed map to the
 * nearest level.
 */
object Tuning {
    /** Triggers with a sensitivity knob. */
    val TRIGGERS = listOf("sound", "motion", "door", "moved", "powercut", "tracker")

    // Level → parameter, 1…5 least → most sensitive, 3 = the default.
    // Sound: dB threshold.
    private val SOUND_DB = intArrayOf(12, 9, 6, 3, 1)
    // Motion: pixel share.
    private val MOTION = doubleArrayOf(0.08, 0.04, 0.02, 0.012, 0.006)
    // Door watch: field change (µT).
    private val DOOR_UT = floatArrayOf(35f, 25f, 15f, 10f, 6f)
    // Bag guard: tilt (degrees).
    private val TILT = floatArrayOf(30f, 22f, 15f, 10f, 6f)
    // Bag guard: jolt.
    private val JOLT = floatArrayOf(6f, 4.5f, 3f, 2f, 1.3f)
    // Power-cut: area share.
    private val AREA = doubleArrayOf(0.60, 0.45, 0.30, 0.22, 0.15)
    // Tracker gap, minutes, least → most eager.
    private val TRACKER_MIN = intArrayOf(60, 45, 30, 20, 20)

    // Spoken names of the triggers that less_sensitive can step down.
    private val SAYS = mapOf(
        "sound" to "Sound alerts",
        "motion" to "Camera movement",
        "door" to "Door watch",
        "moved" to "Bag guard",
        "powercut" to "Power-cut detection",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("tuning", Context.MODE_PRIVATE)

    /** 1–5; default 3 unless the trigger was tuned before levels existed —
     *  each old per-detector setting maps to the nearest level on its detector's
     *  own scale (sound uses its own old knob). Tracker never had an old knob. */
    fun level(ctx: Context, trigger: String): Int {
        val p = prefs(ctx)
        // Unset or out of range: fall back to the old per-detector setting.
        val stored: Int? = p.getInt("" + trigger, 0).takeIf { it in 1..5 }
        if (stored != null) return stored
        return legacy(ctx, trigger)
    }

    /** Validated set: unknown triggers refuse, levels clamp into 1…5. Returns
     *  speech to confirm with, plus the fresh readout. */
    fun setLevel(ctx: Context, trigger: String, level: Int): Report {
        if (trigger !in TRIGGERS) return Report("Unknown trigger.", JSONObject().put("", false))
        prefs(ctx).edit().putInt("" + trigger, level.coerceIn(1, 5)).apply()
        // The old sound setting no longer applies once a level is set.
        if (trigger == "sound") AlertSettings.clearRawNoise(ctx)
        return Report("Saved.", json(ctx))
    }

    fun json(ctx: Context) = JSONObject().apply {
        for (t in TRIGGERS) put(t, level(ctx, t))
    }

    // Detector thresholds at the current level.
    private fun levelIndex(ctx: Context, trigger: String) = level(ctx, trigger) - 1
    fun noiseDb(ctx: Context) = SOUND_DB[levelIndex(ctx, "sound")]
    fun motionShare(ctx: Context) = MOTION[levelIndex(ctx, "motion")]
    fun doorUt(ctx: Context) = DOOR_UT[levelIndex(ctx, "door")]
    fun tiltDeg(ctx: Context) = TILT[levelIndex(ctx, "moved")]
    fun jolt(ctx: Context) = JOLT[levelIndex(ctx, "moved")]
    fun areaShare(ctx: Context) = AREA[levelIndex(ctx, "powercut")]
    fun trackerMs(ctx: Context) = TRACKER_MIN[levelIndex(ctx, "tracker")] * 60_000L

    /** Level from the settings stored before levels existed — read without
     *  writing back. */
    private fun legacy(ctx: Context, trigger: String): Int {
        val p = prefs(ctx)
        return when (trigger) {
            "sound" -> {
                val db = AlertSettings.rawNoiseDb(ctx) ?: return 3
                nearest(db.toDouble(), SOUND_DB.map(Int::toDouble))
            }
            "motion" ->
                if (!p.contains("motionShare")) 3
                else nearest(p.getFloat("motionShare", 0.02f).toDouble(), MOTION.toList())
            "door" ->
                if (!p.contains("doorUt")) 3
                else nearest(p.getFloat("doorUt", 15f).toDouble(), DOOR_UT.map(Float::toDouble))
            "moved" ->
                if (!p.contains("")) 3
                else nearest(p.getFloat("", 15f).toDouble(), TILT.map(Float::toDouble))
            // Each recorded false alarm is one step less sensitive.
            "powercut" -> (3 - PowerSense.falseAlarms(ctx)).coerceIn(1, 3)
            else -> 3     // tracker had no old knob
        }
    }

    /** Nearest rail position (1-based); the first one wins a tie. */
    private fun nearest(value: Double, rail: List<Double>) =
        rail.indices.minBy { abs(rail[it] - value) }.plus(1)

    /** Makes the trigger behind a false alarm one step less sensitive and says
     *  so; triggers without a knob get a thanks. */
    fun lessSensitive(ctx: Context, event: String?): String {
        if (event !in SAYS) {
            return "Thanks: Defender keeps count of false alarms to improve."
        }
        val lvl = level(ctx, event!!)
        if (lvl <= 1) {
            return "${SAYS[event]} is already at its least sensitive. If it still " +
                "misfires, move Defender or tell us."
        }
        setLevel(ctx, event, lvl - 1)
        return "${SAYS[event]} is one step less sensitive now. Change it in " +
            "Settings → Alerts → Sensitivity."
    }

    /** Back to the defaults, dropping the older per-detector settings too. */
    fun reset(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        AlertSettings.clearRawNoise(ctx)
        PowerSense.clearFalseAlarms(ctx)
    }
}
