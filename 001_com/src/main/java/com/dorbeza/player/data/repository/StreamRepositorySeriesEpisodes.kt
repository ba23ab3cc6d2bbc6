/*
 * Fetches episodes for a series row, preferring a fresh load from its series-info URL and falling
 * back to episodes cached under either URL.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** List series episodes for a series row (in-memory cache + Xtream `get_series_info`). */
suspend fun StreamRepository.seriesEpisodes(channel: ChannelFavouriteRow): List<SeriesEpisode> =
    withContext(Dispatchers.IO) {
        if (channel.contentType != ChannelContentType.SERIES) return@withContext emptyList()
        val seriesInfo = if (channel.streamUrl.contains("action=get_series_info", ignoreCase = true)) {
            channel.streamUrl
        } else {
            resolveDirectXtreamSeriesInfoUrl(channel.streamUrl, channel.name)
        }
        // With no info URL, the cached list for the row's stream URL is returned, or an empty
        // list.
        val infoUrl = seriesInfo ?: return@withContext seriesEpisodesCache[channel.streamUrl].orEmpty()
        val episodes = loadXtreamSeriesEpisodes(infoUrl)
        if (episodes.isNotEmpty()) {
            // Caching under both keys lets later lookups hit by either URL.
            seriesEpisodesCache[infoUrl] = episodes
            seriesEpisodesCache[channel.streamUrl] = episodes
            return@withContext episodes
        }
        // An empty load keeps the episodes cached earlier instead of clearing them.
        seriesEpisodesCache[infoUrl] ?: seriesEpisodesCache[channel.streamUrl].orEmpty()
    }
