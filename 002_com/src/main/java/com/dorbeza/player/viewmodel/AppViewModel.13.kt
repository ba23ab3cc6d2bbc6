package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.PlatformServices
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val backend: BackendServices = ServiceLocator.backendServices
    private val platformServices: PlatformServices = ServiceLocator.platformServices
    private val mooreMetrics: MooreMetricsRepository = ServiceLocator.mooreMetrics
    private val recommendationTick = MutableStateFlow(0)
    private val mutableUiState = MutableStateFlow(AppUiState())

    companion object {
        // One key per playlist, e.g. id 7 gives "playlist_group_filter_7".
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    // Starts playback of a series episode, either in an external player or in the built-in player.
    fun playSeriesEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode) {
        if (!allowParentalPlayback(row.groupTitle)) return
        if (!requireUnlocked()) return
        // For example, "Show", season 1, episode 2, "Pilot" gives "Show - S1 E2: Pilot".
        val episodeName = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        if (mutableUiState.value.externalPlayerForVod) {
            val opened = platformServices.openExternalPlayer(episode.streamUrl, episodeName)
            // The built-in player item is cleared when handing off externally.
            mutableUiState.value = mutableUiState.value.copy(
                statusMessage = if (opened) "Opened in external player" else "No external video player is installed",
                currentPlayerItem = null
            )
            // Recents are recorded only when an external player actually opened.
            if (opened) {
                viewModelScope.launch {
                    repository.recordRecent(
                        ChannelEntity(
                            row.id, row.playlistId, episodeName, episode.streamUrl, row.logoUrl,
                            row.groupTitle, row.tvgId, row.tvgName, row.contentType
                        )
                    )
                }
            }
            return
        }

        // Progress is keyed per episode, while the parent identity groups all episodes of the
        // series.
        val identity = playbackProgressIdentity(row.contentType, episodeName, row.groupTitle)
        val parentIdentity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        val progress = playbackProgress(row.contentType, episode.streamUrl, identity)
        println(
            "DorbeZaProgress: load episode title=\"$episodeName\" position=${progress.positionMs}" +
                " duration=${progress.durationMs} played=${progress.wasPlayed} finished=${progress.finished}"
        )
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = PlayerItem(
                row.id, episodeName, episode.streamUrl, row.logoUrl, row.groupTitle,
                row.contentType, identity, parentIdentity, progress.positionMs, progress.durationMs,
                progress.wasPlayed, progress.finished,
                seriesParent = row,
                seriesEpisode = episode
            ),
            lastPlayedChannelId = row.id,
            focusedChannelId = row.id
        )

        // Load the sibling episodes and attach them if the same episode is still playing.
        viewModelScope.launch {
            // A failed episode lookup yields an empty list, so playback still starts without
            // sibling episodes.
            val episodes = runCatching { repository.seriesEpisodes(row) }.getOrDefault(emptyList())
            val current = mutableUiState.value.currentPlayerItem
            // Attach only if the same episode is still current, since the user may have switched
            // or closed playback while episodes loaded; otherwise a stale list would overwrite the
            // newer item.
            if (current != null && current.url == episode.streamUrl && current.seriesParent?.id == row.id) {
                mutableUiState.value = mutableUiState.value.copy(
                    currentPlayerItem = current.copy(seriesEpisodes = episodes)
                )
            }
        }

        viewModelScope.launch {
            backend.playbackStarted(episodeName, row.groupTitle, true)
            repository.recordRecent(
                ChannelEntity(
                    row.id, row.playlistId, episodeName, episode.streamUrl, row.logoUrl,
                    row.groupTitle, row.tvgId, row.tvgName, row.contentType
                )
            )
            // Metrics failures are swallowed so the recommendation tick below still advances.
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            // Incrementing always produces a new value, so the StateFlow emits even though it
            // drops equal values.
            recommendationTick.value = recommendationTick.value + 1
        }
    }
}
