package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.ui.theme.ThemeMode
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val settings = ServiceLocator.appSettings
    private val platformServices = ServiceLocator.platformServices
    private val _uiState = MutableStateFlow(AppUiState())

    fun playInMini(row: ChannelFavouriteRow) {
        rememberLastPlayedLiveChannel(row)
        // State is updated before the coroutine starts, so the mini player opens without waiting
        // on the network. Clearing the fullscreen id leaves only the mini player showing this
        // channel.
        _uiState.value = _uiState.value.copy(
            fullscreenChannelId = null,
            initialLiveChannelId = row.id,
            miniPlayerChannelId = row.id
        )
        viewModelScope.launch {
            backend.playbackStarted(row.name, row.groupTitle, false)
            // Refresh this channel's guide; a failure here is ignored.
            runCatching {
                repository.reloadChannelEpg(row, _uiState.value.userAgent)
            }
            // A failure to record the channel as recent is only printed, never rethrown, so
            // playback carries on.
            runCatching {
                repository.recordRecent(
                    ChannelEntity(
                        id = row.id,
                        playlistId = row.playlistId,
                        name = row.name,
                        streamUrl = row.streamUrl,
                        logoUrl = row.logoUrl,
                        groupTitle = row.groupTitle,
                        tvgId = row.tvgId,
                        tvgName = row.tvgName,
                        contentType = row.contentType
                    )
                )
            }
                .onFailure { error -> println("Recent-channel update skipped: ${error.message.orEmpty()}") }
        }
    }

    fun reloadEpg() {
        launchLoading {
            // With no playlist selected, nothing is reloaded and no message is shown.
            val playlistId = _uiState.value.selectedPlaylistId ?: return@launchLoading
            val mini = miniPlayerChannel.value
            val channelResult = if (mini != null) {
                // The full-playlist fallback is skipped whenever the mini player's channel returns
                // at least one programme.
                runCatching { repository.reloadChannelEpg(mini, _uiState.value.userAgent, showError = true) }
            } else {
                Result.success(0)
            }
            // A failed channel reload counts as zero programmes, so it also falls through to the
            // full playlist reload.
            val channelProgrammes = channelResult.getOrDefault(0)
            // Fall back to reloading the whole playlist guide when the channel gave no programmes.
            if (channelProgrammes <= 0) {
                val fullResult = runCatching { repository.reloadEpg(playlistId, _uiState.value.userAgent) }
                if (fullResult.isFailure) {
                    // The channel's error is thrown before the playlist's, so the first failure is
                    // the one reported; the fallback message only appears when neither call gave
                    // an exception.
                    throw channelResult.exceptionOrNull()
                        ?: fullResult.exceptionOrNull()
                        ?: IllegalStateException("No EPG data is available for this channel")
                }
            }
            _uiState.value = _uiState.value.copy(message = "EPG reloaded")
        }
    }

    fun setTheme(mode: ThemeMode) {
        _uiState.value = _uiState.value.copy(themeMode = mode)
    }

    fun setAutoPlayLast(enabled: Boolean) {
        // The flag is stored as 1 or 0 because the setting is held as a Long.
        settings.putLong("auto_play_last_channel", if (enabled) 1L else 0L)
        _uiState.value = _uiState.value.copy(autoPlayLast = enabled)
    }

    fun setHardwareDecoding(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(useHardwareDecoding = enabled)
    }

    fun setUserAgent(value: String) {
        _uiState.value = _uiState.value.copy(userAgent = value)
    }

    fun setExternalPlayerForVod(enabled: Boolean) {
        settings.putLong("external_player_for_vod", if (enabled) 1L else 0L)
        _uiState.value = _uiState.value.copy(useExternalPlayerForVod = enabled)
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    fun showMessage(message: String) {
        _uiState.value = _uiState.value.copy(message = message)
    }

    fun clearPortalPlaylistNavigation() {
        _uiState.value = _uiState.value.copy(navigateToPortalPlaylist = false)
    }

    /** Opens the Upload M3U page and shows a notice. */
    fun openUploadM3uPage() {
        platformServices.openUrl("https://m3u-uploads.example/upload-playlist/")
        _uiState.value = _uiState.value.copy(
            message = "Opening Upload M3U page..."
        )
    }

    companion object {
        /**
         * Each playlist has its own key, so playlist 7 uses "playlist_group_filter_7".
         */
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
