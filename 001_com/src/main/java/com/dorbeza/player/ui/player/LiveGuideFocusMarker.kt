/*
 * Paints a focus indicator as a DrawScope callback: when built with focused true, it fills an
 * amber rounded bar, 4dp wide and as tall as the drawing area, at the left edge; otherwise it
 * draws nothing.
 */
package com.dorbeza.player.ui.player

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.dorbeza.player.ui.theme.CinemaAmber

// Draws a rounded amber marker along the left edge of a focused guide row.
internal class LiveGuideFocusMarker(
    private val focused: Boolean,
) : (DrawScope) -> Unit {

    override fun invoke(drawBehind: DrawScope) {
        if (focused) {
            // The dp value is converted inside the DrawScope so its density applies; at density
            // 2.0 the bar is 8 px wide.
            val width = with(drawBehind) { 4.dp.toPx() }
            // The corner radius equals the bar width, so an 8 px bar on a 60 px row gets 8 px
            // corners.
            drawBehind.drawRoundRect(
                color = CinemaAmber.Amber,
                topLeft = Offset.Zero,
                size = Size(width, drawBehind.size.height),
                cornerRadius = CornerRadius(width, width),
            )
        }
    }
}
