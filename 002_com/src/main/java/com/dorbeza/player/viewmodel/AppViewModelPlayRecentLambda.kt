/*
 * Replays a recent-stream entry. When its channel still exists, the UI first moves to that
 * channel's playlist, section and group. If the stored URL still matches the channel, playback
 * goes through the normal play path. Otherwise a player item is built straight from the recent
 * entry's own fields, with its saved progress.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.RecentStreamEntity
import kotlinx.coroutines.flow.first

internal class AppViewModelPlayRecentLambda(
    private val recent: RecentStreamEntity,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // first() takes a single snapshot of the channel flow. A null channelId or a missing
        // channel leads to the fallback path below.
        val channel = recent.channelId
            ?.let { channelId ->
                model.repository.observeChannelById(channelId).first()
            }
        if (channel != null) {
            // A parental block ends the replay before any UI state changes.
            if (!model.allowParentalPlayback(channel.groupTitle)) return
            // Stored last-played data counts only for live channels, and only when both channel id
            // and playlist id match. It picks the live section and group.
            val lastPlayed = if (channel.contentType == ChannelContentType.LIVE) {
                model.lastPlayedChannelStore.load()?.takeIf { stored ->
                    stored.channelId == channel.id && stored.playlistId == channel.playlistId
                }
            } else {
                null
            }
            model.selectPlaylistFromLocal(channel.playlistId, notifyBackend = true)
            model.mutableUiState.value = model.mutableUiState.value.copy(
                contentSection = when (channel.contentType) {
                    ChannelContentType.MOVIE -> ContentSection.MOVIES
                    ChannelContentType.SERIES -> ContentSection.SERIES
                    else -> model.livePlaybackSection(lastPlayed)
                },
                selectedGroup = model.playbackGroup(channel, lastPlayed),
                query = "",
                selectedChannelId = channel.id,
            )
            // A changed stream URL, for example a resolved VOD link, skips model.play and falls
            // through to play the recent URL directly.
            if (recent.streamUrl == channel.streamUrl) {
                model.play(channel)
                return
            }
        }
        // Without a channel, the entry is treated as live for progress lookup and for the player
        // item.
        val contentType = channel?.contentType ?: ChannelContentType.LIVE
        val progressIdentity = model.playbackProgressIdentity(
            contentType,
            recent.channelName,
            recent.groupTitle,
        )
        val progress = model.playbackProgress(
            contentType = contentType,
            streamUrl = recent.streamUrl,
            identity = progressIdentity,
        )
        // The player item id becomes 0 when the recent entry has no channel id.
        model.mutableUiState.value = model.mutableUiState.value.copy(
            currentPlayerItem = PlayerItem(
                id = recent.channelId ?: 0,
                name = recent.channelName,
                url = recent.streamUrl,
                logoUrl = recent.logoUrl,
                groupTitle = recent.groupTitle,
                contentType = contentType,
                progressIdentity = progressIdentity,
                resumePositionMs = progress.positionMs,
                resumeDurationMs = progress.durationMs,
                wasPlayed = progress.wasPlayed,
                playbackFinished = progress.finished,
            ),
        )
    }
}
