/*
 * Holds one channel's fields (playlist link, stream and logo URLs, group, content type, source
 * order, identity and activity state) plus a favourite flag stored as a Long.
 */
package com.dorbeza.player.data.database

import com.dorbeza.player.data.model.ChannelContentType

data class ObserveFavouriteChannels(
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
