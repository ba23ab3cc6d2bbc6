/*
 * Holds everything needed to play one entry: its stream url, its content type (LIVE unless set),
 * its saved resume position and duration, its played and finished flags, and optional series
 * context. Every field is a val, so an updated item is made with copy().
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.SeriesEpisode

/**
 * By default the item is a live item with no saved progress: empty progress identities, zero
 * position and duration, false flags, and no series parent or episodes.
 */
data class PlayerItem(
    val id: Long,
    val name: String,
    val url: String,
    val logoUrl: String? = null,
    val groupTitle: String? = null,
    val contentType: ChannelContentType = ChannelContentType.LIVE,
    val progressIdentity: String = "",
    val parentProgressIdentity: String = "",
    val resumePositionMs: Long = 0L,
    val resumeDurationMs: Long = 0L,
    val wasPlayed: Boolean = false,
    val playbackFinished: Boolean = false,
    val resumeDecisionMade: Boolean = false,
    val seriesParent: ChannelFavouriteRow? = null,
    val seriesEpisode: SeriesEpisode? = null,
    val seriesEpisodes: List<SeriesEpisode> = emptyList(),
    val providerReplay: Boolean = false
)
