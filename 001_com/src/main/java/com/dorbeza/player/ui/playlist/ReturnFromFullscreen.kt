/*
 * Tracks player-item changes: when nothing is playing, it opens the overlay and sets the
 * fullscreen-return flag for 700 ms, but only if the previous call saw an item.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorbeza.player.viewmodel.AppUiState

// Reopens the overlay when playback stops and briefly flags the return from fullscreen.
suspend fun returnFromFullscreen(
    prevPlayerItem: MutableState<com.dorbeza.player.viewmodel.PlayerItem?>,
    uiState: State<AppUiState>,
    returningFromFullscreen: MutableState<Boolean>,
    isOverlayOpen: MutableState<Boolean>,
) {
    val wasPlaying = prevPlayerItem.value != null
    // Store the current item so the next call can compare against it.
    prevPlayerItem.value = uiState.value.currentPlayerItem
    if (uiState.value.currentPlayerItem == null) {
        returningFromFullscreen.value = wasPlaying
        isOverlayOpen.value = true
        if (wasPlaying) {
            kotlinx.coroutines.delay(700)
            returningFromFullscreen.value = false
        }
    }
}
