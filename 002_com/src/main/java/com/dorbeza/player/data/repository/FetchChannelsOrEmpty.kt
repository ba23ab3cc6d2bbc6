/*
 * Fetches Xtream channels for a URL, logging a redacted message and returning an empty list on any
 * exception so M3U import can proceed.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.util.redactSensitiveText

internal suspend fun StreamRepository.fetchChannelsOrEmpty(cleanUrl: String, progressTracker: PlaylistProgressTracker?): List<ChannelEntity> = try {
    fetchXtreamChannels(cleanUrl, progressTracker)
} catch (error: Exception) {
    // URL and error text are both redacted before printing.
    println("Xtream API import failed, falling back to M3U: ${cleanUrl.redactSensitiveText()} ${error.message.orEmpty().redactSensitiveText()}")
    emptyList()
}
