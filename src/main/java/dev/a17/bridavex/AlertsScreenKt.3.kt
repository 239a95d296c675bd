/*
 * Renders the delivery section of an alerts list: explanatory text chosen by whether Cloud.url
 * returns a relay URL, an optional ntfy backup toggle, the ntfy topic with a copy action, and a
 * test-alert button. The relay check and the backup flag are read from storage through the
 * context. The caller increments the refresh counter to make the relay check run again. The toggle
 * writes the stored flag and the local state together, so the topic card appears or disappears in
 * the same recomposition.
 */
package dev.a17.bridavex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text
import dev.a17.bridavex.link.AlertSettings
import dev.a17.bridavex.link.Cloud
import dev.a17.bridavex.link.Ntfy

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
                    checked = ntfyOn, flag2 = false, onChange = onToggle)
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
