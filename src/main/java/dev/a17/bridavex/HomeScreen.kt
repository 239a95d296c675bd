/*
 * The first screen: the app's title (a long press on it shows or hides the field kit), the way to
 * the iPhone link and to the alerts, the scenario of the day with the way into the Ready book, the
 * blades (one per content category) and the glossary. Every row pushes its screen through onOpen.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.a17.bridavex.link.LinkState
import dev.bridavex.localization.Text

@Composable
fun HomeScreen(tick: Int, onOpen: (Screen) -> Unit) {
    val c = Nv.c
    val ctx = LocalContext.current
    // The same preferences fieldKit(ctx) reads.
    val prefs = remember { ctx.getSharedPreferences("home", Context.MODE_PRIVATE) }
    val kit = remember { mutableStateOf(fieldKit(ctx)) }
    val linkOn = remember(tick) { LinkState.enabled(ctx) }
    Page {
        item {
            Box(Modifier.pointerInput(prefs) { toggleFieldKitOnLongPress(prefs, ctx, kit) }) {
                PageHeader("Defender", "Your spare phone, on guard at home.")
            }
        }
        item {
            HomeRow(true, false, { onOpen(Screen.Link) }, { BladeGlyph("link", c.text, size = 28.dp) },
                "Your iPhone", if (linkOn) "Linked: your iPhone can reach this phone" else "Not linked yet")
        }
        item {
            HomeRow(false, true, { onOpen(Screen.Alerts) }, { Icon("bell", null, tint = c.text, size = 28.dp) },
                "Alerts", "What it watches, and how it tells you")
        }
        item(content = MainActivitySingletons.readyHead)
        item { ReadyTeaser(onOpen) }
        item(content = MainActivitySingletons.bladesHead)
        val cats = Content.categories
        items(cats.size) { i ->
            val cat = cats[i]
            HomeRow(i == 0, i == cats.lastIndex, { onOpen(Screen.CategoryScreen(cat)) },
                { BladeGlyph(cat.id, c.text, size = 28.dp) }, cat.name, cat.tagline)
        }
        item {
            Spacer(Modifier.padding(top = 10.dp))
            HomeRow(true, true, { onOpen(Screen.Glossary) }, { BladeGlyph("glossary", c.text, size = 28.dp) },
                "Glossary", "Every technical word, in plain language")
        }
    }
}

/** One row of a Home group: a glyph, a title over a line of text, and a chevron. */
@Composable
private fun HomeRow(
    first: Boolean, last: Boolean, onClick: () -> Unit,
    glyph: @Composable () -> Unit, title: String, line: String,
) {
    val c = Nv.c
    GroupItem(first, last, dividerInset = 60.dp, onClick = onClick) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            glyph()
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = c.text, style = NvType.headline)
                Text(line, color = c.muted, style = NvType.sub)
            }
            Chevron()
        }
    }
}
