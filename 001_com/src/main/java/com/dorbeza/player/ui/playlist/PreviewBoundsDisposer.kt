/*
 * A disposal result that reports Rect.Zero to onPreviewBoundsChanged whenever its effect is
 * disposed.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

private class PreviewBoundsDisposer(
    private val onPreviewBoundsChanged: (Rect) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onPreviewBoundsChanged(Rect.Zero)
    }
}
