/*
 * Tests the home screen: today's scenario and every category are shown, each tap opens its screen,
 * a long press on the title toggles the field kit, and under a Spanish locale the labels come out
 * in Spanish. The default locale and the L10n table are shared by the whole process, so the @After
 * step puts both back to English after every test.
 */
package dev.a17.bridavex

import dev.bridavex.localization.L10n
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeScreenTest {
    @get:Rule val ui = Ui()
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun english() {
        Locale.setDefault(Locale.ENGLISH)
        L10n.init(ctx)
    }

    @Test
    fun showsTheScenarioOfTheDayAndTheBladesAndOpensEachScreen() {
        val opened = mutableListOf<Screen>()
        ui.show { HomeScreen(0, onOpen = { opened += it }) }
        // The scenario is read through the same call the screen uses, so the test does not depend
        // on today's date.
        val today = Readiness.ofTheDay(ctx)
        val texts = ui.texts()
        assertTrue(today.title in texts)
        for (cat in Content.categories) assertTrue(cat.name, cat.name in texts)

        ui.tap(Content.network.name)
        ui.tap("Glossary")
        ui.tap("Your iPhone")
        ui.tap("Alerts")
        ui.tap(today.title)
        // The label is built from the book's scenario count in the same way as the screen builds
        // it.
        ui.tap("See all ${Readiness.book(ctx).scenarios.size} situations")
        assertEquals(
            listOf(Screen.CategoryScreen(Content.network), Screen.Glossary, Screen.Link, Screen.Alerts,
                Screen.Ready(today.id), Screen.Ready(null)),
            opened,
        )
    }

    @Test
    fun aLongPressOnTheTitleTogglesTheFieldKit() {
        ui.show { HomeScreen(0, onOpen = {}) }
        ui.longPress("Defender")
        assertTrue(fieldKit(ctx))
        assertEquals("Field kit shown", ShadowToast.getTextOfLatestToast())
        ui.longPress("Defender")
        assertEquals(false, fieldKit(ctx))
    }

    @Test
    fun inSpanishTheHomeTextsAreSpanish() {
        Locale.setDefault(Locale("es", "ES"))
        // init runs after the locale change so that L10n loads the Spanish table.
        L10n.init(ctx)
        val texts = ui.show { HomeScreen(0, onOpen = {}) }.texts()
        for (s in listOf("Tu iPhone", "Alertas", "Preparado", "PREPARADO PARA…", "Herramientas", "Red", "Coche", "Glosario"))
            assertTrue("$s in $texts", s in texts)
        assertTrue(texts.any { it.startsWith("Ver las ") })
    }
}
