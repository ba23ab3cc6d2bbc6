package com.dorbeza.player.ui.theme

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/**
 * Static local: the default applies when no provider is present, so reads outside DorbeZaTheme
 * still get CinemaAmber tokens. Changing the provided value recomposes the whole subtree.
 */
internal val LocalExtras = staticCompositionLocalOf { DorbeZaExtras() }

/**
 * Material 3 roles mapped onto [CinemaAmber]. TV-specific surfaces with no
 * sensible M3 home (panel/row/selected/divider/live) are in
 * [DorbeZaExtras] via [DorbeZaTheme.extras].
 *
 * **"Something looks wrong" guide — M3 role that bothers you → fix it here:**
 * - Default text unreadable on a colored backdrop → `onSurface`/`onSurfaceVariant`.
 * - Focus ring/active accent color → `primary` (and `onPrimary` for anything
 *   drawn on top of it).
 * - Divider/outline too loud or too faint → `outline`/`outlineVariant`.
 * Keep these mapped from [CinemaAmber] — do not introduce new raw `Color(`
 * literals here; add a token to [CinemaAmber] first if one doesn't exist yet.
 */
private val CinemaAmberScheme = darkColorScheme(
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
    outlineVariant = CinemaAmber.Divider,
)

@Composable
fun DorbeZaTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // A single palette is used regardless of themeMode.
    CompositionLocalProvider(
        LocalExtras provides DorbeZaExtras(),
    ) {
        MaterialTheme(
            colorScheme = CinemaAmberScheme,
            typography = Typography(),
            content = content,
        )
    }
}

/**
 * **"Something looks wrong" guide — the row/item highlight everything
 * selectable shares.**
 *
 * Uses [DorbeZaExtras.selected]/[DorbeZaExtras.row] for the
 * background. Focus is also signaled by a solid amber left-edge bar, not
 * just a background change, so focus never relies on color alone.
 */
@Composable
fun Modifier.selectableRowStyle(selected: Boolean, focused: Boolean): Modifier {
    val extras = DorbeZaTheme.extras
    // Selected and focused share one background, so the bar is the only mark that tells focus
    // apart.
    val bg = when {
        selected || focused -> extras.selected
        else -> extras.row
    }
    // fillMaxWidth comes before drawBehind so the highlight spans the full row width.
    return this
        .fillMaxWidth()
        .drawBehind {
            // Converted inside the draw scope, so the radius follows the current density.
            val radiusPx = 10.dp.toPx()
            drawRoundRect(color = bg, cornerRadius = CornerRadius(radiusPx, radiusPx))
            if (focused) {
                // Solid amber left-edge bar with rounded corners.
                val barWidth = 4.dp.toPx()
                // Drawn after the background so the bar sits on top, flush left and full height;
                // radius equal to the width rounds its ends.
                drawRoundRect(
                    color = CinemaAmber.Amber,
                    topLeft = Offset.Zero,
                    size = Size(barWidth, size.height),
                    cornerRadius = CornerRadius(barWidth, barWidth),
                )
            }
        }
}
