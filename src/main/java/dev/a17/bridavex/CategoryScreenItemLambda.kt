/*
 * Draws one tool row of a category list as a grouped item that shows whether the tool is installed
 * and, when tapped, passes the tool to the handler onOpen returns for this category.
 */
package dev.a17.bridavex

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CategoryScreenItemLambda(
    private val items: List<Tool>,
    private val tick: Int,
    private val cat: Category,
    private val onOpen: (Category) -> Function1<Tool, Unit>,
    private val ctx: Context,
    private val c: NvColors,
) {
    @Composable
    fun invoke(self: LazyItemScope, index: Int) {
        val t = items[index]
        // The install check runs again only when tick changes, so raising tick refreshes every
        // visible row.
        val installed = remember(tick) { isInstalled(ctx, t.pkg) }
        // The group's top end comes from index 0 and its bottom end from cat.tools.lastIndex; the
        // click action is remembered per onOpen, cat and tool.
        GroupItem(index == 0, index == cat.tools.lastIndex, onClick = remember(onOpen, cat, t) { ToolOpenAction(onOpen, cat, t) }) {
            ToolGroupContent(t, c, installed)
        }
    }
}
