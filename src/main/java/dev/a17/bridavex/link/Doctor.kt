/*
 * Runs a fixed set of device self-checks and turns them into a report with a suggested first fix.
 * checks reads the sticky battery broadcast, Wi-Fi info, free storage, runtime permissions and
 * flags from Outages, Cloud and LinkState, giving one Check per condition. json runs checks and,
 * when two or more fail, asks Cloud.jev which failure to put first. Otherwise, or if that call
 * fails, it uses the first failure in list order, and it returns a summary line plus a JSON body
 * as a Report.
 */
package dev.a17.bridavex.link

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.PowerManager
import org.json.JSONArray
import org.json.JSONObject

/** Self-diagnosis: each check has a plain fix. */
object Doctor {
    /**
     * ok is true when the check passes; title and fix describe the failure, but every check
     * carries them into the JSON.
     */
    data class Check(val id: String, val ok: Boolean, val title: String, val fix: String)

    fun checks(ctx: Context): List<Check> {
        fun granted(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        /**
         * Passing a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
         * broadcast without subscribing; if it is null, the checks see unplugged, 100% and 0 °C.
         */
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        /**
         * Level is scaled to a percentage, with the scale kept at least 1 to avoid division by
         * zero; level 37 at scale 50 gives 74.
         */
        val pct = bat?.let {
            it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                    it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        } ?: 100
        /**
         * The battery temperature arrives in tenths of a degree, so 415 becomes 41.5 and still
         * passes the 42 °C limit.
         */
        val temp = (bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
        val wifi = lanInfo(ctx)
        /**
         * Decimal gigabytes of usable space in the app's files directory, so the storage check
         * needs more than 10^9 bytes.
         */
        val storageGb = ctx.filesDir.usableSpace / 1_000_000_000.0
        /**
         * List order matters: json falls back to the earliest failure here. The charger check
         * passes when plugged in or above 50%, so exactly 50% on battery fails.
         */
        return listOf(
            Check("wifi", wifi?.onWifi == true, "Defender isn't on Wi-Fi",
                "On Defender: Settings → Wi-Fi, or from your iPhone: Wi-Fi → send it a network (Bluetooth or sound)."),
            Check("internet", Outages.wifiDownSince == 0L && wifi != null,
                "Defender has no internet",
                "Check the router (its lights, restart it). If the Wi-Fi works on other devices, forget and rejoin it on Defender."),
            Check("cloud", Cloud.url(ctx) != null && Cloud.connected,
                "Defender can't reach Defender cloud",
                "Alerts wait until it's back. If the internet works, open the Defender app on it once; if it persists, write to support."),
            Check("battery-limit",
                ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName),
                "Android may put Defender to sleep",
                "On Defender: open the app → Your iPhone → Unrestricted battery → Allow."),
            Check("notifications", granted(Manifest.permission.POST_NOTIFICATIONS),
                "Defender can't show its own notice",
                "On Defender: open the app and allow notifications (it keeps it running)."),
            Check("camera", granted(Manifest.permission.CAMERA) && LinkState.camReady,
                "The camera isn't available to Defender",
                "On Defender: open the app once (after a restart Android pauses the camera); allow the camera if it asks."),
            Check("microphone", granted(Manifest.permission.RECORD_AUDIO) && LinkState.micReady,
                "The microphone isn't available to Defender",
                "On Defender: open the app once; allow the microphone if it asks."),
            Check("charger", plugged || pct > 50, "Defender is on battery ($pct%)",
                "Plug it in where it stays: it's meant to live on its charger."),
            Check("heat", temp < 42.0, "Defender is hot (${temp.toInt()} °C)",
                "Move it out of the sun and away from heat, somewhere it can breathe."),
            Check("storage", storageGb > 1.0, "Defender is almost out of space",
                "Delete old recordings from the iPhone app (Record) or free space on the phone."),
        )
    }

    /**
     * Structured report. With two or more failures, the cloud is asked which one to fix first;
     * otherwise, or if that gives no known ID, it stays on the first failure.
     */
    fun json(ctx: Context): Report {
        val all = checks(ctx)
        val fails = all.filter { !it.ok }
        var first: Check? = fails.firstOrNull()
        var conf: Double? = null
        // With a single failure there is nothing to rank, so no cloud call is made.
        if (fails.size >= 2) {
            try {
                // Passing checks are listed as "fine" too, so the ranking sees the whole picture
                // and not only the failures.
                val state = "A home-guard phone checked itself. Results:\n" +
                    all.joinToString("\n") { "- ${it.id}: ${if (it.ok) "fine" else "PROBLEM: ${it.title}"}" }
                val combined = JSONObject().apply {
                    put("first", JSONObject().apply {
                        put("type", "choice")
                        put("instructions", "Which ONE problem should the owner fix first, the root cause that may also explain the others?")
                        // The options are keyed by check id, so the returned choice can be matched
                        // back to a Check.
                        put("criteria", JSONObject().apply { for (c in fails) put(c.id, c.title) })
                    })
                }
                val res = Cloud.jev(JSONObject().apply { put("state", state); put("questions", combined) })
                val f = res?.optJSONObject("answers")?.optJSONObject("first")
                val pick = f?.optString("choice")
                // A choice that names no current failure is ignored, leaving first on the
                // list-order fallback and conf null.
                val chosen = fails.firstOrNull { it.id == pick }
                if (f != null && chosen != null) { first = chosen; conf = f.optDouble("confidence").takeIf { it.isFinite() } }
            } catch (_: Throwable) { /* sigue con el primero de impacto */ }
        }
        // With no failures first is null, so the summary is the all-good sentence and first and
        // confidence become JSON null.
        val summary = first?.let { "Fix first: ${it.title}." } ?: "All good: Defender is set up right."
        val checks = JSONArray()
        for (c in all) checks.put(JSONObject()
            .put("id", c.id).put("ok", c.ok).put("title", c.title).put("fix", c.fix))
        val body = JSONObject()
            .put("ok", fails.isEmpty())
            .put("first", first?.id ?: JSONObject.NULL)
            .put("confidence", conf ?: JSONObject.NULL)
            .put("checks", checks)
        return Report(summary, body)
    }
}
