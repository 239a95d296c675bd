/*
 * The glossary: every term of Content.glossary, sorted A–Z without regard to case, in groups under
 * a header letter (the rows and their grouping come from GlossaryScreenItemLambda).
 */
package dev.a17.bridavex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun GlossaryScreen() {
    val c = Nv.c
    val terms = remember { Content.glossary.sortedBy { it.word.lowercase() } }
    val row = GlossaryScreenItemLambda(terms, terms, c)
    Page {
        item(content = MainActivitySingletons.glossaryHeader)
        items(
            terms.size,
            key = GlossaryScreenKeyLambda({ _, t -> t.word }, terms),
            contentType = GlossaryScreenContentTypeLambda(terms),
        ) { i -> row.invoke(this, i) }
    }
}
