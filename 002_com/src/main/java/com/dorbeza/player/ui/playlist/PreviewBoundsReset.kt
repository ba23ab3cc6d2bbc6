/*
 * Effect cleanup that reports Rect.Zero as the preview bounds whenever the effect is disposed, on
 * leaving composition or on a key change.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

internal class PreviewBoundsReset(
    private val onPreviewBoundsChanged: (Rect) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onPreviewBoundsChanged(Rect.Zero)
    }
}
