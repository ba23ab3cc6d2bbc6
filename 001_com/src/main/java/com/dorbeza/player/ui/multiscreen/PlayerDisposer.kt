package com.dorbeza.player.ui.multiscreen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.dorbeza.player.ui.player.DorbeZaPlayer

/**
 * Used as a DisposableEffect result; players stop when the effect leaves composition or its keys
 * change.
 */
class PlayerDisposer(
    private val allPlayers: ArrayList<DorbeZaPlayer>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop every player; a failure in one must not keep the others running
        allPlayers.forEach { runCatching { it.stop() } }
    }
}
