/*
 * Runs the expiration lookup and the Xtream channel fetch for one URL concurrently, returning both
 * once each finishes.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.util.redactSensitiveText
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun StreamRepository.fetchExpirationAndChannels(cleanUrl: String): Pair<Long?, List<ChannelEntity>> = coroutineScope {
    // Not caught here: if this throws, coroutineScope cancels the channel fetch and rethrows.
    val expirationDeferred = async { fetchPlaylistExpiration(cleanUrl) }
    val channelsDeferred = async {
        try {
            fetchXtreamChannels(cleanUrl)
        } catch (exception: Exception) {
            println("Xtream API import failed, falling back to M3U: ${redactSensitiveText(cleanUrl)} ${redactSensitiveText(exception.message.orEmpty())}")
            // A failed channel fetch becomes an empty list, so the pair is still returned.
            emptyList()
        }
    }
    Pair(expirationDeferred.await(), channelsDeferred.await())
}
