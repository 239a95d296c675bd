/*
 * Composes ToolScreenView for the first NFC tool and checks that each section heading appears with
 * one of its entries. It then checks that the glossary link calls its callback exactly once.
 */
package dev.a17.bridavex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolScreenTest {
    @get:Rule val ui = Ui()
    @Test
    fun showsWhatWhenExamplesAndFieldNotesAndOpensTheGlossary() {
        // NFC Tools has examples, a tip and a caution.
        val tool = Content.nfc.tools[0]
        var glossary = 0
        ui.show { ToolScreenView(Content.nfc, tool, 0, onOpenGlossary = { glossary++ }) }

        // allTexts scrolls to the end, so sections below the fold count too.
        val texts = ui.allTexts()
        for (s in listOf("What it does", tool.whatItDoes, "Use it when", tool.useWhen.last(), "Examples",
            tool.examples.last().title, tool.examples.last().steps.last(), "Field notes", tool.tips[0], tool.caution[0])) {
            assertTrue(s, s in texts)
        }
        ui.tap("Open the glossary")
        assertEquals(1, glossary)
    }
}
