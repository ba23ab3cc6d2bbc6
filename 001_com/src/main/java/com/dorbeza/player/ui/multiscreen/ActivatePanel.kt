package com.dorbeza.player.ui.multiscreen

import androidx.compose.runtime.MutableIntState
import com.dorbeza.player.ui.player.DorbeZaPlayer

/**
 * Makes the panel at [index] the active one: only its player keeps its sound, the others are
 * muted.
 */
internal fun activatePanel(allPlayers: List<DorbeZaPlayer>, activePanelIndex: MutableIntState, index: Int) {
    activePanelIndex.intValue = index
    allPlayers.forEachIndexed { panel, player -> player.setAudioEnabled(panel == index) }
}
