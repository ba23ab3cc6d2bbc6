package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.model.RecentStreamEntity
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode
import com.dorbeza.player.ui.player.nextSeriesEpisode
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val backend = ServiceLocator.backendServices
    private val settings = ServiceLocator.appSettings
    private val mooreMetrics = ServiceLocator.mooreMetrics

    /** Bumped after on-device metrics change. */
    private val recommendationTick = MutableStateFlow(0)
    private val mutableUiState = MutableStateFlow(AppUiState())
    private val channels: StateFlow<List<ChannelFavouriteRow>>

    companion object {
        // One group filter setting is kept per playlist id.
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    fun playNextSeriesEpisode(current: PlayerItem, next: SeriesEpisode) {
        if (!requireUnlocked()) return
        val active = mutableUiState.value.currentPlayerItem
        // Only advance if the player is still on the episode that asked for the next one.
        if (active?.url != current.url || active?.seriesEpisode != current.seriesEpisode) return
        val row = current.seriesParent ?: return
        val expected = nextSeriesEpisode(current.seriesEpisodes, current.seriesEpisode)
        // Ignores a request whose episode differs from the one computed from the current list.
        if (expected != next) return
        val episodeName = "${row.name} - S${next.season} E${next.episodeNumber}: ${next.title}"
        val identity = playbackProgressIdentity(row.contentType, episodeName, row.groupTitle)
        val parentIdentity = playbackProgressIdentity(row.contentType, row.name, row.groupTitle)
        // The next episode starts at position 0 and the resume prompt is cleared, with both
        // selections moved to the series row.
        mutableUiState.value = mutableUiState.value.copy(
            resumePrompt = null,
            currentPlayerItem = PlayerItem(
                row.id,
                episodeName,
                next.streamUrl,
                row.logoUrl,
                row.groupTitle,
                row.contentType,
                identity,
                parentIdentity,
                0L,
                0L,
                false,
                false,
                true,
                row,
                next,
                current.seriesEpisodes,
            ),
            miniPlayerChannelId = row.id,
            selectedChannelId = row.id,
        )
        viewModelScope.launch {
            backend.playbackStarted(episodeName, row.groupTitle, true)
            repository.recordRecent(
                ChannelEntity(
                    row.id,
                    row.playlistId,
                    episodeName,
                    next.streamUrl,
                    row.logoUrl,
                    row.groupTitle,
                    row.tvgId,
                    row.tvgName,
                    row.contentType,
                ),
            )
            // A metrics failure is swallowed so the recommendation tick is still bumped.
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            recommendationTick.value++
        }
    }

    fun playAdjacentInCurrentGroup(direction: Int) {
        // Previous/next channel in the currently loaded group list, wrapping around.
        val rows = channels.value
        if (rows.isEmpty()) return

        val state = mutableUiState.value
        // The playing item wins, then the mini player, then the selection.
        val currentId = state.currentPlayerItem?.id
            ?: state.miniPlayerChannelId
            ?: state.selectedChannelId

        // An unknown or missing id counts as the first row, so moving forward lands on the second
        // row.
        val index = rows.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        // With 5 rows, index 0 and direction -1 give 4, and index 4 and direction 1 give 0.
        val nextIndex = floorMod(index + direction, rows.size)
        play(rows[nextIndex])
    }

    fun playRecent(recent: RecentStreamEntity) {
        if (!requireUnlocked()) return
        viewModelScope.launch {
            // The recent entry is looked up again by URL; if no row is found, nothing plays.
            val row = repository.getRecent(recent.url)
            if (row != null) {
                play(row)
            }
        }
    }

    fun savePlaybackProgress(item: PlayerItem, positionMs: Long, durationMs: Long, finished: Boolean) {
        if (item.contentType == ChannelContentType.LIVE) return
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Clamp position to the known duration; without one, only the lower bound applies.
        val upperBound = if (safeDuration > 0L) safeDuration else Long.MAX_VALUE
        val safePosition = positionMs.coerceIn(0L, upperBound)
        // A non-finished save under 5 s never replaces a stored position of 5 s or more, so a save
        // made just after reopening keeps the earlier resume point.
        if (!finished && safePosition < 5_000L) {
            val existing = playbackProgress(item.contentType, item.url, item.progressIdentity)
            if (existing.positionMs >= 5_000L) {
                println("DorbeZaProgress: skip zero overwrite title=\"${item.name}\" existing=${existing.positionMs}")
                return
            }
        }
        // Within the last 30 s of a known duration, once past the first minute, counts as finished.
        val shouldMarkFinished = finished || (safeDuration > 0L && (safeDuration - safePosition) <= 30_000L && safePosition >= 60_000L)
        // The same values go under the URL key and any non-blank identity keys, so a later lookup
        // by any of them sees the same progress.
        val keys = buildSet {
            add(playbackProgressUrlKey(item.contentType, item.url))
            if (item.progressIdentity.isNotBlank()) add(item.progressIdentity)
            if (item.parentProgressIdentity.isNotBlank()) add(item.parentProgressIdentity)
        }
        println("DorbeZaProgress: save title=\"${item.name}\" position=$safePosition duration=$safeDuration finished=$shouldMarkFinished keys=${keys.size}")
        // The index is copied into a mutable set and written back once after the loop; every key
        // written is added to it.
        val index = settings.getStringSet("vod_progress_index", emptySet()).toMutableSet()
        keys.forEach { key ->
            settings.putLong("${key}_position", if (shouldMarkFinished) 0L else safePosition)
            settings.putLong("${key}_duration", safeDuration)
            settings.putLong("${key}_played", 1L)
            settings.putLong("${key}_finished", if (shouldMarkFinished) 1L else 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        // Records the episode URL that was last saved under the series identity.
        if (item.parentProgressIdentity.isNotBlank()) {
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
            // Unlike the row overload, this keeps the item's played flag instead of forcing it to
            // 1.
            settings.putLong("${key}_played", if (item.wasPlayed) 1L else 0L)
            settings.putLong("${key}_finished", 0L)
            settings.putLong("${key}_updated", System.currentTimeMillis())
            index += key
        }
        if (item.parentProgressIdentity.isNotBlank()) {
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
            // A _url entry is removed for every key here, while the PlayerItem overload removes it
            // only for the parent identity.
            settings.remove("${key}_url")
            index += key
        }
        settings.putStringSet("vod_progress_index", index)
    }

    fun playbackProgressFor(row: ChannelFavouriteRow): PlaybackProgress = playbackProgress(row.contentType, row.streamUrl, playbackProgressIdentity(row.contentType, row.name, row.groupTitle))

    fun playbackProgressForEpisode(row: ChannelFavouriteRow, episode: SeriesEpisode): PlaybackProgress {
        val itemName = "${row.name} - S${episode.season} E${episode.episodeNumber}: ${episode.title}"
        return playbackProgress(row.contentType, episode.streamUrl, playbackProgressIdentity(row.contentType, itemName, row.groupTitle))
    }

    fun closePlayer() { mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null) }
    fun closeLivePlayerKeepingChannel(channelId: Long) {
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null, miniPlayerChannelId = channelId, selectedChannelId = channelId)
    }
    fun requestStopPlayback() {
        // Each request gets a new token value, so repeated stop requests are still seen as a state
        // change.
        mutableUiState.value = mutableUiState.value.copy(stopRequestToken = mutableUiState.value.stopRequestToken + 1)
    }
    fun leavePlaybackScreen() {
        // Unlike closeLivePlayerKeepingChannel, this also clears the selected channel.
        mutableUiState.value = mutableUiState.value.copy(currentPlayerItem = null, selectedChannelId = null)
    }
}
