/*
 * Defines the type scale: three font families built from bundled font resources, and text styles
 * that pair a family with a weight, size, line height and letter spacing. Styles built on display
 * are large with tight leading, while the mono ones are small with added letter spacing. The
 * colors accessor reads the current theme colors from composition.
 *
 * Chooses one of three color palettes and exposes it two ways: through LocalNv and through a
 * matching Material3 color scheme. BridavexTheme takes the Defender palette when asked to. Otherwise
 * it follows the system dark setting and may swap in a caller accent. It then builds the scheme
 * from the chosen palette and provides both around the content, so composables inside can read
 * Material roles and LocalNv.current.
 */
package dev.a17.bridavex

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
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
     * LocalNv above the caller.
     */
    val c: NvColors @Composable get() = LocalNv.current
}

private val DarkNv = NvColors(
    Color(0xFF0E0F11), Color(0xFF16181B), Color(0xFF1E2125),
    Color(0xFF2B2F34), Color(0xFFECE8E1),
    Color(0xFF8B9096), Color(0xFFE5332A),
    Color(0xFFFFFFFF), Color(0xFFFFC21A),
    Color(0xFF15130D), Color(0xFF4ADE80), true
)

private val LightNv = NvColors(
    Color(0xFFF2EFE8), Color(0xFFFBFAF6), Color(0xFFE9E5DC),
    Color(0xFFD6D0C4), Color(0xFF16171A),
    Color(0xFF6B6F75), Color(0xFFD52B1E),
    Color(0xFFFFFFFF), Color(0xFFFFC21A),
    Color(0xFF15130D), Color(0xFF15803D), false
)

/**
 * The two trailing colors fill constructor parameters that DarkNv and LightNv leave at their
 * defaults.
 */
private val DefenderNv = NvColors(
    Color(0xFF0C0D0F), Color(0xFF17191C), Color(0xFF23262A),
    Color(0xFF2A2D31), Color(0xFFF2EFEA),
    Color(0xFF9A9FA6), Color(0xFFE5332A),
    Color(0xFFFFFFFF), Color(0xFFFF9F0A),
    Color(0xFF0C0D0F), Color(0xFF30D158), true,
    Color(0xFF2D3035), Color(0xFFCFCAC3)
)

/**
 * Composables read outside any theme get DarkNv. Being static, a changed value recomposes the
 * whole provided subtree.
 */
val LocalNv: ProvidableCompositionLocal<NvColors> = staticCompositionLocalOf { DarkNv }

@Composable
fun DefenderTheme(content: @Composable () -> Unit) {
    // No accent is passed, because the defender branch ignores accents anyway.
    BridavexTheme(defender = true, content = content)
}

/**
 * @param defender true => the Defender palette.
 * @param accent optional accent that replaces the palette's red in light mode.
 * @param accentDark accent that replaces the palette's red in dark mode
 *   (defaults to [accent]).
 */
@Composable
fun BridavexTheme(accent: Color? = null, accentDark: Color? = accent,
                defender: Boolean = false, content: @Composable () -> Unit) {
    // This branch ignores the system dark setting and any accent, and always yields a dark scheme
    // with most surface roles mapped.
    if (defender) {
        val nv = DefenderNv
        val scheme = darkColorScheme(
            primary = nv.text,
            onPrimary = nv.bg,
            secondary = nv.text,
            onSecondary = nv.bg,
            error = nv.red,
            onError = nv.onRed,
            background = nv.bg,
            onBackground = nv.text,
            surface = nv.surface,
            onSurface = nv.text,
            surfaceVariant = nv.raised,
            onSurfaceVariant = nv.muted,
            outline = nv.line,
            outlineVariant = nv.line,
            surfaceContainer = nv.raised,
            surfaceContainerHigh = nv.elevated,
            surfaceContainerHighest = nv.elevated,
            surfaceContainerLow = nv.surface,
        )
        CompositionLocalProvider(LocalNv provides nv) {
            MaterialTheme(colorScheme = scheme, content = content)
        }
        // Returning here keeps the content from being wrapped a second time by the palette-based
        // providers below.
        return
    }
    var nv = if (isSystemInDarkTheme()) DarkNv else LightNv
    // With accentDark left at its default it equals accent, so both modes share one accent.
    // Passing accent=X, accentDark=null keeps the palette red in dark mode.
    val effectiveAccent = if (nv.dark) accentDark else accent
    // Example: a white accent has luminance 1.0, above 0.5, so onRed becomes the dark color. Pure
    // red, about 0.21, gets White.
    if (effectiveAccent != null) {
        // The accent replaces the palette red; its on-color is picked by luminance.
        nv = nv.copy(
            red = effectiveAccent,
            onRed = if (effectiveAccent.luminance() > 0.5f) Color(0xFF15130D) else Color.White,
        )
    }
    // Only primary, background, surface and outline roles are set, so other Material roles keep
    // library defaults.
    val scheme = if (nv.dark) darkColorScheme(
        primary = nv.red, onPrimary = nv.onRed,
        background = nv.bg, onBackground = nv.text, surface = nv.surface, onSurface = nv.text,
        outline = nv.line,
    ) else lightColorScheme(
        primary = nv.red, onPrimary = nv.onRed,
        background = nv.bg, onBackground = nv.text, surface = nv.surface, onSurface = nv.text,
        outline = nv.line,
    )
    CompositionLocalProvider(LocalNv provides nv) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
