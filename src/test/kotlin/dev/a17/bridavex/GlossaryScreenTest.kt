/*
 * Checks that the glossary shows every term, sorted without regard to case, each under the header
 * of its first letter. Terms and headers are picked out of the same ordered list of texts.
 */
package dev.a17.bridavex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlossaryScreenTest {
    @get:Rule val ui = Ui()
    @Test
    fun listsEveryTermAToZUnderItsLetter() {
        val words = Content.glossary.map { it.word }.toSet()
        val seen = ui.show { GlossaryScreen() }.allTexts()
        val shown = seen.filter { it in words }
        assertEquals(words.sortedBy { it.lowercase() }, shown)

        // Each term sits under the last letter header shown above it, and the headers run in order.
        val headers = seen.filter { it.length == 1 && it[0].isLetterOrDigit() }
        assertEquals(headers.sorted(), headers)
        assertTrue(headers.toString(), "C" in headers && "T" in headers)
        var letter = ""
        for (s in seen) {
            // [letter] follows the most recent header, so each term is compared with the header
            // above it.
            if (s in headers) letter = s
            else if (s in words) assertEquals(s, letter, s.first().uppercase())
        }
    }
}
