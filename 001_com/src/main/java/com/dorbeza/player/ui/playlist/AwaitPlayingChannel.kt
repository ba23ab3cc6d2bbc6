/*
 * Suspends until the UI state's mini-player channel id equals playingId, then returns that id; a
 * null id waits for null.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.dorbeza.player.viewmodel.AppUiState
import kotlinx.coroutines.flow.first

suspend fun awaitPlayingChannel(uiState: State<AppUiState>, playingId: Long?): Long? =
    snapshotFlow { uiState.value.miniPlayerChannelId }.first { it == playingId }
