package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.playback.LastPlayedChannelState
import com.dorbeza.player.data.playback.LastPlayedChannelStore
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.util.ServiceLocator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow

@Suppress("LargeClass")
class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val settings = ServiceLocator.appSettings
    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)
    private val deviceIdentity = ServiceLocator.deviceIdentity

    private val _uiState = MutableStateFlow(AppUiState())
    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null

    private suspend fun loadPushedPortalPlaylist(requestKey: String) {
        if (!requireUnlocked(true)) return
        portalPlaylistRefreshInProgress = true
        _uiState.value = _uiState.value.copy(
            infoMessage = "Loading uploaded playlist...",
            isPortalPlaylistLoading = true
        )
        runCatching {
            // Fall back to the device's own MAC when none is stored in the state.
            val mac = _uiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() }
            repository.syncPortalPlaylist(mac)
        }
            .onSuccess { id ->
                lastPortalPlaylistRefreshRequest = requestKey
                // -1 means the portal playlist has been deleted.
                if (id == -1L) {
                    _uiState.value = _uiState.value.copy(
                        selectedPlaylistId = null,
                        infoMessage = "Portal playlist deleted",
                        nowPlayingSelection = null,
                        nowPlayingUrl = null
                    )
                } else if (id != null) {
                    selectPlaylist(id)
                    _uiState.value = _uiState.value.copy(
                        infoMessage = "Uploaded playlist loaded",
                        isPortalPlaylistLoaded = true
                    )
                }
            }
            .onFailure { error ->
                backend.recordNonFatal(error, "portal_playlist_push")
                backend.diagnoseIssue("portal_playlist_push", mapOf("message" to (error.message ?: "Unknown error")))
                _uiState.value = _uiState.value.copy(
                    infoMessage = error.message ?: "Could not load uploaded playlist"
                )
            }
        // Reached after both success and failure, so the loading indicator is always cleared here.
        _uiState.value = _uiState.value.copy(isPortalPlaylistLoading = false)
        portalPlaylistRefreshInProgress = false
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Always
     * emits UTC with a literal Z, so 0 gives "1970-01-01T00:00:00Z".
     */
    private fun isoDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    private fun parseIsoDate(value: String): Long? = runCatching {
        // XXX accepts both "Z" and offsets such as "+02:00". Unparseable input yields null rather
        // than throwing.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value)?.time
    }.getOrNull()

    companion object {
        // For example, playlist 42 gives "playlist_group_filter_42".
        private fun groupFilterKey(playlistId: Long): String =
            "playlist_group_filter_$playlistId"
    }

    private fun launchLoading(loadingMessage: String = "Working…", block: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, loadingLabel = loadingMessage, infoMessage = null)
            // Suspends once so collectors can observe the loading state before the block starts.
            yield()
            try {
                runCatching { block() }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            // Rethrown so that cancellation is not reported as an error.
                            throw error
                        }
                        backend.recordNonFatal(error, "view_model")
                        backend.diagnoseIssue("view_model", mapOf("message" to (error.message ?: "Unknown error")))
                        _uiState.value = _uiState.value.copy(
                            infoMessage = error.message ?: "Something went wrong"
                        )
                    }
            } finally {
                // Always dismiss the loading overlay, even when the block fails or is cancelled.
                _uiState.value = _uiState.value.copy(isLoading = false, loadingLabel = null)
            }
        }
    }

    fun setPictureInPictureMode(isPip: Boolean) {
        _uiState.value = _uiState.value.copy(isInPictureInPictureMode = isPip)
    }

    private fun rememberLastPlayedLiveChannel(row: ChannelFavouriteRow) {
        // Only live channels are remembered. The group and section come from the current UI state,
        // not from the row.
        if (row.contentType != ChannelContentType.LIVE) return
        val state = _uiState.value
        lastPlayedChannelStore.save(
            LastPlayedChannelState(
                row.id,
                row.playlistId,
                state.selectedGroup,
                state.contentSection.name
            )
        )
    }

    private fun playbackProgress(
        type: ChannelContentType,
        url: String,
        identity: String = ""
    ): PlaybackProgress {
        // Live streams never carry resume progress.
        if (type == ChannelContentType.LIVE) return PlaybackProgress()
        // Up to two keys are read: the URL key and, when not blank, the identity key. The most
        // recently updated entry wins.
        val keys = listOf(playbackProgressUrlKey(type, url), identity.takeIf { it.isNotBlank() })
        return keys
            .filterNotNull()
            .map { key ->
            PlaybackProgress(
                settings.getLong("${key}_position", 0L).coerceAtLeast(0L),
                settings.getLong("${key}_duration", 0L).coerceAtLeast(0L),
                settings.getLong("${key}_played", 0L) == 1L,
                settings.getLong("${key}_finished", 0L) == 1L,
                settings.getLong("${key}_updated", 0L)
            )
        }
            .maxByOrNull { it.updatedAt }
            ?: PlaybackProgress()
    }

}
