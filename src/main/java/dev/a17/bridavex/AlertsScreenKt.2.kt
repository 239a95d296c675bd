/*
 * Renders a tappable warning notice for a lazy list, pairing a warning LED with a message that
 * invokes the caller's onClick.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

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
