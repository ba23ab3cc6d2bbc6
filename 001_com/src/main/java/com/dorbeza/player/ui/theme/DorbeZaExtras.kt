package com.dorbeza.player.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Design-system colors beyond Material 3's roles, held in [LocalExtras]
 * because `ColorScheme` has no slots for a panel/row/selected/live surface
 * hierarchy.
 *
 * **"Something looks wrong" guide:**
 * - A TV screen's background looks too bright/flat → [panel]/[row] here.
 * - A selected/focused row isn't visually obvious → [selected] here.
 * - LIVE badge color is wrong → [live]/[onLive].
 */
@Immutable
data class DorbeZaExtras(
    val panel: Color = CinemaAmber.Panel,
    val row: Color = CinemaAmber.Row,
    val selected: Color = CinemaAmber.Selected,
    val divider: Color = CinemaAmber.Divider,
    val live: Color = CinemaAmber.Live,
    val onLive: Color = CinemaAmber.OnLive,
    val textSecondary: Color = CinemaAmber.TextSecondary,
)
