/*
 * Keeps the app's fixed colour, brush and size tokens in one object. Some tokens point to others,
 * so changing a base colour also changes every token that reuses it.
 */
package com.dorbeza.player.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** DorbeZa product palette. */
object CinemaAmber {
    val Background = Color(0xFF060913)
    val Panel = Color(0xFF10172E)
    val Row = Color(0xFF111C30)
    val Selected = Color(0xFF12333D)
    val Divider = Color(0xFF24505D)

    val Amber = Color(0xFF00F5D4)
    val AmberPressed = Color(0xFF00CBB4)
    val OnAmber = Color(0xFF060913)

    val TextPrimary = Color(0xFFF8FAFC)
    val TextSecondary = Color(0xFF94A3B8)
    val TextDisabled = Color(0xFF8292A7)

    val Live = Color(0xFFFF2E7E)
    /**
     * OnLive reuses Background, and ActionStart reuses Live, so editing either base colour changes
     * these too.
     */
    val OnLive = Background
    val ActionStart = Live
    val ActionEnd = Color(0xFFFF6B3D)
    /**
     * Built once when the object is initialized, fading from left to right from ActionStart to
     * ActionEnd.
     */
    val ActionGradient = Brush.horizontalGradient(listOf(ActionStart, ActionEnd))

    // TV typography and focus tokens.
    val TvBody = 16.sp
    val TvSupporting = 14.sp
    val TvGap = 12.dp
    val TvFocusWidth = 2.dp
}
