/*
 * Test rule: composes a screen in a ComponentActivity under the app's theme, reads its texts from
 * the semantics tree (dialogs included), and taps or long-presses a text with real touch events at
 * its centre, scrolling the list until the text is on screen; flips a row's switch, types into a
 * field and sets a slider. After the test it destroys the activities and lets the main looper
 * drain, so no coroutine of one test (a screen's poll loop) resumes into the next.
 */
package dev.a17.bridavex

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class Ui : ExternalResource() {
    private val shown = mutableListOf<ActivityController<out ComponentActivity>>()
    lateinit var activity: ComponentActivity

    /** Shows [content] in a new activity. */
    fun show(content: @Composable () -> Unit): Ui {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown += controller
        activity = controller.get()
        activity.setContent { DefenderTheme(content) }
        idle()
        return this
    }

    /** Launches the app's MainActivity with [intent], as Android would. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shown += controller
        activity = controller.get()
        idle()
        return controller
    }

    override fun after() {
        shown.forEach { it.pause().stop().destroy() }
        idle()
    }

    /** Lets frames, effects and posted work run. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        // Robolectric draws no frames, so what changed is laid out here as a frame would.
        if (::activity.isInitialized) roots().filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
        return out
    }

    private fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** Every text now composed, in tree order. */
    fun texts(): List<String> = roots().flatMap { r -> nodes(r).mapNotNull { textOf(it) } }

    /** Scrolls the first scrollable list by [px]; false when it could not move. */
    fun scroll(px: Float): Boolean {
        val list = roots().flatMap { nodes(it) }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return false
        val before = texts()
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, px)
        idle()
        return texts() != before
    }

    /** Every text of the scrolling page, top to bottom, scrolling down through it. */
    fun allTexts(): List<String> {
        val seen = LinkedHashSet<String>()
        do { seen += texts() } while (scroll(250f))
        return seen.toList()
    }

    private fun find(text: String): Pair<ViewRootForTest, SemanticsNode> {
        repeat(40) {
            for (r in roots()) {
                val n = nodes(r).firstOrNull { textOf(it) == text } ?: continue
                val b = n.boundsInRoot
                if (b.center.y > 0 && b.center.y < r.view.height) return r to n
            }
            if (!scroll(400f)) scroll(-400f)
        }
        throw AssertionError("no \"$text\" on screen; texts: ${texts()}")
    }

    fun tap(text: String) = press(find(text), 40)

    fun longPress(text: String) = press(find(text), 800)

    /** The switch of the row titled [title]: the first switch after that text. */
    fun switchOf(title: String): SemanticsNode = switchAt(title).second

    private fun switchAt(title: String): Pair<ViewRootForTest, SemanticsNode> {
        val (r, n) = find(title)
        return r to nodes(r).dropWhile { it.id != n.id }.first { SemanticsProperties.ToggleableState in it.config }
    }

    /** Taps the switch of the row titled [title]. */
    fun toggle(title: String) = press(switchAt(title), 40)

    fun isOn(title: String) = switchOf(title).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Puts [text] in the first text field, as the keyboard would. */
    fun type(text: String) {
        roots().flatMap { nodes(it) }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle()
    }

    /** Moves the first slider to [value] and lets go of it. */
    fun slide(value: Float) {
        roots().flatMap { nodes(it) }.first { SemanticsActions.SetProgress in it.config }
            .config[SemanticsActions.SetProgress].action?.invoke(value)
        idle()
    }

    private fun press(at: Pair<ViewRootForTest, SemanticsNode>, holdMs: Long) {
        val (r, n) = at
        val c = n.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        r.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        // Long presses run on real-time delays in Compose, so the hold is slept as well as idled.
        var held = 0L
        while (held < holdMs) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); held += 20 }
        r.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }
}
