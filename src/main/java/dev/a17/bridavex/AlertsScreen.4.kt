/*
 * Builds two settings sections as Compose functions: one lists each mode as a toggle with its end
 * time and schedule, plus an automatic house-empty switch, and the other holds the Bluetooth and
 * outage watch switches with a summary of sensor alert rules. Each section keeps a local tick
 * counter next to the caller's version; every stored value is read inside remember keyed on both,
 * so a toggle writes the setting and then bumps the tick to force a fresh read on the next
 * recomposition.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text
import dev.a17.bridavex.link.BleWatch
import dev.a17.bridavex.link.Modes
import dev.a17.bridavex.link.NewDevices
import dev.a17.bridavex.link.Outages
import dev.a17.bridavex.link.PresenceWatcher

@Composable
private fun ModesSection(version: Int) {
    val context = LocalContext.current
    // Formats a mode's end time as 24-hour clock text, so an end time at quarter past two in the
    // afternoon reads "until 14:15".
    val it = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
    // The state object is kept apart from the delegated var below so it can be handed to apply as
    // an object, not as its current value.
    val modesTickState = remember { mutableStateOf(0) }
    var modesTick by modesTickState
    var pendingMode by remember { mutableStateOf<Modes.Def?>(null) }
    SectionLabel("MODES")
    NvCard {
        Modes.all(context).forEachIndexed { i, def ->
            val on = remember(version, modesTick) { Modes.isOn(context, def) }
            val until = remember(version, modesTick) { Modes.until(context, def) }
            val sched = remember(version, modesTick) { Modes.schedule(context, def) }
            val title = buildString {
                append(def.title)
                // The end time is shown only for a mode that is on and has a positive end; zero
                // means no end.
                if (on && until > 0L) append(" · until ${it.format(java.util.Date(until))}")
            }
            ToggleRow(
                title = title,
                subtitle = def.what + if (sched != null) " ⏰ ${sched.getString("on")}–${sched.getString("off")}" else "",
                checked = on,
                divided = i > 0,
                onToggle = remember(def, context) {
                    { want: Boolean ->
                        // Modes that rely on light, motion, door or tamper sensors
                        // are held as pending instead of being applied right away.
                        val senses = def.parts.any {
                            it in setOf(
                                Modes.Part.LIGHT, Modes.Part.MOTION,
                                Modes.Part.DOOR, Modes.Part.TAMPER
                            )
                        }
                        // Only switching such a mode on is deferred; switching any mode off, or
                        // switching on a mode without those parts, goes straight to apply.
                        if (want && senses) pendingMode = def
                        else apply(context, modesTickState, def, want)
                    }
                }
            )
        }
        // Keyed on version alone, so this check reruns only when the caller's version changes.
        val hasPeople = remember(version) { PresenceWatcher.people(context).isNotEmpty() }
        val autoEmpty = remember(version, modesTick) { Modes.autoEmpty(context) }
        ToggleRow(
            title = "House empty by itself",
            subtitle = if (!hasPeople) "Add the phones to watch under “Someone home” below first."
            else "Turns House empty on when every phone in “Someone home” has left, and off when one comes back.",
            checked = autoEmpty,
            enabled = hasPeople || autoEmpty,
            onToggle = { Modes.setAutoEmpty(context, it); modesTick += 1 }
        )
    }
}

@Composable
private fun WatchSection(version: Int) {
    val context = LocalContext.current
    var watchTick by remember { mutableStateOf(0) }
    // All four values are reread when version or watchTick changes, which every toggle below
    // triggers.
    val trackersAlways = remember(version, watchTick) { BleWatch.trackersAlways(context) }
    val devicesEnabled = remember(version, watchTick) { NewDevices.enabled(context) }
    val outagesEnabled = remember(version, watchTick) { Outages.enabled(context) }
    val rules = remember(version, watchTick) { BleWatch.rules(context) }

    Column {
        NvCard(padding = 0.dp) {
            ToggleRow(
                title = "Watch Bluetooth sensors",
                subtitle = "Watch for alerts from sensors BRIDAVEX has enrolled. (Bluetooth "
                    + "trackers like AirTag, Tile, SmartTag — those need the iPhone app. "
                    + "You can also pin one from the iPhone app by hand.)",
                checked = trackersAlways,
                divided = false,
                onToggle = { BleWatch.setTrackersAlways(context, it); watchTick += 1 }
            )
            ToggleRow(
                title = "Spot new Bluetooth devices",
                subtitle = "Tells you when something unfamiliar shows up nearby — with the brand it gives itself away as when it does. The tracker flag is spoofable, so treat it as a signal, not a verdict.",
                checked = devicesEnabled,
                enabled = trackersAlways,
                onToggle = { NewDevices.setEnabled(context, it); watchTick += 1 }
            )
            ToggleRow(
                title = "Your webs are down",
                subtitle = "Tells you when one of your local servers stops answering, and again when it's back — so an outage never fixes itself silently. The servers and the hour it starts come from the iPhone web card; each one is only checked if a human switched it on.",
                checked = outagesEnabled,
                enabled = trackersAlways,
                onToggle = { Outages.setEnabled(context, it); watchTick += 1 }
            )
        }
        // Each rule becomes label, metric, operator and value joined by ", ", so a rule Cellar
        // temp > 30 reads "Sensor alerts: Cellar temp > 30".
        Text(
            if (rules.isEmpty()) "Sensor alerts: none yet. On the iPhone, open " +
                "Nearby → Bluetooth → a sensor → Alert me."
            else "Sensor alerts: " + rules.joinToString { r -> "${r.label} ${r.metric} ${r.op} ${r.value}" },
            style = NvType.sub, color = Nv.c.muted,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp)
        )
    }
}
