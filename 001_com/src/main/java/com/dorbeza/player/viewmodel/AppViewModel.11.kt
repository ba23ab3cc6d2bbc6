package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val platformServices = ServiceLocator.platformServices
    private val mooreMetrics = ServiceLocator.mooreMetrics
    private val mutableUiState = MutableStateFlow(AppUiState())
    val recommendationTick = MutableStateFlow(0)

    companion object {
        private fun groupFilterKey(playlistId: Long) = "playlist_group_filter_$playlistId"
    }

    private fun play(row: ChannelFavouriteRow, resumeDecisionMade: Boolean) {
        if (!requireUnlocked()) return
        rememberLastPlayedLiveChannel(row)
        // Only live rows get a player item here; other content types clear it but still mark the
        // row as playing and focused.
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = if (row.contentType == ChannelContentType.LIVE) {
            PlayerItem(row.id, row.name, row.streamUrl, row.logoUrl, row.groupTitle, row.contentType, autoOpen = resumeDecisionMade)
        } else null, playingChannelId = row.id, focusedChannelId = row.id)
        viewModelScope.launch {
            playLiveInBackground(row, resumeDecisionMade)
        }
    }

    fun playSeriesEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode) {
        if (!requireUnlocked()) return
        // For example, series "Show", season 1, episode 2 titled "Pilot" gives "Show - S1 E2:
        // Pilot".
        val title = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        if (mutableUiState.value.externalPlayerForVod) {
            val done = platformServices.openExternalPlayer(episode.streamUrl, title)
            mutableUiState.value = mutableUiState.value.copy(
                message = if (done) "Opened in external player" else "No external video player is installed",
                currentPlayerItem = null
            )
            // A recent entry is recorded only when the external player actually opened.
            if (done) viewModelScope.launch {
                repository.recordRecent(ChannelEntity(row.id, row.playlistId, title, episode.streamUrl, row.logoUrl, row.groupTitle, row.tvgId, row.tvgName, row.contentType))
            }
            return
        }
        val episodeProgressIdentity = playbackProgressIdentity(row.contentType, title, row.groupTitle)
        // The series identity omits the season and episode suffix, so one series-level key is
        // shared by all of its episodes.
        val seriesProgressIdentity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        val progress = playbackProgress(row.contentType, episode.streamUrl, episodeProgressIdentity)
        println("DorbeZaProgress: load episode title=\"$title\" position=${progress.positionMs} duration=${progress.durationMs} played=${progress.wasPlayed} finished=${progress.finished}")
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = PlayerItem(
                channelId = row.id,
                title = title,
                url = episode.streamUrl,
                logoUrl = row.logoUrl,
                group = row.groupTitle,
                contentType = row.contentType,
                progressIdentity = episodeProgressIdentity,
                parentProgressIdentity = seriesProgressIdentity,
                initialPositionMs = progress.positionMs,
                durationMs = progress.durationMs,
                hadSavedProgress = progress.wasPlayed,
                isFinished = progress.finished,
                seriesParent = row,
                seriesEpisode = episode
            ),
            playingChannelId = row.id,
            focusedChannelId = row.id
        )
        viewModelScope.launch {
            // A failed episode lookup leaves the list empty rather than stopping playback that has
            // already started.
            val episodes = runCatching { repository.seriesEpisodes(row) }.getOrDefault(emptyList())
            val current = mutableUiState.value.currentPlayerItem
            // Attach the episode list only if the same episode of the same series is still loaded.
            if (current?.url == episode.streamUrl && current.seriesParent?.id == row.id) {
                mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = current.copy(seriesEpisodes = episodes))
            }
        }
        viewModelScope.launch {
            backend.playbackStarted(title, row.groupTitle, true)
            // The recent entry stores the episode title and stream URL, not the series row's own
            // name and URL.
            repository.recordRecent(ChannelEntity(row.id, row.playlistId, title, episode.streamUrl, row.logoUrl, row.groupTitle, row.tvgId, row.tvgName, row.contentType))
            // A metrics failure is swallowed so the recommendation tick below is still
            // incremented.
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            // Incremented only after the recent entry is written, so each episode start emits a
            // new value.
            recommendationTick.value += 1
        }
    }

}
