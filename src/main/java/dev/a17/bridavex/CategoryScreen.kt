/*
 * The screen of one category (a blade): its name and tagline, the basics in a few paragraphs, its
 * tools as one grouped list that says which are installed and opens a tool on tap, and, where the
 * category has them, the step-by-step guides to read before starting.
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
fun CategoryScreenView(category: Category, tick: Int, onOpen: (Screen) -> Unit) {
    val c = Nv.c
    val ctx = LocalContext.current
    // A tap on a row hands the tool to the handler made for this category.
    val open: (Category) -> (Tool) -> Unit = remember(onOpen) { { cat -> { t -> onOpen(Screen.ToolScreen(cat, t)) } } }
    val row = CategoryScreenItemLambda(category.tools, tick, category, open, ctx, c)
    Page {
        item { PageHeader(category.name, category.tagline) }
        item(content = MainActivitySingletons.basicsHead)
        item {
            NvCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (p in category.blurb) Text(p, color = c.text, style = NvType.small)
                }
            }
        }
        item { SectionHead("Tools", category.tools.size.toString()) }
        items(category.tools.size, contentType = CategoryScreenContentTypeLambda(category.tools)) { i -> row.invoke(this, i) }
        if (category.guides.isNotEmpty()) {
            item { SectionHead("Before you start") }
            items(category.guides.size) { i -> ExampleCard(category.guides[i]) }
        }
    }
}

/** Opens tool [t] of [cat] through the handler [onOpen] gives for the category. */
class ToolOpenAction(
    private val onOpen: (Category) -> (Tool) -> Unit,
    private val cat: Category,
    private val t: Tool,
) : () -> Unit {
    override fun invoke() = onOpen(cat)(t)
}

/** A tool's row: name, what it is for, whether it is installed, and a chevron. */
@Composable
fun ToolGroupContent(t: Tool, c: NvColors, installed: Boolean) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(t.name, color = c.text, style = NvType.headline)
            Spacer(Modifier.height(2.dp))
            Text(t.description, color = c.muted, style = NvType.sub)
        }
        Spacer(Modifier.width(10.dp))
        Text(if (installed) "Installed" else "Not installed", color = if (installed) c.ok else c.muted, style = NvType.footnote)
        Spacer(Modifier.width(8.dp))
        Chevron()
    }
}

/** A titled example with its numbered steps. */
@Composable
fun ExampleCard(e: Example) {
    val c = Nv.c
    NvCard(modifier = Modifier.padding(bottom = 10.dp)) {
        Text(e.title, color = c.text, style = NvType.headline)
        Spacer(Modifier.height(8.dp))
        e.steps.forEachIndexed { i, step ->
            Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                StepNumber(i + 1)
                Spacer(Modifier.width(12.dp))
                Text(step, Modifier.weight(1f), color = c.text, style = NvType.small)
            }
        }
    }
}
