package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistEntity
import com.dorbeza.player.data.playback.LastPlayedChannelState
import com.dorbeza.player.data.playback.LastPlayedChannelStore
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository: StreamRepository = ServiceLocator.streamRepository
    private val settings: AppSettings = ServiceLocator.appSettings
    private val lastPlayedChannelStore = LastPlayedChannelStore(settings)
    private val mutableUiState = MutableStateFlow(AppUiState())

    private lateinit var playlists: StateFlow<List<PlaylistEntity>>
    private lateinit var groupCounts: StateFlow<Map<String, Int>>
    private lateinit var groups: StateFlow<List<String>>

    companion object {
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }

    fun selectedGroupsForPlaylist(playlistId: Long): Set<String> =
        settings.getStringSet(groupFilterKey(playlistId), emptySet())

    fun setPlaylistGroupSelected(playlistId: Long, group: String, selected: Boolean) {
        val current = selectedGroupsForPlaylist(playlistId).toMutableSet()
        if (selected) current.add(group) else current.remove(group)
        setPlaylistGroupFilter(playlistId, current)
    }

    fun setPlaylistGroupFilter(playlistId: Long, groups: Set<String>) {
        // groupCounts must already be initialized, or this throws.
        val allKnownGroupKeys = groupCounts.value.keys.map { normalizedGroupKey(it) }.toSet()
        // Names are trimmed and blank ones dropped, so " News " and "News" are stored as one
        // entry.
        val incoming = groups.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        val incomingKeys = incoming
            .filterNot { it == "__DORBEZA_ALL_GROUPS__" }
            .map { normalizedGroupKey(it) }
            .toSet()
        // Selecting every known group is stored as the "all groups" marker.
        val updated = when {
            // The marker wins over any other names sent with it, and those names are dropped.
            incoming.contains("__DORBEZA_ALL_GROUPS__") -> setOf("__DORBEZA_ALL_GROUPS__")
            // Without the non-empty check, an empty known-group list would turn every filter, even
            // an empty one, into the all-groups marker. Keys are compared normalized, so a group
            // that differs only in how it is written still counts as selected.
            allKnownGroupKeys.isNotEmpty() && incomingKeys.containsAll(allKnownGroupKeys) ->
                setOf("__DORBEZA_ALL_GROUPS__")
            else -> incoming
        }
        settings.putStringSet(groupFilterKey(playlistId), updated)
        // The filter is always stored, but the visible state changes only when this playlist is
        // the one selected.
        if (mutableUiState.value.selectedPlaylistId == playlistId) {
            val selectedGroup = mutableUiState.value.selectedGroup
            val allPlaylistGroupsSelected = updated.contains("__DORBEZA_ALL_GROUPS__")
            mutableUiState.value = mutableUiState.value.copy(
                playlistGroupFilter = updated,
                selectedGroup = if (
                    !allPlaylistGroupsSelected &&
                    updated.isNotEmpty() &&
                    !updated.contains(selectedGroup) &&
                    !setOf("All", "Favourites").contains(selectedGroup)
                ) {
                    "All"
                } else {
                    selectedGroup
                },
            )
        }
    }

    /**
     * A stored 0 or negative id means no last playlist.
     */
    fun lastPlaylistId(): Long? = settings.getLong("last_playlist_id", 0L).takeIf { it > 0L }

    suspend fun restoreLastPlayedChannel(): Boolean {
        if (!requireUnlocked()) return false
        val target = lastPlayedChannelStore.load() ?: return false
        // A saved channel that no longer exists is cleared so restore does not keep trying it.
        val channel = repository.observeChannelById(target.channelId).first() ?: run {
            lastPlayedChannelStore.clear()
            return false
        }
        if (channel.playlistId != target.playlistId || channel.contentType != ChannelContentType.LIVE) {
            lastPlayedChannelStore.clear()
            return false
        }
        // Unlike the checks above, this keeps the saved channel so a later restore can retry once
        // the playlist is known.
        if (!canOpenPlaylist(channel.playlistId)) return false
        selectPlaylistFromLocal(channel.playlistId, notifyBackend = true)
        mutableUiState.value = mutableUiState.value.copy(
            contentSection = livePlaybackSection(target),
            selectedGroup = playbackGroup(channel, target),
            query = "",
            playbackError = null,
            selectedChannelId = channel.id,
            playingChannelId = channel.id,
        )
        return true
    }

    private fun livePlaybackSection(target: LastPlayedChannelState?): ContentSection =
        if (target?.contentSection == "SPORT") ContentSection.SPORT else ContentSection.LIVE

    private fun playbackGroup(channel: ChannelFavouriteRow, target: LastPlayedChannelState?): String =
        when {
            // "Favourites" is restored only if the channel is still a favourite; otherwise its own
            // group, or "All", is used.
            target?.selectedGroup.equals("Favourites", ignoreCase = true) && channel.isFavourite -> "Favourites"
            target?.selectedGroup.equals("All", ignoreCase = true) -> "All"
            else -> channel.groupTitle?.takeIf { it.isNotBlank() } ?: "All"
        }

    fun canOpenPlaylist(id: Long): Boolean =
        playlists.value.any { it.id == id }

    fun setQuery(query: String) {
        // Clearing the query needs no session. A non-blank query is applied later, and only if the
        // search session is granted.
        if (query.isBlank()) {
            mutableUiState.value = mutableUiState.value.copy(query = query)
            return
        }
        viewModelScope.launch {
            if (ServiceLocator.entitlements.beginSession(PremiumFeature.SEARCH)) {
                mutableUiState.value = mutableUiState.value.copy(query = query)
            }
        }
    }

    fun setGroup(group: String) {
        mutableUiState.value = mutableUiState.value.copy(
            selectedGroup = group,
            query = if (group.equals("Favourites", ignoreCase = true)) "" else mutableUiState.value.query,
        )
    }

    fun selectChannel(row: ChannelFavouriteRow) {
        mutableUiState.value = mutableUiState.value.copy(selectedChannelId = row.id)
    }

    fun previewGuideChannel(row: ChannelFavouriteRow) {
        // Selection is set before the reload so the UI changes at once. Reload failures are
        // ignored.
        mutableUiState.value = mutableUiState.value.copy(selectedChannelId = row.id)
        viewModelScope.launch {
            runCatching {
                repository.reloadChannelEpg(
                    row,
                    mutableUiState.value.userAgent,
                )
            }
        }
    }

}
