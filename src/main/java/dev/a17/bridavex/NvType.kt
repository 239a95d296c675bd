/*
 * Defines a single shared type scale as fixed TextStyle values held in a singleton object, all
 * using the platform's default font family except mono, which uses the theme's mono family. The numeric styles turn on the OpenType "tnum"
 * feature, so every digit takes the same width and columns of numbers line up; the other styles
 * leave feature settings at their default.
 */
package dev.a17.bridavex

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Escala tipográfica única: fuente por defecto del sistema, con tnum (cifras tabulares) en los estilos numéricos. */
object NvType {
    /**
     * OpenType feature tag for tabular figures, passed as fontFeatureSettings; the bare tag turns
     * the feature on.
     */
    private const val TNUM = "tnum"
    private val sans = FontFamily.Default

    /**
     * Negative tracking of -0.01 em: at 34 sp this tightens each letter gap by about 0.34 sp.
     */
    val largeTitle = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = sans, letterSpacing = (-0.01).em, lineHeight = 41.sp)
    val figure = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = sans, fontFeatureSettings = TNUM, lineHeight = 34.sp)
    val title2 = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans, fontFeatureSettings = TNUM, lineHeight = 28.sp)
    val title3 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans, lineHeight = 25.sp)
    val headline = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans, lineHeight = 22.sp)
    val body = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, fontFamily = sans, lineHeight = 24.sp)
    val bodyMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = sans, lineHeight = 24.sp)
    val small = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = sans, lineHeight = 21.sp)
    val smallMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = sans, lineHeight = 21.sp)
    val sub = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = sans, lineHeight = 19.sp)
    val footnote = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = sans, fontFeatureSettings = TNUM, lineHeight = 18.sp)
    val footnoteMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = sans, fontFeatureSettings = TNUM, lineHeight = 18.sp)
    /**
     * Positive tracking of 0.05 em: at 12 sp this adds 0.6 sp between letters.
     */
    val label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans, letterSpacing = 0.05.em, lineHeight = 16.sp)
    /**
     * Matches smallMedium in size, weight and line height, and differs only in using tabular
     * figures.
     */
    val figures = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = sans, fontFeatureSettings = TNUM, lineHeight = 21.sp)
    /** Direcciones, códigos y claves: la familia mono del tema, con cifras tabulares. */
    val mono = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Nv.mono, fontFeatureSettings = TNUM, lineHeight = 18.sp)
    /**
     * Small upper-case tags beside a value (such as IPHONE): 10 sp with 0.08 em of tracking, about
     * 0.8 sp between letters.
     */
    val facts = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans, fontFeatureSettings = TNUM, letterSpacing = 0.08.em, lineHeight = 13.sp)
}
