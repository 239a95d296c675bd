/*
 * Declares four fixed tones, ordered Ok, Warn, Bad, Off.
 */
package dev.a17.bridavex

enum class Tone { Ok, Warn, Bad, Off }
