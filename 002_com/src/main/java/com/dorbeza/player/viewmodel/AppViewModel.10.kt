package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * DorbeZa ViewModel.
 *
 * Android concept: ViewModel survives configuration changes such as rotation,
 * so data loading and playback state are not recreated unnecessarily.
 */
class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val mutableUiState = MutableStateFlow(AppUiState())

    companion object {
        // Keeps one filter per playlist, e.g. id 42 gives "playlist_group_filter_42".
        private fun groupFilterKey(playlistId: Long) = "playlist_group_filter_$playlistId"
    }

    /**
     * Reloads the selected playlist from its saved M3U URL or Xtream details,
     * or syncs it from the portal when it is a portal playlist or none is available.
     */
    fun reloadSelectedUrlPlaylist(onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            // A locked state ends the load without touching any playlist.
            if (!requireUnlocked()) return@launchLoading
            // Falls back from the current selection to the last used playlist, then to the first
            // saved one; with none of these, the portal sync below runs.
            val selectedId = mutableUiState.value.selectedPlaylistId ?: lastPlaylistId() ?: playlists.value.firstOrNull()?.id
            val playlist = selectedId?.let { repository.getPlaylist(it) }
            val isPortalSource = playlist?.source?.startsWith("portal:", ignoreCase = true) == true
            if (playlist == null || isPortalSource) {
                // Takes everything after the first colon, so colons inside the MAC stay intact. A
                // blank value falls back to the MAC in UI state, then to the device identity.
                val mac = playlist?.source
                    ?.takeIf { it.startsWith("portal:", ignoreCase = true) }
                    ?.substringAfter(':')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: mutableUiState.value.deviceMacAddress.takeIf { !it.isNullOrBlank() }
                    ?: deviceIdentity.macAddress()
                mutableUiState.value = mutableUiState.value.copy(statusMessage = "Loading playlist from portal...")
                val result = repository.syncPortalPlaylist(mac, ::updatePlaylistProgress)
                // error() throws, so the generic message is reached only when no playlist was
                // found at all.
                if (result == null) {
                    if (playlist != null) {
                        mutableUiState.value = mutableUiState.value.copy(statusMessage = "Loading playlist from portal...")
                        error("No portal playlist assigned to $mac yet")
                    }
                    error("No saved M3U URL, Xtream details or portal playlist is available")
                }
                // -1 means the portal removed the playlist
                if (result == -1L) {
                    // Clears the group and channel along with the selection so nothing still
                    // points into the deleted playlist; onDone is not called on this path.
                    mutableUiState.value = mutableUiState.value.copy(
                        selectedPlaylistId = null,
                        statusMessage = "Portal playlist deleted for $mac",
                        selectedGroup = null,
                        selectedChannel = null
                    )
                    return@launchLoading
                }
                // onDone runs only after the new playlist is selected and progress is finished.
                selectPlaylist(result)
                finishPlaylistProgress()
                onDone(result)
                mutableUiState.value = mutableUiState.value.copy(statusMessage = "Portal playlist loaded for $mac")
                return@launchLoading
            }
            // Any other source type stops here with this message.
            check(playlist.sourceType == PlaylistSourceType.URL) { "Reload Playlist is only available for playlists loaded via an M3U URL or Xtream details." }
            mutableUiState.value = mutableUiState.value.copy(statusMessage = "Reloading saved playlist...")
            val refreshedId = repository.reloadPlaylistFromUrl(playlist.id, ::updatePlaylistProgress)
            selectPlaylist(refreshedId)
            finishPlaylistProgress()
            onDone(refreshedId)
            mutableUiState.value = mutableUiState.value.copy(statusMessage = "Playlist reloaded from saved details")
        }
    }

    /**
     * Refreshes the expiry info of all saved playlists in the background; failures are ignored.
     */
    fun refreshPlaylistExpirations() {
        viewModelScope.launch {
            runCatching {
                // Uses the playlist list as it is when the coroutine runs.
                repository.refreshPlaylistExpirations(playlists.value)
            }
        }
    }

    fun refreshPlaylist(playlist: com.dorbeza.player.data.model.PlaylistEntity) {
        launchLoading {
            mutableUiState.value = mutableUiState.value.copy(statusMessage = "Refreshing playlist info...")
            // Failures are caught here so the status line reports them instead of the error
            // leaving this block.
            val result = runCatching {
                if (playlist.source.startsWith("portal:", ignoreCase = true)) {
                    val mac = playlist.source.removePrefix("portal:").trim()
                    repository.refreshPortalPlaylistMetadata(playlist.id, mac)
                } else {
                    repository.refreshPlaylistExpirations(listOf(playlist))
                }
            }
            if (result.isSuccess) {
                mutableUiState.value = mutableUiState.value.copy(statusMessage = "Playlist info refreshed")
            }
            result.exceptionOrNull()?.let {
                mutableUiState.value = mutableUiState.value.copy(statusMessage = "Refresh failed: ${it.message}")
            }
        }
    }

}
