/*
 * Favourite channel by id; addedAt defaults to construction time in milliseconds.
 */
package com.dorbeza.player.data.model

data class FavouriteChannelEntity(
    val channelId: Long,
    val addedAt: Long = System.currentTimeMillis()
)
