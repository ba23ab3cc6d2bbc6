package com.dorbeza.player.viewmodel

import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.util.ServiceLocator
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val deviceIdentity = ServiceLocator.deviceIdentity
    private val settings = ServiceLocator.appSettings
    private val recordingRepository = ServiceLocator.recordingRepository

    private val mutableUiState = MutableStateFlow(AppUiState())
    private val mutableRecordingSettings = MutableStateFlow(RecordingSettings())
    private val seriesDiscoveryAttempted = mutableSetOf<Long>()

    companion object {
        // Each playlist gets its own key, so group filters never leak between playlists.
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    fun discoverShowsIfMissing() {
        val playlistId = mutableUiState.value.selectedPlaylistId ?: return
        // add() returns false when the id is already present, so discovery runs at most once per
        // playlist for the life of this ViewModel, even if that attempt failed.
        if (!seriesDiscoveryAttempted.add(playlistId)) return
        viewModelScope.launch(Dispatchers.IO) {
            val mac = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            // Any failure counts as "nothing found" and is only logged, so the caller never sees
            // an error.
            val found = runCatching { repository.discoverMissingPortalSeries(playlistId, mac) }.getOrDefault(false)
            println("DorbeZaShows: discovery completed found=$found")
        }
    }

    fun observePlaylistGroupCounts(playlistId: Long) =
        repository.observeGroupCounts(playlistId)

    fun observePlaylistGroupCountsByType(playlistId: Long, contentType: ChannelContentType) =
        repository.observeGroupCounts(playlistId, contentType)

    fun observePlaylistContentPreview(playlistId: Long, contentType: ChannelContentType, limit: Int = 12) =
        repository.observeContentPreview(playlistId, contentType, limit)


    fun observeProgrammes(channel: ChannelFavouriteRow) = repository.observeProgrammes(channel)

    fun observeProgrammesWindow(channel: ChannelFavouriteRow, startMillis: Long, stopMillis: Long) =
        repository.observeProgrammesWindow(channel, startMillis, stopMillis)

    fun ensureGuideEpg(channel: ChannelFavouriteRow, windowStartMillis: Long, windowStopMillis: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.ensureProgrammesLoadedForWindow(channel, windowStartMillis, windowStopMillis)
        }
    }

    fun scheduleRecording(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, recordSeries: Boolean = false) {
        launchLoading(null) {
            // Without precise alarm access no job is created, so the user must select Record again
            // after granting it.
            if (!ServiceLocator.recordingScheduler.requestPreciseSchedulingAccess()) {
                mutableUiState.value = mutableUiState.value.copy(
                    message = "Allow Alarms & reminders, then select Record again for precise scheduling",
                )
                return@launchLoading
            }
            val job = recordingRepository.createJob(channel, programme, recordSeries)
            // The job is stored first so its id exists when the alarm is set for its effective
            // start.
            ServiceLocator.recordingScheduler.schedule(job.id, job.effectiveStartMillis)
            mutableUiState.value = mutableUiState.value.copy(
                message = if (recordSeries) "Series recording scheduled" else "Recording scheduled",
            )
        }
    }

    fun cancelRecording(job: RecordingJob) {
        viewModelScope.launch {
            cancelRecordingJob(job, ServiceLocator.recordingJobCanceller)
        }
    }

    fun deleteRecording(job: RecordingJob) {
        viewModelScope.launch { recordingRepository.delete(job.id) }
    }

    fun deleteRecordingRule(rule: RecordingRule) {
        viewModelScope.launch { recordingRepository.deleteRule(rule.id) }
    }

    fun chooseRecordingDirectory() {
        val opened = ServiceLocator.recordingDirectoryPicker?.pickRecordingDirectory { uri ->
            viewModelScope.launch {
                // Settings are persisted before the in-memory copy changes; if the save throws,
                // the screen keeps the old folder.
                recordingRepository.updateSettings(mutableRecordingSettings.value.copy(directoryUri = uri))
                mutableRecordingSettings.value = mutableRecordingSettings.value.copy(directoryUri = uri)
                showMessage("Recording folder updated")
            }
        } ?: false
        // A missing picker and a picker that cannot open both end here.
        if (!opened) showMessage("A recording folder picker is not available on this device")
    }

    fun updateRecordingSettings(updated: RecordingSettings) {
        viewModelScope.launch {
            recordingRepository.updateSettings(updated)
            mutableRecordingSettings.value = updated
        }
    }

    fun playRecording(job: RecordingJob) {
        if (!requireUnlocked()) return
        // Removes a ".part" marker only when it sits right before the final extension, ignoring
        // case: "show.part.ts" becomes "show.ts", while "show.part" and "a.part.b.ts" stay as they
        // are.
        val playableUri =
            job.outputUri?.replace(Regex("(?i)\\.part(?=\\.[a-z0-9]+$)"), "")
                ?: run {
                    showMessage("Recording file is unavailable")
                    return
                }
        mutableUiState.value = mutableUiState.value.copy(
            message = null,
            activePlayer = PlayerItem(
                id = job.id,
                title = job.title,
                streamUrl = playableUri,
                groupTitle = "Recordings",
                contentType = com.dorbeza.player.data.model.ChannelContentType.MOVIE,
                providerId = "recording_${job.id}",
                isRecording = true,
            ),
        )
    }
}
