package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.playback.LastPlayedChannelState
import com.dorbeza.player.data.playback.LastPlayedChannelStore
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val settings: AppSettings = ServiceLocator.appSettings
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository
    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)
    private val mutableUiState = MutableStateFlow(AppUiState())
    private val mutableRecordingSettings = MutableStateFlow(RecordingSettings())
    private val playlists: StateFlow<List<PlaylistEntity>>
    private val groupCounts: StateFlow<Map<String, Int>>
    private val groups: StateFlow<List<String>>

    fun chooseRecordingDirectory() {
        val opened = ServiceLocator.recordingDirectoryPicker?.pickRecordingDirectory { uri ->
            this.pickedRecordingDirectory(uri)
        } ?: false
        // A missing picker and a picker that returns false both show this message.
        if (!opened) showMessage("A recording folder picker is not available on this device")
    }

    fun updateRecordingSettings(updated: RecordingSettings) {
        viewModelScope.launch {
            recordingRepository.updateSettings(updated)
            // The state updates only after updateSettings returns, so if that call throws, the old
            // settings stay visible.
            mutableRecordingSettings.value = updated
        }
    }

    fun playRecording(job: RecordingJob) {
        if (!requireUnlocked()) return
        val uri = job.outputUri ?: return showMessage("Recording file is unavailable")
        // Drop the ".part" marker that sits before the file extension
        val playableUri = uri.replace(Regex("(?i)\\.part(?=\\.[a-z0-9]+$)"), "")
        mutableUiState.value = mutableUiState.value.copy(
            errorMessage = null,
            activePlayer = PlayerItem(
                job.id,
                job.title,
                playableUri,
                category = "Recordings",
                section = ChannelContentType.MOVIE,
                playbackKey = "recording_${job.id}",
                isLocalFile = true,
            ),
        )
    }

    fun selectedGroupsForPlaylist(playlistId: Long): Set<String> =
        settings.getStringSet(groupFilterKey(playlistId), emptySet())

    fun setPlaylistGroupSelected(playlistId: Long, group: String, selected: Boolean) {
        val current = selectedGroupsForPlaylist(playlistId).toMutableSet()
        if (selected) current.add(group) else current.remove(group)
        setPlaylistGroupFilter(playlistId, current)
    }

    fun setPlaylistGroupFilter(playlistId: Long, groups: Set<String>) {
        // Both sides are compared through normalizedGroupKey. If no group counts are loaded, this
        // set is empty, so a selection is stored as "all" only when it names the marker
        // explicitly.
        val knownGroupKeys = groupCounts.value.keys.map { normalizedGroupKey(it) }.toSet()
        val cleanedSelection = groups.map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        // Any selection that contains the all-groups marker collapses to the marker alone, and the
        // other names are discarded.
        val cleaned = if (cleanedSelection.contains("__DORBEZA_ALL_GROUPS__")) {
            setOf("__DORBEZA_ALL_GROUPS__")
        } else {
            cleanedSelection
        }
        val selectedKeys = cleaned.filter { it != "__DORBEZA_ALL_GROUPS__" }
            .map { normalizedGroupKey(it) }.toSet()
        // Selecting every known group is stored as the "all groups" marker
        val storeAsAll = cleaned.contains("__DORBEZA_ALL_GROUPS__") ||
            (knownGroupKeys.isNotEmpty() && selectedKeys.containsAll(knownGroupKeys))
        val storedSelection = if (storeAsAll) setOf("__DORBEZA_ALL_GROUPS__") else cleaned
        settings.putStringSet(groupFilterKey(playlistId), storedSelection)

        // The UI state changes only when the edited playlist is the one currently selected. For
        // any other playlist the filter is only persisted.
        if (mutableUiState.value.selectedPlaylistId == playlistId) {
            val currentGroup = mutableUiState.value.selectedGroup
            val includesAll = storedSelection.contains("__DORBEZA_ALL_GROUPS__")
            // "All", "Favourites", an all-groups filter and an empty filter keep the current
            // group. A group that the new filter excludes falls back to "All".
            val adjustedGroup = when {
                includesAll -> currentGroup
                storedSelection.isEmpty() -> currentGroup
                currentGroup in storedSelection -> currentGroup
                currentGroup in setOf("All", "Favourites") -> currentGroup
                else -> "All"
            }
            mutableUiState.value = mutableUiState.value.copy(
                selectedGroups = storedSelection,
                selectedGroup = adjustedGroup,
            )
        }
    }

    /**
     * The default of 0 means nothing is saved, and any non-positive id is returned as null.
     */
    fun lastPlaylistId(): Long? = settings.getLong("last_playlist_id", 0L).takeIf { it > 0L }

    suspend fun restoreLastPlayedChannel(): Boolean {
        if (!requireUnlocked()) return false
        val saved = lastPlayedChannelStore.load() ?: return false
        val channel = repository.observeChannelById(saved.channelId).first()
        // A saved channel that is gone, has moved to another playlist, or is no longer LIVE is
        // cleared. A playlist that cannot be opened returns false but keeps the saved state.
        if (channel == null || channel.playlistId != saved.playlistId || channel.contentType != ChannelContentType.LIVE) {
            lastPlayedChannelStore.clear()
            return false
        }
        if (!canOpenPlaylist(channel.playlistId)) return false
        selectPlaylistFromLocal(channel.playlistId, notifyBackend = true)
        // This copy runs after the playlist is selected, so the section, group and query set here
        // override any values the selection left.
        mutableUiState.value = mutableUiState.value.copy(
            selectedSection = livePlaybackSection(saved),
            selectedGroup = playbackGroup(channel, saved),
            query = "",
            activePlayer = null,
            activeChannelId = channel.id,
            highlightedChannelId = channel.id,
        )
        return true
    }

    private fun livePlaybackSection(saved: LastPlayedChannelState?): ContentSection =
        if (saved?.contentSection == "SPORT") ContentSection.SPORT else ContentSection.LIVE

    private fun playbackGroup(channel: ChannelFavouriteRow, saved: LastPlayedChannelState?): String = when {
        // "Favourites" is restored only if the channel is still a favourite. Otherwise the
        // channel's own group is used, and a blank group falls back to "All".
        saved?.selectedGroup.equals("Favourites", ignoreCase = true) && channel.isFavourite -> "Favourites"
        saved?.selectedGroup.equals("All", ignoreCase = true) -> "All"
        else -> channel.groupTitle?.takeIf { it.isNotBlank() } ?: "All"
    }

    fun canOpenPlaylist(id: Long): Boolean = playlists.value.any { it.id == id }

    fun setQuery(query: String) {
        // A blank query is applied directly and never opens a SEARCH session. A non-blank query is
        // applied only if beginSession returns true, and otherwise the previous query stays.
        if (query.isBlank()) {
            mutableUiState.value = mutableUiState.value.copy(query = query)
            return
        }
        viewModelScope.launch {
            if (ServiceLocator.entitlements.beginSession(PremiumFeature.SEARCH)) {
                mutableUiState.value = mutableUiState.value.copy(query = query)
            }
        }
    }

    fun setGroup(group: String) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedGroup = group,
            query = if (group.equals("Favourites", ignoreCase = true)) "" else mutableUiState.value.query,
        )
    }
}
