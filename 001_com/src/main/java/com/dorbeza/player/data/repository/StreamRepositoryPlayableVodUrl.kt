/*
 * A series row whose URL contains action=get_series_info, in any case, goes through
 * resolveXtreamSeriesEpisodeUrl, and its stored URL is used if that returns null; every other row
 * plays its stored URL.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType

suspend fun StreamRepository.playableVodUrl(channel: ChannelFavouriteRow): String =
    if (channel.contentType == ChannelContentType.SERIES &&
        channel.streamUrl.contains("action=get_series_info", ignoreCase = true)
    ) {
        resolveXtreamSeriesEpisodeUrl(channel.streamUrl) ?: channel.streamUrl
    } else {
        channel.streamUrl
    }
