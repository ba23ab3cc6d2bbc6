/*
 * Fetches a playlist's expiration and its Xtream channel list, returning them as a pair.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelEntity
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun StreamRepository.fetchUrlExpirationAndChannels(cleanUrl: String, progressTracker: PlaylistProgressTracker?): Pair<Long?, List<ChannelEntity>> = coroutineScope {
    // Expiration lookup and channel fetch run concurrently.
    val expiry = async { fetchPlaylistExpiration(cleanUrl) }
    val channels = async { fetchChannelsOrEmpty(cleanUrl, progressTracker) }
    // If the expiry lookup throws, coroutineScope cancels the channel fetch and rethrows, while
    // channel errors already become an empty list.
    expiry.await() to channels.await()
}
