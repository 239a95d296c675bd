package dev.a17.bridavex

import androidx.compose.ui.graphics.Color

/**
 * Paleta semántica por niveles: canvas (bg) → sheets (surface) → cards (raised) →
 * elevated; line para bordes y separadores.
 */
data class NvColors(
    val bg: Color,            val surface: Color,
    val raised: Color,        val line: Color,       val text: Color,
    val muted: Color,         val red: Color,        val onRed: Color,
    val amber: Color,         val onAmber: Color,    val ok: Color,
    val dark: Boolean,
    /** Nivel por encima de raised; por defecto igual a raised. */
    val elevated: Color = raised,
    /** Color de iconos; por defecto igual a text. */
    val icon: Color = text
)
