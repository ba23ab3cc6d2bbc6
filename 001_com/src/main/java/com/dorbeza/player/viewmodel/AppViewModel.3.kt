package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {

    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val settings: AppSettings = ServiceLocator.appSettings

    private val mutableUiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = mutableUiState

    /**
     * Upstream collection continues for 5 s after the last subscriber leaves.
     */
    val recordingJobs: StateFlow<List<RecordingJob>> = recordingRepository.observeJobs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    val recordingRules: StateFlow<List<RecordingRule>> = recordingRepository.observeRules()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    val recordingSettings: StateFlow<RecordingSettings> = mutableRecordingSettings

    // Playlist id for which the EPG was already prefetched in this session.
    private var epgPrefetchedForPlaylist: Long? = null

    val playlists: StateFlow<List<PlaylistEntity>>

    /**
     * Prefetches the EPG of the selected playlist in the background on the IO thread,
     * at most once per selected playlist. Errors are ignored.
     */
    fun prefetchEpgSilently() {
        val pid = uiState.value.selectedPlaylistId ?: return
        if (epgPrefetchedForPlaylist == pid) return
        // The playlist is marked before the fetch starts, so repeated calls during a fetch do
        // nothing, and a failed fetch is not retried for the same playlist.
        epgPrefetchedForPlaylist = pid
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.prefetchPlaylistEpg(pid, uiState.value.userAgent) } catch (_: Exception) {}
        }
    }

    /** Auto-refresh EPG every 6 hours while playlist is active. */
    private fun startEpgAutoRefresh() {
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                // 6 * 60 * 60 * 1000 = 21,600,000 ms. The loop ends only when viewModelScope is
                // cancelled.
                kotlinx.coroutines.delay(6 * 60 * 60 * 1000L) // 6 hours
                // With no playlist selected this cycle is skipped and the loop waits another full
                // interval.
                val pid = uiState.value.selectedPlaylistId ?: continue
                try { repository.prefetchPlaylistEpg(pid, uiState.value.userAgent) } catch (_: Exception) {}
            }
        }
    }

    private suspend fun savePlaylistAndFavouriteBackup(localPlaylists: List<PlaylistEntity>) {
        // Only back up URL and direct playlists, skipping portal sources
        val rows = localPlaylists
            .filter {
                (it.sourceType == PlaylistSourceType.URL || it.sourceType == PlaylistSourceType.DIRECT) &&
                    !it.source.startsWith("portal:", ignoreCase = true)
            }
            .map { it.name + "\t" + it.source + "\t" + (it.epgUrl ?: "") + "\t" + (it.pin ?: "") }
            .toSet()
        settings.putStringSet("playlist_backup", rows)
        // Also back up favourites
        withContext(Dispatchers.IO) {
            val favUrls = repository.getAllFavouriteStreamUrls()
            // An empty favourites list leaves any earlier favourite backup in place.
            if (favUrls.isNotEmpty()) settings.putStringSet("favourite_backup", favUrls)
        }
    }

}
