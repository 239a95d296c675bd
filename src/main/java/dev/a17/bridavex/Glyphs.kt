/*
 * Draws small vector icons and a brand mark on Compose canvases, plus a striped fill helper for
 * any DrawScope. Each icon picks a scale factor from the canvas width: BladeGlyph divides by 28
 * and multiplies every grid coordinate by hand, while EscoltaMark divides by 1024 and scales the
 * whole canvas so its pre-parsed paths can be drawn in grid units. The two mark paths are parsed
 * lazily on first use and then shared by every later draw.
 */
package dev.a17.bridavex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Trazados de la marca en una cuadrícula de 1024, parseados una sola vez. */
private val escoltaGuardian by lazy {
    // Coordinates are in the 1024 grid, so this path is only meant to be drawn under the scale
    // transform in EscoltaMark.
    PathParser().parsePathString(
        "M264.90,700.30L401.70,310.42A50.12,50.12 0 0,1 499.11,327.01L499.11,711.92A35.08,35.08 0 0,1 464.03,747.00L298.00,747.00A35.08,35.08 0 0,1 264.90,700.30Z",
    ).toPath()
}
private val escoltaYou by lazy {
    PathParser().parsePathString(
        "M549.23,711.92L549.23,460.05A50.12,50.12 0 0,1 645.26,439.94L758.24,697.84A35.08,35.08 0 0,1 726.11,747.00L584.31,747.00A35.08,35.08 0 0,1 549.23,711.92Z",
    ).toPath()
}

/** Punto (x, y) de la cuadrícula escalado por `unit` px. */
private fun offsetOf(unit: Float, x: Float, y: Float) = Offset(x * unit, y * unit)

/** Glifo de línea elegido por `id`, dibujado sobre una cuadrícula de 28 unidades. */
@Composable
fun BladeGlyph(id: String, color: Color, modifier: Modifier = Modifier, size: Dp = 30.dp) {
    Canvas(modifier.size(size)) {
        // With the default 30.dp on an 84px-wide canvas, unit is 3px, so sw is 5.7px; any id not
        // matched below draws nothing.
        val unit = this.size.width / 28f
        val sw = 1.9f * unit
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (id) {
            "car" -> {
                // The outline is left open, so the body has no bottom edge except the short
                // segment between the wheels.
                drawPath(
                    Path().apply {
                        moveTo(2.5f * unit, 20f * unit)
                        lineTo(2.5f * unit, 15.5f * unit)
                        lineTo(7f * unit, 14f * unit)
                        lineTo(10f * unit, 8.5f * unit)
                        lineTo(19.5f * unit, 8.5f * unit)
                        lineTo(23f * unit, 14f * unit)
                        lineTo(25.5f * unit, 15f * unit)
                        lineTo(25.5f * unit, 20f * unit)
                    },
                    color, style = stroke,
                )
                drawLine(
                    color, offsetOf(unit, 11.5f, 20f), offsetOf(unit, 16.5f, 20f),
                    strokeWidth = stroke.width, cap = StrokeCap.Round,
                )
                // The thinner line at 0.7 of the stroke width marks the window sill across the
                // cabin.
                drawLine(
                    color, offsetOf(unit, 7f, 14f), offsetOf(unit, 23f, 14f),
                    strokeWidth = stroke.width * 0.7f, cap = StrokeCap.Round,
                )
                // The wheels sit at x 8 and 20, each 3 units in radius, so they span 5 to 11 and
                // 17 to 23, leaving the gap that the 11.5 to 16.5 base line fills.
                listOf(8f, 20f).forEach { cx ->
                    drawCircle(color, radius = 3f * unit, center = offsetOf(unit, cx, 20.5f), style = stroke)
                }
            }
            "nfc" -> {
                // The dot's radius equals the stroke width, tying its size to the line weight.
                drawCircle(color, radius = sw, center = offsetOf(unit, 6f, 14f))
                // Each arc's bounding square starts at center minus r and has side 2r, so all
                // three arcs share the center (6,14); the -42 to +42 degree sweep opens them
                // toward the right.
                listOf(6f, 11f, 16f).forEach { r ->
                    drawArc(
                        color,
                        startAngle = -42f,
                        sweepAngle = 84f,
                        useCenter = false,
                        topLeft = offsetOf(unit, 6f - r, 14f - r),
                        size = androidx.compose.ui.geometry.Size(2 * r * unit, 2 * r * unit),
                        style = stroke,
                    )
                }
            }
            "link" -> {
                drawCircle(color, radius = 5f * unit, center = offsetOf(unit, 14f, 14f), style = stroke)
                // rota la elipse -25° sobre su centro (14,14)
                val center = offsetOf(unit, 14f, 14f)
                // The oval's box runs from (2.5,9) and is 23 by 10 units, so its own center is
                // (14,14) and the rotation turns it in place.
                withTransform({
                    rotate(degrees = -25f, pivot = center)
                }) {
                    drawOval(
                        color,
                        topLeft = offsetOf(unit, 2.5f, 9f),
                        size = androidx.compose.ui.geometry.Size(23f * unit, 10f * unit),
                        style = Stroke(width = 1.5f * unit),
                    )
                }
                // The filled dot is drawn after the transform block, so it is not rotated.
                drawCircle(color, radius = 2.6f * unit, center = offsetOf(unit, 23.5f, 8.8f))
            }
            "glossary" -> {
                // The left and right pages mirror each other around the spine at x 14, meeting at
                // y 8 on top and y 23 at the bottom.
                drawPath(
                    Path().apply {
                        moveTo(14f * unit, 8f * unit)
                        cubicTo(10f * unit, 6f * unit, 6f * unit, 6f * unit, 3f * unit, 7f * unit)
                        lineTo(3f * unit, 22f * unit)
                        cubicTo(6f * unit, 21f * unit, 10f * unit, 21f * unit, 14f * unit, 23f * unit)
                    },
                    color, style = stroke,
                )
                drawPath(
                    Path().apply {
                        moveTo(14f * unit, 8f * unit)
                        cubicTo(18f * unit, 6f * unit, 22f * unit, 6f * unit, 25f * unit, 7f * unit)
                        lineTo(25f * unit, 22f * unit)
                        cubicTo(22f * unit, 21f * unit, 18f * unit, 21f * unit, 14f * unit, 23f * unit)
                    },
                    color, style = stroke,
                )
                drawLine(
                    color, offsetOf(unit, 14f, 8f), offsetOf(unit, 14f, 23f),
                    strokeWidth = stroke.width, cap = StrokeCap.Round,
                )
            }
            "network" -> {
                val apex = offsetOf(unit, 14f, 5f)
                val leftNode = offsetOf(unit, 5f, 22f)
                val rightNode = offsetOf(unit, 23f, 22f)
                val hub = offsetOf(unit, 14f, 15.5f)
                // Edges are drawn before the node discs so the discs cover the line ends.
                for ((a, b) in listOf(
                    apex to leftNode, apex to rightNode, leftNode to rightNode,
                    hub to apex, hub to leftNode, hub to rightNode,
                )) {
                    drawLine(color, a, b, strokeWidth = stroke.width, cap = StrokeCap.Round)
                }
                for (p in listOf(apex, leftNode, rightNode)) drawCircle(color, radius = 3.2f * unit, center = p)
                // The hub disc is smaller than the 3.2-unit corner discs.
                drawCircle(color, radius = 2.2f * unit, center = hub)
            }
        }
    }
}

/** Marca Escolta sobre una cuadrícula de 1024.
 *  `color == null` omite el fondo redondeado. */
@Composable
fun EscoltaMark(
    modifier: Modifier = Modifier,
    size: Dp = 26.dp,
    color: Color? = Color(0xFF0E1822),
    guardianColor: Color = Color(0xFFF4EFE6),
    youColor: Color = Color(0xFFFF7030),
) {
    Canvas(modifier.size(size)) {
        // The background is drawn first so the mark paints over it; its corner radius is 0.225 of
        // the width, e.g. 22.5px on a 100px canvas.
        if (color != null) {
            drawRoundRect(color, cornerRadius = CornerRadius(this.size.width * 0.225f))
        }
        val unit = this.size.width / 1024f
        // Scaling about the origin maps grid 0 to 1024 onto 0 to the canvas width, e.g. 100/1024
        // per unit on a 100px canvas.
        withTransform({ scale(unit, unit, pivot = Offset.Zero) }) {
            drawPath(escoltaGuardian, guardianColor)
            drawPath(escoltaYou, youColor)
        }
    }
}

/** Rellena con `a` y dibuja encima bandas diagonales de color `b` cada `pitch` px. */
fun DrawScope.hazardStripes(a: Color, b: Color, pitch: Float) {
    // The base color fills the whole canvas before any stripes.
    drawRect(a)
    // The clip keeps the slanted stripes, which reach past the edges, inside the canvas.
    withTransform({ clipRect(0f, 0f, size.width, size.height) }) {
        // Starting one height to the left lets the first stripes, which lean right as they rise,
        // still cover the bottom-left corner; e.g. width 100, height 20, pitch 16 gives x from -20
        // to 108.
        var x = -size.height
        while (x < size.width + size.height) {
            drawPath(
                Path().apply {
                    // Each stripe is a parallelogram pitch/2 wide horizontally, shifted by the
                    // full height between bottom and top, so it slants at 45 degrees and leaves an
                    // equal gap before the next.
                    moveTo(x, size.height)
                    lineTo(x + pitch / 2, size.height)
                    lineTo(x + pitch / 2 + size.height, 0f)
                    lineTo(x + size.height, 0f)
                    close()
                },
                b,
            )
            x += pitch
        }
    }
}
