/*
 * Detaches each PanelErrorListener from its player when the owning DisposableEffect leaves
 * composition.
 */
package com.dorbeza.player.ui.multiscreen

import androidx.compose.runtime.DisposableEffectResult

import com.dorbeza.player.ui.player.DorbeZaPlayer

class ListenerDisposer(
    private val listeners: List<Pair<PanelErrorListener, DorbeZaPlayer>>,
) : DisposableEffectResult {
    override fun dispose() {
        // Each pair keeps a listener with its own player, so removal targets the right one.
        listeners.forEach { (listener, player) -> player.removeListener(listener) }
    }
}
