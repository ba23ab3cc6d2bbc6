package com.dorbeza.player.ui.guide

import androidx.compose.foundation.ScrollState

/**
 * Scrolls [horizontalScrollState] so that a program cell at [cellOffsetPx]
 * comes into view horizontally. Scrolls only when the cell lies entirely
 * outside the visible area; otherwise no-op.
 *
 * [cellOffsetPx] / [cellWidthPx] are coordinates in the **scrolled** content,
 * while [ScrollState.value] is the *current* scroll position — exactly what
 * "viewport.left" means here.
 *
 * A 40px margin is kept beside the cell after scrolling.
 */
suspend fun scrollCellIntoView(
    horizontalScrollState: ScrollState,
    cellOffsetPx: Int,
    cellWidthPx: Int,
) {
    val viewportLeft = horizontalScrollState.value
    val cellLeft = cellOffsetPx
    val cellRight = cellOffsetPx + cellWidthPx
    // Zero before the first layout, so the right-side branch is skipped then.
    val viewportWidth = horizontalScrollState.viewportSize
    val margin = 40

    // A cell whose edge only touches the viewport edge counts as outside.
    if (cellRight <= viewportLeft) {
        // Cell is fully left of viewport — scroll left
        horizontalScrollState.scrollTo((cellLeft - margin).coerceAtLeast(0))
    } else if (viewportWidth > 0 && cellLeft >= viewportLeft + viewportWidth) {
        // Cell is fully right of viewport — scroll right
        val target = cellRight - viewportWidth + margin
        // Example: cellRight 1500, viewport 800 and margin 40 give 740, leaving the cell's right
        // edge 40px inside the viewport; capped at maxValue.
        horizontalScrollState.scrollTo(target.coerceAtMost(horizontalScrollState.maxValue))
    }
    // Else cell at least partly visible — no action
}
