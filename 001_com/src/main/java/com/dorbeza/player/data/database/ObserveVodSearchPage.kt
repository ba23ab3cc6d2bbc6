package com.dorbeza.player.data.database

import com.dorbeza.player.data.model.ChannelContentType

/**
 * One channels row plus isFavourite, 1 when the channel is in favourite_channels and 0 otherwise.
 */
data class ObserveVodSearchPage(
    val id: Long,
    val playlistId: Long,
    val name: String,
    val streamUrl: String,
    val logoUrl: String?,
    val groupTitle: String?,
    val tvgId: String?,
    val tvgName: String?,
    val contentType: ChannelContentType,
    val sourceOrder: Long,
    val channelUid: String,
    val identityKey: String,
    val active: Boolean,
    val missingSince: Long?,
    val isFavourite: Long,
)
