package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.metadata.VodMetadataLookup
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.TasteGenomeEngine
import com.dorbeza.player.util.ServiceLocator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    val repository = ServiceLocator.streamRepository
    val settings = ServiceLocator.appSettings
    private val mooreMetrics = ServiceLocator.mooreMetrics
    private val recordingRepository = ServiceLocator.recordingRepository
    private val recommendationTick = MutableStateFlow(0)

    private val mutableUiState = MutableStateFlow(AppUiState())

    companion object {
        private fun groupFilterKey(playlistId: Long): String =
            "playlist_group_filter_$playlistId"
    }

    fun deleteAllPlaylists() {
        launchLoading {
            recordingRepository.pendingJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
            recordingRepository.activeJobs().forEach { ServiceLocator.recordingScheduler.cancel(it.id) }
            repository.deleteAllPlaylists()
            settings.remove("playlist_backup")
            settings.remove("favourite_backup")
            mutableUiState.value = mutableUiState.value.copy(
                selectedPlaylistId = null,
                openingPlaylistLabel = null,
                channelsOpenCategoryKey = null,
                channelsOpenCategoryLabel = null,
            )
            settings.remove("last_playlist_id")
        }
    }

    fun clearRecent() {
        launchLoading {
            repository.clearRecent()
        }
    }

    fun toggleFavourite(row: ChannelFavouriteRow) {
        viewModelScope.launch {
            // row still holds the state from before the toggle, so the new value is its negation.
            // The checks below read that old value.
            repository.setFavourite(
                row,
                mutableUiState.value.selectedPlaylistId,
                !row.isFavourite
            )
            withContext(Dispatchers.IO) {
                // The favourites backup is rewritten after every toggle, off the main thread.
                backupFavourites()
            }
            // Only a newly added movie or series feeds the taste profile.
            if (row.isFavourite) return@launch
            if (row.contentType != ChannelContentType.MOVIE &&
                row.contentType != ChannelContentType.SERIES
            ) {
                return@launch
            }

            val metadata = VodMetadataLookup.find(
                row.name,
                row.groupTitle,
                row.contentType,
            )
            // Locale.UK keeps the key the same whatever the device locale is. For example:
            // "MOVIE|the matrix".
            val titleKey = "${row.contentType.name}|${row.name.lowercase(Locale.UK)}"
            val genome = TasteGenomeEngine.extractGenome(titleKey, metadata, repository.database)
            TasteGenomeEngine.updateProfile(genome, repository.database)
            // A metrics failure is swallowed, so the tick below still advances.
            runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
            recommendationTick.value = recommendationTick.value + 1
        }
    }

    /**
     * direction is an offset in the current channels list, so -1 and +1 swap with a neighbour.
     * With ids [4, 7, 9], moving 7 by +1 saves [4, 9, 7].
     */
    fun moveFavourite(channel: ChannelFavouriteRow, direction: Int) {
        viewModelScope.launch {
            val current = channels.value
            val index = current.indexOfFirst { it.id == channel.id }
            val target = index + direction
            // Returns without saving when the channel is not in the list or the move would pass
            // either end, such as moving the first entry by -1.
            if (index < 0 || target !in current.indices) return@launch
            val ids = current.map { it.id }.toMutableList()
            ids[index] = current[target].id
            ids[target] = channel.id
            repository.reorderFavourites(ids)
        }
    }

    fun play(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = false)

    fun resumeVod(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = true)

    fun playVodFromStart(row: ChannelFavouriteRow) {
        // The restart step runs before play, and play is told the resume decision is already made.
        startPlaybackOver(row)
        play(row, resumeDecisionMade = true)
    }

}
