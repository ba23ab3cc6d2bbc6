/*
 * Finds a provider catch-up URL for an ended programme on a live channel. It looks up the
 * channel's Xtream EPG listings and returns a replay URL for the archived entry whose start
 * matches. Any failed lookup or missing match yields null.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.EpgProgrammeEntity

suspend fun StreamRepository.providerReplayUrl(channel: ChannelFavouriteRow, programme: EpgProgrammeEntity, userAgent: String): String? {
    // Only live channels, programmes from the same playlist and programmes that have already ended
    // qualify.
    if (channel.contentType != ChannelContentType.LIVE || channel.playlistId != programme.playlistId || programme.stopMillis > System.currentTimeMillis()) return null
    val playlist = database.dorbeZaDatabaseQueries.getPlaylist(channel.playlistId).executeAsOneOrNull() ?: return null
    val epgUrl = xtreamChannelEpgUrl(playlist.source, channel.streamUrl) ?: return null
    val listings = loadXtreamEpgListings(epgUrl, userAgent)
    for (index in 0 until listings.length()) {
        val item = listings.optJSONObject(index) ?: continue
        if (!item.hasProviderArchive()) continue
        // Start prefers start_timestamp over start; entries that fail to parse are skipped.
        val start = xtreamEpgMillis(item.optString("start_timestamp").takeIf { it.isNotBlank() } ?: item.optString("start")) ?: continue
        // Stop takes the first non-blank of stop_timestamp, end_timestamp, end and stop.
        val stop = xtreamEpgMillis(item.optString("stop_timestamp").takeIf { it.isNotBlank() } ?: item.optString("end_timestamp").takeIf { it.isNotBlank() } ?: item.optString("end").takeIf { it.isNotBlank() } ?: item.optString("stop")) ?: continue
        // Start must equal the programme's start exactly, and the listing's own stop must already
        // be past.
        if (start == programme.startMillis && stop <= System.currentTimeMillis()) return buildXtreamReplayUrl(epgUrl, item.optString("start"), start, stop)
    }
    return null
}
