/*
 * The sections of the Alerts screen, one copy each, that AlertsScreenView in AlertsScreenKt lays
 * out: modes, the alert switches and noise sensitivity, the machine watch, Someone home and the
 * background watches, with the shared settings row, help block and level meter. Each section keeps
 * the note that describes it. Two private lists pair each meter element with its explanation, first the white bar and then the
 * red line, for a decibel noise scale and a logarithmic vibration scale.
 */
package dev.a17.bridavex

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.a17.bridavex.link.AlertSettings
import dev.a17.bridavex.link.AlertsEngine
import dev.a17.bridavex.link.BleWatch
import dev.a17.bridavex.link.Journal
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.MachineWatcher
import dev.a17.bridavex.link.Modes
import dev.a17.bridavex.link.NewDevices
import dev.a17.bridavex.link.Outages
import dev.a17.bridavex.link.PresenceWatcher
import dev.a17.bridavex.link.Radar
import dev.a17.bridavex.link.SmokeAlarm
import dev.bridavex.localization.Text
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Labelled explanations for the noise and vibration readings.
private val NOISE_READING: List<Pair<String, String>> = listOf(
    "The white bar" to "How loud it is right now, in decibels below the loudest sound the microphone can take (0 dB). A quiet room is around \u221250 dB, talking \u221230, a shout or a door slam \u221210.",
    "The red line" to "Your alert threshold. A sound that crosses it while Night watch or House empty is on sends an alert. Move it right if normal noise sets it off, left to catch softer sounds.",
)

/**
 * Same bar-then-line order as NOISE_READING; the 0.001 to 1 m/s² range here is only text and is
 * not tied to any value in code.
 */
private val VIBRATION_READING: List<Pair<String, String>> = listOf(
    "The white bar" to "How much Defender is shaking, on a log scale: from 0.001 m/s\u00b2 (still) on the left to 1 m/s\u00b2 on the right.",
    "The red line" to "Above it, the machine counts as running. Defender learns it when you start watching; the cycle ends when the shaking stays below the line.",
)

/*
 * Builds the alert settings in Compose: switches for power, loud-sound and smoke alerts, plus a
 * sensitivity card for the noise threshold. Every control writes a caller-owned state first, so
 * the UI recomposes at once, and then persists through AlertSettings or SmokeAlarm. The two
 * microphone alerts also restart LinkService while LinkState.running is true. The threshold is
 * kept in a MutableFloatState during a drag and saved only when the drag ends.
 */

/** One switch per alert type: power and battery, loud sounds, and smoke and CO alarms. The
 *  microphone alerts restart the running link so the change takes effect. */
@Composable
fun ColumnScope.alertTogglesContent(
    context: Context,
    micReady: Boolean,
    powerState: MutableState<Boolean>,
    noiseState: MutableState<Boolean>,
    smokeState: MutableState<Boolean>
) {
    // Reads and writes of power go through powerState, so the caller's state changes with the
    // switch.
    var power by powerState
    // Power passes no enabled flag and only stores the setting, with no engine refresh or link
    // restart.
    ToggleRow(
        title = "Power",
        why = "Power cuts, and low battery at 20% and 10%. Unplugging Defender " +
            "yourself (Wi-Fi still up) only goes in the journal.",
        v = power,
        showDivider = false,
        onChange = { power = it; AlertSettings.setPower(context, it) }
    )
    // Used as the subtitle of both microphone switches whenever micReady is false.
    val micHint = "Needs the microphone: allow it under Your iPhone first."
    var noise by noiseState
    // With micReady false, enabled stays true only while noise is on, so a live alert can still be
    // switched off but not back on. On change the order is: store the setting, refresh
    // AlertsEngine, then restart the link only if it is running.
    ToggleRow(
        title = "Loud sounds",
        why = if (micReady) "Keeps the mic on (green dot) and alerts when it gets loud, " +
            "with a 10-second clip you can play from the notification. At most one alert " +
            "every 10 minutes." else micHint,
        v = noise,
        enabled = micReady || noise,
        onChange = {
            noise = it; AlertSettings.setNoise(context, it)
            AlertsEngine.refreshNoise(context)
            if (LinkState.running) LinkService.start(context)
        }
    )
    var smoke by smokeState
    // Follows the same enabled rule as the noise switch, but stores through SmokeAlarm.setEnabled
    // and does not call refreshNoise.
    ToggleRow(
        title = "Smoke and CO alarms",
        why = if (micReady) "Recognises a smoke or carbon monoxide alarm by its beeps " +
            "and tells your iPhone wherever you are, with a 10-second clip and a photo. " +
            "Also tells you when an alarm chirps for a new battery. Nothing is recorded " +
            "otherwise." else micHint,
        v = smoke,
        enabled = micReady || smoke,
        onChange = {
            smoke = it; SmokeAlarm.setEnabled(context, it)
            if (LinkState.running) LinkService.start(context)
        }
    )
}

/** Sensitivity card: readout, level meter, and a slider for the alert threshold in dB,
 *  saved when the drag ends. */
@Composable
internal fun ColumnScope.sensitivityContent(
    level: Double,
    colors: NvColors,
    context: Context,
    noiseDbState: MutableFloatState
) {
    // db is the slider's alert line in dB and is not stored until a drag finishes.
    var db by noiseDbState
    Row {
        Text(
            "Sensitivity",
            color = colors.text, style = NvType.headline,
            modifier = Modifier.weight(1f).alignByBaseline()
        )
        Text(
            "alert above ${db.toInt()} dB",
            color = colors.muted, style = NvType.footnote,
            modifier = Modifier.alignByBaseline()
        )
    }
    Spacer(Modifier.height(12.dp))
    // The live level is drawn as the meter's bar, while the slider value db is drawn as the
    // meter's threshold line.
    LevelMeter(value = level, limit = db.toDouble())
    Spacer(Modifier.height(8.dp))
    // Shows the live figure only while AlertsEngine.watchingNoise is true and a dash otherwise.
    // The tnum feature keeps digits fixed-width as the figure changes.
    Text(
        "Now: " + (if (AlertsEngine.watchingNoise) "${level.toInt()} dB" else "—") +
            "   ·   Make a normal noise and keep the white bar below the red line.",
        color = colors.muted,
        style = NvType.sub.copy(
            fontFeatureSettings = "tnum"
        )
    )
    HowToRead(NOISE_READING)
    // The range spans 40 dB and steps = 39 gives 41 stops, so each notch is 1 dB: -45, -44, and so
    // on up to -5. Saving in onValueChangeFinished writes once per drag.
    Slider(
        value = db,
        onValueChange = { db = it },
        valueRange = -45f..-5f,
        steps = 39,
        onValueChangeFinished = { AlertSettings.setNoiseDb(context, db.toInt()) },
        colors = SliderDefaults.colors(
            thumbColor = colors.text,
            activeTrackColor = colors.text,
            activeTickColor = Color.Transparent,
            inactiveTrackColor = colors.raised,
            inactiveTickColor = Color.Transparent
        )
    )
    // The left label sits at -45 dB, the most sensitive end, and the right label at -5 dB.
    Row {
        Text(
            "More sensitive",
            color = colors.muted, style = NvType.footnote,
            modifier = Modifier.weight(1f)
        )
        Text("Only very loud", color = colors.muted, style = NvType.footnote)
    }
}

/*
 * Shows a card of modes, a confirmation dialog for turning a mode on, and a hint when
 * LinkState.running is false. cardContent gets the same refreshKey and pending states that this
 * section holds. Whenever pending holds a Def, the dialog appears. Its confirm button calls
 * confirmDef, which uses applyDef to call Modes.set, show the returned message and bump
 * refreshKey, and then clears pending.
 */

// ───────────────────────────── Modes ───────────────────────────────────────

@Composable
internal fun ModesSection(tick: Int) {
    val c = Nv.c
    val context = LocalContext.current
    // Bumped after every change so the card re-reads the mode states.
    val refreshKey = remember { mutableStateOf(0) }
    // Remembered so one formatter is reused across recompositions; the pattern gives 24-hour times
    // such as 14:05.
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // The mode waiting for the user to confirm turning it on.
    val pending = remember { mutableStateOf<Modes.Def?>(null) }

    val def = pending.value
    // Dismissing or pressing Cancel only sets pending back to null, which hides the dialog without
    // changing the mode.
    if (def != null) {
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                TextButton(onClick = { confirmDef(def, context, refreshKey, pending) }, content = AlertsScreenSingletons.turnOnButtonText)
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }, content = AlertsScreenSingletons.cancelButtonText)
            },
            title = { Text("Turn on ${def.title}?", style = NvType.title3) },
            text = { Text(def.what, style = NvType.body) },
        )
    }

    Column {
        NvCard(padding = 0.dp) {
            cardContent(context, tick, format, refreshKey, pending, this)
        }
        if (!LinkState.running) {
            Text(
                "Modes need Defender switched on (Your iPhone → Turn on).",
                modifier = Modifier.padding(start = 4.dp, top = 10.dp),
                color = c.amber,
                style = NvType.sub,
            )
        }
    }
}

private fun applyDef(context: Context, refreshKey: MutableState<Int>, def: Modes.Def, on: Boolean) {
    // The toast text is whatever message Modes.set returns, and refreshKey changes only after set
    // has returned.
    Toast.makeText(context, Modes.set(context, def, on), Toast.LENGTH_LONG).show()
    refreshKey.value += 1
}

private fun confirmDef(def: Modes.Def, context: Context, refreshKey: MutableState<Int>, pending: MutableState<Modes.Def?>) {
    // Always applies with on set to true, then clears pending so the dialog closes after the
    // change is made.
    applyDef(context, refreshKey, def, true)
    pending.value = null
}

/*
 * Builds the body of the modes card: each mode as a toggle with its end time and schedule, plus an
 * automatic house-empty switch. It keeps the section's tick next to the caller's version; every
 * stored value is read inside remember keyed on both, so a toggle writes the setting and then
 * bumps the tick to force a fresh read on the next recomposition.
 */

// format gives a mode's end time as 24-hour clock text, so an end time at quarter past two in the
// afternoon reads "until 14:15".
@Composable
private fun cardContent(
    context: Context,
    version: Int,
    format: SimpleDateFormat,
    // The state object is kept apart from the delegated var below so it can be handed to applyDef
    // as an object, not as its current value.
    modesTickState: MutableState<Int>,
    pending: MutableState<Modes.Def?>,
    scope: ColumnScope,
) {
    var modesTick by modesTickState
    with(scope) {
        Modes.all(context).forEachIndexed { i, def ->
            val on = remember(version, modesTick) { Modes.isOn(context, def) }
            val until = remember(version, modesTick) { Modes.until(context, def) }
            val sched = remember(version, modesTick) { Modes.schedule(context, def) }
            val title = buildString {
                append(def.title)
                // The end time is shown only for a mode that is on and has a positive end; zero
                // means no end.
                if (on && until > 0L) append(" · until ${format.format(java.util.Date(until))}")
            }
            ToggleRow(
                title = title,
                why = def.what + if (sched != null) " ⏰ ${sched.getString("on")}–${sched.getString("off")}" else "",
                v = on,
                showDivider = i > 0,
                onChange = remember(def, context) {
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
                        // switching on a mode without those parts, goes straight to applyDef.
                        if (want && senses) pending.value = def
                        else applyDef(context, modesTickState, def, want)
                    }
                }
            )
        }
        // Keyed on version alone, so this check reruns only when the caller's version changes.
        val hasPeople = remember(version) { PresenceWatcher.people(context).isNotEmpty() }
        val autoEmpty = remember(version, modesTick) { Modes.autoEmpty(context) }
        ToggleRow(
            title = "House empty by itself",
            why = if (!hasPeople) "Add the phones to watch under “Someone home” below first."
            else "Turns House empty on when every phone in “Someone home” has left, and off when one comes back.",
            v = autoEmpty,
            enabled = hasPeople || autoEmpty,
            onChange = { Modes.setAutoEmpty(context, it); modesTick += 1 }
        )
    }
}

/*
 * Composable sections of an alerts screen: one toggles background watchers (trackers, new Wi-Fi
 * devices, outages, journal and places), the other shows and drives a machine-cycle watcher. Both
 * take a refresh counter from the caller and read their values inside remember blocks keyed on it,
 * so the values are read again only when that counter changes. The watch section also has its own
 * counter, which it changes after each write. Every read and write goes through the link objects
 * with the current context. Below the watch card, a line sums up the sensor alert rules.
 */

@Composable
internal fun WatchSection(refresh: Int) {
    val context = LocalContext.current
    var bump by remember { mutableStateOf(0) } // bump to re-read the toggle states
    // Keyed on both refresh and bump: after a toggle writes through its link object and increments
    // bump, these cached reads are recomputed, so each row shows the stored value.
    val trackersAlways = remember(refresh, bump) { BleWatch.trackersAlways(context) }
    val newDevices = remember(refresh, bump) { NewDevices.enabled(context) }
    val outages = remember(refresh, bump) { Outages.enabled(context) }
    val rules = remember(refresh, bump) { BleWatch.rules(context) }

    Column {
        NvCard(padding = 0.dp) {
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

@Composable
internal fun MachineSection(refresh: Int) {
    val c = Nv.c
    val context = LocalContext.current
    // Taken once from MachineWatcher.kind and not keyed on refresh, so it keeps its first value
    // while this composable stays in composition.
    val kind = remember { mutableStateOf(MachineWatcher.kind) }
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
            // Neither Stop nor Start changes refresh here, so the card switches between its
            // two branches only when the caller changes refresh.
            machineSectionCardContent(state, runningSince, active, threshold, level, c, context, kind)
        }
    }
}

/*
 * Renders the body of the machine-watching card: kind chips, a status line with an LED, a decibel
 * vibration meter while watching, and a start or stop button. The chosen kind lives in a
 * MutableState owned by the caller, so tapping a chip changes what the status text and start
 * button read on the next recomposition. Watch state, start time, threshold and vibration arrive
 * as parameters and are only displayed here. Starting calls LinkService.start first when
 * LinkState.running is false, then MachineWatcher.start with the chosen kind. Stopping only calls
 * MachineWatcher.stop.
 */

/**
 * Card body of the machine section: the row of machine kind choices, the status line with
 * its LED, the vibration meter while watching, and the start or stop button.
 */
@Composable
private fun ColumnScope.machineSectionCardContent(
    mstate: MachineWatcher.State,
    mstartedAt: Long,
    watching: Boolean,
    mthreshold: Double,
    mvibration: Double,
    colors: NvColors,
    context: Context,
    kindState: MutableState<MachineWatcher.Kind>,
) {
    // Selected machine kind, held by the enclosing section.
    var mkind by kindState
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the declaration order of Kind.entries. Each chip is disabled while
        // watching, so the kind cannot change during a session.
        MachineWatcher.Kind.entries.forEach { k ->
            val sel = k == mkind
            // Only the label's first word is shown. A label with no space is shown whole.
            val label = k.label.substringBefore(" ")
            Text(
                label,
                color = if (sel) colors.bg else colors.text,
                style = NvType.smallMedium,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (sel) colors.text else colors.raised)
                    .clickable(enabled = !watching) {
                        // Writing mkind goes through kindState, so the caller's state holds the
                        // new choice.
                        mkind = k
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    val mstatus = when (mstate) {
        MachineWatcher.State.OFF -> "Not watching."
        MachineWatcher.State.CALIBRATING -> "Measuring the resting machine… keep it still for 10 s."
        MachineWatcher.State.WAITING -> "Waiting for the ${mkind.label.lowercase()} to start."
        MachineWatcher.State.RUNNING ->
            "Running for ${(System.currentTimeMillis() - mstartedAt) / 60_000} min. Alert after ${mkind.quietMinutes} still minutes."
        MachineWatcher.State.FINISHED ->
            "Finished after ~${MachineWatcher.lastRunMinutes} min. Alert sent ✓"
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // RUNNING and FINISHED get Ok. Any other state gets Warn while watching, for example
        // during CALIBRATING or WAITING, and Off otherwise.
        Led(
            when (mstate) {
                MachineWatcher.State.RUNNING -> Tone.Ok
                MachineWatcher.State.FINISHED -> Tone.Ok
                else -> if (watching) Tone.Warn else Tone.Off
            },
            8.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(mstatus, color = colors.text, style = NvType.small)
    }
    // The meter needs a positive threshold, because log10 of zero is negative infinity and the
    // threshold is not floored the way the vibration is.
    if (watching && mthreshold > 0.0) {
        Spacer(Modifier.height(12.dp))
        // Both readings go to the meter in decibels; the vibration is floored at 1e-4 so a
        // still reading stays finite.
        fun db(x: Double) = 20.0 * log10(x)
        // For example, a vibration of 0 is floored to 1e-4 and gives -80 dB, while a threshold of
        // 0.01 gives -40 dB.
        LevelMeter(db(mvibration.coerceAtLeast(1e-4)), db(mthreshold))
        Spacer(Modifier.height(8.dp))
        // The values show three decimals, and "tnum" selects tabular figures so the digits keep
        // the same width as they change.
        Text(
            "Vibration now %.3f · counts as running above %.3f".format(mvibration, mthreshold),
            color = colors.muted,
            style = NvType.sub.copy(fontFeatureSettings = "tnum"),
        )
        HowToRead(VIBRATION_READING)
    }
    Spacer(Modifier.height(14.dp))
    if (watching) {
        SecondaryButton("Stop watching", onClick = { MachineWatcher.stop(context) })
    } else {
        // The button label uses the lowercased full kind label, unlike the chips, which show only
        // its first word.
        SecondaryButton(
            "Start watching the ${mkind.label.lowercase()}",
            onClick = {
                if (!LinkState.running) LinkService.start(context)
                MachineWatcher.start(context, mkind)
            },
        )
        // This note shows exactly when tapping start would also call LinkService.start.
        if (!LinkState.running) {
            Spacer(Modifier.height(6.dp))
            Text(
                "This also switches Defender on, so it keeps watching with the screen off.",
                color = colors.muted,
                style = NvType.sub,
            )
        }
    }
}

/*
 * Renders a Compose section for choosing which phones on the local Wi-Fi to watch, with the data
 * kept in PresenceWatcher. The watched list and the "left" notification flag are read from
 * PresenceWatcher into remembered state. Every change is written back to PresenceWatcher and also
 * copied into that state, so the screen redraws. The rows, scan, found list and leave switch are
 * the pieces below, and this section holds the states they share: a scan looks up devices on the
 * network off the main thread and lists them, and picking one and naming it adds it. Tapping a
 * watched person opens a rename dialog, and its new name is stored through the same save path.
 */

@Composable
internal fun PresenceSection(revision: Int) {
    val c = Nv.c
    val context = LocalContext.current
    // This is read only on the first composition. Later changes made in PresenceWatcher do not
    // show up unless this state is reassigned, as save and the add handler do.
    val people = remember { mutableStateOf(PresenceWatcher.people(context)) }
    val scanning = remember { mutableStateOf(false) }
    // Holds scan results as (ip, host) pairs. Each scan replaces the list, and it shrinks as
    // devices are added.
    val found = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val selected = remember { mutableStateOf<PresenceWatcher.Person?>(null) } // person shown in the rename dialog
    val notifyLeave = remember { mutableStateOf(PresenceWatcher.notifyLeave(context)) }
    // The found phone picked for naming, and the name typed for it.
    val pendingIp = remember { mutableStateOf<String?>(null) }
    val newName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Stores the watched list and shows it.
    fun save(list: List<PresenceWatcher.Person>) {
        // Storage is written first and the state is set after, so the stored list and the visible
        // list stay the same. Setting only the state would lose the change the next time the list
        // is loaded.
        PresenceWatcher.setPeople(context, list)
        people.value = list
    }

    Column {
        Text(
            "Pick phones to watch on your Wi-Fi. When one comes back after 15+ minutes away, you get “Name is home”. "
                + "Works best if the router always gives them the same address.",
            color = c.muted, style = NvType.small,
        )
        if (people.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            NvCard(padding = 0.dp) {
                // Tapping a row sets selected, which opens the rename dialog below.
                presenceRows(people, revision, c, context, selected)
            }
        }

        Spacer(Modifier.height(14.dp))
        presenceScanRow(c, scope, scanning, context, found, people)
        if (found.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            presenceFoundList(c, found, pendingIp, newName, people, context)
        }

        Spacer(Modifier.height(12.dp))
        NvCard(padding = 0.dp) {
            // Updates the switch right away and also saves the choice to PresenceWatcher.
            presenceToggleRow(context, notifyLeave)
        }
    }

    // The dialog exists only while selected is non-null. The name field is remembered per person,
    // so opening a different person starts from that person's name. On Save, a name that is blank
    // after trimming keeps the old one: "   " trims to "" and falls back to who.name. Every list
    // entry equal to who gets the new name, and the whole list is saved.
    selected.value?.let { who ->
        val nameField = remember(who) { mutableStateOf(who.name) }
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val newName = nameField.value.trim().ifEmpty { who.name }
                    val updated = people.value.map { if (it == who) it.copy(name = newName) else it }
                    save(updated)
                    selected.value = null
                }, content = AlertsScreenSingletons.saveButtonText)
            },
            dismissButton = { TextButton(onClick = { selected.value = null }, content = AlertsScreenSingletons.cancelDialogButtonText) },
            title = AlertsScreenSingletons.nameDeviceTitle,
            text = {
                OutlinedTextField(
                    value = nameField.value,
                    onValueChange = { nameField.value = it },
                    placeholder = AlertsScreenSingletons.nameDeviceHint,
                    singleLine = true,
                )
            },
        )
    }
}

/*
 * Builds the Compose pieces of a presence-watch section: a list of watched people with status
 * LEDs, a scan button, a list of found devices to name and add, and a switch for leave
 * notifications. Every piece reads and writes MutableState holders passed in by its caller, so all
 * pieces share one set of state objects. Edits to the people list go through presenceSectionSave,
 * which updates the shown list and then hands the same list to PresenceWatcher. A scan sets the
 * scanning flag before it launches scanPresence, and the run gets the people, found and
 * scanning holders. Picking a found chip sets the pending IP, and that IP gates the naming row and
 * the Add action.
 */

/**
 * These small readers and writers wrap each MutableState, so every read and write of section state
 * goes through one named helper per kind of value.
 */
private fun presenceSectionPeople(state: MutableState<List<PresenceWatcher.Person>>): List<PresenceWatcher.Person> = state.value

private fun presenceSectionSetPeople(state: MutableState<List<PresenceWatcher.Person>>, list: List<PresenceWatcher.Person>) {
    state.value = list
}

private fun presenceSectionPairs(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

private fun presenceSectionSetPairs(state: MutableState<List<Pair<String, String>>>, list: List<Pair<String, String>>) {
    state.value = list
}

private fun presenceSectionScanning(state: MutableState<Boolean>): Boolean = state.value

private fun presenceSectionSetScanning(state: MutableState<Boolean>, scanning: Boolean) {
    state.value = scanning
}

private fun presenceSectionSelected(state: MutableState<PresenceWatcher.Person?>): PresenceWatcher.Person? = state.value

private fun presenceSectionSetSelected(state: MutableState<PresenceWatcher.Person?>, person: PresenceWatcher.Person?) {
    state.value = person
}

private fun presenceSectionPendingIp(state: MutableState<String?>): String? = state.value

private fun presenceSectionSetPendingIp(state: MutableState<String?>, ip: String?) {
    state.value = ip
}

private fun presenceSectionNewName(state: MutableState<String>): String = state.value

private fun presenceSectionSetNewName(state: MutableState<String>, name: String) {
    state.value = name
}

private fun presenceSectionNotifyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun presenceSectionSetNotifyFlag(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
}

/**
 * Gives the people list one save path, which the remove and add actions both use.
 */
private fun presenceSectionSave(
    context: Context,
    people: MutableState<List<PresenceWatcher.Person>>,
    next: List<PresenceWatcher.Person>,
) {
    // Sets the Compose state first, so the list on screen recomposes, and then passes the same
    // list object to PresenceWatcher. Calling only one of these would let the shown list and
    // PresenceWatcher's list drift apart.
    presenceSectionSetPeople(people, next)
    PresenceWatcher.setPeople(context, next)
}

/** The people list: a status LED, name and current state, tap to edit, remove with one tap. */
@Composable
private fun ColumnScope.presenceRows(
    people: MutableState<List<PresenceWatcher.Person>>,
    tick: Int,
    c: NvColors,
    context: Context,
    selected: MutableState<PresenceWatcher.Person?>,
) {
    // Rows follow list order, and the index is used only to decide where dividers go.
    presenceSectionPeople(people).forEachIndexed { i, p ->
        // Re-read only when the tick crosses into the next block of 8.
        val status = remember(tick / 8, p.ip) { PresenceWatcher.status(p.ip) }
        // A divider goes before every row except the first, so an n-row list draws n − 1
        // hairlines.
        if (i > 0) Hairline(inset = 34.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The LED is lit only when the status string equals "home" exactly. Any other value,
            // such as an empty or unknown status, shows it unlit.
            Led(status == "home", 8.dp)
            Spacer(Modifier.width(10.dp))
            // Only the name column selects the person when tapped. The Remove text is a sibling of
            // this column, so tapping it does not also select.
            Column(
                Modifier.weight(1f).clickable { presenceSelectAction(p, selected) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(p.name, color = c.text, style = NvType.headline)
                Text("${p.ip} · $status · tap to rename", color = c.muted, style = NvType.footnote)
            }
            Text(
                "Remove",
                color = c.muted,
                style = NvType.smallMedium,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { presenceRemoveAction(p, people, context) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

/**
 * Stores the tapped person as the selection. The selection is a separate holder from the people
 * list, so selecting never changes the saved list.
 */
private fun presenceSelectAction(p: PresenceWatcher.Person, selected: MutableState<PresenceWatcher.Person?>) {
    presenceSectionSetSelected(selected, p)
}

private fun presenceRemoveAction(
    p: PresenceWatcher.Person,
    people: MutableState<List<PresenceWatcher.Person>>,
    context: Context,
) {
    // Kotlin's list minus drops only the first element equal to p. If the list holds two equal
    // entries, one tap removes just one of them.
    presenceSectionSave(context, people, presenceSectionPeople(people) - p)
}

/** Scan the subnet for new devices; they appear as a tap-to-name list below. */
@Composable
private fun ColumnScope.presenceScanRow(
    c: NvColors,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    context: Context,
    found: MutableState<List<Pair<String, String>>>,
    people: MutableState<List<PresenceWatcher.Person>>,
) {
    // Read once per composition, this value drives the click gate, the spinner and the label
    // together, so all three always agree.
    val isScanning = presenceSectionScanning(scanning)
    GroupedCard(
        c,
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .clickable(enabled = !isScanning) { presenceScanAction(scope, scanning, context, found, people) },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isScanning) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = c.text, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(10.dp))
            }
            Text(
                if (isScanning) "Scanning your network…" else "Add device by scan",
                color = c.text,
                style = NvType.bodyMedium,
            )
        }
    }
}

private fun presenceScanAction(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    context: Context,
    found: MutableState<List<Pair<String, String>>>,
    people: MutableState<List<PresenceWatcher.Person>>,
) {
    // The flag is set synchronously before the launch, so the next recomposition already disables
    // the card and shows the spinner, even if the coroutine has not started yet.
    presenceSectionSetScanning(scanning, true)
    // The run gets the scanning holder along with found and people, so it has everything it needs
    // to update all three.
    scope.launch { scanPresence(context, people, found, scanning) }
}

/** Name a found device: select it one tap, type, save. */
@Composable
@OptIn(ExperimentalLayoutApi::class) // FlowRow (wrapping chips)
private fun ColumnScope.presenceFoundList(
    c: NvColors,
    found: MutableState<List<Pair<String, String>>>,
    pendingIp: MutableState<String?>,
    newName: MutableState<String>,
    people: MutableState<List<PresenceWatcher.Person>>,
    context: Context,
) {
    val items = presenceSectionPairs(found)
    val selectedIp = presenceSectionPendingIp(pendingIp)
    // With no found devices, nothing is drawn here at all, including the card and its heading.
    if (items.isNotEmpty()) {
        GroupedCard(c, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("PHONES ON YOUR NETWORK", color = c.muted, style = NvType.footnote)
                Text(
                    "Select the one that's yours (not your laptop):",
                    color = c.text, style = NvType.bodyMedium,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items.forEach { (ip, scanName) ->
                        val label = if (scanName.isNotBlank()) "$scanName · $ip" else ip
                        Text(
                            label,
                            color = c.text,
                            style = NvType.mono,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // Picking a chip also clears the typed name, so text typed for
                                    // an earlier chip does not carry over to this one.
                                    presenceSectionSetPendingIp(pendingIp, ip)
                                    presenceSectionSetNewName(newName, "")
                                }
                                .background(if (ip == selectedIp) c.surfaceHi else c.surface)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
                if (selectedIp != null) {
                    // Finds the scan name for the selected IP. This is null if that IP is no
                    // longer among the found items.
                    val device = items.firstOrNull { it.first == selectedIp }?.second
                    Text(
                        "Give his a name:", color = c.muted, style = NvType.footnote)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NvField(newName, c,
                            placeholder = device?.takeIf { it.isNotBlank() } ?: "e.g. Partner",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Text,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The name is worked out during composition: the typed text, or the scan
                        // name if the typed text is blank, or "" if both are missing. For example,
                        // typed "  " with scan name "Pixel" gives "Pixel".
                        val name = presenceSectionNewName(newName).ifBlank { device.orEmpty() }
                        Text(
                            "Add",
                            color = c.text,
                            style = NvType.headline,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // The click captures the selectedIp and name from the latest
                                    // composition. Each keystroke recomposes, so these values
                                    // follow the field.
                                    presenceAddAction(
                                        selectedIp,
                                        name,
                                        people, context, found)
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

private fun presenceAddAction(
    selectedIp: String,
    name: String,
    people: MutableState<List<PresenceWatcher.Person>>,
    context: Context,
    found: MutableState<List<Pair<String, String>>>,
) {
    // Appends a new Person made from the chosen name and IP, and saves through the same path that
    // removal uses.
    presenceSectionSave(
        context,
        people,
        presenceSectionPeople(people) + PresenceWatcher.Person(name = name, ip = selectedIp),
    )
    // Drops every found entry with that IP, so its chip disappears. If none are left, the whole
    // card disappears on the next composition.
    presenceSectionSetPairs(found, presenceSectionPairs(found).filterNot { it.first == selectedIp })
}

/** The optional "also tell me when they leave" switch, off by default. */
@Composable
private fun ColumnScope.presenceToggleRow(
    context: Context,
    notifyLeave: MutableState<Boolean>,
) {
    // The switch shows the stored flag, and each change goes through presenceSetNotify, which
    // writes it to both places.
    ToggleRow(
        "Also tell me when they leave",
        "Off by default: sleeping phones sometimes go quiet on Wi-Fi.",
        presenceSectionNotifyFlag(notifyLeave),
        showDivider = false,
    ) { presenceSetNotify(context, notifyLeave, it) }
}

/**
 * Follows the same order as presenceSectionSave: update the Compose state first so the switch
 * redraws, then pass the value to PresenceWatcher.
 */
private fun presenceSetNotify(context: Context, notifyLeave: MutableState<Boolean>, v: Boolean) {
    presenceSectionSetNotifyFlag(notifyLeave, v)
    PresenceWatcher.setNotifyLeave(context, v)
}

/**
 * A plain reader for a String-valued state, matching the other readers above.
 */
private fun presenceSectionText(state: MutableState<String>): String = state.value

/*
 * Draws one settings row with a title, an optional explanation and a switch, coloured from Nv.c
 * and styled with NvType. The row keeps no state of its own: the caller passes the current value
 * as v and gets each toggle through onChange. The switch shows the new position only after the
 * caller passes the updated value back in.
 */

/**
 * When enabled is false the switch ignores taps and uses the dimmed disabled colours, while the
 * texts stay unchanged.
 */
@Composable
fun ToggleRow(
    title: String,
    why: String,
    v: Boolean,
    enabled: Boolean = true,
    showDivider: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    val c = Nv.c
    // Optional hairline divider above the row.
    Column(Modifier.fillMaxWidth()) {
        if (showDivider) Hairline(Modifier, 16.dp)
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the width left after the spacer and switch, so
            // long titles wrap instead of pushing the switch off the row.
            Column(Modifier.weight(1f)) {
                Text(title, color = c.text, style = NvType.headline)
                // An empty why skips the subtitle entirely, so no 2dp gap is left under the title.
                if (why.isNotEmpty()) {
                    Text(
                        why,
                        Modifier.padding(top = 2.dp),
                        color = c.muted,
                        style = NvType.sub,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Switch(
                // Theme: ok colour when checked, muted when unchecked.
                checked = v,
                onCheckedChange = onChange,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = c.ok,
                    checkedBorderColor = Color.Transparent,
                    uncheckedThumbColor = c.muted,
                    uncheckedTrackColor = c.raised,
                    uncheckedBorderColor = Color.Transparent,
                    disabledCheckedThumbColor = Color.White.copy(alpha = 0.6f),
                    disabledCheckedTrackColor = c.ok.copy(alpha = 0.4f),
                    disabledUncheckedThumbColor = c.muted.copy(alpha = 0.4f),
                    disabledUncheckedTrackColor = c.raised.copy(alpha = 0.5f),
                    disabledUncheckedBorderColor = Color.Transparent,
                ),
            )
        }
    }
}

/*
 * Renders a help section that starts collapsed and, once tapped open, shows each heading above its
 * muted explanation in a rounded raised panel.
 */

// Collapsible "How to read this" block that lists headings with their explanations.
@Composable
private fun HowToRead(list: List<Pair<String, String>>) {
    val c = Nv.c
    // Kept with remember, so the expanded state survives recomposition but resets to collapsed
    // whenever this composable leaves and re-enters composition.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // The clip comes before clickable, so the touch ripple follows the rounded corners.
        Row(
            Modifier.clip(RoundedCornerShape(8.dp)).clickable { open = !open }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("How to read this", color = c.text, style = NvType.smallMedium)
            Spacer(Modifier.width(2.dp))
            // Receives the inverse of open, so its argument flips on every tap.
            Chevron(!open)
        }
        // When collapsed, the panel is not composed at all; an empty list still shows an empty
        // padded panel once opened.
        if (open) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.raised).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each pair is read as heading first, explanation second, in list order.
                list.forEach { (h, d) ->
                    Column {
                        Text(h, color = c.text, style = NvType.headline)
                        Text(d, color = c.muted, style = NvType.sub, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
    }
}

/*
 * Draws a pill-shaped horizontal dB meter on a Compose Canvas: a background track, a fill whose
 * width follows the level, and a red threshold tick.
 */

/** Un medidor horizontal de dB: rojo si [value] cruza el umbral [limit],
 *  con la línea del umbral marcada en rojo encima. */
@Composable
private fun LevelMeter(value: Double, limit: Double) {
    val c = Nv.c
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        val rr = CornerRadius(size.height / 2)
        drawRoundRect(c.raised, size = size, cornerRadius = rr)
        // Maps -60..0 dB linearly onto 0..width, clamped; for example, -15 dB gives 0.75 of the
        // width, and -80 dB gives 0.
        val w = fun(dB: Double) = ((dB + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat() * size.width
        // Turns red when the value equals the limit too; the width never drops below the height,
        // so the fill stays a full pill.
        drawRoundRect(
            color = if (value >= limit) c.red else c.text,
            size = Size(w(value).coerceAtLeast(size.height), size.height),
            cornerRadius = rr,
        )
        val x = w(limit)
        // Tick is 3 density units wide, centred on x, and overhangs the bar by 2 units top and
        // bottom.
        drawRoundRect(
            c.red, topLeft = Offset(x - density * 1.5f, -density * 2f),
            size = Size(density * 3f, size.height + density * 4f),
            cornerRadius = CornerRadius(density * 1.5f),
        )
    }
}
