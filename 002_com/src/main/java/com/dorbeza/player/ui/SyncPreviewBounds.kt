/*
 * Remembers the latest non-zero player preview bounds.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

private suspend fun syncPreviewBounds(
    playerPreviewBounds: MutableState<Rect>,
    lastKnownPreviewBounds: MutableState<Rect>
) {
    val bounds = playerPreviewBounds.value
    // A Rect.Zero value is skipped, so the previously remembered bounds stay in place.
    if (bounds != Rect.Zero) lastKnownPreviewBounds.value = bounds
}
