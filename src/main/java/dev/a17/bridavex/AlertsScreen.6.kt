/*
 * Renders the body of the machine-watching card: kind chips, a status line with an LED, a decibel
 * vibration meter while watching, and a start or stop button. The chosen kind lives in a
 * MutableState owned by the caller, so tapping a chip changes what the status text and start
 * button read on the next recomposition. Watch state, start time, threshold and vibration arrive
 * as parameters and are only displayed here. Starting calls LinkService.start first when
 * LinkState.running is false, then MachineWatcher.start with the chosen kind. Stopping only calls
 * MachineWatcher.stop.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.MachineWatcher
import kotlin.math.log10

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
