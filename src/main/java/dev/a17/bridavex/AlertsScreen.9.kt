/*
 * Draws one settings row with a title, an optional explanation and a switch, coloured from Nv.c
 * and styled with NvType. The row keeps no state of its own: the caller passes the current value
 * as v and gets each toggle through onChange. The switch shows the new position only after the
 * caller passes the updated value back in.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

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
