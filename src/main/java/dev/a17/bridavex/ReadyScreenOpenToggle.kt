/*
 * Click handler that toggles which scenario card is open by writing into shared state.
 */
package dev.a17.bridavex

import androidx.compose.runtime.MutableState

internal class ReadyScreenOpenToggle(
    private val expanded: Boolean,
    private val scenario: Readiness.Scenario,
    private val openState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // An expanded card clears the id; otherwise this scenario's id replaces any other open
        // one.
        openState.value = if (expanded) null else scenario.id
    }
}
