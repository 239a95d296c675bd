/*
 * Shows a browsable list of readiness scenarios taken from Readiness.book, which can be filtered
 * by category, plus a home teaser that links into it. The list keeps two pieces of saveable state:
 * the category filter and the id of the one expanded scenario. An expanded scenario lists its
 * steps and the tools it uses. Each tool id is looked up in the tools table. Shipped tools route
 * through openTool to an in-app screen or an external app, while unshipped ones are muted and
 * tagged. The teaser passes a scenario id as focus, and the list expands that scenario and
 * scrolls to it.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

/**
 * Keys are the tool ids that scenarios list in their tools. The boolean is the shipped flag: true
 * makes the pill clickable and routes it through openTool, while false leaves it a ghost pill
 * tagged iPhone.
 */
internal val tools: Map<String, ToolRef> =
    mapOf(
        "alerts"   to ToolRef("Alerts", true),
        "nfc"      to ToolRef("NFC blade", true),
        "network"  to ToolRef("Network blade", true),
        "car"      to ToolRef("Car blade", true),
        "notes"    to ToolRef("Notes", true),
        "eyes"     to ToolRef("Eyes", false),
        "photo"    to ToolRef("Photo", false),
        "ears"     to ToolRef("Ears", false),
        "record"   to ToolRef("Record", false),
        "send"     to ToolRef("Send", false),
        "outbox"   to ToolRef("Outbox", false),
        "radar"    to ToolRef("Radar", false),
        "ring"     to ToolRef("Ring", false),
        "status"   to ToolRef("Status", false),
        "journal"  to ToolRef("Journal", false),
        "schedule" to ToolRef("Mode schedules", false),
        "custom"   to ToolRef("New mode", false),
        "night"    to ToolRef("Night watch", true),
        "empty"    to ToolRef("House empty", true),
        "travel"   to ToolRef("Travel", true),
        "print"    to ToolRef("Print watch", true),
        "machine"  to ToolRef("Machine watch", true),
        "storm"    to ToolRef("Storm watch", true),
        "sentry"   to ToolRef("Sentry", true),
        "baby"     to ToolRef("Baby monitor", true),
        "meeting"  to ToolRef("Meeting", true),
        "bag"      to ToolRef("Bag guard", true),
        "door"     to ToolRef("Door watch", true),
        "saver"    to ToolRef("Battery saver", true),
    )

/**
 * Every id in this set opens Screen.Alerts from openTool, the same screen as the plain alerts
 * tool.
 */
private val modeIds = setOf(
    "night", "empty", "travel", "print", "machine",
    "storm", "sentry", "baby", "meeting", "bag", "door", "saver"
)

@Composable
fun ReadyScreenView(focus: String?, onOpen: (Screen) -> Unit) {
    val c = Nv.c
    val ctx = LocalContext.current
    // Without keys, the book is loaded once for as long as this view stays in composition, and
    // later recompositions reuse it.
    val book = remember { Readiness.book(ctx) }
    // Null means no filter, so the All pill is selected and every scenario is shown.
    var cat by rememberSaveable { mutableStateOf<String?>(null) }
    // Seeded from focus, so arriving from the teaser expands that scenario. After that the saved
    // value wins, so a later focus change does not reopen anything. Holding a single id means at
    // most one scenario is open.
    val open = rememberSaveable { mutableStateOf(focus) }
    val shown = book.scenarios.filter { cat == null || it.category == cat }
    val list = rememberLazyListState()
    // Scroll the focused scenario into view; three header items come before the scenarios.
    LaunchedEffect(focus) {
        // indexOfFirst gives -1 when focus is null or hidden by a restored filter, and then
        // nothing scrolls. For example, focus at position 2 of shown scrolls to item 5. The effect
        // is keyed on focus only, so changing the category does not rerun it.
        val i = shown.indexOfFirst { it.id == focus }
        if (i >= 0) list.scrollToItem(i + 3)
    }
    Page(list) {
        item { PageHeader("Ready for…", book.intro) }

        item {
            Row(
                Modifier.padding(top = 14.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The All count is the whole book. Each category pill counts its own scenarios
                // whatever the current filter is, so the numbers stay the same while filtering.
                // Tapping the selected pill selects it again rather than clearing it.
                Pill("All ${book.scenarios.size}", cat == null) { cat = null }
                for ((k, name) in book.categories) {
                    val count = book.scenarios.count { it.category == k }
                    Pill("$name $count", cat == k) { cat = k }
                }
            }
        }

        item {
            // The heading is the display name paired with the selected key in categories, or
            // "Every situation" when no filter is set.
            SectionHead(
                cat?.let { k -> book.categories.first { it.first == k }.second } ?: "Every situation",
                "${shown.size}",
            )
        }
        // Scenario ids act as lazy list keys, so they must be unique within shown. Items keep
        // their identity as the filter adds or removes neighbours.
        items(
            shown.size,
            key = ReadyScreenItemKey({ (it as Readiness.Scenario).id }, shown),
            contentType = ReadyScreenItemContentType(ReadyScreenNoContentType, shown),
        ) { ReadyScreenItem(shown, open, book, c, ctx, onOpen)(this, it) }

        item {
            Spacer(Modifier.height(10.dp))
            // The footnote explains the IPHONE tag that unshipped chips carry.
            Text(
                "Tools marked iPhone are in the Defender app on your iPhone (also \u201cDefender \u2026\u201d with Siri). Defender just needs to be switched on (Your iPhone).",
                style = NvType.footnote, color = c.muted, modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * Maps a shipped tool id to a navigation. Mode ids and alerts go to Alerts, and the three blades
 * open their content category. An id with no branch does nothing.
 */
internal fun openTool(ctx: Context, id: String, onOpen: (Screen) -> Unit) {
    when {
        id == "alerts" || id in modeIds -> onOpen(Screen.Alerts)
        id == "nfc" -> onOpen(Screen.CategoryScreen(Content.nfc))
        id == "network" -> onOpen(Screen.CategoryScreen(Content.network))
        id == "car" -> onOpen(Screen.CategoryScreen(Content.car))
        // If launchIntent yields null, the function returns without starting anything, so an
        // absent app is ignored.
        id == "notes" -> ctx.startActivity(launchIntent(ctx, "dev.a17.notes") ?: return)
    }
}

@Composable
internal fun Pill(text: String, sel: Boolean, dashed: Boolean = false, onClick: (() -> Unit)? = null) {
    val c = Nv.c
    Text(
        text,
        color = if (sel) c.bg else if (dashed) c.muted else c.text,
        style = NvType.smallMedium.copy(fontFeatureSettings = "tnum"),
        modifier = Modifier
            .clip(CircleShape)
            .background(if (sel) c.text else if (dashed) Color.Transparent else c.raised)
            .then(if (dashed) Modifier.border(1.dp, c.line, CircleShape) else Modifier)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

// --- Teaser ---
@Composable
fun ReadyTeaser(onOpen: (Screen) -> Unit) {
    val c = Nv.c
    val ctx = LocalContext.current
    // The scenario of the day is fetched once per composition, so it does not change while the
    // card stays on screen.
    val s = remember { Readiness.ofTheDay(ctx) }
    val total = remember { Readiness.book(ctx).scenarios.size }
    NvCard(clip = true, padding = 0.dp) {
        Column(
            Modifier.fillMaxWidth().clickable { onOpen(Screen.Ready(s.id)) }
                .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 12.dp),
        ) {
            Eyebrow("Ready for…")
            Spacer(Modifier.height(4.dp))
            Text(s.title, color = c.text, style = NvType.title3)
            Spacer(Modifier.height(4.dp))
            Text(s.promise, color = c.muted, style = NvType.small)
        }
        Hairline(inset = 16.dp)
        Row(
            Modifier.fillMaxWidth().clickable { onOpen(Screen.Ready(null)) }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("See all $total situations", color = c.text, style = NvType.smallMedium, modifier = Modifier.weight(1f))
            Chevron()
        }
    }
}
