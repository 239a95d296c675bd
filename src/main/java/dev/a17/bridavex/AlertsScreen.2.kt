/*
 * Builds the alert settings in Compose: switches for power, loud-sound and smoke alerts, plus a
 * sensitivity card for the noise threshold. Every control writes a caller-owned state first, so
 * the UI recomposes at once, and then persists through AlertSettings or SmokeAlarm. The two
 * microphone alerts also restart LinkService while LinkState.running is true. The threshold is
 * kept in a MutableFloatState during a drag and saved only when the drag ends.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.bridavex.localization.Text
import dev.a17.bridavex.link.AlertSettings
import dev.a17.bridavex.link.AlertsEngine
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.SmokeAlarm

/** One switch per alert type: power and battery, loud sounds, and smoke and CO alarms. The
 *  microphone alerts restart the running link so the change takes effect. */
@Composable
fun ColumnScope.alertTogglesContent(
    context: Context,
    masterOn: Boolean,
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
        subtitle = "Power cuts, and low battery at 20% and 10%. Unplugging Defender " +
            "yourself (Wi-Fi still up) only goes in the journal.",
        checked = power,
        emphasis = false,
        onChange = { power = it; AlertSettings.setPower(context, it) }
    )
    // Used as the subtitle of both microphone switches whenever masterOn is false.
    val smokeHint = "Needs the microphone: allow it under Your iPhone first."
    var noise by noiseState
    // With masterOn false, enabled stays true only while noise is on, so a live alert can still be
    // switched off but not back on. On change the order is: store the setting, refresh
    // AlertsEngine, then restart the link only if it is running.
    ToggleRow(
        title = "Loud sounds",
        subtitle = if (masterOn) "Keeps the mic on (green dot) and alerts when it gets loud, " +
            "with a 10-second clip you can play from the notification. At most one alert " +
            "every 10 minutes." else smokeHint,
        checked = noise,
        enabled = masterOn || noise,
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
        subtitle = if (masterOn) "Recognises a smoke or carbon monoxide alarm by its beeps " +
            "and tells your iPhone wherever you are, with a 10-second clip and a photo. " +
            "Also tells you when an alarm chirps for a new battery. Nothing is recorded " +
            "otherwise." else smokeHint,
        checked = smoke,
        enabled = masterOn || smoke,
        onChange = {
            smoke = it; SmokeAlarm.setEnabled(context, it)
            if (LinkState.running) LinkService.start(context)
        }
    )
}

/** Sensitivity card: readout, level meter, and a slider for the alert threshold in dB,
 *  saved when the drag ends. */
@Composable
private fun ColumnScope.sensitivityContent(
    threshold: Double,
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
    // The threshold parameter is the live reading and goes in as level, while the slider value db
    // is drawn as the meter's threshold line.
    LevelMeter(level = threshold, threshold = db.toDouble())
    Spacer(Modifier.height(8.dp))
    // Shows the live figure only while AlertsEngine.watchingNoise is true and a dash otherwise.
    // The tnum feature keeps digits fixed-width as the figure changes.
    Text(
        "Now: " + (if (AlertsEngine.watchingNoise) "${threshold.toInt()} dB" else "—") +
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
