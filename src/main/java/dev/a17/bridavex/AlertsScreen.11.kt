/*
 * Draws a pill-shaped horizontal dB meter on a Compose Canvas: a background track, a fill whose
 * width follows the level, and a red threshold tick.
 */
package dev.a17.bridavex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** Un medidor horizontal de dB: rojo si [value] cruza el umbral [limit],
 *  con la línea del umbral marcada en rojo encima. */
@Composable
private fun LevelMeter(value: Double, limit: Double) {
    val c = Nv.c
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        val rr = CornerRadius(size.height / 2)
        drawRoundRect(c.raised, size = size, cornerRadius = rr)
        // Maps -60..0 dB linearly onto 0..width, clamped; for example, -15 dB gives 0.75 of the
        // width, and -80 dB gives 0.
        val w = fun(dB: Double) = ((dB + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat() * size.width
        // Turns red when the value equals the limit too; the width never drops below the height,
        // so the fill stays a full pill.
        drawRoundRect(
            color = if (value >= limit) c.red else c.text,
            size = Size(w(value).coerceAtLeast(size.height), size.height),
            cornerRadius = rr,
        )
        val x = w(limit)
        // Tick is 3 density units wide, centred on x, and overhangs the bar by 2 units top and
        // bottom.
        drawRoundRect(
            c.red, topLeft = Offset(x - density * 1.5f, -density * 2f),
            size = Size(density * 3f, size.height + density * 4f),
            cornerRadius = CornerRadius(density * 1.5f),
        )
    }
}
