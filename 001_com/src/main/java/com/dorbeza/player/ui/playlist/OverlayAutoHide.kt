package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorbeza.player.viewmodel.AppUiState

// Closes the overlay after five seconds without user activity while something is playing.
suspend fun overlayAutoHide(
    isOverlayOpen: MutableState<Boolean>,
    uiState: State<AppUiState>,
    lastActivityTime: MutableState<Long>,
) {
    if (!isOverlayOpen.value || uiState.value.currentPlayerItem == null) return
    kotlinx.coroutines.delay(5000)
    val elapsed = System.currentTimeMillis() - lastActivityTime.value
    // Activity during the wait keeps elapsed under 5000, so the overlay stays open; nothing here
    // checks again later.
    if (elapsed >= 5000) isOverlayOpen.value = false
}
