/*
 * Tracks whether Defender is on mains power and decides, when it goes onto battery and later comes
 * back, whether this was a power cut at home or just an unplug. onUnplugged rules out the cases
 * where the Wi-Fi is still up or Defender is away from home, and otherwise opens a cut in
 * cutSince. onPlugged and wifiBackWhileUnplugged close that cut, check it with
 * PowerCutLogic.confirmedAtHome, and then send a notification or a journal entry. unplugAlerted
 * records that an unplug was logged as not being a cut, so that plugging in again only adds a
 * journal line. The state is written from background threads and read from others, hence
 * @Volatile.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import java.util.Date
import kotlin.math.abs

/**
 * Vigila la alimentación de Defender: distingue un corte de luz en casa de
 * un desenchufe con el Wi-Fi arriba o lejos de casa.
 */
object PowerWatch {
    /** Momento del corte en curso, o 0 si no hay. */
    @Volatile var cutSince = 0L
        private set
    @Volatile var unplugAt = 0L
        private set
    @Volatile private var unplugAlerted = false

    /** ¿Estaba enchufado la última vez que se supo? */
    fun wasPlugged(ctx: Context): Boolean =
        ctx.getSharedPreferences("power", Context.MODE_PRIVATE).getBoolean("plugged", false)
    /**
     * The default is the opposite of plugged, so the preference is written when the key is missing
     * or the state has changed, and never otherwise.
     */
    fun remember(ctx: Context, plugged: Boolean) {
        val p = ctx.getSharedPreferences("power", Context.MODE_PRIVATE)
        if (p.getBoolean("plugged", !plugged) != plugged) p.edit().putBoolean("plugged", plugged).apply()
    }

    /** Lee el broadcast fijo de batería; sin él, se da por desenchufado. */
    fun unplugged(ctx: Context): Boolean =
        (ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) == 0

    /**
     * Percentage computed as level·100/scale, with the scale kept at least 1; for example 45 out
     * of 50 gives 90. It returns -1 when there is no sticky broadcast.
     */
    private fun level(ctx: Context): Int {
        val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        return b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
            b.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
    }

    /** Horas de batería que quedan al consumo actual; null si los valores no
     *  tienen sentido. */
    fun hoursLeft(ctx: Context): Double? {
        val bm = ctx.getSystemService(BatteryManager::class.java)
        val cap = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            .takeIf { it > 0 } ?: return null
        val ua = abs(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW))
            .takeIf { it > 0 } ?: return null
        // Algunos equipos dan mA, otros µA: los valores pequeños se pasan a µA.
        val microamps = if (ua < 10_000) ua * 1000 else ua
        // The charge counter is in µAh, so dividing it by the current in µA gives hours: 3,000,000
        // µAh at 500,000 µA is 6 h. A reading of 500 is taken as mA and becomes 500,000 µA.
        // Results outside 0.3–300 h give null.
        val h = cap.toDouble() / microamps
        return h.takeIf { it in 0.3..300.0 }
    }
    private fun estimate(ctx: Context): String {
        val h = hoursLeft(ctx) ?: return ""
        // Below 1.5 h the time is shown in minutes, so 1.2 h becomes "72 min"; 5.0 h becomes "5
        // h".
        val s = if (h < 1.5) "%.0f min".format(h * 60) else "%.0f h".format(h)
        return " About $s left at the current drain."
    }

    fun onUnplugged(ctx: Context) {
        // The unplug is stamped 20 s before this call; that stamp becomes cutSince and the start
        // of every later time range.
        unplugAt = System.currentTimeMillis() - 20_000
        // Runs on its own thread because lanInfo and the internet check are done on the caller's
        // thread here and may block.
        Thread({
            // Wi-Fi e internet siguen: no es un corte de luz.
            val lan = lanInfo(ctx)
            if (lan != null && lan.onWifi && Outages.internetOk()) {
                // Marks the unplug as already explained, so onPlugged only adds the "charging
                // again" line.
                unplugAlerted = true
                Journal.add(ctx, "power", "Defender unplugged",
                    "On battery at ${level(ctx)}%, the Wi-Fi still up: not a power cut." +
                        estimate(ctx))
                return@Thread
            }
            // Lejos de casa: tampoco.
            if (!Home.wasHome(ctx) && Places.where(ctx).first != PlaceLogic.Where.HOME) {
                unplugAlerted = true
                Journal.add(ctx, "power", "Defender unplugged",
                    "On battery at ${level(ctx)}%, away from home." + estimate(ctx))
                return@Thread
            }
            // Reached only when neither explanation applies, so only this path opens a cut for
            // onPlugged or wifiBackWhileUnplugged to close.
            cutSince = unplugAt
            Log.i("BridavexLink", "power: likely a power cut")
        }, "bridavex-power").start()
    }

    fun onPlugged(ctx: Context) {
        // Taken before the wait below, so the cut ends at plug-in, not when the Wi-Fi comes back.
        val now = System.currentTimeMillis()
        if (cutSince > 0) {
            // Cleared at once, so a second plug event before the thread finishes does not handle
            // the same cut twice.
            val since = cutSince.also { cutSince = 0 }
            Thread({
                // Se espera hasta 20 min a que vuelvan el Wi-Fi e internet.
                val until = System.currentTimeMillis() + 20 * 60_000
                // Polls every 15 s for up to 20 minutes. If the Wi-Fi never returns, it goes on to
                // the check anyway, and Home.atHome then decides.
                while (System.currentTimeMillis() < until) {
                    val i = lanInfo(ctx)
                    if (i != null && i.onWifi && Outages.internetOk()) break
                    Thread.sleep(15_000)
                }
                if (!PowerCutLogic.confirmedAtHome(Home.atHome(ctx),
                        Places.changedSince(since), Motion.lastMovedAt, since, now)) {
                    Journal.add(ctx, "power", "Defender charging again",
                        "On battery from ${hhmm.format(Date(since))} to ${hhmm.format(Date(now))}, away from home's Wi-Fi: not a power cut at home.")
                    return@Thread
                }
                Outages.forgetWifiOutage()
                Ntfy.send(ctx, "Power cut at home",
                    "From ${hhmm.format(Date(since))} to ${hhmm.format(Date(now))} " +
                        "(${mins(now - since)} min). Defender stayed on, on battery " +
                        "(now ${level(ctx)}%).",
                    priority = 4, tags = listOf("zap"), event = "powercut")
            }, "bridavex-power").start()
            // A cut in progress replaces the unplugAlerted path, so a single plug-in never
            // produces both messages.
            return
        }
        // Only set when onUnplugged or wifiBackWhileUnplugged logged the unplug; unplugAt then
        // gives the time on battery.
        if (unplugAlerted) {
            unplugAlerted = false
            Journal.add(ctx, "power", "Defender charging again",
                "Back on power after ${mins(now - unplugAt)} min, at ${level(ctx)}%.")
        }
    }

    /**
     * El Wi-Fi volvió y Defender sigue con batería: si se confirma que está
     * en casa, se avisa de revisar el cargador.
     */
    fun wifiBackWhileUnplugged(ctx: Context, wifiLostAt: Long) {
        // Closes the cut in the same way as onPlugged, so a later plug-in goes through the
        // unplugAlerted path instead of reporting the cut again.
        val since = cutSince.also { cutSince = 0 }
        unplugAlerted = true
        if (!PowerCutLogic.confirmedAtHome(Home.atHome(ctx),
                Places.changedSince(since), Motion.lastMovedAt, since,
                System.currentTimeMillis())) {
            Journal.add(ctx, "power", "Defender on battery",
                "Unplugged at ${hhmm.format(Date(since))} and " +
                    "carried around: not a power cut at home.")
            return
        }
        Ntfy.send(ctx, "Power cut, then Wi-Fi back",
            "The power went out at ${hhmm.format(Date(since))} and the Wi-Fi came " +
                "back at ${hhmm.format(Date())}, but Defender is still on battery " +
                "(${level(ctx)}%). Check its charger.${estimate(ctx)}",
            priority = 4, tags = listOf("zap"), event = "powercut")
        // Done only after a confirmed cut, so the Wi-Fi drop is put down to the power cut.
        Outages.forgetWifiOutage()
    }
}
