package com.dorbeza.player.ui.guide

/**
 * Horizontal inset and width of the guide's visible content area.
 */
data class GuideVisibleBounds(val inset: Int, val width: Int)
