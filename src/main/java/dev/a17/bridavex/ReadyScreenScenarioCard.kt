/*
 * Draws the contents of one scenario card into the caller's ColumnScope. The card shows a category
 * eyebrow, then the title with a chevron, then the promise line. Only when the card is expanded
 * does it also show the numbered steps and then the scenario's tool pills. The expanded flag comes
 * from outside, and the card keeps no state of its own. The tool pills are handed off to
 * ReadyScreenToolPills, which gets the same context and onOpen callback.
 */
package dev.a17.bridavex

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.bridavex.localization.Text

@OptIn(ExperimentalLayoutApi::class)
internal class ReadyScreenScenarioCard(
    private val book: Readiness.Book,
    private val scenario: Readiness.Scenario,
    private val colors: NvColors,
    private val expanded: Boolean,
    private val ctx: Context,
    private val onOpen: (Screen) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Finds the label paired with the scenario's category in book.categories. The first
        // matching pair wins, and an unmatched category gives an empty eyebrow.
        val eyebrow =
            book.categories
                .firstOrNull { it.first == scenario.category }
                ?.second
                .orEmpty()
        Eyebrow(eyebrow)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Weight 1f gives the title the rest of the row, which keeps the chevron pinned at the
            // end.
            Text(
                scenario.title,
                Modifier.weight(1f),
                style = NvType.headline,
                color = colors.text,
            )
            Spacer(Modifier.width(8.dp))
            // Chevron receives true while the card is collapsed.
            Chevron(!expanded)
        }
        Spacer(Modifier.height(4.dp))
        Text(scenario.promise, style = NvType.sub, color = colors.muted)
        if (expanded) {
            Spacer(Modifier.height(14.dp))
            // Steps are numbered starting at 1.
            scenario.steps.forEachIndexed { index, step ->
                Row(
                    Modifier.padding(vertical = 5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    StepNumber(index + 1)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        step,
                        Modifier.weight(1f),
                        style = NvType.body,
                        color = colors.text,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Creates a new ReadyScreenToolPills on each composition and invokes it with this
                // FlowRowScope.
                ReadyScreenToolPills(scenario, ctx, onOpen)(this)
            }
        }
    }
}
