package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.ui.player.nextSeriesEpisode
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val backend: BackendServices = ServiceLocator.backendServices
    private val settings: AppSettings = ServiceLocator.appSettings
    private val mooreMetrics: MooreMetricsRepository = ServiceLocator.mooreMetrics

    private val recommendationTick = MutableStateFlow(0)

    private val mutableUiState = MutableStateFlow(AppUiState())

    private val channels: StateFlow<List<ChannelFavouriteRow>>

    fun playNextSeriesEpisode(current: PlayerItem, next: SeriesEpisode) {
        if (!requireUnlocked()) return
        // Drops a stale request: the episode only advances while the player still shows the same
        // item and episode the caller saw.
        if (mutableUiState.value.currentPlayerItem?.url != current.url || mutableUiState.value.currentPlayerItem?.seriesEpisode != current.seriesEpisode) return
        val parent = current.seriesParent ?: return
        // The caller's next episode must equal the one computed from the list, so the series
        // cannot be skipped ahead or rewound.
        val expected = nextSeriesEpisode(current.seriesEpisodes, current.seriesEpisode)
        if (expected != next) return
        // This name format must stay identical to the one in playbackProgressForEpisode, or saved
        // progress will not be found under the episode identity.
        val nextName = "${parent.name} - S${next.season} E${next.episodeNumber}: ${next.title}"
        val nextIdentity = playbackProgressIdentity(parent.contentType, nextName, parent.groupTitle)
        val parentIdentity = playbackProgressIdentity(parent.contentType, parent.name, parent.groupTitle)
        val nextItem = PlayerItem(
            id = parent.id,
            name = nextName,
            url = next.streamUrl,
            logoUrl = parent.logoUrl,
            groupTitle = parent.groupTitle,
            contentType = parent.contentType,
            progressIdentity = nextIdentity,
            parentProgressIdentity = parentIdentity,
            0L,
            0L,
            false,
            false,
            true,
            seriesParent = parent,
            seriesEpisode = next,
            seriesEpisodes = current.seriesEpisodes
        )
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = nextItem,
            playerDescription = null,
            selectedChannelId = parent.id,
            miniPlayerChannelId = parent.id
        )
        viewModelScope.launch {
            backend.playbackStarted(nextName, parent.groupTitle, true)
            repository.recordRecent(
                ChannelEntity(
                    id = parent.id,
                    playlistId = parent.playlistId,
                    name = nextName,
                    streamUrl = next.streamUrl,
                    logoUrl = parent.logoUrl,
                    groupTitle = parent.groupTitle,
                    tvgId = parent.tvgId,
                    tvgName = parent.tvgName,
                    contentType = parent.contentType
                )
            )
            // A metrics failure is swallowed here so the tick below still increments.
            runCatching { mooreMetrics.recordEngagement(parent.name, parent.contentType) }
            // Changing the tick value gives collectors of recommendationTick a new emission.
            recommendationTick.value++
        }
    }

    fun playAdjacentInCurrentGroup(direction: Int) {
        val rows = channels.value
        if (rows.isEmpty()) return
        val currentId = mutableUiState.value.currentPlayerItem?.id
            ?: mutableUiState.value.miniPlayerChannelId
            ?: mutableUiState.value.selectedChannelId
        // An unknown current id falls back to the first row.
        val currentIndex = rows.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        // Wraps in both directions. Index 0 with direction -1 over 5 rows gives 4.
        val nextIndex = floorMod(currentIndex + direction, rows.size)
        play(rows[nextIndex])
    }

    fun playChannelNumber(number: Int) {
        // Channel numbers are 1-based, so 0 or a negative number gives null.
        val row = channels.value.getOrNull(number - 1) ?: run {
            showMessage("Channel $number is unavailable in this group")
            return
        }
        // Only live rows can be picked by number.
        if (row.contentType != ChannelContentType.LIVE) {
            showMessage("Channel $number is unavailable in this group")
            return
        }
        play(row)
    }
    fun playRecent(recent: RecentStreamEntity) {
        if (!requireUnlocked()) return
        if (!allowParentalPlayback(recent.groupTitle)) return
        viewModelScope.launch {
            play(
                ChannelFavouriteRow(
                    id = recent.streamId,
                    playlistId = recent.playlistId,
                    name = recent.name,
                    streamUrl = recent.streamUrl,
                    logoUrl = recent.logoUrl,
                    groupTitle = recent.groupTitle,
                    tvgId = recent.tvgId,
                    tvgName = recent.tvgName,
                    contentType = recent.contentType,
                    isFavourite = false,
                    favouriteIndex = 0
                )
            )
        }
    }

    fun savePlaybackProgress(item: PlayerItem, positionMs: Long, durationMs: Long, finished: Boolean) {
        // Replays and live streams never store progress.
        if (item.providerReplay || item.contentType == ChannelContentType.LIVE) return
        val duration = durationMs.coerceAtLeast(0L)
        // Position is clamped to 0..duration, with no upper bound while duration is unknown (0 or
        // negative).
        val position = positionMs.coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
        // A save under 5 s that is not marked finished does not overwrite stored progress of 5 s
        // or more, so an early 0 report after a restart keeps the resume point.
        if (!finished && position < 5_000L) {
            val existing = playbackProgress(item.contentType, item.url, item.progressIdentity)
            if (existing.positionMs >= 5_000L) {
                println("""DorbeZaProgress: skip zero overwrite title="${item.name}" existing=${existing.positionMs}""")
                return
            }
        }
        // Near the end counts as finished: within 30 s of the end and at least 60 s in. With
        // duration 3_600_000 and position 3_575_000 it is finished and saved as 0. A clip shorter
        // than 60 s finishes only through the flag.
        val logicallyFinished = finished || (duration > 0L && duration - position <= 30_000L && position >= 60_000L)
        val savedPosition = if (logicallyFinished) 0L else position
        // The same progress goes under the URL key, the item identity and the parent identity, so
        // a lookup by any of them finds it. The set drops duplicates.
        val keys = buildSet {
            add(playbackProgressUrlKey(item.contentType, item.url))
            if (item.progressIdentity.isNotBlank()) add(item.progressIdentity)
            if (item.parentProgressIdentity.isNotBlank()) add(item.parentProgressIdentity)
        }
        println("""DorbeZaProgress: save title="${item.name}" position=$position duration=$duration finished=$logicallyFinished keys=${keys.size}""")
        // The index is read once and written back once after all keys are added.
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", savedPosition)
            settings.putLong("${key}_duration", duration)
            settings.putLong("${key}_played", 1L)
            settings.putLong("${key}_finished", if (logicallyFinished) 1L else 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        if (item.parentProgressIdentity.isNotBlank()) {
            // The parent keeps the URL of the episode it was last saved from.
            settings.putString("${item.parentProgressIdentity}_url", item.url)
        }
        settings.putStringSet("vod_progress_index", index)
    }

    fun startPlaybackOver(item: PlayerItem) {
        if (item.contentType == ChannelContentType.LIVE) return
        val keys = buildSet {
            add(playbackProgressUrlKey(item.contentType, item.url))
            if (item.progressIdentity.isNotBlank()) add(item.progressIdentity)
            if (item.parentProgressIdentity.isNotBlank()) add(item.parentProgressIdentity)
        }
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", 0L)
            settings.putLong("${key}_duration", 0L)
            // Unlike the row overload, this keeps the item's own played flag instead of always
            // setting it.
            settings.putLong("${key}_played", if (item.wasPlayed) 1L else 0L)
            settings.putLong("${key}_finished", 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        if (item.parentProgressIdentity.isNotBlank()) {
            // Clears the parent's stored episode URL along with the progress.
            settings.remove("${item.parentProgressIdentity}_url")
        }
        settings.putStringSet("vod_progress_index", index)
    }

    private fun startPlaybackOver(row: ChannelFavouriteRow) {
        if (row.contentType == ChannelContentType.LIVE) return
        val keys = buildSet {
            add(playbackProgressUrlKey(row.contentType, row.streamUrl))
            add(playbackProgressIdentity(row.contentType, row.name, row.groupTitle))
        }
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", 0L)
            settings.putLong("${key}_duration", 0L)
            settings.putLong("${key}_played", 1L)
            settings.putLong("${key}_finished", 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            // The row overload also clears any per-key URL entry.
            settings.remove("${key}_url")
            index += key
        }
        settings.putStringSet("vod_progress_index", index)
    }

    fun playbackProgressFor(row: ChannelFavouriteRow): PlaybackProgress {
        val identity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        return playbackProgress(row.contentType, row.streamUrl, identity)
    }

    fun playbackProgressForEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode): PlaybackProgress {
        val episodeName = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        val identity = playbackProgressIdentity(row.contentType, episodeName, row.groupTitle)
        return playbackProgress(row.contentType, episode.streamUrl, identity)
    }

    fun closePlayer() {
        // Only the player item is cleared. The selected and mini-player channel ids stay.
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null)
    }

    fun closeLivePlayerKeepingChannel(channelId: Long) {
        mutableUiState.value = mutableUiState.value.copy(
            currentPlayerItem = null,
            selectedChannelId = channelId,
            miniPlayerChannelId = channelId
        )
    }

    fun requestStopPlayback() {
        // Each request gets a new token value, so repeated stop requests stay distinguishable.
        mutableUiState.value = mutableUiState.value.copy(
            stopRequestToken = mutableUiState.value.stopRequestToken + 1
        )
    }

    companion object {
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
