/*
 * Renders the alerts settings page as a scrolling list of cards that shows live link status and
 * lets the user edit the alert options. A coroutine bumps a shared poll counter every 250 ms, and
 * values keyed on that counter are read again on each tick, so status text refreshes without any
 * callbacks from the link objects. The sections follow the numbered design of AlertsScreenSingletons
 * (1 delivery, 2 what to watch, 3 machine, 4 someone home, 5 background watches) after the notice
 * and the modes; each switch or slider updates local state, then saves the new value through the
 * settings object and tells the engine. The poll value is also passed to each subsection, so those
 * sections refresh on the same tick. The notice and the delivery items follow the page.
 */
package dev.a17.bridavex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.a17.bridavex.link.AlertSettings
import dev.a17.bridavex.link.AlertsEngine
import dev.a17.bridavex.link.Cloud
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.Ntfy
import dev.a17.bridavex.link.SmokeAlarm
import dev.bridavex.localization.Text
import kotlinx.coroutines.delay

// ── Page ──────────────────────────────────────────────────────────────

@Composable
fun AlertsScreenView(onOpenLink: () -> Unit) {
    val c   = Nv.c
    val ctx = LocalContext.current

    // Refresh tick shared by the whole page. Keyed remember blocks and the subsections re-read
    // live state whenever this value changes.
    val pollState = remember { mutableIntStateOf(0) }
    var poll by pollState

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
    val power       = remember { mutableStateOf(AlertSettings.power(ctx)) }
    val smokeOn     = remember { mutableStateOf(SmokeAlarm.enabled(ctx)) }
    val noiseOn     = remember { mutableStateOf(AlertSettings.noise(ctx)) }
    // The threshold is in dBFS (-45 to -5), held as a Float for the slider.
    val noiseDb     = remember { mutableFloatStateOf(AlertSettings.noiseDb(ctx).toFloat()) }

    // Keyed on the poll tick so these are re-read on every repaint.
    val running  = remember(poll) { LinkState.running }
    val micReady = remember(poll) { LinkState.micReady }
    val level    = remember(poll) { AlertsEngine.level }
    // Integer division slows this one to one refresh per four ticks: poll values 0 to 3 share key
    // 0 and values 4 to 7 share key 1, which is about one read per second.
    val lastPost = remember(poll / 4) { Ntfy.lastResult }

    Page {
        // ── Alarm state ────────────────────────────────────────────────
        item(content = AlertsScreenSingletons.watchesHeader)

        // This notice is composed only while the link reports that it is not running. It disappears
        // by itself on the first tick after the service starts.
        if (!running) {
            item { AlertsNoticeItem(onClick = onOpenLink, colors = c) }
        }
        item {
            InfoCard(title = "How the tones work") {
                Text("While the link is running, a foreground service watches the base station continuously. Each tone is a distinct sound on its OWN notification channel, so you can pick the tone and vibration pattern for each one — and no two can merge or get overwritten. Everything is configured from the channel (tap = open app, long-press = settings where Android lets you choose the sound).", color = Nv.c.text2, fontSize = 12.sp)
            }
        }

        // ── Modes ──────────────────────────────────────────────────────
        item(content = AlertsScreenSingletons.modesHead)
        item { ModesSection(poll) }

        // ── Delivery ───────────────────────────────────────────────────
        item(content = AlertsScreenSingletons.yourIphoneHead)
        // The footnote is the last post's result, re-read about once a second.
        item { AlertsDeliveryItem(c, ctx, "Last post: $lastPost", pollState, topic) }

        // General notifications ──────────────────────────────────────────
        item(content = AlertsScreenSingletons.watchHead)
        item {
            // The microphone switches can be turned on only while the mic is ready.
            NvCard(padding = 0.dp) { alertTogglesContent(ctx, micReady, power, noiseOn, smokeOn) }
        }
        // The threshold card is composed only while the noise toggle is on. Turning the toggle off
        // removes the card, but the saved threshold is kept.
        if (noiseOn.value) {
            item {
                NvCard(modifier = Modifier.padding(top = 12.dp)) {
                    // The live level is drawn against the threshold; the slider saves on release.
                    sensitivityContent(level, c, ctx, noiseDb)
                }
            }
        }

        // ── Machine ────────────────────────────────────────────────────
        item(content = AlertsScreenSingletons.machineFinishedHead)
        // Like the other sections, this one receives the current tick so it can refresh its own
        // live values on the same 250 ms schedule.
        item { MachineSection(poll) }

        // ── Presence ───────────────────────────────────────────────────
        item(content = AlertsScreenSingletons.someoneHomeHead)
        // Passing poll as a parameter means this section is recomposed on every tick along with
        // the rest of the page.
        item { PresenceSection(poll) }

        // ── Watch / Heartbeat ──────────────────────────────────────────
        item(content = AlertsScreenSingletons.backgroundWatchesHead)
        // This is the last section in the list. It also refreshes on the shared tick.
        item { WatchSection(poll) }
    }
}

/*
 * Renders a tappable warning notice for a lazy list, pairing a warning LED with a message that
 * invokes the caller's onClick.
 */

@Composable
internal fun LazyItemScope.AlertsNoticeItem(onClick: () -> Unit, colors: NvColors) {
    // The 16dp top padding spaces this item from whatever precedes it in the list; the whole
    // notice is the click target.
    Notice(tone = Tone.Warn, onClick = onClick, modifier = Modifier.padding(top = 16.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Both rows align to the top, so the 6dp padding drops the LED below the text's top
            // edge.
            Box(Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) { Led(Tone.Warn) }
            Spacer(Modifier.width(10.dp))
            // The text colour comes from the passed colors rather than from the tone.
            Text(
                "Alerts need the link to your iPhone, which is off." +
                    " Tap to turn it on →",
                color = colors.text, style = NvType.small,
            )
        }
    }
}

/*
 * Renders the delivery section of an alerts list: explanatory text chosen by whether Cloud.url
 * returns a relay URL, an optional ntfy backup toggle, the ntfy topic with a copy action, and a
 * test-alert button. The relay check and the backup flag are read from storage through the
 * context. The caller increments the refresh counter to make the relay check run again. The toggle
 * writes the stored flag and the local state together, so the topic card appears or disappears in
 * the same recomposition.
 */

// Delivery part of the alerts list: how alerts travel, the ntfy backup toggle and topic, and the test button.
@Composable
internal fun LazyItemScope.AlertsDeliveryItem(colors: NvColors, ctx: Context, footnote: String, refresh: MutableIntState, topic: String) {
    Column {
        // Re-checked each time the refresh counter changes.
        val relay = remember(refresh.intValue) { Cloud.url(ctx) != null }
        // The stored flag is read only when this item enters composition; after that, only
        // onToggle changes the local copy.
        var ntfyOn by remember { mutableStateOf(AlertSettings.ntfyBackup(ctx)) }
        Text(if (relay) "Alerts go straight to the Defender app on the iPhone through Defender cloud, sealed so only your phones can read them. If the cloud can't be reached, they wait here, still sealed, and go out as soon as it's back." else "Pair your iPhone first (Your iPhone → Show pairing code): alerts then reach it through Defender cloud.",
            color = colors.muted, style = NvType.small)
        // Once backup is on, the toggle stays visible so it can be switched off. While it is off,
        // the toggle appears only when fieldKit(ctx) is true. Without a relay, the toggle is
        // hidden even if backup is on.
        if (relay && (ntfyOn || fieldKit(ctx))) {
            Spacer(Modifier.height(12.dp))
            NvCard(padding = 0.dp) {
                // Persists the choice first and then updates local state, which shows or hides the
                // topic card below.
                val onToggle = remember(ctx) { { on: Boolean -> AlertSettings.setNtfyBackup(ctx, on); ntfyOn = on } }
                ToggleRow("ntfy backup (not sealed)", "Also send alerts through ntfy while Defender cloud is unreachable. Faster in an outage, but the alert's text crosses ntfy's server.",
                    v = ntfyOn, showDivider = false, onChange = onToggle)
            }
        }
        // Depends only on the flag and not on relay, so the topic stays visible if the relay URL
        // later disappears while backup remains on.
        if (ntfyOn) {
            Spacer(Modifier.height(10.dp))
            NvCard(padding = 0.dp) {
                Row(Modifier.padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(topic, color = colors.text, style = NvType.figures, modifier = Modifier.weight(1f))
                    // Puts the topic on the system clipboard as plain text and confirms with a
                    // short toast.
                    val onCopy = remember(ctx) { {
                        val clip = ctx.getSystemService(ClipboardManager::class.java)
                        clip.setPrimaryClip(ClipData.newPlainText("ntfy topic", topic))
                        Toast.makeText(ctx, "Topic copied", Toast.LENGTH_SHORT).show()
                    } }
                    Text("Copy", color = colors.text, style = NvType.smallMedium,
                        modifier = Modifier.clip(CircleShape).clickable(onClick = onCopy).padding(horizontal = 12.dp, vertical = 10.dp))
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Sends the test through Ntfy.test whether or not ntfy backup is enabled.
        val onTest = remember(ctx) { { Ntfy.test(ctx) } }
        SecondaryButton("Send test alert", onClick = onTest)
        Spacer(Modifier.height(8.dp))
        Text(footnote,
            modifier = Modifier.padding(start = 4.dp), color = colors.muted, style = NvType.footnote)
    }
}
