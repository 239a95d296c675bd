/*
 * Two private lists pair each meter element with its explanation, first the white bar and then the
 * red line, for a decibel noise scale and a logarithmic vibration scale.
 */
package dev.a17.bridavex

// Labelled explanations for the noise and vibration readings.
private val NOISE_READING: List<Pair<String, String>> = listOf(
    "The white bar" to "How loud it is right now, in decibels below the loudest sound the microphone can take (0 dB). A quiet room is around \u221250 dB, talking \u221230, a shout or a door slam \u221210.",
    "The red line" to "Your alert threshold. A sound that crosses it while Night watch or House empty is on sends an alert. Move it right if normal noise sets it off, left to catch softer sounds.",
)

/**
 * Same bar-then-line order as NOISE_READING; the 0.001 to 1 m/s² range here is only text and is
 * not tied to any value in code.
 */
private val VIBRATION_READING: List<Pair<String, String>> = listOf(
    "The white bar" to "How much Defender is shaking, on a log scale: from 0.001 m/s\u00b2 (still) on the left to 1 m/s\u00b2 on the right.",
    "The red line" to "Above it, the machine counts as running. Defender learns it when you start watching; the cycle ends when the shaking stays below the line.",
)
