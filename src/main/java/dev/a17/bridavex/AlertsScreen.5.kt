/*
 * Composable sections of an alerts screen: one toggles background watchers (trackers, new Wi-Fi
 * devices, outages, journal and places), the other shows and drives a machine-cycle watcher. Both
 * take a refresh counter from the caller and read their values inside remember blocks keyed on it,
 * so the values are read again only when that counter changes. The watch section also has its own
 * counter, which it changes after each write. Every read and write goes through the link objects
 * with the current context.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import dev.a17.bridavex.link.Journal
import dev.a17.bridavex.link.MachineWatcher
import dev.a17.bridavex.link.NewDevices
import dev.a17.bridavex.link.Outages
import dev.a17.bridavex.link.Radar

@Composable
private fun WatchSection(refresh: Int) {
    val context = LocalContext.current
    var bump by remember { mutableStateOf(0) } // bump to re-read the toggle states
    // Keyed on both refresh and bump: after a toggle writes through its link object and increments
    // bump, these cached reads are recomputed, so each row shows the stored value.
    val trackersAlways = remember(refresh, bump) { BleWatch.trackersAlways(context) }
    val newDevices = remember(refresh, bump) { NewDevices.enabled(context) }
    val outages = remember(refresh, bump) { Outages.enabled(context) }

    NvCard {
        ToggleRow(
            "Trackers travelling with you",
            "Always watch for AirTags, SmartTags or Tiles that stay near Defender for 20+ minutes while it moves. (Travel mode does this too.) Needs Nearby devices.",
            trackersAlways,
            Radar.permitted(context),
            false,
        ) {
            BleWatch.setTrackersAlways(context, it)
            bump++
        }
        ToggleRow(
            "New devices on your Wi-Fi",
            "A quiet network check every 15 minutes. The first one learns what's normal; after that, anything new is reported.",
            newDevices,
        ) {
            NewDevices.setEnabled(context, it)
            bump++
        }
        ToggleRow(
            "Internet and router outages",
            "When the internet or the router comes back, you get what happened, for how long, and whose fault it was.",
            outages,
        ) {
            Outages.setEnabled(context, it)
            bump++
        }
        // Read with the same keys as the reads above, so any toggle in this card also re-reads
        // both journal flags.
        val journalOn = remember(refresh, bump) { Journal.activityOn(context) }
        val placesOn = remember(refresh, bump) { Journal.placesOn(context) }
        ToggleRow(
            "Journal",
            "Keeps 30 days of what happened (alerts, modes, power, networks, what your iPhone did) on Defender, for the report in the iPhone app.",
            journalOn,
        ) {
            // Journal.set takes the activity flag first and the places flag second; each row
            // passes null in the slot it does not own.
            Journal.set(context, it, null)
            bump++
        }
        ToggleRow(
            "Places in the journal",
            "Also notes where Defender is, when it moves or changes network (not constant GPS). Off unless you turn it on; stays on Defender.",
            placesOn,
        ) {
            Journal.set(context, null, it)
            bump++
        }
    }
}

@Composable
private fun MachineSection(refresh: Int) {
    val c = Nv.c
    val context = LocalContext.current
    // Taken once from MachineWatcher.kind and not keyed on refresh, so it keeps its first value
    // while this composable stays in composition.
    var kind by remember { mutableStateOf(MachineWatcher.kind) }
    // Snapshots tied to refresh: the status line does not update on its own, so a new level or
    // elapsed time appears only when the caller changes refresh.
    val state = remember(refresh) { MachineWatcher.state }
    val level = remember(refresh) { MachineWatcher.level }
    val threshold = remember(refresh) { MachineWatcher.threshold }
    val runningSince = remember(refresh) { MachineWatcher.runningSince }
    // A cycle is in progress from calibration until the machine stops
    val active = state == MachineWatcher.State.CALIBRATING ||
        state == MachineWatcher.State.WAITING ||
        state == MachineWatcher.State.RUNNING

    Column {
        Text(
            "Put Defender flat on top of the machine (screen up, on a non-slip mat), pick what it is, and start. You get one alert when it stops.",
            color = c.muted,
            style = NvType.small,
        )
        Spacer(Modifier.height(12.dp))
        NvCard {
            if (active) {
                // Integer division rounds down, for example 150,000 ms elapsed shows 2 min.
                val minutes = (System.currentTimeMillis() - runningSince) / 60_000
                // Both numbers are shown to two decimals, for example a level of 0.1234 and a
                // threshold of 0.5 read "0.12 / 0.50".
                Text(
                    "${state.name.lowercase()} · $minutes min · ${"%.2f".format(level)} / ${"%.2f".format(threshold)}",
                    color = c.muted,
                    style = NvType.small,
                )
                // Neither Stop nor Start changes refresh here, so the card switches between its
                // two branches only when the caller changes refresh.
                NvButton("Stop") { MachineWatcher.stop(context) }
            } else {
                Text(kind.name.lowercase(), style = NvType.small)
                NvButton("Start") { MachineWatcher.start(context, kind) }
            }
        }
    }
}
