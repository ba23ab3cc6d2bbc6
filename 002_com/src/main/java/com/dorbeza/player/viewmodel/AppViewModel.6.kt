package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.GroupCountRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val deviceIdentity: DeviceIdentity = ServiceLocator.deviceIdentity
    private val recordingRepository: RecordingRepository = ServiceLocator.recordingRepository

    private val _uiState = MutableStateFlow(AppUiState())

    private val seriesDiscoveryAttempted = mutableSetOf<Long>()

    val uiState: StateFlow<AppUiState> = _uiState
    /**
     * WhileSubscribed(5000) keeps the upstream collected for 5 s after the last subscriber leaves,
     * so a brief gap such as a configuration change does not restart it. Until the first emission
     * the value is an empty list.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = repository.playlists
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    companion object {
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    /**
     * Tries the current selection, then the last-used playlist, then the first listed one. Returns
     * false when locked or when no playlist is known yet, for example before `playlists` has
     * emitted.
     */
    fun openFirstPlaylistIfNeeded(): Boolean {
        if (!requireUnlocked()) return false
        val selectedId = _uiState.value.selectedPlaylistId
        if (selectedId != null && canOpenPlaylist(selectedId)) return true
        val preferredId = lastPlaylistId()?.takeIf(::canOpenPlaylist)
        if (preferredId != null) {
            selectPlaylist(preferredId)
            return true
        }
        val first = playlists.value.firstOrNull() ?: return false
        selectPlaylist(first.id)
        return true
    }

    fun showContentSection(section: ContentSection) {
        // The section is left unchanged when no playlist can be opened.
        if (!openFirstPlaylistIfNeeded()) return
        _uiState.value = _uiState.value.copy(
            selectedGroup = "All",
            search = "",
            selectedSeries = null,
            contentSection = section,
        )
    }

    fun discoverShowsIfMissing() {
        val playlistId = _uiState.value.selectedPlaylistId ?: return
        // Discovery is attempted only once per playlist
        if (!seriesDiscoveryAttempted.add(playlistId)) return
        // The id was already added above, so a failed or empty discovery is not retried for this
        // playlist while this ViewModel lives.
        viewModelScope.launch(Dispatchers.IO) {
            // A blank MAC in state falls back to the device's own MAC.
            val mac = _uiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            // Any exception counts as "nothing found"; it is never rethrown.
            val found = runCatching { repository.discoverMissingPortalSeries(playlistId, mac) }
                .getOrDefault(false)
            println("DorbeZaShows: discovery completed found=$found")
        }
    }

    fun observePlaylistGroupCounts(playlistId: Long): Flow<List<GroupCountRow>> =
        repository.observeGroupCounts(playlistId)

    fun observePlaylistGroupCountsByType(playlistId: Long, contentType: ChannelContentType): Flow<List<GroupCountRow>> =
        repository.observeGroupCounts(playlistId, contentType)

    fun observePlaylistContentPreview(
        playlistId: Long,
        contentType: ChannelContentType,
        limit: Int = 12,
    ): Flow<List<ChannelFavouriteRow>> = combine(
        repository.observeContentPreview(playlistId, contentType, limit),
        uiState,
    ) { rows, state ->
        when (contentType) {
            ChannelContentType.LIVE -> rows
            ChannelContentType.MOVIE -> {
                // On non-phone layouts movie previews are capped at 60 rows. Phones get every row
                // the repository returned for `limit`.
                val ownLimited = if (!state.isPhone) {
                    rows.take(60)
                } else {
                    rows
                }
                if (ownLimited.isNotEmpty()) {
                    ownLimited
                } else {
                    rows.take(if (state.isPhone) 360 else 60)
                }
            }
            ChannelContentType.SERIES -> rows
        }
    }

    fun observeProgrammes(channel: ChannelFavouriteRow): Flow<List<EpgProgrammeEntity>> =
        repository.observeProgrammes(channel)

    fun observeProgrammesWindow(channel: ChannelFavouriteRow, startMillis: Long, stopMillis: Long): Flow<List<EpgProgrammeEntity>> =
        repository.observeProgrammesWindow(channel, startMillis, stopMillis)

    fun ensureGuideEpg(channel: ChannelFavouriteRow, windowStartMillis: Long, windowStopMillis: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are swallowed; the guide keeps showing whatever programmes are already
            // stored.
            runCatching { repository.ensureGuideEpg(channel, windowStartMillis, windowStopMillis) }
        }
    }

    suspend fun providerReplayUrl(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity): String? =
        repository.providerReplayUrl(channel, programme, _uiState.value.userAgent)

    fun playProviderReplay(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, url: String) {
        if (!requireUnlocked() || !allowParentalPlayback(channel.groupTitle)) return
        // Replays are ignored for channels outside the selected playlist.
        if (_uiState.value.selectedPlaylistId != channel.playlistId) return
        _uiState.value = _uiState.value.copy(
            playerSession = PlayerItem(
                channelId = channel.id,
                title = programme.title,
                streamUrl = url,
                logoUrl = channel.logoUrl,
                group = channel.groupTitle,
                type = ChannelContentType.MOVIE,
                providerReplay = true,
                fromGuide = true,
            ),
            playerError = null,
        )
    }

    fun scheduleRecording(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, recordSeries: Boolean = false) {
        launchLoading {
            // Access is checked before a job is created, so a denied request leaves nothing stored
            // and the user must select Record again.
            val canLaunch = ServiceLocator.recordingScheduler.requestPreciseSchedulingAccess()
            if (!canLaunch) {
                _uiState.value = _uiState.value.copy(infoMessage = "Allow Alarms & reminders, then select Record again for precise scheduling")
                return@launchLoading
            }
            val job = recordingRepository.createJob(channel, programme, recordSeries)
            // The alarm uses the stored job's effective start, not the programme's raw start.
            ServiceLocator.recordingScheduler.schedule(job.id, job.effectiveStartMillis)
            _uiState.value = _uiState.value.copy(infoMessage = if (recordSeries) "Series recording scheduled" else "Recording scheduled")
        }
    }

    fun cancelRecording(job: RecordingJob) {
        viewModelScope.launch {
            // The scheduled alarm is cancelled before the stored job is marked cancelled.
            ServiceLocator.recordingScheduler.cancel(job.id)
            recordingRepository.cancel(job.id)
        }
    }

    fun deleteRecording(job: RecordingJob) {
        viewModelScope.launch { recordingRepository.delete(job.id) }
    }

    fun deleteRecordingRule(rule: RecordingRule) {
        viewModelScope.launch { recordingRepository.deleteRule(rule.id) }
    }

}
