/*
 * Drives the link screen through the Ui rule. One test checks that a recorded log entry appears
 * and that tapping the link row turns the link on and asks Android to start LinkService. The other
 * checks that a new key is made only after a confirming tap. Both tests read and write LinkState
 * directly, so the screen under test shares that stored state.
 */
package dev.a17.bridavex

import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkScreenTest {
    @get:Rule val ui = Ui()
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheLogAndTurnsTheLinkOn() {
        LinkState.record("cloud", "Status asked", true)
        ui.show { LinkScreenView(0) }
        assertTrue("Status asked" in ui.allTexts())

        ui.tap("Defender Link")
        assertTrue(LinkState.enabled(ctx))
        assertEquals(LinkService::class.java.name, shadowOf(ctx).nextStartedService?.component?.className)
    }

    @Test
    fun makesANewKeyOnlyAfterConfirming() {
        val old = LinkState.key(ctx)
        ui.show { LinkScreenView(0) }
        ui.tap("Make a new key")
        ui.tap("Cancel")
        assertEquals(old, LinkState.key(ctx))

        ui.tap("Make a new key")
        ui.tap("Make new key")
        val now = LinkState.key(ctx)
        assertNotEquals(old, now)
        // The screen shows only the key's first eight characters followed by an ellipsis.
        assertTrue(now.take(8) + "…" in ui.texts())
    }
}
