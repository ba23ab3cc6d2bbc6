/*
 * Turns activatePanel into an (Int) -> Unit callback bound to the shared player list and
 * active-index state.
 */
package com.dorbeza.player.ui.multiscreen

import androidx.compose.runtime.MutableIntState

import com.dorbeza.player.ui.player.DorbeZaPlayer

internal class ActivatePanelAction(
    private val allPlayers: ArrayList<DorbeZaPlayer>,
    private val activePanelIndex: MutableIntState,
) : (Int) -> Unit {
    /**
     * Callers supply only the index; the captured list and state are reused on every call.
     */
    override fun invoke(index: Int) = activatePanel(allPlayers, activePanelIndex, index)
}
