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

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val mutableUiState = MutableStateFlow(AppUiState())

    companion object {
        // Playlist id 7 gives "playlist_group_filter_7", one key per playlist.
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    fun reloadSelectedUrlPlaylist(onDone: (Long) -> Unit = {}) = launchLoading("Loading playlist…") {
        if (!requireUnlocked()) return@launchLoading
        // Falls back from the current selection to the last used playlist, then to the first known
        // one. It is null only when none of these exist.
        val playlistId = mutableUiState.value.selectedPlaylistId ?: lastPlaylistId() ?: playlists.value.firstOrNull()?.id
        val playlist = playlistId?.let { repository.getPlaylist(it) }
        // Portal playlists, or no playlist at all, are loaded through the portal using the playlist's MAC
        // (or the device MAC when none is stored); other playlists are reloaded from their saved URL.
        val isPortalSelection = playlist?.source?.startsWith("portal:", ignoreCase = true) == true
        if (playlist == null || isPortalSelection) {
            // Takes everything after the first colon, so "portal: AA:BB " gives "AA:BB". A blank
            // value falls back to a MAC chosen below.
            val playlistMac = playlist?.source
                ?.takeIf { it.startsWith("portal:", ignoreCase = true) }
                ?.substringAfter(':')
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            // A blank MAC in the UI state is skipped in favour of the device's own.
            val mac = playlistMac ?: mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading playlist from portal...")
            val loadedPlaylistId = repository.syncPortalPlaylist(mac)
            // -1 means the portal playlist was deleted
            if (loadedPlaylistId == -1L) {
                mutableUiState.value = mutableUiState.value.copy(
                    selectedPlaylistId = null,
                    loadingMessage = "Portal playlist deleted for $mac",
                    selectedGroup = null,
                    selectedChannel = null
                )
                return@launchLoading
            }
            // A null id means nothing is assigned to this MAC. The error names the MAC only when a
            // stored playlist existed.
            if (loadedPlaylistId != null) {
                selectPlaylist(loadedPlaylistId)
                onDone(loadedPlaylistId)
                mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Portal playlist loaded for $mac")
            } else if (playlist != null) {
                mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Loading playlist from portal...")
                error("No portal playlist assigned to $mac yet")
            } else {
                error("No saved M3U URL, Xtream details or portal playlist is available")
            }
            return@launchLoading
        }
        // Only URL-sourced playlists can be reloaded here; any other type throws.
        if (playlist.sourceType != PlaylistSourceType.URL) {
            error("Reload Playlist is only available for playlists loaded via an M3U URL or Xtream details.")
        }
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Reloading saved playlist...")
        val reloadedId = repository.reloadPlaylistFromUrl(playlist.id)
        // Selects the id returned by the reload, which need not equal playlist.id.
        selectPlaylist(reloadedId)
        onDone(reloadedId)
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Playlist reloaded from saved details")
    }

    fun refreshPlaylistExpirations() {
        viewModelScope.launch {
            // Failures are swallowed, so this background refresh never changes the UI state.
            runCatching { repository.refreshPlaylistExpirations(playlists.value) }
        }
    }

    fun refreshPlaylist(playlist: PlaylistEntity) = launchLoading {
        mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Refreshing playlist info...")
        // Errors end up in loadingMessage instead of escaping launchLoading.
        runCatching {
            if (playlist.source.startsWith("portal:", ignoreCase = true)) {
                val mac = playlist.source.removePrefix("portal:").trim()
                repository.refreshPortalPlaylistMetadata(playlistId = playlist.id, macAddress = mac)
            } else {
                repository.refreshPlaylistExpirations(listOf(playlist))
            }
        }.onSuccess {
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Playlist info refreshed")
        }.onFailure { error ->
            mutableUiState.value = mutableUiState.value.copy(loadingMessage = "Refresh failed: ${error.message}")
        }
    }
}
