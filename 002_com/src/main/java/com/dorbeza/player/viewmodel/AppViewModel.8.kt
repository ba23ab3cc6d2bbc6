package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.ui.theme.ThemeMode
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val backend: BackendServices = ServiceLocator.backendServices
    private val settings: AppSettings = ServiceLocator.appSettings
    private val mutableUiState = MutableStateFlow(AppUiState())

    companion object {
        // Each playlist gets its own key, e.g. id 7 gives "playlist_group_filter_7".
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    fun selectChannel(row: ChannelFavouriteRow) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedChannelId = row.id,
        )
    }

    fun previewGuideChannel(row: ChannelFavouriteRow) {
        // Selects without setting playingChannelId, so playback does not change.
        mutableUiState.value = mutableUiState.value.copy(selectedChannelId = row.id)
        viewModelScope.launch {
            runCatching {
                repository.reloadChannelEpg(row, mutableUiState.value.userAgent)
            }
        }
    }

    fun playInMini(row: ChannelFavouriteRow) {
        // Checked before any state change, so a blocked channel leaves selection and playback
        // untouched.
        if (!allowParentalPlayback(row.groupTitle)) return
        rememberLastPlayedLiveChannel(row)
        mutableUiState.value = mutableUiState.value.copy(
            selectedChannelId = row.id,
            playingChannelId = row.id,
            playbackError = null,
        )
        viewModelScope.launch {
            backend.playbackStarted(row.name, row.groupTitle, false)

            // Refresh only this channel's guide; a failure here is ignored.
            runCatching {
                repository.reloadChannelEpg(row, mutableUiState.value.userAgent)
            }

            val channelEntity = ChannelEntity(
                id = row.id,
                playlistId = row.playlistId,
                name = row.name,
                streamUrl = row.streamUrl,
                logoUrl = row.logoUrl,
                groupTitle = row.groupTitle,
                tvgId = row.tvgId,
                tvgName = row.tvgName,
                contentType = row.contentType,
            )
            // A failure here is only logged, so playback state set above stays as it is.
            runCatching { repository.recordRecent(channelEntity) }
                .onFailure { throwable ->
                    println("Recent-channel update skipped: ${throwable.message.orEmpty()}")
                }
        }
    }


    fun reloadEpg() {
        launchLoading {
            // With no playlist selected, nothing reloads and no status message is set.
            val playlistId = mutableUiState.value.selectedPlaylistId ?: return@launchLoading
            val selectedChannel = miniPlayerChannel.value
            // With no mini-player channel, the full playlist reload always runs.
            val perChannelRefresh = selectedChannel?.let {
                runCatching {
                    repository.reloadChannelEpg(
                        channel = it,
                        userAgent = mutableUiState.value.userAgent,
                        forceRefresh = true,
                    )
                }
            } ?: Result.success(0)

            val addedProgrammes = perChannelRefresh.getOrDefault(0)
            // A failed or empty per-channel refresh counts as zero added, so either case falls
            // back to reloading the whole playlist guide.
            if (addedProgrammes <= 0) {
                val fullRefresh = runCatching {
                    repository.reloadEpg(playlistId, mutableUiState.value.userAgent)
                }
                if (fullRefresh.isFailure) {
                    // The per-channel error is reported ahead of the full-refresh error; if the
                    // full refresh succeeds, that earlier error is dropped.
                    throw perChannelRefresh.exceptionOrNull()
                        ?: fullRefresh.exceptionOrNull()
                        ?: IllegalStateException("No EPG data is available for this channel")
                }
            }

            mutableUiState.value = mutableUiState.value.copy(statusMessage = "EPG reloaded")
        }
    }

    fun setTheme(mode: ThemeMode) {
        mutableUiState.value = mutableUiState.value.copy(themeMode = mode)
    }

    fun setAutoPlayLast(enabled: Boolean) {
        // Persisted as 1 or 0; the theme and hardware-decoding settings only change in-memory
        // state.
        settings.putLong("auto_play_last_channel", if (enabled) 1L else 0L)
        mutableUiState.value = mutableUiState.value.copy(autoPlayLast = enabled)
    }

    fun setHardwareDecoding(enabled: Boolean) {
        mutableUiState.value = mutableUiState.value.copy(hardwareDecoding = enabled)
    }

}
