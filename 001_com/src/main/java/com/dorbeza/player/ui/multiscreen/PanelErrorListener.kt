package com.dorbeza.player.ui.multiscreen

import androidx.compose.runtime.MutableState

import com.dorbeza.player.ui.player.DorbeZaPlayer

class PanelErrorListener(
    private val panelErrors: MutableState<List<Boolean>>,
    private val index: Int,
) : DorbeZaPlayer.Listener {
    override fun onPlayerError(message: String, isRecoverable: Boolean) {
        // Mark this panel as failed, replacing the list so the state change is observed
        val next = panelErrors.value.toMutableList()
        // Index must lie within the list, so the list must already hold one entry per panel.
        next[index] = true
        panelErrors.value = next
    }
}
