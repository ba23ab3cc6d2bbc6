package com.dorbeza.player.data.database

/**
 * One favourite per channel; addedAt also orders the favourites list.
 */
data class Favourite_channels(
    val channelId: Long,
    val addedAt: Long,
)
