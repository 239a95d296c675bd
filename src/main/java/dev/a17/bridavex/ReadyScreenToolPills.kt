/*
 * Renders one pill for each tool id that a scenario lists, inside a FlowRow scope supplied by the
 * caller. Ids with no entry in the tools map are skipped. Tools marked onA17 get a tappable pill
 * whose handler opens that tool. The others get a ghost pill with no click action.
 */
package dev.a17.bridavex

import android.content.Context

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@OptIn(ExperimentalLayoutApi::class)
internal class ReadyScreenToolPills(
    private val scenario: Readiness.Scenario,
    private val ctx: Context,
    private val onOpen: (Screen) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        for (id in scenario.tools) {
            // A missing lookup drops only that id, and the loop goes on with the rest.
            val tool = tools[id] ?: continue
            if (tool.onA17) {
                Pill(
                    text = "${tool.label} →",
                    false,
                    onClick =
                        remember(ctx, id, onOpen) {
                            ReadyScreenOpenTool(
                                ctx,
                                id,
                                onOpen,
                            )
                        },
                )
            } else {
                // Tools that are not available here are shown as iPhone-only pills without an action.
                Pill(
                    text = "iPhone · ${tool.label}",
                    false,
                    dashed = true,
                    onClick = null,
                )
            }
        }
    }
}
