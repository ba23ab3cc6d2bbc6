/*
 * Reacts to each emitted playlist list by keeping the current selection if that playlist still
 * exists, or otherwise selecting the last-used playlist if present, and the first one if not.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.PlaylistEntity
import kotlinx.coroutines.flow.FlowCollector

private class PlaylistFlowCollector<T> constructor(
        private val viewModel: AppViewModel
    ) : FlowCollector<List<PlaylistEntity>> {
        override suspend fun emit(localPlaylists: List<PlaylistEntity>) {
            // Empty emissions leave the selection untouched.
            if (localPlaylists.isEmpty()) return

            val currentUi = viewModel.mutableUiState.value
            val selectedId = currentUi.selectedPlaylistId

            if (selectedId == null || localPlaylists.none { it.id == selectedId }) {
                val last = viewModel.lastPlaylistId()
                // Example: selection 5 with playlists [2, 3] and last id 3 picks 3; with last id 9
                // it picks 2.
                val id = if (last != null && localPlaylists.any { it.id == last }) last else localPlaylists.first().id
                viewModel.selectPlaylistFromLocal(id, notifyBackend = false)
            }
        }
    }
