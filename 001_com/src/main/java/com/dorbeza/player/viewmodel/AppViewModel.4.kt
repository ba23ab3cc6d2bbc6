package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val backend: BackendServices = ServiceLocator.backendServices
    private val settings: AppSettings = ServiceLocator.appSettings

    // Each backup entry is tab-separated: name, source (URL or "portal:<mac>"), EPG URL, user agent.
    private suspend fun restorePlaylistsFromBackup() {
        val backupSet = settings.getStringSet("playlist_backup", emptySet())
        // With no backup, the import state is never touched.
        if (backupSet.isEmpty()) return
        val favouriteBackup = settings.getStringSet("favourite_backup", emptySet())
        _uiState.value = _uiState.value.copy(
            isImporting = true,
            importMessage = "Restoring playlists… (first launch may take a few minutes)",
        )
        var restored = 0
        backupSet.forEach { entry ->
            val parts = entry.split('\t')
            // Entries with fewer than two fields or a blank source are ignored. A blank name falls
            // back to "Playlist", and a blank EPG URL or user agent becomes null.
            if (parts.size >= 2 && parts[1].isNotBlank()) {
                // A failing entry is skipped without stopping the loop and is not counted in
                // restored.
                runCatching {
                    val playlistId = when {
                        parts[1].startsWith("portal:", ignoreCase = true) ->
                            repository.syncPortalPlaylist(parts[1].removePrefix("portal:"))
                        else -> repository.addPlaylistFromUrl(
                            name = parts[0].ifBlank { "Playlist" },
                            sourceUrl = parts[1],
                            epgUrl = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                            userAgent = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                        )
                    }
                    // Favourites are only reapplied when the sync returned a positive id.
                    if (!favouriteBackup.isNullOrEmpty() && playlistId != null && playlistId > 0) {
                        repository.restoreFavouritesForPlaylist(playlistId, favouriteBackup)
                    }
                    restored++
                }
            }
        }
        // The importing flag is cleared even when every entry failed. The message is only shown if
        // at least one playlist came back.
        _uiState.value = _uiState.value.copy(
            isImporting = false,
            importMessage = if (restored > 0) "Playlists restored" else null,
        )
    }

    private val _uiState = MutableStateFlow(AppUiState())
    /**
     * WhileSubscribed(5000) keeps the upstream running for 5 seconds after the last collector
     * leaves, so a quick resubscribe does not restart the query.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = repository.playlists
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val recent: StateFlow<List<RecentStreamEntity>> = repository.recent
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val groupCounts: StateFlow<Map<String, Int>> = uiState
        .flatMapLatest { state ->
            val playlistId = state.selectedPlaylistId
            if (playlistId == null) flowOf(emptyMap()) else repository.groupCounts(playlistId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val favouriteCount: StateFlow<Int> = uiState
        .flatMapLatest { state ->
            val playlistId = state.selectedPlaylistId
            if (playlistId == null) flowOf(0) else repository.favouriteCount(playlistId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val groups: StateFlow<List<String>> = uiState
        .flatMapLatest { state ->
            val playlistId = state.selectedPlaylistId
            if (playlistId == null) MutableStateFlow(emptyList()) else repository.groups(playlistId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val channels: StateFlow<List<ChannelFavouriteRow>> = uiState
        .flatMapLatest { state ->
            if (state.selectedPlaylistId == null) flowOf(emptyList()) else {
                repository.channelsWithFavorites(
                    playlistId = state.selectedPlaylistId,
                    group = state.selectedGroup,
                    query = state.query,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val selectedChannel: StateFlow<ChannelFavouriteRow?> = uiState
        .flatMapLatest { state ->
            val channelId = state.selectedChannelId
            if (channelId == null) {
                MutableStateFlow(null)
            } else {
                repository.channelWithFavorite(channelId)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val recommendedMovies: StateFlow<List<ChannelFavouriteRow>> = uiState
        .flatMapLatest { state ->
            val playlistId = state.selectedPlaylistId
            if (playlistId == null) flowOf(emptyList()) else repository.recommendedMovies(playlistId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The player state is read once per uiState emission, so the channel shown is picked in this
     * order: the current video id, then the media id of the queue item at the current index, then
     * the selected channel. Ids that don't parse as Long fall through to the next source.
     */
    val miniPlayerChannel: StateFlow<ChannelFavouriteRow?> = uiState
        .flatMapLatest { state ->
            val playerState = backend.playerState.value
            val videoId = playerState.currentVideoId?.toLongOrNull()
            val playbackChannelId = playerState.queueItems.getOrNull(playerState.currentMediaIndex)?.mediaId?.toLongOrNull()
            val channelId = videoId ?: playbackChannelId ?: state.selectedChannelId
            if (channelId == null) MutableStateFlow(null) else repository.channelWithFavorite(channelId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val selectedProgrammes: StateFlow<List<EpgProgrammeEntity>> = uiState
        .flatMapLatest { state ->
            val channel = selectedChannel.value
            if (channel == null) flowOf(emptyList()) else repository.programmes(channel.channel)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun selectPlaylist(id: Long) {
        if (!requireUnlocked()) return
        selectPlaylistFromLocal(id, notifyBackend = true)
    }

    /**
     * Switching playlists restores that playlist's saved group filter and resets the group to
     * "All" and clears the search, so a filter from another playlist never carries over.
     */
    private fun selectPlaylistFromLocal(id: Long, notifyBackend: Boolean) {
        _uiState.value = _uiState.value.copy(
            selectedPlaylistId = id,
            selectedGroups = selectedGroupsForPlaylist(id),
            selectedGroup = "All",
            query = "",
        )
        // Persisted so openFirstPlaylistIfNeeded can reopen it on a later launch.
        settings.putLong("last_playlist_id", id)
        if (notifyBackend) {
            // Passes null if the id is not in the cached playlist list yet.
            backend.playlistOpened(playlists.value.firstOrNull { it.id == id })
        }
    }

    /**
     * Tries the current selection, then the persisted last id, then the first playlist. Returns
     * false only when locked or when no playlist can be opened.
     */
    fun openFirstPlaylistIfNeeded(): Boolean {
        if (!requireUnlocked()) return false
        val current = _uiState.value.selectedPlaylistId
        if (current != null && canOpenPlaylist(current)) return true
        val lastId = lastPlaylistId()
        if (lastId != null && canOpenPlaylist(lastId)) {
            selectPlaylist(lastId)
            return true
        }
        val first = playlists.value.firstOrNull() ?: return false
        selectPlaylist(first.id)
        return true
    }

    fun showContentSection(section: ContentSection) {
        // Changing section is abandoned when no playlist can be opened.
        if (!openFirstPlaylistIfNeeded()) return
        _uiState.value = _uiState.value.copy(
            selectedGroup = "All",
            query = "",
            selectedSeriesId = null,
            activeContentSection = section,
        )
    }

    companion object {
        /**
         * Group filters are stored per playlist id.
         */
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
