/*
 * Click handler that passes its tool id, context and navigation callback on to openTool.
 */
package dev.a17.bridavex

import android.content.Context

internal class ReadyScreenOpenTool(
    private val ctx: Context,
    private val id: String,
    private val onOpen: (Screen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openTool(ctx, id, onOpen)
    }
}
