package com.dorbeza.player.ui.theme

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/**
 * Composables outside DorbeZaTheme read this factory default.
 */
val LocalExtras: ProvidableCompositionLocal<DorbeZaExtras> = staticCompositionLocalOf { DorbeZaExtras() }

/**
 * Built once at file level, so every recomposition reuses the same scheme.
 */
private val CinemaAmberScheme: ColorScheme = darkColorScheme(
    primary = CinemaAmber.Amber,
    onPrimary = CinemaAmber.OnAmber,
    primaryContainer = CinemaAmber.Selected,
    onPrimaryContainer = CinemaAmber.TextPrimary,
    secondary = CinemaAmber.Amber,
    onSecondary = CinemaAmber.OnAmber,
    background = CinemaAmber.Background,
    onBackground = CinemaAmber.TextPrimary,
    surface = CinemaAmber.Panel,
    onSurface = CinemaAmber.TextPrimary,
    surfaceVariant = CinemaAmber.Row,
    onSurfaceVariant = CinemaAmber.TextSecondary,
    error = CinemaAmber.Live,
    onError = CinemaAmber.OnLive,
    outline = CinemaAmber.Divider,
    outlineVariant = CinemaAmber.Divider
)

/**
 * The app theme. There is no light mode and no switch: the only palette is
 * Cinema Amber, dark, always. [themeMode] is accepted but ignored.
 */
@Composable
fun DorbeZaTheme(
    themeMode: ThemeMode? = ThemeMode.SYSTEM,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalExtras provides DorbeZaExtras()) {
        MaterialTheme(
            colorScheme = CinemaAmberScheme,
            typography = Typography(),
            content = content
        )
    }
}

/**
 * Shared row/pill/tile surface for selectable rows, so unselected, selected
 * and TV-focused states are drawn the same way everywhere it is used.
 *
 * All drawing happens in [drawBehind] so it never affects layout or
 * interaction, and adds no node that could swallow DPAD keys.
 *
 * - Unselected: [DorbeZaExtras.row] fill.
 * - Selected or focused: [DorbeZaExtras.selected] fill.
 * - TV focus (focused == true, e.g. `Modifier.onFocusChanged`): no scale,
 *   no pulsing glow; an amber outline inset by half its width
 *   (so it doesn't clip) plus a solid amber leading bar.
 */
@Composable
fun Modifier.selectableRowStyle(
    selected: Boolean,
    focused: Boolean
): Modifier {
    val extras = DorbeZaTheme.extras
    // Focus alone is enough for the selected fill. Only rows that are neither selected nor focused
    // get the row fill.
    val fill = if (!selected && !focused) extras.row else extras.selected
    return this
        .fillMaxWidth()
        .drawBehind(
            remember<DrawScope.() -> Unit>(fill, focused) {
                {
                    // Rounded background fill.
                    val radius = 10.dp.toPx()
                    // Drawn first so the ring and bar sit on top of it.
                    drawRoundRect(
                        color = fill,
                        cornerRadius = CornerRadius(radius, radius)
                    )
                    // Ring and bar depend on focus only, so a selected but unfocused row shows
                    // just the fill.
                    if (focused) {
                        // Amber ring, inset so it stays on-surface at the
                        // edges (nothing clips when rows anchor to a screen edge).
                        val width = CinemaAmber.TvFocusWidth.toPx()
                        // A stroke is centred on its path, so the rect is inset by half the width
                        // and shrunk by the full width. With a 4px stroke on a 200x48 row, the
                        // path is 196x44 at (2,2) and the outer edge meets the row bounds.
                        // coerceAtLeast keeps the size non-negative when the row is thinner than
                        // the stroke.
                        drawRoundRect(
                            color = CinemaAmber.Amber,
                            topLeft = Offset(width / 2, width / 2),
                            size = Size(
                                width = (size.width - width).coerceAtLeast(0f),
                                height = (size.height - width).coerceAtLeast(0f)
                            ),
                            cornerRadius = CornerRadius(radius, radius),
                            style = Stroke(width = width)
                        )
                        // Solid amber leading bar.
                        val bar = 4.dp.toPx()
                        // Drawn after the ring so the bar paints over it along the leading edge.
                        drawRoundRect(
                            color = CinemaAmber.Amber,
                            topLeft = Offset.Zero,
                            size = Size(bar, size.height),
                            cornerRadius = CornerRadius(bar, bar)
                        )
                    }
                }
            }
        )
}
