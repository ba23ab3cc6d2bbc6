/*
 * When its effect is disposed, it reports false to onPreviewSuppressedChanged, so suppression does
 * not outlast the effect.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewSuppressedDisposer(
    private val onPreviewSuppressedChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onPreviewSuppressedChanged(false)
    }
}
