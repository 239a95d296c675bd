/*
 * Pairs a label with a flag, with data-class equality and copy.
 */
package dev.a17.bridavex

internal data class ToolRef(val label: String, val onA17: Boolean)
