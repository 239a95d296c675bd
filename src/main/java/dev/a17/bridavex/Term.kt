/*
 * Immutable pair of a word and its meaning, equal when both fields match.
 */
package dev.a17.bridavex

data class Term(val word: String, val meaning: String)
