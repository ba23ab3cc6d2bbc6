package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.util.ServiceLocator
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private val repository = ServiceLocator.streamRepository
    private val mooreMetrics = ServiceLocator.mooreMetrics
    val recommendationTick = kotlinx.coroutines.flow.MutableStateFlow(0)
    private val mutableUiState = MutableStateFlow(AppUiState())
    companion object {
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_${playlistId}"
    }

    fun clearRecent() = launchLoading { repository.clearRecent() }

    fun toggleFavourite(row: ChannelFavouriteRow) {
        viewModelScope.launch {
            repository.setFavourite(row, mutableUiState.value.selectedPlaylistId, !row.isFavourite)
            // This runs only after setFavourite finishes, so both caches see the new favourite
            // set.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                com.dorbeza.player.data.epg.EpgRepository.updateShortDescriptions(repository.database)
                com.dorbeza.player.data.epg.EpgRepository.updateProgrammeArtworkCache(repository.database)
            }
            // When a movie or series is added to favourites, build its taste
            // genome and fold it into the taste profile.
            if (!row.isFavourite && (row.contentType == com.dorbeza.player.data.model.ChannelContentType.MOVIE ||
                    row.contentType == com.dorbeza.player.data.model.ChannelContentType.SERIES)) {
                val meta = com.dorbeza.player.data.metadata.VodMetadataLookup.find(row.name, row.groupTitle, row.contentType)
                // The key uses a fixed locale so the same title lowercases the same on every
                // device, as in "MOVIE|heat".
                val titleKey = row.contentType.name + "|" + row.name.lowercase(Locale.UK)
                val genome = com.dorbeza.player.data.repository.TasteGenomeEngine.extractGenome(titleKey, meta, repository.database)
                com.dorbeza.player.data.repository.TasteGenomeEngine.updateProfile(genome, repository.database)
                // Record the add as engagement; a failure here is ignored.
                runCatching { mooreMetrics.recordEngagement(row.name, row.contentType) }
                // The tick rises only after the profile update, so observers see the new taste
                // profile.
                recommendationTick.value += 1
            }
        }
    }

    fun moveFavourite(channel: ChannelFavouriteRow, direction: Int) {
        viewModelScope.launch {
            val list = channels.value
            val index = list.indexOfFirst { it.id == channel.id }
            val target = index + direction
            // A missing row or a move past either end leaves the order unchanged. For example,
            // index 2 with direction -1 swaps the rows at 1 and 2.
            if (index < 0 || target !in list.indices) return@launch
            val ids = list.map { it.id }.toMutableList()
            ids[index] = list[target].id
            ids[target] = channel.id
            repository.reorderFavourites(ids)
        }
    }

    fun play(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = false)

    fun resumeVod(row: ChannelFavouriteRow) = play(row, resumeDecisionMade = true)

    fun playVodFromStart(row: ChannelFavouriteRow) {
        startPlaybackOver(row)
        play(row, resumeDecisionMade = true)
    }

    private fun play(row: ChannelFavouriteRow, resumeDecisionMade: Boolean) {
        // If either check fails, this returns before any state change or watch record.
        if (!requireUnlocked() || !allowParentalPlayback(row.groupTitle)) return
        rememberLastPlayedLiveChannel(row)
        // Only live rows get a current item; other content types clear it while still becoming
        // selected and focused.
        mutableUiState.value = mutableUiState.value.copy(
            currentItem = if (row.contentType == ChannelContentType.LIVE) {
            PlayerItem(row.id, row.name, row.streamUrl, row.logoUrl, row.groupTitle, row.contentType, resumeDecisionMade = resumeDecisionMade)
        } else null,
            selectedChannelId = row.id,
            focusedChannelId = row.id
        )
        viewModelScope.launch { repository.recordWatched(row) }
    }

}
