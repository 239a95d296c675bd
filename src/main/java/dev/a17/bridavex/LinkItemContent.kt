/*
 * Draws one row of the link log inside a grouped list: a status light, the entry's time, its
 * description and its source. The row takes its entry from items by index and styles its text with
 * the shared colors.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Arrangement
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
import dev.a17.bridavex.link.LinkState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LinkItemContent(
    private val items: List<LinkState.Entry>,
    private val log: List<LinkState.Entry>,
    private val colors: NvColors,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val e = items[index]
        // The two flags are true only for the first row and for the row at log's last index.
        GroupItem(index == 0, index == log.lastIndex, 33.dp) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Led(e.ok, 7.dp)
                Spacer(Modifier.width(10.dp))
                // A new formatter is built on each composition; at is read as epoch milliseconds
                // and shown on a 24-hour clock, e.g. 14:05:09.
                val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    .format(Date(e.at))
                Text(time, color = colors.muted, style = NvType.footnote)
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives the description all the width left over, which keeps the source
                // text at the row's end.
                Text(e.what, Modifier.weight(1f), color = colors.text, style = NvType.sub)
                Spacer(Modifier.width(8.dp))
                Text(e.from, color = colors.muted, style = NvType.footnote)
            }
        }
    }
}
