/*
 * Supplies the content of one lazy-list row per index, invoked from a `LazyItemScope.(Int)` item
 * lambda. Every row reads the same openState, so the single id it holds decides which one card
 * shows as open.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReadyScreenItem(
    private val items: List<Readiness.Scenario>,
    private val openState: MutableState<String?>,
    private val book: Readiness.Book,
    private val colors: NvColors,
    private val context: Context,
    private val onOpen: (Screen) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A card is open only when the shared id equals its own, so setting another id closes the
        // previous card.
        val open = openState.value == item.id
        NvCard(
            modifier = Modifier.padding(bottom = 10.dp),
            onTap = remember(openState, open, item) { ReadyScreenOpenToggle(open, item, openState) },
            content = { ReadyScreenScenarioCard(book, item, colors, open, context, onOpen)(this) }
        )
    }
}
