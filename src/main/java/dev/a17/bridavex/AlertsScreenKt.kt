/*
 * Renders the alerts settings page as a scrolling list of cards that shows live link status and
 * lets the user edit the alert options. A coroutine bumps a shared poll counter every 250 ms, and
 * values keyed on that counter are read again on each tick, so status text refreshes without any
 * callbacks from the link objects. Each toggle or slider change updates local state, saves the new
 * value through the settings object, and then calls AlertsEngine.updateSettings, in that order.
 * The poll value is also passed to each subsection, so those sections refresh on the same tick.
 */
package dev.a17.bridavex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.a17.bridavex.link.AlertSettings
import dev.a17.bridavex.link.AlertsEngine
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.Ntfy
import dev.a17.bridavex.link.SmokeAlarm
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// ── Page ──────────────────────────────────────────────────────────────

@Composable
fun AlertsScreenView(onOpenLink: () -> Unit) {
    val c   = Nv.c
    val ctx = LocalContext.current

    // Refresh tick shared by the whole page. Keyed remember blocks and the subsections re-read
    // live state whenever this value changes.
    var poll by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so a single loop starts when the page enters composition and is cancelled
    // when it leaves. It never restarts on recomposition, so there is never more than one ticker.
    LaunchedEffect(Unit) {
        delay(250)
        while (true) { poll++; delay(250) }
    }

    // Settings state.
    val topic       = remember { AlertSettings.topic(ctx) }
    // These are unkeyed, so the stored values are read once when the page is composed. A change
    // made elsewhere while the page is open is not picked up until the page is composed again.
    var power       by remember { mutableStateOf(AlertSettings.power(ctx)) }
    var smokeOn     by remember { mutableStateOf(SmokeAlarm.enabled(ctx)) }
    var noiseOn     by remember { mutableStateOf(AlertSettings.noise(ctx)) }
    var noiseDb     by remember { mutableFloatStateOf(AlertSettings.noiseDb(ctx)) }

    // Keyed on the poll tick so these are re-read on every repaint.
    val running  = remember(poll) { LinkState.running }
    val micReady = remember(poll) { LinkState.micReady }
    val level    = remember(poll) { AlertsEngine.level }
    // Integer division slows this one to one refresh per four ticks: poll values 0 to 3 share key
    // 0 and values 4 to 7 share key 1, which is about one read per second.
    val lastPost = remember(poll / 4) { Ntfy.lastResult }

    Page {
        // ── Alarm state ────────────────────────────────────────────────
        item {
            Text("Alarm state", color = Nv.c.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }

        // This card is composed only while the link reports that it is not running. It disappears
        // by itself on the first tick after the service starts.
        if (!running) {
            item {
                NvCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("Link not running", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("The always-on alert service works on any network — even mobile data between towns. It just needs the radio link to be running, to hear the mic and read telemetry.", color = c.text2, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(0.dp))
                        }
                        PulButton(label = "Open Link & start service", icon = Ic.Play, onClick = onOpenLink, full = true)
                    }
                }
            }
        }
        item {
            InfoCard(title = "How the tones work") {
                Text("While the link is running, a foreground service watches the base station continuously. Each tone is a distinct sound on its OWN notification channel, so you can pick the tone and vibration pattern for each one — and no two can merge or get overwritten. Everything is configured from the channel (tap = open app, long-press = settings where Android lets you choose the sound).", color = Nv.c.text2, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }

        // ── Modes ──────────────────────────────────────────────────────
        item { ModesSection(poll) }

        // ── Delivery ───────────────────────────────────────────────────
        item {
            Text("Delivery", color = Nv.c.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        item {
            NvCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("Topic", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(topic, color = c.text2, fontSize = 12.sp)
                        Text("Last post: $lastPost", color = c.text3, fontSize = 10.sp)
                    }
                    // The topic is put on the clipboard as plain text with a "topic" label. The
                    // poll++ below also moves the lastPost key forward early once the count
                    // reaches a multiple of four.
                    PulButton(label = "Copy topic", icon = Ic.Play, onClick = {
                        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("topic", topic))
                        // Repaint now rather than on the next tick.
                        poll++
                    }, full = true)
                }
            }
        }

        // General notifications ──────────────────────────────────────────
        item {
            Text("General notifications", color = Nv.c.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        item {
            NvCard(padding = 0.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Order matters here. Local state is updated first so the switch redraws, then
                    // the value is saved, and only then is the engine told to read the settings
                    // again.
                    NvToggle(checked = power, onToggle = {
                        power = it; AlertSettings.setPower(ctx, it); AlertsEngine.updateSettings()
                    }, label = "Power edges", desc = "The marine relay turned ON or OFF")
                    // Unlike the other toggles, this one calls AlertsEngine.resetForRestart before
                    // updateSettings, so the engine is reset before it reads the new smoke
                    // setting.
                    NvToggle(checked = smokeOn, onToggle = {
                        smokeOn = it; SmokeAlarm.setEnabled(ctx, it); AlertsEngine.resetForRestart(); AlertsEngine.updateSettings()
                    }, label = "Smoke alarm", desc = if (micReady) "Ringing confirmed after a sustained listen — the one real emergency" else "Needs the mic — start the link with audio")
                    NvToggle(checked = noiseOn, onToggle = {
                        noiseOn = it; AlertSettings.setNoise(ctx, it); AlertsEngine.updateSettings()
                    }, label = "Noise above threshold", desc = "Unexpected sound — off by default, can be noisy")
                }
            }
        }
        // The threshold card is composed only while the noise toggle is on. Turning the toggle off
        // removes the card, but the saved threshold is kept.
        if (noiseOn) {
            item {
                NvCard(modifier = Modifier.padding(top = 12.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("Noise threshold", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The live level is rounded for display, so a value of 57.6 shows as
                            // 58.
                            Text("Trip level in decibels. Current level: ${level.roundToInt()}", color = c.text2, fontSize = 12.sp, modifier = Modifier.padding(0.dp))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("a quiet room", color = c.text3, fontSize = 10.sp, modifier = Modifier.padding(0.dp))
                            // onValueChange fires on every step of a drag, so each intermediate
                            // value is saved and sent to the engine, not just the final one.
                            // Values are limited to 30 through 90.
                            Slider(value = noiseDb, onValueChange = { noiseDb = it; AlertSettings.setNoiseDb(ctx, it); AlertsEngine.updateSettings() },
                                valueRange = 30f..90f, colors = SliderDefaults.colors(thumbColor = c.text, activeTrackColor = c.text, inactiveTrackColor = c.line),
                                modifier = Modifier.weight(1f))
                            Text("very noisy", color = c.text3, fontSize = 10.sp, modifier = Modifier.padding(0.dp))
                        }
                    }
                }
            }
        }

        // ── Machine ────────────────────────────────────────────────────
        item {
            Text("Machine", color = Nv.c.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        // Like the other sections, this one receives the current tick so it can refresh its own
        // live values on the same 250 ms schedule.
        item { MachineSection(poll) }

        // ── Presence ───────────────────────────────────────────────────
        item {
            Text("Presence", color = Nv.c.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        // Passing poll as a parameter means this section is recomposed on every tick along with
        // the rest of the page.
        item { PresenceSection(poll) }

        // ── Watch / Heartbeat ──────────────────────────────────────────
        item {
            Text("Watch / Heartbeat", color = Nv.c.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        // This is the last section in the list. It also refreshes on the shared tick.
        item { WatchSection(poll) }
    }
}
