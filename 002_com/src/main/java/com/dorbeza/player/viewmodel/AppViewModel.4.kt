package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.getStreamRepository()
    private val settings: AppSettings = ServiceLocator.getAppSettings()

    private val _uiState = MutableStateFlow(AppUiState())

    private var epgPrefetchedForPlaylist: Long? = null

    // Playlist id whose last EPG refresh failed, if any.
    private val _epgRefreshFailedForPlaylist = MutableStateFlow<Long?>(null)

    // Ids of channels whose guide failed to load.
    private val _guideChannelsFailed = MutableStateFlow<Set<Long>>(emptySet())

    val playlists: StateFlow<List<PlaylistEntity>>

    // Retries the playlist EPG if its last refresh failed, then the channel's guide if it failed to load.
    fun retryGuide(channel: ChannelFavouriteRow?) {
        val playlistId = _uiState.value.selectedPlaylistId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            if (_epgRefreshFailedForPlaylist.value == playlistId) {
                refreshPlaylistGuide(playlistId)
            }
            // A null channel, or one not in the failed set, gets only the playlist retry above.
            if (channel == null || channel.id !in _guideChannelsFailed.value) return@launch
            try {
                repository.reloadChannelEpg(channel, _uiState.value.userAgent, true)
                _guideChannelsFailed.update { it - channel.id }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _guideChannelsFailed.update { it + channel.id }
            }
        }
    }

    // Silent background download — once per playlist.
    fun prefetchEpgSilently() {
        val playlistId = _uiState.value.selectedPlaylistId ?: return
        // The id is marked before the launch, so repeat calls while the download runs do nothing,
        // and this never repeats a failed prefetch.
        if (epgPrefetchedForPlaylist == playlistId) return
        epgPrefetchedForPlaylist = playlistId
        viewModelScope.launch(Dispatchers.IO) { refreshPlaylistGuide(playlistId) }
    }

    // Refresh EPG every 6 hours while the app is open.
    private fun startEpgAutoRefresh() {
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                // 6 h = 6 × 60 × 60 × 1000 = 21,600,000 ms; the loop ends when viewModelScope is
                // cancelled.
                kotlinx.coroutines.delay(6 * 60 * 60 * 1_000L)
                // Read on each tick, so it follows the current selection and skips the refresh
                // when none is selected.
                _uiState.value.selectedPlaylistId?.let { refreshPlaylistGuide(it) }
            }
        }
    }

    private suspend fun savePlaylistAndFavouriteBackup(playlists: List<PlaylistEntity>) {
        // Only back up URL / Direct playlists — not portal slots.
        val toBackup = playlists.filter {
            (it.sourceType == PlaylistSourceType.URL || it.sourceType == PlaylistSourceType.DIRECT) &&
            !it.source.startsWith("portal:", ignoreCase = true)
        }
        // One tab-separated line per playlist; a null epgUrl or pin becomes an empty field.
        val backup = toBackup.map { "${it.name}\t${it.source}\t${it.epgUrl ?: ""}\t${it.pin ?: ""}" }.toSet()
        settings.putStringSet("playlist_backup", backup)
        withContext(Dispatchers.IO) {
            val favUrls = repository.getAllFavouriteStreamUrls()
            // An empty favourites list leaves the earlier backup in place.
            if (favUrls.isNotEmpty()) settings.putStringSet("favourite_backup", favUrls)
        }
    }

}
