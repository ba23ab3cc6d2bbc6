package com.dorbeza.player.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@StabilityInferred(parameters = 0)
class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val settings: AppSettings = ServiceLocator.appSettings
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository
    private val mutableUiState = MutableStateFlow(AppUiState())

    fun syncPortal(silent: Boolean = false, onDone: (Long) -> Unit = {}) {
        launchLoading("Loading playlist…") {
            syncPortalLoad(silent, this, onDone)
        }
    }

    fun addPlaylistUrl(name: String, url: String, epgUrl: String? = null, onDone: (Long) -> Unit = {}) = launchLoading("Loading playlist…") {
        // A locked app makes this return early, so nothing is added, no playlist is selected and
        // onDone is never called.
        if (!requireUnlocked()) return@launchLoading
        val id = repository.addPlaylistFromUrl(name, url, epgUrl) { p, m ->
            mutableUiState.update { it.copy(loading = LoadingState("Loading playlist…", null, m, p, false)) }
        }
        // The new playlist is selected and progress closed before onDone receives its id.
        selectPlaylist(id); finishPlaylistProgress()
        onDone(id)
    }

    /** Save an Xtream Codes account as a playlist. */
    fun addXtreamPlaylist(
        name: String,
        hostUrl: String,
        username: String,
        password: String,
        epgUrl: String? = null,
        onDone: (Long) -> Unit = {}
    ) = launchLoading("Loading playlist…") {
        if (!requireUnlocked()) return@launchLoading
        val id = repository.addXtreamPlaylist(
            name, hostUrl, username, password, epgUrl
        ) { p, m ->
            mutableUiState.update { it.copy(loading = LoadingState("Loading playlist…", null, m, p, false)) }
        }
        selectPlaylist(id); finishPlaylistProgress()
        onDone(id)
    }

    fun addPlaylistFile(name: String, uri: String, content: String, epgUrl: String? = null, onDone: (Long) -> Unit = {}) = launchLoading("Loading playlist…") {
        if (!requireUnlocked()) return@launchLoading
        val id = repository.addPlaylistFromFile(name, uri, content, epgUrl) { p, m ->
            mutableUiState.update { it.copy(loading = LoadingState("Loading playlist…", null, m, p, false)) }
        }
        selectPlaylist(id); finishPlaylistProgress()
        onDone(id)
    }

    fun addDirectStream(name: String, url: String, onDone: (Long) -> Unit = {}) = launchLoading {
        if (!requireUnlocked()) return@launchLoading
        val id = repository.addDirectStream(name, url)
        selectPlaylist(id)
        onDone(id)
    }

    fun deletePlaylist(id: Long) = launchLoading {
        repository.deletePlaylist(id)
        // The selection is cleared only when the deleted playlist was the selected one, so any
        // other selection is kept.
        if (mutableUiState.value.selectedPlaylistId == id) mutableUiState.value = mutableUiState.value.copy(selectedPlaylistId = null)
        // The stored last playlist id is removed only when it matches, so it never points at a
        // deleted playlist.
        if (lastPlaylistId() == id) settings.remove("last_playlist_id")
    }

    /** Delete every playlist, cancel all pending and active recordings, and clear the playlist and favourite backups. */
    fun deleteAllPlaylists() = launchLoading {
        // Pending and active recording jobs are cancelled through the scheduler before the
        // playlists they came from are deleted.
        recordingRepository.pendingJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
        recordingRepository.activeJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
        repository.deleteAllPlaylists()
        settings.remove("playlist_backup")
        settings.remove("favourite_backup")
        // The category, channel and series selections are cleared along with the playlist, since
        // all of them belonged to deleted playlists.
        mutableUiState.value = mutableUiState.value.copy(
            selectedPlaylistId = null,
            selectedCategoryId = null,
            selectedChannel = null,
            selectedSeriesId = null
        )
        settings.remove("last_playlist_id")
    }

}
