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
    val icon: Color = text,
    /** Segundo acento, para acciones sobre el fondo; por defecto igual a amber. */
    val accent2: Color = amber,
    /** Texto secundario; por defecto igual a muted. */
    val text2: Color = muted,
    /** Texto terciario (rótulos, notas): muted más tenue. */
    val text3: Color = muted.copy(alpha = 0.7f),
    /** Superficie resaltada (selección); por defecto igual a elevated. */
    val surfaceHi: Color = elevated,
    /** Lo más discreto (flechas, marcas); muted aún más tenue. */
    val quiet: Color = muted.copy(alpha = 0.55f),
    /** Tarjeta dentro de tarjeta; por defecto igual a raised. */
    val cardAlt: Color = raised,
)
