/*
 * Draws one glossary entry and groups entries by their uppercase first letter, with a letter
 * header above the first entry of each group and rounded group ends.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

class GlossaryScreenItemLambda(
    private val items: List<Term>,
    private val terms: List<Term>,
    private val c: NvColors,
) {
    @Composable
    fun invoke(self: LazyItemScope, index: Int) {
        val t = items[index]
        // first() throws on an empty word.
        val letter = t.word.first().uppercaseChar()
        // Neighbours are read from terms, not items. For example, with terms "apple", "Axe",
        // "bolt", index 1 has letter 'A', the same as the entry before it, so first is false. The
        // next entry starts with 'B', so last is true.
        val first = index == 0 || terms[index - 1].word.first().uppercaseChar() != letter
        val last = index == terms.lastIndex || terms[index + 1].word.first().uppercaseChar() != letter
        if (first) Text(letter.toString(), style = NvType.title3, color = c.muted, modifier = Modifier.padding(start = 4.dp, top = 24.dp, bottom = 8.dp))
        GroupItem(first, last) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(t.word, style = NvType.headline, color = c.text)
                Spacer(Modifier.height(2.dp))
                Text(t.meaning, style = NvType.small, color = c.muted)
            }
        }
    }
}
