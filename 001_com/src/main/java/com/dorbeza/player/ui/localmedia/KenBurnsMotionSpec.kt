/*
 * Holds start and end values for scale and for horizontal and vertical pan.
 */
package com.dorbeza.player.ui.localmedia

internal class KenBurnsMotionSpec(
    val startScale: Float,
    val endScale: Float,
    val startPanX: Float,
    val endPanX: Float,
    val startPanY: Float,
    val endPanY: Float,
)
