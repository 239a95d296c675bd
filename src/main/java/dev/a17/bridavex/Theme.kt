/*
 * Defines the type scale: three font families built from bundled font resources, and text styles
 * that pair a family with a weight, size, line height and letter spacing. Styles built on display
 * are large with tight leading, while the mono ones are small with added letter spacing. The
 * colors accessor reads the current theme colors from composition.
 */
package dev.a17.bridavex

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.a17.design.R

/** Tipografía del diseño: Barlow Condensed (display) + Barlow (body) + IBM Plex Mono. */
object Nv {
    /**
     * Only SemiBold and Bold exist in this family; asking for another weight makes Compose fall
     * back to the nearest listed face.
     */
    val display = FontFamily(
        Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
        Font(R.font.barlow_condensed_bold, FontWeight.Bold),
    )
    val body = FontFamily(
        Font(R.font.barlow_regular, FontWeight.Normal),
        Font(R.font.barlow_medium, FontWeight.Medium),
        Font(R.font.barlow_semibold, FontWeight.SemiBold),
    )
    val mono = FontFamily(
        Font(R.font.plex_mono_regular, FontWeight.Normal),
        Font(R.font.plex_mono_medium, FontWeight.Medium),
        Font(R.font.plex_mono_semibold, FontWeight.SemiBold),
    )

    /**
     * Line height sits below font size for tight leading, and -0.01em at 64sp pulls letters
     * together by 0.64sp.
     */
    val hero = TextStyle(fontFamily = display, fontWeight = FontWeight.Bold, fontSize = 64.sp, lineHeight = 58.sp, letterSpacing = (-0.01).em)
    val h1 = TextStyle(fontFamily = display, fontWeight = FontWeight.Bold, fontSize = 44.sp, lineHeight = 42.sp)
    val h2 = TextStyle(fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 30.sp)
    val h3 = TextStyle(fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 21.sp, lineHeight = 24.sp)

    val lede = TextStyle(fontFamily = body, fontWeight = FontWeight.Medium, fontSize = 19.sp, lineHeight = 27.sp)
    val bodyText = TextStyle(fontFamily = body, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp)
    val small = TextStyle(fontFamily = body, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp)
    /**
     * 0.14em of letter spacing at 11sp adds 1.54sp between letters.
     */
    val eyebrow = TextStyle(fontFamily = mono, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 0.14.em)
    val monoLabel = TextStyle(fontFamily = mono, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.06.em)
    val monoNum = TextStyle(fontFamily = mono, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 22.sp)

    /**
     * Readable only inside a composable; returns the NvColors supplied by the nearest provider of
     * localNv above the caller.
     */
    val c: NvColors @Composable get() = localNv.current
}
