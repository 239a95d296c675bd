/*
 * Renders a help section that starts collapsed and, once tapped open, shows each heading above its
 * muted explanation in a rounded raised panel.
 */
package dev.a17.bridavex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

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
