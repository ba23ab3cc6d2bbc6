/*
 * Copies the preview bounds into lastKnownPreviewBounds whenever they change, but skips Rect.Zero,
 * so a reset to zero keeps the previous bounds.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

@Composable
internal fun syncPreviewBounds(
    playerPreviewBounds: MutableState<Rect>,
    lastKnownPreviewBounds: MutableState<Rect>
) {
    // Keyed on the current bounds value, so the effect restarts each time the bounds change to an
    // unequal Rect.
    LaunchedEffect(playerPreviewBounds.value) {
        // Remember the last non-empty preview bounds.
        if (playerPreviewBounds.value != Rect.Zero) {
            lastKnownPreviewBounds.value = playerPreviewBounds.value
        }
    }
}
