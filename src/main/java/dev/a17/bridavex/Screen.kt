/*
 * Sealed set of destinations the app can show, so a `when` over them must handle every case.
 */
package dev.a17.bridavex

sealed interface Screen {
    data object Home : Screen
    data object Link : Screen
    data class CategoryScreen(val category: Category) : Screen
    data class ToolScreen(val category: Category, val tool: Tool) : Screen
    /**
     * The focus string may be null.
     */
    data class Ready(val focus: String?) : Screen
    data object Glossary : Screen
    data object Alerts : Screen
}
