/*
 * Checks that a category page lists each of its tools with whether it is installed, and that
 * tapping a tool opens its tool screen. Robolectric's package manager is given one installed
 * package before the page is shown, and the page's texts are read in order, so each tool's status
 * sits two entries after its name.
 */
package dev.a17.bridavex

import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CategoryScreenTest {
    @get:Rule val ui = Ui()
    @Test
    fun listsItsToolsInstalledOrNotAndOpensOne() {
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.wakdev.wdnfc" })
        val opened = mutableListOf<Screen>()
        // Each screen the page asks to open is recorded, so the last assert sees exactly what one
        // tap produced.
        ui.show { CategoryScreenView(Content.nfc, 0, onOpen = { opened += it }) }

        // Each row: name, what it is for, then whether it is installed; only NFC Tools is.
        val texts = ui.texts()
        for (t in Content.nfc.tools) {
            val i = texts.indexOf(t.name)
            assertTrue(t.name, i >= 0)
            assertEquals(t.name, if (t.pkg == "com.wakdev.wdnfc") "Installed" else "Not installed", texts[i + 2])
        }

        // Index 1 picks the second tool, so the tap does not just land on the first row.
        val tool = Content.nfc.tools[1]
        ui.tap(tool.name)
        assertEquals(listOf<Screen>(Screen.ToolScreen(Content.nfc, tool)), opened)
    }
}
