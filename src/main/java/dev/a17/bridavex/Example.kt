/*
 * Holds a titled example as an ordered list of step strings.
 */
package dev.a17.bridavex

data class Example(
    val title: String,
    val steps: List<String>,
)
