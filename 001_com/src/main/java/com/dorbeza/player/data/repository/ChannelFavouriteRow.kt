/*
 * Flat channel row with nullable group and tvg fields, a Long source-order position and a flag
 * saying whether it is a favourite.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType

data class ChannelFavouriteRow(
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
    val isFavourite: Boolean,
)
