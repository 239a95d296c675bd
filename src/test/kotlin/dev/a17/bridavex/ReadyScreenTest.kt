/*
 * Composes ReadyScreenView on its own through Ui.show and checks focus, category filtering,
 * one-at-a-time expansion, tool pill navigation and owner-only scenarios against Readiness.book.
 * Navigation is captured rather than performed: the view's onOpen callback appends each Screen to
 * opened, and show clears that list so each call starts fresh. The field kit flag lives in the
 * "home" preferences, so setFieldKit must run before show for the view to pick it up.
 */
package dev.a17.bridavex

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Ready screen as a user drives it: opened on a scenario, filtered, expanded, tool pills followed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ReadyScreenTest {
    @get:Rule val ui = Ui()
    private val app = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<Screen>()

    private fun setFieldKit(on: Boolean) =
        app.getSharedPreferences("home", 0).edit().putBoolean("fieldKit", on).commit()

    private fun show(focus: String?) {
        opened.clear()
        ui.show { ReadyScreenView(focus, onOpen = { opened += it }) }
    }

    private fun shows(text: String) = text in ui.texts()
    private fun book() = Readiness.book(app)

    @Test
    fun theFocusedScenarioOpensExpandedAndScrolledTo() {
        val last = book().scenarios.last()
        show(last.id)
        assertTrue(shows(last.title))
        assertTrue(shows(last.steps.first()))
        assertFalse(shows(book().scenarios.first().steps.first()))
    }

    @Test
    fun categoryPillsFilterAndAllBringsEveryScenarioBack() {
        val b = book()
        val first = b.scenarios.first()
        // The chosen category differs from the first scenario's and has at least one scenario, so
        // filtering by it must hide that scenario and show another.
        val (otherId, otherName) = b.categories.first { c -> c.first != first.category && b.scenarios.any { it.category == c.first } }
        show(null)
        // A category pill reads its name then its count; a category with 3 scenarios is labelled
        // "Name 3".
        ui.tap("$otherName ${b.scenarios.count { it.category == otherId }}")
        assertFalse(shows(first.title))
        assertTrue(shows(b.scenarios.first { it.category == otherId }.title))
        ui.tap("All ${b.scenarios.size}")
        assertTrue(shows(first.title))
    }

    @Test
    fun scenariosExpandAndCollapseOneAtATime() {
        // The first two scenarios are taken. Opening b then a shows that expanding one collapses
        // the other, and tapping a again collapses it.
        val (a, b) = book().scenarios
        show(null)
        ui.tap(b.title)
        assertTrue(shows(b.steps.first()))
        ui.tap(a.title)
        assertTrue(shows(a.steps.first()))
        assertFalse(shows(b.steps.first()))
        ui.tap(a.title)
        assertFalse(shows(a.steps.first()))
    }

    @Test
    fun toolPillsOpenAlertsCategoriesAndTheNotesApp() {
        // The field kit stays on for every tapTool call, so scenarios that the view shows only
        // with it can be focused too.
        setFieldKit(true)
        fun tapTool(id: String) {
            // Focusing the first scenario that lists the tool opens it expanded with its pills on
            // screen. The pill is then tapped by the tool's label followed by an arrow.
            show(book().scenarios.first { id in it.tools }.id)
            ui.tap("${tools.getValue(id).label} →")
        }
        // Any of these mode ids should open Alerts just as the alerts tool does; the first one
        // some scenario lists is used.
        val modeTool = book().scenarios.flatMap { it.tools }.first { it in setOf("night", "empty", "travel", "print", "machine", "storm", "sentry", "baby", "meeting", "bag", "door", "saver") }
        for (id in listOf("alerts", modeTool)) {
            tapTool(id)
            assertEquals(listOf<Screen>(Screen.Alerts), opened)
        }
        for ((id, cat) in listOf("nfc" to Content.nfc, "network" to Content.network, "car" to Content.car)) {
            tapTool(id)
            assertEquals(listOf<Screen>(Screen.CategoryScreen(cat)), opened)
        }
        tapTool("notes")
        // While the notes package is not installed, tapping its pill starts no activity.
        assertNull(shadowOf(ui.activity).nextStartedActivity)
        val notes = ComponentName("dev.a17.notes", "dev.a17.notes.Main")
        // Registering a launcher activity for the notes package makes it resolvable, so the same
        // tap now launches it.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(notes)
            addIntentFilterForActivity(notes, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        tapTool("notes")
        assertEquals("dev.a17.notes", shadowOf(ui.activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun ownerScenariosShowOnlyWithTheFieldKitOn() {
        // Counts come from the raw asset, not the book, so the expected totals do not depend on
        // filtering. With 20 scenarios, 4 of them owner, the pill reads "All 16" without the field
        // kit and "All 20" with it.
        val raw = JSONObject(app.assets.open("readiness.json").bufferedReader().use { it.readText() }).getJSONArray("scenarios")
        val all = raw.length()
        val owner = (0 until all).count { raw.getJSONObject(it).optBoolean("owner") }
        assertTrue(owner > 0)
        show(null)
        assertTrue(shows("All ${all - owner}"))
        setFieldKit(true)
        show(null)
        assertTrue(shows("All $all"))
    }
}
