package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.playback.LastPlayedChannelState
import com.dorbeza.player.data.playback.LastPlayedChannelStore
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.PlaylistImportProgress
import com.dorbeza.player.util.ServiceLocator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val deviceIdentity = ServiceLocator.deviceIdentity
    private val settings = ServiceLocator.appSettings
    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)

    private val mutableUiState = MutableStateFlow(AppUiState())
    private val mutablePlaylistImportProgress = MutableStateFlow<PlaylistImportProgress?>(null)
    private var portalPlaylistRefreshInProgress = false
    private var lastPortalPlaylistRefreshRequest: String? = null
    private suspend fun loadPushedPortalPlaylist(requestKey: String) {
        if (!requireUnlocked(silent = true)) return
        portalPlaylistRefreshInProgress = true
        mutablePlaylistImportProgress.value = PlaylistImportProgress()
        mutableUiState.value = mutableUiState.value.copy(statusMessage = "Loading uploaded playlist...", isLoading = true)
        // runCatching keeps a sync error from skipping the reset below. The request key is
        // recorded only when the sync succeeds.
        runCatching {
            repository.syncPortalPlaylist(
                macAddress = mutableUiState.value.deviceMacAddress.ifBlank { deviceIdentity.macAddress() },
                onProgress = { progress -> mutablePlaylistImportProgress.value = progress }
            )
        }.onSuccess { playlistId ->
            lastPortalPlaylistRefreshRequest = requestKey
            // The sync returns -1 when the portal deleted the playlist, which clears the whole
            // selection.
            if (playlistId == -1L) {
                // -1 means the playlist was deleted on the portal.
                mutableUiState.value = mutableUiState.value.copy(
                    statusMessage = "Portal playlist deleted",
                    selectedPlaylistId = null,
                    selectedChannelId = null,
                    selectedChannelName = null
                )
            } else {
                // A null id changes no selection and leaves the loading status message in place.
                playlistId?.let { id ->
                    selectPlaylist(id)
                    mutableUiState.value = mutableUiState.value.copy(statusMessage = "Uploaded playlist loaded", hasLoadedPlaylist = true)
                }
            }
        }.onFailure { error ->
            backend.recordNonFatal(error, "portal_playlist_push")
            backend.diagnoseIssue("portal_playlist_push", mapOf("message" to (error.message ?: "Unknown error")))
            mutableUiState.value = mutableUiState.value.copy(statusMessage = error.message ?: "Could not load uploaded playlist")
        }
        // This reset runs after either outcome, so progress, loading and the in-progress flag are
        // cleared every time.
        mutablePlaylistImportProgress.value = null
        mutableUiState.value = mutableUiState.value.copy(isLoading = false)
        portalPlaylistRefreshInProgress = false
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private fun isoDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // The pattern prints a literal 'Z', so the formatter must run in UTC for the suffix to be
        // true.
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(millis))

    /**
     * Any parse failure yields null instead of throwing.
     */
    private fun parseIsoDate(value: String): Long? = runCatching {
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US).apply {
            // Handles both '+00:00' and 'Z' suffixes
        }.parse(value)?.time
    }.getOrNull()

    private fun launchLoading(loadingMessage: String = "Working…", block: suspend () -> Unit) {
        viewModelScope.launch {
            mutableUiState.value = mutableUiState.value.copy(statusMessage = loadingMessage, isLoading = true)
            try {
                block()
            } finally {
                // isLoading is cleared even if the block throws or is cancelled, but the status
                // message is left as the block set it.
                mutableUiState.value = mutableUiState.value.copy(isLoading = false)
            }
        }
    }

    fun setPictureInPictureMode(isPip: Boolean) {
        mutableUiState.value = mutableUiState.value.copy(isPictureInPicture = isPip)
    }

    private fun rememberLastPlayedLiveChannel(channel: ChannelFavouriteRow) {
        // Only live channels are remembered as last played.
        if (channel.contentType != ChannelContentType.LIVE) return
        val state = mutableUiState.value
        lastPlayedChannelStore.save(
            LastPlayedChannelState(
                id = channel.id,
                playlistId = channel.playlistId,
                groupTitle = state.selectedGroup,
                contentSection = state.contentSection.name
            )
        )
    }

    internal fun playbackProgress(contentType: ChannelContentType, streamUrl: String, identity: String = ""): PlaybackProgress {
        if (contentType == ChannelContentType.LIVE) return PlaybackProgress()
        // A title can have two stored entries, one keyed by stream URL and one by identity, and
        // the most recently updated wins. A blank identity is skipped, and live channels always
        // get an empty default.
        return listOfNotNull(playbackProgressUrlKey(contentType, streamUrl), identity.takeIf { it.isNotBlank() })
            .map { key ->
                PlaybackProgress(
                    positionMs = settings.getLong("${key}_position", 0L).coerceAtLeast(0L),
                    durationMs = settings.getLong("${key}_duration", 0L).coerceAtLeast(0L),
                    wasPlayed = settings.getLong("${key}_played", 0L) == 1L,
                    isFinished = settings.getLong("${key}_finished", 0L) == 1L,
                    updatedAt = settings.getLong("${key}_updated", 0L)
                )
            }
            .maxByOrNull { it.updatedAt }
            ?: PlaybackProgress()
    }

    private fun playbackProgressUrlKey(contentType: ChannelContentType, streamUrl: String): String =
        "vod_progress_${contentType.name.lowercase(java.util.Locale.UK)}_${stablePositiveHash(streamUrl)}"

    internal fun playbackProgressIdentity(contentType: ChannelContentType, title: String, subtitle: String?): String =
        "vod_progress_${contentType.name.lowercase(java.util.Locale.UK)}_${stablePositiveHash("${normalizedProgressText(title)}|${normalizedProgressText(subtitle.orEmpty())}")}"

    private fun stablePositiveHash(value: String): Long {
        var hash = 1125899906842597L
        for (char in value) {
            hash = 31L * hash + char.code
        }
        // Masking the sign bit keeps the result non-negative after the 64-bit multiply wraps on
        // long input, so keys never contain a minus sign.
        return hash and Long.MAX_VALUE
    }

    data class ReleaseNotice(
        val version: String?,
        val playCode: Int?,
        val keys: Set<String>
    )

    companion object {
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"

    }
}
