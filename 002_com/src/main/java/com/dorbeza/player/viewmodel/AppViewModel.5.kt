package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.PlaylistImportProgress
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel : ViewModel() {
    companion object {
        /**
         * One key per playlist, e.g. id 7 gives "playlist_group_filter_7".
         */
        private fun groupFilterKey(playlistId: Long) = "playlist_group_filter_$playlistId"
    }

    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val settings = ServiceLocator.appSettings

    private val mutableUiState = MutableStateFlow(AppUiState())
    private val mutablePlaylistImportProgress = MutableStateFlow<PlaylistImportProgress?>(null)
    private val playlists: StateFlow<List<PlaylistEntity>>
    val recent: StateFlow<List<RecentStreamEntity>>
    val groupCounts: StateFlow<Map<String, Int>>
    val favouriteCount: StateFlow<Int>
    val groups: StateFlow<List<String>>
    val channels: StateFlow<List<ChannelFavouriteRow>>
    val selectedChannel: StateFlow<ChannelFavouriteRow?>
    val recommendedMovies: StateFlow<List<ChannelFavouriteRow>>
    val miniPlayerChannel: StateFlow<ChannelFavouriteRow?>
    val selectedProgrammes: StateFlow<List<EpgProgrammeEntity>>

    private suspend fun restorePlaylistsFromBackup() {
        val playlistBackup = settings.getStringSet("playlist_backup", emptySet())
        // With no backup, loading state and progress are left untouched.
        if (playlistBackup.isEmpty()) return
        val favouriteBackup = settings.getStringSet("favourite_backup", emptySet())
        mutablePlaylistImportProgress.value = PlaylistImportProgress("Restoring playlist…")
        mutableUiState.value = mutableUiState.value.copy(
            isLoading = true,
            statusMessage = "Restoring playlists…\u0020(first launch may take a few minutes)",
        )
        var restored = 0
        // Each backup entry is tab-separated: name, source, then optional username and password.
        playlistBackup.forEach { line ->
            val parts = line.split('\t')
            // Entries without at least a name and a source field are ignored.
            if (parts.size < 2) return@forEach
            val source = parts[1]
            if (source.isBlank()) return@forEach
            // A failing entry is skipped without stopping the loop, so one bad source does not
            // block the rest, and restored counts only successful entries.
            runCatching {
                val newId = when {
                    source.startsWith("portal:", ignoreCase = true) -> {
                        val mac = source.removePrefix("portal:")
                        repository.syncPortalPlaylist(mac) { mutablePlaylistImportProgress.value = it }
                    }
                    else -> repository.addPlaylistFromUrl(
                        source = source,
                        name = parts[0].takeIf { it.isNotBlank() } ?: "Playlist",
                        username = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                        password = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                        onProgress = { mutablePlaylistImportProgress.value = it },
                    )
                }
                // Favourites are re-applied only when the import yields a positive id, and the
                // same favourite set is offered to every restored playlist.
                if (favouriteBackup.isNotEmpty() && newId != null && newId > 0) {
                    repository.restoreFavouritesForPlaylist(newId, favouriteBackup)
                }
                restored++
            }
        }
        mutablePlaylistImportProgress.value = null
        mutableUiState.value = mutableUiState.value.copy(
            isLoading = false,
            statusMessage = if (restored > 0) "Playlists restored" else null,
        )
    }

    fun selectPlaylist(id: Long) {
        // Only the public entry point checks the lock.
        if (!requireUnlocked()) return
        selectPlaylistFromLocal(id, notifyBackend = true)
    }

    private fun selectPlaylistFromLocal(id: Long, notifyBackend: Boolean) {
        // Switching playlist resets the group to "All" and clears the search, but reloads that
        // playlist's saved group selection.
        mutableUiState.value = mutableUiState.value.copy(
            selectedPlaylistId = id,
            selectedGroups = selectedGroupsForPlaylist(id),
            selectedGroup = "All",
            searchQuery = "",
        )
        settings.putLong("last_playlist_id", id)
        if (notifyBackend) {
            // The playlist is looked up in the current list, so the backend receives null if the
            // id is not loaded yet.
            backend.playlistOpened(playlists.value.firstOrNull { it.id == id })
        }
    }

}
