/*
 * The screen of one tool: its name and tagline, its level and whether it is installed (with a
 * button that opens the app when it is), what it does, when to use it, worked examples, field
 * notes (tips and cautions) and a way into the glossary. The install check runs again on each
 * tick, so coming back from installing the app updates it.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

@Composable
fun ToolScreenView(category: Category, tool: Tool, tick: Int, onOpenGlossary: () -> Unit) {
    val c = Nv.c
    val ctx = LocalContext.current
    val installed = remember(tick) { isInstalled(ctx, tool.pkg) }
    Page {
        item { PageHeader(tool.name, tool.description) }
        item {
            Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${category.name} · ${tool.level}", Modifier.weight(1f), color = c.muted, style = NvType.footnote)
                Led(installed, 7.dp)
                Spacer(Modifier.width(6.dp))
                Text(if (installed) "Installed" else "Not installed", color = c.muted, style = NvType.footnote)
            }
        }
        if (installed) {
            item {
                Spacer(Modifier.height(8.dp))
                NvButton("Open ${tool.name}") { launchIntent(ctx, tool.pkg)?.let { ctx.startActivity(it) } }
            }
        }
        item(content = MainActivitySingletons.whatItDoesHead)
        item { NvCard { Text(tool.whatItDoes, color = c.text, style = NvType.body) } }
        item(content = MainActivitySingletons.useItWhenHead)
        items(tool.useWhen.size) { i ->
            GroupItem(i == 0, i == tool.useWhen.lastIndex) {
                Text(tool.useWhen[i], Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = c.text, style = NvType.small)
            }
        }
        if (tool.examples.isNotEmpty()) {
            item { SectionHead("Examples", tool.examples.size.toString()) }
            items(tool.examples.size) { i -> ExampleCard(tool.examples[i]) }
        }
        if (tool.tips.isNotEmpty() || tool.caution.isNotEmpty()) {
            item(content = MainActivitySingletons.fieldNotesHead)
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (tip in tool.tips) Notice(Tone.Ok) { Text(tip, color = c.text, style = NvType.small) }
                    for (w in tool.caution) Notice(Tone.Warn) { Text(w, color = c.text, style = NvType.small) }
                }
            }
        }
        item {
            Spacer(Modifier.height(20.dp))
            SecondaryButton("Open the glossary", onClick = onOpenGlossary)
        }
    }
}
